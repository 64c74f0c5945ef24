-- Resource tables of study Bibles and devotionals (model/Volume.java, model/Devo.java).
-- ResourceItemTypes.type is a ResourceItemType id (9 = folder); an item may have several types.
-- ResourceItemsFolders.parentItemID 0 is the root folder.
CREATE TABLE ResourceItems (id INTEGER PRIMARY KEY, title TEXT, caption TEXT, book INTEGER DEFAULT 0,
	chapter INTEGER DEFAULT 0, verse INTEGER DEFAULT 0, endVerse INTEGER DEFAULT 0, fileName TEXT, textData TEXT, link TEXT);
CREATE TABLE ResourceItemTypes (itemID INTEGER, type INTEGER, PRIMARY KEY (itemID, type));
CREATE TABLE ResourceItemsFolders (itemID INTEGER, parentItemID INTEGER);
CREATE INDEX ResourceItemsFoldersParent ON ResourceItemsFolders (parentItemID, itemID);
-- the folders (Volume.hasResources counts these rows)
CREATE VIEW itemFolders AS SELECT f.itemID, f.parentItemID FROM ResourceItemsFolders f
	JOIN ResourceItemTypes t ON t.itemID = f.itemID AND t.type = 9;
-- search index, filled by the build (content/pack.py) from the items' titles, textData and files:
-- the lower-case words of each item, numbered from 0 without the stop words of Volume.java
CREATE TABLE ResourceWordList (wordID INTEGER PRIMARY KEY, word TEXT);
CREATE TABLE ResourceWords (itemID INTEGER, wordID INTEGER, position INTEGER);
CREATE INDEX ResourceWordListWord ON ResourceWordList (word);
CREATE INDEX ResourceWordsWord ON ResourceWords (wordID);
