/*
 * Runs the Twitter dialog and FBActivity in the reader against the local server, which records the
 * tweets it receives and serves shortened links. follow reads a short link's redirect, so each
 * test can check that the shortened link leads back to the shared location. Sign-in, posting and
 * the closing of screens happen in the background. Each test therefore runs the main looper one
 * step at a time, up to 50 times, until the expected browser intent, dialog, tweet or finish shows
 * up.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Session;
import com.lanmeria.bible.model.AppSingleton;

/** Sharing a verse on Twitter and Facebook, with its link shortened, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Gives each test a new folder to use as the reader's SD card.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/** Where a short link of the local server's link service leads: the Location of its redirect. */
	String follow(String link) throws Exception {
		// The link must point at the local server's link-service path, and the failure message is
		// the link itself.
		assertTrue(link, link.startsWith("http://127.0.0.1:" + server.getPort() + "/api.bitly.example/"));
		HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
		// Redirects are turned off, so the 301 and its Location header can be read instead of
		// followed.
		c.setInstanceFollowRedirects(false);
		assertEquals(301, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	@Test
	public void tweetIsPostedAfterSignInWithAShortLink() throws Exception {
		// The controller is kept so that newIntent can deliver the sign-in callback to the same
		// activity.
		ActivityController<MainActivity> controller = Host.openReaderController(tmp.newFolder("sdcard"));
		MainActivity main = controller.get();
		Host.run(main, 10);
		// As the action dialog shares Genesis 1:3.
		String location = "http://www.verse-share.example/share?volume=1&reference=Genesis+1%3A3&product=com.lanmeria.easter";
		TwitterDialog.show(main, "Gen 1:3 KJV And God said, Let there be light: and there was light.", location, false);

		// Sign-in opens the browser at the authorize page; the browser follows its redirect back to the app.
		Intent browser = null;
		// Sign-in starts in the background, so the loop polls for the browser intent up to 50
		// times.
		for (int i = 0; i < 50 && browser == null; i++) {
			Host.run(main, 1);
			browser = shadowOf(main).getNextStartedActivity();
		}
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The test plays the browser: it fetches the authorize page without following the redirect
		// and hands the redirect's Location to the app as a new VIEW intent. Reading the header is
		// what sends the request.
		HttpURLConnection page = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		page.setInstanceFollowRedirects(false);
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))));

		// The dialog opens again, signed in, with the text; Tweet posts it.
		Dialog dialog = null;
		// The dialog reopens after the callback, so the loop waits until the newest dialog is
		// showing.
		for (int i = 0; i < 50 && (dialog == null || !dialog.isShowing()); i++) {
			Host.run(main, 1);
			dialog = ShadowDialog.getLatestDialog();
		}
		dialog.findViewById(R.id.tweet).performClick();
		// Posting is also asynchronous, so the loop waits up to 50 steps for the server to record
		// a tweet.
		for (int i = 0; i < 50 && server.getTweets().isEmpty(); i++) Host.run(main, 1);

		assertEquals(1, server.getTweets().size());
		String tweet = server.getTweets().get(0);
		assertTrue(tweet, tweet.startsWith("Gen 1:3 KJV And God said, Let there be light: and there was light. "));
		// The tweet is the text, a space and the short link, so the last word must lead back to
		// the shared location.
		assertEquals(location, follow(tweet.substring(tweet.lastIndexOf(' ') + 1)));
	}

	@Test
	public void facebookPostCarriesMessageLinkPictureAndDescription() throws Exception {
		MainActivity main = Host.openReader(tmp.newFolder("sdcard"));
		Host.run(main, 10);
		// As the action dialog shares Genesis 1:3.
		main.startActivityForResult(new Intent(main, FBActivity.class).putExtra("facebookMessage",
				"verseref|Genesis 1:3|Genesis 1:3 KJV\n[3] And God said, Let there be light: and there was light."), MainActivity.ACTIVITY_FACEBOOK);
		// These switches are static on Request and Session, so they are reset here before
		// FBActivity starts to keep earlier tests from leaking into this one.
		Request.posted.clear();
		Request.failPosts = false;
		Session.failSignIn = false;
		// Robolectric only records the start, so FBActivity is built from the recorded intent.
		FBActivity fb = Robolectric.buildActivity(FBActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		Host.run(fb, 2);
		fb.findViewById(R.id.Button1).performClick();
		// Waits until the activity finishes, which is what ends the post.
		for (int i = 0; i < 50 && !fb.isFinishing(); i++) Host.run(fb, 1);

		assertEquals(1, Request.posted.size());
		Bundle post = Request.posted.get(0);
		assertEquals("Genesis 1:3 KJV\n[3] And God said, Let there be light: and there was light.", post.getString("message"));
		assertEquals("Genesis 1:3", post.getString("name"));
		assertEquals(AppSingleton.FACEBOOK_PICTURE + " " + AppSingleton.FACEBOOK_DESC, post.getString("picture") + " " + post.getString("description"));
		// The post's link is also shortened, and it leads to a web reader address that differs
		// from the tweet's location.
		assertEquals("http://www.bibleapp.example/Bible?volume=1&reference=Genesis+1%3A3&product=com.lanmeria.easter", follow(post.getString("link")));
		// The result code stays RESULT_CANCELED even after a successful post.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(fb).getResultCode());
	}
}
