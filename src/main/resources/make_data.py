#!/usr/bin/env python3
"""Writes the game's resources beside this script: /o.bin (strings, eight levels, scenes and
animations), /sound.bin (16 one-note MIDI files) and the blank single-colour PNG placeholders.

Run it from anywhere: python3 src/main/resources/make_data.py. Its output is committed.
Record layout and actor types: see the javadoc of Actor.java.
"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
T = 8                     # tile size in pixels
H = 17                    # map height in tiles: the floor's top is row 13, pits go below it


def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    with open(os.path.join(HERE, name), 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---- strings (one table; every character one UTF byte) ----
STRINGS = [
    'tiles.png',
    'The palace is taken.^Find the way out!',
    'Hint: 2 jumps. 2 at a wall^climbs, 8 at an edge^climbs down.',
    'Hint: walk into a block^to grab it, then 4/6^push and pull it.',
    'Hint: 5 attacks. Two^strikes, then wait.',
    'Hint: do not touch^the spikes.',
    'The Sands of Time^are near.',
    'Hint: 2 again in the air^dashes or jumps off^a wall.',
]


# ---- maps ----
class Map:
    def __init__(self, w):
        self.w = w
        self.solid = [[False] * w for _ in range(H)]
        self.fill(0, w - 1, 13, H - 1)       # floor: its top is row 13, feet stand at y 103
        self.fill(0, 0, 0, H - 1)
        self.fill(w - 1, w - 1, 0, H - 1)

    def fill(self, x0, x1, y0, y1, value=True):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                self.solid[y][x] = value

    def block(self, tileset):
        out = struct.pack('>HHHHH', tileset, self.w, H, T, T)
        for row in self.solid:
            for s in row:
                # stored collision type 3 is solid; 0xFF is no tile
                out += b'\x06\x00' if s else b'\xff\x00'
        return out


def rec(kind, sub, flag, fs, x, y, param=0, hp=0, motion=0, area=None):
    """One scene record; x, y in pixels (feet). area = activation bounds, default around it."""
    if area is None:
        area = (max(0, x - 48), 0, x + 48, H * T)
    body = struct.pack('>bbBBBbbb', kind, sub, flag, fs, param, 0, hp, motion)
    body += struct.pack('>HHHH', *area) + struct.pack('>HH', x, y)
    return struct.pack('>H', len(body)) + body


def at(tx):
    return tx * T + 4


FLOOR = 13 * T - 1         # feet on the floor
ACTIVE, FIXED, RESIDENT = 0x08, 0x02, 0x04


def scene(records):
    return struct.pack('>H', len(records)) + b''.join(records)


def player(tx, w):
    return rec(5, 0, ACTIVE | RESIDENT, 1, at(tx), FLOOR, area=(0, 0, w * T, H * T))


def enemy(tx, hp=2, sub=0):
    """A guard; subtype 3 stays gone for good once beaten and scrolled away."""
    return rec(1, sub, ACTIVE, 2, at(tx), FLOOR, hp=hp, area=(at(tx) - 80, 0, at(tx) + 80, H * T))


def flyer(kind, tx, hp=1):
    return rec(kind, 0, ACTIVE | FIXED, 9, at(tx), FLOOR - 8, hp=hp,
               area=(at(tx) - 80, 0, at(tx) + 80, H * T))


def powerup(tx, slot):
    return rec(8, 1, ACTIVE | FIXED, 5, at(tx), FLOOR, param=slot)


def life(tx):
    return rec(8, 0, ACTIVE | FIXED, 5, at(tx), FLOOR)


def message(tx, text, hint=False):
    return rec(12, 1 if hint else 0, ACTIVE | FIXED, 8, at(tx), FLOOR, param=text)


def checkpoint(tx):
    return rec(10, 0, ACTIVE | FIXED, 6, at(tx), FLOOR)


def exit_door(tx):
    return rec(11, 0, ACTIVE | FIXED, 7, at(tx), FLOOR)


def block(tx):
    return rec(7, 0, ACTIVE, 3, at(tx), FLOOR, motion=1)


def hazard(tx):
    """Spikes on a pit's bottom; their 24x24 box stays below the floor."""
    return rec(6, 0, ACTIVE, 4, tx * T, H * T - 1)


def level1():
    w = 72
    m = Map(w)
    m.fill(18, 18, 12, 12)                 # a step to jump onto
    m.fill(22, 23, 11, 12)                 # a low wall: 2 climbs it
    m.fill(28, 31, 9, 12)                  # a high ledge: reach, hang, climb up and down
    m.fill(44, 44, 12, 12)                 # steps that keep the guard in
    m.fill(56, 56, 12, 12)
    m.fill(60, 62, 13, H - 1, False)          # a pit with spikes
    return m, [
        block(4), message(8, 3, True), player(10, w), message(13, 1), message(15, 2, True),
        powerup(36, 1), message(37, 4, True), checkpoint(40), enemy(50), life(53),
        message(58, 5, True), hazard(60), exit_door(68),
    ]


