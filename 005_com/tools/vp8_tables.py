#!/usr/bin/env python3
"""Writes src/main/resources/com/daldevo/it/codec/vp8_tables.bin, the VP8 tables of RFC 6386 that
Vp8Tables loads, from the Rust sources that Debian's librust-image-dev installs
(usr/share/cargo/registry/image-0.24.3/src/codecs/webp/vp8.rs).

usage: vp8_tables.py PATH/TO/vp8.rs OUTPUT.bin

Layout: DC (128 bytes), AC (128 big-endian shorts), coefficient probabilities (4x8x3x11 bytes),
their update probabilities (same), key-frame 4x4 mode probabilities (10x10x9 bytes, above and left
modes in the encoder's order DC, TM, VE, HE, RD, VR, LD, VL, HD, HU), zigzag (16), bands (16),
extra-bits probabilities of categories 3 to 6 (3 + 4 + 5 + 11 bytes).
"""
import re
import struct
import sys


def numbers(source, name):
    body = re.search(r"static " + name + r"\b[^=]*=\s*\[(.*?)\];", source, re.S).group(1)
    return [int(v) for v in re.findall(r"-?\d+", body)]


source = open(sys.argv[1]).read()
modes = numbers(source, "KEYFRAME_BPRED_MODE_PROBS")
# RFC order DC, TM, VE, HE, LD, RD, VR, VL, HD, HU; the encoder's mode m is RFC mode RFC[m].
rfc = [0, 1, 2, 3, 5, 6, 4, 7, 8, 9]
reordered = [modes[(rfc[a] * 10 + rfc[l]) * 9 + k] for a in range(10) for l in range(10) for k in range(9)]
cats = numbers(source, "PROB_DCT_CAT")
out = bytearray(numbers(source, "DC_QUANT"))
out += b"".join(struct.pack(">H", v) for v in numbers(source, "AC_QUANT"))
out += bytes(numbers(source, "COEFF_PROBS")) + bytes(numbers(source, "COEFF_UPDATE_PROBS"))
out += bytes(reordered) + bytes(numbers(source, "ZIGZAG")) + bytes(numbers(source, "COEFF_BANDS"))
for row, count in ((2, 3), (3, 4), (4, 5), (5, 11)):
    out += bytes(cats[row * 12:row * 12 + count])
open(sys.argv[2], "wb").write(out)
