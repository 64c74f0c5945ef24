-- Volume 2001: a seven-day devotional (info.type 4), "Morning Light".
-- devotions: one HTML page per day (devotionID = day, from 1). A verse link is
-- "bible://<reference>_1:xref" and opens the verses row of that reference; "complete:http" marks
-- the day done. Calendar: folder 1 lists one item per day, in id order, caption "<Month> <day>",
-- link "devo://2001/<day>". Configuration: colours of the calendar list, share links and the
-- files (relative to the volume folder) of the e-mail text and the about box.
INSERT INTO info VALUES (2001, 'Morning Light', 'ML', 'en', 1, 4);
INSERT INTO Configuration VALUES
('list-text-color', '#212121'),
('list-selected-text-color', '#1565C0'),
('calendar-date-completed-text-color', '#FFFFFF'),
('calendar-date-uncompleted-text-color', '#212121'),
('facebook-link-kindle', 'http://www.devo-share.example/devo/2001?store=kindle'),
('facebook-link-nook', 'http://www.devo-share.example/devo/2001?store=nook'),
('facebook-link-play', 'http://www.devo-share.example/devo/2001?store=play'),
('facebook-caption', 'Morning Light, a daily devotional'),
('email-text-template', 'data/email.txt'),
('settings-about-html', 'data/about.html');

INSERT INTO verses (reference, info) VALUES
('Genesis 1:1', '[1] In the beginning God created the heaven and the earth.'),
('Genesis 1:3', '[3] And God said, Let there be light: and there was light.'),
('Genesis 1:27', '[27] So God created man in his own image, in the image of God created he him; male and female created he them.'),
('Psalm 23:1-3', '[1] The LORD is my shepherd; I shall not want.<br>[2] He maketh me to lie down in green pastures: he leadeth me beside the still waters.<br>[3] He restoreth my soul: he leadeth me in the paths of righteousness for his name''s sake.'),
('Psalm 23:4', '[4] Yea, though I walk through the valley of the shadow of death, I will fear no evil: for thou art with me; thy rod and thy staff they comfort me.'),
('John 3:16', '[16] For God so loved the world, that he gave his only begotten Son, that whosoever believeth in him should not perish, but have everlasting life.'),
('Romans 8:38-39', '[38] For I am persuaded, that neither death, nor life, nor angels, nor principalities, nor powers, nor things present, nor things to come,<br>[39] Nor height, nor depth, nor any other creature, shall be able to separate us from the love of God, which is in Christ Jesus our Lord.');

INSERT INTO devotions (devotionID, text) VALUES
(1, '<h1>In the Beginning</h1><p class="ref"><a href="bible://Genesis 1:1_1:xref">Genesis 1:1</a></p>
<p>Every new year begins with a blank page. The Bible begins with God. Before anything was made, he was there, and all that is came from his word.</p>
<p>Whatever this year holds, it starts in the same hands that made the heaven and the earth.</p>
<p class="complete"><a id="complete" href="complete:http">Mark today as read</a></p>'),
(2, '<h1>Let There Be Light</h1><p class="ref"><a href="bible://Genesis 1:3_1:xref">Genesis 1:3</a></p>
<p>The first thing God spoke into the darkness was light. He did not wait for the darkness to lift by itself.</p>
<p>Where something in your life seems formless and dark, ask for light to see the next step.</p>
<p class="complete"><a id="complete" href="complete:http">Mark today as read</a></p>'),
(3, '<h1>Made in His Image</h1><p class="ref"><a href="bible://Genesis 1:27_1:xref">Genesis 1:27</a></p>
<p>Every person you meet today bears the image of God. That is reason enough to treat each one with care.</p>
<p class="complete"><a id="complete" href="complete:http">Mark today as read</a></p>'),
(4, '<h1>The Shepherd</h1><p class="ref"><a href="bible://Psalm 23:1-3_1:xref">Psalm 23:1-3</a></p>
<p>A shepherd knows where the green pastures and the still waters are. The sheep only have to follow.</p>
<p>Rest is not idleness; it is trust that someone else is leading.</p>
<p class="complete"><a id="complete" href="complete:http">Mark today as read</a></p>'),
(5, '<h1>Through the Valley</h1><p class="ref"><a href="bible://Psalm 23:4_1:xref">Psalm 23:4</a></p>
<p>The psalm does not promise a path around the valley, but company through it. "Thou art with me" is enough.</p>
<p class="complete"><a id="complete" href="complete:http">Mark today as read</a></p>'),
(6, '<h1>So Loved</h1><p class="ref"><a href="bible://John 3:16_1:xref">John 3:16</a></p>
<p>Love is measured by what it gives. God gave his Son, so that whoever believes should have life.</p>
<p>Think of one way to give something freely today.</p>
<p class="complete"><a id="complete" href="complete:http">Mark today as read</a></p>'),
(7, '<h1>Nothing Can Separate</h1><p class="ref"><a href="bible://Romans 8:38-39_1:xref">Romans 8:38-39</a></p>
<p>Paul lists everything he can think of: death, life, angels, powers, things present, things to come. None of them can separate us from the love of God.</p>
<p>End the week resting in that.</p>
<p class="complete"><a id="complete" href="complete:http">Mark today as read</a></p>');

INSERT INTO ResourceItems (id, title, caption, book, chapter, verse, endVerse, fileName, textData, link) VALUES
(1, 'Calendar', NULL, 0, 0, 0, 0, NULL, NULL, NULL),
(101, 'In the Beginning', 'January 1', 0, 0, 0, 0, NULL, NULL, 'devo://2001/1'),
(102, 'Let There Be Light', 'January 2', 0, 0, 0, 0, NULL, NULL, 'devo://2001/2'),
(103, 'Made in His Image', 'January 3', 0, 0, 0, 0, NULL, NULL, 'devo://2001/3'),
(104, 'The Shepherd', 'January 4', 0, 0, 0, 0, NULL, NULL, 'devo://2001/4'),
(105, 'Through the Valley', 'January 5', 0, 0, 0, 0, NULL, NULL, 'devo://2001/5'),
(106, 'So Loved', 'January 6', 0, 0, 0, 0, NULL, NULL, 'devo://2001/6'),
(107, 'Nothing Can Separate', 'January 7', 0, 0, 0, 0, NULL, NULL, 'devo://2001/7');
-- folder 1 is a folder sorted by calendar (9, 18); the days are articles (1)
INSERT INTO ResourceItemTypes (itemID, type) VALUES
(1, 9), (1, 18), (101, 1), (102, 1), (103, 1), (104, 1), (105, 1), (106, 1), (107, 1);
INSERT INTO ResourceItemsFolders (itemID, parentItemID) VALUES
(1, 0), (101, 1), (102, 1), (103, 1), (104, 1), (105, 1), (106, 1), (107, 1);
