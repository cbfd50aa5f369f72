#!/usr/bin/env python3
"""Writes the game's binary resources into src/main/resources: the sprite packs (*.dd) with blank
placeholder art (each image one flat colour), the rules of the machines and stages (out.bin) and the
silent placeholder tracks (m3.mid .. m19.mid). The pack and sprite formats are described at the top of
Sprite.java; out.bin's layout is the one StripGame.loadLevelData reads. Run it from the project's top."""
import os
import struct
import zlib

OUT = "src/main/resources"


def png(w, h, rgb):
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def sprite(modules, frames, colours, anims=()):
    """modules: [(w, h)], laid out side by side in the image; frames: [[(module, x, y)]];
    colours: one flat colour per palette; anims: [[(frame, duration)]]."""
    out = struct.pack(">H", len(modules))
    x = 0
    for w, h in modules:
        out += struct.pack(">HHBB", x, 0, w, h)
        x += w
    out += struct.pack(">H", len(frames))
    for fr in frames:
        out += struct.pack("B", len(fr))
        for m, mx, my in fr:
            out += struct.pack("BbbB", m, mx, my, 0)
    out += struct.pack("B", len(anims))
    for an in anims:
        out += struct.pack("B", len(an))
        for f, d in an:
            out += struct.pack("BB", f, d)
    out += struct.pack("B", len(colours))
    for c in colours:
        data = png(x, max(h for _, h in modules), c)
        out += struct.pack(">I", len(data)) + data
    return out


def font(w, h, colours):
    # 95 glyphs for the characters 32..126 (Sprite.charMap); frame 0's x offset is the letter gap
    modules = [(3, h)] + [(w, h)] * 94
    frames = [[(0, 1, 0)]] + [[(i, 0, 0)] for i in range(1, 95)]
    return sprite(modules, frames, colours)


def pack(name, entries):
    out = struct.pack(">H", len(entries))
    for e in entries:
        out += struct.pack(">I", len(e)) + e
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(out)


REEL_X = [20, 24, 24]   # StripGame.reelOffsetX
REEL_Y = [26, 10, -9]   # StripGame.reelOffsetY
SYMBOLS = [7, 7, 8]
STEP_X, STEP_Y, REEL_H = 44, 22, 70


