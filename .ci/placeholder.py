#!/usr/bin/env python3
"""Writes plain placeholder art: one solid shape a file, as a small PNG.
Usage: placeholder.py OUT.png RRGGBB [WIDTH HEIGHT] [circle]"""
import struct, sys, zlib

def png(path, rgb, w=48, h=48, circle=False):
    r, g, b = (int(rgb[i:i + 2], 16) for i in (0, 2, 4))
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            inside = not circle or (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (min(w, h) / 2) ** 2
            row += bytes((r, g, b, 255 if inside else 0))
        rows += row
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))

if __name__ == '__main__':
    a = sys.argv[1:]
    png(a[0], a[1], int(a[2]) if len(a) > 3 else 48, int(a[3]) if len(a) > 3 else 48, 'circle' in a)
