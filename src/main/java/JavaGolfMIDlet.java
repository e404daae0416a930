/*
 * Runs the game's front end as a MIDlet whose own thread calls tick about ten times a second; tick
 * reads the soft keys and keyPressed, runs the logic of the current numbered screen and moves
 * between screens through setScreen. setScreen builds each screen as short-array item lists
 * (headerItems for a title or tab row, bodyItems for the body), and layoutItems turns those lists
 * into slots of the shared items pool. paint draws the progress bar or board.paintScene, then the
 * header, the body and an optional footer from that pool. tick and paint take turns through the
 * volatile updating and painting flags. Text, images and tables come from a packed text buffer and
 * three byte blocks filled in finishStartup, which also restores progress that saveGame writes to
 * a record store in the same field order. Scores, money, skills, awards and unlocks live in fields
 * here and in board; screen 11 updates them when a shot ends and screen 15 pays them out.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class JavaGolfMIDlet extends MIDlet implements Runnable
{
  /**
   * Shows the board unless it is already current: showing it again would hide it first, and the
   * canvas's hideNotify would pause the game again at once.
   */
  public void startApp()
  {
    if (display.getCurrent()!=board)
    {
      display.setCurrent(board);
    }
    paused=false;
  }
  
  /**
   * Sets interrupted only on the first pause. On the next unpaused tick, screens 9 and 10 then
   * open screen 13 and screen 11 opens screen 45; setScreen clears the flag again for any screen
   * above 3. Clearing all twelve key flags keeps a key held at pause time from acting after the
   * resume.
   */
  public void pauseApp()
  {
    if (!paused)
    {
      paused=true;
      interrupted=1;
    }
    for (int i=0;i<12;i++)
    {
      keyPressed[i]=false;
    }
  }
  
  /**
   * Loop of the thread started in the constructor. Each pass runs one tick and sleeps for the rest
   * of frameDelay (100 ms). Example: a 30 ms tick leaves a 70 ms sleep, and a tick of 100 ms or
   * more is followed at once by the next. The loop ends only after the right soft key on screen 44
   * sets stopRequested, and then the MIDlet is ended.
   */
  public void run()
  {
    while (!stopRequested)
    {
      frameStartMillis=System.currentTimeMillis();
      tick();
      // millisToSleep holds the time this tick took, and the sleep below lasts frameDelay minus
      // that.
      long millisToSleep=System.currentTimeMillis()-frameStartMillis;
      if (millisToSleep<frameDelay)
      {
        try {Thread.sleep(frameDelay-millisToSleep);} catch (Exception e) {}
      }
    }
    
    destroyApp(true);
  }
  
  /**
   * Ends the MIDlet whatever the value of unconditional; run calls it once its loop has exited.
   */
  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
  
  /**
   * Starts true, so tick and paint do nothing until startApp runs.
   */
  public boolean paused=true;
  public Display display;
  public CourseCanvas board;
  /**
   * Three blocks filled in finishStartup that the resource readers treat as one address range: 0
   * to 18784 in block 0, 18785 to 26524 in block 1, and 26525 upward in block 2.
   */
  public byte[][] resourceBlocks;
  /**
   * Holds every text at one byte per character, so only the low 8 bits of each char read from the
   * text resource are kept.
   */
  public byte[] textBytes;
  /**
   * Text n occupies textBytes from textOffsets[n] up to textOffsets[n+1]; the 291 entries give
   * start and end points for text ids 0 to 289.
   */
  public short[] textOffsets;
  /**
   * Twelve key flags. Index 5 acts as select, 4 and 6 step left and right, 2 and 8 step up and
   * down, and 0 opens screen 32 from screen 9. tick's soft-key handling also sets index 5.
   */
  public boolean[] keyPressed;
  
  /**
   * Stays -1 until the first setScreen, which copies it into previousScreen.
   */
  public byte currentScreen=-1;
  public byte previousScreen;
  /**
   * Header carousel position in steps of 256 per tab: scrollPos>>8 is the tab, and a low byte of
   * zero means the carousel has settled. handleSelection moves scrollPos toward scrollTarget.
   */
  public int scrollPos;
  public int scrollTarget;
  public int selectedIndex;
  /**
   * Ticks since the last setScreen. tick adds one before running the screen's logic; screens 0, 1,
   * 2, 19 and 25 wait on it, and screen 11 uses it to pick swing frames.
   */
  public int stateTicks;
  /**
   * Handoff between the game thread and paint: tick waits until both flags are false and then sets
   * updating, while paint waits for painting and, outside screens 8 and 20, for updating before it
   * sets painting.
   */
  public volatile boolean updating;
  public volatile boolean painting;
  /**
   * Set when saved data changes. The next setScreen to screen 3 or 5 writes the save, and screen
   * 19 saves directly.
   */
  public boolean needsSave;
  /**
   * Non-zero after a pause; screens 9, 10 and 11 react by opening menu screen 13 or 45.
   */
  public byte interrupted;
  
  public Font[] fonts;
  /**
   * Pool of 24 display items shared by every screen. setScreen clears them all, and layoutItems
   * assigns them in header, body, footer order.
   */
  public ScoreCardItem[] items=new ScoreCardItem[24];
  public Image[] sprites;
  public Image[] stanceImages;
  public Image titleImage;
  public Image bonusImage;
  /**
   * Types 1, 2, 3, 4 and 13 (low four bits) take three shorts each: the type; then a font index
   * for type 4 or a target screen for type 3; then a text id, where a slot whose flags are already
   * set keeps its prefilled text. Types 5, 6, 8, 9, 10 and 11 take one short each.
   */
  public short[] headerItems;
  public short[] bodyItems;
  /**
   * Sum of body item heights plus 2 px gaps, computed by layoutItems. scrollOffset is the body's
   * scroll in pixels; handleSelection clamps it, or wraps it for type-3 lists.
   */
  public int bodyHeight;
  public int scrollOffsetTarget;
  public int scrollOffset;
  /**
   * headerCount header slots come first in the pool, followed by bodyCount body slots. Screen 6
   * temporarily stores 1000+row in bodyCount to pass on the row it should reselect.
   */
  public int headerCount;
  public int bodyCount;
  boolean hasFooter;
  /**
   * True for full-width bodies. When false, paint draws the body in a framed box 104 px wide and
   * at most 73 px high.
   */
  boolean borderless;
  /**
   * Tables read from block 2 in finishStartup. Hole pars are indexed by hole, and pars[hole+18]
   * feeds the opponent simulation on screen 15.
   */
  public int[] levelData;
  public byte[] holePars;
  public byte[] opponentStrength;
  
  public int subState;
  /**
   * Bits: 1 and 4 are options toggled on screens 4, 13 and 45 (bit 1 also changes how
   * formatDistance formats); 2 is set on the first visit to screen 43; 8, 16 and 32 record that
   * screens 33, 38 and 42 have been shown.
   */
  public byte flags;
  /**
   * A value of 1 marks an award waiting for screen 15. Awards 0 to 16 pay a table value times 250.
   * Awards 17 to 31 pay (m-16)*2500 and set purchasedMask bit m-17, and each is only raised while
   * that bit is still clear.
   */
  public byte[] achievements=new byte[32];
  /**
   * One mask per player slot; bit h is set the first time hole h ends in the cup or on surface 8
   * at par minus 2 or better.
   */
  public int[] holeProgress=new int[3];
  /**
   * Three rows of 18 flags, one row per player slot 0 to 2; 1 means the hole is part of that
   * slot's round.
   */
  public byte[] holeEnabled=new byte[54];
  /**
   * Current hole per player slot 0 to 2, or -1 when that slot has no round in progress.
   */
  public byte[] currentHole=new byte[3];
  /**
   * Five rows of 18 stroke counts, indexed row*18+hole. Rows 0 to 2 follow the player slots, row 3
   * holds slot 2's other golfer when playerSlot is 1, and row 4 holds slot 1's simulated opponent.
   */
  public short[] strokes=new short[90];
  /**
   * Best stroke count per hole for slots 0 and 1, or -1 while unset.
   */
  public short[] bestStrokes=new short[18];
  public int bestTotal;
  public int longestShot;
  public int longestPutt;
  public int holesCompleted;
  public int birdies;
  public int eagles;
  public int albatrosses;
  public int holesInOne;
  public int totalEarned;
  public int cash;
  /**
   * Fifteen unlock bits, 0 to 14. Bonus awards 17 to 31 set them, the third tab of screen 6 counts
   * them, and screen 35 shows item selectedIndex as owned when its bit is set.
   */
  public int purchasedMask;
  /**
   * Set on screen 39 to round*4+choice: roundSlot/4 is the round (0 to 5), and roundSlot%4 is 0
   * for the full round or 1 to 3 for an event, whose index is roundSlot%4-1.
   */
  public int roundSlot;
  /**
   * Per-round counters: attempts rise when a full round starts on screen 40, and wins rise when it
   * is won on screen 15.
   */
  public short[] roundAttempts=new short[6];
  public short[] roundWins=new short[6];
  /**
   * Three bits per round; bit round*3+event is set when that event is won for the first time, and
   * only then is its prize paid.
   */
  public int completedEvents;
  
  private String versionText;
  /**
   * Lines and pixel widths of the texts in wrappedTextIds, computed once in finishStartup.
   */
  private int[][] wrappedWidths;
  private String[][] wrappedLines;
  
  /**
   * Text ids whose wrapping is cached in finishStartup at 120 px with fonts[0]; createTextItemById
   * serves them from that cache.
   */
  private static final int[] wrappedTextIds={ 159,160,161,162,163,164,165, 194,196,198,200,202,204, 223,224,225,226,227,228, 206,207,208,209,210,211,212 };
  
  /**
   * Ten frames a second gives a frameDelay of 100 ms.
   */
  private static int frameRate=10;
  private static int frameDelay=1000/frameRate;
  private boolean stopRequested=false;
  private Thread gameThread=null;
  /**
   * Percentage shown by the progress bar on screens 8 and 20. paint sets it back to -1 after each
   * frame, and repaintAndWait waits for that change.
   */
  int progress;
  /**
   * Set at the end of every paint and cleared when a soft key is acted on, so tick handles a soft
   * key at most once per drawn frame.
   */
  public boolean frameDrawn=false;
  private int spareCounter=0;
  public long frameStartMillis;
  
  /**
   * Fixed-size buffers are allocated up front. Only text 0 is loaded here, which is enough for the
   * loading screen. Everything else is loaded by finishStartup once screen 0 has ticked more than
   * 5 times. The game thread starts last, after board and display exist.
   */
  public JavaGolfMIDlet()
  {
    SoundPlayer.setMidlet(this);
    MathRandom.init(this);
    System.gc();
    // Sized for exactly what finishStartup reads: 18785 bytes from the /gnrl resource, and 7740
    // plus 8856 bytes read back to back from /crs.
    textBytes=new byte[12070];
    resourceBlocks=new byte[3][];
    resourceBlocks[0]=new byte[18785];
    resourceBlocks[1]=new byte[7740];
    resourceBlocks[2]=new byte[8856];
    textOffsets=new short[291];
    keyPressed=new boolean[12];
    fonts=new Font[3];
    fonts[0]=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
    fonts[1]=Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_MEDIUM);
    fonts[2]=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);
    // Leaves textOffsets[1] at the end of text 0, and finishStartup's load from text 1 builds on
    // that value.
    loadTextRange(0,0);
    for (int n=0;n<24;n++)
    {
      items[n]=new ScoreCardItem(this);
    }
    board=new CourseCanvas(this);
    setScreen(0);
    display=Display.getDisplay(this);
    gameThread=new Thread(this);
    gameThread.start();
  }
  
  /**
   * Reads texts in order as modified-UTF-8 strings from the /en resource, so every text below
   * start is read and then discarded. Text n is written starting at textOffsets[n], which must
   * already hold the end of text n-1. Example: if text 0 has 5 characters at offset 0,
   * textOffsets[1] becomes 5 and text 1 is written from byte 5. Any exception ends the load
   * without a message.
   */
  public void loadTextRange(int start,int end)
  {
    InputStream stream=null;
    try
    {
      stream=getClass().getResourceAsStream("/en");
      DataInputStream dataStream=new DataInputStream(stream);
      for (int n=0;n<=end;n++)
      {
        char[] text=dataStream.readUTF().toCharArray();
        if (n>=start)
        {
          for (int m=0;m<text.length;m++)
          {
            textBytes[m+textOffsets[n]]=(byte)text[m];
          }
          textOffsets[n+1]=(short)(textOffsets[n]+text.length);
        }
      }
    } catch (Exception e) {}
    // When the resource is missing, stream is null, and this catch absorbs that case too.
    try {stream.close();} catch (Exception e) {}
    System.gc();
  }
  
  /**
   * Lets a frame be drawn in the middle of a long update on screens 8 and 20. It clears updating
   * so paint may run, sets progress to step and asks for a repaint, then polls every 5 ms until
   * paint has replaced progress and finished, or the MIDlet pauses. On other screens it returns at
   * once.
   */
  void repaintAndWait(int step)
  {
    if (((currentScreen==8)||(currentScreen==20))&&(!paused))
    {
      updating=false;
      progress=step;
      board.repaint();
      while (((progress==step)||painting)&&(!paused))
      {
        try {Thread.sleep(5);} catch (Exception e) {}
      }
      updating=true;
    }
  }
  
  /**
   * Runs once from tick on screen 0 and loads everything the constructor skipped, in an order that
   * later steps depend on: resource block 0 and texts 1 to 289 first, then the combined text 159,
   * the wrap cache, blocks 1 and 2, the tables, the sprites and images, default progress, the
   * saved progress, the sounds, and finally the board's resources.
   */
  public void finishStartup()
  {
    int m;
    System.out.println("Entering JavaGolfMIDlet::finishStartup()");
    try
    {
      InputStream stream=getClass().getResourceAsStream("/gnrl");
      new DataInputStream(stream).readFully(resourceBlocks[0],0,18785);
      stream.close();
      loadTextRange(1,289);
      // getText(159) inside this line still returns the stored text, because versionText is null
      // until the assignment. From here on, getText(159) returns the combined string, so the wrap
      // cache built below stores that string's lines for id 159.
      versionText=getText(268)+" 1.5.4 "+getText(159);
      System.gc();
      wrappedLines=new String[wrappedTextIds.length][];
      wrappedWidths=new int[wrappedTextIds.length][];
      for (m=0;m<wrappedTextIds.length;m++)
      {
        wrappedLines[m]=ScoreCardItem.wrapText(120,getText(wrappedTextIds[m]),fonts[0]);
        wrappedWidths[m]=new int[wrappedLines[m].length];
        for (int n=0;n<wrappedLines[m].length;n++)
        {
          wrappedWidths[m][n]=fonts[0].stringWidth(wrappedLines[m][n]);
        }
      }
      System.gc();
      System.out.println("a1:"+Runtime.getRuntime().freeMemory());
      // Blocks 1 and 2 are read back to back from a single stream.
      stream=getClass().getResourceAsStream("/crs");
      DataInputStream dataStream=new DataInputStream(stream);
      dataStream.readFully(resourceBlocks[1],0,7740);
      dataStream.readFully(resourceBlocks[2],0,8856);
      stream.close();
      System.out.println("a2:"+Runtime.getRuntime().freeMemory());
    } catch (Exception e) {}
    System.gc();
    System.out.println("a3:"+Runtime.getRuntime().freeMemory());
    // Address 34717 falls in block 2 at offset 8192, and its 288 bytes become 72 ints.
    levelData=readIntResource(34717,288);
    holePars=readResource(35005,36);
    opponentStrength=readResource(14485,24);
    System.gc();
    int[] palette=new int[32];
    // Fourteen ints holding seven (address, size) pairs, one per sprite image.
    int[] spriteData=readIntResource(14886,56);
    for (m=0;m<32;m++)
    {
      // A value of -1 leaves that palette entry unchanged in loadRecoloredImage.
      palette[m]=-1;
    }
    // Result 1 or 2 replaces palette entries 1, 2, 7, 10 and 13 with one of two fixed sets; any
    // other result keeps every sprite's own palette.
    int paletteMode=MathRandom.nextInt(3);
    if (paletteMode==1)
    {
      palette[13]=0xFF1100;
      palette[10]=0xCC1100;
      palette[7]=0x991100;
      palette[2]=0x660000;
      palette[1]=0x440000;
    } else if (paletteMode==2)
    {
      palette[13]=0xFFFFFF;
      palette[10]=0xCCCCCC;
      palette[7]=0x999999;
      palette[2]=0x666666;
      palette[1]=0x444444;
    }
    sprites=new Image[spriteData.length>>1];
    for (m=0;m<sprites.length;m++)
    {
      sprites[m]=loadRecoloredImage(spriteData[m<<1],spriteData[(m<<1)+1],palette);
    }
    titleImage=loadResourceImage(13567,212);
    bonusImage=loadResourceImage(13779,242);
    stanceImages=new Image[3];
    stanceImages[0]=loadResourceImage(10341,192);
    stanceImages[1]=loadResourceImage(10533,180);
    stanceImages[2]=loadResourceImage(10713,189);
    System.gc();
    // Defaults are set first, so fields missing from the save, or all fields when no save can be
    // read, keep these values.
    resetSave();
    System.gc();
    try
    {
      // With false, the store is not created; if it does not exist, the exception skips the
      // restore. The save is record 1, the only record saveGame adds to a freshly created store.
      RecordStore store=RecordStore.openRecordStore("Tiger",false);
      ByteArrayInputStream saveStream=new ByteArrayInputStream(store.getRecord(1));
      store.closeRecordStore();
      // The leading value is a marker that saveGame writes as 1; any other value leaves the
      // defaults. The fields below are read in exactly saveGame's order and widths, so adding or
      // moving a field needs the same change in both methods.
      if (MathRandom.readInt(saveStream,1)==1)
      {
        flags=(byte)MathRandom.readInt(saveStream,1);
        board.playerSlot=(byte)MathRandom.readInt(saveStream,1);
        cash=MathRandom.readInt(saveStream,4);
        totalEarned=MathRandom.readInt(saveStream,4);
        bestTotal=MathRandom.readInt(saveStream,2);
        holesCompleted=MathRandom.readInt(saveStream,4);
        birdies=MathRandom.readInt(saveStream,4);
        eagles=MathRandom.readInt(saveStream,3);
        albatrosses=MathRandom.readInt(saveStream,2);
        holesInOne=MathRandom.readInt(saveStream,2);
        longestPutt=MathRandom.readInt(saveStream,3);
        longestShot=MathRandom.readInt(saveStream,4);
        purchasedMask=MathRandom.readInt(saveStream,4);
        roundSlot=MathRandom.readInt(saveStream,4);
        completedEvents=MathRandom.readInt(saveStream,4);
        // Byte arrays are read at their current lengths, which must match the lengths saveGame
        // wrote.
        saveStream.read(achievements);
        saveStream.read(holeEnabled);
        saveStream.read(currentHole);
        saveStream.read(board.skills);
        saveStream.read(board.clubIndex);
        saveStream.read(board.windData);
        saveStream.read(board.weatherTimer);
        saveStream.read(board.lieType);
        saveStream.read(board.accuracy);
        for (m=0;m<strokes.length;m++)
        {
          strokes[m]=(short)MathRandom.readInt(saveStream,2);
        }
        for (m=0;m<bestStrokes.length;m++)
        {
          bestStrokes[m]=(short)MathRandom.readInt(saveStream,2);
        }
        for (m=0;m<board.aimAngle.length;m++)
        {
          board.aimAngle[m]=(short)MathRandom.readInt(saveStream,2);
        }
        for (m=0;m<6;m++)
        {
          roundAttempts[m]=(short)MathRandom.readInt(saveStream,2);
          roundWins[m]=(short)MathRandom.readInt(saveStream,2);
        }
        for (m=0;m<board.ballX.length;m++)
        {
          board.ballX[m]=MathRandom.readInt(saveStream,4);
          board.ballY[m]=MathRandom.readInt(saveStream,4);
          board.startX[m]=MathRandom.readInt(saveStream,4);
          board.startY[m]=MathRandom.readInt(saveStream,4);
          board.lastX[m]=MathRandom.readInt(saveStream,4);
          board.lastY[m]=MathRandom.readInt(saveStream,4);
        }
        for (m=0;m<3;m++)
        {
          holeProgress[m]=MathRandom.readInt(saveStream,4);
        }
      }
    } catch (Exception e) {}
    System.gc();
    SoundPlayer.loadSounds();
    System.gc();
    System.gc();
    System.out.println("b:"+Runtime.getRuntime().freeMemory()+"/"+Runtime.getRuntime().totalMemory());
    board.loadResources();
  }
  
  /**
   * Builds the text for id from its stored bytes, each widened back to a char. For id 159 it
   * returns versionText once finishStartup has set it.
   */
  public String getText(int id)
  {
    if ((versionText!=null)&&(id==159))
    {
      return versionText;
    }
    return new String(textBytes,textOffsets[id],textOffsets[id+1]-textOffsets[id]);
  }
  
  /**
   * Clears statistics, money, unlocks, skills, best scores, pending awards and round records, and
   * gives every player slot no current hole. holeEnabled, strokes and ball positions are left as
   * they are. flags keeps only its value-4 bit, the option toggled on screens 4, 13 and 45.
   * bestTotal starts at 999 so any completed full round can lower it.
   */
  public void resetSave()
  {
    for (int m=0;m<7;m++)
    {
      board.skills[m]=0;
    }
    for (int m=0;m<3;m++)
    {
      currentHole[m]=-1;
    }
    for (int m=0;m<18;m++)
    {
      bestStrokes[m]=-1;
    }
    for (int m=0;m<achievements.length;m++)
    {
      achievements[m]=0;
    }
    for (int m=0;m<6;m++)
    {
      roundAttempts[m]=0;
      roundWins[m]=0;
    }
    holesCompleted=0;
    birdies=0;
    eagles=0;
    albatrosses=0;
    holesInOne=0;
    longestShot=0;
    longestPutt=0;
    totalEarned=0;
    cash=0;
    purchasedMask=0;
    completedEvents=0;
    bestTotal=999;
    flags=(byte)(flags&4);
  }
  
  /**
   * Does nothing before screen 3. The old store is deleted and a new one gets a single record, so
   * finishStartup's getRecord(1) finds the latest save. Each value goes through
   * MathRandom.writeInt with the width given last, in the order finishStartup reads them back.
   * needsSave is cleared whether or not the writes succeed.
   */
  public void saveGame()
  {
    if ((board!=null)&&(currentScreen>=3))
    {
      try
      {
        // Fails when no store exists yet; the catch lets the save go on.
        RecordStore.deleteRecordStore("Tiger");
      } catch (Exception e) {}
      ByteArrayOutputStream byteStream=new ByteArrayOutputStream();
      try
      {
        MathRandom.writeInt(byteStream,1,1);
        MathRandom.writeInt(byteStream,flags,1);
        MathRandom.writeInt(byteStream,board.playerSlot,1);
        MathRandom.writeInt(byteStream,cash,4);
        MathRandom.writeInt(byteStream,totalEarned,4);
        MathRandom.writeInt(byteStream,bestTotal,2);
        MathRandom.writeInt(byteStream,holesCompleted,4);
        MathRandom.writeInt(byteStream,birdies,4);
        MathRandom.writeInt(byteStream,eagles,3);
        MathRandom.writeInt(byteStream,albatrosses,2);
        MathRandom.writeInt(byteStream,holesInOne,2);
        MathRandom.writeInt(byteStream,longestPutt,3);
        MathRandom.writeInt(byteStream,longestShot,4);
        MathRandom.writeInt(byteStream,purchasedMask,4);
        MathRandom.writeInt(byteStream,roundSlot,4);
        MathRandom.writeInt(byteStream,completedEvents,4);
        byteStream.write(achievements);
        byteStream.write(holeEnabled);
        byteStream.write(currentHole);
        byteStream.write(board.skills);
        byteStream.write(board.clubIndex);
        byteStream.write(board.windData);
        byteStream.write(board.weatherTimer);
        byteStream.write(board.lieType);
        byteStream.write(board.accuracy);
        for (int m=0;m<strokes.length;m++)
        {
          MathRandom.writeInt(byteStream,strokes[m],2);
        }
        for (int m=0;m<bestStrokes.length;m++)
        {
          MathRandom.writeInt(byteStream,bestStrokes[m],2);
        }
        for (int m=0;m<board.aimAngle.length;m++)
        {
          MathRandom.writeInt(byteStream,board.aimAngle[m],2);
        }
        for (int m=0;m<6;m++)
        {
          MathRandom.writeInt(byteStream,roundAttempts[m],2);
          MathRandom.writeInt(byteStream,roundWins[m],2);
        }
        for (int m=0;m<board.ballX.length;m++)
        {
          MathRandom.writeInt(byteStream,board.ballX[m],4);
          MathRandom.writeInt(byteStream,board.ballY[m],4);
          MathRandom.writeInt(byteStream,board.startX[m],4);
          MathRandom.writeInt(byteStream,board.startY[m],4);
          MathRandom.writeInt(byteStream,board.lastX[m],4);
          MathRandom.writeInt(byteStream,board.lastY[m],4);
        }
        for (int m=0;m<3;m++)
        {
          MathRandom.writeInt(byteStream,holeProgress[m],4);
        }
      } catch (Exception e) {}
      try
      {
        byteStream.close();
        byte[] bytes=byteStream.toByteArray();
        RecordStore store=RecordStore.openRecordStore("Tiger",true);
        store.addRecord(bytes,0,bytes.length);
        store.closeRecordStore();
      } catch (Exception e) {}
      needsSave=false;
    }
  }
  
  /**
   * Reports whether any of the twelve key flags was set and clears them all. setScreen calls it so
   * the key that opened a screen does not also act on the new one.
   */
  public boolean consumeKeyPress()
  {
    boolean result=false;
    for (int m=0;m<12;m++)
    {
      result|=keyPressed[m];
      keyPressed[m]=false;
    }
    return result;
  }
  
  /**
   * Turns a score relative to par into text: 0 uses text 77, a negative score text 78 and a
   * positive one text 79, with the magnitude put in place of %N. Example: -2 puts 2 into text 78.
   */
  public String getScoreLabel(int score)
  {
    if (score==0)
    {
      return getText(77);
    } else if (score<0)
    {
      return replacePlaceholder(getText(78),String.valueOf(-score));
    } else
    {
      return replacePlaceholder(getText(79),String.valueOf(score));
    }
  }
  
  /**
   * Sums strokes minus par in stroke row row over the holes before player's current hole, or over
   * all 18 holes when that player has none (-1). Only holes enabled in board.currentPlayer's row
   * count. Example: holes 0 and 1 enabled, pars 4 and 3, strokes 5 and 3, current hole 2 gives 1.
   */
  public int getTotalOverPar(int player,int row)
  {
    int total=0;
    byte currentHole=this.currentHole[player];
    if (currentHole==-1)
    {
      currentHole=18;
    }
    for (int n=0;n<currentHole;n++)
    {
      if (holeEnabled[(board.currentPlayer*18)+n]==1)
      {
        total+=strokes[(row*18)+n]-holePars[n];
      }
    }
    return total;
  }
  
  /**
   * Switches to screen screen. It may redirect a request for screen 9, clears all 24 pool items
   * and both item lists, saves pending data when the target is 3 or 5, drops pending keys, records
   * previousScreen, resets stateTicks, and then builds the new screen and lays it out. An
   * exception ends the build at the point where it occurs.
   */
  public void setScreen(int screen)
  {
    try
    {
      // A request for screen 9 coming from any screen not in this list first goes to screen 24 for
      // player slot 2, or to screen 23 for slot 0 at a hole with no strokes yet. A request from a
      // listed screen can instead open screen 16, or one of the screens 33, 38 and 42, each of
      // which flags bits 8, 16 and 32 limit to one showing.
      if (screen==9)
      {
        if ((currentScreen!=20)&&(currentScreen!=11)&&(currentScreen!=23)&&(currentScreen!=16)&&(currentScreen!=24)&&(currentScreen!=10)&&(currentScreen!=13)&&(currentScreen!=14)&&(currentScreen!=32)&&(currentScreen!=17)&&(currentScreen!=33)&&(currentScreen!=38)&&(currentScreen!=42)&&(currentScreen!=45))
        {
          if (board.currentPlayer==2)
          {
            screen=24;
          } else if ((strokes[(board.currentPlayer*18)+currentHole[board.currentPlayer]]==0)&&(board.currentPlayer!=1))
          {
            screen=23;
          }
        } else if (board.surface==3)
        {
          // From a listed screen, a ball on surface 3 leads to screen 16, whose soft keys put the
          // ball back before play returns to 9.
          screen=16;
        } else if (((flags&8)==0)&&((board.accuracy[board.currentPlayer]!=100)||((distance(board.cupX-board.ballX[board.currentPlayer],board.cupY-board.ballY[board.currentPlayer])<((board.rollDistance()*200))&&(board.surface!=8)))))
        {
          flags=(byte)(flags|8);
          screen=33;
        } else if (((flags&16)==0)&&(totalEarned>=40000))
        {
          flags=(byte)(flags|16);
          screen=38;
        } else if (((flags&32)==0)&&(board.surface==5))
        {
          flags=(byte)(flags|32);
          screen=42;
        }
      }
      // Resetting flags to 0 is how layoutItems later tells which slots still need their text
      // created.
      for (int m=0;m<24;m++)
      {
        items[m].flags=0;
        items[m].image=null;
        items[m].chars=null;
        items[m].offsets=null;
        items[m].lineWidths=null;
      }
      headerItems=null;
      bodyItems=null;
      borderless=true;
      // Saves while the old screen's state is still in place, before the new screen replaces it.
      if ((needsSave)&&((screen==5)||(screen==3)))
      {
        saveGame();
      }
      System.gc();
      consumeKeyPress();
      previousScreen=currentScreen;
      currentScreen=(byte)screen;
      stateTicks=0;
      // Screens 0 to 3 keep interrupted set; any higher screen clears it.
      if (screen>3)
      {
        interrupted=0;
      }
      switch (screen)
      {
        case 0:
        {
          // A single type-13 entry with text 0, the only text loaded at this point.
          bodyItems=new short[3];
          bodyItems[0]=13;
          layoutItems(-1,-1,-1);
          items[0].loading=true;
          return;
        }
        case 1:
        {
          items[0].loading=false;
          // Four shorts from block 0 with the second and fourth values patched, and an image from
          // block 0 in slot 0.
          short[] data=readShortResource(14942,8);
          data[1]=13;
          data[3]=31;
          bodyItems=data;
          items[0].setImage(loadResourceImage(0,1046));
          layoutItems(-1,-1,-1);
          return;
        }
        case 2:
        {
          bodyItems=new short[1];
          bodyItems[0]=5;
          items[0].setImage(loadResourceImage(2250,1716));
          SoundPlayer.playSound(14);
          layoutItems(-1,-1,-1);
          return;
        }
        case 3:
        {
          // The main menu calls board.releaseHole. It shows a cash footer and centres body item 2,
          // or item 3 once flags bit 2 is set.
          board.releaseHole();
          bodyItems=readShortResource(14958,24);
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=1;
          layoutItems(0,-1,(flags&2)==0?2:3);
          return;
        }
        case 4:
        {
          bodyItems=readShortResource(14982,24);
          // Slots 3 and 4 are filled before layout with the states of flags bits 1 and 4;
          // layoutItems keeps them because their flags are already non-zero.
          createTextItem(3,replacePlaceholder(getText(8),getText((flags&1)==0?9:12)),0,96);
          createTextItem(4,replacePlaceholder(getText(185),getText((flags&4)==0?87:88)),0,96);
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=7;
          // When screen 4 is rebuilt after a toggle, its scroll position is kept, since
          // layoutItems would otherwise centre item 0.
          if (previousScreen==4)
          {
            int savedOffset=scrollOffset;
            layoutItems(0,-1,0);
            scrollOffset=savedOffset;
            scrollOffsetTarget=savedOffset;
          } else
          {
            layoutItems(0,-1,0);
          }
          return;
        }
        case 5:
        {
          board.releaseHole();
          bodyItems=readShortResource(15006,18);
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=2;
          // Returning from screen 7 centres the row of the player slot just used; any other
          // arrival centres row 0.
          layoutItems(-1,-1,previousScreen==7?board.currentPlayer:0);
          return;
        }
        case 6:
        {
          // Five header tabs. The tab shown is the current one when screen 6 is rebuilt, tab 3
          // when coming back from screen 34, tab 4 from screen 18, and tab 0 otherwise.
          headerItems=readShortResource(15090,30);
          int col=0;
          if (previousScreen==6)
          {
            col=scrollPos>>8;
          } else if (previousScreen==34)
          {
            col=3;
          } else if (previousScreen==18)
          {
            col=4;
          }
          switch (col)
          {
            case 0:
            case 1:
            {
              // Tabs 0 and 1 list skills 0 to 3 and 4 to 6. Each row takes four pool slots
              // starting at 5, described in eight shorts: name, bar image, price, and a separator
              // that the last row leaves out. The selected row gets types 20, 53 and 52, which are
              // its plain types with highlight bits 16 or 48 added.
              int itemCount=(col==0)?4:3;
              int skillOffset=(col==0)?0:4;
              int purchaseCost=(col==0)?7500:5000;
              // A purchase in tick leaves bodyCount at 1000+row so that row stays selected; any
              // smaller value selects row 0.
              int selected=bodyCount<1000?0:(bodyCount-1000);
              short[] data=new short[(itemCount*8)-1];
              for (int n=0;n<itemCount;n++)
              {
                data[n*8]=(short)((n==selected)?20:4);
                data[(n*8)+2]=(short)(106+n+skillOffset);
                data[(n*8)+3]=(short)((n==selected)?53:5);
                items[(n*4)+6].setImage(createBlankImage(91,8));
                Graphics g=items[(n*4)+6].getImageGraphics();
                g.setColor(11189179);
                g.drawRect(0,0,90,7);
                g.setColor(2250137);
                g.fillRect(1,1,89,6);
                g.setColor(14500932);
                // Ten 8 px cells placed 9 px apart. Cells 0 up to the skill level are filled, so
                // level 0 shows one cell and level 9 shows all ten.
                for (int m=0;m<10;m++)
                {
                  if (m<=board.skills[n+skillOffset])
                  {
                    g.fillRect(1+(9*m),1,8,6);
                  }
                }
                data[(n*8)+4]=(short)((n==selected)?52:4);
                // Below level 9 the price is purchaseCost*(level+1), e.g. 7500*3 = 22500 for level
                // 2 on tab 0; at level 9, text 114 replaces the price.
                if (board.skills[n+skillOffset]<9)
                {
                  createTextItem((n*4)+7,replacePlaceholder(getText(113),MathRandom.formatMoney(purchaseCost*(board.skills[n+skillOffset]+1),false)),0,120);
                } else
                {
                  data[(n*8)+6]=114;
                }
                if (n!=itemCount-1)
                {
                  data[(n*8)+7]=9;
                }
              }
              bodyItems=data;
              layoutItems(0,-1,-1);
              break;
            }
            case 2:
            {
              // Eleven entries in 33 shorts: type-4 texts in slots 5, 6, 8, 10, 11 and 13 to 17,
              // and separators (type 9) in slots 7, 9 and 12. Every text is filled just below, so
              // the text id 0 in these entries is never used.
              short[] data=new short[33];
              for (int m=0;m<2;m++)
              {
                data[m*3]=4;
              }
              data[6]=9;
              data[7]=4;
              data[10]=9;
              for (int m=0;m<2;m++)
              {
                data[(m*3)+11]=4;
              }
              data[17]=9;
              for (int m=0;m<5;m++)
              {
                data[(m*3)+18]=4;
              }
              createTextItem(5,replacePlaceholder(getText(97),MathRandom.formatMoney(cash,false)),0,120);
              createTextItem(6,replacePlaceholder(getText(96),MathRandom.formatMoney(totalEarned,false)),0,120);
              createTextItem(8,replacePlaceholder(getText(98),String.valueOf(bestTotal)),0,120);
              createTextItem(10,replacePlaceholder(getText(99),formatDistance(longestShot,0,false)),0,120);
              createTextItem(11,replacePlaceholder(getText(100),formatDistance(longestPutt,0,true)),0,120);
              createTextItem(13,replacePlaceholder(getText(101),String.valueOf(holesCompleted)),0,120);
              createTextItem(14,replacePlaceholder(getText(102),String.valueOf(birdies)),0,120);
              createTextItem(15,replacePlaceholder(getText(103),String.valueOf(eagles)),0,120);
              createTextItem(16,replacePlaceholder(getText(104),String.valueOf(albatrosses)),0,120);
              createTextItem(17,replacePlaceholder(getText(105),String.valueOf(holesInOne)),0,120);
              bodyItems=data;
              layoutItems(-1,-1,-1);
              break;
            }
            case 3:
            {
              // Counts the set bits among unlock bits 0 to 14.
              int owned=0;
              for (int n=0;n<15;n++)
              {
                if ((purchasedMask&(1<<n))!=0)
                {
                  owned++;
                }
              }
              // The last entry shows text 265 while totalEarned is under 250000 and fewer than
              // five items are owned, and text 266 otherwise; the total-earned footer appears only
              // in the first case.
              short[] data={4,0,-1,9,4,0,(short)((totalEarned<250000)&&(owned<5)?265:266)};
              createTextItem(5,replacePlaceholder(getText(116),String.valueOf(owned)),0,120);
              bodyItems=data;
              layoutItems((totalEarned<250000)&&(owned<5)?2:-1,-1,-1);
              break;
            }
            case 4:
            {
              bodyItems=new short[] {4,0,94};
              layoutItems(-1,-1,-1);
              break;
            }
          }
          // layoutItems reset the carousel, so it is put back on the chosen tab here.
          scrollPos=col<<8;
          scrollTarget=col<<8;
          return;
        }
        case 7:
        {
          bodyItems=readShortResource(15024,24);
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=(short)(3+board.currentPlayer);
          layoutItems(-1,-1,0);
          return;
        }
        case 8:
        case 20:
        {
          // Slot 0 gets its type directly and layoutItems is not run, so bodyItems stays null and
          // paint draws only the progress bar around this item.
          createTextItemById(0,screen==8?0:85,0,96);
          items[0].flags=7;
          board.updateInput();
          return;
        }
        // Sets up the swing gauge: derives board.accuracyWindow from the club, skills, tee
        // position and hitChance, sets maxPower from the lie, and draws the gauge into a 78x60
        // image in slot 0 that tick extends as the swing runs.
        case 10:
        {
          byte clubIndex=board.clubIndex[board.currentPlayer];
          // Base window by club: clubs 0 to 4 give 22 to 30, clubs 5 to 13 give 32 to 48, club 14
          // gives 50, club 15 gives 55, and any other value gives 30.
          if (clubIndex<=4)
          {
            board.accuracyWindow=20+((clubIndex+1)<<1);
          } else if (clubIndex<=13)
          {
            board.accuracyWindow=30+((clubIndex-4)<<1);
          } else if (clubIndex==14)
          {
            board.accuracyWindow=50;
          } else if (clubIndex==15)
          {
            board.accuracyWindow=55;
          } else
          {
            board.accuracyWindow=30;
          }
          // Moves the window toward 60 by the factor (256 - 10*skills[1] + 2*skills[0] -
          // 3*skills[4 or 5])/256. Example: club 0 with all skills 0 stays at 22, while
          // skills[1]=5 makes the factor 206 and the window 60-(38*206/256) = 60-30 = 30.
          board.accuracyWindow=60-((60-board.accuracyWindow)*(256-(board.skills[1]*10)+(board.skills[0]*2)-(board.skills[clubIndex<=4?4:5]*3))/256);
          // With the ball at (teeX, teeY), the window moves about 10% closer to 60 (230/256).
          if ((board.ballX[board.currentPlayer]==board.teeX)&&(board.ballY[board.currentPlayer]==board.teeY))
          {
            board.accuracyWindow=60-(((60-board.accuracyWindow)*230)>>8);
          }
          // Halves the window and scales it by (100+hitChance())/100. Example: 26 with a hitChance
          // of 0 gives 13.
          board.accuracyWindow=(board.accuracyWindow>>1)*(100+board.hitChance())/100;
          subState=0;
          board.strength=0;
          board.prevStrength=0;
          // maxPower is 180, or 140 for lieType 1 and 120 for lieType 2 with any club except 16.
          board.maxPower=180;
          if (board.clubIndex[board.currentPlayer]!=16)
          {
            if (board.lieType[board.currentPlayer]==1)
            {
              board.maxPower=140;
            } else if (board.lieType[board.currentPlayer]==2)
            {
              board.maxPower=120;
            }
          }
          // The gauge image starts with part of board.perspectiveImage, a 2x2 dot and the club
          // icon.
          items[0].setImage(createBlankImage(78,60));
          Graphics g=items[0].getImageGraphics();
          g.drawImage(board.perspectiveImage,-22,-21,Graphics.LEFT|Graphics.TOP);
          g.setColor(16777215);
          g.fillRect(56,57,2,2);
          board.drawClubIcon(g,57,60);
          g.setClip(0,0,78,60);
          boolean putting=(board.clubIndex[board.currentPlayer]==16);
          // Colour and value pairs drawn in pass 2: both edges of the accuracy window on each side
          // of zero, the maxPower mark, and a final pair of zeros. Putts start at pair 4 and skip
          // the window edges.
          int[] powerLines={ 11193565,-board.accuracyWindow-1,11193565,-board.accuracyWindow,11193565,board.accuracyWindow,11193565,board.accuracyWindow+1,3346722,board.maxPower,0,0 };
          // Pass 0 draws the outline, pass 1 the gauge fill, pass 2 the marker lines
          for (int n=0;n<3;n++)
          {
            int startIndex;
            int endIndex;
            if (n==2)
            {
              startIndex=(putting)?4:0;
              endIndex=powerLines.length>>1;
            } else
            {
              // Passes 0 and 1 cover gauge values from -accuracyWindow (or from 0 when putting) up
              // to maxPower+23.
              startIndex=(putting)?0:(-board.accuracyWindow);
              endIndex=board.maxPower+24;
            }
            for (int m=startIndex;m<endIndex;m++)
            {
              int value;
              if (n==2)
              {
                value=powerLines[(m<<1)+1];
                g.setColor(powerLines[m<<1]);
              } else
              {
                value=m;
                if (n==0)
                {
                  if (value<0)
                  {
                    g.setColor(6715272);
                  } else
                  {
                    // The colour follows the value's share of the gauge scaled to 0 to 255, and a
                    // second term is added above 180.
                    int scaled=(value*255)/(board.maxPower+24);
                    int darken=(scaled>>3);
                    g.setColor(6715272-(darken*65792)+((scaled>180?((scaled-180)>>2):0)*130298));
                  }
                } else
                {
                  if (value<0)
                  {
                    g.setColor(13430527);
                  } else
                  {
                    int scaled=(value*255)/(board.maxPower+24);
                    int darken=(scaled>>2);
                    g.setColor(13430527-(darken*65792)+((scaled>180?((scaled-180)>>1):0)*130298));
                  }
                }
              }
              int x1;
              int y1;
              int x2;
              int y2;
              if (putting)
              {
                // Putting draws a vertical bar: value v sits 180*v/1024 px above y 58, and its
                // half-width shrinks with tilt. Example: v=100 gives tilt 59, half-width 4 and y
                // 41.
                int tilt=(value>0)?90-((value*5)>>4):90;
                x1=25-((76*tilt)>>10);
                y1=58-((180*value)>>10);
                x2=25+((76*tilt)>>10);
                y2=58-((180*value)>>10);
              } else
              {
                // Other clubs draw an arc around (38,30) using MathRandom.sin and cos of value-25;
                // the inner end of each segment moves outward as tilt falls.
                int sine=MathRandom.sin(value-25);
                int cosine=MathRandom.cos(value-25);
                int tilt=(value>0)?90-((value*5)>>4):90;
                x1=38-((sine*38)>>10);
                y1=30+((cosine*28)>>10);
                x2=38-((sine*(256-tilt)*38)>>18);
                y2=30+((cosine*(256-tilt)*28)>>18);
              }
              if (n==0)
              {
                if (putting)
                {
                  g.drawLine(x1-1,y1-1,x2+2,y2-1);
                  g.drawLine(x1-1,y1+1,x2+2,y2+1);
                  g.drawLine(x1-1,y1+1,x1-1,y2+1);
                  g.drawLine(x2+2,y1+1,x2+2,y2+1);
                } else
                {
                  g.drawLine(x1,y1-1,x1+1,y1-1);
                  g.drawLine(x1,y1+1,x1+1,y1+1);
                  g.drawLine(x2,y2-1,x2+1,y2-1);
                  g.drawLine(x2,y2+1,x2+1,y2+1);
                }
              } else
              {
                g.drawLine(x1,y1,x2,y2);
                g.drawLine(x1+1,y1,x2+1,y2);
              }
            }
          }
          return;
        }
        // From screen 10 the shot begins. From any other screen, such as a resume after screen 45,
        // stateTicks 20 is already past the end of every swing animation (at most 12 frames), so
        // the ball goes on without replaying the swing or its sound.
        case 11:
        {
          if (previousScreen==10)
          {
            board.beginShot();
          } else
          {
            stateTicks=20;
          }
          return;
        }
        case 13:
        case 45:
        {
          // Reads 21 shorts, or 18 for screen 45, which drops the last entry and changes entry 16
          // to type 11. For slot 1 during an event, text 264 replaces the first entry's text.
          bodyItems=readShortResource(15048,42-((screen==45)?6:0));
          if (screen==45)
          {
            bodyItems[16]=11;
          }
          if ((board.currentPlayer==1)&&((roundSlot%4)!=0))
          {
            bodyItems[2]=264;
          }
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=182;
          createTextItem(3,replacePlaceholder(getText(185),getText((flags&4)==0?87:88)),0,96);
          if (previousScreen==screen)
          {
            int savedOffset=scrollOffset;
            layoutItems(1,-1,5);
            scrollOffset=savedOffset;
            scrollOffsetTarget=savedOffset;
          } else
          {
            layoutItems(1,-1,5);
          }
          return;
        }
        case 19:
        case 26:
        case 31:
        case 14:
        {
          // currentScreen already holds the new screen here. Screens 14 and 26 show only the score
          // table (type 6), 19 and 31 add a text entry (text 183 on 31), and only 14 gets a
          // footer.
          if ((currentScreen==14)||(currentScreen==26))
          {
            bodyItems=new short[1];
            bodyItems[0]=6;
          } else
          {
            short[] data={6,4,0,0};
            if (currentScreen==31)
            {
              data[3]=183;
            }
            bodyItems=data;
          }
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=81;
          layoutItems(currentScreen==14?1:-1,-1,-1);
          return;
        }
        case 15:
        {
          // Shows pending awards one per visit: the first set award is cleared, paid and shown,
          // and the method returns; selectedIndex 0 tells tick to call setScreen(15) again on
          // select. Once none remain, selectedIndex becomes 1 and the shot's result is shown
          // instead.
          byte[] bonuses=readResource(14869,17);
          selectedIndex=0;
          for (int m=0;m<32;m++)
          {
            if (achievements[m]==1)
            {
              achievements[m]=0;
              int bonus;
              int pictureType;
              if (m<17)
              {
                // The prize for awards 0 to 16 can be negative because the table holds signed
                // bytes; a negative prize is capped so cash does not drop below 0. Example: a
                // table value of -4 with cash 600 pays -600.
                bonus=bonuses[m]*250;
                if (bonus+cash<0)
                {
                  bonus=-cash;
                }
                pictureType=1;
              } else
              {
                // Awards 17 to 31 pay (m-16)*2500, e.g. 2500 for award 17 and 37500 for award 31,
                // and set unlock bit m-17.
                bonus=(m-16)*2500;
                purchasedMask|=1<<(m-17);
                pictureType=2;
                needsSave=true;
              }
              cash+=bonus;
              totalEarned+=bonus;
              // A zero prize is used up without any display, and the loop moves on to the next
              // award.
              if (bonus!=0)
              {
                short[] data;
                if (m<17)
                {
                  data=new short[6];
                  data[0]=4;
                  data[2]=(short)(54+m);
                  data[3]=4;
                  data[5]=-1;
                } else
                {
                  data=new short[7];
                  data[0]=4;
                  data[2]=(short)(101+m);
                  data[3]=5;
                  data[4]=4;
                  data[6]=-1;
                  items[1].setImage(bonusImage);
                }
                bodyItems=data;
                createTextItem(pictureType,MathRandom.formatMoney(bonus,true),(bonus>12500)?1:0,96);
                SoundPlayer.playSound((bonus<=0)?1:0);
                borderless=false;
                layoutItems(-1,-1,-1);
                return;
              }
            }
          }
          selectedIndex=1;
          // The ball resting at (cupX, cupY) is what this code treats as holed.
          if ((board.ballX[board.currentPlayer]==board.cupX)&&(board.ballY[board.currentPlayer]==board.cupY))
          {
            byte currentHole=this.currentHole[board.currentPlayer];
            // Slot 2 with playerSlot 1 scores in row 3.
            int holeSlot=(board.currentPlayer==2)&&(board.playerSlot==1)?3:board.currentPlayer;
            int endingStrokes=strokes[(holeSlot*18)+currentHole];
            int relativeScore=endingStrokes-holePars[currentHole];
            // A full round for slot 1 (roundSlot%4 of 0) adds the opponent's result below the
            // player's.
            if ((board.currentPlayer==1)&&((roundSlot%4)==0))
            {
              bodyItems=new short[]{4,0,76,4,0,-1,9,4,0,-1,4,0,-1};
            } else
            {
              bodyItems=new short[6];
              bodyItems[0]=4;
              bodyItems[2]=76;
              bodyItems[3]=4;
              bodyItems[5]=-1;
            }
            // A one-stroke hole shows text 86 in place of the relative score, except during slot 1
            // events.
            if ((endingStrokes==1)&&((board.currentPlayer!=1)||((roundSlot%4)==0)))
            {
              bodyItems[5]=86;
            } else
            {
              createTextItem(1,getScoreLabel(relativeScore),0,96);
            }
            if ((board.currentPlayer==1)&&((roundSlot%4)==0))
            {
              // Simulated opponent score in 1/256 strokes. Example: par 4, second par value 9, wind
              // value 9, clear weather and all table bytes 0 give (1024+5)*3/4 = 771. The ceiling
              // is 771*2+512 = 2054. A sample of 128 gives 771+641 = 1412, which is 5 strokes. The
              // result is never below 1.
              int round=roundSlot/4;
              // Simulated opponent score for this hole
              int opponentStrokes=(((holePars[currentHole]<<8)+((19-(holePars[currentHole+18]<<1))*5)+((board.windData[2]-9)<<2)+(board.weatherTimer[1]>0?8:0))*3)>>2;
              opponentStrokes*=256*2-(opponentStrength[(round<<2)+1]<<3)-(opponentStrength[(round<<2)+0]*6)-(opponentStrength[(round<<2)+3]<<2)-(opponentStrength[(round<<2)+2]<<1);
              opponentStrokes>>=9;
              int high=opponentStrokes<<1;
              high+=256<<1;
              int sample=MathRandom.nextInt(256)-((opponentStrength[(round<<2)+3]-5)*4);
              if (sample<0)
              {
                sample=0;
              } else if (sample>256)
              {
                sample=256;
              }
              opponentStrokes=opponentStrokes+((sample*(high-opponentStrokes))>>8);
              opponentStrokes=opponentStrokes>>8;
              strokes[72+currentHole]=(short)(opponentStrokes<1?1:opponentStrokes);
              bodyItems[9]=(short)(217+round);
              if (opponentStrokes==1)
              {
                bodyItems[12]=86;
              } else
              {
                createTextItem(4,getScoreLabel(opponentStrokes-holePars[currentHole]),0,96);
              }
              // After hole 17, the totals of rows 1 and 4 decide the round. A first win in round 5
              // with unlock bit 14 clear goes through award 31 instead of the cash prize and the
              // win count. Otherwise the first win of a round pays 40000*(round+1), e.g. 120000
              // for round 2.
              if (currentHole==17)
              {
                int playerTotal=0;
                int opponentTotal=0;
                for (int m=0;m<18;m++)
                {
                  playerTotal+=strokes[18+m];
                  opponentTotal+=strokes[72+m];
                }
                if (playerTotal<opponentTotal)
                {
                  if ((round==5)&&(roundWins[5]==0)&&((purchasedMask&(1<<14))==0))
                  {
                    achievements[31]=1;
                    setScreen(15);
                    return;
                  } else if (++roundWins[round]==1)
                  {
                    int prize=40000*(round+1);
                    cash+=prize;
                    totalEarned+=prize;
                    SoundPlayer.playSound(13);
                  }
                }
              }
            }
          } else if (board.surface==-2)
          {
            // A ball ending on surface -2 shows only text 74.
            short[] data={4,0,74};
            bodyItems=data;
          } else if ((board.surface==3)&&((board.currentPlayer!=1)||(roundSlot!=1)))
          {
            // Surface 3 goes to screen 16, except for slot 1 with roundSlot 1 (round 0, first
            // event).
            setScreen(16);
            return;
          } else
          {
            bodyItems=new short[6];
            bodyItems[0]=4;
            bodyItems[2]=-1;
            bodyItems[3]=4;
            bodyItems[5]=-1;
            // Otherwise it shows the shot's distance from startX/startY and text 169+surface.
            createTextItem(0,replacePlaceholder(getText(39),formatDistance(board.ballX[board.currentPlayer]-board.startX[board.currentPlayer],board.ballY[board.currentPlayer]-board.startY[board.currentPlayer],board.prevSurface==8)),0,96);
            createTextItem(1,replacePlaceholder(getText(168),getText(169+board.surface)),0,96);
          }
          borderless=false;
          layoutItems(-1,-1,-1);
          return;
        }
        case 16:
        {
          // Screen 16 offers the two replay choices that tick's soft keys carry out.
          bodyItems=new short[6];
          bodyItems[0]=4;
          bodyItems[2]=75;
          bodyItems[3]=4;
          bodyItems[5]=155;
          borderless=false;
          layoutItems(-1,-1,-1);
          return;
        }
        case 17:
        case 22:
        {
          // Confirmation screens; the right soft key in tick clears the current slot's hole and
          // returns to screen 3.
          bodyItems=new short[3];
          bodyItems[0]=4;
          bodyItems[2]=-1;
          createTextItemById(1,82,0,96);
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=19;
          layoutItems(-1,-1,-1);
          return;
        }
        case 18:
        {
          bodyItems=new short[3];
          bodyItems[0]=4;
          bodyItems[2]=-1;
          // Confirmation for resetSave, which the right soft key in tick performs.
          createTextItem(1,getText(95)+" - "+getText(82),0,96);
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=92;
          layoutItems(-1,-1,-1);
          return;
        }
        case 21:
        {
          // Counts the enabled holes and those before the current hole, which fill texts 21 and 22
          // in slots 2 and 3.
          int totalHoles=0;
          int totalCurrent=0;
          for (int m=0;m<18;m++)
          {
            if (holeEnabled[(board.currentPlayer*18)+m]==1)
            {
              totalHoles++;
              if (currentHole[board.currentPlayer]>m)
              {
                totalCurrent++;
              }
            }
          }
          short[] data=new short[12];
          for (int m=0;m<4;m++)
          {
            data[m*3]=4;
            data[(m*3)+2]=(short)(20+m);
          }
          bodyItems=data;
          createTextItem(2,replacePlaceholder(getText(21),String.valueOf(totalHoles)),0,120);
          createTextItem(3,replacePlaceholder(getText(22),String.valueOf(totalCurrent)),0,120);
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=(short)(3+board.currentPlayer);
          layoutItems(1,-1,-1);
          return;
        }
        case 23:
        case 33:
        case 38:
        case 42:
        {
          // Portrait screens: screens 33, 38 and 42 use round 5's image, and screen 23 uses the
          // event round's image for slot 1 and no image for the other slots. Portraits come from
          // six (address, size) pairs at 14509.
          int round=-1;
          if ((currentScreen==23)&&(board.currentPlayer==1))
          {
            round=roundSlot/4;
          } else if (currentScreen!=23)
          {
            round=5;
          }
          if (round!=-1)
          {
            bodyItems=readShortResource(14942,8);
            int[] portraits=readIntResource(14509,48);
            items[0].setImage(loadResourceImage(portraits[round<<1],portraits[(round<<1)+1]));
          } else
          {
            short[] data=new short[3];
            data[0]=4;
            data[2]=-1;
            bodyItems=data;
          }
          switch (screen)
          {
            case 23:
            {
              if (board.currentPlayer!=1)
              {
                try
                {
                  int player=board.currentPlayer;
                  // For slots 0 and 2, screen 23 shows text 184 with text 271+currentHole in place
                  // of %N.
                  int currentHole=this.currentHole[player];
                  String holeText=replacePlaceholder(getText(184),getText(271+currentHole));
                  createTextItem(0,holeText,0,96);
                } catch (Exception e)
                {
                  System.out.println(e.toString());
                  System.out.println("ch: "+currentHole[board.currentPlayer]);
                }
              } else if ((roundSlot%4)==0)
              {
                createTextItem(1,replacePlaceholder(getText(237),getText(217+round)),0,96);
              } else
              {
                // Event introductions use getQuotedText(round*3+event).
                createTextItem(1,getQuotedText((round*3)+((roundSlot%4)-1)),0,96);
              }
              break;
            }
            case 33:
            {
              createTextItem(1,"\""+getText(189)+"\"",0,96);
              break;
            }
            case 38:
            {
              createTextItem(1,"\""+getText(190)+"\"",0,96);
              break;
            }
            case 42:
            {
              createTextItem(1,"\""+getText(191)+"\"",0,96);
              break;
            }
          }
          borderless=false;
          layoutItems(-1,-1,-1);
          return;
        }
        case 24:
        {
          // updateSurface runs for slot 3 and then slot 2, leaving currentPlayer at 2, and each
          // result is read from board.surface straight after.
          board.currentPlayer=3;
          board.updateSurface();
          boolean slot3Good=(board.surface==8)||(board.surface==6);
          board.currentPlayer=2;
          board.updateSurface();
          boolean slot2Good=(board.surface==8)||(board.surface==6);
          // Swaps the two balls and all their state when slot 2's ball is nearer (cupX, cupY),
          // unless only slot 3 lies on surface 6 or 8. playerSlot flips so it keeps following the
          // same golfer.
          if ((distance(board.ballX[2]-board.cupX,board.ballY[2]-board.cupY)<distance(board.ballX[3]-board.cupX,board.ballY[3]-board.cupY))&&((slot2Good)||(!slot3Good)))
          {
            int swap;
            swap=board.ballX[2];
            board.ballX[2]=board.ballX[3];
            board.ballX[3]=swap;
            swap=board.ballY[2];
            board.ballY[2]=board.ballY[3];
            board.ballY[3]=swap;
            swap=board.startX[2];
            board.startX[2]=board.startX[3];
            board.startX[3]=swap;
            swap=board.startY[2];
            board.startY[2]=board.startY[3];
            board.startY[3]=swap;
            swap=board.lastX[2];
            board.lastX[2]=board.lastX[3];
            board.lastX[3]=swap;
            swap=board.lastY[2];
            board.lastY[2]=board.lastY[3];
            board.lastY[3]=swap;
            byte swapAccuracy;
            swapAccuracy=board.accuracy[2];
            board.accuracy[2]=board.accuracy[3];
            board.accuracy[3]=swapAccuracy;
            board.playerSlot=(byte)(1-board.playerSlot);
            board.autoAimClub();
          }
          short[] data=new short[3];
          data[0]=4;
          data[2]=-1;
          bodyItems=data;
          createTextItem(0,replacePlaceholder(getText(150),"P"+(board.playerSlot+1)),0,96);
          borderless=false;
          layoutItems(-1,-1,-1);
          return;
        }
        case 27:
        {
          // Slot 2 compares rows 3 and 2 over par. A difference of 0 shows text 151, a margin of
          // one shows text 152, and anything larger shows text 153 with the margin, preceded by P1
          // when row 3 is higher and P2 when it is lower.
          if (board.currentPlayer==2)
          {
            headerItems=new short[3];
            headerItems[0]=1;
            headerItems[2]=5;
            bodyItems=new short[3];
            bodyItems[0]=4;
            bodyItems[2]=-1;
            int diff=getTotalOverPar(2,3)-getTotalOverPar(2,2);
            if (diff==0)
            {
              createTextItemById(1,151,1,120);
            } else if ((diff==-1)||(diff==1))
            {
              createTextItem(1,"P"+((diff>0)?1:2)+" "+getText(152),1,120);
            } else
            {
              createTextItem(1,"P"+((diff>0)?1:2)+" "+replacePlaceholder(getText(153),String.valueOf((diff>0)?diff:-diff)),1,120);
            }
            layoutItems(1,-1,-1);
            return;
          } else if (board.currentPlayer==1)
          {
            // Slot 1 shows either the round result (roundSlot%4 of 0) or an event result.
            int round=roundSlot/4;
            int currentGolfer=(roundSlot%4)-1;
            if (currentGolfer==-1)
            {
              int fwyScore=0;
              int rgh1Score=0;
              for (int m=0;m<18;m++)
              {
                fwyScore+=strokes[18+m];
                rgh1Score+=strokes[72+m];
              }
              headerItems=new short[3];
              headerItems[0]=1;
              headerItems[2]=4;
              // Compares the player's row 1 total with the opponent's row 4 total. A roundWins
              // count of exactly 1 means this round was just won for the first time, so the prize
              // line is added.
              if (fwyScore<rgh1Score)
              {
                if (roundWins[round]==1)
                {
                  bodyItems=new short[]{4,0,-1,4,0,-1};
                  createTextItem(2,replacePlaceholder(getText(261),MathRandom.formatMoney(40000*(round+1),false)),0,120);
                } else
                {
                  bodyItems=new short[]{4,0,-1};
                }
                createTextItem(1,replacePlaceholder(getText(260),getText(217+round)),0,120);
              } else
              {
                if (roundWins[round]!=0)
                {
                  bodyItems=new short[]{4,0,-1};
                } else
                {
                  bodyItems=new short[]{4,0,-1,4,0,259};
                }
                createTextItem(1,replacePlaceholder(getText(258),getText(217+round)),0,120);
              }
            } else
            {
              headerItems=new short[3];
              headerItems[0]=1;
              headerItems[2]=4;
              // On screen 15, selectedIndex is left at 2 for an event's first success (which adds
              // the prize line), at 1 for a repeat success (text 262), and at -1 for a failure
              // (text 263).
              if (selectedIndex==2)
              {
                bodyItems=new short[]{4,0,262,4,0,-1};
                // Event prize 100*(round+5)*(event+round+6); example round 1, event 2 gives
                // 100*6*9 = 5400.
                createTextItem(2,replacePlaceholder(getText(238),MathRandom.formatMoney(100*(round+5)*(currentGolfer+round+6),false)),0,120);
              } else
              {
                bodyItems=new short[]{4,0,(short)(selectedIndex==1?262:263)};
              }
            }
            layoutItems(1,-1,-1);
            return;
          }
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=3;
          bodyItems=new short[3];
          bodyItems[0]=4;
          bodyItems[2]=-1;
          createTextItem(1,"\""+getScoreLabel(getTotalOverPar(0,0))+"\"",1,120);
          layoutItems(1,-1,-1);
          return;
        }
        case 28:
        {
          // Seven entries with texts 159 to 165; slot 0 is prefilled from the wrap cache with text
          // 159.
          bodyItems=new short[21];
          for (int m=0;m<7;m++)
          {
            bodyItems[m*3]=4;
            bodyItems[(m*3)+2]=(short)(159+m);
          }
          createTextItemById(0,159,0,120);
          layoutItems(-1,-1,-1);
          return;
        }
        case 29:
        {
          bodyItems=new short[3];
          bodyItems[0]=4;
          bodyItems[2]=270;
          layoutItems(-1,-1,-1);
          return;
        }
        case 30:
        {
          // 38 shorts with images in slots 1, 11 and 15.
          bodyItems=readShortResource(15144,76);
          items[1].setImage(loadResourceImage(1046,355));
          items[11].setImage(loadResourceImage(1401,849));
          items[15].setImage(loadResourceImage(0,1046));
          layoutItems(-1,-1,-1);
          return;
        }
        case 32:
        {
          bodyItems=new short[4];
          bodyItems[0]=4;
          // Text 71+lieType followed by a type-8 entry; screen 32's keys in tick cycle lieType and
          // rebuild.
          bodyItems[2]=(short)(71+board.lieType[board.currentPlayer]);
          bodyItems[3]=8;
          borderless=false;
          layoutItems(-1,-1,-1);
          return;
        }
        case 34:
        {
          // selectedIndex is kept only when coming back from screen 34 or 35, and it picks text
          // 118+selectedIndex.
          selectedIndex=((previousScreen==34)||(previousScreen==35))?selectedIndex:0;
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=93;
          bodyItems=new short[5];
          bodyItems[0]=4;
          bodyItems[2]=(short)(118+selectedIndex);
          bodyItems[3]=9;
          bodyItems[4]=10;
          layoutItems(-1,-1,-1);
          return;
        }
        case 35:
        {
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=117;
          // Item details: text 133+selectedIndex, with a distance filled in for items 2, 3 and 5,
          // then text 239 when the item's unlock bit is set or a price of (selectedIndex+1)*2500
          // otherwise.
          short[] data={4,0,(short)(118+selectedIndex),9,4,0,(short)(133+selectedIndex),9,4,0,-1};
          if (selectedIndex==2)
          {
            createTextItem(3,replacePlaceholder(getText(data[6]),formatDistance(1536,0,true)),0,120);
          } else if (selectedIndex==3)
          {
            createTextItem(3,replacePlaceholder(getText(data[6]),formatDistance(30720,0,false)),0,120);
          } else if (selectedIndex==5)
          {
            createTextItem(3,replacePlaceholder(getText(data[6]),formatDistance(3072,0,false)),0,120);
          }
          if ((purchasedMask&(1<<selectedIndex))!=0)
          {
            data[10]=239;
          } else
          {
            createTextItem(5,replacePlaceholder(getText(238),MathRandom.formatMoney((selectedIndex+1)*2500,false)),0,120);
          }
          bodyItems=data;
          layoutItems(-1,-1,-1);
          return;
        }
        case 36:
        {
          selectedIndex=(previousScreen==36)?selectedIndex:0;
          bodyItems=new short[4];
          bodyItems[0]=4;
          bodyItems[2]=-1;
          bodyItems[3]=11;
          createTextItem(0,replacePlaceholder(getText(49),String.valueOf(selectedIndex+1))+" - "+replacePlaceholder(getText(51),String.valueOf(holePars[selectedIndex])),0,120);
          layoutItems(1,-1,-1);
          return;
        }
        case 37:
        {
          // Six header tabs, one per round. Tab r comes from scrollPos when rebuilding, from
          // selectedIndex when coming back from screen 39, and is 0 otherwise.
          headerItems=new short[18];
          for (int m=0;m<6;m++)
          {
            headerItems[m*3]=2;
            createTextItem(m,replacePlaceholder(getText(216),String.valueOf(m+1)),0,120);
          }
          int r=0;
          if (previousScreen==37)
          {
            r=scrollPos>>8;
          } else if (previousScreen==39)
          {
            r=selectedIndex;
          }
          // Round r needs a totalEarned of 40000*(r+1)^2 (e.g. 360000 for r=2) and, after round 0,
          // a win in round r-1; the right soft key in tick checks the same rule.
          int cost=(40000*(r+1))*(r+1);
          if ((totalEarned<cost)||((r!=0)&&(roundWins[r-1]==0)))
          {
            short[] data={5,9,4,0,(short)(223+r),9,4,0,-1,4,0,-1};
            createTextItem(10,replacePlaceholder(getText(233),MathRandom.formatMoney(cost,false)),0,120);
            if (r==0)
            {
              // Round 0 drops the last three shorts, the entry that would name the previous round.
              bodyItems=new short[data.length-3];
              for (int m=0;m<bodyItems.length;m++)
              {
                bodyItems[m]=data[m];
              }
            } else
            {
              createTextItem(11,replacePlaceholder(getText(234),getText(216+r)),0,120);
              bodyItems=data;
            }
          } else
          {
            short[] data={5,9,4,0,(short)(223+r),9,4,0,-1,4,0,-1,9,4,0,-1};
            createTextItem(10,replacePlaceholder(getText(230),String.valueOf(roundAttempts[r])),0,120);
            createTextItem(11,replacePlaceholder(getText(231),String.valueOf(roundWins[r])),0,120);
            int eventsCompleted=0;
            // Counts the set bits among the round's three event bits. Example: r=1 with
            // completedEvents 40 (binary 101000) gives 5, so two events.
            for (int m=(completedEvents>>(r*3))&7;m!=0;m>>=1)
            {
              eventsCompleted+=(m&1);
            }
            createTextItem(13,replacePlaceholder(getText(232),String.valueOf(eventsCompleted)),0,120);
            bodyItems=data;
          }
          int[] portraits=readIntResource(14509,48);
          items[6].setImage(loadResourceImage(portraits[r<<1],portraits[(r<<1)+1]));
          layoutItems(2,-1,-1);
          scrollPos=r<<8;
          scrollTarget=r<<8;
          return;
        }
        case 39:
        {
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=-1;
          createTextItem(0,replacePlaceholder(getText(216),String.valueOf(selectedIndex+1)),0,128);
          // Three event texts go into slots 2 to 4; handleSelection's choice 0 to 2 on this screen
          // becomes roundSlot%4 via tick.
          bodyItems=readShortResource(15120,24);
          for (int m=0;m<3;m++)
          {
            createTextItem(m+2,replacePlaceholder(getText(235),String.valueOf(m+1)),0,96);
          }
          layoutItems(1,-1,0);
          return;
        }
        case 40:
        {
          int round=roundSlot/4;
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=-1;
          createTextItem(0,replacePlaceholder(getText(216),String.valueOf(round+1)),0,128);
          // The prize line appears until the round has been won.
          if (roundWins[round]==0)
          {
            bodyItems=new short[]{4,0,-1,9,4,0,-1};
            createTextItem(3,replacePlaceholder(getText(238),MathRandom.formatMoney((round+1)*40000,false)),0,120);
          } else
          {
            bodyItems=new short[]{4,0,-1};
          }
          createTextItem(1,replacePlaceholder(getText(237),getText(217+round)),0,120);
          layoutItems(1,-1,-1);
          return;
        }
        case 41:
        {
          int round=roundSlot/4;
          int currentGolfer=(roundSlot%4)-1;
          // The event's bit in completedEvents, the same index that evaluateEvent and
          // getQuotedText use.
          int bitIndex=(round*3)+currentGolfer;
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=-1;
          createTextItem(0,replacePlaceholder(getText(216),String.valueOf(round+1)),0,128);
          if ((completedEvents&(1<<bitIndex))==0)
          {
            // An event not yet completed shows text 229 while its round is unwon, and the prize
            // otherwise.
            bodyItems=new short[]{5,4,0,-1,9,4,0,-1};
            if (roundWins[round]==0)
            {
              bodyItems[7]=229;
            } else
            {
              createTextItem(4,replacePlaceholder(getText(238),MathRandom.formatMoney(100*(round+5)*(currentGolfer+round+6),false)),0,120);
            }
          } else
          {
            bodyItems=new short[]{5,4,0,-1};
          }
          int[] portraits=readIntResource(14509,48);
          items[1].setImage(loadResourceImage(portraits[round<<1],portraits[(round<<1)+1]));
          createTextItem(2,getQuotedText(bitIndex),0,120);
          layoutItems(1,-1,-1);
          return;
        }
        case 43:
        {
          // Six tabs from texts 193, 195 and so on up to 203; the body shows text 194+2*tab. The
          // first visit sets flags bit 2 and marks the save.
          headerItems=new short[18];
          for (int m=0;m<6;m++)
          {
            headerItems[m*3]=2;
            createTextItemById(m,(193+(m*2)),0,120);
          }
          int x=0;
          if (previousScreen==43)
          {
            x=scrollPos>>8;
          }
          bodyItems=new short[3];
          bodyItems[0]=4;
          bodyItems[2]=(short)(194+(x<<1));
          layoutItems(-1,-1,-1);
          scrollPos=x<<8;
          scrollTarget=x<<8;
          if ((flags&2)==0)
          {
            flags|=2;
            needsSave=true;
          }
          return;
        }
        case 44:
        {
          // Confirmation screen; the right soft key sets stopRequested, which ends run's loop.
          bodyItems=new short[3];
          bodyItems[0]=13;
          bodyItems[2]=82;
          headerItems=new short[3];
          headerItems[0]=1;
          headerItems[2]=33;
          layoutItems(-1,-1,-1);
          return;
        }
      }
    } catch (Exception e) {}
  }
  
  /**
   * Returns 5/2 of MathRandom.sqrt of the squared length. Components inside ±2047 are squared
   * directly. Larger ones are first shifted right by 3 to keep the sum within int range, and the
   * result is then shifted left by 2 instead of right by 1. When sqrt returns the integer root,
   * (300,400) gives 5*500>>1 = 1250 and (3000,4000) gives 5*625<<2 = 12500.
   */
  public static int distance(int dx,int dy)
  {
    if ((dx<2048)&&(dx>-2048)&&(dy<2048)&&(dy>-2048))
    {
      return (5*MathRandom.sqrt(dx*dx+dy*dy))>>1;
    } else
    {
      return (5*MathRandom.sqrt((dx>>3)*(dx>>3)+(dy>>3)*(dy>>3)))<<2;
    }
  }
  
  /**
   * Formats distance(dx,dy) in one of two sets of texts, chosen by flags bit 1.
   */
  public String formatDistance(int dx,int dy,boolean useSmall)
  {
    int distance=distance(dx,dy);
    String distanceStr;
    if ((flags&1)!=0)
    {
      // Scales by 2925/8192 and shows values under 100 as 0.xx in text 45, 100 to 199 as text 46,
      // and larger values as distance/100 in text 45. Example: 2560 becomes 914, which puts 9 in
      // the text.
      distance=(distance*2925)>>13;
      if (distance<100)
      {
        distanceStr=replacePlaceholder(getText(45),"0."+(distance/10)+(distance%10));
      } else if (distance<200)
      {
        distanceStr=getText(46);
      } else
      {
        distanceStr=replacePlaceholder(getText(45),String.valueOf(distance/100));
      }
    } else if ((distance<1024)||(useSmall))
    {
      // Under 14 uses text 44, under 256 puts distance/7 in text 43, and otherwise distance*3/256
      // goes into text 42. Without useSmall, distances from 1024 use distance/256 in text 41, e.g.
      // 2560 gives 10.
      if (distance<14)
      {
        distanceStr=getText(44);
      } else if (distance<256)
      {
        distanceStr=replacePlaceholder(getText(43),String.valueOf(distance/7));
      } else
      {
        distanceStr=replacePlaceholder(getText(42),String.valueOf((distance*3)>>8));
      }
    } else
    {
      distanceStr=replacePlaceholder(getText(41),String.valueOf(distance>>8));
    }
    return distanceStr;
  }
  
  /**
   * Draws one frame within 128x127. It returns at once while paused; otherwise it waits for tick
   * to finish, except on screens 8 and 20 where repaintAndWait has released it. It then draws the
   * progress bar or board.paintScene, the header, the body items and the footer.
   */
  public void paint(Graphics g)
  {
    try  {
    if (paused)
    {
      return;
    }
    synchronized (this)
    {
      while (((updating)&&(currentScreen!=8)&&(currentScreen!=20))||(painting))
      {
        try
        {
          Thread.sleep(5);
        } catch (Exception e) {}
      }
      painting=true;
    }
    g.setClip(0,0,128,127);
    switch (currentScreen)
    {
      case 8:
      case 20:
      {
        int w=items[0].getContentWidth();
        int h=items[0].getContentHeight();
        g.setColor(16777215);
        if (progress!=-1)
        {
          // The bar is w+8 px wide, with the first progress% filled in one colour and the rest in
          // white. Example: w=60 and progress 50 fill 34 px.
          g.fillRect(((128-w)>>1)-4+(((w+8)*progress)/100),125-h,(w+8)-(((w+8)*progress)/100),h);
          g.setColor(9480651);
          g.fillRect(((128-w)>>1)-4,125-h,((w+8)*progress)/100,h);
        } else
        {
          g.fillRect(((128-w)>>1)-4,125-h,w+8,h);
        }
        g.setColor(0);
        g.drawRect(((128-w)>>1)-5,124-h,w+9,h+1);
        items[0].paint(g,(128-w)>>1,125-h);
        // Marks the frame as drawn for repaintAndWait.
        progress=-1;
        break;
      }
      case 9:
      case 10:
      case 11:
      case 15:
      case 16:
      case 23:
      case 24:
      case 32:
      case 33:
      case 38:
      case 42:
      {
        board.paintScene(g);
        break;
      }
    }
    int m;
    if (bodyItems!=null)
    {
      m=0;
      int itemHeight=(fonts[0].getHeight()+1);
      int width=128;
      // Height left for the body after the header and footer rows, each itemHeight+1 px.
      int height=127-(itemHeight+1)*((headerItems!=null?1:0)+(hasFooter?1:0));
      if (headerItems!=null)
      {
        g.setColor(2241365);
        g.fillRect(0,0,128,itemHeight);
        g.setColor(11189179);
        g.drawLine(0,itemHeight,128,itemHeight);
        // Header type 1 is a single centred title.
        if (headerItems[0]==1)
        {
          items[m].paint(g,(128-items[m].getContentWidth())>>1,0);
          m++;
        } else
        {
          // Tabs sit 100 px apart, at ((n<<8)-scrollPos)*200>>9 from the centre. With scrollPos 0,
          // tab 1 is 100 px right of centre, which is off screen.
          for (int n=0;n<headerCount;n++)
          {
            // Tab n is highlighted once it is settled on; while the carousel moves, the highlight
            // stays on the tab being left.
            if ((((scrollPos&255)==0)&&(n==(scrollPos>>8)))||(((scrollPos&255)!=0)&&(((scrollTarget<scrollPos)&&(n==(((scrollPos+256)>>8)%headerCount)))||((scrollTarget>scrollPos)&&(n==(scrollPos>>8))))))
            {
              items[m].flags|=16;
            } else
            {
              items[m].flags&=~16;
            }
            // Draw each tab three times so the carousel wraps around
            items[m].paint(g,((128-items[m].getContentWidth())>>1)+((((n<<8)-scrollPos)*200)>>9),0);
            items[m].paint(g,((128-items[m].getContentWidth())>>1)+((((n+headerCount<<8)-scrollPos)*200)>>9),0);
            items[m].paint(g,((128-items[m].getContentWidth())>>1)+((((n-headerCount<<8)-scrollPos)*200)>>9),0);
            m++;
          }
          if ((scrollPos&255)==0)
          {
            // Side arrows appear only when the carousel is settled, and they shift by one pixel
            // every two ticks.
            int blink=(stateTicks>>1)&1;
            g.setColor(16777215);
            for (int n=0;n<4;n++)
            {
              g.drawLine(2+n+blink,(itemHeight>>1)-n,2+n+blink,(itemHeight>>1)+n);
              g.drawLine(125-n-blink,(itemHeight>>1)-n,125-n-blink,(itemHeight>>1)+n);
            }
          }
        }
      }
      int y=(headerItems==null)?0:(itemHeight+1);
      int x=0;
      if (!borderless)
      {
        // Framed body 104 px wide at x 12, at most 73 px high, centred between y 41 and 125.
        // Example: a height of 73 puts it at y 46.
        width=104;
        x=(128-width)>>1;
        height=bodyHeight;
        if (height>73)
        {
          height=73;
        }
        y=41+((84-height)>>1);
        g.setColor(0);
        g.drawRect(x,y,width+1,height+1);
        g.setColor(11189179);
        g.drawRect(x-1,y-1,width+1,height+1);
      }
      g.setColor(2254472);
      g.fillRect(x,y,width,height);
      if (bodyItems!=null)
      {
        // Borderless bodies shorter than the space are centred vertically; framed ones start 4 px
        // inside the box.
        int y2=borderless?(y+((bodyHeight>height)?0:((height-bodyHeight)>>1))):y+4;
        // A wrapping list (type 3) shorter than the space is clipped to its own height.
        if ((bodyItems[0]==3)&&(bodyHeight<height))
        {
          g.setClip(x,y2,width,bodyHeight);
        } else
        {
          g.setClip(x,y,width,height);
        }
        if ((bodyItems[0]!=3)&&(bodyHeight>height))
        {
          y2-=scrollOffset;
        }
        int itemTop=0;
        int n=0;
        while (n<bodyItems.length)
        {
          short type=bodyItems[n];
          // Steps n over this entry in the same way as layoutItems, so entry and pool slot m stay
          // in step.
          switch (type&15)
          {
            case 3:
            case 4:
            case 13:
            {
              n+=3;
              break;
            }
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            {
              n++;
              break;
            }
          }
          if (type==3)
          {
            // In a wrapping list, the entry under scrollOffset gets bit 16 and is drawn near
            // mid-height, and every entry is drawn three times, one bodyHeight apart, so the list
            // appears to loop.
            if ((scrollOffset>=itemTop)&&(scrollOffset<(itemTop+items[m].getContentHeight()+2)))
            {
              items[m].flags|=16;
            } else
            {
              items[m].flags&=~16;
            }
            items[m].paint(g,(128-items[m].getContentWidth())>>1,itemTop-scrollOffset+y+(height>>1));
            items[m].paint(g,(128-items[m].getContentWidth())>>1,itemTop-scrollOffset+y+(height>>1)-bodyHeight);
            items[m].paint(g,(128-items[m].getContentWidth())>>1,itemTop-scrollOffset+y+(height>>1)+bodyHeight);
          } else
          {
            items[m].paint(g,(128-items[m].getContentWidth())>>1,itemTop+y2);
          }
          itemTop+=items[m].getContentHeight()+2;
          m++;
        }
      }
      // Arrows at the top and bottom show that more of the body lies above or below.
      if ((bodyItems[0]!=3)&&(bodyHeight>height))
      {
        int blink=(stateTicks>>1)&1;
        g.setColor(16777215);
        if (scrollOffset>0)
        {
          for (int n=0;n<4;n++)
          {
            g.drawLine(64-n,y+1+n+blink,64+n,y+1+n+blink);
          }
        }
        if (scrollOffset<(bodyHeight-height))
        {
          for (int n=0;n<4;n++)
          {
            g.drawLine(64-n,y+height-2-n-blink,64+n,y+height-2-n-blink);
          }
        }
      }
      g.setClip(0,0,128,127);
      if (hasFooter)
      {
        g.setColor(2241365);
        g.fillRect(0,127-itemHeight,128,itemHeight);
        g.setColor(12307660);
        g.drawLine(0,126-itemHeight,128,126-itemHeight);
        // The footer uses the slot after the body, at x = 128 - (width+lineWidths[0])/2 - 2.
        items[m].paint(g,(128-((items[m].width+items[m].lineWidths[0])>>1))-2,127-itemHeight);
      }
    }
    painting=false;
    } catch (Exception e) {}
    frameDrawn=true;
  }
  
  /**
   * Turns headerItems and then bodyItems into pool slots from 0 upward. It creates text for each
   * slot whose flags are still 0, sets each slot's type and sums the body height. firstTab sets
   * the carousel (callers pass -1 and adjust afterwards), centredItem centres that body item, and
   * footerType adds a footer in the next slot: 0 cash, 2 total earned in brackets, other values
   * besides -1 text 269.
   */
  public void layoutItems(int footerType,int firstTab,int centredItem)
  {
    int m=0;
    scrollPos=firstTab<<8;
    scrollTarget=scrollPos;
    scrollOffset=0;
    scrollOffsetTarget=scrollOffset;
    // Each item adds its height plus 2, so starting at -2 drops the last gap. Wrapping lists start
    // at 0 and keep that gap, and a framed box adds 8 for its 4 px margins.
    bodyHeight=((bodyItems[0]==3)?0:-2)+(borderless?0:8);
    // Item lists hold (type, font, text id) triples or single-entry markers
    for (int pass=0;pass<2;pass++)
    {
      short[] entries=(pass==0)?headerItems:bodyItems;
      if (entries!=null)
      {
        for (int n=0;n<entries.length;)
        {
          short type=entries[n];
          switch (type&15)
          {
            case 1:
            case 2:
            case 3:
            case 4:
            case 13:
            {
              if (items[m].flags==0)
              {
                // Type 1 wraps to 128 px, type 4 to 120 px on borderless screens, and all others
                // to 96 px; only type 4 uses the entry's font index.
                createTextItemById(m,entries[n+2],((type&15)==4)?entries[n+1]:0,
                ((type&15)==1)?128:((type&15)==4)&&(borderless)?120:96);
              }
              n+=3;
              break;
            }
            case 5:
            case 8:
            case 9:
            case 11:
            {
              n++;
              break;
            }
            case 6:
            {
              items[m].setupScoreTable();
              n++;
              break;
            }
            case 10:
            {
              items[m].image=loadResourceImage(14021,464);
              n++;
              break;
            }
          }
          items[m].flags=type;
          if (pass==1)
          {
            bodyHeight+=items[m].getContentHeight()+2;
            if (m-headerCount==centredItem)
            {
              // Example: a 20 px item ending at bodyHeight 60 gives scrollOffset 60-2-10 = 48.
              scrollOffset=bodyHeight-2-((items[m].getContentHeight()+1)>>1);
              scrollOffsetTarget=scrollOffset;
            }
          }
          m++;
        }
      }
      if (pass==0)
      {
        headerCount=m;
      } else
      {
        bodyCount=m-headerCount;
      }
    }
    if (footerType!=-1)
    {
      hasFooter=true;
      if (footerType==0)
      {
        createTextItem(m,MathRandom.formatMoney(cash,false),0,96);
      } else if (footerType==2)
      {
        createTextItem(m,"("+MathRandom.formatMoney(totalEarned,false)+")",0,96);
      } else
      {
        createTextItemById(m,269,0,96);
      }
      items[m].flags=1;
    } else
    {
      hasFooter=false;
    }
  }
  
  /**
   * Per-tick input for list screens. It eases the tab carousel, and once that has settled it
   * handles select, left/right and up/down, then wraps or clamps the scroll. On select in a
   * wrapping list, an entry with a target screen opens that screen; otherwise the method returns
   * the highlighted entry's index. It returns -1 in all other cases.
   */
  public int handleSelection()
  {
    int result=-1;
    try
    {
      boolean settled=true;
      if (scrollPos!=scrollTarget)
      {
        settled=false;
        // Moves 64 units per tick and snaps once within 64 of the target. Example: going from 0 to
        // 256 passes 64, 128 and 192 and settles on the fourth tick.
        if (scrollTarget<scrollPos-(256>>2))
        {
          scrollPos-=(256>>2);
        } else if (scrollTarget>scrollPos+(256>>2))
        {
          scrollPos+=(256>>2);
        } else
        {
          scrollPos=scrollTarget;
          settled=true;
        }
      }
      if (settled)
      {
        if (keyPressed[5])
        {
          if (bodyItems[0]==3)
          {
            int p2=headerCount;
            int choice=0;
            while (choice<bodyItems.length)
            {
              if ((items[p2].flags&16)!=0)
              {
                if (bodyItems[choice+1]!=-1)
                {
                  setScreen(bodyItems[choice+1]);
                  return -1;
                } else
                {
                  result=p2-headerCount;
                }
              }
              p2++;
              choice+=3;
            }
          }
        } else if ((keyPressed[4])||(keyPressed[6]))
        {
          if (headerItems!=null)
          {
            if (headerItems.length>3)
            {
              // Left and right move the target by one tab, but only when the header has more than
              // one entry. Screens 14 and 26 keep the key flags for their own handling.
              scrollTarget+=((((keyPressed[4])?(-256):0))+((keyPressed[6])?256:0));
              if ((currentScreen!=14)&&(currentScreen!=26))
              {
                keyPressed[4]=false;
                keyPressed[6]=false;
              }
            }
          }
        } else if ((keyPressed[2])||(keyPressed[8]))
        {
          if (bodyItems[0]==3)
          {
            int p2=headerCount;
            int choice=0;
            // Finds the highlighted entry, then moves the target from its centre to the centre of
            // the previous or next non-empty entry, wrapping around bodyCount.
            while ((choice<bodyItems.length)&&((items[p2].flags&16)==0))
            {
              p2++;
              choice+=3;
            }
            int next;
            if (keyPressed[2])
            {
              scrollOffsetTarget-=2;
              scrollOffsetTarget-=(items[p2].getContentHeight()>>1);
              choice=-1;
              do
              {
                next=((p2-headerCount)+bodyCount+choice)%bodyCount+headerCount;
                choice--;
              } while (items[next].flags==0);
              scrollOffsetTarget-=(items[next].getContentHeight()+1)>>1;
            } else
            {
              scrollOffsetTarget+=2;
              scrollOffsetTarget+=(items[p2].getContentHeight()+1)>>1;
              choice=1;
              do
              {
                next=((p2-headerCount)+choice)%bodyCount+headerCount;
                choice++;
              } while (items[next].flags==0);
              scrollOffsetTarget+=(items[next].getContentHeight())>>1;
            }
          } else
          {
            // Plain bodies scroll (4+font height)/2 px per press, e.g. 8 px with a 12 px font.
            scrollOffsetTarget+=(4+(fonts[0].getHeight())>>1)*((keyPressed[2])?(-1):((keyPressed[8])?1:0));
            scrollOffset=scrollOffsetTarget;
          }
        }
      }
      // Keeps scrollPos between 0 and headerCount*256-1, moving scrollTarget by the same amount.
      if (scrollPos<0)
      {
        scrollPos+=(headerCount<<8);
        scrollTarget+=(headerCount<<8);
      } else if (scrollPos>=(headerCount<<8))
      {
        scrollPos-=(headerCount<<8);
        scrollTarget-=(headerCount<<8);
      }
      if (bodyItems[0]==3)
      {
        if (scrollOffset<0)
        {
          scrollOffset+=bodyHeight;
          scrollOffsetTarget+=bodyHeight;
        } else if (scrollOffset>=bodyHeight)
        {
          scrollOffset-=bodyHeight;
          scrollOffsetTarget-=bodyHeight;
        }
      } else
      {
        // Uses the same visible height as paint, so the clamp matches what is drawn.
        int height=(127-(fonts[0].getHeight()+1+1)*((headerItems!=null?1:0)+(hasFooter?1:0)));
        if (!borderless)
        {
          height=bodyHeight;
          if (height>73)
          {
            height=73;
          }
        }
        if (scrollOffset<0)
        {
          scrollOffset=0;
          scrollOffsetTarget=0;
        } else if (scrollOffset>(bodyHeight-height))
        {
          scrollOffset=(bodyHeight-height);
          scrollOffsetTarget=(bodyHeight-height);
        }
      }
      // Screens 14 and 26 keep the key flags and the offset target for their own handling.
      if ((currentScreen!=14)&&(currentScreen!=26))
      {
        scrollOffset=scrollOffsetTarget;
        keyPressed[2]=false;
        keyPressed[8]=false;
      }
    } catch (Exception e) {}
    return result;
  }
  
  /**
   * Builds an image from the PNG bytes at address after changing palette entries. It walks the
   * chunks after the 8-byte signature, and in the PLTE chunk replaces each 3-byte entry whose
   * palette value is not -1, then rewrites that chunk's CRC-32 to match. size must cover the whole
   * file.
   */
  public Image loadRecoloredImage(int address,int size,int[] palette)
  {
    byte[] bytes=readResource(address,size);
    int n=8;
    while (n<size)
    {
      // Chunk lengths are big-endian, and each chunk spans length+12 bytes: length, type, data and
      // CRC.
      int length=((bytes[n]&255)<<24)+((bytes[n+1]&255)<<16)+((bytes[n+2]&255)<<8)+(bytes[n+3]&255);
      // Patch the PNG "PLTE" chunk and recompute its CRC
      if ((bytes[n+4]==80)&&(bytes[n+5]==76)&&(bytes[n+6]==84)&&(bytes[n+7]==69))
      {
        for (int m=0;m<palette.length;m++)
        {
          // Only entries that lie inside the chunk's data are changed.
          if (m*3<length)
          {
            if (palette[m]!=-1)
            {
              bytes[n+8+(m*3)]=(byte)(palette[m]>>16);
              bytes[n+9+(m*3)]=(byte)(palette[m]>>8);
              bytes[n+10+(m*3)]=(byte)palette[m];
            }
          }
        }
        // Standard CRC-32 over the chunk's type and data, using the reflected polynomial
        // 0xEDB88320 one bit at a time; the result is inverted and stored big-endian after the
        // data.
        int crc=0xFFFFFFFF;
        for (int m=n+4;m<n+length+8;m++)
        {
          int b=(crc^bytes[m])&255;
          for (int i=0;i<8;i++)
          {
            if ((b&1)==1)
            {
              b=0xEDB88320^((b>>>1));
            } else
            {
              b=(b>>>1);
            }
          }
          crc=b^((crc>>>8));
        }
        crc=~crc;
        bytes[n+length+8]=(byte)(crc>>24);
        bytes[n+length+9]=(byte)(crc>>16);
        bytes[n+length+10]=(byte)(crc>>8);
        bytes[n+length+11]=(byte)crc;
      }
      n+=length+12;
    }
    return Image.createImage(bytes,0,size);
  }
  
  /**
   * Decodes an image from the block that holds address; the image must lie entirely within one
   * block. Example: 10341 is in block 0, and 26625 would be offset 100 of block 2.
   */
  public Image loadResourceImage(int address,int size)
  {
    if (address>=26525)
    {
      return Image.createImage(resourceBlocks[2],address-26525,size);
    } else if (address>=18785)
    {
      return Image.createImage(resourceBlocks[1],address-18785,size);
    } else
    {
      return Image.createImage(resourceBlocks[0],address,size);
    }
  }
  
  /**
   * Copies size bytes from the combined address range. Example: 35005 maps to offset 8480 of block
   * 2.
   */
  public byte[] readResource(int address,int size)
  {
    byte[] bytes=new byte[size];
    if (address>=26525)
    {
      System.arraycopy(resourceBlocks[2],address-26525,bytes,0,size);
    } else if (address>=18785)
    {
      System.arraycopy(resourceBlocks[1],address-18785,bytes,0,size);
    } else
    {
      System.arraycopy(resourceBlocks[0],address,bytes,0,size);
    }
    return bytes;
  }
  
  /**
   * Reads big-endian 16-bit values; size is given in bytes, so 24 bytes give 12 shorts. Example:
   * bytes 0x01 0x02 give 258.
   */
  public short[] readShortResource(int address,int size)
  {
    byte[] bytes=readResource(address,size);
    short[] shorts=new short[size>>1];
    for (int n=0;n<size;n+=2)
    {
      shorts[n>>1]=(short)(((bytes[n]&255)<<8)+(bytes[n+1]&255));
    }
    return shorts;
  }
  
  /**
   * Reads big-endian 32-bit values; size is given in bytes, so 48 bytes give 12 ints.
   */
  public int[] readIntResource(int address,int size)
  {
    byte[] bytes=readResource(address,size);
    int[] ints=new int[size>>2];
    for (int n=0;n<size;n+=4)
    {
      ints[n>>2]=((bytes[n]&255)<<24)+((bytes[n+1]&255)<<16)+((bytes[n+2]&255)<<8)+(bytes[n+3]&255);
    }
    return ints;
  }
  
  /**
   * Fills pool slot itemSlot, or a new item when itemSlot is -1, with text wrapped greedily to
   * width in fonts[fontIndex]. offsets[0] is -1, and offsets[k+1] is the index of the space that
   * ends line k, or the text length for the last line. lineWidths holds each line's width without
   * spaces at its ends.
   */
  public ScoreCardItem createTextItem(int itemSlot,String text,int fontIndex,int width)
  {
    Font f=fonts[fontIndex];
    char[] chars=text.toCharArray();
    int totalWidth=f.stringWidth(text);
    ScoreCardItem item;
    if (itemSlot==-1)
    {
      item=new ScoreCardItem(this);
    } else
    {
      item=items[itemSlot];
    }
    item.flags=4;
    item.width=width;
    item.chars=chars;
    if (totalWidth>width)
    {
      int lineIndex=-1;
      int spaceWidth=f.charWidth(' ');
      int textLength=text.length();
      // Room for the break points, three times the text-to-width ratio plus 3.
      int[] breakIndexes=new int[(totalWidth*3)/width+3];
      int[] newLineWidths=new int[breakIndexes.length-1];
      int lineWidth=0;
      breakIndexes[0]=-1;
      for (int index=0;index<textLength;index++)
      {
        if (chars[index]!=' ')
        {
          lineWidth+=f.charWidth(chars[index]);
        }
        if ((index==textLength-1)||(chars[index]==' '))
        {
          if ((lineIndex!=-1)&&(newLineWidths[lineIndex]+lineWidth+spaceWidth<=width))
          {
            newLineWidths[lineIndex]+=spaceWidth;
          } else
          {
            lineIndex++;
          }
          newLineWidths[lineIndex]+=lineWidth;
          breakIndexes[lineIndex+1]=(index==textLength-1)?index+1:index;
          lineWidth=0;
        }
      }
      item.fontIndex=fontIndex;
      item.offsets=breakIndexes;
      item.lineWidths=new int[lineIndex+1];
      for (int n=0;n<=lineIndex;n++)
      {
        item.lineWidths[n]=newLineWidths[n];
      }
    } else
    {
      // Text that fits gets a single line covering the whole string.
      item.offsets=new int[2];
      item.offsets[0]=-1;
      item.offsets[1]=text.length();
      item.lineWidths=new int[1];
      item.lineWidths[0]=totalWidth;
      item.fontIndex=fontIndex;
    }
    return item;
  }
  
  /**
   * Cached texts are used as wrapped at startup (120 px with fonts[0]), whatever width is passed.
   * Line widths are reduced by 4, and offsets are cumulative line lengths starting at -1, but for
   * the last, which is the text's length.
   */
  public ScoreCardItem createTextItemById(int itemSlot,int textId,int fontIndex,int width)
  {
    boolean found=false;
    int m=0;
    // Linear search over the 26 cached ids.
    for (int n=0;n<wrappedTextIds.length;n++)
    {
      if (textId==wrappedTextIds[n])
      {
        found=true;
        m=n;
        break;
      }
    }
    if (found)
    {
      char[] chars=getText(textId).toCharArray();
      ScoreCardItem item;
      if (itemSlot==-1)
      {
        item=new ScoreCardItem(this);
      } else
      {
        item=items[itemSlot];
      }
      item.flags=4;
      item.width=width;
      item.chars=chars;
      item.fontIndex=fontIndex;
      item.offsets=new int[wrappedLines[m].length+1];
      item.lineWidths=new int[wrappedLines[m].length];
      item.offsets[0]=-1;
      for (int n=1;n<item.offsets.length;n++)
      {
        item.lineWidths[n-1]=wrappedWidths[m][n-1]-4;
        item.offsets[n]=item.offsets[n-1]+wrappedLines[m][n-1].length();
      }
      // The last line ends at the text's end, so its final character is drawn too.
      item.offsets[item.offsets.length-1]=chars.length;
      return item;
    } else
    {
      return createTextItem(itemSlot,getText(textId),fontIndex,width);
    }
  }
  
  public static Image createBlankImage(int width,int height)
  {
    return Image.createImage(width,height);
  }
  
  /**
   * Replaces the first %N in s with replacement; s must contain %N. Example: "ab%Ncd" with "7"
   * gives "ab7cd".
   */
  public static String replacePlaceholder(String s,String replacement)
  {
    int m=s.indexOf("%N");
    String rs=s.substring(0,m)+replacement;
    if (m!=(s.length()-2))
    {
      rs=rs+s.substring(m+2);
    }
    return rs;
  }
  
  /**
   * One step of the game thread. It tracks the canvas being shown or hidden through startApp and
   * pauseApp, and does nothing else while paused. Otherwise it counts stateTicks, waits for any
   * paint and sets updating, applies a pending soft key, runs the current screen's logic, then
   * clears updating and calls board.updateInput.
   */
  public void tick()
  {
    try  {
    if (paused)
    {
      if (board.isShown())
      {
        startApp();
      }
    } else if (!board.isShown())
    {
      pauseApp();
    }
    if (paused)
    {
      return;
    }
    stateTicks++;
    synchronized (this)
    {
      while ((updating)||(painting))
      {
        try
        {
          Thread.sleep(5);
        } catch (Exception e) {}
      }
      updating=true;
    }
    // Left soft key: mostly goes back, and on screens not listed it acts as select.
    if (board.leftPressed&&frameDrawn)
    {
      frameDrawn=false;
      board.leftPressed=false;
      switch (currentScreen)
      {
        case 3:
        {
          setScreen(44);
          break;
        }
        case 7:
        case 37:
        {
          setScreen(5);
          break;
        }
        case 9:
        {
          setScreen(13);
          break;
        }
        case 10:
        {
          // Ignored while the spin stage of the swing is running.
          if (subState!=2)
          {
            setScreen(9);
          }
          break;
        }
        case 16:
        {
          // The left key replays the shot from lastX/lastY with accuracy set to 100; the right key
          // replays it from startX/startY.
          board.ballX[board.currentPlayer]=board.lastX[board.currentPlayer];
          board.ballY[board.currentPlayer]=board.lastY[board.currentPlayer];
          board.accuracy[board.currentPlayer]=100;
          board.animFrame=0;
          board.autoAimClub();
          setScreen(9);
          break;
        }
        case 4:
        case 5:
        case 6:
        case 17:
        case 18:
        case 34:
        case 43:
        case 44:
        {
          // Back targets: 17 returns to play (11 if opened from 45, else 9), 18 and 34 return to
          // screen 6, and the rest return to screen 3.
          setScreen((currentScreen==17)?((previousScreen==45)?11:9):((currentScreen==18)|(currentScreen==34))?6:3);
          break;
        }
        case 21:
        {
          setScreen(22);
          break;
        }
        case 22:
        case 28:
        case 29:
        case 30:
        case 35:
        {
          setScreen(previousScreen);
          break;
        }
        case 36:
        {
          setScreen(7);
          break;
        }
        case 39:
        {
          setScreen(37);
          break;
        }
        case 40:
        case 41:
        {
          setScreen(39);
          break;
        }
        default:
        {
          keyPressed[5]=true;
          break;
        }
      }
    } else if (board.rightPressed&&frameDrawn)
    {
      // Right soft key: confirms, buys or starts play, and on screens not listed it acts as
      // select.
      frameDrawn=false;
      board.rightPressed=false;
      switch (currentScreen)
      {
        case 6:
        {
          if ((scrollPos&255)==0)
          {
            switch (scrollPos>>8)
            {
              case 3:
              {
                setScreen(34);
                break;
              }
              case 4:
              {
                setScreen(18);
                break;
              }
              case 0:
              case 1:
              {
                // Skill purchase on tabs 0 and 1. It finds the highlighted row by bit 16 on the
                // row's name slot, and buys a level when the skill is below 9 and cash covers the
                // price. It then rebuilds screen 6 with bodyCount 1000+row so the row stays
                // selected and the saved scroll is restored.
                int skillCount=(scrollPos==0)?4:3;
                int startSkill=(scrollPos==0)?0:4;
                int baseCost=(scrollPos==0)?7500:5000;
                int selectedRow=0;
                for (int n=0;n<skillCount;n++)
                {
                  if ((items[(n<<2)+5].flags&16)!=0)
                  {
                    selectedRow=n;
                  }
                }
                if (board.skills[selectedRow+startSkill]<9)
                {
                  if (cash>=(baseCost*(board.skills[selectedRow+startSkill]+1)))
                  {
                    int savedOffset=scrollOffset;
                    int savedTarget=scrollOffsetTarget;
                    cash-=baseCost*(board.skills[selectedRow+startSkill]+1);
                    board.skills[selectedRow+startSkill]++;
                    needsSave=true;
                    bodyCount=1000+selectedRow;
                    setScreen(6);
                    scrollOffset=savedOffset;
                    scrollOffsetTarget=savedTarget;
                  }
                }
                break;
              }
            }
          }
          break;
        }
        case 16:
        {
          board.ballX[board.currentPlayer]=board.startX[board.currentPlayer];
          board.ballY[board.currentPlayer]=board.startY[board.currentPlayer];
          board.animFrame=0;
          board.autoAimClub();
          setScreen(9);
          break;
        }
        case 17:
        {
          currentHole[board.currentPlayer]=-1;
          needsSave=true;
          setScreen(3);
          break;
        }
        case 18:
        {
          resetSave();
          needsSave=true;
          setScreen(3);
          break;
        }
        case 22:
        {
          currentHole[board.currentPlayer]=-1;
          needsSave=true;
          setScreen(3);
          break;
        }
        case 36:
        {
          int enabledHoles=0;
          // A custom round starts only when at least one hole is enabled.
          for (int n=0;n<18;n++)
          {
            enabledHoles+=holeEnabled[(board.currentPlayer*18)+n];
          }
          if (enabledHoles!=0)
          {
            setScreen(8);
          }
          break;
        }
        case 37:
        {
          int r=scrollPos>>8;
          // Same unlock rule as setScreen uses for screen 37.
          if (((scrollPos&255)==0)&&(totalEarned>=40000*(r+1)*(r+1))&&((r==0)||(roundWins[r-1]!=0)))
          {
            selectedIndex=r;
            setScreen(39);
          }
          break;
        }
        case 40:
        {
          // A full round for slot 1: all holes on, the player and opponent rows cleared, hole
          // progress reset and an attempt counted.
          for (int m=0;m<18;m++)
          {
            holeEnabled[18+m]=1;
            strokes[18+m]=0;
            strokes[72+m]=0;
          }
          holeProgress[1]=0;
          roundAttempts[roundSlot/4]++;
          setScreen(8);
          break;
        }
        case 41:
        {
          // Events open only once their round has been won. evaluateEvent(true) sets up the hole,
          // and screen 20 shows the progress bar while the aim images are built.
          if (roundWins[roundSlot/4]!=0)
          {
            evaluateEvent(true);
            setScreen(20);
            board.buildAimImages();
            setScreen((previousScreen==45)?11:9);
          }
          break;
        }
        case 44:
        {
          stopRequested=true;
          break;
        }
        default:
        {
          keyPressed[5]=true;
          break;
        }
      }
    }
    switch (currentScreen)
    {
      case 0:
      {
        // By the sixth tick the loading screen has been drawn; the whole load then runs inside
        // this tick.
        if (stateTicks>5)
        {
          finishStartup();
          setScreen(1);
        }
        break;
      }
      case 1:
      case 2:
      {
        if ((stateTicks>50)||(consumeKeyPress()))
        {
          setScreen(currentScreen+1);
        }
        break;
      }
      case 4:
      {
        int choice=handleSelection();
        switch (choice)
        {
          // Choices 2 and 3 toggle flags bits 1 and 4, and the rebuild keeps the scroll.
          case 2:
          {
            if ((flags&1)==0)
            {
              flags|=1;
            } else
            {
              flags&=~1;
            }
            needsSave=true;
            setScreen(4);
            break;
          }
          case 3:
          {
            if ((flags&4)==0)
            {
              flags|=4;
            } else
            {
              flags&=~4;
            }
            needsSave=true;
            setScreen(4);
            break;
          }
        }
        break;
      }
      case 5:
      {
        int choice;
        if ((choice=handleSelection())!=-1)
        {
          // The choice is the player slot. A slot without a round goes to slot 1's round list (37)
          // or to hole selection (7), with slot 2 also resetting playerSlot; a round in progress
          // goes to screen 21.
          board.currentPlayer=(byte)choice;
          if (currentHole[board.currentPlayer]==-1)
          {
            if (board.currentPlayer==1)
            {
              setScreen(37);
              break;
            } else if (board.currentPlayer==2)
            {
              board.playerSlot=0;
            }
            setScreen(7);
          } else
          {
            setScreen(21);
          }
        }
        break;
      }
      case 6:
      {
        int savedScrollPos=scrollPos;
        if ((scrollPos&255)==0)
        {
          switch (scrollPos>>8)
          {
            case 0:
            case 1:
            {
              // Up and down move the highlight between skill rows, setting bit 16 on the name and
              // 48 on the bar and price, and scroll in proportion. Example: with 4 rows and 30 px
              // of overflow, row 2 scrolls to 20.
              int dir=((keyPressed[2])?(-1):0)+((keyPressed[8])?1:0);
              if (dir!=0)
              {
                keyPressed[2]=false;
                keyPressed[8]=false;
                int rowCount=(scrollPos==0)?4:3;
                int selectedRow=0;
                for (int n=0;n<rowCount;n++)
                {
                  if ((items[(n<<2)+5].flags&16)!=0)
                  {
                    selectedRow=n;
                  }
                }
                int newRow=selectedRow+dir;
                if ((newRow>=0)&(newRow<rowCount))
                {
                  for (int n=0;n<3;n++)
                  {
                    items[5+(selectedRow<<2)+n].flags&=~48;
                    items[5+(newRow<<2)+n].flags|=(n==0)?16:48;
                  }
                  int height=(127-(fonts[0].getHeight()+1+1)*((headerItems!=null?1:0)+(hasFooter?1:0)));
                  if (bodyHeight>height)
                  {
                    scrollOffsetTarget=((bodyHeight-height)*newRow)/(rowCount-1);
                  }
                }
              }
              break;
            }
          }
        }
        handleSelection();
        // A tab change has just settled, so screen 6 is rebuilt for the new tab.
        if (((savedScrollPos&255)!=0)&&((scrollPos&255)==0))
        {
          setScreen(6);
        }
        break;
      }
      case 7:
      {
        int choice=handleSelection();
        // Choice 3 clears every hole and opens screen 36 to pick holes. Choices 0, 1 and 2 enable
        // all 18 holes, the first nine or the last nine. Slot 2 also clears row 3.
        if (choice==3)
        {
          for (int n=0;n<18;n++)
          {
            holeEnabled[(board.currentPlayer*18)+n]=0;
            strokes[(board.currentPlayer*18)+n]=0;
            if (board.currentPlayer==2)
            {
              strokes[54+n]=0;
            }
          }
          holeProgress[board.currentPlayer]=0;
          setScreen(36);
          break;
        } else if (choice!=-1)
        {
          for (int n=0;n<18;n++)
          {
            holeEnabled[(board.currentPlayer*18)+n]=(byte)(((n>=((choice==2)?9:0))&&(n<((choice==1)?9:18)))?1:0);
            strokes[(board.currentPlayer*18)+n]=0;
            if (board.currentPlayer==2)
            {
              strokes[54+n]=0;
            }
          }
          holeProgress[board.currentPlayer]=0;
          setScreen(8);
        }
        break;
      }
      case 8:
      {
        // Loads the first enabled hole; setting m to 18 ends the loop.
        board.weatherTimer[board.currentPlayer]=0;
        for (int m=0;m<18;m++)
        {
          if (holeEnabled[(board.currentPlayer*18)+m]==1)
          {
            currentHole[board.currentPlayer]=(byte)m;
            board.loadHole(true);
            m=18;
          }
        }
        board.buildAimImages();
        setScreen(9);
        break;
      }
      case 9:
      {
        if (interrupted!=0)
        {
          setScreen(13);
          break;
        }
        board.handleInput();
        if (keyPressed[5])
        {
          setScreen(10);
        } else if (keyPressed[0])
        {
          if (board.clubIndex[board.currentPlayer]!=16)
          {
            setScreen(32);
          }
        }
        break;
      }
      case 10:
      {
        if (interrupted!=0)
        {
          setScreen(13);
          break;
        }
        boolean updateDisplay=false;
        boolean addedStroke=false;
        boolean putting=(board.clubIndex[board.currentPlayer]==16);
        // Swing stages: 0 waits for select; 1 adds 12 to strength per tick until select or the
        // cap; 2 moves the spin needle until it is stopped. Putts end after stage 1.
        if (subState==0)
        {
          if (keyPressed[5])
          {
            updateDisplay=true;
            subState=1;
            keyPressed[5]=false;
          }
        } else if (subState==1)
        {
          updateDisplay=true;
          board.prevStrength=board.strength;
          if (!keyPressed[5])
          {
            board.strength+=12;
          }
          // The cap ((maxPower+24)<<7)/90 is 290 for maxPower 180. nextInt(7)-3 is then added, and
          // the result is clamped to the cap.
          if ((board.strength>(((board.maxPower+24)<<7)/90))||(keyPressed[5]))
          {
            board.strength+=(MathRandom.nextInt(7)-3);
            if (board.strength>(((board.maxPower+24)<<7)/90))
            {
              board.strength=((board.maxPower+24)<<7)/90;
            }
            if (putting)
            {
              board.spinCurve=0;
              setScreen(11);
            } else
            {
              subState=2;
              board.spinCurve=board.strength;
              board.prevSpin=board.spinCurve;
            }
            addedStroke=true;
            keyPressed[5]=false;
          }
        } else if (subState==2)
        {
          addedStroke=true;
          // The accuracy window in strength units; example: a window of 13 gives 18.
          int curvePower=(board.accuracyWindow<<7)/90;
          // Needle speed grows with strength: strength/32+16 up to 256, and strength/2-104 above
          // that. It is reduced by a term built from board.heightAt at a point offset by the cos
          // and sin of aimAngle, and from board.ballHeight.
          int step=((board.strength>256)?(((board.strength)>>1)-104):(((board.strength)>>5)+16))-(((board.heightAt(board.ballX[board.currentPlayer]-MathRandom.cos(board.aimAngle[board.currentPlayer]),board.ballY[board.currentPlayer]-MathRandom.sin(board.aimAngle[board.currentPlayer]))<<1)-board.ballHeight)>>3);
          board.prevSpin=board.spinCurve;
          board.spinCurve-=step;
          // Stops when the needle passes -curvePower, or on select while it is below
          // curvePower+64.
          if ((board.spinCurve<(-curvePower))||(keyPressed[5])&&(board.spinCurve<(curvePower+64)))
          {
            if (keyPressed[5])
            {
              board.spinCurve+=(step>>1);
            }
            // Overshooting above curvePower gives -64 and below -curvePower gives 64; within half
            // a step of zero gives 0; otherwise -(spin*64)/curvePower. That value is squared with
            // its sign kept, divided by 64, and halved under strength 256. Example: 9 with
            // curvePower 18 gives -32, then -16.
            if (board.spinCurve>curvePower)
            {
              board.spinCurve=-64;
            } else if (board.spinCurve<-curvePower)
            {
              board.spinCurve=64;
            } else if ((board.spinCurve>(-(step>>1)))&&(board.spinCurve<=(step>>1)))
            {
              board.spinCurve=0;
            } else
            {
              board.spinCurve=-(board.spinCurve<<6)/curvePower;
            }
            if (board.spinCurve<0)
            {
              board.spinCurve=-(board.spinCurve*board.spinCurve)>>6;
            } else
            {
              board.spinCurve=(board.spinCurve*board.spinCurve)>>6;
            }
            if (board.strength<256)
            {
              board.spinCurve>>=1;
            }
            setScreen(11);
          } else
          {
            keyPressed[5]=false;
          }
        } else
        {
          setScreen(11);
        }
        if (currentScreen==10)
        {
          Graphics g=items[0].getImageGraphics();
          if (updateDisplay)
          {
            // Adds the newly filled part of the gauge, mapping strength back to gauge units with
            // (s*90)>>7; the cap of 290 maps to 203, the end of the gauge.
            for (int s=board.prevStrength;s<=board.strength;s+=2)
            {
              int angle=(s*90)>>7;
              int x1,x2;
              int y1,y2;
              if (putting)
              {
                int tilt=(angle>0)?90-((angle*5)>>4):90;
                x1=25-((76*tilt)>>11);
                y1=58-((180*angle)>>10);
                x2=25+((76*tilt)>>11);
                y2=58-((180*angle)>>10);
              } else
              {
                int sine=MathRandom.sin(angle-25);
                int cosine=MathRandom.cos(angle-25);
                int tilt=(angle>0)?90-((angle*5)>>4):90;
                x1=38-((sine*(256-(tilt>>2))*38)>>18);
                y1=30+((cosine*(256-(tilt>>2))*28)>>18);
                x2=38-((sine*(256-((tilt*3)>>2))*38)>>18);
                y2=30+((cosine*(256-((tilt*3)>>2))*28)>>18);
              }
              if (s<0)
              {
                g.setColor(7833753);
              } else
              {
                int scaled=(s*22950)/((board.maxPower+24)<<7);
                g.setColor(7833753-((scaled>>3)*65792)+((scaled>180?((scaled-180)>>2):0)*130298));
              }
              g.drawLine(x1,y1,x2,y2);
              g.drawLine(x1+1,y1,x2,y2);
            }
          }
          if (addedStroke)
          {
            g.setColor(0);
            // Draws the needle's sweep since the last tick in black.
            for (int s=board.spinCurve;s<=board.prevSpin;s+=2)
            {
              int angle=(s*90)>>7;
              int sine=MathRandom.sin(angle-25);
              int cosine=MathRandom.cos(angle-25);
              int tilt=(angle>0)?90-((angle*5)>>4):90;
              int x1=38-((sine*(256-((tilt*7)>>4))*38)>>18);
              int y1=30+((cosine*(256-((tilt*7)>>4))*28)>>18);
              int x2=38-((sine*(256-((tilt*9)>>4))*38)>>18);
              int y2=30+((cosine*(256-((tilt*9)>>4))*28)>>18);
              g.drawLine(x1,y1,x2,y2);
              g.drawLine(x1+1,y1,x2+1,y2);
            }
          }
        }
        break;
      }
      case 11:
      {
        if (interrupted!=0)
        {
          setScreen(45);
          break;
        }
        board.handleInput();
        // Swing frames per strength band, one per tick indexed by stateTicks and holding on the
        // last. Frame 7 plays the club's sound once, and frames above 6 let the ball move.
        // Example: band 1 shows frames 0, 1 and 7 on ticks 1 to 3.
        byte[][] swingPhases={ {0,1,0,7},{0,1,7},{0,1,2,7,8},{0,1,2,3,6,7,8,9},{0,1,2,3,4,6,7,8,9,10},{0,1,2,3,4,5,6,7,8,9,10,11} };
        int band;
        if (board.clubIndex[board.currentPlayer]==16)
        {
          band=0;
        } else if (board.strength<16)
        {
          band=1;
        } else if (board.strength<100)
        {
          band=2;
        } else if (board.strength<192)
        {
          band=3;
        } else if (board.strength<230)
        {
          band=4;
        } else
        {
          band=5;
        }
        board.animFrame=swingPhases[band][(stateTicks>swingPhases[band].length)?(swingPhases[band].length-1):(stateTicks-1)];
        if ((board.animFrame==7)&&(stateTicks<=swingPhases[band].length))
        {
          if (board.accuracy[board.currentPlayer]<=50)
          {
            SoundPlayer.playSound(5);
          } else if (board.clubIndex[board.currentPlayer]<=4)
          {
            SoundPlayer.playSound(2);
          } else if (board.clubIndex[board.currentPlayer]!=16)
          {
            SoundPlayer.playSound(3);
          } else
          {
            SoundPlayer.playSound(4);
          }
        }
        // The ball has stopped: count the stroke, plus one more on surfaces -2 and 3.
        if ((board.animFrame>6)&&(!board.stepBall()))
        {
          byte currentHole=this.currentHole[board.currentPlayer];
          int holeSlot=(board.currentPlayer==2)&&(board.playerSlot==1)?3:board.currentPlayer;
          strokes[(holeSlot*18)+currentHole]++;
          if ((board.surface==-2)||(board.surface==3))
          {
            strokes[(holeSlot*18)+currentHole]++;
          }
          if ((board.ballX[board.currentPlayer]==board.cupX)&&(board.ballY[board.currentPlayer]==board.cupY))
          {
            int relativeScore=strokes[(board.currentPlayer*18)+currentHole]-holePars[currentHole];
            // Statistics count for slot 0 and for slot 1's full rounds only.
            if ((board.currentPlayer!=2)&&((board.currentPlayer!=1)||((roundSlot%4)==0)))
            {
              holesCompleted++;
              if (strokes[(board.currentPlayer*18)+currentHole]==1)
              {
                holesInOne++;
              } else if (relativeScore==-1)
              {
                birdies++;
              } else if (relativeScore==-2)
              {
                eagles++;
              } else if (relativeScore==-3)
              {
                albatrosses++;
              }
            }
            if (relativeScore<-1)
            {
              SoundPlayer.playSound(13);
            }
            if ((board.currentPlayer!=2)&&(board.clubIndex[board.currentPlayer]==16))
            {
              // Putt and shot lengths are stored as distance*2/5, e.g. 1250 becomes 500.
              int puttDistance=(distance(board.ballX[board.currentPlayer]-board.startX[board.currentPlayer],board.ballY[board.currentPlayer]-board.startY[board.currentPlayer])<<1)/5;
              if (puttDistance>longestPutt)
              {
                longestPutt=puttDistance;
              }
            }
            if (strokes[(board.currentPlayer*18)+currentHole]==1)
            {
              achievements[16]=1;
              if ((purchasedMask&2048)==0)
              {
                achievements[28]=1;
              }
            } else if (relativeScore==-3)
            {
              achievements[15]=1;
            } else if (relativeScore==-2)
            {
              achievements[14]=1;
              if ((purchasedMask&1)==0)
              {
                achievements[17]=1;
              }
              if ((currentHole>0)&&(strokes[(board.currentPlayer*18)+currentHole-1]-holePars[currentHole-1]==-2))
              {
                if ((purchasedMask&1024)==0)
                {
                  achievements[27]=1;
                }
              }
              if (currentHole!=0)
              {
                int eagleCount=0;
                for (int n=0;n<=currentHole;n++)
                {
                  if (strokes[(board.currentPlayer*18)+n]-holePars[n]==-2)
                  {
                    eagleCount++;
                  }
                }
                if ((purchasedMask&8192)==0)
                {
                  if (eagleCount==4)
                  {
                    achievements[30]=1;
                  }
                }
              }
            } else if (relativeScore==-1)
            {
              achievements[12]=1;
              int birdieCount=0;
              int consecutive=0;
              for (int n=0;n<=currentHole;n++)
              {
                if (strokes[(board.currentPlayer*18)+n]-holePars[n]==-1)
                {
                  birdieCount++;
                  consecutive++;
                } else
                {
                  consecutive=0;
                }
              }
              if ((purchasedMask&512)==0)
              {
                if (consecutive==6)
                {
                  achievements[26]=1;
                }
              }
              if ((purchasedMask&4096)==0)
              {
                if (birdieCount==12)
                {
                  achievements[29]=1;
                }
              }
            } else if (relativeScore==0)
            {
              achievements[10]=1;
            } else if (relativeScore>2)
            {
              achievements[0]=1;
            }
            if (currentHole==17)
            {
              int enabledCount=0;
              int totalStrokes=0;
              boolean allParOrBetter=true;
              for (int m=0;m<18;m++)
              {
                enabledCount+=holeEnabled[(board.currentPlayer*18)+m];
                totalStrokes+=strokes[(board.currentPlayer*18)+m];
                allParOrBetter&=strokes[(board.currentPlayer*18)+m]<=holePars[m];
              }
              if (enabledCount==18)
              {
                if ((purchasedMask&256)==0)
                {
                  if (totalStrokes<60)
                  {
                    achievements[25]=1;
                  }
                }
                if ((purchasedMask&64)==0)
                {
                  if (allParOrBetter)
                  {
                    achievements[23]=1;
                  }
                }
              }
            }
            int holedFrom=distance(board.startX[board.currentPlayer]-board.cupX,board.startY[board.currentPlayer]-board.cupY);
            if (board.clubIndex[board.currentPlayer]==16)
            {
              if (holedFrom>5120)
              {
                achievements[11]=1;
              }
              if ((purchasedMask&4)==0)
              {
                if (holedFrom>3840)
                {
                  achievements[19]=1;
                }
              }
            } else if (achievements[16]==0)
            {
              // For other clubs, when award 16 is not set: holed from beyond 15360 gives award 13,
              // otherwise award 8.
              achievements[(holedFrom>15360)?13:8]=1;
              if ((purchasedMask&32)==0)
              {
                if (holedFrom>7680)
                {
                  achievements[22]=1;
                }
              }
            }
          } else
          {
            if (board.currentPlayer!=2)
            {
              int shotDistance=(distance(board.ballX[board.currentPlayer]-board.startX[board.currentPlayer],board.ballY[board.currentPlayer]-board.startY[board.currentPlayer])<<1)/5;
              if (shotDistance>longestShot)
              {
                longestShot=shotDistance;
              }
              if ((purchasedMask&8)==0)
              {
                if (shotDistance>30720)
                {
                  achievements[20]=1;
                }
              }
            }
            if (board.surface==-2)
            {
              achievements[1]=1;
            } else if (board.surface==3)
            {
              achievements[4]=1;
            } else if (board.surface==2)
            {
              achievements[5]=1;
            } else if (board.surface==8)
            {
              if (board.prevSurface!=8)
              {
                if (distance(board.ballX[board.currentPlayer]-board.cupX,board.ballY[board.currentPlayer]-board.cupY)<171)
                {
                  achievements[7]=1;
                }
              }
            }
          }
          // Reaching the cup or surface 8 at par minus 2 or better marks the hole in holeProgress
          // once. When all 18 bits are set ((1<<18)-1 = 262143), award 24 is raised.
          if ((((board.ballX[board.currentPlayer]==board.cupX)&&(board.ballY[board.currentPlayer]==board.cupY))||(board.surface==8))&&((holeProgress[board.currentPlayer]&(1<<currentHole))==0)&&(strokes[(board.currentPlayer*18)+currentHole]<=(holePars[currentHole]-2)))
          {
            achievements[6]=1;
            holeProgress[board.currentPlayer]|=1<<currentHole;
            if ((purchasedMask&128)==0)
            {
              if (holeProgress[board.currentPlayer]==((1<<18)-1))
              {
                achievements[24]=1;
              }
            }
          }
          if (strokes[(board.currentPlayer*18)+currentHole]==1)
          {
            if (board.strength>248)
            {
              if ((board.surface==8)||(board.surface==1))
              {
                if (board.spinCurve==0)
                {
                  achievements[9]=1;
                }
              } else if (board.spinCurve<-32)
              {
                achievements[3]=1;
              } else if (board.spinCurve>32)
              {
                achievements[2]=1;
              }
            }
          }
          if (((purchasedMask&2)==0)&&(board.hitFlagstick))
          {
            achievements[18]=1;
          }
          if (((purchasedMask&16)==0)&&(strokes[(board.currentPlayer*18)+currentHole]==2)&&(holePars[currentHole]==5))
          {
            if ((board.surface==8)||(board.surface==6))
            {
              achievements[21]=1;
            }
          }
          // Awards 0 to 16 are kept only for slot 0; bonus awards 17 to 31 are dropped for slot 1
          // events and for slot 2.
          if (board.currentPlayer!=0)
          {
            for (int n=0;n<17;n++)
            {
              achievements[n]=0;
            }
          }
          if (((board.currentPlayer==1)&&((roundSlot%4)!=0))||(board.currentPlayer==2))
          {
            for (int n=17;n<32;n++)
            {
              achievements[n]=0;
            }
          }
          selectedIndex=0;
          if (selectedIndex!=0)
          {
            setScreen(25);
          }
          setScreen(15);
        }
        break;
      }
      case 13:
      case 45:
      {
        if (handleSelection()!=-1)
        {
          if ((flags&4)==0)
          {
            flags|=4;
          } else
          {
            flags&=~4;
          }
          needsSave=true;
          setScreen(currentScreen);
        }
        break;
      }
      case 14:
      case 26:
      {
        if (keyPressed[5])
        {
          // Select leaves the score table, going from 14 back to play or from 26 to the summary
          // 27; left and right shift the table's scrollColumn.
          setScreen((currentScreen==14)?((previousScreen==45)?11:9):27);
        } else if ((keyPressed[4])||(keyPressed[6]))
        {
          items[1].scrollColumn+=(((keyPressed[4])?1:0)-((keyPressed[6])?1:0));
        }
        handleSelection();
        break;
      }
      case 15:
      {
        if (keyPressed[5])
        {
          // For slot 2, both balls (slots 2 and 3) must be in the cup.
          boolean holed=(board.ballX[board.currentPlayer]==board.cupX)&&(board.ballY[board.currentPlayer]==board.cupY);
          if (board.currentPlayer==2)
          {
            holed&=(board.ballX[3]==board.cupX)&&(board.ballY[3]==board.cupY);
          }
          // Awards are still pending, so the next one is shown.
          if (selectedIndex==0)
          {
            setScreen(15);
          } else if ((board.currentPlayer==1)&&((roundSlot%4)!=0))
          {
            // For slot 1 events, evaluateEvent judges the shot. A first success pays the event
            // prize once and leaves selectedIndex at 2 for screen 27.
            int result=evaluateEvent(false);
            if (result!=0)
            {
              selectedIndex=result;
              if (result==1)
              {
                int round=roundSlot/4;
                int currentGolfer=(roundSlot%4)-1;
                int bitIndex=(round*3)+currentGolfer;
                if ((completedEvents&(1<<bitIndex))==0)
                {
                  completedEvents|=1<<bitIndex;
                  cash+=100*(round+5)*(currentGolfer+round+6);
                  totalEarned+=100*(round+5)*(currentGolfer+round+6);
                  needsSave=true;
                  SoundPlayer.playSound(0);
                  selectedIndex=2;
                }
              }
              currentHole[1]=-1;
              setScreen(27);
            } else
            {
              // The event goes on; a ball on surface -2 is replayed from the shot's start.
              if (board.surface==-2)
              {
                board.ballX[1]=board.startX[1];
                board.ballY[1]=board.startY[1];
                board.animFrame=0;
              }
              board.autoAimClub();
              setScreen(9);
            }
          } else if (holed)
          {
            byte currentHole=this.currentHole[board.currentPlayer];
            // Records the best per-hole score for slots 0 and 1.
            if (((board.currentPlayer==0)||(board.currentPlayer==1))&&((strokes[(board.currentPlayer*18)+currentHole]<bestStrokes[currentHole])||(bestStrokes[currentHole]==-1)))
            {
              bestStrokes[currentHole]=strokes[(board.currentPlayer*18)+currentHole];
            }
            int next;
            for (next=currentHole+1;next<18;next++)
            {
              if (holeEnabled[(board.currentPlayer*18)+next]==1)
              {
                this.currentHole[board.currentPlayer]=(byte)next;
                next=50;
              }
            }
            // A further enabled hole was found
            if (next>30)
            {
              if (board.currentPlayer==2)
              {
                board.playerSlot=0;
                // Ends as 1 when the last hole before the new current one where rows 2 and 3
                // differ was lower in row 3, and as 0 when it was lower in row 2 or when every
                // hole was tied.
                for (int n=0;n<this.currentHole[2];n++)
                {
                  if (strokes[36+n]<strokes[54+n])
                  {
                    board.playerSlot=0;
                  } else if (strokes[36+n]>strokes[54+n])
                  {
                    board.playerSlot=1;
                  }
                }
              }
              setScreen(19);
              // The early return skips the end of tick, so updating is cleared here.
              updating=false;
              return;
            }
            // Round finished: the slot has no current hole any more, and a full 18-hole round may
            // lower bestTotal.
            this.currentHole[board.currentPlayer]=-1;
            if (board.currentPlayer!=2)
            {
              int holeCount=0;
              int totalStrokes=0;
              for (int n=0;n<18;n++)
              {
                if (holeEnabled[(board.currentPlayer*18)+n]==1)
                {
                  totalStrokes+=strokes[(board.currentPlayer*18)+n];
                  holeCount++;
                }
              }
              if (holeCount==18)
              {
                if (totalStrokes<bestTotal)
                {
                  bestTotal=totalStrokes;
                }
              }
            }
            setScreen(26);
            needsSave=true;
          } else if (board.surface==-2)
          {
            board.ballX[board.currentPlayer]=board.startX[board.currentPlayer];
            board.ballY[board.currentPlayer]=board.startY[board.currentPlayer];
            board.animFrame=0;
            board.autoAimClub();
            setScreen(9);
          } else
          {
            board.autoAimClub();
            setScreen(9);
          }
          needsSave=true;
        } else
        {
          handleSelection();
        }
        break;
      }
      case 19:
      {
        // Waits five ticks so the transition screen is drawn, then loads the next hole, shows
        // screen 31 and saves.
        if (stateTicks>5)
        {
          board.loadHole(previousScreen==15);
          board.buildAimImages();
          setScreen(31);
          saveGame();
        }
        break;
      }
      case 21:
      {
        if (keyPressed[5])
        {
          setScreen(19);
          updating=false;
          return;
        }
        handleSelection();
        break;
      }
      case 24:
      {
        if (keyPressed[5])
        {
          setScreen(9);
        }
        break;
      }
      case 25:
      {
        if (stateTicks>20)
        {
          setScreen(15);
        }
        break;
      }
      case 27:
      {
        if (keyPressed[5])
        {
          setScreen(3);
        } else
        {
          handleSelection();
        }
        break;
      }
      case 31:
      {
        if (consumeKeyPress())
        {
          setScreen(9);
        }
        break;
      }
      case 32:
      {
        if ((keyPressed[4])||(keyPressed[6]))
        {
          // Cycles lieType through 0 to 2, with +3 keeping the left step from going negative.
          board.lieType[board.currentPlayer]=(byte)((board.lieType[board.currentPlayer]+3+((keyPressed[4])?(-1):0)+((keyPressed[6])?1:0))%3);
          setScreen(32);
        } else if ((keyPressed[5])||(keyPressed[0]))
        {
          setScreen(9);
        }
        break;
      }
      case 23:
      case 33:
      case 38:
      case 42:
      {
        handleSelection();
        if (keyPressed[5])
        {
          setScreen((previousScreen==45)?11:9);
        }
        break;
      }
      case 34:
      {
        if (keyPressed[5])
        {
          setScreen(35);
        } else
        {
          // Fifteen items in a 5-by-3 grid: left adds 14, right 1, up 10 and down 5, all modulo
          // 15. Example: item 2 with up gives 12.
          int newIndex=(selectedIndex+((keyPressed[4])?14:0)+((keyPressed[6])?1:0)+((keyPressed[2])?10:0)+((keyPressed[8])?5:0))%15;
          if (newIndex!=selectedIndex)
          {
            selectedIndex=newIndex;
            setScreen(34);
          }
        }
        break;
      }
      case 36:
      {
        if (keyPressed[5])
        {
          // Select toggles the hole. The grid is 6 by 3, with left +17, right +1, up +12 and down
          // +6 modulo 18, so hole 0 with left gives 17.
          holeEnabled[(board.currentPlayer*18)+selectedIndex]=(byte)(1-holeEnabled[(board.currentPlayer*18)+selectedIndex]);
          keyPressed[5]=false;
        } else
        {
          int newIndex=selectedIndex;
          if (keyPressed[4])
          {
            newIndex+=17;
          }
          if (keyPressed[6])
          {
            newIndex++;
          }
          if (keyPressed[2])
          {
            newIndex+=12;
          }
          if (keyPressed[8])
          {
            newIndex+=6;
          }
          newIndex=newIndex%18;
          if (newIndex!=selectedIndex)
          {
            selectedIndex=newIndex;
            setScreen(36);
          }
        }
        break;
      }
      case 37:
      case 43:
      {
        int savedScrollPos=scrollPos;
        handleSelection();
        if (((savedScrollPos&255)!=0)&&((scrollPos&255)==0))
        {
          setScreen(currentScreen);
        }
        break;
      }
      case 39:
      {
        int choice;
        if ((choice=handleSelection())!=-1)
        {
          board.currentPlayer=1;
          // roundSlot = round*4 + choice: choice 0 is the round itself (screen 40), and 1 to 3 is
          // an event (screen 41).
          roundSlot=((selectedIndex*4)+choice);
          setScreen((choice==0)?40:41);
        }
        break;
      }
      default:
      {
        handleSelection();
        break;
      }
    }
    // Releases paint and lets the board read input; the 5 ms sleep gives other threads a turn.
    updating=false;
    board.updateInput();
    try
    {
      Thread.sleep(5);
    } catch (Exception e) {}
    } catch (Exception e) {}
  }
  
  /**
   * Event text 240+item in quotes; items 3, 7, 9 and 14 get a distance from formatDistance in
   * place of %N.
   */
  public String getQuotedText(int item)
  {
    String inner=getText(240+item);
    if (item==3)
    {
      inner=replacePlaceholder(inner,formatDistance(110<<8,0,false));
    } else if (item==7)
    {
      inner=replacePlaceholder(inner,formatDistance(2<<8,0,true));
    } else if (item==9)
    {
      inner=replacePlaceholder(inner,formatDistance(307,0,true));
    } else if (item==14)
    {
      inner=replacePlaceholder(inner,formatDistance(204,0,true));
    }
    return "\""+inner+"\"";
  }
  
  /**
   * entry is round*3+golfer, 0 to 17. With setup set, the event's hole is set up. Otherwise
   * the shot just played is judged: 1 success, -1 failure, 0 continue, and nextSetup=true moves on
   * to the next setup.
   */
  public int evaluateEvent(boolean setup)
  {
    int result=0;
    // Example: roundSlot 6 is round 1, event 1, so entry 4.
    int entry=(roundSlot/4)*3+((roundSlot%4)-1);
    boolean nextSetup=setup;
    if (!setup)
    {
      switch (entry)
      {
        case 0:
        case 8:
        {
          // Entries 0 and 8 allow one shot, which succeeds when it is holed or ends on surface 8.
          result=(((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))||(board.surface==8))?1:-1;
          break;
        }
        case 1:
        case 2:
        case 6:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            result=1;
          } else if (strokes[18+currentHole[1]]>=holePars[currentHole[1]])
          {
            result=-1;
          }
          break;
        }
        case 3:
        {
          // Entry 3 fails on a shot shorter than 70400; otherwise the second stroke succeeds, and
          // a shorter stroke count leads to the next setup.
          if (distance(board.ballX[1]-board.startX[1],board.ballY[1]-board.startY[1])<70400)
          {
            result=-1;
          } else if (strokes[18+currentHole[1]]==2)
          {
            result=1;
          } else
          {
            nextSetup=true;
          }
          break;
        }
        case 4:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            result=1;
          } else if ((strokes[18+currentHole[1]]>=(holePars[currentHole[1]]-1))||((board.clubIndex[1]>4)&&(board.clubIndex[1]<16)))
          {
            result=-1;
          }
          break;
        }
        case 5:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            result=1;
          } else if (((strokes[18+currentHole[1]]>1)&&(board.surface!=8))||(strokes[18+currentHole[1]]>=(holePars[currentHole[1]]-1)))
          {
            result=-1;
          }
          break;
        }
        case 7:
        {
          // Entry 7 needs the ball within 1280 of the cup.
          result=(distance(board.ballX[1]-board.cupX,board.ballY[1]-board.cupY)<1280)?1:-1;
          break;
        }
        case 9:
        {
          // Entry 9 needs the ball within 768 of the cup; the third stroke succeeds, and earlier
          // ones lead to the next setup.
          if (distance(board.ballX[1]-board.cupX,board.ballY[1]-board.cupY)<768)
          {
            if (strokes[18+currentHole[1]]==3)
            {
              result=1;
            } else
            {
              nextSetup=true;
            }
          } else
          {
            result=-1;
          }
          break;
        }
        case 10:
        case 11:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            result=1;
          } else
          {
            result=-1;
          }
          break;
        }
        case 12:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            result=1;
          } else if ((strokes[18+currentHole[1]]>=holePars[currentHole[1]])||(((strokes[18+currentHole[1]]==1)||((strokes[18+currentHole[1]]==2)&&(board.surface==-2)))&&(board.prevSpin>(-32))))
          {
            result=-1;
          }
          break;
        }
        case 13:
        {
          // Entry 13 fails on any spin of 4 or more in either direction.
          if ((board.spinCurve<=(-4))||(board.spinCurve>=4))
          {
            result=-1;
          } else if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            result=1;
          } else if (strokes[18+currentHole[1]]>=holePars[currentHole[1]])
          {
            result=-1;
          }
          break;
        }
        case 14:
        {
          // Entry 14 needs the ball within 512 of the cup but not in it.
          result=((distance(board.ballX[1]-board.cupX,board.ballY[1]-board.cupY))<512)&&((board.ballX[1]!=board.cupX)||(board.ballY[1]!=board.cupY))?1:-1;
          break;
        }
        case 15:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            result=1;
          } else if (strokes[18+currentHole[1]]>=(holePars[currentHole[1]]-2))
          {
            result=-1;
          }
          break;
        }
        case 16:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            if (currentHole[1]==11)
            {
              result=1;
            } else
            {
              nextSetup=true;
            }
          } else if (strokes[18+currentHole[1]]>=holePars[currentHole[1]])
          {
            result=-1;
          }
          break;
        }
        case 17:
        {
          if ((board.ballX[1]==board.cupX)&&(board.ballY[1]==board.cupY))
          {
            if (currentHole[1]==16)
            {
              result=1;
            } else
            {
              nextSetup=true;
            }
          } else if (strokes[18+currentHole[1]]>=(holePars[currentHole[1]]-1))
          {
            result=-1;
          }
          break;
        }
      }
    }
    if ((result==0)&&(nextSetup))
    {
      // Seven shorts per event: hole+1, ball x, ball y, wind values, weather, accuracy
      short[] data=readShortResource(14557,252);
      // Entries whose hole value is 0 use the fixed setups in the switch below.
      int holeMask=1<<(data[(entry*7)+0]-1);
      if (data[(entry*7)+0]!=0)
      {
        currentHole[1]=(byte)(data[(entry*7)+0]-1);
        board.loadHole(true);
        board.windData[2]=(byte)data[(entry*7)+4];
        board.windData[3]=(byte)data[(entry*7)+3];
        board.weatherTimer[1]=(byte)data[(entry*7)+5];
        if (data[(entry*7)+1]!=0)
        {
          board.accuracy[1]=(byte)data[(entry*7)+6];
          // Table positions are scaled by 512/5; example: 100 gives 10240.
          board.ballX[1]=(data[(entry*7)+1]<<9)/5;
          board.ballY[1]=(data[(entry*7)+2]<<9)/5;
          board.autoAimClub();
        }
      } else
      {
        switch (entry)
        {
          case 9:
          {
            currentHole[1]=5;
            board.loadHole(true);
            board.windData[2]=18;
            board.windData[3]=2;
            board.weatherTimer[1]=0;
            board.accuracy[1]=80;
            if (setup)
            {
              board.ballX[1]=46694;
              board.ballY[1]=5017;
            } else if (strokes[18+currentHole[1]]==1)
            {
              board.ballX[1]=43417;
              board.ballY[1]=5017;
            } else
            {
              board.ballX[1]=45568;
              board.ballY[1]=7270;
            }
            board.autoAimClub();
            holeMask=1<<5;
            break;
          }
          case 16:
          {
            currentHole[1]=(byte)(setup?9:currentHole[1]+1);
            board.loadHole(true);
            board.windData[2]=5;
            board.windData[3]=(byte)((currentHole[1]*70)%90);
            board.weatherTimer[1]=0;
            if (!setup)
            {
              setScreen(20);
              board.buildAimImages();
            }
            // Enables holes 9, 10 and 11 (3584 = 512+1024+2048).
            holeMask=3584;
            break;
          }
          case 17:
          {
            if (setup)
            {
              currentHole[1]=2;
            } else if (currentHole[1]==2)
            {
              currentHole[1]=7;
            } else if (currentHole[1]==7)
            {
              currentHole[1]=13;
            } else if (currentHole[1]==13)
            {
              currentHole[1]=16;
            }
            board.loadHole(true);
            board.windData[2]=(byte)((currentHole[1]<9)?8:(11));
            board.windData[3]=(byte)((currentHole[1]*57)%90);
            board.weatherTimer[1]=(byte)((currentHole[1]<9)?0:1);
            if (!setup)
            {
              setScreen(20);
              board.buildAimImages();
            }
            holeMask=(1<<2)|(1<<7)|(1<<13)|(1<<16);
            break;
          }
          default:
          {
            break;
          }
        }
      }
      // Only on setup is row 1 limited to the event's holes and its strokes cleared.
      if (setup)
      {
        for (int n=0;n<18;n++)
        {
          holeEnabled[n+18]=(byte)(((holeMask&(1<<n))==0)?0:1);
          strokes[n+18]=0;
        }
      }
      // Entries 6 and 2 start the hole with one and two strokes already counted.
      if (entry==6)
      {
        strokes[18+currentHole[1]]=1;
      } else if (entry==2)
      {
        strokes[18+currentHole[1]]=2;
      }
    }
    return result;
  }
}
