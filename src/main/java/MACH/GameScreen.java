package MACH;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Game canvas that also caches up to 32 sprites and 6 text pages in reusable slots.
 */
public class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{

    public long frameDelay;
    public long frameTime;
    public boolean paused = false;
    public long frameElapsed = 0L;
    public int hasPendingText = 0;
    public StringBuffer statusText = null;
    public StringBuffer leftStatus = null;
    public int paintCount = 0;
    public Graphics graphics;
    public Graphics backGraphics;
    public int loadedParts = 0;
    public int loadProgress = 0;
    public int soundEnabled = 1;
    public byte currentSoundGroup;
    public byte soundGroupCount;
    public byte soundGroupTable[];
    public byte soundCount;
    public byte soundMimeIndex[];
    public StringBuffer mimeTypes[];
    public short soundOffsets[];
    public int soundsLoaded = 0;
    public Player players[];
    public int currentPlayer;
    public int playerCount = 0;
    public static Font font;
    public static int maxTextWidth;
    public static StringBuffer labels[];
    public static int textScroll;
    public static int imageWidth;
    public static int imageHeight;
    public int keyReadIndex;
    public int keyWriteIndex;
    public int keyHeldBits;
    public int currentKeys;
    public int keyPressQueue[];
    public int keyReleaseQueue[];
    public int inputFlags; //input keys
    public int keysPrevious;
    public int newKeys;
    public int lastKeyCode;
    public int lastKeyTick;
    public int keyRepeatCount;
    public int keyMap[];
    public RandomSource trackRandom;
    public RandomSource random;
    public int cameraOffset;
    public int cameraPos;
    public int cameraTrackPos;
    public int skyScrollX;
    public int skyHeight;
    public int skyColor;
    public int floorColor;
    public int gridColor;
    public byte timedStep;
    public long animStart;
    /**
     * Entry 1 is -1 because that logo is drawn from D.png instead.
     */
    public int frameIds[] = {1966080, -1, 1966081}; // Intro logo frames
    public int delays[] = {2000, 2000, 2000}; // Display time of each intro logo in ms
    public RandomSource miscRandom;
    public int currentScreen = 1; // Current screen number
    public int lastSeenScreen = 0;
    /**
     *  Screen to switch to
     */
    public int nextScreen = 1;
    /**
     * The screen left last. It is set on each switch and used by back actions.
     */
    public int previousScreen;
    public int narrowItemFlag = 0;
    public int selectorHeight = 0;
    public byte screenPhase = 0;
    public byte firstFrame = 0;
    public byte controlMode;
    public byte screenReady = 0;
    public byte language = 0;
    public int frameCounter = 0; // Number of frames spent in the current screen
    public int textSection = 0;
    public int menuResult = 0;
    public int targetScreen = 0;
    public int focusIndex = 1;
    public int lastFocusIndex = 1;
    public int listTop = 0;
    public int singleItemY = -1;
    public int drawnCount = 0;
    public int itemPositions[];
    public int drawPositions[];
    public Image itemImages[];
    public int itemSizes[];
    public int savedFocus[];
    public int selectableMask = 0;
    public int filledSlots = 0;
    public int slotCount = 0;
    public int scrollOffset;
    public int scrollTarget;
    public boolean overflowed;
    public int drawFlags = 0;
    public int screenFlags[];
    public int charIndex;
    public StringBuffer editText;
    public int lastTapFrame;
    public int tapKeyCode;
    public int savedKeyMap[];
    public int passcode[] = {56, 52, 56, 51, 54, 51, 49, 54}; // Key codes of the cheat sequence
    public int passcodePos;
    public byte lastUnlockedCup = 0;
    public byte cupsWon = 0;
    public int currentCup = 0;
    public int raceNumber = 0;
    public int slotIndex;
    public int lastIndex;
    public int selectedIndex;
    public int playerCar;
    public int trackTheme;
    public int trackIndex;
    public int raceCars[];
    public int startOrder[];
    public int allCupsWon = 0;
    public int carIconFrame;
    public int playerResult;
    public int resultTier;
    /**
     * Bar segments drawn for each car on car selection, indexed by slotIndex.
     */
    public int carBars[] = {3, 4, 5, 5, 6, 6, 8, 8};
    public char playerName[];
    public int recordValues[];
    public char recordNames[][];
    public char defaultNames[][] = {
        {
            'S', 'P', 'I'
        }, {
            'R', 'U', 'N'
        }, {
            'C', 'A', 'R'
        }, {
            'V', 'I', 'P'
        }, {
            'B', 'E', 'A'
        }, {
            'M', 'A', 'Y'
        }, {
            'G', 'R', 'E'
        }, {
            'P', 'H', 'O'
        }
    };
    public int raceResults[];
    public int cupPoints[];
    public int standingsOrder[];
    public int raceFlags;
    public int trackModes[];
    public int recordsLoaded = -1;
    public byte firstStart;
    public int carData[];
    public int bonusScore;
    public int targetHits;
    public int boostLevels[];
    public int shotAccuracy[];
    public int maxHealth[];
    public int steerSteps[];
    public int speedTable[];
    public int roadHalfWidth;
    public int scaledHalfWidth;
    public int viewHeight = 128;
    public int horizonY;
    public int boostMax;
    public byte waveTable[];
    public int bendStart;
    public int bendSlope;
    public int bendBase;
    public int projX;
    public int projY;
    public int projGroundY;
    public int projScale;
    public int gridLinePos[];
    public int trackLength;
    public int cells[];
    public int sectionLengths[];
    public int currentSection;
    public int buildSection;
    public int sectionCounter;
    public int leavingRival;
    public int sectionStep;
    public int aiTable[];
    public int loadStep;
    public int trackTargets[];
    public int raceKeyMap[];
    public int raceTick;
    public int raceEndTick;
    public int skySprite;
    public int stubData[];
    public int stubShowTimes[];
    public int stubHit[];
    public int activeIds[];
    public int activeCount;
    public int visibleStubs[];
    public int visibleStubCount;
    public int lastBuiltRow;
    public int lastSectionStep;
    public boolean placed101;
    public boolean placed102;
    public boolean skipMirror;
    public int debrisParticles[];
    public int speedLines[];
    public int boostStreaks[];
    public int racePhase = 0;
    public int chain = 1;
    public int pausePending;
    public int hintDelay;
    public int loadingOverlay;
    public int musicSound = -1;
    public int lastMusicSound = -1;
    public int mutedUntilKey;
    /**
     * dots[n] holds n dots, for n from 0 to 3.
     */
    public StringBuffer dots[] = {
        new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."), new StringBuffer("...")
    };
    public int musicState;
    public int menuKeyMap[];
    public int textKeyMap[];
    public byte spriteSlots[]; // buffer slot of each sprite, -1 if not loaded
    public short frameSrcX[][];
    public short frameSrcY[][];
    public short frameWidths[][];
    public short frameHeights[][];
    public short anchorX[][];
    public short anchorY[][];
    public Image images[];
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int loadIndex = 0; // sprite load progress
    public byte pageLanguage;
    public byte pageSlots[]; // buffer slot of each text page
    public StringBuffer pageTexts[][]; // loaded text pages
    public int pageLoadIndex = 0; // pages load progress
    public int itemSections[][]; // item sections data
    public MachMidlet owner;
    public boolean wasHidden = false;
    public int hideCount = 0;

    public void run()
    {
        setFullScreenMode(true);
        Thread.currentThread();
        while(owner.runState != 0)
        {
            if(isShown())
            {
                // The start time is taken before the update, so frameDelay covers update and
                // painting too. Each shown frame lasts more than frameDelay milliseconds.
                frameTime = System.currentTimeMillis();
                updateState();
                repaint();
                serviceRepaints();
                processInput();
                // busy-wait until the frame time has passed
                while(true)
                {
                    frameElapsed = System.currentTimeMillis() - frameTime;
                    if(frameElapsed > frameDelay)
                    {
                        frameElapsed = System.currentTimeMillis() - frameTime;
                        break;
                    }
                    Thread.yield();
                }
            }
            Thread.yield();
        }
        // Sounds are stopped before the MIDlet is destroyed, so no player keeps playing after
        // exit.
        stopAllSounds();
        owner.destroyApp(false);
        owner.notifyDestroyed();
    }

    public void setMessages(StringBuffer left, StringBuffer status)
    {
        // The buffers are stored by reference, so later changes to them show up in the pending
        // message.
        hasPendingText = 1;
        leftStatus = left;
        statusText = status;
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData)
    {
        // Stopping at end of media resets currentPlayer to -1, so the next playSound of the same
        // clip prefetches it again rather than taking the restart path.
        if(event.compareTo("endOfMedia") == 0)
        {
            stopSound(0);
        }
    }

    public int getSoundGroupSize()
    {
        if(currentSoundGroup == -1)
        {
            return 0;
        }
        // Each group has a two-byte little-endian offset at soundGroupTable[group * 2]. The byte
        // at that offset is the group's sound count, and the sound indices follow it. For example,
        // group 1 reads entries 2 and 3, and if they hold 10 and 0 the count is at 10 and the
        // sounds start at 11.
        int offset = soundGroupTable[currentSoundGroup << 1] + (soundGroupTable[(currentSoundGroup << 1) + 1] << 8);
        return soundGroupTable[offset];
    }

    /** Loads one more sound of the current group; true once the whole group is loaded. */
    public boolean loadNextSound()
    {
        if(currentSoundGroup == -1)
        {
            return true;
        }
        int offset = soundGroupTable[currentSoundGroup << 1] + (soundGroupTable[(currentSoundGroup << 1) + 1] << 8);
        // soundsLoaded is the position within the group. A failed load leaves it unchanged, so the
        // next call retries the same sound instead of skipping it.
        byte sound = soundGroupTable[offset + 1 + soundsLoaded];
        try
        {
            // A fresh stream is opened for every sound because one "S0" resource holds all clips.
            // soundOffsets holds an (offset, length) pair per sound, so sound 3 uses entries 6 and
            // 7.
            InputStream in = getClass().getResourceAsStream("S0");
            in.skip(soundOffsets[sound << 1]);
            createPlayer(sound, in, soundOffsets[1 + (sound << 1)]);
            soundsLoaded++;
        }
        catch(Exception e) { }
        // This is true only when every sound in the group has loaded. While the count is short,
        // callers keep calling this once per step.
        return soundsLoaded == getSoundGroupSize();
    }

    public void loadSoundGroup(int group)
    {
        // Asking for the group that is already loaded does nothing, and an index at or past
        // soundGroupCount is ignored.
        if(currentSoundGroup == group)
        {
            return;
        }
        if(group >= soundGroupCount)
        {
            return;
        }
        if(currentSoundGroup != -1)
        {
            // The previous group's players are closed first, so slots shared with the new group
            // are empty and createPlayer fills them again.
            unloadSoundGroup(false);
        }
        int offset = soundGroupTable[group << 1] + (soundGroupTable[(group << 1) + 1] << 8);
        try
        {
            for(int remaining = soundGroupTable[offset++]; remaining > 0; remaining--)
            {
                byte sound = soundGroupTable[offset++];
                InputStream in = getClass().getResourceAsStream("S0");
                in.skip(soundOffsets[sound << 1]);
                createPlayer(sound, in, soundOffsets[1 + (sound << 1)]);
            }
        }
        catch(Exception e) { }
        // The group is recorded even if a load threw partway, so a later call for the same group
        // returns early without retrying.
        currentSoundGroup = (byte)group;
    }

    /** Releases the players of the current group; keepGroup only resets the load progress. */
    public void unloadSoundGroup(boolean keepGroup)
    {
        if(currentSoundGroup == -1)
        {
            return;
        }
        // The current sound is stopped before the players are closed, so none is released while it
        // is still playing.
        setChannelVolume(0, 0);
        stopSound(0);
        int offset = soundGroupTable[currentSoundGroup << 1] + (soundGroupTable[(currentSoundGroup << 1) + 1] << 8);
        int remaining = soundGroupTable[offset++];
        while(remaining != 0)
        {
            releasePlayer(soundGroupTable[offset++]);
            remaining--;
        }
        if(!keepGroup)
        {
            currentSoundGroup = -1;
        } else
        {
            // keepGroup keeps the group selected but restarts loadNextSound from its first sound.
            soundsLoaded = 0;
        }
    }

    public void initPlayers(int channels, int count)
    {
        // A count of zero or less leaves players untouched. If it was never set, it stays null and
        // every playSound call does nothing.
        if(count <= 0)
        {
            return;
        }
        players = new Player[count];
        playerCount = count;
        currentPlayer = -1;
        for(int index = 0; index < playerCount; index++)
        {
            players[index] = null;
        }
    }

    public void createPlayer(int index, InputStream stream, int length)
        throws Exception
    {
        // An occupied slot is left as is, so loading a sound twice keeps the first player. The
        // listener is added once per player so that endOfMedia can stop it.
        if(players[index] == null)
        {
            players[index] = Manager.createPlayer(stream, mimeTypes[soundMimeIndex[index]].toString());
            players[index].realize();
            while(players[index].getState() != Player.REALIZED)
            {
                Thread.currentThread();
                Thread.yield();
            }
            players[index].addPlayerListener(this);
            return;
        }
    }

    public void playSound(int index, int channel, int volume, int loopCount)
    {
        if(players == null)
        {
            return;
        }
        // A volume of 0 skips playback entirely rather than starting a silent clip.
        if(volume == 0)
        {
            return;
        }
        if(index > playerCount)
        {
            return;
        }
        if(players[index] == null)
        {
            return;
        }
        try
        {
            // A different clip first stops and deallocates the current one. The same clip is only
            // stopped and then rewound, which keeps its prefetched resources.
            if(index != currentPlayer)
            {
                stopSound(channel);
                players[index].prefetch();
            } else
            {
                players[index].stop();
            }
            // Each transition is awaited by spinning, because setMediaTime and start expect the
            // player to have reached the earlier state.
            while(players[index].getState() != Player.PREFETCHED)
            {
                Thread.currentThread();
                Thread.yield();
            }
            players[index].setMediaTime(0L);
            players[index].setLoopCount(loopCount);
            players[index].start();
            while(players[index].getState() != Player.STARTED)
            {
                Thread.currentThread();
                Thread.yield();
            }
            currentPlayer = index;
            // currentPlayer is set only after the player reports STARTED. Any exception leaves it
            // at -1, as if nothing were playing.
            setChannelVolume(channel, volume * 60);
            return;
        }
        catch(Exception e)
        {
            currentPlayer = -1;
        }
    }

    public void setChannelVolume(int channel, int volume)
    {
    }

