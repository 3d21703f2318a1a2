package MACH;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// This file is an excerpt of the GameScreen class. It declares a group of its state fields and the
// update() method, which runs the per-screen state machine for menus, races and the score tables.
// Members declared in other excerpts that this code uses:
//   public void setPendingText(StringBuffer, StringBuffer)
//   public void setLevel(int)
//   public void resetInput()
//   public void setClip(int, int, int, int)
//   public void drawSprite(int, int, int, Graphics, Graphics)
//   public int findSpriteSlot(int)
//   public Image loadImage(String)
//   public void drawWrappedText(StringBuffer, Graphics, int, int, int, int, int, int, int, int, int, int, int, int, int)
//   public int updateMenu(Graphics, int[], int, int, int)
//   public int updateNameEntry(char[], int)
//   public int renderItemImage(Graphics, int, int, int, int, int, int)
//   public void unloadPage(int)
//   public void saveRecords()
//   public void loadDefaultPage()
//   public void drawRow(int)
//   public void releaseResources()
//   public void stopTrack(boolean)
//   public void switchTrack(int)
//   public int findPageSlot(int)
//   public void unloadSprite(int)
//   public void clearImages()
//   public void resetView(int, int, int)
//   public void buildTitle(int)
//   public void drawScoreRow(int, int, int, int, int, int)
//   public int getFrameY(int)
//   public void addRecord(int)
//   public void drawTime(int, int, int)
//   public int getWidth2(int)
//   public int getHeight2(int)
//   public StringBuffer getText(int)
//   public int[] getItemData(int)
public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{

	public MACH_2 owner;

	public long frameDelay;
	public long startTime 	= 0L;
	public int resultCode	= 0;
	public StringBuffer statusText = null;

	public StringBuffer leftStatus = null;

	public int elapsed		= 0;
	public Graphics graphics;
	public Graphics backGraphics;

	public int difficulty2		= 1;
	public byte mode;
	public byte mode2;
	public byte dataBlock[];
	public byte count2;
	public StringBuffer[] mimeTypes;
	public Player[] players;
	public static Font font;
	public static StringBuffer[] labels;
	public int cameraX2;
	public int inputFlags; //input keys
	public int fireCount;
	public int lastKey2;
	public int[] activeList;
	public byte level;
	public long animStart;
	/**
	 * Entry 1 is -1 because that logo is drawn from D.png instead.
	 */
	public int[] frameIds = {1966080, -1, 1966081};		// Intro logo frames
	public int[] delays   = {2000, 2000, 2000};			// Display time of each intro logo in ms

	public RandomSource engine;
	public int difficulty = 1;					// Current screen state

	/**
	 *  Screen state to switch to
	 */
	public int lastState 			= 1;
	/**
	 * The screen left last. It is set on each switch and used by back actions.
	 */
	public int currentLevel;

	public int bonusCount			= 0;
	public int soundEnabled		= 0;
	public byte pauseFlag		= 0;
	public byte enterFlag		= 0;
	public byte laneShift		= 0;
	public byte fillMode		= 0;
	public byte currentLevel2		= 0;
	public int frameCounter		= 0;			// Number of frames spent in the current screen
	public int currentLap		= 0;
	public int menuResult		= 0;
	public int endDelay		= 0;
	public int focusIndex		= 1;
	public int currentMode		= 1;

	public int carSpeed 		= 0;

	public int menuY			= -1;

	public int drawnCount		= 0;

	public int[] itemPositions;
	public int[] drawPositions;
	public Image[] images2;
	public int[] itemHeight;
	public int[] itemStates;
	public int frame 			= 0;
	public int filledSlots 	= 0;
	public int hiScoreIndex 	= 0;

	public int panelX;

	public int drawFlags 		= 0;

	public int[] frameOrder;

	public int charIndex;
	public StringBuffer editText;

	public int gridSize;

	public int[] passcode 	= {56, 52, 56, 51, 54, 51, 49, 54};								// Key codes of the cheat sequence

	public int bonusTimer;

	public byte lastAction 	= 0;

	public byte flashFlag 		= 0;

	public int fadeLevel  		= 0;
	public int attemptCount	= 0;

	public int slotIndex		= 0;

	public int lastIndex;
	public int bestTime;

	public int bestLap;
	public int pageState;
	public int currentIndex;

	public int[] coords;
	public int[] noteTable;
	public int coinCount				= 0;

	public int coinX;

	public int coinY;
	public int coinFrame;

	/**
	 * Bar segments drawn for each car on car selection, indexed by slotIndex.
	 */
	public int[] rowHeights = {3, 4, 5, 5, 6, 6, 8, 8};
	public char[] chars;
	public int[] charWidths;
	public char[][] charPages;

	public int[] entries;
	public int[] roadWidth;
	public int[] markTable;

	public int flags;




	public int[] cursorY;



	public byte defaultFlag 		= 0;

	public byte[] byteBuffer;

	public int comboCount;
	public int[] damageLevels;
	public int[] effectTable;
	public int hintIndex 		= 0;
	public int helpLines;
	public int menuAction			= -1;
	public StringBuffer[] dotFrames = {new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."), new StringBuffer("...")};

	public int[] deathTable;

	public StringBuffer[][] labelTable;

	// Runs one frame of the current screen and handles the switch to the next one
	public void update()
	{
		enterFlag = 0;
		activeList = deathTable;

		frameDelay = 40L;
		if(elapsed == 0)
		{
			setLevel(currentLevel2);
			frameCounter = 0;

			fillMode = 0;
			pauseFlag = 0;
			enterFlag = 1;

		}

		// pauseFlag drives every screen: 0 while entering, 1 once interactive, 2 while leaving.
		// drawFlags is reloaded from frameOrder only in phase 0, so a screen keeps the flags it
		// entered with.
		if(pauseFlag == 0)
		{
			if(drawFlags == 1024)
				drawFlags = 0;

			drawFlags = frameOrder[difficulty];

			if(fillMode == 1)
			{
				// A screen turns interactive only after it has set fillMode. It then switches once
				// frameCounter exceeds 1, on any key, or at once when its flags carry 0x80. The
				// input is dropped so the key that ended the entry does not also act on the menu.
				if(frameCounter>1 || fireCount != 0 || (drawFlags&0x80)!=0)
				{
					resetInput();
					pauseFlag = 1;
					fireCount = 0;
				}
			}
		}
		else if(pauseFlag == 2)
		{
			// In every leaving frame fireCount ends up 0, so no screen acts on input while it is
			// being left. A key press only shortens the wait.
			if(frameCounter==1 || fireCount != 0 || (drawFlags&0x100)!=0)
			{
				frameCounter = 1;
				fireCount = 0;
			}
		}

		// The bottom 21 px are left out unless drawFlags has 0x200 or 0x800.
		int clipHeight = 320;
		if((drawFlags&0xa00)==0)
			clipHeight=299;

		setClip(0,0,240, clipHeight);
		graphics.setClip(0,0,240, clipHeight);

		// These five screens draw their own background; every other screen gets the plain fill.
		if(difficulty != 1 && difficulty != 29 && difficulty != 27 && difficulty != 26 && difficulty != 17)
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
			// Without 0x800 the top carSpeed - 4 px are clipped too. For example, carSpeed 65
			// leaves y 61..298.
			int height = 320-(carSpeed-4);
			if((drawFlags & 0x200)==0) height -= 21;

			graphics.setClip(0,(carSpeed-4),240, height);
			setClip(0,(carSpeed-4),240, height);
		}

		if(difficulty == 26)
		{
			if(frameCounter==0)
				findSpriteSlot(30);
			else if(frameCounter==2)
				findSpriteSlot(28);
			else if(frameCounter==4)
				lastState = 1;

			helpLines = 1;
		}
		else if(difficulty == 1)
		{
			// The intro is over once level reaches 3. This branch runs every frame until the
			// switch.
			if(level == 3)
			{
				if(level!=3) level = 0;
				lastState = 13;
				findSpriteSlot(29);
				if(defaultFlag == 0)
				{
					unloadPage(1);
					setLevel(currentLevel2);
					lastState = 15;
				}

			}
			else if(frameCounter==1 && level == 1)
			{
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				Image tempImage = loadImage("D.png");
				if(tempImage != null) graphics.drawImage(tempImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
				animStart = System.currentTimeMillis();
			}
			else if(frameCounter==1 && pauseFlag==0 && level != 1)
			{
				setPendingText(null, null);
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 240, 320);
				drawSprite(120, 160, frameIds[level],graphics, backGraphics);
				animStart = System.currentTimeMillis();
			}
			else if(frameCounter>0 && System.currentTimeMillis() - animStart >= delays[level])
			{
				level++;
				frameCounter = 0;
			}
		}
		else if(difficulty == 2)
		{
			if(enterFlag == 1)
			{
				setPendingText(null, null);
			}

			drawSprite(120,149,1900544,graphics, backGraphics);
			drawSprite(120, 4,1835008,graphics, backGraphics);

			drawWrappedText(getText(7),graphics,120,274,65,0,0,0,21,232,0,15656940, 1, 0, 0);

			if(fireCount!=0)
			{
				endDelay = 3;
				lastState = 27;
			}
		}
		else if(difficulty == 13)
		{

			if(enterFlag == 1)
			{
				bestTime = currentLevel2;
				loadDefaultPage();
				// labels[2..6] get copies of labelTable[0][0..4]. labels[1] then refers to the
				// chosen buffer itself, not to a copy.
				for(int index = 2 ; index < 7 ; index++) labels[index]=  new StringBuffer().append(labelTable[0][index-2]);

				labels[1] = labels[bestTime+2];
				if(currentLevel == 5) setPendingText(getText(2),getText(3));
				else setPendingText(getText(2),null);

				labels[0] = new StringBuffer().append(getText(15));
				lastIndex = bestTime;

				filledSlots = 5;
				hiScoreIndex = 5;
			}
			if(bestTime != lastIndex)
			{
				labels[1] = labels[bestTime+2];
				renderItemImage(graphics,27, 1, itemPositions[3],1,230,240);
				lastIndex = bestTime;

			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 2, 1);

			if(pauseFlag == 1)
			{
				// frameCounter >> 2 & 1 flips every 4 frames, moving both arrows 2 px inward and
				// back.
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemHeight[3]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemHeight[3]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=4;
			}
			else if((fireCount&2) != 0) bestTime=(bestTime+1)%5;

			// Back (-1) is honoured only when entered from screen 5; elsewhere it is ignored,
			// since -1 has bit 0x80 set. A result without bit 0x80 is a confirmed choice.
			if(menuResult == -1 && currentLevel==5)
			{
				unloadPage(1);
				lastState = 5;
			}
			else if((menuResult&0x80)==0)
			{
				unloadPage(1);
				currentLevel2 = (byte)bestTime;
				setLevel(currentLevel2);

				if(currentLevel==5) lastState = 5;
				else lastState = 15;

				saveRecords();
			}

		}
		else if(difficulty == 14)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),getText(3));

				hiScoreIndex = filledSlots = getItemData(5).length;
				lastIndex = -1;
				bestTime = laneShift;
				fillMode = 1;
			}

			if(bestTime != lastIndex) renderItemImage(graphics, 18 + bestTime, 0, 189, 1,230,240);

			drawRow(0);

			if(pauseFlag == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=filledSlots-1;
			}
			else if((fireCount&2) != 0) bestTime=(bestTime+1)%filledSlots;

			else if(fireCount==16)
			{
				laneShift = (byte)bestTime;
				saveRecords();
				lastState = currentLevel;
			}
			else if(fireCount==128)
				lastState = currentLevel;
		}
		else if(difficulty == 15)
		{
			if(enterFlag == 1)
			{
				if(currentLevel != 5 && currentLevel != 18) setPendingText(getText(2),null);
				else setPendingText(getText(2),getText(3));

				// bestTime and difficulty2 are mirrored: bestTime 0 stands for difficulty2 1 and
				// bestTime 1 for 0. The chosen value is mapped back the same way.
				bestTime = (difficulty2+1)%2;

				labels[0] = new StringBuffer().append(getText(17));
				lastIndex = bestTime;

				labels[1] = new StringBuffer().append(getText(4+bestTime));
				hiScoreIndex = filledSlots = getItemData(4).length;
			}

			if(bestTime != lastIndex)
			{
				labels[1] = new StringBuffer().append(getText(4+bestTime));
				renderItemImage(graphics,27, 1, itemPositions[3],1,230,240);
				lastIndex = bestTime;
			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 2, 1);

			if(pauseFlag == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemHeight[3]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[3] + (this.itemHeight[3]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=1;
			}
			// This is not an else-if. With two entries, pressing both directions toggles twice and
			// leaves the choice unchanged.
			if((fireCount&2) != 0) bestTime=(bestTime+1)%2;

			if(menuResult == -1)
			{
				if(currentLevel == 5 || currentLevel==18) lastState = currentLevel;
			}
			else if((menuResult&0x80)==0)
			{
				difficulty2 = (bestTime+1)%2;

				if(currentLevel != 5 && currentLevel != 18)
				{
					stopTrack(false);
					switchTrack(0);

					menuAction = 0;

					lastState = 2;
				}
				else lastState = currentLevel;
				saveRecords();
			}
		}
		else if(difficulty == 27)
		{
			if(frameCounter==0)
			{
				// One load step per frame, keyed on frameCounter.
				findPageSlot(5);

				menuAction = -1;
				unloadSprite(30);
				unloadSprite(29);
			}
			else if(frameCounter==1) stopTrack(false);
			else if(frameCounter==2) switchTrack(1);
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

			else if(frameCounter==18) menuAction = 1;
			else if(frameCounter==19) difficulty = lastState = endDelay;


			helpLines = 1;
		}
		else if(difficulty == 3)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),null);

				bonusTimer = 0;
				// The list must not be empty, because bestTime wraps modulo filledSlots.
				hiScoreIndex = filledSlots = getItemData(0).length;
				lastIndex = -1;
				bestTime = 0;
				fillMode = 1;
			}
			if(bestTime != lastIndex) renderItemImage(graphics, getItemData(0)[bestTime], 0, 189, 1,230,240);

			drawRow(0);

			// Typing the cheat sequence unlocks everything
			if(fireCount != 0)
			{
				if(lastKey2 == passcode[bonusTimer])
				{
					bonusTimer++;
					// Eight matching keys in a row set lastAction 2 (three cups, twelve tracks)
					// and flashFlag 3 (eight cars), and save them. A wrong key restarts the count,
					// even when it equals the first code.
					if(bonusTimer==8) {lastAction=2;flashFlag=3;saveRecords();bonusTimer = 0;}
				}
				else bonusTimer=0;
			}
			if(pauseFlag == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=filledSlots-1;
			}
			else if((fireCount&2) != 0) bestTime=(bestTime+1)%filledSlots;

			else if(fireCount==16)
			{
				// Index n leads to screen 4 + n. Index 3 with currentLap 11 and index 0 with
				// defaultFlag set go through the help pages; index 4 goes through the exit
				// confirmation.
				lastState = 4+bestTime;
				if(bestTime==3) currentLap = 11;
				else if(bestTime==0 && defaultFlag!=0)
				{
					findPageSlot(1);
					currentLap = 7;
					lastState = 12;
				}
				else if(bestTime==4) {labels[0] = getText(25); lastState = 16; endDelay = -1;}
			}

		}
		else if(difficulty == 4)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),getText(3));

				hiScoreIndex = filledSlots = getItemData(1).length;
				lastIndex = -1;
				bestTime = 0;
				fillMode = 1;
				flags = 0;
			}
			if(bestTime != lastIndex) renderItemImage(graphics, 327680 + bestTime, 0, 189, 1,230,240);

			drawRow(0);

			if(pauseFlag == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1) + 0,1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1) + 0,1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=filledSlots-1;
			}
			else if((fireCount&2) != 0) bestTime=(bestTime+1)%filledSlots;

			else if(fireCount==16) lastState = 8+bestTime;
			else if(fireCount==128) lastState = 3;
		}
		else if(difficulty == 16)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(4),getText(5));
				itemStates[difficulty] = 0;
				menuY = 189;
			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 1, 1);

			if(menuResult == -1)
				lastState = currentLevel;
			else if(menuResult == 0)
			{
				// Coming from screen 18, flag bit 0 is cleared and resources released before
				// leaving.
				if(currentLevel == 18)
				{
					flags &= ~1;
					releaseResources();
					setPendingText(null, null);
				}
				// endDelay -1 exits through screen 29. Any other value goes through screen 27,
				// which then jumps to screen endDelay. Both set difficulty directly, skipping the
				// leaving phase.
				if(endDelay == -1)
				{
					lastState = 29;
					difficulty = 29;
				}
				else
				{
					if(endDelay == 3)
						coinY = 0;
					resetInput();
					lastState = 27;
					difficulty = 27;
				}
			}
		}
		else if(difficulty == 20)
		{
			int entryResult = 0;
			if(frameCounter == 0)
			{
				if(currentLevel==19) setPendingText(getText(2),getText(3));
				else setPendingText(getText(2),null);
			}

			menuResult = updateNameEntry(chars, 3);

			if((menuResult&0x80)==0)
			{
				if((drawFlags & 1) != 0) carSpeed = 65;
				else carSpeed = 6;


				if(coinY!=-1) renderItemImage(graphics,327713, 0, 190, 1,230,240);
				else 								 renderItemImage(graphics,327719, 0, 190, 1,230,240);

				bonusCount |= 1;
				int textY=itemPositions[1] + itemHeight[1] + 10;
				// Precedence gives (130 - h) >> 1. With h 20 that is 55, plus 59 gives 114. The
				// same row is used for the score line and the underline.
				if(coinY!=-1) textY=(130 - this.itemHeight[1]>>1) + 59 - 0;

				labels[1] = editText;
				renderItemImage(graphics,27,1,textY, 1,230,240);

				itemPositions[2] = 29;
				fillMode = 1;

			}

			drawRow(0);

			drawScoreRow(entries[slotIndex*3+1],entries[slotIndex*3],coinFrame,(130 - this.itemHeight[1]>>1) + 59 - 0,0,1);

			if(pauseFlag == 1 && (frameCounter&2)==2)
			{
				// Blinking underline under the character being edited
				font = Font.getFont(0,0,0);
				graphics.setFont(font);

				int fontWidth = font.stringWidth(editText.toString());		// Text width
				int cursorOffset	= font.stringWidth(editText.toString().substring(0, charIndex));

				int boxHeight=this.itemHeight[3]; if(boxHeight<23) boxHeight=23;
				boxHeight += 2;

				int underlineY = (130 - this.itemHeight[1]>>1) + 59 - 0 + (boxHeight - this.itemHeight[3]>>1);

				int underlineX = cursorOffset + (itemPositions[2] - 1 + (this.itemHeight[2] - fontWidth>>1));
				graphics.setColor(-1);
				graphics.fillRect(underlineX-0+0-3, underlineY+1 + this.itemHeight[3] - 0,font.stringWidth(editText.toString().substring(charIndex,charIndex+1))+2, 2);
			}
			if(menuResult == 1)
			{
				// editText must hold at least three characters; they become the name kept in
				// chars.
				for(int index = 0; index < 3; index++) chars[index] = editText.charAt(index);

				// coinY is -1 only when this entry comes from car selection at the start of a cup.
				// Otherwise it holds the result to be recorded.
				if(coinY==-1)
				{
					// attemptCount -1 marks a cup not yet started. The standings are zeroed and
					// markTable reset to 0..7 before the first race, which runs as attemptCount 0.
					if(this.attemptCount == -1)
					{
						for(int index = 0; index < 8; index++) {roadWidth[index]=0; markTable[index]=index;}
					}
					this.attemptCount++;

					lastState = 24;
				}
				else
				{
					addRecord(coinY);
					if((flags & 3) != 0) lastState = 21;
					else lastState = 10;
				}
			}
			else if(menuResult == -1 && currentLevel == 19)
				lastState = 19;

		}
		else if(difficulty == 28)
		{
			// lastAction is held at 2, so cup selection offers at most three cups. Reaching 3
			// instead marks the final cup as won, through coinCount 1.
			if(lastAction == 3) { lastAction = 2; coinCount = 1;}

			saveRecords();

			labels[0] = new StringBuffer();
			if(coinCount==0)
			{
				labels[0].append(getText(327709)).append("@").append(getText(327712));
				currentLap = 24;
				lastState = 23;
			}
			else lastState = 17;

		}
		else if(difficulty == 29)
		{
			if(enterFlag == 1)
			{
				setPendingText(null, null);

				animStart = System.currentTimeMillis();				// Start animation timing
				level = 0;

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
				if(level == 0)
				{
					frameCounter = 1;
					setPendingText(null, getText(1));
					level++;
				}
				if(fireCount ==128)
					owner.state = 0;
			}

		}
		else if(difficulty == 23)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),null);

				itemStates[difficulty] = -1;
				// Pages 6..8 and 13..15 advance by one on each visit, so screens 12 and 23
				// alternate through them. Pages 9 and 16 end the sequence and lead back to screen
				// 6.
				if(6<=currentLap && currentLap<=8 || 13<=currentLap && currentLap<=15)
				currentLap++;
			}

			menuResult = updateMenu(graphics, getItemData(currentLap), 0, 1, 1);

			if(currentLap == 20 && pauseFlag == 1)
				drawSprite(itemPositions[0] + this.itemHeight[0],itemPositions[1] + this.itemHeight[1],1769476,graphics, backGraphics);

			if(menuResult == 0 || (fireCount&0x10) != 0 )
			{
				if(currentLap != 9 && currentLap != 16)
				{
					if(6<=currentLap && currentLap<=8 || 13<=currentLap && currentLap<=15)
					{
						difficulty = 12;
						lastState = 12;
					}
					else if(currentLap == 20)
					{
						coinCount = 0;
						// Winning the highest unlocked cup, where fadeLevel equals lastAction,
						// unlocks the next one.
						if(fadeLevel == lastAction)
						{
							lastAction++;
							lastState = 28;
						}
						else lastState = 3;
					}
					else if(currentLap == 21)
						lastState = 0;
					else if(coinCount == 1)
						lastState = 17;
					else
						lastState = 3;
				}
				else
				{
					unloadPage(1);
					unloadPage(2);
					lastState = 6;

					if(currentLap == 9 && defaultFlag == 1)
					{
						// defaultFlag is cleared, so this redirect to screen 4 happens once.
						defaultFlag = 0;
						lastState = 4;
						currentLevel = 3;
					}
				}
			}

		}
		else if(difficulty == 25)
		{
			if((flags & 1) != 0)
			{
				// Award points for the finished race
				int points = 10;
				int unusedCount = 0;
				// Walks entries in stored order, giving 10, 8, 6, 4, 2 and 1 points. After that
				// points go negative and nothing more is awarded. roadWidth is indexed by
				// entries[racer*3] minus bestLap, wrapped into 0..7, so index 0 is the player.
				// Example: bestLap 5 and car 2 give 2 - 5 + 8 = 5.
				for(int racer = 0; racer < 8; racer++)
				{
					int place = entries[racer*3] - bestLap;
					if(place < 0) place += 8;
					// An entry whose third field is nonzero gets no points. The field is cleared
					// for the next race either way.
					if(entries[racer*3+2] == 0 && points > 0) roadWidth[place] += points;
					entries[racer*3+2] = 0;
					points = points == 2 ? points - 1 : points - 2;
				}

				// Sort the standings by points
				int swapped = 1;
				// Bubble sort of markTable by roadWidth, highest first. The XOR swap is valid
				// because the two indices always differ.
				while(swapped == 1)
				{
					swapped = 0;
					for(int index = 0; index < 7; index++)
					{
						if(roadWidth[markTable[index]] < roadWidth[markTable[index+1]])
						{
							markTable[index] = markTable[index] ^ markTable[index+1];
							markTable[index+1] = markTable[index+1] ^ markTable[index];
							markTable[index] = markTable[index] ^ markTable[index+1];
							swapped = 1;
						}
					}
				}

				// On a tie for the lead the player goes first
				int playerRank = 0;
				int maxPoints = -1;
				for(int index = 0; index < 8; index++)
				{
					if(maxPoints < roadWidth[index]) maxPoints = roadWidth[index];
					if(markTable[index] == 0) playerRank = index;
				}
				// The player moves up only when their points equal the maximum. The car displaced
				// from slot 0 takes the player's old place.
				if(maxPoints == roadWidth[0] && markTable[0] != 0)
				{
					markTable[playerRank] = markTable[0];
					markTable[0] = 0;
				}
			}

			int newRecord = 0;
			coinY = 0;
			int recordIndex = currentIndex * 1;
			for(int index = 0; index < 8; index++)
			{
				if(bestLap == entries[index*3+0])
				{
					slotIndex = index;
					coinY = entries[index*3+1];
				}
			}
			// Flag 0x20 disables records. With 0x02 or 0x04 a lower coinY beats the stored value;
			// with 0x08 or 0x10 a higher one does. On equal values, a coinFrame above the third
			// stored int wins. Each record is three ints in charWidths at currentIndex * 3.
			if((flags & 0x20) == 0)
			{
				if((flags & 6) != 0)
				{
					if(coinY < charWidths[recordIndex*3]) newRecord = 1;
					else if(coinY == charWidths[recordIndex*3] && coinFrame > charWidths[recordIndex*3+2]) newRecord = 1;
				}
				else if((flags & 0x18) != 0)
				{
					if(coinY > charWidths[recordIndex*3]) newRecord = 1;
					else if(coinY == charWidths[recordIndex*3] && coinFrame > charWidths[recordIndex*3+2]) newRecord = 1;
				}
				// With flag bit 0 the record is stored at once and newRecord is cleared, so no
				// name entry follows.
				if((flags & 1) != 0 && newRecord == 1)
				{
					addRecord(coinY);
					newRecord = 0;
				}
			}

			if(newRecord == 1)
			{
				// difficulty is set directly, skipping the leaving phase. currentLevel is
				// therefore set by hand; with 25 rather than 19, screen 20 offers no way back.
				currentLevel = 25;
				difficulty = 20;
				lastState = 20;
			}
			else if((flags & 1) != 0)
			{
				difficulty = 21;
				lastState = 21;
			}
			else if((flags & 2) != 0 && (flags & 0x20) == 0)
			{
				difficulty = 21;
				lastState = 21;
			}
			else
			{
				difficulty = 9;
				lastState = 9;
			}
		}
		else if(difficulty == 22)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),getText(6));
				labels[0] = new StringBuffer().append(getText(327714));
				if(this.attemptCount == -1)
				{
					for(int index = 0; index < 8; index++) {roadWidth[index]=0; markTable[index]=index;}
				}
				for(int index = 0; index < 8; index++)
					labels[1+index] = new StringBuffer().append(roadWidth[markTable[index]]).append(" ").append(getText(327718));
				coinX = 1572873;
			}

			menuResult = updateMenu(graphics, getItemData(24), 0, 9, 1);

			if(menuResult == -1)
			{
				labels[0] = getText(23);
				lastState = 16;
				endDelay = 3;
			}
			else if((menuResult&0x80)==0)
			{
				focusIndex = -1;
				// attemptCount runs 0..3, so the cup ends after the fourth race. The player wins
				// only when markTable[0] is 0. flashFlag only ever rises.
				if(this.attemptCount == 3)
				{
					if(markTable[0] == 0)
					{
						if(flashFlag < (byte)(fadeLevel+1)) flashFlag = (byte)(fadeLevel+1);
						currentLap = 20;
						lastState = 23;
					}
					else
					{
						currentLap = 19;
						lastState = 23;
					}
				}
				else
				{
					this.attemptCount++;
					lastState = 24;
				}
			}
		}
		else if(difficulty == 21)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),null);
				if((drawFlags & 1) != 0) carSpeed = 65;
				else carSpeed = 4;
				renderItemImage(graphics,327724, 0, carSpeed+6, 1,230,240);
				fillMode = 1;
				panelX = 0;
			}

			if(pauseFlag == 1)
			{
				drawRow(0);
				int rowY = itemPositions[1] + itemHeight[1] + 10 + 0;
				for(int racer = 0; racer < 3; racer++)
				{
					int highlight = 0;
					// nextInt() % 3 lies in -2..2, so Math.abs gives frame 2, 3 or 4 for the other
					// racers. It is picked anew every frame.
					int faceFrame = 2 + Math.abs(engine.nextInt() % 3);
					if(entries[racer*3] == bestLap)
					{
						highlight++;
						faceFrame = coinFrame;
					}
					drawScoreRow(entries[racer*3+1], entries[racer*3], faceFrame, rowY + panelX, highlight, -1);
					rowY += 33;
				}

				if(rowY + panelX > 299)
				{
					drawSprite(235,284,1638408,graphics, backGraphics);
					// Content reaching below y 299 scrolls up 2 px per frame while inputFlags is
					// 8. It scrolls back with 4 until panelX, always even, returns to exactly 0.
					if(inputFlags == 8) panelX-=2;
				}

				if(panelX<0)
				{
					drawSprite(235,itemPositions[1] + this.itemHeight[1] + 10  - 0,1638407,graphics, backGraphics);
					if(inputFlags == 4) panelX+=2;
				}
			}

			if(fireCount == 16)
			{
				if((flags & 1) != 0) lastState = 22;
				else lastState = 9;
			}
		}
		else if(difficulty == 17)
		{
			coinCount = 0;
			if(enterFlag == 1)
			{
				animStart = System.currentTimeMillis();				// Start animation timing
				level = 0;
				setPendingText(getText(2),null);

				graphics.setClip(0,0,240, 299);
				setClip(0,0,240, 299);
				graphics.setColor(2427917);
				graphics.fillRect(0, 0, 240, 299);

				drawSprite(120, 149, 2031616,graphics, backGraphics);
			}

			if(System.currentTimeMillis() - animStart >= 2000L && level == 0)
			{
				drawWrappedText(getText(327699),graphics,120,74,65,0,0,0,21,232,0,-1, 1, 0, 0);
				level++;
			}

			if((fireCount&0x10) != 0) lastState = 3;
		}
		else if(difficulty == 18)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),getText(3));

				endDelay = 0;
				hiScoreIndex = filledSlots = getItemData(21).length;
				if((flags & 1) == 0)
					hiScoreIndex = filledSlots = getItemData(22).length;
				lastIndex = -1;
				bestTime = 0;
				fillMode = 1;
				menuAction = -1;
			}

			if(bestTime != lastIndex)
			{
				// Flag bit 0 selects list 21, otherwise list 22. endDelay holds the list number
				// until confirm, then it is cleared.
				endDelay = 21;
				if((flags & 1) == 0)
					endDelay = 22;

				renderItemImage(graphics, getItemData(endDelay)[bestTime], 0, 189, 1,230,240);
			}

			drawRow(0);

			if(pauseFlag == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1) + 0,1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1) + 0,1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=filledSlots-1;
			}
			else if((fireCount&2) != 0) bestTime=(bestTime+1)%filledSlots;

			else if(fireCount==16)
			{
				menuResult=getItemData(endDelay)[bestTime];
				endDelay = 0;
				// Item values: 12 resumes, 16 goes to screen 14, 13 restarts the view, 17 goes to
				// screen 15, 14 and 1 ask for confirmation.
				if(menuResult== 12)
				{
					lastState = 0;
					menuAction = 2;
				}
				else if(menuResult== 16)
				{
					lastState = 14;
				}
				else if(menuResult== 13)
				{
					comboCount = 0;
					hintIndex = 0;
					resetView(currentIndex, bestLap, pageState);

					lastState = 0;
				}
				else if(menuResult== 17)
				{
					lastState = 15;
				}
				else if(menuResult== 14)
				{
					if((flags & 1) != 0) labels[0] = getText(23);
					else labels[0] = getText(24);

					lastState = 16; endDelay = 3;
				}
				else if(menuResult== 1)
				{
					labels[0] = getText(25);
					lastState = 16;
					endDelay = -1;
				}
			}
			else if(fireCount==128)
			{
				lastState = 0;
				menuAction = 2;
			}
		}
		else if(difficulty == 5)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),getText(3));

				hiScoreIndex = filledSlots = getItemData(3).length;
				lastIndex = -1;
				bestTime = 0;
				fillMode = 1;
			}
			if(bestTime != lastIndex) renderItemImage(graphics, 15 + bestTime, 0, 189, 1,230,240);

			drawRow(0);

			if(pauseFlag == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=filledSlots-1;
			}
			else if((fireCount&2) != 0) bestTime=(bestTime+1)%filledSlots;

			else if(fireCount==16) lastState = 13+bestTime;
			else if(fireCount==128) lastState = 3;
		}
		else if(difficulty == 6)
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),getText(3));

				hiScoreIndex = filledSlots = getItemData(2).length;
				lastIndex = -1;
				bestTime = 0;
				fillMode = 1;
			}
			if(bestTime != lastIndex) renderItemImage(graphics, 327684 + bestTime, 0, 189, 1,230,240);

			drawRow(0);

			if(pauseFlag == 1)
			{
				drawSprite(18 + (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572865,graphics, backGraphics);
				drawSprite(222 - (frameCounter>>2&1) * 2, itemPositions[1] + (this.itemHeight[1]>>1),1572864,graphics, backGraphics);
			}
			lastIndex = bestTime;

			if((fireCount&1) != 0)
			{
				bestTime--;
				if(bestTime<0) bestTime=filledSlots-1;
			}
			else if((fireCount&2) != 0) bestTime=(bestTime+1)%filledSlots;

			else if(fireCount==16)
			{
				currentLap = 6;
				if(327684 + bestTime == 327685) currentLap = 10;
				else if(327684 + bestTime == 327686) currentLap = 13;
				else defaultFlag = 0;

				if(currentLap == 6) findPageSlot(1);
				else findPageSlot(2);

				currentLevel = difficulty;
				lastState = 12;
			}
			else if(fireCount==128) lastState = 3;
		}

		if(difficulty != 12 && difficulty != 7)
		{
			if(difficulty == 8)
			{
				if(enterFlag == 1)
				{
					setPendingText(getText(2),getText(3));
					lastIndex = -1;
					bestTime = 0;
					flags |= 1;
					if((drawFlags & 1) != 0) carSpeed = 65;
					else carSpeed = 6;

					labels[0] = new StringBuffer().append(getText(327715 + bestTime));
					soundEnabled = renderItemImage(graphics, 26, 0, 225, 1,230,240);
					// Centres an item of height soundEnabled between y 74 + carSpeed + 2 and 299.
					// For example, carSpeed 6 and height 40 give (217 >> 1) + 82 - 20 = 170.
					menuY = (299 - (74 + carSpeed + 2) >> 1) + 74 + carSpeed + 2 - (soundEnabled >> 1);
					hiScoreIndex = 3;
					filledSlots = lastAction + 1;
					fillMode = 1;
				}

				if(bestTime != lastIndex)
				{
					labels[0] = new StringBuffer().append(getText(327715 + bestTime));
					renderItemImage(graphics, 26, 0, (299 - (74 + carSpeed + 2) >> 1) + 74 + carSpeed + 2 - (soundEnabled >> 1), 1,230,240);
					lastIndex = bestTime;
				}

				drawRow(0);

				int rowY = drawPositions[1] >> 1;
				int centerX = drawPositions[0] + (itemHeight[0] >> 1);
				if(pauseFlag == 1 && filledSlots > 1)
				{
					int arrowFrame = 1572864;
					drawSprite(18 + (frameCounter>>2&1) * 2, rowY, arrowFrame + 1,graphics, backGraphics);
					drawSprite(222 - (frameCounter>>2&1) * 2, rowY, arrowFrame,graphics, backGraphics);
				}
				rowY -= 37;
				drawSprite(centerX - 30, rowY, 1769472 + bestTime % 4,graphics, backGraphics);
				// A marker is shown for cups already won, where bestTime < flashFlag.
				if(bestTime + 1 <= flashFlag)
					drawSprite(centerX + 30 - 7, rowY + 74 - 9, 1769476,graphics, backGraphics);

				lastIndex = bestTime;

				if((fireCount&1) != 0)
				{
					bestTime--;
					if(bestTime<0) bestTime=filledSlots-1;
				}
				else if((fireCount&2) != 0) bestTime=(bestTime+1)%filledSlots;

				if(fireCount==128)
					lastState = 4;
				else if(fireCount==16)
				{
					fadeLevel = bestTime;
					// attemptCount -1 makes screen 20 reset the standings before the first race.
					this.attemptCount = -1;
					lastState = 19;
				}
			}
			else if(difficulty == 9)
			{
				if(enterFlag == 1)
				{
					setPendingText(getText(2),getText(3));
					lastIndex = -1;
					bestTime = itemStates[difficulty];
					flags = 0;
					if((drawFlags & 1) != 0) carSpeed = 65;
					else carSpeed = 6;

					hiScoreIndex = 12;
					filledSlots = 4 * (lastAction + 1);
					fillMode = 1;
				}

				// Tracks are numbered cup * 4 + track. For example, bestTime 6 is cup 1, track 2,
				// shown as 3.
				int track = bestTime % 4;
				if(enterFlag == 1)
				{
					labels[0] = new StringBuffer().append(getText(327715 + pageState)).append(" ").append(track + 1);
					soundEnabled = renderItemImage(graphics, 26, 0, (299 - (74 + carSpeed + 2) >> 1) + 74 + carSpeed + 2 - (soundEnabled >> 1), 1,230,240);
				}

				if(bestTime != lastIndex)
				{
					pageState = bestTime / 4;
					buildTitle(bestTime);
					renderItemImage(graphics, 26, 0, (299 - (74 + carSpeed + 2) >> 1) + 74 + carSpeed + 2 - (soundEnabled >> 1), 1,230,240);
					lastIndex = bestTime;
				}

				drawRow(0);

				int centerX = drawPositions[0] + (itemHeight[0] >> 1);
				int rowY = drawPositions[1] >> 1;
				if(pauseFlag == 1)
				{
					int arrowFrame = 1572864;
					drawSprite(18 + (frameCounter>>2&1) * 2, rowY, arrowFrame + 1,graphics, backGraphics);
					drawSprite(222 - (frameCounter>>2&1) * 2, rowY, arrowFrame,graphics, backGraphics);
				}
				rowY -= 37;
				drawSprite(centerX - 30, rowY, 1769472 + pageState % 4,graphics, backGraphics);

				if(pauseFlag == 1)
				{
					// Only an exact fireCount of 1 or 2 moves the choice. The range grows with
					// lastAction: 2 gives 12 tracks.
					int trackCount = 4 * (lastAction + 1);
					if(fireCount==1)
					{
						bestTime--;
						if(bestTime<0) bestTime=trackCount-1;
					}
					else if(fireCount==2) bestTime=(bestTime+1)%trackCount;
				}

				if(fireCount==128)
					lastState = 4;
				else if(fireCount==16)
				{
					itemStates[difficulty] = bestTime;
					currentIndex = bestTime;
					flags |= cursorY[bestTime];
					lastState = 19;
				}
			}
			else if(difficulty == 24)
			{
				if(enterFlag == 1)
				{
					setPendingText(getText(2),null);
					pageState = fadeLevel;
					int attempt = this.attemptCount;
					// The race index is cup * 4 + race number. For example, fadeLevel 2 with
					// attemptCount 3 gives 11.
					currentIndex = fadeLevel * 4 + this.attemptCount;
					// Bits 0x02 to 0x10 are cleared and reloaded from the race's cursorY entry.
					// Bit 0, set on entering through screen 8, is kept.
					flags &= ~0x1e;
					flags |= cursorY[currentIndex];
					buildTitle(currentIndex);
					if(currentIndex == 10 || currentIndex == 11)
					{
						// Reverse the starting order of the opponents
						int last = 7;
						// This swaps (1,7), (2,6) and (3,5), then stops at first == last == 4. The
						// test works only because the range 1..7 has an odd length; an even one
						// would step past the meeting point. Slot 0, the player's car, stays put.
						for(int first = 1; first != last; first++, last--)
						{
							int swap = noteTable[first];
							noteTable[first] = noteTable[last];
							noteTable[last] = swap;
						}
					}
					menuY = 189;
				}

				menuResult = updateMenu(graphics, getItemData(24), 0, 1, 1);

				if(pauseFlag == 1)
				{
					int iconY = drawPositions[1] >> 1;
					iconY -= 37;
					drawSprite(90, iconY, 1769472 + pageState,graphics, backGraphics);
				}

				if((menuResult&0x80)==0)
				{
					comboCount = 0;
					hintIndex = 0;
					setPendingText(null, null);
					lastState = 30;
				}
			}
			else if(difficulty == 30)
			{
				graphics.setClip(0,0,240, 320);
				setClip(0,0,240, 320);
				// Adds one dot per frame, wrapping after three.
				labels[0] = dotFrames[frameCounter % dotFrames.length];
				drawWrappedText(getText(22),graphics,120,274,65,0,0,0,21,232,0,15656940, 1, 0, 0);
				// The race starts after five frames.
				if(frameCounter > 4)
					lastState = 0;
			}
			else if(difficulty == 19)
			{
				// By precedence this is (flashFlag + 1) << 1: 2 cars with flashFlag 0, 8 with
				// flashFlag 3.
				int carCount = flashFlag + 1 << 1;
				if(enterFlag == 1)
				{
					setPendingText(getText(2),getText(3));
					bestLap = -1;
					slotIndex = 0;
					fillMode = 1;
					if((drawFlags & 1) != 0) carSpeed = 65;
					else carSpeed = 6;

					soundEnabled = renderItemImage(graphics, 26, 0, 225, 1,230,240);
					hiScoreIndex = 8;
					filledSlots = carCount;
				}

				int changed = 0;
				// bestLap follows slotIndex one frame late. changed is therefore set on the frame
				// after a move, and the name label is redrawn then. bestLap -1 on entry forces the
				// first draw.
				if(bestLap != slotIndex)
				{
					bestLap = slotIndex;
					changed = 1;
				}

				if(pauseFlag == 1 && fireCount == 16)
				{
					if((flags & 1) != 0)
					{
						coinY = -1;
						lastState = 20;
						entries[slotIndex*3] = bestLap;
					}
					else
					{
						setPendingText(null, null);
						comboCount = 0;
						hintIndex = 0;
						lastState = 30;
					}
				}

				if(changed == 1)
				{
					labels[0] = new StringBuffer().append(getText(327701 + slotIndex));
					renderItemImage(graphics, 26, 0, 257, 1,230,240);
				}

				drawRow(0);

				if(pauseFlag != 2)
				{
					int carFrame = slotIndex * 131072;
					int maxWidth = 0;
					for(int index = 0; index < 8; index++)
					{
						// Takes the widest of the eight car sprites, which are 131072 ids apart,
						// so the panel does not shift when the car changes.
						if(maxWidth < getWidth2(3 + index * 131072)) maxWidth = getWidth2(3 + index * 131072);
					}
					drawSprite(120 - (maxWidth >> 1) - 9 - 12, 110, 1572881,graphics, backGraphics);
					drawSprite(120 - (maxWidth >> 1) - 9 - 12, 110, 1572883,graphics, backGraphics);
					drawSprite(120 - (maxWidth >> 1) - 9 - 12, 110, 1572873 + slotIndex,graphics, backGraphics);
					drawSprite(120 - (maxWidth >> 1) - 9 - 12 + 38 - 5, 119, 1572899,graphics, backGraphics);
					// One bar segment every 8 px, 3 to 8 of them per car.
					for(int index = 0; index < rowHeights[slotIndex]; index++)
						drawSprite(120 - (maxWidth >> 1) - 9 - 12 + 38 - 5 + index * 8, 119, 1638401,graphics, backGraphics);

					drawSprite(120, 149 + getFrameY(3 + carFrame) - (getHeight2(3 + carFrame) >> 1) + 10, 3 + carFrame,graphics, backGraphics);

					if(pauseFlag == 1)
					{
						drawSprite(18 - (frameCounter>>2&1) * 2, 149, 1572865,graphics, backGraphics);
						drawSprite(222 + (frameCounter>>2&1) * 2, 149, 1572864,graphics, backGraphics);
					}
				}

				if(fireCount==1)
				{
					slotIndex--;
					if(slotIndex<0) slotIndex=carCount-1;
				}
				else if(fireCount==2)
				{
					slotIndex++;
					if(slotIndex==carCount) slotIndex=0;
				}
				bestTime = slotIndex;

				if(fireCount==128)
				{
					if((flags & 1) == 0) lastState = 9;
					else lastState = 8;
				}
			}
			else if(difficulty == 10)
			{
				if(enterFlag == 1)
				{
					if(currentLevel==4) setPendingText(null,getText(3));
					else setPendingText(getText(2),null);
					lastIndex = -1;
					bestTime = 0;
					fillMode = 0;
					drawnCount = 0;
					panelX = 0;
					coinY = 0;
					animStart = System.currentTimeMillis();
					bestTime = currentIndex;
					labels[0] = new StringBuffer().append(getText(327715+bestTime/3));
					renderItemImage(graphics, 26 + drawnCount,drawnCount,268 + panelX, 1,230,240);
					hiScoreIndex = 12;
					filledSlots = 4 * (lastAction + 1);
				}

				int track = bestTime % 4;
				if(bestTime != lastIndex)
				{
					flags = 0;
					flags |= cursorY[bestTime];

					pageState = bestTime / 4;
					// A page is drawn over two frames: drawnCount 0 draws the title, and 1 draws
					// the three characters from charPages[bestTime]. lastIndex is updated only
					// after both, so this block runs twice per page change.
					if(drawnCount==0)
					{
						// The old images are dropped and a collection requested before buildTitle
						// runs.
						for(int index=0;index<15;index++) images2[index]=null;

						System.gc();
						buildTitle(bestTime);

						if((drawFlags & 1) != 0) carSpeed = 65;
						else carSpeed = 16;

					}
					else
					{
						int recordIndex = bestTime * 1;
						labels [drawnCount] = new StringBuffer().append(charPages[recordIndex+drawnCount-1][0]).append(charPages[recordIndex+drawnCount-1][1]).append(charPages[recordIndex+drawnCount-1][2]);
					}

					bonusCount |= 1;

					renderItemImage(graphics,26 + drawnCount,drawnCount,247 + panelX, 1,230,240);
					drawnCount++;


					if(drawnCount==2)
					{
						lastIndex = bestTime;
						fillMode = 1;
					}
				}

				int listBottom = 0;
				if(fillMode == 1)
				{
					listBottom = carSpeed+10;

					int recordIndex = bestTime * 1;
					int unusedOffset = 0;
					int recordOffset = recordIndex * 3;
					drawScoreRow(charWidths[recordOffset],charWidths[recordOffset+1],charWidths[recordOffset+2],carSpeed+10 - 1 + panelX+1,0,1);

					drawRow(0);

				}
				if(pauseFlag == 1)
				{
					if(currentLevel==4 && System.currentTimeMillis() - animStart>=750L && fillMode == 1)
					{
						drawSprite(9 + (frameCounter>>2&1), 150, 1572865,graphics, backGraphics);
						drawSprite(231  - (frameCounter>>2&1), 150, 1572864,graphics, backGraphics);
					}

					int trackCount = 4 * (lastAction + 1);
					if(currentLevel==4 && System.currentTimeMillis() - animStart>=750L)				//As long as the animation is finished, you can change the page
					{
						if(fireCount==1)
						{
							fillMode = 0;
							drawnCount = 0;
							animStart = System.currentTimeMillis();
							bestTime--;
							if(bestTime<0) bestTime=trackCount-1;
						}
						else if(fireCount==2)
						{
							fillMode = 0;
							drawnCount = 0;
							animStart = System.currentTimeMillis();
							bestTime=(bestTime+1)%trackCount;
						}
					}

					if(listBottom + panelX > 299)
					{
						drawSprite(235,284,1638408,graphics, backGraphics);
						if(inputFlags == 8) panelX-=2;
					}

					if(panelX<0)
					{
						drawSprite(235,itemPositions[1] + this.itemHeight[1] + 10,1638407,graphics, backGraphics);
						if(inputFlags == 4) panelX+=2;
					}
				}

				if(currentLevel==4)
				{
					if(fireCount==128)
						lastState = 4;
				}
				else if(fireCount==16)
				{
					lastState = 9;
				}
			}
			else if(difficulty == 11)
			{
				if(enterFlag == 1)
				{
					setPendingText(null,getText(3));
					labels[0] = new StringBuffer().append(getText(327683));
					menuY = 189;
				}

				menuResult = updateMenu(graphics, getItemData(24), 0, 1, 1);

				drawSprite(84, 117, 1572899,graphics, backGraphics);
				int totalTime = 0;
				for(int index = 0; index < 12; index++)
				{
					if(index % 2 == 1) totalTime += charWidths[index*3];
				}
				// Sums the first field of records 1, 3, ... 11 and caps the total at 48600.
				if(totalTime > 48600) totalTime = 48600;
				drawTime(totalTime, 152, 119);

				if(fireCount==128)
					lastState = 4;
			}
		}
		else
		{
			if(enterFlag == 1)
			{
				setPendingText(getText(2),null);
				itemStates[difficulty] = -1;
				menuY = -1;
				if(difficulty == 7)
					findPageSlot(3);
			}

			// currentLap 11 is the version page; 0x10 unloads page 3 and returns to screen 3.
			if(currentLap == 11)
			{
				labels[0] = new StringBuffer().append("MACH");
				labels[1] = new StringBuffer().append("0.4.3");
			}

			menuResult = updateMenu(graphics, getItemData(currentLap), 0, 1, 1);

			if(currentLap == 11 && (fireCount&0x10) != 0)
			{
				unloadPage(3);
				lastState = 3;
			}
			else if(menuResult == 1)
			{
				lastState = 23;
				// Page 10 returns to the screen it came from instead of going to screen 23.
				if(currentLap == 10)
					lastState = currentLevel;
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

		// The leaving phase ends here. currentLevel records the screen being left, which is what
		// "lastState = currentLevel" back actions return to. Branches that assign difficulty
		// directly never pass through this block, so they leave currentLevel as it was.
		if(pauseFlag == 2 && frameCounter == 1)			// The next screen takes over
		{
			panelX = 0;
			fillMode = 0;
			currentLevel = difficulty;
			difficulty = lastState;

			frameCounter = 0;
			pauseFlag = 0;

			drawnCount = 0;
		}

		frameCounter++;

		if(difficulty == 0)
		{
			drawFlags = 1024;
			graphics.setClip(0,0,240, 320);
			setClip(0,0,240, 320);
			clearImages();
			unloadPage(5);



			// Coming back from screen 18 resumes the race, so the grid and view are not rebuilt.
			if(currentLevel != 18)
			{
				setPendingText(null, null);
				findPageSlot(4);

				resultCode=0;
				graphics.setColor(2427917);
				graphics.fillRect(0, 0, 240, 320);
				labels[0] = dotFrames[frameCounter % dotFrames.length];
				drawWrappedText(getText(22),graphics,120,274,65,0,0,0,21,232,0,15656940, 1, 0, 0);

				unloadSprite(25);
				unloadSprite(27);
				unloadSprite(26);
				unloadSprite(28);

				if((flags & 1) == 0 || this.attemptCount == 0)			// Random starting order of the opponents
				{
					noteTable[0]=bestLap;
					coords[0]=bestLap;
					// Rejection sampling: each slot draws ids 0..7 until it differs from every
					// earlier slot. Eight slots take all eight ids, so the loop ends, though the
					// last slot may need many draws. Only the first four go into coords.
					for(int slot = 1; slot < 8; slot++)
					{
						noteTable[slot] = -1;
						while(noteTable[slot] == -1)
						{
							noteTable[slot] = Math.abs(engine.nextInt())%8;
							for(int other = 0; other < slot && noteTable[slot] != -1; other++)
								if(noteTable[slot] == noteTable[other]) noteTable[slot] = -1;
						}
						if(slot<4) coords[slot] = noteTable[slot];
					}

					// Unload the sprites of cars that are not in the race
					int car = 0;
					int used = 0;
					while(car < 8)
					{
						for(int index = 0; index < 4 && used != -1; index++)
							if(coords[index] == car)	used = -1;
						// Car sprites sit at slot car * 2, that is 0, 2, ... 14. These are the
						// slots loaded on frames 3 and 9..15 of screen 27.
						if(used != -1) unloadSprite(0 + (car<<1));
						car++;
						used = 0;
					}
				}
			}

			if(currentLevel != 18) resetView(currentIndex, bestLap, pageState);
		}
		else
		{
			// Any change of lastState starts the leaving phase with pauseFlag 2 and frameCounter
			// 0. The pauseFlag test stops frameCounter from being reset on every later frame. The
			// switch above then happens on the next frame, or on this one's successor at once if a
			// key arrives.
			if(lastState != difficulty)
			{
				if(pauseFlag != 2) {pauseFlag = 2; frameCounter = 0;}
			}
			else if(focusIndex != currentMode) currentMode = focusIndex;
		}

	}

}
