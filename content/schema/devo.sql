-- Devotional volume schema (info.type 4): info and Configuration as in bible.sql, then the verses that
-- the day pages link to (model/Devo.java getBibleVerses) and one row per day (getDay).
CREATE TABLE info (identifier INTEGER, name TEXT, abbreviation TEXT, language TEXT, version INTEGER, type INTEGER);
CREATE TABLE Configuration (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE verses (reference TEXT PRIMARY KEY, info TEXT);
CREATE TABLE devotions (devotionID INTEGER PRIMARY KEY, text TEXT);
