#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources/MACH/ from the modules beside it.

Little-endian throughout, as GameScreen reads them. Run: python3 tools/resources/make.py
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, "..", "..", "src", "main", "resources", "MACH")
sys.path.insert(0, HERE)

import keys
import screens
import sound
import sprites
import texts
import tracks


def ints(values):
    return struct.pack("<%di" % len(values), *values)


def main():
    files = {
        # initialize: 31 screen flag words, then 12 track flag words
        "D0": ints(screens.SCREEN_FLAGS) + ints(tracks.TRACK_FLAGS),
        "D1": sprites.d1(),
        # strings, page table and item sections up to 11995, then the race tables
        "D2": texts.d2_texts() + tracks.d2_race_tables(),
        # the tracks, then at 1144 the menu and text entry key maps (loadResources)
        "D3": tracks.d3_tracks().ljust(1144, b"\0") + ints(keys.MENU_KEYS) + ints(keys.ENTRY_KEYS),
        "SB": sound.sb(),
        "S0": sound.s0(),
    }
    assert len(files["D2"]) == 12547 + 24 * 4 + 35 * 4, len(files["D2"])
    assert len(files["D3"]) == 1144 + 2 * 35 * 4, len(files["D3"])
    files.update(texts.extra_files())
    files.update(sprites.images())
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
