"""Race data: the track flag words (D0), the twelve track records (D3 from 0) and the race tables
(D2 from 11995). Every value is read by GameScreen; the method that reads it is named per table.

Units: a track row is 65536 along the track; speeds are per frame (a race frame is 100 ms, and
raceTick, the race clock, counts tenths of a second); x/y are 16.16-ish world units (the road
half width is (header * 2 << 7) + 5120, the player starts 10240 high, the ceiling is 51968).
"""
import math
import struct

# --- D0: trackModes, the mode bits of track cup * 4 + race (initialize; screens 9 and 24 OR them
# into raceFlags, screen 10 uses them to show a record as a time or a score).
#   2    race against seven opponents met one after another (buildTrackRow steps the opponent
#        group; paint swaps places on overtaking); result = time, places from the race.
#   4    time trial: result = time; the seven others get trackTargets[2t] + 15 per place
#        (updateCar), the lower time ranks first.
#   8    ring run: every type 102 stub must be flown through (bonusScore++); one missed sets 0x20
#        (updateEntities) and ends the race; result = rings, ranked against trackTargets[2t].
#   0x10 target run: type 102 stubs are targets the gun locks on to and shoots (shootAt counts
#        targetHits++); result = hits, ranked against trackTargets[2t].
#   0x20 is not a track bit: initCars clears it at every race load; the race sets it when the
#        player is destroyed (or misses a ring), which ends the race and disables the record
#        (screen 25). Records default to 5400 (time) except tracks 2, 6, 10 (0: scores), so
#        those three are the score tracks, and buildTitle names tracks 0/4/8, 2/10 and 6 apart.
RACE, TIME, RINGS, TARGETS = 0x02, 0x04, 0x08, 0x10
TRACK_FLAGS = [
    TIME, RACE, RINGS, RACE,      # cup 0
    TIME, RACE, TARGETS, RACE,    # cup 1
    TIME, RACE, RINGS, RACE,      # cup 2
]

# --- D3: track records (advanceLoad). Header byte: road half width (roadHalfWidth = 2 * header).
# Entry: length byte L (the entry fills 2 * L rows with copies of its row), four cells of (type -
# 99, grid slot) along the row at 0, 16384, 32768 and 49152, then aiTable fields 5, 6, 2, 3, 4, 0, 1.
# At most 7 entries and 60 rows; race tracks (bit 2) need exactly 7 entries, one per opponent:
# buildTrackRow and updateCar take group sectionCounter % 7 and divide by its length.
# Stub types (buildTrackRow places them, updateCar/drawTrackObject act on them):
#   100 finish line (row 0 cell 0 is forced to it); 101 pickup row: a 106 (gun, 3 shots) in the
#   middle, 104 (missile) and 105 (shield) at the sides, and an item roll for the current opponent;
#   102 health refill (ring in mode 8, target in mode 0x10; not on two rows running unless 8/0x10);
#   103 boost for 15 frames (+1 bonusScore outside mode 8). Rivals out of sight read cells 0 and 2:
#   101 rolls them an item, 103 boosts them.
# Grid slot 0..8: column slot % 3 (left, middle, right), row slot / 3 (y 240, 144, 48 << 8): only
# the low row (slots 6, 7, 8) is at the player's starting height; the rest need a climb.
# Ring and target tracks open with an empty entry: the car cannot steer before the start.
E = None
FINISH, PICKUPS, HEALTH, BOOST = 100, 101, 102, 103
RING = TARGET = HEALTH


def c(kind, slot=7):
    return (kind, slot)


# aiTable (updateCar, buildTrackRow), per entry / opponent car entry + 1:
#   boost: f0, the opponent's boost level 0..2 (speedTable + 6 + 2 * f0); 2 also lets it take 103s
#   block: f1, 1 = it also weighs the cars behind it when picking a lane (blocks)
#   gun, missile, shield: f3 < f2 < f4, item roll thresholds out of 100 (roll < f3: gun 7, < f2:
#        missile 2, < f4: shield 3, else nothing)
#   mirror_x, mirror_y: f5, f6 = 1 mirror the grid columns / rows of the entry's stubs
def ai(boost=0, block=0, gun=0, missile=0, shield=0, mirror_x=0, mirror_y=0):
    return (mirror_x, mirror_y, missile, gun, shield, boost, block)