def later_level(n):
    """Levels 2-8 share one layout: a low wall, a high ledge, a pit with spikes, guarded steps."""
    w = 56
    m = Map(w)
    m.fill(14, 15, 11, 12)                 # a low wall
    m.fill(22, 25, 9, 12)                  # a high ledge, also a wall to jump off
    m.fill(32, 34, 13, H - 1, False)          # a pit with spikes
    m.fill(38, 38, 12, 12)                 # steps that keep the guards in
    m.fill(49, 49, 12, 12)
    gifts = {1: [2], 2: [3, 6], 3: [4, 7], 4: [5, 8], 5: [9]}.get(n, [])
    recs = [player(5, w)] + [powerup(8 + 2 * i, slot) for i, slot in enumerate(gifts)]
    recs += [checkpoint(18), hazard(32), life(44), exit_door(52)]
    if n in (2, 5):
        recs += [flyer(2, 41), flyer(3, 46)]
    elif n in (3, 6):
        # a controller and two parts sharing its hit points
        recs += [rec(4, 6, RESIDENT, 2, at(40), FLOOR, hp=3, area=(0, 0, w * T, H * T)),
                 rec(4, 0, ACTIVE, 2, at(41), FLOOR, area=(200, 0, w * T, H * T)),
                 rec(4, 1, ACTIVE | FIXED, 9, at(46), FLOOR - 8, area=(200, 0, w * T, H * T))]
    else:
        recs += [enemy(43, 2, 3 if n == 7 else 0)]
    recs += [block(2) if n == 1 else message(12, 6 if n == 7 else 7, n != 7)]
    return m, recs


LEVELS = [level1()] + [later_level(n) for n in range(1, 8)]


# ---- animations ----
def frameset(image, regions, frames, sets):
    """frames: (parts, body box, attack box or None); sets: (steps, flag, velX, velY)."""
    out = struct.pack('>HH', image, len(regions)) + b''.join(struct.pack('BBBB', *r) for r in regions)
    out += struct.pack('>H', len(frames))
    for parts, box, reach in frames:
        out += struct.pack('BBB', 0, 0x80 | (0x40 if reach else 0), len(parts))
        out += b''.join(struct.pack('BBbb', r, 0, dx, dy) for r, dx, dy in parts)
        out += struct.pack('bbbb', *box) + (struct.pack('bbbb', *reach) if reach else b'')
    out += struct.pack('>H', len(sets))
    for steps, flag, vx, vy in sets:
        out += struct.pack('BB', 1 + 2 * len(steps) + 1 + 4, len(steps))
        out += b''.join(struct.pack('bb', f, d) for f, d in steps)
        out += struct.pack('>Bhh', flag, vx, vy)
    return struct.pack('>H', 0) + out


