import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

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
            updateStateMachine();
        } catch (Exception e) {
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

    public static void pausePainting() {
        // Sets hidden, which makes run() skip repainting until showNotify clears it.
        hidden = true;
    }

    public final void stopAndSave() {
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
            } catch (Exception e) {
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
                    } catch (Exception e) {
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

    private void updateStateMachine() {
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
                    loadFont();
                    loadResource("/d1");
                    spriteSheets[3] = new Sprite();
                    spriteSheets[3].load(takeChunk(1), 0);
                    cursorY2 = -1;
                    unloadResources();
                    spriteSheets[3].buildCache(0, 0, -1, -1);
                    loadSplash();
                }
                break;

            // -----------------------------------------------------------------
            case 1: // load global resources, init sound, init title screen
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
                initTitleScreen();
                // + binds tighter than <<, so each shift is by 2*animFrame4 and 2*animFrame4+1.
                // Language 2 selects bits 4 and 5 (mask 0x30), which are then read by takeChunk(4)
                // and takeChunk(5).
                loadResourceChunks("/str", 1L << 0 + 2 * animFrame4 | 1L << 1 + 2 * animFrame4);
                storeStringData(0, takeChunk(0 + 2 * animFrame4), takeChunk(1 + 2 * animFrame4));
                unloadResources();
                selectedItem = -1;
                break;

            // -----------------------------------------------------------------
            case 2: // language selection
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);

                graphics.setColor(0xFF0000);
                drawTextLine(0, getString(3), 64, (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0),Graphics.TOP | Graphics.HCENTER);

                drawTextLine(0, getString(1), 0, 160, Graphics.BOTTOM | Graphics.LEFT);

                // Seven languages; the cursor moves up/down, and a confirm key
                // loads that language's "/str" string table and goes to state 12.
                // One pixel of extra line spacing while the list is drawn.
                spriteSheets[0].spacing = 1;
                for (int i = 0; i < 7; i++) {
                    drawTextLine(0, getString(9 + i), 64, (53 + i * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)),Graphics.VCENTER | Graphics.HCENTER);
                    if (i == animFrame4)
                        spriteSheets[3].drawFrame(3 + animFrame, ((128 - measureText(getString(9 + i), spriteSheets[0])) >> 1) - ((spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) >> 2), (53 + i * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)), 0);
                }
                // Restored before the select branch so later drawing uses normal spacing.
                spriteSheets[0].spacing = 0;

                if (isPressed(0x10000) || isReleased(0x4020)) { // select
                    loadResourceChunks("/str", 1L << 0 + 2 * animFrame4 | 1L << 1 + 2 * animFrame4);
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
                setSoftkeyMode(-1);
                // A negative loadingStep means loading is over. That branch returns early, so
                // drawSoftkeys and updateFade are skipped for that frame.
                if (loadingStep >= 0) {
                    updateLoading();
                    loadingStep = runLoadStep(loadingStep);
                    // Step 35 ends loading. The first load goes to state 10 and sets
                    // hasCheckpoints, so every later load goes to state 6 instead.
                    if (loadingStep >= 35) {
                        if (hasCheckpoints) {
                            exitCode = 6;
                            setSoftkeyMode(-1);
                        } else {
                            exitCode = 10;
                            hasCheckpoints = true;
                            setSoftkeyMode(20);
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
                updateMenus();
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
                updateGame();
                break;

            // -----------------------------------------------------------------
            case 9:
                updateSelectInput();
                break;

            // -----------------------------------------------------------------
            case 10:
                updateTitleScreen();
                break;

            // -----------------------------------------------------------------
            case 11:
                updateSplash();
                break;

            // -----------------------------------------------------------------
            case 12:
                updateSoundPrompt();
                break;

            // -----------------------------------------------------------------
            case 13:
                updatePromotionScreen();
                break;

            // -----------------------------------------------------------------
            default:
                break;
        }

        // Runs after every state except the two early returns in cases 5 and 7.
        drawSoftkeys();
        updateFade();
    }

    private static void releaseTrackSlots() {
        // Releases slots 0 through 10.
        for (int i = 0; i < 11; i++) releaseTrack(i);
    }

    private void updatePromotionScreen() {
        // Only the first pressed mask in this order counts, so the order sets priority. 65536 and
        // 16416 both give 25. With no key, 0 is still passed on and the promotion screen is still
        // drawn every frame.
        int promotionKey = 0;
        if (isPressed(1024)) promotionKey = 21;
        else if (isPressed(2048)) promotionKey = 22;
        else if (isPressed(4112)) promotionKey = 23;
        else if (isPressed(8192)) promotionKey = 24;
        else if (isPressed(65536)) promotionKey = 25;
        else if (isPressed(16416)) promotionKey = 25;
        else if (isPressed(32768)) promotionKey = 26;
        else if (isPressed(1)) promotionKey = 1;
        else if (isPressed(2)) promotionKey = 2;
        else if (isPressed(4)) promotionKey = 3;
        else if (isPressed(8)) promotionKey = 4;
        else if (isPressed(16)) promotionKey = 5;
        else if (isPressed(32)) promotionKey = 6;
        else if (isPressed(64)) promotionKey = 7;
        else if (isPressed(128)) promotionKey = 8;
        else if (isPressed(256)) promotionKey = 9;
        else if (isPressed(512)) promotionKey = 10;
        else if (isPressed(524288)) promotionKey = 11;

        boolean moduleClosed = OptionsStore.handleKey(promotionKey);
        OptionsStore.draw(graphics);
        if (moduleClosed) setScreen(5, 0);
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

    private void releaseSceneResources() {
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

    private void initTempoAndScene() {
        // Index 5 is the level's tempo. The result is about 8000 / tempo: tempo 150 gives about
        // 53, and tempo 116 about 69.
        int tempo = levelSettings[levelIndex * 6 + 5];
        highScore = fromFixedRounded(toFixedPoint(8000) / tempo);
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

    private void updateAndRenderScene() {
        // Texture coordinates are updated before rendering so this frame's scene uses them.
        updateTexCoords();
        renderScene();
    }


    private void createGradientImages() {
        int[] yValuesForGradient = new int[128];
        int[] gradientRect = new int[4096];

        // Alpha fades from opaque to transparent down the 128 rows
        for (int i = 0; i < 128; i++) {
            // Row 0 gives alpha 255, row 64 gives 127 and row 127 gives 1, while the colour bits
            // stay black.
            yValuesForGradient[i] = (((128 - i) * 255) / 128) << 24;
        }

        int x = 0;
        int y = 0;

        // Row-major fill of a 32x128 image: x wraps at 32 before each write and bumps the row.
        for (int i = 0; i < 4096; i++) {
            if (x >= 32) {
                y++;
                x = 0;
            }
            gradientRect[i] = yValuesForGradient[y];
            x++;
        }

        enemyX = spriteSheets[8].getFrameHeight(0);
        shadowImage = Image.createRGBImage(gradientRect, 32, 128, true);

        yValuesForGradient = new int[50];
        gradientRect = new int[2000];

        // Alpha fades from opaque to transparent across the 50 columns
        for (int i = 0; i < 50; i++) {
            yValuesForGradient[i] = (((50 - i) * 255) / 50) << 24;
        }
        for (int i = 0; i < 2000; i++) {
            // i % 50 is the column, so all 40 rows share the same fade.
            gradientRect[i] = yValuesForGradient[i % 50];
        }

        logoImage = Image.createRGBImage(gradientRect, 50, 40, true);
    }


    private void updateScrollPosition() {
        if (screenState == 1) {
            enemyX -= 10;
            // Scrolls up 10 per call; past the limit, it falls through to the clamp at the end.
            if (enemyX > -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0))) {
                return;
            }
        } else if (screenState == 5 && songStartTime != -1L) {
            // Scrolls down 8 per call, stopping at one frame height.
            enemyX += 8;
            if (enemyX >= spriteSheets[8].getFrameHeight(0)) {
                enemyX = spriteSheets[8].getFrameHeight(0);
                return;
            }
            return;
        } else if (frameCounter == 0) {
            // Leaves four frame heights of the shadow on screen: with a 128-row shadow and 16-row
            // frames, enemyX becomes -64.
            enemyX = -(shadowImage.getHeight() - (spriteSheets[8].getFrameHeight(0) << 2));
            return;
        }
        enemyX = -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0));
    }


    private void drawShadowStrips() {
        // Four 32-pixel strips tile the 128-pixel width.
        for (int x = 0; x < 128; x += 32) {
            graphics.drawImage(shadowImage, x, enemyX, 0);
        }
    }


    private void updateSlideOffset() {
        if (screenState == 3) {
            // Stepping by 10 from 0, it stops at 130, and falls back to exactly 0.
            if (cursorX < 128) {
                cursorX += 10;
                return;
            }
        } else if (cursorX > 0) {
            cursorX -= 10;
        }
    }


    private void drawSlideEdges() {
        if (cursorX <= 0) {
            return;
        }
        graphics.setColor(0);
        if (cursorX >= 128) {
            graphics.fillRect(0, 0, 128, 160);
        } else {
            // Four 40-row bands cover the 160 rows. With cursorX at 80, the left side is black to
            // x=30 with the fade from 30 to 80, and the mirrored fade spans 48 to 98 with black
            // from 98 to 128. Below 50, the black fills get a non-positive width and draw nothing.
            for (int i = 0; i < 160; i += 40) {
                graphics.fillRect(0, 0, cursorX - 50, 160);
                graphics.drawImage(logoImage, cursorX - 50, i, 0);
                graphics.fillRect(128 - cursorX + 50, 0, 128 - (128 - cursorX + 50), 160);
                // Transform 2 is Sprite.TRANS_MIRROR, so the opaque side of the fade meets the
                // right-hand black fill.
                graphics.drawRegion(logoImage, 0, 0, 50, 40, 2, 128 - cursorX, i, 0);
            }
        }
    }


    private void finishScrollIn() {
        enemyX += 8;
        // 160 is the screen height. screenState is left at 5 after setSoftkeyMode(20).
        if (enemyX >= 160) {
            setSoftkeyMode(20);
            screenState = 5;
        }
    }


    private void drawScrollBackdrop() {
        if (mode == 0) {
            drawShadowStrips();
        }
        // Blacks out the rows above the shadow once it has moved below one frame height.
        if (enemyX > spriteSheets[8].getFrameHeight(0)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, enemyX);
        }
    }


    private void renderFrame() {
        if (mode == 0 && resultShown) {
            frameCounter = 0;
        }
        if (screenState != 3) {
            playSequences();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        stopSequences();
        if (mode == 0) {
            if (bonusState != 6 && screenState != 4) {
                updateScrollPosition();
                drawShadowStrips();
            }
            if (resultShown) {
                nextSpawn++;
                if (nextSpawn >= 6) {
                    flashTimer = 2;
                    if (nextSpawn >= 7) {
                        nextSpawn = 0;
                    }
                }
            }
            // While resultShown, nextSpawn values 6 and 7 both reset the timer to 2. The overlay
            // therefore shows on 4 of every 7 frames: counters 6, 7, 1 and 2.
            if (flashTimer >= 0) {
                drawOverlay();
                flashTimer--;
            }
            updateSlideOffset();
            drawSlideEdges();
        }
    }


    private void loadModels() {
        vertexBuffer = new VertexBuffer();
        matrixValues = new float[3];
        // Four corners of the textured ground quad
        (vertexBytes = new byte[12])[0] = -27; vertexBytes[1] = -20; vertexBytes[2] = 1;
        vertexBytes[3] = 27; vertexBytes[4] = -20; vertexBytes[5] = 1;
        vertexBytes[6] = -27; vertexBytes[7] = 46; vertexBytes[8] = -53;
        vertexBytes[9] = 27; vertexBytes[10] = 46; vertexBytes[11] = -53;

        VertexArray positionArray;
        (positionArray = new VertexArray(vertexBytes.length / 3, 3, 1)).set(0, vertexBytes.length / 3, vertexBytes);
        vertexBuffer.setPositions(positionArray, 1.0f, null);
        triangleStrip = new TriangleStripArray(keyCodes, new int[] {keyCodes.length});
        camera = new Camera();
        transform = new Transform();
        loadResource("/d2");
        byte[] bytes;
        // The chunk is taken and decoded before unloadResources runs.
        Image textureImage = Image.createImage(bytes = takeChunk(0), 0, bytes.length);
        unloadResources();
        // texCoordData holds two byte components per vertex, so half its length is the vertex count.
        vertexArray = new VertexArray(texCoordData.length >> 1, 2, 1);
        appearance = new Appearance();
        cameraTransform = new Transform();

        // Format 99 is Image2D.RGB, so any alpha in the decoded image is dropped. Texture2D also
        // requires power-of-two dimensions.
        Image2D image2D = new Image2D(99, textureImage);
        texture = new Texture2D(image2D);
        stripData = new int[20];
    }


    private void setupScene() {
        // An aspect of 128 / 80 = 1.6 matches the viewport over the lower half of the screen.
        camera.setPerspective(90.0f, 128 / 80.0f, 1.0f, 160.0f);
        // postTranslate and postScale compose onto the existing transforms, which only loadModels
        // creates fresh. Running setupScene twice without loadModels would put the camera at z=80
        // and scale the model by 4.
        transform.postTranslate(0.0f, 0.0f, 40.0f);
        graphics3D.setCamera(camera, transform);

        // 228 is Texture2D.FUNC_REPLACE, so the texture colour replaces the fragment colour.
        texture.setBlending(228);
        vertexArray.set(0, texCoordData.length >> 1, texCoordData);

        // matrixValues is the bias array here; updateTexCoords scrolls it through matrixValues[1].
        vertexBuffer.setTexCoords(0, vertexArray, 1.0f, matrixValues);
        cameraTransform.postScale(2.0f, 2.0f, 1.0f);
        appearance.setTexture(0, texture);

        PolygonMode polygonMode;
        (polygonMode = new PolygonMode()).setTwoSidedLightingEnable(false);
        polygonMode.setPerspectiveCorrectionEnable(true);
        // 164 is PolygonMode.SHADE_FLAT.
        polygonMode.setShading(164);
        appearance.setPolygonMode(polygonMode);

        CompositingMode compositingMode;
        (compositingMode = new CompositingMode()).setAlphaWriteEnable(false);
        // With depth writes and tests off, the quad draws whole regardless of what the depth
        // buffer holds.
        compositingMode.setDepthWriteEnable(false);
        compositingMode.setDepthTestEnable(false);
        appearance.setCompositingMode(compositingMode);
        graphics3D.setCamera(camera, transform);

        // The integer division runs before the multiply and throws if fromFixedRounded returns 0.
        // A result of 3 gives 80 / 3 * 44 = 26 * 44 = 1144.
        sceneState = 80 / fromFixedRounded(hitWindow) * 44;
        // Twenty slots hold five lines of four values. When i is divisible by 4, the slot gets a
        // start point (second argument 0); otherwise it gets an end point (84). i >> 2 picks the
        // line 0..4. returnState and laneCount are read straight after each setPadPos call.
        for (int i = 0; i < 20; i += 2) {
            if ((i & 3) == 0) {
                setPadPos(i >> 2, 0);
                stripData[i] = returnState;
                stripData[i + 1] = laneCount;
            } else {
                setPadPos(i >> 2, 84);
                stripData[i] = returnState;
                stripData[i + 1] = laneCount;
            }
        }
    }


    private void releaseModels() {
        vertexBytes = null;
        matrixValues = null;
        texture = null;
        appearance = null;
        cameraTransform = null;
        camera = null;
        transform = null;
        stripData = null;
    }


    /**
     * The scroll freezes in state 3, or in state 4 once bonusState reaches 2. Otherwise the v bias
     * moves by 7/8 of frameDelta (40 becomes 35), scaled by sceneState / 1000 in whole units; a
     * sceneState of 1144 counts as 1.
     */
    private void updateTexCoords() {
        if (screenState == 4 && bonusState >= 2 || screenState == 3) {
            return;
        }
        // Scroll the texture along the quad by the elapsed frame time
        matrixValues[1] = (matrixValues[1] * 1000.0f - fromFixedRounded(
            toFixedPoint(
                (int)
                (frameDelta - (frameDelta >> 3))
            ) / (sceneState / 1000))
        ) / 1000.0f;
        // The bias in matrixValues reaches the buffer only through setTexCoords, so both calls repeat
        // every frame.
        vertexArray.set(0, texCoordData.length >> 1, texCoordData);
        vertexBuffer.setTexCoords(0, vertexArray, 1.0f, matrixValues);
    }


    private void renderScene() {
        // The clip confines the 3D render and the lines to the lower 128x80 area; it is reset to
        // the full screen at the end.
        graphics.setClip(0, 80, 128, 80);
        graphics3D.bindTarget(graphics);

        // A lastTapLane of -20 means no horizontal viewport offset.
        if (lastTapLane != -20) {
            graphics3D.setViewport(lastTapLane, 80, 128, 80);
        } else {
            graphics3D.setViewport(0, 80, 128, 80);
        }

        // Rendering must happen between bindTarget and releaseTarget; the 2D lines below are drawn
        // only after the target is released.
        graphics3D.render(vertexBuffer, triangleStrip, appearance, cameraTransform);
        graphics3D.releaseTarget();

        graphics.setColor(13282944);
        for (int i = 0; i < 20; i += 4) {
            graphics.drawLine(stripData[i], stripData[i + 1], stripData[i + 2], stripData[i + 3]);
        }

        // Two three-pixel-wide edges run from the top of the lower half out to the bottom corners,
        // each with a lighter middle line.
        graphics.setColor(13153939); graphics.drawLine(42, 80, 7, 160);
        graphics.setColor(15259573); graphics.drawLine(43, 80, 8, 160);
        graphics.setColor(13153939); graphics.drawLine(44, 80, 9, 160);
        graphics.setColor(13153939); graphics.drawLine(84, 80, 119, 160);
        graphics.setColor(15259573); graphics.drawLine(85, 80, 120, 160);
        graphics.setColor(13153939); graphics.drawLine(86, 80, 121, 160);
        graphics.setClip(0, 0, 128, 160);
    }


    private void vibrateIfAllowed(int durationMs) {
        if (firstRun && elapsedTime < System.currentTimeMillis()) {
            try {
                Display.getDisplay(GloftGILG.instance).vibrate(durationMs);
                // Further vibration is blocked for twice the duration, so 100 ms delays the next
                // one by 200 ms. If vibrate throws, the timestamp stays unchanged.
                elapsedTime = System.currentTimeMillis() + (durationMs << 1);
            } catch (Exception e) {
                return;
            }
        }
    }


    private void initTitleScreen() {
        loadResourceChunks("/d5", 2L);
        currentMenu = new Sprite();
        currentMenu.load(takeChunk(1), 0);
        unloadResources();
        currentMenu.buildCache(0, 0, -1, -1);
        currentMenu.releaseData();
        OptionsStore.reset();
    }


    private void releaseTitleImage() {
        currentMenu = null;
    }


    private void updateTitleScreen() {
        if (hasNewRecord) {
            queueTrack(0, 2);
            hasNewRecord = false;
        }

        if (hasSaveSlot) {
            stopAndReleaseTracks();
            playSelectionTrack();
        }

        attackTimer++;
        if (isPressed(16416)) {
            resetKeys();
            exitCode = 6;
            setSoftkeyMode(0);
            releaseTitleImage();
            // Return here, since releaseTitleImage has nulled currentMenu and drawTitleAndHint would
            // dereference it.
            return;
        }
        drawTitleAndHint();
    }


    private void drawTitleAndHint() {
        currentMenu.drawFrame(0, 64, 80, 0);
        // The hint blinks, visible for 4 ticks and hidden for 4.
        if (((attackTimer >> 2) & 1) == 0) {
            drawTextLine(0, getString(5), 64, 145, Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    private void loadSplash() {
        loadResourceChunks("/d5", 4L);
        byte[] bytes = takeChunk(2);
        overlayImage = Image.createImage(bytes, 0, bytes.length);
        unloadResources();
        overlayAlpha = 0;
        graphics.setColor(0);
    }


    private void releaseSplash() {
        overlayImage = null;
    }


    private void updateSplash() {
        // The compound assignment narrows the long frameDelta into an int. Once the total passes
        // 3500, exitCode is set to 1 again every frame while the splash is still drawn.
        overlayAlpha += frameDelta;
        if (overlayAlpha > 3500) {
            exitCode = 1;
        }
        drawSplash();
    }


    private void drawSplash() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        // Centres the image on the 128x160 screen.
        graphics.drawImage(overlayImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
    }


    private void setScreen(int screen, int index) {
        setSoftkeyMode(-1);
        clearLabels();
        exitCode = screen;
        loadingStep = index;
        // The title picks one of ten strings from animFrame3. With a save, levelIndex 0 uses
        // string 274 and other levels use 275 plus their levelSettings entry.
        if (exitCode == 7 && loadingStep == 0) {
            titleText = getString(424 + animFrame3 % 10);
            messageText = getString(434);
            if (hasSave) {
                if (levelIndex == 0) {
                    footerText = getString(274);
                } else {
                    footerText = getString(levelSettings[levelIndex * 6 + 0] + 275);
                }
            } else {
                footerText = getString(275 + lineIndex);
            }
        }
    }


    private void clearLabels() {
        titleText = null;
        messageText = null;
        footerText = null;
        // Drops sheet 4 once gameplay loading starts; System.gc only requests a collection.
        if (exitCode == 7 && loadingStep >= 0) {
            spriteSheets[4] = null;
        }
        System.gc();
    }


    private void advanceWhenReady() {
        // Loading ends at 52 steps; only a key release then moves on to exitCode 8.
        if (exitCode == 7 && loadingStep >= 52 && isReleased(16416)) {
            clearLabels();
            exitCode = 8;
        }
    }


    private void drawLoading() {
        int total = exitCode == 5 ? 35 : 52;
        if (hasCheckpoints && spriteSheets[4] != null && spriteSheets[4].imageCache != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            spriteSheets[4].drawFrame(0, 64, 80, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        }

        graphics.setColor(255);
        // The fill width scales loadingStep against total: 26 of 52 steps gives 64 pixels.
        graphics.fillRect(0, 148, loadingStep * 128 / total, 3);
        graphics.setColor(16777215);
        // drawRect covers width + 1 pixels, so 127 spans all 128 columns.
        graphics.drawRect(0, 148, 127, 3);

        if (spriteSheets[0] != null) {
            if (titleText != null) {
                if (exitCode == 7 && loadingStep >= 52) {
                    drawTextLine(0, messageText, 64 + (animFrame3 & 3), 140 + (animFrame3 & 3) - 0, Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawTextLine(0, getString(78), 64, 120, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawTextLine(0, footerText, 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                spriteSheets[0].layoutText(titleText, 128, 160);
                spriteSheets[0].drawLayout(titleText, null, 64, 80, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                drawTextLine(0, getString(78), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
    }


    private void updateLoading() {
        drawLoading();
        setSoftkeyMode(-1);
        advanceWhenReady();
    }


    private void enterMode(int newMode) {
        viewMode = newMode;
        viewTimer = 0;
        initPanel();
        // missCount is restored by updateMenuInput once viewMode reaches 3, 4 or 5.
        missCount = navDirection;
        setSoftkeyMode(0);
        resetKeys();
        if (exitCode != 6) {
            paintFrame();
        }
    }


    private void updateMenuInput() {
        if (paused) {
            viewTimer = 0;
        }
        animatePanel();
        switch (viewMode) {
            case 1:
                if (isReleased(16416) || isPressed(65536)) {
                    viewMode = 5;
                    break;
                }
                return;
            case 2:
                animatePanel();
                if (isPressed(3332)) {
                    // Flips between 0 and 1.
                    viewTimer = viewTimer + 1 & 1;
                    return;
                }
                if (isReleased(81952)) {
                    // Choice 1 leads to mode 3 and choice 0 to mode 4. Modes 3, 4 and 5 fall
                    // through to restore missCount; every other mode returns without restoring.
                    if (viewTimer != 0) {
                        viewMode = 3;
                        break;
                    } else {
                        viewMode = 4;
                        break;
                    }
                }
                return;
            case 3:
            case 4:
            case 5:
                break;
            default:
                return;
        }
        setSoftkeyMode(missCount);
    }


    private void drawButtonPanel(final int labelIndex, boolean hasSubtitle) {
        int top;
        int extraHeight;
        if (hasSubtitle) {
            // One row is getLineHeight() + spacing. With a subtitle, the panel starts one row
            // above the centre line and gains two rows of height.
            top = 80 - (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0);
            extraHeight = spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0
                + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0);
        } else {
            top = 116;
            extraHeight = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(0, top, 128, actionCode + extraHeight);
        graphics.setColor(16777215);
        graphics.drawRect(0, top, 127, actionCode + extraHeight);
        // The label is drawn only when actionCode is exactly 34.
        if (actionCode != 34 || labelIndex == -1) {
            return;
        }
        if (hasSubtitle && (viewMode == 2 || viewMode == 3 || viewMode == 4)) {
            drawCenteredText(0, expandPlaceholders(labelIndex), 64,
                top + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) + 9, 124, 30, 0);
        } else {
            drawCenteredText(0, expandPlaceholders(labelIndex), 64, top + (actionCode + extraHeight >> 1) + 1, 124,
                actionCode + extraHeight, 0);
        }
    }


    private void drawMenuOptions(final int optionIndex) {
        if (viewMode != 3) {
            drawButtonPanel(optionIndex, true);
        }
        if (actionCode != 34) {
            return;
        }

        final int baseY = 80 + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 + 3);
        if (viewMode == 2) {
            int y;
            int textWidth;
            if (viewTimer == 0) {
                y = baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 << 1)
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2);
                textWidth = measureText(getString(307), spriteSheets[0]);
            } else {
                y = baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) * 3
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2);
                textWidth = measureText(getString(306), spriteSheets[0]);
            }
            // Shift binds looser than subtraction, so x = (128 - textWidth - arrowWidth) / 2. With
            // text 40 and arrow 8, the arrows land at 40 and 88. Choice 0 sits 2.25 rows below
            // baseY, choice 1 at 3.25 rows.
            spriteSheets[3].drawFrame(3 + animFrame, 128 - textWidth - spriteSheets[3].getFrameWidth(3) >> 1, y, 0);
            spriteSheets[3].drawFrame(5 + animFrame, 128 + textWidth + spriteSheets[3].getFrameWidth(5) >> 1, y, 0);

            if (exitCode == 6) {
                drawTextLine(0, getString(307), 64,
                    baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 << 1)
                        + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2), Graphics.VCENTER | Graphics.HCENTER);
                drawTextLine(0, getString(306), 64,
                    baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) * 3
                        + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2), Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            drawTextLine(0, getString(77), 64,
                baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 << 1)
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2), Graphics.VCENTER | Graphics.HCENTER);
            drawTextLine(0, getString(76), 64,
                baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) * 3
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2), Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    private void updateSoundPrompt() {
        // Both keys lead to exitCode 5; the first clears vibrationOn and the second sets it.
        if (isPressed(32768)) {
            exitCode = 5;
            vibrationOn = false;
        } else if (isPressed(81952)) {
            exitCode = 5;
            vibrationOn = true;
        } else {
            drawSoundPrompt();
        }
    }


    private static void drawSoundPrompt() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawTextLine(0, getString(6), 64, 80, Graphics.VCENTER | Graphics.HCENTER);
        drawTextLine(0, getString(7), 0, 160, Graphics.BOTTOM | Graphics.LEFT);
        drawTextLine(0, getString(8), 128, 160, Graphics.BOTTOM | Graphics.RIGHT);
    }


    private static void enterGameplay() {
        exitCode = 7;
        loadingStep = 0;
    }


    private void playSelectionTrack() {
        // scrollOffset 7 plays scrollTarget's track and 9 plays lineIndex's. Every other value
        // plays the track stored at levelSettings[levelIndex * 6].
        if (scrollOffset != 7 && scrollOffset != 9) {
            loadTrack(levelSettings[levelIndex * 6 + 0]);
            queueTrack(0, levelSettings[levelIndex * 6 + 0]);
        } else if (scrollOffset != 9) {
            loadTrack(scrollTarget);
            queueTrack(0, scrollTarget);
        } else {
            loadTrack(lineIndex);
            queueTrack(0, lineIndex);
        }
    }


    /**
     * Releases the track of the level at levelIndex, so it must run before levelIndex changes;
     * every branch below calls it before moving levelIndex.
     */
    private void stopAndReleaseTracks() {
        rewindPlayer();
        closePlayer();
        releaseTrack(levelSettings[levelIndex * 6 + 0]);
        stopPlayer();
        releaseTrackSlots();
    }


    private void updateSelectInput() {
        if (isPressed(2304)) {
            stopAndReleaseTracks();
            levelIndex++;
            // levelIndex wraps inside the stage's inclusive range: in stage 1 (levels 5..9),
            // moving on from 9 gives 5.
            if (levelIndex > stageTable[levelCursor * 3 + 1]) {
                levelIndex = stageTable[levelCursor * 3 + 0];
            }
            playSelectionTrack();
        } else if (isPressed(1028)) {
            stopAndReleaseTracks();
            levelIndex--;
            if (levelIndex < stageTable[levelCursor * 3 + 0]) {
                levelIndex = stageTable[levelCursor * 3 + 1];
            }
            playSelectionTrack();
        } else if (isPressed(8256)) {
            levelCursor++;
            // Stages wrap from 8 back to 0, and the decrement below wraps from 0 to 8.
            if (levelCursor >= stageTable.length / 3) {
                levelCursor = 0;
            }
            stopAndReleaseTracks();
            levelIndex = stageTable[levelCursor * 3 + 0];
            playSelectionTrack();
        } else if (isPressed(4112)) {
            levelCursor--;
            if (levelCursor < 0) {
                levelCursor = stageTable.length / 3 - 1;
            }
            stopAndReleaseTracks();
            levelIndex = stageTable[levelCursor * 3 + 0];
            playSelectionTrack();
        } else if (isReleased(16416) || isPressed(32768)) {
            stopAndReleaseTracks();
            enterGameplay();
        }

        // This is checked even after a branch above ran. In the same frame, a back press overrides
        // enterGameplay's exitCode 7 with 5.
        if (isPressed(65536)) {
            loadingStep *= -1;
            exitCode = 5;
            stopAndReleaseTracks();
        } else if (exitCode == 9) {
            drawSelectList();
        }
    }


    private static void drawSelectList() {
        int height;
        // There is one font row per level in the stage. With a 12-pixel font and stage 0 (levels
        // 0..4), that gives 60 pixels, top at 50, the list box at 38 and a box height of 66.
        int fullHeight = (height = graphics.getFont().getHeight()) * (stageTable[levelCursor * 3 + 1] - stageTable[levelCursor * 3 + 0] + 1);
        int top = 80 - (fullHeight >> 1);
        int boxHeight = fullHeight + (height >> 1);
        int titleY = top - height;

        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(2, titleY, 124, boxHeight);
        graphics.fillRect(2, titleY - height * 2, 124, height * 3 / 2);
        graphics.setColor(16711935);
        graphics.drawRect(2, titleY, 124, boxHeight);
        graphics.drawRect(2, titleY - height * 2, 124, height * 3 / 2);

        graphics.setColor(16777215);
        // Bottom-anchored, so each string sits just above its y.
        graphics.drawString(getString(stageTable[levelCursor * 3 + 2]), 64, titleY - height, Graphics.BOTTOM | Graphics.HCENTER);

        for (int stageLevel = stageTable[levelCursor * 3 + 0]; stageLevel <= stageTable[levelCursor * 3 + 1]; stageLevel++) {
            if (stageLevel == levelIndex) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(16777215);
            }
            // The first level row therefore fills titleY to top.
            graphics.drawString(getString(levelSettings[stageLevel * 6 + 0] + 275), 64, top, Graphics.BOTTOM | Graphics.HCENTER);
            top += height;
        }

        spriteSheets[3].drawFrame(5, spriteSheets[3].getFrameWidth(3), 80, 0);
        spriteSheets[3].drawFrame(3, 128 - spriteSheets[3].getFrameWidth(5), 80, 0);
    }


	// Runs one step of the staged loading sequence and returns the next step.
	private int runLoadStep(int step) {
		switch (step) {
			case 1:
				// If sheet 4 is already built, 1 + 2 + 1 makes the next step 4, which skips steps
				// 2 and 3.
				if (spriteSheets[4] != null) {
					step += 2;
				}

				loadResourceChunks("/d5", 1L);
				break;
			case 2:
				spriteSheets[4] = new Sprite();
				spriteSheets[4].load(takeChunk(0), 0);
				break;
			case 3:
				spriteSheets[4].buildCache(0, 0, -1, -1);
				spriteSheets[4].releaseData();
				unloadResources();
				break;
			case 4:
				loadResource("/d0");
				break;
			case 5:
				spriteSheets[1] = new Sprite();
				spriteSheets[2] = new Sprite();
				saveData = takeChunk(0);
				spriteSheets[1].load(takeChunk(2), 0);
				Sprite.setCharMap(saveData);
				Sprite.measuredWidth = 64;
				spriteSheets[2].load(takeChunk(3), 0);
				Sprite.setCharMap(saveData);
				Sprite.measuredWidth = 64;
				spriteSheets[2].spacing = 1;
				unloadResources();
				break;
			case 6:
				loadResource("/d5");
				// This counts the entry pairs after the three header ints. A row of length 13
				// gives (13 - 3) >> 1 = 5 entries.
				hudSprites = new Sprite[levelFlags[1].length - 3 >> 1];
				break;
			case 7:
			case 8:
			case 9:
				// This splits the sprites into thirds using integer bounds so that no index is
				// skipped or repeated. For 10 sprites the ranges are 0..3, 3..6 and 6..10.
				for (int idx = hudSprites.length * (step - 7) / 3; idx < hudSprites.length * (step - 6) / 3; ++idx) {
					hudSprites[idx] = new Sprite();
					hudSprites[idx].load(takeChunk(3 + idx), 0);
					hudSprites[idx].buildCache(0, 0, -1, -1);
					hudSprites[idx].releaseData();
				}
				break;
			case 10:
				cursorSprite = new Sprite();
				cursorSprite.load(takeChunk(8), 0);
				break;
			case 11:
				cursorSprite.buildCache(0, 0, -1, -1);
				cursorSprite.releaseData();
				unloadResources();
				break;
			case 12:
				iconSprites = new Sprite[23];
				loadResource("/d7");
				break;
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				// Same split in fifths for 23 icons: 0..4, 4..9, 9..13, 13..18 and 18..23. The /d7
				// data stays loaded until step 18 frees it.
				for (int idx = 23 * (step - 13) / 5; idx < 23 * (step - 12) / 5; ++idx) {
					iconSprites[idx] = new Sprite();
					iconSprites[idx].load(takeChunk(0 + idx), 0);
				}
				break;
			case 18:
				unloadResources();
				break;
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				// levelSettings rows hold 6 ints, and column 4 is an icon index or -1. Both images
				// are created before releaseData, so setPalette can later pick either one.
				for (int idx = levelSettings.length / 6 * (step - 19) / 5; idx < levelSettings.length / 6 * (step - 18) / 5; ++idx) {
					if (levelSettings[idx * 6 + 4] != -1) {
						iconSprites[levelSettings[idx * 6 + 4]].buildCache(1, 0, -1, -1);
						iconSprites[levelSettings[idx * 6 + 4]].buildCache(0, 0, -1, -1);
						// A set iconCount bit at the icon's index selects variant 0.
						if ((iconCount & 1 << levelSettings[idx * 6 + 4]) != 0) {
							iconSprites[levelSettings[idx * 6 + 4]].setPalette(0);
						} else {
							iconSprites[levelSettings[idx * 6 + 4]].setPalette(1);
						}

						iconSprites[levelSettings[idx * 6 + 4]].releaseData();
					}
				}
				break;
			case 24:
				spriteSheets[1].buildCache(0, 0, -1, -1);
				spriteSheets[1].buildCache(1, 0, -1, -1);
				bonusTimer = 0;
				bonusTimer2 = -1;
				cueCode = -1;
				animFrame = 0;
				fadeTimer = 0;
				loading = false;
				animSprite = null;
				break;
			case 25:
				loadResourceChunks("/d5", 512L);
				break;
			case 26:
				menuSprite = new Sprite();
				menuSprite.load(takeChunk(9), 0);
				break;
			case 27:
				menuSprite.buildCache(0, 0, -1, -1);
				menuSprite.releaseData();
				bonusTimer3 = -menuSprite.getFrameWidth(0);
				unloadResources();
				actionCode = 2;
				bonusFactor = -1;
				break;
			case 28:
				if (!soundOn) {
					// When not all stages are cleared, this jumps from 28 to 32, which skips the
					// language sprite steps 29 to 31. Step 32 has no case and only advances.
					step += 3;
					break;
				}

				// Shift binds looser than plus, so this is 1 << (7 + selectedItem). The mask bit
				// matches the chunk taken in step 29. For selectedItem 2 the mask is 512 and the
				// chunk is 9, the same pairing as steps 25 and 26.
				loadResourceChunks("/d1", 1 << 7 + selectedItem);
				break;
			case 29:
				animSprite = new Sprite();
				animSprite.load(takeChunk(7 + selectedItem), 0);
				unloadResources();
				break;
			case 30:
				animSprite.buildCache(0, 0, -1, -1);
				animSprite.releaseData();
				achievementMask = 0;
				break;
			case 31:
				blinkTimer = 0;
				break;
			case 33:
				if (!hasCheckpoints) {
					loadTrack(2);
					break;
				}

				loadTrack(levelSettings[levelIndex * 6 + 0]);
				break;
			case 34:
				// A cursorY2 of -1 means no saved screen, so the menu opens at screen 0. It is
				// cleared here so that a later load starts fresh.
				if (cursorY2 == -1) {
					enterScreen(0);
				} else {
					enterScreen(cursorY2);
				}

				cursorY2 = -1;
				if (hasCheckpoints) {
					queueTrack(0, levelSettings[levelIndex * 6 + 0]);
				}
				break;
			default:
				break;
		}

		++step;
		return step;
	}


	/**
	 * References are dropped before System.gc so the collector can reclaim the level sprites.
	 */
	private void unloadLevel() {
		clearSprites();
		releaseAllTracks();
		System.gc();
		stopPlayer();
	}


	private void handleScreenAction() {
		switch (scrollOffset) {
			case 0:
				if (levelFlags[scrollOffset][3 + scrollTarget * 2 + 0] == 101) {
					audioReady = false;
					saveProgress();
					System.gc();
					OptionsStore.reset();
					OptionsStore.open(getString(78), animFrame4);
					setSoftkeyMode(20);
					exitCode = 13;
				}
				break;
			case 2:
			case 3:
			case 9:
				if (scrollOffset == 9) {
					hasSave = false;
				} else if (scrollOffset == 2) {
					hasSave = true;
				}

				setScreen(7, 0);
				return;
			default:
				break;
		}
	}


	private void updateMenus() {
		if (exitCode != 6) {
			return;
		}

		updateMenuScreen();
	}


	private void clearSprites() {
		spriteSheets[1] = null;
		spriteSheets[2] = null;
		saveData = null;
		hudSprites = null;
		cursorSprite = null;
		loading = false;
		animSprite = null;
		releaseIcons();
		resetPanel();
	}


	private void enterScreen(int screenId) {
		scrollOffset = screenId;
		scrollTarget = 0;
		bonusTimer = 0;
		recordSlot = 0;
		resetKeys();
		initPanel();
		if (levelFlags[scrollOffset][0] != -1) {
			setSoftkeyMode(2);
			// A stage or level index of -1 is normalised to 0 before any table lookup uses it.
			if (levelCursor == -1) {
				levelCursor = 0;
				levelIndex = 0;
			}

			if (scrollOffset == 5 || scrollOffset == 12 || scrollOffset == 11) {
				setSoftkeyMode(3);
			}

			if (scrollOffset == 8) {
				hasSave = false;
			}

			if (levelIndex == -1) {
				levelIndex = 0;
			}

			if (scrollOffset == 1) {
				scrollTarget = 0;
				if (bonusTimer2 == -1) {
					bonusTimer2 = 0;
				}

				flashValue = 0;
				animSprite = null;
			}

			if (scrollOffset == 2 && activeLevels == 0 && !confirmShown) {
				scrollTarget = 0;
			}

			if (scrollOffset == 2) {
				updateCompleteFlag();
				if (!playing) {
					// This selects the first level in stage activeLevels with a zero score. If there
					// is none, levelIndex keeps its value.
					for (int idx = stageTable[activeLevels * 3 + 0]; idx <= stageTable[activeLevels * 3 + 1]; ++idx) {
						if (scoreTable[idx] == 0) {
							levelIndex = idx;
							break;
						}
					}
				}

				playing = false;
				// The cursor is relative to the current stage's first level. Scrolling keeps it
				// within three visible rows: a cursor of 4 gives bonusTimer 2.
				scrollTarget = levelIndex - stageTable[levelCursor * 3 + 0];
				if (scrollTarget - bonusTimer >= 3) {
					bonusTimer = scrollTarget - 3 + 1;
				}

				bonusTimer2 = 1000;
				setSoftkeyMode(2);
			}
		} else if (exitCode == 6) {
			setSoftkeyMode(0);
		}

		if (scrollOffset == 4) {
			if (!fullVersion || menuAction == 0) {
				showPanel(400);
			}

			if (bonusFactor < 400 || bonusFactor > 408) {
				showPanel(409 + animFrame3 % 4);
			}
		} else if (scrollOffset == 11) {
			resetAboutPages();
			setSoftkeyMode(3);
		} else if (scrollOffset == 12) {
			resetHelpPage();
			setSoftkeyMode(3);
		} else if (scrollOffset == 10) {
			showPanel(-1);
		} else if (scrollOffset != 1 && scrollOffset != 3 && scrollOffset != 5 && scrollOffset != 0 && scrollOffset != 2 && scrollOffset != 8) {
			showPanel(levelFlags[scrollOffset][1]);
		} else if (scrollOffset == 2) {
			showPanel(0);
		} else {
			comboTimer = 0;
			showPanel(-1);
			if (scrollOffset == 3) {
				if (songStartTime != -1L) {
					cellY = 0;
					gameSpeed = 2;
				} else {
					// maxStage must be nonzero here. Score bands: 90% or more gives 4, 80%
					// gives 3, 50% gives 2, 30% gives 1, and anything lower gives 0.
					int percent = bonusCount * 100 / maxStage;
					bandTimer = cellY;
					gameSpeed = 0;
					if (percent >= 90) {
						comboCount = 4;
					} else if (percent >= 80) {
						comboCount = 3;
					} else if (percent >= 50) {
						comboCount = 2;
					} else if (percent >= 30) {
						comboCount = 1;
					} else {
						comboCount = 0;
					}
				}
			}
		}

		// The entry at index 11 of screen 0 gets label id 101 only while OptionsStore is enabled.
		// Otherwise -1 hides it.
		if (scrollOffset == 0) {
			if (OptionsStore.enabled) {
				levelFlags[scrollOffset][11] = 101;
			} else {
				levelFlags[scrollOffset][11] = -1;
			}

			selectedItem = -1;
		}
	}


	private void tickTimer() {
		// A bonusTimer2 of -1 means the timer is stopped. The timer adds frameDelta on each call and
		// fires once at 1000, then stops again.
		if ((scrollOffset == 2 || scrollOffset == 7 || scrollOffset == 9) && bonusTimer2 > -1) {
			bonusTimer2 += (int)frameDelta;
			if (bonusTimer2 >= 1000) {
				bonusTimer2 = -1;
				releaseAllTracks();
				playSelectionTrack();
			}
		}
	}


	private void navigateFromCursor() {
		if (scrollOffset == 8) {
			pageCount = scrollTarget;
		}

		if (selectedItem != -1 && levelFlags[scrollOffset][3 + scrollTarget * 2 + 1] == 1 && hasSave) {
			for (int idx = stageTable[activeLevels * 3 + 0]; idx <= stageTable[activeLevels * 3 + 1]; ++idx) {
				if (scoreTable[idx] == 0) {
					levelIndex = idx;
					break;
				}
			}

			// If the last stage has no unscored level, levelIndex is clamped to that stage's last
			// level.
			if (levelIndex < stageTable[activeLevels * 3 + 0] && activeLevels == stageTable.length / 3 - 1) {
				levelIndex = stageTable[activeLevels * 3 + 1];
			}

			if (activeLevels > levelCursor) {
				levelCursor = activeLevels;
			}

			enterScreen(4);
			return;
		}

		enterScreen(levelFlags[scrollOffset][3 + scrollTarget * 2 + 1]);
	}


	private void saveAndQuit() {
		saveProgress();
		stopPlayer();
		releaseTrackSlots();
		exitCode = -1;
	}


	private void openPromotionScreen() {
		setSoftkeyMode(20);
		stopPlayer();
		releaseAllTracks();
		clearSprites();
		audioReady = false;
		saveProgress();
		System.gc();
		OptionsStore.reset();
		OptionsStore.open(getString(78), animFrame4);
		exitCode = 13;
	}


	private void handleSelect() {
		switch (scrollOffset) {
			case 0:
				if (levelFlags[scrollOffset][3 + scrollTarget * 2 + 0] == 87) {
					if (viewMode != 2 && viewMode != 1) {
						enterMode(2);
						return;
					}
					break;
				}

				if (levelFlags[scrollOffset][3 + scrollTarget * 2 + 0] == 101) {
					openPromotionScreen();
					return;
				}
				break;
			case 1:
				resetOverlay();
				if (hasSave) {
					for (int idx = stageTable[activeLevels * 3 + 0]; idx <= stageTable[activeLevels * 3 + 1]; ++idx) {
						if (scoreTable[idx] == 0) {
							levelIndex = idx;
							break;
						}
					}

					if (levelIndex < stageTable[activeLevels * 3 + 0] && activeLevels == stageTable.length / 3 - 1) {
						levelIndex = stageTable[activeLevels * 3 + 1];
					}

					if (activeLevels > levelCursor) {
						levelCursor = activeLevels;
					}

					enterScreen(4);
					return;
				}

				lineCount = scrollTarget;
				bonusTimer2 = 0;
				enterScreen(7);
				return;
			case 2:
				if (extraScore == 5) {
					return;
				}

				coins = 0;
				setSoftkeyMode(-2);
				extraScore = 5;
				return;
			case 3:
			case 6:
				if (songStartTime != -1L) {
					if (scrollTarget == 0) {
						loadingStep *= -1;
						exitCode = 5;
						return;
					}

					enterScreen(0);
					return;
				}

				if (hasSave) {
					if (newRecord) {
						enterScreen(6);
						showPanel(350 + levelSettings[levelIndex * 6 + 4]);
						newRecord = false;
						return;
					}

					if (soundOn) {
						enterScreen(13);
						actionCode = 34;
						bonusTimer3 = 0;
						setupPanel(99, true);
						setSoftkeyMode(20);
						return;
					}

					if (songStartTime == -1L) {
						scrollY = levelIndex;
						extraTimer = 0;
						extraScore = 2;
						if (isGroupComplete()) {
							bonusFlag = true;
						}
					} else {
						extraScore = 1;
					}

					enterScreen(2);
				} else {
					enterScreen(0);
				}

				saveProgress();
				return;
			case 4:
				extraScore = 1;
				enterScreen(2);
				return;
			case 7:
				lineIndex = scrollTarget;
				enterScreen(9);
				return;
			case 9:
				customDifficulty = scrollTarget;
				loadingStep *= -1;
				exitCode = 5;
				return;
			case 10:
				selectMenuItem();
				break;
			case 13:
				saveProgress();
				clearIcon();
				if (OptionsStore.enabled) {
					enterScreen(14);
					showPanel(-1);
					return;
				}

				enterScreen(0);
				return;
			case 14:
				openPromotionScreen();
				return;
			default:
				break;
		}
	}


	private static void moveCursorHorizontal() {
		if (isPressed(2304)) {
			++scrollTarget;
			// The cursor wraps at both ends. bonusTimer only grows here, which keeps the cursor
			// at most 9 rows past it.
			if (scrollTarget >= levelFlags[scrollOffset].length - 3 >> 1) {
				scrollTarget = 0;
			}

			while (scrollTarget - bonusTimer > 9) {
				++bonusTimer;
			}
		}

		if (isPressed(1028)) {
			--scrollTarget;
			if (scrollTarget < 0) {
				scrollTarget = (levelFlags[scrollOffset].length - 3 >> 1) - 1;
			}

			while (scrollTarget - bonusTimer > 9) {
				++bonusTimer;
			}
		}
	}


	private static void moveCursorVertical() {
		// Moving vertically restarts the bonusTimer2 timer at 0.
		if (isPressed(8256)) {
			++scrollTarget;
			if (scrollTarget >= levelFlags[scrollOffset].length - 3 >> 1) {
				scrollTarget = 0;
			}

			bonusTimer2 = 0;
		}

		if (isPressed(4112)) {
			--scrollTarget;
			if (scrollTarget < 0) {
				scrollTarget = (levelFlags[scrollOffset].length - 3 >> 1) - 1;
			}

			bonusTimer2 = 0;
		}
	}


	private void handleInput() {
		switch (levelFlags[scrollOffset][2]) {
			case 0:
				moveCursorHorizontal();
				// Skip over empty entries
				if (levelFlags[scrollOffset][3 + scrollTarget * 2 + 0] == -1) {
					handleInput();
				}
				break;
			case 1:
				moveCursorVertical();
				break;
			case 2:
				update();
				// A extraScore of 5 means select was already handled in mode 2, so input is
				// ignored until it changes.
				if (extraScore == 5) {
					return;
				}
				break;
			case 3:
				updateSelectionToggle();
				break;
			case 5:
				moveIconCursor();
				break;
			case 7:
				moveCursor();
				break;
			case 10:
				moveMenuSelection();
				break;
			case 11:
				turnAboutPage();
				break;
			case 12:
				turnHelpPage();
				break;
			case 13:
				if (achievementMask == 0) {
					return;
				}
				break;
			default:
				break;
		}

		// Without a select press, or while a panel is shown (bonusFactor != -1), or in mode 5, only
		// back and scrolling are handled.
		if (!isPressed(65536) && !isReleased(16416) || bonusFactor != -1 || levelFlags[scrollOffset][2] == 5) {
			if (isPressed(32768) && (navDirection == 2 || navDirection == 3)) {
				if (levelFlags[scrollOffset][0] != -1) {
					// In mode 1 without a save, back goes to screen 8 instead of the row's back
					// target.
					if (levelFlags[scrollOffset][2] == 1 && !hasSave) {
						enterScreen(8);
						return;
					}

					enterScreen(levelFlags[scrollOffset][0]);
					return;
				}
			} else {
				updateScroll();
			}
			return;
		}

		// In mode 3, the first select adds the pending bonus to the total instead of navigating.
		// gameSpeed 2 stops it from being added twice.
		if (levelFlags[scrollOffset][2] == 3 && bandTimer != 0 && songStartTime == -1L && gameSpeed <= 1) {
			confirmTimer += bandTimer;
			bandTimer = 0;
			gameSpeed = 2;
			return;
		}

		dispatchNavigation();
	}


	private void dispatchNavigation() {
		// A length above 4 means the row has at least one entry pair. Entries whose target is -1
		// fall through to handleSelect.
		if (levelFlags[scrollOffset].length > 4) {
			if (levelFlags[scrollOffset][3 + scrollTarget * 2 + 0] == 79) {
				hasSave = true;
			}

			if (levelFlags[scrollOffset][2] == 1 && hasSave) {
				selectedItem = scrollTarget;
			}

			if (levelFlags[scrollOffset][3 + scrollTarget * 2 + 1] != -1) {
				navigateFromCursor();
				return;
			}
		}

		handleSelect();
	}


	private void paintMenuBackground() {
		spriteSheets[4].drawFrame(0, 64, 80, 0);
		cursorSprite.drawFrame(0, 64, 0, 0);
		cursorSprite.drawFrame(1, 0, 160, 0);
		if (levelFlags[scrollOffset][2] == 2 || levelFlags[scrollOffset][2] == 5) {
			drawString(1, spriteSheets[1], formatNumber(confirmTimer), 108, 158, Graphics.BOTTOM | Graphics.RIGHT);
		}

		graphics.setColor(0);
		graphics.drawLine(0, 160 - cursorSprite.getFrameHeight(1), 128, 160 - cursorSprite.getFrameHeight(1));
	}


	private void paintHeaderText() {
		String title;
		if (levelFlags[scrollOffset][2] == 4) {
			title = new StringBuffer().append(getString(397)).append(" ").append(levelCursor + 1).toString();
		} else if (levelFlags[scrollOffset][2] != 2 && levelFlags[scrollOffset][2] != 7) {
			if (levelFlags[scrollOffset][2] == 1 && !hasSave) {
				title = getString(82);
			} else {
				title = getString(levelFlags[scrollOffset][1]);
			}
		} else if (levelFlags[scrollOffset][2] == 7) {
			title = getString(393 + pageCount);
		} else {
			title = getString(stageTable[levelCursor * 3 + 2]);
		}

		drawBoldText(0, title, 64, 2, 126, 10, 0, Graphics.TOP | Graphics.HCENTER);
	}


	private void paintMenuItems() {
		int item = bonusTimer;

		// At most 9 rows are drawn from bonusTimer onward. Row y is row × (line height +
		// spacing) plus the top bar height on a 128 × 160 screen.
		for (int row = 0; item < levelFlags[scrollOffset].length - 3 >> 1 && row < 9; row++, item++) {
			if (levelFlags[scrollOffset][3 + item * 2 + 0] != -1) {
				String label;
				if (levelFlags[scrollOffset][3 + item * 2 + 0] == 79) {
					if (fullVersion && menuAction != 0) {
						label = new StringBuffer().append(getString(levelFlags[scrollOffset][3 + item * 2 + 0])).append(" ").append(menuAction).append("%").toString();
					} else {
						label = getString(80);
					}

					int width = measureText(label, spriteSheets[1]) + spriteSheets[3].getFrameWidth(11);
					// The two markers sit symmetrically around the label. For a width of 100 they
					// are at 14 and 114.
					spriteSheets[3].drawFrame(11, 128 - width >> 1, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + (spriteSheets[3].getFrameHeight(11) >> 1) + 0, 0);
					spriteSheets[3].drawFrame(11, 128 - (128 - width >> 1), row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + (spriteSheets[3].getFrameHeight(11) >> 1) + 0, 0);
				} else {
					label = getString(levelFlags[scrollOffset][3 + item * 2 + 0]);
				}

				if (levelFlags[scrollOffset][3 + item * 2 + 0] == 101) {
					drawString(item == scrollTarget ? 1 : 2, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + 0, Graphics.TOP | Graphics.HCENTER);
					// The badge blinks with animFrame and is hidden on the selected row. Screens 3
					// and 4 of animFrame4 move it up one line and 9 pixels left.
					if (audioReady && animFrame != 0 && item != scrollTarget) {
						String badge = "New!";
						int badgeX = (128 + measureText(label, spriteSheets[1]) >> 1) + 0;
						int badgeWidth = measureText(badge, spriteSheets[0]) + spriteSheets[0].spacing;
						int badgeY = row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + 0 + 0;
						graphics.setColor(16711680);
						if (animFrame4 == 3 || animFrame4 == 4) {
							badgeX -= 9;
							badgeY -= spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0) - 1;
						}

						graphics.fillRect(badgeX + 1, badgeY - 2, badgeWidth + 2, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 + spriteSheets[0].spacing + 2);
						drawTextLine(0, badge, badgeX + 2, badgeY + spriteSheets[0].spacing - 1, Graphics.TOP | Graphics.LEFT);
					}
				} else if (item == scrollTarget) {
					drawString(1, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + 0, Graphics.TOP | Graphics.HCENTER);
				} else {
					drawString(0, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + 0, Graphics.TOP | Graphics.HCENTER);
				}

				// Scroll arrows when the list is longer than the visible rows
				if (levelFlags[scrollOffset].length - 3 >> 1 > 9) {
					spriteSheets[3].drawFrame(13 + animFrame, 64, cursorSprite.getFrameHeight(0) - spriteSheets[3].getFrameHeight(13) - 0, 0);
					spriteSheets[3].drawFrame(15 + animFrame, 64, 160 - cursorSprite.getFrameHeight(1) + 0, 0);
				}
			}
		}
	}


	private void tickOverlay() {
		// This counts like tickTimer. Reaching 1000 restarts the overlay load at step 0 through
		// stepOverlay.
		if (bonusTimer2 != -1) {
			bonusTimer2 += (int)frameDelta;
			if (bonusTimer2 >= 1000) {
				bonusTimer2 = -1;
				recordSlot = 0;
				flashValue = 0;
				loading = true;
			}
		}
	}


	private void stepOverlay() {
		// This runs one load step per call, and flashValue holds the progress percentage: 20, 35,
		// 60, 90, then 100. Any step past 4 ends loading.
		switch (recordSlot) {
			case 0:
				resetOverlay();
				break;
			case 1:
				animSprite = new Sprite();
				flashValue = 35;
				break;
			case 2:
				// The mask bit and chunk index both use 7 + scrollTarget, so the chunk requested
				// is the one taken on the next line.
				loadResourceChunks("/d1", 1 << 7 + scrollTarget);
				animSprite.load(takeChunk(7 + scrollTarget), 0);
				unloadResources();
				flashValue = 60;
				break;
			case 3:
				animSprite.buildCache(0, 0, -1, -1);
				flashValue = 90;
				break;
			case 4:
				animSprite.releaseData();
				flashValue = 100;
				break;
			default:
				loading = false;
				animIndex = 0;
				break;
		}

		++recordSlot;
	}


	private static void resetOverlay() {
		// animSprite is dropped before System.gc so that the previous overlay image can be
		// reclaimed before the next one loads.
		flashValue = 20;
		animSprite = null;
		System.gc();
	}

  
  private void drawListSelectionMarkers()
  {
    if (levelFlags[scrollOffset].length != 4)
    {
      if ((viewMode != 2) && (viewMode != 1))
      {
        String itemLabel = null;
        if (levelFlags[scrollOffset][(3 + scrollTarget * 2 + 0)] == 79)
        {
          // The percentage appears only in the full version once a download percent exists.
          // Otherwise string 80 is shown.
          if ((fullVersion) && (menuAction != 0)) {
            itemLabel = new StringBuffer().append(getString(levelFlags[scrollOffset][(3 + scrollTarget * 2 + 0)])).append(" ").append(menuAction).append("%").toString();
          } else {
            itemLabel = getString(80);
          }
        }
        else
        {
          itemLabel = getString(levelFlags[scrollOffset][(3 + scrollTarget * 2 + 0)]);
        }
        // Row offset from the scrolled top, plus half a row height, plus the header height.
        int markerY = (scrollTarget - bonusTimer) * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0) >> 1) + cursorSprite.getFrameHeight(0) + 0;
        int w = measureText(itemLabel, spriteSheets[1]) + spriteSheets[3].getFrameWidth(3);
        if (levelFlags[scrollOffset][(3 + scrollTarget * 2 + 0)] == 79) {
          // Entry 79 adds 1.5 times the width of frame 11. For a width of 8 this adds 12.
          w += spriteSheets[3].getFrameWidth(11) + (spriteSheets[3].getFrameWidth(11) >> 1);
        }
        // selection markers on both sides of the item text
        spriteSheets[3].drawFrame(3 + animFrame, 128 - w >> 1, markerY, 0);
        spriteSheets[3].drawFrame(5 + animFrame, 128 - (128 - w >> 1), markerY, 0);
      }
    }
  }

  
  private void drawScreenContent()
  {
    switch (levelFlags[scrollOffset][2])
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
      drawIconDetails();
      break;
    case 6: 
      drawSelectedIcon();
      break;
    case 7: 
      drawSongList();
      break;
    case 10: 
      drawOptionsScreen();
      break;
    case 11: 
      drawAboutPage(true);
      break;
    case 12: 
      drawHelpScreen();
      break;
    case 13: 
      updateClosingScreen();
      break;
    case 14: 
      drawClosingMessage();
    case 8: case 9: 
    default: 
      break;
    }
  }

  
  private void drawCurrentItem()
  {
    tickOverlay();
    // Eases the scroll back by 6 per frame and never below 0.
    bonusTimer -= 6;
    if (bonusTimer < 0) {
      bonusTimer = 0;
    }
    if (scrollTarget < hudSprites.length)
    {
      hudSprites[scrollTarget].drawFrame(0, 42, cursorSprite.getFrameHeight(0), 0);
      int itemBottom = cursorSprite.getFrameHeight(0) + hudSprites[scrollTarget].getFrameHeight(0);
      // Centres the label between the bottom of the item sprite and 116.
      drawString(1, spriteSheets[1], getString(levelFlags[scrollOffset][(3 + scrollTarget * 2 + 0)]), 42, itemBottom + (116 - itemBottom >> 1) + 0, Graphics.VCENTER | Graphics.HCENTER);
      if (bonusTimer2 == -1)
      {
        // With no pending action the item's own button (94 + item) is shown. Otherwise no button
        // is shown.
        actionCode = 34;
        drawButtonPanel(94 + scrollTarget, false);
      }
      else
      {
        actionCode = 34;
        drawButtonPanel(-1, false);
      }
      if (mode == 0)
      {
        int itemCenterX = 42 + (hudSprites[scrollTarget].getFrameWidth(0) >> 1);
        int previewX = itemCenterX + (128 - itemCenterX >> 1);
        if (loading)
        {
          // progress bar
          graphics.setColor(16036608);
          // flashValue is read as a percentage of the 32-pixel outline, so 50 fills 16 pixels.
          graphics.fillRect(previewX - 8, cursorSprite.getFrameHeight(0) - 10 + (116 - (cursorSprite.getFrameHeight(0) - 10) >> 1), flashValue * 32 / 100, 3);
          graphics.setColor(0);
          graphics.drawRect(previewX - 8, cursorSprite.getFrameHeight(0) - 10 + (116 - (cursorSprite.getFrameHeight(0) - 10) >> 1), 32, 3);
          stepOverlay();
        }
        else if ((animSprite != null) && (bonusTimer2 == -1))
        {
          int frame = animSprite.getAnimFrame(0, 0);
          int y = animSprite.getFrameHeight(frame) + animSprite.getOffset(frame);
          animSprite.drawAnimFrame(0, animIndex, previewX, cursorSprite.getFrameHeight(0) - 10 + (116 - (cursorSprite.getFrameHeight(0) - 10) >> 1) + (animSprite.getFrameHeight(frame) >> 1) - y, 0);
          // Advances only when animFrame3 is odd, which halves the animation rate.
          animIndex += animFrame3 & 0x1;
          if (animSprite.getAnimLength(0) <= animIndex) {
            animIndex = 0;
          }
        }
      }
    }
  }

  
  private void drawItemSelectionMarkers()
  {
    if (levelFlags[scrollOffset].length != 4)
    {
      String label = getString(levelFlags[scrollOffset][(3 + scrollTarget * 2 + 0)]);
      int top = cursorSprite.getFrameHeight(0) + hudSprites[scrollTarget].getFrameHeight(0);
      int y = top + (116 - top >> 1);
      int w = measureText(label, spriteSheets[1]) + spriteSheets[3].getFrameWidth(3);
      spriteSheets[3].drawFrame(5 + animFrame, 42 - (w >> 1) - spriteSheets[3].getFrameWidth(5), y, 0);
      spriteSheets[3].drawFrame(3 + animFrame, 42 + (w >> 1) + spriteSheets[3].getFrameWidth(5), y, 0);
    }
  }

  
  private void drawStateOverlay()
  {
    switch (levelFlags[scrollOffset][2])
    {
    case 0: 
      drawListSelectionMarkers();
      break;
    case 1: 
      drawItemSelectionMarkers();
      break;
    case 2: 
      drawNavArrows();
      break;
    case 3: 
      drawChoiceMarkers();
      break;
    case 4: 
      break;
    case 5: 
      drawIconArrows();
      break;
    case 6: 
      break;
    case 7: 
      drawSongListCursor();
    case 8: case 9: 
    default: 
      break;
    }
  }

  
  private void drawMenuScreen()
  {
    paintMenuBackground();
    paintHeaderText();
    drawScreenContent();
    drawPanel();
    drawStatus();
    drawStateOverlay();
  }

  
  private void updateMenuScreen() {
    if (navDirection == -1) {
      setSoftkeyMode(0);
      // Screen types 2 and 7 override the state just set.
      if ((scrollOffset == 2) || (scrollOffset == 7)) {
        setSoftkeyMode(2);
      }
    }
    if (hasSaveSlot)
    {
      stopAndReleaseTracks();
      playSelectionTrack();
    }
    fadeTimer += (int)frameDelta;
    if ((levelFlags[scrollOffset][2] == 2) && (extraScore == 2))
    {
      // On screen type 2 with extraScore 2 the marker blinks twice as fast. Resetting to 0 drops
      // any overshoot past the threshold.
      if (fadeTimer >= 250)
      {
        animFrame = (animFrame + 1 & 0x1);
        fadeTimer = 0;
      }
    }
    else if (fadeTimer >= 500)
    {
      animFrame = (animFrame + 1 & 0x1);
      fadeTimer = 0;
      if ((levelFlags[scrollOffset][2] == 2) && (extraScore == 5)) {
        // On screen type 2 with extraScore 5, coins counts blinks.
        coins += 1;
      }
    }
    tickTimer();
    drawMenuScreen();
    if (cueCode > 0)
    {
      cueCode -= (int)frameDelta;
      if (cueCode <= 0)
      {
        if ((levelFlags[scrollOffset][2] != 2) && (levelFlags[scrollOffset][2] != 7)) {
          queueTrack(0, levelSettings[(levelIndex * 6 + 0)]);
        } else {
          playSelectionTrack();
        }
        // -1 marks the countdown as done, so the block above runs only once.
        cueCode = -1;
      }
    }
    // While viewMode is 1 or 2, only updateMenuInput runs. viewMode becoming 3 ends the screen and
    // returns early.
    if ((viewMode == 2) || (viewMode == 1))
    {
      updateMenuInput();
      if (levelFlags[scrollOffset][2] == 0)
      {
        drawMenuOptions(422);
        if (viewMode == 3)
        {
          saveAndQuit();
          return;
        }
      }
      else if (levelFlags[scrollOffset][2] == 10)
      {
        if (viewMode == 2)
        {
          drawMenuOptions(421);
        }
        else if (viewMode == 1)
        {
          drawMenuOptions(423);
          // Returns the selection to the first entry for this dialog.
          scrollTarget = 0;
        }
        if (viewMode == 3)
        {
          resetProgress();
          enterMode(1);
          return;
        }
      }
      else if (levelFlags[scrollOffset][2] == 2)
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

  
  private void resetAboutPages()
  {
    showPanel(-1);
    depthLevel = 0;
    if (meterThresholds == null)
    {
      // Created once with 30 entries. Entry 0 is 0 and -1 marks a page start not yet measured.
      // drawAboutPage fills entry depthLevel+1 the first time page depthLevel is laid out.
      meterThresholds = new int[30];
      meterThresholds[0] = 0;
      for (int pageSlot = 1; pageSlot < 30; pageSlot++) {
        meterThresholds[pageSlot] = -1;
      }
    }
  }

  
  private void turnAboutPage()
  {
    if (isPressed(2304))
    {
      depthLevel += 1;
      // Reads the start that drawAboutPage recorded for this page. The call below with false lays
      // the page out without drawing, to record the following page's start.
      scrollTarget = meterThresholds[depthLevel];
      drawAboutPage(false);
      // Values from 120 up select help pages, one per page-height worth of lines. With 10 lines
      // per page and 5 pageStarts, the cap is 160, so the highest value is 159.
      if (scrollTarget >= 120 + (pageStarts.length - 1) * ((160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)))
      {
        scrollTarget = (120 + (pageStarts.length - 1) * ((160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)) - 1);
        depthLevel -= 1;
      }
      return;
    }
    if (isPressed(1028))
    {
      depthLevel -= 1;
      if (depthLevel < 0) {
        depthLevel = 0;
      }
      scrollTarget = meterThresholds[depthLevel];
    }
  }

  
  private void drawHelpText(int pageNumber)
  {
    short pageTitleY = cursorSprite.getFrameHeight(0);
    drawTextLine(1, getString(pageTitleKeys[pageNumber]), 64, pageTitleY, Graphics.TOP | Graphics.HCENTER);
    int y = pageTitleY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0);
    String info = "";
    // Joins strings pageStarts[pageNumber] up to pageStarts[pageNumber + 1] - 1, each followed by
    // a space, so pageNumber must be below pageStarts.length - 1.
    for (int i = pageStarts[pageNumber]; i < pageStarts[(pageNumber + 1)]; i++) {
      info = new StringBuffer().append(info).append(getString(i)).append(" ").toString();
    }
    spriteSheets[0].layoutText(info, 126, 160);
    drawStyledText(0, info, 64, y, 128, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 << 1, 0, Graphics.TOP | Graphics.HCENTER);
  }

  
  private void drawAboutPage(boolean shouldDraw)
  {
    // Indices 117 to 236 are text strings, so values below 120 walk text lines and higher values
    // select help pages.
    if (scrollTarget + 117 < 237)
    {
      int y = cursorSprite.getFrameHeight(0);
      spriteSheets[0].spacing = 1;
      int last = 0;
      String info = null;
      int i = scrollTarget;
      for (; (y < cursorSprite.getFrameHeight(0) + (160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0)) && (i + 117 < 237); i++)
      {
        info = expandPlaceholders(i + 117);
        short[] lineLayout = spriteSheets[0].layoutText(info, 118, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 << 1);
        // An entry that would cross the page bottom is remembered in last and starts the next
        // page.
        if (y + lineLayout[0] * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) >= cursorSprite.getFrameHeight(0) + (160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0))
        {
          last = i;
          break;
        }
        // With shouldDraw false this only measures. Drawing stops at the recorded start of the next
        // page.
        if ((shouldDraw) && (i < meterThresholds[(depthLevel + 1)])) {
          spriteSheets[0].drawLayout(info, lineLayout, 64, y, 0, 4, Graphics.TOP | Graphics.HCENTER);
        }
        y += lineLayout[0] * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0);
      }
      spriteSheets[0].spacing = 0;
      if (meterThresholds[(depthLevel + 1)] == -1)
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
        meterThresholds[(depthLevel + 1)] = i;
        // Falls back to cutting at the overflowing entry when stepping back reached the current
        // page's own start or went more than 2 entries back.
        if ((meterThresholds[depthLevel] == meterThresholds[(depthLevel + 1)]) || (last - i > 2)) {
          meterThresholds[(depthLevel + 1)] = last;
        }
      }
    }
    else
    {
      if (shouldDraw) {
        // Help page number = (scrollTarget - 120) / lines per page. With 10 lines per page, 130
        // gives page 1.
        drawHelpText((scrollTarget + 117 - 237) / ((160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)));
      }
      if (meterThresholds[(depthLevel + 1)] == -1) {
        meterThresholds[(depthLevel + 1)] = (meterThresholds[depthLevel] + (160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0));
      }
    }
    drawScrollArrows();
  }

  
  private void drawScrollArrows()
  {
    if (scrollTarget != 0) {
      spriteSheets[3].drawFrame(13 + animFrame, 64, cursorSprite.getFrameHeight(0) - spriteSheets[3].getFrameHeight(13), 0);
    }
    if (scrollTarget < 120 + (pageStarts.length - 2) * ((160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0))) {
      spriteSheets[3].drawFrame(15 + animFrame, 64, 160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) + 0, 0);
    }
  }

  
  private void resetHelpPage()
  {
    particles = 0;
    showPanel(-1);
  }

  
  private static void turnHelpPage()
  {
    if ((isPressed(8256)) || (isPressed(64)))
    {
      particles += 1;
      // Pages map to strings 103 to 115, and page 6 (string 109) is skipped both ways. Turning on
      // past page 12 wraps to 0, and turning back from 0 wraps to 12.
      if (particles + 103 == 109) {
        particles += 1;
      }
      if (particles + 103 > 115)
      {
        particles = 0;
        return;
      }
    }
    else if ((isPressed(4112)) || (isPressed(16)))
    {
      particles -= 1;
      if (particles + 103 == 109) {
        particles -= 1;
      }
      if (particles < 0) {
        particles = 12;
      }
    }
  }

  
  private void drawHelpScreen()
  {
    drawHelpPage();
  }

  
  private void selectMenuItem()
  {
    if (scrollTarget == 4)
    {
      if ((fullVersion) && (viewMode != 2) && (viewMode != 1)) {
        enterMode(2);
      }
    }
    else if (scrollTarget == 2)
    {
      bonusPoints = (bonusPoints + 1 & 0x1);
    }
    else if (scrollTarget == 3)
    {
      animFrame4 += 1;
      if (animFrame4 >= 7) {
        animFrame4 = 0;
      }
      // Each language owns chunks 2*i and 2*i+1. For animFrame4 2 the mask is bits 4 and 5
      // (0x30). The chunks are taken before unloadResources is called.
      loadResourceChunks("/str", 1 << 0 + 2 * animFrame4 | 1 << 1 + 2 * animFrame4);
      storeStringData(0, takeChunk(0 + 2 * animFrame4), takeChunk(1 + 2 * animFrame4));
      unloadResources();
    }
    else if (scrollTarget == 0)
    {
      vibrationOn = !vibrationOn;
      if (vibrationOn) {
        // updateMenuScreen counts this down by frameDelta and then queues the track. On screen types 2 and 7
        // it refreshes the selection instead.
        cueCode = 1500;
      } else {
        stopPlayer();
      }
    }
    else if (scrollTarget == 1)
    {
      firstRun = !firstRun;
      if (firstRun) {
        vibrateIfAllowed(100);
      }
    }
  }

  
  private static void moveMenuSelection()
  {
    if (isPressed(2304))
    {
      scrollTarget += 1;
      // Entry 4 is reachable only when fullVersion is set. Down wraps to 0 and up wraps to the
      // last reachable entry.
      if ((!fullVersion) && (scrollTarget == 4)) {
        scrollTarget += 1;
      }
      if (scrollTarget >= 5) {
        scrollTarget = 0;
      }
    }
    else if (isPressed(1028))
    {
      scrollTarget -= 1;
      if ((!fullVersion) && (scrollTarget == 4)) {
        scrollTarget -= 1;
      }
      if (scrollTarget < 0) {
        if (fullVersion) {
          scrollTarget = 4;
        } else {
          scrollTarget = 3;
        }
      }
    }
  }

  
  private void drawOptionsScreen()
  {
    // Centres four row heights in 80 pixels. A 14-pixel row gives (80 - 56) / 2 = 12.
    int margin = 80 - 4 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) >> 1;
    String soundOnOff = null;
    if (vibrationOn) {
      soundOnOff = new StringBuffer().append(getString(416)).append(" ").append(getString(419)).toString();
    } else {
      soundOnOff = new StringBuffer().append(getString(416)).append(" ").append(getString(420)).toString();
    }
    if (scrollTarget == 0)
    {
      drawString(1, spriteSheets[1], soundOnOff, 64, 0 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(soundOnOff, 0 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], soundOnOff, 64, 0 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    String vibrationOnOff;
    if (firstRun) {
      vibrationOnOff = new StringBuffer().append(getString(417)).append(" ").append(getString(419)).toString();
    } else {
      vibrationOnOff = new StringBuffer().append(getString(417)).append(" ").append(getString(420)).toString();
    }
    if (scrollTarget == 1)
    {
      drawString(1, spriteSheets[1], vibrationOnOff, 64, 1 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(vibrationOnOff, 1 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], vibrationOnOff, 64, 1 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    // The key layout is stored as 0 or 1 and shown as 1 or 2.
    String keyLayoutText = new StringBuffer().append(getString(415)).append(" ").append(bonusPoints + 1).toString();
    if (scrollTarget == 2)
    {
      drawString(1, spriteSheets[1], keyLayoutText, 64, 2 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(keyLayoutText, 2 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], keyLayoutText, 64, 2 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    String langString = getString(9 + animFrame4);
    if (scrollTarget == 3)
    {
      drawString(1, spriteSheets[1], langString, 64, 3 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(langString, 3 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], langString, 64, 3 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    String exitGameText = getString(418);
    if (scrollTarget == 4)
    {
      drawString(1, spriteSheets[1], exitGameText, 64, 4 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(exitGameText, 4 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin);
    }
    else if (fullVersion)
    {
      drawString(0, spriteSheets[1], exitGameText, 64, 4 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
  }

  
  private void measureMenuLabel(String s, int y)
  {
    if ((viewMode != 2) && (viewMode != 1))
    {
      measureText(s, spriteSheets[1]);
    }
  }

  
  private void updateSelectionToggle()
  {
    updateAccumulator();
    if ((isPressed(8256)) || (isPressed(4112))) {
      scrollTarget = (scrollTarget + 1 & 0x1);
    }
  }

  
  private void updateAccumulator()
  {
    switch (gameSpeed)
    {
    case 0: 
      // Waits until the summed frameDelta reaches 1200 before any points move. In state 1 with no
      // points left, nothing changes.
      comboTimer += (int)frameDelta;
      if (comboTimer >= 1200) {
        gameSpeed = 1;
      }
      break;
    case 1: 
      if (bandTimer > 0)
      {
        comboTimer = 0;
        // move one step of the highest decimal place per frame
        for (int tallyStep = 1000000; tallyStep > 0; tallyStep /= 10) {
          if (bandTimer / tallyStep >= 1)
          {
            if (tallyStep != 1) {
              tallyStep >>= 2;
            }
            confirmTimer += tallyStep;
            bandTimer -= tallyStep;
            if (bandTimer == 0)
            {
              bandTimer = 0;
              gameSpeed = 2;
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


	/**
	 * Rows move down by one line height, which is the sheet 1 width plus its height. songStartTime ==
	 * -1 selects the full results layout; any other value selects the partial layout with a choice
	 * row.
	 */
	private void drawStatsPanel() {
		int rowOffset = 0;

		if (hasSave) {
			if (levelIndex == 0) {
				drawString(0, this.spriteSheets[1], getString(274), 64, this.cursorSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
			} else {
				// levelSettings holds 6 ints per stage. Offset 0 is the stage number, 2 is the divisor
				// for the percentage, 3 is the theme and 4 is the achievement bit or -1.
				drawString(0, this.spriteSheets[1], getString(275 + levelSettings[levelIndex * 6 + 0]), 64, this.cursorSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			drawString(0, this.spriteSheets[1], getString(275 + lineIndex), 64, this.cursorSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (hasSave) {
			drawString(0, this.spriteSheets[1], getString(302 + levelSettings[levelIndex * 6 + 3]), 64, (rowOffset) + this.cursorSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		} else {
			drawString(0, this.spriteSheets[1], getString(302 + customDifficulty), 64, (rowOffset) + this.cursorSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0) + (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;

		drawString(0, this.spriteSheets[1], getString(309), 8, this.cursorSprite.getFrameHeight(0) + rowOffset, 0);

		if (songStartTime == -1) {
			drawString(1, this.spriteSheets[1], "100%", 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		} else {
			if (hasSave) {
				drawString(1, this.spriteSheets[1], "" + (songStartTime * 100 / (levelSettings[levelIndex * 6 + 2])) + "%", 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
			} else {
				drawString(1, this.spriteSheets[1], "" + (songStartTime * 100 / (songLengths[lineIndex])) + "%", 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
			}
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (songStartTime == -1) {
			drawString(0, this.spriteSheets[1], getString(310), 8, this.cursorSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], bonusCount + "/" + maxStage, 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (songStartTime == -1) {
			drawString(0, this.spriteSheets[1], getString(311), 8, this.cursorSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], scoreValue + "/" + bonusCount, 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		drawString(0, this.spriteSheets[1], getString(312), 8, this.cursorSprite.getFrameHeight(0) + rowOffset, 0);
		// maxStage is the divisor here, so it must be nonzero whenever this panel is drawn.
		drawString(1, this.spriteSheets[1], (scoreValue * 100 / maxStage) + "%", 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		// gameSpeed controls how much is shown: below 1 it stops after the percentage, below 2
		// after the score and bonus rows.
		if (gameSpeed < 1) {
			return;
		}

		if (songStartTime == -1) {
			drawString(0, this.spriteSheets[1], getString(313), 8, this.cursorSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], formatNumber(cellY), 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (songStartTime == -1) {
			drawString(0, this.spriteSheets[1], getString(399), 8, this.cursorSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], formatNumber(confirmTimer), 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		if (gameSpeed < 2) {
			return;
		}

		if (songStartTime != -1) {
			rowOffset -= (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;

			drawString(0, this.spriteSheets[1], getString(315), 64, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.HCENTER);

			rowOffset += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) << 1;


			// The highlighted option is drawn with font 1. The x positions 32 and 96 must match
			// those used in drawChoiceMarkers.
			if (scrollTarget == 0) {
				drawString(1, this.spriteSheets[1], getString(306), 32, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
				drawString(0, this.spriteSheets[1], getString(307), 96, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				drawString(0, this.spriteSheets[1], getString(306), 32, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
				drawString(1, this.spriteSheets[1], getString(307), 96, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else {
			if (bandTimer == 0) {
				rowOffset += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) << 1;

				drawString(0, this.spriteSheets[1], getString(314), 8, this.cursorSprite.getFrameHeight(0) + rowOffset, 0);
				drawString(1, this.spriteSheets[1], getString(316 + comboCount), 120, this.cursorSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}


	private void drawChoiceMarkers() {
		int py = 0;

		if (songStartTime == -1) {
			return;
		}

		py += 4 * (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0));
		py += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);
		py += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) << 1;
		py += this.cursorSprite.getFrameHeight(0);
		py -= (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;
		py += 0;
		py += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);
		py += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);
		py += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;

		int optionX;

		// The markers sit on either side of whichever option drawStatsPanel highlights, using the
		// same scrollTarget test and the same x positions.
		if (scrollTarget == 0) {
			optionX = 32;
		} else {
			optionX = 96;
		}

		this.spriteSheets[3].drawFrame(3 + animFrame, optionX - (this.spriteSheets[3].getFrameWidth(3) << 1), py, 0);
		this.spriteSheets[3].drawFrame(5 + animFrame, optionX + (this.spriteSheets[3].getFrameWidth(5) << 1), py, 0);
	}


	private void loadLevelLayers() {
		loadResource("/d4");

		int roomId;
		int stageNo;

		if (hasSave) {
			roomId = levelIndex + 11;
			stageNo = levelSettings[levelIndex * 6 + 0];
		} else {
			// Free play uses 8 rooms per difficulty, one per lineIndex, which matches the 8
			// songLengths entries.
			roomId = 56 + lineIndex + pageCount * 8;
			stageNo = lineIndex;
		}

		this.noteTimes = decodeDeltas(roomId, true);
		// The decoded data is read as triples of time, type and length. Any trailing values that
		// do not form a full triple are ignored.
		this.streak = this.noteTimes.length / 3;
		this.noteLanes = new int[this.streak];
		this.noteLengths = new int[this.streak];
		this.noteStates = new int[this.streak];

		for (int i = 0; i < this.streak; i++) {
			this.noteLanes[i] = this.noteTimes[i * 3];
			this.noteLengths[i] = this.noteTimes[i * 3 + 1];
			this.noteStates[i] = this.noteTimes[i * 3 + 2];
		}

		// Only the three split arrays are kept, so the combined buffer is dropped.
		this.noteTimes = null;
		this.noteColors = decodeDeltas(stageNo, true);

		// The pack opened at the start of this method has to be closed here, after both decodes
		// have run.
		unloadResources();
	}


	private void releaseLayers() {
		this.noteLanes = null;
		this.noteLengths = null;
		this.noteStates = null;
		this.noteColors = null;
	}


	/* Load resources step. Returns next step */
	private int loadStep(int step) {
		// Each call does one step, so loading is spread over many frames. Steps with no case (1,
		// 37, 47, 48) only advance. takeChunk reads from whatever pack the last loadResource
		// opened, until unloadResources is called.
		switch (step) {
		case 0:
			releaseAllTracks();
			break;

		case 2:
			loadLevelLayers();
			break;

		case 3:
			loadResource("/d1");
			break;

		case 4:
			this.spriteSheets[5] = new Sprite();
			this.spriteSheets[5].load(takeChunk(0), 0);
			break;

		case 5:
			this.spriteSheets[7] = new Sprite();
			this.spriteSheets[7].load(takeChunk(2), 0);
			this.spriteSheets[8] = new Sprite();
			this.spriteSheets[8].load(takeChunk(3), 0);
			break;

		case 6:
			this.spriteSheets[6] = new Sprite();
			this.spriteSheets[6].load(takeChunk(4), 0);
			unloadResources();
			break;

		case 7:
			loadResource("/d0");
			break;

		case 8:
			this.spriteSheets[1] = new Sprite();
			this.spriteSheets[2] = new Sprite();
			this.saveData = takeChunk(0);
			this.spriteSheets[1].load(takeChunk(2), 0);
			// The palette is set again after each sheet loads, using the bytes from entry 0.
			Sprite.setCharMap(this.saveData);
			this.spriteSheets[2].load(takeChunk(3), 0);
			Sprite.setCharMap(this.saveData);
			this.spriteSheets[2].spacing = 1;
			unloadResources();
			break;

		case 9:
			for (int i = 0; i < this.spriteSheets[2].paletteCount; i++) {
				this.spriteSheets[2].buildCache(i, 0, -1, -1);
			}

			this.spriteSheets[2].releaseData();

			// The last frame of sheet 1 gets no range.
			for (int i = 0; i < this.spriteSheets[1].paletteCount - 1; i++) {
				this.spriteSheets[1].buildCache(i, 0, -1, -1);
			}

			this.spriteSheets[1].releaseData();
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// Each step prepares one seventh of the frames
			for (int i = this.spriteSheets[5].paletteCount * (step - 10) / 7; i < this.spriteSheets[5].paletteCount * (step - 9) / 7; i++) {
				// The second-to-last frame gets only range 11, and the last frame gets none.
				// drawTutorialPads uses the second-to-last frame for hidden cells.
				if (i == this.spriteSheets[5].paletteCount - 2) {
					this.spriteSheets[5].buildCache(i, 11, 11, -1);
				} else if (i != this.spriteSheets[5].paletteCount - 1) {
					this.spriteSheets[5].buildCache(i, 0, 19, -1);
					this.spriteSheets[5].buildCache(i, 20, 20, -1);
					this.spriteSheets[5].buildCache(i, 21, 22, -1);
					this.spriteSheets[5].buildCache(i, 23, 25, -1);
					this.spriteSheets[5].buildCache(i, 26, -1, -1);
				}
			}

			break;

		case 17:
			this.spriteSheets[5].releaseData();
			break;

		case 18:
		case 19:
		case 20:
			// Each step prepares one third of the frames
			for (int i = this.spriteSheets[6].paletteCount * (step - 18) / 3; i < this.spriteSheets[6].paletteCount * (step - 17) / 3; i++) {
				if (i < 5) {
					if (i != 2) {
						if (i < 2) {
							this.spriteSheets[6].buildCache(i, i * 6, (i + 1) * 6 - 1, -1);
							this.spriteSheets[6].buildCache(i, 13 + i * 12, 13 + (i + 1) * 12 - 1, -1);
						} else {
							// Frames 3 and 4 reuse the ranges of frames 1 and 0 (5 - i - 1 gives 1
							// and 0), so the five frames mirror around frame 2.
							this.spriteSheets[6].buildCache(i, (5 - i - 1) * 6, (5 - i - 1 + 1) * 6 - 1, -1);
							this.spriteSheets[6].buildCache(i, 13 + (5 - i - 1) * 12, 13 + (5 - i - 1 + 1) * 12 - 1, -1);
						}
					} else {
						this.spriteSheets[6].buildCache(i, 12, 12, -1);
						this.spriteSheets[6].buildCache(i, i * 12 + 13, i * 12 + 13, -1);
					}
				} else {
					this.spriteSheets[6].buildCache(i, 0, 12, -1);
				}
			}

			break;

		case 21:
			this.spriteSheets[6].releaseData();

			for (int i = 0; i < 4; i++) {
				this.spriteSheets[7].buildCache(0, i, i, -1);
			}

			break;

		case 22:
			for (int i = 0; i < this.spriteSheets[7].paletteCount; i++) {
				for (int j = 4; j < 8; j++) {
					this.spriteSheets[7].buildCache(i, j, j, -1);
				}
			}

			this.spriteSheets[7].releaseData();
			break;

		case 23:
			this.spriteSheets[8].buildCache(0, 0, -1, -1);
			this.spriteSheets[8].releaseData();
			this.laneScores = new int[4];
			break;

		case 24:
			loadResource("/d2");
			break;

		case 25:
			this.itemSprites = new Sprite[2];

			for (int i = 0; i < this.itemSprites.length; i++) {
				this.itemSprites[i] = new Sprite();
				this.itemSprites[i].load(takeChunk(1 + i), 0);
				this.itemSprites[i].buildCache(0, 0, -1, -1);
				this.itemSprites[i].releaseData();
			}

			unloadResources();
			break;

		case 26:
			loadResource("/d1");
			break;

		case 27:
			this.spriteSheets[12] = new Sprite();
			this.spriteSheets[12].load(takeChunk(7 + (hasSave ? selectedItem : lineCount)), 0);
			break;

		case 28:
			this.spriteSheets[12].buildCache(0, 0, -1, -1);
			this.spriteSheets[12].releaseData();
			break;

		case 29:
			this.spriteSheets[10] = new Sprite();
			this.spriteSheets[10].load(takeChunk(5), 0);
			break;

		case 30:
			this.spriteSheets[10].buildCache(0, 0, -1, -1);
			this.spriteSheets[10].releaseData();
			break;

		case 31:
			this.spriteSheets[11] = new Sprite();
			this.spriteSheets[11].load(takeChunk(6), 0);
			break;

		case 32:
			this.spriteSheets[11].buildCache(0, 0, -1, -1);
			this.spriteSheets[11].releaseData();
			break;

		case 33:
			this.spriteSheets[14] = new Sprite();
			this.spriteSheets[14].load(takeChunk(13), 0);
			break;

		case 34:
			this.spriteSheets[14].buildCache(0, 0, -1, -1);
			this.spriteSheets[14].releaseData();
			break;

		case 35:
			this.spriteSheets[13] = new Sprite();
			this.spriteSheets[13].load(takeChunk(12), 0);
			break;

		case 36:
			this.spriteSheets[13].buildCache(0, 0, -1, -1);
			this.spriteSheets[13].releaseData();
			break;

		case 38:
			unloadResources();

			if (mode == 0) {
				createGradientImages();
				createOverlay(hasSave ? levelSettings[levelIndex * 6 + 3] : customDifficulty);
			}

			break;

		case 39:
			loadResource("/d6");
			break;

		case 40: {
			int theme = hasSave ? levelSettings[levelIndex * 6 + 3] : customDifficulty;
			int first = theme * 3 + 0;

			for (int i = 0; i < 3; i++) {
				resourceBlobs[i] = takeChunk(first + i);
			}

			unloadResources();
			break;
		}

		case 41:
			loadResource("/d3");
			break;

		case 42:
		case 43:
		case 44: {
			int theme = hasSave ? levelSettings[levelIndex * 6 + 3] : customDifficulty;
			int start = sectionStarts[theme];
			// For theme 3 this gives entries 29..37. The slices are 29..31, 32..34 and 35..37, and
			// they go into sheets 16..24.
			int end = theme < sectionStarts.length - 1 ? sectionStarts[theme + 1] : 38;

			// Each step loads one third of the theme's sprites
			for (int i = start + (end - start) * (step - 42) / 3; i < start + (end - start) * (step - 41) / 3; i++) {
				// Sheets from 16 onward are numbered relative to the theme's first entry, so the
				// largest section sets how many slots are needed.
				int slot = 16 + i - start;
				this.spriteSheets[slot] = new Sprite();
				this.spriteSheets[slot].load(takeChunk(i), 0);
				this.spriteSheets[slot].buildCache(0, 0, -1, -1);
				this.spriteSheets[slot].releaseData();
			}

			break;
		}

		case 45:
			unloadResources();
			break;

		case 46:
			loadGame();
			break;

		case 49:
			if (hasSave) {
				loadTrack(levelSettings[levelIndex * 6 + 0]);
				break;
			}

			loadTrack(lineIndex);
			break;

		case 50:
			initTempoAndScene();
			break;

		case 51:
			System.currentTimeMillis();
			break;

		case 52:
			// Step 52 is final: it is decremented here and incremented on return, so the step
			// never moves past 52.
			step--;
			break;
		}

		return ++step;
	}


	private void resetGame() {
		this.spriteSheets[1] = null;
		this.spriteSheets[5] = null;
		this.spriteSheets[7] = null;
		this.spriteSheets[8] = null;
		this.spriteSheets[6] = null;
		this.spriteSheets[1] = null;
		this.spriteSheets[2] = null;
		this.itemSprites = null;

		releaseSceneResources();
		releaseGame();

		stopAndReleaseTracks();


		// The player is rewound and closed only while a track plays. It is stopped in every case.
		if (isTrackPlaying()) {
			rewindPlayer();
			closePlayer();
		}

		stopPlayer();

		introDone = false;
		this.footerText = null;
	}


	private void paintFrame() {
		graphics.setClip(0, 0, 128, 160);

		renderFrame();

		// Only the playfield is shifted by the shake; the HUD drawn after the undo is not. The
		// translate and its undo both use lastTapLane, so its value must be the same at both
		// points.
		applyShakeTranslate();

		updateAndRenderScene();
		drawPlayfield();

		removeShakeTranslate();

		drawHud();
		drawStatusIcons();
		drawProgressBar();
		drawMeter();
		updatePopup();
		drawComboText();

		if (((bonusState == 6) && (screenState == 4)) || (screenState == 5)) {
			drawScrollBackdrop();
		}

		drawComboBurst();
	}


	private void startShake() {
		lastTapLane = 2;
	}


	private void updateShake() {
		// -20 means no shake. Starting from 2, successive calls give -2, 1, -1 and then -20, so
		// the offset alternates sides and shrinks.
		if (lastTapLane != -20) {
			lastTapLane = -lastTapLane;

			if (lastTapLane > 0) {
				--lastTapLane;
			}

			if (lastTapLane == 0) {
				lastTapLane = -20;
			}
		}
	}


	private void applyShakeTranslate() {
		if (lastTapLane != -20) {
			graphics.translate(lastTapLane, 0);
		}
	}


	private void removeShakeTranslate() {
		if (lastTapLane != -20) {
			graphics.translate(-lastTapLane, 0);
		}
	}


	private void startLevelEnd() {
		screenState = 4;
		musicIndex = -1;

		loadMusic();
		// The current volume is kept here so finishLevel can restore it after the fade in state 4.
		this.cellX = bonusLength;

		if (songStartTime != -1) {
			menuIndex = 8;
		}

		this.cellValue = 0;

		if (this.barWidth != -1) {
			this.bannerHeight = 4;
		}

		bonusState = 1;
	}


	private void updateLevelEnd() {
		if (screenState == 5) {
			finishLevel();
			return;
		}

		// bonusState runs as a state machine: 1 intro, 2 a one-frame setup, 3 idle, 4 fade, 5 a
		// short pause (full results only), 6 scroll-in.
		if (bonusState != 1) {
			checkTimeout();
			advanceStep();
		}

		switch (bonusState) {
		case 1:
			scrollNotes();
			this.cellValue += frameDelta;

			// The intro lasts 5000 of accumulated frameDelta, or ends early when a key in mask 16416 is
			// released.
			if ((this.cellValue > 5000) || isReleased(16416)) {
				bonusState = 2;
				return;
			}

			break;

		case 2:
			clearEvalBuff();
			this.menuItemHeight = -1;

			if (songStartTime == -1) {
				menuIndex = 7;
			}

			bonusState = 3;
			return;

		case 3:
			// State 3 keeps the timer at zero; updateGame then moves bonusState on to the fade.
			this.cellValue = 0;
			break;

		case 4:
			// While a track plays, the volume is set one below bonusLength each frame. When
			// bonusLength is 0, state 4 ends at once.
			if (isTrackPlaying() && (bonusLength > 0)) {
				setVolume(bonusLength - 1);
			}

			this.cellValue += frameDelta;

			if (
        ((songStartTime == -1) && (this.cellValue >= 5000)) ||
        ((songStartTime != -1) && (this.cellValue >= 2500)) ||
        (bonusLength == 0) ||
        isReleased(16416)
			) {
				setVolume(0);

				if (songStartTime == -1) {
					this.menuItemHeight = 51;
					bonusState = 5;
					this.cellValue = 0;
					break;
				}

				bonusState = 6;
				return;
			}

			break;

		case 5:
			this.cellValue += frameDelta;

			if ((this.cellValue > 1250) || isReleased(16416)) {
				bonusState = 6;
				this.menuItemHeight = -1;
				this.cellValue = 0;
				return;
			}

			break;

		case 6:
			finishScrollIn();
			break;
		}
	}


	private void finishLevel() {
		autoTimer = 1;

		// Results are stored only once no track is playing
		if (!isTrackPlaying() && !isTrackPlaying()) {
			setVolume(this.cellX);

			if (songStartTime == -1) {
				if (hasSave) {
					// The achievement bit is granted only on the first clear of the stage, and
					// only when its levelSettings entry is not -1.
					if (scoreTable[levelIndex] == 0 && levelSettings[levelIndex * 6 + 4] != -1) {
						if ((iconCount & 1 << levelSettings[levelIndex * 6 + 4]) == 0) {
							iconCount |= 1 << levelSettings[levelIndex * 6 + 4];
							newRecord = true;
						}
					}

					// This count runs before the current stage's percentage is written. Finding
					// N-1 cleared stages therefore means this clear completes them all.
					if (scoreTable[levelIndex] == 0) {
						int clearedCount = 0;

						for (int i = 0; i < (levelSettings.length / 6); ++i) {
							if (scoreTable[i] > 0) {
								clearedCount++;
							}
						}

						if (clearedCount == ((levelSettings.length / 6) - 1)) {
							soundOn = true;
						}
					}

					// This is the best percentage. For example, 45 of 60 gives 75, and it replaces
					// the stored value only if higher.
					if (scoreTable[levelIndex] < bonusCount * 100 / maxStage) {
						scoreTable[levelIndex] = bonusCount * 100 / maxStage;
					}

					if (scoreTable[levelIndex + (levelSettings.length / 6)] < this.cellY) {
						scoreTable[levelIndex + (levelSettings.length / 6)] = this.cellY;
					}
				} else {
					// scoreTable layout: N percentages, then N best scores, then free-play scores
					// at 2N + pageCount * 8 + lineIndex.
					int slotIndex = (levelSettings.length / 6) * 2;
					slotIndex += pageCount * 8;
					slotIndex += lineIndex;

					if (scoreTable[slotIndex] < this.cellY) {
						scoreTable[slotIndex] = this.cellY;
					}
				}
			}

			cursorY2 = 3;
			setScreen(7, -loadingStep);
			return;
		}

		stopPlayer();
	}


	private void setupTutorial() {
		this.barWidth = -1;
		this.bannerHeight = 0;

		if (hasSave) {
			for (int slotNo = 0; slotNo < groupStarts.length; slotNo++) {
				if (groupStarts[slotNo] == levelIndex) {
					// pauseTicks and bannerHeight = -1 are set only on the first pass, while autoTimer
					// is still 0. Progress is saved whether or not the level matched.
					if (autoTimer == 0) {
						this.bannerHeight = -1;
						this.pauseTicks = 1;
					}

					this.barWidth = slotNo;
					autoTimer = 1;
					saveProgress();
					return;
				}
			}
		}

		if (autoTimer == 0) {
			this.pauseTicks = 1;
			this.bannerHeight = -1;
			this.barWidth = 0;
			autoTimer = 1;
			saveProgress();
		}
	}


	private void advanceTutorialPage() {
		this.bestStreak += frameDelta;

		// The timer is reset to 0, not reduced by 3500, so any overshoot is lost. Once bannerHeight
		// reaches 4, levelSelect is set.
		if (this.bestStreak >= 3500) {
			this.bannerHeight++;
			this.bestStreak = 0;

			if (this.bannerHeight >= 4) {
				levelSelect = 2;
			}
		}
	}


	private void drawBanner() {
		// Black box
		graphics.setColor(0);
		graphics.fillRect(0, 40, 128, 34);
		graphics.setColor(0xFFFFFF);
		// The outline is 127 wide so its right edge lands on the last pixel column of the
		// 128-pixel screen.
		graphics.drawRect(0, 40, 127, 34);

		// Text 57 + bannerHeight is only requested for frames 0..3 on screen 1. Other screens can
		// also request index 61.
		if ((this.bannerHeight >= 4) && (screenState == 1)) {
			return;
		}

		drawCenteredText(0, getString(57 + this.bannerHeight), 64, 57, 124, 30, 0);

		if (screenState == 1) {
			drawTextLine(0, getString(62), 64, 74 + (this.spriteSheets[0].getLineHeight() + this.spriteSheets[0].spacing - 0), Graphics.VCENTER | Graphics.HCENTER);
		}
	}


	private void drawTutorialPads() {
		for (int i = -2; i <= 2; i++) {
			// The five cells are centred on x 64 and spaced by the width of frame 14. After the
			// loop, returnState holds the x of the rightmost cell.
			this.returnState = 64 + (i * this.spriteSheets[5].getFrameWidth(14));

			if ((this.rankIndex == 0) && ((i == -2) || (i == 2))) {
				this.spriteSheets[5].setPalette(this.spriteSheets[5].paletteCount - 2);
				this.spriteSheets[5].drawFrame(23, this.returnState, lastMenuIndex, 0);
			} else {
				this.spriteSheets[5].setPalette(i + 2);
				this.spriteSheets[5].drawFrame(23, this.returnState, lastMenuIndex, 0);

				if (animFrame == 0) {
					// An odd bonusPoints selects texts 63..67, and an even one selects 68..72.
					drawString(1, this.spriteSheets[1], getString(63 + (i + 2) + (5 * ((bonusPoints + 1) & 1))), this.returnState, lastMenuIndex - 1, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}


  private void drawLaneLabel(int laneIndex)
  {
    if (screenState == 3) {
      return;
    }
    if ((this.lengthData[laneIndex] != 0) || (this.tracks[laneIndex][70] != 0)) {
      // The text id is 63 + lane, plus 5 when keyLayout is even, so layout 0 reads 68..72 and
      // layout 1 reads 63..67. Lane 2 is centred at x 64.
      drawString(1, spriteSheets[1], getString(63 + laneIndex + 5 * (bonusPoints + 1 & 1)), 64 + (laneIndex - 2) * spriteSheets[5].getFrameWidth(14), lastMenuIndex - 1, Graphics.VCENTER | Graphics.HCENTER);
    }
  }


  private void updateGameIntro()
  {
    switch (levelSelect) {
    case 1:
      advanceTutorialPage();
      paintFrame();
      drawBanner();
      drawTutorialPads();
      if ((!isPressed(32768)) && (!isReleased(16416))) {
        break;
      }
      levelSelect = 2;
      return;
    case 2:
      this.comboCount2 = 0;
      this.boardHeight = 1;
      this.bestStreak = 0;
      levelSelect = 3;
      spriteSheets[1].palette = 0;
      paintFrame();
      return;
    case 3:
      paintFrame();
      // The countdown starts once the shadow has scrolled up behind the HUD.
      if (enemyX <= -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0))) {
        levelSelect = 4;
      }
      return;
    case 4:
      this.bestStreak += (int) frameDelta;
      // The step climbs every 100 ms up to 5, then counts back down and stops at -1. Going 0..5
      // and back to -1 takes 11 steps, about 1.1 s.
      if ((this.comboCount2 != -1) && (this.bestStreak >= 100)) {
        this.comboCount2 += this.boardHeight;
        if (this.comboCount2 == 5) {
          this.boardHeight = -1;
        }
        this.bestStreak = 0;
      }
      scrollNotes();
      updateLanes();
      paintFrame();
      drawSongStartText();
      break;
    default:
      break;
    }
  }


  private void drawCountdown()
  {
    if (levelSelect == 4) {
      for (int i = -2; i <= 2; i++) {
        // Pads up to the current step are lit. After the turn, the rest switch to frame 23, and
        // unplayed outer pads are greyed.
        if (this.comboCount2 >= i + 2) {
          this.returnState = (64 + i * spriteSheets[5].getFrameWidth(14));
          spriteSheets[5].setPalette(i + 2);
          spriteSheets[5].drawFrame(14, 64 + i * spriteSheets[5].getFrameWidth(14), lastMenuIndex, 0);
        } else if (this.boardHeight == -1) {
          this.returnState = (64 + i * spriteSheets[5].getFrameWidth(14));
          // outer lanes are drawn greyed out when they are not played
          if ((this.rankIndex == 0) && ((i == -2) || (i == 2))) {
            spriteSheets[5].setPalette(spriteSheets[5].paletteCount - 2);
          } else {
            spriteSheets[5].setPalette(i + 2);
          }
          spriteSheets[5].drawFrame(23, this.returnState, lastMenuIndex, 0);
        }
      }
    }
  }


  private void resumeFromPause()
  {
    resetKeys();
    // Holds are dropped so that a key held across the pause earns no hold points.
    for (int i = 0; i < 5; i++) {
      this.trackData[i] = 0;
    }
    // Resuming into the intro only resets the lead-in time. Otherwise the volume is restored, and
    // the song restarts only if play had not reached phase 4 or later.
    if (this.hitCount != 1) {
      if (vibrationOn) {
        if (this.cellX > 0) {
          setVolume(this.cellX);
        }
        if (this.hitCount < 4) {
          if (hasSave) {
            queueTrack(0, levelSettings[levelIndex * 6 + 0]);
          } else {
            queueTrack(0, this.lineIndex);
          }
          Thread.yield();
        }
      }
    } else {
      lastMeterTime = -1500L;
    }
    setSoftkeyMode(4);
    screenState = this.hitCount;
  }


  private void updateGame()
  {
    if (exitCode != 8) {
      return;
    }
    if (navDirection == -1) {
      setSoftkeyMode(4);
    }
    // After the app was hidden or interrupted, the song is reloaded and the game pauses unless it
    // is already paused.
    if ((paused) || (hasSaveSlot)) {
      System.gc();
      paintFrame();
      releaseAllTracks();
      if (hasSave) {
        loadTrack(levelSettings[levelIndex * 6 + 0]);
      } else {
        loadTrack(this.lineIndex);
      }
      if (screenState != 3) {
        pauseGame();
      }
    }
    fadeTimer += (int) frameDelta;
    if (fadeTimer >= 500) {
      // blinkPhase flips between 0 and 1 every 500 ms.
      animFrame = animFrame + 1 & 1;
      fadeTimer = 0;
    }
    // While a fade runs, phase logic is skipped, but the pause key below is still read.
    if (level == 0) {
      switch (screenState) {
      case 1:
        updateGameIntro();
        break;
      case 2:
        scrollNotes();
        updateLanes();
        updateLaneAnims();
        updateFever();
        updateShake();
        paintFrame();
        break;
      case 3:
        switch (comboCount3) {
        case 1:
          drawPanelBackground();
          drawHelpScreen();
          turnHelpPage();
          if (isPressed(32768)) {
            System.gc();
            setSoftkeyMode(2);
            paintFrame();
            drawPanelBackground();
            comboCount3 = 0;
          }
          break;
        case 2:
          updateMenuInput();
          drawPauseMenu();
          // menuResult 2 asks for confirmation, 3 means confirmed, and 4 means cancelled and
          // returns to the main pause menu.
          if (viewMode == 2) {
            drawMenuOptions(75);
            break;
          }
          if (viewMode == 3) {
            saveProgress();
            setScreen(7, -loadingStep);
            if (hasSave) {
              this.cursorY2 = 2;
              extraScore = 1;
              playing = true;
              return;
            }
            this.cursorY2 = 7;
            return;
          }
          if (viewMode == 4) {
            comboCount3 = 0;
            paintFrame();
            drawPauseMenu();
          }
          break;
        case 3:
          updateMenuInput();
          drawPauseMenu();
          if (viewMode == 2) {
            drawMenuOptions(73);
            break;
          }
          if (viewMode == 3) {
            saveAndQuit();
            return;
          }
          if (viewMode == 4) {
            comboCount3 = 0;
            paintFrame();
            drawPauseMenu();
          }
          break;
        case 4:
          updateMenuInput();
          drawPauseMenu();
          if (viewMode == 2) {
            drawMenuOptions(74);
            break;
          }
          if (viewMode == 3) {
            // restart the song from the beginning
            releaseAllTracks();
            if (hasSave) {
              loadTrack(levelSettings[levelIndex * 6 + 0]);
            } else {
              loadTrack(this.lineIndex);
            }
            resetKeys();
            initGame();
            resetShadowPosition();
            seekPlayer(0L);
            bestScore = 1;
            levelCount = 0;
            setVolume(100);
            setSoftkeyMode(4);
            return;
          }
          if (viewMode == 4) {
            comboCount3 = 0;
            paintFrame();
            drawPauseMenu();
          }
          break;
        case 5:
          drawPauseSettings();
          handlePauseSettingsInput();
          break;
        default:
          handlePauseMenuInput();
          drawPauseMenu();
          break;
        }
        break;
      case 4:
      case 5:
        updateLevelEnd();
        // The idle step has zeroed the timer; the fade follows.
        if ((bonusState == 3) && (this.cellValue == 0)) {
          bonusState = 4;
        }
        updateLanes();
        updateShake();
        paintFrame();
        drawHint();
        if ((this.pauseTicks == 1) && (bonusState > 1) && (bonusState < 6)) {
          drawBanner();
        }
        break;
      default:
        break;
      }
    }
    if ((isPressed(65536)) && (screenState != 3)) {
      pauseGame();
    }
  }


  private void pauseGame()
  {
    this.menuX = 0;
    particles = 0;
    // The phase to return to is saved before switching to 3, and the volume is saved before
    // pauseMusic.
    this.hitCount = screenState;
    screenState = 3;
    setSoftkeyMode(2);
    resetKeys();
    comboCount3 = 0;
    this.cellX = bonusLength;
    stopPlayer();
  }


  private void setPadData()
  {
    this.hitWindow = (toFixedPoint(80) / 79);
  }


  private void updatePadHeight()
  {
    // padHeight is 46 at padLeft 0 and 112 at padLeft 80.
    this.noteCount = (46 + this.laneCount * 66 / 80);
  }


  private void setPadPos(int laneIndex, int gridRow)
  {
    this.laneCount = fromFixedRounded(gridRow * (this.hitWindow - (70 - gridRow + 1)));
    updatePadHeight();
    laneIndex -= 2;
    this.returnState = (laneIndex * (this.noteCount / 5) + 64);

    this.noteCursor = (13 - fromFixedRounded(toFixedPoint((110 - this.noteCount) * 13) / 64));
    // nunWidth never exceeds 13.
    this.noteCursor = (this.noteCursor > 13 ? 13 : this.noteCursor);
    // The 80 offset is added only after padHeight and nunWidth have used the raw value.
    this.laneCount += 80;
  }


  private void loadGame()
  {
    for (int i = 0; i < 8; i++) {
      this.tracks[i] = new byte[84];
    }
    this.trackOffsets = new int[10];
    this.trackData = new byte[5];
    this.eventData = new byte[5];
    this.noteData = new byte[5];
    this.lengthData = new byte[5];
    this.laneData = new byte[5];
    this.laneScores = new int[10];

    loadResource("/d2");

    menuScroll = 0;
    byte[] thresholdData = takeChunk(3 + menuScroll);
    rankThresholds = new int[thresholdData.length / 2];
    for (int i = 0; i < thresholdData.length / 2; i++) {
      // Each entry is a signed 16-bit little-endian value built from two bytes, and an odd
      // trailing byte is ignored. The table is filled before unloadResources is called.
      rankThresholds[i] = (short)((thresholdData[(2 * i)] & 0xFF) | (
        (thresholdData[(2 * i + 1)] & 0xFF) << 8));
    }
    unloadResources();

    // Column 5 of the song row gives the beat interval in milliseconds: a value of 120 gives 500.
    // A 0 in that column would throw ArithmeticException here.
    this.eventIndex = (60000 / levelSettings[(levelIndex * 6 + 5)]);
    setPadData();
    this.pauseTicks = 0;
    initGame();
    // A padBaseY of -1 means it has not been computed yet; once set, it carries over to later
    // loads.
    if (lastMenuIndex == -1)
    {
      this.laneCount = fromFixedRounded(69 * (this.hitWindow - 2));
      this.laneCount += 80;
      lastMenuIndex = this.laneCount;
    }
    loadModels();
  }


  private void initGame()
  {
    particles = 0;
    newRecord = false;
    this.loading2 = false;
    gameOver = false;
    introDone = false;
    bonusMode = true;
    this.eventCount = 0;
    this.elapsedTime = 0L;
    this.lastFeedbackTime = 0L;
    this.lastTapLane = -20;
    this.boardWidth = -10;
    this.countdown2 = 0;
    bonusCount = 0;
    this.scoreValue = 0;
    this.displayScore = 0;
    this.scoreStep = 0;
    this.meterValue = 0;
    this.meterTarget = 0;
    this.bannerX = 0;
    this.bannerY = 0;
    this.bannerWidth = 1;
    this.panelY = 1;
    this.cellY = 0;
    this.panelHeight = 0;
    downloadPercent = 0;
    bgTone = -1;
    this.failCount = 0;
    this.menuY = 0;
    this.menuWidth = 0;
    this.menuHeight = 0;
    screenState = 1;
    setupTutorial();
    // A tutorial starts only when tutorialId is set and tutorialStep is still -1. Otherwise the
    // intro goes straight to countdown setup.
    if ((this.barWidth != -1) && (this.bannerHeight == -1)) {
      this.bannerHeight = 0;
      levelSelect = 1;
    } else {
      levelSelect = 2;
    }
    lastMeterTime = -1500L;
    this.perfectCount = 0;
    this.goodCount = 0;
    this.pauseTime = 0L;
    // A value of 100 or less gives 125, 101 to 129 or above 300 gives 100, and 130 to 300 gives
    // 75. updateDance scales each move duration by this percentage, so 5000 ms at 125 lasts 6250
    // ms.
    if (levelSettings[(levelIndex * 6 + 5)] <= 100)
      this.replayCount = 125;
    else if ((levelSettings[(levelIndex * 6 + 5)] <= 129) || 
      (levelSettings[(levelIndex * 6 + 5)] > 300))
      this.replayCount = 100;
    else {
      this.replayCount = 75;
    }
    this.menuItemHeight = -1;
    this.rankIndex = 0;
    maxStage = 0;
    // Any pad 3 or 4 enables the outer lanes, and padHalfNum1 counts entries that are neither 5
    // nor 6.
    for (int i = 0; i < this.streak; i++) {
      if ((this.noteLengths[i] == 3) || (this.noteLengths[i] == 4)) this.rankIndex = 1;
      if ((this.noteLengths[i] != 5) && (this.noteLengths[i] != 6)) maxStage += 1;
    }
    resetGroove();
    musicIndex = -1;
    loadMusic();
    seekPlayer(0L);
    // This scales gauge units to the width of sprite 8's frame minus 6 pixels. It needs
    // timingTable loaded, and a timingTable[5] of 4 would divide by zero.
    this.resultState = fromFixedRounded(toFixedPoint(1) / (rankThresholds[5] - 4) * (spriteSheets[8].getFrameWidth(0) - 6));
    clearEvalBuff();
    resetLaneAnims();
    menuOffset = 0;
    this.panelX = 1;
    resultShown = false;
    menuIndex = 6;
    initNoteQueue();
  }


  private void clearEvalBuff()
  {
    for (int i = 83; i >= 0; i--) {
      for (int j = 0; j < 8; j++) {
        this.tracks[j][i] = 0;
      }
    }
  }


  private void resetGroove()
  {
    bonusTotal = rankThresholds[1];
    this.panelWidth = 0;
    this.resultTimer = 0;
    this.songStartTime = -1L;
  }


  private void updateGroove(boolean wasHit)
  {
    // Every judgement moves progress by timingTable[3]. A hit outside fever adds timingTable[2] on
    // top. A hit in fever jumps straight to timingTable[4], so the check below always raises the
    // gauge.
    this.panelWidth += rankThresholds[3];
    if (!wasHit) {
      menuOffset += 1;
      bonusTotal -= (menuOffset >> 1) - 1;
    } else {
      menuOffset = 0;
      if (!gameOver) {
        this.panelWidth += rankThresholds[2];
      } else {
        this.panelWidth = rankThresholds[4];
        bonusTotal += 1;
      }
    }
    // When progress crosses timingTable[4] in either direction, the gauge moves one step and
    // progress restarts. The top of the gauge is clamped at timingTable[5].
    if (this.panelWidth >= rankThresholds[4]) {
      this.panelWidth = 0;
      this.resultTimer = 0;
      bonusTotal += 1;
      if (bonusTotal >= rankThresholds[5]) {
        bonusTotal = rankThresholds[5];
      }
      updateGrooveLevel();
      return;
    }
    if (-this.panelWidth >= rankThresholds[4]) {
      this.panelWidth = 0;
      this.resultTimer = 0;
      bonusTotal -= 1;
      updateGrooveLevel();
      // an empty gauge ends the song once
      if (bonusTotal < 0) {
        bonusTotal = 0;
        // failTime -1 means no failure yet, and on failure it takes the current banMarginTime. An
        // exception from startLevelEnd is dropped so that judgeEffectId is still set.
        if (this.songStartTime == -1L) {
          this.songStartTime = lastMeterTime;
          try {
            startLevelEnd();
          } catch (Exception levelEndError) {
          }
          this.menuItemHeight = 50;
        }
      }
    }
  }


  public static int getGrooveHighLevel()
  {
    return rankThresholds[7];
  }


  public static int getGrooveMidLevel()
  {
    return rankThresholds[6];
  }


  private void updateGrooveLevel()
  {
    if (bonusTotal >= rankThresholds[7]) {
      this.bannerWidth = 3;
      return;
    }
    if (bonusTotal >= rankThresholds[6]) {
      this.bannerWidth = 2;
      return;
    }
    this.bannerWidth = 1;
  }


  private void addFeverMeter(int amount)
  {
    if (gameOver) {
      return;
    }
    if ((this.scrolling) && (amount < 0)) {
      return;
    }
    // Once the meter reaches exactly 6000 it stays frozen, even against negative amounts, until
    // fever spends it. Otherwise it is clamped to 0..6000. While fever runs nothing is added, and
    // meterLocked blocks only losses.
    if (this.panelHeight != 6000) {
      this.panelHeight += amount;
      if (this.panelHeight < 0) {
        this.panelHeight = 0;
        return;
      }
      if (this.panelHeight > 6000) {
        this.panelHeight = 6000;
      }
    }
  }


  private void updateFever()
  {
    if (gameOver) {
      this.lifeValue -= (int) frameDelta;
      // The meter drains in step with the fever time: with 5000 ms left it shows 6000 / 10000 *
      // 5000 = 3000.
      this.panelHeight = fromFixedRounded(toFixedPoint(6000) / 10000 * this.lifeValue);
      if (this.lifeValue <= 0) {
        this.panelY = 1;
        gameOver = false;
        this.panelHeight = 0;
      }
    }
  }


  private void releaseGame()
  {
    releaseLayers();
    this.laneScores = null;
    for (int i = 0; i < 8; i++) {
      this.tracks[i] = null;
    }
    this.laneData = null;
    this.noteData = null;
    this.lengthData = null;
    this.trackOffsets = null;
    this.trackData = null;
    this.eventData = null;
    // timingTable is static, so the groove getters throw NullPointerException after this until
    // loadGame runs again.
    rankThresholds = null;
  }


  private static void setSoundEnable(boolean soundEnabled)
  {
    // Volumes change only while playing, after launch, and when the requested state differs. If a
    // call throws, isSoundOn keeps its old value, so the next call tries again.
    if ((isTrackPlaying()) && (bonusMode != soundEnabled) && (introDone))
      try
      {
        if (soundEnabled)
        {
          setChannelVolume(0, 100);
          setChannelVolume(1, 100);
          setChannelVolume(2, 100);
        } else {
          setChannelVolume(0, 0);
          setChannelVolume(1, 0);
          setChannelVolume(2, 0);
        }
        bonusMode = soundEnabled;
        return;
      } catch (Exception volumeError) {
        return;
      }
  }


  private void onMiss(int laneIndex)
  {
    this.trackData[laneIndex] = 0;
    setSoundEnable(false);
    // Further misses do not extend an active flash; only an expired flash restarts for 500 ms.
    if (this.lastFeedbackTime < System.currentTimeMillis()) {
      this.lastFeedbackTime = (System.currentTimeMillis() + 500L);
    }
    vibrateIfAllowed(500);
    startShake();
    // The lane is stored as lane + 1 so that 0 can mean no lane.
    this.boardWidth = (laneIndex + 1);
  }


  private void resetLaneAnims()
  {
    for (int i = 0; i < 10; i += 2) {
      this.laneScores[i] = -1;
      this.laneScores[(i + 1)] = 0;
    }
  }


  // length of the hold note that starts at the judge line of the lane, 0 if none
  private int countHoldLength(int laneIndex)
  {
    int holdLength = 0;
    // The scan covers judge row 70 plus a margin that grows with timingTable[0]. With
    // timingTable[0] = 0 the margin sums use 80, so rows 71 down to 68 are read. A run of 1 cells
    // counts only when it ends on a 2 or 3 cell. A run that ends on anything else, or that reaches
    // the scan end, yields 0.
    for (int j = 70 + ((rankThresholds[0] + 80 >> 1) + (rankThresholds[0] + 80) / 3) / 44; j
        >= 70 - (rankThresholds[0] + 80 + (rankThresholds[0] + 80) / 3) / 44; j--) {
      this.tmpWidth = this.tracks[laneIndex][j];
      if (this.tmpWidth == 1) {
        holdLength++;
      } else if (holdLength > 0) {
        if ((this.tmpWidth != 2) && (this.tmpWidth != 3)) {
          return 0;
        }
        return holdLength;
      }
    }
    return 0;
  }


  private void updateLaneAnims()
  {
    // laneAnims holds one pair per lane: the animation id (-1 for none) and a tick count.
    for (int i = 0; i < 10; i += 2) {
      if (this.laneScores[i] != -1) {
        this.laneScores[(i + 1)] += 1;
        if (this.laneScores[(i + 1)] >= spriteSheets[5].getAnimLength(this.laneScores[i])) {
          // Animation 0 plays for one frame delay and then goes idle, while others keep looping
          // with the tick reset.
          if (this.laneScores[i] == 0) {
            this.laneScores[i] = -1;
          }
          this.laneScores[(i + 1)] = 0;
        }
      } else {
        this.laneScores[(i + 1)] = 0;
      }
    }
  }


  private void startLaneAnim(int laneIndex)
  {
    // A tap uses animation 0. A hold run found by countHoldLength, or a 2 cell at the judge row,
    // uses animation 1.
    if ((countHoldLength(laneIndex) <= 0) && (this.tracks[laneIndex][70] != 2)) {
      this.laneScores[(laneIndex << 1)] = 0;
    } else {
      this.laneScores[(laneIndex << 1)] = 1;
    }
    this.laneScores[((laneIndex << 1) + 1)] = 0;
  }


  private void onGreat(int laneIndex)
  {
    if (screenState == 2) {
      this.menuItemHeight = 52;
      this.menuWidth = 15;
    }
    setSoundEnable(true);
    this.trackData[laneIndex] = 3;
    startLaneAnim(laneIndex);
    // Multiplying before dividing matters because the integer division truncates. A perfect (20)
    // with fever 4 and difficulty 0 gives 80 / 10 = 8, while 20 / 10 alone gives 2 and a great
    // gives 18 / 10 = 1. In song mode the divisor is column 1 of the song row, which must not be
    // 0.
    this.cellY += 18 * this.panelX * this.panelY / (hasSave ? levelSettings[(levelIndex * 6 + 1)] : 
      this.pageCount == 0 ? 10 : this.pageCount == 1 ? 5 : 1);
    addFeverMeter(18);
    this.displayScore += 1;
    countHit(laneIndex);
    this.eventData[laneIndex] = 5;
  }


  private void onGood(int laneIndex)
  {
    if (screenState == 2) {
      this.menuItemHeight = 52;
      this.menuWidth = 15;
    }
    setSoundEnable(true);
    this.trackData[laneIndex] = 2;
    startLaneAnim(laneIndex);
    this.cellY += 15 * this.panelX * this.panelY / (hasSave ? levelSettings[(levelIndex * 6 + 1)] : 
      this.pageCount == 0 ? 10 : this.pageCount == 1 ? 5 : 1);
    addFeverMeter(15);
    this.scoreStep += 1;
    countHit(laneIndex);
    this.eventData[laneIndex] = 5;
  }


  private void onPerfect(int laneIndex)
  {
    if (screenState == 2) {
      this.menuItemHeight = 51;
      this.menuWidth = 15;
    }
    setSoundEnable(true);
    this.trackData[laneIndex] = 1;
    startLaneAnim(laneIndex);
    this.cellY += 20 * this.panelX * this.panelY / (hasSave ? levelSettings[(levelIndex * 6 + 1)] : 
      this.pageCount == 0 ? 10 : this.pageCount == 1 ? 5 : 1);
    addFeverMeter(20);
    this.scoreValue += 1;
    countHit(laneIndex);
    this.eventData[laneIndex] = 5;
  }


  private void countHit(int laneIndex)
  {
    bonusCount += 1;
    if ((laneIndex == 0) || (laneIndex == 4)) {
      this.meterTarget += 1;
    }
    registerHit(true, laneIndex);
    // The combo is not raised here; this only records the highest combo reached.
    if (this.bannerX < this.bannerY) {
      this.bannerX = this.bannerY;
    }
  }


  private void checkLanePress(int laneIndex)
  {
    // A laneHit of 5 marks a lane as already judged, so repeat presses are ignored. Misses count
    // only in phase 2, so presses during the countdown never break the combo.
    if ((isPressed(buttonMaskTable[bonusPoints][laneIndex])) && (this.eventData[laneIndex] != 5)) {
      if (this.noteData[laneIndex] == 1) {
        onPerfect(laneIndex);
      } else if (this.noteData[laneIndex] == 3) {
        onGreat(laneIndex);
      } else if (this.noteData[laneIndex] == 2) {
        onGood(laneIndex);
      } else if (screenState == 2) {
        onMiss(laneIndex);
        this.bannerY = 0;
        updateGroove(false);
        this.menuOpen = false;
      }
    }
    // a full meter can be spent on fever time
    if ((isPressed(257)) && (this.panelHeight == 6000) && (screenState == 2)) {
      gameOver = true;
      // Fever gives four times the score for 10000 ms, which updateFever counts down by frame
      // time.
      this.panelY = 4;
      this.lifeValue = 10000;
      showPopup(45);
      downloadPercent = 10;
    }
  }


  private void updateDance()
  {
    long currentTimeMillis = System.currentTimeMillis();
    if (this.pauseTime <= currentTimeMillis) {
      musicIndex += 2;
      if (musicIndex >= musicTimings.length) {
        musicIndex = 0;
      }
      this.pauseTime = (currentTimeMillis + musicTimings[(musicIndex + 1)] * this.replayCount / 100);
      loadMusic();
    }
  }


  private void checkLaneHold(int laneIndex)
  {
    if (isHeld(buttonMaskTable[bonusPoints][laneIndex])) {
      if (this.trackData[laneIndex] > 0) {
        // Points accrue on every frame the hold is alive, so the total depends on frame rate. The
        // hold ends when the judge row is empty and no judgement is pending.
        if ((this.tracks[laneIndex][70] == 0) && (this.noteData[laneIndex] == 0)) {
          this.trackData[laneIndex] = 0;
          return;
        }
        this.cellY += 10 * this.panelX * this.panelY / (hasSave ? levelSettings[(levelIndex * 6 + 1)] : 
          this.pageCount == 0 ? 10 : this.pageCount == 1 ? 5 : 1);
        addFeverMeter(10);
        return;
      }
      this.trackData[laneIndex] = 0;
    }
  }


  private void checkLaneRelease(int laneIndex)
  {
    if (isReleased(buttonMaskTable[bonusPoints][laneIndex])) {
      // Releasing on a 3 cell at the judge row pays 10 points, and any release ends the hold.
      if (this.tracks[laneIndex][70] == 3) {
        this.cellY += 10 * this.panelX * this.panelY / (hasSave ? levelSettings[(levelIndex * 6 + 1)] : 
          this.pageCount == 0 ? 10 : this.pageCount == 1 ? 5 : 1);
      }
      this.trackData[laneIndex] = 0;
    }
  }


  private void updateLanes()
  {
    for (int i = 0; i < 5; i++) {
      // lanes 0 and 4 are only played when the chart uses them
      if (((i != 0) && (i != 4)) || (this.rankIndex != 0)) {
        // Hold is checked before press, so a key pressed this frame is not paid hold points before
        // its judgement sets laneHold.
        checkLaneHold(i);
        checkLanePress(i);
        checkLaneRelease(i);
      }
    }
  }


    // Stores a value in the grid row of the lane the note belongs to
    private void markGridCell(int note, int row, int value) {
        // Note types map to grid rows as 3→0, 0→1, 1→2, 2→3, 4→4 and 6→6. Any other type writes
        // nothing.
        if (noteLengths[note] == 0) {
            tracks[1][row] = (byte) value;
        } else if (noteLengths[note] == 1) {
            tracks[2][row] = (byte) value;
        } else if (noteLengths[note] == 2) {
            tracks[3][row] = (byte) value;
        } else if (noteLengths[note] == 3) {
            tracks[0][row] = (byte) value;
        } else if (noteLengths[note] == 4) {
            tracks[4][row] = (byte) value;
        } else if (noteLengths[note] == 6) {
            tracks[6][row] = (byte) value;
        }
    }


    // Ends the level once the track time has run past its length
    private void checkTimeout() {
        lastMeterTime += frameDelta;
        int limit;
        if (hasSave) {
            limit = levelSettings[levelIndex * 6 + 2];
        } else {
            limit = songLengths[lineIndex];
        }
        // startLevelEnd is not called again once screenState is 4. The limit is compared against
        // lastMeterTime in the same units frameDelta adds.
        if (lastMeterTime > limit && screenState != 4) {
            menuItemHeight = 54;
            startLevelEnd();
        }
    }


    // Snaps the elapsed time to the beat grid and flags a new beat
    private void advanceStep() {
        eventTime = 0;
        resultShown = false;
        // This finds the largest multiple of eventIndex not above lastMeterTime. For example, delay
        // 500 and elapsed 1234 leave eventTime at 1000. eventIndex must be positive or this never
        // ends. A negative lastMeterTime gives -eventIndex.
        while (eventTime <= lastMeterTime) {
            eventTime += eventIndex;
        }
        eventTime -= eventIndex;
        // resultShown is true only on the first call after the time crosses into a new beat.
        if (eventCount != eventTime) {
            eventCount = eventTime;
            resultShown = true;
        }
    }


    private void scrollNotes() {
        updateDance();
        updateLoop();
        checkTimeout();
        // This runs once, when the elapsed time first reaches 0. It queues the track and restarts
        // the clock from 0.
        if (!introDone && lastMeterTime >= 0L) {
            screenState = 2;
            if (hasSave) {
                queueTrack(0, levelSettings[levelIndex * 6 + 0]);
            } else {
                queueTrack(0, lineIndex);
            }
            introDone = true;
            lastMeterTime = 0L;
        }

        // Row r covers time lastMeterTime - 616 + (83 - r) * 44, give or take 22 ms. So row 83 is
        // lastMeterTime - 616, the hit-line row 70 is lastMeterTime - 44, and row 0 is lastMeterTime +
        // 3036.
        long time = lastMeterTime - 616L;
        // This skips notes whose end has scrolled past the bottom row. It stops at the first note
        // still visible, so it relies on notes being ordered by end time.
        for (int note = perfectCount; note < streak && time > noteLanes[note] + noteStates[note]; note++) {
            perfectCount++;
        }

        for (int ev = goodCount; ev < noteColors.length / 3; ev++) {
            if (time > noteColors[ev * 3] + noteColors[ev * 3 + 2]) {
                goodCount++;
            }
            // An event fires only in the frame whose step (time - frameDelta, time] contains it,
            // so each event fires once. Type 5 events are bars and are drawn through tracks[5]
            // instead.
            if (noteColors[ev * 3 + 1] != 5 && noteColors[ev * 3] > time - frameDelta
                    && noteColors[ev * 3] <= time) {
                if (noteColors[ev * 3 + 1] != 6 && noteColors[ev * 3 + 1] != 3) {
                    if (screenState != 4) {
                        menuIndex = noteColors[ev * 3 + 1];
                    }
                } else if (noteColors[ev * 3 + 1] != 6) {
                    if (screenState != 4) {
                    }
                } else {
                    menuIndex = 6;
                    musicIndex = -1;
                    loadMusic();
                }
            }
            // Events after the current time are not reached yet, so the scan stops at the first
            // one.
            if (time < noteColors[ev * 3]) {
                break;
            }
        }

        // The horizon is one row past row 0 (3036 + 44), so events in row 0's window are still
        // visited.
        long horizon = lastMeterTime + 3080L;
        clearLaneFlags();
        // each grid row covers 44 ms, filled from the bottom row upwards
        for (int row = 83; row >= 0; row--) {
            for (int lane = 0; lane < 8; lane++) {
                tracks[lane][row] = 0;
            }
            // load beatmap events
            for (int ev = goodCount; ev < noteColors.length / 3 && horizon > noteColors[ev * 3]; ev++) {
                // Bars that fall within this row's 44 ms window are marked. Event 0 gets 3 so that
                // drawPlayfield skips the half bar below it.
                if (noteColors[ev * 3] > time - 22L && noteColors[ev * 3] <= time + 22L
                        && noteColors[ev * 3 + 1] == 5) {
                    if (ev != 0) {
                        tracks[5][row] = 1;
                    } else {
                        tracks[5][row] = 3;
                    }
                }
            }
            // load notes
            for (int note = perfectCount; note < streak && horizon > noteLanes[note]; note++) {
                // 1 = normal, 2 = hold, 3 = end of hold
                if (noteStates[note] > 75) {
                    // The hold body (2) and hold end (3) are written before the head (1), so a
                    // head in the same row overwrites them.
                    if (noteLanes[note] < time && noteLanes[note] + noteStates[note] > time) {
                        markGridCell(note, row, 2);
                    }
                    if (noteLanes[note] + noteStates[note] > time - 22L
                            && noteLanes[note] + noteStates[note] <= time + 22L) {
                        markGridCell(note, row, 3);
                    }
                }
                if (noteLanes[note] > time - 22L && noteLanes[note] <= time + 22L) {
                    markGridCell(note, row, 1);
                }

                // the hit line
                if (row == 70) {
                    // With rankThresholds[0] = 120 the margin is 200. A note within ±100 counts as on
                    // time (1), one 100 to 266 late gets 3, and one 100 to 133 early gets 2.
                    int margin = rankThresholds[0] + 80;
                    // A following note on the same lane less than 500 ms later and under 900 ms
                    // away shrinks the on-time window to ±50. The bound check keeps note + 1 in
                    // range.
                    if (note < noteLanes.length - 1 && noteLengths[note + 1] == noteLengths[note]
                            && noteLanes[note + 1] - lastMeterTime < 900L
                            && noteLanes[note + 1] - noteLanes[note] < 500) {
                        margin = 100;
                    }

                    if (noteLanes[note] > lastMeterTime - (margin >> 1)
                            && noteLanes[note] < lastMeterTime + (margin >> 1)) {
                        setKeyFlag(note, 1, noteData, true);
                        setLaneFlag(note, 1, lengthData);
                    } else if (noteLanes[note] <= lastMeterTime - (margin >> 1)
                            && noteLanes[note] >= lastMeterTime - margin - margin / 3) {
                        setKeyFlag(note, 3, noteData, true);
                        setLaneFlag(note, 1, lengthData);
                    } else if (noteLanes[note] > lastMeterTime + (margin >> 1)
                            && noteLanes[note] <= lastMeterTime + (margin << 1) / 3) {
                        setKeyFlag(note, 2, noteData, true);
                    }

                    // The held flag uses the full margin on both sides, not the half used for the
                    // lock flags.
                    if (noteLanes[note] > lastMeterTime - (rankThresholds[0] + 80)
                            && noteLanes[note] <= lastMeterTime + (rankThresholds[0] + 80)) {
                        setLaneFlag(note, 1, lengthData);
                    }

                    if (noteStates[note] > 75) {
                        // A hold end within half a window is unarmed. For lane type 6 this is
                        // where the 2000-point bonus is paid.
                        if (noteLanes[note] + noteStates[note] >= lastMeterTime - (rankThresholds[0] + 80 >> 1)
                                && noteLanes[note] + noteStates[note] <= lastMeterTime + (rankThresholds[0] + 80 >> 1)) {
                            setKeyFlag(note, 1, laneData, false);
                        }
                    } else if (noteLanes[note] + noteStates[note] > lastMeterTime - (rankThresholds[0] + 80 >> 1)
                            && noteLanes[note] + noteStates[note] <= lastMeterTime + (rankThresholds[0] + 80 >> 1)) {
                        setKeyFlag(note, 1, laneData, false);
                    }
                }
            }
            time += 44L;
        }

        advanceStep();

        // The phase cycles 0..3, and "countdown2 > 1" is used elsewhere to blink or shake every two
        // frames.
        countdown2 = countdown2 + 1 & 3;
        if (bonusTotal <= 3) {
            resultTimer++;
            // Shift binds after +, so the limit is (bonusTotal + 1) * 2. With bonusTotal 2,
            // resultTimer runs 0..6 and drawHud flashes red for 3..6.
            if (resultTimer > bonusTotal + 1 << 1) {
                resultTimer = 0;
            }
        }
    }


    private void clearLaneFlags() {
        for (int i = 0; i < 5; i++) {
            noteData[i] = 0;
            lengthData[i] = 0;
            laneData[i] = 0;
        }
    }


    // Sets the note's lane in the given flag array
    private void setLaneFlag(int note, int value, byte[] flags) {
        // This uses the same lane mapping as markGridCell, but types 5 and 6 set no flag.
        if (noteLengths[note] != 3 && noteLengths[note] != 4 && noteLengths[note] != 5 && noteLengths[note] != 6) {
            flags[noteLengths[note] + 1] = (byte) value;
            return;
        }
        if (noteLengths[note] == 3) {
            flags[0] = (byte) value;
            return;
        }
        if (noteLengths[note] == 4) {
            flags[noteLengths[note]] = (byte) value;
        }
    }


    /**
     * Sets the note's lane in the given flag array and marks the lane as
     * expecting a hit. Also handles the end of notes on lane type 6.
     *
     * @param note  Index of the note
     * @param value Value to store
     * @param flags Lane flags to update
     * @param armed Whether the lane is to expect a hit
     */
    private void setKeyFlag(int note, int value, byte[] flags, boolean armed) {
        if (noteLengths[note] != 3 && noteLengths[note] != 4 && noteLengths[note] != 5 && noteLengths[note] != 6) {
            flags[noteLengths[note] + 1] = (byte) value;
            // State 5 is left alone, and only a non-zero armed value sets 4, the "hit expected"
            // state.
            if (armed && value != 0 && eventData[noteLengths[note] + 1] != 5) {
                eventData[noteLengths[note] + 1] = 4;
            }
        } else if (noteLengths[note] != 4 && noteLengths[note] != 5 && noteLengths[note] != 6) {
            flags[0] = (byte) value;
            if (armed && value != 0 && eventData[0] != 5) {
                eventData[0] = 4;
            }
        } else if (noteLengths[note] != 5 && noteLengths[note] != 6) {
            flags[noteLengths[note]] = (byte) value;
            if (armed && value != 0 && eventData[noteLengths[note]] != 5) {
                eventData[noteLengths[note]] = 4;
            }
        } else if (noteLengths[note] == 6) {
            if (armed) {
                menuOpen = true;
            } else if (menuOpen) {
                menuOpen = false;
                addFeverMeter(2000);
            }
        }
    }


    // Registers misses for lanes that expected a hit but were not locked
    private void resolveLaneStates() {
        for (int i = 0; i < 5; i++) {
            if (noteData[i] == 0) {
                // stop extending held notes
                if (laneScores[i << 1] == 1 && tracks[i][70] == 0) {
                    laneScores[i << 1] = -1;
                }
                // Each unlocked lane's state is reset to 0 below. The many calls per frame from
                // drawLaneNotes therefore count a miss only once.
                if (eventData[i] == 4 && songStartTime == -1L) {
                    if (screenState == 2) {
                        menuItemHeight = 53;
                        menuWidth = 30;
                    }
                    registerHit(false, -1);
                    setSoundEnable(false);
                    meterValue++;
                    menuOpen = false;
                    trackData[i] = 0;
                }
                eventData[i] = 0;
            }
        }
    }


    /**
     * Handles a hit or a miss.
     *
     * @param hit   Whether a hit occured
     * @param index Value kept for the bonus display
     */
    private void registerHit(boolean hit, int index) {
        // While input is open, misses are ignored but hits still count.
        if (scrolling && !hit) {
            return;
        }
        updateGroove(hit);
        if (hit) {
            if (loading2) {
                failCount++;
            }
            bannerY++;
            // every 8 hits in a row
            if (bannerY - bannerY / 8 * 8 == 0) {
                // This adds bannerWidth * 40. For example, bannerY 16 then adds a further 20 * 3 = 60
                // through addFeverMeter.
                cellY += bannerWidth * 20 << 1;
                addFeverMeter(20 * (bannerY / 8 + 1));
                downloadPercent = 10;
                bgTone = index;
            }
        } else {
            bannerY = 0;
        }
    }


    /**
     * Draws the held part of the notes collected in trackOffsets.
     *
     * @param finishNote Whether spans without a start row run to the bottom
     */
    private void drawLaneNotes(boolean finishNote) {
        resolveLaneStates();
        for (int i = 0; i < 10; i += 2) {
            // trackOffsets holds a pair per lane: [start row, end row], with -1 meaning unset. The
            // final pass with finishNote draws bodies whose start never appeared on screen.
            if ((trackOffsets[i] != -1 || finishNote) && trackOffsets[i + 1] != -1) {
                int frame = i >> 1;
                int lanePalette = i >> 1;
                this.laneCount = fromFixedRounded(trackOffsets[i + 1] * (hitWindow - (70 - trackOffsets[i + 1] + 1)));
                this.laneCount += 80;
                int top = this.laneCount;
                int bottom;
                if (finishNote && trackOffsets[i] == -1) {
                    bottom = 160;
                } else {
                    this.laneCount = fromFixedRounded(trackOffsets[i] * (hitWindow - (70 - trackOffsets[i] + 1)));
                    this.laneCount += 80;
                    bottom = this.laneCount;
                }

                // hold if held
                if (trackOffsets[i] >= 70 || trackOffsets[i] == -1) {
                    if (trackData[i >> 1] > 0) {
                        frame = 5 + i + (countdown2 > 1 ? 0 : 1);
                        bottom = 160;
                        bestScore = bestScore != 2 ? 1 : 2;
                    } else if (tracks[i >> 1][70] != 0 && laneData[i >> 1] == 0) {
                        if (eventData[i >> 1] == 5 || noteData[i >> 1] != 0) {
                            continue;
                        }
                        lanePalette = spriteSheets[6].paletteCount - 1;
                        bestScore = 2;
                        menuOpen = false;
                        laneScores[i] = -1;
                    } else {
                        bottom = lastMenuIndex;
                    }
                }

                if (bottom - top > 0) {
                    int height = trackOffsets[i + 1] * 3 / 100;
                    int fade = height >= 2 ? height : 2;
                    // The last frame is drawn first, clipped to start fade pixels higher (at least
                    // 2). Then the chosen frame is drawn over the span itself.
                    graphics.setClip(0, top - fade, 128, bottom - top);
                    spriteSheets[6].setPalette(spriteSheets[6].paletteCount - 1);
                    spriteSheets[6].drawFrame(frame, 64, 80, 0);
                    graphics.setClip(0, top, 128, bottom - top);
                    spriteSheets[6].setPalette(lanePalette);
                    spriteSheets[6].drawFrame(frame, 64, 80, 0);
                }

                // The pair is reset after drawing, so the next note on this lane starts a new
                // span.
                trackOffsets[i] = -1;
                trackOffsets[i + 1] = -1;
            }
        }
    }


    private void drawPlayfield() {
        // draw timing bars
        bestScore = 0;
        int lastBarPos = -1;
        for (int i = 83; i >= 0; i--) {
            if (tracks[5][i] == 1 || tracks[5][i] == 3) {
                graphics.setColor(0xffffff);
                laneCount = fromFixedRounded(i * (hitWindow - (70 - i + 1)));
                updatePadHeight();
                laneCount += 80;
                graphics.drawLine(64 - (noteCount >> 1), laneCount - 1, 64 + (noteCount >> 1), laneCount - 1);
                graphics.drawLine(64 - (noteCount >> 1), laneCount, 64 + (noteCount >> 1), laneCount);

                if (lastBarPos != -1) {
                    graphics.setColor(0x8f8f8f);
                    // Rows run bottom (83) to top (0). This extra half-step line below the lowest
                    // bar is drawn only when a full step would leave the grid and the bar is type
                    // 1.
                    if (lastBarPos + (lastBarPos - i) >= 84 && tracks[5][lastBarPos] == 1) {
                        laneCount = fromFixedRounded((lastBarPos + (lastBarPos - i >> 1))
                                * (hitWindow - (70 - (lastBarPos + (lastBarPos - i >> 1)) + 1)));
                        updatePadHeight();
                        laneCount += 80;
                        graphics.drawLine(64 - (noteCount >> 1), laneCount - 1, 64 + (noteCount >> 1), laneCount - 1);
                    }
                    // This is the grey line halfway between this bar and the previous one.
                    laneCount = fromFixedRounded((lastBarPos - (lastBarPos - i >> 1))
                            * (hitWindow - (70 - (lastBarPos - (lastBarPos - i >> 1)) + 1)));
                    updatePadHeight();
                    laneCount += 80;
                    graphics.drawLine(64 - (noteCount >> 1), laneCount - 1, 64 + (noteCount >> 1), laneCount - 1);

                    // Above the topmost bar, a half-step line is added when a full step would pass
                    // row 0. It is shown only at or below y 80.
                    if (i - (lastBarPos - i) < 0) {
                        laneCount = fromFixedRounded((i - (lastBarPos - i >> 1))
                                * (hitWindow - (70 - (i - (lastBarPos - i >> 1)) + 1)));
                        updatePadHeight();
                        laneCount += 80;
                        if (laneCount >= 80) {
                            graphics.drawLine(64 - (noteCount >> 1), laneCount - 1, 64 + (noteCount >> 1), laneCount - 1);
                        }
                    }
                }
                lastBarPos = i;
            }
        }

        for (int p = 0; p < 10; ++p) {
            trackOffsets[p] = -1;
        }

        // A hold already running at row 0 starts its span at the top edge.
        for (int laneIndex = 0; laneIndex < 5; laneIndex++) {
            if (tracks[laneIndex][0] == 2) {
                trackOffsets[(laneIndex << 1) + 1] = 0;
            }
        }

        for (int i = 0; i < 84; i++) {
            for (int laneIndex = 0; laneIndex < 5; laneIndex++) {
                tmpWidth = tracks[laneIndex][i];
                if (tmpWidth == 1) {
                    if (i <= 0 || tracks[laneIndex][i - 1] != 0) {
                        trackOffsets[laneIndex << 1] = i;
                        if (trackOffsets[(laneIndex << 1) + 1] == -1) {
                            trackOffsets[(laneIndex << 1) + 1] = 0;
                        }
                    }
                    drawLaneNotes(false);
                }
                if (tmpWidth == 3) {
                    trackOffsets[(laneIndex << 1) + 1] = i;
                    drawLaneNotes(false);
                }
            }
        }
        // release!
        drawLaneNotes(true);

        if (bestScore == 1) {
            setSoundEnable(true);
        } else if (bestScore == 2) {
            setSoundEnable(false);
        }

        // draw buttons and sliding vertical animation
        graphics.setClip(0, 0, 128, 160);
        if (screenState != 1) {
            for (int i = -2; i <= 2; i++) {
                returnState = 64 + i * spriteSheets[5].getFrameWidth(14);
                // A boardWidth of i + 3 nudges lane i's selector left by 5 for one frame. The
                // negated value then nudges it right, and -10 matches no lane, which ends the
                // effect.
                if (boardWidth == i + 3) {
                    returnState -= 5;
                    boardWidth = -boardWidth;
                } else if (boardWidth == -(i + 3)) {
                    returnState += 5;
                    boardWidth = -10;
                }
                // alternate button graphics
                if (rankIndex == 0 && (i == -2 || i == 2)) {
                    spriteSheets[5].setPalette(spriteSheets[5].paletteCount - 2);
                } else {
                    spriteSheets[5].setPalette(i + 2);
                }
                // selector
                spriteSheets[5].drawFrame(23, returnState, lastMenuIndex, 0);

                // button graphic
                if (screenState != 4 && screenState != 3 && isHeld(buttonMaskTable[bonusPoints][i + 2])) {
                    spriteSheets[5].drawFrame(14, 64 + i * spriteSheets[5].getFrameWidth(14), lastMenuIndex, 0);
                }
            }
        } else {
            drawCountdown();
        }

        for (int i = 0; i < 84; i++) {
            for (int laneIndex = 0; laneIndex < 5; laneIndex++) {
                // Notes at or below the hit line are drawn only while their lane is still armed
                // (state 4), so resolved notes vanish.
                if (tracks[laneIndex][i] == 1 && (i < 70 || i >= 70 && eventData[laneIndex] == 4)) {
                    setPadPos(laneIndex, i);
                    spriteSheets[5].setPalette(laneIndex);
                    // In bonus mode the sprite index alternates by 33 every two frames.
                    if (gameOver && countdown2 > 1) {
                        noteCursor += 33;
                    }
                    // render notes falling
                    spriteSheets[5].drawFrame(noteCursor, returnState, laneCount, 0);
                }
            }
        }

        for (int i = -2; i <= 2; i++) {
            // alternate button graphics
            if (rankIndex == 0 && (i == -2 || i == 2)) {
                spriteSheets[5].setPalette(spriteSheets[5].paletteCount - 2);
            } else {
                spriteSheets[5].setPalette(i + 2);
            }

            // pressed line
            if (laneScores[i + 2 << 1] != -1 && screenState == 2) {
                spriteSheets[5].drawAnimFrame(laneScores[i + 2 << 1], laneScores[(i + 2 << 1) + 1],
                        64 + i * spriteSheets[5].getFrameWidth(14), lastMenuIndex, 0);
            }
            if (barWidth != -1) {
                drawLaneLabel(i + 2);
            }
        }
    }


    private static void setSoftkeyMode(int value) {
        navDirection = value;
    }


    private static void drawSoftkeys() {
        // && binds before ||, so the null check applies only when exitCode is not 0.
        if (spriteSheets[3] == null && exitCode != 0 || navDirection == 20 || exitCode == 5) {
            return;
        }
        if (navDirection == 0 || navDirection == 1 || navDirection == 2) {
            spriteSheets[3].drawFrame(1, 10, 160, 0);
        }
        if (navDirection == 1) {
            spriteSheets[3].drawFrame(0, 10, 160, 0);
        }
        if (navDirection == 4) {
            spriteSheets[3].drawFrame(0, 10, 160, 0);
        }
        if (navDirection == 2 || navDirection == 3) {
            spriteSheets[3].drawFrame(2, 118, 160, 0);
        }
    }


    private void drawHud() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, spriteSheets[8].getFrameHeight(0));
        graphics.setColor(0xd56a00);
        graphics.drawLine(0, spriteSheets[8].getFrameHeight(0), 128, spriteSheets[8].getFrameHeight(0));
        drawString(0, spriteSheets[1], "$" + cellY, 126, 1, Graphics.TOP | Graphics.RIGHT);
        drawString(0, spriteSheets[1], "" + bonusCount,
                80 - (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), 1, Graphics.TOP | Graphics.HCENTER);
        spriteSheets[8].drawFrame(0, 0, 0, 0);
        if (bonusTotal <= 3 && resultTimer > bonusTotal) {
            graphics.setColor(0xff0000);
            graphics.drawRoundRect(0, 0, spriteSheets[8].getFrameWidth(0) - 2, spriteSheets[8].getFrameHeight(0) - 0, 2, 2);
        }
        int fill;
        if (bonusTotal > 3) {
            fill = 3 + resultState * (bonusTotal - 3);
        } else {
            fill = 3 + resultState * bonusTotal / 4;
        }
        int x = fill * spriteSheets[8].getFrameWidth(0) / 50;
        int jitter = countdown2 > 1 ? 0 : 1;
        spriteSheets[8].drawFrame(1, x - jitter, 0, 0);
        if (bonusTotal <= 3 && resultTimer > bonusTotal) {
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 0, 127, 159);
        }
    }


    // Draws the track progress marker
    private void drawProgressBar() {
        int y;
        // A negative elapsed time keeps the marker at the bottom. The clamp below stops it at the
        // top once the time passes the limit.
        if (lastMeterTime < 0L) {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4);
        } else if (hasSave) {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4) - fromFixedRounded(toFixedPoint((int) lastMeterTime)
                    / levelSettings[levelIndex * 6 + 2] * (spriteSheets[8].getFrameHeight(2) - 4));
        } else {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4) - fromFixedRounded(toFixedPoint((int) lastMeterTime)
                    / songLengths[lineIndex] * (spriteSheets[8].getFrameHeight(2) - 4));
        }
        if (y < 53) {
            y = 53;
        }
        spriteSheets[8].drawFrame(2, spriteSheets[8].getFrameWidth(3), 53, 0);
        spriteSheets[8].drawFrame(3, spriteSheets[8].getFrameWidth(3) - 1, y + 2, 0);
    }


    // Draws the meter; a full meter (6000) shakes and shows a message
    private void drawMeter() {
        int x = 112;
        if (panelHeight == 6000 || gameOver) {
            // A full meter or bonus mode shakes the frame by -2..1 pixels, following countdown2.
            x = 112 + (countdown2 > 1 ? -countdown2 + 1 : countdown2);
        }
        itemSprites[0].drawFrame(0, x, 80, 0);
        // The fill scales to the sprite height. For example, 3000 with a 40-pixel sprite shows 20
        // pixels, clipped upward from the middle.
        int fill = panelHeight * itemSprites[1].getFrameHeight(0) / 6000;
        graphics.setClip(0, 80 + (itemSprites[1].getFrameHeight(0) >> 1) - fill, 128, fill);
        if (panelHeight == 6000) {
            // At full, the fill moves twice the offset in the other direction, so it shakes
            // against the frame.
            x -= (countdown2 > 1 ? -countdown2 + 1 : countdown2) << 1;
        }
        itemSprites[1].drawFrame(0, x, 80, 0);
        graphics.setClip(0, 0, 128, 160);
        if (screenState != 2) {
            return;
        }
        if (panelHeight == 6000) {
            // -1 means the message has not started. The first text shows for 40 frames, then the
            // second stays while the meter is full.
            if (menuFirstItem == -1) {
                menuFirstItem = 40;
            }
            if (menuFirstItem > 0) {
                menuFirstItem--;
                drawOneWordPerLine(0, spriteSheets[2], getString(55), 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            drawOneWordPerLine(0, spriteSheets[2], getString(56), 64, 40 - (spriteSheets[2].getLineHeight() << 1) + 10, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        // Dropping below full resets the timer, so the first message shows again the next time the
        // meter fills.
        menuFirstItem = -1;
    }


    private void drawStatusIcons() {
        int totalSlots = 8;
        int fillCount = bannerY / totalSlots;
        int fillStart = totalSlots - (bannerY - fillCount * totalSlots);
        this.laneCount = 80;
        int filledFrame = (fillCount > 0) ? (fillCount - 1) : fillCount;
        for (int i = 0; i < 3; ++i) {
            this.laneCount -= spriteSheets[7].getFrameHeight(i) >> 1;
        }
        for (int i = 0; i < totalSlots; ++i) {
            int frame = (i >= fillStart && filledFrame + 1 < spriteSheets[7].paletteCount && bannerY > 8) ? (filledFrame + 1) : filledFrame;
            if (frame >= spriteSheets[7].paletteCount) {
                frame = spriteSheets[7].paletteCount - 1;
            }
            if ((i & 1) == 0) {
                if (i == 6 || (bannerY < 8 && i < fillStart)) {
                    spriteSheets[7].setPalette(0);
                    spriteSheets[7].drawFrame(i >> 1, 128, 160, 0);
                }
                if (bannerY >= 8 || i >= fillStart) {
                    spriteSheets[7].setPalette(frame);
                    spriteSheets[7].drawFrame(i + totalSlots >> 1, 128, 160, 0);
                }
            } else {
                if (i == 7 || (bannerY < 8 && i < fillStart)) {
                    spriteSheets[7].setPalette(0);
                    spriteSheets[7].drawFrame(i >> 1, 0, 160, 1);
                }
                if (bannerY >= 8 || i >= fillStart) {
                    spriteSheets[7].setPalette(frame);
                    spriteSheets[7].drawFrame(i + totalSlots >> 1, 0, 160, 1);
                }
            }
        }
    }


    private void drawComboBurst() {
        if (screenState == 3) {
            return;
        }
        if (downloadPercent > 0) {
            int frame = downloadPercent % spriteSheets[5].getAnimLength(2);
            if (gameOver) {
                for (int i = 0; i < 5; ++i) {
                    if (((10 - downloadPercent) < 5 || i == 2) && (10 - downloadPercent == i || (10 - downloadPercent) >= 5) && downloadPercent > 8) {
                        setPadPos(i, 69);
                        spriteSheets[5].setPalette(i);
                        spriteSheets[5].drawAnimFrame(2, frame, this.returnState, this.laneCount, 0);
                    }
                }
            } else {
                if (laneScores[bgTone << 1] != -1 && downloadPercent > 8) {
                    setPadPos(bgTone, 69);
                    spriteSheets[5].setPalette(bgTone);
                    spriteSheets[5].drawAnimFrame(2, frame, this.returnState, this.laneCount, 0);
                }
                int textIndex = 40 + (bannerY / 8 - 1);
                if (textIndex > 43) {
                    textIndex = 43;
                }
                if (textIndex < 40) {
                    textIndex = 40;
                }
                if (panelHeight == 6000) {
                    drawString(0, spriteSheets[1], getString(textIndex), 64, spriteSheets[8].getFrameHeight(0) + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawString(0, spriteSheets[1], getString(textIndex), 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            --downloadPercent;
        } else {
            bgTone = -1;
        }
    }


    private void handlePauseSettingsInput() {
        if (isPressed(32768)) {
            comboCount3 = 0;
        } else if (isPressed(65536) || isReleased(16416)) {
            if (scrollTarget == 2) {
                bonusPoints = (bonusPoints + 1 & 0x1);
            } else if (scrollTarget == 3) {
                ++animFrame4;
                if (animFrame4 >= 7) {
                    animFrame4 = 0;
                }
                loadResourceChunks("/str", 1 << 0 + 2 * animFrame4 | 1 << 1 + 2 * animFrame4);
                storeStringData(0, takeChunk(0 + 2 * animFrame4), takeChunk(1 + 2 * animFrame4));
                unloadResources();
                paintFrame();
            } else if (scrollTarget == 0) {
                vibrationOn = !vibrationOn;
                if (vibrationOn) {
                    cueCode = 1500;
                }
            } else if (scrollTarget == 1) {
                firstRun = !firstRun;
                if (firstRun) {
                    vibrateIfAllowed(100);
                }
            }
        }
        if (isPressed(2304)) {
            if (++scrollTarget == 4) {
                ++scrollTarget;
            }
            if (scrollTarget >= 5) {
                scrollTarget = 0;
            }
        } else if (isPressed(1028)) {
            if (--scrollTarget == 4) {
                --scrollTarget;
            }
            if (scrollTarget < 0) {
                scrollTarget = 3;
            }
        }
    }


    private void drawPauseSettings() {
        this.drawPanelBackground();
        drawString(((scrollTarget == 0) ? 1 : 0), spriteSheets[1], (vibrationOn ? (new StringBuffer().append(getString(33)).append(" ").append(getString(29)).toString()) : (new StringBuffer().append(getString(33)).append(" ").append(getString(30)).toString())), 30 + spriteSheets[3].getFrameWidth(3), 49, Graphics.TOP | Graphics.LEFT);
        int secondRowY = 49 + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
        drawString(((scrollTarget == 1) ? 1 : 0), spriteSheets[1], (firstRun ? (new StringBuffer().append(getString(34)).append(" ").append(getString(29)).toString()) : (new StringBuffer().append(getString(34)).append(" ").append(getString(30)).toString())), 30 + spriteSheets[3].getFrameWidth(3), secondRowY, Graphics.TOP | Graphics.LEFT);
        int rowY = secondRowY + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
        drawString(((scrollTarget == 2) ? 1 : 0), spriteSheets[1], (new StringBuffer().append(getString(32)).append(" ").append(bonusPoints + 1).toString()), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
        rowY += (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
        drawString(((scrollTarget == 3) ? 1 : 0), spriteSheets[1], getString(9 + animFrame4), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
        spriteSheets[3].drawFrame(3 + animFrame, 30, 49 + scrollTarget * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + (spriteSheets[3].getFrameHeight(3) >> 1), 0);
    }


    private void handlePauseMenuInput() {
        if (isPressed(32768) || (isPressed(65536) || isReleased(16416)) && this.menuX == 0) {
            this.resumeFromPause();
        } else if (isPressed(65536) || isReleased(16416)) {
            if (this.menuX == 5) {
                comboCount3 = 3;
                this.enterMode(2);
            } else if (this.menuX == 3) {
                this.enterMode(2);
                comboCount3 = 4;
            } else if (this.menuX == 4) {
                comboCount3 = 2;
                this.enterMode(2);
            } else if (this.menuX == 2) {
                comboCount3 = 5;
                scrollTarget = 0;
            } else if (this.menuX == 1) {
                setSoftkeyMode(3);
                this.drawPanelBackground();
                scrollTarget = 0;
                particles = 0;
                System.gc();
                missCount = navDirection;
                comboCount3 = 1;
            }
        }
        if (isPressed(1028)) {
            this.menuX = ((this.menuX == 0) ? 5 : (this.menuX - 1));
        } else if (isPressed(2304)) {
            this.menuX = ((this.menuX == 5) ? 0 : (this.menuX + 1));
        }
    }


    private void drawPanelBackground() {
        paintFrame();
        graphics.setColor(6208);
        graphics.fillRect(0, 49 - (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), 128, 8 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)));
        graphics.setColor(16777215);
        graphics.drawRect(0, 49 - (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), 127, 8 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)));
    }


    private void drawPauseMenu() {
        if (comboCount3 != 1 && comboCount3 != 5) {
            this.drawPanelBackground();
            drawString(((this.menuX == 0) ? 1 : 0), spriteSheets[1], getString(35), 30 + spriteSheets[3].getFrameWidth(3), 49, Graphics.TOP | Graphics.LEFT);
            int rowY = 49 + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
            drawString(((this.menuX == 1) ? 1 : 0), spriteSheets[1], getString(39), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.menuX == 2) ? 1 : 0), spriteSheets[1], getString(31), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.menuX == 3) ? 1 : 0), spriteSheets[1], getString(36), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.menuX == 4) ? 1 : 0), spriteSheets[1], getString(37), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.menuX == 5) ? 1 : 0), spriteSheets[1], getString(38), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            spriteSheets[3].drawFrame(3 + animFrame, 30, 49 + this.menuX * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + (spriteSheets[3].getFrameHeight(3) >> 1), 0);
        }
    }


    private void showPopup(int popupValue) {
        this.menuHeight = 60;
        this.menuY = popupValue;
    }


    private void updatePopup() {
        if (screenState == 3) {
            return;
        }
        if (this.menuHeight > 0) {
            setPadPos(2, 70);
            drawString(0, spriteSheets[1], getString(this.menuY), this.returnState, this.laneCount - (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) - (30 - this.menuHeight), Graphics.VCENTER | Graphics.HCENTER);
            this.menuHeight -= 2;
        }
    }


    private void drawHint() {
        if (this.menuItemHeight == -1) {
            return;
        }
        int textY;
        if (bonusState == 5 && screenState == 4) {
            textY = 107;
        } else {
            textY = 53;
        }
        drawString(0, spriteSheets[2], getString(this.menuItemHeight), 64, textY, Graphics.VCENTER | Graphics.HCENTER);
    }


    private static void drawSongStartText() {
        if (-lastMeterTime > 300L) {
            spriteSheets[2].drawText(getString(48), 64, 32, Graphics.VCENTER | Graphics.HCENTER);
            int y1 = 32 + (spriteSheets[2].getLineHeight() + spriteSheets[2].spacing << 1);
            spriteSheets[2].drawText(getString(47), 64, y1, Graphics.VCENTER | Graphics.HCENTER);
            int y2 = y1 + (spriteSheets[2].getLineHeight() + spriteSheets[2].spacing << 1);
            spriteSheets[2].drawText(getString(46), 64, y2, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            spriteSheets[2].drawText(getString(49), 64, 53, Graphics.VCENTER | Graphics.HCENTER);
        }
    }



    private void drawComboText() {
        if (this.menuWidth > 0 && this.menuItemHeight != -1) {
            spriteSheets[1].setPalette(0);
            spriteSheets[1].drawText(getString(this.menuItemHeight), 127, 80 + (this.itemSprites[0].getFrameHeight(0) >> 1), Graphics.HCENTER | Graphics.RIGHT);
            --this.menuWidth;
        } else if (songStartTime == -1L && screenState != 4) {
            this.menuItemHeight = -1;
        }
        this.panelX = bannerY / 8 + 1;
        this.panelX = Math.min(this.panelX, 5);
        if (this.panelX > 1) {
            drawString(0, spriteSheets[1], new StringBuffer().append("X").append(this.panelX).toString(), 127, 80 + (this.itemSprites[0].getFrameHeight(0) >> 1) + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), Graphics.HCENTER | Graphics.RIGHT);
        }
    }


    private void drawHelpPage() {
        if (particles + 103 < 110) {
            drawTextLine(1, getString(102), 64, 49, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            drawTextLine(1, getString(109), 64, 49, Graphics.VCENTER | Graphics.HCENTER);
        }
        spriteSheets[0].spacing =  1;
        drawCenteredText(0, getString(particles + 103), 64, 80, 124, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 << 1, 0);
        spriteSheets[0].spacing =  0;
        drawHelpPageArrows();
    }


    private static void drawHelpPageArrows() {
        spriteSheets[3].drawFrame(3 + animFrame, 128 - spriteSheets[3].getFrameWidth(3), 49, 0);
        spriteSheets[3].drawFrame(5 + animFrame, spriteSheets[3].getFrameWidth(5), 49, 0);
    }


    private void loadFont() {
        if (spriteSheets[0] != null) {
            return;
        }
        spriteSheets[0] = new Sprite();
        this.loadResourceChunks("/d0", 3L);
        this.saveData = takeChunk(0);
        spriteSheets[0].load(takeChunk(1), 0);
        unloadResources();
        Sprite.setCharMap(this.saveData);
        spriteSheets[0].buildCache(0, 0, -1, -1);
        spriteSheets[0].spacing =  0;
        Sprite.measuredWidth = 64;
    }


    public static void drawTextLine(int color, String text, int x, int y, int align) {
        if (text.startsWith("\\n")) {
            return;
        }
        if (text.startsWith("\u0001")) {
            spriteSheets[0].setPalette(1);
            text = text.substring(1);
        } else {
            spriteSheets[0].setPalette(color);
        }
        spriteSheets[0].drawText(text, x, y, align);
    }


    private static int measureText(String text, Sprite sprite) {
        sprite.measure(Sprite.encodeText(text));
        return Sprite.measuredWidth;
    }


    private static void drawString(int color, Sprite sprite, String text, int x, int y, int align) {
        if (sprite == null) {
            return;
        }
        sprite.setPalette(color);
        sprite.drawLayout(text, sprite.layoutText(text, 128, 160), x, y, 0, 4, align);
    }


    private void drawOneWordPerLine(int color, Sprite sprite, String text, int x, int y, int align) {
        int end = 0;
        int start = 0;
        if (sprite == null) {
            return;
        }
        end = text.indexOf(32, start);
        while (end != -1) {
            drawString(color, sprite, text.substring(start, end), x, y, align);
            start = end + 1;
            y += (sprite.getLineHeight() + sprite.spacing << 1) - 4;
            end = text.indexOf(32, start);
        }
        drawString(color, sprite, text.substring(start), x, y, align);
    }


    private static void drawBoldText(int color, String text, int x, int y, int width, int layoutHeight, int startLine, int textAnchor) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] layout = spriteSheets[2].layoutText(text, width, layoutHeight);
        spriteSheets[2].setPalette(color);
        spriteSheets[2].drawLayout(text, layout, x, y, startLine, 4, textAnchor);
    }


    private static void drawTextWithFont(int color, Sprite sprite, String text, int x, int y, int width, int layoutHeight, int startLine, int textAnchor) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] layout = sprite.layoutText(text, width, layoutHeight);
        sprite.setPalette(color);
        sprite.drawLayout(text, layout, x, y, startLine, 4, textAnchor);
    }


    private void drawStyledText(int color, String text, int x, int y, int width, int layoutHeight, int startLine, int textAnchor) {
        spriteSheets[0].setPalette(color);
        short[] layout = spriteSheets[0].layoutText(text, width, layoutHeight);
        spriteSheets[0].drawLayout(text, layout, x, y, startLine, (scrollOffset == 11) ? ((160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)) : 4, textAnchor);
    }


    private void drawCenteredText(int color, String text, int x, int y, int width, int layoutHeight, int startLine) {
        short[] layout = spriteSheets[0].layoutText(text, width, layoutHeight);
        int lines = layout[0];
        int visibleLines = 4;
        if (lines - startLine < 4) {
            lines -= startLine;
        }
        if (4 > lines) {
            visibleLines = lines;
        }
        this.drawStyledText(color, text, x, y - ((spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) * visibleLines >> 1), width, layoutHeight, startLine, Graphics.TOP | Graphics.HCENTER);
    }


    // Replaces the NAME and VERSION placeholders in the given string entry
    private static String expandPlaceholders(int index) {
        String characterName = null;
        String text = getString(index);
        int pos = text.indexOf("NAME");
        while (pos != -1) {
            if (characterName == null) {
                characterName = getString(89 + selectedItem);
            }
            text = new StringBuffer().append(text.substring(0, pos)).append(characterName).append(text.substring(pos + "NAME".length())).toString();
            pos = text.indexOf("NAME");
        }
        for (pos = text.indexOf("VERSION"); pos != -1; pos = text.indexOf("VERSION")) {
            text = new StringBuffer().append(text.substring(0, pos)).append(((MIDlet)GloftGILG.instance).getAppProperty("MIDlet-Version")).append(text.substring(pos + "VERSION".length())).toString();
        }
        return text;
    }


    private static String formatNumber(int number) {
        String result = "";
        int index = 1;
        if (number == 0) {
            result = new StringBuffer().append("").append(number).toString();
        }
        while (number >= 1) {
            int digit = number % 10;
            if (index % 3 == 0 && number >= 10) {
                result = new StringBuffer().append("").append(',').append(digit).append(result).toString();
            } else {
                result = new StringBuffer().append("").append(digit).append(result).toString();
            }
            number = (number - digit) / 10;
            ++index;
        }
        result = new StringBuffer().append("$").append(result).toString();
        return result;
    }


    private static void resetPanel() {
        menuSprite = null;
        bonusFactor = -1;
    }


    private static void initPanel() {
        if (menuSprite != null) {
            bonusTimer3 = -menuSprite.getFrameWidth(0);
        }
        actionCode = 2;
    }


    private void showPanel(int textId) {
        this.setupPanel(textId, false);
    }


    private void setupPanel(int textId, boolean fullWidth) {
        bonusFactor = textId;
        bestScore2 = 0;
        comboCount4 = 0;
        flashTimer3 = (fullWidth ? 124 : 60);
        int offset = 0;
        flashTimer2 = 0;
        if (animFrame4 == 1 && !fullWidth) {
            offset = 5;
        }
        allCleared = (fullWidth ? 64 : (menuSprite.getFrameWidth(0) + 32 - offset));
        if (bonusFactor != -1 && levelFlags[scrollOffset][2] != 2) {
            short[] layout = spriteSheets[0].layoutText(expandPlaceholders(bonusFactor), flashTimer3, 30);
            hitCount2 = layout[0];
        } else {
            hitCount2 = 0;
        }
    }


    private void updateScroll() {
        comboCount4 += (int)frameDelta;
        if ((comboCount4 > 500 || hitCount2 <= 4) && (isReleased(16416) || isPressed(65536))) {
            if (4 >= hitCount2 - bestScore2) {
                this.dispatchNavigation();
            } else {
                bestScore2 += 4;
                comboCount4 = 0;
            }
        }
    }


    private static void animatePanel() {
        if (actionCode < 34) {
            actionCode += 6;
            if (actionCode > 34) {
                actionCode = 34;
            }
        } else if (bonusTimer3 < 0) {
            if (menuSprite != null) {
                bonusTimer3 += menuSprite.getFrameWidth(0) / 5;
                if (bonusTimer3 <= 0) {
                    return;
                }
            }
            bonusTimer3 = 0;
        }
    }


    private void drawPanel() {
        if (bonusFactor != -1 && (levelFlags[scrollOffset][2] != 2 || extraScore == 1)) {
            graphics.setColor(0);
            graphics.fillRect(0, 126 + -cursorSprite.getFrameHeight(1), 128, actionCode);
            graphics.setColor(16777215);
            graphics.drawRect(0, 126 + -cursorSprite.getFrameHeight(1), 127, actionCode);
            if (actionCode == 34 && bonusTimer3 == 0) {
                if (levelFlags[scrollOffset][2] != 2 && levelFlags[scrollOffset][2] != 7) {
                    drawCenteredText(0, expandPlaceholders(bonusFactor), allCleared, 143 + -cursorSprite.getFrameHeight(1), flashTimer3, 30, bestScore2);
                    this.drawContinueDots();
                } else {
                    if (extraScore == 3) {
                        return;
                    }
                    int titleY = 126 + -cursorSprite.getFrameHeight(1) + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 1) - 0;
                    if (hasSave) {
                        int titleId;
                        if (levelIndex == 0) {
                            titleId = 274;
                        } else {
                            titleId = levelSettings[levelIndex * 6 + 0] + 375;
                        }

                        drawTextLine(0, getString(titleId), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0>>2, titleY, Graphics.TOP | Graphics.LEFT);

                    }else {
                        drawTextLine(0, getString(scrollTarget + 375), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2, titleY, Graphics.TOP | Graphics.LEFT);
                    }
                    int savedSpacing = spriteSheets[0].spacing;
                    spriteSheets[0].spacing =  3;
                    titleY += spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 + 1;
                    int typeKey = 0;
                    if (hasSave) {
                        if (levelSettings[levelIndex * 6 + 1] == 10) {
                            typeKey = 0;
                        } else if (levelSettings[levelIndex * 6 + 1] == 5) {
                            typeKey = 1;
                        } else {
                            typeKey = 2;
                        }
                    }else {
                        typeKey = pageCount;
                    }
                    drawTextLine(0, getString(393 + typeKey), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2, titleY, Graphics.TOP | Graphics.LEFT);
                    titleY += spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 + 1;
                    drawTextLine(0, getString(396), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2, titleY, Graphics.TOP | Graphics.LEFT);
                    if (hasSave) {
                        drawTextLine(0, formatNumber(scoreTable[levelIndex + levelSettings.length / 6]), 127, titleY, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        drawTextLine(0, formatNumber(scoreTable[(levelSettings.length / 6 << 1) + pageCount * 8 + scrollTarget]), 127, titleY, Graphics.TOP | Graphics.RIGHT);
                    }
                    spriteSheets[0].spacing =  savedSpacing;
                }
            }
        }
    }


	private void drawStatus() {

		// -1 skips the whole status panel, including animatePanel.
		if (bonusFactor == -1)
			return;

		if ((levelFlags[scrollOffset][2] != 2) && (levelFlags[scrollOffset][2] != 7)
				&& (levelFlags[scrollOffset][2] != 13)) {

			if (animFrame4 == 1)
				flashTimer2 = 14;
			menuSprite.drawFrame(0, bonusTimer3 - flashTimer2, 160 + -cursorSprite.getFrameHeight(1), 0);
		}

		animatePanel();

	}


	private void drawContinueDots() {

		// Drawn only on animation frame 0, which makes the warning blink.
		if ((comboCount4 > 500) && (animFrame == 0)) {
			graphics.setColor(0xFF0000);
			drawTextLine(0, "...", 124,
					126 + -cursorSprite.getFrameHeight(1) + 34
							- (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0),
					Graphics.TOP | Graphics.RIGHT);
		}

	}


	/**
	 * Leaves cheatModulus at 10000, so appendDigit keeps a five-digit buffer.
	 */
	private void resetCheatInput() {

		scrolling = false;
		confirmShown = false;
		confirmIndex = 0;
		pageIndex = 1;
		for (int i = 1; i < 5; i++)
			pageIndex *= 10;
	}


	private void forceSongClear() {

		// Only acts in exit code 8 on screen state 2. A saved game takes the level's own duration
		// (field 2); otherwise the stage default is used.
		if ((exitCode == 8) && (screenState == 2)) {
			if (hasSave)
				lastMeterTime = levelSettings[(levelIndex * 6) + 2];
			else
				lastMeterTime = songLengths[lineIndex];
			bonusCount = maxStage;
		}
	}


	private void forceSongFail() {

		if ((exitCode == 8) && (screenState == 2)) {
			bonusTotal = -1;
			updateGroove(false);
		}
	}


	private void enableNoMiss() {

		scrolling = true;
	}


	private void disableNoMiss() {

		scrolling = false;
	}


	// keeps the last five digits typed
	private void appendDigit(int digit) {

		confirmIndex %= pageIndex;
		confirmIndex = (confirmIndex * 10) + digit;
	}


	private void handleCheatCode() {

		switch (confirmIndex) {
			case 77777 :
				disableNoMiss();
				confirmIndex = 0;
				break;
			case 99999 :
				enableNoMiss();
				confirmIndex = 0;
				break;
			case 77997 :
				forceSongClear();
				confirmIndex = 0;
				break;
			case 79797 :
				confirmShown = true;
				for (int i = 0; i < (levelSettings.length / 6) - 1; i++)
					scoreTable[i] = 1;
				confirmIndex = 0;
				break;
			case 99779 :
				forceSongFail();
				confirmIndex = 0;
				break;
		}

	}


	private void readKeyDigits() {


		// A zero modulus turns digit entry off entirely.
		if (pageIndex == 0)
			return;

		if (isPressed(1))
			appendDigit(0);

		if (isPressed(2))
			appendDigit(1);

		if (isPressed(4) || isPressed(1024))
			appendDigit(2);

		if (isPressed(8))
			appendDigit(3);

		if (isPressed(16) || isPressed(4096))
			appendDigit(4);

		if (isPressed(32))
			appendDigit(5);

		if (isPressed(64) || isPressed(8192))
			appendDigit(6);

		if (isPressed(128))
			appendDigit(7);

		if (isPressed(256) || isPressed(2048))
			appendDigit(8);

		if (isPressed(512))
			appendDigit(9);

		// This key submits the buffered digits. Only a recognised code clears the buffer; anything
		// else stays and keeps shifting.
		if (isPressed(262144))
			handleCheatCode();

	}


	private void moveCursor() {

		// The list has 8 entries shown five at a time, and both directions wrap around.
		if (isPressed(2304)) {
			 scrollTarget++;
			 if ( scrollTarget >= 8) {
				 scrollTarget = 0;
				 bonusTimer = 0;
			 }
			 if ( scrollTarget - bonusTimer >= 5)
				 bonusTimer = ( scrollTarget - 5 + 1);
			 bonusTimer2 = 0;
			 showPanel(375 +  scrollTarget);
		 } else if (isPressed(1028)) {
			 scrollTarget--;
			 if ( scrollTarget < 0)
				 scrollTarget = 7;
			 bonusTimer2 = 0;
			 showPanel(375 +  scrollTarget);
		 }

		 // Keeps the selection within the five visible rows: bonusTimer = selection - 4 pins it
		 // to the last row. After wrapping from 0 to 7, the offset becomes 3.
		 if ( scrollTarget - bonusTimer >= 4)
			 bonusTimer = ( scrollTarget - 5 + 1);

		 if ( scrollTarget < bonusTimer)
			 bonusTimer = scrollTarget;

	}


	private void drawSongList() {

		int index = bonusTimer;
		int i = 0;

		// Draws at most five rows starting at bonusTimer; the selected row uses style 1.
		while ((index < 8) && (i < 5) ) {
			if (index ==  scrollTarget)
				drawString(1, spriteSheets[1], getString(275 + index),
						spriteSheets[3].getFrameWidth(5) << 1,
						i * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + 2,
						Graphics.TOP | Graphics.LEFT);
			else
				drawString(0, spriteSheets[1], getString(275 + index),
						spriteSheets[3].getFrameWidth(5) << 1,
						i * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getFrameHeight(0) + 2,
						Graphics.TOP | Graphics.LEFT);
			index++;
			i++;
		}

		drawSongListArrows();
	}


	private void drawSongListCursor() {

		int y = ( scrollTarget - bonusTimer + 1)
				* (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0))
				- ((spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) >> 1)
				+ cursorSprite.getFrameHeight(0) + 2 - 1;
		short cursorLeft = spriteSheets[3].getFrameWidth(5);

		// The selection on a sixth row would be off the window, so the cursor is drawn one row
		// higher.
		if ( scrollTarget - bonusTimer == 5)
			y = ( scrollTarget - bonusTimer)
					* (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0))
					- ((spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) >> 1)
					+ cursorSprite.getFrameHeight(0) + 2 - 1;

		spriteSheets[3]
				.drawFrame(3 + animFrame, cursorLeft, y, 0);
	}


	private void drawSongListArrows() {

		spriteSheets[3].drawFrame(13 + animFrame, 64,
				cursorSprite.getFrameHeight(0) + 2 - spriteSheets[3].getFrameHeight(13) + 0,
				0);
		spriteSheets[3].drawFrame(15 + animFrame, 64,
				126 + -cursorSprite.getFrameHeight(1) + 2 - spriteSheets[3].getFrameHeight(15) - 10,
				0);
	}


	private static void initProgress() {

		// Sized 2n + 24 to match the three sections of the save record.
		scoreTable = new int[((levelSettings.length / 6) << 1) + 24];

		for (int i = 0; i < scoreTable.length; i++)
			scoreTable[i] = 0;

		activeLevels = 0;
	}


	private static boolean isGroupComplete() {

		// The last group always counts as incomplete, so the caller never advances past it.
		if ( activeLevels >= ( stageTable.length / 3) - 1)
			return false;

		int count = 0;
		for (int i = stageTable[( activeLevels * 3) + 0]; i <= stageTable[( activeLevels * 3) + 1]; i++)
			if (scoreTable[i] > 0)
				count++;
		// The group is complete only when every level from its first to its last index has a
		// nonzero score.
		if (count == stageTable[( activeLevels * 3) + 1] - stageTable[( activeLevels * 3) + 0] + 1)
			return true;

		return false;
	}


	private static void releaseIcons() {

		for (int i = 0; i < (15 + 7 + 1); i++)
			iconSprites[i] = null;
		iconSprites = null;
	}


	private void moveIconCursor() {

		if (isPressed(8256)) {
			 scrollTarget++;
			 if ( scrollTarget >= (15 + 7 + 1))
				 scrollTarget = 0;
		 }

		 if (isPressed(4112)) {
			 scrollTarget--;
			 if ( scrollTarget < 0)
				 scrollTarget = (15 + 7 + 1) - 1;
		 }

	}


	private void drawIconDetails() {

		int index;
		// One achievement bit per icon; all 23 fit in the int mask.
		if ((iconCount & (1 << scrollTarget)) != 0) {
			index = 350 + scrollTarget;
			drawTextLine(0, getString(327 + scrollTarget),
					64, cursorSprite.getFrameHeight(0),
					Graphics.TOP | Graphics.HCENTER);
		} else {
			index = 373;
			drawTextLine(0, getString(374),
					64, cursorSprite.getFrameHeight(0),
					Graphics.TOP | Graphics.HCENTER);
		}

		iconSprites[ scrollTarget].drawFrame(0, 64, 80, 0);
		// The width used for wrapping below is computed with spacing 1, and spacing is reset to 0
		// afterwards because the other text draws assume it.
		spriteSheets[0].spacing = 1;
		drawStyledText(0, getString(index),
				64, 160 - cursorSprite.getFrameHeight(0) - 10,
				86,
				(spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) * 10,
				0, Graphics.TOP | Graphics.HCENTER);

		spriteSheets[0].spacing = 0;
		drawTextLine(0,
				new StringBuffer().append("").append( scrollTarget + 1).append("/")
						.append(15 + 7 + 1).toString(),
				64, 160
						- (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)
						- cursorSprite.getFrameHeight(1),
				Graphics.TOP | Graphics.HCENTER);
	}


	private static void drawIconArrows() {

		spriteSheets[3].drawFrame(5 + animFrame, 32, 80, 0);
		spriteSheets[3].drawFrame(3 + animFrame, 96, 80, 0);
	}


	private void drawSelectedIcon() {

		drawTextLine(0, getString(322),
					64, cursorSprite.getFrameHeight(0),
					Graphics.TOP | Graphics.HCENTER);
		iconSprites[levelSettings[(levelIndex * 6) + 4]].drawFrame(0,
				32,
				cursorSprite.getFrameHeight(0) + ((hudSprites[selectedItem].getFrameHeight(0) >> 1))
						+ ((iconSprites[levelSettings[(levelIndex * 6) + 4]].getFrameHeight(0) >> 1)) - 0,
				0);
		hudSprites[selectedItem].drawFrame(0,
				85 + (hudSprites[selectedItem].getFrameWidth(0) >> 2) + 0,
				cursorSprite.getFrameHeight(0) + ((hudSprites[selectedItem].getFrameHeight(0) >> 2)) + 0,
				0);
	}


	private static void closeStore() {

		if (recordStore == null)
			return;

		try {
			recordStore.closeRecordStore();
		} catch (RecordStoreException ex) {
		}

		// The reference is cleared even if closing failed, so the next open starts fresh.
		recordStore = null;
	}


	private static void openStore(String name) throws RecordStoreException {

		recordStore = RecordStore.openRecordStore(name, true);
	}


	private static byte[] loadData(String name) {

		byte[] record = null;

		try {

			openStore(name);

			// Progress lives only in record id 1. Opening with create=true makes an empty store on
			// first run, which yields null here.
			if (recordStore.getNumRecords() > 0)
				record = recordStore.getRecord(1);

		} catch (RecordStoreException ex) {
			record = null;
		}

		closeStore();
		return record;
	}


	private static void saveData(String name, byte[] data) {

		try {
			openStore(name);

			// Overwrites record 1 if it exists, otherwise adds it, so the store holds at most one
			// record.
			if (recordStore.getNumRecords() > 0)
				recordStore.setRecord(1, data, 0, data.length);
			else
				recordStore.addRecord(data, 0, data.length);

		} catch (RecordStoreException ex) {
		}

		closeStore();
	}


	private void loadProgress() {

		byte[] data;

		// A missing or wrongly sized record resets all progress and writes a fresh default record.
		if (((data = loadData("GLEGENDS_3D")) == null)
				|| (data.length != 14 + (levelSettings.length / 6) + (levelSettings.length / 6) * 4 + 96)) {
			resetProgress();
			return;
		}

		// fullVersion ends up true when byte 1 is zero, or when any byte after byte 1 other than
		// byte 4 is nonzero.
		for (int i = 0; i < data.length; i++)
			if ((i != 0) && (data[i] != 0)) {
				if ((i != 1) && (i != 4)) {
					fullVersion = true;
					break;
				}

			} else if (i == 1) {
				fullVersion = true;
				break;
			}

		audioReady = data[0] == 1;

		firstRun = data[1] == 1;

		animFrame4 = data[4];

		autoTimer = data[2];
		levelIndex = data[3];

		// Multi-byte fields are little-endian, and the & 0xFF masks stop Java's signed bytes from
		// sign-extending into the upper bits.
		confirmTimer = data[5] & 0xFF;
		confirmTimer |= (data[6] & 0xFF) << 8;
		confirmTimer |= (data[7] & 0xFF) << 16;
		confirmTimer |= (data[8] & 0xFF) << 24;

		iconCount = data[9] & 0x000000FF;
		iconCount |= (data[10] & 0x000000FF) << 8;
		iconCount |= (data[11] & 0x000000FF) << 16;
		iconCount |= (data[12] & 0x000000FF) << 24;

		bonusPoints = data[13];

		for (int i = 0; i < ( stageTable.length / 3); i++)
			if ((levelIndex >= stageTable[(i * 3) + 0])
					&& (levelIndex <= stageTable[(i * 3) + 1])) {
				levelCursor = i;
				break;
			}

		// scoreTable holds completion flags in [0, n), per-level ints in [n, 2n) and the 24 extra
		// ints in [2n, 2n + 24), where n = levelSettings.length / 6.
		for (int i = 0; i < (levelSettings.length  / 6); i++) {
			scoreTable[i + (levelSettings.length / 6)] = data[14 + (levelSettings.length / 6)
					+ (i * 4)]
					& 0xFF;
			scoreTable[i + (levelSettings.length / 6)] |= (data[14 + (levelSettings.length / 6)
					+ (i * 4) + 1] & 0xFF) << 8;
			scoreTable[i + (levelSettings.length / 6)] |= (data[14 + (levelSettings.length / 6)
					+ (i * 4) + 2] & 0xFF) << 16;
			scoreTable[i + (levelSettings.length / 6)] |= (data[14 + (levelSettings.length / 6)
					+ (i * 4) + 3] & 0xFF) << 24;
		}

		for (int i = 0; i < 24; i++) {
			scoreTable[i + ((levelSettings.length / 6) << 1)] = data[14 + (levelSettings.length / 6)
					+ ((levelSettings.length / 6) * 4) + (i * 4)] & 0xFF;
			scoreTable[i + ((levelSettings.length / 6) << 1)] |= (data[14
					+ (levelSettings.length / 6) + ((levelSettings.length / 6) * 4) + (i * 4)
					+ 1] & 0xFF) << 8;
			scoreTable[i + ((levelSettings.length / 6) << 1)] |= (data[14
					+ (levelSettings.length / 6) + ((levelSettings.length / 6) * 4) + (i * 4)
					+ 2] & 0xFF) << 16;
			scoreTable[i + ((levelSettings.length / 6) << 1)] |= (data[14
					+ (levelSettings.length / 6) + ((levelSettings.length / 6) * 4) + (i * 4)
					+ 3] & 0xFF) << 24;
		}

		// Each level with a nonzero flag moves activeLevels to its group, so it ends on the highest
		// group containing any completed level.
		for (int i = 0; i < (levelSettings.length / 6); i++) {
			scoreTable[i] = data[14 + i];

			if (scoreTable[i] > 0)
				for (int j = 0; j < ( stageTable.length / 3); j++)
					if ((i >= stageTable[(j * 3) + 0]) && (i <= stageTable[(j * 3) + 1])) {
						 activeLevels = j;
						break;
					}
		}

		// A fully completed group unlocks the next one. isGroupComplete never reports the last
		// group, so activeLevels stays a valid group index.
		if (isGroupComplete())
			activeLevels++;

		// difficulty becomes one less than the largest difficulty value (field 3 of the 6-int level
		// record) among levels up to the end of the reached group.
		for (int i = 0; i <= stageTable[( activeLevels * 3) + 1]; i++)
			if (difficulty < levelSettings[(i * 6) + 3])
				difficulty = levelSettings[(i * 6) + 3];

		difficulty--;

		computeCompletion();
	}


	private void saveProgress() {

		// The record is 14 header bytes, one completion byte per level, one 4-byte little-endian
		// int per level, then 24 more 4-byte ints (96 bytes). With 45 levels that is 14 + 45 + 180
		// + 96 = 335 bytes. loadProgress rejects any other length, so changing this layout
		// discards existing saves.
		byte[] data = new byte[14 + (levelSettings.length / 6) + (levelSettings.length / 6) * 4 + 96];

		data[0] = (byte) (audioReady ? 1 : 0);
		data[1] = (byte) (firstRun ? 1 : 0);

		data[2] = (byte) autoTimer;

		// Byte 3 holds the first level of the current group with a zero score. If every level in
		// the group is scored, nothing is written and byte 3 stays 0.
		for (int i = stageTable[( activeLevels * 3) + 0]; i <= stageTable[( activeLevels * 3) + 1]; i++)
			if (scoreTable[i] == 0) {
				data[3] = (byte) i; // level
				break;
			}

		data[4] = (byte) animFrame4;

		data[5] = (byte) (confirmTimer & 0x000000FF);
		data[6] = (byte) ((confirmTimer & 0x0000FF00) >> 8);
		data[7] = (byte) ((confirmTimer & 0x00FF0000) >> 16);
		data[8] = (byte) ((confirmTimer & 0xFF000000) >> 24);

		data[9] = (byte) (iconCount & 0x000000FF);
		data[10] = (byte) ((iconCount & 0x0000FF00) >> 8);
		data[11] = (byte) ((iconCount & 0x00FF0000) >> 16);
		data[12] = (byte) ((iconCount & 0xFF000000) >> 24);

		data[13] = (byte) bonusPoints;

		for (int i = 0; i < (levelSettings.length / 6); i++)
			data[14 + i] = (byte) scoreTable[i];

		for (int i = 0; i < (levelSettings.length / 6); i++) {
			data[14 + (levelSettings.length / 6) + (i * 4)] = (byte) (scoreTable[i + (levelSettings.length / 6)] & 0x000000FF);
			data[14 + (levelSettings.length / 6) + (i * 4) + 1] = (byte) ((scoreTable[i
					+ (levelSettings.length / 6)] & 0x0000FF00) >> 8);
			data[14 + (levelSettings.length / 6) + (i * 4) + 2] = (byte) ((scoreTable[i
					+ (levelSettings.length / 6)] & 0x00FF0000) >> 16);
			data[14 + (levelSettings.length / 6) + (i * 4) + 3] = (byte) ((scoreTable[i
					+ (levelSettings.length / 6)] & 0xFF000000) >> 24);
		}

		for (int i = 0; i < 24; i++) {
			data[14 + (levelSettings.length / 6) + ((levelSettings.length / 6) * 4)
					+ (i * 4)] = (byte) (scoreTable[i + ((levelSettings.length / 6) << 1)] & 0x000000FF);
			data[14 + (levelSettings.length / 6) + ((levelSettings.length / 6) * 4)
					+ (i * 4) + 1] = (byte) ((scoreTable[i + ((levelSettings.length / 6) << 1)]
					& 0x0000FF00) >> 8);
			data[14 + (levelSettings.length / 6) + ((levelSettings.length / 6) * 4)
					+ (i * 4) + 2] = (byte) ((scoreTable[i + ((levelSettings.length / 6) << 1)]
					& 0x00FF0000) >> 16);
			data[14 + (levelSettings.length / 6) + ((levelSettings.length / 6) * 4)
					+ (i * 4) + 3] = (byte) ((scoreTable[i + ((levelSettings.length / 6) << 1)]
					& 0xFF000000) >> 24);
		}

		saveData("GLEGENDS_3D", data);

		// saveProgress leaves fullVersion true; resetProgress depends on setting it back to false
		// after this call.
		fullVersion = true;

		computeCompletion();
	}


	private static void computeCompletion() {

		int count = levelSettings.length / 6;

		for (int i = 0; i < (levelSettings.length / 6); i++)
			if (scoreTable[i] == 0)
				count--;

		// Integer percentage of levels with a nonzero flag, rounded down. With 45 levels and 9
		// done: 900 / 45 = 20.
		menuAction = (count * 100) / (levelSettings.length / 6);
	}


	private void resetProgress() {

		if (scoreTable != null)
			for (int i = 0; i < scoreTable.length; i++)
				scoreTable[i] = 0;

		 activeLevels = 0;
		difficulty = 0;
		levelIndex = 0;
		levelCursor = 0;

		menuScroll = 0;
		confirmTimer = 0;
		selectedItem = -1;
		bonusPoints = 0;
		autoTimer = 0;
		firstRun = true;

		iconCount = 0;

		// iconCount was just zeroed, so every level icon that exists gets state 1 here; an
		// icon index of -1 means the level has none.
		if (iconSprites != null)
			for (int i = 0; i < (levelSettings.length / 6); i++)
				if (levelSettings[(i * 6) + 4] == -1);
				else if ((iconCount & (1 << levelSettings[(i * 6) + 4])) != 0)
					iconSprites[levelSettings[(i * 6) + 4]].setPalette(0);
				else
					iconSprites[levelSettings[(i * 6) + 4]].setPalette(1);

		saveProgress();

		// This must come after saveProgress, which sets fullVersion to true.
		fullVersion = false;
	}


	private void drawGroupTitle() {

		drawBoldText(0, getString(stageTable[(levelCursor * 3) + 2]), 64, 53,
						128, 40,
				0, Graphics.TOP | Graphics.HCENTER);
	}


	/**
	 * Fixed point with 8 fractional bits: 3 becomes 768.
	 */
	private static int toFixedPoint(int x) {
		return (x << 8);
	}


	/**
	 * Rounds to nearest: 384 (1.5) gives (384 + 128) >> 8 = 2.
	 */
	private static int fromFixedRounded(int x) {
		return (x + 128) >> 8;

	}


	/**
	 * Returns a value in [lowerBound, upperBound), or upperBound when the two are equal. randomRange(2, 5) yields 2, 3 or 4.
	 */
	private static int randomRange(int lowerBound, int upperBound) {
		if (upperBound != lowerBound) {
			int randomValue = random.nextInt();
			if (randomValue < 0) randomValue *= -1;
			return lowerBound + (randomValue % (upperBound - lowerBound));
		}
		return upperBound;
	}


	public static void loadResource(String resource) {
		loadResourceChunks(resource, -1L);
	}


	// resource layout: chunk count, chunk offsets, then the chunks; only chunks whose bit is set in flags are kept
	private static void loadResourceChunks(String resource, long flags) {
		// The match is a substring test on the current name, so a name contained in the loaded one
		// also returns early without reloading.
		if (currentResource != null && currentResource.indexOf(resource) != -1) {
			return;
		}

		unloadResources();

		currentResource = resource;

		try {
			InputStream in = "a".getClass()
					.getResourceAsStream(resource);

			// Header is a 16-bit little-endian entry count followed by that many 32-bit
			// little-endian offsets.
			resourceOffset = (in.read() & 0xff);
			resourceOffset += ((in.read() & 0xff) << 8);

			int[] offsets = new int[resourceOffset];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = (in.read() & 0xff);
				offsets[i] += ((in.read() & 0xff) << 8);
				offsets[i] += ((in.read() & 0xff) << 16);
				offsets[i] += ((in.read() & 0xff) << 24);
			}

			chunkData = new byte[resourceOffset][];

			// Chunk i spans offsets[i] to offsets[i + 1], so the last entry only marks the end and
			// never gets data. Empty chunks stay null.
			for (int i = 0; i < chunkData.length - 1; i++) {
				int blockSize = offsets[i + 1] - offsets[i];
				if (blockSize > 0) {
					// Bit i of flags selects chunk i. loadResource passes -1L, which keeps every
					// chunk.
					if ((flags & (1L << i)) != 0) {
						chunkData[i] = new byte[blockSize];
						in.read(chunkData[i]);
					} else {
						in.skip(blockSize);
					}
				}
			}

			in.close();

		} catch (Exception ex) {
		}

		System.gc();
	}


	public static void unloadResources() {
		currentResource = null;
		chunkData = null;
		resourceOffset = 0;

		System.gc();
	}


	public static byte[] takeChunk(int chunkIndex) {

		byte[] data = chunkData[chunkIndex];
		// The slot is cleared on hand-over, so each chunk can be taken once; a second take returns
		// null.
		chunkData[chunkIndex] = null;

		return data;
	}


	// values are stored 7 bits per byte, high bit set while more bytes follow;
	// with deltaEveryThird set, every third value from index 3 on is relative to the one three places back
	private static int[] decodeDeltas(int chunkNumber, boolean deltaEveryThird) {
		int readPosition = 0;
		byte[] data = takeChunk(chunkNumber);

		// The first two bytes give the value count, little-endian.
		int decodedValue = data[readPosition++] & 0xff;

		int nextByte = data[readPosition++] & 0xff;
		decodedValue |= (nextByte << 8);

		int[] decodedValues = new int[decodedValue];
		for (int i = 0; i < decodedValues.length; i++) {
			decodedValue = data[readPosition++] & 0xff;
			// Continuation groups are added most significant first. Bytes 0x81 0x05 give (1 << 7)
			// + 5 = 133.
			if ((decodedValue & 0x80) != 0) {
				decodedValue &= 0x7f;
				do {
					nextByte = (data[readPosition++] & 0xff);
					decodedValue <<= 7;
					decodedValue += (nextByte & 0x7f);
				} while ((nextByte & 0x80) != 0);
			}

			// Values 0, 1 and 2 are absolute. From index 3 on, every third value adds to the one
			// three back, e.g. decodedValues[3] = decodedValues[0] + decodedValue.
			if (deltaEveryThird && (i > 0) && (i % 3) == 0) {
				decodedValues[i] = decodedValues[i - 3] + decodedValue;
			} else {
				decodedValues[i] = decodedValue;
			}
		}

		return decodedValues;
	}


    /**
     * Builds, per string group, the end offsets used by decodeString. With a header, bytes 0-1 are
     * a little-endian count followed by that many little-endian 16-bit offsets. Without one, each
     * zero byte ends a string and its offset is the byte after it, e.g. "ab\0c\0" gives {3, 5}.
     */
    private static void storeStringData(int index, byte[] data, byte[] header) {
        stringData[index] = data;
        if (header != null) {
            int count = header[0] & 0xFF | ((header[1] & 0xFF) << 8);
            stringOffsets[index] = new short[count];
            int pos = 2;
            for (int k = 0; k < count; k++) {
                stringOffsets[index][k] = (short) ((header[pos++] & 0xFF) + ((header[pos++] & 0xFF) << 8));
            }
        } else {
            int count = 0;
            for (int j = 0; j < stringData[index].length; j++) {
                if (stringData[index][j] == 0) {
                    count++;
                }
            }
            stringOffsets[index] = new short[count];
            int out = 0;
            for (int k = 0; k < stringData[index].length; k++) {
                if (stringData[index][k] == 0) {
                    stringOffsets[index][out++] = (short) (k + 1);
                }
            }
        }
    }


    private static String getString(int index) {
        return decodeString(0, index);
    }

    /**
     * String i runs from the previous end offset up to its own offset minus the terminator. With
     * offsets {3, 5}, index 0 is bytes 0-1 and index 1 is byte 3. The 0xFFFF masks keep offsets
     * above 32767 from turning negative.
     */
    private static String decodeString(int group, int index) {
        int start = index == 0 ? 0 : (stringOffsets[group][index - 1] & 0xFFFF);
        int length = ((stringOffsets[group][index] & 0xFFFF) - start) - 1;
        // Bytes are decoded with the platform default encoding.
        return new String(stringData[group], start, length);
    }


    private static void resetKeys() {
        bannerY2 = 0;
        bandFlag = 0;
        bandBonus = 0;
        cheatIndex = 0;
        cheatTimer = 0;
    }


    /**
     * Presses and releases only collect here; updateKeys applies them once per frame, so these
     * handlers never change the held state directly.
     */
    public final void keyPressed(int key) {
        cheatIndex |= keyToMask(key);
    }


    public final void keyReleased(int key) {
        cheatTimer |= keyToMask(key);
    }


    /**
     * Unlisted keys map to 0 and are ignored. Each key owns one bit, so several can be held
     * together.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case -1:
                return 0x0400;
            case -2:
                return 0x0800;
            case -3:
                return 0x1000;
            case -4:
                return 0x2000;
            case -5:
                return 0x4000;
            case -7:
                return 0x8000;
            case -6:
                return 0x10000;
            case '0':
                return 0x0001;
            case '1':
                return 0x0002;
            case '2':
                return 0x0004;
            case '3':
                return 0x0008;
            case '4':
                return 0x0010;
            case '5':
                return 0x0020;
            case '6':
                return 0x0040;
            case '7':
                return 0x0080;
            case '8':
                return 0x0100;
            case '9':
                return 0x0200;
            case '*':
                return 0x40000;
            case '#':
                return 0x80000;
            case -8:
                return 0x20000;
            case -100:
                return 0x100000;
            case -110:
                return 0x200000;
        }
        return 0;
    }


    /**
     * Pending releases are removed before pending presses are added, so a key pressed and released
     * within one frame still counts as held for that frame. Its release stays in cheatTimer and
     * clears it on the next call.
     */
    private static void updateKeys() {
        int previous = bannerY2;
        bannerY2 &= ~cheatTimer;
        bannerY2 |= cheatIndex;
        cheatTimer &= cheatIndex;
        cheatIndex = 0;
        // bandFlag gets the keys that went down this frame and bandBonus those that went up,
        // both as edges against the previous held set.
        bandFlag = bannerY2 & ~previous;
        bandBonus = previous & ~bannerY2;
    }


    private static boolean isPressed(int mask) {
        if ((bandFlag & mask) != 0) {
            return true;
        }
        return false;
    }


    private static boolean isReleased(int mask) {
        if ((bandBonus & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int mask) {
        if ((bannerY2 & mask) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Builds one 50 by 50 translucent tile with alpha 0x3A in the colour picked by kind.
     * drawOverlay needs this tile to exist before bonusTotal reaches rankThresholds[6].
     */
    private void createOverlay(int kind) {
        int color;
        if (kind == 0) {
            color = 0xD716E7;
        } else if (kind == 1) {
            color = 0xFFFD33;
        } else if (kind == 2) {
            color = 0x5EAF2F;
        } else {
            color = 0x88C8E8;
        }

        int[] pixels = new int[2500];
        scrollX = 0x3A;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (scrollX << 24) | color;
        }

        bannerImage = Image.createRGBImage(pixels, 50, 50, true);
    }


    private void clearOverlay() {
        bannerImage = null;
    }


    private void drawOverlay() {
        if (bonusTotal < rankThresholds[6]) {
            return;
        }
        // Tiles of 50 at x 0, 50, 100 and y 0 to 150 cover the 128 by 160 area, 12 draws in all.
        for (int x = 0; x < 128; x += 50) {
            for (int y = 0; y < 160; y += 50) {
                graphics.drawImage(bannerImage, x, y, 0);
            }
        }
    }

    
    /**
     * Zero alone gives 0; any other value below 30, negatives included, gives 1.
     */
    private static int ratingFor(int value) {
        if (value >= 90) {
            return 5;
        }
        if (value >= 80) {
            return 4;
        }
        if (value >= 50) {
            return 3;
        }
        if (value >= 30) {
            return 2;
        }
        if (value != 0) {
            return 1;
        }
        return 0;
    }

    
    private void update() {
        updateInput();
    }

    /**
     * An item counts when its score is above zero. Every stageTable row spans last minus first =
     * 4, so scrollSpeed becomes 1 once 4 of a stage's 5 items are scored, whichever row activeLevels
     * picks.
     */
    private void updateCompleteFlag() {
        int count = 0;
        for (int index = stageTable[levelCursor * 3 + 0]; index <= stageTable[levelCursor * 3 + 1]; index++) {
            if (scoreTable[index] > 0) {
                count++;
            }
        }
        if (count >= stageTable[activeLevels * 3 + 1] - stageTable[activeLevels * 3 + 0]) {
            scrollSpeed = 1;
            return;
        }
        scrollSpeed = 0;
    }


    /**
     * Shows at most three items, starting bonusTimer items into the stage. The last item is
     * skipped until scrollSpeed is 1, and that skip also jumps past the y advance, so it leaves no
     * gap. While extraScore is 5 only levelIndex is drawn, but hidden rows still keep their
     * space.
     */
    private void drawItems() {

        int shown = 0;
        int index = stageTable[levelCursor * 3 + 0] + bonusTimer;
        int y = cursorSprite.getFrameHeight(0) + 0;

        int starX;
        for (; index <= stageTable[levelCursor * 3 + 1] && shown < 3; index++, shown++) {
            if (extraScore != 5 || index == levelIndex) {
                if (scrollSpeed == 0 && index == stageTable[levelCursor * 3 + 1]) {
                    continue;
                }
                int flag;
                // While extraScore is 5 the selected item blinks with bit 1 of animFrame3.
                if (index == levelIndex && (extraScore != 5 || (animFrame3 & 0x02) != 0)) {
                    flag = 1;
                } else {
                    flag = 0;
                }


                int rating;
                // The item being scored shows the rating of the rising extraTimer, one star lower
                // whenever animFrame is non-zero.
                if (extraScore == 2 && index == scrollY) {
                    rating = ratingFor(extraTimer);
                    if (animFrame != 0) {
                        rating--;
                    }
                } else {
                    rating = ratingFor(scoreTable[index]);
                }

                if (index == 0) {
                    String levelTitle = getString(274);
                    drawString(flag, spriteSheets[1], levelTitle, 64, y, Graphics.TOP | Graphics.HCENTER);
                    if (index == levelIndex) {
                        measureMenuLabel(levelTitle, y);
                    }
                } else if (levelSettings[index * 6 + 0] + 275 == 280) {
                    drawTextWithFont(flag, spriteSheets[1], getString(levelSettings[index * 6 + 0] + 275), 64, y, 64, (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) << 1,  0, Graphics.TOP | Graphics.HCENTER);
                    y += spriteSheets[1].getLineHeight() + spriteSheets[1].spacing;
                } else {
                    String levelTitle = getString(levelSettings[index * 6 + 0] + 275);
                    drawString(flag, spriteSheets[1], levelTitle, 64, y, Graphics.TOP | Graphics.HCENTER);
                    if (index == levelIndex) {
                        measureMenuLabel(levelTitle, y);
                    }
                }

                // Stars fill from the left: rating 3 draws k = -2, -1 and 0, at 64 minus two star
                // widths, 64 minus one, and 64.
                for (int k = -2; k <= 2; k++) {
                    if (rating >= k + 2 + 1) {
                        starX = 64 + (k * spriteSheets[3].getFrameWidth(11));
                        spriteSheets[3].drawFrame(11, starX, (y + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + 1), 0);
                    }
                }

            }
            y += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0) + spriteSheets[3].getFrameHeight(11);
        }
        if (extraScore == 2) {
            updateParticles();
        }

        drawLevelListArrows();

    }


    private void drawNavArrows() {
        if (extraScore != 5 && extraScore != 3) {
            if (levelFlags[scrollOffset].length == 4) {
                return;
            }
            if (activeLevels != 0 || confirmShown) {
                if (levelCursor != 0) {
                    spriteSheets[3].drawFrame(9 + animFrame, 0, 80, 0);
                }
                // The right arrow follows the same limit as stage stepping in updateInput: up to
                // activeLevels without confirmShown, or the last stage (8) with it.
                if ((!confirmShown && levelCursor < activeLevels) || (confirmShown && levelCursor < stageTable.length / 3 - 1)) {
                    spriteSheets[3].drawFrame(7 + animFrame, 128, 80, 0);
                }
            }
            return;
        }
    }


    private void updateInput() {
        setSoftkeyMode(2);
        int locked = extraScore == 5 ? 1 : 0;
        // Each mask accepts either of two keys from keyToMask, e.g. 0x2040 is 0x2000 (key -4) or
        // 0x0040 ('6').
        if (isPressed(0x2040) && locked == 0) {
            levelCursor++;
            // Stepping past the reachable limit is undone. A successful stage change resets the
            // selection to the stage's first item and resets the scroll window.
            if ((!confirmShown && levelCursor > activeLevels) || (confirmShown && levelCursor >= stageTable.length / 3)) {
                levelCursor--;
            } else {
                levelIndex = stageTable[levelCursor * 3 + 0];
                scrollTarget = 0;
                bonusTimer2 = 0;
                bonusTimer = 0;
            }
            updateCompleteFlag();
            return;
        } else if (isPressed(0x1010) && locked == 0) {
            levelCursor--;
            if (levelCursor < 0) {
                levelCursor = 0;
            } else {
                bonusTimer2 = 0;
                scrollTarget = 0;
                levelIndex = stageTable[levelCursor * 3 + 0];
                bonusTimer = 0;
            }
            updateCompleteFlag();
            return;
        } else if (isPressed(0x0900) && locked == 0) {
            scrollTarget++;
            if (scrollTarget > stageTable[levelCursor * 3 + 1] - stageTable[levelCursor * 3 + 0]
                    || (scrollTarget == stageTable[levelCursor * 3 + 1] - stageTable[levelCursor * 3 + 0] && scrollSpeed == 0)) {
                scrollTarget = 0;
                bonusTimer = 0;
            }
            levelIndex = stageTable[levelCursor * 3 + 0] + scrollTarget;
            bonusTimer2 = 0;
            if (scrollTarget - bonusTimer >= 3) {
                bonusTimer = scrollTarget - 3 + 1;
            }
            showPanel(375 + levelIndex);
        }

        // Moving up from the first item wraps to the last selectable one and scrolls the window so
        // that item is the bottom row.
        if (isPressed(0x0404) && locked == 0) {
            scrollTarget--;
            if (scrollTarget < 0) {
                scrollTarget = stageTable[levelCursor * 3 + 1] - stageTable[levelCursor * 3 + 0];
                if (scrollSpeed == 0) {
                    scrollTarget = stageTable[levelCursor * 3 + 1] - stageTable[levelCursor * 3 + 0] - 1;
                }
                if (scrollTarget - bonusTimer >= 3) {
                    bonusTimer = scrollTarget - 3 + 1;
                }
            }
            if (scrollTarget - bonusTimer < 0) {
                bonusTimer = scrollTarget;
            }
            levelIndex = stageTable[levelCursor * 3 + 0] + scrollTarget;
            bonusTimer2 = 0;
            showPanel(375 + levelIndex);
        }

        switch (extraScore) {
            case 1: {
                if (bonusFlag) {
                    bonusFlag = false;
                    extraScore = 3;
                    enterMode(1);
                    return;
                }
                break;
            }
            case 2: {
                // The shown score counts up by 2 per frame. Once it passes the stored score,
                // isGroupComplete decides between extraScore 3 and going back to 1.
                extraTimer += 2;
                if (extraTimer > scoreTable[scrollY]) {
                    if (isGroupComplete()) {
                        bonusFlag = false;
                        extraScore = 3;
                        enterMode(1);
                        return;
                    }
                    releaseParticles();
                    extraScore = 1;
                    return;
                }
                break;
            }
            case 3: {
                // On this step activeLevels advances, which opens the next stage for navigation, and
                // progress is saved.
                if (viewMode == 5) {
                    extraScore = 1;
                    releaseParticles();
                    activeLevels++;
                    levelCursor = activeLevels;
                    levelIndex = stageTable[levelCursor * 3 + 0];
                    enterScreen(4);
                    showPanel(400 + activeLevels);
                    bonusTimer2 = 0;
                    saveProgress();
                    return;
                }
                break;
            }
            case 4: {
                if (coins == 4) {
                    bonusTimer2 = 1000;
                    saveProgress();
                    extraScore = 1;
                    return;
                }
                break;
            }
            case 5: {
                setSoftkeyMode(20);
                if (coins == 4) {
                    loadingStep *= -1;
                    exitCode = 5;
                }
                break;
            }
        }
    }

    private void drawLevelListArrows() {
        if (extraScore == 5) {
            return;
        }
        spriteSheets[3].drawFrame(13 + animFrame, 64, cursorSprite.getFrameHeight(0) - 2, 0);
        spriteSheets[3].drawFrame(15 + animFrame, 64, (126 + -cursorSprite.getFrameHeight(1)) - 10, 0);
    }

    private void initParticles() {
        achievementValues = new int[10];
        randomizeParticles();
    }


    /**
     * Each particle is packed into one int: bits 0-7 x, bits 8-15 y, bits 16-23 the size phase.
     * Each mask clears its field before the new byte is ORed in. barHeight allows 15 frames
     * before the next scatter.
     */
    private void randomizeParticles() {
        for (int i = 0; i < achievementValues.length; i++) {
            // bit field x
            achievementValues[i] &= 0xFFFFFF00;
            achievementValues[i] |= ((byte) randomRange(0, 64) & 0xFF);

            // bit field y
            achievementValues[i] &= 0xFFFF00FF;
            achievementValues[i] |= (((byte) randomRange(0, 80) & 0xFF) << 8);

            // bit field delta
            achievementValues[i] &= 0xFF00FFFF;
            achievementValues[i] |= (((byte) randomRange(1, 5) & 0xFF) << 16);
        }
        barHeight = 15;
    }


    private static void releaseParticles() {
        achievementValues = null;
    }

    private void updateParticles() {
        if (achievementValues == null) {
            initParticles();
            return;
        }

        for (int i = 0; i < achievementValues.length; i++) {
            // The phase cycles 0, 1, 2, 3, 4 and back to 0.
            int delta = ((achievementValues[i] & 0x00FF0000) >> 16) + 1;
            delta %= 5;

            achievementValues[i] &= 0xFF00FFFF;
            achievementValues[i] |= ((delta & 0xFF) << 16);
        }
        drawParticles();
    }


    private void drawParticles() {
        graphics.setColor(0xFFFFFF);

        for (int i = 0; i < achievementValues.length; i++) {
            // In "achievementValues[i] & 255 << 8" the shift binds first, so the mask is 0xFF00 and the y
            // byte is read. Each particle is a cross centred at (32 + x, 40 + y) whose arms reach
            // delta >> 1 pixels, e.g. delta 4 gives arms of 2.
            graphics.drawLine(
                    32 + (achievementValues[i] & 255) - ((achievementValues[i] & 0x00FF0000) >> 16 >> 1),
                    40 + ((achievementValues[i] & 255 << 8) >> 8),
                    32 + (achievementValues[i] & 255) + ((achievementValues[i] & 0x00FF0000) >> 16 >> 1),
                    40 + ((achievementValues[i] & 255 << 8) >> 8)
            );

            graphics.drawLine(
                    32 + (achievementValues[i] & 255),
                    40 + ((achievementValues[i] & 255 << 8) >> 8) - ((achievementValues[i] & 0x00FF0000) >> 16 >> 1),
                    32 + (achievementValues[i] & 255),
                    40 + ((achievementValues[i] & 255 << 8) >> 8) + ((achievementValues[i] & 0x00FF0000) >> 16 >> 1)
            );
        }

        barHeight--;
        if (barHeight <= 0) {
            randomizeParticles();
        }
    }


    private static void clearIcon() {
        animSprite = null;
        soundOn = false;
    }

    /**
     * blinkTimer adds frame time until 3000 ms. Then achievementMask latches at 1 and
     * setSoftkeyMode(0) runs once.
     */
    private void updateClosingScreen() {
        drawClosingScreen();
        if (achievementMask == 0) {
            blinkTimer += (int) frameDelta;
            if (blinkTimer >= 3000) {
                achievementMask = 1;
                setSoftkeyMode(0);
            }
        }
    }

    private void drawClosingScreen() {
        hudSprites[selectedItem].drawFrame(0, 42, cursorSprite.getFrameHeight(0), 0);
        animSprite.drawAnimFrame(7, animIndex, 86 + (animSprite.getFrameWidth(0) >> 1), (cursorSprite.getFrameHeight(0) - 10) + animSprite.getFrameHeight(0), 0);
        // The animation advances on every other frame, then holds on its last frame.
        animIndex += (animFrame3 & 0x01);
        if (animSprite.getAnimLength(7) <= animIndex) {
            animIndex = animSprite.getAnimLength(7) - 1;
        }
    }

    private void drawClosingMessage() {
        viewMode = 5;
        actionCode = 34;
        drawButtonPanel(100, true);

        // The prompt blinks because it is drawn only while animFrame is 0.
        if (animFrame == 0) {
            drawTextLine(0, getString(434), 64, 113, 3);
        }
    }


    /**
     * Track indexes run across the resource files in trackGroupSizes order, e.g. index 6 skips
     * groups of 3 and 2, so it is chunk 1 of "/s3". A track already in streams is not loaded
     * again.
     */
    private static void loadTrack(int index) {
        if (streams[index] != null) {
            return;
        }
        int group = 0;
        int start;
        for (start = 0; group < trackGroupSizes.length && index >= start + trackGroupSizes[group];start += trackGroupSizes[group++]) {
        }
        loadResource("/s" + (group + 1));
        byte[] data = takeChunk(index - start);
        unloadResources();

        try {
            streams[index] = new ByteArrayInputStream(data);
            setVolume(100);
        } catch (Exception e) {
        }
        System.gc();
    }


    private static void releaseAllTracks() {
        for (int i = 0; i < 11; i++) {
            releaseTrack(i);
        }
    }

    /**
     * A negative index is ignored. Releasing the track now in the player also closes the player
     * and sets currentTrack to -1, meaning no track.
     */
    private static void releaseTrack(int index) {
        if (index < 0) {
            return;
        }
        if (streams != null) {
            streams[index] = null;
        }
        if (index == currentTrack) {
            currentTrack = -1;
            if (player != null) {
                player.close();
            }
            player = null;
        }
        System.gc();
    }


    private static boolean isTrackPlaying() {
        if (currentTrack >= 0) {
            try {
                if (player == null || player.getState() != Player.STARTED) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    private static void queueTrack(int unusedValue, int trackIndex) {
        if (trackIndex < 0 || !vibrationOn) {
            return;
        }
        // While a track is queued and not yet played, later requests are dropped.
        if (soundQueued && bonusLevel != -1) {
            return;
        }

        // Only the second argument selects what playQueued plays; the first is stored in
        // bonusMultiplier.
        bonusLevel = trackIndex;
        bonusMultiplier = unusedValue;
        soundQueued = true;
    }

    /**
     * The stream is rewound because every new player reads it from the start, and realize comes
     * before prefetch. Any failure is swallowed, so the result may be null or only partly
     * prepared.
     */
    private static Player createPlayer(int index) {
        Player created = null;
        try {
            if (streams[index] == null) {
                loadTrack(index);
            }
            streams[index].reset();
            created = Manager.createPlayer(streams[index], mediaTypes[rowSizes[index]]);
            Thread.yield();
            if (created.getState() == Player.UNREALIZED) {
                created.realize();
            }
            Thread.yield();
            if (created.getState() == Player.REALIZED) {
                created.prefetch();
            }
            Thread.yield();
        } catch (Exception e) {
        }
        return created;
    }

    /**
     * The current player is kept and only rewound when it already holds the queued track; for any
     * other track it is closed so createPlayer builds a new one.
     */
    private static void playQueued() {
        if (!vibrationOn || bonusLevel < 0) {
            return;
        }
        rewindPlayer();
        if (currentTrack != bonusLevel) {
            closePlayer();
        }
        soundQueued = false;
        try {
            if (player == null) {
                player = createPlayer(bonusLevel);
            }
            Player current;
            if ((current = player) != null) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                current.start();
                bonusLength = 100;
                currentTrack = bonusLevel;
                System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void rewindPlayer() {
        if (currentTrack >= 0) {
            try {
                Player current;
                if ((current = player) != null) {
                    bonusLength = 100;
                    current.stop();
                    current.setMediaTime(0);
                }
            } catch (Exception e) {
            }
            return;
        }
    }

    private static void closePlayer() {
        if (player != null) {
            player.close();
        }
        player = null;
        currentTrack = -1;
    }


    private static void stopPlayer() {
        rewindPlayer();
    }


    private static void setVolume(int volume) {
        try {
            bonusLength = volume;
            Controllable controllable;
            if ((controllable = player) != null) {
                ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(volume);
            }
        } catch (Exception e) {
        }
    }


    private static void seekPlayer(long time) {
        if (currentTrack < 0) {
            return;
        }
        try {
            Player current;
            if ((current = player) != null) {
                current.setMediaTime(time);
            }
        } catch (Exception e) {
        }
    }


    /**
     * Sends a MIDI control change to the current player: status 0xB0 ORed with the channel,
     * controller 7. Channel 0-15 and volume 0-127 fit the message fields. Returns false when no
     * track is set or the player offers no MIDIControl.
     */
    private static boolean setChannelVolume(int channel, int volume) {
        if (currentTrack < 0) {
            return false;
        }
        Controllable controllable;
        MIDIControl control;
        if ((controllable = player) != null && (control = (MIDIControl) controllable.getControl("MIDIControl")) != null) {
            control.shortMidiEvent(0xB0 | channel,7, volume);
            return true;
        }

        return false;
    }


    /**
     * releaseTrack checks for a null streams array, so resetAudio can run before the array exists.
     */
    private static void initAudio() {
        resetAudio();
        bonusLength = 0;
        // Eleven slots, matching the 0-10 range that releaseAllTracks clears.
        streams = new ByteArrayInputStream[11];
    }


    private static void resetAudio() {
        releaseAllTracks();
        player = null;
        streams = null;
    }


    private static void disposeAudio() {
        resetAudio();
    }


    /**
     * levelCount counts down in milliseconds of frame time. The volume is applied once, on the
     * frame it reaches zero or below.
     */
    private static void updateFade() {
        if (levelCount > 0) {
            levelCount -= frameDelta;
            if (levelCount <= 0) {
                setVolume(streamCount);
            }
        }
    }

    // Clears the lane flags, judge states and ending step a previous run may have left.
    private void initNoteQueue() {
        clearLaneFlags();
        for (int i = 0; i < 5; i++) {
            trackData[i] = 0;
            eventData[i] = 0;
        }
        menuOpen = false;
        bonusState = 0;
    }


    // Leaves the ending: the shadow goes back under the HUD.
    private void resetShadowPosition() {
        enemyX = spriteSheets[8].getFrameHeight(0);
    }
}
