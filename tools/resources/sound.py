"""Sound bank SB and clips S0 (a sound group per part of the game).

GameScreen.loadResources reads SB; loadSoundGroup / loadNextSound open S0, skip to a sound's
offset and hand the stream to createPlayer (Manager.createPlayer with the sound's mime type).
processInput plays sound number `musicSound` (playSound(musicSound, 0, soundEnabled, 1)),
and update sets musicSound to the group just loaded:
  group 0 after the sound question (screen 15)  -> musicSound = 0
  group 1 at the loading screen (screen 27)     -> musicSound = 1 (frameCounter 18)
  group 2 when a race starts (screen 30 / the pause menu's resume) -> musicSound = 2
so group g holds the one sound g. Sound numbers index players[] (initPlayers(2, soundCount))
and soundOffsets, so the sounds are numbered 0, 1, 2.
"""
import struct

MIDI = "audio/midi"

# mime types, read by loadResources into mimeTypes (index = soundMimeIndex of a sound)
MIME_TYPES = [MIDI]

# sound groups, read by loadSoundGroup / getSoundGroupSize / unloadSoundGroup: the sounds of each
GROUPS = [
    [0],  # 0: menus, loaded after the sound question
    [1],  # 1: the loading screen
    [2],  # 2: the race
]

# the clips, one per sound number: (General MIDI program, tempo in us per quarter, notes);
# each note a quarter note (MIDI note number). Played once by playSound (loop count 1);
# processInput starts it again once it has stopped (endOfMedia -> stopSound). The emulator's
# player closes its sequencer at the end of a clip, so that restart fails there: the loading
# clip (group 1, the menus after loading) and the race clip run long enough to last their part.
CLIPS = [
    (0, 500000, [60, 64, 67, 72, 67, 64, 60, 62, 65, 69, 72, 69, 65, 62, 60, 55,
                 60, 64, 67, 72, 71, 67, 62, 60]),            # 0: menu tune, piano
    (11, 400000, [72, 76, 79, 84, 79, 76, 72, 67] * 24),      # 1: loading, vibraphone
    (81, 300000, [57, 57, 64, 57, 60, 57, 62, 64,
                  57, 57, 64, 57, 67, 65, 64, 62] * 20),      # 2: race, lead synth
]


def _var_len(value):
    """A MIDI variable-length quantity."""
    out = [value & 0x7F]
    value >>= 7
    while value:
        out.insert(0, 0x80 | (value & 0x7F))
        value >>= 7
    return bytes(out)


def midi_clip(program, tempo, notes, division=96):
    """A Standard MIDI File, format 0, one track on channel 0 (big-endian, as SMF is)."""
    events = b"\x00\xFF\x51\x03" + tempo.to_bytes(3, "big")      # set tempo
    events += b"\x00\xC0" + bytes([program])                       # program change
    for note in notes:
        events += b"\x00\x90" + bytes([note, 100])                 # note on at once
        events += _var_len(division) + b"\x80" + bytes([note, 0])  # note off a quarter later
    events += b"\x00\xFF\x2F\x00"                                  # end of track
    header = b"MThd" + struct.pack(">IHHH", 6, 0, 1, division)
    return header + b"MTrk" + struct.pack(">I", len(events)) + events


def s0():
    """The clips one after another; sb() gives each one's offset and length."""
    return b"".join(midi_clip(*clip) for clip in CLIPS)


def sb():
    """The sound bank as loadResources reads it (little-endian)."""
    # the group block: a two-byte offset per group at group * 2, then at that offset a count
    # byte and the sound numbers (offsets are read as signed bytes: the block stays < 128)
    table = b""
    body = b""
    for sounds in GROUPS:
        table += struct.pack("<H", 2 * len(GROUPS) + len(body))
        body += bytes([len(sounds)] + sounds)
    block = table + body
    assert len(block) < 128
    clips = [midi_clip(*clip) for clip in CLIPS]
    out = bytes([len(GROUPS)]) + struct.pack("<h", len(block)) + block
    out += bytes([len(clips)]) + bytes(MIME_TYPES.index(MIDI) for _ in clips)
    offset = 0
    for clip in clips:  # soundOffsets: (offset, length) in S0 per sound, signed shorts
        out += struct.pack("<hh", offset, len(clip))
        offset += len(clip)
    out += bytes([len(MIME_TYPES)]) + b"".join(m.encode("ascii") + b"\0" for m in MIME_TYPES)
    return out
