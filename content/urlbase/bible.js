/* Page script shared by the volumes' pages (Bible chapters, devotional days, study notes, questions).
   Java calls these functions through "javascript:JAVA.JSReturn(expr)", so each returns a string.
   Positions are CSS px (= DIPs). A chapter verse is <span class="verse" id="vN" data-verse="N">
   holding its words as <span class="w">; a study note is <div id="N" end="M">. */

function verseNumber(el) {
	return el.getAttribute('data-verse') || el.id;
}

function verseWords(v) {
	var el = document.getElementById('v' + v);
	return el ? el.querySelectorAll('span.w') : [];
}

/* Verse at page point (x, y) (scroll included): the verse there, else the last one starting above y. */
function getVerse(x, y) {
	var list = document.querySelectorAll('span.verse[data-verse], div[end]'), above = null;
	x -= window.pageXOffset;
	y -= window.pageYOffset;
	for (var i = 0; i < list.length; i++) {
		var rects = list[i].getClientRects();
		for (var j = 0; j < rects.length; j++) {
			if (y >= rects[j].top && y < rects[j].bottom && x >= rects[j].left && x < rects[j].right)
				return verseNumber(list[i]);
		}
		if (rects.length > 0 && rects[0].top <= y)
			above = verseNumber(list[i]);
	}
	return above != null ? above : 'not_found';
}

/* href of the link at viewport point (x, y). */
function getLink(x, y) {
	for (var el = document.elementFromPoint(x, y); el; el = el.parentNode) {
		if (el.tagName == 'A' && el.getAttribute('href'))
			return el.getAttribute('href');
	}
	return 'not_found';
}

/* Word rectangles of verse v, "left,top,width,height|..." relative to the viewport; with text, the words. */
function getWordRects(v, text) {
	var words = verseWords(v), out = [];
	for (var i = 0; i < words.length; i++) {
		var r = words[i].getBoundingClientRect();
		out.push(text ? words[i].textContent :
			Math.round(r.left) + ',' + Math.round(r.top) + ',' + Math.round(r.width) + ',' + Math.round(r.height));
	}
	return out.join('|');
}

function setHighlight(color, v, wordBegin, wordEnd) {
	var words = verseWords(v);
	for (var i = wordBegin; i <= wordEnd && i < words.length; i++)
		words[i].classList.add('hl' + color);
	return '';
}

function clearHighlight(v, wordBegin, wordEnd) {
	var words = verseWords(v);
	for (var i = wordBegin; i <= wordEnd && i < words.length; i++)
		words[i].classList.remove('hl1', 'hl2', 'hl3', 'hl4', 'hl5');
	return '';
}

function getScrollHeight() {
	return '' + document.body.scrollHeight;
}

/* Places a box for each resource group before its verse; answers [{id,x,y}], x from the viewport, y from the page top. */
function addResources(list) {
	var out = [];
	for (var i = 0; i < list.length; i++) {
		var box = document.createElement('div'), verse = document.getElementById('v' + list[i].verse);
		box.className = list[i]['class'];
		box.style.width = list[i].width;
		box.style.height = list[i].height;
		for (var j = 0; j < list[i].resources.length; j++) {
			var res = list[i].resources[j], el = document.createElement('div');
			el.className = res['class'];
			el.style.width = res.width;
			el.style.height = res.height;
			el.setAttribute('data-id', res.id);
			box.appendChild(el);
		}
		if (verse)
			verse.parentNode.insertBefore(box, verse);
		else
			document.body.appendChild(box);
	}
	var placed = document.querySelectorAll('div[data-id]');
	for (var k = 0; k < placed.length; k++) {
		var r = placed[k].getBoundingClientRect();
		out.push({ id: +placed[k].getAttribute('data-id'), x: Math.round(r.left), y: Math.round(r.top + window.pageYOffset) });
	}
	return JSON.stringify(out);
}

function markComplete(done) {
	if (done == 1)
		document.body.classList.add('complete');
	else
		document.body.classList.remove('complete');
	return '';
}

/* Scrolls verse v (or the study note covering it) to the top of the view. */
function gotoVerse(v, a, b, c) {
	var el = document.getElementById('v' + v), notes = document.querySelectorAll('div[end]');
	for (var i = 0; !el && i < notes.length; i++) {
		if (+notes[i].id <= v && v <= Math.max(+notes[i].id, +notes[i].getAttribute('end')))
			el = notes[i];
	}
	if (el)
		window.scrollTo(0, el.getBoundingClientRect().top + window.pageYOffset);
	return '';
}
