"""D0, first 31 ints: the drawFlags word of each screen 0..30 (GameScreen.screenFlags).

initialize() reads them; update() copies screenFlags[currentScreen] into drawFlags while a screen is
entering (screenPhase 0). What each bit does, and where:
  0x1    header: sprite 28 frame 0 at (120, 4) at the end of update(), and a top margin
         listTop 65 (lists start at y 71; the content clip starts at y 61) instead of 4/6/16
         (updateMenu, screens 8, 9, 10, 19, 20, 21).
  0x2    background: sprite 26 frame 0 at (120, 149) before the screen draws (update()).
  0x4    page dots under row 0 of a carousel: slotCount dots, filledSlots of them usable,
         selectedIndex marked (drawRow; on screen 10 only when browsed from the play menu).
  0x8    no focus marker on the focused row (drawRow; the marker code is gone, so no effect now).
  0x10   row 0 is a header, never focused; focus starts at row 1 (updateMenu, drawRow).
  0x20   the rows (below a 0x10 header) are centred vertically in y 0..294 (updateMenu).
  0x40   scrolled text page: up/down scroll the page, fire returns 1, back -1; no row focus
         (updateMenu). Needed where savedFocus is -1 (screens 7, 12, 23).
  0x80   instant entry: interactive as soon as the screen is built (update()).
  0x100  leave at once: the switch to the next screen happens in the first leaving frame.
  0x200  the content clip takes in the bottom 21 px soft-key strip (update()).
  0x800  the content clip starts at y 0 rather than listTop - 4 (update()).
  0x1000 standings rows: a 26 px band and the car face carIconFrame + (standingsOrder[row - 1] + playerCar) % 8
         on each row but row 0, which must be a 0x10 header (drawRow).
The soft-key labels are drawn once into y 299..319, so screens with labels leave out 0x200.
Screens that fill their own background (1, 17, 26, 27, 29) leave out 0x2, which would be drawn
over them every frame.
"""

HEADER, BACKGROUND, DOTS, NO_FOCUS = 0x1, 0x2, 0x4, 0x8
HEAD_ROW, CENTRED, TEXT_PAGE, INSTANT = 0x10, 0x20, 0x40, 0x80
LEAVE_AT_ONCE, STRIP, FROM_TOP, STANDINGS = 0x100, 0x200, 0x800, 0x1000

MENU = HEADER | BACKGROUND
CAROUSEL = MENU | DOTS                   # one item at y 189 with left/right arrows and dots
PAGE = MENU | NO_FOCUS | CENTRED | TEXT_PAGE | INSTANT

SCREEN_FLAGS = [
    0,                       # 0 race: never read (paint draws the race, update sets drawFlags 1024)
    FROM_TOP | STRIP,        # 1 intro logos: own white full screen, logos centred at y 160
    FROM_TOP,                # 2 title: draws sprite 28 at y 4 and sprite 29 itself; clip from y 0
    CAROUSEL,                # 3 main menu (list 0, passcode)
    CAROUSEL,                # 4 play menu (list 1)
    CAROUSEL,                # 5 options (list 3)
    CAROUSEL,                # 6 help topics (list 2)
    PAGE,                    # 7 about: version page, fire returns (savedFocus -1 needs 0x40)
    CAROUSEL,                # 8 cup: icon at y 67..141 below the header, name centred below
    CAROUSEL,                # 9 track: same layout as the cup screen, 12 dots
    CAROUSEL,                # 10 records: score row at listTop + 10; dots only from play menu
    MENU | NO_FOCUS,         # 11 total time: one row at singleItemY 189, the time at y 119
    PAGE,                    # 12 help/cup text page (alternates with 23)
    CAROUSEL | HEAD_ROW | CENTRED,  # 13 language: title row + choice row centred, left/right
    CAROUSEL,                # 14 controls
    CAROUSEL | HEAD_ROW | CENTRED,  # 15 sound: as language
    MENU,                    # 16 confirm: one row at 189, select returns focus 0 (= yes)
    FROM_TOP,                # 17 all cups won: own picture (sprite 31), text at y 74
    CAROUSEL | INSTANT,      # 18 race pause menu (lists 21/22), shown at once over the race
    CAROUSEL,                # 19 car: panel at y 110, car at y 149, name at 257, dots = cars
    MENU,                    # 20 name entry: title at 190, name/score row near y 114
    MENU,                    # 21 race result: title at listTop + 6, three rows 33 px apart
    BACKGROUND | NO_FOCUS | HEAD_ROW | STANDINGS,  # 22 standings: title + 8 rows fit from y 10
    PAGE,                    # 23 text page: won/lost, help pages, cup unlocked
    BACKGROUND | NO_FOCUS,   # 24 race intro: cup icon at y 57 would be cut by a header's clip
    MENU,                    # 25 result logic: one frame, drawn like the screens it leads to
    0,                       # 26 start: loads sprites; paint draws the loading overlay
    0,                       # 27 loading: paint draws the loading overlay; sets currentScreen itself
    MENU | LEAVE_AT_ONCE,    # 28 cup unlocked logic: saves each frame it runs, so leave at once
    FROM_TOP,                # 29 goodbye: own background and logo (sprite 28 at y 4)
    LEAVE_AT_ONCE,           # 30 race loading text: goes to the race after five frames
]

assert len(SCREEN_FLAGS) == 31