CALM = ai()
EASY = ai(0, 0, 5, 15, 30)
MID = ai(1, 0, 10, 25, 45, mirror_x=1)
HARD = ai(2, 1, 20, 40, 60, mirror_x=1)

TRACKS = [
    # 0: cup 0, time trial; boosts along the middle, a pickup row, a health refill
    (110, [(3, [E, c(BOOST, 7), E, E], CALM),
           (2, [E, c(PICKUPS), E, c(BOOST, 8)], CALM),
           (3, [c(BOOST, 6), E, c(BOOST, 8), E], CALM),
           (2, [E, c(BOOST, 7), c(HEALTH, 7), E], CALM)]),
    # 1: cup 0, race; seven gentle opponents
    (110, [(2, [E, c(BOOST, 7), E, E], EASY),
           (1, [c(PICKUPS), E, c(BOOST, 6), E], EASY),
           (2, [E, c(HEALTH, 7), E, c(BOOST, 8)], EASY),
           (1, [c(BOOST, 7), E, c(PICKUPS), E], EASY),
           (2, [E, c(BOOST, 6), E, c(BOOST, 8)], EASY),
           (1, [c(PICKUPS), E, E, c(HEALTH, 7)], EASY),
           (2, [E, c(BOOST, 7), c(BOOST, 7), E], EASY)]),
    # 2: cup 0, rings; each side is flown by holding that direction to the road edge; a switch of
    # side leaves 49152 or more of track (28+ frames) to cross the road
    (110, [(1, [E, E, E, E], CALM),
           (2, [E, c(RING, 6), E, E], CALM),
           (2, [E, E, c(RING, 8), E], CALM),
           (2, [E, c(RING, 6), E, E], CALM),
           (2, [E, E, c(RING, 8), E], CALM)]),
    # 3: cup 0, race
    (110, [(2, [E, c(BOOST, 6), E, c(BOOST, 8)], EASY),
           (2, [c(PICKUPS), E, c(HEALTH, 7), E], EASY),
           (1, [E, c(BOOST, 7), E, E], EASY),
           (2, [c(BOOST, 8), E, c(PICKUPS), E], MID),
           (1, [E, c(HEALTH, 7), E, c(BOOST, 6)], EASY),
           (2, [c(PICKUPS), E, c(BOOST, 7), E], MID),
           (1, [E, c(BOOST, 7), E, E], EASY)]),
    # 4: cup 1, time trial
    (100, [(2, [E, c(BOOST, 8), E, c(BOOST, 6)], CALM),
           (3, [c(BOOST, 7), E, c(PICKUPS), E], CALM),
           (2, [E, c(HEALTH, 7), E, c(BOOST, 7)], CALM),
           (3, [c(BOOST, 6), E, c(BOOST, 8), E], CALM)]),
    # 5: cup 1, race (buildTrackRow always moves on to the next opponent here)
    (100, [(2, [E, c(BOOST, 7), E, c(PICKUPS)], MID),
           (1, [c(BOOST, 6), E, c(BOOST, 8), E], MID),
           (2, [E, c(HEALTH, 7), E, c(BOOST, 7)], MID),
           (1, [c(PICKUPS), E, c(BOOST, 7), E], MID),
           (2, [E, c(BOOST, 8), E, c(BOOST, 6)], MID),
           (1, [c(BOOST, 7), E, c(HEALTH, 7), E], MID),
           (2, [E, c(PICKUPS), E, c(BOOST, 7)], MID)]),
    # 6: cup 1, targets; the gun locks on to targets in the middle lane at the starting height
    (100, [(1, [E, E, E, E], CALM),
           (2, [E, c(TARGET, 7), E, c(TARGET, 7)], CALM),
           (2, [E, c(TARGET, 6), E, c(TARGET, 8)], CALM),
           (2, [c(TARGET, 7), E, c(TARGET, 7), E], CALM),
           (2, [E, c(TARGET, 8), E, c(TARGET, 6)], CALM)]),
    # 7: cup 1, race (always moves on, as track 5)
    (100, [(1, [E, c(BOOST, 7), E, E], MID),
           (2, [c(PICKUPS), E, c(BOOST, 6), E], MID),
           (1, [E, c(HEALTH, 7), E, c(BOOST, 8)], MID),
           (2, [c(BOOST, 7), E, c(PICKUPS), E], HARD),
           (1, [E, c(BOOST, 6), E, c(BOOST, 8)], MID),
           (2, [c(PICKUPS), E, c(HEALTH, 7), E], HARD),
           (1, [E, c(BOOST, 7), E, E], MID)]),
    # 8: cup 2, time trial, narrower road
    (90, [(3, [E, c(BOOST, 6), E, c(BOOST, 8)], CALM),
          (2, [c(PICKUPS), E, c(BOOST, 7), E], CALM),
          (3, [E, c(BOOST, 8), E, c(BOOST, 6)], CALM),
          (2, [c(HEALTH, 7), E, c(BOOST, 7), E], CALM)]),
    # 9: cup 2, race
    (90, [(2, [E, c(BOOST, 7), E, c(BOOST, 7)], HARD),
          (1, [c(PICKUPS), E, c(BOOST, 6), E], MID),
          (2, [E, c(HEALTH, 7), E, c(BOOST, 8)], HARD),
          (1, [c(BOOST, 7), E, c(PICKUPS), E], HARD),
          (2, [E, c(BOOST, 6), E, c(BOOST, 8)], HARD),
          (1, [c(PICKUPS), E, c(HEALTH, 7), E], MID),
          (2, [E, c(BOOST, 7), E, c(BOOST, 7)], HARD)]),
    # 10: cup 2, rings, two a row, sides as track 2
    (90, [(1, [E, E, E, E], CALM),
          (2, [E, c(RING, 8), c(RING, 8), E], CALM),
          (2, [E, c(RING, 6), c(RING, 6), E], CALM),
          (2, [E, c(RING, 8), c(RING, 8), E], CALM),
          (2, [E, c(RING, 6), c(RING, 6), E], CALM)]),
    # 11: cup 2, race, opponents in reverse order (screen 24)
    (90, [(2, [E, c(BOOST, 6), E, c(BOOST, 8)], HARD),
          (2, [c(PICKUPS), E, c(HEALTH, 7), E], HARD),
          (1, [E, c(BOOST, 7), E, c(BOOST, 7)], HARD),
          (2, [c(BOOST, 8), E, c(PICKUPS), E], HARD),
          (1, [E, c(HEALTH, 7), E, c(BOOST, 6)], HARD),
          (2, [c(PICKUPS), E, c(BOOST, 7), E], HARD),
          (1, [E, c(BOOST, 7), E, c(BOOST, 7)], HARD)]),
]


