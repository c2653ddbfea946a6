import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Main Game Canvas - Handles rendering and game loop
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static String[] mediaTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    /**
     * 11 rows of 3 and 4 rows of 2, 41 in all. The 15 rows equal the sum of trackGroupSizes.
     */
    public static final int[] rowSizes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] trackGroupSizes = {3, 2, 3, 3, 4};
    public static int levelIndex = 0;
    /** Six values per level; index 3 is the level's difficulty and index 5 its tempo. */
    public static final int[] levelSettings = {
        2, 10, 60000, 0, 0, 150,
        0, 10, 74000, 0, -1, 116,
        1, 10, 82000, 0, -1, 120,
        2, 10, 120000, 0, -1, 150,
        8, 10, 123000, 1, 1, 122,
        3, 10, 80000, 0, -1, 123,
        4, 10, 81000, 1, 2, 150,
        1, 10, 120000, 0, 3, 120,
        0, 10, 120000, 1, -1, 116,
        9, 10, 120000, 0, 4, 145,
        5, 5, 80000, 2, -1, 120,
        7, 10, 120000, 0, -1, 100,
        3, 5, 81000, 3, 5, 123,
        6, 5, 82000, 1, -1, 140,
        10, 10, 120000, 1, 6, 120,
        2, 5, 120000, 2, -1, 150,
        1, 5, 83000, 1, 7, 120,
        4, 5, 82000, 2, 8, 150,
        7, 5, 120000, 1, -1, 120,
        8, 5, 187000, 3, 9, 122,
        0, 5, 120000, 0, 10, 116,
        5, 5, 120000, 1, -1, 120,
        3, 5, 125000, 0, 11, 123,
        2, 5, 186000, 2, -1, 150,
        9, 5, 120000, 1, 12, 145,
        0, 1, 77000, 2, -1, 116,
        4, 5, 198000, 3, 13, 150,
        6, 1, 82000, 3, -1, 140,
        1, 1, 83000, 2, 14, 120,
        10, 5, 120000, 3, -1, 120,
        5, 1, 80000, 0, 15, 120,
        3, 1, 134000, 1, 16, 123,
        2, 1, 120000, 2, -1, 150,
        6, 1, 126000, 1, -1, 140,
        8, 1, 130000, 1, 17, 122,
        7, 1, 179000, 3, -1, 100,
        4, 1, 198000, 3, 18, 150,
        0, 1, 77000, 2, -1, 116,
        6, 1, 120000, 1, -1, 140,
        9, 1, 120000, 1, 19, 122,
        2, 1, 81000, 0, 20, 150,
        3, 1, 135000, 1, -1, 123,
        4, 1, 198000, 2, 21, 150,
        5, 1, 185000, 2, -1, 120,
        10, 1, 180000, 3, 22, 122
    };
    public static int levelCursor = 0;
    /**
     * Triples of first level, last level and a third value. Nine groups of five cover levels 0 to
     * 44, the 45 rows of levelSettings.
     */
    public static final int[] stageTable = {0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34, 299, 35, 39, 300, 40, 44, 301};
    public static final int[] songLengths = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] groupStarts = {0, 2, 10, 16, 29};
    public static final int[][] buttonMaskTable = {
        { 2, 4112, 17444, 8256, 8 },
        { 4240, 2, 17444, 8, 8768 }
    };
    public static final int[] musicTimings = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] sectionStarts = {0, 9, 18, 29};
    public static int navDirection;
    public static int scrollOffset;
    public static int scrollTarget;
    public static final int[][] levelFlags;
    public static Graphics graphics;
    public static boolean paused;
    public static int exitCode;
    public static boolean hasSaveSlot;
    public static boolean hidden;
    public static int animFrame3;
    public static long startTime;
    public static long frameDelta;
    public static boolean hasSave;
    public int animFrame4 = 0;
    public static int loadingStep;
    public static byte[][] resourceBlobs;
    public static SpriteSheet[] sequences;
    public static int sequenceCount;
    public static int musicTrack;
    public static int musicTick;
    public static int highScore;
    public int enemyX;
    public static int frameCounter;
    public Image shadowImage;
    public int cursorX;
    public Image logoImage;
    public static int nextSpawn;
    public static int flashTimer;
    public static Graphics3D graphics3D;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray triangleStrip;
    public byte[] vertexBytes;
    public Appearance appearance;
    public Texture2D texture;
    public Camera camera;
    public Transform transform;
    public VertexArray vertexArray;
    public Transform cameraTransform;
    public float[] matrixValues;
    public int[] stripData;
    public static final int[] keyCodes;
    public static final byte[] texCoordData;
    public int sceneState;
    private static boolean firstRun;
    public long elapsedTime;
    public Sprite currentMenu;
    public int attackTimer;
    public static boolean hasNewRecord;
    public Image overlayImage;
    public int overlayAlpha;
    public String titleText;
    public String messageText;
    public String footerText;
    public static int viewMode;
    public static int viewTimer;
    public int missCount;
    public static boolean hasCheckpoints;
    public int cursorY2;
    public byte[] saveData;
    public Sprite[] hudSprites;
    public Sprite cursorSprite;
    public static int bonusTimer;
    public static int bonusTimer2;
    public static int comboTimer;
    public static int comboCount;
    public static int cueCode;
    public static int animFrame;
    public static int fadeTimer;
    public static int flashValue;
    public static Sprite animSprite;
    public static int animIndex;
    public boolean loading;
    public static int recordSlot;
    public static boolean bonusFlag;
    public static boolean playing;
    public static final int[] pageStarts;
    public static final int[] pageTitleKeys;
    public static int[] meterThresholds;
    public static int depthLevel;
    public static int bandTimer;
    public static int gameSpeed;
    public static int level;
    public static int mode;
    public static int menuScroll;
    public static int selectedItem;
    public static Sprite[] spriteSheets;
    public Sprite[] itemSprites;
    public int cellX;
    public int cellY;
    public int boardWidth;
    public int countdown2;
    public long lastFeedbackTime;
    public int lastTapLane;
    public int[] laneScores;
    public static boolean introDone;
    public static boolean newRecord;
    public int[] noteTimes;
    public int[] noteLanes;
    public int[] noteLengths;
    public int[] noteStates;
    public int[] noteColors;
    public int streak;
    public static int screenState;
    public int hitCount;
    public int bestStreak;
    public int comboCount2;
    public int boardHeight;
    public static int bonusPoints;
    public static int bonusState;
    public int cellValue;
    public static int levelSelect;
    public int bannerHeight;
    public int barWidth;
    public int pauseTicks;
    public int returnState;
    public int laneCount;
    public int noteCount;
    public int noteCursor;
    public int hitWindow;
    public int perfectCount;
    public int goodCount;
    public static long lastMeterTime;
    public long songStartTime;
    public boolean loading2;
    public static boolean gameOver;
    public int tmpWidth;
    /**
     * Eight track slots, matching the eight entries of songLengths.
     */
    public byte[][] tracks = new byte[8][];
    public int[] trackOffsets;
    public byte[] trackData;
    public byte[] eventData;
    public byte[] noteData;
    public byte[] lengthData;
    public byte[] laneData;
    public int eventIndex;
    public int eventCount;
    public int eventTime;
    public static int bonusCount;
    public int scoreValue;
    public int displayScore;
    public int scoreStep;
    public int meterValue;
    public int meterTarget;
    public static int maxStage;
    public int bannerX;
    public int bannerY = 0;
    public int bannerWidth;
    public int panelX;
    public int panelY;
    public static int bonusTotal;
    public int panelWidth;
    public int panelHeight;
    public int lifeValue;
    public static int downloadPercent;
    public static int bgTone;
    public int failCount;
    public long pauseTime;
    public static int musicIndex;
    public int replayCount;
    public static boolean bonusMode;
    public static int bestScore;
    public int rankIndex;
    public static int[] rankThresholds;
    public int resultTimer;
    public int resultState;
    public static boolean resultShown;
    public static int menuIndex;
    public static int lastMenuIndex;
    public static int menuOffset;
    public boolean menuOpen;
    public int menuX;
    public int menuY;
    public int menuWidth;
    public int menuHeight;
    public int menuItemHeight;
    public int menuFirstItem;
    public static int comboCount3;
    public static int comboCount4;
    public byte[] levelBytes;
    public static int bestScore2;
    public static int hitCount2;
    public static Sprite menuSprite;
    public static int bonusFactor;
    public static int bonusTimer3;
    public static int particles;
    public static int actionCode;
    public static int flashTimer2;
    public static int flashTimer3;
    public static int allCleared;
    public boolean scrolling;
    public boolean confirmShown;
    public int confirmIndex;
    public int pageIndex = 1;
    public int pageCount;
    public int lineIndex;
    public int lineCount;
    public int customDifficulty;
    public static int[] scoreTable;
    public static int activeLevels;
    public static Sprite[] iconSprites;
    public static int iconCount;
    private static RecordStore recordStore;
    public static boolean fullVersion;
    public static int menuAction;
    public static int confirmTimer;
    public static int autoTimer;
    public static boolean audioReady;
    public static int difficulty;
    public static Random random;
    public static String currentResource;
    public static int resourceOffset;
    public static byte[][] chunkData;
    public static byte[][] stringData;
    public static short[][] stringOffsets;
    public static int bannerY2;
    public static int bandFlag;
    public static int bandBonus;
    private static int cheatIndex;
    private static int cheatTimer;
    public Image bannerImage;
    public int scrollX;
    public int scrollY;
    public int scrollSpeed;
    public static int extraScore;
    public int extraTimer;
    public static int coins;
    public static int[] achievementValues;
    public int barHeight;
    public static boolean soundOn;
    public static int achievementMask;
    public int blinkTimer;
    public static boolean vibrationOn;
    public static boolean soundQueued;
    public static int bonusLevel;
    public static int bonusMultiplier;
    public static int bonusLength;
    public static Player player;
    public static int currentTrack;
    public static ByteArrayInputStream[] streams;
    public static int streamCount;
    public static int levelCount;

    static {
        int[] layoutData = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
        navDirection = 20;
        scrollOffset = 0;
        scrollTarget = 0;
        levelFlags = new int[][]{{-1, 116, 0, 79, 1, 82, 8, 81, 5, -1, -1, 101, -1, 85, 10, 83, 12, 84, 11, 87, -1},
                {0, 79, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 308, 3}, {0, 324, 4}, {0, 326, 5},
                {-1, 321, 6}, {1, 82, 7}, {0, 82, 0, 393, 1, 394, 1, 395, 1},
                {7, 82, 0, 302, -1, 303, -1, 304, -1, 305, -1}, {0, 85, 10}, {0, 84, 11}, {0, 83, 12}, {0, 435, 13},
                {-1, 435, 14}};
        graphics = null;
        hasSave = false;
        loadingStep = 0;
        resourceBlobs = new byte[3][];
        sequences = new SpriteSheet[40];
        frameCounter = 0;
        nextSpawn = 0;
        flashTimer = 0;
        // Graphics3D.getInstance() returns the single shared M3G context.
        graphics3D = Graphics3D.getInstance();
        keyCodes = new int[]{0, 1, 2, 3};
        texCoordData = new byte[]{0, 1, 1, 1, 0, 0, 1, 0};
        firstRun = true;
        hasNewRecord = true;
        viewMode = 0;
        viewTimer = 0;
        hasCheckpoints = false;
        cueCode = -1;
        animFrame = 0;
        flashValue = 0;
        animSprite = null;
        bonusFlag = false;
        playing = false;
        pageStarts = new int[]{240, 247, 251, 256, 260, 263, 268, 271, 274};
        pageTitleKeys = new int[]{275, 276, 277, 278, 279, 280, 281, 282, 283};
        spriteSheets = new Sprite[27];
        introDone = false;
        newRecord = false;
        bonusPoints = 0;
        resultShown = false;
        lastMenuIndex = -1;
        menuOffset = 0;
        comboCount3 = 0;
        comboCount4 = 0;
        iconCount = 0;
        fullVersion = false;
        menuAction = 0;
        confirmTimer = 0;
        autoTimer = 0;
        audioReady = true;
        difficulty = 0;
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        stringData = new byte[1][];
        stringOffsets = new short[1][];
        coins = 0;
        soundOn = false;
        vibrationOn = true;
        soundQueued = false;
        bonusLevel = -2;
        currentTrack = -1;
        streams = null;
    }

    /**
     * animFrame3 counts painted frames, and case 0 uses it to show one black frame first.
     * Exceptions from the state machine are swallowed so one failing frame does not stop painting.
     */
    public final void paint(Graphics g) {
        animFrame3++;
        updateKeys();
        graphics = g;
        Sprite.setGraphics(graphics);
        try {
            updateState3();
        } catch (Exception var6) {
        }

        // hasSaveSlot, raised by showNotify after a pause, stays true for exactly one painted
        // frame.
        hasSaveSlot = false;
    }

    /**
     * Full-screen mode is set before the canvas is shown. The loop thread starts here, so run()
     * can begin before the constructor returns to its caller.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        Display.getDisplay(GloftGILG.instance).setCurrent(this);
        new Thread(this).start();
    }

    public final void resumeDisplay() {
        Display.getDisplay(GloftGILG.instance).setCurrent(this);
    }

    public static void requestRepaint() {
        // Sets hidden, which makes run() skip repainting until showNotify clears it.
        hidden = true;
    }

    public final void resetState() {
        // The player is stopped before progress is saved.
        stopPlayer();
        saveProgress();
    }

    public final void hideNotify() {
        Thread.yield();
        isTrackPlaying();
        rewindPlayer();
        resetKeys();
        // Only view mode 2 has its timer reset when the canvas is hidden.
        if (viewMode == 2) {
            viewTimer = 0;
        }
        hidden = true;
        // paused lets the next showNotify raise hasSaveSlot for one frame.
        paused = true;
    }

    public final void showNotify() {
        Thread.yield();
        hidden = false;
        if (paused) {
            paused = false;
            hasSaveSlot = true;
        }
    }

    /**
     * Main loop: one frame per 76 ms until exitCode becomes -1, then the MIDlet is destroyed.
     * While hidden, nothing is repainted, but the loop keeps running and still ends on -1 through
     * the while condition.
     */
    public final void run() {
        exitCode = 0;
        animFrame3 = 0;
        startTime = System.currentTimeMillis();
        frameDelta = 0L;

        while(exitCode != -1) {
            Thread.yield();
            // Frames are paced at 76 ms; a clock jump resets the timer.
            frameDelta = System.currentTimeMillis() - startTime;
            // A negative delta means the clock went backwards. More than 36000000 ms (10 hours) is
            // treated as a jump. Either way the delta is forced to 76 so the next frame runs at
            // once.
            if (frameDelta < 0L || frameDelta > 36000000L) {
                frameDelta = 76L;
                startTime = System.currentTimeMillis() - frameDelta;
            }

            try {
                // Waits in 5 ms slices. If the sleep is interrupted, the wait ends early and the
                // frame runs anyway.
                while(frameDelta < 76L) {
                    Thread.sleep(5L);
                    frameDelta = System.currentTimeMillis() - startTime;
                    if (frameDelta < 0L || frameDelta > 36000000L) {
                        frameDelta = 76L;
                        startTime = System.currentTimeMillis() - frameDelta;
                    }
                }
            } catch (Exception var4) {
            }

            // Moves the base to the moment the wait ended, so overshoot is not carried over. If
            // the wait measured 80 ms, the next frame still waits a full 76 ms from there.
            startTime += frameDelta;
            if (!hidden) {
                this.repaint();
                this.serviceRepaints();
                if (GameCanvas.soundQueued) {
                    GameCanvas.playQueued();
                }

                if (OptionsStore.pendingUrl != null) {
                    try {
                        String url = OptionsStore.pendingUrl;
                        // The URL is cleared before the request so it is issued only once. The app
                        // then exits whether or not the request threw.
                        OptionsStore.pendingUrl = null;
                        ((MIDlet)GloftGILG.instance).platformRequest(url);
                    } catch (Exception var3) {
                    }

                    exitCode = -1;
                }

                if (exitCode == -1) {
                    break;
                }
            }
        }

        GloftGILG.instance.destroyApp(true);
    }

    // ── Locale helpers 
    // Maps the system locale to a language index (0 = English).

    private static int getLocaleIndex() {
        try {
            String loc = System.getProperty("microedition.locale");
            if (loc == null) return 0;
            String u = loc.toUpperCase();
            if (u.indexOf("EN") >= 0) return 0;
            if (u.indexOf("DE") >= 0) return 1;
            if (u.indexOf("FR") >= 0) return 2;
            if (u.indexOf("IT") >= 0) return 3;
            if (u.indexOf("ES") >= 0) return 4;
            if (u.indexOf("BR") >= 0) return 5;
            if (u.indexOf("PT") >= 0) return 6;
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    // ── Main state machine 

    private void updateState3() {
        readKeyDigits();

        switch (exitCode) {
            // -----------------------------------------------------------------
            case -1: // quit
                stopPlayer();
                disposeAudio();
                break;

            // -----------------------------------------------------------------
            case 0: // startup: black first frame, then load the first resources
                // The first paint (animFrame3 is 1) only clears the 128x160 screen to black.
                // Loading starts on the next frame.
                if (animFrame3 <= 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                } else {
                    // The state is set to 11 before loading, so the next frame goes to the intro
                    // even though this one still does the loading work.
                    exitCode = 11;
                    loadResources();
                    loadResource("/d1");
                    spriteSheets[3] = new Sprite();
                    spriteSheets[3].load(takeChunk(1), 0);
                    cursorY2 = -1;
                    unloadResources();
                    spriteSheets[3].prepare(0, 0, -1, -1);
                    loadSplash();
                }
                break;

            // -----------------------------------------------------------------
            case 1: // load global resources, init sound, init menu
                initProgress();
                resetCheatInput();
                loadProgress();
                if (!fullVersion) {
                    exitCode = 2; // language selection
                    // animFrame4 must be set before the string table is loaded just below, so the
                    // language screen appears in the device's language. In the full version it
                    // keeps its current value.
                    animFrame4 = getLocaleIndex(); // init from system locale
                } else {
                    exitCode = 12;
                }
                releaseSplash();
                initAudio();
                initMenu();
                // + binds tighter than <<, so each shift is by 2*animFrame4 and 2*animFrame4+1.
                // Language 2 selects bits 4 and 5 (mask 0x30), which are then read by takeChunk(4)
                // and takeChunk(5).
                loadData("/str", 1L << 0 + 2 * animFrame4 | 1L << 1 + 2 * animFrame4);
                storeStringData(0, takeChunk(0 + 2 * animFrame4), takeChunk(1 + 2 * animFrame4));
                unloadResources();
                selectedItem = -1;
                break;

            // -----------------------------------------------------------------
            case 2: // language selection
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);

                graphics.setColor(0xFF0000);
                drawTextLine(0, getString(3), 64, (spriteSheets[0].getLineHeight() + spriteSheets[0].lineSpacing - 0),17);

                drawTextLine(0, getString(1), 0, 160, 36);

                // Seven languages; the cursor moves up/down, and a confirm key
                // loads that language's "/str" string table and goes to state 12.
                // One pixel of extra line spacing while the list is drawn.
                spriteSheets[0].lineSpacing = 1;
                for (int i = 0; i < 7; i++) {
                    drawTextLine(0, getString(9 + i), 64, (53 + i * (spriteSheets[0].getLineHeight() + spriteSheets[0].lineSpacing - 0)),3);
                    if (i == animFrame4)
                        spriteSheets[3].drawFrame(3 + animFrame, ((128 - measureText(getString(9 + i), spriteSheets[0])) >> 1) - ((spriteSheets[0].getLineHeight() + spriteSheets[0].lineSpacing - 0) >> 2), (53 + i * (spriteSheets[0].getLineHeight() + spriteSheets[0].lineSpacing - 0)), 0);
                }
                // Restored before the select branch so later drawing uses normal spacing.
                spriteSheets[0].lineSpacing = 0;

                if (isPressed(0x10000) || isReleased(0x4020)) { // select
                    loadData("/str", 1L << 0 + 2 * animFrame4 | 1L << 1 + 2 * animFrame4);
                    storeStringData(0, takeChunk(0 + 2 * animFrame4), takeChunk(1 + 2 * animFrame4));
                    unloadResources();
                    exitCode = 12;
                } else if (isPressed(0x900)) { // next language
                    // Wraps from 6 back to 0.
                    animFrame4 = (animFrame4 + 1) % 7;
                } else if (isPressed(0x404)) { // previous language
                    // Adding 7 keeps the operand non-negative, so 0 wraps to 6 rather than -1.
                    animFrame4 = (animFrame4 + 7 - 1) % 7;
                }
                break;

            // -----------------------------------------------------------------
            case 5: // stepwise loading
                setScreenState(-1);
                // A negative loadingStep means loading is over. That branch returns early, so
                // drawStateIcon and updateFade are skipped for that frame.
                if (loadingStep >= 0) {
                    updateLoading();
                    loadingStep = runLoadStep(loadingStep);
                    // Step 35 ends loading. The first load goes to state 10 and sets
                    // hasCheckpoints, so every later load goes to state 6 instead.
                    if (loadingStep >= 35) {
                        if (hasCheckpoints) {
                            exitCode = 6;
                            setScreenState(-1);
                        } else {
                            exitCode = 10;
                            hasCheckpoints = true;
                            setScreenState(20);
                        }
                    }
                } else {
                    unloadLevel();
                    clearLabels();
                    handleScreenAction();
                    // skips the icon and fade pass for this frame
                    return;
                }
                break;

            // -----------------------------------------------------------------
            case 6:
                checkPendingAdvance();
                break;

            // -----------------------------------------------------------------
            case 7: // stepwise loading (alternate entry)
                // Same protocol as case 5: a negative step resets the game and returns, skipping
                // the icon and fade pass.
                if (loadingStep >= 0) {
                    updateLoading();
                    loadingStep = loadStep(loadingStep);
                } else {
                    resetGame();
                    clearLabels();
                    setScreen(5, 0);
                    return;
                }
                break;

            // -----------------------------------------------------------------
            case 8:
                updateGameLoop();
                break;

            // -----------------------------------------------------------------
            case 9:
                updateSelectInput();
                break;

            // -----------------------------------------------------------------
            case 10:
                updateEnding();
                break;

            // -----------------------------------------------------------------
            case 11:
                updateIntro();
                break;

            // -----------------------------------------------------------------
            case 12:
                updateStartInput();
                break;

            // -----------------------------------------------------------------
            case 13:
                handleInput2();
                break;

            // -----------------------------------------------------------------
            default:
                break;
        }

        // Runs after every state except the two early returns in cases 5 and 7.
        drawStateIcon();
        updateFade();
    }

    private static void initAllSlots() {
        // Releases slots 0 through 10.
        for (int i = 0; i < 11; i++) releaseTrack(i);
    }

    private void handleInput2() {
        // Only the first pressed mask in this order counts, so the order sets priority. 65536 and
        // 16416 both give 25. With no key, 0 is still passed on and the options screen is still
        // drawn every frame.
        int k2 = 0;
        if (isPressed(1024)) k2 = 21;
        else if (isPressed(2048)) k2 = 32;
        else if (isPressed(4112)) k2 = 23;
        else if (isPressed(8192)) k2 = 24;
        else if (isPressed(65536)) k2 = 25;
        else if (isPressed(16416)) k2 = 25;
        else if (isPressed(32768)) k2 = 26;
        else if (isPressed(1)) k2 = 1;
        else if (isPressed(2)) k2 = 2;
        else if (isPressed(4)) k2 = 3;
        else if (isPressed(8)) k2 = 4;
        else if (isPressed(16)) k2 = 5;
        else if (isPressed(32)) k2 = 6;
        else if (isPressed(64)) k2 = 7;
        else if (isPressed(128)) k2 = 8;
        else if (isPressed(256)) k2 = 9;
        else if (isPressed(512)) k2 = 10;
        else if (isPressed(524288)) k2 = 11;

        boolean event = OptionsStore.handleKey(k2);
        OptionsStore.draw(graphics);
        if (event) setScreen(5, 0);
    }

    // ── Sequence loader ───────────────────────────────────────────────────────
    // Each entry: a count byte, then that many little-endian shorts.
    // Entries with a zero count are skipped.

    private static void loadSequences(byte[] data) {
        // buf holds 20 shorts, so an entry count above 20, more than 40 entries in total, or a
        // truncated final entry throws ArrayIndexOutOfBoundsException.
        short[] buf = new short[20];
        int offset = 0;
        clearSequences();
        sequenceCount = 0;
        while (offset < data.length) {
            int count = data[offset++] & 0xFF;
            if (count == 0) continue;
            for (int i = 0; i < count; i++) {
                // For example, the bytes 0x34, 0x12 give 0x1234.
                buf[i] = (short)((data[offset++] & 0xFF) | ((data[offset++] & 0xFF) << 8));
            }
            sequences[sequenceCount++] = new SpriteSheet(buf);
        }
    }

    private static void clearSequences() {
        while (sequenceCount > 0) sequences[--sequenceCount] = null;
    }

    private static void playSequences() {
        for (int i = 0; i < sequenceCount; i++) sequences[i].play();
    }

    private static void stopSequences() {
        for (int i = 0; i < sequenceCount; i++) sequences[i].stop();
    }

    // ── Resource release ──────────────────────────────────────────────────────

    private void releaseResources2() {
        spriteSheets[11] = null;
        spriteSheets[14] = null;
        spriteSheets[12] = null;
        spriteSheets[10] = null;

        releaseModels();
        // Images are only dropped in mode 0. Other modes keep them.
        if (mode == 0) {
            shadowImage = null;
            clearOverlay();
            logoImage = null;
        }
        clearSequences();
        for (int i = 0; i < 3; i++) resourceBlobs[i] = null;
        // This loop covers sheets 10 to 26, which include the four cleared above.
        for (int i = 10; i < 27; i++) spriteSheets[i] = null;
    }

    private void pickRandomIndex() {
        // Index 5 is the level's tempo. The result is about 8000 / tempo: tempo 150 gives about
        // 53, and tempo 116 about 69.
        int k1 = levelSettings[levelIndex * 6 + 5];
        highScore = fromFixedRounded(toFixedPoint(8000) / k1);
        setupScene();
    }

    private void loadMusic() {
      // The early return for an index already set (>= 0) applies only on screen states 4 and 1 or
      // menu 6. In every other case the current musicIndex is used as it is.
      if (screenState == 4 || screenState == 1) {
        if (musicIndex >= 0) {
          return;
        }

        musicIndex = 0;
      } else {
        if (menuIndex == 6) {
          if (musicIndex >= 0) {
            return;
          }

          musicIndex = 0;
        }
      }

      musicTrack = musicTimings[musicIndex];
      // Outside mode 0, track 2 falls back to index 0. musicTimings[0] is 0, so the recursive call
      // never takes this branch again.
      if (mode != 0 && musicTrack == 2) {
        musicIndex = 0;
        loadMusic();
      } else {
        musicTick = 0;
        // musicIndex >> 1 picks one of the three blobs. Index 4 reads blob 2.
        loadSequences(resourceBlobs[musicIndex >> 1]);
      }
    }

    private void updateLoop() {
        if (screenState == 3) {
            return;
        } else if ((!hasSave || levelSettings[levelIndex * 6 + 3] != 0) && (hasSave || customDifficulty != 0)) {
            // On track 2, musicTick drops once for each even countdown2 value.
            if (musicTrack == 2 && (countdown2 & 1) == 0) {
                --musicTick;
                // At difficulty 3 the decrement is undone while countdown2 is above 1, so the tick
                // only falls at countdown2 0.
                if ((hasSave && levelSettings[levelIndex * 6 + 3] == 3 || !hasSave && customDifficulty == 3) && countdown2 > 1) {
                    ++musicTick;
                }
            }

        } else {
            return;
        }
    }

    private void updateAll() {
        // Texture coordinates are updated before rendering so this frame's scene uses them.
        updateTexCoords();
        renderScene();
    }

}
