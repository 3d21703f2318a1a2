package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener { 
  public long lastFrameTime;
  public long startTime = 0L;
  public StringBuffer statusText = null;
  public StringBuffer leftStatus = null;
  public Graphics graphics;
  public Graphics backGraphics;
  public int state = 0;
  public byte gameMode;
  public short[] shortTable;
  public int framesPerSecond;
  public int numSamples;
  public RandomSource enemyRandom;
  public RandomSource random;
  public int cameraOffset;
  public int cameraPos;
  public int phase;
  public int carIndex;
  public int skyColor;
  public int floorColor;
  public int gridColor;
  public byte level;
  public RandomSource engine;
  public int[] coords;
  public int flags;
  public int[] channelData;
  public int[] attackRates;
  public int[] decayRates;
  public int[] maxHealth;
  public int[] lapTimes;
  public int[] resultTimes;
  public int resultIndex;
  public int resultCount;
  public int focalLength = 128;
  public byte[] byteBuffer;
  public int fogStart;
  public int fogSlope;
  public int fogBase;
  public int cameraX;
  public int cameraY;
  public int barY;
  public int distance;
  public int[] nameIndex;
  public int trackLength;
  public int[] cells;
  public int[] explosionY;
  public int currentLap2;
  public int laneB;
  public int rowPos;
  public int laneC;
  public int cursorStep;
  public int[] aiTable;
  public int comboCount;
  public int[] comboTimers;
  public int[] lapTimes2;
  public int animFrame;
  public int deathTick;
  public int fuelMax;
  public int[] damageLevels;
  public int[] itemTimers;
  public int[] laneY;
  public int[] activeIds;
  public int[] gearRatios;
  public int brakeState;
  public int distanceDriven;
  public boolean dirty;
  public boolean crashed;
  public int[] arrowBuffer;
  public int[] effectTable;
  public int[] buttonBuffer;

  public void renderSegment(int seg) {
    // Each car occupies a 27-int record in channelData; record 0 gets the extra effects, arrows
    // and grid below.
    int ss=seg*27;
    int speed=0;
    if (seg==0) {
      int bf=resultTimes[(channelData[ss+0]>>1)*12+10+1];
      int f=resultTimes[(channelData[ss+0]>>1)*12+4+1];
      // A larger channelData[9] wins the 512 boost over 256. Either one moves the drawn position
      // ahead by 2 or 1 depth steps (512>>8, 256>>8), wrapped into the 0..131071 track range.
      if (channelData[9]>bf-384) speed=512; else
        if (channelData[9]>f+96) speed=256;
    }

    if (!projectSegment(channelData[ss+2],channelData[ss+3],
        (channelData[ss+4]+speed+131072)%131072,false)) 
      return;

    int sx=cameraX;
    int sy=cameraY;
    int nTemp=barY;

    // Turns depth into a size step. A car at the camera (distance 65536) gives a negative value,
    // clamped to 0. At distance 16384, (55188-16384)/7637 = 5.
    int shift=(55188-distance)/7637;
    if (shift<0) shift=0; else if (shift>=6) shift=5;
    int frame;
    // With a boost, record 0 is drawn one step further, so shift can reach 6 here.
    if (seg==0&&speed>0) shift++;
    if (shift>0) frame=(shift-1)*7+65536; else frame=0;
    int nSprite1=3+channelData[ss+1]*131072;
    int nSprite2=13+channelData[ss+1]*131072;
    int nSprite3=27+channelData[ss+1]*131072;

    int od=channelData[ss+13]>>6;
    if (od>3) od=3;
    else if (od<-3) od=-3;
    // The sideways offset, clamped to ±3, is scaled by depth. At full distance (65536) it stays
    // ±3; further away it shrinks toward 0.
    od=od*distance>>16;
    // shadow under the car
    if (getWidth2(1441792+shift)>1) drawSprite(sx+(random.next()&1),nTemp+(random.next()&1)-od,1441792+shift,graphics, backGraphics);

    // Tilt frames are picked only for the nearer size steps 0..3.
    if (shift<=3) {
      int tilt=channelData[ss+6]>>9;
      if (tilt<-3) tilt=-3;
      else if (tilt>3) tilt=3;
      nSprite1-=tilt;
      nSprite2-=tilt<<1;
      nSprite3-=tilt<<1;
    }
    // The arithmetic shift keeps a negative product at -1, so xo is always 0 or -1 at any
    // distance.
    int xo=(-(random.next()&1))*distance>>16;
    if (seg==0) {
      if (   frame==0&&
          channelData[26]>0) {
        if ((channelData[18]&0x40)!=0) {
          drawArrows(sx,sy,1048608,39);
        } else if ((channelData[18]&0x200)==0){
          int xdiff2=(getWidth2(nSprite3)>>1)-getFrameX(nSprite3);
          int xdiff3=(getWidth2(nSprite3+1)>>1)-getFrameX(nSprite3+1);
          int ydiff2=(getHeight2(nSprite3)>>1)-getFrameY(nSprite3);
          int ydiff3=(getHeight2(nSprite3+1)>>1)-getFrameY(nSprite3+1);
          if ((animFrame&1)==0) {
            {
              drawSprite(sx,sy+(xo)-od,nSprite3,graphics, backGraphics);
              drawSprite(sx,sy+(xo)-od,
                  nSprite3+1,graphics, backGraphics);
            }
            if ((animFrame&2)==0) {
              drawSprite(sx+xdiff2,sy+xo-od+ydiff2,1048624,graphics, backGraphics);
              drawSprite(sx+xdiff3,sy+xo-od+ydiff3,1048624,graphics, backGraphics);
            }
          }
        }
      }
      if ((channelData[18]&0x200) != 0) {
        sx+=random.next()%4;
        sy+=random.next()%4;
      }
    }
    drawSprite(sx,sy+(xo)-od,nSprite1+frame,graphics, backGraphics);

    int xdiff=(getWidth2(nSprite2)>>1)-getFrameX(nSprite2);
    int xdiff2=(getWidth2(nSprite2+1)>>1)-getFrameX(nSprite2+1);
    int ydiff=(getHeight2(nSprite2)>>1)-getFrameY(nSprite2);
    int ydiff2=(getHeight2(nSprite2+1)>>1)-getFrameY(nSprite2+1);

    if ((channelData[ss+18]&0x1000)!=0) {
      xdiff=shift;
      if (xdiff>=4) xdiff=3;
      if (seg!=0) {
        for (xdiff=0;xdiff<3;xdiff++) {
          drawSprite(sx+xdiff+random.next()%5,sy+xdiff+random.next()%5,1048592+shift+xdiff,graphics, backGraphics);
        }
      } else {
        drawArrows(sx,sy,1048592+xdiff,getHeight2(nSprite1+frame));
      }
    }

    if (seg==0) {
      if ((channelData[18]&0x4000)!=0 ||
          speed>0) {
        if (shift<5) {
          drawSprite(sx,sy+(xo)-od,nSprite2,graphics, backGraphics);
          drawSprite(sx,sy+(xo)-od,nSprite2+1,graphics, backGraphics);
        }
        if ((animFrame&1)==0 && seg==0) {
          drawSprite(sx+xdiff,sy+xo-od+ydiff,1048576+shift,graphics, backGraphics);
          drawSprite(sx+xdiff2,sy+xo-od+ydiff2,1048576+shift,graphics, backGraphics);
        }
      }
      if ((channelData[18]&0x4000)!=0) drawGrid(sx); else drawLinks(sx,sy);

      if (animFrame>0&&channelData[3]==0) {
        int xr=enemyRandom.next()%3;
        int yr=enemyRandom.next()%3;

        int hwo2=getWidth2(nSprite1)>>1;
        int vo=getHeight2(nSprite1)-getFrameY(nSprite1);

        drawSprite(sx-hwo2+yr,sy+(xo)-od+xr+vo,1507363+(animFrame%3),graphics, backGraphics);
        drawSprite(sx+hwo2+yr,sy+(xo)-od+xr+vo,1507360+(animFrame%3),graphics, backGraphics);
      }
      if ((channelData[18]&0x1000)==0 &&(channelData[18]&0x20000)==0) {
        boolean bEnoughPlayers=false;
        // Checks the other seven records (1..7) for one ahead on field 21 whose field 24 is still
        // positive.
        for (int i=1;i<8;i++) {
          if (channelData[i*27+21]>channelData[21]&&
              channelData[i*27+24]>0)
            bEnoughPlayers=true;
        }
        if (channelData[(currentLap2+1)*27+19]>4 &&
            bEnoughPlayers) {
          int mod=6;
          if (channelData[14]==0) mod=2;
          if (channelData[(currentLap2+1)*27+12]>=10)
            drawSprite(sx+((animFrame>>1)%mod),sy+(xo)-od+(random.next()%mod),1376271,graphics, backGraphics);
        }
      }
      // Effect sprites use a size step two below the car's, never below 0.
      shift-=2;
      if (shift<0) shift=0;
      if ((channelData[18]&0x200)!=0) {
        for (int j=0;j<3;j++) {
          drawSprite(sx+random.next()%5,sy+(xo)-od+random.next()%5,1048624+shift+j%3,graphics, backGraphics);
        }
      }
    } else {
      if (((channelData[19]>4||channelData[19]==2) &&
          (channelData[5]<channelData[ss+5]))) {
        int al=0;
        if (channelData[19]==2&&channelData[25]==5||
            channelData[19]>4&&(channelData[18]&0x800)!=0) {
          al=2;
        }
        if ((channelData[18]&0x800)!=0)
          drawSprite(sx+random.next()%6,sy+(xo)-od+
              random.next()%2,1376269+al,graphics, backGraphics);
      }
      shift-=2;
      if (shift<0) shift=0;
      if ((channelData[ss+18]&0x200)!=0&&(animFrame&1)==0) {
        for (int j=0;j<3;j++) {
          drawSprite(sx+random.next()%5,sy+(xo)-od+random.next()%5,1048624+shift+j%3,graphics, backGraphics);
        }

      } else if ((channelData[ss+18]&0x40)!=0) {
        for (int j=0;j<3;j++) {
          drawSprite(sx+random.next()%5,sy+random.next()%5,1048608+shift+j%3,graphics, backGraphics);
        }
      }
      // health bar above the car
      graphics.setColor(65280);
      graphics.fillRect(sx-15,sy-(getHeight2(nSprite1+frame)+6),30,4);
      // The red part grows as field 24 drops. At full value h is 0; at half it is 15 of the 30
      // pixels. The maxHealth entry must be nonzero.
      int h=30-channelData[ss+24]*30/
          maxHealth[channelData[ss+0]];

      graphics.setColor(255*65536);
      graphics.fillRect(sx-15,sy-(getHeight2(nSprite1+frame)+6),h,4);
    }
  }

  // Projects a track position to the screen; false when it lies beyond the far plane.
  public boolean projectSegment(int x,int y,int z,boolean bFar) {
    // x and y are scaled by 323/256, the same factor used for resultCount when the track loads.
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
    barY=321-sz*focalLength/(sz+16);

    cameraY=320-sz*(focalLength-(sy>>8))/(sz+16)-(sy>>8);
    int ty2;
    // Beyond fogStart the horizontal offset grows linearly with depth, shifting far parts
    // sideways.
    if (sz<fogStart)ty2=0; else ty2=fogBase+fogSlope*(sz-fogStart);
    cameraX=120+(((ty2>>10)-(cameraOffset>>8)+((sx*16>>8)
        /(sz+16))));
    if (bFar) {
      // The far variant moves cameraX halfway between the unscaled position and the perspective
      // one.
      cameraX=120+(ty2>>10)-(cameraOffset>>8)+(sx>>8);
      int t=cameraX;
      cameraX=120+(((ty2>>10)-(cameraOffset>>8)+((sx*16>>8)
          /(sz+16))));
      cameraX+=(t-cameraX)>>1;
    }
    // 16.16 scale factor: 65536 at sz 0, 16384 at sz 48.
    distance=1048576/(sz+16);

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

  public void resetView(int p_trackOffset, int frame,int nShaded)
  {
    advanceLoad(p_trackOffset,frame,nShaded);
    // The load step may leave a different focal length, so 128 is restored after every call.
    focalLength=128;
  }

  // Performs one loading step per call and returns the next step, or 100 when finished.
  public int advanceLoad(int p_trackOffset, int frame, int nShaded)
  {
    // Callers repeat the call until it returns 100. Steps 6 and 7 do no work but still use up one
    // call each.
    if (comboCount==0) {
      lapTimes2 = new int[35];
      comboTimers = new int[24];
      InputStream istream = getResourceStream("D2");

      skipBytes(istream, 12547);

      readIntArray(istream, comboTimers, 0, 24);
      readIntArray(istream, lapTimes2, 0, 35);

      closeStream(istream);

      animFrame=-16;
      deathTick=-16;

      byteBuffer = new byte[256];
      itemTimers = new int[12];
      laneY=new int[12];
      damageLevels=new int[24];
      activeIds=new int[16];
      gearRatios = new int[12];
      arrowBuffer=new int[30];
      effectTable=new int[42];
      buttonBuffer=new int[140];

      nameIndex = new int[4];

      for (int i=0;i<4;i++) {
        nameIndex[i]=0;
      }

      explosionY=new int[7];

      laneB=0;
      currentLap2=0;
      rowPos=0;
      laneC=2;
      cursorStep=0;
      flags&=~0x40;
      aiTable = new int[49];
      cells= new int[240];

      InputStream iis = getResourceStream("D3");
      // skip the records of the preceding tracks
      for (int process=0;process<p_trackOffset;process++) {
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
      enemyRandom.setSeed((p_trackOffset<<7)+151293);
      int x=0;
      while (x<cells.length) {
        cells[x++]=enemyRandom.next()%5<<24;
      }

      trackLength=0;
      // Header byte doubled; e.g. 100 gives resultIndex 200 and resultCount 200*323>>8 = 252.
      resultIndex=readUnsignedByte(iis)<<1;

      resultCount = resultIndex*323>>8;

      int val;
      do {
        val=readUnsignedByte(iis);

        // explosionY has 7 slots and aiTable 7 rows of 7. cells holds 60 rows of 4. A track with
        // more entries, or with rows totalling more than 60, overruns them.
        if (val!=255) {
          val<<=1;
          explosionY[laneB]=val;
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
          int row=laneB*7;
          aiTable[row+5]=readUnsignedByte(iis);
          aiTable[row+6]=readUnsignedByte(iis);
          aiTable[row+2]=readUnsignedByte(iis);
          aiTable[row+3]=readUnsignedByte(iis);
          aiTable[row+4]=readUnsignedByte(iis);
          aiTable[row+0]=readUnsignedByte(iis);
          aiTable[row+1]=readUnsignedByte(iis);

          trackLength+=val;
          laneB++;
        }
      } while (val!=255);
      // Replaces the first cell after all entries are copied.
      cells[0]=256;
      closeStream(iis);
      laneB=0;
      return ++comboCount;
    }
    if (comboCount==1) {
      findSpriteSlot(23);
      return ++comboCount;
    }
    if (comboCount==2) {
      findSpriteSlot(22);
      return ++comboCount;
    }
    if (comboCount==3) {
      findSpriteSlot(21);
      return ++comboCount;
    }
    if (comboCount==4) {
      // The row count becomes 16.16 fixed point here. trackLength must be nonzero for the
      // remainder below, which always gives 0.
      trackLength<<=16;
      // The division happens before the shift: resultIndex 200 gives -25<<7 = -3200.
      cameraOffset=-resultIndex/8<<7;
      phase=trackLength%trackLength;
      cameraPos=phase%131072;

      initChannels(frame);
      return ++comboCount;
    }
    if (comboCount==5) {
      setLevel2(nShaded);
      return ++comboCount;
    }
    if (comboCount==6) {
      return ++comboCount;
    }
    if (comboCount==7) {
      return ++comboCount;
    }
    if (comboCount==8) {
      System.gc();
      return ++comboCount;
    }
    return 100;
  }

  public void releaseResources() {
    lapTimes2 =null;
    resultTimes =null;
    lapTimes =null;
    maxHealth =null;
    attackRates =null;
    decayRates =null;
    byteBuffer =null;
    channelData =null;
    itemTimers=null;laneY=null;damageLevels=null;activeIds=null;gearRatios=null;
    explosionY =null;aiTable=null;cells=null;arrowBuffer=null;effectTable=null;buttonBuffer=null;
    nameIndex =null;

    for (int ii=0;ii<8;ii++) {
      unloadSprite(1+(ii<<1));
    }
    // setLevel2 stores nType in the high 16 bits of fuelMax, so this frees slot 17+nType. For
    // nType 0..3 that is the slot it loaded.
    unloadSprite(17+(fuelMax>>16));
    unloadSprite(21);

    unloadSprite(23);unloadSprite(22);

    System.gc();
    System.gc();
  }

  public void setLevel2(int nType) {
    int t=nType;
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

    fuelMax=t<<16;

    carIndex=0;
    // Both fields start at -1.
    brakeState=0xffffffff;
    distanceDriven=0xffffffff;
    dirty=false;
    crashed=false;

    // Prepares the row at phase and the one 65536 (one row) ahead in the other of the two lanes.
    // Both wrap at trackLength.
    updateSelection((cameraPos>>16)%(2),(phase%trackLength));
    updateSelection((((cameraPos>>16)+1)%(2))
    ,((phase+65536)%trackLength));

  }

}
