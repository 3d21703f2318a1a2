package MACH;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    public StringBuffer[] dotFrames = {
        new StringBuffer(""), new StringBuffer("."),
        new StringBuffer(".."), new StringBuffer("...")
    };
    public int hasPendingText = 0;
    public StringBuffer statusText = null;
    public StringBuffer leftStatus = null;

    public int difficulty = 1;
    public byte fillMode = 0;
    public long startTime = 0;
    public long lastTick;
    public int focalLength = 128;
    public int state = 0;
    public Graphics graphics;
    public int phase2 = 0;
    public int elapsed = 0;
    public int resultIndex;
    public int horizon;
    public int exitRequested;
    public int currentLevel;
    public char charPages[][];
    public byte mode;
    public byte mode2;
    public byte byteBuffer2[];
    public byte byteBuffer[];
    public int animStep = 0;
    public int lastState = 1;
    public byte currentLevel2 = 0;
    public int bestLap;
    public int lapCount;
    public int endDelay = 0;
    public byte lastAction = 0;
    public int trackPos;
    public int skyHeight;
    public int floorColor;
    public int currentIndex;
    public int animFrame;
    public int count;
    public long frameDelay;
    public RandomSource enemyRandom;
    public RandomSource random;
    public int flags;
    public int skyColor;
    public int gridColor;
    public int boostLeft;
    public int currentLap2;
    public int cameraPos;
    public int channelData[];
    public int bonusScore;
    public int hintIndex = 0;
    public int barY;
    public int activeList[];
    public int trackLength;
    public int laneA[];
    public int laneB;
    public int laneC;
    public int fuelMax;
    public int carIndex;
    public int cameraOffset;
    public boolean exitRequested2 = false;
    public int inputFlags;
    public int screenMode;
    public int finishTimes[];
    public int gaugeMax[];
    public int comboCount;
    public int comboTimers[];
    public int lapTimes2[];
    public int deathTick;
    public int helpLines;
    public int lastKey = -1;
    public int deathTable[];
    
    public static Font font;
    public Graphics backGraphics;
    
    public int fireCount;
    public int cameraX;

    public static StringBuffer[] labels;

    public void paint(Graphics g) {
		graphics = g;
		backGraphics = g;
	
		graphics.setClip(0, 0, 240, 320);

		if(phase2 != 7) {
			if(this.elapsed == 0) {
				this.graphics.setColor(0xffffff);
				this.graphics.fillRect(0, 0, 240, 320);
			}
			int total = getSpriteCount() + getPageCount() + getTrackCount();
			// One step per paint while loading; the bar is full once state reaches the summed
			// count.
			state++;
			drawProgressBar(0, 309, 240, 11, state, total, 0, 0, graphics);
		} else {
			if(exitRequested2) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, 240, 320);
				resetInput();
				elapsed = 0;
			}
			// A change of difficulty restarts elapsed, so each screen's elapsed == 0 first-frame
			// drawing runs again.
			if(animStep != difficulty) {
				resetInput();
				animStep = difficulty;
				elapsed = 0;
			}
			if(difficulty == 0) {
				frameDelay = 33L;
				if(hintIndex == 0) {
					popKey();
					if(exitRequested2 || this.elapsed == 0) {
						graphics.setColor(0x250c0d);
						graphics.fillRect(0, 0, 240, 320);
						graphics.setColor(0x7a6577);
						graphics.fillRect(0, 67, 240, 83);

						graphics.setColor(0xffffff);
						graphics.drawLine(0, 66, 240, 66);
						int i;
						// Draws random values in 0..7 until one differs from bestLap; a bestLap
						// outside 0..7 ends the loop on the first try.
						for(i = random.next() & 7; i == bestLap; i = random.next() & 7);
						if((flags & 2) == 0) {
							i = bestLap;
						}
						drawSprite(19, 47, 0x180011, this.graphics, backGraphics);
						drawSprite(19, 47, 0x180013, this.graphics, backGraphics);
						drawSprite(57, 47, 0x180012, this.graphics, backGraphics);
						drawSprite(19, 47, 0x180009 + i, this.graphics, backGraphics);
						int j, mask;
						j = 0x40000;
						mask = 9;
						if((flags & 2) == 0) {
							j = 0x4000a;
							mask = 5;
						}
						// The masks keep only some bits of the random value: mask 9 gives offsets
						// 0, 1, 8 or 9, and mask 5 gives 0, 1, 4 or 5.
						drawWrappedText(getText(j + (random.next() & mask)), graphics, 120, 97, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
						graphics.drawLine(0, 150, 240, 150);
					}
					if(exitRequested2 || getLoadStep(currentIndex, bestLap, lapCount) < 9) {
						if(screenMode != 18) {
							drawProgressBar(0, 309, 240, 11, comboCount, 8, 0, 0x525355, graphics);
						}
						this.graphics.setColor(0x250c0d);
						this.graphics.fillRect(0, 151, 240, 158);
						StringBuffer stringbuffer[] = dotFrames;
						// elapsed cycles the trailing dots through 0 to 3.
						int k = elapsed % stringbuffer.length;
						labels[0] = stringbuffer[k];
						drawWrappedText(getText(22), graphics, 120, 274, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
					} else {
						if(getLoadStep(currentIndex, bestLap, lapCount) >= 9) {
							graphics.setColor(0x250c0d);
							graphics.fillRect(0, 151, 240, 169);
							drawWrappedText(getText(7), graphics, 120, 274, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
							if(fireCount != 0) {
								// Loading is finished and fire was pressed: the loader page and
								// track are switched before entering the race.
								unloadPage(4);
								hintIndex = 1;
								activeList = lapTimes2;
								resetInput();
								stopTrack(false);
								switchTrack(2);
								lastKey = 2;
							}
						}
					}
				} else {
					updateKeyEdges();
					if((channelData[18] & 0x100) == 0) {
						if(this.elapsed == 0) {
							activeList = lapTimes2;
							graphics.setClip(0, 0, 240, 320);
							setClip(0, 0, 240, 320);
						}
						if(exitRequested2 || (inputFlags & 0x80) != 0 && (channelData[18] & 0x20000) == 0) {
							activeList = deathTable;
							difficulty = 18;
							lastState = 18;
						}
						frameDelay = 100L;
						animFrame++;
						// The sky scrolls only while channelData[2] is within ±(resultIndex * 128
						// + 0x1400).
						if(channelData[2] < (resultIndex << 7) + 0x1400 && channelData[2] > -((resultIndex << 7) + 0x1400)) {
							carIndex -= channelData[6];
						}
						boostLeft = 321;
						horizon = 106;
						int l = 0;
						int i1 = 0;
						int j1 = 95;
						// Projects a fixed depth of 95 onto the screen. With focalLength 128,
						// 12160 / 111 = 109, so l1 = 211 and the sky fill below is (216 >> 1) + 5
						// = 113 pixels high.
						int l1 = 320 - (j1 * focalLength) / (j1 + 16);
						if(l1 >= 0 && boostLeft > l1) {
							boostLeft = l1;
						}
						skyHeight = l1 + 5;
						graphics.setColor(skyColor);
						graphics.fillRect(0, 0, 240, (skyHeight >> 1) + 5);
						// Java % keeps the sign of the dividend, so the offset lies in -175..175.
						// The four copies, 176 apart, therefore start at or left of x = 0.
						drawSprite(-176 + (carIndex >> 8) % 176, skyHeight, (17 << 16) + fuelMax, graphics, backGraphics);
						drawSprite((carIndex >> 8) % 176, skyHeight, (17 << 16) + fuelMax, graphics, backGraphics);
						drawSprite(176 + (carIndex >> 8) % 176, skyHeight, (17 << 16) + fuelMax, graphics, backGraphics);
						drawSprite(352 + (carIndex >> 8) % 176, skyHeight, (17 << 16) + fuelMax, graphics, backGraphics);
						// draw floor stripes
						int i2 = floorColor;
						int j = 0;
						int mask = boostLeft;
						int k2 = 7;
						// do-while draws at least one band even when boostLeft is already 320 or
						// more. Each 7-pixel band takes 3 off every RGB channel, so starting at
						// 211 there are 16 bands and 48 is taken off each channel.
						do {
							graphics.setColor(i2);
							graphics.fillRect(j, mask, 240, k2);
							i2 -= 0x30303;
							mask += k2;
						} while(mask < 320);
						// draw grid lines
						int j2 = channelData[6] - 4 * ((resultIndex << 8) / 3);
						int k3 = (resultIndex << 8) / 3;
						graphics.setColor(gridColor);
						for(int l3 = 0; l3 < 4; l3++) {
							for(int j4 = 0; j4 < 8; j4++) {
								// Adding 131072 before % keeps the position in 0..131071 for
								// values down to -131072.
								projectSegment(j2 + j4 * k3, 0, (laneA[0 + 1 * l3] + 131072) % 131072, false);
								if(laneA[0 + 1 * l3] < channelData[5]) {
									laneA[0 + 1 * l3] += 24576;
								} else {
									graphics.fillRect(cameraX, barY, 1, 1);
								}
							}
						}
						// draw sprites
						this.renderSprites();

						if(animFrame < 10) {
							// The input 0x4 only counts in the window -1..1. Reaching frame 2
							// without it sets 0x400.
							if(-1 <= animFrame && animFrame <= 1) {
								if((inputFlags & 4) != 0) {
									channelData[18] |= 0x4400;
									channelData[10] = 50;
									channelData[9] = 0x4c0;
								}
							} else {
								channelData[18] |= 0x400;
							}
							int i5 = 0;
							// Countdown frame: 0 up to -11, 1 for -10..-6, 2 for -5..-2; drawn
							// only while animFrame < -1.
							if(animFrame <= -11) {
								i5 = 0;
							} else if(animFrame <= -6) {
								i5 = 1;
							} else if(animFrame < -1) {
								i5 = 2;
							}
							if(animFrame < -1) {
								drawSprite(101, 144, 0x180011, graphics, backGraphics);
								drawSprite(101, 144, 0x180013, graphics, backGraphics);
								drawSprite(139, 144, 0x180012, graphics, backGraphics);
								drawSprite(101, 144, 0x150010 + i5, graphics, backGraphics);
							}
						}
						if(animFrame >= 0) {
							updateSprite(0);

							if((flags & 2) != 0) {
								if((channelData[18] & 0x20000) == 0) {
									int j5 = (currentLap2 + 1) * 27;
									if((channelData[18 + j5 + 0] & 0x1000) != 0) {
										channelData[6 + j5 + 0] = 2432 * decodeSample(24) >> 16;
										if(channelData[2 + j5 + 0] < 0) {
											channelData[6 + j5 + 0] = 2432 * decodeSample(488) >> 16;
										}
									} else {
										// update traffic sprites
										if(laneB != currentLap2) {
											updateSprite(laneB + 1);
										} else {
											if(laneC != currentLap2 + 1) {
												j5 = laneC * 27;
												if((channelData[18 + j5 + 0] & 6) != 0) {
													updateSprite(laneC);
												}
											}
										}
										updateSprite(currentLap2 + 1);
										// 8 - channelData[21] < 8 holds only when the player's
										// stored position is above 0.
										if((flags & 0x40) != 0 && 8 - channelData[21 + 0] < 8 && currentLap2 + 1 != 8 - channelData[21 + 0]) {
											updateSprite(8 - channelData[21 + 0]);
										}
									}
								}
							}
						} else {
							// advance the player before the start
							channelData[8 + 0] = 608 * (byteBuffer[128] * 655) >> 16;
							channelData[5 + 0] += channelData[8 + 0];
							channelData[4 + 0] = (channelData[5 + 0] + 131072) % 131072;
						}

						if((channelData[18 + 0] & 0x20000) == 0) {
							// swap race positions with overtaken cars
							for(int k5 = 1; k5 < 8; k5++) {
								// Entity records are 27 ints long; entity k starts at k * 27, and
								// the player is entity 0.
								if((channelData[18 + k5 * 27 + 0] & 0x8000) != 0) {
									int i6 = channelData[21 + 0];
									int j6 = channelData[21 + k5 * 27 + 0];
									int k6 = channelData[5 + k5 * 27 + 0];
									// Swaps stored race positions when the player is ahead on the
									// track but listed behind, or the reverse.
									if(channelData[5 + 0] > k6 && i6 > j6 || channelData[5 + 0] < k6 && i6 < j6) {
										channelData[21 + 0] = j6;
										channelData[21 + k5 * 27 + 0] = i6;
									}
								}
							}

						}
						// draw hud stuff
						int k7 = 53;
						drawSprite(k7, 10, 0x180011, graphics, backGraphics);
						drawSprite(k7, 10, 0x180013, graphics, backGraphics);
						drawSprite(k7, 10, 0x180009 + bestLap, graphics, backGraphics);
						if((flags & 0x40) != 0 && (elapsed & 4) == 4 && (channelData[18 + 0] & 0x20000) == 0) {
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
						if((flags & 2) != 0) {
							// Digit sprites are consecutive from 1572884; the stored position is
							// shown one-based.
							drawSprite(l6 + 5, k8 + 2, 1572884 + channelData[21 + 0] + 1, graphics, backGraphics);
							drawSprite(l6 + 5 + 8, k8 + 2, 1572895, graphics, backGraphics);
							drawSprite(l6 + 5 + 16, k8 + 2, 1572892, graphics, backGraphics);
						}
						l6 += 96;
						drawSprite(l6, k8, 0x15000a, graphics, backGraphics);
						if((flags & 0x10) != 0) {
							drawSprite(l6 + 5 + 4, k8 + 2, 1572884 + count / 10, graphics, backGraphics);
							drawSprite(l6 + 5 + 4 + 8, k8 + 2, 1572884 + count % 10, graphics, backGraphics);
						}
						if((flags & 0x10) != 0) {
							channelData[19 + 0] = 5;
						}
						// Values above 4 fall back to 1.
						int i9 = channelData[19 + 0] <= 4 ? channelData[19 + 0] : 1;
						if((flags & 0xc) != 0) {
							if((flags & 8) != 0) {
								drawSprite(149, 10, 0x180025, graphics, backGraphics);
							} else {
								drawSprite(149, 10, 0x180024, graphics, backGraphics);
							}
							drawSprite(l6 + 9, k8 + 2, 1572884 + bonusScore / 10, graphics, backGraphics);
							drawSprite(l6 + 9 + 8, k8 + 2, 1572884 + bonusScore % 10, graphics, backGraphics);
						} else if((flags & 0x10) != 0) {
							drawSprite(168, 26, 0x190009, graphics, backGraphics);
						} else if((channelData[18 + 0] & 0x20000) == 0 && i9 != 0) {
							drawSprite(149, 10, 0x150000 + i9 - 1, graphics, backGraphics);
							drawSprite(l6 + 9, k8 + 2, 1572884, graphics, backGraphics);
							if(channelData[19 + 0] > 4) {
								drawSprite(l6 + 9 + 8, k8 + 2, 1572884 + (channelData[19 + 0] - 4), graphics, backGraphics);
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
						int i10 = (61 * channelData[9 + 0]) / 2432;
						if((channelData[18 + 0] & 0x1000) == 0) {
							drawSpriteScaled(k9, j9, 0x150009, graphics, backGraphics, 0, 0, i10, 6);
						}
						int k10 = j9;
						if((flags & 4) != 0) {
							k10 += 11;
						}
						if((channelData[18 + 0] & 0x20000) != 0) {
							k10 = j9;
						}
						k9 += 2;
						// Track progress is scaled to 37 pixels and pinned to 37 once the 0x20000
						// flag is set.
						int j10 = (trackPos * 37) / trackLength;
						if((channelData[18 + 0] & 0x20000) != 0) {
							j10 = 37;
						}

						drawSprite(k9, k10 + 9, 0x150013, graphics, backGraphics);
						if(channelData[24 + 0] >= 0) {
							drawSprite(k9 + j10, k10 + 9, 0x150014, graphics, backGraphics);
						}

						k9 = 67;
						k9 += 40;
						drawSprite(k9, j9, 0x150005, graphics, backGraphics);
						// The divisor comes from gaugeMax at channelData[0]; that entry must be
						// nonzero or this throws ArithmeticException.
						int i11 = (channelData[24 + 0] * 19) / gaugeMax[channelData[0 + 0]];
						if(channelData[24 + 0] >= 0) {
							drawSpriteScaled(k9, j9, 0x150006, graphics, backGraphics, 0, 0, 20, i11);
						}
						if((channelData[18 + 0] & 0x240) != 0 && animFrame % 2 == 0 && channelData[11 + 0] <= 0) {
							drawSprite(k9, j9, 0x150007, graphics, backGraphics);
						}
						k9 = 67;
						k9 += 17;
						int j11 = 36;
						if((channelData[18 + 0] & 0x20000) != 0) {
							j11 = 160;
							k9 = 88;
						}
						if((flags & 4) == 0 && ((flags & 2) == 0 || (channelData[18 + 0] & 0x20000) == 0)) {

							if((flags & 0x18) != 0 && (channelData[18 + 0] & 0x20000) != 0 && (flags & 0x20) == 0) {
								if((flags & 8) != 0) {
									drawSprite(53, 160, 0x180011, graphics, backGraphics);
									drawSprite(53, 160, 0x180013, graphics, backGraphics);
									graphics.setColor(255);
									drawSprite(53, 160, 0x180025, graphics, backGraphics);
									drawSprite(88, 169, 0x180023, graphics, backGraphics);
									drawSprite(105, 171, 1572884 + bonusScore / 10, graphics, backGraphics);
									drawSprite(113, 171, 1572884 + bonusScore % 10, graphics, backGraphics);
									drawSprite(121, 171, 1572895, graphics, backGraphics);
									drawSprite(129, 171, 1572884 + comboTimers[(currentIndex << 1) + 0] / 10, graphics, backGraphics);
									drawSprite(137, 171, 1572884 + comboTimers[(currentIndex << 1) + 0] % 10, graphics, backGraphics);
								} else if((flags & 0x10) != 0) {
									drawSprite(53, 160, 0x180011, graphics, backGraphics);
									drawSprite(53, 160, 0x180013, graphics, backGraphics);
									drawSprite(72, 176, 0x190009, graphics, backGraphics);
									drawSprite(88, 169, 0x180023, graphics, backGraphics);
									drawSprite(105, 171, 1572884 + count / 10, graphics, backGraphics);
									drawSprite(113, 171, 1572884 + count % 10, graphics, backGraphics);
									drawSprite(121, 171, 1572895, graphics, backGraphics);
									drawSprite(129, 171, 1572884 + comboTimers[(currentIndex << 1) + 0] / 10, graphics, backGraphics);
									drawSprite(137, 171, 1572884 + comboTimers[(currentIndex << 1) + 0] % 10, graphics, backGraphics);
								}
							}
						} else if((channelData[18 + 0] & 0x20000) == 0 || (flags & 0x20) == 0) {
							if((channelData[18 + 0] & 0x20000) != 0) {
								drawSprite(53, j11 - 16 + 7, 0x180011, graphics, backGraphics);
								drawSprite(53, j11 - 16 + 7, 0x180013, graphics, backGraphics);
								drawSprite(53, j11 - 16 + 7, 0x15000c, graphics, backGraphics);
							}
							drawSprite(k9, j11, 0x180023, graphics, backGraphics);
							if(animFrame > 0) {
								k9 += 68;
								j11 += 2;
								// once finished, show the recorded time for the player's position
								int time = animFrame;
								if((channelData[18 + 0] & 0x20000) != 0) {
									time = finishTimes[channelData[21 + 0] * 3 + 1];
								}
								drawTime(time, k9, j11);
							}
						}
						updateEntities();
						cameraOffset = channelData[2 + 0] >> 1;
						// Gap from the camera to the player, who is kept 768 units ahead; a gap
						// below -29184 means the player has wrapped past the end of the track, so
						// one trackLength is added back.
						int j12 = ((channelData[5 + 0] - 768 + trackLength) % trackLength) - trackPos;
						if(j12 < -29184) {
							j12 += trackLength;
						}
						// The camera moves at most 2304 per frame plus a quarter of any excess,
						// e.g. a gap of 3304 moves it 2304 + 250 = 2554.
						if(j12 > 2304) {
							trackPos += 2304 + ((j12 - 2304) >> 2);
						} else {
							trackPos += j12;
						}
						trackPos = (trackPos + trackLength) % trackLength;
						cameraPos = trackPos % 131072;
						if((channelData[18 + 0] & 0x20000) == 0) {
							// cameraPos is below 131072, so cameraPos >> 16 is 0 or 1 and this
							// selects the other 64K half, passing the position 0x10000 ahead of
							// the camera.
							updateSelection((((cameraPos >> 16) + 1) % 2), (trackPos + 0x10000) % trackLength);
						}
						// The first finished frame with hintIndex 1 only advances hintIndex, so
						// the exit below waits at least one more frame.
						if((channelData[18 + 0] & 0x20000) != 0 && hintIndex == 1) {
							hintIndex++;
						} else if(((channelData[18 + 0] & 0x20000) != 0 && (inputFlags & 0x10) != 0)
								|| ((channelData[18 + 0] & 0x20000) != 0 && animFrame - 50 > deathTick)) {
							releaseResources();
							activeList = deathTable;
							endDelay = 25;
							difficulty = 27;
							lastState = 27;
						}
					} else {
						graphics.setColor(0xffffff);
						graphics.fillRect(0, 0, 240, 320);
						channelData[18 + 0] &= ~0x100;
					}
				}
				// Frames -15 and -14 clear the whole screen.
				if(animFrame != -15 && animFrame != -14) {
				} else {
					graphics.setColor(0x250c0d);
					graphics.fillRect(0, 0, 240, 320);
				}
			} else {
				popKey();
				updateScreen();
			}

			// helpLines 1 without exitRequested2 asks for exit.
			if(!exitRequested2 && helpLines == 1) {
				exitRequested = 1;
			}

			if(helpLines != 0) {
				setPendingText(null, null);
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0x250c0d);
				graphics.fillRect(0, 0, 240, 320);
				StringBuffer buffer[] = dotFrames;
				int l2 = elapsed % buffer.length;
				labels[0] = buffer[l2];

				drawWrappedText(getText(22), graphics, 120, 274, 65, 0, 0, 0, 21, 232, 0, 0xeee7ec, 1, 0, 0);
				// A zero delay repaints at once while the help overlay shows.
				frameDelay = 0L;
			}

		}
                // draw loading text
                if((hasPendingText == 1) && (helpLines == 0)) {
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

		// The Graphics is dropped after each paint. elapsed grows once per paint and drives the
		// dots and every elapsed == 0 check.
		graphics = null;
		backGraphics = null;
		elapsed++;
	
    }

}
