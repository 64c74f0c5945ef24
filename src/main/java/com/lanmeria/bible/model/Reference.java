/*
 * Parses, builds, steps through and formats Bible and devotional positions. The string constructor
 * tries a fixed series of regexes and fills any book, chapter or volume the text lacks from the
 * application's current reference, read through AppSingleton.getReference(). referenceWithUri
 * strips URI shapes one by one and hands leftover text to that constructor. previous and next
 * return adjusted copies made by referenceWithReference, or null past either end of the volume.
 * The formatting methods use the attached Bible's book names when a volume is set and
 * Bible.getBook when it is not.
 */
package com.lanmeria.bible.model;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reference {
    /**
     * Book number as used by the Bible's bookNameID values and books keys. Every position field
     * starts at 1, so a string that matches nothing still yields the first book, chapter and
     * verse.
     */
    public int book = 1;
    public int chapter = 1;
    public int verse = 1;
    /**
     * Last verse of a span. The factories set it equal to verse and previous/next reset it to 1,
     * while the string constructor never changes it.
     */
    public int endVerse = 1;
    /**
     * Position within a devotional volume; previous and next step it instead of chapter when
     * volume.isDevo().
     */
    public int day = 1;
    /**
     * Left null by the no-argument constructor; the string constructor fills it from the current
     * reference if it is still null. Several methods cast it to Bible or Devo, so it must hold the
     * matching subclass.
     */
    public Volume volume;
    public int fromXref = 0;
    public String verseText = null;
    
    /**
     * The blocks in the constructor try these patterns in their own order, not the order declared
     * here. [1-3]+ accepts the leading book digit, so "1 John 3:16" gives sBook "1 John", chapter
     * 3, verse 16. \w+ excludes spaces, which is why names with spaces fall through to the prefix
     * search.
     */
    public static final Pattern re_numBookChapterVerse = Pattern.compile("^([1-3]+)\\s+(\\w+)\\s+([0-9]+):([0-9]+)$");
    /**
     * Group 4 accepts a trailing range or list such as "-18" or ",20" but its value is ignored, so
     * "John 3:16-18" yields verse 16 with endVerse left at 1.
     */
    public static final Pattern re_bookChapterVerse = Pattern.compile("^(\\w+)\\s+([0-9]+):([0-9]+)([-0-9,:]*)$");
    /**
     * Accepts anything after the verse, so "3:16-18" still parses as chapter 3, verse 16.
     */
    public static final Pattern re_chapterVerse = Pattern.compile("^([0-9]+):([0-9]+).*$");
    public static final Pattern re_range = Pattern.compile("^([0-9]+)-([0-9]+)$");
    public static final Pattern re_number = Pattern.compile("^([0-9]+)$");
    public static final Pattern re_numBook = Pattern.compile("^([1-3]+)\\s+(\\w+)$");
    public static final Pattern re_book = Pattern.compile("^(\\w+)$");
    public static final Pattern re_bookNumber = Pattern.compile("^(\\w+)\\s+([0-9]+)$");
    public static final Pattern re_numBookChapter = Pattern.compile("^([1-3]+)\\s+(\\w+)\\s+([0-9]+)$");
    
    public Reference(){
    }
    
    /**
     * Each block runs only while nothing has matched, so the first pattern that fits wins, and
     * sBook carries the book text to the single name lookup after the chain. Forms without a book
     * read it from AppSingleton.getReference(), so a current reference must exist before such
     * strings are parsed.
     */
    public Reference(String string){
        boolean matched = false;
        String sBook = null;
        
        // clean up the string
        String s = string.trim().replace("Song of Solomon", "song_of_solomon").replace("bible://", ""); // in case a URI prefix was left in
                
        if (!matched){ // NumBook Chapter:Verse
            Matcher m = re_numBookChapterVerse.matcher(s);
            if (m.matches()){
                matched = true;
                sBook = m.group(1) + " " + m.group(2);
                chapter = Integer.parseInt(m.group(3));
                verse = Integer.parseInt(m.group(4));
            }
        }
                
        if (!matched){ // Book Chapter:Verse
            Matcher m = re_bookChapterVerse.matcher(s);
            if (m.matches()){
                matched = true;
                sBook = m.group(1);
                chapter = Integer.parseInt(m.group(2));
                verse = Integer.parseInt(m.group(3));
            }
        }
                
        if (!matched){ // NumBook Chapter
            Matcher m = re_numBookChapter.matcher(s);
            if(m.matches()){
                matched = true;
                sBook = m.group(1) + " " + m.group(2);
                chapter = Integer.parseInt(m.group(3));
                verse = 1;
            }
        }
                
        if (!matched){ // BookNumber
            Matcher m = re_bookNumber.matcher(s);
            if (m.matches()){
                matched = true;
                sBook = m.group(1);
                chapter = Integer.parseInt(m.group(2));
                verse = 1;
                // A bare number after a book depends on the book's chapter count: for a
                // one-chapter book "Jude 5" becomes chapter 1, verse 5, matching how toString
                // prints such books. The count comes from the current reference's volume, because
                // this.volume is not set yet.
                Bible b = (Bible)AppSingleton.getReference().volume;
                Integer bkNum = b.bookNameID.get(sBook.toLowerCase(Locale.ENGLISH));
                if (bkNum != null && b.getChaptersInBook(bkNum) == 1) { // if the book has only 1 chapter, this number is actually the verse
                    verse = chapter;
                    chapter = 1;
                }
            }
        }
                
        if (!matched){ // NumBook
            Matcher m = re_numBook.matcher(s);
            if(m.matches()){
                matched = true;
                sBook = m.group(1) + " " + m.group(2);
                chapter = 1;
                verse = 1;
            }
        }
        
        if(!matched){ // Chapter:Verse
            Matcher m = re_chapterVerse.matcher(s);
            if(m.matches()){
                matched = true;
                // Bible.getBook turns the current book number into a name so the shared lookup
                // after the chain can map it back; "3:16" keeps the current book.
                sBook = Bible.getBook(AppSingleton.getReference().book);
                chapter = Integer.parseInt(m.group(1));
                verse = Integer.parseInt(m.group(2));
            }
        }
        
        if(!matched){ // -Verse range
            Matcher m = re_range.matcher(s);
            if(m.matches()){
                matched = true;
                // Only the first number is kept: "16-18" becomes verse 16 in the current book and
                // chapter, and endVerse stays 1.
                sBook = Bible.getBook(AppSingleton.getReference().book);
                chapter = AppSingleton.getReference().chapter;
                verse = Integer.parseInt(m.group(1));
            }
        }
                
        if(!matched){ // Chapter
            Matcher m = re_number.matcher(s);
            if(m.matches()){
                matched = true;
                sBook = Bible.getBook(AppSingleton.getReference().book);
                // A lone number such as "5" means chapter 5 of the current book.
                chapter = Integer.parseInt(s);
                verse = 1;
            }
        }
                
        if (!matched){ // Book
            Matcher m = re_book.matcher(s);
            if(m.matches()){
                matched = true;
                sBook = m.group(1);
                chapter = 1;
                verse = 1;
            }
        }
                
        if (matched){
            if(volume == null) volume = AppSingleton.getReference().volume;
            // The lookup uses a lower-cased name with a fixed English locale so case mapping does
            // not vary with the device locale. An unknown name leaves book at its default of 1.
            Integer id = ((Bible) volume).bookNameID.get(sBook.toLowerCase(Locale.ENGLISH));
            if (id != null) book = id;
        } else { // try matching a full book name prefix
            // Reached when no pattern fits, typically a book name containing spaces or other
            // non-word characters. For a volume that is not a Bible, every field keeps its
            // default.
            if (volume == null) volume = AppSingleton.getReference().volume;
            if (volume.isBible()) {
                Bible bible = (Bible) volume;
                int numBooks = bible.books.size();
                // The loop does not stop at a hit, so if several names prefix the string, the last
                // one in index order sets the result.
                for (int i = 0; i < numBooks; i++) {
                    String bookName = bible.books.get(bible.books.keyAt(i));
                    if (s.startsWith(bookName)) {
                        // Drops the name and one separator character, if there is one.
                        s = s.substring(Math.min(bookName.length() + 1, s.length()));
                        // Parses the remainder on its own. For a book named "X Y" and input "X Y
                        // 3:4" the remainder "3:4" gives chapter 3, verse 4; for input equal to
                        // the name the remainder is empty, nothing matches, and chapter and verse
                        // stay 1. Only chapter and verse are copied, so the recursive call's book
                        // lookup is discarded.
                        Reference ref = new Reference(s);
                        book = bible.books.keyAt(i);
                        chapter = ref.chapter;
                        verse = ref.verse;
                    }
                }
            }
        }
    }
    
    /**
     * Builds a single-verse reference with endVerse equal to verse. A chapter of 0 or less becomes
     * 1; the verse is taken as given.
     */
    public static Reference referenceWithBookChapterVerseVolume(int aBook, int aChapter, int aVerse, Volume aVolume){
        Reference ref = new Reference();
        ref.book = aBook;
        ref.chapter = aChapter;
        if(aChapter <= 0) ref.chapter = 1; // verify & force that chapter is at least 1
        ref.verse = aVerse;
        ref.endVerse = aVerse;
        ref.volume = aVolume;
        return ref;
    }
    
    /**
     * Every field other than day and volume keeps its default of 1.
     */
    public static Reference referenceWithDayVolume(int day, Volume volume){
        Reference ref = new Reference();
        ref.day = day;
        ref.volume = volume;
        return ref;
    }
    
    /**
     * Tries URI shapes from most to least specific and returns the first that yields a reference.
     * It returns null when even the bare-string parse gives no positive book. Numeric segments go
     * through Integer.parseInt, so a non-numeric volume segment in a matching shape throws
     * NumberFormatException.
     */
    public static Reference referenceWithUri(String uri){
        // Removes the eight-character "lanmeria" prefix so the rest can be matched against the
        // bible: and devo: shapes.
        if (uri.length() > 7 && uri.startsWith("lanmeria")) uri = uri.substring(8);
        
        Reference ref = null;
        Matcher mUri = null;
        
        if (uri.length() >= 6 && uri.startsWith("bible:")){
            boolean longform = true;
            if(longform){
                // volume/book/chapter/verse
                mUri = Pattern.compile("^bible://(.*?)/([0-9]+)/([0-9]+)/([0-9]+)(\\?.*)?$").matcher(uri);
                if (mUri.matches()) {
                    ref = Reference.referenceWithBookChapterVerseVolume(
                            Integer.parseInt(mUri.group(2)),
                            Integer.parseInt(mUri.group(3)),
                            Integer.parseInt(mUri.group(4)),
                            Volumes.get(Integer.parseInt(mUri.group(1)))
                    );
                }
            }
            
            if (ref == null) {
                // book/chapter/verse
                mUri = Pattern.compile("^bible://([0-9]+)/([0-9]+)/([0-9]+)(\\?.*)?$").matcher(uri);
                if (mUri.matches()) {
                    ref = Reference.referenceWithBookChapterVerseVolume(
                            Integer.parseInt(mUri.group(1)),
                            Integer.parseInt(mUri.group(2)),
                            Integer.parseInt(mUri.group(3)),
                            AppSingleton.getReference().volume
                    );
                }
            }
            
            if (ref == null) {
                // book/chapter
                mUri = Pattern.compile("^bible://([0-9]+)/([0-9]+)(\\?.*)?$").matcher(uri);
                if (mUri.matches()) {
                    ref = Reference.referenceWithBookChapterVerseVolume(
                            Integer.parseInt(mUri.group(1)),
                            Integer.parseInt(mUri.group(2)),
                            1,
                            AppSingleton.getReference().volume);
                }
            }
            
            if (ref == null) {
                // volume/string
                mUri = Pattern.compile("^bible://(.*?)/(.*?)(\\?.*)?$").matcher(uri);
                if(mUri.matches()){
                    ref = new Reference(mUri.group(2));
                    ref.volume = Volumes.get(Integer.parseInt(mUri.group(1)));
                    if (ref.book <= 0) ref = null;
                }
            }
            
            if (ref == null) {
                // string
                mUri = Pattern.compile("^bible://(.*?)(\\?.*)?$").matcher(uri);
                if(mUri.matches()){
                    ref = new Reference(mUri.group(1));
                    ref.volume = AppSingleton.getReference().volume;
                    if (ref.book <= 0) ref = null;
                }
            }
        }
        
        if (ref == null) {
            // devo short form
            mUri = Pattern.compile("^devo://(.*?)/([0-9]+)(\\?.*)?$").matcher(uri);
            if (mUri.matches()) {
                Volume vol = Volumes.get(Integer.parseInt(mUri.group(1)));
                int day = Integer.parseInt(mUri.group(2));
                if( day < 1 || day > ((Devo) vol)._days) day = 1;
                ref = Reference.referenceWithDayVolume(day, vol);
            }
        }
        
        if (ref == null) {
            // bare string
            ref = new Reference(uri);
            if (ref.book > 0) {
                ref.volume = AppSingleton.getReference().volume;
            } else {
                // reference string couldn't be parsed
                ref = null;
            }
        }
        
        return ref;
    }
    
    /**
     * Steps back one day or chapter on a copy, leaving this object unchanged. From chapter 1 of
     * book 2 it moves to book 1 at its final chapter; from the first chapter of the first book, or
     * from day 1, it returns null. For Bible volumes verse and endVerse are reset to 1.
     */
    public Reference previous(){
        Reference ref = Reference.referenceWithReference(this);
        if(ref.volume.isDevo()){
            ref.day = ref.day - 1;
            if(ref.day <= 0){ ref = null; }
        } else {
            ref.chapter = ref.chapter - 1;
            if(ref.chapter <= 0){
                if(!ref.volume.isFirstBook(ref.book)){
                    ref.book = volume.getBookBefore(ref.book);
                    ref.chapter = ref.volume.getChaptersInBook(ref.book);
                } else {
                    ref = null;
                }
            }
            if (ref != null){
                ref.endVerse = 1;
                ref.verse = 1;
            }
        }
        return ref;
    }
    
    /**
     * Mirror of previous: past a book's last chapter it moves to chapter 1 of the following book.
     * It returns null after the last chapter of the last book or after the volume's final day.
     */
    public Reference next(){
        Reference ref = Reference.referenceWithReference(this);
        if(ref.volume.isDevo()){
            ref.day = ref.day + 1;
            if(ref.day > ((Devo) ref.volume)._days){ ref = null; }
        } else {
            ref.chapter = ref.chapter + 1;
            int c = ref.volume.getChaptersInBook(ref.book);
            if(ref.chapter > c){
                if(!ref.volume.isLastBook(ref.book)){
                    ref.book = volume.getBookAfter(ref.book);
                    ref.chapter = 1;
                } else {
                    ref = null;
                }
            }
            if (ref != null){
                ref.endVerse = 1;
                ref.verse = 1;
            }
        }
        return ref;
    }
    
    /**
     * Copies the position fields and volume; fromXref and verseText are not copied. A null
     * argument yields book 1, chapter 1, verse 1, day 1 in the first local volume, which is opened
     * here, or a null volume when no local volume exists.
     */
    public static Reference referenceWithReference(Reference ref){
        Reference newRef = new Reference();
        if(ref == null){
            newRef.book = 1;
            newRef.chapter = 1;
            newRef.verse = 1;
            newRef.day = 1;
            newRef.volume = null;
            newRef.endVerse = 1;
            if(Volumes.locals().size() > 0){
                newRef.volume = Volumes.locals().valueAt(0);
                newRef.volume.openVolume();
            }
        } else {
            newRef.book = ref.book;
            newRef.chapter = ref.chapter;
            newRef.verse = ref.verse;
            newRef.day = ref.day;
            newRef.volume = ref.volume;
            newRef.endVerse = ref.endVerse;
        }
        return newRef;
    }
    
    public Bible getBible(){
        return (Bible) volume;
    }
    
    public void updateVerse(int newVerse){
        verse = newVerse;
    }
    
    public void updateEndVerse(int newVerse){
        endVerse = newVerse;
    }
    
    /**
     * For a one-chapter book in an attached Bible the chapter is omitted and a trailing space
     * remains, e.g. "Jude ". Without a volume the chapter is always appended.
     */
    public String bookAndChapter(){
        Bible b = (Bible) volume;
        
        String s;
        if (b == null){
            s = Bible.getBook(book) + " ";
        } else {
            s = b.getBookName(book) + " ";
        }
        
        if (b == null || b.getChaptersInBook(book) > 1){
            s += chapter;
        }
        
        return s;
    }
    
    /**
     * Carries no volume; referenceWithUri reads it back through the three-number shape and
     * attaches the current reference's volume.
     */
    public String toURI(){
        return "bible://" + book + "/" +  chapter + "/" + verse;
    }
    
    /**
     * Single-chapter books print as, for example, "Jude 5", which the constructor's book-number
     * branch reads back as verse 5.
     */
    @Override public String toString(){
        Bible b = (Bible) volume;
                
        String s;
        if (b == null){
            s = Bible.getBook(book) + " ";
        } else {
            s = b.getBookName(book) + " ";
        }
        
        if (b != null && b.getChaptersInBook(book) <= 1){ // single-chapter books show only the verse
            s += verse;
        } else {
            s += chapter + ":" + verse;
        }

        return s;
    }
    
    public String toBookChapterString(){
        Bible b = (Bible) volume;
        
        String s;
        if (b == null){
            s = Bible.getBook(book) + " ";
        } else {
            s = b.getBookName(book) + " ";
        }
        
        return s + chapter;
    }
    
    public String toBookChapterStringShort(){
        Bible b = (Bible) volume;
    
        String s;
        if (b == null){
            s = Bible.getBook(book);
        } else {
            s = b.getBookName(book);
        }
        // Spaces are removed before three characters are taken, so "1 John" chapter 3 gives "1Jo
        // 3". A name shorter than three characters after this makes substring throw
        // StringIndexOutOfBoundsException.
        s = s.replace(" ", "").substring(0, 3) + " ";
        
        return s + chapter;
    }
    
    /**
     * Always prints chapter:verse, even for single-chapter books, unlike toString.
     */
    public String toBookChapterVerseString() {
        Bible b = (Bible) volume;
        return b == null ? Bible.getBook(book) + " " + chapter + ":" + verse : b.getBookName(book) + " " + chapter + ":" + verse;
    }
    
    /**
     * @param aRef
     * @return comparison -1 if less than, 0 if equal, 1 if greater than
     * @Note nil is less than. We're not concerned about differing volumes.
     */
    public int compareBookChapter(Reference aRef){
        // Starting at -1 makes both a null argument and a lower book number come out as less than.
        // Chapters are compared only when the books are equal.
        int comparison = -1;
        
        if(aRef != null){
            if(book == aRef.book){
                if (chapter < aRef.chapter){
                    comparison = -1;
                } else if (chapter == aRef.chapter){
                    comparison = 0;
                } else {
                    comparison = 1;
                }
            } else {
                if(book > aRef.book){
                    comparison = 1;
                }
            }
        }
        return comparison;
    }
    
    /**
     * @param aRef
     * @return comparison - -1 if less than, 0 if equal, 1 if greater than
     * @Note nil is less than. Not concerned about differing volumes.
     */
    public int compareBookChapterVerse(Reference aRef) {
        // A null aRef gets -1 from compareBookChapter, so aRef.verse is read only when both
        // references share book and chapter.
        int comparison = compareBookChapter(aRef);
        if (comparison == 0) {
            if (verse < aRef.verse) {
                comparison = -1;
            } else if (verse > aRef.verse) {
                comparison = 1;
            }
        }
        return comparison;
    }
}