LOOP, FLOAT, STOP = 1, 2, 4
BODY = (-4, -19, 4, 0)
PLAYER_SETS = [
    ([(1, 1)], LOOP, 0, 0),                       # 0 stand
    ([(1, 1)], LOOP, 768, 0),                     # 1 run
    ([(1, 2)], 0, 0, -1024),                      # 2 reach for a ledge
    ([(1, 1)], LOOP, 0, -1536),                   # 3 jump
    ([(1, 1)], LOOP, 0, 0),                       # 4 fall
    ([(4, 2)], STOP, 0, 0),                       # 5 land
    ([(5, 1)], LOOP | STOP, 0, 0),                # 6 shield held
    ([(5, 2)], STOP, 0, 0),                       # 7 shield raised
    ([(1, 1)], LOOP | STOP, 0, 0),                # 8 grab a block
    ([(1, 1)], LOOP, 256, 0),                     # 9 push
    ([(1, 1)], LOOP, -256, 0),                    # 10 pull
    ([(1, 1), (3, 3), (1, 1)], STOP, 0, 0),       # 11 attack
    ([(1, 3)], 0, 0, 0),                          # 12
    ([(4, 4)], STOP, 0, 0),                       # 13 hurt
    ([(6, 8)], STOP, 0, 0),                       # 14 die
    ([(1, 1)], LOOP | FLOAT, 1280, 0),            # 15 dash
    ([(1, 2)], FLOAT | STOP, 0, 0),               # 16 kick off a wall
    ([(1, 1)], LOOP, 768, -1536),                 # 17 wall jump
    ([(2, 1)], LOOP | FLOAT | STOP, 0, 0),        # 18 hang
    ([(2, 2), (4, 2)], FLOAT | STOP, 0, 0),       # 19 climb up
    ([(4, 2), (2, 2)], FLOAT | STOP, 0, 0),       # 20 climb down
    ([(1, 4)], STOP, 0, 0),                       # 21 back on his feet
    ([(1, 4)], STOP, 0, 0),                       # 22 powerup taken
    ([(1, 1)], LOOP, 0, 0),                       # 23
]
ENEMY_SETS = [([(1, 1)], LOOP, 256, 0), ([(2, 5)], STOP, 0, 0), ([(3, 1)], LOOP | STOP, 0, 0)]
STILL = [([(0, 1)], LOOP, 0, 0)]
FRAMESETS = [
    frameset(24, [(0, 0, 5, 5)], [([], (0,) * 4, None), ([(0, -2, -2)], (-2, -2, 2, 2), None)],
             [([(1, 3)], 0, 0, 0)]),                                                   # 0 marker
    frameset(25, [(0, 0, 9, 20), (0, 0, 8, 26), (0, 0, 9, 3), (0, 0, 9, 14), (0, 0, 3, 12), (0, 0, 20, 5)],
             [([], BODY, None), ([(0, -4, -19)], BODY, None), ([(1, -8, 0)], (-8, 0, -1, 25), None),
              ([(0, -4, -19), (2, 5, -12)], BODY, (5, -14, 14, -8)), ([(3, -4, -13)], BODY, None),
              ([(0, -4, -19), (4, 5, -17)], BODY, None), ([(5, -10, -4)], BODY, None)],
             PLAYER_SETS),                                                             # 1 player
    frameset(26, [(0, 0, 10, 18), (0, 0, 10, 12), (0, 0, 18, 4)],
             [([], (-5, -17, 4, 0), None), ([(0, -5, -17)], (-5, -17, 4, 0), None),
              ([(1, -5, -11)], (-5, -17, 4, 0), None), ([(2, -9, -3)], (-9, -3, 8, 0), None)],
             ENEMY_SETS),                                                              # 2 guard
    frameset(23, [(0, 0, 16, 16)], [([(0, -8, -15)], (-8, -15, 7, 0), None)], STILL),  # 3 block
    frameset(23, [(0, 0, 24, 24)], [([(0, 0, -24)], (0, -24, 24, 0), None)], STILL),   # 4 spikes
    frameset(23, [(0, 0, 6, 6)], [([(0, -3, -8)], (-3, -8, 2, -3), None)], STILL),     # 5 pickup
    frameset(23, [(0, 0, 4, 16)], [([(0, -2, -15)], (-2, -15, 1, 0), None)], STILL),   # 6 checkpoint
    frameset(23, [(0, 0, 12, 20)], [([(0, -6, -19)], (-6, -19, 5, 0), None)], STILL),  # 7 exit
    frameset(23, [(0, 0, 6, 10)], [([(0, -3, -9)], (-3, -19, 2, 0), None)], STILL),    # 8 message
    frameset(26, [(0, 0, 10, 8)],
             [([], (-5, -7, 4, 0), None), ([(0, -5, -7)], (-5, -7, 4, 0), None),
              ([(0, -5, -7)], (-5, -7, 4, 0), None), ([(0, -5, -7)], (-5, -7, 4, 0), None)],
             [([(1, 1)], LOOP, 384, 0), ([(2, 5)], STOP, 0, 0), ([(3, 1)], LOOP | STOP, 0, 0)]),  # 9 flyer
]


def section_of_levels(blocks):
    ends, total = [], 0
    for b in blocks:
        total += len(b)
        ends.append(total)
    return struct.pack('>H', len(blocks)) + b''.join(struct.pack('>I', e) for e in ends) + b''.join(blocks)


def obin():
    strings = struct.pack('>H', len(STRINGS)) + b'\0\0\0\0' * len(STRINGS)
    for s in STRINGS:
        data = s.encode('ascii')
        strings += struct.pack('>H', len(data)) + data
    sections = [strings,
                section_of_levels([m.block(0) for m, _ in LEVELS]),
                section_of_levels([scene(r) for _, r in LEVELS]),
                struct.pack('>H', len(FRAMESETS)) + b''.join(FRAMESETS)]
    out, end = struct.pack('>H', len(sections)), 0
    for s in sections:
        end += len(s)
        out += struct.pack('>I', end)
    return out + b''.join(sections)


def midi(note):
    track = bytes([0, 0xC0, 0, 0, 0x90, note, 100, 48, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
            + b'MTrk' + struct.pack('>I', len(track)) + track)


def soundbin(count=16):
    sounds = [midi(60 + i) for i in range(count)]
    table, end = [0], 0
    for s in sounds:
        end += len(s)
        table.append(end)
    return struct.pack('<I', count + 1) + b''.join(struct.pack('<I', t) for t in table) + b''.join(sounds)


if __name__ == '__main__':
    with open(os.path.join(HERE, 'o.bin'), 'wb') as f:
        f.write(obin())
    with open(os.path.join(HERE, 'sound.bin'), 'wb') as f:
        f.write(soundbin())
    for name, w, h, rgb in [('gameloft.png', 64, 32, (200, 40, 40)), ('ubisoft.png', 64, 20, (40, 80, 200)),
                            ('menu.png', 128, 41, (110, 70, 30)), ('story.png', 128, 116, (30, 30, 70)),
                            ('storyend.png', 128, 116, (70, 30, 60)), ('misc.png', 48, 78, (230, 200, 60)),
                            ('icon.png', 15, 15, (220, 120, 40)), ('prince.png', 32, 32, (240, 240, 240)),
                            ('sand.png', 32, 32, (200, 170, 90)), ('sandman.png', 32, 32, (160, 60, 200)),
                            ('tiles.png', 16, 16, (120, 90, 60))]:
        png(name, w, h, rgb)
