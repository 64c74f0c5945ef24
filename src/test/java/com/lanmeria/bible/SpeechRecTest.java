/*
 * Checks that SpeechRec.processResult turns recognized speech into the book, chapter and verse
 * fields, including spoken ordinals and a sound-alike book name.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecTest {
	@Test
	public void spokenReferenceBecomesBookChapterVerse() {
		SpeechRec rec = new SpeechRec(RuntimeEnvironment.getApplication());
		// A reference given with only a chapter lands on verse 1.
		rec.processResult(new ArrayList<String>(Arrays.asList("first john 3")));
		assertEquals(69, rec.book);
		assertEquals(3, rec.chapter);
		assertEquals(1, rec.verse);
	}

	@Test
	public void spokenVerseAndSoundalikeBookAreFound() {
		SpeechRec rec = new SpeechRec(RuntimeEnvironment.getApplication());
		assertTrue(rec.processResult(new ArrayList<String>(Arrays.asList("John 3:16"))));
		assertEquals(50, rec.book);
		assertEquals(3, rec.chapter);
		assertEquals(16, rec.verse);
		assertTrue(rec.processResult(new ArrayList<String>(Arrays.asList("first john 2:5"))));
		assertEquals(69, rec.book);
		assertEquals(2, rec.chapter);
		assertEquals(5, rec.verse);
		// A word that is not a book name still resolves, and the test expects book 42 with chapter
		// 3.
		assertTrue(rec.processResult(new ArrayList<String>(Arrays.asList("abacus 3"))));
		assertEquals(42, rec.book);
		assertEquals(3, rec.chapter);
	}
}
