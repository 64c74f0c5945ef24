#!/usr/bin/env python3
# Placeholder art of the bundled volumes: one solid shape per image, in colours that tell things
# and states (tapped, night, _on) apart, with a word on the buttons. PNG, and baseline JPEG for
# the thumbnails the code loads as <name>.jpg.
# Usage: art.py VOLUME_ID VOLUME_FOLDER   (writes that volume's images under the folder)
import os, struct, sys, zlib

FONT = {  # 3x5 letters, rows top to bottom
	'A': '010101111101101', 'B': '110101110101110', 'C': '011100100100011', 'D': '110101101101110',
	'E': '111100110100111', 'F': '111100110100100', 'G': '011100101101011', 'H': '101101111101101',
	'I': '111010010010111', 'J': '001001001101010', 'K': '101101110101101', 'L': '100100100100111',
	'M': '101111111101101', 'N': '110101101101101', 'O': '010101101101010', 'P': '110101110100100',
	'Q': '010101101110011', 'R': '110101110101101', 'S': '011100010001110', 'T': '111010010010010',
	'U': '101101101101111', 'V': '101101101101010', 'W': '101101101111111', 'X': '101101010101101',
	'Y': '101101010010010', 'Z': '111001010100111', ' ': '000000000000000'}

def rgb(h):
	return tuple(int(h[i:i + 2], 16) for i in (1, 3, 5))

def shade(c, f):
	return tuple(int(v * f) for v in c)

