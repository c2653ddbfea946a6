import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static int songIndex = 0;
  public static final int[] stageTable = { 0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34, 299, 35, 39, 300, 40, 44, 301 };
  public static final int[] stageDurations = { 195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000 };
  public static final int[][] buttonMaskTable = { { 2, 4112, 17444, 8256, 8 }, { 4240, 2, 17444, 8, 8768 } };
  public static int navDirection;
  public static int currentLevel;
  public static int bonusPoints2;
  public static final int[][] levelFlags;
  public static Graphics graphics;
  public static boolean hasSaveSlot;
  public static int animFrame3;
  public static long frameDelta;
  public int languageIndex = 0;
  public static byte[][] resourceBlobs;
  public static int actionCode;
  public static Graphics3D graphics3D;
  public int alpha;
  private static boolean musicOn;
  public long time;
  public static int cursorX2;
  public Sprite[] sprites;
  public Sprite cursorSprite;
  public static int scrollOffset;
  public static int pendingAction;
  public static int bonusCount;
  public static int depthLevel;
  public static int animFrame;
  public static int frameCounter2;
  public static int gameSpeed;
  public static Sprite animSprite;
  public static int animIndex;
  public boolean goMusicPlayer;
  public static final int[] pageStarts;
  public static final int[] pageTitleKeys;
  public static int[] pageStartIndex;
  public static int jumpCount;
  public static int bonusPoints;
  public static int bonusState;
  public static int mode;
  public static int overlayMode;
  public static Sprite[] spriteSheets;
  public int countdown;
  public int cursorY;
  public int lastStepTime;
  public static int difficulty;
  public static int animFrame2;
  public int streak;
  public int difference;
  public int bonusActive;
  public int cellX;
  public int cellHeight;
  public int cellSize;
  public int correctExp;
  public int bufferOffset;
  public int noteHead;
  public int cellValue;
  public static int animFrame5;
  public int beatDelay;
  public int missedNotes;
  public int lastGoodTime;
  public int enemyX;
  public int boardWidth;
  public static int spriteIndex;
  public int boardHeight;
  public int missCount = 0;
  public int hitCount;
  public int perfectHits;
  public int comboCount;
  public static int frameCounter;
  public int bestStreak;
  public int energy;
  public int repeatCount;
  public static int cursorRow2;
  public static int panelStyle;
  public static boolean fullVersion;
  public static int downloadPercent;
  public static int bonusTotal;
  private static int scrollTimer;
  public static int hiddenTimer;
  public static int cooldown;
  public static boolean audioReady;
  public static int menuLevel;
  
  private void drawItemText()
  {
    if (levelFlags[currentLevel].length != 4)
    {
      if ((cursorX2 != 2) && (cursorX2 != 1))
      {
        String paraWidth = null;
        if (levelFlags[currentLevel][(3 + bonusPoints2 * 2 + 0)] == 79)
        {
          // The percentage appears only in the full version once a download percent exists.
          // Otherwise string 80 is shown.
          if ((fullVersion) && (downloadPercent != 0)) {
            paraWidth = new StringBuffer().append(getString(levelFlags[currentLevel][(3 + bonusPoints2 * 2 + 0)])).append(" ").append(downloadPercent).append("%").toString();
          } else {
            paraWidth = getString(80);
          }
        }
        else
        {
          paraWidth = getString(levelFlags[currentLevel][(3 + bonusPoints2 * 2 + 0)]);
        }
        // Row offset from the scrolled top, plus half a row height, plus the header height.
        int y2 = (bonusPoints2 - scrollOffset) * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0) >> 1) + cursorSprite.getHeight(0) + 0;
        int w = 0;
        w = measureText(paraWidth, spriteSheets[1]) + spriteSheets[3].getWidth(3);
        if (levelFlags[currentLevel][(3 + bonusPoints2 * 2 + 0)] == 79) {
          // Entry 79 adds 1.5 times the width of frame 11. For a width of 8 this adds 12.
          w += spriteSheets[3].getWidth(11) + (spriteSheets[3].getWidth(11) >> 1);
        }
        // selection markers on both sides of the item text
        spriteSheets[3].drawFrame(3 + animFrame, 128 - w >> 1, y2, 0);
        spriteSheets[3].drawFrame(5 + animFrame, 128 - (128 - w >> 1), y2, 0);
      }
    }
  }
  
  private void updateState2()
  {
    switch (levelFlags[currentLevel][2])
    {
    case 0: 
      paintMenuItems();
      break;
    case 1: 
      drawCurrentItem();
      break;
    case 2: 
      drawItems();
      break;
    case 3: 
      drawStatsPanel();
      break;
    case 4: 
      drawGroupTitle();
      break;
    case 5: 
      drawLevelInfo();
      break;
    case 6: 
      drawSelectedIcon();
      break;
    case 7: 
      drawStageList();
      break;
    case 10: 
      drawMainMenu();
      break;
    case 11: 
      drawMenuList(true);
      break;
    case 12: 
      handleOption();
      break;
    case 13: 
      updateIntro();
      break;
    case 14: 
      showTitle();
    case 8: case 9: 
    default: 
      break;
    }
  }
  
  private void drawCurrentItem()
  {
    updateAnimAround();
    // Eases the scroll back by 6 per frame and never below 0.
    scrollOffset -= 6;
    if (scrollOffset < 0) {
      scrollOffset = 0;
    }
    if (bonusPoints2 < sprites.length)
    {
      sprites[bonusPoints2].drawFrame(0, 42, cursorSprite.getHeight(0), 0);
      int w = cursorSprite.getHeight(0) + sprites[bonusPoints2].getHeight(0);
      // Centres the label between the bottom of the item sprite and 116.
      drawString(1, spriteSheets[1], getString(levelFlags[currentLevel][(3 + bonusPoints2 * 2 + 0)]), 42, w + (116 - w >> 1) + 0, 3);
      if (pendingAction == -1)
      {
        // With no pending action the item's own button (94 + item) is shown. Otherwise no button
        // is shown.
        panelStyle = 34;
        drawButtonPanel(94 + bonusPoints2, false);
      }
      else
      {
        panelStyle = 34;
        drawButtonPanel(-1, false);
      }
      if (mode == 0)
      {
        int cX = 42 + (sprites[bonusPoints2].getWidth(0) >> 1);
        int cmdsX = cX + (128 - cX >> 1);
        if (goMusicPlayer)
        {
          // progress bar
          graphics.setColor(16036608);
          // gameSpeed is read as a percentage of the 32-pixel outline, so 50 fills 16 pixels.
          graphics.fillRect(cmdsX - 8, cursorSprite.getHeight(0) - 10 + (116 - (cursorSprite.getHeight(0) - 10) >> 1), gameSpeed * 32 / 100, 3);
          graphics.setColor(0);
          graphics.drawRect(cmdsX - 8, cursorSprite.getHeight(0) - 10 + (116 - (cursorSprite.getHeight(0) - 10) >> 1), 32, 3);
          paintOverLay();
        }
        else if ((animSprite != null) && (pendingAction == -1))
        {
          int frame = animSprite.nextFrame(0, 0);
          int y = animSprite.getHeight(frame) + animSprite.getOffset(frame);
          animSprite.paint(0, animIndex, cmdsX, cursorSprite.getHeight(0) - 10 + (116 - (cursorSprite.getHeight(0) - 10) >> 1) + (animSprite.getHeight(frame) >> 1) - y, 0);
          // Advances only when animFrame3 is odd, which halves the animation rate.
          animIndex += animFrame3 & 0x1;
          if (animSprite.getFrameCount(0) <= animIndex) {
            animIndex = 0;
          }
        }
      }
    }
  }
  
  private void drawItemLabels()
  {
    if (levelFlags[currentLevel].length != 4)
    {
      String label = getString(levelFlags[currentLevel][(3 + bonusPoints2 * 2 + 0)]);
      int top = cursorSprite.getHeight(0) + sprites[bonusPoints2].getHeight(0);
      int y = top + (116 - top >> 1);
      int w = measureText(label, spriteSheets[1]) + spriteSheets[3].getWidth(3);
      spriteSheets[3].drawFrame(5 + animFrame, 42 - (w >> 1) - spriteSheets[3].getWidth(5), y, 0);
      spriteSheets[3].drawFrame(3 + animFrame, 42 + (w >> 1) + spriteSheets[3].getWidth(5), y, 0);
    }
  }
  
  private void drawStateOverlay()
  {
    switch (levelFlags[currentLevel][2])
    {
    case 0: 
      drawItemText();
      break;
    case 1: 
      drawItemLabels();
      break;
    case 2: 
      drawNavArrows();
      break;
    case 3: 
      drawScoreBadges();
      break;
    case 4: 
      break;
    case 5: 
      drawButtons();
      break;
    case 6: 
      break;
    case 7: 
      drawCursor2();
    case 8: case 9: 
    default: 
      break;
    }
  }
  
  private void updateFrame()
  {
    paintLevelPanel();
    paintHeaderText();
    updateState2();
    drawPanel();
    drawStatus();
    drawStateOverlay();
  }
  
  private void tick() {
    if (navDirection == -1) {
      setScreenState(0);
      // Screen types 2 and 7 override the state just set.
      if ((currentLevel == 2) || (currentLevel == 7)) {
        setScreenState(2);
      }
    }
    if (hasSaveSlot)
    {
      commitSelection();
      refreshSelection();
    }
    frameCounter2 += (int)frameDelta;
    if ((levelFlags[currentLevel][2] == 2) && (hiddenTimer == 2))
    {
      // On screen type 2 with hiddenTimer 2 the marker blinks twice as fast. Resetting to 0 drops
      // any overshoot past the threshold.
      if (frameCounter2 >= 250)
      {
        animFrame = (animFrame + 1 & 0x1);
        frameCounter2 = 0;
      }
    }
    else if (frameCounter2 >= 500)
    {
      animFrame = (animFrame + 1 & 0x1);
      frameCounter2 = 0;
      if ((levelFlags[currentLevel][2] == 2) && (hiddenTimer == 5)) {
        // On screen type 2 with hiddenTimer 5, cooldown counts blinks.
        cooldown += 1;
      }
    }
    tickTimer();
    updateFrame();
    if (depthLevel > 0)
    {
      depthLevel -= (int)frameDelta;
      if (depthLevel <= 0)
      {
        if ((levelFlags[currentLevel][2] != 2) && (levelFlags[currentLevel][2] != 7)) {
          queueTrack(0, songData[(songIndex * 6 + 0)]);
        } else {
          refreshSelection();
        }
        // -1 marks the countdown as done, so the block above runs only once.
        depthLevel = -1;
      }
    }
    // While cursorX2 is 1 or 2, only updateMenuInput runs. cursorX2 becoming 3 ends the screen and
    // returns early.
    if ((cursorX2 == 2) || (cursorX2 == 1))
    {
      updateMenuInput();
      if (levelFlags[currentLevel][2] == 0)
      {
        drawMenuOptions(422);
        if (cursorX2 == 3)
        {
          resetToMenu();
          return;
        }
      }
      else if (levelFlags[currentLevel][2] == 10)
      {
        if (cursorX2 == 2)
        {
          drawMenuOptions(421);
        }
        else if (cursorX2 == 1)
        {
          drawMenuOptions(423);
          // Returns the selection to the first entry for this dialog.
          bonusPoints2 = 0;
        }
        if (cursorX2 == 3)
        {
          resetProgress();
          enterMode(1);
          return;
        }
      }
      else if (levelFlags[currentLevel][2] == 2)
      {
        drawMenuOptions(398);
        return;
      }
    }
    else
    {
      handleInput();
    }
  }
  
  private void resetMenuState()
  {
    showPanel(-1);
    jumpCount = 0;
    if (pageStartIndex == null)
    {
      // Created once with 30 entries. Entry 0 is 0 and -1 marks a page start not yet measured.
      // drawMenuList fills entry jumpCount+1 the first time page jumpCount is laid out.
      pageStartIndex = new int[30];
      pageStartIndex[0] = 0;
      for (int type = 1; type < 30; type++) {
        pageStartIndex[type] = -1;
      }
    }
  }
  
  private void navigateMenu()
  {
    if (isPressed(2304))
    {
      jumpCount += 1;
      // Reads the start that drawMenuList recorded for this page. The call below with false lays
      // the page out without drawing, to record the following page's start.
      bonusPoints2 = pageStartIndex[jumpCount];
      drawMenuList(false);
      // Values from 120 up select help pages, one per page-height worth of lines. With 10 lines
      // per page and 5 pageStarts, the cap is 160, so the highest value is 159.
      if (bonusPoints2 >= 120 + (pageStarts.length - 1) * ((160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) - cursorSprite.getHeight(0) + 0) / (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0)))
      {
        bonusPoints2 = (120 + (pageStarts.length - 1) * ((160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) - cursorSprite.getHeight(0) + 0) / (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0)) - 1);
        jumpCount -= 1;
      }
      return;
    }
    if (isPressed(1028))
    {
      jumpCount -= 1;
      if (jumpCount < 0) {
        jumpCount = 0;
      }
      bonusPoints2 = pageStartIndex[jumpCount];
    }
  }
  
  private void drawHelpText(int type)
  {
    short x = cursorSprite.getHeight(0);
    drawTextLine(1, getString(pageTitleKeys[type]), 64, x, 17);
    int y = x + (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0);
    String info = "";
    int w3 = 0;
    // Joins strings pageStarts[type] up to pageStarts[type + 1] - 1, each followed by a space, so
    // type must be below pageStarts.length - 1.
    for (int i = pageStarts[type]; i < pageStarts[(type + 1)]; i++) {
      info = new StringBuffer().append(info).append(getString(i)).append(" ").toString();
    }
    spriteSheets[0].wrapText(info, 126, 160);
    drawStyledText(0, info, 64, y, 128, spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0 << 1, 0, 17);
  }
  
  private void drawMenuList(boolean scroll)
  {
    // Indices 117 to 236 are text strings, so values below 120 walk text lines and higher values
    // select help pages.
    if (bonusPoints2 + 117 < 237)
    {
      int y = cursorSprite.getHeight(0);
      spriteSheets[0].spacing = 1;
      int h = 0;
      int last = 0;
      String info = null;
      int i = bonusPoints2;
      for (; (y < cursorSprite.getHeight(0) + (160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) - cursorSprite.getHeight(0) + 0)) && (i + 117 < 237); i++)
      {
        info = expandPlaceholders(i + 117);
        short[] w = spriteSheets[0].wrapText(info, 118, spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0 << 1);
        // An entry that would cross the page bottom is remembered in last and starts the next
        // page.
        if (y + w[0] * (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0) >= cursorSprite.getHeight(0) + (160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) - cursorSprite.getHeight(0) + 0))
        {
          last = i;
          break;
        }
        // With scroll false this only measures. Drawing stops at the recorded start of the next
        // page.
        if ((scroll) && (i < pageStartIndex[(jumpCount + 1)])) {
          spriteSheets[0].drawLines(info, w, 64, y, 0, 4, 17);
        }
        y += w[0] * (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0);
      }
      spriteSheets[0].spacing = 0;
      if (pageStartIndex[(jumpCount + 1)] == -1)
      {
        // step back to the last short (separator) string so a page never starts mid-paragraph
        for (info = getString(i + 117); info.length() > 1; info = getString(i + 117)) {
          i--;
        }
        // The loop exits only on a string of length 0 or 1, so this moves i to just past that
        // separator.
        if (info.length() <= 1) {
          i++;
        }
        pageStartIndex[(jumpCount + 1)] = i;
        // Falls back to cutting at the overflowing entry when stepping back reached the current
        // page's own start or went more than 2 entries back.
        if ((pageStartIndex[jumpCount] == pageStartIndex[(jumpCount + 1)]) || (last - i > 2)) {
          pageStartIndex[(jumpCount + 1)] = last;
        }
      }
    }
    else
    {
      if (scroll) {
        // Help page number = (bonusPoints2 - 120) / lines per page. With 10 lines per page, 130
        // gives page 1.
        drawHelpText((bonusPoints2 + 117 - 237) / ((160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) - cursorSprite.getHeight(0) + 0) / (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0)));
      }
      if (pageStartIndex[(jumpCount + 1)] == -1) {
        pageStartIndex[(jumpCount + 1)] = (pageStartIndex[jumpCount] + (160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) - cursorSprite.getHeight(0) + 0) / (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0));
      }
    }
    drawScrollArrows();
  }
  
  private void drawScrollArrows()
  {
    if (bonusPoints2 != 0) {
      spriteSheets[3].drawFrame(13 + animFrame, 64, cursorSprite.getHeight(0) - spriteSheets[3].getHeight(13), 0);
    }
    if (bonusPoints2 < 120 + (pageStarts.length - 2) * ((160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) - cursorSprite.getHeight(0) + 0) / (spriteSheets[0].getCellWidth() + spriteSheets[0].spacing - 0))) {
      spriteSheets[3].drawFrame(15 + animFrame, 64, 160 - cursorSprite.getHeight(1) - spriteSheets[3].getHeight(15) + 0, 0);
    }
  }
  
  private void resetCursorRow()
  {
    cursorRow2 = 0;
    showPanel(-1);
  }
  
  private static void moveCursorUpDown()
  {
    if ((isPressed(8256)) || (isPressed(64)))
    {
      cursorRow2 += 1;
      // Rows map to strings 103 to 115, and row 6 (string 109) is skipped both ways. Going down
      // past row 12 wraps to 0, and going up from 0 wraps to 12.
      if (cursorRow2 + 103 == 109) {
        cursorRow2 += 1;
      }
      if (cursorRow2 + 103 > 115)
      {
        cursorRow2 = 0;
        return;
      }
    }
    else if ((isPressed(4112)) || (isPressed(16)))
    {
      cursorRow2 -= 1;
      if (cursorRow2 + 103 == 109) {
        cursorRow2 -= 1;
      }
      if (cursorRow2 < 0) {
        cursorRow2 = 12;
      }
    }
  }
  
  private void handleOption()
  {
    drawTitle();
  }
  
  private void selectMenuItem()
  {
    if (bonusPoints2 == 4)
    {
      if ((fullVersion) && (cursorX2 != 2) && (cursorX2 != 1)) {
        enterMode(2);
      }
    }
    else if (bonusPoints2 == 2)
    {
      difficulty = (difficulty + 1 & 0x1);
    }
    else if (bonusPoints2 == 3)
    {
      languageIndex += 1;
      if (languageIndex >= 7) {
        languageIndex = 0;
      }
      // Each language owns chunks 2*i and 2*i+1. For languageIndex 2 the mask is bits 4 and 5
      // (0x30). The chunks are taken before unloadResources is called.
      loadResourceChunks("/str", (long)(1 << 0 + 2 * languageIndex | 1 << 1 + 2 * languageIndex));
      storeStringData(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
      unloadResources();
    }
    else if (bonusPoints2 == 0)
    {
      audioReady = !audioReady;
      if (audioReady) {
        // tick counts this down by frameDelta and then queues the track. On screen types 2 and 7
        // it refreshes the selection instead.
        depthLevel = 1500;
      } else {
        stopPlayer();
      }
    }
    else if (bonusPoints2 == 1)
    {
      musicOn = !musicOn;
      if (musicOn) {
        vibrate2(100);
      }
    }
  }
  
  private static void moveMenuSelection()
  {
    if (isPressed(2304))
    {
      bonusPoints2 += 1;
      // Entry 4 is reachable only when fullVersion is set. Down wraps to 0 and up wraps to the
      // last reachable entry.
      if ((!fullVersion) && (bonusPoints2 == 4)) {
        bonusPoints2 += 1;
      }
      if (bonusPoints2 >= 5) {
        bonusPoints2 = 0;
      }
    }
    else if (isPressed(1028))
    {
      bonusPoints2 -= 1;
      if ((!fullVersion) && (bonusPoints2 == 4)) {
        bonusPoints2 -= 1;
      }
      if (bonusPoints2 < 0) {
        if (fullVersion) {
          bonusPoints2 = 4;
        } else {
          bonusPoints2 = 3;
        }
      }
    }
  }
  
  private void drawMainMenu()
  {
    // Centres four row heights in 80 pixels. A 14-pixel row gives (80 - 56) / 2 = 12.
    int margin = 80 - 4 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) >> 1;
    String soundOnOff = null;
    if (audioReady) {
      soundOnOff = new StringBuffer().append(getString(416)).append(" ").append(getString(419)).toString();
    } else {
      soundOnOff = new StringBuffer().append(getString(416)).append(" ").append(getString(420)).toString();
    }
    if (bonusPoints2 == 0)
    {
      drawString(1, spriteSheets[1], soundOnOff, 64, 0 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
      drawMenuLabel(soundOnOff, 0 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], soundOnOff, 64, 0 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
    }
    String musicOnOff;
    if (musicOn) {
      musicOnOff = new StringBuffer().append(getString(417)).append(" ").append(getString(419)).toString();
    } else {
      musicOnOff = new StringBuffer().append(getString(417)).append(" ").append(getString(420)).toString();
    }
    if (bonusPoints2 == 1)
    {
      drawString(1, spriteSheets[1], musicOnOff, 64, 1 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
      drawMenuLabel(musicOnOff, 1 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], musicOnOff, 64, 1 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
    }
    // Difficulty is stored as 0 or 1 and shown as 1 or 2.
    String difficultyName = new StringBuffer().append(getString(415)).append(" ").append(difficulty + 1).toString();
    if (bonusPoints2 == 2)
    {
      drawString(1, spriteSheets[1], difficultyName, 64, 2 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
      drawMenuLabel(difficultyName, 2 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], difficultyName, 64, 2 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
    }
    String langString = getString(9 + languageIndex);
    if (bonusPoints2 == 3)
    {
      drawString(1, spriteSheets[1], langString, 64, 3 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
      drawMenuLabel(langString, 3 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], langString, 64, 3 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
    }
    String exitGameText = getString(418);
    if (bonusPoints2 == 4)
    {
      drawString(1, spriteSheets[1], exitGameText, 64, 4 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
      drawMenuLabel(exitGameText, 4 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin);
    }
    else if (fullVersion)
    {
      drawString(0, spriteSheets[1], exitGameText, 64, 4 * (spriteSheets[1].getCellWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + margin, 17);
    }
  }
  
  private void drawMenuLabel(String s, int y)
  {
    if ((cursorX2 != 2) && (cursorX2 != 1))
    {
      measureText(s, spriteSheets[1]);
    }
  }
  
  private void updateSelectionToggle()
  {
    updateAccumulator();
    if ((isPressed(8256)) || (isPressed(4112))) {
      bonusPoints2 = (bonusPoints2 + 1 & 0x1);
    }
  }
  
  private void updateAccumulator()
  {
    switch (bonusState)
    {
    case 0: 
      // Waits until the summed frameDelta reaches 1200 before any points move. In state 1 with no
      // points left, nothing changes.
      bonusCount += (int)frameDelta;
      if (bonusCount >= 1200) {
        bonusState = 1;
      }
      break;
    case 1: 
      if (bonusPoints > 0)
      {
        bonusCount = 0;
        // move one step of the highest decimal place per frame
        for (int type = 1000000; type > 0; type /= 10) {
          if (bonusPoints / type >= 1)
          {
            if (type != 1) {
              type >>= 2;
            }
            bonusTotal += type;
            bonusPoints -= type;
            if (bonusPoints == 0)
            {
              bonusPoints = 0;
              bonusState = 2;
            }
            break;
          }
        }
      }
      break;
    default: 
      break;
    }
  }
}