def d3_tracks():
    out = bytearray()
    for header, entries in TRACKS:
        out.append(header)
        for length, cells, table in entries:
            out.append(length)
            for cell in cells:
                out += bytes((0, 0)) if cell is None else bytes((cell[0] - 99, cell[1]))
            out += bytes(table)
        out.append(255)
    assert len(out) <= 1144, len(out)
    return bytes(out)


def rows(track):
    return sum(2 * length for length, _, _ in TRACKS[track][1])


def stubs(track, kind):
    """How many stubs of a kind the track lays (every row of an entry repeats its cells)."""
    return sum(2 * length * sum(1 for cell in cells if cell and cell[0] == kind)
               for length, cells, _ in TRACKS[track][1])


# --- D2 11995: the car and speed tables (initCars), then the wave table and the rest.
# Per car 0..7 (carData fields 22, 23, 24; the car screen's bars grow 3, 4, 5, 5, 6, 6, 8, 8):
#   boostLevels: the player's boost level 0..2 (updateCar: speedTable + 6 + 2 * level)
#   shotAccuracy:  percent chance that a shot hits (shootAt; copied into missiles by launchProjectile)
#   maxHealth:   health; ground contact costs 1 a frame, a shot 4, a missile 10; 102 refills it
BOOST_LEVELS = [0, 1, 1, 2, 1, 2, 2, 2]
SHOT_ACCURACY = [60, 50, 70, 60, 80, 70, 90, 85]
MAX_HEALTH = [100, 80, 110, 90, 120, 110, 140, 120]
# steerSteps: steering step per frame (updateCar, carData fields 14/15), and the extra step
# when turning back.
STEERING = [2048, 2048]