def draw(w, h, shape, colour, word=None, ink=(255, 255, 255)):
	"""RGBA rows: shape 'rect' fills the image, 'round' is a rounded box, 'circle' a disc."""
	px = [[(0, 0, 0, 0)] * w for _ in range(h)]
	a = colour[3] if len(colour) > 3 else 255
	r = min(w, h) // 4
	for y in range(h):
		for x in range(w):
			if shape == 'circle':
				inside = (2 * x + 1 - w) ** 2 + (2 * y + 1 - h) ** 2 <= min(w, h) ** 2
			elif shape == 'round':
				dx = max(r - x, x - (w - 1 - r), 0)
				dy = max(r - y, y - (h - 1 - r), 0)
				inside = dx * dx + dy * dy <= r * r
			else:
				inside = True
			if inside:
				px[y][x] = tuple(colour[:3]) + (a,)
	if word:
		s = max(1, min(w * 3 // 4 // (4 * len(word) - 1), h // 2 // 5))
		x0 = (w - (4 * len(word) - 1) * s) // 2
		y0 = (h - 5 * s) // 2
		for i, ch in enumerate(word):
			for k, bit in enumerate(FONT[ch]):
				if bit == '1':
					for y in range(y0 + (k // 3) * s, y0 + (k // 3 + 1) * s):
						for x in range(x0 + (4 * i + k % 3) * s, x0 + (4 * i + k % 3 + 1) * s):
							px[y][x] = tuple(ink) + (255,)
	return px

def png(path, px):
	h, w = len(px), len(px[0])
	raw = b''.join(b'\0' + bytes(v for p in row for v in p) for row in px)
	def chunk(t, d):
		return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
	write(path, data)

def jpeg(path, w, h, colour):
	"""Baseline JPEG of one colour: every 8x8 block has only its DC value, quantised by 1."""
	R, G, B = colour
	ycc = (0.299 * R + 0.587 * G + 0.114 * B,
		128 - 0.168736 * R - 0.331264 * G + 0.5 * B,
		128 + 0.5 * R - 0.418688 * G - 0.081312 * B)
	dcs = [int(round(8 * (min(255, max(0, v)) - 128))) for v in ycc]
	cats = [abs(d).bit_length() for d in dcs]
	symbols = sorted(set(cats + [0]))  # DC categories, all coded with 3 bits
	bits = []
	def put(value, n):
		bits.extend((value >> (n - 1 - i)) & 1 for i in range(n))
	blocks = ((w + 7) // 8) * ((h + 7) // 8)
	for b in range(blocks):
		for c in range(3):
			diff = dcs[c] if b == 0 else 0
			cat = abs(diff).bit_length()
			put(symbols.index(cat), 3)
			if cat:
				put(diff if diff > 0 else diff - 1 + (1 << cat), cat)
			put(0, 1)  # AC: end of block
	bits.extend([1] * (-len(bits) % 8))
	scan = bytearray()
	for i in range(0, len(bits), 8):
		byte = int(''.join(map(str, bits[i:i + 8])), 2)
		scan.append(byte)
		if byte == 0xFF:
			scan.append(0)
	def seg(marker, d):
		return b'\xff' + bytes([marker]) + struct.pack('>H', len(d) + 2) + d
	data = (b'\xff\xd8' + seg(0xE0, b'JFIF\0\x01\x01\0\0\x01\0\x01\0\0')
		+ seg(0xDB, b'\0' + b'\x01' * 64)
		+ seg(0xC0, struct.pack('>BHHB', 8, h, w, 3) + b'\x01\x11\0\x02\x11\0\x03\x11\0')
		+ seg(0xC4, b'\x00' + bytes([0, 0, len(symbols)] + [0] * 13) + bytes(symbols))
		+ seg(0xC4, b'\x10' + bytes([1] + [0] * 15) + b'\0')
		+ seg(0xDA, b'\x03\x01\x00\x02\x00\x03\x00\x00\x3f\x00') + bytes(scan) + b'\xff\xd9')
	write(path, data)

def write(path, data):
	os.makedirs(os.path.dirname(path), exist_ok=True)
	with open(path, 'wb') as f:
		f.write(data)

def study(root):
	ui = os.path.join(root, 'appui', 'android')
	png(os.path.join(ui, 'tab_tablet.png'), draw(43, 108, 'round', rgb('#E65100'), 'SB'))
	png(os.path.join(ui, 'tab_phone.png'), draw(32, 68, 'round', rgb('#E65100'), 'SB'))
	png(os.path.join(ui, 'drawer_left_bkgnd.png'), draw(8, 8, 'rect', rgb('#8D6E63')))
	png(os.path.join(ui, 'drawer_top_bkgnd.png'), draw(16, 50, 'rect', rgb('#EFEBE9')))
	for n, word in enumerate(['HOME', 'INTRO', 'RES', 'NOTES'], 1):
		png(os.path.join(ui, 'section%d.png' % n), draw(90, 45, 'round', rgb('#CFD8DC'), word, (33, 33, 33)))
		png(os.path.join(ui, 'section%d_on.png' % n), draw(90, 45, 'round', rgb('#1565C0'), word))
	light, land = rgb('#FDD835'), rgb('#43A047')
	for folder in ('data', 'urlbase'):
		png(os.path.join(root, folder, 'light.png'), draw(120, 90, 'circle', light))
	png(os.path.join(root, 'data', 'map.png'), draw(120, 90, 'round', land))
	jpeg(os.path.join(root, 'thumbnails', 'light.jpg'), 64, 48, light)
	jpeg(os.path.join(root, 'thumbnails', 'map.jpg'), 64, 48, land)
	jpeg(os.path.join(root, 'thumbnails', 'creation.jpg'), 64, 48, rgb('#1E88E5'))
	jpeg(os.path.join(root, 'thumbnails', 'newbirth.jpg'), 64, 48, rgb('#8E24AA'))

def devo(root):
	def put(name, px):
		png(os.path.join(root, 'data', name + '.png'), px)
	# toolbar: day is light with blue-family buttons, night is dark; tapped is darker still
	for night, bg, logo in (('', '#BBDEFB', '#0D47A1'), ('-night', '#263238', '#455A64')):
		put('toolbar-ipad-background-image' + night, draw(8, 50, 'rect', rgb(bg)))
		put('toolbar-iphone-background-image' + night, draw(8, 50, 'rect', rgb(bg)))
		put('toolbar-ipad-logo-image' + night, draw(160, 40, 'round', rgb(logo), 'MORNING LIGHT'))
	buttons = {'calendar': ('#1E88E5', 'CAL'), 'notes': ('#F9A825', 'NOTES'), 'share': ('#43A047', 'SHARE'),
		'settings': ('#757575', 'SET'), 'library': ('#8E24AA', 'LIB')}
	for name, (colour, word) in buttons.items():
		for device in ('ipad', 'iphone'):
			button(put, 'toolbar-%s-%s-button-image' % (device, name), rgb(colour), word)
	button(put, 'toolbar-ipad-content-button-image', rgb('#00897B'), 'MENU')
	put('toolbar-shadow-image', draw(4, 6, 'rect', (0, 0, 0, 80)))
	for name, colour, word in (('facebook', '#3B5998', 'FB'), ('twitter', '#1DA1F2', 'TW'), ('email', '#607D8B', 'MAIL')):
		put('share-%s-image' % name, draw(80, 80, 'round', rgb(colour), word))
		put('share-%s-image-tapped' % name, draw(80, 80, 'round', shade(rgb(colour), 0.6), word))
	put('calendar-date-completed-image', draw(40, 40, 'circle', rgb('#43A047')))
	put('calendar-date-uncompleted-image', draw(40, 40, 'circle', rgb('#E0E0E0')))
	put('notes-iphone-done-button-image', draw(60, 30, 'round', rgb('#1E88E5'), 'DONE'))
	put('notes-ipad-separator-image', draw(4, 8, 'rect', rgb('#90A4AE')))
	put('settings-about-logo-image', draw(120, 120, 'circle', rgb('#FB8C00'), 'ML'))

def button(put, name, colour, word):
	# day: colour; tapped: darker; night: dark version with light text; tapped at night: darkest
	put(name, draw(62, 45, 'round', colour, word))
	put(name + '-tapped', draw(62, 45, 'round', shade(colour, 0.6), word))
	put(name + '-night', draw(62, 45, 'round', shade(colour, 0.4), word, (224, 224, 224)))
	put(name + '-tapped-night', draw(62, 45, 'round', shade(colour, 0.2), word, (224, 224, 224)))

if __name__ == '__main__':
	{'1001': study, '2001': devo}.get(sys.argv[1], lambda root: None)(sys.argv[2])
