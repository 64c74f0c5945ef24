/*
 * A Reference with its own verseText field, which hides Reference.verseText rather than reusing
 * it.
 */
package com.lanmeria.bible.model;

public class SearchResult extends Reference {
    public String verseText;
    
    public SearchResult(){
        super();
    }
    
    public SearchResult(String s){
        super(s);
    }
    
    /**
     * Unlike the Reference factory, leaves a chapter of 0 or less unchanged.
     */
    public static SearchResult referenceWithBookChapterVerseVolume(int aBook, int aChapter, int aVerse, Volume aVolume){
        SearchResult ref = new SearchResult();
        ref.book = aBook;
        ref.chapter = aChapter;
        ref.verse = aVerse;
        ref.endVerse = aVerse;
        ref.volume = aVolume;
        return ref;
    }
}
