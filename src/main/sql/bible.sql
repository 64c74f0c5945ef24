-- Bible volume database (<storagePath><id>/volume.db). Read by model/Volume.java and model/Bible.java.
-- Book ids are the app's gapped ids (Volume.booksEnglish(): 1 Genesis ... 73 Revelation).
-- info.type: 0/1 Bible, 2 Commentary, 3 StudyBible, 4 Devo (a devotional has no books table and
-- its own verses(reference, info) and devotions(devotionID, text) tables).
CREATE TABLE info (identifier INTEGER, name TEXT, abbreviation TEXT, language TEXT, version INTEGER, type INTEGER);
CREATE TABLE Configuration (key TEXT PRIMARY KEY, value TEXT);
-- name: this volume's book name; abbreviation: another name a reader may type (optional)
CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT NOT NULL, abbreviation TEXT);
-- text: plain text, words separated by single spaces
CREATE TABLE verses (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT, PRIMARY KEY (book, chapter, verse));
-- number counts from 1 within a chapter; word is the 0-based index of the word in the verse the
-- link wraps; refs: "b/c/v" or "b/c/v-e" items separated by ";"
CREATE TABLE xrefs (book INTEGER, chapter INTEGER, number INTEGER, verse INTEGER, word INTEGER, refs TEXT, PRIMARY KEY (book, chapter, number));
-- the marker (letter a + (number-1) % 26) stands after word; text is HTML
CREATE TABLE footnotes (book INTEGER, chapter INTEGER, number INTEGER, verse INTEGER, word INTEGER, text TEXT, PRIMARY KEY (book, chapter, number));
