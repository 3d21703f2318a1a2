package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen
  extends GameCanvas
  implements Runnable, PlayerListener
{
  public long currentTime;
  
  public long lastTime = 0L;
  
  public StringBuffer textBuffer = null;
  
  public Graphics graphics;
  
  public Graphics backGraphics;
  
  public int counter = 0;
  
  public int difficulty2 = 1;
  
  public byte stateByte;
  
  public byte subState;
  
  public short[] shortData;
  
  public int tickCount = 0;
  
  public static Font font;
  
  public static int maxTextWidth;
  
  public static StringBuffer[] labels;
  
  public int cameraX2;
  
  public int keyQueueIndex;
  
  public int keyHeldBits;
  
  public int currentKeys;
  
  public int[] keyLatch;
  
  public int[] eventQueue;
  
  public int inputFlags;
  
  public int keysPrevious;
  
  public int fireCount;
  
  public int lastKey2;
  
  public int lastTick;
  
  public int keyRepeatCount;
  
  public int[] activeList;
  
  public int resultValue;
  
  public int[] timeLimits = { 2000, 2000, 2000 };
  
  public RandomGenerator random;
  
  public int difficulty = 1;
  
  public int lastState = 1;
  
  public int currentLevel;
  
  public int bonusCount = 0;
  
  public byte pauseFlag = 0;
  
  public byte enterFlag = 0;
  
  public byte laneShift;
  
  public byte fillMode = 0;
  
  public byte currentLevel2 = 0;
  
  public int frameCounter = 0;
  
  public int focusIndex = 1;
  
  public int carSpeed = 0;
  
  public int menuY = -1;
  
  public int drawnCount = 0;
  
  public int[] itemPositions;
  
  public int[] drawPositions;
  
  public Image[] images2;
  
  public int[] itemSizes;
  
  public int[] itemStates;
  
  public int frame = 0;
  
  public int filledSlots = 0;
  
  public int hiScoreIndex = 0;
  
  public int panelX;
  
  public int panelY;
  
  public boolean overflowed;
  
  public int drawFlags = 0;
  
  public int[] levelTable;
  
  public int charIndex;
  
  public StringBuffer editText;
  
  public int editStartTime;
  
  public int gridSize;
  
  public int[] gridCells;
  
  public byte lastAction = 0;
  
  public byte flashFlag = 0;
  
  public int bestTime;
  
  public int bestLap;
  
  public int pageState;
  
  public int currentIndex;
  
  public int[] slotTable;
  
  public int[] orderTable;
  
  public int coinX;
  
  public int coinY;
  
  public int coinFrame;
  
  public char[] chars;
  
  public int[] charWidths;
  
  public char[][] charPages;
  
  public char[][] defaultNames = { { 'S', 'P', 'I' }, { 'R', 'U', 'N' }, { 'C', 'A', 'R' }, { 'V', 'I', 'P' }, { 'B', 'E', 'A' },
      { 'M', 'A', 'Y' }, { 'G', 'R', 'E' }, { 'P', 'H', 'O' } };
  
  public int[] valueTable;
  
  public int[] rankTable;
  
  public int[] markTable;
  
  public int flags;
  
  public int[] extraTable;
  
  public int lastMenuIndex = -1;
  
  public byte defaultFlag;
  
  public byte[] byteData;
  
  public int[] mainList;
  
  // Clears the held bit and queues the key event in the 16-slot ring buffer
  public void pushKey(int paramInt)
  {
    // A pushed key stops counting as held at once. Its queued bit clears it from currentKeys when
    // popKey reaches this slot.
    this.keyHeldBits &= (paramInt ^ 0xFFFFFFFF);
    this.eventQueue[this.keyQueueIndex] |= paramInt;
    this.keyQueueIndex += 1;
    this.keyQueueIndex &= 0xF;
  }
  
  public void updateKeyEdges()
  {
    // Reads keyHeldBits directly instead of draining the queue.
    this.inputFlags = this.keyHeldBits;
    // fireCount keeps only bits that were up last call and are down now. For example, previous
    // 0x04 and current 0x14 give 0x10.
    this.fireCount = ((this.inputFlags ^ this.keysPrevious) & this.inputFlags);
    this.keysPrevious = this.inputFlags;
  }
  
  // Applies the next queued key event and recomputes the newly pressed bits
  public void popKey()
  {
    // Release bits from eventQueue are cleared before press bits from keyLatch are set, so a slot
    // holding both leaves the key down.
    this.currentKeys &= (this.eventQueue[this.cameraX2] ^ 0xFFFFFFFF);
    this.currentKeys |= this.keyLatch[this.cameraX2];
    this.eventQueue[this.cameraX2] = (this.keyLatch[this.cameraX2] = 0);
    // The read index stops at the write index, so an empty queue is read again without advancing.
    if (this.cameraX2 != this.keyQueueIndex) {
      this.cameraX2 = (this.cameraX2 + 1 & 0xF);
    }
    this.inputFlags = this.currentKeys;
    this.fireCount = ((this.inputFlags ^ this.keysPrevious) & this.inputFlags);
    this.keysPrevious = this.inputFlags;
  }
  
  public void resetInput()
  {
    for (this.cameraX2 = 0; this.cameraX2 < 16; this.cameraX2 += 1)
    {
      this.eventQueue[this.cameraX2] = (this.keyLatch[this.cameraX2] = 0);
    }
    this.keyRepeatCount = (this.lastTick = this.lastKey2 = this.fireCount = this.keysPrevious = this.inputFlags = this.currentKeys = this.keyHeldBits = this.keyQueueIndex = 0);
    // Read index 15 is one behind write index 0, so the next popKey reads slot 15 and then moves
    // on to 0.
    this.cameraX2 = 15;
  }
  
  public void saveRecords()
  {
    // Layout of the 190-byte record: bytes 0-3 hold the length 190 as a validity marker, 5-9 the
    // setting bytes, 10-153 twelve entries of three ints, and 154-189 twelve three-letter names,
    // one byte per letter.
    byte[] arrayOfByte = new byte[190];
    arrayOfByte[5] = ((byte)this.difficulty2);
    arrayOfByte[6] = this.currentLevel2;
    arrayOfByte[7] = this.laneShift;
    arrayOfByte[8] = this.lastAction;
    arrayOfByte[9] = this.flashFlag;
    for (int i = 0; i < 12; i += 1)
    {
      writeIntToBytes(this.charWidths[(i * 3)], arrayOfByte, 10 + i * 4 * 3);
      writeIntToBytes(this.charWidths[(i * 3 + 1)], arrayOfByte, 10 + i * 4 * 3 + 4);
      writeIntToBytes(this.charWidths[(i * 3 + 2)], arrayOfByte, 10 + i * 4 * 3 + 4 + 4);
      for (int j = 0; j < 3; j += 1) {
        arrayOfByte[(154 + i * 3 + j)] = ((byte)this.charPages[i][j]);
      }
    }
    writeIntToBytes(190, arrayOfByte, 0);
    int i = saveRecord("S0", 0, 190, arrayOfByte);
    // A short write is replaced by a 4-byte record whose marker is 0, so loadRecords rejects it
    // and falls back to defaults.
    if (i != 190)
    {
      writeIntToBytes(0, arrayOfByte, 0);
      saveRecord("S0", 0, 4, arrayOfByte);
    }
  }
  
  public void loadRecords()
  {
    // Runs only once: the first call sets lastMenuIndex to 1, and later calls return at once.
    if (this.lastMenuIndex == 1) {
      return;
    }
    this.lastMenuIndex = 1;
    byte[] arrayOfByte = loadRecord("S0", 0);
    // The stored length must equal 190. Anything else, including a missing record, loads the
    // defaults below.
    if ((arrayOfByte != null) && (readIntFromBytes(arrayOfByte, 0) == 190))
    {
      this.difficulty2 = arrayOfByte[5];
      this.currentLevel2 = arrayOfByte[6];
      this.laneShift = arrayOfByte[7];
      this.lastAction = arrayOfByte[8];
      this.flashFlag = arrayOfByte[9];
      for (int i = 0; i < 12; i += 1)
      {
        this.charWidths[(i * 3)] = readIntFromBytes(arrayOfByte, 10 + i * 4 * 3);
        this.charWidths[(i * 3 + 1)] = readIntFromBytes(arrayOfByte, 10 + i * 4 * 3 + 4);
        this.charWidths[(i * 3 + 2)] = readIntFromBytes(arrayOfByte, 10 + i * 4 * 3 + 4 + 4);
        for (int j = 0; j < 3; j += 1) {
          this.charPages[i][j] = ((char)arrayOfByte[(154 + i * 3 + j)]);
        }
      }
      this.defaultFlag = 0;
    }
    else
    {
      this.difficulty2 = 1;
      this.laneShift = 1;
      this.lastAction = 0;
      this.flashFlag = 0;
      for (int i = 0; i < 12; i += 1)
      {
        // Default entries: the first int is 5400, except slots 2, 6 and 10, which get 0. The
        // second int is the slot mod 8, and names cycle through defaultNames.
        this.charWidths[(i * 3)] = (i / 1 % 4 == 2 ? 0 : 5400);
        this.charWidths[(i * 3 + 1)] = (i % 8);
        this.charWidths[(i * 3 + 2)] = 0;
        for (int j = 0; j < 3; j += 1) {
          this.charPages[i][j] = this.defaultNames[(i % 8)][j];
        }
      }
      this.defaultFlag = 1;
    }
    // Resets the three letters being entered to 'A' on both paths.
    for (int i = 0; i < 3; i += 1) {
      this.chars[i] = 'A';
    }
  }
  
  public void addRecord(int paramInt)
  {
    // Overwrites entry currentIndex, which must be within 0..11, then writes all records at once.
    int i = this.currentIndex * 1;
    for (int j = 0; j < 3; j += 1) {
      this.charPages[i][j] = this.chars[j];
    }
    this.charWidths[(i * 3)] = paramInt;
    this.charWidths[(i * 3 + 1)] = this.bestLap;
    this.charWidths[(i * 3 + 2)] = this.coinFrame;
    saveRecords();
  }
  
  public void clearImages()
  {
    // Dropping the references lets System.gc reclaim the item images.
    for (int i = 0; i < 15; i += 1) {
      this.images2[i] = null;
    }
    System.gc();
  }
  
  public void drawItem(int paramInt1, Graphics paramGraphics, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
  {
    StringBuffer localStringBuffer = getText(paramInt1);
    drawWrappedText(localStringBuffer, paramGraphics, this.images2[paramInt2].getWidth() >> 1, paramInt3 + 1, 17, 0, 0, 0, 21, paramInt4, 0, paramInt5, 1, 0, 8021367);
  }
  
  public int renderItemImage(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
  {
    if ((this.difficulty == 7) || (this.difficulty == 12) || (this.difficulty == 23)) {
      paramInt5 -= 8;
    }
    StringBuffer localStringBuffer = getText(paramInt1);
    // Measures the text height without drawing
    int i = drawWrappedText(localStringBuffer, null, 120, 0, 17, 0, 0, 0, 21, paramInt5, 0, -1, 0, 0, 0) + 1;
    int j = i - i >> 1;
    // Width is maxTextWidth plus a 6-pixel margin, rounded up to a multiple of 8; for example, 100
    // gives 112. Unless bit 0 of bonusCount is set, it is widened to at least 120.
    int k = maxTextWidth + 6 + 7 >> 3 << 3;
    if (((this.bonusCount & 0x1) == 0) && (k < 120)) {
      k = 120;
    }
    int m = paramInt2 << 1;
    // Centres the item on the 240-pixel-wide screen; for example, width 112 gives x 64.
    this.itemPositions[m] = (240 - k >> 1);
    this.itemPositions[(m + 1)] = paramInt3;
    if ((this.difficulty == 7) || (this.difficulty == 12) || (this.difficulty == 23))
    {
      paramInt5 = k;
      k += 4;
    }
    int n = m >> 1;
    this.images2[n] = Image.createImage(k, i);
    Graphics localGraphics = this.images2[n].getGraphics();
    localGraphics.setColor(8021367);
    localGraphics.fillRect(0, 0, this.images2[n].getWidth(), this.images2[n].getHeight());
    drawItem(paramInt1, localGraphics, n, j, paramInt5, 15656940);
    this.itemSizes[(n * 2)] = k;
    this.itemSizes[(n * 2 + 1)] = i;
    // Clearing bonusCount makes the narrow-width allowance apply to this one item only.
    this.bonusCount = 0;
    return i;
  }
  
  public void drawRow(int paramInt)
  {
    if ((this.lastState == 0) && (this.frameCounter >= 0)) {
      return;
    }
    int j = this.itemPositions[(paramInt * 2)];
    int k = this.itemPositions[(paramInt * 2 + 1)];
    int m = this.itemSizes[(paramInt * 2 + 1)];
    if ((this.drawFlags & 0x1000) != 0)
    {
      int i2 = k - 4 + this.panelX;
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
      k = i2 + (m - this.itemSizes[(paramInt * 2 + 1)] >> 1) - this.panelX;
    }
    if (this.pauseFlag == 1)
    {
      if (this.difficulty != 22)
      {
        this.graphics.setColor(15656940);
        this.graphics.drawLine(0, k - 1 - 2 + this.panelX, 240, k - 1 - 2 + this.panelX);
        this.graphics.setColor(8021367);
        this.graphics.fillRect(0, k - 2 + this.panelX, 240, this.itemSizes[(paramInt * 2 + 1)] + 2 + 0);
        this.graphics.setColor(11908815);
        this.graphics.drawLine(0, k + this.itemSizes[(paramInt * 2 + 1)] + this.panelX + 0, 240, k + this.itemSizes[(paramInt * 2 + 1)] + this.panelX + 0);
        for (int i1 = 0; i1 < 4; i1 += 1) {
          drawSprite((i1 >> 1) * 208 + i1 % 2 * 16, k + this.itemSizes[(paramInt * 2 + 1)] + this.panelX + 0, 1572872, this.graphics, this.backGraphics);
        }
      }
      this.graphics.drawImage(this.images2[paramInt], j, k + this.panelX, 0);
      if (((this.drawFlags & 0x4) != 0) && (((this.drawFlags & 0x10) == 0) || (paramInt != 0) || ((this.drawFlags & 0x4) == 0)) && ((this.difficulty != 10) || (this.currentLevel == 4)))
      {
        drawSprite(0, k - 2 + this.panelX, 1572866, this.graphics, this.backGraphics);
        drawSprite(2 + (this.hiScoreIndex - 1) * 5, k - 2 + this.panelX, 1572868, this.graphics, this.backGraphics);
        int i2 = 2;
        for (int i1 = 0; i1 < this.hiScoreIndex; i1 += 1)
        {
          drawSprite(i2, k - 2 + this.panelX, 1572867, this.graphics, this.backGraphics);
          if (i1 < this.filledSlots) {
            drawSprite(i2, k - 2 + this.panelX, 1572869, this.graphics, this.backGraphics);
          } else {
            drawSprite(i2, k - 2 + this.panelX, 1572871, this.graphics, this.backGraphics);
          }
          i2 += 5;
        }
        drawSprite(2 + this.bestTime * 5, k - 2 + this.panelX, 1572870, this.graphics, this.backGraphics);
      }
      else if (this.difficulty != 22)
      {
        for (int i1 = 0; i1 < 3; i1 += 1) {
          drawSprite(0 + i1 * getWidth2(1572866 + i1 - 1), k - 2 + this.panelX, 1572866 + i1, this.graphics, this.backGraphics);
        }
      }
    }
    // Any row whose bottom, after scrolling, passes y 299 marks the list as overflowed, which
    // turns on the scroll arrows.
    if ((this.pauseFlag == 1) && (k + this.panelX + this.itemSizes[(paramInt * 2 + 1)] > 299)) {
      this.overflowed = true;
    }
    this.drawPositions[(paramInt * 2)] = j;
    this.drawPositions[(paramInt * 2 + 1)] = k;
    if ((this.drawFlags & 0x1000) != 0)
    {
      int i3 = k - 2 + this.panelX + (m - 24 >> 1);
      int i1 = 19;
      if (((this.drawFlags & 0x10) != 0) && (paramInt == 0)) {
        return;
      }
      // markTable is indexed by row minus one. With flag 0x1000 set, row 0 is only valid when flag
      // 0x10 makes it a header that returns above.
      int i2 = this.coinX + (this.markTable[(paramInt - 1)] + this.bestLap) % 8;
      if (this.markTable[(paramInt - 1)] == 0) {
        drawSprite(i1 - 9 + (this.frameCounter >> 2 & 1) + 0, i3 + (getHeight2(i2) >> 1), 1572864, this.graphics, this.backGraphics);
      }
      drawSprite(i1, i3 + getFrameY(i2) - 0, i2, this.graphics, this.backGraphics);
    }
    if (((this.drawFlags & 0x8) == 0) && (((this.drawFlags & 0x10) == 0) || (this.focusIndex != 0)) && (paramInt == this.focusIndex))
    {
      int i3 = k + ((this.itemSizes[(paramInt * 2 + 1)] >> 1) + this.panelX);
    }
  }
  
  public int updateMenu(Graphics paramGraphics, int[] nums, int count, int total, int flag)
  {
    if (this.fillMode == 0)
    {
      // One item image is built per call. The first frame drops all previous images before
      // building.
      if (this.frameCounter == 0)
      {
        for (int i = 0; i < 15; i += 1) {
          this.images2[i] = null;
        }
        this.drawnCount = 0;
        this.frame = 0;
        this.overflowed = false;
        System.gc();
        if ((this.drawFlags & 0x1) != 0) {
          this.carSpeed = 65;
        } else {
          this.carSpeed = 4;
        }
      }
      int j = this.carSpeed + 6;
      if (this.drawnCount != 0) {
        // Each item starts 10 pixels below the previous item's bottom. The first starts at
        // carSpeed + 6.
        j = this.itemPositions[(1 + (this.drawnCount - 1) * 2)] + this.itemSizes[(1 + (this.drawnCount - 1) * 2)] + 10;
      }
      // Only entries with a non-negative text id get a bit in frame, and navigation lands only on
      // those. images2 limits a list to 15 items.
      if (nums[(this.drawnCount + count)] >= 0) {
        this.frame |= 1 << this.drawnCount;
      }
      if (((this.drawFlags & 0x1000) != 0) && (this.drawnCount != 0)) {}
      if ((this.menuY != -1) && (total == 1))
      {
        j = this.menuY;
        this.menuY = -1;
      }
      renderItemImage(paramGraphics, nums[(this.drawnCount + count)], this.drawnCount, j, flag, 220, 240);
      this.drawnCount += 1;
      if (this.drawnCount != total) {
        // 128 means still building, so the caller keeps calling until every item exists.
        return 128;
      }
      this.fillMode = 1;
      if ((this.drawFlags & 0x10) != 0)
      {
        // With flag 0x10 the first item is a header and is never selectable.
        this.frame &= -2;
        if (this.itemStates[this.difficulty] == 0) {
          this.itemStates[this.difficulty] = 1;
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
      this.focusIndex = this.itemStates[this.difficulty];
      this.panelX = 0;
      this.panelY = 0;
    }
    if (this.pauseFlag == 1)
    {
      if ((this.drawFlags & 0x40) == 0)
      {
        this.panelY = 0;
        int i2 = (this.focusIndex << 1) + 1;
        // Scrolls up just enough to keep the focused item's bottom at y 294.
        if (this.itemPositions[i2] + this.itemSizes[i2] > 294) {
          this.panelY = (294 - (this.itemPositions[i2] + this.itemSizes[i2]));
        }
      }
      // Scrolls halfway towards the target offset each frame
      int i2 = this.panelX - this.panelY;
      if (i2 != 0) {
        this.panelX -= (i2 >> 1);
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
        drawSprite(j, this.carSpeed + 5 + 10, i4, paramGraphics, this.backGraphics);
        drawSprite(j, 284, i4 + 1, paramGraphics, this.backGraphics);
      }
    }
    if ((this.drawFlags & 0x40) == 0)
    {
      int i2 = 0;
      if ((this.fireCount & 0x80) != 0) {
        // Returns -1 for back (0x80), the focused index for select (0x10), and otherwise focus |
        // 0x80.
        return -1;
      }
      if ((this.fireCount & 0x8) != 0) {
        i2 += 1;
      } else if ((this.fireCount & 0x4) != 0) {
        i2 -= 1;
      } else if ((this.fireCount & 0x10) != 0) {
        return this.focusIndex;
      }
      // Steps at most total times, skipping items whose bit in frame is clear. If no bit is set,
      // focus wraps back to where it started.
      for (int j = 0; j < total; j += 1)
      {
        this.focusIndex += i2;
        if (this.focusIndex < 0) {
          this.focusIndex = (total - 1);
        } else if (this.focusIndex == total) {
          this.focusIndex = 0;
        }
        if ((this.frame & 1 << this.focusIndex) != 0) {
          break;
        }
      }
      return this.focusIndex | 0x80;
    }
    if ((this.overflowed) || (this.drawnCount > 1))
    {
      if ((this.fireCount & 0x4) != 0) {
        this.panelY += 8;
      } else if ((this.fireCount & 0x8) != 0) {
        this.panelY -= 8;
      } else if ((this.inputFlags & 0x4) != 0) {
        this.panelY += 2;
      } else if ((this.inputFlags & 0x8) != 0) {
        this.panelY -= 2;
      }
    }
    if ((this.fireCount & 0x80) != 0) {
      return -1;
    }
    if ((this.fireCount & 0x10) != 0) {
      return 1;
    }
    int i2 = (this.drawnCount - 1) * 2 + 1;
    // Keeps the last item's bottom plus a 10-pixel gap from rising above y 294. The clamp to 0
    // below runs after this, so a list shorter than the screen stays pinned at the top.
    if (this.panelY + this.itemPositions[i2] + this.itemSizes[i2] + 10 + 5 < 299) {
      this.panelY = (294 - this.itemPositions[i2] - this.itemSizes[i2] - 10);
    }
    if (this.panelY > 0) {
      this.panelY = 0;
    }
    return 128;
  }
  
  public int handleTextInput(char[] paramArrayOfChar, int paramInt)
  {
    Object localObject = null;
    if (this.enterFlag == 1)
    {
      this.editStartTime = (this.charIndex = 0);
      this.editText = new StringBuffer().append(paramArrayOfChar);
      // Swaps in mainList for the edit and keeps the previous list in gridCells, so leaving with
      // -1 or 1 restores it.
      if (this.activeList != this.mainList)
      {
        resetInput();
        this.gridCells = this.activeList;
        this.activeList = this.mainList;
      }
      return 0;
    }
    if (this.fireCount != 0)
    {
      this.editStartTime = this.frameCounter;
      // Number keys cycle through the letters assigned to that key
      if ((this.lastKey2 >= 48) && (this.lastKey2 <= 57))
      {
        StringBuffer localStringBuffer = getText(this.lastKey2 - 48 + 327688);
        // gridSize holds the last multi-tap key, with 0 meaning none. A different key commits the
        // pending letter by moving the cursor right, unless the cursor is on the last position.
        if (this.gridSize != this.lastKey2)
        {
          if ((this.gridSize != 0) && (this.charIndex < paramInt - 1)) {
            this.charIndex += 1;
          }
          this.keyRepeatCount = 0;
          this.gridSize = this.lastKey2;
        }
        // keyRepeatCount picks the letter, wrapping around the key's letter list.
        this.editText.setCharAt(this.charIndex, localStringBuffer.charAt(this.keyRepeatCount % localStringBuffer.length()));
        return 0;
      }
      this.gridSize = 0;
      if ((this.fireCount & 0x80) != 0)
      {
        resetInput();
        this.activeList = this.gridCells;
        return -1;
      }
      if ((this.fireCount & 0x10) != 0)
      {
        resetInput();
        this.activeList = this.gridCells;
        return 1;
      }
      if ((this.charIndex > 0) && ((this.fireCount & 0x1) != 0)) {
        this.charIndex -= 1;
      }
      if ((this.charIndex < paramInt - 1) && ((this.fireCount & 0x2) != 0)) {
        this.charIndex += 1;
      }
      if ((this.fireCount & 0xC) != 0)
      {
        String str = getText(327687).toString();
        int i = str.indexOf(this.editText.charAt(this.charIndex));
        i = 1 + i;
        // Only a lone 0x4 press steps backwards; 0x8 or combined bits step forwards. A letter
        // missing from the list gives index -1, so it becomes the first letter going forwards or
        // the last going backwards.
        if (this.fireCount == 4) {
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
    else if ((this.frameCounter - this.editStartTime > 15) && (this.charIndex < paramInt - 1) && (this.gridSize != 0))
    {
      this.gridSize = 0;
      this.keyRepeatCount = 0;
      this.charIndex += 1;
    }
    return 128;
  }
  
  public void buildTitle(int paramInt)
  {
    int j = 327700;
    int i = paramInt % 4;
    paramInt = 327715 + this.pageState;
    if (i == 0)
    {
      j = 327721;
      i = 0;
    }
    if (i == 2)
    {
      paramInt = 327720;
      j = 327722;
      if (this.pageState == 0) {
        i -= 1;
      } else if (this.pageState == 1) {
        j += 1;
        i = 0;
      }
      // Mode 2 sets pageState to 3, so later calls build the heading from id 327718.
      this.pageState = 3;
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
      this.graphics.drawImage(this.images2[paramInt6], i + 21, n + (j - this.itemSizes[(paramInt6 * 2 + 1)] >> 1), 0);
    }
    if (paramInt5 == 1) {
      drawSprite(i - 10 - 9 + (this.frameCounter >> 2 & 1), n - getFrameY(1572873 + paramInt2) + (getHeight2(1572873 + paramInt2) >> 1), 1572864, this.graphics, this.backGraphics);
    }
    drawSprite(i - 10, n + 0, 1572873 + paramInt2, this.graphics, this.backGraphics);
    if (this.coinY != -1)
    {
      int x1 = 164;
      int y1 = n + (-getFrameY(1572873 + paramInt2) + (getHeight2(1572873 + paramInt2) >> 1) - 7);
      if ((this.flags & 0x6) != 0)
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
        if ((this.flags & 0x10) != 0)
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
    if ((this.difficulty != 21) && (this.currentLevel != 19))
    {
      // Reads itemSizes at paramInt6, so this branch needs a real image index, not -1.
      int x1 = 0 + (26 + this.itemSizes[(paramInt6 * 2)] + i - 8 >> 1) - 10;
      x1 -= 1;
      drawSprite(x1, paramInt4 + 16 - 10, 1638402 + flag, this.graphics, this.backGraphics);
    }
  }
  
  // Draws a time given in tenths of a second as MM:SS:T, right-aligned at paramInt2
  public int drawTime(int paramInt1, int paramInt2, int paramInt3)
  {
    int i3 = paramInt1 % 10;
    int i4 = paramInt1 / 10;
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
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572884, this.graphics, this.backGraphics);
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572884 + i3, this.graphics, this.backGraphics);
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572894, this.graphics, this.backGraphics);
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572884 + i6, this.graphics, this.backGraphics);
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572884 + i7, this.graphics, this.backGraphics);
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572894, this.graphics, this.backGraphics);
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572884 + i9, this.graphics, this.backGraphics);
    paramInt2 -= 8;
    drawSprite(paramInt2, paramInt3, 1572884 + i10, this.graphics, this.backGraphics);
    return paramInt2;
  }
  
  // Allocates the tables, loads saved records and reads the "D0" data resource
  public void initialize(GameScreen screen)
  {
    // The record arrays are allocated before loadRecords, which fills them.
    this.itemStates = new int[31];
    this.itemPositions = new int[30];
    this.drawPositions = new int[30];
    this.itemSizes = new int[30];
    this.images2 = new Image[15];
    this.charWidths = new int[36];
    this.charPages = new char[12][3];
    this.chars = new char[3];
    this.valueTable = new int[24];
    this.slotTable = new int[4];
    this.orderTable = new int[8];
    this.rankTable = new int[8];
    this.markTable = new int[8];
    this.random = new RandomGenerator();
    this.random.setSeed(System.currentTimeMillis());
    loadRecords();
    this.levelTable = new int[31];
    // D0 holds 31 ints for levelTable followed by 12 for extraTable, read in that order.
    InputStream stream = openResource("D0");
    seekRecord(stream, 0);
    readInts(stream, this.levelTable, 0, 31);
    this.extraTable = new int[12];
    readInts(stream, this.extraTable, 0, 12);
    closeStream(stream);
  }
}
