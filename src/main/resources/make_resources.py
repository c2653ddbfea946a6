#!/usr/bin/env python3
"""Writes the game's resource packs beside this script: d0..d7, s1..s5 and str.

The art, music and texts of the game are missing. These packs hold what the code needs to run:
sprite data in Sprite.java's format with blank frames of plain colours, blank PNGs, silent MIDI
and WAV tracks, charts, event lists, sequence sets, the timing table, and per language one
placeholder text per string id naming its language and id. Run: python3 make_resources.py
A pack is a u16 count N, N u32 offsets (little-endian), then the N - 1 chunks in order.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
LEVELS = [  # song, score divisor, length ms, venue, award, tempo (GameCanvas.levelSettings)
    (2, 10, 60000, 0, 0, 150), (0, 10, 74000, 0, -1, 116), (1, 10, 82000, 0, -1, 120),
    (2, 10, 120000, 0, -1, 150), (8, 10, 123000, 1, 1, 122), (3, 10, 80000, 0, -1, 123),
    (4, 10, 81000, 1, 2, 150), (1, 10, 120000, 0, 3, 120), (0, 10, 120000, 1, -1, 116),
    (9, 10, 120000, 0, 4, 145), (5, 5, 80000, 2, -1, 120), (7, 10, 120000, 0, -1, 100),
    (3, 5, 81000, 3, 5, 123), (6, 5, 82000, 1, -1, 140), (10, 10, 120000, 1, 6, 120),
    (2, 5, 120000, 2, -1, 150), (1, 5, 83000, 1, 7, 120), (4, 5, 82000, 2, 8, 150),
    (7, 5, 120000, 1, -1, 120), (8, 5, 187000, 3, 9, 122), (0, 5, 120000, 0, 10, 116),
    (5, 5, 120000, 1, -1, 120), (3, 5, 125000, 0, 11, 123), (2, 5, 186000, 2, -1, 150),
    (9, 5, 120000, 1, 12, 145), (0, 1, 77000, 2, -1, 116), (4, 5, 198000, 3, 13, 150),
    (6, 1, 82000, 3, -1, 140), (1, 1, 83000, 2, 14, 120), (10, 5, 120000, 3, -1, 120),
    (5, 1, 80000, 0, 15, 120), (3, 1, 134000, 1, 16, 123), (2, 1, 120000, 2, -1, 150),
    (6, 1, 126000, 1, -1, 140), (8, 1, 130000, 1, 17, 122), (7, 1, 179000, 3, -1, 100),
    (4, 1, 198000, 3, 18, 150), (0, 1, 77000, 2, -1, 116), (6, 1, 120000, 1, -1, 140),
    (9, 1, 120000, 1, 19, 122), (2, 1, 81000, 0, 20, 150), (3, 1, 135000, 1, -1, 123),
    (4, 1, 198000, 2, 21, 150), (5, 1, 185000, 2, -1, 120), (10, 1, 180000, 3, 22, 122)]
FREE_LENGTHS = [195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000]  # songLengths
LANGUAGES = ["EN", "DE", "FR", "IT", "ES", "BR", "PT"]
STRING_COUNT = 436
# texts whose NAME the game fills in with the chosen character; not the character descriptions
# 94-98 nor the options and exit questions 421-423 (shown while none is chosen), nor the song
# titles 375-385, the award names 350-372, the award screen's header 321 and the closing screens'
# header 435 (drawn as they are)
NAME_IDS = [73, 74, 75, 99, 100, 398] + list(range(400, 413))
ABOUT = range(117, 238)  # the About text; 237 ends it


def pack(chunks):
    offsets, at = [], 0
    for c in chunks:
        offsets.append(at)
        at += len(c)
    offsets.append(at)
    return struct.pack("<H", len(offsets)) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(chunks)


def colours(argbs):
    return bytes([len(argbs)]) + b"".join(struct.pack("<I", c) for c in argbs)


def font(size, style, argbs):
    return b"\x01" + colours(argbs) + bytes([size, style])


def art(argbs, frames, anims=()):
    out = b"\x00" + colours(argbs) + struct.pack("<H", len(frames))
    out += b"".join(struct.pack("<HHhh", *f) for f in frames)
    out += struct.pack("<H", len(anims))
    for steps in anims:
        out += bytes([len(steps)]) + b"".join(struct.pack("<Hhh", f, 0, 0) for f in steps)
    return out


def centred(w, h):
    return (w, h, -(w // 2), -(h // 2))


def png(width, height, rgb):
    row = b"\x00" + bytes(rgb) * width
    body = zlib.compress(row * height)

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)) + \
        chunk(b"IDAT", body) + chunk(b"IEND", b"")


def midi():
    """One track of silence: a tempo, then the end of the track a bar later."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + b"\x83\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def wav():
    samples = b"\x80" * 800  # 0.1 s of 8-bit silence at 8 kHz
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return b"RIFF" + struct.pack("<I", 20 + len(fmt) + len(samples)) + b"WAVEfmt " + struct.pack("<I", len(fmt)) + \
        fmt + b"data" + struct.pack("<I", len(samples)) + samples


