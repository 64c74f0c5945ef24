#!/usr/bin/env python3
# Packs one built volume folder into the zip that DBInstaller/DBDownloader unpack into the storage
# folder: entries "<id>/", "<id>/volume.db", "<id>/urlbase/..." (folders before their files, fixed
# dates, so that the same sources give the same bytes). Before that, a volume with resources gets
# its search index (ResourceWordList/ResourceWords) from each item's title, textData and data file.
# Usage: pack.py STAGE_FOLDER ID OUT_ZIP
import os, re, sqlite3, sys, zipfile

# the stop words that Volume.searchResources leaves out of a search (model/Volume.java)
STOP = {'a', 'an', 'and', 'are', 'as', 'at', 'be', 'by', 'for', 'has', 'he', 'in', 'it', 'of',
	'on', 'that', 'the', 'to', 'was'}

def index(folder):
	db = sqlite3.connect(os.path.join(folder, 'volume.db'))
	if not db.execute("select count(*) from sqlite_master where name = 'ResourceWords'").fetchone()[0]:
		return db.close()
	ids = {}
	for item, title, text, name in db.execute('select id, title, textData, fileName from ResourceItems order by id').fetchall():
		parts = [title or '', text or '']
		path = os.path.join(folder, 'data', name or '')
		if name and name.endswith('.html') and os.path.exists(path):
			parts.append(re.sub(r'<head>.*?</head>', ' ', open(path, encoding='utf-8').read(), flags=re.S))
		words = re.findall(r'[a-z0-9]+', re.sub(r'<[^>]*>', ' ', ' '.join(parts)).lower())
		for position, word in enumerate(w for w in words if w not in STOP):
			if word not in ids:
				ids[word] = len(ids) + 1
				db.execute('insert into ResourceWordList (wordID, word) values (?, ?)', (ids[word], word))
			db.execute('insert into ResourceWords (itemID, wordID, position) values (?, ?, ?)', (item, ids[word], position))
	db.commit()
	db.execute('vacuum')
	db.close()

def pack(stage, ident, out):
	with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
		for folder, dirs, files in os.walk(os.path.join(stage, ident)):
			dirs.sort()
			name = os.path.relpath(folder, stage) + '/'
			z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), b'')
			for f in sorted(files):
				info = zipfile.ZipInfo(name + f, (1980, 1, 1, 0, 0, 0))
				info.compress_type = zipfile.ZIP_DEFLATED
				with open(os.path.join(folder, f), 'rb') as src:
					z.writestr(info, src.read())

if __name__ == '__main__':
	stage, ident, out = sys.argv[1:4]
	index(os.path.join(stage, ident))
	pack(stage, ident, out)
