package MACH;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public long startTime;
    public boolean paused = false;
    public long frameTime = 0L;
    public StringBuffer textBuffer = null;
    public Graphics graphics;
    public Graphics backGraphics;
    public int state = 0;
    public byte mode;
    public RandomSource enemyRandom;
    public RandomSource random;
    public int cameraPos;
    public int phase;
    public int counter = 0;
    public int currentIndex;
    public int flags;
    public byte level;
    public int[] channelData;
    public int count;
    public int resultIndex;
    public byte[] byteBuffer;
    public int cameraX;
    public int cameraY;
    public int barY;
    public int distance;
    public int trackLength;
    public int[] cells;
    public int[] explosionY;
    public int currentLap2;
    public int laneB;
    public int rowPos;
    public int laneC;
    public int cursorStep;
    public int[] aiTable;
    public int animFrame;
    public int[] damageLevels;
    public int[] itemTimers;
    public int[] laneY;
    public int[] activeIds;
    public int activeCount;
    public int[] gearRatios;
    public int clutchState;
    public int brakeState;
    public int distanceDriven;
    public boolean dirty;
    public boolean crashed;
    public boolean forceDraw;
    public int[] arrowBuffer;
    public int[] buttonBuffer;

    /**
     * Builds row n of the item tables from the cell under x. A repeat of the last n returns at
     * once, because brakeState is set only at the end. Row n owns laneY and itemTimers entries n*6
     * to n*6+5, and the damageLevels pairs at twice those indices.
     */
    public void updateSelection(int n, int x) {
        int cellIndex;
        int i2 = 0;
        int i3 = 0;
        int i4 = 0;
        if (n == this.brakeState) {
            return;
        }
        // Drops the low 16 bits, leaving a whole 16.16 cell: x = 0x2A8000 gives 0x2A0000, cell 42.
        int i6 = x & -65536;
        if ((this.flags & 2) != 0) {
            this.currentLap2 = this.rowPos % 7;
            // distanceDriven holds the step used by the previous call, so this fires once the last
            // step of group laneB has been used.
            if (this.distanceDriven == this.explosionY[this.laneB] - 1) {
                int carState1 = this.channelData[21];
                int carState2 = this.channelData[((this.currentLap2 + 1) * 27) + 21];
                int carGap = this.channelData[((this.currentLap2 + 1) * 27) + 5] - this.channelData[5] >> 8;
                // Within one cell of trackLength the gap is forced to 33, so only the offset 21
                // comparison decides.
                if (this.phase + 65536 > this.trackLength) {
                    carGap = 33;
                }
                if (this.channelData[0] > 5 && this.currentIndex == 11) {
                    carGap = 16;
                }
                if (this.currentIndex == 5 || this.currentIndex == 7) {
                    carGap = 16;
                }
                // If record 0's offset 21 is not below the other's and the gap is at least 32,
                // laneB may step back one group; otherwise it advances by one, wrapping at 7.
                if (carState1 >= carState2 && (this.flags & 2) != 0 && carGap >= 32) {
                    if (carState1 > carState2 && this.phase + 65536 <= this.trackLength) {
                        this.laneB--;
                        if (this.laneB < 0) {
                            this.laneB = 0;
                        } else {
                            this.rowPos--;
                            // The step back holds only if record laneB+1 lacks bit 4096; otherwise
                            // laneB and rowPos are restored. When it holds, flag 128 makes the
                            // next call reposition record currentLap2+1.
                            if ((this.channelData[(this.laneB + 1) * 27 + 18] & 4096) == 0) {
                                this.laneC = this.currentLap2 + 1;
                                this.channelData[(this.currentLap2 + 1) * 27 + 18] |= 2;
                                this.flags |= 128;
                            } else {
                                this.laneB++;
                                this.rowPos++;
                            }
                        }
                    }
                } else {
                    this.rowPos = this.laneB + 1;
                    this.laneB = this.rowPos % 7;
                    this.channelData[(this.laneB + 1) * 27 + 5] = i6;
                    // Offset 4 mirrors offset 5 modulo 131072. Adding 131072 first keeps it
                    // non-negative for i6 down to -131072.
                    this.channelData[(this.laneB + 1) * 27 + 4] = (131072 + i6) % 131072;
                    this.laneC = this.currentLap2 + 1;
                    this.channelData[(this.currentLap2 + 1) * 27 + 18] |= 4;
                }
                this.cursorStep = 0;
            } else if ((this.flags & 128) != 0) {
                this.flags &= -129;
                this.channelData[(this.currentLap2 + 1) * 27 + 5] = this.channelData[5] - 768;
                this.channelData[(this.currentLap2 + 1) * 27 + 4] = (this.channelData[(this.currentLap2 + 1) * 27 + 5] + 131072) % 131072;
                this.channelData[(this.currentLap2 + 1) * 27 + 9] = 614;
                // 655/65536 is about 1/100, so byteBuffer[128] scales 614 as a percentage: 100
                // gives 613, 50 gives 306.
                this.channelData[(this.currentLap2 + 1) * 27 + 8] = ((614 * (this.byteBuffer[128] * 655)) >> 16);
            }
            int i13 = 0;
            // The sum of the explosionY entries before laneB is the first cell of group laneB, and
            // cursorStep wraps inside that group. With explosionY {3, 4}, laneB 1 and cursorStep
            // 5, cellIndex = 3 + 5 % 4 = 4.
            for (int i14 = 0; i14 <= this.laneB - 1; i14++) {
                i13 += this.explosionY[i14];
            }
            cellIndex = i13 + (this.cursorStep % this.explosionY[this.laneB]);
        } else {
            cellIndex = i6 >> 16;
            int i15 = 0;
            int i16 = 0;
            // Finds the group holding cellIndex. With explosionY {3, 4} and cellIndex 5, the loop
            // stops at i15 = 7, so laneB = 1. cursorStep resets only when cellIndex is a group's
            // first cell (3 here). cellIndex must be below the total of explosionY.
            while (i15 <= cellIndex) {
                i15 += this.explosionY[i16];
                i16++;
            }
            this.laneB = i16 - 1;
            if (i15 - this.explosionY[this.laneB] == cellIndex) {
                this.cursorStep = 0;
            }
        }
        if (this.cursorStep == 0) {
            this.forceDraw = true;
        }
        // On the last cell (with a nonzero position), or within one cell of trackLength, flag 64
        // is set. Any other cell gets 256 in its first slot. That decodes below as type 100 and,
        // with flag 64, ends the loop after that slot.
        if ((cellIndex == ((this.trackLength >> 16) - 1) && i6 > 0) || this.phase + 65536 > this.trackLength) {
            if (cellIndex != ((this.trackLength >> 16) - 1)) {
                this.cells[cellIndex * 4] = 256;
            }
            this.flags |= 64;
        }
        int i17 = n * 6;
        if ((this.channelData[18] & 131072) == 0) {
            int i18 = 0;
            int i19 = 0;
            while (i18 < 4) {
                if (this.cells[(cellIndex * 4) + i18] != 0) {
                    this.laneY[i19 + i17] = 0;
                    this.itemTimers[i19 + i17] = -50;
                    this.damageLevels[(i19 << 1) + (i17 << 1)] = i6 + (i18 * 64 << 8);
                    // Bits 8 to 15 of a cell hold the type less 99, so a cell of 0x0305 gives type
                    // 102. Its low byte, 5, is the grid slot used below.
                    int i20 = (this.cells[(cellIndex * 4) + i18] & 65280) >> 8;
                    int i21 = i20 + 100 - 1;
                    // Type 101 is placed only while dirty is clear, and it adds two more entries,
                    // of types 104 and 105. dirty survives to the next call only if this call
                    // placed one, so 101 never lands on two consecutive rows. A blocked 101 falls
                    // through to the empty-entry branch.
                    if (i21 == 101 && !this.dirty) {
                        this.damageLevels[(i18 << 1) + 1 + (i17 << 1)] = (106 << 16) | 8192 | 0;
                        i19++;
                        // With resultIndex 240, the 104 entry sits at x +75 and the 105 entry at
                        // -75.
                        int i22 = (this.resultIndex >> 1) - 45;
                        int i23 = 104;
                        this.laneY[i19 + i17] = 0;
                        this.itemTimers[i19 + i17] = -50;
                        this.damageLevels[(i19 << 1) + (i17 << 1)] = i6 + (i18 * 64 << 8);
                        this.damageLevels[(i19 << 1) + 1 + (i17 << 1)] = (i22 << 24) | (i23 << 16) | 20480 | 0;
                        int i24 = i19 + 1;
                        int i25 = -(this.resultIndex >> 1) + 45;
                        int i26 = 105;
                        this.laneY[i24 + i17] = 0;
                        this.itemTimers[i24 + i17] = -50;
                        this.damageLevels[(i24 << 1) + (i17 << 1)] = i6 + (i18 * 64 << 8);
                        this.damageLevels[(i24 << 1) + 1 + (i17 << 1)] = (i25 << 24) | (i26 << 16) | 20480 | 0;
                        i19 = i24;
                        this.dirty = true;
                        i2 = 1;
                    } else if (i21 != 100) {
                        if ((this.flags & 24) != 0) {
                            this.crashed = false;
                        }
                        // Type 102 is placed only while crashed is clear, and placing it sets
                        // crashed. crashed survives only if this call placed one. So unless flags
                        // 8 or 16 clear it per cell, 102 cannot fill two slots of one row or
                        // consecutive rows. A blocked 102 is emptied like an unknown type.
                        if ((i21 == 102 && !this.crashed) || i21 == 103) {
                            if (i21 == 102) {
                                this.crashed = true;
                                i3 = 1;
                            }
                            int i27 = 0;
                            int i28 = 8;
                            int i29 = this.cells[(cellIndex * 4) + i18] & 255;
                            // aiTable holds 7 ints per group. Field 5 mirrors the column (0 and 2
                            // swap) and field 6 mirrors the row. Both are skipped while forceDraw
                            // is set.
                            if (this.aiTable[(this.laneB * 7) + 5] == 1 && !this.forceDraw) {
                                if (i29 % 3 == 0) {
                                    i29 += 2;
                                } else if (i29 % 3 == 2) {
                                    i29 = i29 - 2;
                                }
                                i4 = 1;
                            }
                            if (this.aiTable[(this.laneB * 7) + 6] == 1 && !this.forceDraw) {
                                if (i29 / 3 == 0) {
                                    i29 += 6;
                                } else if (i29 / 3 == 2) {
                                    i29 = i29 - 6;
                                }
                                i4 = 1;
                            }
                            // Grid slot to screen offset, by column i29 % 3 and row i29 / 3. With
                            // resultIndex 240, columns give -60, 0 and 60, and rows give 240, 144
                            // and 48. Each then shifts by enemyRandom.nextInt() % 5, which is -4
                            // to 4.
                            int i30 = (-(this.resultIndex >> 1)) + (this.resultIndex >> 2) + ((this.resultIndex >> 2) * (i29 % 3));
                            int i31 = 240 - (96 * (i29 / 3));
                            int posX = i30 + (this.enemyRandom.nextInt() % 5);
                            int posY = i31 + (this.enemyRandom.nextInt() % 5);
                            // Packed word: x in the signed top byte, type in bits 16 to 23, y in
                            // bits 8 to 15.
                            this.damageLevels[(i19 << 1) + 1 + (i17 << 1)] = (posX << 24) | (i21 << 16) | (posY << 8) | 0;
                        } else {
                            // Integer.MAX_VALUE in all three tables marks an empty entry.
                            this.laneY[i19 + i17] = Integer.MAX_VALUE;
                            this.itemTimers[i19 + i17] = Integer.MAX_VALUE;
                            this.damageLevels[(i19 << 1) + (i17 << 1)] = Integer.MAX_VALUE;
                        }
                    } else {
                        this.damageLevels[(i19 << 1) + 1 + (i17 << 1)] = 0 | (i21 << 16) | 0 | 0;
                        if ((this.flags & 64) != 0) {
                            // With flag 64, this type 100 entry is the row's last; i18 becomes 5
                            // after the increment.
                            i18 = 4;
                        }
                    }
                } else {
                    this.laneY[i19 + i17] = Integer.MAX_VALUE;
                    this.itemTimers[i19 + i17] = Integer.MAX_VALUE;
                    this.damageLevels[(i19 << 1) + (i17 << 1)] = Integer.MAX_VALUE;
                }
                i18++;
                i19++;
            }
        }
        this.brakeState = n;
        // distanceDriven keeps the step just used, and cursorStep moves on.
        this.distanceDriven = this.cursorStep++;
        if (this.dirty && i2 == 0) {
            this.dirty = false;
        }
        if (this.crashed && i3 == 0) {
            this.crashed = false;
        }
        // forceDraw ends set only if this call mirrored a slot, which turns mirroring off for the
        // next call; otherwise it is cleared.
        if (i4 == 1) {
            this.forceDraw = true;
        }
        if (this.forceDraw && i4 == 0) {
            this.forceDraw = false;
        }
    }

    // Records are 27 ints apart; slots 8 to 15 start at offset 216.
    public int findFreeSlot() {
        // Returns a record offset, not a slot number. A slot is free when its offset 5 is -1.
        int carState2 = 8;
        int i2 = 216;
        while (carState2 < 16) {
            if (this.channelData[i2 + 5] == -1) {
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
            if ((this.channelData[carPosition1 + 18] & 32768) == 0) {
                // Forward gap modulo trackLength. With trackLength 1000, record 0 at 900 and a
                // record at 100, the gap is 100 + 1000 - 900 = 200. Bit 32768 in offset 18
                // excludes a record.
                if (this.channelData[carPosition1 + 5] % this.trackLength < this.channelData[5] % this.trackLength) {
                    if ((this.channelData[carPosition1 + 5] % this.trackLength + this.trackLength) - (this.channelData[5] % this.trackLength) > maxGap) {
                        farthest = carPosition1;
                        maxGap = (this.channelData[carPosition1 + 5] % this.trackLength + this.trackLength) - (this.channelData[5] % this.trackLength);
                    }
                } else if ((this.channelData[carPosition1 + 5] % this.trackLength) - (this.channelData[5] % this.trackLength) > maxGap) {
                    farthest = carPosition1;
                    maxGap = (this.channelData[carPosition1 + 5] % this.trackLength) - (this.channelData[5] % this.trackLength);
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
        this.channelData[i + 1] = 0;
        this.channelData[i + 6] = 0;
        this.channelData[i + 7] = 0;
        this.channelData[i + 8] = 0;
        this.channelData[i + 10] = 0;
        this.channelData[i + 11] = 0;
        this.channelData[i + 13] = 0;
        this.channelData[i + 14] = 0;
        this.channelData[i + 16] = 0;
        this.channelData[i + 15] = 0;
        this.channelData[i + 17] = 0;
        this.channelData[i + 18] = 0;
        this.channelData[i + 19] = 0;
        this.channelData[i + 20] = 0;
        this.channelData[i + 9] = 0;
        this.channelData[i + 3] = 0;
        this.channelData[i + 23] = 0;
    }

    /**
     * Builds the record at offset index from the one at index2. Copies from any record but 0 start
     * 24576 behind it.
     */
    public void initEntity(int index, int index2) {
        int backOffset = 0;
        this.channelData[index2 + 19] = 0;
        resetEntity(index);
        if (index2 != 0) {
            backOffset = 24576;
        }
        this.channelData[index + 0] = 51;
        // Lifetime counted down by updateEntities; the record is freed after 100 updates.
        this.channelData[index + 10] = 100;
        // Speed drops 256 for every 3 in channelData[0]: 9 gives 2576, and 0 gives 3344.
        this.channelData[index + 9] = 2832 - ((((this.channelData[0] / 3) - 2) * 256));
        this.channelData[index + 2] = this.channelData[index2 + 2];
        if (index2 == 0) {
            if (this.channelData[2 + index2] > this.channelData[((this.currentLap2 + 1) * 27) + 2]) {
                this.channelData[index + 2] = this.channelData[index + 2] - 2560;
            } else {
                this.channelData[index + 2] = this.channelData[index + 2] + 2560;
            }
        }
        this.channelData[index + 3] = this.channelData[index2 + 3] - 4096;
        // Adding trackLength first keeps the position non-negative when the source is under 24576
        // along.
        this.channelData[index + 5] = (this.channelData[index2 + 5] - backOffset + this.trackLength) % this.trackLength;
        this.channelData[index + 4] = (131072 + this.channelData[index + 5]) % 131072;
        if (index2 != 0) {
            // abs(nextInt() % 100) is 0 to 99, so the source's offset 23 is a percentage: 0 never
            // sets the flag, and 100 always does.
            if (Math.abs(this.random.nextInt() % 100) < this.channelData[index2 + 23]) {
                this.channelData[index + 23] = 1;
            }
        }
    }

    /**
     * x and y are record numbers, not offsets. x's offset 23 is the percent chance that the hit
     * counts against y.
     */
    public void markHit(int x, int y) {
        int carState2 = x;
        int i2 = y;
        int index = carState2 * 27;
        int index2 = i2 * 27;
        int carState = this.channelData[23 + index];
        // This reset of record 0 happens even when the checks below return early.
        if (carState2 != 0 && this.channelData[19] == 3) {
            this.channelData[11] = 40;
            this.channelData[19] = 0;
        }
        if (carState2 == 0) {
            if ((this.channelData[index2 + 18] & 2) != 0) {
                return;
            }
        }
        if (this.channelData[index2 + 11] > 0) {
            return;
        }
        this.channelData[26 + index] = 5;
        this.channelData[26 + index2] = 5;
        this.channelData[18 + index2] = this.channelData[18 + index2] | 512;
        // With flag 16, the hit marks laneY for the entry named by record 0's offset 25, counting
        // each entry once. Otherwise y loses 4 from offset 24 and 512 from offset 9.
        if (Math.abs(this.random.nextInt() % 100) < carState) {
            if ((this.flags & 16) != 0) {
                if (this.laneY[this.channelData[25] >> 1] == 0) {
                    this.count++;
                }
                this.laneY[this.channelData[25] >> 1] = 1;
            } else {
                this.channelData[index2 + 24] = this.channelData[index2 + 24] - 4;
                // -17409 clears bits 1024 and 16384.
                this.channelData[index2 + 18] = this.channelData[index2 + 18] & -17409;
                this.channelData[index2 + 9] = this.channelData[index2 + 9] - 512;
            }
        }
    }

    public void updateEntities() {
        // With flag 8, sets flag 32 when an unmarked type 102 entry lies behind record 0. Entries
        // more than 4096 behind phase count a lap ahead, so they do not trigger it.
        if ((this.flags & 8) != 0) {
            for (int i = 0; i < this.clutchState; i++) {
                int recordedX = this.damageLevels[this.gearRatios[i]] % this.trackLength;
                if (recordedX < ((this.phase - 4096) + this.trackLength) % this.trackLength) {
                    recordedX += this.trackLength;
                }
                if (((this.damageLevels[this.gearRatios[i] + 1] >> 16) & 255) == 102 && recordedX < this.channelData[5] % this.trackLength
                        && this.laneY[this.gearRatios[i] >> 1] == 0 && (this.channelData[18] & 131072) == 0) {
                    this.flags |= 32;
                }
            }
        }
        for (int slotIndex = 8; slotIndex < 16; slotIndex++) {
            int baseOffset = slotIndex * 27;
            if (this.channelData[baseOffset + 5] != -1) {
                if (this.channelData[baseOffset + 0] == 51) {
                    this.channelData[baseOffset + 10] = this.channelData[baseOffset + 10] - 1;
                    // Returning ends the whole update, so later slots wait for the next frame.
                    if (this.channelData[baseOffset + 10] <= 0) {
                        this.channelData[baseOffset + 5] = -1;
                        return;
                    }
                    // Only records behind record 0 are pulled sideways, in steps of 2560 while
                    // more than 1280 apart, so stepping stops within half a step.
                    if (this.channelData[baseOffset + 5] < this.channelData[5]) {
                        if (Math.abs(this.channelData[baseOffset + 2] - this.channelData[2]) > 1280) {
                            if (this.channelData[baseOffset + 2] > this.channelData[2]) {
                                this.channelData[baseOffset + 2] = this.channelData[baseOffset + 2] - 2560;
                            } else {
                                this.channelData[baseOffset + 2] = this.channelData[baseOffset + 2] + 2560;
                            }
                        }
                        if (Math.abs(this.channelData[baseOffset + 3] - this.channelData[3]) > 1280) {
                            if (this.channelData[baseOffset + 3] > this.channelData[3]) {
                                this.channelData[baseOffset + 3] = this.channelData[baseOffset + 3] - 2560;
                            } else {
                                this.channelData[baseOffset + 3] = this.channelData[baseOffset + 3] + 2560;
                            }
                        }
                        projectSegment(this.channelData[baseOffset + 2], this.channelData[baseOffset + 3], this.channelData[4], true);
                        if (this.channelData[baseOffset + 5] < this.channelData[5]) {
                            if ((this.channelData[18] & 131072) == 0) {
                                if (this.channelData[baseOffset + 5] > this.channelData[5] - (16384)) {
                                    if ((this.animFrame & 1) == 0) {
                                        drawSprite(this.cameraX, this.cameraY, 1376269, this.graphics, this.backGraphics);
                                    } else {
                                        drawSprite(this.cameraX, this.cameraY, 1376271, this.graphics, this.backGraphics);
                                    }
                                    if (this.channelData[11] > 0) {
                                        this.channelData[baseOffset + 5] = -1;
                                        return;
                                    }
                                } else {
                                    drawSprite(this.cameraX, this.cameraY, 1376271, this.graphics, this.backGraphics);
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
                            if (this.channelData[baseOffset + 2] > this.channelData[targetOffset + 2]) {
                                this.channelData[baseOffset + 2] = this.channelData[baseOffset + 2] - 2560;
                            } else {
                                this.channelData[baseOffset + 2] = this.channelData[baseOffset + 2] + 2560;
                            }
                            if (this.channelData[baseOffset + 3] > this.channelData[targetOffset + 3]) {
                                this.channelData[baseOffset + 3] = this.channelData[baseOffset + 3] - 2560;
                            } else {
                                this.channelData[baseOffset + 3] = this.channelData[baseOffset + 3] + 2560;
                            }
                        }
                    }
                }
                // Every occupied slot moves by its offset 9, whatever its offset 0.
                this.channelData[baseOffset + 5] = this.channelData[baseOffset + 5] + this.channelData[baseOffset + 9];
                this.channelData[baseOffset + 4] = (131072 + this.channelData[baseOffset + 5]) % 131072;
                // Wrapped windows: ±1024 around this record and ±768 around each listed record
                // below 8. With trackLength 100000 and position 500, this record's window runs
                // from 99476 to 1524.
                int carPosition1 = ((this.channelData[baseOffset + 5] - 1024) + this.trackLength) % this.trackLength;
                int marginA = (this.channelData[baseOffset + 5] + 1024) % this.trackLength;
                for (int i2 = 0; i2 < this.activeCount; i2++) {
                    if (this.activeIds[i2] < 8) {
                        if ((this.channelData[(this.activeIds[i2] * 27) + 18] & 64) == 0) {
                            int carPosition2 = (this.channelData[(this.activeIds[i2] * 27) + 5] + 768) % this.trackLength;
                            int marginB = ((this.channelData[(this.activeIds[i2] * 27) + 5] - 768) + this.trackLength) % this.trackLength;
                            if ((marginB < carPosition2 && carPosition1 < marginA && marginA > marginB && carPosition1 < carPosition2) || (marginB > carPosition2 && carPosition1 < marginA && marginA > marginB && carPosition1 > carPosition2) || (marginB > carPosition2 && carPosition1 > marginA && marginA < marginB && carPosition1 > carPosition2) || (marginB < carPosition2 && carPosition1 > marginA && marginA > marginB && carPosition1 > carPosition2)) {
                                int otherTF = this.activeIds[i2] * 27;
                                // Reach is 3072 + 11648 sideways and 5824 + 11648 in depth. Record
                                // 0 is hit only when offset 23 is 1; other records only without
                                // bit 2. A hit frees this record and stops the scan.
                                if (this.channelData[baseOffset + 2] - 3072 < this.channelData[otherTF + 2] + 11648
                                        && this.channelData[baseOffset + 2] + 3072 > this.channelData[otherTF + 2] - 11648
                                        && this.channelData[baseOffset + 3] - 5824 < this.channelData[otherTF + 3] + 11648
                                        && this.channelData[baseOffset + 3] + 5824 > this.channelData[otherTF + 3] - 11648
                                        && (this.channelData[baseOffset + 23] == 1 || (this.activeIds[i2] != 0 && (this.channelData[otherTF + 18] & 2) == 0))) {
                                    this.channelData[baseOffset + 5] = -1;
                                    triggerNote(this.activeIds[i2]);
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
    public void drawStatus(int x, int y, int depth, int type, int index) {
        if (!projectSegment(x, y, depth, true)) {
            return;
        }
        if (type >= 100) {
            int i7 = (55188 - this.distance) / 7637;
            if (i7 < 0) {
                i7 = 0;
            } else if (i7 >= 6) {
                i7 = 5;
            }
            if (type == 100) {
                if ((this.flags & 64) != 0) {
                    if ((this.channelData[18] & 131072) == 0) {
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(0, this.barY, 240, 2);
                    }
                }
                return;
            }
            if (type == 102 && (this.flags & 16) != 0) {
                // Size step: distance 40000 gives 15188 / 7637 = 1, and 17003 or less gives 5.
                // Step 0 draws no sprite.
                int i8 = (55188 - this.distance) / 7637;
                if (i8 < 0) {
                    i8 = 0;
                } else if (i8 >= 6) {
                    i8 = 5;
                }
                if (this.laneY[index >> 1] == 1) {
                    for (int carState = 0; carState < 3; carState++) {
                        drawSprite(this.cameraX + this.random.nextInt() % 5, this.cameraY + this.random.nextInt() % 5, 1048608 + (carState % 3), this.graphics, this.backGraphics);
                    }
                    return;
                }
                if (i8 > 0) {
                    drawSprite(this.cameraX, this.cameraY, 1507344 + i8, this.graphics, this.backGraphics);
                    drawSprite(this.cameraX + this.random.nextInt() % 2, this.cameraY + this.random.nextInt() % 2, 1376271, this.graphics, this.backGraphics);
                    this.graphics.setColor(0);
                    this.graphics.fillRect(this.cameraX - (getWidth2(1507344 + i8) >> 1), this.barY, getWidth2(1507344 + i8), 2);
                }
            } else {
                if (102 <= type && type <= 106) {
                    // A y of exactly 2048 is projected at 20480.
                    if (!projectSegment(x, y == 2048 ? 20480 : y, depth, true)) {
                        return;
                    }
                    // Width 45 - i9 runs from 45 down to 2. Distance 34368 gives i9 = 20 and a
                    // width of 25.
                    int i9 = (55188 - this.distance) / 1041;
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
                        if ((this.flags & 8) != 0) {
                            this.graphics.setColor(255);
                        }
                    }
                    if (this.laneY[index >> 1] == 1) {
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
                            i13 = drawShape(this.cameraX + i12, this.cameraY, 45 - i9, 0);
                        } else {
                            i13 = drawShape(this.cameraX + i12, this.cameraY, 45 - i9, type - 1 - 102);
                        }
                    }
                    // Keeps the bar 2 below the shape. With no shape drawn, i13 stays 320, so a
                    // barY under 320 becomes 322.
                    this.barY = this.barY < i13 ? i13 + 2 : this.barY;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(this.cameraX - ((45 - i9) >> 1) + i12, this.barY, 45 - i9, 2);
                }
            }
        }
    }

    // arrowBuffer holds 5 ints per particle, other tables 7
    public void initParticle(int limit, int opt, int tableSize, int[] vectorTable) {
        // Java's % keeps the dividend's sign, so odd particles spread over -44..44 and even ones
        // over -45..45.
        int carState4 = -45;
        if (limit % 2 == 0) {
            carState4 += 91;
        }
        int carPosition1 = 3;
        int particle = 7 * limit + 0;
        int carState5 = 7 * limit + 1;
        int carState6 = 7 * limit + 5;
        int carState7 = 7 * limit + 6;
        int carState8 = 7 * limit + 2;
        if ((vectorTable == this.arrowBuffer)) {
            carPosition1 = 3;
            particle = 5 * limit + 0;
            carState5 = 5 * limit + 1;
            carState6 = 5 * limit + 3;
            carState7 = 5 * limit + 4;
            carState8 = 5 * limit + 2;
        }
        // x and y are relative to the centre (120, 160) with -2..2 jitter, and depth restarts at
        // 255.
        vectorTable[particle] = opt + (this.random.nextInt() % carState4) - (120 + this.random.nextInt() % carPosition1);
        vectorTable[carState5] = tableSize - (160 + this.random.nextInt() % carPosition1);
        // buttonBuffer spreads uniformly over the 240x320 screen. Fields 5 and 6 become 0, since %
        // 1 is always 0.
        if (vectorTable == this.buttonBuffer) {
            carPosition1 = 1;
            int particle2 = 7 * limit + 0;
            carState5 = 7 * limit + 1;
            carState6 = 7 * limit + 5;
            carState7 = 7 * limit + 6;
            carState8 = 7 * limit + 2;
            int dispA = Math.abs(this.random.nextInt() % 241);
            int dispB = Math.abs(this.random.nextInt() % 321);
            vectorTable[particle2] = dispA - (120);
            vectorTable[carState5] = dispB - (160);
        }
        vectorTable[carState6] = this.random.nextInt() % carPosition1;
        vectorTable[carState7] = this.random.nextInt() % carPosition1;
        vectorTable[carState8] = 255;
    }

    public void drawArrows(int count, int base, int type, int y) {
        int carState5 = 214;
        int coord = (base - y) - (carState5 + 39);
        for (int limit = 0; limit < 6; limit++) {
            int i6 = 5 * limit;
            // Scales by 256/depth: x 40 at depth 128 gives 80, before count is added.
            this.arrowBuffer[3 + i6] = (this.arrowBuffer[0 + i6] << 8) / this.arrowBuffer[2 + i6] + count;
            this.arrowBuffer[4 + i6] = (this.arrowBuffer[1 + i6] << 8) / this.arrowBuffer[2 + i6] + carState5;
            this.arrowBuffer[2 + i6] = this.arrowBuffer[2 + i6] - 32;
            // Depth falls by 32 per call, and a depth of exactly 0 becomes 1 so the next division
            // has a nonzero divisor.
            if (this.arrowBuffer[2 + i6] == 0) {
                this.arrowBuffer[2 + i6]++;
            }
            // Each bound gets -2..2 random slack. A particle out of bounds respawns around count.
            if (this.arrowBuffer[3 + i6] <= 240 + (this.random.nextInt() % 3) && this.arrowBuffer[4 + i6] <= 320 + (this.random.nextInt() % 3) && this.arrowBuffer[3 + i6] >= this.random.nextInt() % 3 && this.arrowBuffer[4 + i6] >= this.random.nextInt() % 3 && this.arrowBuffer[2 + i6] > (this.random.nextInt() % 3)) {
                // coord shifts only the drawn y, and the sprite id is type or type + 2.
                drawSprite(this.arrowBuffer[3 + i6], this.arrowBuffer[4 + i6] + coord, type + (this.random.nextInt() & 2), this.graphics, this.backGraphics);
            } else {
                initParticle(limit, count, carState5, this.arrowBuffer);
            }
        }
    }

}
