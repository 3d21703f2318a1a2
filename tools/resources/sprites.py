"""Sprites: the frame table D1, the sheets BS0.png .. BS31.png and the intro logo D.png.

A frame id is sprite << 16 | frame. loadSprite reads D1: 32 shorts (frame count of sprites 0..31),
then sprite after sprite six shorts a frame: source x, source y, width (bit 15 mirrors), height,
anchor x, anchor y. drawSprite(x, y, id) puts the frame's top left at (x - anchor x, y - anchor y).
The art is a blank placeholder: every sheet is one plain colour, and every frame of a sheet reads
the sheet from (0, 0), so a sheet is only as large as its largest frame. A frame is written below
as (width, height, anchor x, anchor y).
"""
import struct
import zlib

UNUSED = (1, 1, 0, 0)  # a frame number no code draws; it keeps the later frame numbers in place

# Size steps of a car seen on the road: drawCar's shift = (55188 - projScale) / 7637, 0 near
# (the camera) to 5 far, 6 for the player's car drawn one step ahead while boosting. Step 0 is
# frame 3 - tilt of the even sprite, steps 1..6 are frame (shift - 1) * 7 + 3 - tilt of the odd one.
CAR_STEPS = [(56, 32), (48, 27), (40, 23), (32, 18), (24, 14), (16, 9), (10, 6)]