    public void releasePlayer(int index)
    {
        if(players == null)
        {
            return;
        }
        try
        {
            // The player is walked down one state at a time, STARTED to PREFETCHED to REALIZED to
            // CLOSED, waiting at each step. The slot is then cleared so createPlayer can reuse it.
            if(players[index] != null)
            {
                if(players[index].getState() == Player.STARTED)
                {
                    players[index].stop();
                    while(players[index].getState() != Player.PREFETCHED)
                    {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
                if(players[index].getState() == Player.PREFETCHED)
                {
                    players[index].deallocate();
                    while(players[index].getState() != Player.REALIZED)
                    {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
                if(players[index].getState() == Player.REALIZED)
                {
                    players[index].close();
                    while(players[index].getState() != Player.CLOSED)
                    {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
                players[index] = null;
            }
        }
        catch(Exception e) { }
    }

    public int getPlaybackState(int channel)
    {
        if(players == null)
        {
            return Player.UNREALIZED;
        }
        if(currentPlayer == -1)
        {
            return Player.UNREALIZED;
        }
        try
        {
            if(players[currentPlayer] != null)
            {
                int playerState = players[currentPlayer].getState();
                // REALIZED and PREFETCHED are both reported as 0, so callers only see a nonzero
                // value for started, unrealized or closed players.
                if(playerState == Player.REALIZED)
                {
                    return 0;
                }
                if(playerState == Player.PREFETCHED)
                {
                    return 0;
                }
                return playerState;
            }
        }
        catch(Exception e) { }
        return 0;
    }

    public void stopSound(int channel)
    {
        if(players == null)
        {
            return;
        }
        if(currentPlayer == -1)
        {
            return;
        }
        try
        {
            if(players[currentPlayer] != null)
            {
                if(players[currentPlayer].getState() == Player.STARTED)
                {
                    players[currentPlayer].stop();
                    while(players[currentPlayer].getState() != Player.PREFETCHED)
                    {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
                // The player is only brought back to REALIZED, not closed, so playSound can
                // prefetch it again without recreating it. currentPlayer is reset even if an
                // exception occurs.
                if(players[currentPlayer].getState() == Player.PREFETCHED)
                {
                    players[currentPlayer].deallocate();
                    while(players[currentPlayer].getState() != Player.REALIZED)
                    {
                        Thread.currentThread();
                        Thread.yield();
                    }
                }
            }
        }
        catch(Exception e) { }
        currentPlayer = -1;
    }

    public void stopAllSounds()
    {
        setChannelVolume(0, 0);
        setChannelVolume(1, 0);
        stopSound(0);
        stopSound(1);
    }

    /** Reads a little-endian int from the array. */
    public static int readInt(byte data[], int offset)
    {
        // Adding 256 and masking with 0xff turns each signed byte into 0 to 255. The top byte is
        // left signed, so it carries the sign of the result. For example, bytes -1, 0, 0, 0 give
        // 255.
        return data[offset++] + 256 & 0xff | (data[offset++] + 256 & 0xff) << 8 | (data[offset++] + 256 & 0xff) << 16 | data[offset] << 24;
    }

    /** Writes a little-endian int and returns the offset after it. */
    public static int writeInt(int value, byte data[], int offset)
    {
        // For example, 0x12345678 is stored as 0x78, 0x56, 0x34, 0x12 and the returned offset is 4
        // past the input.
        data[offset++] = (byte)(value & 0xff);
        data[offset++] = (byte)(value >> 8 & 0xff);
        data[offset++] = (byte)(value >> 16 & 0xff);
        data[offset++] = (byte)(value >> 24 & 0xff);
        return offset;
    }

    public InputStream openResource(String name)
    {
        return getClass().getResourceAsStream(name);
    }

    public static int readUnsignedByte(InputStream stream)
    {
        try
        {
            // This returns 0 to 255 for a byte and -1 at end of stream or on an IOException.
            return stream.read();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static byte readByte(InputStream stream)
    {
        try
        {
            return (byte)stream.read();
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static short readShort(InputStream stream)
    {
        short value = 0;
        try
        {
            // The low byte comes first, matching the little-endian layout used by writeInt.
            value = (short)stream.read();
            value |= stream.read() << 8;
        }
        catch(Exception e) { }
        return value;
    }

    public static int readInt(InputStream stream)
    {
        int value = 0;
        try
        {
            value = (short)stream.read();
            value |= stream.read() << 8;
            value |= stream.read() << 16;
            value |= stream.read() << 24;
        }
        catch(Exception e) { }
        return value;
    }

    public static void readBytes(InputStream stream, byte dest[], int offset, int count)
    {
        try
        {
            for(int index = 0; index < count; index++)
            {
                dest[offset++] = readByte(stream);
            }
            return;
        }
        catch(Exception e) { }
    }

    public static void readShorts(InputStream stream, short dest[], int offset, int count)
    {
        try
        {
            for(int index = 0; index < count; index++)
            {
                dest[offset++] = readShort(stream);
            }
            return;
        }
        catch(Exception e) { }
    }

    public static void readInts(InputStream stream, int dest[], int offset, int count)
    {
        try
        {
            for(int index = 0; index < count; index++)
            {
                dest[offset++] = readInt(stream);
            }
            return;
        }
        catch(Exception e) { }
    }

    public static int skipBytes(InputStream stream, int count)
    {
        try
        {
            return (int)stream.skip(count);
        }
        catch(Exception e)
        {
            return -1;
        }
    }

    public static void closeStream(InputStream stream)
    {
        try
        {
            stream.close();
        }
        catch(Exception e) { }
    }

    /** Stores data in the given record slot; returns the length written or -1. */
    public static int saveRecord(String storeName, int slot, int length, byte data[])
    {
        // record ids start at 1
        slot++;
        int result;
        try
        {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            for(int numRecords = store.getNumRecords(); numRecords < slot; numRecords++)
            {
                store.addRecord(null, 0, 0);
            }
            // The old record's size is counted as free space because its contents are replaced.
            if(store.getSizeAvailable() + store.getRecordSize(slot) < length)
            {
                store.closeRecordStore();
                return -1;
            }
            store.setRecord(slot, data, 0, length);
            result = length;
            if(store != null)
            {
                store.closeRecordStore();
            }
            return result;
        }
        catch(RecordStoreException e)
        {
            result = -1;
        }
        return result;
    }

    public static byte[] loadRecord(String storeName, int slot)
    {
        // record ids start at 1
        slot++;
        byte record[];
        try
        {
            // Opening with false throws when the store is missing, and that ends up in the catch,
            // so both a missing store and a missing slot give null.
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            if(store.getNumRecords() < slot)
            {
                store.closeRecordStore();
                return null;
            }
            record = store.getRecord(slot);
            if(store != null)
            {
                store.closeRecordStore();
            }
        }
        catch(RecordStoreException e)
        {
            record = null;
        }
        return record;
    }

    public static void drawOutlinedString(String text, Graphics g, int x, int y, int anchor)
    {
        for(int dx = -1; dx < 2; dx++)
        {
            for(int dy = -1; dy < 2; dy++)
            {
                // All nine offsets are drawn, including the centre. The caller then draws the real
                // colour on top, which leaves a one-pixel border.
                g.drawString(text, x + dx, y + dy, anchor);
            }
        }
    }

    /**
     * Draws word-wrapped text and returns the y after the last line.
     * '@' breaks a line, "&N" inserts labels[N - 1], '\u00a7' is drawn as a space.
     * Option bits: 1 outlines the text, 2 centres it vertically around y, 4 pages it from textScroll.
     */
    public static int drawWrappedText(StringBuffer text, Graphics g, int x, int y, int anchor, int face, int style, int size,
            int lineHeight, int maxWidth, int maxHeight, int color, int options, int outlineColor, int extra)
    {
        String s = text.toString();
        // The font and maxTextWidth are static, so after a call they describe the most recent text
        // drawn.
        font = Font.getFont(face, style, size);
        if(g != null)
        {
            g.setFont(font);
        }
        String word = "";
        int usedHeight = lineHeight;
        if((options & 4) != 0)
        {
            // With paging, drawing resumes where the previous page stopped, as recorded in
            // textScroll.
            s = s.substring(textScroll);
        }
        int pos = 0;
        int consumed = 0;
        StringBuffer line = new StringBuffer();
        int length = s.length();
        maxTextWidth = 0;
        int startY = y;
        if((options & 2) != 0)
        {
            // The centring pass starts at 0 and draws nothing, so y ends as the total text height.
            y = 0;
        }
        while(consumed < length)
        {
            int space = s.indexOf(" ", pos);
            if(space == -1)
            {
                // With no space left, the rest of the string is taken as the last word.
                space = s.length() - 1;
            }
            word = s.substring(pos, space + 1);
            int breakAt = word.indexOf("@");
            if(breakAt != -1)
            {
                word = word.substring(0, breakAt);
                consumed++;
            } else if(word.indexOf("&") != -1)
            {
                int labelNumber = 0;
                int end;
                for(end = 1; end < word.length(); end++)
                {
                    char ch = word.charAt(end);
                    if(ch < '0' || ch > '9')
                    {
                        break;
                    }
                    labelNumber = 10 * labelNumber + (ch - 48);
                }
                String label = labels[labelNumber - 1].toString();
                // The label text is spliced into s at pos and the length grows to match. Clearing
                // word makes the next iteration read the label as ordinary words. For example,
                // "&3" becomes labels[2].
                s = new StringBuffer().append(s.substring(0, pos)).append(label).append(s.substring(pos + end)).toString();
                consumed += end;
                length += label.length();
                word = "";
            } else
            {
                pos += word.length();
            }
            int width = font.stringWidth(new StringBuffer().append(word).append(line.toString()).toString())
                    + line.length() * 0;
            // A line is flushed when the pending word would overflow it, when the text is used up,
            // or at an '@'. An overflowing word is carried to the next line by the append below.
            if(width > maxWidth || consumed + line.length() >= length || breakAt != -1)
            {
                if(breakAt != -1)
                {
                    // Text before '@' joins the current line only if it fits. Otherwise it is
                    // dropped, and scanning resumes after the '@'.
                    if(width < maxWidth)
                    {
                        line.append(word);
                        pos += breakAt + 1;
                    }
                    word = "";
                }
                if((options & 2) == 0)
                {
                    String shown = line.toString().replace('\u00a7', ' ');
                    if(g != null)
                    {
                        int shift = 0;
                        if((anchor & 1) != 0)
                        {
                            shift = shown.length() * 0 >> 1;
                        }
                        if((options & 1) != 0)
                        {
                            g.setColor(outlineColor);
                            drawOutlinedString(shown, g, x - shift, y, anchor);
                        }
                        g.setColor(color);
                        g.drawString(shown, x - shift, y, anchor);
                    }
                    int shownWidth = font.stringWidth(shown) + shown.length() * 0;
                    if(shownWidth > maxTextWidth)
                    {
                        maxTextWidth = shownWidth;
                    }
                }
                consumed += line.length();
                line.setLength(0);
                y += lineHeight;
                usedHeight += lineHeight;
                // Paging stops once the used height passes maxHeight, so the rest of the text is
                // left for the next page.
                if((options & 4) != 0 && usedHeight > maxHeight)
                {
                    break;
                }
            }
            line.append(word);
        }
        if((options & 2) != 0)
        {
            // first pass only measured the height; draw again centred
            return drawWrappedText(text, g, x, startY - (y >> 1), anchor, face, style, size, lineHeight, maxWidth, maxHeight,
                    color, options & ~2, outlineColor, extra);
        }
        if((options & 4) != 0)
        {
            if(consumed < length)
            {
                // textScroll moves to the start of the word that did not fit, and goes back to 0
                // once all the text has been shown.
                textScroll += pos - word.length();
            } else
            {
                textScroll = 0;
            }
        }
        return y;
    }

    public static Image loadImage(String name)
    {
        String path = new StringBuffer().append("/MACH/").append(name).toString();
        try
        {
            Image image = Image.createImage(path);
            // The size is kept in static fields for the caller. A failed load returns null and
            // leaves the previous size in place.
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            return image;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static void drawProgressBar(int x, int y, int width, int height, int value, int max, int borderColor,
            int fillColor, Graphics g)
    {
        int innerWidth = width - 4;
        g.setColor(16777215);
        g.fillRect(x, y, width, height);
        g.setColor(borderColor);
        g.drawRect(x, y, width - 1, height - 1);
        // max must be nonzero, or the integer division throws. For example, width 44, value 50 and
        // max 100 give an inner width of 40 and a fill of 20 pixels.
        int fillWidth = value * innerWidth / max;
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fillWidth, height - 4);
    }

    public int mapKeyCode(int keyCode)
    {
        // Key codes 48 to 57 are the digit keys and map to 0 to 9, while '*' and '#' map to 10 and
        // 11. Fixed negative codes are checked before getGameAction.
        if(keyCode == 48)
        {
            return 0;
        }
        if(keyCode == 49)
        {
            return 1;
        }
        if(keyCode == 50)
        {
            return 2;
        }
        if(keyCode == 51)
        {
            return 3;
        }
        if(keyCode == 52)
        {
            return 4;
        }
        if(keyCode == 53)
        {
            return 5;
        }
        if(keyCode == 54)
        {
            return 6;
        }
        if(keyCode == 55)
        {
            return 7;
        }
        if(keyCode == 56)
        {
            return 8;
        }
        if(keyCode == 57)
        {
            return 9;
        }
        if(keyCode == 42)
        {
            return 10;
        }
        if(keyCode == 35)
        {
            return 11;
        }
        if(keyCode == 0x8000)
        {
            return 32;
        }
        if(keyCode == 0x8001)
        {
            return 33;
        }
        if(keyCode == -3)
        {
            return 20;
        }
        if(keyCode == -4)
        {
            return 21;
        }
        if(keyCode == -1)
        {
            return 18;
        }
        if(keyCode == -2)
        {
            return 19;
        }
        if(keyCode == -6)
        {
            return 15;
        }
        if(keyCode == -7)
        {
            return 16;
        }
        if(keyCode == -8)
        {
            return 14;
        }
        int kit = getGameAction(keyCode);
        // These are the MIDP game actions UP, DOWN, LEFT, RIGHT, FIRE and GAME_A to GAME_D. Any
        // other key maps to 34, so keyMap needs at least 35 entries.
        if(kit == 1)
        {
            return 23;
        }
        if(kit == 6)
        {
            return 24;
        }
        if(kit == 2)
        {
            return 25;
        }
        if(kit == 5)
        {
            return 26;
        }
        if(kit == 8)
        {
            return 27;
        }
        if(kit == 9)
        {
            return 28;
        }
        if(kit == 10)
        {
            return 29;
        }
        if(kit == 11)
        {
            return 30;
        }
        if(kit == 12)
        {
            return 31;
        } else
        {
            return 34;
        }
    }

    public void keyReleased(int i)
    {
        releaseKey(keyMap[mapKeyCode(i)]);
    }

    public void keyPressed(int i)
    {
        lastKeyTick = paintCount;
        // This counts consecutive presses of the same key code and resets to 1 when the key
        // changes.
        if(lastKeyCode == i)
        {
            keyRepeatCount++;
        } else
        {
            keyRepeatCount = 1;
        }
        lastKeyCode = i;
        pressKey(keyMap[mapKeyCode(i)]);
    }

    public void pressKey(int key)
    {
        keyHeldBits |= key;
        // keyPressQueue is a 16-entry ring of key bitmasks, and the index wraps with & 0xf, so the
        // array needs at least 16 entries. A press is also ORed into keyHeldBits.
        keyPressQueue[keyWriteIndex] |= key;
        keyWriteIndex = keyWriteIndex + 1 & 0xf;
    }

  // Clears the held bit and queues the key event in the 16-slot ring buffer
  public void releaseKey(int paramInt)
  {
    // A released key stops counting as held at once. Its queued bit clears it from currentKeys when
    // popKey reaches this slot.
    this.keyHeldBits &= (paramInt ^ 0xFFFFFFFF);
    this.keyReleaseQueue[this.keyWriteIndex] |= paramInt;
    this.keyWriteIndex += 1;
    this.keyWriteIndex &= 0xF;
  }
  
  public void updateKeyEdges()
  {
    // Reads keyHeldBits directly instead of draining the queue.
    this.inputFlags = this.keyHeldBits;
    // newKeys keeps only bits that were up last call and are down now. For example, previous
    // 0x04 and current 0x14 give 0x10.
    this.newKeys = ((this.inputFlags ^ this.keysPrevious) & this.inputFlags);
    this.keysPrevious = this.inputFlags;
  }
  
  // Applies the next queued key event and recomputes the newly pressed bits
  public void popKey()
  {
    // Release bits from keyReleaseQueue are cleared before press bits from keyPressQueue are set, so a slot
    // holding both leaves the key down.
    this.currentKeys &= (this.keyReleaseQueue[this.keyReadIndex] ^ 0xFFFFFFFF);
    this.currentKeys |= this.keyPressQueue[this.keyReadIndex];
    this.keyReleaseQueue[this.keyReadIndex] = (this.keyPressQueue[this.keyReadIndex] = 0);
    // The read index stops at the write index, so an empty queue is read again without advancing.
    if (this.keyReadIndex != this.keyWriteIndex) {
      this.keyReadIndex = (this.keyReadIndex + 1 & 0xF);
    }
    this.inputFlags = this.currentKeys;
    this.newKeys = ((this.inputFlags ^ this.keysPrevious) & this.inputFlags);
    this.keysPrevious = this.inputFlags;
  }
  
  public void resetInput()
  {
    for (this.keyReadIndex = 0; this.keyReadIndex < 16; this.keyReadIndex += 1)
    {
      this.keyReleaseQueue[this.keyReadIndex] = (this.keyPressQueue[this.keyReadIndex] = 0);
    }
    this.keyRepeatCount = (this.lastKeyTick = this.lastKeyCode = this.newKeys = this.keysPrevious = this.inputFlags = this.currentKeys = this.keyHeldBits = this.keyWriteIndex = 0);
    // Read index 15 is one behind write index 0, so the next popKey reads slot 15 and then moves
    // on to 0.
    this.keyReadIndex = 15;
  }
  
  public void saveRecords()
  {
    // Layout of the 190-byte record: bytes 0-3 hold the length 190 as a validity marker, 5-9 the
    // setting bytes, 10-153 twelve entries of three ints, and 154-189 twelve three-letter names,
    // one byte per letter.
    byte[] arrayOfByte = new byte[190];
    arrayOfByte[5] = ((byte)this.soundEnabled);
    arrayOfByte[6] = this.language;
    arrayOfByte[7] = this.controlMode;
    arrayOfByte[8] = this.lastUnlockedCup;
    arrayOfByte[9] = this.cupsWon;
    for (int i = 0; i < 12; i += 1)
    {
      writeInt(this.recordValues[(i * 3)], arrayOfByte, 10 + i * 4 * 3);
      writeInt(this.recordValues[(i * 3 + 1)], arrayOfByte, 10 + i * 4 * 3 + 4);
      writeInt(this.recordValues[(i * 3 + 2)], arrayOfByte, 10 + i * 4 * 3 + 4 + 4);
      for (int j = 0; j < 3; j += 1) {
        arrayOfByte[(154 + i * 3 + j)] = ((byte)this.recordNames[i][j]);
      }
    }
    writeInt(190, arrayOfByte, 0);
    // A short write is replaced by a 4-byte record whose marker is 0, so loadRecords rejects it
    // and falls back to defaults.
    if (saveRecord("S0", 0, 190, arrayOfByte) != 190)
    {
      writeInt(0, arrayOfByte, 0);
      saveRecord("S0", 0, 4, arrayOfByte);
    }
  }
  
  public void loadRecords()
  {
    // Runs only once: the first call sets recordsLoaded to 1, and later calls return at once.
    if (this.recordsLoaded == 1) {
      return;
    }
    this.recordsLoaded = 1;
    byte[] arrayOfByte = loadRecord("S0", 0);
    // The stored length must equal 190. Anything else, including a missing record, loads the
    // defaults below.
    if ((arrayOfByte != null) && (readInt(arrayOfByte, 0) == 190))
    {
      this.soundEnabled = arrayOfByte[5];
      this.language = arrayOfByte[6];
      this.controlMode = arrayOfByte[7];
      this.lastUnlockedCup = arrayOfByte[8];
      this.cupsWon = arrayOfByte[9];
      for (int i = 0; i < 12; i += 1)
      {
        this.recordValues[(i * 3)] = readInt(arrayOfByte, 10 + i * 4 * 3);
        this.recordValues[(i * 3 + 1)] = readInt(arrayOfByte, 10 + i * 4 * 3 + 4);
        this.recordValues[(i * 3 + 2)] = readInt(arrayOfByte, 10 + i * 4 * 3 + 4 + 4);
        for (int j = 0; j < 3; j += 1) {
          this.recordNames[i][j] = ((char)arrayOfByte[(154 + i * 3 + j)]);
        }
      }
      this.firstStart = 0;
    }
    else
    {
      this.soundEnabled = 1;
      this.controlMode = 1;
      this.lastUnlockedCup = 0;
      this.cupsWon = 0;
      for (int i = 0; i < 12; i += 1)
      {
        // Default entries: the first int is 5400, except slots 2, 6 and 10, which get 0. The
        // second int is the slot mod 8, and names cycle through defaultNames.
        this.recordValues[(i * 3)] = (i / 1 % 4 == 2 ? 0 : 5400);
        this.recordValues[(i * 3 + 1)] = (i % 8);
        this.recordValues[(i * 3 + 2)] = 0;
        for (int j = 0; j < 3; j += 1) {
          this.recordNames[i][j] = this.defaultNames[(i % 8)][j];
        }
      }
      this.firstStart = 1;
    }
    // Resets the three letters being entered to 'A' on both paths.
    for (int i = 0; i < 3; i += 1) {
      this.playerName[i] = 'A';
    }
  }
  
  public void addRecord(int result)
  {
    // Overwrites entry trackIndex, which must be within 0..11, then writes all records at once.
    int i = this.trackIndex * 1;
    for (int j = 0; j < 3; j += 1) {
      this.recordNames[i][j] = this.playerName[j];
    }
    this.recordValues[(i * 3)] = result;
    this.recordValues[(i * 3 + 1)] = this.playerCar;
    this.recordValues[(i * 3 + 2)] = this.resultTier;
    saveRecords();
  }
  
  public void clearImages()
  {
    // Dropping the references lets System.gc reclaim the item images.
    for (int i = 0; i < 15; i += 1) {
      this.itemImages[i] = null;
    }
    System.gc();
  }
  
  public void drawItem(int textNo, Graphics itemGraphics, int itemNo, int textTop, int wrapWidth, int textColor)
  {
    drawWrappedText(getText(textNo), itemGraphics, this.itemImages[itemNo].getWidth() >> 1, textTop + 1, 17, 0, 0, 0, 21, wrapWidth, 0, textColor, 1, 0, 8021367);
  }
  
  public int renderItemImage(Graphics paramGraphics, int textNo, int itemNo, int itemTop, int paramInt4, int wrapWidth, int paramInt6)
  {
    if ((this.currentScreen == 7) || (this.currentScreen == 12) || (this.currentScreen == 23)) {
      wrapWidth -= 8;
    }
    // Measures the text height without drawing
    int i = drawWrappedText(getText(textNo), null, 120, 0, 17, 0, 0, 0, 21, wrapWidth, 0, -1, 0, 0, 0) + 1;
    int j = i - i >> 1;
    // Width is maxTextWidth plus a 6-pixel margin, rounded up to a multiple of 8; for example, 100
    // gives 112. Unless bit 0 of narrowItemFlag is set, it is widened to at least 120.
    int k = maxTextWidth + 6 + 7 >> 3 << 3;
    if (((this.narrowItemFlag & 0x1) == 0) && (k < 120)) {
      k = 120;
    }
    int m = itemNo << 1;
    // Centres the item on the 240-pixel-wide screen; for example, width 112 gives x 64.
    this.itemPositions[m] = (240 - k >> 1);
    this.itemPositions[(m + 1)] = itemTop;
    if ((this.currentScreen == 7) || (this.currentScreen == 12) || (this.currentScreen == 23))
    {
      wrapWidth = k;
      k += 4;
    }
    int n = m >> 1;
    this.itemImages[n] = Image.createImage(k, i);
    Graphics localGraphics = this.itemImages[n].getGraphics();
    localGraphics.setColor(8021367);
    localGraphics.fillRect(0, 0, this.itemImages[n].getWidth(), this.itemImages[n].getHeight());
    drawItem(textNo, localGraphics, n, j, wrapWidth, 15656940);
    this.itemSizes[(n * 2)] = k;
    this.itemSizes[(n * 2 + 1)] = i;
    // Clearing narrowItemFlag makes the narrow-width allowance apply to this one item only.
    this.narrowItemFlag = 0;
    return i;
  }
  
  public void drawRow(int paramInt)
  {
    if ((this.nextScreen == 0) && (this.frameCounter >= 0)) {
      return;
    }
    int j = this.itemPositions[(paramInt * 2)];
    int k = this.itemPositions[(paramInt * 2 + 1)];
    int m = this.itemSizes[(paramInt * 2 + 1)];
    if ((this.drawFlags & 0x1000) != 0)
    {
      int i2 = k - 4 + this.scrollOffset;
      // The highlight band is at least 24 pixels tall, plus 2 for its border lines.
      if (24 > m) {
        m = 24;
      }
      m += 2;
      this.graphics.setColor(8021367);
      this.graphics.fillRect(0, i2, 240, m);
      this.graphics.setColor(-1);
      this.graphics.drawLine(0, i2 - 1, 240, i2 - 1);
      this.graphics.drawLine(0, i2 + m, 240, i2 + m);
      k = i2 + (m - this.itemSizes[(paramInt * 2 + 1)] >> 1) - this.scrollOffset;
    }
    if (this.screenPhase == 1)
    {
      if (this.currentScreen != 22)
      {
        this.graphics.setColor(15656940);
        this.graphics.drawLine(0, k - 1 - 2 + this.scrollOffset, 240, k - 1 - 2 + this.scrollOffset);
        this.graphics.setColor(8021367);
        this.graphics.fillRect(0, k - 2 + this.scrollOffset, 240, this.itemSizes[(paramInt * 2 + 1)] + 2 + 0);
        this.graphics.setColor(11908815);
        this.graphics.drawLine(0, k + this.itemSizes[(paramInt * 2 + 1)] + this.scrollOffset + 0, 240, k + this.itemSizes[(paramInt * 2 + 1)] + this.scrollOffset + 0);
        for (int i1 = 0; i1 < 4; i1 += 1) {
          drawSprite((i1 >> 1) * 208 + i1 % 2 * 16, k + this.itemSizes[(paramInt * 2 + 1)] + this.scrollOffset + 0, 1572872, this.graphics, this.backGraphics);
        }
      }
      this.graphics.drawImage(this.itemImages[paramInt], j, k + this.scrollOffset, 0);
      if (((this.drawFlags & 0x4) != 0) && (((this.drawFlags & 0x10) == 0) || (paramInt != 0) || ((this.drawFlags & 0x4) == 0)) && ((this.currentScreen != 10) || (this.previousScreen == 4)))
      {
        drawSprite(0, k - 2 + this.scrollOffset, 1572866, this.graphics, this.backGraphics);
        drawSprite(2 + (this.slotCount - 1) * 5, k - 2 + this.scrollOffset, 1572868, this.graphics, this.backGraphics);
        int i2 = 2;
        for (int i1 = 0; i1 < this.slotCount; i1 += 1)
        {
          drawSprite(i2, k - 2 + this.scrollOffset, 1572867, this.graphics, this.backGraphics);
          if (i1 < this.filledSlots) {
            drawSprite(i2, k - 2 + this.scrollOffset, 1572869, this.graphics, this.backGraphics);
          } else {
            drawSprite(i2, k - 2 + this.scrollOffset, 1572871, this.graphics, this.backGraphics);
          }
          i2 += 5;
        }
        drawSprite(2 + this.selectedIndex * 5, k - 2 + this.scrollOffset, 1572870, this.graphics, this.backGraphics);
      }
      else if (this.currentScreen != 22)
      {
        for (int i1 = 0; i1 < 3; i1 += 1) {
          drawSprite(0 + i1 * getFrameWidth(1572866 + i1 - 1), k - 2 + this.scrollOffset, 1572866 + i1, this.graphics, this.backGraphics);
        }
      }
    }
    // Any row whose bottom, after scrolling, passes y 299 marks the list as overflowed, which
    // turns on the scroll arrows.
    if ((this.screenPhase == 1) && (k + this.scrollOffset + this.itemSizes[(paramInt * 2 + 1)] > 299)) {
      this.overflowed = true;
    }
    this.drawPositions[(paramInt * 2)] = j;
    this.drawPositions[(paramInt * 2 + 1)] = k;
    if ((this.drawFlags & 0x1000) != 0)
    {
      int i3 = k - 2 + this.scrollOffset + (m - 24 >> 1);
      int i1 = 19;
      if (((this.drawFlags & 0x10) != 0) && (paramInt == 0)) {
        return;
      }
      // standingsOrder is indexed by row minus one. With flag 0x1000 set, row 0 is only valid when flag
      // 0x10 makes it a header that returns above.
      int i2 = this.carIconFrame + (this.standingsOrder[(paramInt - 1)] + this.playerCar) % 8;
      if (this.standingsOrder[(paramInt - 1)] == 0) {
        drawSprite(i1 - 9 + (this.frameCounter >> 2 & 1) + 0, i3 + (getFrameHeight(i2) >> 1), 1572864, this.graphics, this.backGraphics);
      }
      drawSprite(i1, i3 + getAnchorY(i2) - 0, i2, this.graphics, this.backGraphics);
    }
    if (((this.drawFlags & 0x8) == 0) && (((this.drawFlags & 0x10) == 0) || (this.focusIndex != 0)) && (paramInt == this.focusIndex))
    {
    }
  }
  
  public int updateMenu(Graphics paramGraphics, int[] nums, int count, int total, int flag)
  {
    if (this.screenReady == 0)
    {
      // One item image is built per call. The first frame drops all previous images before
      // building.
      if (this.frameCounter == 0)
      {
        for (int i = 0; i < 15; i += 1) {
          this.itemImages[i] = null;
        }
        this.drawnCount = 0;
        this.selectableMask = 0;
        this.overflowed = false;
        System.gc();
        if ((this.drawFlags & 0x1) != 0) {
          this.listTop = 65;
        } else {
          this.listTop = 4;
        }
      }
      int j = this.listTop + 6;
      if (this.drawnCount != 0) {
        // Each item starts 10 pixels below the previous item's bottom. The first starts at
        // listTop + 6.
        j = this.itemPositions[(1 + (this.drawnCount - 1) * 2)] + this.itemSizes[(1 + (this.drawnCount - 1) * 2)] + 10;
      }
      // Only entries with a non-negative text id get a bit in selectableMask, and navigation lands only on
      // those. itemImages limits a list to 15 items.
      if (nums[(this.drawnCount + count)] >= 0) {
        this.selectableMask |= 1 << this.drawnCount;
      }
      if (((this.drawFlags & 0x1000) != 0) && (this.drawnCount != 0)) {}
      if ((this.singleItemY != -1) && (total == 1))
      {
        j = this.singleItemY;
        this.singleItemY = -1;
      }
      renderItemImage(paramGraphics, nums[(this.drawnCount + count)], this.drawnCount, j, flag, 220, 240);
      this.drawnCount += 1;
      if (this.drawnCount != total) {
        // 128 means still building, so the caller keeps calling until every item exists.
        return 128;
      }
      this.screenReady = 1;
      if ((this.drawFlags & 0x10) != 0)
      {
        // With flag 0x10 the first item is a header and is never selectable.
        this.selectableMask &= -2;
        if (this.savedFocus[this.currentScreen] == 0) {
          this.savedFocus[this.currentScreen] = 1;
        }
      }
      if ((this.drawFlags & 0x20) != 0)
      {
        int i1 = 294;
        int i5 = 1 + (this.drawnCount - 1) * 2;
        if (this.itemPositions[i5] + this.itemSizes[i5] < i1)
        {
          int i6 = 0;
          if ((this.drawFlags & 0x10) != 0) {
            i6 += 1;
          }
          // Centres the block in the 294-pixel area; for example, a last bottom at 200 shifts
          // every item down by 47.
          int i7 = i1 - (this.itemPositions[i5] + this.itemSizes[i5]);
          for (; i6 < this.drawnCount; i6 += 1) {
            this.itemPositions[(1 + i6 * 2)] += (i7 >> 1);
          }
        }
      }
      this.focusIndex = this.savedFocus[this.currentScreen];
      this.scrollOffset = 0;
      this.scrollTarget = 0;
    }
    if (this.screenPhase == 1)
    {
      if ((this.drawFlags & 0x40) == 0)
      {
        this.scrollTarget = 0;
        int i2 = (this.focusIndex << 1) + 1;
        // Scrolls up just enough to keep the focused item's bottom at y 294.
        if (this.itemPositions[i2] + this.itemSizes[i2] > 294) {
          this.scrollTarget = (294 - (this.itemPositions[i2] + this.itemSizes[i2]));
        }
      }
      // Scrolls halfway towards the target offset each frame
      int i2 = this.scrollOffset - this.scrollTarget;
      if (i2 != 0) {
        this.scrollOffset -= (i2 >> 1);
      }
      for (int i4 = 0; i4 < this.drawnCount; i4 += 1) {
        drawRow(i4);
      }
      if (this.overflowed)
      {
        int i4 = 1638407;
        int j = 235;
        if (this.drawnCount == 1) {
          j = 235;
        }
        drawSprite(j, this.listTop + 5 + 10, i4, paramGraphics, this.backGraphics);
        drawSprite(j, 284, i4 + 1, paramGraphics, this.backGraphics);
      }
    }
    if ((this.drawFlags & 0x40) == 0)
    {
      int i2 = 0;
      if ((this.newKeys & 0x80) != 0) {
        // Returns -1 for back (0x80), the focused index for select (0x10), and otherwise focus |
        // 0x80.
        return -1;
      }
      if ((this.newKeys & 0x8) != 0) {
        i2 += 1;
      } else if ((this.newKeys & 0x4) != 0) {
        i2 -= 1;
      } else if ((this.newKeys & 0x10) != 0) {
        return this.focusIndex;
      }
      // Steps at most total times, skipping items whose bit in selectableMask is clear. If no bit is set,
      // focus wraps back to where it started.
      for (int j = 0; j < total; j += 1)
      {
        this.focusIndex += i2;
        if (this.focusIndex < 0) {
          this.focusIndex = (total - 1);
        } else if (this.focusIndex == total) {
          this.focusIndex = 0;
        }
        if ((this.selectableMask & 1 << this.focusIndex) != 0) {
          break;
        }
      }
      return this.focusIndex | 0x80;
    }
    if ((this.overflowed) || (this.drawnCount > 1))
    {
      if ((this.newKeys & 0x4) != 0) {
        this.scrollTarget += 8;
      } else if ((this.newKeys & 0x8) != 0) {
        this.scrollTarget -= 8;
      } else if ((this.inputFlags & 0x4) != 0) {
        this.scrollTarget += 2;
      } else if ((this.inputFlags & 0x8) != 0) {
        this.scrollTarget -= 2;
      }
    }
    if ((this.newKeys & 0x80) != 0) {
      return -1;
    }
    if ((this.newKeys & 0x10) != 0) {
      return 1;
    }
    int i2 = (this.drawnCount - 1) * 2 + 1;
    // Keeps the last item's bottom plus a 10-pixel gap from rising above y 294. The clamp to 0
    // below runs after this, so a list shorter than the screen stays pinned at the top.
    if (this.scrollTarget + this.itemPositions[i2] + this.itemSizes[i2] + 10 + 5 < 299) {
      this.scrollTarget = (294 - this.itemPositions[i2] - this.itemSizes[i2] - 10);
    }
    if (this.scrollTarget > 0) {
      this.scrollTarget = 0;
    }
    return 128;
  }
  
  public int handleTextInput(char[] paramArrayOfChar, int paramInt)
  {
    Object localObject = null;
    if (this.firstFrame == 1)
    {
      this.lastTapFrame = (this.charIndex = 0);
      this.editText = new StringBuffer().append(paramArrayOfChar);
      // Swaps in textKeyMap for the edit and keeps the previous list in savedKeyMap, so leaving with
      // -1 or 1 restores it.
      if (this.keyMap != this.textKeyMap)
      {
        resetInput();
        this.savedKeyMap = this.keyMap;
        this.keyMap = this.textKeyMap;
      }
      return 0;
    }
    if (this.newKeys != 0)
    {
      this.lastTapFrame = this.frameCounter;
      // Number keys cycle through the letters assigned to that key
      if ((this.lastKeyCode >= 48) && (this.lastKeyCode <= 57))
      {
        StringBuffer localStringBuffer = getText(this.lastKeyCode - 48 + 327688);
        // tapKeyCode holds the last multi-tap key, with 0 meaning none. A different key commits the
        // pending letter by moving the cursor right, unless the cursor is on the last position.
        if (this.tapKeyCode != this.lastKeyCode)
        {
          if ((this.tapKeyCode != 0) && (this.charIndex < paramInt - 1)) {
            this.charIndex += 1;
          }
          this.keyRepeatCount = 0;
          this.tapKeyCode = this.lastKeyCode;
        }
        // keyRepeatCount picks the letter, wrapping around the key's letter list.
        this.editText.setCharAt(this.charIndex, localStringBuffer.charAt(this.keyRepeatCount % localStringBuffer.length()));
        return 0;
      }
      this.tapKeyCode = 0;
      if ((this.newKeys & 0x80) != 0)
      {
        resetInput();
        this.keyMap = this.savedKeyMap;
        return -1;
      }
      if ((this.newKeys & 0x10) != 0)
      {
        resetInput();
        this.keyMap = this.savedKeyMap;
        return 1;
      }
      if ((this.charIndex > 0) && ((this.newKeys & 0x1) != 0)) {
        this.charIndex -= 1;
      }
      if ((this.charIndex < paramInt - 1) && ((this.newKeys & 0x2) != 0)) {
        this.charIndex += 1;
      }
      if ((this.newKeys & 0xC) != 0)
      {
        String str = getText(327687).toString();
        int i = str.indexOf(this.editText.charAt(this.charIndex));
        i = 1 + i;
        // Only a lone 0x4 press steps backwards; 0x8 or combined bits step forwards. A letter
        // missing from the list gives index -1, so it becomes the first letter going forwards or
        // the last going backwards.
        if (this.newKeys == 4) {
          i -= 2;
        }
        if (i >= str.length()) {
          i = 0;
        }
        if (i < 0) {
          i = str.length() - 1;
        }
        this.editText.setCharAt(this.charIndex, str.charAt(i));
        return 0;
      }
    }
    else if ((this.frameCounter - this.lastTapFrame > 15) && (this.charIndex < paramInt - 1) && (this.tapKeyCode != 0))
    {
      this.tapKeyCode = 0;
      this.keyRepeatCount = 0;
      this.charIndex += 1;
    }
    return 128;
  }
  
  public void buildTitle(int paramInt)
  {
    int j = 327700;
    int i = paramInt % 4;
    paramInt = 327715 + this.trackTheme;
    if (i == 0)
    {
      j = 327721;
      i = 0;
    }
    if (i == 2)
    {
      paramInt = 327720;
      j = 327722;
      if (this.trackTheme == 0) {
        i -= 1;
      } else if (this.trackTheme == 1) {
        j += 1;
        i = 0;
      }
      // Mode 2 sets trackTheme to 3, so later calls build the heading from id 327718.
      this.trackTheme = 3;
    }
    if ((j == 327700) && (i > 2)) {
      i -= 1;
    }
    if (i == 0) {
      // A zero counter leaves the trailing number off the heading.
      labels[0] = new StringBuffer().append((Object)getText(paramInt)).append(" - ").append((Object)getText(j));
    } else {
      labels[0] = new StringBuffer().append((Object)getText(paramInt)).append(" - ").append((Object)getText(j)).append(" ").append(i).append(" ");
    }
  }
  
  public void drawScoreRow(int time, int paramInt2, int flag, int paramInt4, int paramInt5, int paramInt6)
  {
    int n = paramInt4;
    int i = 77;
    int j = 32;
    int k = 0;
    if (paramInt6 == -1)
    {
      // Index -1 means no image, and the band shrinks from 32 to 27 pixels.
      j = 27;
      k = -2;
    }
    this.graphics.setColor(8021367);
    this.graphics.fillRect(0, n - k, 240, j);
    this.graphics.setColor(-1);
    this.graphics.drawLine(0, n - 1 - k, 240, n - 1 - k);
    this.graphics.drawLine(0, n + j - k, 240, n + j - k);
    if (paramInt6 != -1)
    {
      i = 5;
      i += 0;
      this.graphics.drawImage(this.itemImages[paramInt6], i + 21, n + (j - this.itemSizes[(paramInt6 * 2 + 1)] >> 1), 0);
    }
    if (paramInt5 == 1) {
      drawSprite(i - 10 - 9 + (this.frameCounter >> 2 & 1), n - getAnchorY(1572873 + paramInt2) + (getFrameHeight(1572873 + paramInt2) >> 1), 1572864, this.graphics, this.backGraphics);
    }
    drawSprite(i - 10, n + 0, 1572873 + paramInt2, this.graphics, this.backGraphics);
    if (this.playerResult != -1)
    {
      int x1 = 164;
      int y1 = n + (-getAnchorY(1572873 + paramInt2) + (getFrameHeight(1572873 + paramInt2) >> 1) - 7);
      if ((this.raceFlags & 0x6) != 0)
      {
        drawSprite(x1, y1, 1572899, this.graphics, this.backGraphics);
        x1 += 68;
        y1 += 2;
        i = drawTime(time, x1, y1);
      }
      else
      {
        // Two-digit form: time must be below 100, since time / 10 selects a single digit sprite.
        x1 += 68;
        y1 += 2;
        x1 -= 8;
        drawSprite(x1, y1, 1572884 + time % 10, this.graphics, this.backGraphics);
        x1 -= 8;
        drawSprite(x1, y1, 1572884 + time / 10, this.graphics, this.backGraphics);
        x1 -= 16;
        y1 += 5;
        if ((this.raceFlags & 0x10) != 0)
        {
          drawSprite(x1, y1, 1638409, this.graphics, this.backGraphics);
        }
        else
        {
          this.graphics.setColor(255);
          drawShape(x1, y1, 5, 0);
        }
        i = 232;
        i -= 64;
      }
    }
    if ((this.currentScreen != 21) && (this.previousScreen != 19))
    {
      // Reads itemSizes at paramInt6, so this branch needs a real image index, not -1.
      int x1 = 0 + (26 + this.itemSizes[(paramInt6 * 2)] + i - 8 >> 1) - 10;
      x1 -= 1;
      drawSprite(x1, paramInt4 + 16 - 10, 1638402 + flag, this.graphics, this.backGraphics);
    }
  }
  
  // Draws a time given in tenths of a second as MM:SS:T, right-aligned at x
  public int drawTime(int time, int x, int y)
  {
    int i3 = time % 10;
    int i4 = time / 10;
    if (i3 > 10) {
      i3 /= 10;
    }
    int i5 = i4 % 60;
    int i6 = i5 % 10;
    int i7 = i5 / 10;
    int i8 = i4 / 60;
    int i9 = i8 % 10;
    int i10 = i8 / 10;
    // 100 minutes or more shows every digit as 9.
    if (i8 / 100 != 0)
    {
      i10 = 9;
      i9 = 9;
      i7 = 9;
      i6 = 9;
      i3 = 9;
    }
    // Digits are drawn right to left, 8 pixels apart, starting with a fixed 0 after the tenths.
    // For example, 1234 tenths is 123 s and reads 02:03:40. Returns the leftmost x, 64 pixels left
    // of the start.
    x -= 8;
    drawSprite(x, y, 1572884, this.graphics, this.backGraphics);
    x -= 8;
    drawSprite(x, y, 1572884 + i3, this.graphics, this.backGraphics);
    x -= 8;
    drawSprite(x, y, 1572894, this.graphics, this.backGraphics);
    x -= 8;
    drawSprite(x, y, 1572884 + i6, this.graphics, this.backGraphics);
    x -= 8;
    drawSprite(x, y, 1572884 + i7, this.graphics, this.backGraphics);
    x -= 8;
    drawSprite(x, y, 1572894, this.graphics, this.backGraphics);
    x -= 8;
    drawSprite(x, y, 1572884 + i9, this.graphics, this.backGraphics);
    x -= 8;
    drawSprite(x, y, 1572884 + i10, this.graphics, this.backGraphics);
    return x;
  }
  
  // Allocates the tables, loads saved records and reads the "D0" data resource
  public void initialize(GameScreen screen)
  {
    // The record arrays are allocated before loadRecords, which fills them.
    this.savedFocus = new int[31];
    this.itemPositions = new int[30];
    this.drawPositions = new int[30];
    this.itemSizes = new int[30];
    this.itemImages = new Image[15];
    this.recordValues = new int[36];
    this.recordNames = new char[12][3];
    this.playerName = new char[3];
    this.raceResults = new int[24];
    this.raceCars = new int[4];
    this.startOrder = new int[8];
    this.cupPoints = new int[8];
    this.standingsOrder = new int[8];
    this.miscRandom = new RandomSource();
    this.miscRandom.setSeed(System.currentTimeMillis());
    loadRecords();
    this.screenFlags = new int[31];
    // D0 holds 31 ints for screenFlags followed by 12 for trackModes, read in that order.
    InputStream stream = openResource("D0");
    skipBytes(stream, 0);
    readInts(stream, this.screenFlags, 0, 31);
    this.trackModes = new int[12];
    readInts(stream, this.trackModes, 0, 12);
    closeStream(stream);
  }

	// The per-screen state machine for menus, races and the score tables.
	// Runs one frame of the current screen and handles the switch to the next one
	public void update()
	{
		firstFrame = 0;
		keyMap = menuKeyMap;

		frameDelay = 40L;
		if(paintCount == 0)
		{
			setLanguage(language);
			frameCounter = 0;

			screenReady = 0;
			screenPhase = 0;
			firstFrame = 1;

		}

		// screenPhase drives every screen: 0 while entering, 1 once interactive, 2 while leaving.
		// drawFlags is reloaded from screenFlags only in phase 0, so a screen keeps the flags it
		// entered with.
		if(screenPhase == 0)
		{
			if(drawFlags == 1024)
				drawFlags = 0;

			drawFlags = screenFlags[currentScreen];

			if(screenReady == 1)
			{
				// A screen turns interactive only after it has set screenReady. It then switches once
				// frameCounter exceeds 1, on any key, or at once when its flags carry 0x80. The
				// input is dropped so the key that ended the entry does not also act on the menu.
				if(frameCounter>1 || newKeys != 0 || (drawFlags&0x80)!=0)
				{
					resetInput();
					screenPhase = 1;
					newKeys = 0;
				}
			}
		}
		else if(screenPhase == 2)
		{
			// In every leaving frame newKeys ends up 0, so no screen acts on input while it is
			// being left. A key press only shortens the wait.
			if(frameCounter==1 || newKeys != 0 || (drawFlags&0x100)!=0)
			{
				frameCounter = 1;
				newKeys = 0;
			}
		}

		// The bottom 21 px are left out unless drawFlags has 0x200 or 0x800.
		int clipHeight = 320;
		if((drawFlags&0xa00)==0)
			clipHeight=299;

		setClip(0,0,240, clipHeight);
		graphics.setClip(0,0,240, clipHeight);

		// These five screens draw their own background; every other screen gets the plain fill.
		if(currentScreen != 1 && currentScreen != 29 && currentScreen != 27 && currentScreen != 26 && currentScreen != 17)
		{
			setClip(0,0,240, 299);
			graphics.setClip(0,0,240, 299);
			graphics.setColor(2427917);
			graphics.fillRect(0, 0, 240, clipHeight);
		}

		if((drawFlags & 2) != 0)
			drawSprite(120, 149, 1703936, graphics, backGraphics);

		setClip(0,0,240, clipHeight);
		graphics.setClip(0,0,240, clipHeight);

		if((drawFlags & 0x800) != 0)
		{
			int height = 320;
			if((drawFlags & 0x200)==0) height -= 21;

			graphics.setClip(0, 0, 240, height);
			setClip(0,0,240, height);
		}
		else
		{
			// Without 0x800 the top listTop - 4 px are clipped too. For example, listTop 65
			// leaves y 61..298.
			int height = 320-(listTop-4);
			if((drawFlags & 0x200)==0) height -= 21;

			graphics.setClip(0,(listTop-4),240, height);
			setClip(0,(listTop-4),240, height);
		}

		if(currentScreen == 26)
		{
			if(frameCounter==0)
				findSpriteSlot(30);
			else if(frameCounter==2)
				findSpriteSlot(28);
			else if(frameCounter==4)
				nextScreen = 1;

			loadingOverlay = 1;
		}
		else if(currentScreen == 1)
		{
			// The intro is over once timedStep reaches 3. This branch runs every frame until the
			// switch.
			if(timedStep == 3)
			{
				if(timedStep!=3) timedStep = 0;
				nextScreen = 13;
				findSpriteSlot(29);
				if(firstStart == 0)
				{
					unloadPage(1);
					setLanguage(language);
					nextScreen = 15;
				}

			}
			else if(frameCounter==1 && timedStep == 1)
			{
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				Image tempImage = loadImage("D.png");
				if(tempImage != null) graphics.drawImage(tempImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				animStart = System.currentTimeMillis();
			}
			else if(frameCounter==1 && screenPhase==0 && timedStep != 1)
			{
				setMessages(null, null);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				drawSprite(120, 160, frameIds[timedStep],graphics, backGraphics);
				animStart = System.currentTimeMillis();
			}
			else if(frameCounter>0 && System.currentTimeMillis() - animStart >= delays[timedStep])
			{
				timedStep++;
				frameCounter = 0;
			}
		}
		else if(currentScreen == 2)
		{
			if(firstFrame == 1)
			{
				setMessages(null, null);
			}

			drawSprite(120,149,1900544,graphics, backGraphics);
			drawSprite(120, 4,1835008,graphics, backGraphics);

			drawWrappedText(getText(7),graphics,120,274,65,0,0,0,21,232,0,15656940, 1, 0, 0);

			if(newKeys!=0)
			{
				targetScreen = 3;
				nextScreen = 27;
			}
		}
		else if(currentScreen == 13)
		{

			if(firstFrame == 1)
			{
				selectedIndex = language;
				loadDefaultPage();
				// labels[2..6] get copies of pageTexts[0][0..4]. labels[1] then refers to the
				// chosen buffer itself, not to a copy.
				for(int index = 2 ; index < 7 ; index++) labels[index]=  new StringBuffer().append(pageTexts[0][index-2]);

				labels[1] = labels[selectedIndex+2];
				if(previousScreen == 5) setMessages(getText(2),getText(3));
				else setMessages(getText(2),null);

				labels[0] = new StringBuffer().append(getText(15));
				lastIndex = selectedIndex;

				filledSlots = 5;
				slotCount = 5;
			}
			if(selectedIndex != lastIndex)
			{
				labels[1] = labels[selectedIndex+2];
				renderItemImage(graphics,27, 1, itemPositions[3],1,230,240);
				lastIndex = selectedIndex;

			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 2, 1);

			if(screenPhase == 1)
			{
				// frameCounter >> 2 & 1 flips every 4 frames, moving both arrows 2 px inward and
				// back.
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemSizes[3]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemSizes[3]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=4;
			}
			else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%5;

			// Back (-1) is honoured only when entered from screen 5; elsewhere it is ignored,
			// since -1 has bit 0x80 set. A result without bit 0x80 is a confirmed choice.
			if(menuResult == -1 && previousScreen==5)
			{
				unloadPage(1);
				nextScreen = 5;
			}
			else if((menuResult&0x80)==0)
			{
				unloadPage(1);
				language = (byte)selectedIndex;
				setLanguage(language);

				if(previousScreen==5) nextScreen = 5;
				else nextScreen = 15;

				saveRecords();
			}

		}
		else if(currentScreen == 14)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),getText(3));

				slotCount = filledSlots = getItemData(5).length;
				lastIndex = -1;
				selectedIndex = controlMode;
				screenReady = 1;
			}

			if(selectedIndex != lastIndex) renderItemImage(graphics, 18 + selectedIndex, 0, 189, 1,230,240);

			drawRow(0);

			if(screenPhase == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=filledSlots-1;
			}
			else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%filledSlots;

			else if(newKeys==16)
			{
				controlMode = (byte)selectedIndex;
				saveRecords();
				nextScreen = previousScreen;
			}
			else if(newKeys==128)
				nextScreen = previousScreen;
		}
		else if(currentScreen == 15)
		{
			if(firstFrame == 1)
			{
				if(previousScreen != 5 && previousScreen != 18) setMessages(getText(2),null);
				else setMessages(getText(2),getText(3));

				// selectedIndex and soundEnabled are mirrored: selectedIndex 0 stands for soundEnabled 1 and
				// selectedIndex 1 for 0. The chosen value is mapped back the same way.
				selectedIndex = (soundEnabled+1)%2;

				labels[0] = new StringBuffer().append(getText(17));
				lastIndex = selectedIndex;

				labels[1] = new StringBuffer().append(getText(4+selectedIndex));
				slotCount = filledSlots = getItemData(4).length;
			}

			if(selectedIndex != lastIndex)
			{
				labels[1] = new StringBuffer().append(getText(4+selectedIndex));
				renderItemImage(graphics,27, 1, itemPositions[3],1,230,240);
				lastIndex = selectedIndex;
			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 2, 1);

			if(screenPhase == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemSizes[3]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemSizes[3]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=1;
			}
			// This is not an else-if. With two entries, pressing both directions toggles twice and
			// leaves the choice unchanged.
			if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%2;

			if(menuResult == -1)
			{
				if(previousScreen == 5 || previousScreen==18) nextScreen = previousScreen;
			}
			else if((menuResult&0x80)==0)
			{
				soundEnabled = (selectedIndex+1)%2;

				if(previousScreen != 5 && previousScreen != 18)
				{
					unloadSoundGroup(false);
					loadSoundGroup(0);

					musicSound = 0;

					nextScreen = 2;
				}
				else nextScreen = previousScreen;
				saveRecords();
			}
		}
		else if(currentScreen == 27)
		{
			if(frameCounter==0)
			{
				// One load step per frame, keyed on frameCounter.
				findPageSlot(5);

				musicSound = -1;
				releaseSprite(30);
				releaseSprite(29);
			}
			else if(frameCounter==1) unloadSoundGroup(false);
			else if(frameCounter==2) loadSoundGroup(1);
			else if(frameCounter==3) findSpriteSlot(0);
			else if(frameCounter==4) findSpriteSlot(16);
			else if(frameCounter==5) findSpriteSlot(27);
			else if(frameCounter==6) findSpriteSlot(24);
			else if(frameCounter==7) findSpriteSlot(26);

			else if(frameCounter==9) findSpriteSlot(2);
			else if(frameCounter==10) findSpriteSlot(4);
			else if(frameCounter==11) findSpriteSlot(6);
			else if(frameCounter==12) findSpriteSlot(8);
			else if(frameCounter==13) findSpriteSlot(10);
			else if(frameCounter==14) findSpriteSlot(12);

			else if(frameCounter==15) findSpriteSlot(14);
			else if(frameCounter==16) findSpriteSlot(25);
			else if(frameCounter==17) findSpriteSlot(21);

			else if(frameCounter==18) musicSound = 1;
			else if(frameCounter==19) currentScreen = nextScreen = targetScreen;


			loadingOverlay = 1;
		}
		else if(currentScreen == 3)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),null);

				passcodePos = 0;
				// The list must not be empty, because selectedIndex wraps modulo filledSlots.
				slotCount = filledSlots = getItemData(0).length;
				lastIndex = -1;
				selectedIndex = 0;
				screenReady = 1;
			}
			if(selectedIndex != lastIndex) renderItemImage(graphics, getItemData(0)[selectedIndex], 0, 189, 1,230,240);

			drawRow(0);

			// Typing the cheat sequence unlocks everything
			if(newKeys != 0)
			{
				if(lastKeyCode == passcode[passcodePos])
				{
					passcodePos++;
					// Eight matching keys in a row set lastUnlockedCup 2 (three cups, twelve tracks)
					// and cupsWon 3 (eight cars), and save them. A wrong key restarts the count,
					// even when it equals the first code.
					if(passcodePos==8) {lastUnlockedCup=2;cupsWon=3;saveRecords();passcodePos = 0;}
				}
				else passcodePos=0;
			}
			if(screenPhase == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=filledSlots-1;
			}
			else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%filledSlots;

			else if(newKeys==16)
			{
				// Index n leads to screen 4 + n. Index 3 with textSection 11 and index 0 with
				// firstStart set go through the help pages; index 4 goes through the exit
				// confirmation.
				nextScreen = 4+selectedIndex;
				if(selectedIndex==3) textSection = 11;
				else if(selectedIndex==0 && firstStart!=0)
				{
					findPageSlot(1);
					textSection = 7;
					nextScreen = 12;
				}
				else if(selectedIndex==4) {labels[0] = getText(25); nextScreen = 16; targetScreen = -1;}
			}

		}
		else if(currentScreen == 4)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),getText(3));

				slotCount = filledSlots = getItemData(1).length;
				lastIndex = -1;
				selectedIndex = 0;
				screenReady = 1;
				raceFlags = 0;
			}
			if(selectedIndex != lastIndex) renderItemImage(graphics, 327680 + selectedIndex, 0, 189, 1,230,240);

			drawRow(0);

			if(screenPhase == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1) + 0,1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1) + 0,1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=filledSlots-1;
			}
			else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%filledSlots;

			else if(newKeys==16) nextScreen = 8+selectedIndex;
			else if(newKeys==128) nextScreen = 3;
		}
		else if(currentScreen == 16)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(4),getText(5));
				savedFocus[currentScreen] = 0;
				singleItemY = 189;
			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 1, 1);

			if(menuResult == -1)
				nextScreen = previousScreen;
			else if(menuResult == 0)
			{
				// Coming from screen 18, flag bit 0 is cleared and resources released before
				// leaving.
				if(previousScreen == 18)
				{
					raceFlags &= ~1;
					releaseResources();
					setMessages(null, null);
				}
				// targetScreen -1 exits through screen 29. Any other value goes through screen 27,
				// which then jumps to screen targetScreen. Both set currentScreen directly, skipping the
				// leaving phase.
				if(targetScreen == -1)
				{
					nextScreen = 29;
					currentScreen = 29;
				}
				else
				{
					if(targetScreen == 3)
						playerResult = 0;
					resetInput();
					nextScreen = 27;
					currentScreen = 27;
				}
			}
		}
		else if(currentScreen == 20)
		{
			if(frameCounter == 0)
			{
				if(previousScreen==19) setMessages(getText(2),getText(3));
				else setMessages(getText(2),null);
			}

			menuResult = handleTextInput(playerName, 3);

			if((menuResult&0x80)==0)
			{
				if((drawFlags & 1) != 0) listTop = 65;
				else listTop = 6;


				if(playerResult!=-1) renderItemImage(graphics,327713, 0, 190, 1,230,240);
				else 								 renderItemImage(graphics,327719, 0, 190, 1,230,240);

				narrowItemFlag |= 1;
				int textY=itemPositions[1] + itemSizes[1] + 10;
				// Precedence gives (130 - h) >> 1. With h 20 that is 55, plus 59 gives 114. The
				// same row is used for the score line and the underline.
				if(playerResult!=-1) textY=(130 - this.itemSizes[1]>>1) + 59 - 0;

				labels[1] = editText;
				renderItemImage(graphics,27,1,textY, 1,230,240);

				itemPositions[2] = 29;
				screenReady = 1;

			}

			drawRow(0);

			drawScoreRow(raceResults[slotIndex*3+1],raceResults[slotIndex*3],resultTier,(130 - this.itemSizes[1]>>1) + 59 - 0,0,1);

			if(screenPhase == 1 && (frameCounter&2)==2)
			{
				// Blinking underline under the character being edited
				font = Font.getFont(0,0,0);
				graphics.setFont(font);

				int fontWidth = font.stringWidth(editText.toString());		// Text width
				int cursorOffset	= font.stringWidth(editText.toString().substring(0, charIndex));

				int boxHeight=this.itemSizes[3]; if(boxHeight<23) boxHeight=23;
				boxHeight += 2;

				int underlineY = (130 - this.itemSizes[1]>>1) + 59 - 0 + (boxHeight - this.itemSizes[3]>>1);

				int underlineX = cursorOffset + (itemPositions[2] - 1 + (this.itemSizes[2] - fontWidth>>1));
				graphics.setColor(-1);
				graphics.fillRect(underlineX-0+0-3, underlineY+1 + this.itemSizes[3] - 0,font.stringWidth(editText.toString().substring(charIndex,charIndex+1))+2, 2);
			}
			if(menuResult == 1)
			{
				// editText must hold at least three characters; they become the name kept in
				// playerName.
				for(int index = 0; index < 3; index++) playerName[index] = editText.charAt(index);

				// playerResult is -1 only when this entry comes from car selection at the start of a cup.
				// Otherwise it holds the result to be recorded.
				if(playerResult==-1)
				{
					// raceNumber -1 marks a cup not yet started. The standings are zeroed and
					// standingsOrder reset to 0..7 before the first race, which runs as raceNumber 0.
					if(this.raceNumber == -1)
					{
						for(int index = 0; index < 8; index++) {cupPoints[index]=0; standingsOrder[index]=index;}
					}
					this.raceNumber++;

					nextScreen = 24;
				}
				else
				{
					addRecord(playerResult);
					if((raceFlags & 3) != 0) nextScreen = 21;
					else nextScreen = 10;
				}
			}
			else if(menuResult == -1 && previousScreen == 19)
				nextScreen = 19;

		}
		else if(currentScreen == 28)
		{
			// lastUnlockedCup is held at 2, so cup selection offers at most three cups. Reaching 3
			// instead marks the final cup as won, through allCupsWon 1.
			if(lastUnlockedCup == 3) { lastUnlockedCup = 2; allCupsWon = 1;}

			saveRecords();

			labels[0] = new StringBuffer();
			if(allCupsWon==0)
			{
				labels[0].append(getText(327709)).append("@").append(getText(327712));
				textSection = 24;
				nextScreen = 23;
			}
			else nextScreen = 17;

		}
		else if(currentScreen == 29)
		{
			if(firstFrame == 1)
			{
				setMessages(null, null);

				animStart = System.currentTimeMillis();				// Start animation timing
				timedStep = 0;

				graphics.setClip(0,0,240, 299);
				setClip(0,0,240, 299);
				graphics.setColor(2427917);
				graphics.fillRect(0, 0, 240, 299);

				drawSprite(120, 149, 1900544,graphics, backGraphics);
				drawSprite(120, 4, 1835008,graphics, backGraphics);
				drawWrappedText(getText(327698),graphics,120,149,65,0,0,0,21,232,0,-1, 1, 0, 0);
			}

			if(System.currentTimeMillis() - animStart >= 2000L)
			{
				if(timedStep == 0)
				{
					frameCounter = 1;
					setMessages(null, getText(1));
					timedStep++;
				}
				if(newKeys ==128)
					owner.runState = 0;
			}

		}
		else if(currentScreen == 23)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),null);

				savedFocus[currentScreen] = -1;
				// Pages 6..8 and 13..15 advance by one on each visit, so screens 12 and 23
				// alternate through them. Pages 9 and 16 end the sequence and lead back to screen
				// 6.
				if(6<=textSection && textSection<=8 || 13<=textSection && textSection<=15)
				textSection++;
			}

			menuResult = updateMenu(graphics, getItemData(textSection), 0, 1, 1);

			if(textSection == 20 && screenPhase == 1)
				drawSprite(itemPositions[0] + this.itemSizes[0],itemPositions[1] + this.itemSizes[1],1769476,graphics, backGraphics);

			if(menuResult == 0 || (newKeys&0x10) != 0 )
			{
				if(textSection != 9 && textSection != 16)
				{
					if(6<=textSection && textSection<=8 || 13<=textSection && textSection<=15)
					{
						currentScreen = 12;
						nextScreen = 12;
					}
					else if(textSection == 20)
					{
						allCupsWon = 0;
						// Winning the highest unlocked cup, where currentCup equals lastUnlockedCup,
						// unlocks the next one.
						if(currentCup == lastUnlockedCup)
						{
							lastUnlockedCup++;
							nextScreen = 28;
						}
						else nextScreen = 3;
					}
					else if(textSection == 21)
						nextScreen = 0;
					else if(allCupsWon == 1)
						nextScreen = 17;
					else
						nextScreen = 3;
				}
				else
				{
					unloadPage(1);
					unloadPage(2);
					nextScreen = 6;

					if(textSection == 9 && firstStart == 1)
					{
						// firstStart is cleared, so this redirect to screen 4 happens once.
						firstStart = 0;
						nextScreen = 4;
						previousScreen = 3;
					}
				}
			}

		}
		else if(currentScreen == 25)
		{
			if((raceFlags & 1) != 0)
			{
				// Award points for the finished race
				int points = 10;
				// Walks raceResults in stored order, giving 10, 8, 6, 4, 2 and 1 points. After that
				// points go negative and nothing more is awarded. cupPoints is indexed by
				// raceResults[racer*3] minus playerCar, wrapped into 0..7, so index 0 is the player.
				// Example: playerCar 5 and car 2 give 2 - 5 + 8 = 5.
				for(int racer = 0; racer < 8; racer++)
				{
					int place = raceResults[racer*3] - playerCar;
					if(place < 0) place += 8;
					// An entry whose third field is nonzero gets no points. The field is cleared
					// for the next race either way.
					if(raceResults[racer*3+2] == 0 && points > 0) cupPoints[place] += points;
					raceResults[racer*3+2] = 0;
					points = points == 2 ? points - 1 : points - 2;
				}

				// Sort the standings by points
				int swapped = 1;
				// Bubble sort of standingsOrder by cupPoints, highest first. The XOR swap is valid
				// because the two indices always differ.
				while(swapped == 1)
				{
					swapped = 0;
					for(int index = 0; index < 7; index++)
					{
						if(cupPoints[standingsOrder[index]] < cupPoints[standingsOrder[index+1]])
						{
							standingsOrder[index] = standingsOrder[index] ^ standingsOrder[index+1];
							standingsOrder[index+1] = standingsOrder[index+1] ^ standingsOrder[index];
							standingsOrder[index] = standingsOrder[index] ^ standingsOrder[index+1];
							swapped = 1;
						}
					}
				}

				// On a tie for the lead the player goes first
				int playerRank = 0;
				int maxPoints = -1;
				for(int index = 0; index < 8; index++)
				{
					if(maxPoints < cupPoints[index]) maxPoints = cupPoints[index];
					if(standingsOrder[index] == 0) playerRank = index;
				}
				// The player moves up only when their points equal the maximum. The car displaced
				// from slot 0 takes the player's old place.
				if(maxPoints == cupPoints[0] && standingsOrder[0] != 0)
				{
					standingsOrder[playerRank] = standingsOrder[0];
					standingsOrder[0] = 0;
				}
			}

			int newRecord = 0;
			playerResult = 0;
			int recordIndex = trackIndex * 1;
			for(int index = 0; index < 8; index++)
			{
				if(playerCar == raceResults[index*3+0])
				{
					slotIndex = index;
					playerResult = raceResults[index*3+1];
				}
			}
			// Flag 0x20 disables records. With 0x02 or 0x04 a lower playerResult beats the stored value;
			// with 0x08 or 0x10 a higher one does. On equal values, a resultTier above the third
			// stored int wins. Each record is three ints in recordValues at trackIndex * 3.
			if((raceFlags & 0x20) == 0)
			{
				if((raceFlags & 6) != 0)
				{
					if(playerResult < recordValues[recordIndex*3]) newRecord = 1;
					else if(playerResult == recordValues[recordIndex*3] && resultTier > recordValues[recordIndex*3+2]) newRecord = 1;
				}
				else if((raceFlags & 0x18) != 0)
				{
					if(playerResult > recordValues[recordIndex*3]) newRecord = 1;
					else if(playerResult == recordValues[recordIndex*3] && resultTier > recordValues[recordIndex*3+2]) newRecord = 1;
				}
				// With flag bit 0 the record is stored at once and newRecord is cleared, so no
				// name entry follows.
				if((raceFlags & 1) != 0 && newRecord == 1)
				{
					addRecord(playerResult);
					newRecord = 0;
				}
			}

			if(newRecord == 1)
			{
				// currentScreen is set directly, skipping the leaving phase. previousScreen is
				// therefore set by hand; with 25 rather than 19, screen 20 offers no way back.
				previousScreen = 25;
				currentScreen = 20;
				nextScreen = 20;
			}
			else if((raceFlags & 1) != 0)
			{
				currentScreen = 21;
				nextScreen = 21;
			}
			else if((raceFlags & 2) != 0 && (raceFlags & 0x20) == 0)
			{
				currentScreen = 21;
				nextScreen = 21;
			}
			else
			{
				currentScreen = 9;
				nextScreen = 9;
			}
		}
		else if(currentScreen == 22)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),getText(6));
				labels[0] = new StringBuffer().append(getText(327714));
				if(this.raceNumber == -1)
				{
					for(int index = 0; index < 8; index++) {cupPoints[index]=0; standingsOrder[index]=index;}
				}
				for(int index = 0; index < 8; index++)
					labels[1+index] = new StringBuffer().append(cupPoints[standingsOrder[index]]).append(" ").append(getText(327718));
				carIconFrame = 1572873;
			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 9, 1);

			if(menuResult == -1)
			{
				labels[0] = getText(23);
				nextScreen = 16;
				targetScreen = 3;
			}
			else if((menuResult&0x80)==0)
			{
				focusIndex = -1;
				// raceNumber runs 0..3, so the cup ends after the fourth race. The player wins
				// only when standingsOrder[0] is 0. cupsWon only ever rises.
				if(this.raceNumber == 3)
				{
					if(standingsOrder[0] == 0)
					{
						if(cupsWon < (byte)(currentCup+1)) cupsWon = (byte)(currentCup+1);
						textSection = 20;
						nextScreen = 23;
					}
					else
					{
						textSection = 19;
						nextScreen = 23;
					}
				}
				else
				{
					this.raceNumber++;
					nextScreen = 24;
				}
			}
		}
		else if(currentScreen == 21)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),null);
				if((drawFlags & 1) != 0) listTop = 65;
				else listTop = 4;
				renderItemImage(graphics,327724, 0, listTop+6, 1,230,240);
				screenReady = 1;
				scrollOffset = 0;
			}

			if(screenPhase == 1)
			{
				drawRow(0);
				int rowY = itemPositions[1] + itemSizes[1] + 10 + 0;
				for(int racer = 0; racer < 3; racer++)
				{
					int highlight = 0;
					// nextInt() % 3 lies in -2..2, so Math.abs gives frame 2, 3 or 4 for the other
					// racers. It is picked anew every frame.
					int faceFrame = 2 + Math.abs(miscRandom.nextInt() % 3);
					if(raceResults[racer*3] == playerCar)
					{
						highlight++;
						faceFrame = resultTier;
					}
					drawScoreRow(raceResults[racer*3+1], raceResults[racer*3], faceFrame, rowY + scrollOffset, highlight, -1);
					rowY += 33;
				}

				if(rowY + scrollOffset > 299)
				{
					drawSprite(235,284,1638408,graphics, backGraphics);
					// Content reaching below y 299 scrolls up 2 px per frame while inputFlags is
					// 8. It scrolls back with 4 until scrollOffset, always even, returns to exactly 0.
					if(inputFlags == 8) scrollOffset-=2;
				}

				if(scrollOffset<0)
				{
					drawSprite(235,itemPositions[1] + this.itemSizes[1] + 10  - 0,1638407,graphics, backGraphics);
					if(inputFlags == 4) scrollOffset+=2;
				}
			}

			if(newKeys == 16)
			{
				if((raceFlags & 1) != 0) nextScreen = 22;
				else nextScreen = 9;
			}
		}
		else if(currentScreen == 17)
		{
			allCupsWon = 0;
			if(firstFrame == 1)
			{
				animStart = System.currentTimeMillis();				// Start animation timing
				timedStep = 0;
				setMessages(getText(2),null);

				graphics.setClip(0,0,240, 299);
				setClip(0,0,240, 299);
				graphics.setColor(2427917);
				graphics.fillRect(0, 0, 240, 299);

				drawSprite(120, 149, 2031616,graphics, backGraphics);
			}

			if(System.currentTimeMillis() - animStart >= 2000L && timedStep == 0)
			{
				drawWrappedText(getText(327699),graphics,120,74,65,0,0,0,21,232,0,-1, 1, 0, 0);
				timedStep++;
			}

			if((newKeys&0x10) != 0) nextScreen = 3;
		}
		else if(currentScreen == 18)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),getText(3));

				targetScreen = 0;
				slotCount = filledSlots = getItemData(21).length;
				if((raceFlags & 1) == 0)
					slotCount = filledSlots = getItemData(22).length;
				lastIndex = -1;
				selectedIndex = 0;
				screenReady = 1;
				musicSound = -1;
			}

			if(selectedIndex != lastIndex)
			{
				// Flag bit 0 selects list 21, otherwise list 22. targetScreen holds the list number
				// until confirm, then it is cleared.
				targetScreen = 21;
				if((raceFlags & 1) == 0)
					targetScreen = 22;

				renderItemImage(graphics, getItemData(targetScreen)[selectedIndex], 0, 189, 1,230,240);
			}

			drawRow(0);

			if(screenPhase == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1) + 0,1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1) + 0,1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=filledSlots-1;
			}
			else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%filledSlots;

			else if(newKeys==16)
			{
				menuResult=getItemData(targetScreen)[selectedIndex];
				targetScreen = 0;
				// Item values: 12 resumes, 16 goes to screen 14, 13 restarts the view, 17 goes to
				// screen 15, 14 and 1 ask for confirmation.
				if(menuResult== 12)
				{
					nextScreen = 0;
					musicSound = 2;
				}
				else if(menuResult== 16)
				{
					nextScreen = 14;
				}
				else if(menuResult== 13)
				{
					loadStep = 0;
					racePhase = 0;
					resetView(trackIndex, playerCar, trackTheme);

					nextScreen = 0;
				}
				else if(menuResult== 17)
				{
					nextScreen = 15;
				}
				else if(menuResult== 14)
				{
					if((raceFlags & 1) != 0) labels[0] = getText(23);
					else labels[0] = getText(24);

					nextScreen = 16; targetScreen = 3;
				}
				else if(menuResult== 1)
				{
					labels[0] = getText(25);
					nextScreen = 16;
					targetScreen = -1;
				}
			}
			else if(newKeys==128)
			{
				nextScreen = 0;
				musicSound = 2;
			}
		}
		else if(currentScreen == 5)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),getText(3));

				slotCount = filledSlots = getItemData(3).length;
				lastIndex = -1;
				selectedIndex = 0;
				screenReady = 1;
			}
			if(selectedIndex != lastIndex) renderItemImage(graphics, 15 + selectedIndex, 0, 189, 1,230,240);

			drawRow(0);

			if(screenPhase == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=filledSlots-1;
			}
			else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%filledSlots;

			else if(newKeys==16) nextScreen = 13+selectedIndex;
			else if(newKeys==128) nextScreen = 3;
		}
		else if(currentScreen == 6)
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),getText(3));

				slotCount = filledSlots = getItemData(2).length;
				lastIndex = -1;
				selectedIndex = 0;
				screenReady = 1;
			}
			if(selectedIndex != lastIndex) renderItemImage(graphics, 327684 + selectedIndex, 0, 189, 1,230,240);

			drawRow(0);

			if(screenPhase == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemSizes[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = selectedIndex;

			if((newKeys&1) != 0)
			{
				selectedIndex--;
				if(selectedIndex<0) selectedIndex=filledSlots-1;
			}
			else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%filledSlots;

			else if(newKeys==16)
			{
				textSection = 6;
				if(327684 + selectedIndex == 327685) textSection = 10;
				else if(327684 + selectedIndex == 327686) textSection = 13;
				else firstStart = 0;

				if(textSection == 6) findPageSlot(1);
				else findPageSlot(2);

				previousScreen = currentScreen;
				nextScreen = 12;
			}
			else if(newKeys==128) nextScreen = 3;
		}

		if(currentScreen != 12 && currentScreen != 7)
		{
			if(currentScreen == 8)
			{
				if(firstFrame == 1)
				{
					setMessages(getText(2),getText(3));
					lastIndex = -1;
					selectedIndex = 0;
					raceFlags |= 1;
					if((drawFlags & 1) != 0) listTop = 65;
					else listTop = 6;

					labels[0] = new StringBuffer().append(getText(327715 + selectedIndex));
					selectorHeight = renderItemImage(graphics, 26, 0, 225, 1,230,240);
					// Centres an item of height selectorHeight between y 74 + listTop + 2 and 299.
					// For example, listTop 6 and height 40 give (217 >> 1) + 82 - 20 = 170.
					singleItemY = (299 - (74 + listTop + 2) >> 1) + 74 + listTop + 2 - (selectorHeight >> 1);
					slotCount = 3;
					filledSlots = lastUnlockedCup + 1;
					screenReady = 1;
				}

				if(selectedIndex != lastIndex)
				{
					labels[0] = new StringBuffer().append(getText(327715 + selectedIndex));
					renderItemImage(graphics, 26, 0, (299 - (74 + listTop + 2) >> 1) + 74 + listTop + 2 - (selectorHeight >> 1), 1,230,240);
					lastIndex = selectedIndex;
				}

				drawRow(0);

				int rowY = drawPositions[1] >> 1;
				int centerX = drawPositions[0] + (itemSizes[0] >> 1);
				if(screenPhase == 1 && filledSlots > 1)
				{
					int arrowFrame = 1572864;
					drawSprite(18 + (frameCounter>>2&1) * 2, rowY, arrowFrame + 1,graphics, backGraphics);
					drawSprite(222 - (frameCounter>>2&1) * 2, rowY, arrowFrame,graphics, backGraphics);
				}
				rowY -= 37;
				drawSprite(centerX - 30, rowY, 1769472 + selectedIndex % 4,graphics, backGraphics);
				// A marker is shown for cups already won, where selectedIndex < cupsWon.
				if(selectedIndex + 1 <= cupsWon)
					drawSprite(centerX + 30 - 7, rowY + 74 - 9, 1769476,graphics, backGraphics);

				lastIndex = selectedIndex;

				if((newKeys&1) != 0)
				{
					selectedIndex--;
					if(selectedIndex<0) selectedIndex=filledSlots-1;
				}
				else if((newKeys&2) != 0) selectedIndex=(selectedIndex+1)%filledSlots;

				if(newKeys==128)
					nextScreen = 4;
				else if(newKeys==16)
				{
					currentCup = selectedIndex;
					// raceNumber -1 makes screen 20 reset the standings before the first race.
					this.raceNumber = -1;
					nextScreen = 19;
				}
			}
			else if(currentScreen == 9)
			{
				if(firstFrame == 1)
				{
					setMessages(getText(2),getText(3));
					lastIndex = -1;
					selectedIndex = savedFocus[currentScreen];
					raceFlags = 0;
					if((drawFlags & 1) != 0) listTop = 65;
					else listTop = 6;

					slotCount = 12;
					filledSlots = 4 * (lastUnlockedCup + 1);
					screenReady = 1;
				}

				// Tracks are numbered cup * 4 + track. For example, selectedIndex 6 is cup 1, track 2,
				// shown as 3.
				int track = selectedIndex % 4;
				if(firstFrame == 1)
				{
					labels[0] = new StringBuffer().append(getText(327715 + trackTheme)).append(" ").append(track + 1);
					selectorHeight = renderItemImage(graphics, 26, 0, (299 - (74 + listTop + 2) >> 1) + 74 + listTop + 2 - (selectorHeight >> 1), 1,230,240);
				}

				if(selectedIndex != lastIndex)
				{
					trackTheme = selectedIndex / 4;
					buildTitle(selectedIndex);
					renderItemImage(graphics, 26, 0, (299 - (74 + listTop + 2) >> 1) + 74 + listTop + 2 - (selectorHeight >> 1), 1,230,240);
					lastIndex = selectedIndex;
				}

				drawRow(0);

				int centerX = drawPositions[0] + (itemSizes[0] >> 1);
				int rowY = drawPositions[1] >> 1;
				if(screenPhase == 1)
				{
					int arrowFrame = 1572864;
					drawSprite(18 + (frameCounter>>2&1) * 2, rowY, arrowFrame + 1,graphics, backGraphics);
					drawSprite(222 - (frameCounter>>2&1) * 2, rowY, arrowFrame,graphics, backGraphics);
				}
				rowY -= 37;
				drawSprite(centerX - 30, rowY, 1769472 + trackTheme % 4,graphics, backGraphics);

				if(screenPhase == 1)
				{
					// Only an exact newKeys of 1 or 2 moves the choice. The range grows with
					// lastUnlockedCup: 2 gives 12 tracks.
					int trackCount = 4 * (lastUnlockedCup + 1);
					if(newKeys==1)
					{
						selectedIndex--;
						if(selectedIndex<0) selectedIndex=trackCount-1;
					}
					else if(newKeys==2) selectedIndex=(selectedIndex+1)%trackCount;
				}

				if(newKeys==128)
					nextScreen = 4;
				else if(newKeys==16)
				{
					savedFocus[currentScreen] = selectedIndex;
					trackIndex = selectedIndex;
					raceFlags |= trackModes[selectedIndex];
					nextScreen = 19;
				}
			}
			else if(currentScreen == 24)
			{
				if(firstFrame == 1)
				{
					setMessages(getText(2),null);
					trackTheme = currentCup;
					// The race index is cup * 4 + race number. For example, currentCup 2 with
					// raceNumber 3 gives 11.
					trackIndex = currentCup * 4 + this.raceNumber;
					// Bits 0x02 to 0x10 are cleared and reloaded from the race's trackModes entry.
					// Bit 0, set on entering through screen 8, is kept.
					raceFlags &= ~0x1e;
					raceFlags |= trackModes[trackIndex];
					buildTitle(trackIndex);
					if(trackIndex == 10 || trackIndex == 11)
					{
						// Reverse the starting order of the opponents
						int last = 7;
						// This swaps (1,7), (2,6) and (3,5), then stops at first == last == 4. The
						// test works only because the range 1..7 has an odd length; an even one
						// would step past the meeting point. Slot 0, the player's car, stays put.
						for(int first = 1; first != last; first++, last--)
						{
							int swap = startOrder[first];
							startOrder[first] = startOrder[last];
							startOrder[last] = swap;
						}
					}
					singleItemY = 189;
				}

				menuResult = updateMenu(graphics, getItemData(24), 0, 1, 1);

				if(screenPhase == 1)
				{
					int iconY = drawPositions[1] >> 1;
					iconY -= 37;
					drawSprite(90, iconY, 1769472 + trackTheme,graphics, backGraphics);
				}

				if((menuResult&0x80)==0)
				{
					loadStep = 0;
					racePhase = 0;
					setMessages(null, null);
					nextScreen = 30;
				}
			}
			else if(currentScreen == 30)
			{
				graphics.setClip(0,0,240, 320);
				setClip(0,0,240, 320);
				// Adds one dot per frame, wrapping after three.
				labels[0] = dots[frameCounter % dots.length];
				drawWrappedText(getText(22),graphics,120,274,65,0,0,0,21,232,0,15656940, 1, 0, 0);
				// The race starts after five frames.
				if(frameCounter > 4)
					nextScreen = 0;
			}
			else if(currentScreen == 19)
			{
				// By precedence this is (cupsWon + 1) << 1: 2 cars with cupsWon 0, 8 with
				// cupsWon 3.
				int carCount = cupsWon + 1 << 1;
				if(firstFrame == 1)
				{
					setMessages(getText(2),getText(3));
					playerCar = -1;
					slotIndex = 0;
					screenReady = 1;
					if((drawFlags & 1) != 0) listTop = 65;
					else listTop = 6;

					selectorHeight = renderItemImage(graphics, 26, 0, 225, 1,230,240);
					slotCount = 8;
					filledSlots = carCount;
				}

				int changed = 0;
				// playerCar follows slotIndex one frame late. changed is therefore set on the frame
				// after a move, and the name label is redrawn then. playerCar -1 on entry forces the
				// first draw.
				if(playerCar != slotIndex)
				{
					playerCar = slotIndex;
					changed = 1;
				}

				if(screenPhase == 1 && newKeys == 16)
				{
					if((raceFlags & 1) != 0)
					{
						playerResult = -1;
						nextScreen = 20;
						raceResults[slotIndex*3] = playerCar;
					}
					else
					{
						setMessages(null, null);
						loadStep = 0;
						racePhase = 0;
						nextScreen = 30;
					}
				}

				if(changed == 1)
				{
					labels[0] = new StringBuffer().append(getText(327701 + slotIndex));
					renderItemImage(graphics, 26, 0, 257, 1,230,240);
				}

				drawRow(0);

				if(screenPhase != 2)
				{
					int carFrame = slotIndex * 131072;
					int maxWidth = 0;
					for(int index = 0; index < 8; index++)
					{
						// Takes the widest of the eight car sprites, which are 131072 ids apart,
						// so the panel does not shift when the car changes.
						if(maxWidth < getFrameWidth(3 + index * 131072)) maxWidth = getFrameWidth(3 + index * 131072);
					}
					drawSprite(120 - (maxWidth >> 1) - 9 - 12, 110, 1572881,graphics, backGraphics);
					drawSprite(120 - (maxWidth >> 1) - 9 - 12, 110, 1572883,graphics, backGraphics);
					drawSprite(120 - (maxWidth >> 1) - 9 - 12, 110, 1572873 + slotIndex,graphics, backGraphics);
					drawSprite(120 - (maxWidth >> 1) - 9 - 12 + 38 - 5, 119, 1572899,graphics, backGraphics);
					// One bar segment every 8 px, 3 to 8 of them per car.
					for(int index = 0; index < carBars[slotIndex]; index++)
						drawSprite(120 - (maxWidth >> 1) - 9 - 12 + 38 - 5 + index * 8, 119, 1638401,graphics, backGraphics);

					drawSprite(120, 149 + getAnchorY(3 + carFrame) - (getFrameHeight(3 + carFrame) >> 1) + 10, 3 + carFrame,graphics, backGraphics);

					if(screenPhase == 1)
					{
						drawSprite(18 - (frameCounter>>2&1) * 2, 149, 1572865,graphics, backGraphics);
						drawSprite(222 + (frameCounter>>2&1) * 2, 149, 1572864,graphics, backGraphics);
					}
				}

				if(newKeys==1)
				{
					slotIndex--;
					if(slotIndex<0) slotIndex=carCount-1;
				}
				else if(newKeys==2)
				{
					slotIndex++;
					if(slotIndex==carCount) slotIndex=0;
				}
				selectedIndex = slotIndex;

				if(newKeys==128)
				{
					if((raceFlags & 1) == 0) nextScreen = 9;
					else nextScreen = 8;
				}
			}
			else if(currentScreen == 10)
			{
				if(firstFrame == 1)
				{
					if(previousScreen==4) setMessages(null,getText(3));
					else setMessages(getText(2),null);
					lastIndex = -1;
					selectedIndex = 0;
					screenReady = 0;
					drawnCount = 0;
					scrollOffset = 0;
					playerResult = 0;
					animStart = System.currentTimeMillis();
					selectedIndex = trackIndex;
					labels[0] = new StringBuffer().append(getText(327715+selectedIndex/3));
					renderItemImage(graphics, 26 + drawnCount,drawnCount,268 + scrollOffset, 1,230,240);
					slotCount = 12;
					filledSlots = 4 * (lastUnlockedCup + 1);
				}

				if(selectedIndex != lastIndex)
				{
					raceFlags = 0;
					raceFlags |= trackModes[selectedIndex];

					trackTheme = selectedIndex / 4;
					// A page is drawn over two frames: drawnCount 0 draws the title, and 1 draws
					// the three characters from recordNames[selectedIndex]. lastIndex is updated only
					// after both, so this block runs twice per page change.
					if(drawnCount==0)
					{
						// The old images are dropped and a collection requested before buildTitle
						// runs.
						for(int index=0;index<15;index++) itemImages[index]=null;

						System.gc();
						buildTitle(selectedIndex);

						if((drawFlags & 1) != 0) listTop = 65;
						else listTop = 16;

					}
					else
					{
						int recordIndex = selectedIndex * 1;
						labels [drawnCount] = new StringBuffer().append(recordNames[recordIndex+drawnCount-1][0]).append(recordNames[recordIndex+drawnCount-1][1]).append(recordNames[recordIndex+drawnCount-1][2]);
					}

					narrowItemFlag |= 1;

					renderItemImage(graphics,26 + drawnCount,drawnCount,247 + scrollOffset, 1,230,240);
					drawnCount++;


					if(drawnCount==2)
					{
						lastIndex = selectedIndex;
						screenReady = 1;
					}
				}

				int listBottom = 0;
				if(screenReady == 1)
				{
					listBottom = listTop+10;

					int recordOffset = selectedIndex * 3;
					drawScoreRow(recordValues[recordOffset],recordValues[recordOffset+1],recordValues[recordOffset+2],listTop+10 - 1 + scrollOffset+1,0,1);

					drawRow(0);

				}
				if(screenPhase == 1)
				{
					if(previousScreen==4 && System.currentTimeMillis() - animStart>=750L && screenReady == 1)
					{
						drawSprite(9 + (frameCounter>>2&1), 150, 1572865,graphics, backGraphics);
						drawSprite(231  - (frameCounter>>2&1), 150, 1572864,graphics, backGraphics);
					}

					int trackCount = 4 * (lastUnlockedCup + 1);
					if(previousScreen==4 && System.currentTimeMillis() - animStart>=750L)				//As long as the animation is finished, you can change the page
					{
						if(newKeys==1)
						{
							screenReady = 0;
							drawnCount = 0;
							animStart = System.currentTimeMillis();
							selectedIndex--;
							if(selectedIndex<0) selectedIndex=trackCount-1;
						}
						else if(newKeys==2)
						{
							screenReady = 0;
							drawnCount = 0;
							animStart = System.currentTimeMillis();
							selectedIndex=(selectedIndex+1)%trackCount;
						}
					}

					if(listBottom + scrollOffset > 299)
					{
						drawSprite(235,284,1638408,graphics, backGraphics);
						if(inputFlags == 8) scrollOffset-=2;
					}

					if(scrollOffset<0)
					{
						drawSprite(235,itemPositions[1] + this.itemSizes[1] + 10,1638407,graphics, backGraphics);
						if(inputFlags == 4) scrollOffset+=2;
					}
				}

				if(previousScreen==4)
				{
					if(newKeys==128)
						nextScreen = 4;
				}
				else if(newKeys==16)
				{
					nextScreen = 9;
				}
			}
			else if(currentScreen == 11)
			{
				if(firstFrame == 1)
				{
					setMessages(null,getText(3));
					labels[0] = new StringBuffer().append(getText(327683));
					singleItemY = 189;
				}

				menuResult = updateMenu(graphics, getItemData(24), 0, 1, 1);

				drawSprite(84, 117, 1572899,graphics, backGraphics);
				int totalTime = 0;
				for(int index = 0; index < 12; index++)
				{
					if(index % 2 == 1) totalTime += recordValues[index*3];
				}
				// Sums the first field of records 1, 3, ... 11 and caps the total at 48600.
				if(totalTime > 48600) totalTime = 48600;
				drawTime(totalTime, 152, 119);

				if(newKeys==128)
					nextScreen = 4;
			}
		}
		else
		{
			if(firstFrame == 1)
			{
				setMessages(getText(2),null);
				savedFocus[currentScreen] = -1;
				singleItemY = -1;
				if(currentScreen == 7)
					findPageSlot(3);
			}

			// textSection 11 is the version page; 0x10 unloads page 3 and returns to screen 3.
			if(textSection == 11)
			{
				labels[0] = new StringBuffer().append("MACH");
				labels[1] = new StringBuffer().append("0.4.3");
			}

			menuResult = updateMenu(graphics, getItemData(textSection), 0, 1, 1);

			if(textSection == 11 && (newKeys&0x10) != 0)
			{
				unloadPage(3);
				nextScreen = 3;
			}
			else if(menuResult == 1)
			{
				nextScreen = 23;
				// Page 10 returns to the screen it came from instead of going to screen 23.
				if(textSection == 10)
					nextScreen = previousScreen;
			}
		}

		if((drawFlags & 1) != 0)
		{
			graphics.setClip(0,0,240, 299);
			setClip(0,0,240, 299);

			if((drawFlags & 4) != 0 && (drawFlags & 4) == 0)
			{
				drawSprite(120,120,1835008,graphics, backGraphics);
			}
			else
			{
				drawSprite(120,4,1835008,graphics, backGraphics);
			}
		}

		// The leaving phase ends here. previousScreen records the screen being left, which is what
		// "nextScreen = previousScreen" back actions return to. Branches that assign currentScreen
		// directly never pass through this block, so they leave previousScreen as it was.
		if(screenPhase == 2 && frameCounter == 1)			// The next screen takes over
		{
			scrollOffset = 0;
			screenReady = 0;
			previousScreen = currentScreen;
			currentScreen = nextScreen;

			frameCounter = 0;
			screenPhase = 0;

			drawnCount = 0;
		}

		frameCounter++;

		if(currentScreen == 0)
		{
			drawFlags = 1024;
			graphics.setClip(0,0,240, 320);
			setClip(0,0,240, 320);
			clearImages();
			unloadPage(5);



			// Coming back from screen 18 resumes the race, so the grid and view are not rebuilt.
			if(previousScreen != 18)
			{
				setMessages(null, null);
				findPageSlot(4);

				hasPendingText=0;
				graphics.setColor(2427917);
				graphics.fillRect(0, 0, 240, 320);
				labels[0] = dots[frameCounter % dots.length];
				drawWrappedText(getText(22),graphics,120,274,65,0,0,0,21,232,0,15656940, 1, 0, 0);

				releaseSprite(25);
				releaseSprite(27);
				releaseSprite(26);
				releaseSprite(28);

				if((raceFlags & 1) == 0 || this.raceNumber == 0)			// Random starting order of the opponents
				{
					startOrder[0]=playerCar;
					raceCars[0]=playerCar;
					// Rejection sampling: each slot draws ids 0..7 until it differs from every
					// earlier slot. Eight slots take all eight ids, so the loop ends, though the
					// last slot may need many draws. Only the first four go into raceCars.
					for(int slot = 1; slot < 8; slot++)
					{
						startOrder[slot] = -1;
						while(startOrder[slot] == -1)
						{
							startOrder[slot] = Math.abs(miscRandom.nextInt())%8;
							for(int other = 0; other < slot && startOrder[slot] != -1; other++)
								if(startOrder[slot] == startOrder[other]) startOrder[slot] = -1;
						}
						if(slot<4) raceCars[slot] = startOrder[slot];
					}

					// Unload the sprites of cars that are not in the race
					int car = 0;
					int used = 0;
					while(car < 8)
					{
						for(int index = 0; index < 4 && used != -1; index++)
							if(raceCars[index] == car)	used = -1;
						// Car sprites sit at slot car * 2, that is 0, 2, ... 14. These are the
						// slots loaded on frames 3 and 9..15 of screen 27.
						if(used != -1) releaseSprite(0 + (car<<1));
						car++;
						used = 0;
					}
				}
			}

			if(previousScreen != 18) resetView(trackIndex, playerCar, trackTheme);
		}
		else
		{
			// Any change of nextScreen starts the leaving phase with screenPhase 2 and frameCounter
			// 0. The screenPhase test stops frameCounter from being reset on every later frame. The
			// switch above then happens on the next frame, or on this one's successor at once if a
			// key arrives.
			if(nextScreen != currentScreen)
			{
				if(screenPhase != 2) {screenPhase = 2; frameCounter = 0;}
			}
			else if(focusIndex != lastFocusIndex) lastFocusIndex = focusIndex;
		}

	}

	public int sine(int angle) {
		// Only the low 8 bits pick the table entry; a stored byte of 10 gives 6550.
		int payload = waveTable[angle & 0xff];

		if (angle > 256) {
			payload = -payload;
		}
		return payload * 655;
	}

	public void initCars(int carId) {
		// Per-car tables
		boostLevels = new int[8];
		shotAccuracy = new int[8];
		maxHealth = new int[8];
		steerSteps = new int[2];
		speedTable = new int[48];

		InputStream fis = openResource("D2");
		// The same resource is read twice at fixed byte offsets: 74 ints from 11995, then 256 wave
		// bytes from 12291 into waveTable, which must already hold at least 256.
		skipBytes(fis, 11995);
		readInts(fis, boostLevels, 0, 8);
		readInts(fis, shotAccuracy, 0, 8);
		readInts(fis, maxHealth, 0, 8);
		readInts(fis, steerSteps, 0, 2);
		readInts(fis, speedTable, 0, 48);
		closeStream(fis);

		// Car records
		carData = new int[432];

		// Init wave table
		InputStream waveStream = openResource("D2");
		skipBytes(waveStream, 12291);
		readBytes(waveStream, waveTable, 0, 256);
		closeStream(waveStream);

		int laneX = 0;
		int position = (cameraTrackPos + 768) % trackLength;

		// Init Counters and Timers
		bonusScore = 0;
		targetHits = 0;
		raceFlags &= ~0x20;
		// Each record is 27 ints, and 16 records fill the 432 ints; fields 4, 5 and 20
		// start at -1 and field 18 at 32768.
		for (int car = 0, offset = 0; car < 16; car++, offset += 27) {
			carData[offset + 0] = 0;
			carData[offset + 1] = 0;
			carData[offset + 2] = 0;

			carData[offset + 3] = 0;
			carData[offset + 6] = 0;
			carData[offset + 7] = 0;
			carData[offset + 8] = 0;
			carData[offset + 9] = 0;
			carData[offset + 10] = 0;
			carData[offset + 11] = 0;
			carData[offset + 12] = 0;
			carData[offset + 13] = 0;
			carData[offset + 14] = 0;

			carData[offset + 16] = 0;
			carData[offset + 15] = 0;
			carData[offset + 17] = 0;
			carData[offset + 19] = 0;

			carData[offset + 21] = 0;
			carData[offset + 20] = -1;

			carData[offset + 18] = 32768;
			carData[offset + 4] = -1;
			carData[offset + 5] = -1;
		}

		// Set up the eight cars; laneX wraps around once it passes roadHalfWidth / 2
		int drawnCar = carId;
		for (int car = 0, offset = 0; car < 8; car++, offset += 27) {
			carData[offset + 21] = 7 - car;
			carData[offset + 0] = carId;
			carData[offset + 1] = drawnCar;
			carData[offset + 2] = laneX << 8;
			carData[offset + 3] = 10240;
			carData[offset + 9] = car == 0 ? 608 : 0;

			carData[offset + 5] = position;
			carData[offset + 4] = (carData[offset + 5] + 131072) % 131072;
			// carId must be 0..7 here; later values come from startOrder, which needs at least 8
			// entries, and raceCars needs at least 4.
			carData[offset + 22] = boostLevels[carId];
			carData[offset + 23] = shotAccuracy[carId];
			carData[offset + 24] = maxHealth[carId];

			// Parsed as (5 * roadHalfWidth) >> 3. Once laneX passes roadHalfWidth / 2 it restarts at
			// -7/16 of it and position is pinned for later cars; with roadHalfWidth 1024 laneX goes
			// 0, 640, then -448.
			laneX += 5 * roadHalfWidth >> 3;
			if (laneX > roadHalfWidth >> 1) {
				laneX = -7 * (roadHalfWidth >> 4);
				position = Integer.MAX_VALUE;
			}

			carId = startOrder[(car + 1) % 8];
			drawnCar = raceCars[(car + 1) % 4];
		}

		int second = 1;
		// Overrides the position the loop above gave car 1.
		carData[second * 27 + 5] = (cameraTrackPos + 18432) % trackLength;
		carData[second * 27 + 4] = ((cameraTrackPos + 18432) % trackLength + 131072) % 131072;

		projectSegment(carData[2], carData[3],
				(carData[4] + 131072) % 131072, false);

		// Initialize particles
		for (int i = 0; i < 6; i++) {
			initParticle(i, projX, projY, debrisParticles);
		}
		for (int i = 0; i < 6; i++) {
			initParticle(i, 0, 0, speedLines);
		}
		for (int i = 0; i < 20; i++) {
			initParticle(i, 0, 0, boostStreaks);
		}

		// Grid line positions
		for (int i = 0; i < 4; i++) {
			// Four markers a quarter of 24576 apart: field 5 plus 6144, 12288, 18432 and 24576.
			gridLinePos[0 + 1 * i] = carData[5] + (i + 1) * 24576 / 4;
		}

		// Load
		for (int i = 0; i < 108; i += 27) {
			findSpriteSlot(1 + (carData[i + 1] << 1));
		}
	}

	public void applyProjectileHit(int car) {
		int offset = car * 27;
		// Does nothing while field 11 is nonzero; car must be 0..15.
		if (carData[offset + 11] == 0) {
			if (car == 0) {
				carData[18] |= 0x180;
				carData[18] &= ~0x10;
			}
			carData[offset + 26] = 10;

			if (car == 0) {
				carData[offset + 24] -= 10;
			} else {
				carData[offset + 24] = 0;
			}

			carData[offset + 18] &= ~0x4400;
			carData[offset + 9] = 614;
			carData[offset + 18] &= ~0x4400;
			carData[offset + 18] |= 0x40;
		}
	}

    public void updateCar(int car) {
        // each car occupies 27 ints in carData
        int base = car * 27;
        // This keeps the angle in 0 to 131071 for any slot value down to -131584. For example,
        // 131000 gives (131000 + 512 + 131072) % 131072 = 440.
        int angle = (this.carData[base + 4] + 512 + 131072) % 131072;
        int aiRow = car == 0 ? currentSection : car - 1;
        int active = 0;
        if ((this.carData[base + 18] & 0x8000) != 0) {
            active = 1;
        }
        if (car != 0) {
            // Index 18 without base is the player's flag word. Its 0x800 bit is cleared by every
            // rival's update, and by the player's own update only in mode 0x10, where the check
            // below may set it again.
            this.carData[18] &= ~0x800;
        } else if ((raceFlags & 0x10) != 0) {
            this.carData[18] &= ~0x800;
        }
        // Bit 8 marks contact in this call and bit 1 marks ground contact; both are recomputed
        // each call.
        this.carData[base + 18] &= ~9;
        this.carData[base + 12]++;
        if (active != 0) {
            // Above speed 5120 the front edge drops 2688 units, from +1536 to -1152 relative to
            // the car.
            int aheadPos = (this.carData[base + 5] + 1536) % trackLength;
            if (this.carData[base + 8] > 5120) {
                aheadPos -= 2688;
            }
            int behindPos = (this.carData[base + 5] - 768 + trackLength) % trackLength;
            for (int obj = 0; obj < visibleStubCount; obj++) {
                // Object descriptor in stubData[i + 1]: bits 24 to 31 hold a signed x (kept by
                // the arithmetic >> 24), bits 16 to 23 the type, and bits 8 to 15 an unsigned y.
                // stubData[i] is the track position.
                int objType = (stubData[visibleStubs[obj] + 1] & 0xff0000) >> 16;
                if ((raceFlags & 0x10) != 0) {
                    // The projected point is read back from projX/projY, so the first
                    // projection is copied to locals before the second call replaces it.
                    projectSegment(this.carData[2], this.carData[3], angle, false);
                    int playerX = projX;
                    int playerY = this.projY;
                    projectSegment(stubData[visibleStubs[obj] + 1] >> 24 << 8, (stubData[visibleStubs[obj] + 1] >> 8 & 0xff) << 8, angle, true);
                    if (objType == 102 && playerX - 45 < projX + 12 && playerX + 45 > projX - 12 && playerY - 45 < this.projY + 6
                            && playerY + 45 > this.projY - 6) {
                        int gap = this.carData[5] % trackLength - stubData[visibleStubs[obj]] % trackLength;
                        if (gap < 0 && Math.abs(gap) < 16384) {
                            this.carData[18] |= 0x800;
                            this.carData[25] = visibleStubs[obj];
                        }
                    }
                }
                int objFront = (stubData[visibleStubs[obj]] + 1024) % trackLength;
                int objBack = (stubData[visibleStubs[obj]] - 1792 + trackLength) % trackLength;
                // The track is circular, so the car window [behindPos, aheadPos] and the object
                // window [objBack, objFront] may each wrap past the track end, which shows as back
                // > front. The four clauses are the overlap tests for the wrap combinations.
                if (objBack < objFront && behindPos < aheadPos && aheadPos > objBack && behindPos < objFront
                        || objBack > objFront && behindPos < aheadPos && aheadPos > objBack && behindPos > objFront
                        || objBack > objFront && behindPos > aheadPos && aheadPos < objBack && behindPos > objFront
                        || objBack < objFront && behindPos > aheadPos && aheadPos > objBack && behindPos > objFront) {
                    projectSegment(this.carData[base + 2], this.carData[base + 3], angle, false);
                    int carX = projX;
                    int carY = this.projY;
                    int objX = stubData[visibleStubs[obj] + 1] >> 24 << 8;
                    projectSegment(objX, (stubData[visibleStubs[obj] + 1] >> 8 & 0xff) << 8, angle, true);
                    // depth is clamped to 0 to 43, so size is 1 to 44 and offsetX is 1.5 * size,
                    // with the sign of objX. projScale 0 gives depth 43 and offset 1; projScale
                    // 55188 gives depth 0 and offset 66.
                    int depth = (55188 - projScale) / 1041;
                    if (depth < 0) {
                        depth = 0;
                    } else if (depth >= 44) {
                        depth = 43;
                    }
                    int size = 44 - depth;
                    int offsetX = size + (size >> 1);
                    if (objX < 0) {
                        offsetX = -offsetX;
                    } else if (objX == 0) {
                        offsetX = 0;
                    }
                    if (carX - 45 < projX + offsetX + 22 && carX + 45 > projX + offsetX - 22 && carY - 45 < this.projY + 22
                            && carY + 45 > this.projY - 22) {
                        this.carData[base + 18] |= 8;
                        // Slot 20 holds the last object handled, so holding contact with the same
                        // object does not repeat its effect. It is set to -1 once a call passes
                        // with no contact.
                        if (this.carData[base + 20] != visibleStubs[obj]) {
                            if (objType != 104 && objType != 106 && objType != 105) {
                                if (objType == 103) {
                                    if (this.carData[base + 3] > 0 && (this.carData[base + 18] & 0x40) == 0) {
                                        if (car == 0 || car != 0 && (this.carData[base + 18] & 4) == 0
                                                && aiTable[(car - 1) * 7 + 0] == 2 && (this.carData[base + 18] & 0x4000) == 0) {
                                            this.carData[base + 18] |= 0x4000;
                                            this.carData[base + 10] = 15;
                                        }
                                        if ((this.carData[18] & 0x20000) == 0 && car == 0) {
                                            if ((raceFlags & 8) == 0) {
                                                this.bonusScore++;
                                            }
                                            // visibleStubs entries index pairs in stubData, so
                                            // >> 1 gives the pair number whose stubHit flag is set.
                                            stubHit[visibleStubs[obj] >> 1] = 1;
                                        }
                                    }
                                    this.carData[base + 20] = visibleStubs[obj];
                                    // Only one object is handled per call; the first one in
                                    // contact ends the loop.
                                    break;
                                }
                                if (objType == 102 && (raceFlags & 0x10) == 0) {
                                    if (car == 0 && (this.carData[18] & 0x20000) == 0) {
                                        if ((raceFlags & 8) != 0) {
                                            this.bonusScore++;
                                        } else {
                                            int maxHp = maxHealth[this.carData[base + 0]];
                                            // Adding the maximum and then clamping always refills
                                            // health to full.
                                            this.carData[base + 24] += maxHp;
                                            if (this.carData[base + 24] > maxHp) {
                                                this.carData[base + 24] = maxHp;
                                            }
                                        }
                                        stubHit[visibleStubs[obj] >> 1] = 1;
                                    }
                                    this.carData[base + 20] = visibleStubs[obj];
                                }
                                break;
                            }
                            if (car == 0) {
                                this.carData[12] = 0;
                                if (objType == 104) {
                                    this.carData[19] = 2;
                                } else if (objType == 106) {
                                    this.carData[19] = 7;
                                } else if (objType == 105) {
                                    this.carData[19] = 3;
                                }
                                // Roll is 0 to 99, since nextInt() % 100 lies in -99 to 99.
                                // Columns 3, 2 and 4 act as rising thresholds for items 7, 2 and
                                // 3; a roll past column 4 gives nothing.
                                if (this.carData[(currentSection + 1) * 27 + 19] == 0) {
                                    int roll = Math.abs(random.nextInt() % 100);
                                    if (roll < aiTable[aiRow * 7 + 3]) {
                                        this.carData[(currentSection + 1) * 27 + 19] = 7;
                                    } else if (roll < aiTable[aiRow * 7 + 2]) {
                                        this.carData[(currentSection + 1) * 27 + 19] = 2;
                                    } else if (roll < aiTable[aiRow * 7 + 4]) {
                                        this.carData[(currentSection + 1) * 27 + 19] = 3;
                                    }
                                    car = 0;
                                    this.carData[(currentSection + 1) * 27 + 12] = 0;
                                }
                                stubHit[visibleStubs[obj] >> 1] = 1;
                            }
                        }
                        break;
                    }
                }
            }
            if ((this.carData[base + 18] & 8) == 0) {
                this.carData[base + 20] = -1;
            }
        } else if (car == leavingRival) {
            this.carData[base + 5] = 0;
            if ((this.carData[base + 18] & 2) != 0) {
                this.carData[base + 5] = Integer.MAX_VALUE;
            }
            this.carData[base + 18] &= ~6;
            return;
        }
        if (car == 0 && this.carData[5] / trackLength < 1 && (this.carData[base + 18] & 0x20000) == 0 && (raceFlags & 0x20) == 0) {
            if ((this.carData[18] & 0x80) == 0) {
                if ((inputFlags & 0xf) != 0) {
                    this.carData[18] |= 0x400;
                }
                // & binds looser than the shifts, so this tests inputFlags & (8 >> controlMode).
                // With controlMode 1 the masks become 4 and 8, swapping the two vertical directions.
                if ((inputFlags & 8 >> controlMode) != 0) {
                    // A press toward the opposite sign adds steerSteps[1] on top of steerSteps[0],
                    // so reversing is faster. Slot 15 is clamped to plus or minus 13824.
                    this.carData[15] -= steerSteps[0];
                    if (this.carData[15] > 0) {
                        this.carData[15] -= steerSteps[1];
                    }
                    if (this.carData[15] < -13824) {
                        this.carData[15] = -13824;
                    }
                } else if ((inputFlags & 4 << controlMode) != 0) {
                    this.carData[15] += steerSteps[0];
                    if (this.carData[15] < 0) {
                        this.carData[15] += steerSteps[1];
                    }
                    if (this.carData[15] > 13824) {
                        this.carData[15] = 13824;
                    }
                }
                if ((inputFlags & 1) != 0) {
                    this.carData[14] -= steerSteps[0];
                    if (this.carData[14] > 0) {
                        this.carData[14] -= steerSteps[1];
                    }
                    if (this.carData[14] < -28672) {
                        this.carData[14] = -28672;
                    }
                } else if ((inputFlags & 2) != 0) {
                    this.carData[14] += steerSteps[0];
                    if (this.carData[14] < 0) {
                        this.carData[14] += steerSteps[1];
                    }
                    if (this.carData[14] > 28672) {
                        this.carData[14] = 28672;
                    }
                } else if (this.carData[14] > 0) {
                    this.carData[14] -= steerSteps[0];
                    if (this.carData[14] < 0) {
                        this.carData[14] = 0;
                    }
                } else if (this.carData[14] < 0) {
                    this.carData[14] += steerSteps[0];
                    if (this.carData[14] > 0) {
                        this.carData[14] = 0;
                    }
                }
            }
        } else {
            // player's race is over: fill the result table
            if (car == 0 && ((this.carData[18] & 0x20000) == 0 && this.carData[5] / trackLength >= 1 || (raceFlags & 0x20) != 0)
                    && (this.carData[18] & 0x20000) == 0) {
                // Bit 0x20000 makes the result table fill only once per race.
                this.carData[18] |= 0x20000;
                this.carData[11] = 40;
                int result = this.raceTick;
                if ((raceFlags & 8) != 0) {
                    result = this.bonusScore;
                } else if ((raceFlags & 0x10) != 0) {
                    result = targetHits;
                }
                // A destroyed player scores 0, or 5400 when mode bits 6 are set.
                if (this.carData[24] < 0) {
                    result = 0;
                    if ((raceFlags & 6) != 0) {
                        result = 5400;
                    }
                }
                if ((raceFlags & 0x3c) != 0) {
                    for (int n = 7; n >= 0; n--) {
                        this.carData[n * 27 + 21] = 7 - n;
                    }
                }
                raceResults[this.carData[21] * 3] = this.carData[0];
                raceResults[this.carData[21] * 3 + 1] = result;
                for (int n = 7; n > 0; n--) {
                    int other = n * 27;
                    raceResults[this.carData[n * 27 + 21] * 3] = this.carData[other + 0];
                    int time;
                    if ((raceFlags & 0x18) != 0) {
                        int target = trackTargets[trackIndex << 1];
                        // Each place behind the player costs 25% of the target, in fixed point.
                        // Target 400 gives 400 - 100 * (8 - n), plus 0 or 1; car 1 would be -300
                        // and is clamped to 0.
                        time = target - ((target << 8) / 100 * 25 >> 8) * (7 - n + 1) + (random.nextInt() & 1);
                        if (time < 0) {
                            time = 0;
                        }
                    } else {
                        raceResults[this.carData[other + 21] * 3 + 2] = 0;
                        if ((this.carData[other + 18] & 0x1000) != 0) {
                            raceResults[this.carData[other + 21] * 3 + 2] = 1;
                        }
                        int baseTime = this.raceTick;
                        if (this.carData[24] < 0) {
                            baseTime = trackLength / 1536;
                        }
                        // Each place costs 15, and nextInt() % 4 adds -3 to 3.
                        time = baseTime + 15 * (this.carData[other + 21] - this.carData[21]) + random.nextInt() % 4;
                        if ((raceFlags & 4) != 0) {
                            time = trackTargets[trackIndex << 1] + 15 * this.carData[other + 21] + random.nextInt() % 4;
                        }
                    }
                    raceResults[this.carData[other + 21] * 3 + 1] = time;
                }
                if ((raceFlags & 0x1c) != 0) {
                    // move the player's entry to its place and shift the rest down
                    for (int pos = 0; pos < 8; pos++) {
                        int row = pos * 3;
                        int rowTime = raceResults[row + 1];
                        int playerTime = raceResults[this.carData[21] * 3 + 1];
                        if ((raceFlags & 4) != 0) {
                            rowTime = raceResults[this.carData[21] * 3 + 1];
                            playerTime = raceResults[row + 1];
                        }
                        // By default a higher value ranks higher. Mode 4 swaps the two operands,
                        // so there a lower time ranks higher. Setting pos to 8 stops at the first
                        // match.
                        if (rowTime <= playerTime) {
                            if (pos < 7) {
                                int savedId = raceResults[row];
                                int savedTime = raceResults[row + 1];
                                raceResults[row] = raceResults[this.carData[21] * 3];
                                raceResults[row + 1] = raceResults[this.carData[21] * 3 + 1];
                                this.carData[21] = pos;
                                // The player's entry starts in row 7 (entries 21 to 22), because
                                // every mode in 0x1c also sets places at 7 - n. That row is then
                                // reused as a scratch slot while the rows below pos shift down.
                                // Only id and time move; the third column stays in place.
                                raceResults[21] = raceResults[(pos + 1) * 3];
                                raceResults[22] = raceResults[(pos + 1) * 3 + 1];
                                for (int k = pos + 1; k < 8; k++) {
                                    raceResults[k * 3] = savedId;
                                    raceResults[k * 3 + 1] = savedTime;
                                    if (k + 1 < 8) {
                                        savedId = raceResults[21];
                                        savedTime = raceResults[22];
                                        raceResults[21] = raceResults[(k + 1) * 3];
                                        raceResults[22] = raceResults[(k + 1) * 3 + 1];
                                    }
                                }
                            }
                            pos = 8;
                        }
                    }
                    // Car n got place 7 - n above, so rank equals that car's place. Every rival at
                    // or below the player's new place moves down one.
                    int n = 7;
                    int rank = 0;
                    while (n > 0) {
                        if (rank >= this.carData[21]) {
                            this.carData[n * 27 + 21]++;
                        }
                        n--;
                        rank++;
                    }
                }
                int goal = trackTargets[(trackIndex << 1) + 1];
                int score = this.bonusScore;
                if ((raceFlags & 0x10) != 0) {
                    score = targetHits;
                }
                for (int tier = 0; tier < 5; tier++) {
                    // The thresholds are 5, 25, 45, 65 and 85 percent of goal, and the last one
                    // passed wins. Goal 200 gives 10, 50, 90, 130 and 170.
                    if (score > (5 + tier * 20) * (goal << 8) / 100 >> 8) {
                        resultTier = 0 + tier;
                    }
                }
                if (this.carData[24] > 0) {
                    raceFlags &= ~0x20;
                }
                raceEndTick = this.raceTick;
            }
            if ((this.carData[base + 18] & 0xc0) == 0) {
                this.carData[base + 18] |= 0x400;
                if (active != 0) {
                    if ((this.carData[base + 18] & 0x10000) == 0) {
                        int gap = this.carData[5] % trackLength - this.carData[base + 5] % trackLength;
                        if (gap < -29184) {
                            gap += trackLength;
                        } else if (gap > 29184) {
                            gap -= trackLength;
                        }
                        // A rival ahead of the player and within 17472 sideways is moved 17472 to
                        // one side. It goes left when that stays past -((roadHalfWidth << 7) -
                        // 5120), otherwise right.
                        if (gap > 0 && Math.abs(this.carData[base + 2] - this.carData[2]) < 17472) {
                            if (this.carData[base + 2] < this.carData[2] && this.carData[2] - 11648 - 5824 > -((roadHalfWidth << 7) - 5120)) {
                                this.carData[base + 2] = this.carData[2] - 11648 - 5824;
                            } else {
                                this.carData[base + 2] = this.carData[2] + 11648 + 5824;
                            }
                        }
                    }
                    // cost of each lane and each height band for steering
                    int[] laneCost = new int[13];
                    // Lanes -6 to 6 are stored at index + 6, each 20 units of x >> 8 wide. Height
                    // bands are 30 units of y >> 8. The lowest cost wins.
                    for (int n = 0; n < 13; n++) {
                        laneCost[n] = 20;
                    }
                    int[] heightCost = new int[5];
                    for (int n = 0; n < 5; n++) {
                        heightCost[n] = 20;
                    }
                    int other = 0;
                    int otherCar = 0;
                    // This scans car 0 and then cars 9 to 15. After car 0, other jumps to 216 and
                    // otherCar to 8, and the increments below bring them to 243 (9 * 27) and 9.
                    // Cars 1 to 8 are never looked at here.
                    while (otherCar < 16) {
                        if (otherCar != car && (this.carData[other + 18] & 0x8000) != 0) {
                            int threat = 0;
                            int gap = this.carData[other + 5] % trackLength - this.carData[base + 5] % trackLength;
                            if (gap < -29184) {
                                gap += trackLength;
                            } else if (gap > 29184) {
                                gap -= trackLength;
                            }
                            if (gap > 0) {
                                if (this.carData[base + 8] + 256 > this.carData[other + 8]) {
                                    // threat is roughly gap divided by closing speed. Nearer cars
                                    // add more cost (20 - threat), and a threat above 20 lowers
                                    // it.
                                    threat = gap / (this.carData[base + 8] + 256 - this.carData[other + 8]);
                                }
                            } else {
                                if (this.carData[other + 0] == 51 && this.carData[base + 8] < this.carData[other + 8]) {
                                    threat = -gap / (this.carData[other + 8] - this.carData[base + 8] + 1);
                                }
                                if (aiTable[aiRow * 7 + 1] == 1) {
                                    threat = -gap / (this.carData[base + 8] + 1);
                                }
                            }
                            if (threat != 0) {
                                for (int lane = (this.carData[other + 2] - 5824 >> 8) / 20; lane
                                        < (this.carData[other + 2] + 5824 + 5120 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] += 20 - threat;
                                    }
                                }
                                int otherY = this.carData[other + 3];
                                // y is clamped to 0 or more, so the start row is never negative:
                                // -2912 >> 8 is -12, and -12 / 30 truncates to 0. The top is
                                // (51968 + 2912 >> 8) / 30 = 7, which is why only the upper bound
                                // is checked.
                                for (int row = (otherY - 2912 >> 8) / 30; row < (otherY + 2912 >> 8) / 30; row++) {
                                    if (row < heightCost.length) {
                                        heightCost[row] += 20 - threat;
                                        // The band three steps away gets cheaper by the same
                                        // amount.
                                        heightCost[(row + 3) % 5] -= 20 - threat;
                                    }
                                }
                            }
                        }
                        if (other == 0) {
                            other = 216;
                            otherCar = 8;
                        }
                        otherCar++;
                        other += 27;
                    }
                    for (int obj = 0; obj < visibleStubCount; obj++) {
                        int objType = stubData[visibleStubs[obj] + 1] >> 16 & 0xff;
                        int gap = stubData[visibleStubs[obj]] % trackLength - this.carData[base + 5] % trackLength;
                        if (gap < -29184) {
                            gap += trackLength;
                        } else if (gap > 29184) {
                            gap -= trackLength;
                        }
                        // Pickups of types 102 to 106 ahead, reached in 1 to 19 steps, make their
                        // lanes and bands cheaper, so the car steers toward them.
                        if (gap > 0 && 102 <= objType && objType <= 106) {
                            int threat = gap / (this.carData[base + 8] + 1);
                            if (threat != 0 && threat < 20) {
                                int objX = stubData[visibleStubs[obj] + 1] >> 24 << 8;
                                for (int lane = (objX - 2912 + 2560 >> 8) / 20; lane < (objX + 2912 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] -= 20 - threat;
                                    }
                                }
                                int objY = (stubData[visibleStubs[obj] + 1] >> 8 & 0xff) << 8;
                                for (int row = (objY - 2912 >> 8) / 30; row < (objY + 2912 >> 8) / 30; row++) {
                                    if (row < heightCost.length) {
                                        heightCost[row] -= 20 - threat;
                                    }
                                }
                            }
                        }
                    }
                    int rightLane = 0;
                    int leftLane = 0;
                    int rightCost = 99999;
                    for (int lane = (this.carData[base + 2] + 2560 >> 8) / 20; lane < 6; lane++) {
                        if (lane + 6 >= 0 && laneCost[6 + lane] < rightCost) {
                            rightCost = laneCost[6 + lane];
                            rightLane = lane;
                        }
                    }
                    int leftCost = 99999;
                    for (int lane = (this.carData[base + 2] + 2560 >> 8) / 20; lane >= -6; lane--) {
                        if (lane + 6 < laneCost.length && laneCost[6 + lane] < leftCost) {
                            leftCost = laneCost[6 + lane];
                            leftLane = lane;
                        }
                    }
                    // Ties go to the left scan. Strict < keeps the nearest lane among equal costs.
                    int target;
                    if (rightCost < leftCost) {
                        target = rightLane;
                    } else {
                        target = leftLane;
                    }
                    if ((this.carData[base + 2] + 2560 >> 8) / 20 > target) {
                        // The steering target is the lane distance << 14. Slot 14 moves toward it
                        // by twice steerSteps[0], or back by twice steerSteps[1] once it is past.
                        target = (this.carData[base + 2] + 2560 >> 8) / 20 - target << 14;
                        if (this.carData[base + 14] > -target) {
                            this.carData[base + 14] -= steerSteps[0] << 1;
                        } else {
                            this.carData[base + 14] += steerSteps[1] << 1;
                        }
                    } else if ((this.carData[base + 2] + 2560 >> 8) / 20 < target) {
                        target = target - (this.carData[base + 2] + 2560 >> 8) / 20 << 14;
                        if (this.carData[base + 14] < target) {
                            this.carData[base + 14] += steerSteps[0] << 1;
                        } else {
                            this.carData[base + 14] -= steerSteps[1] << 1;
                        }
                    }
                    // target is reused here as the cheapest band, with ties going to the lowest
                    // band.
                    int bestHeight = 99999;
                    for (int row = 0; row < 5; row++) {
                        if (heightCost[row] < bestHeight) {
                            bestHeight = heightCost[row];
                            target = row;
                        }
                    }
                    int climb = target - (this.carData[base + 3] + 2560 >> 8) / 30;
                    this.carData[base + 18] |= 0x400;
                    if (climb < 0) {
                        this.carData[base + 15] = -28672;
                    } else {
                        this.carData[base + 15] = 28672;
                    }
                } else {
                    this.carData[base + 16] = this.carData[base + 14] = 0;
                    if (this.carData[base + 2] > (roadHalfWidth << 7) - 11648) {
                        this.carData[base + 2] = (roadHalfWidth << 7) - 11648;
                    } else if (this.carData[base + 2] < -(roadHalfWidth << 7) + 11648) {
                        this.carData[base + 2] = -(roadHalfWidth << 7) + 11648;
                    }
                    int segment = 0;
                    // sectionLengths holds per-entry lengths; summing the earlier ones gives the first
                    // cell of entry currentSection. Cells are 4 ints each.
                    for (int lap = 0; lap <= currentSection - 1; lap++) {
                        segment += sectionLengths[lap];
                    }
                    int cell = segment + sectionStep % sectionLengths[currentSection];
                    int tile = -1;
                    int pick = 0;
                    if ((this.carData[base + 5] & 0xff00) < this.carData[base + 8]) {
                        // A raw value of 2 maps to tile 101 (item roll) and 4 maps to tile 103
                        // (10-call boost).
                        tile = ((cells[cell * 4] & 0xff00) >> 8) + 100 - 1;
                    } else if ((this.carData[base + 5] & 0xff00) < 32768 + this.carData[base + 8]) {
                        tile = ((cells[cell * 4 + 2] & 0xff00) >> 8) + 100 - 1;
                    }
                    if (tile == 101 && this.carData[base + 19] == 0) {
                        int roll = Math.abs(random.nextInt() % 100);
                        if (roll < aiTable[aiRow * 7 + 3]) {
                            pick = 7;
                        } else if (roll < aiTable[aiRow * 7 + 2]) {
                            pick = 2;
                        } else if (roll < aiTable[aiRow * 7 + 4]) {
                            pick = 3;
                        }
                        if (pick != 0) {
                            this.carData[base + 19] = pick;
                            this.carData[base + 12] = 0;
                        }
                    } else if (tile == 103 && (this.carData[base + 18] & 4) == 0) {
                        this.carData[base + 10] = 10;
                        this.carData[base + 18] |= 0x4000;
                    }
                }
                int rivalBehind = 0;
                for (int n = 1; n < 8; n++) {
                    // A rival counts only if placed behind the player, with health left and bits
                    // 0x10000 and 0x1000 clear.
                    if (this.carData[n * 27 + 21] > this.carData[21] && this.carData[n * 27 + 24] > 0
                            && (this.carData[n * 27 + 18] & 0x11000) == 0) {
                        rivalBehind = 1;
                    }
                }
                if ((this.carData[18] & 0x20000) == 0 && (this.carData[18] & 0x10) == 0 && rivalBehind == 1) {
                    if (this.carData[base + 19] > 4) {
                        // Items above 4 count down one shot every 20+ calls and drop to 0 at 4, so
                        // item 7 gives three shots.
                        if (this.carData[base + 12] > 20) {
                            shootAt(car, 0);
                            this.carData[base + 12] = 0;
                            this.carData[base + 19]--;
                            if (this.carData[base + 19] <= 4) {
                                this.carData[base + 19] = 0;
                            }
                        }
                    } else if (this.carData[base + 19] == 2) {
                        if (this.carData[base + 12] > 20) {
                            launchProjectile(findFreeSlot(), base);
                        }
                    } else if (this.carData[base + 19] == 3 && (this.carData[base + 5] > this.carData[5]
                            && this.carData[base + 5] > this.carData[5] || this.carData[base + 12] > 50)) {
                        this.carData[base + 19] = 0;
                        this.carData[base + 11] = 30;
                    }
                }
            }
            if ((raceFlags & 2) != 0 && (this.carData[18] & 0x20000) == 0 && this.carData[2] - 11648 < this.carData[base + 2] + 11648
                    && this.carData[2] + 11648 > this.carData[base + 2] - 11648 && this.carData[3] - 11648 < this.carData[base + 3] + 11648
                    && this.carData[3] + 11648 > this.carData[base + 3] - 11648 && this.carData[5] < this.carData[base + 5]) {
                this.carData[18] |= 0x800;
            }
        }
        if ((this.carData[base + 18] & 0x40) != 0 && this.carData[base + 26] <= 0) {
            this.carData[base + 18] &= ~0xc0;
        }
        if ((this.carData[base + 18] & 0x200) != 0 && this.carData[base + 26] <= 0) {
            this.carData[base + 18] &= ~0x200;
        }
        if (this.carData[base + 11] != 0) {
            this.carData[base + 11]--;
        }
        // In mode 2, slot 25 charges up to 5 while item 2 is held. The player fires the charge
        // when it reaches 5.
        if ((raceFlags & 2) != 0 && (this.carData[base + 18] & 0x800) != 0 && this.carData[base + 19] == 2) {
            this.carData[base + 25]++;
            if (this.carData[base + 25] > 5) {
                this.carData[base + 25] = 5;
            }
        }
        // speedTable holds 12 ints per pair of models, as (rate, cap) pairs: +0 for bit 4, +4
        // normal, +6 plus twice the level when boosting, and +10 for bit 2.
        int profile = (this.carData[0] >> 1) * 12;
        profile += 4;
        int playerSegment = ((cameraTrackPos + 65536) % trackLength & ~0xffff) >> 16;
        if (car != 0) {
            // A rival more than 5888 (8192 - 2304) ahead of the player uses the +0 pair. One less
            // than 2304 ahead, outside the last 65536 segment, uses +6.
            if (this.carData[base + 5] > this.carData[5] + 8192 - 2304) {
                profile -= 4;
            } else if ((this.carData[base + 18] & 4) == 0 && playerSegment != (trackLength >> 16) - 1 && this.carData[base + 5] < this.carData[5] + 2304) {
                profile += 2;
            }
        }
        int accel = 0;
        if ((this.carData[base + 18] & 2) != 0) {
            profile = (this.carData[0] >> 1) * 12 + 10;
            // Acceleration shrinks with speed: speed 1536 divides the rate by 7.
            accel = speedTable[profile] / ((this.carData[base + 9] >> 8) + 1);
        } else if ((this.carData[base + 18] & 4) != 0 && car != currentSection + 1) {
            profile = (this.carData[0] >> 1) * 12;
            accel = speedTable[profile] / ((this.carData[base + 9] >> 8) + 1);
        } else if ((this.carData[base + 18] & 0x400) != 0) {
            if ((this.carData[base + 18] & 0x4000) != 0) {
                int boostBase = (this.carData[0] >> 1) * 12 + 6;
                if (car != 0) {
                    profile = boostBase + (aiTable[(car - 1) * 7 + 0] << 1);
                } else {
                    profile = boostBase + (boostLevels[this.carData[0]] << 1);
                }
            }
            accel = speedTable[profile] / ((this.carData[base + 9] >> 8) + 1);
        }
        // Above the cap, rivals without bit 2 brake by 128 and everything else by 96.
        if (this.carData[base + 9] + accel > speedTable[profile + 1] * 256 >> 8) {
            if (car != 0 && (this.carData[base + 18] & 2) == 0) {
                accel = -128;
            } else {
                accel = -96;
            }
        }
        this.carData[base + 13] = accel;
        this.carData[base + 9] += accel;
        int topIndex = (this.carData[0] >> 1) * 12 + 10;
        int topSpeed = speedTable[topIndex + 1];
        if (car != 0 && (this.carData[base + 18] & 0x400) == 0) {
            topSpeed = 1536;
        }
        if ((this.carData[base + 18] & 4) != 0 && car != currentSection + 1) {
            topSpeed = this.carData[9];
        }
        if (active == 0) {
            if (this.carData[base + 5] < this.carData[5] + 8192 - 2304 && (this.carData[base + 18] & 4) == 0) {
                int cruiseIndex = (this.carData[0] >> 1) * 12 + 6;
                topSpeed = speedTable[cruiseIndex + 1];
            } else if (this.carData[base + 5] > this.carData[5]) {
                topSpeed = 0;
                this.carData[base + 18] &= ~0x400;
            }
        }
        // Steering costs the player 48 speed per call.
        if (this.carData[14] != 0 && car == 0) {
            this.carData[9] -= 48;
        }
        // Speed never drops below 614. Bit 2 lets it exceed topSpeed.
        if (this.carData[base + 9] < 614) {
            this.carData[base + 9] = 614;
        } else if (this.carData[base + 9] > topSpeed && (this.carData[base + 18] & 2) == 0) {
            this.carData[base + 9] = topSpeed;
        }
        if (this.carData[base + 10] != 0) {
            this.carData[base + 10]--;
        } else {
            this.carData[base + 18] &= ~0x4000;
        }
        if (this.carData[base + 26] > 0) {
            this.carData[base + 26]--;
        }
        // Subtracting the whole difference leaves slot 16 equal to slot 14. The same holds for 17
        // and 15 on the next line.
        this.carData[base + 16] -= this.carData[base + 16] - this.carData[base + 14];
        this.carData[base + 17] -= this.carData[base + 17] - this.carData[base + 15];
        // sine takes a 9-bit index, so the steering value is masked to 0 to 511.
        this.carData[base + 6] = this.carData[base + 9] * sine(this.carData[base + 16] >> 8 & 0x1ff) >> 16;
        if ((this.carData[base + 18] & 0x1000) != 0) {
            this.carData[base + 6] = 4864 * sine(24) >> 16;
            if (this.carData[base + 2] < 0) {
                this.carData[base + 6] = 4864 * sine(488) >> 16;
            }
            if (car == 0 && (this.carData[18] & 0x20000) == 0) {
                raceFlags |= 0x20;
            }
        }
        // 655 / 65536 is about 1/100, so waveTable[128] acts as a percentage. Speed 1536 at 100
        // gives 1536 * 65500 >> 16 = 1535.
        this.carData[base + 8] = this.carData[base + 9] * (waveTable[128] * 655) >> 16;
        this.carData[base + 7] = (this.carData[base + 9] >> 2) * sine(this.carData[base + 17] >> 7 & 0x1ff) >> 16;
        this.carData[base + 5] += this.carData[base + 8];
        // The same mod-131072 phase as at the top, valid for positions down to -131072.
        this.carData[base + 4] = (this.carData[base + 5] + 131072) % 131072;
        if (car == 0) {
            // Outside the road edge the player only moves sideways once destroyed; the clamp below
            // pulls a living car back in.
            if (this.carData[2] <= (roadHalfWidth << 7) + 5120 && this.carData[2] >= -((roadHalfWidth << 7) + 5120) || (this.carData[18] & 0x1000) != 0) {
                this.carData[2] += this.carData[6] << 2;
            }
            // Height changes only while a vertical key is held, and viewHeight stays between 48
            // and 272.
            if ((this.carData[18] & 0x80) == 0 && (this.carData[18] & 0x20000) == 0 && (inputFlags & 0xc) != 0) {
                if (47 < viewHeight - (this.carData[7] >> 7) && viewHeight - (this.carData[7] >> 7) < 273) {
                    viewHeight -= this.carData[7] >> 7;
                }
                this.carData[3] += this.carData[7] << 2;
            }
        } else {
            this.carData[base + 2] += this.carData[base + 6] << 2;
            this.carData[base + 3] += this.carData[base + 7] << 2;
        }
        // The health check and the 0x1000 bit spawn the six particles only once; health then stays
        // at 0.
        if (this.carData[base + 24] <= 0) {
            if ((this.carData[base + 18] & 0x1000) == 0) {
                projectSegment(this.carData[base + 2], this.carData[base + 3], (this.carData[base + 4] + 131072) % 131072, false);
                for (int piece = 0; piece < 6; piece++) {
                    initParticle(piece, projX, this.projY, debrisParticles);
                }
                raceEndTick = this.raceTick;
            }
            this.carData[base + 24] = 0;
            this.carData[base + 18] |= 0x1000;
        }
        // Destroyed cars are not clamped and may drift off the road.
        if ((this.carData[base + 18] & 0x1000) == 0) {
            if (this.carData[base + 2] > (roadHalfWidth << 7) + 5120) {
                this.carData[base + 2] = (roadHalfWidth << 7) + 5120;
            } else if (this.carData[base + 2] < -((roadHalfWidth << 7) + 5120)) {
                this.carData[base + 2] = -((roadHalfWidth << 7) + 5120);
            }
        }
        // Hitting the floor (0) or ceiling (51968) removes vertical speed into that bound.
        if (this.carData[base + 3] < 0) {
            this.carData[base + 3] = 0;
            if (this.carData[base + 7] < 0) {
                this.carData[base + 7] = 0;
            }
        }
        if (this.carData[base + 3] > 51968) {
            this.carData[base + 3] = 51968;
            if (this.carData[base + 7] > 0) {
                this.carData[base + 7] = 0;
            }
        }
        if (car == 0) {
            if (this.carData[3] == 0) {
                this.carData[18] |= 1;
                // On the ground the player loses 512/2432 of its speed per call (2432 drops by
                // 512) and 1 health.
                if (this.carData[9] > 768) {
                    this.carData[9] -= 512 * this.carData[9] / 2432;
                }
                this.carData[24]--;
            }
            if (this.carData[5] / trackLength < 1 && (this.carData[18] & 0x80) == 0 && (this.carData[18] & 0x20000) == 0) {
                if ((newKeys & 0x10) != 0) {
                    if (this.carData[19] != 0 && this.carData[19] == 2 && this.carData[25] == 5) {
                        launchProjectile(findFreeSlot(), 0);
                        this.carData[25] = 0;
                    }
                } else if (this.carData[19] > 4 && (this.carData[18] & 0x800) != 0 && this.carData[12] > 5) {
                    // The target is rival currentSection + 1, or rival buildSection + 1 when the player is
                    // already ahead of it.
                    int targetCar = currentSection + 1;
                    if (this.carData[5] > this.carData[targetCar * 27 + 5]) {
                        targetCar = buildSection + 1;
                    }
                    shootAt(0, targetCar);
                    this.carData[12] = 0;
                    this.carData[19]--;
                    if (this.carData[19] <= 4) {
                        this.carData[19] = 0;
                    }
                } else if (this.carData[19] == 3 && (this.carData[18] & 0x10) != 0) {
                    this.carData[11] = 40;
                    this.carData[19] = 0;
                }
            }
        }
    }

  public void drawCar(int car) {
    // Each car occupies a 27-int record in carData; record 0 gets the extra effects, debris
    // and speed lines or boost streaks below.
    int ss=car*27;
    int speed=0;
    if (car==0) {
      int bf=speedTable[(carData[ss+0]>>1)*12+10+1];
      int f=speedTable[(carData[ss+0]>>1)*12+4+1];
      // A larger carData[9] wins the 512 boost over 256. Either one moves the drawn position
      // ahead by 2 or 1 depth steps (512>>8, 256>>8), wrapped into the 0..131071 track range.
      if (carData[9]>bf-384) speed=512; else
        if (carData[9]>f+96) speed=256;
    }

    if (!projectSegment(carData[ss+2],carData[ss+3],
        (carData[ss+4]+speed+131072)%131072,false)) 
      return;

    int sx=projX;
    int sy=projY;
    int nTemp=projGroundY;

    // Turns depth into a size step. A car at the camera (projScale 65536) gives a negative value,
    // clamped to 0. At projScale 16384, (55188-16384)/7637 = 5.
    int shift=(55188-projScale)/7637;
    if (shift<0) shift=0; else if (shift>=6) shift=5;
    int frame;
    // With a boost, record 0 is drawn one step further, so shift can reach 6 here.
    if (car==0&&speed>0) shift++;
    if (shift>0) frame=(shift-1)*7+65536; else frame=0;
    int nSprite1=3+carData[ss+1]*131072;
    int nSprite2=13+carData[ss+1]*131072;
    int nSprite3=27+carData[ss+1]*131072;

    int od=carData[ss+13]>>6;
    if (od>3) od=3;
    else if (od<-3) od=-3;
    // The sideways offset, clamped to ±3, is scaled by depth. At full projScale (65536) it stays
    // ±3; further away it shrinks toward 0.
    od=od*projScale>>16;
    // shadow under the car
    if (getFrameWidth(1441792+shift)>1) drawSprite(sx+(random.next()&1),nTemp+(random.next()&1)-od,1441792+shift,graphics, backGraphics);

    // Tilt frames are picked only for the nearer size steps 0..3.
    if (shift<=3) {
      int tilt=carData[ss+6]>>9;
      if (tilt<-3) tilt=-3;
      else if (tilt>3) tilt=3;
      nSprite1-=tilt;
      nSprite2-=tilt<<1;
      nSprite3-=tilt<<1;
    }
    // The arithmetic shift keeps a negative product at -1, so xo is always 0 or -1 at any
    // distance.
    int xo=(-(random.next()&1))*projScale>>16;
    if (car==0) {
      if (   frame==0&&
          carData[26]>0) {
        if ((carData[18]&0x40)!=0) {
          drawDebris(sx,sy,1048608,39);
        } else if ((carData[18]&0x200)==0){
          int xdiff2=(getFrameWidth(nSprite3)>>1)-getAnchorX(nSprite3);
          int xdiff3=(getFrameWidth(nSprite3+1)>>1)-getAnchorX(nSprite3+1);
          int ydiff2=(getFrameHeight(nSprite3)>>1)-getAnchorY(nSprite3);
          int ydiff3=(getFrameHeight(nSprite3+1)>>1)-getAnchorY(nSprite3+1);
          if ((raceTick&1)==0) {
            {
              drawSprite(sx,sy+(xo)-od,nSprite3,graphics, backGraphics);
              drawSprite(sx,sy+(xo)-od,
                  nSprite3+1,graphics, backGraphics);
            }
            if ((raceTick&2)==0) {
              drawSprite(sx+xdiff2,sy+xo-od+ydiff2,1048624,graphics, backGraphics);
              drawSprite(sx+xdiff3,sy+xo-od+ydiff3,1048624,graphics, backGraphics);
            }
          }
        }
      }
      if ((carData[18]&0x200) != 0) {
        sx+=random.next()%4;
        sy+=random.next()%4;
      }
    }
    drawSprite(sx,sy+(xo)-od,nSprite1+frame,graphics, backGraphics);

    int xdiff=(getFrameWidth(nSprite2)>>1)-getAnchorX(nSprite2);
    int xdiff2=(getFrameWidth(nSprite2+1)>>1)-getAnchorX(nSprite2+1);
    int ydiff=(getFrameHeight(nSprite2)>>1)-getAnchorY(nSprite2);
    int ydiff2=(getFrameHeight(nSprite2+1)>>1)-getAnchorY(nSprite2+1);

    if ((carData[ss+18]&0x1000)!=0) {
      int step=shift;
      if (step>=4) step=3;
      if (car!=0) {
        for (xdiff=0;xdiff<3;xdiff++) {
          drawSprite(sx+xdiff+random.next()%5,sy+xdiff+random.next()%5,1048592+shift+xdiff,graphics, backGraphics);
        }
      } else {
        drawDebris(sx,sy,1048592+step,getFrameHeight(nSprite1+frame));
      }
    }

    if (car==0) {
      if ((carData[18]&0x4000)!=0 ||
          speed>0) {
        if (shift<5) {
          drawSprite(sx,sy+(xo)-od,nSprite2,graphics, backGraphics);
          drawSprite(sx,sy+(xo)-od,nSprite2+1,graphics, backGraphics);
        }
        if ((raceTick&1)==0 && car==0) {
          drawSprite(sx+xdiff,sy+xo-od+ydiff,1048576+shift,graphics, backGraphics);
          drawSprite(sx+xdiff2,sy+xo-od+ydiff2,1048576+shift,graphics, backGraphics);
        }
      }
      if ((carData[18]&0x4000)!=0) drawBoostStreaks(sx); else drawSpeedLines(sx,sy);

      if (raceTick>0&&carData[3]==0) {
        int xr=trackRandom.next()%3;
        int yr=trackRandom.next()%3;

        int hwo2=getFrameWidth(nSprite1)>>1;
        int vo=getFrameHeight(nSprite1)-getAnchorY(nSprite1);

        drawSprite(sx-hwo2+yr,sy+(xo)-od+xr+vo,1507363+(raceTick%3),graphics, backGraphics);
        drawSprite(sx+hwo2+yr,sy+(xo)-od+xr+vo,1507360+(raceTick%3),graphics, backGraphics);
      }
      if ((carData[18]&0x1000)==0 &&(carData[18]&0x20000)==0) {
        boolean bEnoughPlayers=false;
        // Checks the other seven records (1..7) for one ahead on field 21 whose field 24 is still
        // positive.
        for (int i=1;i<8;i++) {
          if (carData[i*27+21]>carData[21]&&
              carData[i*27+24]>0)
            bEnoughPlayers=true;
        }
        if (carData[(currentSection+1)*27+19]>4 &&
            bEnoughPlayers) {
          int mod=6;
          if (carData[14]==0) mod=2;
          if (carData[(currentSection+1)*27+12]>=10)
            drawSprite(sx+((raceTick>>1)%mod),sy+(xo)-od+(random.next()%mod),1376271,graphics, backGraphics);
        }
      }
      // Effect sprites use a size step two below the car's, never below 0.
      shift-=2;
      if (shift<0) shift=0;
      if ((carData[18]&0x200)!=0) {
        for (int j=0;j<3;j++) {
          drawSprite(sx+random.next()%5,sy+(xo)-od+random.next()%5,1048624+shift+j%3,graphics, backGraphics);
        }
      }
    } else {
      if (((carData[19]>4||carData[19]==2) &&
          (carData[5]<carData[ss+5]))) {
        int al=0;
        if (carData[19]==2&&carData[25]==5||
            carData[19]>4&&(carData[18]&0x800)!=0) {
          al=2;
        }
        if ((carData[18]&0x800)!=0)
          drawSprite(sx+random.next()%6,sy+(xo)-od+
              random.next()%2,1376269+al,graphics, backGraphics);
      }
      shift-=2;
      if (shift<0) shift=0;
      if ((carData[ss+18]&0x200)!=0&&(raceTick&1)==0) {
        for (int j=0;j<3;j++) {
          drawSprite(sx+random.next()%5,sy+(xo)-od+random.next()%5,1048624+shift+j%3,graphics, backGraphics);
        }

      } else if ((carData[ss+18]&0x40)!=0) {
        for (int j=0;j<3;j++) {
          drawSprite(sx+random.next()%5,sy+random.next()%5,1048608+shift+j%3,graphics, backGraphics);
        }
      }
      // health bar above the car
      graphics.setColor(65280);
      graphics.fillRect(sx-15,sy-(getFrameHeight(nSprite1+frame)+6),30,4);
      // The red part grows as field 24 drops. At full value h is 0; at half it is 15 of the 30
      // pixels. The maxHealth entry must be nonzero.
      int h=30-carData[ss+24]*30/
          maxHealth[carData[ss+0]];

      graphics.setColor(255*65536);
      graphics.fillRect(sx-15,sy-(getFrameHeight(nSprite1+frame)+6),h,4);
    }
  }

  // Projects a track position to the screen; false when it lies beyond the far plane.
  public boolean projectSegment(int x,int y,int z,boolean bFar) {
    // x and y are scaled by 323/256, the same factor used for scaledHalfWidth when the track loads.
    int sx=x*323>>8;
    int sy=y*323>>8;
    int sz=(z>>8)-(cameraPos>>8);
    // A depth of -16 or less is wrapped by a full track length (131072>>8 = 512). The result is
    // then at least 496, so the far-plane test rejects it.
    if (sz<=-16) {
      sz+=512;
    }
    if (sz>=96) return false;
    // Past the two tests, sz lies in -15..95, so every sz+16 divisor below is in 1..111. At sz 0
    // the base row is 321; deeper rows move toward the horizon.
    projGroundY=321-sz*viewHeight/(sz+16);

    projY=320-sz*(viewHeight-(sy>>8))/(sz+16)-(sy>>8);
    int ty2;
    // Beyond bendStart the horizontal offset grows linearly with depth, shifting far parts
    // sideways.
    if (sz<bendStart)ty2=0; else ty2=bendBase+bendSlope*(sz-bendStart);
    projX=120+(((ty2>>10)-(cameraOffset>>8)+((sx*16>>8)
        /(sz+16))));
    if (bFar) {
      // The far variant moves projX halfway between the unscaled position and the perspective
      // one.
      projX=120+(ty2>>10)-(cameraOffset>>8)+(sx>>8);
      int t=projX;
      projX=120+(((ty2>>10)-(cameraOffset>>8)+((sx*16>>8)
          /(sz+16))));
      projX+=(t-projX)>>1;
    }
    // 16.16 scale factor: 65536 at sz 0, 16384 at sz 48.
    projScale=1048576/(sz+16);

    return true;
  }

  /**
   * Each edge is drawn four times, offset by j, to make a 4-pixel outline. The return value is the
   * row just below the shape, so labels can be placed under it. An unknown type draws nothing and
   * returns 0.
   */
  public int drawShape(int x,int y,int size,int type) {
    int i=0;
    if (type==3) {
      for (int j=0;j<4;j++) {
        graphics.drawLine(x-(size>>1)-j,y+j,
            x+(size>>1)+j,y+j);
        graphics.drawLine(x,y-size-j,
            x-(size>>1)-j,y+j);
        graphics.drawLine(x,y-size-j,
            x+(size>>1)+j,y+j);
      }
      return y+4;
    }
    if (type==1) {
      for (int j=0;j<4;j++) {
        graphics.drawLine(x-(size>>1)-j,y,
            x,y-size-j);
        graphics.drawLine(x+(size>>1)+j,y,
            x,y-size-j);
        graphics.drawLine(x-(size>>1)-j,y,
            x,y+size+j);
        graphics.drawLine(x+(size>>1)+j,y,
            x,y+size+j);
      }
      return y+size+4;
    }
    if (type==0) {
      for (int j=0;j<4;j++) {
        graphics.drawLine(x-(size>>1),y-size-j,
            x+(size>>1),y-size-j);
        graphics.drawLine(x+(size>>1),y-size-j,
            x+size+j,y-(size>>1));
        graphics.drawLine(x+size+j,y-(size>>1),
            x+size+j,y+(size>>1));
        graphics.drawLine(x+size+j,y+(size>>1),
            x+(size>>1),y+size+j);
        graphics.drawLine(x+(size>>1),y+size+j,
            x-(size>>1),y+size+j);
        graphics.drawLine(x-(size>>1),y+size+j,
            x-size-j,y+(size>>1));
        graphics.drawLine(x-size-j,y+(size>>1),
            x-size-j,y-(size>>1));
        graphics.drawLine(x-size-j,y-(size>>1),
            x-(size>>1),y-size-j);
      }
      return y+size+4;
    }
    if (type==2) {
      for (int j=0;j<4;j++) {
        graphics.drawLine(x-(size>>1)-j,y-(size>>1)-j,
            x+(size>>1)+j,y-(size>>1)-j);
        graphics.drawLine(x+(size>>1)+j,y-(size>>1)-j,
            x+(size>>1)+j,y+(size>>1)+j);
        graphics.drawLine(x+(size>>1)+j,y+(size>>1)+j,
            x-(size>>1)-j,y+(size>>1)+j);
        graphics.drawLine(x-(size>>1)-j,y+(size>>1)+j,
            x-(size>>1)-j,y-(size>>1)-j);
      }
      return y+(size>>1)+4;
    }
    return i;
  }

  public void resetView(int trackNo, int car,int theme)
  {
    advanceLoad(trackNo,car,theme);
    // The load step may leave a different view height, so 128 is restored after every call.
    viewHeight=128;
  }

  // Performs one loading step per call and returns the next step, or 100 when finished.
  public int advanceLoad(int trackNo, int car, int theme)
  {
    // Callers repeat the call until it returns 100. Steps 6 and 7 do no work but still use up one
    // call each.
    if (loadStep==0) {
      raceKeyMap = new int[35];
      trackTargets = new int[24];
      InputStream istream = openResource("D2");

      skipBytes(istream, 12547);

      readInts(istream, trackTargets, 0, 24);
      readInts(istream, raceKeyMap, 0, 35);

      closeStream(istream);

      raceTick=-16;
      raceEndTick=-16;

      waveTable = new byte[256];
      stubShowTimes = new int[12];
      stubHit=new int[12];
      stubData=new int[24];
      activeIds=new int[16];
      visibleStubs = new int[12];
      debrisParticles=new int[30];
      speedLines=new int[42];
      boostStreaks=new int[140];

      gridLinePos = new int[4];

      for (int i=0;i<4;i++) {
        gridLinePos[i]=0;
      }

      sectionLengths=new int[7];

      buildSection=0;
      currentSection=0;
      sectionCounter=0;
      leavingRival=2;
      sectionStep=0;
      raceFlags&=~0x40;
      aiTable = new int[49];
      cells= new int[240];

      InputStream iis = openResource("D3");
      // skip the records of the preceding tracks
      for (int process=0;process<trackNo;process++) {
        // Each track record is one header byte followed by 16-byte entries: a length byte plus 15
        // more. A 255 ends the record. The 15 skipped bytes must match the 8 + 7 read for each
        // entry below.
        readUnsignedByte(iis);
        int cc=0;
        while (cc!=255) {
          cc=readUnsignedByte(iis);
          if (cc!=255) skipBytes(iis,15);
        }
      }

      // The seed depends on the track, so unfilled cells get the same filler on every load of that
      // track.
      trackRandom.setSeed((trackNo<<7)+151293);
      int x=0;
      while (x<cells.length) {
        cells[x++]=trackRandom.next()%5<<24;
      }

      trackLength=0;
      // Header byte doubled; e.g. 100 gives roadHalfWidth 200 and scaledHalfWidth 200*323>>8 = 252.
      roadHalfWidth=readUnsignedByte(iis)<<1;

      scaledHalfWidth = roadHalfWidth*323>>8;

      int val;
      do {
        val=readUnsignedByte(iis);

        // sectionLengths has 7 slots and aiTable 7 rows of 7. cells holds 60 rows of 4. A track with
        // more entries, or with rows totalling more than 60, overruns them.
        if (val!=255) {
          val<<=1;
          sectionLengths[buildSection]=val;
          for (int i=0;i<4;i++) {
            cells[trackLength*4+i]=readUnsignedByte(iis)<<8;
            cells[trackLength*4+i]|=readUnsignedByte(iis);
          }

          // An entry of length val fills val rows with copies of its first row.
          for (int jj=1;jj<val;jj++) {
            for (int cc=0;cc<4;cc++) {
              cells[(trackLength+jj)*4+cc]=
                  cells[trackLength*4+cc];
            }
          }
          int row=buildSection*7;
          aiTable[row+5]=readUnsignedByte(iis);
          aiTable[row+6]=readUnsignedByte(iis);
          aiTable[row+2]=readUnsignedByte(iis);
          aiTable[row+3]=readUnsignedByte(iis);
          aiTable[row+4]=readUnsignedByte(iis);
          aiTable[row+0]=readUnsignedByte(iis);
          aiTable[row+1]=readUnsignedByte(iis);

          trackLength+=val;
          buildSection++;
        }
      } while (val!=255);
      // Replaces the first cell after all entries are copied.
      cells[0]=256;
      closeStream(iis);
      buildSection=0;
      return ++loadStep;
    }
    if (loadStep==1) {
      findSpriteSlot(23);
      return ++loadStep;
    }
    if (loadStep==2) {
      findSpriteSlot(22);
      return ++loadStep;
    }
    if (loadStep==3) {
      findSpriteSlot(21);
      return ++loadStep;
    }
    if (loadStep==4) {
      // The row count becomes 16.16 fixed point here. trackLength must be nonzero for the
      // remainder below, which always gives 0.
      trackLength<<=16;
      // The division happens before the shift: roadHalfWidth 200 gives -25<<7 = -3200.
      cameraOffset=-roadHalfWidth/8<<7;
      cameraTrackPos=trackLength%trackLength;
      cameraPos=cameraTrackPos%131072;

      initCars(car);
      return ++loadStep;
    }
    if (loadStep==5) {
      loadScenery(theme);
      return ++loadStep;
    }
    if (loadStep==6) {
      return ++loadStep;
    }
    if (loadStep==7) {
      return ++loadStep;
    }
    if (loadStep==8) {
      System.gc();
      return ++loadStep;
    }
    return 100;
  }

  public void releaseResources() {
    raceKeyMap =null;
    speedTable =null;
    steerSteps =null;
    maxHealth =null;
    boostLevels =null;
    shotAccuracy =null;
    waveTable =null;
    carData =null;
    stubShowTimes=null;stubHit=null;stubData=null;activeIds=null;visibleStubs=null;
    sectionLengths =null;aiTable=null;cells=null;debrisParticles=null;speedLines=null;boostStreaks=null;
    gridLinePos =null;

    for (int ii=0;ii<8;ii++) {
      releaseSprite(1+(ii<<1));
    }
    // loadScenery stores theme in the high 16 bits of skySprite, so this frees slot 17+theme. For
    // theme 0..3 that is the slot it loaded.
    releaseSprite(17+(skySprite>>16));
    releaseSprite(21);

    releaseSprite(23);releaseSprite(22);

    System.gc();
    System.gc();
  }

  public void loadScenery(int theme) {
    int t=theme;
    if (t==0) {
      findSpriteSlot(17);
      skyColor=7252965; floorColor=6204857; gridColor=16777215;
    }else if (t==1) {
      findSpriteSlot(18);
      // Colours are 0xRRGGBB. Subtracting from 0xFFFFFF inverts each channel with no borrow, so
      // the grid stands out from the floor.
      skyColor=8503265; floorColor=12896203; gridColor=16777215-floorColor;
    }else if (t==2) {
      findSpriteSlot(19);
      skyColor=3040172; floorColor=14067814; gridColor=16777215;
    } else {
      findSpriteSlot(20);
      skyColor=14876928; floorColor=16118934; gridColor=16777215-floorColor;
    }

    skySprite=t<<16;

    skyScrollX=0;
    // Both fields start at -1.
    lastBuiltRow=0xffffffff;
    lastSectionStep=0xffffffff;
    placed101=false;
    placed102=false;

    // Prepares the row at cameraTrackPos and the one 65536 (one row) ahead in the other of the two row slots.
    // Both wrap at trackLength.
    buildTrackRow((cameraPos>>16)%(2),(cameraTrackPos%trackLength));
    buildTrackRow((((cameraPos>>16)+1)%(2))
    ,((cameraTrackPos+65536)%trackLength));

  }

    /**
     * Builds row n of the item tables from the cell under x. A repeat of the last n returns at
     * once, because lastBuiltRow is set only at the end. Row n owns stubHit and stubShowTimes entries n*6
     * to n*6+5, and the stubData pairs at twice those indices.
     */
    public void buildTrackRow(int n, int x) {
        int cellIndex;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        if (n == this.lastBuiltRow) {
            return;
        }
        // Drops the low 16 bits, leaving a whole 16.16 cell: x = 0x2A8000 gives 0x2A0000, cell 42.
        int i6 = x & -65536;
        if ((this.raceFlags & 2) != 0) {
            this.currentSection = this.sectionCounter % 7;
            // lastSectionStep holds the step used by the previous call, so this fires once the last
            // step of group buildSection has been used.
            if (this.lastSectionStep == this.sectionLengths[this.buildSection] - 1) {
                int carState1 = this.carData[21];
                int carState2 = this.carData[((this.currentSection + 1) * 27) + 21];
                int carGap = this.carData[((this.currentSection + 1) * 27) + 5] - this.carData[5] >> 8;
                // Within one cell of trackLength the gap is forced to 33, so only the offset 21
                // comparison decides.
                if (this.cameraTrackPos + 65536 > this.trackLength) {
                    carGap = 33;
                }
                if (this.carData[0] > 5 && this.trackIndex == 11) {
                    carGap = 16;
                }
                if (this.trackIndex == 5 || this.trackIndex == 7) {
                    carGap = 16;
                }
                // If record 0's offset 21 is not below the other's and the gap is at least 32,
                // buildSection may step back one group; otherwise it advances by one, wrapping at 7.
                if (carState1 >= carState2 && (this.raceFlags & 2) != 0 && carGap >= 32) {
                    if (carState1 > carState2 && this.cameraTrackPos + 65536 <= this.trackLength) {
                        this.buildSection--;
                        if (this.buildSection < 0) {
                            this.buildSection = 0;
                        } else {
                            this.sectionCounter--;
                            // The step back holds only if record buildSection+1 lacks bit 4096; otherwise
                            // buildSection and sectionCounter are restored. When it holds, flag 128 makes the
                            // next call reposition record currentSection+1.
                            if ((this.carData[(this.buildSection + 1) * 27 + 18] & 4096) == 0) {
                                this.leavingRival = this.currentSection + 1;
                                this.carData[(this.currentSection + 1) * 27 + 18] |= 2;
                                this.raceFlags |= 128;
                            } else {
                                this.buildSection++;
                                this.sectionCounter++;
                            }
                        }
                    }
                } else {
                    this.sectionCounter = this.buildSection + 1;
                    this.buildSection = this.sectionCounter % 7;
                    this.carData[(this.buildSection + 1) * 27 + 5] = i6;
                    // Offset 4 mirrors offset 5 modulo 131072. Adding 131072 first keeps it
                    // non-negative for i6 down to -131072.
                    this.carData[(this.buildSection + 1) * 27 + 4] = (131072 + i6) % 131072;
                    this.leavingRival = this.currentSection + 1;
                    this.carData[(this.currentSection + 1) * 27 + 18] |= 4;
                }
                this.sectionStep = 0;
            } else if ((this.raceFlags & 128) != 0) {
                this.raceFlags &= -129;
                this.carData[(this.currentSection + 1) * 27 + 5] = this.carData[5] - 768;
                this.carData[(this.currentSection + 1) * 27 + 4] = (this.carData[(this.currentSection + 1) * 27 + 5] + 131072) % 131072;
                this.carData[(this.currentSection + 1) * 27 + 9] = 614;
                // 655/65536 is about 1/100, so waveTable[128] scales 614 as a percentage: 100
                // gives 613, 50 gives 306.
                this.carData[(this.currentSection + 1) * 27 + 8] = ((614 * (this.waveTable[128] * 655)) >> 16);
            }
            int i13 = 0;
            // The sum of the sectionLengths entries before buildSection is the first cell of group buildSection, and
            // sectionStep wraps inside that group. With sectionLengths {3, 4}, buildSection 1 and sectionStep
            // 5, cellIndex = 3 + 5 % 4 = 4.
            for (int i14 = 0; i14 <= this.buildSection - 1; i14++) {
                i13 += this.sectionLengths[i14];
            }
            cellIndex = i13 + (this.sectionStep % this.sectionLengths[this.buildSection]);
        } else {
            cellIndex = i6 >> 16;
            int i15 = 0;
            int i16 = 0;
            // Finds the group holding cellIndex. With sectionLengths {3, 4} and cellIndex 5, the loop
            // stops at i15 = 7, so buildSection = 1. sectionStep resets only when cellIndex is a group's
            // first cell (3 here). cellIndex must be below the total of sectionLengths.
            while (i15 <= cellIndex) {
                i15 += this.sectionLengths[i16];
                i16++;
            }
            this.buildSection = i16 - 1;
            if (i15 - this.sectionLengths[this.buildSection] == cellIndex) {
                this.sectionStep = 0;
            }
        }
        if (this.sectionStep == 0) {
            this.skipMirror = true;
        }
        // On the last cell (with a nonzero position), or within one cell of trackLength, flag 64
        // is set. Any other cell gets 256 in its first slot. That decodes below as type 100 and,
        // with flag 64, ends the loop after that slot.
        if ((cellIndex == ((this.trackLength >> 16) - 1) && i6 > 0) || this.cameraTrackPos + 65536 > this.trackLength) {
            if (cellIndex != ((this.trackLength >> 16) - 1)) {
                this.cells[cellIndex * 4] = 256;
            }
            this.raceFlags |= 64;
        }
        int i17 = n * 6;
        if ((this.carData[18] & 131072) == 0) {
            int i18 = 0;
            int i19 = 0;
            while (i18 < 4) {
                if (this.cells[(cellIndex * 4) + i18] != 0) {
                    this.stubHit[i19 + i17] = 0;
                    this.stubShowTimes[i19 + i17] = -50;
                    this.stubData[(i19 << 1) + (i17 << 1)] = i6 + (i18 * 64 << 8);
                    // Bits 8 to 15 of a cell hold the type less 99, so a cell of 0x0305 gives type
                    // 102. Its low byte, 5, is the grid slot used below.
                    int i21 = ((this.cells[(cellIndex * 4) + i18] & 65280) >> 8) + 100 - 1;
                    // Type 101 is placed only while placed101 is clear, and it adds two more entries,
                    // of types 104 and 105. placed101 survives to the next call only if this call
                    // placed one, so 101 never lands on two consecutive rows. A blocked 101 falls
                    // through to the empty-entry branch.
                    if (i21 == 101 && !this.placed101) {
                        this.stubData[(i18 << 1) + 1 + (i17 << 1)] = (106 << 16) | 8192 | 0;
                        i19++;
                        // With roadHalfWidth 240, the 104 entry sits at x +75 and the 105 entry at
                        // -75.
                        this.stubHit[i19 + i17] = 0;
                        this.stubShowTimes[i19 + i17] = -50;
                        this.stubData[(i19 << 1) + (i17 << 1)] = i6 + (i18 * 64 << 8);
                        this.stubData[(i19 << 1) + 1 + (i17 << 1)] = ((this.roadHalfWidth >> 1) - 45 << 24) | (104 << 16) | 20480 | 0;
                        int i24 = i19 + 1;
                        this.stubHit[i24 + i17] = 0;
                        this.stubShowTimes[i24 + i17] = -50;
                        this.stubData[(i24 << 1) + (i17 << 1)] = i6 + (i18 * 64 << 8);
                        this.stubData[(i24 << 1) + 1 + (i17 << 1)] = (-(this.roadHalfWidth >> 1) + 45 << 24) | (105 << 16) | 20480 | 0;
                        i19 = i24;
                        this.placed101 = true;
                        i2 = 1;
                    } else if (i21 != 100) {
                        if ((this.raceFlags & 24) != 0) {
                            this.placed102 = false;
                        }
                        // Type 102 is placed only while placed102 is clear, and placing it sets
                        // placed102. placed102 survives only if this call placed one. So unless raceFlags
                        // 8 or 16 clear it per cell, 102 cannot fill two slots of one row or
                        // consecutive rows. A blocked 102 is emptied like an unknown type.
                        if ((i21 == 102 && !this.placed102) || i21 == 103) {
                            if (i21 == 102) {
                                this.placed102 = true;
                                i3 = 1;
                            }
                            int i29 = this.cells[(cellIndex * 4) + i18] & 255;
                            // aiTable holds 7 ints per group. Field 5 mirrors the column (0 and 2
                            // swap) and field 6 mirrors the row. Both are skipped while skipMirror
                            // is set.
                            if (this.aiTable[(this.buildSection * 7) + 5] == 1 && !this.skipMirror) {
                                if (i29 % 3 == 0) {
                                    i29 += 2;
                                } else if (i29 % 3 == 2) {
                                    i29 = i29 - 2;
                                }
                                i4 = 1;
                            }
                            if (this.aiTable[(this.buildSection * 7) + 6] == 1 && !this.skipMirror) {
                                if (i29 / 3 == 0) {
                                    i29 += 6;
                                } else if (i29 / 3 == 2) {
                                    i29 = i29 - 6;
                                }
                                i4 = 1;
                            }
                            // Grid slot to screen offset, by column i29 % 3 and row i29 / 3. With
                            // roadHalfWidth 240, columns give -60, 0 and 60, and rows give 240, 144
                            // and 48. Each then shifts by trackRandom.nextInt() % 5, which is -4
                            // to 4.
                            int posX = (-(this.roadHalfWidth >> 1)) + (this.roadHalfWidth >> 2) + ((this.roadHalfWidth >> 2) * (i29 % 3)) + (this.trackRandom.nextInt() % 5);
                            int posY = 240 - (96 * (i29 / 3)) + (this.trackRandom.nextInt() % 5);
                            // Packed word: x in the signed top byte, type in bits 16 to 23, y in
                            // bits 8 to 15.
                            this.stubData[(i19 << 1) + 1 + (i17 << 1)] = (posX << 24) | (i21 << 16) | (posY << 8) | 0;
                        } else {
                            // Integer.MAX_VALUE in all three tables marks an empty entry.
                            this.stubHit[i19 + i17] = Integer.MAX_VALUE;
                            this.stubShowTimes[i19 + i17] = Integer.MAX_VALUE;
                            this.stubData[(i19 << 1) + (i17 << 1)] = Integer.MAX_VALUE;
                        }
                    } else {
                        this.stubData[(i19 << 1) + 1 + (i17 << 1)] = 0 | (i21 << 16) | 0 | 0;
                        if ((this.raceFlags & 64) != 0) {
                            // With flag 64, this type 100 entry is the row's last; i18 becomes 5
                            // after the increment.
                            i18 = 4;
                        }
                    }
                } else {
                    this.stubHit[i19 + i17] = Integer.MAX_VALUE;
                    this.stubShowTimes[i19 + i17] = Integer.MAX_VALUE;
                    this.stubData[(i19 << 1) + (i17 << 1)] = Integer.MAX_VALUE;
                }
                i18++;
                i19++;
            }
        }
        this.lastBuiltRow = n;
        // lastSectionStep keeps the step just used, and sectionStep moves on.
        this.lastSectionStep = this.sectionStep++;
        if (this.placed101 && i2 == 0) {
            this.placed101 = false;
        }
        if (this.placed102 && i3 == 0) {
            this.placed102 = false;
        }
        // skipMirror ends set only if this call mirrored a slot, which turns mirroring off for the
        // next call; otherwise it is cleared.
        if (i4 == 1) {
            this.skipMirror = true;
        }
        if (this.skipMirror && i4 == 0) {
            this.skipMirror = false;
        }
    }

    // Records are 27 ints apart; slots 8 to 15 start at offset 216.
    public int findFreeSlot() {
        // Returns a record offset, not a slot number. A slot is free when its offset 5 is -1.
        int carState2 = 8;
        int i2 = 216;
        while (carState2 < 16) {
            if (this.carData[i2 + 5] == -1) {
                return i2;
            }
            carState2++;
            i2 += 27;
        }
        // no free slot: reuse the one farthest ahead of the player
        int maxGap = 0;
        int farthest = -1;
        int carState = 8;
        int carPosition1 = 216;
        while (carState < 16) {
            if ((this.carData[carPosition1 + 18] & 32768) == 0) {
                // Forward gap modulo trackLength. With trackLength 1000, record 0 at 900 and a
                // record at 100, the gap is 100 + 1000 - 900 = 200. Bit 32768 in offset 18
                // excludes a record.
                if (this.carData[carPosition1 + 5] % this.trackLength < this.carData[5] % this.trackLength) {
                    if ((this.carData[carPosition1 + 5] % this.trackLength + this.trackLength) - (this.carData[5] % this.trackLength) > maxGap) {
                        farthest = carPosition1;
                        maxGap = (this.carData[carPosition1 + 5] % this.trackLength + this.trackLength) - (this.carData[5] % this.trackLength);
                    }
                } else if ((this.carData[carPosition1 + 5] % this.trackLength) - (this.carData[5] % this.trackLength) > maxGap) {
                    farthest = carPosition1;
                    maxGap = (this.carData[carPosition1 + 5] % this.trackLength) - (this.carData[5] % this.trackLength);
                }
            }
            carState++;
            carPosition1 += 27;
        }
        if (farthest != -1) {
            return farthest;
        }
        // Reached only when every candidate has bit 32768 or a gap of 0; slot 8 is then
        // overwritten.
        return 8 * 27;
    }

    /**
     * i is a record offset. Offsets 0, 2, 4, 5, 12, 21, 22 and 24 to 26 are kept.
     */
    public void resetEntity(int i) {
        this.carData[i + 1] = 0;
        this.carData[i + 6] = 0;
        this.carData[i + 7] = 0;
        this.carData[i + 8] = 0;
        this.carData[i + 10] = 0;
        this.carData[i + 11] = 0;
        this.carData[i + 13] = 0;
        this.carData[i + 14] = 0;
        this.carData[i + 16] = 0;
        this.carData[i + 15] = 0;
        this.carData[i + 17] = 0;
        this.carData[i + 18] = 0;
        this.carData[i + 19] = 0;
        this.carData[i + 20] = 0;
        this.carData[i + 9] = 0;
        this.carData[i + 3] = 0;
        this.carData[i + 23] = 0;
    }

    /**
     * Builds the record at offset index from the one at index2. Copies from any record but 0 start
     * 24576 behind it.
     */
    public void launchProjectile(int index, int index2) {
        int backOffset = 0;
        this.carData[index2 + 19] = 0;
        resetEntity(index);
        if (index2 != 0) {
            backOffset = 24576;
        }
        this.carData[index + 0] = 51;
        // Lifetime counted down by updateEntities; the record is freed after 100 updates.
        this.carData[index + 10] = 100;
        // Speed drops 256 for every 3 in carData[0]: 9 gives 2576, and 0 gives 3344.
        this.carData[index + 9] = 2832 - ((((this.carData[0] / 3) - 2) * 256));
        this.carData[index + 2] = this.carData[index2 + 2];
        if (index2 == 0) {
            if (this.carData[2 + index2] > this.carData[((this.currentSection + 1) * 27) + 2]) {
                this.carData[index + 2] = this.carData[index + 2] - 2560;
            } else {
                this.carData[index + 2] = this.carData[index + 2] + 2560;
            }
        }
        this.carData[index + 3] = this.carData[index2 + 3] - 4096;
        // Adding trackLength first keeps the position non-negative when the source is under 24576
        // along.
        this.carData[index + 5] = (this.carData[index2 + 5] - backOffset + this.trackLength) % this.trackLength;
        this.carData[index + 4] = (131072 + this.carData[index + 5]) % 131072;
        if (index2 != 0) {
            // abs(nextInt() % 100) is 0 to 99, so the source's offset 23 is a percentage: 0 never
            // sets the flag, and 100 always does.
            if (Math.abs(this.random.nextInt() % 100) < this.carData[index2 + 23]) {
                this.carData[index + 23] = 1;
            }
        }
    }

    /**
     * shooter and victim are record numbers, not offsets. shooter's offset 23 is the percent
     * chance that the hit counts against victim.
     */
    public void shootAt(int shooter, int victim) {
        int index = shooter * 27;
        int index2 = victim * 27;
        int carState = this.carData[23 + index];
        // This reset of record 0 happens even when the checks below return early.
        if (shooter != 0 && this.carData[19] == 3) {
            this.carData[11] = 40;
            this.carData[19] = 0;
        }
        if (shooter == 0) {
            if ((this.carData[index2 + 18] & 2) != 0) {
                return;
            }
        }
        if (this.carData[index2 + 11] > 0) {
            return;
        }
        this.carData[26 + index] = 5;
        this.carData[26 + index2] = 5;
        this.carData[18 + index2] = this.carData[18 + index2] | 512;
        // With flag 16, the hit marks stubHit for the entry named by record 0's offset 25, counting
        // each entry once. Otherwise victim loses 4 from offset 24 and 512 from offset 9.
        if (Math.abs(this.random.nextInt() % 100) < carState) {
            if ((this.raceFlags & 16) != 0) {
                if (this.stubHit[this.carData[25] >> 1] == 0) {
                    this.targetHits++;
                }
                this.stubHit[this.carData[25] >> 1] = 1;
            } else {
                this.carData[index2 + 24] = this.carData[index2 + 24] - 4;
                // -17409 clears bits 1024 and 16384.
                this.carData[index2 + 18] = this.carData[index2 + 18] & -17409;
                this.carData[index2 + 9] = this.carData[index2 + 9] - 512;
            }
        }
    }

    public void updateEntities() {
        // With flag 8, sets flag 32 when an unmarked type 102 entry lies behind record 0. Entries
        // more than 4096 behind cameraTrackPos count a lap ahead, so they do not trigger it.
        if ((this.raceFlags & 8) != 0) {
            for (int i = 0; i < this.visibleStubCount; i++) {
                int recordedX = this.stubData[this.visibleStubs[i]] % this.trackLength;
                if (recordedX < ((this.cameraTrackPos - 4096) + this.trackLength) % this.trackLength) {
                    recordedX += this.trackLength;
                }
                if (((this.stubData[this.visibleStubs[i] + 1] >> 16) & 255) == 102 && recordedX < this.carData[5] % this.trackLength
                        && this.stubHit[this.visibleStubs[i] >> 1] == 0 && (this.carData[18] & 131072) == 0) {
                    this.raceFlags |= 32;
                }
            }
        }
        for (int slotIndex = 8; slotIndex < 16; slotIndex++) {
            int baseOffset = slotIndex * 27;
            if (this.carData[baseOffset + 5] != -1) {
                if (this.carData[baseOffset + 0] == 51) {
                    this.carData[baseOffset + 10] = this.carData[baseOffset + 10] - 1;
                    // Returning ends the whole update, so later slots wait for the next frame.
                    if (this.carData[baseOffset + 10] <= 0) {
                        this.carData[baseOffset + 5] = -1;
                        return;
                    }
                    // Only records behind record 0 are pulled sideways, in steps of 2560 while
                    // more than 1280 apart, so stepping stops within half a step.
                    if (this.carData[baseOffset + 5] < this.carData[5]) {
                        if (Math.abs(this.carData[baseOffset + 2] - this.carData[2]) > 1280) {
                            if (this.carData[baseOffset + 2] > this.carData[2]) {
                                this.carData[baseOffset + 2] = this.carData[baseOffset + 2] - 2560;
                            } else {
                                this.carData[baseOffset + 2] = this.carData[baseOffset + 2] + 2560;
                            }
                        }
                        if (Math.abs(this.carData[baseOffset + 3] - this.carData[3]) > 1280) {
                            if (this.carData[baseOffset + 3] > this.carData[3]) {
                                this.carData[baseOffset + 3] = this.carData[baseOffset + 3] - 2560;
                            } else {
                                this.carData[baseOffset + 3] = this.carData[baseOffset + 3] + 2560;
                            }
                        }
                        projectSegment(this.carData[baseOffset + 2], this.carData[baseOffset + 3], this.carData[4], true);
                        if (this.carData[baseOffset + 5] < this.carData[5]) {
                            if ((this.carData[18] & 131072) == 0) {
                                if (this.carData[baseOffset + 5] > this.carData[5] - (16384)) {
                                    if ((this.raceTick & 1) == 0) {
                                        drawSprite(this.projX, this.projY, 1376269, this.graphics, this.backGraphics);
                                    } else {
                                        drawSprite(this.projX, this.projY, 1376271, this.graphics, this.backGraphics);
                                    }
                                    if (this.carData[11] > 0) {
                                        this.carData[baseOffset + 5] = -1;
                                        return;
                                    }
                                } else {
                                    drawSprite(this.projX, this.projY, 1376271, this.graphics, this.backGraphics);
                                }
                            }
                        }
                    }
                    int slotIdx = 0;
                    // Targets the next id below 8 after this slot in activeIds. The record steps
                    // 2560 on both axes every frame and never holds still.
                    while (slotIdx < this.activeCount && this.activeIds[slotIdx] != slotIndex) {
                        slotIdx++;
                    }
                    if (slotIdx < this.activeCount) {
                        // steer towards the next active car
                        for (; slotIdx < this.activeCount && this.activeIds[slotIdx] >= 8; slotIdx++) {
                        }
                        if (slotIdx < this.activeCount) {
                            int targetOffset = this.activeIds[slotIdx] * 27;
                            if (this.carData[baseOffset + 2] > this.carData[targetOffset + 2]) {
                                this.carData[baseOffset + 2] = this.carData[baseOffset + 2] - 2560;
                            } else {
                                this.carData[baseOffset + 2] = this.carData[baseOffset + 2] + 2560;
                            }
                            if (this.carData[baseOffset + 3] > this.carData[targetOffset + 3]) {
                                this.carData[baseOffset + 3] = this.carData[baseOffset + 3] - 2560;
                            } else {
                                this.carData[baseOffset + 3] = this.carData[baseOffset + 3] + 2560;
                            }
                        }
                    }
                }
                // Every occupied slot moves by its offset 9, whatever its offset 0.
                this.carData[baseOffset + 5] = this.carData[baseOffset + 5] + this.carData[baseOffset + 9];
                this.carData[baseOffset + 4] = (131072 + this.carData[baseOffset + 5]) % 131072;
                // Wrapped windows: ±1024 around this record and ±768 around each listed record
                // below 8. With trackLength 100000 and position 500, this record's window runs
                // from 99476 to 1524.
                int carPosition1 = ((this.carData[baseOffset + 5] - 1024) + this.trackLength) % this.trackLength;
                int marginA = (this.carData[baseOffset + 5] + 1024) % this.trackLength;
                for (int i2 = 0; i2 < this.activeCount; i2++) {
                    if (this.activeIds[i2] < 8) {
                        if ((this.carData[(this.activeIds[i2] * 27) + 18] & 64) == 0) {
                            int carPosition2 = (this.carData[(this.activeIds[i2] * 27) + 5] + 768) % this.trackLength;
                            int marginB = ((this.carData[(this.activeIds[i2] * 27) + 5] - 768) + this.trackLength) % this.trackLength;
                            if ((marginB < carPosition2 && carPosition1 < marginA && marginA > marginB && carPosition1 < carPosition2) || (marginB > carPosition2 && carPosition1 < marginA && marginA > marginB && carPosition1 > carPosition2) || (marginB > carPosition2 && carPosition1 > marginA && marginA < marginB && carPosition1 > carPosition2) || (marginB < carPosition2 && carPosition1 > marginA && marginA > marginB && carPosition1 > carPosition2)) {
                                int otherTF = this.activeIds[i2] * 27;
                                // Reach is 3072 + 11648 sideways and 5824 + 11648 in depth. Record
                                // 0 is hit only when offset 23 is 1; other records only without
                                // bit 2. A hit frees this record and stops the scan.
                                if (this.carData[baseOffset + 2] - 3072 < this.carData[otherTF + 2] + 11648
                                        && this.carData[baseOffset + 2] + 3072 > this.carData[otherTF + 2] - 11648
                                        && this.carData[baseOffset + 3] - 5824 < this.carData[otherTF + 3] + 11648
                                        && this.carData[baseOffset + 3] + 5824 > this.carData[otherTF + 3] - 11648
                                        && (this.carData[baseOffset + 23] == 1 || (this.activeIds[i2] != 0 && (this.carData[otherTF + 18] & 2) == 0))) {
                                    this.carData[baseOffset + 5] = -1;
                                    applyProjectileHit(this.activeIds[i2]);
                                    this.activeCount = this.activeCount;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Types below 100, and type 101, draw nothing.
     */
    public void drawTrackObject(int x, int y, int depth, int type, int index) {
        if (!projectSegment(x, y, depth, true)) {
            return;
        }
        if (type >= 100) {
            int i7 = (55188 - this.projScale) / 7637;
            if (i7 < 0) {
                i7 = 0;
            } else if (i7 >= 6) {
                i7 = 5;
            }
            if (type == 100) {
                if ((this.raceFlags & 64) != 0) {
                    if ((this.carData[18] & 131072) == 0) {
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(0, this.projGroundY, 240, 2);
                    }
                }
                return;
            }
            if (type == 102 && (this.raceFlags & 16) != 0) {
                // Size step: projScale 40000 gives 15188 / 7637 = 1, and 17003 or less gives 5.
                // Step 0 draws no sprite.
                int i8 = (55188 - this.projScale) / 7637;
                if (i8 < 0) {
                    i8 = 0;
                } else if (i8 >= 6) {
                    i8 = 5;
                }
                if (this.stubHit[index >> 1] == 1) {
                    for (int carState = 0; carState < 3; carState++) {
                        drawSprite(this.projX + this.random.nextInt() % 5, this.projY + this.random.nextInt() % 5, 1048608 + (carState % 3), this.graphics, this.backGraphics);
                    }
                    return;
                }
                if (i8 > 0) {
                    drawSprite(this.projX, this.projY, 1507344 + i8, this.graphics, this.backGraphics);
                    drawSprite(this.projX + this.random.nextInt() % 2, this.projY + this.random.nextInt() % 2, 1376271, this.graphics, this.backGraphics);
                    this.graphics.setColor(0);
                    this.graphics.fillRect(this.projX - (getFrameWidth(1507344 + i8) >> 1), this.projGroundY, getFrameWidth(1507344 + i8), 2);
                }
            } else {
                if (102 <= type && type <= 106) {
                    // A y of exactly 2048 is projected at 20480.
                    if (!projectSegment(x, y == 2048 ? 20480 : y, depth, true)) {
                        return;
                    }
                    // Width 45 - i9 runs from 45 down to 2. Distance 34368 gives i9 = 20 and a
                    // width of 25.
                    int i9 = (55188 - this.projScale) / 1041;
                    if (i9 < 0) {
                        i9 = 0;
                    } else if (i9 >= 44) {
                        i9 = 43;
                    }
                    this.graphics.setColor(16711680);
                    if (type == 103) {
                        this.graphics.setColor(16776960);
                    }
                    if (type == 102) {
                        this.graphics.setColor(16744448);
                        if ((this.raceFlags & 8) != 0) {
                            this.graphics.setColor(255);
                        }
                    }
                    if (this.stubHit[index >> 1] == 1) {
                        this.graphics.setColor(65280);
                    }
                    // The sideways offset is 1.5 times (44 - i9), signed like x and 0 when x is 0.
                    // For example, i9 = 20 gives 36.
                    int maxA = 44 - i9;
                    int i11 = maxA + (maxA >> 1);
                    int i12 = x < 0 ? -i11 : i11;
                    if (x == 0) {
                        i12 = 0;
                    }
                    int i13 = 320;
                    // At full size (i9 = 0), the shape is drawn only when depth is above cameraPos
                    // - 1024.
                    if (depth > this.cameraPos - 1024 && i9 == 0 || i9 > 0) {
                        // Types 102 and 103 use shape 0, and 104 to 106 use shapes 1 to 3.
                        if (type - 102 <= 1) {
                            i13 = drawShape(this.projX + i12, this.projY, 45 - i9, 0);
                        } else {
                            i13 = drawShape(this.projX + i12, this.projY, 45 - i9, type - 1 - 102);
                        }
                    }
                    // Keeps the bar 2 below the shape. With no shape drawn, i13 stays 320, so a
                    // projGroundY under 320 becomes 322.
                    this.projGroundY = this.projGroundY < i13 ? i13 + 2 : this.projGroundY;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(this.projX - ((45 - i9) >> 1) + i12, this.projGroundY, 45 - i9, 2);
                }
            }
        }
    }

    // debrisParticles holds 5 ints per particle, other tables 7
    public void initParticle(int particleNo, int originX, int originY, int[] particles) {
        // Java's % keeps the dividend's sign, so odd particles spread over -44..44 and even ones
        // over -45..45.
        int spread = -45;
        if (particleNo % 2 == 0) {
            spread += 91;
        }
        int jitter = 3;
        int xIndex = 7 * particleNo + 0;
        int yIndex = 7 * particleNo + 1;
        int screenXIndex = 7 * particleNo + 5;
        int screenYIndex = 7 * particleNo + 6;
        int depthIndex = 7 * particleNo + 2;
        if ((particles == this.debrisParticles)) {
            jitter = 3;
            xIndex = 5 * particleNo + 0;
            yIndex = 5 * particleNo + 1;
            screenXIndex = 5 * particleNo + 3;
            screenYIndex = 5 * particleNo + 4;
            depthIndex = 5 * particleNo + 2;
        }
        // x and y are relative to the centre (120, 160) with -2..2 jitter, and depth restarts at
        // 255.
        particles[xIndex] = originX + (this.random.nextInt() % spread) - (120 + this.random.nextInt() % jitter);
        particles[yIndex] = originY - (160 + this.random.nextInt() % jitter);
        // boostStreaks spreads uniformly over the 240x320 screen. Fields 5 and 6 become 0, since %
        // 1 is always 0.
        if (particles == this.boostStreaks) {
            jitter = 1;
            yIndex = 7 * particleNo + 1;
            screenXIndex = 7 * particleNo + 5;
            screenYIndex = 7 * particleNo + 6;
            depthIndex = 7 * particleNo + 2;
            int dispA = Math.abs(this.random.nextInt() % 241);
            int dispB = Math.abs(this.random.nextInt() % 321);
            particles[7 * particleNo] = dispA - (120);
            particles[yIndex] = dispB - (160);
        }
        particles[screenXIndex] = this.random.nextInt() % jitter;
        particles[screenYIndex] = this.random.nextInt() % jitter;
        particles[depthIndex] = 255;
    }

    public void drawDebris(int offX, int base, int type, int y) {
        int horizon = 214;
        int coord = (base - y) - (horizon + 39);
        for (int limit = 0; limit < 6; limit++) {
            int i6 = 5 * limit;
            // Scales by 256/depth: x 40 at depth 128 gives 80, before offX is added.
            this.debrisParticles[3 + i6] = (this.debrisParticles[0 + i6] << 8) / this.debrisParticles[2 + i6] + offX;
            this.debrisParticles[4 + i6] = (this.debrisParticles[1 + i6] << 8) / this.debrisParticles[2 + i6] + horizon;
            this.debrisParticles[2 + i6] = this.debrisParticles[2 + i6] - 32;
            // Depth falls by 32 per call, and a depth of exactly 0 becomes 1 so the next division
            // has a nonzero divisor.
            if (this.debrisParticles[2 + i6] == 0) {
                this.debrisParticles[2 + i6]++;
            }
            // Each bound gets -2..2 random slack. A particle out of bounds respawns around offX.
            if (this.debrisParticles[3 + i6] <= 240 + (this.random.nextInt() % 3) && this.debrisParticles[4 + i6] <= 320 + (this.random.nextInt() % 3) && this.debrisParticles[3 + i6] >= this.random.nextInt() % 3 && this.debrisParticles[4 + i6] >= this.random.nextInt() % 3 && this.debrisParticles[2 + i6] > (this.random.nextInt() % 3)) {
                // coord shifts only the drawn y, and the sprite id is type or type + 2.
                drawSprite(this.debrisParticles[3 + i6], this.debrisParticles[4 + i6] + coord, type + (this.random.nextInt() & 2), this.graphics, this.backGraphics);
            } else {
                initParticle(limit, offX, horizon, this.debrisParticles);
            }
        }
    }

    public GameScreen(MachMidlet parentClass)
    {
        // false keeps key events delivered to keyPressed and the related callbacks.
        super(false);
        this.owner = parentClass;
    }

    /**
     * Leaving the screen pauses, stops all players and sets wasHidden; hideCount counts
     * how often this happened.
     */
    public void hideNotify() {
        paused = true;
        stopAllSounds();
        loadProgress = 0;
        wasHidden = true;
        paintCount = 0;
        hideCount++;
    }

    /**
    * Draws the moving speed lines.
    */
    public void drawSpeedLines(int offX, int screenY){
        final int horizon = 214;
        // Projected y is relative to horizon row 214; this shifts it so that row lands at screenY
        // - 39.
        int correction = screenY - (horizon + 39);
        final int step = 32;
        int intensity;
        int x1, y1, lineColor;
        
        // Only the first six particles are updated and drawn.
        for (int i = 0; i < 7 - 1; i++){
            x1 = speedLines[0 + i * 7];                           y1 = speedLines[1+i * 7];
            // Each particle uses 7 ints: x, y, depth, current screen x and y, then previous screen
            // x and y. The previous point is projected before depth shrinks, so each line spans
            // one frame of movement.
            speedLines[5+i * 7]=(x1<<8)/speedLines[2+i * 7]+offX;
            speedLines[6+i * 7]=(y1<<8)/speedLines[2+i * 7]+horizon;
            speedLines[2+i * 7]-=step;
            intensity=speedLines[2+i * 7]; if(intensity<0) {intensity=0;}
            // Depth 0 is bumped to 1 so the projection below never divides by zero; intensity was
            // taken before this.
            if(speedLines[2+i * 7]==0) {speedLines[2+i * 7]++;}
            speedLines[3+i * 7]=(x1<<8)/speedLines[2+i * 7]+offX;
            speedLines[4+i * 7]=(y1<<8)/speedLines[2+i * 7]+horizon;

            // A particle that leaves the 240x320 screen or reaches depth zero is respawned; the
            // bounds carry a small random jitter.
            if(speedLines[3+i * 7]>240+random.next()%3 || speedLines[4+i * 7]>320+random.next()%3
                    || speedLines[3+i * 7] < 0+random.next()%3 || speedLines[4+i * 7] < 0+random.next()%3
                    || speedLines[2+i * 7] <= 0+random.next()%3)
                initParticle(i, offX, horizon, speedLines);
            else {
                // Shift binds looser than minus, so the G term is intensity<<8 and the B term is
                // intensity: all three channels equal the clamped depth.
                lineColor=(255<<24)|(
                ((intensity)         <<16)   | // R
                (255-(255-intensity)    <<8)    | // G
                (255-(255-intensity))       ); // B

                graphics.setColor(lineColor);
                graphics.drawLine(speedLines[5+i * 7], speedLines[6+i * 7]+correction, speedLines[3+i * 7], speedLines[4+i * 7]+correction);
            }
        }
    }

    /**
    * Draws the boost streaks.
    */
    public void drawBoostStreaks(int offX){
        int x1, y1;
        
        graphics.setColor(16777215);
        for(int i=0; i<20; i++){
            x1 = boostStreaks[0+i*7];                           y1 = boostStreaks[1+i*7];
            boostStreaks[5+i*7]=(x1<<8)/boostStreaks[2+i*7]+offX;
            boostStreaks[6+i*7]=(y1<<8)/boostStreaks[2+i*7]+horizonY;
            // Boost streaks lose 40 depth units per frame and are projected around (offX,
            // horizonY).
            boostStreaks[2+i*7]-=40;
            if(boostStreaks[2+i*7]==0) {boostStreaks[2+i*7]++;}
            boostStreaks[3+i*7]=(x1<<8)/boostStreaks[2+i*7]+offX;
            boostStreaks[4+i*7]=(y1<<8)/boostStreaks[2+i*7]+horizonY;
            if(boostStreaks[3+i*7]>240 || boostStreaks[4+i*7]>320
                    || boostStreaks[3+i*7]<0 || boostStreaks[4+i*7]<0
                    || boostStreaks[2+i*7]<=0)
                initParticle(i,0,0,boostStreaks);
            else {
                graphics.drawLine(boostStreaks[5+i*7], boostStreaks[6+i*7],
                                boostStreaks[3+i*7], boostStreaks[4+i*7]);
            }
        }
    }

    /**
    * Renders the track segments (and the cars, signs, etc.) to the screen.
    */
    public void renderSprites() {
        // The visible window runs from 4096 behind cameraTrackPos to 24576 ahead, modulo trackLength;
        // adding trackLength first keeps minPhase non-negative when cameraTrackPos is under 4096. Example:
        // trackLength 100000 and cameraTrackPos 2000 give minPhase 97904 and maxPhase 26576, a wrapped
        // window.
        int minPhase = (cameraTrackPos-4096+trackLength)%trackLength;
        int maxPhase = (cameraTrackPos+24576)%trackLength;

        activeCount = 0;
        carData[18] &= ~0x10;
        int h, a, i;
        int carIx = 0;
        int carPosition, carZ, carRange;

        final int sign_f = 51;

        // collect the objects within the visible range
        for(h=0; h<16; h++, carIx += 27) {
            // Each of the 16 objects takes 27 ints of carData. Field 5 is its track position,
            // with -1 meaning absent, and field 18 holds its flags. Object 0 skips the rival
            // checks.
            register: {
                if(0 < h && h < 8) {
                    // Objects 1 to 7 count only when raceFlags bit 2 is set, they are car
                    // currentSection+1, leavingRival or buildSection+1, and they have a position or carData[21]
                    // is set. Otherwise their bits 2 and 4 are cleared.
                    if((raceFlags&2)==0 || h!=currentSection+1 && h!=leavingRival && h!=buildSection+1
                    || carData[carIx+5]==0 && carData[21]==0) {
                        carData[carIx+18]&=~6;
                        break register;
                    }
                    if(h==leavingRival && (carData[carIx+18]&4)==0
                    && (carData[carIx+18]&2)==0) break register;
                }
                // A type-51 object from slot 8 up that object 0 has passed sets bit 0x10 in object
                // 0's flags.
                if(h>=8 && carData[carIx]==sign_f && carData[carIx+5]!=-1
                && carData[5]>carData[carIx+5]) {
                    carData[18]|=0x10;
                }
                // Bit 0x8000 picks range value 98304 (0x18000), whose 0x10000 bit lets the object
                // register even while object 0 has flag 0x20000 set.
                if((carData[carIx+18]&0x8000)!=0)
                    carRange=98304;
                else
                    carRange=32768;

                // Both range bits are cleared every frame and set again only for objects found in
                // the window.
                carData[carIx+18]&=~0x18000;
                if(((carRange&0x10000)!=0 || (carData[18]&0x20000)==0)
                && carData[carIx+5]!=-1) {
                    carPosition=(carData[carIx+5]%trackLength);
                    // When minPhase >= maxPhase the window wraps past the track end, so a position
                    // counts if it is above minPhase or below maxPhase.
                    if(minPhase<maxPhase) {
                        if(carPosition>minPhase && carPosition<maxPhase) {
                            activeIds[activeCount++]=h;
                            carData[carIx+18]|=carRange;
                        }
                    }
                    else if((carPosition>minPhase && carPosition<trackLength)
                    || (carPosition>=0 && carPosition<maxPhase)) {
                        activeIds[activeCount++]=h;
                        carData[carIx+18]|=carRange;
                    }
                }
            }
        }

        // sort the visible objects by track position
        for(a=0; a<activeCount; a++)
        {
            carPosition=(carData[activeIds[a]*27+5]%trackLength);
            // Positions behind the window start are lifted by trackLength, so after a wrap the
            // objects past the track end sort after those before it.
            if(carPosition<((cameraTrackPos-4096+trackLength)%trackLength))
                carPosition+=trackLength;

            for(i=a+1; i<activeCount; i++) {
                carZ = carData[activeIds[i]*27+5]%trackLength;
                if(carZ<((cameraTrackPos-4096+trackLength)%trackLength))
                    carZ+=trackLength;
                if(carZ<carPosition)
                {
                    carZ=activeIds[i];
                    activeIds[i]=activeIds[a];
                    activeIds[a]=carZ;
                    // Swapping a nearer entry in and stepping a back makes the outer loop re-check
                    // the same index, so the list ends up ascending by position.
                    a--;
                    break;
                }}}

        // collect the visible stubs
        visibleStubCount=0;
        for(a=0; a<12; a++)
        {
            // Even entries hold a position, with Integer.MAX_VALUE marking an empty one. Odd
            // entries pack x in bits 24-31, kind in 16-23 and y in 8-15. A stub shows only when
            // that low byte is zero and its stubShowTimes time is not later than raceTick.
            if(stubData[a<<1]!= Integer.MAX_VALUE
            && (stubData[(a<<1)+1]&255) == 0 && stubShowTimes[a]-raceTick <= 0)
            {
                carPosition=stubData[a<<1]%trackLength;
                if(minPhase<maxPhase) {
                    if(carPosition>minPhase && carPosition<maxPhase)
                        visibleStubs[visibleStubCount++]=a<<1;
                }
                else if((carPosition>minPhase && carPosition<trackLength)
                || (carPosition>=0 && carPosition<maxPhase)) {
                    visibleStubs[visibleStubCount++]=a<<1;
                }
            }}

        // sort the visible stubs by track position
        for(a=0; a<visibleStubCount; a++)
        {
            carPosition=stubData[visibleStubs[a]]%trackLength;

            if(carPosition<((cameraTrackPos-4096+trackLength)%trackLength))
                carPosition+=trackLength;

            carIx = (stubData[visibleStubs[a]+1]>>16)&0xFF;

            // Stub kinds 102 to 106 sort last and so are drawn first, behind everything else.
            if(102 <= carIx && carIx <= 106)
                carPosition=Integer.MAX_VALUE;

            for(i=a+1; i<visibleStubCount; i++)
            {
                carZ=stubData[visibleStubs[i]]%trackLength;

                if(carZ<((cameraTrackPos-4096+trackLength)%trackLength))
                    carZ+=trackLength;

                carIx=(stubData[visibleStubs[i]+1]>>16)&0xFF;

                if(102 <= carIx && carIx <= 106)
                    carZ=Integer.MAX_VALUE;

                if(carZ<carPosition)
                {
                    carZ=visibleStubs[i];
                    visibleStubs[i]=visibleStubs[a];
                    visibleStubs[a]=carZ;
                    a--;
                    break;
                }}}

        // draw stubs and objects from the far end
        for(h=visibleStubCount-1, i=activeCount-1;
            h >= 0 || i>=0; )
        {
            // The farther of the next object and the next stub is drawn; an object wins a tie.
            a = 0; int best = Integer.MIN_VALUE;

            if(i>=0)
            {
                carZ=carData[activeIds[i]*27+5]%trackLength;

                if(carZ<((cameraTrackPos-4096+trackLength)%trackLength))
                    carZ+=trackLength;

                if(carZ>best)
                    { a=2; best=carZ; }
            }
            if(h>=0)
            {
                carZ=stubData[visibleStubs[h]]%trackLength;

                if(carZ<((cameraTrackPos-4096+trackLength)%trackLength))
                    carZ+=trackLength;

                carIx=(stubData[visibleStubs[h]+1]>>16)&0xFF;

                if(102 <= carIx && carIx <= 106)
                    carZ=Integer.MAX_VALUE;

                if(carZ>best)
                    { a=1; }
            }
            if(a==1)
            {
                // x and y are passed shifted left by 8, and the position is reduced modulo 131072.
                drawTrackObject
                (  (stubData[visibleStubs[h]+1]>>24)<<8,
                    ((stubData[visibleStubs[h]+1]>>8)&0xFF)<<8,
                    stubData[visibleStubs[h]]%131072,
                    (stubData[visibleStubs[h]+1]>>16)&0xFF, visibleStubs[h]);
                h--;
            }
            else if(a!=0)
            {
                if(activeIds[i]<8)
                    drawCar(activeIds[i]);
                else
                {
                    carIx = activeIds[i]*27;

                    if(projectSegment(carData[carIx+2], carData[carIx+3],
                                    carData[carIx+4], false))
                    {
                        // Example: projScale 17000 gives 38188/7637 = 5, and 40000 gives 1.
                        // Results below 0 or from 6 up are clamped to frames 0 to 5.
                        carZ = (55188-projScale)/7637;

                        if(carZ<0) { carZ = 0; } else if(carZ>=6) { carZ = 5; }

                        // 1507328 is 23<<16, so this draws frame carZ of sprite 23.
                        drawSprite(projX, projY, 1507328 + carZ, graphics, backGraphics);
                    }
                }
                i--;
            }}
    }

    public int getSpriteCount() {
        return 32;
    }

    /**
    * Loads the data of the next sprite in the sprite buffer to the memory.
    */
    public boolean loadNextSprite() {
        // One sprite is reloaded per call so loading can be spread over frames. It returns true
        // after the 32nd, and loadIndex is not reset.
        if(spriteSlots[loadIndex]>=0)
            loadSprite(loadIndex, spriteSlots[loadIndex]);
        loadIndex++;
        return loadIndex==32;
    }

    /**
    * Releases the data of a sprite in the sprite buffer to free
    * the associated memory.
    *
    * @param spriteNo
    *   the number of the sprite to release
    */
    public void releaseSprite(int spriteNo) {
        byte slot = spriteSlots[spriteNo];
        if(slot>=0) {
            images[slot]=null;
            anchorY[slot]=null; anchorX[slot]=null; frameHeights[slot]=null;
            frameWidths[slot]=null; frameSrcY[slot]=null; frameSrcX[slot]=null;
            spriteSlots[spriteNo]=-1;
            System.gc();
        }
    }

    public int findSpriteSlot(int spriteNo) {
        // Only a slot above 0 counts as cached here; a sprite in slot 0 goes through loadSprite,
        // which returns early if it is still there.
        if(spriteSlots[spriteNo]>0) {return spriteSlots[spriteNo];}

        // A free slot from 1 to 31 is preferred; if none is free, slot 0 is overwritten.
        for(int j=1; j<32; j++)
        {
            if(images[j]==null) {
                return loadSprite(spriteNo,j);
            }
        }
        return loadSprite(spriteNo,0);
    }

    public int loadSprite(int spriteNo, int slot) {
        if(spriteSlots[spriteNo]==(byte)slot && images[slot]!=null) {return slot;}

        // Any sprite mapped to this slot is unmapped so it reloads on next use instead of reading
        // the new data.
        for(int j=0; j<32; j++)
            { if(spriteSlots[j]==slot) {spriteSlots[j]=-1;} }

        images[slot]=null;
        anchorY[slot]=null; anchorX[slot]=null; frameHeights[slot]=null;
        frameWidths[slot]=null; frameSrcY[slot]=null; frameSrcX[slot]=null;
        System.gc();

        // D1 starts with 32 shorts of frame counts. The counts before spriteNo sum to its first
        // frame index, then its own count is read and the remaining shorts are skipped. Example:
        // spriteNo 2 adds counts 0 and 1, reads count 2 and skips 29*2 = 58 bytes.
        InputStream is = openResource("D1");
        skipBytes(is, 0);
        int offset=0;
        for(int j=0; j<spriteNo; j++)
            offset+=readShort(is);
        short count=readShort(is);
        for(int j=0; j<(32-spriteNo-1)*2; j++)
            readUnsignedByte(is);
        // each frame entry holds six shorts
        skipBytes(is, offset*12);

        frameSrcX[slot]=new short[count];
        frameSrcY[slot]=new short[count];
        frameWidths[slot]=new short[count];
        frameHeights[slot]=new short[count];
        anchorX[slot]=new short[count];
        anchorY[slot]=new short[count];
        for(int j=0; j<count; j++)
        {
            frameSrcX[slot][j]=readShort(is);
            frameSrcY[slot][j]=readShort(is);
            frameWidths[slot][j]=readShort(is);
            frameHeights[slot][j]=readShort(is);
            anchorX[slot][j]=readShort(is);
            anchorY[slot][j]=readShort(is);
        }
        closeStream(is);
        images[slot]=loadImage("BS"+spriteNo+".png");
        spriteSlots[spriteNo]=(byte)slot;
        return slot;
    }

    public int getAnchorX(int frameId) {
        // A frame ID holds the sprite number in the high 16 bits and the frame number in the low
        // 16. A sprite that is not loaded goes into slot 0.
        int spriteId=frameId>>16;
        int frameNo=frameId&65535;
        int buffer=spriteSlots[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        return anchorX[buffer][frameNo];
    }

    public int getAnchorY(int frameId) {
        final int spriteId=frameId>>16;
        final int frameNo=frameId&65535;
        int buffer=spriteSlots[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        return anchorY[buffer][frameNo];
    }

    public int getFrameWidth(int frameId) {
        final int spriteId=frameId>>16;
        final int frameNo=frameId&65535;
        int buffer=spriteSlots[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        // Bit 15 of the width is the mirror flag, so it is masked off.
        return frameWidths[buffer][frameNo]&0x7FFF;
    }

    public int getFrameHeight(int frameId) {
        final int spriteId=frameId>>16;
        final int frameNo=frameId&65535;
        int buffer=spriteSlots[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        return frameHeights[buffer][frameNo]&0x7FFF;
    }

    public void setClip(int new_clipX, int new_clipY, int new_clipW, int new_clipH) {
        clipX=new_clipX; clipY=new_clipY;
        clipW=new_clipW; clipH=new_clipH;
    }

    /**
    * Draws certain area of a sprite.
    *
    * The only advantage of this function over the <CODE>drawSprite</CODE>
    * function is that it provides a simple way to specify the size of a
    * drawn (rectangular) part of a sprite.
    *
    * @param  x
    *   horizontal position on screen to which the (left) edge of the sprite
    *   will be fitted
    * @param  y
    *   vertical position on screen to which the (top) edge of the sprite will
    *   be fitted
    * @param  frameId
    *   the ID of the (sub)frame to draw
    *   (see <CODE>drawSprite</CODE> function for details)
    * @param  offsetX
    *   left offset of the cliped part
    * @param  offsetY
    *   top offset of the clipped part
    * @param  width
    *   width of the region to draw
    * @param  height
    *   height of the region to draw
    */
    public void drawSpriteScaled(int x, int y, int frameId, Graphics g, Graphics gb, int offsetX, int offsetY, int width, int height) {
        final int spriteId = frameId>>16;
        final int frameNo = frameId & 0xFFFF;
        int buffer = spriteSlots[spriteId];
        if(buffer<0) {buffer=loadSprite(spriteId, 0);}

        if(offsetX < 0) {offsetX = 0;}
        if(offsetY < 0) {offsetY = 0;}

        // The frame entry is narrowed in place for one drawSprite call and restored afterwards.
        // Width and height are saved whole so the mirror bit comes back unchanged.
        short old_frameWidth = frameWidths[buffer][frameNo];
        short old_frameHeight = frameHeights[buffer][frameNo];

        frameSrcX[buffer][frameNo]+=offsetX; frameSrcY[buffer][frameNo]+=offsetY;

        // Width and height lose the offset with bit 15 kept, then are capped at the requested
        // size.
        frameWidths[buffer][frameNo]=(short)((frameWidths[buffer][frameNo]&0x8000)
            |((frameWidths[buffer][frameNo]&0x7FFF)-offsetX));
        frameHeights[buffer][frameNo]=(short)((frameHeights[buffer][frameNo]&0x8000)
            |((frameHeights[buffer][frameNo]&0x7FFF)-offsetY));

        if((frameWidths[buffer][frameNo]&0x7FFF)>width) { frameWidths[buffer][frameNo]=(short)((frameWidths[buffer][frameNo]&0x8000)|width);}
        if((frameHeights[buffer][frameNo]&0x7FFF)>height) { frameHeights[buffer][frameNo]=(short)((frameHeights[buffer][frameNo]&0x8000)|height);}

        drawSprite(x, y, spriteId<<16 | frameNo, g, gb);

        frameSrcX[buffer][frameNo]-=offsetX; frameSrcY[buffer][frameNo]-=offsetY;
        frameWidths[buffer][frameNo]=old_frameWidth; frameHeights[buffer][frameNo]=old_frameHeight;
    }

    public void drawSprite(int x,int y,int frameId, Graphics g, Graphics gb) {
        int spriteId=frameId>>16;
        int frameNo=frameId&65535;
        int buffer = spriteSlots[spriteId];
        if(buffer<0)
            buffer = loadSprite(spriteId,0);
        int transform=0; //Sprite.TRANS_NONE;
        if((frameWidths[buffer][frameNo] & 0x8000) != 0) {transform |= 2; } //mirror - Sprite.TRANS_MIRROR;

        int offsetX=x-anchorX[buffer][frameNo];
        int offsetY=y-anchorY[buffer][frameNo];

        int screenX=offsetX;
        int screenY=offsetY;
        int width=frameWidths[buffer][frameNo]&0x7FFF;
        int height=frameHeights[buffer][frameNo]&0x7FFF;

        // Clipping uses the rectangle from setClip, not the Graphics clip. Right and bottom edges
        // are cut first, then left and top.
        if(screenX+width > clipX+clipW)
            width = clipX+clipW - screenX;

        if(screenY+height > clipY+clipH)
            height = clipY+clipH - screenY;

        if(screenX < clipX) {
            width -= clipX - screenX; screenX = clipX;
        }
        if(screenY < clipY) {
            height -= clipY - screenY; screenY = clipY;
        }

        if(width <= 0 || height <= 0) return;

        // Mirrored frames take their source column from the right end. With full width 20 and 5
        // pixels cut on the left, srcX is frameSrcX + 20 - 5 - 15 = frameSrcX, because the cut
        // screen side matches the source's right side.
        if(transform != 0){
                //reflecting version:
                g.drawRegion(images[buffer],frameSrcX[buffer][frameNo]+
                ((frameWidths[buffer][frameNo]&0x7FFF)-screenX+offsetX)-width,
                frameSrcY[buffer][frameNo]+screenY-offsetY,
                width, height,transform, screenX, screenY, 0);
        }else{
                g.drawRegion(images[buffer],frameSrcX[buffer][frameNo]+screenX-offsetX,
                frameSrcY[buffer][frameNo]+screenY-offsetY,
                width, height,transform, screenX, screenY, 0);
        }
    }

    public void setLanguage(int newLanguage) {
        // Text pages depend on the language, so a language change reloads all of them.
        if(pageLanguage!=newLanguage) {
            releasePages();
            pageLanguage=(byte)newLanguage;
            loadPages();
        }}

    public boolean loadNextPage() {

        final int pageNo=pageLoadIndex;

        // pageSlots holds a slot per page: (byte)255 means none, and (byte)254 on page 0 also asks
        // for the default page.
        if(pageSlots[pageNo]!=(byte)255)
            loadPage(pageNo,pageSlots[pageNo]);
        if(pageNo == 0 && pageSlots[0]==(byte)254)
        {
            loadDefaultPage();
        }
        pageLoadIndex++; return(pageLoadIndex==6);
    }

    public void releasePages() {
        int i, j;

        if(pageTexts==null) { return; }

        for(j=0; j<6; j++)
        {
            if(pageTexts[j]==null) {continue;}

            for(i=0; i<pageTexts[j].length; i++)
            {
                pageTexts[j][i] = null;
            }
            pageTexts[j] = null;
        }

        pageTexts = null;
        System.gc();
    }

    public void loadPages() {
        int pageNo;

        for(pageNo=0; pageNo<6; pageNo++)
        {
            if(pageSlots[pageNo]!=(byte)255) {loadPage(pageNo,pageSlots[pageNo]);}
        }

        if(pageSlots[0]==(byte)254) {loadDefaultPage();}
    }
    
    public int getPageCount() {
        return 6;
    }

    public void unloadPage(int pageNo) {
        if(pageSlots[pageNo]!=(byte)255)
        {
            int slot = pageSlots[pageNo];

            for(int i=0; i<pageTexts[slot].length; i++)
                {pageTexts[slot][i] = null;}
            pageTexts[slot] = null;
            pageSlots[pageNo] = (byte)255;
        }
        System.gc();
    }

    public int loadDefaultPage() {
        loadPage(-2,0);
        return 5;
    }

    public StringBuffer getText(int textId)
    {
        int pageNo=textId>>16;
        // A stored 255 reads as -1 here, so a missing page loads into slot 0.
        int slot=pageSlots[pageNo];

        if(slot<0)
            slot = loadPage(pageNo,0);

        return pageTexts[slot][textId&65535];
    }

    public String bufferToString(StringBuffer buffer){return buffer.toString();}

    public int findPageSlot(int pageNo) {
        if(pageSlots[pageNo]>0) {return pageSlots[pageNo];}

        for(int j=1; j<6; j++)
        {
            if(pageTexts==null||pageTexts[j]==null) {
                return loadPage(pageNo,j);
            }
        }
        return loadPage(pageNo,0);
    }

    public int loadPage(int pageNo, int res) {
        if(pageTexts==null) {pageTexts=new StringBuffer[6][];}

        int i, j;
        // Pages mapped to slot res are unmapped first, since that slot's text is about to be
        // replaced.
        for(j=0; j<6; j++)
            { if(pageSlots[j]==res) {pageSlots[j]=(byte)255;} }

        if(pageTexts[res]!=null)
        {
            for(i=0; i<pageTexts[res].length; i++)
                {pageTexts[res][i] = null;}
            pageTexts[res] = null;
            System.gc();
        }

        short ofs_chars=0;
        int fileNo=0;
        int len=5;
        int i2k;

        InputStream is = openResource("D2");
        // The page table sits at byte 11714 of D2 after one skipped byte. Each page has a length
        // byte then five (file byte, offset short) entries, one per language, and the entry at
        // pageLanguage is kept. Reading through pageNo leaves that page's values.
        skipBytes(is, 11714);

        if(pageNo!=-2)
        {
            readUnsignedByte(is);
            for(j=0; j<=pageNo; j++)
            {
                len=readUnsignedByte(is);
                for(i2k=0; i2k<=pageLanguage; i2k++)
                {
                    fileNo=readUnsignedByte(is);
                    ofs_chars=readShort(is);
                }
                for(; i2k<5; i2k++) {
                    readUnsignedByte(is);
                    readShort(is);
                }
            }
        }
        else
        {
            // The default page reads only a file number; its length stays 5 and its offset 0, and
            // it is not recorded in pageSlots.
            fileNo=readUnsignedByte(is);
        }
        closeStream(is);

        InputStream strings = openResource("D"+Integer.toString(fileNo));
        skipBytes(strings, ofs_chars);

        // zero-terminated strings
        pageTexts[res]=new StringBuffer[len];
        for(i=0; i<len; i++)
        {
            pageTexts[res][i]=new StringBuffer();
            // Each byte becomes one char, so text is limited to codes 1-255.
            for(int c=readUnsignedByte(strings); c!=0; c=readUnsignedByte(strings))
                pageTexts[res][i].append((char)c);
        }
        closeStream(strings);

        if(pageNo>=0) {pageSlots[pageNo]=(byte)res;}
        return res;
    }

    public int[] getItemData(int sectionNo)
    {
        if(itemSections==null)
        {
            // Sections are read once from D2 offset 11811 and kept. There are 28 (3*9+1), each a
            // short count followed by that many shorts.
            itemSections=new int[3*9+1][];
            int mapSectionNo;
            InputStream is;
            is = openResource("D2");
            skipBytes(is, 11811);
            for(mapSectionNo=0; mapSectionNo<=3*9; mapSectionNo++)
            {
                short ofs_chars=readShort(is);
                itemSections[mapSectionNo]=new int[ofs_chars];

                int i4k;
                for(i4k=0; i4k < ofs_chars; i4k++)
                {
                    short twChar=readShort(is);
                    // The top 6 bits move to bit 16 and the low 10 bits stay, matching the
                    // high/low split of text IDs. Example: 0x0C05 becomes (3<<16)|5.
                    itemSections[mapSectionNo][i4k]=((twChar&64512)<<6)|(twChar&1023);
                }
            }
            closeStream(is);
        }

        return itemSections[sectionNo];
    }

	public void showNotify()
	{
		loadProgress = 0;
		paintCount = 0;
		paused = false;
	}

	public void loadResources()
	{
		currentSoundGroup = -1;
		try
		{
			InputStream resourceAsStream = getClass().getResourceAsStream("SB");
			soundGroupCount = (byte) resourceAsStream.read();
			// The SB layout is a byte, a length-prefixed block, a counted byte list, two shorts
			// per entry of that list, then counted zero-terminated strings.
			short blockLength = readShort(resourceAsStream);
			soundGroupTable = new byte[blockLength];
			readBytes(resourceAsStream, soundGroupTable, 0, blockLength);
			soundCount = (byte) resourceAsStream.read();
			soundMimeIndex = new byte[soundCount];
			readBytes(resourceAsStream, soundMimeIndex, 0, soundCount);
			soundOffsets = new short[soundCount << 1];
			readShorts(resourceAsStream, soundOffsets, 0, soundCount << 1);
			int read = resourceAsStream.read();
			mimeTypes = new StringBuffer[read];
			for (int i = 0; i < read; i++)
			{
				mimeTypes[i] = new StringBuffer();
				// zero-terminated string
				for (int ch = resourceAsStream.read(); ch != 0; ch = resourceAsStream.read())
				{
					mimeTypes[i].append((char) ch);
				}
			}
			resourceAsStream.close();
		} catch (Exception e)
		{
		}
		initPlayers(2, soundCount);
		keyPressQueue = new int[16];
		keyReleaseQueue = new int[16];
		resetInput();
		setClip(0, 0, 240, 320);
		spriteSlots = new byte[32];
		frameSrcX = new short[32][];
		frameSrcY = new short[32][];
		frameWidths = new short[32][];
		frameHeights = new short[32][];
		anchorX = new short[32][];
		anchorY = new short[32][];
		images = new Image[32];
		for (int i = 0; i < 32; i++)
		{
			// A value of -1 marks a slot as not yet loaded.
			spriteSlots[i] = -1;
		}
		pageSlots = new byte[6];
		pageLanguage = 0;
		for (int i = 0; i < 6; i++)
		{
			pageSlots[i] = -1;
		}
		labels = new StringBuffer[20];
		initialize(this);
		lastSeenScreen = currentScreen - 1;
		trackRandom = new RandomSource();
		random = new RandomSource();
		menuKeyMap = new int[35];
		textKeyMap = new int[35];
		InputStream stream = openResource("D3");
		skipBytes(stream, 1144);
		readInts(stream, menuKeyMap, 0, 35);
		readInts(stream, textKeyMap, 0, 35);
		closeStream(stream);
		// keyMap is the same array as menuKeyMap, not a copy.
		keyMap = menuKeyMap;
	}

	public void updateState()
	{
		if (loadedParts == 7)
		{
			// wasHidden is cleared only if hideCount has not changed during this update.
			int i = hideCount;
			musicState = getPlaybackState(0);
			if (wasHidden)
			{
				mutedUntilKey = 1;
				pausePending = 1;
			} else
			{
				if (inputFlags != 0)
				{
					mutedUntilKey = 0;
				}
				if (loadingOverlay == 0)
				{
					if (pausePending == 1)
					{
						pausePending = 0;
						chain = 1;
						// A currentScreen of 0 is reset to 18 and the menu key map is made active
						// again.
						if (currentScreen == 0)
						{
							keyMap = menuKeyMap;
							currentScreen = 18;
							nextScreen = 18;
						}
					}
					if (hintDelay == 1)
					{
						chain = hintDelay;
						hintDelay = 0;
					}
				}
				loadingOverlay = 0;
			}
			if (i == hideCount)
			{
				wasHidden = false;
			}
		} else
		{
			// loading runs in three steps: tracks (bit 1), sprites (bit 2), pages (bit 4)
			frameDelay = 0L;
			// The total is taken before loading, so at the end loadProgress = total - 1; for example 3
			// tracks, 5 sprites and 2 pages give a final loadProgress of 9.
			int i = getSpriteCount() + getPageCount() + getSoundGroupSize();
			if ((loadedParts & 1) == 0)
			{
				if (loadNextSound())
				{
					loadProgress = getSoundGroupSize() - 1;
					loadedParts |= 1;
				}
			} else if ((loadedParts & 2) == 0)
			{
				if (loadProgress < getSoundGroupSize())
				{
					loadProgress = getSoundGroupSize();
				}
				if (loadNextSprite())
				{
					loadProgress = getSpriteCount() - 1;
					loadProgress += getSoundGroupSize();
					loadedParts |= 2;
				}
			} else if ((loadedParts & 4) == 0)
			{
				if (loadProgress < getSoundGroupSize() + getSpriteCount())
				{
					loadProgress = getSoundGroupSize() + getSpriteCount();
				}
				if (loadNextPage())
				{
					loadedParts |= 4;
				}
			}
			if (loadedParts == 7)
			{
				loadProgress = i - 1;
				paintCount = 0;
			}
		}
		if (lastKeyCode == -6 || lastKeyCode == -7)
		{
			keyReleased(lastKeyCode);
		}
	}

	public void processInput()
	{
		if (loadedParts == 7)
		{
			// A sound plays only when soundEnabled is 1, mutedUntilKey is clear, no loading overlay shows
			// and musicSound was the same on the previous update.
			if (soundEnabled != 1 || musicSound == -1 || mutedUntilKey == 1 || loadingOverlay != 0 || musicSound != lastMusicSound)
			{
				if (musicState == 400)
				{
					stopSound(0);
				}
				lastMusicSound = musicSound;
			} else
			{
				if (musicState != 400)
				{
					playSound(musicSound, 0, soundEnabled, 1);
				}
			}
		}
	}

    public void paint(Graphics g) {
		graphics = g;
		backGraphics = g;
	
		graphics.setClip(0, 0, 240, 320);

		if(loadedParts != 7) {
			if(this.paintCount == 0) {
				this.graphics.setColor(0xffffff);
				this.graphics.fillRect(0, 0, 240, 320);
			}
			int total = getSpriteCount() + getPageCount() + getSoundGroupSize();
			// One step per paint while loading; the bar is full once loadProgress reaches the summed
			// count.
			loadProgress++;
			drawProgressBar(0, 309, 240, 11, loadProgress, total, 0, 0, graphics);
		} else {
			if(wasHidden) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
				resetInput();
				paintCount = 0;
			}
			// A change of currentScreen restarts paintCount, so each screen's paintCount == 0 first-frame
			// drawing runs again.
			if(lastSeenScreen != currentScreen) {
				resetInput();
				lastSeenScreen = currentScreen;
				paintCount = 0;
			}
			if(currentScreen == 0) {
				frameDelay = 33L;
				if(racePhase == 0) {
					popKey();
					if(wasHidden || this.paintCount == 0) {
						graphics.setColor(0x250c0d);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setColor(0x7a6577);
						graphics.fillRect(0, 67, 240, 83);

						graphics.setColor(0xffffff);
						graphics.drawLine(0, 66, 240, 66);
						int i;
						// Draws random values in 0..7 until one differs from playerCar; a playerCar
						// outside 0..7 ends the loop on the first try.
						for(i = random.next() & 7; i == playerCar; i = random.next() & 7);
						if((raceFlags & 2) == 0) {
							i = playerCar;
						}
						drawSprite(19, 47, 0x180011, this.graphics, backGraphics);
						drawSprite(19, 47, 0x180013, this.graphics, backGraphics);
						drawSprite(57, 47, 0x180012, this.graphics, backGraphics);
						drawSprite(19, 47, 0x180009 + i, this.graphics, backGraphics);
						int j, mask;
						j = 0x40000;
						mask = 9;
						if((raceFlags & 2) == 0) {
							j = 0x4000a;
							mask = 5;
						}
						// The masks keep only some bits of the random value: mask 9 gives offsets
						// 0, 1, 8 or 9, and mask 5 gives 0, 1, 4 or 5.
						drawWrappedText(getText(j + (random.next() & mask)), graphics, 120, 97, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
						graphics.drawLine(0, 150, 240, 150);
					}
					if(wasHidden || advanceLoad(trackIndex, playerCar, trackTheme) < 9) {
						if(previousScreen != 18) {
							drawProgressBar(0, 309, 240, 11, loadStep, 8, 0, 0x525355, graphics);
						}
						this.graphics.setColor(0x250c0d);
						this.graphics.fillRect(0, 151, 240, 158);
						// paintCount cycles the trailing dots through 0 to 3.
						labels[0] = dots[paintCount % dots.length];
						drawWrappedText(getText(22), graphics, 120, 274, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
					} else {
						if(advanceLoad(trackIndex, playerCar, trackTheme) >= 9) {
							graphics.setColor(0x250c0d);
							graphics.fillRect(0, 151, 240, 169);
							drawWrappedText(getText(7), graphics, 120, 274, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
							if(newKeys != 0) {
								// Loading is finished and fire was pressed: the loader page and
								// track are switched before entering the race.
								unloadPage(4);
								racePhase = 1;
								keyMap = raceKeyMap;
								resetInput();
								unloadSoundGroup(false);
								loadSoundGroup(2);
								musicSound = 2;
							}
						}
					}
				} else {
					updateKeyEdges();
					if((carData[18] & 0x100) == 0) {
						if(this.paintCount == 0) {
							keyMap = raceKeyMap;
							graphics.setClip(0, 0, 240, 320);
							setClip(0, 0, 240, 320);
						}
						if(wasHidden || (inputFlags & 0x80) != 0 && (carData[18] & 0x20000) == 0) {
							keyMap = menuKeyMap;
							currentScreen = 18;
							nextScreen = 18;
						}
						frameDelay = 100L;
						raceTick++;
						// The sky scrolls only while carData[2] is within ±(roadHalfWidth * 128
						// + 0x1400).
						if(carData[2] < (roadHalfWidth << 7) + 0x1400 && carData[2] > -((roadHalfWidth << 7) + 0x1400)) {
							skyScrollX -= carData[6];
						}
						horizonY = 321;
						boostMax = 106;
						int j1 = 95;
						// Projects a fixed depth of 95 onto the screen. With viewHeight 128,
						// 12160 / 111 = 109, so l1 = 211 and the sky fill below is (216 >> 1) + 5
						// = 113 pixels high.
						int l1 = 320 - (j1 * viewHeight) / (j1 + 16);
						if(l1 >= 0 && horizonY > l1) {
							horizonY = l1;
						}
						skyHeight = l1 + 5;
						graphics.setColor(skyColor);
						graphics.fillRect(0, 0, 240, (skyHeight >> 1) + 5);
						// Java % keeps the sign of the dividend, so the offset lies in -175..175.
						// The four copies, 176 apart, therefore start at or left of x = 0.
						drawSprite(-176 + (skyScrollX >> 8) % 176, skyHeight, (17 << 16) + skySprite, graphics, backGraphics);
						drawSprite((skyScrollX >> 8) % 176, skyHeight, (17 << 16) + skySprite, graphics, backGraphics);
						drawSprite(176 + (skyScrollX >> 8) % 176, skyHeight, (17 << 16) + skySprite, graphics, backGraphics);
						drawSprite(352 + (skyScrollX >> 8) % 176, skyHeight, (17 << 16) + skySprite, graphics, backGraphics);
						// draw floor stripes
						int i2 = floorColor;
						int mask = horizonY;
						int k2 = 7;
						// do-while draws at least one band even when horizonY is already 320 or
						// more. Each 7-pixel band takes 3 off every RGB channel, so starting at
						// 211 there are 16 bands and 48 is taken off each channel.
						do {
							graphics.setColor(i2);
							graphics.fillRect(0, mask, 240, k2);
							i2 -= 0x30303;
							mask += k2;
						} while(mask < 320);
						// draw grid lines
						int j2 = carData[6] - 4 * ((roadHalfWidth << 8) / 3);
						int k3 = (roadHalfWidth << 8) / 3;
						graphics.setColor(gridColor);
						for(int l3 = 0; l3 < 4; l3++) {
							for(int j4 = 0; j4 < 8; j4++) {
								// Adding 131072 before % keeps the position in 0..131071 for
								// values down to -131072.
								projectSegment(j2 + j4 * k3, 0, (gridLinePos[0 + 1 * l3] + 131072) % 131072, false);
								if(gridLinePos[0 + 1 * l3] < carData[5]) {
									gridLinePos[0 + 1 * l3] += 24576;
								} else {
									graphics.fillRect(projX, projGroundY, 1, 1);
								}
							}
						}
						// draw sprites
						this.renderSprites();

						if(raceTick < 10) {
							// The input 0x4 only counts in the window -1..1. Reaching frame 2
							// without it sets 0x400.
							if(-1 <= raceTick && raceTick <= 1) {
								if((inputFlags & 4) != 0) {
									carData[18] |= 0x4400;
									carData[10] = 50;
									carData[9] = 0x4c0;
								}
							} else {
								carData[18] |= 0x400;
							}
							int i5 = 0;
							// Countdown frame: 0 up to -11, 1 for -10..-6, 2 for -5..-2; drawn
							// only while raceTick < -1.
							if(raceTick <= -11) {
								i5 = 0;
							} else if(raceTick <= -6) {
								i5 = 1;
							} else if(raceTick < -1) {
								i5 = 2;
							}
							if(raceTick < -1) {
								drawSprite(101, 144, 0x180011, graphics, backGraphics);
								drawSprite(101, 144, 0x180013, graphics, backGraphics);
								drawSprite(139, 144, 0x180012, graphics, backGraphics);
								drawSprite(101, 144, 0x150010 + i5, graphics, backGraphics);
							}
						}
						if(raceTick >= 0) {
							updateCar(0);

							if((raceFlags & 2) != 0) {
								if((carData[18] & 0x20000) == 0) {
									int j5 = (currentSection + 1) * 27;
									if((carData[18 + j5 + 0] & 0x1000) != 0) {
										carData[6 + j5 + 0] = 2432 * sine(24) >> 16;
										if(carData[2 + j5 + 0] < 0) {
											carData[6 + j5 + 0] = 2432 * sine(488) >> 16;
										}
									} else {
										// update traffic sprites
										if(buildSection != currentSection) {
											updateCar(buildSection + 1);
										} else {
											if(leavingRival != currentSection + 1) {
												j5 = leavingRival * 27;
												if((carData[18 + j5 + 0] & 6) != 0) {
													updateCar(leavingRival);
												}
											}
										}
										updateCar(currentSection + 1);
										// 8 - carData[21] < 8 holds only when the player's
										// stored position is above 0.
										if((raceFlags & 0x40) != 0 && 8 - carData[21 + 0] < 8 && currentSection + 1 != 8 - carData[21 + 0]) {
											updateCar(8 - carData[21 + 0]);
										}
									}
								}
							}
						} else {
							// advance the player before the start
							carData[8 + 0] = 608 * (waveTable[128] * 655) >> 16;
							carData[5 + 0] += carData[8 + 0];
							carData[4 + 0] = (carData[5 + 0] + 131072) % 131072;
						}

						if((carData[18 + 0] & 0x20000) == 0) {
							// swap race positions with overtaken cars
							for(int k5 = 1; k5 < 8; k5++) {
								// Entity records are 27 ints long; entity k starts at k * 27, and
								// the player is entity 0.
								if((carData[18 + k5 * 27 + 0] & 0x8000) != 0) {
									int i6 = carData[21 + 0];
									int j6 = carData[21 + k5 * 27 + 0];
									int k6 = carData[5 + k5 * 27 + 0];
									// Swaps stored race positions when the player is ahead on the
									// track but listed behind, or the reverse.
									if(carData[5 + 0] > k6 && i6 > j6 || carData[5 + 0] < k6 && i6 < j6) {
										carData[21 + 0] = j6;
										carData[21 + k5 * 27 + 0] = i6;
									}
								}
							}

						}
						// draw hud stuff
						int k7 = 53;
						drawSprite(k7, 10, 0x180011, graphics, backGraphics);
						drawSprite(k7, 10, 0x180013, graphics, backGraphics);
						drawSprite(k7, 10, 0x180009 + playerCar, graphics, backGraphics);
						if((raceFlags & 0x40) != 0 && (paintCount & 4) == 4 && (carData[18 + 0] & 0x20000) == 0) {
							drawSprite(k7, 10, 0x15000c, graphics, backGraphics);
						}
						k7 += 96;
						drawSprite(k7, 10, 0x180013, graphics, backGraphics);
						drawSprite(k7 + 38, 10, 0x180012, graphics, backGraphics);
						k7 -= 58;
						for(int l7 = 0; l7 < 58; l7 += 37) {
							// Tiles the 58-pixel strip with 37-pixel pieces: widths 37, then 21.
							int i8 = l7 + 37 > 58 ? 58 - l7 : 37;
							drawSpriteScaled(k7 + l7, 19, 0x150004, graphics, backGraphics, 0, 0, i8, 14);
						}
						int l6 = 56;
						int k8 = 40;
						drawSprite(l6, k8, 0x15000a, graphics, backGraphics);
						if((raceFlags & 2) != 0) {
							// Digit sprites are consecutive from 1572884; the stored position is
							// shown one-based.
							drawSprite(l6 + 5, k8 + 2, 1572884 + carData[21 + 0] + 1, graphics, backGraphics);
							drawSprite(l6 + 5 + 8, k8 + 2, 1572895, graphics, backGraphics);
							drawSprite(l6 + 5 + 16, k8 + 2, 1572892, graphics, backGraphics);
						}
						l6 += 96;
						drawSprite(l6, k8, 0x15000a, graphics, backGraphics);
						if((raceFlags & 0x10) != 0) {
							drawSprite(l6 + 5 + 4, k8 + 2, 1572884 + targetHits / 10, graphics, backGraphics);
							drawSprite(l6 + 5 + 4 + 8, k8 + 2, 1572884 + targetHits % 10, graphics, backGraphics);
						}
						if((raceFlags & 0x10) != 0) {
							carData[19 + 0] = 5;
						}
						// Values above 4 fall back to 1.
						int i9 = carData[19 + 0] <= 4 ? carData[19 + 0] : 1;
						if((raceFlags & 0xc) != 0) {
							if((raceFlags & 8) != 0) {
								drawSprite(149, 10, 0x180025, graphics, backGraphics);
							} else {
								drawSprite(149, 10, 0x180024, graphics, backGraphics);
							}
							drawSprite(l6 + 9, k8 + 2, 1572884 + bonusScore / 10, graphics, backGraphics);
							drawSprite(l6 + 9 + 8, k8 + 2, 1572884 + bonusScore % 10, graphics, backGraphics);
						} else if((raceFlags & 0x10) != 0) {
							drawSprite(168, 26, 0x190009, graphics, backGraphics);
						} else if((carData[18 + 0] & 0x20000) == 0 && i9 != 0) {
							drawSprite(149, 10, 0x150000 + i9 - 1, graphics, backGraphics);
							drawSprite(l6 + 9, k8 + 2, 1572884, graphics, backGraphics);
							if(carData[19 + 0] > 4) {
								drawSprite(l6 + 9 + 8, k8 + 2, 1572884 + (carData[19 + 0] - 4), graphics, backGraphics);
							} else {
								drawSprite(l6 + 9 + 8, k8 + 2, 1572885, graphics, backGraphics);
							}
						} else {
							drawSprite(149, 10, 0x15000b, graphics, backGraphics);
						}
						int j9 = 29;
						int k9 = 67;
						k9 += 24;
						drawSprite(k9, j9, 0x150008, graphics, backGraphics);
						// 2432 is full scale for the 61-pixel bar; the 0x4c0 (1216) set at the
						// start gives 30 pixels.
						int i10 = (61 * carData[9 + 0]) / 2432;
						if((carData[18 + 0] & 0x1000) == 0) {
							drawSpriteScaled(k9, j9, 0x150009, graphics, backGraphics, 0, 0, i10, 6);
						}
						int k10 = j9;
						if((raceFlags & 4) != 0) {
							k10 += 11;
						}
						if((carData[18 + 0] & 0x20000) != 0) {
							k10 = j9;
						}
						k9 += 2;
						// Track progress is scaled to 37 pixels and pinned to 37 once the 0x20000
						// flag is set.
						int j10 = (cameraTrackPos * 37) / trackLength;
						if((carData[18 + 0] & 0x20000) != 0) {
							j10 = 37;
						}

						drawSprite(k9, k10 + 9, 0x150013, graphics, backGraphics);
						if(carData[24 + 0] >= 0) {
							drawSprite(k9 + j10, k10 + 9, 0x150014, graphics, backGraphics);
						}

						k9 = 67;
						k9 += 40;
						drawSprite(k9, j9, 0x150005, graphics, backGraphics);
						// The divisor comes from maxHealth at carData[0]; that entry must be
						// nonzero or this throws ArithmeticException.
						int i11 = (carData[24 + 0] * 19) / maxHealth[carData[0 + 0]];
						if(carData[24 + 0] >= 0) {
							drawSpriteScaled(k9, j9, 0x150006, graphics, backGraphics, 0, 0, 20, i11);
						}
						if((carData[18 + 0] & 0x240) != 0 && raceTick % 2 == 0 && carData[11 + 0] <= 0) {
							drawSprite(k9, j9, 0x150007, graphics, backGraphics);
						}
						k9 = 67;
						k9 += 17;
						int j11 = 36;
						if((carData[18 + 0] & 0x20000) != 0) {
							j11 = 160;
							k9 = 88;
						}
						if((raceFlags & 4) == 0 && ((raceFlags & 2) == 0 || (carData[18 + 0] & 0x20000) == 0)) {

							if((raceFlags & 0x18) != 0 && (carData[18 + 0] & 0x20000) != 0 && (raceFlags & 0x20) == 0) {
								if((raceFlags & 8) != 0) {
									drawSprite(53, 160, 0x180011, graphics, backGraphics);
									drawSprite(53, 160, 0x180013, graphics, backGraphics);
									graphics.setColor(255);
									drawSprite(53, 160, 0x180025, graphics, backGraphics);
									drawSprite(88, 169, 0x180023, graphics, backGraphics);
									drawSprite(105, 171, 1572884 + bonusScore / 10, graphics, backGraphics);
									drawSprite(113, 171, 1572884 + bonusScore % 10, graphics, backGraphics);
									drawSprite(121, 171, 1572895, graphics, backGraphics);
									drawSprite(129, 171, 1572884 + trackTargets[(trackIndex << 1) + 0] / 10, graphics, backGraphics);
									drawSprite(137, 171, 1572884 + trackTargets[(trackIndex << 1) + 0] % 10, graphics, backGraphics);
								} else if((raceFlags & 0x10) != 0) {
									drawSprite(53, 160, 0x180011, graphics, backGraphics);
									drawSprite(53, 160, 0x180013, graphics, backGraphics);
									drawSprite(72, 176, 0x190009, graphics, backGraphics);
									drawSprite(88, 169, 0x180023, graphics, backGraphics);
									drawSprite(105, 171, 1572884 + targetHits / 10, graphics, backGraphics);
									drawSprite(113, 171, 1572884 + targetHits % 10, graphics, backGraphics);
									drawSprite(121, 171, 1572895, graphics, backGraphics);
									drawSprite(129, 171, 1572884 + trackTargets[(trackIndex << 1) + 0] / 10, graphics, backGraphics);
									drawSprite(137, 171, 1572884 + trackTargets[(trackIndex << 1) + 0] % 10, graphics, backGraphics);
								}
							}
						} else if((carData[18 + 0] & 0x20000) == 0 || (raceFlags & 0x20) == 0) {
							if((carData[18 + 0] & 0x20000) != 0) {
								drawSprite(53, j11 - 16 + 7, 0x180011, graphics, backGraphics);
								drawSprite(53, j11 - 16 + 7, 0x180013, graphics, backGraphics);
								drawSprite(53, j11 - 16 + 7, 0x15000c, graphics, backGraphics);
							}
							drawSprite(k9, j11, 0x180023, graphics, backGraphics);
							if(raceTick > 0) {
								k9 += 68;
								j11 += 2;
								// once finished, show the recorded time for the player's position
								int time = raceTick;
								if((carData[18 + 0] & 0x20000) != 0) {
									time = raceResults[carData[21 + 0] * 3 + 1];
								}
								drawTime(time, k9, j11);
							}
						}
						updateEntities();
						cameraOffset = carData[2 + 0] >> 1;
						// Gap from the camera to the player, who is kept 768 units ahead; a gap
						// below -29184 means the player has wrapped past the end of the track, so
						// one trackLength is added back.
						int j12 = ((carData[5 + 0] - 768 + trackLength) % trackLength) - cameraTrackPos;
						if(j12 < -29184) {
							j12 += trackLength;
						}
						// The camera moves at most 2304 per frame plus a quarter of any excess,
						// e.g. a gap of 3304 moves it 2304 + 250 = 2554.
						if(j12 > 2304) {
							cameraTrackPos += 2304 + ((j12 - 2304) >> 2);
						} else {
							cameraTrackPos += j12;
						}
						cameraTrackPos = (cameraTrackPos + trackLength) % trackLength;
						cameraPos = cameraTrackPos % 131072;
						if((carData[18 + 0] & 0x20000) == 0) {
							// cameraPos is below 131072, so cameraPos >> 16 is 0 or 1 and this
							// selects the other 64K half, passing the position 0x10000 ahead of
							// the camera.
							buildTrackRow((((cameraPos >> 16) + 1) % 2), (cameraTrackPos + 0x10000) % trackLength);
						}
						// The first finished frame with racePhase 1 only advances racePhase, so
						// the exit below waits at least one more frame.
						if((carData[18 + 0] & 0x20000) != 0 && racePhase == 1) {
							racePhase++;
						} else if(((carData[18 + 0] & 0x20000) != 0 && (inputFlags & 0x10) != 0)
								|| ((carData[18 + 0] & 0x20000) != 0 && raceTick - 50 > raceEndTick)) {
							releaseResources();
							keyMap = menuKeyMap;
							targetScreen = 25;
							currentScreen = 27;
							nextScreen = 27;
						}
					} else {
						graphics.setColor(0xffffff);
						graphics.fillRect(0, 0, 240, 320);
						carData[18 + 0] &= ~0x100;
					}
				}
				// Frames -15 and -14 clear the whole screen.
				if(raceTick != -15 && raceTick != -14) {
				} else {
					graphics.setColor(0x250c0d);
					graphics.fillRect(0, 0, 240, 320);
				}
			} else {
				popKey();
				update();
			}

			// loadingOverlay 1 without wasHidden sets hintDelay.
			if(!wasHidden && loadingOverlay == 1) {
				hintDelay = 1;
			}

			if(loadingOverlay != 0) {
				setMessages(null, null);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0x250c0d);
				graphics.fillRect(0, 0, 240, 320);
				labels[0] = dots[paintCount % dots.length];

				drawWrappedText(getText(22), graphics, 120, 274, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
				// A zero delay repaints at once while the loading overlay shows.
				frameDelay = 0L;
			}

		}
                // draw loading text
                if((hasPendingText == 1) && (loadingOverlay == 0)) {
                    // Cleared here so each pending text is drawn once; the clip keeps drawing
                    // inside the 21-pixel status strip.
                    hasPendingText = 0;
                    graphics.setClip(0, 299, 240, 21);
                    graphics.setColor(0xffffff);
                    graphics.fillRect(0, 299, 240, 21);
                    graphics.setColor(0x000000);
                    font = Font.getFont(0, 0, 0);
                    graphics.setFont(font);
                    if(statusText != null) {
                        graphics.drawString(bufferToString(statusText), 238, 301, Graphics.TOP | Graphics.RIGHT);
                    }
                    if(leftStatus != null) {
                        graphics.drawString(bufferToString(leftStatus), 2, 301, Graphics.TOP | Graphics.LEFT);
                    }
                }

		// The Graphics is dropped after each paint. paintCount grows once per paint and drives the
		// dots and every paintCount == 0 check.
		graphics = null;
		backGraphics = null;
		paintCount++;
	
    }
}
