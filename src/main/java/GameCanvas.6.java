import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;

public final class GameCanvas extends Canvas
  implements Runnable
{
  public static int songIndex = 0;
  /**
   * The table holds triples of low bound, high bound and value, mapping each five-wide range in
   * 0..44 to one value from 293 to 301.
   */
  public static final int[] RANGE_TABLE = { 0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34,
    299, 35, 39, 300, 40, 44, 301 };
  public static final int[] LANE_SPLINE = { 
    0, 2, 10, 16, 29 };
  // key masks of the five lanes, one row per key layout
  public static final int[][] fx = { { 2, 4112, 17444, 8256, 8 }, { 4240, 2, 17444, 8, 8768 } };
  // pairs of dance move and its duration in milliseconds
  public static final int[] chunkData = { 0, 5000, 1, 5000, 2, 7000 };
  public static final int[] missAniCount = { 0, 9, 18, 29 };
  public static int sceneState;
  public static int drawOffsetX;
  public static int drawOffsetY;
  public static final int[][] LAYOUT_TABLE;
  public static boolean wasHidden;
  public static int screenMode;
  public static boolean wasInterrupted;
  public static boolean loadingDone;
  public static long startTime;
  public static long frameDelta;
  public static boolean songMode;
  public static int transitionParam;
  public static byte[][] resourceData;
  public static int frameCount;
  public static int loadStep;
  public static int menuIndex;
  public static int menuScroll;
  public int messageIndex;
  public static int selectIndex;
  public int selectScroll;
  public Image backBuffer;
  public static int viewWidth;
  public static int viewHeight;
  public static Graphics3D graphics3d;
  public TriangleStripArray triangleStrips;
  private static boolean initialized;
  public long noteTimer;
  public Image titleImage;
  public static int menuResult;
  public int nextScreen;
  public static int blinkPhase;
  public static int blinkTimer;
  public static boolean courseReturn;
  public static int fadeCount;
  public static int chartVariant;
  public static Sprite[] spr;
  public int savedVolume;
  public int score;
  public int eatNun;
  public int eatNun2;
  public long missFlashEnd;
  public int eatLength;
  public int[] laneAnims;
  public static boolean isLaunch;
  public static boolean clearShown;
  public int[] padDef;
  public int padHalfNum;
  public static int phase;
  public int resumePhase;
  public int countdownTimer;
  public int countdownStep;
  public int countdownDir;
  public static int keyLayout;
  public static int resultStep;
  public static int introState;
  public int tutorialStep;
  public int tutorialId;
  public int endMode;
  public int padTop;
  public int padLeft;
  public int padHeight;
  public int nunWidth;
  public int padWidth;
  public int bonusCount;
  public int bonusTimer;
  public static long banMarginTime;
  public long failTime;
  public boolean fullComboShown;
  public static boolean feverActive;
  public int cellValue;
  public byte[][] evalBuff = new byte[8][];
  public int[] laneTimes;
  public byte[] laneHold;
  public byte[] laneHit;
  public byte[] laneJudge;
  public byte[] laneMarker;
  public byte[] laneFlash;
  public int beatInterval;
  public int judgeCount;
  public static int hitCount;
  public int perfectCount;
  public int greatCount;
  public int goodCount;
  public int badCount;
  public int outerHitCount;
  public static int padHalfNum1;
  public int maxCombo;
  public int combo = 0;
  public int grooveLevel;
  public int bonusMultiplier;
  public int feverMultiplier;
  public static int grooveGauge;
  public int grooveProgress;
  public int feverMeter;
  public int feverTime;
  public static int feverEffectTimer;
  public static int lastJudge;
  public int judgeTimer;
  public long nextDanceTime;
  public static int danceIndex;
  public int speedCycle;
  public static boolean isSoundOn;
  public static int restartFlag;
  public int outerLanes;
  public static int[] timingTable;
  public int grooveStep;
  public int missNum2;
  public static boolean clearFlag;
  public static int cheerLevel;
  public static int padBaseY;
  public static int missStreak;
  public boolean noMissRun;
  public int pauseTimer;
  public int effectFrame;
  public int judgeEffectTimer;
  public int flashTimer;
  public int judgeEffectId;
  public int resultTimer;
  public static int pauseMenuState;
  public static int scrollX;
  public static int scrollY;
  public static int scrollSpeed;
  public static int dialogCursor;
  public static int dialogTimer;
  public static int pauseCursor;
  public static int helpPage;
  public static int helpPageCount;
  public static int optionIndex;
  public static int optionValue;
  public boolean meterLocked;
  public int clearTimer;
  public int speedLevel = 1;
  public int difficulty;
  public int freeSongId;
  public static int noteHead;
  public static int noteTail;
  public int settingCursor;
  public int settingValue;
  public int settingTimer;
  public static int courseExit;
  public int menuAnim;
  public int endTimer;
  public static int endState;
  public static boolean soundOn;
  public static int currentSoundId;
  public static int volume;
  public static int retryWait;

  private void drawLaneLabel(int paramInt)
  {
    if (phase == 3) {
      return;
    }
    if ((this.laneMarker[paramInt] != 0) || (this.evalBuff[paramInt][70] != 0)) {
      // The text id is 63 + lane, plus 5 when keyLayout is even, so layout 0 reads 68..72 and
      // layout 1 reads 63..67. Lane 2 is centred at x 64.
      drawText(1, spr[1], getText(63 + paramInt + 5 * (keyLayout + 1 & 1)), 64 + (paramInt - 2) * spr[5].getFrameWidth(14), padBaseY - 1, 3);
    }
  }

  private void updateIntro()
  {
    switch (introState) {
    case 1:
      updateIntroScreen();
      requestRedraw();
      updateDancer();
      updateStage();
      if ((!isKeyPressed(32768)) && (!isKeyReleased(16416))) {
        break;
      }
      introState = 2;
      return;
    case 2:
      this.countdownStep = 0;
      this.countdownDir = 1;
      this.countdownTimer = 0;
      introState = 3;
      spr[1].frame = 0;
      requestRedraw();
      return;
    case 3:
      requestRedraw();
      return;
    case 4:
      this.countdownTimer += (int) frameDelta;
      // The step climbs every 100 ms up to 5, then counts back down and stops at -1. Going 0..5
      // and back to -1 takes 11 steps, about 1.1 s.
      if ((this.countdownStep != -1) && (this.countdownTimer >= 100)) {
        this.countdownStep += this.countdownDir;
        if (this.countdownStep == 5) {
          this.countdownDir = -1;
        }
        this.countdownTimer = 0;
      }
      scrollNotes();
      updateLanes();
      requestRedraw();
      updateCountdownSound();
      break;
    default:
      break;
    }
  }

  private void drawCountdown()
  {
    if (introState == 4) {
      for (int i = -2; i <= 2; i++) {
        // Pads up to the current step are lit. After the turn, the rest switch to frame 23, and
        // unplayed outer pads are greyed.
        if (this.countdownStep >= i + 2) {
          this.padTop = (64 + i * spr[5].getFrameWidth(14));
          spr[5].setPalette(i + 2);
          spr[5].drawFrame(14, 64 + i * spr[5].getFrameWidth(14), padBaseY, 0);
        } else if (this.countdownDir == -1) {
          this.padTop = (64 + i * spr[5].getFrameWidth(14));
          // outer lanes are drawn greyed out when they are not played
          if ((this.outerLanes == 0) && ((i == -2) || (i == 2))) {
            spr[5].setPalette(spr[5].paletteCount - 2);
          } else {
            spr[5].setPalette(i + 2);
          }
          spr[5].drawFrame(23, this.padTop, padBaseY, 0);
        }
      }
    }
  }

  private void resumeFromPause()
  {
    clearKeys();
    // Holds are dropped so that a key held across the pause earns no hold points.
    for (int i = 0; i < 5; i++) {
      this.laneHold[i] = 0;
    }
    // Resuming into the intro only resets the lead-in time. Otherwise the volume is restored, and
    // the song restarts only if play had not reached phase 4 or later.
    if (this.resumePhase != 1) {
      if (soundOn) {
        if (this.savedVolume > 0) {
          setVolume(this.savedVolume);
        }
        if (this.resumePhase < 4) {
          if (songMode) {
            playSound(0, songTable[songIndex * 6 + 0]);
          } else {
            playSound(0, this.freeSongId);
          }
          Thread.yield();
        }
      }
    } else {
      banMarginTime = -1500L;
    }
    setSceneState(4);
    phase = this.resumePhase;
  }

  private void updateGame()
  {
    if (screenMode != 8) {
      return;
    }
    if (sceneState == -1) {
      setSceneState(4);
    }
    // After the app was hidden or interrupted, the song is reloaded and the game pauses unless it
    // is already paused.
    if ((wasHidden) || (wasInterrupted)) {
      System.gc();
      requestRedraw();
      stopSong();
      if (songMode) {
        loadSong(songTable[songIndex * 6 + 0]);
      } else {
        loadSong(this.freeSongId);
      }
      if (phase != 3) {
        pauseGame();
      }
    }
    blinkTimer += (int) frameDelta;
    if (blinkTimer >= 500) {
      // blinkPhase flips between 0 and 1 every 500 ms.
      blinkPhase = blinkPhase + 1 & 1;
      blinkTimer = 0;
    }
    // While a fade runs, phase logic is skipped, but the pause key below is still read.
    if (fadeCount == 0) {
      switch (phase) {
      case 1:
        updateIntro();
        break;
      case 2:
        scrollNotes();
        updateLanes();
        updateLaneAnims();
        updateFever();
        updateAnimations();
        requestRedraw();
        break;
      case 3:
        switch (pauseMenuState) {
        case 1:
          updateMenuFade();
          updateHelp();
          scrollHelp();
          if (isKeyPressed(32768)) {
            System.gc();
            setSceneState(2);
            requestRedraw();
            updateMenuFade();
            pauseMenuState = 0;
          }
          break;
        case 2:
          handleConfirmInput();
          updatePauseMenu();
          // menuResult 2 asks for confirmation, 3 means confirmed, and 4 means cancelled and
          // returns to the main pause menu.
          if (menuResult == 2) {
            showConfirm(75);
            break;
          }
          if (menuResult == 3) {
            saveRecord();
            changeScreen(7, -transitionParam);
            if (songMode) {
              this.nextScreen = 2;
              courseExit = 1;
              courseReturn = true;
              return;
            }
            this.nextScreen = 7;
            return;
          }
          if (menuResult == 4) {
            pauseMenuState = 0;
            requestRedraw();
            updatePauseMenu();
          }
          break;
        case 3:
          handleConfirmInput();
          updatePauseMenu();
          if (menuResult == 2) {
            showConfirm(73);
            break;
          }
          if (menuResult == 3) {
            exitToMenu();
            return;
          }
          if (menuResult == 4) {
            pauseMenuState = 0;
            requestRedraw();
            updatePauseMenu();
          }
          break;
        case 4:
          handleConfirmInput();
          updatePauseMenu();
          if (menuResult == 2) {
            showConfirm(74);
            break;
          }
          if (menuResult == 3) {
            // restart the song from the beginning
            stopSong();
            if (songMode) {
              loadSong(songTable[songIndex * 6 + 0]);
            } else {
              loadSong(this.freeSongId);
            }
            clearKeys();
            initGame();
            resetResults();
            seekPlayer(0L);
            restartFlag = 1;
            retryWait = 0;
            setVolume(100);
            setSceneState(4);
            return;
          }
          if (menuResult == 4) {
            pauseMenuState = 0;
            requestRedraw();
            updatePauseMenu();
          }
          break;
        case 5:
          updateSettings();
          handleSettingsInput();
          break;
        default:
          handlePauseInput();
          updatePauseMenu();
          break;
        }
        break;
      case 4:
      case 5:
        updateResults();
        updateLanes();
        updateAnimations();
        requestRedraw();
        updateEnding();
        if ((this.endMode == 1) && (resultStep > 1) && (resultStep < 6)) {
          updateDancer();
        }
        break;
      default:
        break;
      }
    }
    if ((isKeyPressed(65536)) && (phase != 3)) {
      pauseGame();
    }
  }

  private void pauseGame()
  {
    this.pauseTimer = 0;
    pauseCursor = 0;
    // The phase to return to is saved before switching to 3, and the volume is saved before
    // pauseMusic.
    this.resumePhase = phase;
    phase = 3;
    setSceneState(2);
    clearKeys();
    pauseMenuState = 0;
    this.savedVolume = volume;
    pauseMusic();
  }

  private void setPadData()
  {
    this.padWidth = (toFixedPoint(80) / 79);
  }

  private void updatePadHeight()
  {
    // padHeight is 46 at padLeft 0 and 112 at padLeft 80.
    this.padHeight = (46 + this.padLeft * 66 / 80);
  }

  private void setPadPos(int paramInt1, int paramInt2)
  {
    this.padLeft = fromFixedRounded(paramInt2 * (this.padWidth - (70 - paramInt2 + 1)));
    updatePadHeight();
    paramInt1 -= 2;
    this.padTop = (paramInt1 * (this.padHeight / 5) + 64);

    this.nunWidth = (13 - fromFixedRounded(toFixedPoint((110 - this.padHeight) * 13) / 64));
    // nunWidth never exceeds 13.
    this.nunWidth = (this.nunWidth > 13 ? 13 : this.nunWidth);
    // The 80 offset is added only after padHeight and nunWidth have used the raw value.
    this.padLeft += 80;
  }

  private void loadGame()
  {
    for (int i = 0; i < 8; i++) {
      this.evalBuff[i] = new byte[84];
    }
    this.laneTimes = new int[10];
    this.laneHold = new byte[5];
    this.laneHit = new byte[5];
    this.laneJudge = new byte[5];
    this.laneMarker = new byte[5];
    this.laneFlash = new byte[5];
    this.laneAnims = new int[10];

    loadResource("/d2");

    chartVariant = 0;
    byte[] arrayOfByte = takeChunk(3 + chartVariant);
    timingTable = new int[arrayOfByte.length / 2];
    for (int i = 0; i < arrayOfByte.length / 2; i++) {
      // Each entry is a signed 16-bit little-endian value built from two bytes, and an odd
      // trailing byte is ignored. The table is filled before unloadResources is called.
      timingTable[i] = (short)((arrayOfByte[(2 * i)] & 0xFF) | (
        (arrayOfByte[(2 * i + 1)] & 0xFF) << 8));
    }
    unloadResources();

    // Column 5 of the song row gives the beat interval in milliseconds: a value of 120 gives 500.
    // A 0 in that column would throw ArithmeticException here.
    this.beatInterval = (60000 / songTable[(songIndex * 6 + 5)]);
    setPadData();
    this.endMode = 0;
    initGame();
    // A padBaseY of -1 means it has not been computed yet; once set, it carries over to later
    // loads.
    if (padBaseY == -1)
    {
      this.padLeft = fromFixedRounded(69 * (this.padWidth - 2));
      this.padLeft += 80;
      padBaseY = this.padLeft;
    }
    initStageGraphics();
  }

  private void initGame()
  {
    pauseCursor = 0;
    clearShown = false;
    this.fullComboShown = false;
    feverActive = false;
    isLaunch = false;
    isSoundOn = true;
    this.judgeCount = 0;
    this.noteTimer = 0L;
    this.missFlashEnd = 0L;
    this.eatLength = -20;
    this.eatNun = -10;
    this.eatNun2 = 0;
    hitCount = 0;
    this.perfectCount = 0;
    this.greatCount = 0;
    this.goodCount = 0;
    this.badCount = 0;
    this.outerHitCount = 0;
    this.maxCombo = 0;
    this.combo = 0;
    this.grooveLevel = 1;
    this.feverMultiplier = 1;
    this.score = 0;
    this.feverMeter = 0;
    feverEffectTimer = 0;
    lastJudge = -1;
    this.judgeTimer = 0;
    this.effectFrame = 0;
    this.judgeEffectTimer = 0;
    this.flashTimer = 0;
    phase = 1;
    resetDancer();
    // A tutorial starts only when tutorialId is set and tutorialStep is still -1. Otherwise the
    // intro goes straight to countdown setup.
    if ((this.tutorialId != -1) && (this.tutorialStep == -1)) {
      this.tutorialStep = 0;
      introState = 1;
    } else {
      introState = 2;
    }
    banMarginTime = -1500L;
    this.bonusCount = 0;
    this.bonusTimer = 0;
    this.nextDanceTime = 0L;
    // A value of 100 or less gives 125, 101 to 129 or above 300 gives 100, and 130 to 300 gives
    // 75. updateDance scales each move duration by this percentage, so 5000 ms at 125 lasts 6250
    // ms.
    if (songTable[(songIndex * 6 + 5)] <= 100)
      this.speedCycle = 125;
    else if ((songTable[(songIndex * 6 + 5)] <= 129) || 
      (songTable[(songIndex * 6 + 5)] > 300))
      this.speedCycle = 100;
    else {
      this.speedCycle = 75;
    }
    this.judgeEffectId = -1;
    this.outerLanes = 0;
    padHalfNum1 = 0;
    // Any pad 3 or 4 enables the outer lanes, and padHalfNum1 counts entries that are neither 5
    // nor 6.
    for (int i = 0; i < this.padHalfNum; i++) {
      if ((this.padDef[i] == 3) || (this.padDef[i] == 4)) this.outerLanes = 1;
      if ((this.padDef[i] != 5) && (this.padDef[i] != 6)) padHalfNum1 += 1;
    }
    resetGroove();
    danceIndex = -1;
    applyDanceMove();
    seekPlayer(0L);
    // This scales gauge units to the width of sprite 8's frame minus 6 pixels. It needs
    // timingTable loaded, and a timingTable[5] of 4 would divide by zero.
    this.missNum2 = fromFixedRounded(toFixedPoint(1) / (timingTable[5] - 4) * (spr[8].getFrameWidth(0) - 6));
    clearEvalBuff();
    resetLaneAnims();
    missStreak = 0;
    this.bonusMultiplier = 1;
    clearFlag = false;
    cheerLevel = 6;
    initNoteQueue();
  }

  private void clearEvalBuff()
  {
    for (int i = 83; i >= 0; i--) {
      for (int j = 0; j < 8; j++) {
        this.evalBuff[j][i] = 0;
      }
    }
  }

  private void resetGroove()
  {
    grooveGauge = timingTable[1];
    this.grooveProgress = 0;
    this.grooveStep = 0;
    this.failTime = -1L;
  }

  private void updateGroove(boolean paramBoolean)
  {
    // Every judgement moves progress by timingTable[3]. A hit outside fever adds timingTable[2] on
    // top. A hit in fever jumps straight to timingTable[4], so the check below always raises the
    // gauge.
    this.grooveProgress += timingTable[3];
    if (!paramBoolean) {
      missStreak += 1;
      grooveGauge -= (missStreak >> 1) - 1;
    } else {
      missStreak = 0;
      if (!feverActive) {
        this.grooveProgress += timingTable[2];
      } else {
        this.grooveProgress = timingTable[4];
        grooveGauge += 1;
      }
    }
    // When progress crosses timingTable[4] in either direction, the gauge moves one step and
    // progress restarts. The top of the gauge is clamped at timingTable[5].
    if (this.grooveProgress >= timingTable[4]) {
      this.grooveProgress = 0;
      this.grooveStep = 0;
      grooveGauge += 1;
      if (grooveGauge >= timingTable[5]) {
        grooveGauge = timingTable[5];
      }
      updateGrooveLevel();
      return;
    }
    if (-this.grooveProgress >= timingTable[4]) {
      this.grooveProgress = 0;
      this.grooveStep = 0;
      grooveGauge -= 1;
      updateGrooveLevel();
      // an empty gauge ends the song once
      if (grooveGauge < 0) {
        grooveGauge = 0;
        // failTime -1 means no failure yet, and on failure it takes the current banMarginTime. An
        // exception from onGameOver is dropped so that judgeEffectId is still set.
        if (this.failTime == -1L) {
          this.failTime = banMarginTime;
          try {
            onGameOver();
          } catch (Exception localException) {
          }
          this.judgeEffectId = 50;
        }
      }
    }
  }

  public static int getGrooveHighLevel()
  {
    return timingTable[7];
  }

  public static int getGrooveMidLevel()
  {
    return timingTable[6];
  }

  private void updateGrooveLevel()
  {
    if (grooveGauge >= timingTable[7]) {
      this.grooveLevel = 3;
      return;
    }
    if (grooveGauge >= timingTable[6]) {
      this.grooveLevel = 2;
      return;
    }
    this.grooveLevel = 1;
  }

  private void addFeverMeter(int paramInt)
  {
    if (feverActive) {
      return;
    }
    if ((this.meterLocked) && (paramInt < 0)) {
      return;
    }
    // Once the meter reaches exactly 6000 it stays frozen, even against negative amounts, until
    // fever spends it. Otherwise it is clamped to 0..6000. While fever runs nothing is added, and
    // meterLocked blocks only losses.
    if (this.feverMeter != 6000) {
      this.feverMeter += paramInt;
      if (this.feverMeter < 0) {
        this.feverMeter = 0;
        return;
      }
      if (this.feverMeter > 6000) {
        this.feverMeter = 6000;
      }
    }
  }

  private void updateFever()
  {
    if (feverActive) {
      this.feverTime -= (int) frameDelta;
      // The meter drains in step with the fever time: with 5000 ms left it shows 6000 / 10000 *
      // 5000 = 3000.
      this.feverMeter = fromFixedRounded(toFixedPoint(6000) / 10000 * this.feverTime);
      if (this.feverTime <= 0) {
        this.feverMultiplier = 1;
        feverActive = false;
        this.feverMeter = 0;
      }
    }
  }

  private void releaseGame()
  {
    releaseResources();
    this.laneAnims = null;
    for (int i = 0; i < 8; i++) {
      this.evalBuff[i] = null;
    }
    this.laneFlash = null;
    this.laneJudge = null;
    this.laneMarker = null;
    this.laneTimes = null;
    this.laneHold = null;
    this.laneHit = null;
    // timingTable is static, so the groove getters throw NullPointerException after this until
    // loadGame runs again.
    timingTable = null;
  }

  private static void setSoundEnable(boolean paramBoolean)
  {
    // Volumes change only while playing, after launch, and when the requested state differs. If a
    // call throws, isSoundOn keeps its old value, so the next call tries again.
    if ((isPlaying()) && (isSoundOn != paramBoolean) && (isLaunch))
      try
      {
        if (paramBoolean)
        {
          setChannelVolume(0, 100);
          setChannelVolume(1, 100);
          setChannelVolume(2, 100);
        } else {
          setChannelVolume(0, 0);
          setChannelVolume(1, 0);
          setChannelVolume(2, 0);
        }
        isSoundOn = paramBoolean;
        return;
      } catch (Exception localException) {
        return;
      }
  }

  private void onMiss(int paramInt)
  {
    this.laneHold[paramInt] = 0;
    setSoundEnable(false);
    // Further misses do not extend an active flash; only an expired flash restarts for 500 ms.
    if (this.missFlashEnd < System.currentTimeMillis()) {
      this.missFlashEnd = (System.currentTimeMillis() + 500L);
    }
    startVibration(500);
    playMissSound();
    // The lane is stored as lane + 1 so that 0 can mean no lane.
    this.eatNun = (paramInt + 1);
  }

  private void resetLaneAnims()
  {
    for (int i = 0; i < 10; i += 2) {
      this.laneAnims[i] = -1;
      this.laneAnims[(i + 1)] = 0;
    }
  }

  // length of the hold note that starts at the judge line of the lane, 0 if none
  private int countHoldLength(int paramInt)
  {
    int i = 0;
    // The scan covers judge row 70 plus a margin that grows with timingTable[0]. With
    // timingTable[0] = 0 the margin sums use 80, so rows 71 down to 68 are read. A run of 1 cells
    // counts only when it ends on a 2 or 3 cell. A run that ends on anything else, or that reaches
    // the scan end, yields 0.
    for (int j = 70 + ((timingTable[0] + 80 >> 1) + (timingTable[0] + 80) / 3) / 44; j
        >= 70 - (timingTable[0] + 80 + (timingTable[0] + 80) / 3) / 44; j--) {
      this.cellValue = this.evalBuff[paramInt][j];
      if (this.cellValue == 1) {
        i++;
      } else if (i > 0) {
        if ((this.cellValue != 2) && (this.cellValue != 3)) {
          return 0;
        }
        return i;
      }
    }
    return 0;
  }

  private void updateLaneAnims()
  {
    // laneAnims holds one pair per lane: the animation id (-1 for none) and a tick count.
    for (int i = 0; i < 10; i += 2) {
      if (this.laneAnims[i] != -1) {
        this.laneAnims[(i + 1)] += 1;
        if (this.laneAnims[(i + 1)] >= spr[5].getFrameDelay(this.laneAnims[i])) {
          // Animation 0 plays for one frame delay and then goes idle, while others keep looping
          // with the tick reset.
          if (this.laneAnims[i] == 0) {
            this.laneAnims[i] = -1;
          }
          this.laneAnims[(i + 1)] = 0;
        }
      } else {
        this.laneAnims[(i + 1)] = 0;
      }
    }
  }

  private void startLaneAnim(int paramInt)
  {
    // A tap uses animation 0. A hold run found by countHoldLength, or a 2 cell at the judge row,
    // uses animation 1.
    if ((countHoldLength(paramInt) <= 0) && (this.evalBuff[paramInt][70] != 2)) {
      this.laneAnims[(paramInt << 1)] = 0;
    } else {
      this.laneAnims[(paramInt << 1)] = 1;
    }
    this.laneAnims[((paramInt << 1) + 1)] = 0;
  }

  private void onGreat(int paramInt)
  {
    if (phase == 2) {
      this.judgeEffectId = 52;
      this.judgeEffectTimer = 15;
    }
    setSoundEnable(true);
    this.laneHold[paramInt] = 3;
    startLaneAnim(paramInt);
    // Multiplying before dividing matters because the integer division truncates. A perfect (20)
    // with fever 4 and difficulty 0 gives 80 / 10 = 8, while 20 / 10 alone gives 2 and a great
    // gives 18 / 10 = 1. In song mode the divisor is column 1 of the song row, which must not be
    // 0.
    this.score += 18 * this.bonusMultiplier * this.feverMultiplier / (songMode ? songTable[(songIndex * 6 + 1)] : 
      this.difficulty == 0 ? 10 : this.difficulty == 1 ? 5 : 1);
    addFeverMeter(18);
    this.greatCount += 1;
    countHit(paramInt);
    this.laneHit[paramInt] = 5;
  }

  private void onGood(int paramInt)
  {
    if (phase == 2) {
      this.judgeEffectId = 52;
      this.judgeEffectTimer = 15;
    }
    setSoundEnable(true);
    this.laneHold[paramInt] = 2;
    startLaneAnim(paramInt);
    this.score += 15 * this.bonusMultiplier * this.feverMultiplier / (songMode ? songTable[(songIndex * 6 + 1)] : 
      this.difficulty == 0 ? 10 : this.difficulty == 1 ? 5 : 1);
    addFeverMeter(15);
    this.goodCount += 1;
    countHit(paramInt);
    this.laneHit[paramInt] = 5;
  }

  private void onPerfect(int paramInt)
  {
    if (phase == 2) {
      this.judgeEffectId = 51;
      this.judgeEffectTimer = 15;
    }
    setSoundEnable(true);
    this.laneHold[paramInt] = 1;
    startLaneAnim(paramInt);
    this.score += 20 * this.bonusMultiplier * this.feverMultiplier / (songMode ? songTable[(songIndex * 6 + 1)] : 
      this.difficulty == 0 ? 10 : this.difficulty == 1 ? 5 : 1);
    addFeverMeter(20);
    this.perfectCount += 1;
    countHit(paramInt);
    this.laneHit[paramInt] = 5;
  }

  private void countHit(int paramInt)
  {
    hitCount += 1;
    if ((paramInt == 0) || (paramInt == 4)) {
      this.outerHitCount += 1;
    }
    spawnHitEffect(true, paramInt);
    // The combo is not raised here; this only records the highest combo reached.
    if (this.maxCombo < this.combo) {
      this.maxCombo = this.combo;
    }
  }

  private void checkLanePress(int paramInt)
  {
    // A laneHit of 5 marks a lane as already judged, so repeat presses are ignored. Misses count
    // only in phase 2, so presses during the countdown never break the combo.
    if ((isKeyPressed(fx[keyLayout][paramInt])) && (this.laneHit[paramInt] != 5)) {
      if (this.laneJudge[paramInt] == 1) {
        onPerfect(paramInt);
      } else if (this.laneJudge[paramInt] == 3) {
        onGreat(paramInt);
      } else if (this.laneJudge[paramInt] == 2) {
        onGood(paramInt);
      } else if (phase == 2) {
        onMiss(paramInt);
        this.combo = 0;
        updateGroove(false);
        this.noMissRun = false;
      }
    }
    // a full meter can be spent on fever time
    if ((isKeyPressed(257)) && (this.feverMeter == 6000) && (phase == 2)) {
      feverActive = true;
      // Fever gives four times the score for 10000 ms, which updateFever counts down by frame
      // time.
      this.feverMultiplier = 4;
      this.feverTime = 10000;
      startFlash(45);
      feverEffectTimer = 10;
    }
  }

  private void updateDance()
  {
    long currentTimeMillis = System.currentTimeMillis();
    if (this.nextDanceTime <= currentTimeMillis) {
      danceIndex += 2;
      if (danceIndex >= chunkData.length) {
        danceIndex = 0;
      }
      this.nextDanceTime = (currentTimeMillis + chunkData[(danceIndex + 1)] * this.speedCycle / 100);
      applyDanceMove();
    }
  }

  private void checkLaneHold(int paramInt)
  {
    if (isKeyHeld(fx[keyLayout][paramInt])) {
      if (this.laneHold[paramInt] > 0) {
        // Points accrue on every frame the hold is alive, so the total depends on frame rate. The
        // hold ends when the judge row is empty and no judgement is pending.
        if ((this.evalBuff[paramInt][70] == 0) && (this.laneJudge[paramInt] == 0)) {
          this.laneHold[paramInt] = 0;
          return;
        }
        this.score += 10 * this.bonusMultiplier * this.feverMultiplier / (songMode ? songTable[(songIndex * 6 + 1)] : 
          this.difficulty == 0 ? 10 : this.difficulty == 1 ? 5 : 1);
        addFeverMeter(10);
        return;
      }
      this.laneHold[paramInt] = 0;
    }
  }

  private void checkLaneRelease(int paramInt)
  {
    if (isKeyReleased(fx[keyLayout][paramInt])) {
      // Releasing on a 3 cell at the judge row pays 10 points, and any release ends the hold.
      if (this.evalBuff[paramInt][70] == 3) {
        this.score += 10 * this.bonusMultiplier * this.feverMultiplier / (songMode ? songTable[(songIndex * 6 + 1)] : 
          this.difficulty == 0 ? 10 : this.difficulty == 1 ? 5 : 1);
      }
      this.laneHold[paramInt] = 0;
    }
  }

  private void updateLanes()
  {
    for (int i = 0; i < 5; i++) {
      // lanes 0 and 4 are only played when the chart uses them
      if (((i != 0) && (i != 4)) || (this.outerLanes != 0)) {
        // Hold is checked before press, so a key pressed this frame is not paid hold points before
        // its judgement sets laneHold.
        checkLaneHold(i);
        checkLanePress(i);
        checkLaneRelease(i);
      }
    }
  }
}