def machine_packs(n):
    rx, ry = REEL_X[n], REEL_Y[n]
    # body with a hole for the reels (frame 0 spans y -50..130: the machine's top sits at the screen's top)
    body = [(176, 50 + ry), (176, 60 - ry), (rx, REEL_H), (1, 1),
            (3 * STEP_X, 3), (3, REEL_H), (10, 10), (STEP_X, 4), (3 * STEP_X, 2)]
    lines = [ry + 35, ry + 13, ry + 57, ry + 24, ry + 46]
    # (a module's offset is a signed byte: the bands right of the reels would stand past 127, so they are left out)
    frames = [[(0, 0, -50), (1, 0, ry + REEL_H), (2, 0, ry)],
              [(4, rx, ry - 3), (4, rx, ry + REEL_H), (5, rx - 3, ry)],
              [(6, 80, -40)],
              [(7, rx, ry + REEL_H - 4)]] + [[(8, rx, y)] for y in lines]
    colour = [(150, 40, 40), (40, 90, 150), (60, 130, 60)][n]
    s = SYMBOLS[n]
    paytable = sprite([(176, 220), (12, 12)], [[(0, -89, -107)]] + [[(1, 0, 0)]] * s, [(250, 230, 190)])
    symbols = sprite([(12 + 3 * k, 18) for k in range(s)],
                     [[(k, (40 - 12 - 3 * k) // 2, 1)] for k in range(s)], [(240, 200, 40)])
    extra = sprite([(20, 20)], [[(0, 0, 0)]], [(200, 200, 200)])
    pack("1%d.dd" % n, [sprite(body, frames, [colour]), paytable, symbols, extra])


def stage_packs():
    pictures = []
    for t in range(4):
        mods, frames = [], []
        for k in range(4):          # frame k: k layers gone, modules 3k..3k+2
            frames.append([(3 * k + j, 10 * k, 60 * j) for j in range(3)])
            mods += [(104 - 20 * k, 60)] * 3
        pictures.append(sprite(mods, frames, [(230 - 30 * t, 170, 150 + 25 * t)]))
    backgrounds = [sprite([(176, 220), (1, 1), (1, 1), (1, 1), (104, 22)], [[(0, -72, 0)]],
                          [(60 + 40 * t, 60, 120 - 20 * t)]) for t in range(4)]
    pack("00.dd", [pictures[0]])
    for t in range(1, 4):
        pack("0%d.dd" % t, [backgrounds[t], pictures[t]])


def shared_packs():
    hud_frames = []
    for f in range(27):
        if f == 26:
            hud_frames.append([(2, 0, 0)])
        elif f % 2 == 0 and f <= 12:
            hud_frames.append([(0, 20 * (f // 2), 0)])
        elif f <= 11:
            hud_frames.append([(1, 4 + 10 * (f // 2), 5)])
        else:
            hud_frames.append([(1, 8 * (f - 12), 2)])
    hud = sprite([(122, 18), (8, 8), (176, 27)], hud_frames, [(30, 30, 90), (110, 20, 60)],
                 [[(1, 2), (3, 2), (5, 2)], [(13, 2), (15, 2), (17, 2), (19, 2)]])
    jackpot = sprite([(30, 30)], [[(0, -15 + 4 * (i % 4), -15 + 4 * (i // 4))] for i in range(12)], [(255, 215, 0)])
    flash = sprite([(8, 8), (12, 12)], [[(0, 0, 0)], [(1, 0, 0)]], [(255, 255, 255)], [[(1, 2), (0, 2), (1, 2)]])
    buttons_pos = [(10, 24), (50, 24), (120, 24), (20, 4), (64, 4), (108, 4)]
    buttons = sprite([(176, 40), (20, 10), (8, 8), (170, 40), (26, 14)],
                     [[(0, 0, 0)], [(1, 10, 2)], [(1, 80, 0)], [(2, 0, 0)], [(2, 0, 0)], [(3, 3, 0)]]
                     + [[(4, x, y)] for x, y in buttons_pos] + [[(1, 40, 2)], [(1, 100, 2)]],
                     [(90, 90, 100)])
    reels = [sprite([(STEP_X, REEL_H), (STEP_X, 8)], [[(0, 0, 0)]] + [[(1, 0, 20 * i)] for i in range(3)], [c])
             for c in [(250, 250, 240), (240, 250, 250)]]
    pack("06.dd", [hud, jackpot, flash, b"", font(5, 7, [(255, 60, 60)]), b"", buttons, reels[0], reels[1]])
    icons = sprite([(14, 12), (5, 5), (14, 8), (16, 16)],
                   [[(3, 0, 0)] if f == 29 else [(1, 0, 0)] if 5 <= f <= 8 else [(2, 0, 0)] if f in (9, 10, 41)
                    else [(0, 0, 0)] for f in range(42)], [(200, 120, 30)])
    pack("07.dd", [font(5, 8, [(20, 20, 60), (120, 0, 0)]), font(4, 6, [(0, 0, 120)]), font(6, 10, [(200, 160, 0)]),
                   font(6, 10, [(255, 255, 200)]), icons, sprite([(94, 14)], [[(0, 0, 0)]], [(180, 0, 90)])])


def u16(v):
    return struct.pack("<H", v)


def b(v):
    return struct.pack("b", v)


# The machines' rules. Symbols 0..5 are plain, the last one is wild.
# Card rows: (payout factor, minimum chips, cumulative assist chance); the wild row is the jackpot.
MACHINES = [
    dict(special_mode=0, max_chips=3, max_lines=1, wild=6,
         cards=[(1, 1, 30), (2, 1, 50), (2, 1, 65), (3, 1, 77), (3, 1, 87), (4, 1, 94), (5, 1, 100), (10, 1, 100)]),
    dict(special_mode=1, max_chips=3, max_lines=3, wild=6,
         cards=[(1, 1, 30), (2, 1, 50), (2, 1, 65), (3, 1, 77), (3, 1, 87), (4, 1, 94), (5, 1, 100), (10, 1, 100)]),
    dict(special_mode=0, max_chips=5, max_lines=5, wild=7,
         cards=[(1, 1, 30), (1, 1, 45), (2, 1, 60), (2, 1, 72), (3, 1, 82), (3, 1, 89), (4, 1, 95), (5, 1, 100),
                (8, 1, 100)]),
]
# transitions of the buttons (0 bet one, 1 bet max, 2 spin, 3..5 holds): up, right, down, left
TRANS_HOLDS = [(3, 1, -1, -1), (4, 2, -1, 0), (5, -1, -1, 1), (-1, 4, 0, -1), (-1, 5, 1, 3), (-1, -1, 2, 4)]
TRANS_PLAIN = [(-1, 1, -1, -1), (-1, 2, -1, 0), (-1, -1, -1, 1), (-1, -1, -1, -1), (-1, -1, -1, -1), (-1, -1, -1, -1)]


def machine_block(n, m):
    rx, ry = REEL_X[n], REEL_Y[n]
    info = [m["special_mode"], m["max_chips"], m["max_lines"], m["wild"], rx + 2, ry + 3, STEP_Y, STEP_X,
            4 - 126, 2 - 126, 150 - 126, 28 - 126, 0, 0, 5, 4, 0]
    out = b"".join(b(v) for v in info)
    out += b"".join(b(x - 126) + b(165 - 126) for x in (20, 50, 80, 120, 150))
    s = SYMBOLS[n]
    wild = m["wild"]
    strip = []
    for i in range(16):
        strip.append(((i * 3) % s, (i * 5 + 1) % s, (i * 5 + 3) % s))
    # every symbol stands in every column (the assist searches each column for a combo's symbol)
    out += b(len(strip)) + b"".join(b(v) for row in strip for v in row)
    combos = [(wild, wild, wild, len(m["cards"]) - 1)]
    for k in range(wild - 1, -1, -1):
        combos.append((k, k, k, k + 1))
    combos.append((0, 0, -1, 0))
    combos.append((0, -1, -1, 50))
    combos.append((wild, -1, wild, 100))
    out += b(len(combos)) + b"".join(b(v) for c in combos for v in c)
    trans = TRANS_HOLDS if m["special_mode"] == 1 else TRANS_PLAIN
    out += b(len(trans)) + b"".join(b(v) for t in trans for v in t)
    out += b(len(m["cards"])) + b"".join(u16(f) + u16(c) + u16(p) for f, c, p in m["cards"])
    out += b(len(m["cards"]) - 1)
    return out


# Stages: four layers each (frame k of the picture: k layers gone); each layer needs the one before it gone.
STAGES = [[20, 40, 60, 0], [30, 60, 90, 0], [40, 80, 120, 0], [50, 100, 150, 0]]


def stage_block(costs):
    out = bytes([len(costs), 72, 5, 0, 0, 0])
    for i, cost in enumerate(costs):
        out += b(i - 1 if i > 0 else -1) + b(-1) + b(72 + 10 * i - 126) + b(5 - 126) + b(0) + b(i) + u16(cost) + b(0)
    return out


def out_bin():
    blocks = [machine_block(n, m) for n, m in enumerate(MACHINES)] + [stage_block(c) for c in STAGES]
    offsets, pos = [], 0
    for blk in blocks:
        offsets.append(pos)
        pos += len(blk)
    with open(os.path.join(OUT, "out.bin"), "wb") as f:
        f.write(bytes([len(MACHINES), len(STAGES)]) + b"".join(u16(o) for o in offsets) + b"".join(blocks))


def silent_midi(seconds):
    # format 0, 48 ticks a beat at 120 beats a minute: 96 ticks a second; one note-off and the end
    ticks = 96 * seconds
    delta = bytes([0x80 | (ticks >> 7), ticks & 0x7f])
    track = b"\x00\xff\x51\x03\x07\xa1\x20" + delta + b"\x80\x3c\x00" + b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 48) + b"MTrk" + struct.pack(">I", len(track)) + track


if __name__ == "__main__":
    for n in range(3):
        machine_packs(n)
    stage_packs()
    shared_packs()
    out_bin()
    for i in range(3, 20):
        with open(os.path.join(OUT, "m%d.mid" % i), "wb") as f:
            f.write(silent_midi(1))
