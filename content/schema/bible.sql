-- Bible volume schema (contract C2). The build uses src/main/sql/bible.sql when that file
-- exists and this copy of the C2 statements until then.
CREATE TABLE info (identifier INTEGER, name TEXT, abbreviation TEXT, language TEXT, version INTEGER, type INTEGER);
CREATE TABLE Configuration (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT NOT NULL, abbreviation TEXT);
CREATE TABLE verses (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT, PRIMARY KEY (book, chapter, verse));
CREATE TABLE xrefs (book INTEGER, chapter INTEGER, number INTEGER, verse INTEGER, word INTEGER, refs TEXT, PRIMARY KEY (book, chapter, number));
CREATE TABLE footnotes (book INTEGER, chapter INTEGER, number INTEGER, verse INTEGER, word INTEGER, text TEXT, PRIMARY KEY (book, chapter, number));
