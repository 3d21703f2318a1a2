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
    public int elapsed = 0;
    public Graphics graphics;
    public Graphics backGraphics;
    public int phase = 0;
    public int state = 0;
    public int subState = 1;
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
    public int scrollX;
    public int keyQueueIndex;
    public int keyHeldBits;
    public int currentKeys;
    public int keyLatch[];
    public int eventQueue[];
    public int inputFlags;
    public int keysPrevious;
    public int fireCount;
    public int lastKeyCode;
    public int lastTick;
    public int keyRepeatCount;
    public int activeList[];
    public RandomSource enemyRandom;
    public RandomSource random;
    public int cameraOffset;
    public int cameraPos;
    public int scrollStep;
    public int carIndex;
    public int skyHeight;
    public int skyColor;
    public int itemLimit;
    public int baseY;
    public byte level;
    public long animStart;
    public int frameIds[] = {1966080, -1, 1966081};
    public int delays[] = {2000, 2000, 2000};
    public RandomSource engine;
    public int difficulty = 1;
    public int animStep = 0;
    public int lastState = 1;
    public int currentLevel;
    public int bonusCount = 0;
    public int bonusFlag = 0;
    public byte pauseFlag = 0;
    public byte enterFlag = 0;
    public byte laneShift;
    public byte fillMode = 0;
    public byte levelStage = 0;
    public int frameCounter = 0;
    public int currentLap = 0;
    public int menuResult = 0;
    public int endDelay = 0;
    public int focusIndex = 1;
    public int focusStep = 1;
    public int carSpeed = 0;
    public int menuY = -1;
    public int drawnCount = 0;
    public int itemPositions[];
    public int drawPositions[];
    public Image itemImages[];
    public int itemTypes[];
    public int itemStates[];
    public int frame = 0;
    public int filledSlots = 0;
    public int hiScoreIndex = 0;
    public int panelX;
    public int panelY;
    public boolean overflowed;
    public int drawFlags = 0;
    public int frameOrder[];
    public int charIndex;
    public StringBuffer editText;
    public int gridHeight;
    public int gridSize;
    public int gridCells[];
    public int passcode[] = {56, 52, 56, 51, 54, 51, 49, 54};
    public int bonusTimer;
    public byte lastAction = 0;
    public byte flashFlag = 0;
    public int fadeLevel = 0;
    public int attemptCount = 0;
    public int slotIndex;
    public int lastIndex;
    public int bestTime;
    public int bestLap;
    public int pageState;
    public int currentIndex;
    public int coords[];
    public int noteTable[];
    public int coinCount = 0;
    public int coinX;
    public int coinY;
    public int coinFrame;
    public int rowHeights[] = {3, 4, 5, 5, 6, 6, 8, 8};
    public char chars[];
    public int charWidths[];
    public char charPages[][];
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
    public int entries[];
    public int roadWidth[];
    public int markTable[];
    public int flags;
    public int cursorY[];
    public int lastMenuIndex = -1;
    public byte defaultFlag;
    public int channelData[];
    public int bonusScore;
    public int count;
    public int attackRates[];
    public int decayRates[];
    public int maxHealth[];
    public int laneValues[];
    public int resultTimes[];
    public int resultIndex;
    public int resultCount;
    public int focalLength = 128;
    public int boostLeft;
    public int boostMax;
    public byte byteBuffer[];
    public int fogStart;
    public int fogSlope;
    public int fogBase;
    public int cameraX;
    public int cameraY;
    public int barY;
    public int distance;
    public int lapTimes[];
    public int trackLength;
    public int cells[];
    public int explosionData[];
    public int explosionY;
    public int laneB;
    public int rowPos;
    public int laneC;
    public int cursorStep;
    public int aiTable[];
    public int comboCount;
    public int comboTimers[];
    public int lapSplits[];
    public int animFrame;
    public int deathTick;
    public int fuelMax;
    public int damageLevels[];
    public int itemTimers[];
    public int laneYs[];
    public int activeIds[];
    public int activeCount;
    public int gearRatios[];
    public int clutchState;
    public int brakeState;
    public int driveState;
    public boolean dirty;
    public boolean crashed;
    public boolean forceDraw;
    public int arrowBuffer[];
    public int effectTable[];
    public int effectValues[];
    public int hintIndex = 0;
    public int chain = 1;
    public int hintTimer;
    public int hintDelay;
    public int helpLine;
    public int selectedOption = -1;
    public int lastPressedKey = -1;
    public int lockState;
    /**
     * dots[n] holds n dots, for n from 0 to 3.
     */
    public StringBuffer dots[] = {
        new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."), new StringBuffer("...")
    };
    public int loadingStep;
    public int deathTable[];
    public int mainList[];
    public byte loaded[];
    public short tileMapA[][];
    public short tileMapB[][];
    public short tileMapC[][];
    public short heights[][];
    public short frameX[][];
    public short frameY[][];
    public Image images[];
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int loadIndex = 0;
    public byte mapFlags;
    public byte mapData[];
    public StringBuffer labelTable[][];
    public int mapIndex = 0;
    public int mapLayout[][];
    public MACH owner;
    public boolean exitRequested = false;
    public int exitCode = 0;

    public void run()
    {
        removeCommand(null);
        setFullScreenMode(true);
        Thread.currentThread();
        while(owner.runState != 0)
        {
            if(isShown())
            {
                // The start time is taken before the update, so frameDelay covers update and
                // painting too. Each shown frame lasts more than frameDelay milliseconds.
                frameTime = System.currentTimeMillis();
                updateFrame();
                repaint();
                serviceRepaints();
                endFrame();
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
        // other key maps to 34, so activeList needs at least 35 entries.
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
        releaseKey(activeList[mapKeyCode(i)]);
    }

    public void keyPressed(int i)
    {
        lastTick = elapsed;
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
        pressKey(activeList[mapKeyCode(i)]);
    }

    public void pressKey(int key)
    {
        keyHeldBits |= key;
        // keyLatch is a 16-entry ring of key bitmasks, and the index wraps with & 0xf, so the
        // array needs at least 16 entries. A press is also ORed into keyHeldBits.
        keyLatch[keyQueueIndex] |= key;
        keyQueueIndex = keyQueueIndex + 1 & 0xf;
    }
}
