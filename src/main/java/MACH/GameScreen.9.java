package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	public long frameDelay, frameTime;
	public boolean paused = false;
	public long startTime = 0L;
	public StringBuffer statusText = null;
	public int elapsed = 0;
	public int phase2 = 0;
	public int state = 0;
	public int difficulty2 = 1;
	public byte mode;
	public byte mode2;
	public byte[] dataBlock;
	public byte count2;
	public byte[] byteBuffer2;
	public StringBuffer[] mimeTypes;
	public short[] shortTable;
	public int counter = 0;
	public static StringBuffer[] labels;

	public int[] eventQueue;
	public int[] eventParams;
	public int inputFlags;
	public int lastKey2;
	public int[] activeList;
	public RandomSource enemyRandom;
	public RandomSource random;
	public byte modeFlag;

	public int difficulty = 1;
	public int animStep = 0;
	public int lastState = 1;
	public byte subMode = 0;

	public int gridSize;
	public int[] valueTable;
	public char[] charBuffer;

	public int chain = 1;
	public int hintTimer;
	public int exitRequested;
	public int helpLines;
	public int lastKey = -1;
	public int lastPressedKey = -1;
	public int lockState;
	public int dotIndex;
	public int[] deathTable;
	public int[] mainList;
	public byte[] loaded;
	public short[][] tileMapA, tileMapB, tileMapC, heights, frameX, frameY;
	public Image[] images;
	public byte mapFlags;
	public byte[] mapData;
	public boolean exitRequested2 = false;
	public int exitCode = 0;

	public void showNotify()
	{
		state = 0;
		elapsed = 0;
		paused = false;
	}

	public void loadResources()
	{
		mode = -1;
		try
		{
			InputStream resourceAsStream = getClass().getResourceAsStream("SB");
			mode2 = (byte) resourceAsStream.read();
			// The SB layout is a byte, a length-prefixed block, a counted byte list, two shorts
			// per entry of that list, then counted zero-terminated strings.
			short blockLength = readShort(resourceAsStream);
			dataBlock = new byte[blockLength];
			readByteArray(resourceAsStream, dataBlock, 0, blockLength);
			count2 = (byte) resourceAsStream.read();
			byteBuffer2 = new byte[count2];
			readByteArray(resourceAsStream, byteBuffer2, 0, count2);
			shortTable = new short[count2 << 1];
			readShortArray(resourceAsStream, shortTable, 0, count2 << 1);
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
		initPlayers(2, count2);
		eventQueue = new int[16];
		eventParams = new int[16];
		resetInput();
		setClip(0, 0, 240, 320);
		loaded = new byte[32];
		tileMapA = new short[32][];
		tileMapB = new short[32][];
		tileMapC = new short[32][];
		heights = new short[32][];
		frameX = new short[32][];
		frameY = new short[32][];
		images = new Image[32];
		for (int i = 0; i < 32; i++)
		{
			// A value of -1 marks a slot as not yet loaded.
			loaded[i] = -1;
		}
		mapData = new byte[6];
		mapFlags = 0;
		for (int i = 0; i < 6; i++)
		{
			mapData[i] = -1;
		}
		labels = new StringBuffer[20];
		init(this);
		animStep = difficulty - 1;
		enemyRandom = new RandomSource();
		random = new RandomSource();
		deathTable = new int[35];
		mainList = new int[35];
		InputStream stream = getResourceStream("D3");
		skipBytes(stream, 1144);
		readIntArray(stream, deathTable, 0, 35);
		readIntArray(stream, mainList, 0, 35);
		closeStream(stream);
		// activeList is the same array as deathTable, not a copy.
		activeList = deathTable;
	}

	public void updateState()
	{
		if (phase2 == 7)
		{
			// exitRequested2 is cleared only if exitCode has not changed during this update.
			int i = exitCode;
			dotIndex = getPlayerState(0);
			if (exitRequested2)
			{
				lockState = 1;
				hintTimer = 1;
			} else
			{
				if (inputFlags != 0)
				{
					lockState = 0;
				}
				if (helpLines == 0)
				{
					if (hintTimer == 1)
					{
						hintTimer = 0;
						chain = 1;
						// A difficulty of 0 is reset to 18 and the death table is made active
						// again.
						if (difficulty == 0)
						{
							activeList = deathTable;
							difficulty = 18;
							lastState = 18;
						}
					}
					if (exitRequested == 1)
					{
						chain = exitRequested;
						exitRequested = 0;
					}
				}
				helpLines = 0;
			}
			if (i == exitCode)
			{
				exitRequested2 = false;
			}
		} else
		{
			// loading runs in three steps: tracks (bit 1), sprites (bit 2), pages (bit 4)
			frameDelay = 0L;
			// The total is taken before loading, so at the end state = total - 1; for example 3
			// tracks, 5 sprites and 2 pages give a final state of 9.
			int i = getSpriteCount() + getPageCount() + getTrackCount();
			if ((phase2 & 1) == 0)
			{
				if (preloadTracks())
				{
					state = getTrackCount() - 1;
					phase2 |= 1;
				}
			} else if ((phase2 & 2) == 0)
			{
				if (state < getTrackCount())
				{
					state = getTrackCount();
				}
				if (loadNextSprite())
				{
					state = getSpriteCount() - 1;
					state += getTrackCount();
					phase2 |= 2;
				}
			} else if ((phase2 & 4) == 0)
			{
				if (state < getTrackCount() + getSpriteCount())
				{
					state = getTrackCount() + getSpriteCount();
				}
				if (loadNextPage())
				{
					phase2 |= 4;
				}
			}
			if (phase2 == 7)
			{
				state = i - 1;
				elapsed = 0;
			}
		}
		if (lastKey2 == -6 || lastKey2 == -7)
		{
			keyReleased(lastKey2);
		}
	}

	public void processInput()
	{
		if (phase2 == 7)
		{
			int i = exitCode;
			// A sound plays only when difficulty2 is 1, input is unlocked, no help lines are set
			// and the same key was seen on the previous update.
			if (difficulty2 != 1 || lastKey == -1 || lockState == 1 || helpLines != 0 || lastKey != lastPressedKey)
			{
				if (dotIndex == 400)
				{
					stopPlayer(0);
				}
				lastPressedKey = lastKey;
			} else
			{
				if (dotIndex != 400)
				{
					playSound(lastKey, 0, difficulty2, 1);
				}
			}
		}
	}
}
