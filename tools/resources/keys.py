"""D3 from 1144: the menu key map, then the text entry key map, 35 ints each.

loadResources reads them as menuKeyMap (menus) and textKeyMap (name entry). keyPressed /
keyReleased index them with mapKeyCode(keyCode): 0-9 digits, 10 '*', 11 '#', 14 clear (-8),
15/16 left/right soft keys (-6/-7), 18-21 arrow codes -1 up, -2 down, -3 left, -4 right,
23-31 game actions UP DOWN LEFT RIGHT FIRE GAME_A..D, 32/33 codes 0x8000/0x8001, 34 any other;
12, 13, 17 and 22 are never returned. The value is the bit set in inputFlags/newKeys.
"""

LEFT, RIGHT, UP, DOWN, FIRE, BACK = 0x1, 0x2, 0x4, 0x8, 0x10, 0x80
# A key that no screen reads as a direction or a choice: it still makes newKeys non-zero, which
# "press a key" (title, race loading), the passcode on the main menu (lastKeyCode 8 4 8 3 6 3 1 6)
# and multi-tap name entry (handleTextInput takes the letter from lastKeyCode) need.
KEY = 0x20

# Menus (menuKeyMap): update() reads 1/2 left/right on carousels, 4/8 up/down in updateMenu lists
# and scrolled pages, 0x10 select (soft key label left, getText(2)), 0x80 back (label right,
# getText(3); "no" on screen 16; exit on screen 29).
MENU_KEYS = [
    KEY, KEY, UP, KEY, LEFT, FIRE, RIGHT, KEY, DOWN, KEY,   # 0-9: 2/4/6/8 and 5 as on a pad
    KEY, KEY,                                               # 10 '*', 11 '#'
    0, 0,                                                   # 12, 13 unused
    BACK,                                                   # 14 clear
    FIRE, BACK,                                             # 15 left soft, 16 right soft
    0,                                                      # 17 unused
    UP, DOWN, LEFT, RIGHT,                                  # 18-21 arrow codes -1 -2 -3 -4
    0,                                                      # 22 unused
    UP, DOWN, LEFT, RIGHT, FIRE,                            # 23-27 game actions
    KEY, KEY, KEY, KEY,                                     # 28-31 GAME_A..GAME_D
    KEY, KEY,                                               # 32, 33
    KEY,                                                    # 34 any other key
]

# Name entry (textKeyMap, screen 20): handleTextInput takes digits by key code (multi-tap, letters
# getText(327688 + digit)) before it looks at the bits, then reads 0x80 back, 0x10 confirm,
# 1/2 cursor left/right, 4/8 previous/next letter of getText(327687). update() sets keyMap
# back to menuKeyMap at the start of every frame, so after its first frame name entry in fact
# reads the menu map; and a key pressed under one map is released under the other. The two maps
# are therefore the same, so no key bit is left held and name entry works with either.
ENTRY_KEYS = list(MENU_KEYS)

assert len(MENU_KEYS) == len(ENTRY_KEYS) == 35