def varint(v):
    groups = [v & 0x7F]
    v >>= 7
    while v:
        groups.insert(0, (v & 0x7F) | 0x80)
        v >>= 7
    return bytes(groups)


def triples(rows):
    """decodeDeltas' format: u16 value count, then varints; times are deltas from the previous row."""
    values, last = [], 0
    for time, kind, length in rows:
        values += [time - last, kind, length]
        last = time
    return struct.pack("<H", len(values)) + b"".join(varint(v) for v in values)


def chart(length, lanes, bonus_span, start=3000, rows=()):
    """Three notes on each lane the level uses, the last of them a hold, spread over the level."""
    kinds = [lane for _ in range(3) for lane in lanes]
    end = length - 3000
    step = (end - start) // len(kinds)
    rows = list(rows) + [(start + i * step, kind, 600 if i >= len(kinds) - len(lanes) else 0) for i, kind in enumerate(kinds)]
    if bonus_span:
        rows.insert(1, (start + step // 2, 6, 400))
    return triples(sorted(rows))


def events(length, tempo):
    """A bar line every four beats, and an event at 2 s that starts the dance moves."""
    bar = 4 * 60000 // tempo
    rows = [(t, 5, 0) for t in range(0, length + bar, bar)] + [(2000, 0, 0)]
    return triples(sorted(rows))


LANES = {0: [0, 1, 2], 1: [0, 1, 2], 2: [3, 0, 1, 2, 4]}  # difficulty -> lane types (3, 4 outer)
# Career level 0, the one level open on a first run, is what PlayTest plays, so its first 12 s hold all
# five lanes, every judgement, a note left to pass, a chord of three holds, three bonus spans (type 6), a
# streak of 8 that fills the fever meter, then notes in fever (time ms, lane type, length ms); the
# level's usual notes follow from 15 s on.
PLAY_CHART = [(3000, 0, 0), (3600, 2, 0), (4400, 3, 0), (4425, 4, 0), (4450, 0, 0), (4475, 2, 0), (5400, 4, 0),
              (5900, 1, 0), (6600, 0, 600), (6600, 1, 636), (6600, 2, 672), (7600, 6, 400), (7800, 3, 0),
              (8200, 1, 0), (8400, 6, 400), (8600, 4, 0), (9000, 0, 0), (9200, 6, 400), (9400, 2, 0),
              (9800, 1, 0), (10300, 0, 0), (10650, 2, 0), (11000, 3, 0), (11400, 1, 0)]


def difficulty(divisor):
    return {10: 0, 5: 1, 1: 2}[divisor]


def strings(code):
    texts, ends = b"", []
    for i in range(STRING_COUNT):
        text = "%s %d" % (code, i)
        if i in NAME_IDS:
            text += " NAME"
        if i == ABOUT[0]:
            text += " VERSION"
        if i in ABOUT and (i - ABOUT[0]) % 4 == 3 or i == ABOUT[-1]:
            text = " "  # a paragraph break of the About text
        texts += text.encode("ascii") + b"\x00"
        ends.append(len(texts))
    return [texts, struct.pack("<H", len(ends)) + b"".join(struct.pack("<H", e) for e in ends)]


def main():
    white, grey, dark, black, clear = 0xFFFFFFFF, 0xFF808080, 0xFF303040, 0xFF000000, 0
    lane_colours = [0xFFE04040, 0xFFE0C020, 0xFF40C040, 0xFF4080E0, 0xFFC040C0]
    files = {}
    files["d0"] = pack([
        b"".join(struct.pack("<H", c) for c in range(32, 127)),
        font(8, 0, [white, 0xFFFFC000]),
        font(8, 0, [white, 0xFFFF6040, 0xFF80C0FF]),
        font(8, 1, [0xFFFFC000])])
    notes = [centred(6 + k, 3 + k // 4) for k in range(14)]
    dancer = lambda c: art([c], [(16, 32, -8, -32), (16, 30, -8, -30)], [[0, 1]] * 8)
    files["d1"] = pack([
        art(lane_colours + [grey, grey], notes + [centred(18, 8)] + [centred(18, 10)] * 8 + [centred(18, 8)]
            + [centred(16, 16)] * 9 + notes, [[15, 16, 17], [18, 19], [24, 25, 26, 27]]),
        art([grey], [(16, 8, -8, -8)] * 3 + [centred(6, 8)] * 4 + [(6, 10, -6, -5)] * 2 + [(6, 10, 0, -5)] * 2
            + [(8, 8, -4, 0), (0, 0, 0, 0)] + [(7, 4, -3, 0)] * 4),
        art([grey, 0xFF40C040, 0xFFE0C020, 0xFFE08020, 0xFFE04040],
            [(6, 10, -6, -(40 + 12 * (k % 4))) for k in range(8)]),
        art([dark], [(50, 15, 0, 0), (3, 15, -1, 0), (4, 54, 0, 0), (6, 3, 0, 0)]),
        art(lane_colours + [grey], [(4, 80, 20 * lane - 42, 0) for lane in range(5)]
            + [(6, 80, 20 * ((f - 5) >> 1) - 43, 0) for f in range(5, 15)] + [(0, 0, 0, 0)] * 23),
        dancer(0xFF606060), dancer(0xFF606060)]
        + [art([c], [(40, 72, -20, -72), (40, 70, -20, -70)], [[0, 1]] * 8)
           for c in (0xFFC04040, 0xFF4040C0, 0xFF40A040, 0xFFC0A040, 0xFFA040C0)]
        + [dancer(0xFF505050), dancer(0xFF505050)])
    floor = png(64, 64, (40, 30, 60))
    files["d2"] = pack([floor, art([grey], [centred(10, 64)]), art([0xFFE0C020], [centred(6, 60)]),
                        struct.pack("<8h", 120, 7, 5, -4, 2, 14, 9, 12)])
    venue_sizes = [9, 9, 11, 9]
    files["d3"] = pack([art([0xFF283848], [(20, 24, -10, -24)], [[0]]) for n in venue_sizes for _ in range(n)])
    files["d4"] = pack(
        [events(max([l for s, d, l, v, a, t in LEVELS if s == song] + FREE_LENGTHS[song:song + 1]),
                next(t for s, d, l, v, a, t in LEVELS if s == song)) for song in range(11)]
        + [chart(LEVELS[0][2], LANES[0], False, 15000, PLAY_CHART)]
        + [chart(l, LANES[difficulty(d)], difficulty(d) == 2) for s, d, l, v, a, t in LEVELS[1:]]
        + [chart(FREE_LENGTHS[song], LANES[level], level == 2) for level in range(3) for song in range(8)])
    full = [(128, 160, -64, -80)]
    files["d5"] = pack([art([black], full), art([black], full), png(128, 160, (20, 30, 80))]
                       + [art([c], [(48, 64, -24, 0)]) for c in (0xFFC04040, 0xFF4040C0, 0xFF40A040, 0xFFC0A040, 0xFFA040C0)]
                       + [art([dark], [(128, 16, -64, 0), (128, 10, 0, -10)]), art([dark], [(32, 34, 0, -34)])])

    def record(*values):
        return bytes([len(values)]) + struct.pack("<%dh" % len(values), *values)
    files["d6"] = pack([record(16, 0, 20, 40, 0) + record(17, 0, 108, 40, 0) + record(12, 1 + k, 64, 78, 0)
                        + record(10, k, 30, 76, 0) + record(11, k, 98, 76, 1)
                        for venue in range(4) for k in range(3)])
    files["d7"] = pack([art([0xFFE0C020, grey], [centred(32, 32)]) for _ in range(23)])
    for n, count in enumerate([3, 2, 3, 3]):
        files["s%d" % (n + 1)] = pack([midi()] * count)
    files["s5"] = pack([wav()] * 4)
    files["str"] = pack([c for code in LANGUAGES for c in strings(code)])
    for name, data in files.items():
        with open(os.path.join(HERE, name), "wb") as out:
            out.write(data)


if __name__ == "__main__":
    main()
