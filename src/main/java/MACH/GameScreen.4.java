package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
	public StringBuffer statusText = null;
	public Graphics graphics;
	public short[] shortTable;
	public int phase;
	public byte stateGame = 0;
	public int[] coords;
	public int[] noteTable;
	public int flags;
	public byte stage;
	public int[] channelData;
	public int bonusScore;
	public int count;
	public int[] attackRates;
	public int[] decayRates;
	public int[] maxHealth;
	public int[] nameIndex;
	public int[] resultTimes;
	public int envelopeRange;
	public byte[] byteBuffer;
	public int lateralX;
	public int cameraY;
	public int[] lapTimes;
	public int trackLength;
	public int[] arrowBuffer;
	public int[] effectTable;
	public int[] buttonBuffer;

	public int decodeSample(int accumulator) {
		// Only the low 8 bits pick the sample; a stored byte of 10 gives 6550.
		int payload = byteBuffer[accumulator & 0xff];

		if (accumulator > 256) {
			payload = -payload;
		}
		return payload * 655;
	}

	public void initChannels(int startPos) {
		// Init Sound Tables
		attackRates = new int[8];
		decayRates = new int[8];
		maxHealth = new int[8];
		nameIndex = new int[2];
		resultTimes = new int[48];

		InputStream fis = getResourceStream("D2");
		// The same resource is read twice at fixed byte offsets: 74 ints from 11995, then 256 wave
		// bytes from 12291 into byteBuffer, which must already hold at least 256.
		skipBytes(fis, 11995);
		readIntArray(fis, attackRates, 0, 8);
		readIntArray(fis, decayRates, 0, 8);
		readIntArray(fis, maxHealth, 0, 8);
		readIntArray(fis, nameIndex, 0, 2);
		readIntArray(fis, resultTimes, 0, 48);
		closeStream(fis);

		// Init Channels
		channelData = new int[432];

		// Init wave table
		InputStream waveStream = getResourceStream("D2");
		skipBytes(waveStream, 12291);
		readByteArray(waveStream, byteBuffer, 0, 256);
		closeStream(waveStream);

		int amp = 0;
		int position = (phase + 768) % trackLength;

		// Init Counters and Timers
		bonusScore = 0;
		count = 0;
		flags &= ~0x20;
		// Each channel is a 27-int record, and 16 records fill the 432 ints; fields 4, 5 and 20
		// start at -1 and field 18 at 32768.
		for (int ch = 0, offset = 0; ch < 16; ch++, offset += 27) {
			channelData[offset + 0] = 0;
			channelData[offset + 1] = 0;
			channelData[offset + 2] = 0;

			channelData[offset + 3] = 0;
			channelData[offset + 6] = 0;
			channelData[offset + 7] = 0;
			channelData[offset + 8] = 0;
			channelData[offset + 9] = 0;
			channelData[offset + 10] = 0;
			channelData[offset + 11] = 0;
			channelData[offset + 12] = 0;
			channelData[offset + 13] = 0;
			channelData[offset + 14] = 0;

			channelData[offset + 16] = 0;
			channelData[offset + 15] = 0;
			channelData[offset + 17] = 0;
			channelData[offset + 19] = 0;

			channelData[offset + 21] = 0;
			channelData[offset + 20] = -1;

			channelData[offset + 18] = 32768;
			channelData[offset + 4] = -1;
			channelData[offset + 5] = -1;
		}

		// Set up the first eight channels; the amplitude wraps around once it passes half the range
		int notePos = startPos;
		for (int ch = 0, offset = 0; ch < 8; ch++, offset += 27) {
			channelData[offset + 21] = 7 - ch;
			channelData[offset + 0] = startPos;
			channelData[offset + 1] = notePos;
			channelData[offset + 2] = amp << 8;
			channelData[offset + 3] = 10240;
			channelData[offset + 9] = ch == 0 ? 608 : 0;

			channelData[offset + 5] = position;
			channelData[offset + 4] = (channelData[offset + 5] + 131072) % 131072;
			// startPos must be 0..7 here; later values come from noteTable, which needs at least 8
			// entries, and coords needs at least 4.
			channelData[offset + 22] = attackRates[startPos];
			channelData[offset + 23] = decayRates[startPos];
			channelData[offset + 24] = maxHealth[startPos];

			// Parsed as (5 * envelopeRange) >> 3. Once amp passes half the range it restarts at
			// -7/16 of it and position is pinned for later channels; with a range of 1024 amp goes
			// 0, 640, then -448.
			amp += 5 * envelopeRange >> 3;
			if (amp > envelopeRange >> 1) {
				amp = -7 * (envelopeRange >> 4);
				position = Integer.MAX_VALUE;
			}

			startPos = noteTable[(ch + 1) % 8];
			notePos = coords[(ch + 1) % 4];
		}

		int second = 1;
		// Overrides the position the loop above gave channel 1.
		channelData[second * 27 + 5] = (phase + 18432) % trackLength;
		channelData[second * 27 + 4] = ((phase + 18432) % trackLength + 131072) % 131072;

		projectSegment(channelData[2], channelData[3],
				(channelData[4] + 131072) % 131072, false);

		// Initialize particles
		for (int i = 0; i < 6; i++) {
			initParticle(i, lateralX, cameraY, arrowBuffer);
		}
		for (int i = 0; i < 6; i++) {
			initParticle(i, 0, 0, effectTable);
		}
		for (int i = 0; i < 20; i++) {
			initParticle(i, 0, 0, buttonBuffer);
		}

		// Mark laps
		for (int i = 0; i < 4; i++) {
			// Four markers a quarter of 24576 apart: field 5 plus 6144, 12288, 18432 and 24576.
			lapTimes[0 + 1 * i] = channelData[5] + (i + 1) * 24576 / 4;
		}

		// Load
		for (int i = 0; i < 108; i += 27) {
			findSpriteSlot(1 + (channelData[i + 1] << 1));
		}
	}

	public void triggerNote(int note) {
		int offset = note * 27;
		// Does nothing while field 11 is nonzero; note must be 0..15.
		if (channelData[offset + 11] == 0) {
			if (note == 0) {
				channelData[18] |= 0x180;
				channelData[18] &= ~0x10;
			}
			channelData[offset + 26] = 10;

			if (note == 0) {
				channelData[offset + 24] -= 10;
			} else {
				channelData[offset + 24] = 0;
			}

			channelData[offset + 18] &= ~0x4400;
			channelData[offset + 9] = 614;
			channelData[offset + 18] &= ~0x4400;
			channelData[offset + 18] |= 0x40;
		}
	}
}
