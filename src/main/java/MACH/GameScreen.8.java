package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that also caches up to 32 sprites and 6 text pages in reusable slots.
 */
public class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
    public long frameTime;
    public boolean paused = false;
    public StringBuffer statusText = null;
    public int elapsed = 0;
    public Graphics graphics;
    public Graphics backGraphics;
    public int state = 0;
    public byte defaultFlag;
    public byte[] dataBlock;
    public byte modeFlag;
    public byte[] byteBuffer;
    public StringBuffer[] labels;
    public short[] shortTable;
    public Player[] players;
    public static StringBuffer[] mimeTypes;
    public int particleRate;
    public int cameraReset;
    public int zoom;
    public RandomSource random;
    public int phase;
    public long animStart;
    public RandomSource engine;
    public byte pauseFlag = 0;
    public byte enterFlag = 0;
    public byte fillMode = 0;
    public char[] chars;
    public char[][] token;
    public int flags;
    public byte viewMode;
    public int[] channelData;
    public int boostLeft;
    public byte[] byteBuffer2;
    public int cameraX;
    public int cameraY;
    public int carDensity;
    public int trackLength;
    public int currentLap;
    public int laneC;
    public int laneB;
    public int trackPhase;
    public int[] numGates2;
    public int[] stubs;
    public int[] activeIds;
    public int activeCount;
    public int[] numGates3;
    public int stubCount;
    public boolean enabled;
    public int[] linkParticles;
    public int[] buttonBuffer;
    public byte[] loaded;              // buffer slot of each sprite, -1 if not loaded
    public short[][] tileMapA;
    public short[][] tileMapB;
    public short[][] tileMapC;
    public short[][] heights;
    public short[][] frameX;
    public short[][] frameY;
    public Image[] images;
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    public int loadIndex = 0;  // sprite load progress
    public byte mapFlags;
    public byte[] mapData;         // buffer slot of each text page
    public StringBuffer[][] labelTable;    // loaded text pages
    public int mapIndex = 0;               // pages load progress
    public int[][] mapLayout;              // item sections data
    public MachMidlet owner;
    public boolean exitRequested2 = false;
    public int exitCode = 0;

    public GameScreen(MachMidlet parentClass)
    {
        // false keeps key events delivered to keyPressed and the related callbacks.
        super(false);
        this.owner = parentClass;
    }

    /**
     * Leaving the screen pauses, stops all players and raises the exit request; exitCode counts
     * how often this happened.
     */
    public void hideNotify() {
        paused = true;
        stopAllPlayers();
        state = 0;
        exitRequested2 = true;
        elapsed = 0;
        exitCode++;
    }

    /**
    * Draws the moving link lines.
    */
    public void drawLinks(int offX, int screenY){
        final int horizon = 214;
        // Projected y is relative to horizon row 214; this shifts it so that row lands at screenY
        // - 39.
        int correction = screenY - (horizon + 39);
        final int step = 32;
        int intensity;
        int x1, y1, lineColor;
        
        // Only the first six particles are updated and drawn.
        for (int i = 0; i < 7 - 1; i++){
            x1 = linkParticles[0 + i * 7];                           y1 = linkParticles[1+i * 7];
            // Each particle uses 7 ints: x, y, depth, current screen x and y, then previous screen
            // x and y. The previous point is projected before depth shrinks, so each line spans
            // one frame of movement.
            linkParticles[5+i * 7]=(x1<<8)/linkParticles[2+i * 7]+offX;
            linkParticles[6+i * 7]=(y1<<8)/linkParticles[2+i * 7]+horizon;
            linkParticles[2+i * 7]-=step;
            intensity=linkParticles[2+i * 7]; if(intensity<0) {intensity=0;}
            // Depth 0 is bumped to 1 so the projection below never divides by zero; intensity was
            // taken before this.
            if(linkParticles[2+i * 7]==0) {linkParticles[2+i * 7]++;}
            linkParticles[3+i * 7]=(x1<<8)/linkParticles[2+i * 7]+offX;
            linkParticles[4+i * 7]=(y1<<8)/linkParticles[2+i * 7]+horizon;

            // A particle that leaves the 240x320 screen or reaches depth zero is respawned; the
            // bounds carry a small random jitter.
            if(linkParticles[3+i * 7]>240+random.next()%3 || linkParticles[4+i * 7]>320+random.next()%3
                    || linkParticles[3+i * 7] < 0+random.next()%3 || linkParticles[4+i * 7] < 0+random.next()%3
                    || linkParticles[2+i * 7] <= 0+random.next()%3)
                initParticle(i, offX, horizon, linkParticles);
            else {
                // Shift binds looser than minus, so the G term is intensity<<8 and the B term is
                // intensity: all three channels equal the clamped depth.
                lineColor=(255<<24)|(
                ((intensity)         <<16)   | // R
                (255-(255-intensity)    <<8)    | // G
                (255-(255-intensity))       ); // B

                graphics.setColor(lineColor);
                graphics.drawLine(linkParticles[5+i * 7], linkParticles[6+i * 7]+correction, linkParticles[3+i * 7], linkParticles[4+i * 7]+correction);
            }
        }
    }

    /**
    * Draws the backdrop streaks.
    */
    public void drawGrid(int offX){
        int x1, y1;
        
        graphics.setColor(16777215);
        for(int i=0; i<20; i++){
            x1 = buttonBuffer[0+i*7];                           y1 = buttonBuffer[1+i*7];
            buttonBuffer[5+i*7]=(x1<<8)/buttonBuffer[2+i*7]+offX;
            buttonBuffer[6+i*7]=(y1<<8)/buttonBuffer[2+i*7]+boostLeft;
            // Grid particles lose 40 depth units per frame and are projected around (offX,
            // boostLeft).
            buttonBuffer[2+i*7]-=40;
            if(buttonBuffer[2+i*7]==0) {buttonBuffer[2+i*7]++;}
            buttonBuffer[3+i*7]=(x1<<8)/buttonBuffer[2+i*7]+offX;
            buttonBuffer[4+i*7]=(y1<<8)/buttonBuffer[2+i*7]+boostLeft;
            if(buttonBuffer[3+i*7]>240 || buttonBuffer[4+i*7]>320
                    || buttonBuffer[3+i*7]<0 || buttonBuffer[4+i*7]<0
                    || buttonBuffer[2+i*7]<=0)
                initParticle(i,0,0,buttonBuffer);
            else {
                graphics.drawLine(buttonBuffer[5+i*7], buttonBuffer[6+i*7],
                                buttonBuffer[3+i*7], buttonBuffer[4+i*7]);
            }
        }
    }

    /**
    * Renders the track segments (and the cars, signs, etc.) to the screen.
    */
    public void renderSprites() {
        // The visible window runs from 4096 behind phase to 24576 ahead, modulo trackLength;
        // adding trackLength first keeps minPhase non-negative when phase is under 4096. Example:
        // trackLength 100000 and phase 2000 give minPhase 97904 and maxPhase 26576, a wrapped
        // window.
        int minPhase = (phase-4096+trackLength)%trackLength;
        int maxPhase = (phase+24576)%trackLength;

        activeCount = 0;
        channelData[18] &= ~0x10;
        int h, a, i;
        int carIx = 0;
        int carPosition, carZ, carRange;

        final int sign_f = 51;

        // collect the objects within the visible range
        for(h=0; h<16; h++, carIx += 27) {
            // Each of the 16 objects takes 27 ints of channelData. Field 5 is its track position,
            // with -1 meaning absent, and field 18 holds its flags. Object 0 skips the lane
            // checks.
            register: {
                if(0 < h && h < 8) {
                    // Objects 1 to 7 count only when flags bit 2 is set, they sit on lane
                    // currentLap+1, laneB or laneC+1, and they have a position or channelData[21]
                    // is set. Otherwise their bits 2 and 4 are cleared.
                    if((flags&2)==0 || h!=currentLap+1 && h!=laneB && h!=laneC+1
                    || channelData[carIx+5]==0 && channelData[21]==0) {
                        channelData[carIx+18]&=~6;
                        break register;
                    }
                    if(h==laneB && (channelData[carIx+18]&4)==0
                    && (channelData[carIx+18]&2)==0) break register;
                }
                // A type-51 object from slot 8 up that object 0 has passed sets bit 0x10 in object
                // 0's flags.
                if(h>=8 && channelData[carIx]==sign_f && channelData[carIx+5]!=-1
                && channelData[5]>channelData[carIx+5]) {
                    channelData[18]|=0x10;
                }
                // Bit 0x8000 picks range value 98304 (0x18000), whose 0x10000 bit lets the object
                // register even while object 0 has flag 0x20000 set.
                if((channelData[carIx+18]&0x8000)!=0)
                    carRange=98304;
                else
                    carRange=32768;

                // Both range bits are cleared every frame and set again only for objects found in
                // the window.
                channelData[carIx+18]&=~0x18000;
                if(((carRange&0x10000)!=0 || (channelData[18]&0x20000)==0)
                && channelData[carIx+5]!=-1) {
                    carPosition=(channelData[carIx+5]%trackLength);
                    // When minPhase >= maxPhase the window wraps past the track end, so a position
                    // counts if it is above minPhase or below maxPhase.
                    if(minPhase<maxPhase) {
                        if(carPosition>minPhase && carPosition<maxPhase) {
                            activeIds[activeCount++]=h;
                            channelData[carIx+18]|=carRange;
                        }
                    }
                    else if((carPosition>minPhase && carPosition<trackLength)
                    || (carPosition>=0 && carPosition<maxPhase)) {
                        activeIds[activeCount++]=h;
                        channelData[carIx+18]|=carRange;
                    }
                }
            }
        }

        // sort the visible objects by track position
        for(a=0; a<activeCount; a++)
        {
            carPosition=(channelData[activeIds[a]*27+5]%trackLength);
            // Positions behind the window start are lifted by trackLength, so after a wrap the
            // objects past the track end sort after those before it.
            if(carPosition<((phase-4096+trackLength)%trackLength))
                carPosition+=trackLength;

            for(i=a+1; i<activeCount; i++) {
                carZ = channelData[activeIds[i]*27+5]%trackLength;
                if(carZ<((phase-4096+trackLength)%trackLength))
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
        stubCount=0;
        for(a=0; a<12; a++)
        {
            // Even entries hold a position, with Integer.MAX_VALUE marking an empty one. Odd
            // entries pack x in bits 24-31, kind in 16-23 and y in 8-15. A stub shows only when
            // that low byte is zero and its stubs time is not later than trackPhase.
            if(numGates2[a<<1]!= Integer.MAX_VALUE
            && (numGates2[(a<<1)+1]&255) == 0 && stubs[a]-trackPhase <= 0)
            {
                carPosition=numGates2[a<<1]%trackLength;
                if(minPhase<maxPhase) {
                    if(carPosition>minPhase && carPosition<maxPhase)
                        numGates3[stubCount++]=a<<1;
                }
                else if((carPosition>minPhase && carPosition<trackLength)
                || (carPosition>=0 && carPosition<maxPhase)) {
                    numGates3[stubCount++]=a<<1;
                }
            }}

        // sort the visible stubs by track position
        for(a=0; a<stubCount; a++)
        {
            carPosition=numGates2[numGates3[a]]%trackLength;

            if(carPosition<((phase-4096+trackLength)%trackLength))
                carPosition+=trackLength;

            carIx = (numGates2[numGates3[a]+1]>>16)&0xFF;

            // Stub kinds 102 to 106 sort last and so are drawn first, behind everything else.
            if(102 <= carIx && carIx <= 106)
                carPosition=Integer.MAX_VALUE;

            for(i=a+1; i<stubCount; i++)
            {
                carZ=numGates2[numGates3[i]]%trackLength;

                if(carZ<((phase-4096+trackLength)%trackLength))
                    carZ+=trackLength;

                carIx=(numGates2[numGates3[i]+1]>>16)&0xFF;

                if(102 <= carIx && carIx <= 106)
                    carZ=Integer.MAX_VALUE;

                if(carZ<carPosition)
                {
                    carZ=numGates3[i];
                    numGates3[i]=numGates3[a];
                    numGates3[a]=carZ;
                    a--;
                    break;
                }}}

        // draw stubs and objects from the far end
        for(h=stubCount-1, i=activeCount-1;
            h >= 0 || i>=0; )
        {
            // best never moves from Integer.MIN_VALUE, so any remaining stub sets a=1 and wins;
            // all stubs are drawn, farthest first, before any object.
            a = 0; int best = Integer.MIN_VALUE;

            if(i>=0)
            {
                carZ=channelData[activeIds[i]*27+5]%trackLength;

                if(carZ<((phase-4096+trackLength)%trackLength))
                    carZ+=trackLength;

                if(carZ>best)
                    { a=2; }
            }
            if(h>=0)
            {
                carZ=numGates2[numGates3[h]]%trackLength;

                if(carZ<((phase-4096+trackLength)%trackLength))
                    carZ+=trackLength;

                carIx=(numGates2[numGates3[h]+1]>>16)&0xFF;

                if(102 <= carIx && carIx <= 106)
                    carZ=Integer.MAX_VALUE;

                if(carZ>best)
                    { a=1; }
            }
            if(a==1)
            {
                // x and y are passed shifted left by 8, and the position is reduced modulo 131072.
                drawStatus
                (  (numGates2[numGates3[h]+1]>>24)<<8,
                    ((numGates2[numGates3[h]+1]>>8)&0xFF)<<8,
                    numGates2[numGates3[h]]%131072,
                    (numGates2[numGates3[h]+1]>>16)&0xFF, numGates3[h]);
                h--;
            }
            else if(a!=0)
            {
                if(activeIds[i]<8)
                    renderSegment(activeIds[i]);
                else
                {
                    carIx = activeIds[i]*27;

                    if(projectSegment(channelData[carIx+2], channelData[carIx+3],
                                    channelData[carIx+4], false))
                    {
                        // Example: carDensity 17000 gives 38188/7637 = 5, and 40000 gives 1.
                        // Results below 0 or from 6 up are clamped to frames 0 to 5.
                        carZ = (55188-carDensity)/7637;

                        if(carZ<0) { carZ = 0; } else if(carZ>=6) { carZ = 5; }

                        // 1507328 is 23<<16, so this draws frame carZ of sprite 23.
                        drawSprite(cameraX, cameraY, 1507328 + carZ, graphics, backGraphics);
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
        if(loaded[loadIndex]>=0)
            loadSprite(loadIndex, loaded[loadIndex]);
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
        byte slot = loaded[spriteNo];
        if(slot>=0) {
            images[slot]=null;
            frameY[slot]=null; frameX[slot]=null; heights[slot]=null;
            tileMapC[slot]=null; tileMapB[slot]=null; tileMapA[slot]=null;
            loaded[spriteNo]=-1;
            System.gc();
        }
    }

    public int findSpriteSlot(int spriteNo) {
        // Only a slot above 0 counts as cached here; a sprite in slot 0 goes through loadSprite,
        // which returns early if it is still there.
        if(loaded[spriteNo]>0) {return loaded[spriteNo];}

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
        if(loaded[spriteNo]==(byte)slot && images[slot]!=null) {return slot;}

        // Any sprite mapped to this slot is unmapped so it reloads on next use instead of reading
        // the new data.
        for(int j=0; j<32; j++)
            { if(loaded[j]==slot) {loaded[j]=-1;} }

        images[slot]=null;
        frameY[slot]=null; frameX[slot]=null; heights[slot]=null;
        tileMapC[slot]=null; tileMapB[slot]=null; tileMapA[slot]=null;
        System.gc();

        // D1 starts with 32 shorts of frame counts. The counts before spriteNo sum to its first
        // frame index, then its own count is read and the remaining shorts are skipped. Example:
        // spriteNo 2 adds counts 0 and 1, reads count 2 and skips 29*2 = 58 bytes.
        InputStream is = getResourceStream("D1");
        skipBytes(is, 0);
        int offset=0;
        for(int j=0; j<spriteNo; j++)
            offset+=readShort(is);
        short count=readShort(is);
        for(int j=0; j<(32-spriteNo-1)*2; j++)
            readUnsignedByte(is);
        // each frame entry holds six shorts
        skipBytes(is, offset*12);

        tileMapA[slot]=new short[count];
        tileMapB[slot]=new short[count];
        tileMapC[slot]=new short[count];
        heights[slot]=new short[count];
        frameX[slot]=new short[count];
        frameY[slot]=new short[count];
        for(int j=0; j<count; j++)
        {
            tileMapA[slot][j]=readShort(is);
            tileMapB[slot][j]=readShort(is);
            tileMapC[slot][j]=readShort(is);
            heights[slot][j]=readShort(is);
            frameX[slot][j]=readShort(is);
            frameY[slot][j]=readShort(is);
        }
        closeStream(is);
        images[slot]=loadImage("BS"+spriteNo+".png");
        loaded[spriteNo]=(byte)slot;
        return slot;
    }

    public int getFrameX(int frameId) {
        // A frame ID holds the sprite number in the high 16 bits and the frame number in the low
        // 16. A sprite that is not loaded goes into slot 0.
        int spriteId=frameId>>16;
        int frameNo=frameId&65535;
        int buffer=loaded[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        return frameX[buffer][frameNo];
    }

    public int getFrameY(int frameId) {
        final int spriteId=frameId>>16;
        final int frameNo=frameId&65535;
        int buffer=loaded[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        return frameY[buffer][frameNo];
    }

    public int getWidth2(int frameId) {
        final int spriteId=frameId>>16;
        final int frameNo=frameId&65535;
        int buffer=loaded[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        // Bit 15 of the width is the mirror flag, so it is masked off.
        return tileMapC[buffer][frameNo]&0x7FFF;
    }

    public int getHeight2(int frameId) {
        final int spriteId=frameId>>16;
        final int frameNo=frameId&65535;
        int buffer=loaded[spriteId];

        if(buffer<0)
            buffer = loadSprite(spriteId,0);

        return heights[buffer][frameNo]&0x7FFF;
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
        int buffer = loaded[spriteId];
        if(buffer<0) {buffer=loadSprite(spriteId, 0);}

        if(offsetX < 0) {offsetX = 0;}
        if(offsetY < 0) {offsetY = 0;}

        // The frame entry is narrowed in place for one drawSprite call and restored afterwards.
        // Width and height are saved whole so the mirror bit comes back unchanged.
        short old_tileMapC = tileMapC[buffer][frameNo];
        short old_heights = heights[buffer][frameNo];

        tileMapA[buffer][frameNo]+=offsetX; tileMapB[buffer][frameNo]+=offsetY;

        // Width and height lose the offset with bit 15 kept, then are capped at the requested
        // size.
        tileMapC[buffer][frameNo]=(short)((tileMapC[buffer][frameNo]&0x8000)
            |((tileMapC[buffer][frameNo]&0x7FFF)-offsetX));
        heights[buffer][frameNo]=(short)((heights[buffer][frameNo]&0x8000)
            |((heights[buffer][frameNo]&0x7FFF)-offsetY));

        if((tileMapC[buffer][frameNo]&0x7FFF)>width) { tileMapC[buffer][frameNo]=(short)((tileMapC[buffer][frameNo]&0x8000)|width);}
        if((heights[buffer][frameNo]&0x7FFF)>height) { heights[buffer][frameNo]=(short)((heights[buffer][frameNo]&0x8000)|height);}

        drawSprite(x, y, spriteId<<16 | frameNo, g, gb);

        tileMapA[buffer][frameNo]-=offsetX; tileMapB[buffer][frameNo]-=offsetY;
        tileMapC[buffer][frameNo]=old_tileMapC; heights[buffer][frameNo]=old_heights;
    }

    public void drawSprite(int x,int y,int frameId, Graphics g, Graphics gb) {
        int spriteId=frameId>>16;
        int frameNo=frameId&65535;
        int buffer = loaded[spriteId];
        if(buffer<0)
            buffer = loadSprite(spriteId,0);
        int transform=0; //Sprite.TRANS_NONE;
        if((tileMapC[buffer][frameNo] & 0x8000) != 0) {transform |= 2; } //mirror - Sprite.TRANS_MIRROR;

        int offsetX=x-frameX[buffer][frameNo];
        int offsetY=y-frameY[buffer][frameNo];

        int screenX=offsetX;
        int screenY=offsetY;
        int width=tileMapC[buffer][frameNo]&0x7FFF;
        int height=heights[buffer][frameNo]&0x7FFF;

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
        // pixels cut on the left, srcX is tileMapA + 20 - 5 - 15 = tileMapA, because the cut
        // screen side matches the source's right side.
        if(transform != 0){
                //reflecting version:
                g.drawRegion(images[buffer],tileMapA[buffer][frameNo]+
                ((tileMapC[buffer][frameNo]&0x7FFF)-screenX+offsetX)-width,
                tileMapB[buffer][frameNo]+screenY-offsetY,
                width, height,transform, screenX, screenY, 0);
        }else{
                g.drawRegion(images[buffer],tileMapA[buffer][frameNo]+screenX-offsetX,
                tileMapB[buffer][frameNo]+screenY-offsetY,
                width, height,transform, screenX, screenY, 0);
        }
    }

    public void setLevel(int new_level) {
        // Text pages depend on the level, so a level change reloads all of them.
        if(mapFlags!=new_level) {
            releasePages();
            mapFlags=(byte)new_level;
            loadPages();
        }}

    public boolean loadNextPage() {

        final int pageNo=mapIndex;

        // mapData holds a slot per page: (byte)255 means none, and (byte)254 on page 0 also asks
        // for the default page.
        if(mapData[pageNo]!=(byte)255)
            loadPage(pageNo,mapData[pageNo]);
        if(pageNo == 0 && mapData[0]==(byte)254)
        {
            loadDefaultPage();
        }
        mapIndex++; return(mapIndex==6);
    }

    public void releasePages() {
        int i, j;

        if(labelTable==null) { return; }

        for(j=0; j<6; j++)
        {
            if(labelTable[j]==null) {continue;}

            for(i=0; i<labelTable[j].length; i++)
            {
                labelTable[j][i] = null;
            }
            labelTable[j] = null;
        }

        labelTable = null;
        System.gc();
    }

    public void loadPages() {
        int pageNo;

        for(pageNo=0; pageNo<6; pageNo++)
        {
            if(mapData[pageNo]!=(byte)255) {loadPage(pageNo,mapData[pageNo]);}
        }

        if(mapData[0]==(byte)254) {loadDefaultPage();}
    }
    
    public int getPageCount() {
        return 6;
    }

    public void unloadPage(int pageNo) {
        if(mapData[pageNo]!=(byte)255)
        {
            int slot = mapData[pageNo];

            for(int i=0; i<labelTable[slot].length; i++)
                {labelTable[slot][i] = null;}
            labelTable[slot] = null;
            mapData[pageNo] = (byte)255;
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
        int slot=mapData[pageNo];

        if(slot<0)
            slot = loadPage(pageNo,0);

        int offset=textId&65535;

        return labelTable[slot][offset];
    }

    public String wElementPicks(StringBuffer buffer){return buffer.toString();}

    public int findPageSlot(int pageNo) {
        if(mapData[pageNo]>0) {return mapData[pageNo];}

        for(int j=1; j<6; j++)
        {
            if(labelTable==null||labelTable[j]==null) {
                return loadPage(pageNo,j);
            }
        }
        return loadPage(pageNo,0);
    }

    public int loadPage(int pageNo, int res) {
        if(labelTable==null) {labelTable=new StringBuffer[6][];}

        int i, j;
        // Pages mapped to slot res are unmapped first, since that slot's text is about to be
        // replaced.
        for(j=0; j<6; j++)
            { if(mapData[j]==res) {mapData[j]=(byte)255;} }

        if(labelTable[res]!=null)
        {
            for(i=0; i<labelTable[res].length; i++)
                {labelTable[res][i] = null;}
            labelTable[res] = null;
            System.gc();
        }

        short ofs_chars=0;
        int fileNo=0;
        int len=5;
        int i2k;

        InputStream is = getResourceStream("D2");
        // The page table sits at byte 11714 of D2 after one skipped byte. Each page has a length
        // byte then five (file byte, offset short) entries, one per level, and the entry at
        // mapFlags is kept. Reading through pageNo leaves that page's values.
        skipBytes(is, 11714);

        if(pageNo!=-2)
        {
            readUnsignedByte(is);
            for(j=0; j<=pageNo; j++)
            {
                len=readUnsignedByte(is);
                for(i2k=0; i2k<=mapFlags; i2k++)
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
            // it is not recorded in mapData.
            fileNo=readUnsignedByte(is);
        }
        closeStream(is);

        InputStream strings = getResourceStream("D"+Integer.toString(fileNo));
        skipBytes(strings, ofs_chars);

        // zero-terminated strings
        labelTable[res]=new StringBuffer[len];
        for(i=0; i<len; i++)
        {
            labelTable[res][i]=new StringBuffer();
            // Each byte becomes one char, so text is limited to codes 1-255.
            for(int c=readUnsignedByte(strings); c!=0; c=readUnsignedByte(strings))
                labelTable[res][i].append((char)c);
        }
        closeStream(strings);

        if(pageNo>=0) {mapData[pageNo]=(byte)res;}
        return res;
    }

    public int[] getItemData(int itemPage2)
    {
        if(mapLayout==null)
        {
            // Sections are read once from D2 offset 11811 and kept. There are 28 (3*9+1), each a
            // short count followed by that many shorts.
            mapLayout=new int[3*9+1][];
            int mapSectionNo;
            InputStream is;
            is = getResourceStream("D2");
            skipBytes(is, 11811);
            for(mapSectionNo=0; mapSectionNo<=3*9; mapSectionNo++)
            {
                short ofs_chars=readShort(is);
                mapLayout[mapSectionNo]=new int[ofs_chars];

                int i4k;
                for(i4k=0; i4k < ofs_chars; i4k++)
                {
                    short twChar=readShort(is);
                    // The top 6 bits move to bit 16 and the low 10 bits stay, matching the
                    // high/low split of text IDs. Example: 0x0C05 becomes (3<<16)|5.
                    mapLayout[mapSectionNo][i4k]=((twChar&64512)<<6)|(twChar&1023);
                }
            }
            closeStream(is);
        }

        return mapLayout[itemPage2];
    }
}