def car_near():
    """Sprites 0, 2 .. 14, car c = sprite 2c (drawCar's nSprite1/2/3 = 3/13/27 + c * 131072;
    the car screen 19 measures frame 3 of all eight with getFrameWidth and centres it at y 159)."""
    w, h = CAR_STEPS[0]
    body = [(w, h, w // 2, h)] * 7  # 0..6: tilt +3..-3, anchored at the bottom centre on the road
    exhaust, lights = [], []
    for tilt in range(7):  # 7..20 and 21..34: a left and a right piece per tilt, at the car's back
        exhaust += [(6, 4, 22, 6), (6, 4, -16, 6)]  # flames 16:shift are drawn at their centres
        lights += [(8, 4, 26, 28), (8, 4, -18, 28)]  # sparks 16:48 are drawn at their centres
    return body + exhaust + lights


def car_far():
    """Sprites 1, 3 .. 15: size steps 1..6, seven tilts each (drawCar, frame + 65536)."""
    return [(w, h, w // 2, h) for w, h in CAR_STEPS[1:] for tilt in range(7)]


def effects():
    """Sprite 16 (drawCar, drawDebris, drawTrackObject): all drawn centred on the point given."""
    flames = [(8 - s, 8 - s, (8 - s) // 2, (8 - s) // 2) for s in range(7)]  # 0..6: 16:shift
    puff = (6, 6, 3, 3)
    return (flames + [UNUSED] * 9          # 7..15
            + [puff] * 8 + [UNUSED] * 8    # 16..23: 1048592 + shift + 0..2, drawDebris type (+2)
            + [puff] * 7 + [UNUSED] * 9    # 32..38: 1048608 + shift + 0..2, drawDebris 1048608 (+2)
            + [puff] * 7)                  # 48..54: 1048624 + shift + 0..2 (damage smoke)


# Sprite 17 + type (loadScenery's theme, the cup): the skyline, drawn four times 176 px apart at
# y skyHeight (216) by paint's race branch; it fills from the sky fill's end (113) to the floor (211).
SKYLINE = [(176, 104, 0, 104)]

# Sprite 21: the race HUD (paint's race branch) and the markers over cars (updateEntities,
# drawCar, drawTrackObject).
ICON = (16, 16, -6, -2)  # an icon inside a 38x19 box drawn at the same point
HUD = ([ICON] * 4          # 0..3: 0x150000 + item - 1 at (149, 10)
       + [(37, 14, 0, 0)]  # 4: the strip between the two boxes, drawSpriteScaled to 37 and 21 x 14
       + [(20, 19, 0, 0)] * 3  # 5, 6, 7: health gauge at (107, 29), its fill (scaled to 20 x 0..19), flash
       + [(61, 6, 0, 0)] * 2   # 8, 9: speed bar at (91, 29) and its fill (scaled to 0..61 x 6)
       + [(30, 14, 0, 0)]  # 10: digit panel at (56, 40) and (152, 40), digits at +5.. +21
       + [ICON] * 2        # 11: no item at (149, 10); 12: the blinking overlay on the face box
       + [(24, 24, 12, 20), UNUSED, (24, 24, 12, 20)]  # 13, 15: 1376269 + 0 / 2, a mark on a car
       + [(26, 16, -6, -2)] * 3  # 16..18: countdown 0x150010 + 0..2 in the box at (101, 144)
       + [(39, 3, 0, 0)]   # 19: track progress line at (93, 38 or 49)
       + [(4, 7, 2, 2)])   # 20: the player's place on it, 93 + 0..37

# Sprite 22: the shadow under a car, 1441792 + shift (drawCar draws it when wider than 1).
SHADOWS = [(w, 4, w // 2, 2) for w, h in CAR_STEPS]

# Sprite 23: 1507328 + step (0..5): a shot or object on the road (renderSprites); 1507344 + step
# (1..5): the target of the 0x10 mode (drawTrackObject, type 102, a bar of its width under it);
# 1507360 + 0..2 / 1507363 + 0..2: dust at the player's rear wheels (drawCar).
STEP_SIZES = [24, 20, 16, 12, 8, 6]
OBJECTS = ([(s, s, s // 2, s) for s in STEP_SIZES] + [UNUSED] * 10
           + [(s, s, s // 2, s) for s in STEP_SIZES] + [UNUSED] * 10
           + [(8, 6, 4, 6)] * 6)

# Sprite 24 (1572864): menus and HUD pieces.
BOX = (38, 19, 0, 0)  # the face box: the race HUD draws boxes at x 53 and 149 around the 58 px
# strip; 19 high, so the race loading page's box at (19, 47) ends on its line at y 66
DIGIT = (7, 10, 0, 0)  # digits are drawn 8 px apart (drawTime, drawScoreRow, the HUD)
UI = ([(8, 12, 0, 6),    # 0: arrow to the right of an item (x 220..231) and the row marker
       (8, 12, 8, 6),    # 1: arrow to the left of an item (x 9..20)
       (5, 4, 0, 0), (5, 4, 0, 0), (5, 4, 0, 0),  # 2, 3, 4: page dots' start, slot, end (drawRow)
       (3, 2, -1, -1),   # 5: a filled page dot
       (3, 4, -1, 0),    # 6: the current page
       (3, 2, -1, -1),   # 7: an empty page dot
       (16, 2, 0, 0)]    # 8: ornament on a row's bottom line, at x 0, 16, 208, 224 (drawRow)
      + [ICON] * 8       # 9..16: the eight drivers' faces (drawRow's carIconFrame + n, drawScoreRow, HUD)
      + [BOX, (4, 19, 0, 0), BOX]  # 17: box, 18: its right end (+38), 19: its frame
      + [DIGIT] * 10     # 20..29: digits 0..9 (1572884 + n)
      + [DIGIT] * 5      # 30: ':', 31: '/', 32..34: what a two-digit value of 100 or more reaches
      + [(12, 12, 12, 0)]  # 35: clock, ending 4 px left of a time (drawScoreRow, screen 11, HUD)
      + [ICON] * 2)      # 36, 37: mode icons of the 0x4 and 0x8 modes (HUD, result panel)

# Sprite 25 (1638400): results and lists.
LISTS = [UNUSED,
         (6, 8, 0, 0)]            # 1: a bar segment of the car screen, 8 px apart from x0 + 33
LISTS += [(20, 20, 10, 0)] * 5    # 2..6: the rating (resultTier 0..4) between a name and a time
LISTS += [(8, 6, 4, 0),           # 7: "more above" at (235, top of the list)
          (8, 6, 4, 6),           # 8: "more below" at (235, 284)
          (12, 12, 6, 6)]         # 9: the 0x10 mode's icon, centred (HUD at (168, 26), drawScoreRow)

# Frames of every sprite, indexed by sprite number.
FRAMES = [car_near() if n % 2 == 0 else car_far() for n in range(16)] + [
    effects(),                       # 16
    SKYLINE, SKYLINE, SKYLINE, SKYLINE,  # 17..20
    HUD,                             # 21
    SHADOWS,                         # 22
    OBJECTS,                         # 23
    UI,                              # 24
    LISTS,                           # 25
    [(240, 320, 120, 149)],          # 26: backdrop of screens with drawFlags 0x2, at (120, 149)
    [(60, 74, 0, 0)] * 4 + [(7, 9, 7, 9)],  # 27: cups 0..3 at (centre - 30, y) and the won mark
    [(240, 61, 120, 4)],             # 28: header at (120, 4), above the 0x1 top margin (y 61)
    [(240, 320, 120, 149)],          # 29: title, full screen, at (120, 149) (screens 2 and 29)
    [(120, 60, 60, 30)] * 2,         # 30: intro logos (frameIds) centred at (120, 160)
    [(240, 299, 120, 149)],          # 31: all cups won (screen 17), at (120, 149) above the soft keys
]

# One plain colour per sheet (RGB). Cars: one colour per car, near and far sprite alike.
CAR_COLOURS = [(220, 40, 40), (40, 90, 230), (40, 180, 60), (230, 210, 40),
               (240, 130, 20), (150, 60, 200), (30, 200, 210), (240, 110, 180)]
COLOURS = [CAR_COLOURS[n // 2] for n in range(16)] + [
    (255, 200, 0),    # 16 effects
    (90, 110, 160), (120, 150, 100), (150, 120, 90), (100, 90, 130),  # 17..20 skylines
    (60, 160, 220),   # 21 HUD
    (40, 40, 40),     # 22 shadows
    (255, 0, 255),    # 23 objects
    (240, 220, 120),  # 24 menu pieces
    (120, 220, 120),  # 25 result pieces
    (60, 70, 110),    # 26 backdrop
    (230, 180, 40),   # 27 cups
    (40, 90, 150),    # 28 header
    (90, 50, 120),    # 29 title
    (30, 120, 200),   # 30 logos
    (180, 140, 30),   # 31 all cups won
]
LOGO = (120, 60, (200, 60, 60))  # D.png: the second intro logo, drawn centred at (120, 160)


def d1():
    assert len(FRAMES) == 32
    data = struct.pack("<32h", *[len(f) for f in FRAMES])
    for frames in FRAMES:
        for w, h, ax, ay in frames:
            data += struct.pack("<6h", 0, 0, w, h, ax, ay)
    return data


def png(width, height, rgb):
    def chunk(kind, body):
        return (struct.pack(">I", len(body)) + kind + body
                + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF))
    row = b"\0" + bytes(rgb) * width  # filter byte 0, then the pixels
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


def images():
    files = {}
    for n, frames in enumerate(FRAMES):
        width = max(f[0] for f in frames)
        height = max(f[1] for f in frames)
        files["BS%d.png" % n] = png(width, height, COLOURS[n])
    files["D.png"] = png(*LOGO)
    return files
