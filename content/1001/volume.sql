-- Volume 1001: a small study Bible (info.type 3) with notes on the chapters of volume 1.
-- Its Bible tables (schema) stay empty; the resources below fill the study drawer and the inline
-- resources. Types (model/ResourceItemType.java): 1 Article, 2 StudyNote, 3 Introduction,
-- 4 Question, 5 Image, 6 Map, 8 File, 9 Folder, 11 FolderSortBible, 12 Link (link = item id).
-- fileName: a file in data/ (an .html page opens in the drawer, another file in HtmlActivity;
-- thumbnail: thumbnails/<name>.jpg); textData: HTML whose links are "b/c/v:http" (go to the
-- verse) or "b/c/v;b/c/v_n:xref" (list the verses); Question links "b/c/v". An article's
-- "complete:http" link marks it done.
INSERT INTO info VALUES (1001, 'Study Notes Bible', 'SNB', 'en', 1, 3);
INSERT INTO Configuration VALUES
('inline-resource-title-color', '#FFFFFF'),
('inline-resource-title-background-color', '#1565C0');

INSERT INTO ResourceItems (id, title, caption, book, chapter, verse, endVerse, fileName, textData, link) VALUES
(10, 'Articles', NULL, 0, 0, 0, 0, NULL, NULL, NULL),
(20, 'Study Notes', NULL, 0, 0, 0, 0, NULL, NULL, NULL),
(30, 'Introductions', NULL, 0, 0, 0, 0, NULL, NULL, NULL),
(40, 'Questions', NULL, 0, 0, 0, 0, NULL, NULL, NULL),
(50, 'Images and Maps', NULL, 0, 0, 0, 0, NULL, NULL, NULL),
(60, 'Start Here', 'About this study Bible', 0, 0, 0, 0, NULL, NULL, '31'),
(11, 'The Days of Creation', 'Genesis 1', 1, 1, 1, 31, 'creation.html', NULL, NULL),
(12, 'Born of the Spirit', 'John 3', 50, 3, 3, 8, 'newbirth.html', NULL, NULL),
(13, 'Reading Plan', 'Genesis 1-2 and John 3 in a week', 0, 0, 0, 0, 'reading-plan.txt', NULL, NULL),
(21, 'Genesis 1:1', NULL, 1, 1, 1, 1, NULL,
 '<p><b class="ref">1:1</b> <b>In the beginning God.</b> The Bible opens with God, who was before all things and made them all. The whole creation waits for its renewal (<a href="52/8/19;52/8/22_1:xref">Romans 8:19-22</a>).</p>', NULL),
(22, 'Genesis 1:26-27', NULL, 1, 1, 26, 27, NULL,
 '<p><b class="ref">1:26-27</b> <b>In our image.</b> Man and woman alone are made in the image of God. Those whom God calls are conformed to the image of his Son (<a href="52/8/29:http">Romans 8:29</a>).</p>', NULL),
(23, 'Genesis 2:7', NULL, 1, 2, 7, 7, NULL,
 '<p><b class="ref">2:7</b> <b>The breath of life.</b> Man is dust given life by the breath of God. Compare the wind and the Spirit in <a href="50/3/8:http">John 3:8</a>.</p>', NULL),
(24, 'Psalm 23:1', NULL, 23, 23, 1, 1, NULL,
 '<p><b class="ref">23:1</b> <b>My shepherd.</b> A shepherd leads, feeds and guards his flock; the psalmist lacks nothing under such care (<a href="52/8/32:http">Romans 8:32</a>).</p>', NULL),
(25, 'Psalm 23:4', NULL, 23, 23, 4, 4, NULL,
 '<p><b class="ref">23:4</b> <b>I will fear no evil.</b> Even the darkest valley is walked in company. Nothing can separate us from the love of God (<a href="52/8/38;52/8/39_1:xref">Romans 8:38-39</a>).</p>', NULL),
(26, 'John 3:3', NULL, 50, 3, 3, 3, NULL,
 '<p><b class="ref">3:3</b> <b>Born again.</b> The word may also be read "from above": the new birth is the work of God, not of man.</p>', NULL),
(27, 'John 3:16', NULL, 50, 3, 16, 16, NULL,
 '<p><b class="ref">3:16</b> <b>For God so loved the world.</b> The gift of the Son is the measure of God''s love (<a href="52/8/32:http">Romans 8:32</a>).</p>', NULL),
(28, 'Romans 8:1', NULL, 52, 8, 1, 1, NULL,
 '<p><b class="ref">8:1</b> <b>No condemnation.</b> The chapter begins with no condemnation and ends with no separation (<a href="52/8/39:http">Romans 8:39</a>).</p>', NULL),
(29, 'Romans 8:28', NULL, 52, 8, 28, 28, NULL,
 '<p><b class="ref">8:28</b> <b>All things work together for good.</b> Not that all things are good, but that God works in all of them for the good of those who love him.</p>', NULL),
(31, 'Introduction to the Study Notes Bible', NULL, 0, 0, 0, 0, 'intro-volume.html', NULL, NULL),
(32, 'Introduction to Genesis', NULL, 1, 0, 0, 0, 'intro-genesis.html', NULL, NULL),
(41, 'Who made the heavens and the earth?', NULL, 1, 1, 1, 1, NULL,
 '<p>God created the heaven and the earth (<a href="1/1/1">Genesis 1:1</a>), and everything he made was very good (<a href="1/1/31">Genesis 1:31</a>). The whole creation now waits to be set free (<a href="52/8/21">Romans 8:21</a>).</p>', NULL),
(42, 'What does it mean to be born again?', NULL, 50, 3, 3, 7, NULL,
 '<p>Jesus told Nicodemus that no one can see the kingdom of God unless he is born again (<a href="50/3/3">John 3:3</a>), born of water and of the Spirit (<a href="50/3/5">John 3:5</a>). Those led by the Spirit are the sons of God (<a href="52/8/14">Romans 8:14</a>).</p>', NULL),
(51, 'Light Divided from Darkness', 'Light and darkness on the first day (placeholder art)', 1, 1, 3, 5, 'light.png', NULL, NULL),
(52, 'Map: Judea and the Jordan', 'Where Jesus and John baptized', 50, 3, 22, 23, 'map.png', NULL, NULL);

INSERT INTO ResourceItemTypes (itemID, type) VALUES
(10, 9), (20, 9), (20, 11), (30, 9), (40, 9), (50, 9), (60, 12),
(11, 1), (12, 1), (13, 8),
(21, 2), (22, 2), (23, 2), (24, 2), (25, 2), (26, 2), (27, 2), (28, 2), (29, 2),
(31, 3), (32, 3),
(41, 4), (42, 4),
(51, 5), (52, 6);

INSERT INTO ResourceItemsFolders (itemID, parentItemID) VALUES
(10, 0), (20, 0), (30, 0), (40, 0), (50, 0), (60, 0),
(11, 10), (12, 10), (13, 10),
(21, 20), (22, 20), (23, 20), (24, 20), (25, 20), (26, 20), (27, 20), (28, 20), (29, 20),
(31, 30), (32, 30),
(41, 40), (42, 40),
(51, 50), (52, 50);