# speedTable: 12 ints per pair of cars (class = car >> 1; every car in a race uses the player's
# class), as (rate, cap): accel = rate / ((speed >> 8) + 1), braking by 96/128 above the cap.
#   +0 slow: an opponent far ahead, or one already beaten (bit 4)   +2 unused
#   +4 normal (the player; opponents in between)
#   +6, +8, +10: boost levels 0, 1, 2 (+6 also an opponent catching up, +10 also bit 2);
#   +11 is everyone's top speed. 2432 fills the HUD speed bar.
NORMAL_CAP = [1792, 1920, 2048, 2176]
NORMAL_RATE = [768, 832, 896, 960]


def speed_table():
    out = []
    for cap, rate in zip(NORMAL_CAP, NORMAL_RATE):
        out += [512, cap - 512, 512, cap - 512, rate, cap,
                rate + 256, cap + 128, rate + 384, cap + 192, rate + 512, cap + 256]
    return out


# 12291: 256 wave bytes (sine: a 512-step sine in percent, the second half negated):
# steering, climbing and waveTable[128] = 100 (speed scale) read it.
WAVE = [int(round(100 * math.sin(2 * math.pi * i / 512))) for i in range(256)]


def finish_time(track, car_class):
    """Tenths of a second for a straight run at the normal cap (race clock from the start)."""
    rate, cap = NORMAL_RATE[car_class], NORMAL_CAP[car_class]
    pos, speed = 768 + 16 * 608, 608
    frames = 0
    while pos < rows(track) * 65536:
        accel = rate // ((speed >> 8) + 1)
        accel = -96 if speed + accel > cap else accel
        speed = min(max(speed + accel, 614), NORMAL_CAP[car_class] + 256)
        pos += speed * 65500 >> 16
        frames += 1
    return frames


def track_targets():
    """trackTargets, two per track (updateCar at the finish, paint's result box):
    [target, goal]. Target: time trial, the winner's time (a straight run in the class the cup
    unlocks, plus 5%); rings, the count laid; targets, two thirds of those laid, as shots miss
    (the leader gets 75% of the target). Goal: the score for the medal tiers (5..85% of it):
    boosts taken in timed modes, rings/hits else."""
    out = []
    for track, mode in enumerate(TRACK_FLAGS):
        if mode == RINGS:
            n = stubs(track, HEALTH)
            out += [n, n]
        elif mode == TARGETS:
            n = stubs(track, HEALTH) * 2 // 3
            out += [n, n]
        else:
            out += [finish_time(track, track // 4) * 105 // 100, max(1, stubs(track, BOOST) // 2)]
    return out


# 12547 + 96: the race key map, index = mapKeyCode(key) (paint sets keyMap to it in the race).
# Bits: 1 left, 2 right, 4 and 8 the climb/dive pair (4 climbs, 8 dives; the controls option
# controlMode swaps them), 0x10 fire / skip the finished race, 0x80 pause (screen 18).
# There is no throttle: the car speeds up by itself; any of 1/2/4/8 restores it after a hit.
L, R, U, D, FIRE, PAUSE = 1, 2, 4, 8, 0x10, 0x80
RACE_KEYS = [0] * 35
RACE_KEYS[0] = FIRE
RACE_KEYS[1], RACE_KEYS[2], RACE_KEYS[3] = L | U, U, R | U      # digits 1 2 3
RACE_KEYS[4], RACE_KEYS[5], RACE_KEYS[6] = L, FIRE, R           # digits 4 5 6
RACE_KEYS[7], RACE_KEYS[8], RACE_KEYS[9] = L | D, D, R | D      # digits 7 8 9
RACE_KEYS[14] = PAUSE                                           # clear
RACE_KEYS[15] = RACE_KEYS[16] = PAUSE                           # soft keys
RACE_KEYS[18], RACE_KEYS[19], RACE_KEYS[20], RACE_KEYS[21] = U, D, L, R   # arrow codes -1..-4
RACE_KEYS[23], RACE_KEYS[24], RACE_KEYS[25], RACE_KEYS[26] = U, D, L, R   # game actions
RACE_KEYS[27] = FIRE                                            # game action FIRE
RACE_KEYS[28] = FIRE                                            # GAME_A


def d2_race_tables():
    ints = (BOOST_LEVELS + SHOT_ACCURACY + MAX_HEALTH + STEERING + speed_table())
    assert len(ints) == 74
    out = struct.pack("<74i", *ints) + struct.pack("<256b", *WAVE)
    out += struct.pack("<24i", *track_targets()) + struct.pack("<35i", *RACE_KEYS)
    assert len(out) == 788
    return out
