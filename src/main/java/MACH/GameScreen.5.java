package MACH;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public boolean paused = false;
    public long startTime = 0L;
    public StringBuffer statusText = null;
    public int inputFlags;
    public int fireCount;
    public RandomSource random;
    public int phase;
    public byte laneShift;
    public byte currentLevel2 = 0;
    public byte lastAction = 0;
    public int currentIndex;
    public int coinFrame;
    public int[] entries;
    public int flags;
    public int[] channelData;
    public int bonusScore;
    public int count;
    public int[] attackRates;
    public int[] maxHealth;
    public int[] nameIndex;
    public int[] resultTimes;
    public int resultIndex;
    public int focalLength = 128;
    public byte[] byteBuffer;
    public int cameraX;
    public int cameraY;
    public int distance;
    public int trackLength;
    public int[] cells;
    public int[] explosionY;
    public int currentLap2;
    public int laneB;
    public int laneC;
    public int cursorStep;
    public int[] aiTable;
    public int[] comboTimers;
    public int animFrame;
    public int deathTick;
    public int[] damageLevels;
    public int[] laneY;
    public int[] gearRatios;
    public int clutchState;
    public int[] arrowBuffer;

    public void updateSprite(int car) {
        // each car occupies 27 ints in channelData
        int base = car * 27;
        // This keeps the angle in 0 to 131071 for any slot value down to -131584. For example,
        // 131000 gives (131000 + 512 + 131072) % 131072 = 440.
        int angle = (this.channelData[base + 4] + 512 + 131072) % 131072;
        int aiRow = car == 0 ? currentLap2 : car - 1;
        int active = 0;
        if ((this.channelData[base + 18] & 0x8000) != 0) {
            active = 1;
        }
        if (car != 0) {
            // Index 18 without base is the player's flag word. Its 0x800 bit is cleared by every
            // rival's update, and by the player's own update only in mode 0x10, where the check
            // below may set it again.
            this.channelData[18] &= ~0x800;
        } else if ((flags & 0x10) != 0) {
            this.channelData[18] &= ~0x800;
        }
        // Bit 8 marks contact in this call and bit 1 marks ground contact; both are recomputed
        // each call.
        this.channelData[base + 18] &= ~9;
        this.channelData[base + 12]++;
        if (active != 0) {
            // Above speed 5120 the front edge drops 2688 units, from +1536 to -1152 relative to
            // the car.
            int aheadPos = (this.channelData[base + 5] + 1536) % trackLength;
            if (this.channelData[base + 8] > 5120) {
                aheadPos -= 2688;
            }
            int behindPos = (this.channelData[base + 5] - 768 + trackLength) % trackLength;
            for (int obj = 0; obj < clutchState; obj++) {
                // Object descriptor in damageLevels[i + 1]: bits 24 to 31 hold a signed x (kept by
                // the arithmetic >> 24), bits 16 to 23 the type, and bits 8 to 15 an unsigned y.
                // damageLevels[i] is the track position.
                int objType = (damageLevels[gearRatios[obj] + 1] & 0xff0000) >> 16;
                if ((flags & 0x10) != 0) {
                    // The projected point is read back from cameraX/cameraY, so the first
                    // projection is copied to locals before the second call replaces it.
                    projectSegment(this.channelData[2], this.channelData[3], angle, false);
                    int playerX = cameraX;
                    int playerY = this.cameraY;
                    projectSegment(damageLevels[gearRatios[obj] + 1] >> 24 << 8, (damageLevels[gearRatios[obj] + 1] >> 8 & 0xff) << 8, angle, true);
                    if (objType == 102 && playerX - 45 < cameraX + 12 && playerX + 45 > cameraX - 12 && playerY - 45 < this.cameraY + 6
                            && playerY + 45 > this.cameraY - 6) {
                        int gap = this.channelData[5] % trackLength - damageLevels[gearRatios[obj]] % trackLength;
                        if (gap < 0 && Math.abs(gap) < 16384) {
                            this.channelData[18] |= 0x800;
                            this.channelData[25] = gearRatios[obj];
                        }
                    }
                }
                int objFront = (damageLevels[gearRatios[obj]] + 1024) % trackLength;
                int objBack = (damageLevels[gearRatios[obj]] - 1792 + trackLength) % trackLength;
                // The track is circular, so the car window [behindPos, aheadPos] and the object
                // window [objBack, objFront] may each wrap past the track end, which shows as back
                // > front. The four clauses are the overlap tests for the wrap combinations.
                if (objBack < objFront && behindPos < aheadPos && aheadPos > objBack && behindPos < objFront
                        || objBack > objFront && behindPos < aheadPos && aheadPos > objBack && behindPos > objFront
                        || objBack > objFront && behindPos > aheadPos && aheadPos < objBack && behindPos > objFront
                        || objBack < objFront && behindPos > aheadPos && aheadPos > objBack && behindPos > objFront) {
                    projectSegment(this.channelData[base + 2], this.channelData[base + 3], angle, false);
                    int carX = cameraX;
                    int carY = this.cameraY;
                    int objX = damageLevels[gearRatios[obj] + 1] >> 24 << 8;
                    projectSegment(objX, (damageLevels[gearRatios[obj] + 1] >> 8 & 0xff) << 8, angle, true);
                    // depth is clamped to 0 to 43, so size is 1 to 44 and offsetX is 1.5 * size,
                    // with the sign of objX. distance 0 gives depth 43 and offset 1; distance
                    // 55188 gives depth 0 and offset 66.
                    int depth = (55188 - distance) / 1041;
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
                    if (carX - 45 < cameraX + offsetX + 22 && carX + 45 > cameraX + offsetX - 22 && carY - 45 < this.cameraY + 22
                            && carY + 45 > this.cameraY - 22) {
                        this.channelData[base + 18] |= 8;
                        // Slot 20 holds the last object handled, so holding contact with the same
                        // object does not repeat its effect. It is set to -1 once a call passes
                        // with no contact.
                        if (this.channelData[base + 20] != gearRatios[obj]) {
                            if (objType != 104 && objType != 106 && objType != 105) {
                                if (objType == 103) {
                                    if (this.channelData[base + 3] > 0 && (this.channelData[base + 18] & 0x40) == 0) {
                                        if (car == 0 || car != 0 && (this.channelData[base + 18] & 4) == 0
                                                && aiTable[(car - 1) * 7 + 0] == 2 && (this.channelData[base + 18] & 0x4000) == 0) {
                                            this.channelData[base + 18] |= 0x4000;
                                            this.channelData[base + 10] = 15;
                                        }
                                        if ((this.channelData[18] & 0x20000) == 0 && car == 0) {
                                            if ((flags & 8) == 0) {
                                                this.bonusScore++;
                                            }
                                            // gearRatios entries index pairs in damageLevels, so
                                            // >> 1 gives the pair number whose laneY flag is set.
                                            laneY[gearRatios[obj] >> 1] = 1;
                                        }
                                    }
                                    this.channelData[base + 20] = gearRatios[obj];
                                    // Only one object is handled per call; the first one in
                                    // contact ends the loop.
                                    break;
                                }
                                if (objType == 102 && (flags & 0x10) == 0) {
                                    if (car == 0 && (this.channelData[18] & 0x20000) == 0) {
                                        if ((flags & 8) != 0) {
                                            this.bonusScore++;
                                        } else {
                                            int maxHp = maxHealth[this.channelData[base + 0]];
                                            // Adding the maximum and then clamping always refills
                                            // health to full.
                                            this.channelData[base + 24] += maxHp;
                                            if (this.channelData[base + 24] > maxHp) {
                                                this.channelData[base + 24] = maxHp;
                                            }
                                        }
                                        laneY[gearRatios[obj] >> 1] = 1;
                                    }
                                    this.channelData[base + 20] = gearRatios[obj];
                                }
                                break;
                            }
                            if (car == 0) {
                                this.channelData[12] = 0;
                                if (objType == 104) {
                                    this.channelData[19] = 2;
                                } else if (objType == 106) {
                                    this.channelData[19] = 7;
                                } else if (objType == 105) {
                                    this.channelData[19] = 3;
                                }
                                // Roll is 0 to 99, since nextInt() % 100 lies in -99 to 99.
                                // Columns 3, 2 and 4 act as rising thresholds for items 7, 2 and
                                // 3; a roll past column 4 gives nothing.
                                if (this.channelData[(currentLap2 + 1) * 27 + 19] == 0) {
                                    int roll = Math.abs(random.nextInt() % 100);
                                    if (roll < aiTable[aiRow * 7 + 3]) {
                                        this.channelData[(currentLap2 + 1) * 27 + 19] = 7;
                                    } else if (roll < aiTable[aiRow * 7 + 2]) {
                                        this.channelData[(currentLap2 + 1) * 27 + 19] = 2;
                                    } else if (roll < aiTable[aiRow * 7 + 4]) {
                                        this.channelData[(currentLap2 + 1) * 27 + 19] = 3;
                                    }
                                    car = 0;
                                    this.channelData[(currentLap2 + 1) * 27 + 12] = 0;
                                }
                                laneY[gearRatios[obj] >> 1] = 1;
                            }
                        }
                        break;
                    }
                }
            }
            if ((this.channelData[base + 18] & 8) == 0) {
                this.channelData[base + 20] = -1;
            }
        } else if (car == laneC) {
            this.channelData[base + 5] = 0;
            if ((this.channelData[base + 18] & 2) != 0) {
                this.channelData[base + 5] = Integer.MAX_VALUE;
            }
            this.channelData[base + 18] &= ~6;
            return;
        }
        if (car == 0 && this.channelData[5] / trackLength < 1 && (this.channelData[base + 18] & 0x20000) == 0 && (flags & 0x20) == 0) {
            if ((this.channelData[18] & 0x80) == 0) {
                if ((inputFlags & 0xf) != 0) {
                    this.channelData[18] |= 0x400;
                }
                // & binds looser than the shifts, so this tests inputFlags & (8 >> laneShift).
                // With laneShift 1 the masks become 4 and 8, swapping the two vertical directions.
                if ((inputFlags & 8 >> laneShift) != 0) {
                    // A press toward the opposite sign adds nameIndex[1] on top of nameIndex[0],
                    // so reversing is faster. Slot 15 is clamped to plus or minus 13824.
                    this.channelData[15] -= nameIndex[0];
                    if (this.channelData[15] > 0) {
                        this.channelData[15] -= nameIndex[1];
                    }
                    if (this.channelData[15] < -13824) {
                        this.channelData[15] = -13824;
                    }
                } else if ((inputFlags & 4 << laneShift) != 0) {
                    this.channelData[15] += nameIndex[0];
                    if (this.channelData[15] < 0) {
                        this.channelData[15] += nameIndex[1];
                    }
                    if (this.channelData[15] > 13824) {
                        this.channelData[15] = 13824;
                    }
                }
                if ((inputFlags & 1) != 0) {
                    this.channelData[14] -= nameIndex[0];
                    if (this.channelData[14] > 0) {
                        this.channelData[14] -= nameIndex[1];
                    }
                    if (this.channelData[14] < -28672) {
                        this.channelData[14] = -28672;
                    }
                } else if ((inputFlags & 2) != 0) {
                    this.channelData[14] += nameIndex[0];
                    if (this.channelData[14] < 0) {
                        this.channelData[14] += nameIndex[1];
                    }
                    if (this.channelData[14] > 28672) {
                        this.channelData[14] = 28672;
                    }
                } else if (this.channelData[14] > 0) {
                    this.channelData[14] -= nameIndex[0];
                    if (this.channelData[14] < 0) {
                        this.channelData[14] = 0;
                    }
                } else if (this.channelData[14] < 0) {
                    this.channelData[14] += nameIndex[1];
                    if (this.channelData[14] > 0) {
                        this.channelData[14] = 0;
                    }
                }
            }
        } else {
            // player's race is over: fill the result table
            if (car == 0 && ((this.channelData[18] & 0x20000) == 0 && this.channelData[5] / trackLength >= 1 || (flags & 0x20) != 0)
                    && (this.channelData[18] & 0x20000) == 0) {
                // Bit 0x20000 makes the result table fill only once per race.
                this.channelData[18] |= 0x20000;
                this.channelData[11] = 40;
                int result = this.animFrame;
                if ((flags & 8) != 0) {
                    result = this.bonusScore;
                } else if ((flags & 0x10) != 0) {
                    result = count;
                }
                // A destroyed player scores 0, or 5400 when mode bits 6 are set.
                if (this.channelData[24] < 0) {
                    result = 0;
                    if ((flags & 6) != 0) {
                        result = 5400;
                    }
                }
                if ((flags & 0x3c) != 0) {
                    for (int n = 7; n >= 0; n--) {
                        this.channelData[n * 27 + 21] = 7 - n;
                    }
                }
                entries[this.channelData[21] * 3] = this.channelData[0];
                entries[this.channelData[21] * 3 + 1] = result;
                for (int n = 7; n > 0; n--) {
                    int other = n * 27;
                    entries[this.channelData[n * 27 + 21] * 3] = this.channelData[other + 0];
                    int time;
                    if ((flags & 0x18) != 0) {
                        int target = comboTimers[currentIndex << 1];
                        // Each place behind the player costs 25% of the target, in fixed point.
                        // Target 400 gives 400 - 100 * (8 - n), plus 0 or 1; car 1 would be -300
                        // and is clamped to 0.
                        time = target - ((target << 8) / 100 * 25 >> 8) * (7 - n + 1) + (random.nextInt() & 1);
                        if (time < 0) {
                            time = 0;
                        }
                    } else {
                        entries[this.channelData[other + 21] * 3 + 2] = 0;
                        if ((this.channelData[other + 18] & 0x1000) != 0) {
                            entries[this.channelData[other + 21] * 3 + 2] = 1;
                        }
                        int baseTime = this.animFrame;
                        if (this.channelData[24] < 0) {
                            baseTime = trackLength / 1536;
                        }
                        // Each place costs 15, and nextInt() % 4 adds -3 to 3.
                        time = baseTime + 15 * (this.channelData[other + 21] - this.channelData[21]) + random.nextInt() % 4;
                        if ((flags & 4) != 0) {
                            time = comboTimers[currentIndex << 1] + 15 * this.channelData[other + 21] + random.nextInt() % 4;
                        }
                    }
                    entries[this.channelData[other + 21] * 3 + 1] = time;
                }
                if ((flags & 0x1c) != 0) {
                    // move the player's entry to its place and shift the rest down
                    for (int pos = 0; pos < 8; pos++) {
                        int row = pos * 3;
                        int rowTime = entries[row + 1];
                        int playerTime = entries[this.channelData[21] * 3 + 1];
                        if ((flags & 4) != 0) {
                            rowTime = entries[this.channelData[21] * 3 + 1];
                            playerTime = entries[row + 1];
                        }
                        // By default a higher value ranks higher. Mode 4 swaps the two operands,
                        // so there a lower time ranks higher. Setting pos to 8 stops at the first
                        // match.
                        if (rowTime <= playerTime) {
                            if (pos < 7) {
                                int savedId = entries[row];
                                int savedTime = entries[row + 1];
                                entries[row] = entries[this.channelData[21] * 3];
                                entries[row + 1] = entries[this.channelData[21] * 3 + 1];
                                this.channelData[21] = pos;
                                // The player's entry starts in row 7 (entries 21 to 22), because
                                // every mode in 0x1c also sets places at 7 - n. That row is then
                                // reused as a scratch slot while the rows below pos shift down.
                                // Only id and time move; the third column stays in place.
                                entries[21] = entries[(pos + 1) * 3];
                                entries[22] = entries[(pos + 1) * 3 + 1];
                                for (int k = pos + 1; k < 8; k++) {
                                    entries[k * 3] = savedId;
                                    entries[k * 3 + 1] = savedTime;
                                    if (k + 1 < 8) {
                                        savedId = entries[21];
                                        savedTime = entries[22];
                                        entries[21] = entries[(k + 1) * 3];
                                        entries[22] = entries[(k + 1) * 3 + 1];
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
                        if (rank >= this.channelData[21]) {
                            this.channelData[n * 27 + 21]++;
                        }
                        n--;
                        rank++;
                    }
                }
                int goal = comboTimers[(currentIndex << 1) + 1];
                int score = this.bonusScore;
                if ((flags & 0x10) != 0) {
                    score = count;
                }
                for (int tier = 0; tier < 5; tier++) {
                    // The thresholds are 5, 25, 45, 65 and 85 percent of goal, and the last one
                    // passed wins. Goal 200 gives 10, 50, 90, 130 and 170.
                    if (score > (5 + tier * 20) * (goal << 8) / 100 >> 8) {
                        coinFrame = 0 + tier;
                    }
                }
                if (this.channelData[24] > 0) {
                    flags &= ~0x20;
                }
                deathTick = this.animFrame;
            }
            if ((this.channelData[base + 18] & 0xc0) == 0) {
                this.channelData[base + 18] |= 0x400;
                if (active != 0) {
                    if ((this.channelData[base + 18] & 0x10000) == 0) {
                        int gap = this.channelData[5] % trackLength - this.channelData[base + 5] % trackLength;
                        if (gap < -29184) {
                            gap += trackLength;
                        } else if (gap > 29184) {
                            gap -= trackLength;
                        }
                        // A rival ahead of the player and within 17472 sideways is moved 17472 to
                        // one side. It goes left when that stays past -((resultIndex << 7) -
                        // 5120), otherwise right.
                        if (gap > 0 && Math.abs(this.channelData[base + 2] - this.channelData[2]) < 17472) {
                            if (this.channelData[base + 2] < this.channelData[2] && this.channelData[2] - 11648 - 5824 > -((resultIndex << 7) - 5120)) {
                                this.channelData[base + 2] = this.channelData[2] - 11648 - 5824;
                            } else {
                                this.channelData[base + 2] = this.channelData[2] + 11648 + 5824;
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
                        if (otherCar != car && (this.channelData[other + 18] & 0x8000) != 0) {
                            int threat = 0;
                            int gap = this.channelData[other + 5] % trackLength - this.channelData[base + 5] % trackLength;
                            if (gap < -29184) {
                                gap += trackLength;
                            } else if (gap > 29184) {
                                gap -= trackLength;
                            }
                            if (gap > 0) {
                                if (this.channelData[base + 8] + 256 > this.channelData[other + 8]) {
                                    // threat is roughly gap divided by closing speed. Nearer cars
                                    // add more cost (20 - threat), and a threat above 20 lowers
                                    // it.
                                    threat = gap / (this.channelData[base + 8] + 256 - this.channelData[other + 8]);
                                }
                            } else {
                                if (this.channelData[other + 0] == 51 && this.channelData[base + 8] < this.channelData[other + 8]) {
                                    threat = -gap / (this.channelData[other + 8] - this.channelData[base + 8] + 1);
                                }
                                if (aiTable[aiRow * 7 + 1] == 1) {
                                    threat = -gap / (this.channelData[base + 8] + 1);
                                }
                            }
                            if (threat != 0) {
                                for (int lane = (this.channelData[other + 2] - 5824 >> 8) / 20; lane
                                        < (this.channelData[other + 2] + 5824 + 5120 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] += 20 - threat;
                                    }
                                }
                                int otherY = this.channelData[other + 3];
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
                    for (int obj = 0; obj < clutchState; obj++) {
                        int objType = damageLevels[gearRatios[obj] + 1] >> 16 & 0xff;
                        int weight = 0;
                        int gap = damageLevels[gearRatios[obj]] % trackLength - this.channelData[base + 5] % trackLength;
                        if (gap < -29184) {
                            gap += trackLength;
                        } else if (gap > 29184) {
                            gap -= trackLength;
                        }
                        // Pickups of types 102 to 106 ahead, reached in 1 to 19 steps, make their
                        // lanes and bands cheaper, so the car steers toward them.
                        if (gap > 0 && 102 <= objType && objType <= 106) {
                            int threat = gap / (this.channelData[base + 8] + 1);
                            if (threat != 0 && threat < 20) {
                                int objX = damageLevels[gearRatios[obj] + 1] >> 24 << 8;
                                for (int lane = (objX - 2912 + 2560 >> 8) / 20; lane < (objX + 2912 >> 8) / 20; lane++) {
                                    if (0 <= lane + 6 && lane + 6 < laneCost.length) {
                                        laneCost[lane + 6] -= 20 - threat;
                                    }
                                }
                                int objY = (damageLevels[gearRatios[obj] + 1] >> 8 & 0xff) << 8;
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
                    for (int lane = (this.channelData[base + 2] + 2560 >> 8) / 20; lane < 6; lane++) {
                        if (lane + 6 >= 0 && laneCost[6 + lane] < rightCost) {
                            rightCost = laneCost[6 + lane];
                            rightLane = lane;
                        }
                    }
                    int leftCost = 99999;
                    for (int lane = (this.channelData[base + 2] + 2560 >> 8) / 20; lane >= -6; lane--) {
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
                    if ((this.channelData[base + 2] + 2560 >> 8) / 20 > target) {
                        // The steering target is the lane distance << 14. Slot 14 moves toward it
                        // by twice nameIndex[0], or back by twice nameIndex[1] once it is past.
                        target = (this.channelData[base + 2] + 2560 >> 8) / 20 - target << 14;
                        if (this.channelData[base + 14] > -target) {
                            this.channelData[base + 14] -= nameIndex[0] << 1;
                        } else {
                            this.channelData[base + 14] += nameIndex[1] << 1;
                        }
                    } else if ((this.channelData[base + 2] + 2560 >> 8) / 20 < target) {
                        target = target - (this.channelData[base + 2] + 2560 >> 8) / 20 << 14;
                        if (this.channelData[base + 14] < target) {
                            this.channelData[base + 14] += nameIndex[0] << 1;
                        } else {
                            this.channelData[base + 14] -= nameIndex[1] << 1;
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
                    int climb = target - (this.channelData[base + 3] + 2560 >> 8) / 30;
                    this.channelData[base + 18] |= 0x400;
                    if (climb < 0) {
                        this.channelData[base + 15] = -57344;
                    } else {
                        this.channelData[base + 15] = 28672;
                    }
                } else {
                    this.channelData[base + 16] = this.channelData[base + 14] = 0;
                    if (this.channelData[base + 2] > (resultIndex << 7) - 11648) {
                        this.channelData[base + 2] = (resultIndex << 7) - 11648;
                    } else if (this.channelData[base + 2] < -(resultIndex << 7) + 11648) {
                        this.channelData[base + 2] = -(resultIndex << 7) + 11648;
                    }
                    int segment = 0;
                    // explosionY holds per-entry lengths; summing the earlier ones gives the first
                    // cell of entry currentLap2. Cells are 4 ints each.
                    for (int lap = 0; lap <= currentLap2 - 1; lap++) {
                        segment += explosionY[lap];
                    }
                    int cell = segment + cursorStep % explosionY[currentLap2];
                    int tile = -1;
                    int pick = 0;
                    if ((this.channelData[base + 5] & 0xff00) < this.channelData[base + 8]) {
                        // A raw value of 2 maps to tile 101 (item roll) and 4 maps to tile 103
                        // (10-call boost).
                        tile = ((cells[cell * 4] & 0xff00) >> 8) + 100 - 1;
                    } else if ((this.channelData[base + 5] & 0xff00) < 32768 + this.channelData[base + 8]) {
                        tile = ((cells[cell * 4 + 2] & 0xff00) >> 8) + 100 - 1;
                    }
                    if (tile == 101 && this.channelData[base + 19] == 0) {
                        int roll = Math.abs(random.nextInt() % 100);
                        if (roll < aiTable[aiRow * 7 + 3]) {
                            pick = 7;
                        } else if (roll < aiTable[aiRow * 7 + 2]) {
                            pick = 2;
                        } else if (roll < aiTable[aiRow * 7 + 4]) {
                            pick = 3;
                        }
                        if (pick != 0) {
                            this.channelData[base + 19] = pick;
                            this.channelData[base + 12] = 0;
                        }
                    } else if (tile == 103 && (this.channelData[base + 18] & 4) == 0) {
                        this.channelData[base + 10] = 10;
                        this.channelData[base + 18] |= 0x4000;
                    }
                }
                int rivalBehind = 0;
                for (int n = 1; n < 8; n++) {
                    // A rival counts only if placed behind the player, with health left and bits
                    // 0x10000 and 0x1000 clear.
                    if (this.channelData[n * 27 + 21] > this.channelData[21] && this.channelData[n * 27 + 24] > 0
                            && (this.channelData[n * 27 + 18] & 0x11000) == 0) {
                        rivalBehind = 1;
                    }
                }
                if ((this.channelData[18] & 0x20000) == 0 && (this.channelData[18] & 0x10) == 0 && rivalBehind == 1) {
                    if (this.channelData[base + 19] > 4) {
                        // Items above 4 count down one shot every 20+ calls and drop to 0 at 4, so
                        // item 7 gives three shots.
                        if (this.channelData[base + 12] > 20) {
                            markHit(car, 0);
                            this.channelData[base + 19]--;
                            if (this.channelData[base + 19] <= 4) {
                                this.channelData[base + 19] = 0;
                            }
                        }
                    } else if (this.channelData[base + 19] == 2) {
                        if (this.channelData[base + 12] > 20) {
                            initEntity(findFreeSlot(), base);
                        }
                    } else if (this.channelData[base + 19] == 3 && (this.channelData[base + 5] > this.channelData[5]
                            && this.channelData[base + 5] > this.channelData[5] || this.channelData[base + 12] > 50)) {
                        this.channelData[base + 19] = 0;
                        this.channelData[base + 11] = 30;
                    }
                }
            }
            if ((flags & 2) != 0 && (this.channelData[18] & 0x20000) == 0 && this.channelData[2] - 11648 < this.channelData[base + 2] + 11648
                    && this.channelData[2] + 11648 > this.channelData[base + 2] - 11648 && this.channelData[3] - 11648 < this.channelData[base + 3] + 11648
                    && this.channelData[3] + 11648 > this.channelData[base + 3] - 11648 && this.channelData[5] < this.channelData[base + 5]) {
                this.channelData[18] |= 0x800;
            }
        }
        if ((this.channelData[base + 18] & 0x40) != 0 && this.channelData[base + 26] <= 0) {
            this.channelData[base + 18] &= ~0xc0;
        }
        if ((this.channelData[base + 18] & 0x200) != 0 && this.channelData[base + 26] <= 0) {
            this.channelData[base + 18] &= ~0x200;
        }
        if (this.channelData[base + 11] != 0) {
            this.channelData[base + 11]--;
        }
        // In mode 2, slot 25 charges up to 5 while item 2 is held. The player fires the charge
        // when it reaches 5.
        if ((flags & 2) != 0 && (this.channelData[base + 18] & 0x800) != 0 && this.channelData[base + 19] == 2) {
            this.channelData[base + 25]++;
            if (this.channelData[base + 25] > 5) {
                this.channelData[base + 25] = 5;
            }
        }
        // resultTimes holds 12 ints per pair of models, as (rate, cap) pairs: +0 for bit 4, +4
        // normal, +6 plus twice the level when boosting, and +10 for bit 2.
        int profile = (this.channelData[0] >> 1) * 12;
        profile += 4;
        int playerSegment = ((phase + 65536) % trackLength & ~0xffff) >> 16;
        if (car != 0) {
            // A rival more than 5888 (8192 - 2304) ahead of the player uses the +0 pair. One less
            // than 2304 ahead, outside the last 65536 segment, uses +6.
            if (this.channelData[base + 5] > this.channelData[5] + 8192 - 2304) {
                profile -= 4;
            } else if ((this.channelData[base + 18] & 4) == 0 && playerSegment != (trackLength >> 16) - 1 && this.channelData[base + 5] < this.channelData[5] + 2304) {
                profile += 2;
            }
        }
        int accel = 0;
        if ((this.channelData[base + 18] & 2) != 0) {
            profile = (this.channelData[0] >> 1) * 12 + 10;
            // Acceleration shrinks with speed: speed 1536 divides the rate by 7.
            accel = resultTimes[profile] / ((this.channelData[base + 9] >> 8) + 1);
        } else if ((this.channelData[base + 18] & 4) != 0 && car != currentLap2 + 1) {
            profile = (this.channelData[0] >> 1) * 12;
            accel = resultTimes[profile] / ((this.channelData[base + 9] >> 8) + 1);
        } else if ((this.channelData[base + 18] & 0x400) != 0) {
            if ((this.channelData[base + 18] & 0x4000) != 0) {
                int boostBase = (this.channelData[0] >> 1) * 12 + 6;
                if (car != 0) {
                    profile = boostBase + (aiTable[(car - 1) * 7 + 0] << 1);
                } else {
                    profile = boostBase + (attackRates[this.channelData[0]] << 1);
                }
            }
            accel = resultTimes[profile] / ((this.channelData[base + 9] >> 8) + 1);
        }
        // Above the cap, rivals without bit 2 brake by 128 and everything else by 96.
        if (this.channelData[base + 9] + accel > resultTimes[profile + 1] * 256 >> 8) {
            if (car != 0 && (this.channelData[base + 18] & 2) == 0) {
                accel = -128;
            } else {
                accel = -96;
            }
        }
        this.channelData[base + 13] = accel;
        this.channelData[base + 9] += accel;
        int topIndex = (this.channelData[0] >> 1) * 12 + 10;
        int topSpeed = resultTimes[topIndex + 1];
        if (car != 0 && (this.channelData[base + 18] & 0x400) == 0) {
            topSpeed = 1536;
        }
        if ((this.channelData[base + 18] & 4) != 0 && car != currentLap2 + 1) {
            topSpeed = this.channelData[9];
        }
        if (active == 0) {
            if (this.channelData[base + 5] < this.channelData[5] + 8192 - 2304 && (this.channelData[base + 18] & 4) == 0) {
                int cruiseIndex = (this.channelData[0] >> 1) * 12 + 6;
                topSpeed = resultTimes[cruiseIndex + 1];
            } else if (this.channelData[base + 5] > this.channelData[5]) {
                topSpeed = 0;
                this.channelData[base + 18] &= ~0x400;
            }
        }
        // Steering costs the player 48 speed per call.
        if (this.channelData[14] != 0 && car == 0) {
            this.channelData[9] -= 48;
        }
        // Speed never drops below 614. Bit 2 lets it exceed topSpeed.
        if (this.channelData[base + 9] < 614) {
            this.channelData[base + 9] = 614;
        } else if (this.channelData[base + 9] > topSpeed && (this.channelData[base + 18] & 2) == 0) {
            this.channelData[base + 9] = topSpeed;
        }
        if (this.channelData[base + 10] != 0) {
            this.channelData[base + 10]--;
        } else {
            this.channelData[base + 18] &= ~0x4000;
        }
        if (this.channelData[base + 26] > 0) {
            this.channelData[base + 26]--;
        }
        // Subtracting the whole difference leaves slot 16 equal to slot 14. The same holds for 17
        // and 15 on the next line.
        this.channelData[base + 16] -= this.channelData[base + 16] - this.channelData[base + 14];
        this.channelData[base + 17] -= this.channelData[base + 17] - this.channelData[base + 15];
        // decodeSample takes a 9-bit index, so the steering value is masked to 0 to 511.
        this.channelData[base + 6] = this.channelData[base + 9] * decodeSample(this.channelData[base + 16] >> 8 & 0x1ff) >> 16;
        if ((this.channelData[base + 18] & 0x1000) != 0) {
            this.channelData[base + 6] = 4864 * decodeSample(24) >> 16;
            if (this.channelData[base + 2] < 0) {
                this.channelData[base + 6] = 4864 * decodeSample(488) >> 16;
            }
            if (car == 0 && (this.channelData[18] & 0x20000) == 0) {
                flags |= 0x20;
            }
        }
        // 655 / 65536 is about 1/100, so byteBuffer[128] acts as a percentage. Speed 1536 at 100
        // gives 1536 * 65500 >> 16 = 1535.
        this.channelData[base + 8] = this.channelData[base + 9] * (byteBuffer[128] * 655) >> 16;
        this.channelData[base + 7] = (this.channelData[base + 9] >> 2) * decodeSample(this.channelData[base + 17] >> 7 & 0x1ff) >> 16;
        this.channelData[base + 5] += this.channelData[base + 8];
        // The same mod-131072 phase as at the top, valid for positions down to -131072.
        this.channelData[base + 4] = (this.channelData[base + 5] + 131072) % 131072;
        if (car == 0) {
            // Outside the road edge the player only moves sideways once destroyed; the clamp below
            // pulls a living car back in.
            if (this.channelData[2] <= (resultIndex << 7) + 5120 && this.channelData[2] >= -((resultIndex << 7) + 5120) || (this.channelData[18] & 0x1000) != 0) {
                this.channelData[2] += this.channelData[6] << 2;
            }
            // Height changes only while a vertical key is held, and focalLength stays between 48
            // and 272.
            if ((this.channelData[18] & 0x80) == 0 && (this.channelData[18] & 0x20000) == 0 && (inputFlags & 0xc) != 0) {
                if (47 < focalLength - (this.channelData[7] >> 7) && focalLength - (this.channelData[7] >> 7) < 273) {
                    focalLength -= this.channelData[7] >> 7;
                }
                this.channelData[3] += this.channelData[7] << 2;
            }
        } else {
            this.channelData[base + 2] += this.channelData[base + 6] << 2;
            this.channelData[base + 3] += this.channelData[base + 7] << 2;
        }
        // The health check and the 0x1000 bit spawn the six particles only once; health then stays
        // at 0.
        if (this.channelData[base + 24] <= 0) {
            if ((this.channelData[base + 18] & 0x1000) == 0) {
                projectSegment(this.channelData[base + 2], this.channelData[base + 3], (this.channelData[base + 4] + 131072) % 131072, false);
                for (int piece = 0; piece < 6; piece++) {
                    initParticle(piece, cameraX, this.cameraY, arrowBuffer);
                }
                deathTick = this.animFrame;
            }
            this.channelData[base + 24] = 0;
            this.channelData[base + 18] |= 0x1000;
        }
        // Destroyed cars are not clamped and may drift off the road.
        if ((this.channelData[base + 18] & 0x1000) == 0) {
            if (this.channelData[base + 2] > (resultIndex << 7) + 5120) {
                this.channelData[base + 2] = (resultIndex << 7) + 5120;
            } else if (this.channelData[base + 2] < -((resultIndex << 7) + 5120)) {
                this.channelData[base + 2] = -((resultIndex << 7) + 5120);
            }
        }
        // Hitting the floor (0) or ceiling (51968) removes vertical speed into that bound.
        if (this.channelData[base + 3] < 0) {
            this.channelData[base + 3] = 0;
            if (this.channelData[base + 7] < 0) {
                this.channelData[base + 7] = 0;
            }
        }
        if (this.channelData[base + 3] > 51968) {
            this.channelData[base + 3] = 51968;
            if (this.channelData[base + 7] > 0) {
                this.channelData[base + 7] = 0;
            }
        }
        if (car == 0) {
            if (this.channelData[3] == 0) {
                this.channelData[18] |= 1;
                // On the ground the player loses 512/2432 of its speed per call (2432 drops by
                // 512) and 1 health.
                if (this.channelData[9] > 768) {
                    this.channelData[9] -= 512 * this.channelData[9] / 2432;
                }
                this.channelData[24]--;
            }
            if (this.channelData[5] / trackLength < 1 && (this.channelData[18] & 0x80) == 0 && (this.channelData[18] & 0x20000) == 0) {
                if ((fireCount & 0x10) != 0) {
                    if (this.channelData[19] != 0 && this.channelData[19] == 2 && this.channelData[25] == 5) {
                        initEntity(findFreeSlot(), 0);
                        this.channelData[25] = 0;
                    }
                } else if (this.channelData[19] > 4 && (this.channelData[18] & 0x800) != 0 && this.channelData[12] > 5) {
                    // The target is rival currentLap2 + 1, or rival laneB + 1 when the player is
                    // already ahead of it.
                    int targetCar = currentLap2 + 1;
                    if (this.channelData[5] > this.channelData[targetCar * 27 + 5]) {
                        targetCar = laneB + 1;
                    }
                    markHit(0, targetCar);
                    this.channelData[12] = 0;
                    this.channelData[19]--;
                    if (this.channelData[19] <= 4) {
                        this.channelData[19] = 0;
                    }
                } else if (this.channelData[19] == 3 && (this.channelData[18] & 0x10) != 0) {
                    this.channelData[11] = 40;
                    this.channelData[19] = 0;
                }
            }
        }
    }
}
