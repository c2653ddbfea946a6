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
     * mediaTypes index of each track: 11 midi (3), then 4 wav (2); 15 entries, the sum of trackGroupSizes.
     */
    public static final int[] trackMediaTypeIndexes = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static final int[] trackGroupSizes = {3, 2, 3, 3, 4};
    public static int levelIndex = 0;
    /** Six values per level; index 3 is the level's venue and index 5 its tempo. */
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
    public static int stageIndex = 0;
    /**
     * Triples of first level, last level and a third value. Nine groups of five cover levels 0 to
     * 44, the 45 rows of levelSettings.
     */
    public static final int[] stageTable = {0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34, 299, 35, 39, 300, 40, 44, 301};
    public static final int[] songLengths = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] tutorialLevels = {0, 2, 10, 16, 29};
    public static final int[][] buttonMaskTable = {
        { 2, 4112, 17444, 8256, 8 },
        { 4240, 2, 17444, 8, 8768 }
    };
    public static final int[] danceMoveTimings = {0, 5000, 1, 5000, 2, 7000};
    public static final int[] sectionStarts = {0, 9, 18, 29};
    public static int softkeyMode;
    public static int menuScreen;
    public static int menuCursor;
    public static final int[][] menuDefinitions;
    public static Graphics graphics;
    public static boolean wasHidden;
    public static int appState;
    public static boolean justResumed;
    public static boolean hidden;
    public static int paintedFrameCount;
    public static long startTime;
    public static long frameDelta;
    public static boolean careerMode;
    public int languageIndex = 0;
    public static int loadingStep;
    public static byte[][] resourceBlobs;
    public static SpriteSheet[] sequences;
    public static int sequenceCount;
    public static int danceMove;
    public static int sequenceStepOffset;
    public static int beatPeriod;
    public int shadowY;
    public static int frameCounter;
    public Image shadowImage;
    public int slideOffset;
    public Image edgeFadeImage;
    public static int beatCounter;
    public static int flashTimer;
    public static Graphics3D graphics3D;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray triangleStrip;
    public byte[] vertexBytes;
    public Appearance appearance;
    public Texture2D texture;
    public Camera camera;
    public Transform cameraTransform;
    public VertexArray texCoordArray;
    public Transform floorTransform;
    public float[] texCoordBias;
    public int[] laneLines;
    public static final int[] stripIndices;
    public static final byte[] texCoordData;
    public int floorScrollDivisor;
    private static boolean vibrationEnabled;
    public long vibrationBlockedUntil;
    public Sprite titleSprite;
    public int titleBlinkTicks;
    public static boolean titleMusicPending;
    public Image splashImage;
    public int splashElapsed;
    public String loadingTip;
    public String continuePrompt;
    public String levelName;
    public static int dialogState;
    public static int dialogChoice;
    public int savedSoftkeyMode;
    public static boolean firstLoadDone;
    public int screenAfterLoad;
    public byte[] charMapData;
    public Sprite[] characterSprites;
    public Sprite menuBarsSprite;
    public static int firstVisibleRow;
    public static int previewTimer;
    public static int countUpDelay;
    public static int resultGrade;
    public static int musicResumeDelay;
    public static int blinkPhase;
    public static int blinkPhaseTimer;
    public static int dancerLoadPercent;
    public static Sprite dancerSprite;
    public static int animIndex;
    public boolean dancerLoading;
    public static int dancerLoadStep;
    public static boolean stageUnlockPending;
    public static boolean keepLevelSelection;
    public static final int[] pageStarts;
    public static final int[] pageTitleKeys;
    public static int[] aboutPageStarts;
    public static int aboutPage;
    public static int scoreLeftToCount;
    public static int resultsPhase;
    public static int level;
    public static int mode;
    public static int thresholdTableIndex;
    public static int selectedCharacter;
    public static Sprite[] spriteSheets;
    public Sprite[] meterSprites;
    public int savedVolume;
    public int levelScore;
    public int padNudgeLane;
    public int framePhase;
    public long missFeedbackEndTime;
    public int shakeOffset;
    public int[] laneAnims;
    public static boolean introDone;
    public static boolean newAchievement;
    public int[] noteTriples;
    public int[] noteStartTimes;
    public int[] noteTypes;
    public int[] noteDurations;
    public int[] chartEvents;
    public int chartNoteCount;
    public static int playPhase;
    public int resumePhase;
    public int introTimer;
    public int countdownStep;
    public int countdownDirection;
    public static int keyLayout;
    public static int endingStep;
    public int endingTimer;
    public static int introStep;
    public int tutorialStep;
    public int tutorialId;
    public int tutorialShown;
    public int padX;
    public int padY;
    public int rowWidth;
    public int noteFrame;
    public int perspectiveScale;
    public int firstVisibleNote;
    public int firstVisibleEvent;
    public static long songTime;
    public long failTime;
    public boolean loading2;
    public static boolean feverActive;
    public int gridCell;
    /**
     * The note grid: eight lanes of 84 rows (lanes 0-4 notes, 5 bars, 6 bonus spans).
     */
    public byte[][] noteGrid = new byte[8][];
    public int[] holdSpans;
    public byte[] laneHolds;
    public byte[] laneStates;
    public byte[] laneJudgements;
    public byte[] laneInWindow;
    public byte[] noteEndFlags;
    public int beatInterval;
    public int lastBeatTime;
    public int beatTime;
    public static int totalHits;
    public int perfectHits;
    public int greatHits;
    public int goodHits;
    public int missedNoteCount;
    public int outerLaneHitCount;
    public static int playableNoteCount;
    public int bestHitStreak;
    public int hitStreak = 0;
    public int grooveLevel;
    public int streakMultiplier;
    public int feverMultiplier;
    public static int grooveGauge;
    public int grooveProgress;
    public int feverMeter;
    public int feverTimeLeft;
    public static int comboBurstTimer;
    public static int comboBurstLane;
    public int failCount;
    public long nextDanceMoveTime;
    public static int danceMoveIndex;
    public int danceDurationPercent;
    public static boolean songSoundOn;
    public static int pendingSoundChange;
    public int outerLanesUsed;
    public static int[] tuningTable;
    public int gaugeWarningTimer;
    public int gaugeStepWidth;
    public static boolean newBeat;
    public static int lastEventType;
    public static int padRowY;
    public static int consecutiveMisses;
    public boolean bonusSpanActive;
    public int pauseMenuCursor;
    public int popupTextId;
    public int judgeTextFrames;
    public int popupTimer;
    public int judgeTextId;
    public int fullMeterTextTimer;
    public static int pauseSubScreen;
    public static int panelPageTime;
    public byte[] levelBytes;
    public static int panelFirstLine;
    public static int panelLineCount;
    public static Sprite menuSprite;
    public static int panelTextId;
    public static int menuSpriteX;
    public static int helpPage;
    public static int panelOpenHeight;
    public static int menuSpriteShift;
    public static int panelTextWidth;
    public static int panelTextX;
    public boolean noMissMode;
    public boolean allStagesOpen;
    public int cheatDigits;
    public int cheatModulus = 1;
    public int freePlayDifficulty;
    public int freePlaySong;
    public int freePlayCharacter;
    public int freePlayVenue;
    public static int[] scoreTable;
    public static int unlockedStage;
    public static Sprite[] iconSprites;
    public static int earnedAchievements;
    private static RecordStore recordStore;
    public static boolean fullVersion;
    public static int completionPercent;
    public static int totalMoney;
    public static int tutorialSeen;
    public static boolean promotionBadgeOn;
    public static int highestVenue;
    public static Random random;
    public static String currentResource;
    public static int resourceEntryCount;
    public static byte[][] chunkData;
    public static byte[][] stringData;
    public static short[][] stringOffsets;
    public static int heldKeys;
    public static int pressedKeys;
    public static int releasedKeys;
    private static int pendingPresses;
    private static int pendingReleases;
    public Image overlayTile;
    public int overlayTileAlpha;
    public int countedLevel;
    public int lastLevelOpen;
    public static int levelListPhase;
    public int countedPercent;
    public static int selectionBlinkCount;
    public static int[] particleData;
    public int scatterCountdown;
    public static boolean endingPending;
    public static int endingScreenReady;
    public int endingScreenTimer;
    public static boolean musicOn;
    public static boolean soundQueued;
    public static int queuedTrack;
    public static int unusedQueueArgument;
    public static int currentVolume;
    public static Player player;
    public static int currentTrack;
    public static ByteArrayInputStream[] streams;
    public static int delayedVolume;
    public static int volumeDelay;

    static {
        int[] layoutData = {0, 0, 0, 32, 120, 164, -1, 22, 187, 35, 106, 28, 190, 132, -1, 0, 181, 8, 0, 0, 0, 70, 120, 169, 51,
                70, 158, 70, 115, 65, 118, 128, 26, 0, 141, 1, 56, 0, 74, 84, 242, 200, 147, 118, 272, 94, 206, 88, 238,
                157, 116, 6, 234, 1};
        softkeyMode = 20;
        menuScreen = 0;
        menuCursor = 0;
        menuDefinitions = new int[][]{{-1, 116, 0, 79, 1, 82, 8, 81, 5, -1, -1, 101, -1, 85, 10, 83, 12, 84, 11, 87, -1},
                {0, 79, 1, 89, -1, 90, -1, 91, -1, 92, -1, 93, -1}, {0, 88, 2}, {-1, 308, 3}, {0, 324, 4}, {0, 326, 5},
                {-1, 321, 6}, {1, 82, 7}, {0, 82, 0, 393, 1, 394, 1, 395, 1},
                {7, 82, 0, 302, -1, 303, -1, 304, -1, 305, -1}, {0, 85, 10}, {0, 84, 11}, {0, 83, 12}, {0, 435, 13},
                {-1, 435, 14}};
        graphics = null;
        careerMode = false;
        loadingStep = 0;
        resourceBlobs = new byte[3][];
        sequences = new SpriteSheet[40];
        frameCounter = 0;
        beatCounter = 0;
        flashTimer = 0;
        // Graphics3D.getInstance() returns the single shared M3G context.
        graphics3D = Graphics3D.getInstance();
        stripIndices = new int[]{0, 1, 2, 3};
        texCoordData = new byte[]{0, 1, 1, 1, 0, 0, 1, 0};
        vibrationEnabled = true;
        titleMusicPending = true;
        dialogState = 0;
        dialogChoice = 0;
        firstLoadDone = false;
        musicResumeDelay = -1;
        blinkPhase = 0;
        dancerLoadPercent = 0;
        dancerSprite = null;
        stageUnlockPending = false;
        keepLevelSelection = false;
        pageStarts = new int[]{240, 247, 251, 256, 260, 263, 268, 271, 274};
        pageTitleKeys = new int[]{275, 276, 277, 278, 279, 280, 281, 282, 283};
        spriteSheets = new Sprite[27];
        introDone = false;
        newAchievement = false;
        keyLayout = 0;
        newBeat = false;
        padRowY = -1;
        consecutiveMisses = 0;
        pauseSubScreen = 0;
        panelPageTime = 0;
        earnedAchievements = 0;
        fullVersion = false;
        completionPercent = 0;
        totalMoney = 0;
        tutorialSeen = 0;
        promotionBadgeOn = true;
        highestVenue = 0;
        // Seeded from the clock, so random sequences differ between runs.
        random = new Random(System.currentTimeMillis());
        stringData = new byte[1][];
        stringOffsets = new short[1][];
        selectionBlinkCount = 0;
        endingPending = false;
        musicOn = true;
        soundQueued = false;
        queuedTrack = -2;
        currentTrack = -1;
        streams = null;
    }

    /**
     * paintedFrameCount goes up on every paint, and case 0 uses it to show one black frame first.
     * Exceptions from the state machine are swallowed so one failing frame does not stop painting.
     */
    public final void paint(Graphics g) {
        paintedFrameCount++;
        updateKeys();
        graphics = g;
        Sprite.setGraphics(graphics);
        try {
            updateStateMachine();
        } catch (Exception e) {
        }

        // justResumed, raised by showNotify after hideNotify, stays true for exactly one painted
        // frame.
        justResumed = false;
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
        // Only dialog state 2 has its choice reset when the canvas is hidden.
        if (dialogState == 2) {
            dialogChoice = 0;
        }
        hidden = true;
        // wasHidden lets the next showNotify raise justResumed for one frame.
        wasHidden = true;
    }

    public final void showNotify() {
        Thread.yield();
        hidden = false;
        if (wasHidden) {
            wasHidden = false;
            justResumed = true;
        }
    }

    /**
     * Main loop: one frame per 76 ms until appState becomes -1, then the MIDlet is destroyed.
     * While hidden, nothing is repainted, but the loop keeps running and still ends on -1 through
     * the while condition.
     */
    public final void run() {
        appState = 0;
        paintedFrameCount = 0;
        startTime = System.currentTimeMillis();
        frameDelta = 0L;

        while(appState != -1) {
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

                    appState = -1;
                }

                if (appState == -1) {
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

        switch (appState) {
            // -----------------------------------------------------------------
            case -1: // quit
                stopPlayer();
                disposeAudio();
                break;

            // -----------------------------------------------------------------
            case 0: // startup: black first frame, then load the first resources
                // The first paint (paintedFrameCount is 1) only clears the 128x160 screen to black.
                // Loading starts on the next frame.
                if (paintedFrameCount <= 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                } else {
                    // The state is set to 11 before loading, so the next frame goes to the intro
                    // even though this one still does the loading work.
                    appState = 11;
                    loadFont();
                    loadResource("/d1");
                    spriteSheets[3] = new Sprite();
                    spriteSheets[3].load(takeChunk(1), 0);
                    screenAfterLoad = -1;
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
                    appState = 2; // language selection
                    // languageIndex must be set before the string table is loaded just below, so the
                    // language screen appears in the device's language. In the full version it
                    // keeps its current value.
                    languageIndex = getLocaleIndex(); // init from system locale
                } else {
                    appState = 12;
                }
                releaseSplash();
                initAudio();
                initTitleScreen();
                // + binds tighter than <<, so each shift is by 2*languageIndex and 2*languageIndex+1.
                // Language 2 selects bits 4 and 5 (mask 0x30), which are then read by takeChunk(4)
                // and takeChunk(5).
                loadResourceChunks("/str", 1L << 0 + 2 * languageIndex | 1L << 1 + 2 * languageIndex);
                storeStringData(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
                unloadResources();
                selectedCharacter = -1;
                break;

            // -----------------------------------------------------------------
            case 2: // language selection
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);

                graphics.setColor(0xFF0000);
                drawTextLine(0, getString(3), 64, (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing),Graphics.TOP | Graphics.HCENTER);

                drawTextLine(0, getString(1), 0, 160, Graphics.BOTTOM | Graphics.LEFT);

                // Seven languages; the cursor moves up/down, and a confirm key
                // loads that language's "/str" string table and goes to state 12.
                // One pixel of extra line spacing while the list is drawn.
                spriteSheets[0].spacing = 1;
                for (int i = 0; i < 7; i++) {
                    drawTextLine(0, getString(9 + i), 64, (53 + i * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing)),Graphics.VCENTER | Graphics.HCENTER);
                    if (i == languageIndex)
                        spriteSheets[3].drawFrame(3 + blinkPhase, ((128 - measureText(getString(9 + i), spriteSheets[0])) >> 1) - ((spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) >> 2), (53 + i * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing)), 0);
                }
                // Restored before the select branch so later drawing uses normal spacing.
                spriteSheets[0].spacing = 0;

                if (isPressed(0x10000) || isReleased(0x4020)) { // select
                    loadResourceChunks("/str", 1L << 0 + 2 * languageIndex | 1L << 1 + 2 * languageIndex);
                    storeStringData(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
                    unloadResources();
                    appState = 12;
                } else if (isPressed(0x900)) { // next language
                    // Wraps from 6 back to 0.
                    languageIndex = (languageIndex + 1) % 7;
                } else if (isPressed(0x404)) { // previous language
                    // Adding 7 keeps the operand non-negative, so 0 wraps to 6 rather than -1.
                    languageIndex = (languageIndex + 7 - 1) % 7;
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
                    // firstLoadDone, so every later load goes to state 6 instead.
                    if (loadingStep >= 35) {
                        if (firstLoadDone) {
                            appState = 6;
                            setSoftkeyMode(-1);
                        } else {
                            appState = 10;
                            firstLoadDone = true;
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

    private static void advanceSequences() {
        for (int i = 0; i < sequenceCount; i++) sequences[i].advance();
    }

    private static void drawSequences() {
        for (int i = 0; i < sequenceCount; i++) sequences[i].draw();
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
            edgeFadeImage = null;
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
        beatPeriod = fromFixedRounded(toFixedPoint(8000) / tempo);
        setupScene();
    }

    private void loadMusic() {
      // The early return for an index already set (>= 0) applies only in play phases 4 and 1 or
      // event type 6. In every other case the current danceMoveIndex is used as it is.
      if (playPhase == 4 || playPhase == 1) {
        if (danceMoveIndex >= 0) {
          return;
        }

        danceMoveIndex = 0;
      } else {
        if (lastEventType == 6) {
          if (danceMoveIndex >= 0) {
            return;
          }

          danceMoveIndex = 0;
        }
      }

      danceMove = danceMoveTimings[danceMoveIndex];
      // Outside mode 0, dance move 2 falls back to index 0. danceMoveTimings[0] is 0, so the recursive call
      // never takes this branch again.
      if (mode != 0 && danceMove == 2) {
        danceMoveIndex = 0;
        loadMusic();
      } else {
        sequenceStepOffset = 0;
        // danceMoveIndex >> 1 picks one of the three blobs. Index 4 reads blob 2.
        loadSequences(resourceBlobs[danceMoveIndex >> 1]);
      }
    }

    private void updateLoop() {
        if (playPhase == 3) {
            return;
        } else if ((!careerMode || levelSettings[levelIndex * 6 + 3] != 0) && (careerMode || freePlayVenue != 0)) {
            // On dance move 2, sequenceStepOffset drops once for each even framePhase value.
            if (danceMove == 2 && (framePhase & 1) == 0) {
                --sequenceStepOffset;
                // At venue 3 the decrement is undone while framePhase is above 1, so the offset
                // only falls at framePhase 0.
                if ((careerMode && levelSettings[levelIndex * 6 + 3] == 3 || !careerMode && freePlayVenue == 3) && framePhase > 1) {
                    ++sequenceStepOffset;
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

        shadowY = spriteSheets[8].getFrameHeight(0);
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

        edgeFadeImage = Image.createRGBImage(gradientRect, 50, 40, true);
    }


    private void updateScrollPosition() {
        if (playPhase == 1) {
            shadowY -= 10;
            // Scrolls up 10 per call; past the limit, it falls through to the clamp at the end.
            if (shadowY > -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0))) {
                return;
            }
        } else if (playPhase == 5 && failTime != -1L) {
            // Scrolls down 8 per call, stopping at one frame height.
            shadowY += 8;
            if (shadowY >= spriteSheets[8].getFrameHeight(0)) {
                shadowY = spriteSheets[8].getFrameHeight(0);
                return;
            }
            return;
        } else if (frameCounter == 0) {
            // Leaves four frame heights of the shadow on screen: with a 128-row shadow and 16-row
            // frames, shadowY becomes -64.
            shadowY = -(shadowImage.getHeight() - (spriteSheets[8].getFrameHeight(0) << 2));
            return;
        }
        shadowY = -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0));
    }


    private void drawShadowStrips() {
        // Four 32-pixel strips tile the 128-pixel width.
        for (int x = 0; x < 128; x += 32) {
            graphics.drawImage(shadowImage, x, shadowY, 0);
        }
    }


    private void updateSlideOffset() {
        if (playPhase == 3) {
            // Stepping by 10 from 0, it stops at 130, and falls back to exactly 0.
            if (slideOffset < 128) {
                slideOffset += 10;
                return;
            }
        } else if (slideOffset > 0) {
            slideOffset -= 10;
        }
    }


    private void drawSlideEdges() {
        if (slideOffset <= 0) {
            return;
        }
        graphics.setColor(0);
        if (slideOffset >= 128) {
            graphics.fillRect(0, 0, 128, 160);
        } else {
            // Four 40-row bands cover the 160 rows. With slideOffset at 80, the left side is black to
            // x=30 with the fade from 30 to 80, and the mirrored fade spans 48 to 98 with black
            // from 98 to 128. Below 50, the black fills get a non-positive width and draw nothing.
            for (int i = 0; i < 160; i += 40) {
                graphics.fillRect(0, 0, slideOffset - 50, 160);
                graphics.drawImage(edgeFadeImage, slideOffset - 50, i, 0);
                graphics.fillRect(128 - slideOffset + 50, 0, 128 - (128 - slideOffset + 50), 160);
                // Transform 2 is Sprite.TRANS_MIRROR, so the opaque side of the fade meets the
                // right-hand black fill.
                graphics.drawRegion(edgeFadeImage, 0, 0, 50, 40, 2, 128 - slideOffset, i, 0);
            }
        }
    }


    private void finishScrollIn() {
        shadowY += 8;
        // 160 is the screen height. playPhase is left at 5 after setSoftkeyMode(20).
        if (shadowY >= 160) {
            setSoftkeyMode(20);
            playPhase = 5;
        }
    }


    private void drawScrollBackdrop() {
        if (mode == 0) {
            drawShadowStrips();
        }
        // Blacks out the rows above the shadow once it has moved below one frame height.
        if (shadowY > spriteSheets[8].getFrameHeight(0)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, shadowY);
        }
    }


    private void renderFrame() {
        if (mode == 0 && newBeat) {
            frameCounter = 0;
        }
        if (playPhase != 3) {
            advanceSequences();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawSequences();
        if (mode == 0) {
            if (endingStep != 6 && playPhase != 4) {
                updateScrollPosition();
                drawShadowStrips();
            }
            if (newBeat) {
                beatCounter++;
                if (beatCounter >= 6) {
                    flashTimer = 2;
                    if (beatCounter >= 7) {
                        beatCounter = 0;
                    }
                }
            }
            // While newBeat, beatCounter values 6 and 7 both reset the timer to 2. The overlay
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
        texCoordBias = new float[3];
        // Four corners of the textured ground quad
        (vertexBytes = new byte[12])[0] = -27; vertexBytes[1] = -20; vertexBytes[2] = 1;
        vertexBytes[3] = 27; vertexBytes[4] = -20; vertexBytes[5] = 1;
        vertexBytes[6] = -27; vertexBytes[7] = 46; vertexBytes[8] = -53;
        vertexBytes[9] = 27; vertexBytes[10] = 46; vertexBytes[11] = -53;

        VertexArray positionArray;
        (positionArray = new VertexArray(vertexBytes.length / 3, 3, 1)).set(0, vertexBytes.length / 3, vertexBytes);
        vertexBuffer.setPositions(positionArray, 1.0f, null);
        triangleStrip = new TriangleStripArray(stripIndices, new int[] {stripIndices.length});
        camera = new Camera();
        cameraTransform = new Transform();
        loadResource("/d2");
        byte[] bytes;
        // The chunk is taken and decoded before unloadResources runs.
        Image textureImage = Image.createImage(bytes = takeChunk(0), 0, bytes.length);
        unloadResources();
        // texCoordData holds two byte components per vertex, so half its length is the vertex count.
        texCoordArray = new VertexArray(texCoordData.length >> 1, 2, 1);
        appearance = new Appearance();
        floorTransform = new Transform();

        // Format 99 is Image2D.RGB, so any alpha in the decoded image is dropped. Texture2D also
        // requires power-of-two dimensions.
        Image2D image2D = new Image2D(99, textureImage);
        texture = new Texture2D(image2D);
        laneLines = new int[20];
    }


    private void setupScene() {
        // An aspect of 128 / 80 = 1.6 matches the viewport over the lower half of the screen.
        camera.setPerspective(90.0f, 128 / 80.0f, 1.0f, 160.0f);
        // postTranslate and postScale compose onto the existing transforms, which only loadModels
        // creates fresh. Running setupScene twice without loadModels would put the camera at z=80
        // and scale the model by 4.
        cameraTransform.postTranslate(0.0f, 0.0f, 40.0f);
        graphics3D.setCamera(camera, cameraTransform);

        // 228 is Texture2D.FUNC_REPLACE, so the texture colour replaces the fragment colour.
        texture.setBlending(228);
        texCoordArray.set(0, texCoordData.length >> 1, texCoordData);

        // texCoordBias is the bias array; updateTexCoords scrolls it through texCoordBias[1].
        vertexBuffer.setTexCoords(0, texCoordArray, 1.0f, texCoordBias);
        floorTransform.postScale(2.0f, 2.0f, 1.0f);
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
        graphics3D.setCamera(camera, cameraTransform);

        // The integer division runs before the multiply and throws if fromFixedRounded returns 0.
        // A result of 3 gives 80 / 3 * 44 = 26 * 44 = 1144.
        floorScrollDivisor = 80 / fromFixedRounded(perspectiveScale) * 44;
        // Twenty slots hold five lines of four values. When i is divisible by 4, the slot gets a
        // start point (second argument 0); otherwise it gets an end point (84). i >> 2 picks the
        // line 0..4. padX and padY are read straight after each setPadPos call.
        for (int i = 0; i < 20; i += 2) {
            if ((i & 3) == 0) {
                setPadPos(i >> 2, 0);
                laneLines[i] = padX;
                laneLines[i + 1] = padY;
            } else {
                setPadPos(i >> 2, 84);
                laneLines[i] = padX;
                laneLines[i + 1] = padY;
            }
        }
    }


    private void releaseModels() {
        vertexBytes = null;
        texCoordBias = null;
        texture = null;
        appearance = null;
        floorTransform = null;
        camera = null;
        cameraTransform = null;
        laneLines = null;
    }


    /**
     * The scroll freezes in state 3, or in state 4 once endingStep reaches 2. Otherwise the v bias
     * moves by 7/8 of frameDelta (40 becomes 35), scaled by floorScrollDivisor / 1000 in whole units; a
     * floorScrollDivisor of 1144 counts as 1.
     */
    private void updateTexCoords() {
        if (playPhase == 4 && endingStep >= 2 || playPhase == 3) {
            return;
        }
        // Scroll the texture along the quad by the elapsed frame time
        texCoordBias[1] = (texCoordBias[1] * 1000.0f - fromFixedRounded(
            toFixedPoint(
                (int)
                (frameDelta - (frameDelta >> 3))
            ) / (floorScrollDivisor / 1000))
        ) / 1000.0f;
        // The bias in texCoordBias reaches the buffer only through setTexCoords, so both calls repeat
        // every frame.
        texCoordArray.set(0, texCoordData.length >> 1, texCoordData);
        vertexBuffer.setTexCoords(0, texCoordArray, 1.0f, texCoordBias);
    }


    private void renderScene() {
        // The clip confines the 3D render and the lines to the lower 128x80 area; it is reset to
        // the full screen at the end.
        graphics.setClip(0, 80, 128, 80);
        graphics3D.bindTarget(graphics);

        // A shakeOffset of -20 means no horizontal viewport offset.
        if (shakeOffset != -20) {
            graphics3D.setViewport(shakeOffset, 80, 128, 80);
        } else {
            graphics3D.setViewport(0, 80, 128, 80);
        }

        // Rendering must happen between bindTarget and releaseTarget; the 2D lines below are drawn
        // only after the target is released.
        graphics3D.render(vertexBuffer, triangleStrip, appearance, floorTransform);
        graphics3D.releaseTarget();

        graphics.setColor(13282944);
        for (int i = 0; i < 20; i += 4) {
            graphics.drawLine(laneLines[i], laneLines[i + 1], laneLines[i + 2], laneLines[i + 3]);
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
        if (vibrationEnabled && vibrationBlockedUntil < System.currentTimeMillis()) {
            try {
                Display.getDisplay(GloftGILG.instance).vibrate(durationMs);
                // Further vibration is blocked for twice the duration, so 100 ms delays the next
                // one by 200 ms. If vibrate throws, the timestamp stays unchanged.
                vibrationBlockedUntil = System.currentTimeMillis() + (durationMs << 1);
            } catch (Exception e) {
                return;
            }
        }
    }


    private void initTitleScreen() {
        loadResourceChunks("/d5", 2L);
        titleSprite = new Sprite();
        titleSprite.load(takeChunk(1), 0);
        unloadResources();
        titleSprite.buildCache(0, 0, -1, -1);
        titleSprite.releaseData();
        OptionsStore.reset();
    }


    private void releaseTitleImage() {
        titleSprite = null;
    }


    private void updateTitleScreen() {
        if (titleMusicPending) {
            queueTrack(0, 2);
            titleMusicPending = false;
        }

        if (justResumed) {
            stopAndReleaseTracks();
            playSelectionTrack();
        }

        titleBlinkTicks++;
        if (isPressed(16416)) {
            resetKeys();
            appState = 6;
            setSoftkeyMode(0);
            releaseTitleImage();
            // Return here, since releaseTitleImage has nulled titleSprite and drawTitleAndHint would
            // dereference it.
            return;
        }
        drawTitleAndHint();
    }


    private void drawTitleAndHint() {
        titleSprite.drawFrame(0, 64, 80, 0);
        // The hint blinks, visible for 4 ticks and hidden for 4.
        if (((titleBlinkTicks >> 2) & 1) == 0) {
            drawTextLine(0, getString(5), 64, 145, Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    private void loadSplash() {
        loadResourceChunks("/d5", 4L);
        byte[] bytes = takeChunk(2);
        splashImage = Image.createImage(bytes, 0, bytes.length);
        unloadResources();
        splashElapsed = 0;
        graphics.setColor(0);
    }


    private void releaseSplash() {
        splashImage = null;
    }


    private void updateSplash() {
        // The compound assignment narrows the long frameDelta into an int. Once the total passes
        // 3500, appState is set to 1 again every frame while the splash is still drawn.
        splashElapsed += frameDelta;
        if (splashElapsed > 3500) {
            appState = 1;
        }
        drawSplash();
    }


    private void drawSplash() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        // Centres the image on the 128x160 screen.
        graphics.drawImage(splashImage, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
    }


    private void setScreen(int screen, int index) {
        setSoftkeyMode(-1);
        clearLabels();
        appState = screen;
        loadingStep = index;
        // The title picks one of ten strings from paintedFrameCount. In career mode, levelIndex 0 uses
        // string 274 and other levels use 275 plus their levelSettings entry.
        if (appState == 7 && loadingStep == 0) {
            loadingTip = getString(424 + paintedFrameCount % 10);
            continuePrompt = getString(434);
            if (careerMode) {
                if (levelIndex == 0) {
                    levelName = getString(274);
                } else {
                    levelName = getString(levelSettings[levelIndex * 6 + 0] + 275);
                }
            } else {
                levelName = getString(275 + freePlaySong);
            }
        }
    }


    private void clearLabels() {
        loadingTip = null;
        continuePrompt = null;
        levelName = null;
        // Drops sheet 4 once gameplay loading starts; System.gc only requests a collection.
        if (appState == 7 && loadingStep >= 0) {
            spriteSheets[4] = null;
        }
        System.gc();
    }


    private void advanceWhenReady() {
        // Loading ends at 52 steps; only a key release then moves on to appState 8.
        if (appState == 7 && loadingStep >= 52 && isReleased(16416)) {
            clearLabels();
            appState = 8;
        }
    }


    private void drawLoading() {
        int total = appState == 5 ? 35 : 52;
        if (firstLoadDone && spriteSheets[4] != null && spriteSheets[4].imageCache != null) {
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
            if (loadingTip != null) {
                if (appState == 7 && loadingStep >= 52) {
                    drawTextLine(0, continuePrompt, 64 + (paintedFrameCount & 3), 140 + (paintedFrameCount & 3), Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawTextLine(0, getString(78), 64, 120, Graphics.VCENTER | Graphics.HCENTER);
                }
                drawTextLine(0, levelName, 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                spriteSheets[0].layoutText(loadingTip, 128, 160);
                spriteSheets[0].drawLayout(loadingTip, null, 64, 80, 0, -1, Graphics.VCENTER | Graphics.HCENTER);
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
        dialogState = newMode;
        dialogChoice = 0;
        initPanel();
        // savedSoftkeyMode is restored by updateMenuInput once dialogState reaches 3, 4 or 5.
        savedSoftkeyMode = softkeyMode;
        setSoftkeyMode(0);
        resetKeys();
        if (appState != 6) {
            paintFrame();
        }
    }


    private void updateMenuInput() {
        if (wasHidden) {
            dialogChoice = 0;
        }
        animatePanel();
        switch (dialogState) {
            case 1:
                if (isReleased(16416) || isPressed(65536)) {
                    dialogState = 5;
                    break;
                }
                return;
            case 2:
                animatePanel();
                if (isPressed(3332)) {
                    // Flips between 0 and 1.
                    dialogChoice = dialogChoice + 1 & 1;
                    return;
                }
                if (isReleased(81952)) {
                    // Choice 1 leads to mode 3 and choice 0 to mode 4. Modes 3, 4 and 5 fall
                    // through to restore savedSoftkeyMode; every other mode returns without restoring.
                    if (dialogChoice != 0) {
                        dialogState = 3;
                        break;
                    } else {
                        dialogState = 4;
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
        setSoftkeyMode(savedSoftkeyMode);
    }


    private void drawButtonPanel(final int labelIndex, boolean hasSubtitle) {
        int top;
        int extraHeight;
        if (hasSubtitle) {
            // One row is getLineHeight() + spacing. With a subtitle, the panel starts one row
            // above the centre line and gains two rows of height.
            top = 80 - (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing);
            extraHeight = spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0
                + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing);
        } else {
            top = 116;
            extraHeight = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(0, top, 128, panelOpenHeight + extraHeight);
        graphics.setColor(16777215);
        graphics.drawRect(0, top, 127, panelOpenHeight + extraHeight);
        // The label is drawn only when panelOpenHeight is exactly 34.
        if (panelOpenHeight != 34 || labelIndex == -1) {
            return;
        }
        if (hasSubtitle && (dialogState == 2 || dialogState == 3 || dialogState == 4)) {
            drawCenteredText(0, expandPlaceholders(labelIndex), 64,
                top + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) + 9, 124, 30, 0);
        } else {
            drawCenteredText(0, expandPlaceholders(labelIndex), 64, top + (panelOpenHeight + extraHeight >> 1) + 1, 124,
                panelOpenHeight + extraHeight, 0);
        }
    }


    private void drawMenuOptions(final int optionIndex) {
        if (dialogState != 3) {
            drawButtonPanel(optionIndex, true);
        }
        if (panelOpenHeight != 34) {
            return;
        }

        final int baseY = 80 + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing + 3);
        if (dialogState == 2) {
            int y;
            int textWidth;
            if (dialogChoice == 0) {
                y = baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing << 1)
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2);
                textWidth = measureText(getString(307), spriteSheets[0]);
            } else {
                y = baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) * 3
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2);
                textWidth = measureText(getString(306), spriteSheets[0]);
            }
            // Shift binds looser than subtraction, so x = (128 - textWidth - arrowWidth) / 2. With
            // text 40 and arrow 8, the arrows land at 40 and 88. Choice 0 sits 2.25 rows below
            // baseY, choice 1 at 3.25 rows.
            spriteSheets[3].drawFrame(3 + blinkPhase, 128 - textWidth - spriteSheets[3].getFrameWidth(3) >> 1, y, 0);
            spriteSheets[3].drawFrame(5 + blinkPhase, 128 + textWidth + spriteSheets[3].getFrameWidth(5) >> 1, y, 0);

            if (appState == 6) {
                drawTextLine(0, getString(307), 64,
                    baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing << 1)
                        + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2), Graphics.VCENTER | Graphics.HCENTER);
                drawTextLine(0, getString(306), 64,
                    baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) * 3
                        + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2), Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            drawTextLine(0, getString(77), 64,
                baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing << 1)
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2), Graphics.VCENTER | Graphics.HCENTER);
            drawTextLine(0, getString(76), 64,
                baseY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) * 3
                    + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2), Graphics.VCENTER | Graphics.HCENTER);
        }
    }


    private void updateSoundPrompt() {
        // Both keys lead to appState 5; the first clears musicOn and the second sets it.
        if (isPressed(32768)) {
            appState = 5;
            musicOn = false;
        } else if (isPressed(81952)) {
            appState = 5;
            musicOn = true;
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
        appState = 7;
        loadingStep = 0;
    }


    private void playSelectionTrack() {
        // menuScreen 7 plays menuCursor's track and 9 plays freePlaySong's. Every other value
        // plays the track stored at levelSettings[levelIndex * 6].
        if (menuScreen != 7 && menuScreen != 9) {
            loadTrack(levelSettings[levelIndex * 6 + 0]);
            queueTrack(0, levelSettings[levelIndex * 6 + 0]);
        } else if (menuScreen != 9) {
            loadTrack(menuCursor);
            queueTrack(0, menuCursor);
        } else {
            loadTrack(freePlaySong);
            queueTrack(0, freePlaySong);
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
            if (levelIndex > stageTable[stageIndex * 3 + 1]) {
                levelIndex = stageTable[stageIndex * 3 + 0];
            }
            playSelectionTrack();
        } else if (isPressed(1028)) {
            stopAndReleaseTracks();
            levelIndex--;
            if (levelIndex < stageTable[stageIndex * 3 + 0]) {
                levelIndex = stageTable[stageIndex * 3 + 1];
            }
            playSelectionTrack();
        } else if (isPressed(8256)) {
            stageIndex++;
            // Stages wrap from 8 back to 0, and the decrement below wraps from 0 to 8.
            if (stageIndex >= stageTable.length / 3) {
                stageIndex = 0;
            }
            stopAndReleaseTracks();
            levelIndex = stageTable[stageIndex * 3 + 0];
            playSelectionTrack();
        } else if (isPressed(4112)) {
            stageIndex--;
            if (stageIndex < 0) {
                stageIndex = stageTable.length / 3 - 1;
            }
            stopAndReleaseTracks();
            levelIndex = stageTable[stageIndex * 3 + 0];
            playSelectionTrack();
        } else if (isReleased(16416) || isPressed(32768)) {
            stopAndReleaseTracks();
            enterGameplay();
        }

        // This is checked even after a branch above ran. In the same frame, a back press overrides
        // enterGameplay's appState 7 with 5.
        if (isPressed(65536)) {
            loadingStep *= -1;
            appState = 5;
            stopAndReleaseTracks();
        } else if (appState == 9) {
            drawSelectList();
        }
    }


    private static void drawSelectList() {
        int height;
        // There is one font row per level in the stage. With a 12-pixel font and stage 0 (levels
        // 0..4), that gives 60 pixels, top at 50, the list box at 38 and a box height of 66.
        int fullHeight = (height = graphics.getFont().getHeight()) * (stageTable[stageIndex * 3 + 1] - stageTable[stageIndex * 3 + 0] + 1);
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
        graphics.drawString(getString(stageTable[stageIndex * 3 + 2]), 64, titleY - height, Graphics.BOTTOM | Graphics.HCENTER);

        for (int stageLevel = stageTable[stageIndex * 3 + 0]; stageLevel <= stageTable[stageIndex * 3 + 1]; stageLevel++) {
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
				charMapData = takeChunk(0);
				spriteSheets[1].load(takeChunk(2), 0);
				Sprite.setCharMap(charMapData);
				Sprite.measuredWidth = 64;
				spriteSheets[2].load(takeChunk(3), 0);
				Sprite.setCharMap(charMapData);
				Sprite.measuredWidth = 64;
				spriteSheets[2].spacing = 1;
				unloadResources();
				break;
			case 6:
				loadResource("/d5");
				// This counts the entry pairs after the three header ints. A row of length 13
				// gives (13 - 3) >> 1 = 5 entries.
				characterSprites = new Sprite[menuDefinitions[1].length - 3 >> 1];
				break;
			case 7:
			case 8:
			case 9:
				// This splits the sprites into thirds using integer bounds so that no index is
				// skipped or repeated. For 10 sprites the ranges are 0..3, 3..6 and 6..10.
				for (int idx = characterSprites.length * (step - 7) / 3; idx < characterSprites.length * (step - 6) / 3; ++idx) {
					characterSprites[idx] = new Sprite();
					characterSprites[idx].load(takeChunk(3 + idx), 0);
					characterSprites[idx].buildCache(0, 0, -1, -1);
					characterSprites[idx].releaseData();
				}
				break;
			case 10:
				menuBarsSprite = new Sprite();
				menuBarsSprite.load(takeChunk(8), 0);
				break;
			case 11:
				menuBarsSprite.buildCache(0, 0, -1, -1);
				menuBarsSprite.releaseData();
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
						// A set earnedAchievements bit at the icon's index selects variant 0.
						if ((earnedAchievements & 1 << levelSettings[idx * 6 + 4]) != 0) {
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
				firstVisibleRow = 0;
				previewTimer = -1;
				musicResumeDelay = -1;
				blinkPhase = 0;
				blinkPhaseTimer = 0;
				dancerLoading = false;
				dancerSprite = null;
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
				menuSpriteX = -menuSprite.getFrameWidth(0);
				unloadResources();
				panelOpenHeight = 2;
				panelTextId = -1;
				break;
			case 28:
				if (!endingPending) {
					// When not all stages are cleared, this jumps from 28 to 32, which skips the
					// language sprite steps 29 to 31. Step 32 has no case and only advances.
					step += 3;
					break;
				}

				// Shift binds looser than plus, so this is 1 << (7 + selectedCharacter). The mask bit
				// matches the chunk taken in step 29. For selectedCharacter 2 the mask is 512 and the
				// chunk is 9, the same pairing as steps 25 and 26.
				loadResourceChunks("/d1", 1 << 7 + selectedCharacter);
				break;
			case 29:
				dancerSprite = new Sprite();
				dancerSprite.load(takeChunk(7 + selectedCharacter), 0);
				unloadResources();
				break;
			case 30:
				dancerSprite.buildCache(0, 0, -1, -1);
				dancerSprite.releaseData();
				endingScreenReady = 0;
				break;
			case 31:
				endingScreenTimer = 0;
				break;
			case 33:
				if (!firstLoadDone) {
					loadTrack(2);
					break;
				}

				loadTrack(levelSettings[levelIndex * 6 + 0]);
				break;
			case 34:
				// A screenAfterLoad of -1 means no saved screen, so the menu opens at screen 0. It is
				// cleared here so that a later load starts fresh.
				if (screenAfterLoad == -1) {
					enterScreen(0);
				} else {
					enterScreen(screenAfterLoad);
				}

				screenAfterLoad = -1;
				if (firstLoadDone) {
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
		switch (menuScreen) {
			case 0:
				if (menuDefinitions[menuScreen][3 + menuCursor * 2 + 0] == 101) {
					promotionBadgeOn = false;
					saveProgress();
					System.gc();
					OptionsStore.reset();
					OptionsStore.open(getString(78), languageIndex);
					setSoftkeyMode(20);
					appState = 13;
				}
				break;
			case 2:
			case 3:
			case 9:
				if (menuScreen == 9) {
					careerMode = false;
				} else if (menuScreen == 2) {
					careerMode = true;
				}

				setScreen(7, 0);
				return;
			default:
				break;
		}
	}


	private void updateMenus() {
		if (appState != 6) {
			return;
		}

		updateMenuScreen();
	}


	private void clearSprites() {
		spriteSheets[1] = null;
		spriteSheets[2] = null;
		charMapData = null;
		characterSprites = null;
		menuBarsSprite = null;
		dancerLoading = false;
		dancerSprite = null;
		releaseIcons();
		resetPanel();
	}


	private void enterScreen(int screenId) {
		menuScreen = screenId;
		menuCursor = 0;
		firstVisibleRow = 0;
		dancerLoadStep = 0;
		resetKeys();
		initPanel();
		if (menuDefinitions[menuScreen][0] != -1) {
			setSoftkeyMode(2);
			// A stage or level index of -1 is normalised to 0 before any table lookup uses it.
			if (stageIndex == -1) {
				stageIndex = 0;
				levelIndex = 0;
			}

			if (menuScreen == 5 || menuScreen == 12 || menuScreen == 11) {
				setSoftkeyMode(3);
			}

			if (menuScreen == 8) {
				careerMode = false;
			}

			if (levelIndex == -1) {
				levelIndex = 0;
			}

			if (menuScreen == 1) {
				menuCursor = 0;
				if (previewTimer == -1) {
					previewTimer = 0;
				}

				dancerLoadPercent = 0;
				dancerSprite = null;
			}

			if (menuScreen == 2 && unlockedStage == 0 && !allStagesOpen) {
				menuCursor = 0;
			}

			if (menuScreen == 2) {
				updateCompleteFlag();
				if (!keepLevelSelection) {
					// This selects the first level in stage unlockedStage with a zero score. If there
					// is none, levelIndex keeps its value.
					for (int idx = stageTable[unlockedStage * 3 + 0]; idx <= stageTable[unlockedStage * 3 + 1]; ++idx) {
						if (scoreTable[idx] == 0) {
							levelIndex = idx;
							break;
						}
					}
				}

				keepLevelSelection = false;
				// The cursor is relative to the current stage's first level. Scrolling keeps it
				// within three visible rows: a cursor of 4 gives firstVisibleRow 2.
				menuCursor = levelIndex - stageTable[stageIndex * 3 + 0];
				if (menuCursor - firstVisibleRow >= 3) {
					firstVisibleRow = menuCursor - 3 + 1;
				}

				previewTimer = 1000;
				setSoftkeyMode(2);
			}
		} else if (appState == 6) {
			setSoftkeyMode(0);
		}

		if (menuScreen == 4) {
			if (!fullVersion || completionPercent == 0) {
				showPanel(400);
			}

			if (panelTextId < 400 || panelTextId > 408) {
				showPanel(409 + paintedFrameCount % 4);
			}
		} else if (menuScreen == 11) {
			resetAboutPages();
			setSoftkeyMode(3);
		} else if (menuScreen == 12) {
			resetHelpPage();
			setSoftkeyMode(3);
		} else if (menuScreen == 10) {
			showPanel(-1);
		} else if (menuScreen != 1 && menuScreen != 3 && menuScreen != 5 && menuScreen != 0 && menuScreen != 2 && menuScreen != 8) {
			showPanel(menuDefinitions[menuScreen][1]);
		} else if (menuScreen == 2) {
			showPanel(0);
		} else {
			countUpDelay = 0;
			showPanel(-1);
			if (menuScreen == 3) {
				if (failTime != -1L) {
					levelScore = 0;
					resultsPhase = 2;
				} else {
					// playableNoteCount must be nonzero here. Score bands: 90% or more gives 4, 80%
					// gives 3, 50% gives 2, 30% gives 1, and anything lower gives 0.
					int percent = totalHits * 100 / playableNoteCount;
					scoreLeftToCount = levelScore;
					resultsPhase = 0;
					if (percent >= 90) {
						resultGrade = 4;
					} else if (percent >= 80) {
						resultGrade = 3;
					} else if (percent >= 50) {
						resultGrade = 2;
					} else if (percent >= 30) {
						resultGrade = 1;
					} else {
						resultGrade = 0;
					}
				}
			}
		}

		// The entry at index 11 of screen 0 gets label id 101 only while OptionsStore is enabled.
		// Otherwise -1 hides it.
		if (menuScreen == 0) {
			if (OptionsStore.enabled) {
				menuDefinitions[menuScreen][11] = 101;
			} else {
				menuDefinitions[menuScreen][11] = -1;
			}

			selectedCharacter = -1;
		}
	}


	private void tickTimer() {
		// A previewTimer of -1 means the timer is stopped. The timer adds frameDelta on each call and
		// fires once at 1000, then stops again.
		if ((menuScreen == 2 || menuScreen == 7 || menuScreen == 9) && previewTimer > -1) {
			previewTimer += (int)frameDelta;
			if (previewTimer >= 1000) {
				previewTimer = -1;
				releaseAllTracks();
				playSelectionTrack();
			}
		}
	}


	private void navigateFromCursor() {
		if (menuScreen == 8) {
			freePlayDifficulty = menuCursor;
		}

		if (selectedCharacter != -1 && menuDefinitions[menuScreen][3 + menuCursor * 2 + 1] == 1 && careerMode) {
			for (int idx = stageTable[unlockedStage * 3 + 0]; idx <= stageTable[unlockedStage * 3 + 1]; ++idx) {
				if (scoreTable[idx] == 0) {
					levelIndex = idx;
					break;
				}
			}

			// If the last stage has no unscored level, levelIndex is clamped to that stage's last
			// level.
			if (levelIndex < stageTable[unlockedStage * 3 + 0] && unlockedStage == stageTable.length / 3 - 1) {
				levelIndex = stageTable[unlockedStage * 3 + 1];
			}

			if (unlockedStage > stageIndex) {
				stageIndex = unlockedStage;
			}

			enterScreen(4);
			return;
		}

		enterScreen(menuDefinitions[menuScreen][3 + menuCursor * 2 + 1]);
	}


	private void saveAndQuit() {
		saveProgress();
		stopPlayer();
		releaseTrackSlots();
		appState = -1;
	}


	private void openPromotionScreen() {
		setSoftkeyMode(20);
		stopPlayer();
		releaseAllTracks();
		clearSprites();
		promotionBadgeOn = false;
		saveProgress();
		System.gc();
		OptionsStore.reset();
		OptionsStore.open(getString(78), languageIndex);
		appState = 13;
	}


	private void handleSelect() {
		switch (menuScreen) {
			case 0:
				if (menuDefinitions[menuScreen][3 + menuCursor * 2 + 0] == 87) {
					if (dialogState != 2 && dialogState != 1) {
						enterMode(2);
						return;
					}
					break;
				}

				if (menuDefinitions[menuScreen][3 + menuCursor * 2 + 0] == 101) {
					openPromotionScreen();
					return;
				}
				break;
			case 1:
				resetOverlay();
				if (careerMode) {
					for (int idx = stageTable[unlockedStage * 3 + 0]; idx <= stageTable[unlockedStage * 3 + 1]; ++idx) {
						if (scoreTable[idx] == 0) {
							levelIndex = idx;
							break;
						}
					}

					if (levelIndex < stageTable[unlockedStage * 3 + 0] && unlockedStage == stageTable.length / 3 - 1) {
						levelIndex = stageTable[unlockedStage * 3 + 1];
					}

					if (unlockedStage > stageIndex) {
						stageIndex = unlockedStage;
					}

					enterScreen(4);
					return;
				}

				freePlayCharacter = menuCursor;
				previewTimer = 0;
				enterScreen(7);
				return;
			case 2:
				if (levelListPhase == 5) {
					return;
				}

				selectionBlinkCount = 0;
				setSoftkeyMode(-2);
				levelListPhase = 5;
				return;
			case 3:
			case 6:
				if (failTime != -1L) {
					if (menuCursor == 0) {
						loadingStep *= -1;
						appState = 5;
						return;
					}

					enterScreen(0);
					return;
				}

				if (careerMode) {
					if (newAchievement) {
						enterScreen(6);
						showPanel(350 + levelSettings[levelIndex * 6 + 4]);
						newAchievement = false;
						return;
					}

					if (endingPending) {
						enterScreen(13);
						panelOpenHeight = 34;
						menuSpriteX = 0;
						setupPanel(99, true);
						setSoftkeyMode(20);
						return;
					}

					if (failTime == -1L) {
						countedLevel = levelIndex;
						countedPercent = 0;
						levelListPhase = 2;
						if (isGroupComplete()) {
							stageUnlockPending = true;
						}
					} else {
						levelListPhase = 1;
					}

					enterScreen(2);
				} else {
					enterScreen(0);
				}

				saveProgress();
				return;
			case 4:
				levelListPhase = 1;
				enterScreen(2);
				return;
			case 7:
				freePlaySong = menuCursor;
				enterScreen(9);
				return;
			case 9:
				freePlayVenue = menuCursor;
				loadingStep *= -1;
				appState = 5;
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
			++menuCursor;
			// The cursor wraps at both ends. firstVisibleRow only grows here, which keeps the cursor
			// at most 9 rows past it.
			if (menuCursor >= menuDefinitions[menuScreen].length - 3 >> 1) {
				menuCursor = 0;
			}

			while (menuCursor - firstVisibleRow > 9) {
				++firstVisibleRow;
			}
		}

		if (isPressed(1028)) {
			--menuCursor;
			if (menuCursor < 0) {
				menuCursor = (menuDefinitions[menuScreen].length - 3 >> 1) - 1;
			}

			while (menuCursor - firstVisibleRow > 9) {
				++firstVisibleRow;
			}
		}
	}


	private static void moveCursorVertical() {
		// Moving vertically restarts previewTimer at 0.
		if (isPressed(8256)) {
			++menuCursor;
			if (menuCursor >= menuDefinitions[menuScreen].length - 3 >> 1) {
				menuCursor = 0;
			}

			previewTimer = 0;
		}

		if (isPressed(4112)) {
			--menuCursor;
			if (menuCursor < 0) {
				menuCursor = (menuDefinitions[menuScreen].length - 3 >> 1) - 1;
			}

			previewTimer = 0;
		}
	}


	private void handleInput() {
		switch (menuDefinitions[menuScreen][2]) {
			case 0:
				moveCursorHorizontal();
				// Skip over empty entries
				if (menuDefinitions[menuScreen][3 + menuCursor * 2 + 0] == -1) {
					handleInput();
				}
				break;
			case 1:
				moveCursorVertical();
				break;
			case 2:
				update();
				// A levelListPhase of 5 means select was already handled in mode 2, so input is
				// ignored until it changes.
				if (levelListPhase == 5) {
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
				if (endingScreenReady == 0) {
					return;
				}
				break;
			default:
				break;
		}

		// Without a select press, or while a panel is shown (panelTextId != -1), or in mode 5, only
		// back and scrolling are handled.
		if (!isPressed(65536) && !isReleased(16416) || panelTextId != -1 || menuDefinitions[menuScreen][2] == 5) {
			if (isPressed(32768) && (softkeyMode == 2 || softkeyMode == 3)) {
				if (menuDefinitions[menuScreen][0] != -1) {
					// In mode 1 outside career mode, back goes to screen 8 instead of the row's back
					// target.
					if (menuDefinitions[menuScreen][2] == 1 && !careerMode) {
						enterScreen(8);
						return;
					}

					enterScreen(menuDefinitions[menuScreen][0]);
					return;
				}
			} else {
				updateScroll();
			}
			return;
		}

		// In mode 3, the first select adds the pending bonus to the total instead of navigating.
		// resultsPhase 2 stops it from being added twice.
		if (menuDefinitions[menuScreen][2] == 3 && scoreLeftToCount != 0 && failTime == -1L && resultsPhase <= 1) {
			totalMoney += scoreLeftToCount;
			scoreLeftToCount = 0;
			resultsPhase = 2;
			return;
		}

		dispatchNavigation();
	}


	private void dispatchNavigation() {
		// A length above 4 means the row has at least one entry pair. Entries whose target is -1
		// fall through to handleSelect.
		if (menuDefinitions[menuScreen].length > 4) {
			if (menuDefinitions[menuScreen][3 + menuCursor * 2 + 0] == 79) {
				careerMode = true;
			}

			if (menuDefinitions[menuScreen][2] == 1 && careerMode) {
				selectedCharacter = menuCursor;
			}

			if (menuDefinitions[menuScreen][3 + menuCursor * 2 + 1] != -1) {
				navigateFromCursor();
				return;
			}
		}

		handleSelect();
	}


	private void paintMenuBackground() {
		spriteSheets[4].drawFrame(0, 64, 80, 0);
		menuBarsSprite.drawFrame(0, 64, 0, 0);
		menuBarsSprite.drawFrame(1, 0, 160, 0);
		if (menuDefinitions[menuScreen][2] == 2 || menuDefinitions[menuScreen][2] == 5) {
			drawString(1, spriteSheets[1], formatNumber(totalMoney), 108, 158, Graphics.BOTTOM | Graphics.RIGHT);
		}

		graphics.setColor(0);
		graphics.drawLine(0, 160 - menuBarsSprite.getFrameHeight(1), 128, 160 - menuBarsSprite.getFrameHeight(1));
	}


	private void paintHeaderText() {
		String title;
		if (menuDefinitions[menuScreen][2] == 4) {
			title = new StringBuffer().append(getString(397)).append(" ").append(stageIndex + 1).toString();
		} else if (menuDefinitions[menuScreen][2] != 2 && menuDefinitions[menuScreen][2] != 7) {
			if (menuDefinitions[menuScreen][2] == 1 && !careerMode) {
				title = getString(82);
			} else {
				title = getString(menuDefinitions[menuScreen][1]);
			}
		} else if (menuDefinitions[menuScreen][2] == 7) {
			title = getString(393 + freePlayDifficulty);
		} else {
			title = getString(stageTable[stageIndex * 3 + 2]);
		}

		drawBoldText(0, title, 64, 2, 126, 10, 0, Graphics.TOP | Graphics.HCENTER);
	}


	private void paintMenuItems() {
		int item = firstVisibleRow;

		// At most 9 rows are drawn from firstVisibleRow onward. Row y is row × (line height +
		// spacing) plus the top bar height on a 128 × 160 screen.
		for (int row = 0; item < menuDefinitions[menuScreen].length - 3 >> 1 && row < 9; row++, item++) {
			if (menuDefinitions[menuScreen][3 + item * 2 + 0] != -1) {
				String label;
				if (menuDefinitions[menuScreen][3 + item * 2 + 0] == 79) {
					if (fullVersion && completionPercent != 0) {
						label = new StringBuffer().append(getString(menuDefinitions[menuScreen][3 + item * 2 + 0])).append(" ").append(completionPercent).append("%").toString();
					} else {
						label = getString(80);
					}

					int width = measureText(label, spriteSheets[1]) + spriteSheets[3].getFrameWidth(11);
					// The two markers sit symmetrically around the label. For a width of 100 they
					// are at 14 and 114.
					spriteSheets[3].drawFrame(11, 128 - width >> 1, row * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + (spriteSheets[3].getFrameHeight(11) >> 1), 0);
					spriteSheets[3].drawFrame(11, 128 - (128 - width >> 1), row * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + (spriteSheets[3].getFrameHeight(11) >> 1), 0);
				} else {
					label = getString(menuDefinitions[menuScreen][3 + item * 2 + 0]);
				}

				if (menuDefinitions[menuScreen][3 + item * 2 + 0] == 101) {
					drawString(item == menuCursor ? 1 : 2, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
					// The badge blinks with blinkPhase and is hidden on the selected row. Languages 3
					// and 4 (languageIndex) move it up one line and 9 pixels left.
					if (promotionBadgeOn && blinkPhase != 0 && item != menuCursor) {
						String badge = "New!";
						int badgeX = (128 + measureText(label, spriteSheets[1]) >> 1);
						int badgeWidth = measureText(badge, spriteSheets[0]) + spriteSheets[0].spacing;
						int badgeY = row * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0);
						graphics.setColor(16711680);
						if (languageIndex == 3 || languageIndex == 4) {
							badgeX -= 9;
							badgeY -= spriteSheets[1].getLineHeight() + spriteSheets[1].spacing - 1;
						}

						graphics.fillRect(badgeX + 1, badgeY - 2, badgeWidth + 2, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing + spriteSheets[0].spacing + 2);
						drawTextLine(0, badge, badgeX + 2, badgeY + spriteSheets[0].spacing - 1, Graphics.TOP | Graphics.LEFT);
					}
				} else if (item == menuCursor) {
					drawString(1, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
				} else {
					drawString(0, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
				}

				// Scroll arrows when the list is longer than the visible rows
				if (menuDefinitions[menuScreen].length - 3 >> 1 > 9) {
					spriteSheets[3].drawFrame(13 + blinkPhase, 64, menuBarsSprite.getFrameHeight(0) - spriteSheets[3].getFrameHeight(13), 0);
					spriteSheets[3].drawFrame(15 + blinkPhase, 64, 160 - menuBarsSprite.getFrameHeight(1), 0);
				}
			}
		}
	}


	private void tickOverlay() {
		// This counts like tickTimer. Reaching 1000 restarts the overlay load at step 0 through
		// stepOverlay.
		if (previewTimer != -1) {
			previewTimer += (int)frameDelta;
			if (previewTimer >= 1000) {
				previewTimer = -1;
				dancerLoadStep = 0;
				dancerLoadPercent = 0;
				dancerLoading = true;
			}
		}
	}


	private void stepOverlay() {
		// This runs one load step per call, and dancerLoadPercent holds the progress percentage: 20, 35,
		// 60, 90, then 100. Any step past 4 ends loading.
		switch (dancerLoadStep) {
			case 0:
				resetOverlay();
				break;
			case 1:
				dancerSprite = new Sprite();
				dancerLoadPercent = 35;
				break;
			case 2:
				// The mask bit and chunk index both use 7 + menuCursor, so the chunk requested
				// is the one taken on the next line.
				loadResourceChunks("/d1", 1 << 7 + menuCursor);
				dancerSprite.load(takeChunk(7 + menuCursor), 0);
				unloadResources();
				dancerLoadPercent = 60;
				break;
			case 3:
				dancerSprite.buildCache(0, 0, -1, -1);
				dancerLoadPercent = 90;
				break;
			case 4:
				dancerSprite.releaseData();
				dancerLoadPercent = 100;
				break;
			default:
				dancerLoading = false;
				animIndex = 0;
				break;
		}

		++dancerLoadStep;
	}


	private static void resetOverlay() {
		// dancerSprite is dropped before System.gc so that the previous dancer can be
		// reclaimed before the next one loads.
		dancerLoadPercent = 20;
		dancerSprite = null;
		System.gc();
	}

  
  private void drawListSelectionMarkers()
  {
    if (menuDefinitions[menuScreen].length != 4)
    {
      if ((dialogState != 2) && (dialogState != 1))
      {
        String itemLabel = null;
        if (menuDefinitions[menuScreen][(3 + menuCursor * 2 + 0)] == 79)
        {
          // The percentage appears only in the full version once completionPercent is nonzero.
          // Otherwise string 80 is shown.
          if ((fullVersion) && (completionPercent != 0)) {
            itemLabel = new StringBuffer().append(getString(menuDefinitions[menuScreen][(3 + menuCursor * 2 + 0)])).append(" ").append(completionPercent).append("%").toString();
          } else {
            itemLabel = getString(80);
          }
        }
        else
        {
          itemLabel = getString(menuDefinitions[menuScreen][(3 + menuCursor * 2 + 0)]);
        }
        // Row offset from the scrolled top, plus half a row height, plus the header height.
        int markerY = (menuCursor - firstVisibleRow) * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing >> 1) + menuBarsSprite.getFrameHeight(0);
        int w = measureText(itemLabel, spriteSheets[1]) + spriteSheets[3].getFrameWidth(3);
        if (menuDefinitions[menuScreen][(3 + menuCursor * 2 + 0)] == 79) {
          // Entry 79 adds 1.5 times the width of frame 11. For a width of 8 this adds 12.
          w += spriteSheets[3].getFrameWidth(11) + (spriteSheets[3].getFrameWidth(11) >> 1);
        }
        // selection markers on both sides of the item text
        spriteSheets[3].drawFrame(3 + blinkPhase, 128 - w >> 1, markerY, 0);
        spriteSheets[3].drawFrame(5 + blinkPhase, 128 - (128 - w >> 1), markerY, 0);
      }
    }
  }

  
  private void drawScreenContent()
  {
    switch (menuDefinitions[menuScreen][2])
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
    firstVisibleRow -= 6;
    if (firstVisibleRow < 0) {
      firstVisibleRow = 0;
    }
    if (menuCursor < characterSprites.length)
    {
      characterSprites[menuCursor].drawFrame(0, 42, menuBarsSprite.getFrameHeight(0), 0);
      int itemBottom = menuBarsSprite.getFrameHeight(0) + characterSprites[menuCursor].getFrameHeight(0);
      // Centres the label between the bottom of the item sprite and 116.
      drawString(1, spriteSheets[1], getString(menuDefinitions[menuScreen][(3 + menuCursor * 2 + 0)]), 42, itemBottom + (116 - itemBottom >> 1), Graphics.VCENTER | Graphics.HCENTER);
      if (previewTimer == -1)
      {
        // With no pending action the item's own button (94 + item) is shown. Otherwise no button
        // is shown.
        panelOpenHeight = 34;
        drawButtonPanel(94 + menuCursor, false);
      }
      else
      {
        panelOpenHeight = 34;
        drawButtonPanel(-1, false);
      }
      if (mode == 0)
      {
        int itemCenterX = 42 + (characterSprites[menuCursor].getFrameWidth(0) >> 1);
        int previewX = itemCenterX + (128 - itemCenterX >> 1);
        if (dancerLoading)
        {
          // progress bar
          graphics.setColor(16036608);
          // dancerLoadPercent is read as a percentage of the 32-pixel outline, so 50 fills 16 pixels.
          graphics.fillRect(previewX - 8, menuBarsSprite.getFrameHeight(0) - 10 + (116 - (menuBarsSprite.getFrameHeight(0) - 10) >> 1), dancerLoadPercent * 32 / 100, 3);
          graphics.setColor(0);
          graphics.drawRect(previewX - 8, menuBarsSprite.getFrameHeight(0) - 10 + (116 - (menuBarsSprite.getFrameHeight(0) - 10) >> 1), 32, 3);
          stepOverlay();
        }
        else if ((dancerSprite != null) && (previewTimer == -1))
        {
          int frame = dancerSprite.getAnimFrame(0, 0);
          int y = dancerSprite.getFrameHeight(frame) + dancerSprite.getOffset(frame);
          dancerSprite.drawAnimFrame(0, animIndex, previewX, menuBarsSprite.getFrameHeight(0) - 10 + (116 - (menuBarsSprite.getFrameHeight(0) - 10) >> 1) + (dancerSprite.getFrameHeight(frame) >> 1) - y, 0);
          // Advances only when paintedFrameCount is odd, which halves the animation rate.
          animIndex += paintedFrameCount & 0x1;
          if (dancerSprite.getAnimLength(0) <= animIndex) {
            animIndex = 0;
          }
        }
      }
    }
  }

  
  private void drawItemSelectionMarkers()
  {
    if (menuDefinitions[menuScreen].length != 4)
    {
      String label = getString(menuDefinitions[menuScreen][(3 + menuCursor * 2 + 0)]);
      int top = menuBarsSprite.getFrameHeight(0) + characterSprites[menuCursor].getFrameHeight(0);
      int y = top + (116 - top >> 1);
      int w = measureText(label, spriteSheets[1]) + spriteSheets[3].getFrameWidth(3);
      spriteSheets[3].drawFrame(5 + blinkPhase, 42 - (w >> 1) - spriteSheets[3].getFrameWidth(5), y, 0);
      spriteSheets[3].drawFrame(3 + blinkPhase, 42 + (w >> 1) + spriteSheets[3].getFrameWidth(5), y, 0);
    }
  }

  
  private void drawStateOverlay()
  {
    switch (menuDefinitions[menuScreen][2])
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
    if (softkeyMode == -1) {
      setSoftkeyMode(0);
      // Screen types 2 and 7 override the state just set.
      if ((menuScreen == 2) || (menuScreen == 7)) {
        setSoftkeyMode(2);
      }
    }
    if (justResumed)
    {
      stopAndReleaseTracks();
      playSelectionTrack();
    }
    blinkPhaseTimer += (int)frameDelta;
    if ((menuDefinitions[menuScreen][2] == 2) && (levelListPhase == 2))
    {
      // On screen type 2 with levelListPhase 2 the marker blinks twice as fast. Resetting to 0 drops
      // any overshoot past the threshold.
      if (blinkPhaseTimer >= 250)
      {
        blinkPhase = (blinkPhase + 1 & 0x1);
        blinkPhaseTimer = 0;
      }
    }
    else if (blinkPhaseTimer >= 500)
    {
      blinkPhase = (blinkPhase + 1 & 0x1);
      blinkPhaseTimer = 0;
      if ((menuDefinitions[menuScreen][2] == 2) && (levelListPhase == 5)) {
        // On screen type 2 with levelListPhase 5, selectionBlinkCount counts blinks.
        selectionBlinkCount += 1;
      }
    }
    tickTimer();
    drawMenuScreen();
    if (musicResumeDelay > 0)
    {
      musicResumeDelay -= (int)frameDelta;
      if (musicResumeDelay <= 0)
      {
        if ((menuDefinitions[menuScreen][2] != 2) && (menuDefinitions[menuScreen][2] != 7)) {
          queueTrack(0, levelSettings[(levelIndex * 6 + 0)]);
        } else {
          playSelectionTrack();
        }
        // -1 marks the countdown as done, so the block above runs only once.
        musicResumeDelay = -1;
      }
    }
    // While dialogState is 1 or 2, only updateMenuInput runs. dialogState becoming 3 ends the screen and
    // returns early.
    if ((dialogState == 2) || (dialogState == 1))
    {
      updateMenuInput();
      if (menuDefinitions[menuScreen][2] == 0)
      {
        drawMenuOptions(422);
        if (dialogState == 3)
        {
          saveAndQuit();
          return;
        }
      }
      else if (menuDefinitions[menuScreen][2] == 10)
      {
        if (dialogState == 2)
        {
          drawMenuOptions(421);
        }
        else if (dialogState == 1)
        {
          drawMenuOptions(423);
          // Returns the selection to the first entry for this dialog.
          menuCursor = 0;
        }
        if (dialogState == 3)
        {
          resetProgress();
          enterMode(1);
          return;
        }
      }
      else if (menuDefinitions[menuScreen][2] == 2)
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
    aboutPage = 0;
    if (aboutPageStarts == null)
    {
      // Created once with 30 entries. Entry 0 is 0 and -1 marks a page start not yet measured.
      // drawAboutPage fills entry aboutPage+1 the first time page aboutPage is laid out.
      aboutPageStarts = new int[30];
      aboutPageStarts[0] = 0;
      for (int pageSlot = 1; pageSlot < 30; pageSlot++) {
        aboutPageStarts[pageSlot] = -1;
      }
    }
  }

  
  private void turnAboutPage()
  {
    if (isPressed(2304))
    {
      aboutPage += 1;
      // Reads the start that drawAboutPage recorded for this page. The call below with false lays
      // the page out without drawing, to record the following page's start.
      menuCursor = aboutPageStarts[aboutPage];
      drawAboutPage(false);
      // Values from 120 up select help pages, one per page-height worth of lines. With 10 lines
      // per page and 5 pageStarts, the cap is 160, so the highest value is 159.
      if (menuCursor >= 120 + (pageStarts.length - 1) * ((160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing)))
      {
        menuCursor = (120 + (pageStarts.length - 1) * ((160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing)) - 1);
        aboutPage -= 1;
      }
      return;
    }
    if (isPressed(1028))
    {
      aboutPage -= 1;
      if (aboutPage < 0) {
        aboutPage = 0;
      }
      menuCursor = aboutPageStarts[aboutPage];
    }
  }

  
  private void drawHelpText(int pageNumber)
  {
    short pageTitleY = menuBarsSprite.getFrameHeight(0);
    drawTextLine(1, getString(pageTitleKeys[pageNumber]), 64, pageTitleY, Graphics.TOP | Graphics.HCENTER);
    int y = pageTitleY + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing);
    String info = "";
    // Joins strings pageStarts[pageNumber] up to pageStarts[pageNumber + 1] - 1, each followed by
    // a space, so pageNumber must be below pageStarts.length - 1.
    for (int i = pageStarts[pageNumber]; i < pageStarts[(pageNumber + 1)]; i++) {
      info = new StringBuffer().append(info).append(getString(i)).append(" ").toString();
    }
    spriteSheets[0].layoutText(info, 126, 160);
    drawStyledText(0, info, 64, y, 128, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing << 1, 0, Graphics.TOP | Graphics.HCENTER);
  }

  
  private void drawAboutPage(boolean shouldDraw)
  {
    // Indices 117 to 236 are text strings, so values below 120 walk text lines and higher values
    // select help pages.
    if (menuCursor + 117 < 237)
    {
      int y = menuBarsSprite.getFrameHeight(0);
      spriteSheets[0].spacing = 1;
      int last = 0;
      String info = null;
      int i = menuCursor;
      for (; (y < menuBarsSprite.getFrameHeight(0) + (160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0))) && (i + 117 < 237); i++)
      {
        info = expandPlaceholders(i + 117);
        short[] lineLayout = spriteSheets[0].layoutText(info, 118, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing << 1);
        // An entry that would cross the page bottom is remembered in last and starts the next
        // page.
        if (y + lineLayout[0] * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) >= menuBarsSprite.getFrameHeight(0) + (160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)))
        {
          last = i;
          break;
        }
        // With shouldDraw false this only measures. Drawing stops at the recorded start of the next
        // page.
        if ((shouldDraw) && (i < aboutPageStarts[(aboutPage + 1)])) {
          spriteSheets[0].drawLayout(info, lineLayout, 64, y, 0, 4, Graphics.TOP | Graphics.HCENTER);
        }
        y += lineLayout[0] * (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing);
      }
      spriteSheets[0].spacing = 0;
      if (aboutPageStarts[(aboutPage + 1)] == -1)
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
        aboutPageStarts[(aboutPage + 1)] = i;
        // Falls back to cutting at the overflowing entry when stepping back reached the current
        // page's own start or went more than 2 entries back.
        if ((aboutPageStarts[aboutPage] == aboutPageStarts[(aboutPage + 1)]) || (last - i > 2)) {
          aboutPageStarts[(aboutPage + 1)] = last;
        }
      }
    }
    else
    {
      if (shouldDraw) {
        // Help page number = (menuCursor - 120) / lines per page. With 10 lines per page, 130
        // gives page 1.
        drawHelpText((menuCursor + 117 - 237) / ((160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing)));
      }
      if (aboutPageStarts[(aboutPage + 1)] == -1) {
        aboutPageStarts[(aboutPage + 1)] = (aboutPageStarts[aboutPage] + (160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing));
      }
    }
    drawScrollArrows();
  }

  
  private void drawScrollArrows()
  {
    if (menuCursor != 0) {
      spriteSheets[3].drawFrame(13 + blinkPhase, 64, menuBarsSprite.getFrameHeight(0) - spriteSheets[3].getFrameHeight(13), 0);
    }
    if (menuCursor < 120 + (pageStarts.length - 2) * ((160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing))) {
      spriteSheets[3].drawFrame(15 + blinkPhase, 64, 160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15), 0);
    }
  }

  
  private void resetHelpPage()
  {
    helpPage = 0;
    showPanel(-1);
  }

  
  private static void turnHelpPage()
  {
    if ((isPressed(8256)) || (isPressed(64)))
    {
      helpPage += 1;
      // Pages map to strings 103 to 115, and page 6 (string 109) is skipped both ways. Turning on
      // past page 12 wraps to 0, and turning back from 0 wraps to 12.
      if (helpPage + 103 == 109) {
        helpPage += 1;
      }
      if (helpPage + 103 > 115)
      {
        helpPage = 0;
        return;
      }
    }
    else if ((isPressed(4112)) || (isPressed(16)))
    {
      helpPage -= 1;
      if (helpPage + 103 == 109) {
        helpPage -= 1;
      }
      if (helpPage < 0) {
        helpPage = 12;
      }
    }
  }

  
  private void drawHelpScreen()
  {
    drawHelpPage();
  }

  
  private void selectMenuItem()
  {
    if (menuCursor == 4)
    {
      if ((fullVersion) && (dialogState != 2) && (dialogState != 1)) {
        enterMode(2);
      }
    }
    else if (menuCursor == 2)
    {
      keyLayout = (keyLayout + 1 & 0x1);
    }
    else if (menuCursor == 3)
    {
      languageIndex += 1;
      if (languageIndex >= 7) {
        languageIndex = 0;
      }
      // Each language owns chunks 2*i and 2*i+1. For languageIndex 2 the mask is bits 4 and 5
      // (0x30). The chunks are taken before unloadResources is called.
      loadResourceChunks("/str", 1 << 0 + 2 * languageIndex | 1 << 1 + 2 * languageIndex);
      storeStringData(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
      unloadResources();
    }
    else if (menuCursor == 0)
    {
      musicOn = !musicOn;
      if (musicOn) {
        // updateMenuScreen counts this down by frameDelta and then queues the track. On screen types 2 and 7
        // it refreshes the selection instead.
        musicResumeDelay = 1500;
      } else {
        stopPlayer();
      }
    }
    else if (menuCursor == 1)
    {
      vibrationEnabled = !vibrationEnabled;
      if (vibrationEnabled) {
        vibrateIfAllowed(100);
      }
    }
  }

  
  private static void moveMenuSelection()
  {
    if (isPressed(2304))
    {
      menuCursor += 1;
      // Entry 4 is reachable only when fullVersion is set. Down wraps to 0 and up wraps to the
      // last reachable entry.
      if ((!fullVersion) && (menuCursor == 4)) {
        menuCursor += 1;
      }
      if (menuCursor >= 5) {
        menuCursor = 0;
      }
    }
    else if (isPressed(1028))
    {
      menuCursor -= 1;
      if ((!fullVersion) && (menuCursor == 4)) {
        menuCursor -= 1;
      }
      if (menuCursor < 0) {
        if (fullVersion) {
          menuCursor = 4;
        } else {
          menuCursor = 3;
        }
      }
    }
  }

  
  private void drawOptionsScreen()
  {
    // Centres four row heights in 80 pixels. A 14-pixel row gives (80 - 56) / 2 = 12.
    int margin = 80 - 4 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) >> 1;
    String soundOnOff = null;
    if (musicOn) {
      soundOnOff = new StringBuffer().append(getString(416)).append(" ").append(getString(419)).toString();
    } else {
      soundOnOff = new StringBuffer().append(getString(416)).append(" ").append(getString(420)).toString();
    }
    if (menuCursor == 0)
    {
      drawString(1, spriteSheets[1], soundOnOff, 64, 0 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(soundOnOff, 0 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], soundOnOff, 64, 0 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    String vibrationOnOff;
    if (vibrationEnabled) {
      vibrationOnOff = new StringBuffer().append(getString(417)).append(" ").append(getString(419)).toString();
    } else {
      vibrationOnOff = new StringBuffer().append(getString(417)).append(" ").append(getString(420)).toString();
    }
    if (menuCursor == 1)
    {
      drawString(1, spriteSheets[1], vibrationOnOff, 64, 1 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(vibrationOnOff, 1 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], vibrationOnOff, 64, 1 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    // The key layout is stored as 0 or 1 and shown as 1 or 2.
    String keyLayoutText = new StringBuffer().append(getString(415)).append(" ").append(keyLayout + 1).toString();
    if (menuCursor == 2)
    {
      drawString(1, spriteSheets[1], keyLayoutText, 64, 2 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(keyLayoutText, 2 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], keyLayoutText, 64, 2 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    String langString = getString(9 + languageIndex);
    if (menuCursor == 3)
    {
      drawString(1, spriteSheets[1], langString, 64, 3 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(langString, 3 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin);
    }
    else
    {
      drawString(0, spriteSheets[1], langString, 64, 3 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
    String exitGameText = getString(418);
    if (menuCursor == 4)
    {
      drawString(1, spriteSheets[1], exitGameText, 64, 4 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
      measureMenuLabel(exitGameText, 4 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin);
    }
    else if (fullVersion)
    {
      drawString(0, spriteSheets[1], exitGameText, 64, 4 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + margin, Graphics.TOP | Graphics.HCENTER);
    }
  }

  
  private void measureMenuLabel(String s, int y)
  {
    if ((dialogState != 2) && (dialogState != 1))
    {
      measureText(s, spriteSheets[1]);
    }
  }

  
  private void updateSelectionToggle()
  {
    updateAccumulator();
    if ((isPressed(8256)) || (isPressed(4112))) {
      menuCursor = (menuCursor + 1 & 0x1);
    }
  }

  
  private void updateAccumulator()
  {
    switch (resultsPhase)
    {
    case 0: 
      // Waits until the summed frameDelta reaches 1200 before any points move. In state 1 with no
      // points left, nothing changes.
      countUpDelay += (int)frameDelta;
      if (countUpDelay >= 1200) {
        resultsPhase = 1;
      }
      break;
    case 1: 
      if (scoreLeftToCount > 0)
      {
        countUpDelay = 0;
        // move one step of the highest decimal place per frame
        for (int tallyStep = 1000000; tallyStep > 0; tallyStep /= 10) {
          if (scoreLeftToCount / tallyStep >= 1)
          {
            if (tallyStep != 1) {
              tallyStep >>= 2;
            }
            totalMoney += tallyStep;
            scoreLeftToCount -= tallyStep;
            if (scoreLeftToCount == 0)
            {
              scoreLeftToCount = 0;
              resultsPhase = 2;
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
	 * Rows move down by one line height, which is the sheet 1 width plus its height. failTime ==
	 * -1 selects the full results layout; any other value selects the partial layout with a choice
	 * row.
	 */
	private void drawStatsPanel() {
		int rowOffset = 0;

		if (careerMode) {
			if (levelIndex == 0) {
				drawString(0, this.spriteSheets[1], getString(274), 64, this.menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
			} else {
				// levelSettings holds 6 ints per stage. Offset 0 is the stage number, 2 is the divisor
				// for the percentage, 3 is the theme and 4 is the achievement bit or -1.
				drawString(0, this.spriteSheets[1], getString(275 + levelSettings[levelIndex * 6 + 0]), 64, this.menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
			}
		} else {
			drawString(0, this.spriteSheets[1], getString(275 + freePlaySong), 64, this.menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (careerMode) {
			drawString(0, this.spriteSheets[1], getString(302 + levelSettings[levelIndex * 6 + 3]), 64, (rowOffset) + this.menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		} else {
			drawString(0, this.spriteSheets[1], getString(302 + freePlayVenue), 64, (rowOffset) + this.menuBarsSprite.getFrameHeight(0), Graphics.TOP | Graphics.HCENTER);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0) + (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;

		drawString(0, this.spriteSheets[1], getString(309), 8, this.menuBarsSprite.getFrameHeight(0) + rowOffset, 0);

		if (failTime == -1) {
			drawString(1, this.spriteSheets[1], "100%", 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		} else {
			if (careerMode) {
				drawString(1, this.spriteSheets[1], "" + (failTime * 100 / (levelSettings[levelIndex * 6 + 2])) + "%", 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
			} else {
				drawString(1, this.spriteSheets[1], "" + (failTime * 100 / (songLengths[freePlaySong])) + "%", 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
			}
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (failTime == -1) {
			drawString(0, this.spriteSheets[1], getString(310), 8, this.menuBarsSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], totalHits + "/" + playableNoteCount, 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (failTime == -1) {
			drawString(0, this.spriteSheets[1], getString(311), 8, this.menuBarsSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], perfectHits + "/" + totalHits, 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		drawString(0, this.spriteSheets[1], getString(312), 8, this.menuBarsSprite.getFrameHeight(0) + rowOffset, 0);
		// playableNoteCount is the divisor here, so it must be nonzero whenever this panel is drawn.
		drawString(1, this.spriteSheets[1], (perfectHits * 100 / playableNoteCount) + "%", 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		// resultsPhase controls how much is shown: below 1 it stops after the percentage, below 2
		// after the score and bonus rows.
		if (resultsPhase < 1) {
			return;
		}

		if (failTime == -1) {
			drawString(0, this.spriteSheets[1], getString(313), 8, this.menuBarsSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], formatNumber(levelScore), 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		rowOffset += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);

		if (failTime == -1) {
			drawString(0, this.spriteSheets[1], getString(399), 8, this.menuBarsSprite.getFrameHeight(0) + rowOffset, 0);
			drawString(1, this.spriteSheets[1], formatNumber(totalMoney), 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
		}

		if (resultsPhase < 2) {
			return;
		}

		if (failTime != -1) {
			rowOffset -= (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;

			drawString(0, this.spriteSheets[1], getString(315), 64, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.HCENTER);

			rowOffset += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) << 1;


			// The highlighted option is drawn with font 1. The x positions 32 and 96 must match
			// those used in drawChoiceMarkers.
			if (menuCursor == 0) {
				drawString(1, this.spriteSheets[1], getString(306), 32, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
				drawString(0, this.spriteSheets[1], getString(307), 96, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
			} else {
				drawString(0, this.spriteSheets[1], getString(306), 32, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
				drawString(1, this.spriteSheets[1], getString(307), 96, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.VCENTER | Graphics.HCENTER);
			}
		} else {
			if (scoreLeftToCount == 0) {
				rowOffset += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) << 1;

				drawString(0, this.spriteSheets[1], getString(314), 8, this.menuBarsSprite.getFrameHeight(0) + rowOffset, 0);
				drawString(1, this.spriteSheets[1], getString(316 + resultGrade), 120, this.menuBarsSprite.getFrameHeight(0) + rowOffset, Graphics.TOP | Graphics.RIGHT);
			}
		}
	}


	private void drawChoiceMarkers() {
		int py = 0;

		if (failTime == -1) {
			return;
		}

		py += 4 * (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0));
		py += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);
		py += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) << 1;
		py += this.menuBarsSprite.getFrameHeight(0);
		py -= (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;
		py += 0;
		py += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);
		py += this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0);
		py += (this.spriteSheets[1].getLineHeight() + (this.spriteSheets[1].spacing << 0)) / 2;

		int optionX;

		// The markers sit on either side of whichever option drawStatsPanel highlights, using the
		// same menuCursor test and the same x positions.
		if (menuCursor == 0) {
			optionX = 32;
		} else {
			optionX = 96;
		}

		this.spriteSheets[3].drawFrame(3 + blinkPhase, optionX - (this.spriteSheets[3].getFrameWidth(3) << 1), py, 0);
		this.spriteSheets[3].drawFrame(5 + blinkPhase, optionX + (this.spriteSheets[3].getFrameWidth(5) << 1), py, 0);
	}


	private void loadLevelLayers() {
		loadResource("/d4");

		int roomId;
		int stageNo;

		if (careerMode) {
			roomId = levelIndex + 11;
			stageNo = levelSettings[levelIndex * 6 + 0];
		} else {
			// Free play uses 8 rooms per difficulty, one per freePlaySong, which matches the 8
			// songLengths entries.
			roomId = 56 + freePlaySong + freePlayDifficulty * 8;
			stageNo = freePlaySong;
		}

		this.noteTriples = decodeDeltas(roomId, true);
		// The decoded data is read as triples of time, type and length. Any trailing values that
		// do not form a full triple are ignored.
		this.chartNoteCount = this.noteTriples.length / 3;
		this.noteStartTimes = new int[this.chartNoteCount];
		this.noteTypes = new int[this.chartNoteCount];
		this.noteDurations = new int[this.chartNoteCount];

		for (int i = 0; i < this.chartNoteCount; i++) {
			this.noteStartTimes[i] = this.noteTriples[i * 3];
			this.noteTypes[i] = this.noteTriples[i * 3 + 1];
			this.noteDurations[i] = this.noteTriples[i * 3 + 2];
		}

		// Only the three split arrays are kept, so the combined buffer is dropped.
		this.noteTriples = null;
		this.chartEvents = decodeDeltas(stageNo, true);

		// The pack opened at the start of this method has to be closed here, after both decodes
		// have run.
		unloadResources();
	}


	private void releaseLayers() {
		this.noteStartTimes = null;
		this.noteTypes = null;
		this.noteDurations = null;
		this.chartEvents = null;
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
			this.charMapData = takeChunk(0);
			this.spriteSheets[1].load(takeChunk(2), 0);
			// The palette is set again after each sheet loads, using the bytes from entry 0.
			Sprite.setCharMap(this.charMapData);
			this.spriteSheets[2].load(takeChunk(3), 0);
			Sprite.setCharMap(this.charMapData);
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
			this.laneAnims = new int[4];
			break;

		case 24:
			loadResource("/d2");
			break;

		case 25:
			this.meterSprites = new Sprite[2];

			for (int i = 0; i < this.meterSprites.length; i++) {
				this.meterSprites[i] = new Sprite();
				this.meterSprites[i].load(takeChunk(1 + i), 0);
				this.meterSprites[i].buildCache(0, 0, -1, -1);
				this.meterSprites[i].releaseData();
			}

			unloadResources();
			break;

		case 26:
			loadResource("/d1");
			break;

		case 27:
			this.spriteSheets[12] = new Sprite();
			this.spriteSheets[12].load(takeChunk(7 + (careerMode ? selectedCharacter : freePlayCharacter)), 0);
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
				createOverlay(careerMode ? levelSettings[levelIndex * 6 + 3] : freePlayVenue);
			}

			break;

		case 39:
			loadResource("/d6");
			break;

		case 40: {
			int theme = careerMode ? levelSettings[levelIndex * 6 + 3] : freePlayVenue;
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
			int theme = careerMode ? levelSettings[levelIndex * 6 + 3] : freePlayVenue;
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
			if (careerMode) {
				loadTrack(levelSettings[levelIndex * 6 + 0]);
				break;
			}

			loadTrack(freePlaySong);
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
		this.meterSprites = null;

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
		this.levelName = null;
	}


	private void paintFrame() {
		graphics.setClip(0, 0, 128, 160);

		renderFrame();

		// Only the playfield is shifted by the shake; the HUD drawn after the undo is not. The
		// translate and its undo both use shakeOffset, so its value must be the same at both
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

		if (((endingStep == 6) && (playPhase == 4)) || (playPhase == 5)) {
			drawScrollBackdrop();
		}

		drawComboBurst();
	}


	private void startShake() {
		shakeOffset = 2;
	}


	private void updateShake() {
		// -20 means no shake. Starting from 2, successive calls give -2, 1, -1 and then -20, so
		// the offset alternates sides and shrinks.
		if (shakeOffset != -20) {
			shakeOffset = -shakeOffset;

			if (shakeOffset > 0) {
				--shakeOffset;
			}

			if (shakeOffset == 0) {
				shakeOffset = -20;
			}
		}
	}


	private void applyShakeTranslate() {
		if (shakeOffset != -20) {
			graphics.translate(shakeOffset, 0);
		}
	}


	private void removeShakeTranslate() {
		if (shakeOffset != -20) {
			graphics.translate(-shakeOffset, 0);
		}
	}


	private void startLevelEnd() {
		playPhase = 4;
		danceMoveIndex = -1;

		loadMusic();
		// The current volume is kept here so finishLevel can restore it after the fade in state 4.
		this.savedVolume = currentVolume;

		if (failTime != -1) {
			lastEventType = 8;
		}

		this.endingTimer = 0;

		if (this.tutorialId != -1) {
			this.tutorialStep = 4;
		}

		endingStep = 1;
	}


	private void updateLevelEnd() {
		if (playPhase == 5) {
			finishLevel();
			return;
		}

		// endingStep runs as a state machine: 1 intro, 2 a one-frame setup, 3 idle, 4 fade, 5 a
		// short pause (full results only), 6 scroll-in.
		if (endingStep != 1) {
			checkTimeout();
			advanceStep();
		}

		switch (endingStep) {
		case 1:
			scrollNotes();
			this.endingTimer += frameDelta;

			// The intro lasts 5000 of accumulated frameDelta, or ends early when a key in mask 16416 is
			// released.
			if ((this.endingTimer > 5000) || isReleased(16416)) {
				endingStep = 2;
				return;
			}

			break;

		case 2:
			clearEvalBuff();
			this.judgeTextId = -1;

			if (failTime == -1) {
				lastEventType = 7;
			}

			endingStep = 3;
			return;

		case 3:
			// State 3 keeps the timer at zero; updateGame then moves endingStep on to the fade.
			this.endingTimer = 0;
			break;

		case 4:
			// While a track plays, the volume is set one below currentVolume each frame. When
			// currentVolume is 0, state 4 ends at once.
			if (isTrackPlaying() && (currentVolume > 0)) {
				setVolume(currentVolume - 1);
			}

			this.endingTimer += frameDelta;

			if (
        ((failTime == -1) && (this.endingTimer >= 5000)) ||
        ((failTime != -1) && (this.endingTimer >= 2500)) ||
        (currentVolume == 0) ||
        isReleased(16416)
			) {
				setVolume(0);

				if (failTime == -1) {
					this.judgeTextId = 51;
					endingStep = 5;
					this.endingTimer = 0;
					break;
				}

				endingStep = 6;
				return;
			}

			break;

		case 5:
			this.endingTimer += frameDelta;

			if ((this.endingTimer > 1250) || isReleased(16416)) {
				endingStep = 6;
				this.judgeTextId = -1;
				this.endingTimer = 0;
				return;
			}

			break;

		case 6:
			finishScrollIn();
			break;
		}
	}


	private void finishLevel() {
		tutorialSeen = 1;

		// Results are stored only once no track is playing
		if (!isTrackPlaying() && !isTrackPlaying()) {
			setVolume(this.savedVolume);

			if (failTime == -1) {
				if (careerMode) {
					// The achievement bit is granted only on the first clear of the stage, and
					// only when its levelSettings entry is not -1.
					if (scoreTable[levelIndex] == 0 && levelSettings[levelIndex * 6 + 4] != -1) {
						if ((earnedAchievements & 1 << levelSettings[levelIndex * 6 + 4]) == 0) {
							earnedAchievements |= 1 << levelSettings[levelIndex * 6 + 4];
							newAchievement = true;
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
							endingPending = true;
						}
					}

					// This is the best percentage. For example, 45 of 60 gives 75, and it replaces
					// the stored value only if higher.
					if (scoreTable[levelIndex] < totalHits * 100 / playableNoteCount) {
						scoreTable[levelIndex] = totalHits * 100 / playableNoteCount;
					}

					if (scoreTable[levelIndex + (levelSettings.length / 6)] < this.levelScore) {
						scoreTable[levelIndex + (levelSettings.length / 6)] = this.levelScore;
					}
				} else {
					// scoreTable layout: N percentages, then N best scores, then free-play scores
					// at 2N + freePlayDifficulty * 8 + freePlaySong.
					int slotIndex = (levelSettings.length / 6) * 2;
					slotIndex += freePlayDifficulty * 8;
					slotIndex += freePlaySong;

					if (scoreTable[slotIndex] < this.levelScore) {
						scoreTable[slotIndex] = this.levelScore;
					}
				}
			}

			screenAfterLoad = 3;
			setScreen(7, -loadingStep);
			return;
		}

		stopPlayer();
	}


	private void setupTutorial() {
		this.tutorialId = -1;
		this.tutorialStep = 0;

		if (careerMode) {
			for (int slotNo = 0; slotNo < tutorialLevels.length; slotNo++) {
				if (tutorialLevels[slotNo] == levelIndex) {
					// tutorialShown and tutorialStep = -1 are set only on the first pass, while tutorialSeen
					// is still 0. Progress is saved whether or not the level matched.
					if (tutorialSeen == 0) {
						this.tutorialStep = -1;
						this.tutorialShown = 1;
					}

					this.tutorialId = slotNo;
					tutorialSeen = 1;
					saveProgress();
					return;
				}
			}
		}

		if (tutorialSeen == 0) {
			this.tutorialShown = 1;
			this.tutorialStep = -1;
			this.tutorialId = 0;
			tutorialSeen = 1;
			saveProgress();
		}
	}


	private void advanceTutorialPage() {
		this.introTimer += frameDelta;

		// The timer is reset to 0, not reduced by 3500, so any overshoot is lost. Once tutorialStep
		// reaches 4, introStep is set.
		if (this.introTimer >= 3500) {
			this.tutorialStep++;
			this.introTimer = 0;

			if (this.tutorialStep >= 4) {
				introStep = 2;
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

		// Text 57 + tutorialStep is only requested for steps 0..3 in phase 1. Other phases can
		// also request index 61.
		if ((this.tutorialStep >= 4) && (playPhase == 1)) {
			return;
		}

		drawCenteredText(0, getString(57 + this.tutorialStep), 64, 57, 124, 30, 0);

		if (playPhase == 1) {
			drawTextLine(0, getString(62), 64, 74 + (this.spriteSheets[0].getLineHeight() + this.spriteSheets[0].spacing), Graphics.VCENTER | Graphics.HCENTER);
		}
	}


	private void drawTutorialPads() {
		for (int i = -2; i <= 2; i++) {
			// The five cells are centred on x 64 and spaced by the width of frame 14. After the
			// loop, padX holds the x of the rightmost cell.
			this.padX = 64 + (i * this.spriteSheets[5].getFrameWidth(14));

			if ((this.outerLanesUsed == 0) && ((i == -2) || (i == 2))) {
				this.spriteSheets[5].setPalette(this.spriteSheets[5].paletteCount - 2);
				this.spriteSheets[5].drawFrame(23, this.padX, padRowY, 0);
			} else {
				this.spriteSheets[5].setPalette(i + 2);
				this.spriteSheets[5].drawFrame(23, this.padX, padRowY, 0);

				if (blinkPhase == 0) {
					// An odd keyLayout selects texts 63..67, and an even one selects 68..72.
					drawString(1, this.spriteSheets[1], getString(63 + (i + 2) + (5 * ((keyLayout + 1) & 1))), this.padX, padRowY - 1, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
		}
	}


  private void drawLaneLabel(int laneIndex)
  {
    if (playPhase == 3) {
      return;
    }
    if ((this.laneInWindow[laneIndex] != 0) || (this.noteGrid[laneIndex][70] != 0)) {
      // The text id is 63 + lane, plus 5 when keyLayout is even, so layout 0 reads 68..72 and
      // layout 1 reads 63..67. Lane 2 is centred at x 64.
      drawString(1, spriteSheets[1], getString(63 + laneIndex + 5 * (keyLayout + 1 & 1)), 64 + (laneIndex - 2) * spriteSheets[5].getFrameWidth(14), padRowY - 1, Graphics.VCENTER | Graphics.HCENTER);
    }
  }


  private void updateGameIntro()
  {
    switch (introStep) {
    case 1:
      advanceTutorialPage();
      paintFrame();
      drawBanner();
      drawTutorialPads();
      if ((!isPressed(32768)) && (!isReleased(16416))) {
        break;
      }
      introStep = 2;
      return;
    case 2:
      this.countdownStep = 0;
      this.countdownDirection = 1;
      this.introTimer = 0;
      introStep = 3;
      spriteSheets[1].palette = 0;
      paintFrame();
      return;
    case 3:
      paintFrame();
      // The countdown starts once the shadow has scrolled up behind the HUD.
      if (shadowY <= -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0))) {
        introStep = 4;
      }
      return;
    case 4:
      this.introTimer += (int) frameDelta;
      // The step climbs every 100 ms up to 5, then counts back down and stops at -1. Going 0..5
      // and back to -1 takes 11 steps, about 1.1 s.
      if ((this.countdownStep != -1) && (this.introTimer >= 100)) {
        this.countdownStep += this.countdownDirection;
        if (this.countdownStep == 5) {
          this.countdownDirection = -1;
        }
        this.introTimer = 0;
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
    if (introStep == 4) {
      for (int i = -2; i <= 2; i++) {
        // Pads up to the current step are lit. After the turn, the rest switch to frame 23, and
        // unplayed outer pads are greyed.
        if (this.countdownStep >= i + 2) {
          this.padX = (64 + i * spriteSheets[5].getFrameWidth(14));
          spriteSheets[5].setPalette(i + 2);
          spriteSheets[5].drawFrame(14, 64 + i * spriteSheets[5].getFrameWidth(14), padRowY, 0);
        } else if (this.countdownDirection == -1) {
          this.padX = (64 + i * spriteSheets[5].getFrameWidth(14));
          // outer lanes are drawn greyed out when they are not played
          if ((this.outerLanesUsed == 0) && ((i == -2) || (i == 2))) {
            spriteSheets[5].setPalette(spriteSheets[5].paletteCount - 2);
          } else {
            spriteSheets[5].setPalette(i + 2);
          }
          spriteSheets[5].drawFrame(23, this.padX, padRowY, 0);
        }
      }
    }
  }


  private void resumeFromPause()
  {
    resetKeys();
    // Holds are dropped so that a key held across the pause earns no hold points.
    for (int i = 0; i < 5; i++) {
      this.laneHolds[i] = 0;
    }
    // Resuming into the intro only resets the lead-in time. Otherwise the volume is restored, and
    // the song restarts only if play had not reached phase 4 or later.
    if (this.resumePhase != 1) {
      if (musicOn) {
        if (this.savedVolume > 0) {
          setVolume(this.savedVolume);
        }
        if (this.resumePhase < 4) {
          if (careerMode) {
            queueTrack(0, levelSettings[levelIndex * 6 + 0]);
          } else {
            queueTrack(0, this.freePlaySong);
          }
          Thread.yield();
        }
      }
    } else {
      songTime = -1500L;
    }
    setSoftkeyMode(4);
    playPhase = this.resumePhase;
  }


  private void updateGame()
  {
    if (appState != 8) {
      return;
    }
    if (softkeyMode == -1) {
      setSoftkeyMode(4);
    }
    // After the app was hidden or interrupted, the song is reloaded and the game pauses unless it
    // is already paused.
    if ((wasHidden) || (justResumed)) {
      System.gc();
      paintFrame();
      releaseAllTracks();
      if (careerMode) {
        loadTrack(levelSettings[levelIndex * 6 + 0]);
      } else {
        loadTrack(this.freePlaySong);
      }
      if (playPhase != 3) {
        pauseGame();
      }
    }
    blinkPhaseTimer += (int) frameDelta;
    if (blinkPhaseTimer >= 500) {
      // blinkPhase flips between 0 and 1 every 500 ms.
      blinkPhase = blinkPhase + 1 & 1;
      blinkPhaseTimer = 0;
    }
    // While a fade runs, phase logic is skipped, but the pause key below is still read.
    if (level == 0) {
      switch (playPhase) {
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
        switch (pauseSubScreen) {
        case 1:
          drawPanelBackground();
          drawHelpScreen();
          turnHelpPage();
          if (isPressed(32768)) {
            System.gc();
            setSoftkeyMode(2);
            paintFrame();
            drawPanelBackground();
            pauseSubScreen = 0;
          }
          break;
        case 2:
          updateMenuInput();
          drawPauseMenu();
          // dialogState 2 asks for confirmation, 3 means confirmed, and 4 means cancelled and
          // returns to the main pause menu.
          if (dialogState == 2) {
            drawMenuOptions(75);
            break;
          }
          if (dialogState == 3) {
            saveProgress();
            setScreen(7, -loadingStep);
            if (careerMode) {
              this.screenAfterLoad = 2;
              levelListPhase = 1;
              keepLevelSelection = true;
              return;
            }
            this.screenAfterLoad = 7;
            return;
          }
          if (dialogState == 4) {
            pauseSubScreen = 0;
            paintFrame();
            drawPauseMenu();
          }
          break;
        case 3:
          updateMenuInput();
          drawPauseMenu();
          if (dialogState == 2) {
            drawMenuOptions(73);
            break;
          }
          if (dialogState == 3) {
            saveAndQuit();
            return;
          }
          if (dialogState == 4) {
            pauseSubScreen = 0;
            paintFrame();
            drawPauseMenu();
          }
          break;
        case 4:
          updateMenuInput();
          drawPauseMenu();
          if (dialogState == 2) {
            drawMenuOptions(74);
            break;
          }
          if (dialogState == 3) {
            // restart the song from the beginning
            releaseAllTracks();
            if (careerMode) {
              loadTrack(levelSettings[levelIndex * 6 + 0]);
            } else {
              loadTrack(this.freePlaySong);
            }
            resetKeys();
            initGame();
            resetShadowPosition();
            seekPlayer(0L);
            pendingSoundChange = 1;
            volumeDelay = 0;
            setVolume(100);
            setSoftkeyMode(4);
            return;
          }
          if (dialogState == 4) {
            pauseSubScreen = 0;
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
        if ((endingStep == 3) && (this.endingTimer == 0)) {
          endingStep = 4;
        }
        updateLanes();
        updateShake();
        paintFrame();
        drawHint();
        if ((this.tutorialShown == 1) && (endingStep > 1) && (endingStep < 6)) {
          drawBanner();
        }
        break;
      default:
        break;
      }
    }
    if ((isPressed(65536)) && (playPhase != 3)) {
      pauseGame();
    }
  }


  private void pauseGame()
  {
    this.pauseMenuCursor = 0;
    helpPage = 0;
    // The phase to return to is saved before switching to 3, and the volume is saved before
    // pauseMusic.
    this.resumePhase = playPhase;
    playPhase = 3;
    setSoftkeyMode(2);
    resetKeys();
    pauseSubScreen = 0;
    this.savedVolume = currentVolume;
    stopPlayer();
  }


  private void setPadData()
  {
    this.perspectiveScale = (toFixedPoint(80) / 79);
  }


  private void updatePadHeight()
  {
    // rowWidth is 46 at a raw padY of 0 and 112 at 80.
    this.rowWidth = (46 + this.padY * 66 / 80);
  }


  private void setPadPos(int laneIndex, int gridRow)
  {
    this.padY = fromFixedRounded(gridRow * (this.perspectiveScale - (70 - gridRow + 1)));
    updatePadHeight();
    laneIndex -= 2;
    this.padX = (laneIndex * (this.rowWidth / 5) + 64);

    this.noteFrame = (13 - fromFixedRounded(toFixedPoint((110 - this.rowWidth) * 13) / 64));
    // noteFrame never exceeds 13.
    this.noteFrame = (this.noteFrame > 13 ? 13 : this.noteFrame);
    // The 80 offset is added only after rowWidth and noteFrame have used the raw value.
    this.padY += 80;
  }


  private void loadGame()
  {
    for (int i = 0; i < 8; i++) {
      this.noteGrid[i] = new byte[84];
    }
    this.holdSpans = new int[10];
    this.laneHolds = new byte[5];
    this.laneStates = new byte[5];
    this.laneJudgements = new byte[5];
    this.laneInWindow = new byte[5];
    this.noteEndFlags = new byte[5];
    this.laneAnims = new int[10];

    loadResource("/d2");

    thresholdTableIndex = 0;
    byte[] thresholdData = takeChunk(3 + thresholdTableIndex);
    tuningTable = new int[thresholdData.length / 2];
    for (int i = 0; i < thresholdData.length / 2; i++) {
      // Each entry is a signed 16-bit little-endian value built from two bytes, and an odd
      // trailing byte is ignored. The table is filled before unloadResources is called.
      tuningTable[i] = (short)((thresholdData[(2 * i)] & 0xFF) | (
        (thresholdData[(2 * i + 1)] & 0xFF) << 8));
    }
    unloadResources();

    // Column 5 of the song row gives the beat interval in milliseconds: a value of 120 gives 500.
    // A 0 in that column would throw ArithmeticException here.
    this.beatInterval = (60000 / levelSettings[(levelIndex * 6 + 5)]);
    setPadData();
    this.tutorialShown = 0;
    initGame();
    // A padRowY of -1 means it has not been computed yet; once set, it carries over to later
    // loads.
    if (padRowY == -1)
    {
      this.padY = fromFixedRounded(69 * (this.perspectiveScale - 2));
      this.padY += 80;
      padRowY = this.padY;
    }
    loadModels();
  }


  private void initGame()
  {
    helpPage = 0;
    newAchievement = false;
    this.loading2 = false;
    feverActive = false;
    introDone = false;
    songSoundOn = true;
    this.lastBeatTime = 0;
    this.vibrationBlockedUntil = 0L;
    this.missFeedbackEndTime = 0L;
    this.shakeOffset = -20;
    this.padNudgeLane = -10;
    this.framePhase = 0;
    totalHits = 0;
    this.perfectHits = 0;
    this.greatHits = 0;
    this.goodHits = 0;
    this.missedNoteCount = 0;
    this.outerLaneHitCount = 0;
    this.bestHitStreak = 0;
    this.hitStreak = 0;
    this.grooveLevel = 1;
    this.feverMultiplier = 1;
    this.levelScore = 0;
    this.feverMeter = 0;
    comboBurstTimer = 0;
    comboBurstLane = -1;
    this.failCount = 0;
    this.popupTextId = 0;
    this.judgeTextFrames = 0;
    this.popupTimer = 0;
    playPhase = 1;
    setupTutorial();
    // A tutorial starts only when tutorialId is set and tutorialStep is still -1. Otherwise the
    // intro goes straight to countdown setup.
    if ((this.tutorialId != -1) && (this.tutorialStep == -1)) {
      this.tutorialStep = 0;
      introStep = 1;
    } else {
      introStep = 2;
    }
    songTime = -1500L;
    this.firstVisibleNote = 0;
    this.firstVisibleEvent = 0;
    this.nextDanceMoveTime = 0L;
    // A value of 100 or less gives 125, 101 to 129 or above 300 gives 100, and 130 to 300 gives
    // 75. updateDance scales each move duration by this percentage, so 5000 ms at 125 lasts 6250
    // ms.
    if (levelSettings[(levelIndex * 6 + 5)] <= 100)
      this.danceDurationPercent = 125;
    else if ((levelSettings[(levelIndex * 6 + 5)] <= 129) || 
      (levelSettings[(levelIndex * 6 + 5)] > 300))
      this.danceDurationPercent = 100;
    else {
      this.danceDurationPercent = 75;
    }
    this.judgeTextId = -1;
    this.outerLanesUsed = 0;
    playableNoteCount = 0;
    // Any pad 3 or 4 enables the outer lanes, and playableNoteCount counts entries that are neither 5
    // nor 6.
    for (int i = 0; i < this.chartNoteCount; i++) {
      if ((this.noteTypes[i] == 3) || (this.noteTypes[i] == 4)) this.outerLanesUsed = 1;
      if ((this.noteTypes[i] != 5) && (this.noteTypes[i] != 6)) playableNoteCount += 1;
    }
    resetGroove();
    danceMoveIndex = -1;
    loadMusic();
    seekPlayer(0L);
    // This scales gauge units to the width of sprite 8's frame minus 6 pixels. It needs
    // tuningTable loaded, and a tuningTable[5] of 4 would divide by zero.
    this.gaugeStepWidth = fromFixedRounded(toFixedPoint(1) / (tuningTable[5] - 4) * (spriteSheets[8].getFrameWidth(0) - 6));
    clearEvalBuff();
    resetLaneAnims();
    consecutiveMisses = 0;
    this.streakMultiplier = 1;
    newBeat = false;
    lastEventType = 6;
    initNoteQueue();
  }


  private void clearEvalBuff()
  {
    for (int i = 83; i >= 0; i--) {
      for (int j = 0; j < 8; j++) {
        this.noteGrid[j][i] = 0;
      }
    }
  }


  private void resetGroove()
  {
    grooveGauge = tuningTable[1];
    this.grooveProgress = 0;
    this.gaugeWarningTimer = 0;
    this.failTime = -1L;
  }


  private void updateGroove(boolean wasHit)
  {
    // Every judgement moves progress by tuningTable[3]. A hit outside fever adds tuningTable[2] on
    // top. A hit in fever jumps straight to tuningTable[4], so the check below always raises the
    // gauge.
    this.grooveProgress += tuningTable[3];
    if (!wasHit) {
      consecutiveMisses += 1;
      grooveGauge -= (consecutiveMisses >> 1) - 1;
    } else {
      consecutiveMisses = 0;
      if (!feverActive) {
        this.grooveProgress += tuningTable[2];
      } else {
        this.grooveProgress = tuningTable[4];
        grooveGauge += 1;
      }
    }
    // When progress crosses tuningTable[4] in either direction, the gauge moves one step and
    // progress restarts. The top of the gauge is clamped at tuningTable[5].
    if (this.grooveProgress >= tuningTable[4]) {
      this.grooveProgress = 0;
      this.gaugeWarningTimer = 0;
      grooveGauge += 1;
      if (grooveGauge >= tuningTable[5]) {
        grooveGauge = tuningTable[5];
      }
      updateGrooveLevel();
      return;
    }
    if (-this.grooveProgress >= tuningTable[4]) {
      this.grooveProgress = 0;
      this.gaugeWarningTimer = 0;
      grooveGauge -= 1;
      updateGrooveLevel();
      // an empty gauge ends the song once
      if (grooveGauge < 0) {
        grooveGauge = 0;
        // failTime -1 means no failure yet, and on failure it takes the current songTime. An
        // exception from startLevelEnd is dropped so that judgeTextId is still set.
        if (this.failTime == -1L) {
          this.failTime = songTime;
          try {
            startLevelEnd();
          } catch (Exception levelEndError) {
          }
          this.judgeTextId = 50;
        }
      }
    }
  }


  public static int getGrooveHighLevel()
  {
    return tuningTable[7];
  }


  public static int getGrooveMidLevel()
  {
    return tuningTable[6];
  }


  private void updateGrooveLevel()
  {
    if (grooveGauge >= tuningTable[7]) {
      this.grooveLevel = 3;
      return;
    }
    if (grooveGauge >= tuningTable[6]) {
      this.grooveLevel = 2;
      return;
    }
    this.grooveLevel = 1;
  }


  private void addFeverMeter(int amount)
  {
    if (feverActive) {
      return;
    }
    if ((this.noMissMode) && (amount < 0)) {
      return;
    }
    // Once the meter reaches exactly 6000 it stays frozen, even against negative amounts, until
    // fever spends it. Otherwise it is clamped to 0..6000. While fever runs nothing is added, and
    // noMissMode blocks only losses.
    if (this.feverMeter != 6000) {
      this.feverMeter += amount;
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
      this.feverTimeLeft -= (int) frameDelta;
      // The meter drains in step with the fever time: with 5000 ms left it shows 6000 / 10000 *
      // 5000 = 3000.
      this.feverMeter = fromFixedRounded(toFixedPoint(6000) / 10000 * this.feverTimeLeft);
      if (this.feverTimeLeft <= 0) {
        this.feverMultiplier = 1;
        feverActive = false;
        this.feverMeter = 0;
      }
    }
  }


  private void releaseGame()
  {
    releaseLayers();
    this.laneAnims = null;
    for (int i = 0; i < 8; i++) {
      this.noteGrid[i] = null;
    }
    this.noteEndFlags = null;
    this.laneJudgements = null;
    this.laneInWindow = null;
    this.holdSpans = null;
    this.laneHolds = null;
    this.laneStates = null;
    // tuningTable is static, so the groove getters throw NullPointerException after this until
    // loadGame runs again.
    tuningTable = null;
  }


  private static void setSoundEnable(boolean soundEnabled)
  {
    // Volumes change only while playing, after launch, and when the requested state differs. If a
    // call throws, songSoundOn keeps its old value, so the next call tries again.
    if ((isTrackPlaying()) && (songSoundOn != soundEnabled) && (introDone))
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
        songSoundOn = soundEnabled;
        return;
      } catch (Exception volumeError) {
        return;
      }
  }


  private void onMiss(int laneIndex)
  {
    this.laneHolds[laneIndex] = 0;
    setSoundEnable(false);
    // Further misses do not extend an active flash; only an expired flash restarts for 500 ms.
    if (this.missFeedbackEndTime < System.currentTimeMillis()) {
      this.missFeedbackEndTime = (System.currentTimeMillis() + 500L);
    }
    vibrateIfAllowed(500);
    startShake();
    // The lane is stored as lane + 1 so that 0 can mean no lane.
    this.padNudgeLane = (laneIndex + 1);
  }


  private void resetLaneAnims()
  {
    for (int i = 0; i < 10; i += 2) {
      this.laneAnims[i] = -1;
      this.laneAnims[(i + 1)] = 0;
    }
  }


  // length of the hold note that starts at the judge line of the lane, 0 if none
  private int countHoldLength(int laneIndex)
  {
    int holdLength = 0;
    // The scan covers judge row 70 plus a margin that grows with tuningTable[0]. With
    // tuningTable[0] = 0 the margin sums use 80, so rows 71 down to 68 are read. A run of 1 cells
    // counts only when it ends on a 2 or 3 cell. A run that ends on anything else, or that reaches
    // the scan end, yields 0.
    for (int j = 70 + ((tuningTable[0] + 80 >> 1) + (tuningTable[0] + 80) / 3) / 44; j
        >= 70 - (tuningTable[0] + 80 + (tuningTable[0] + 80) / 3) / 44; j--) {
      this.gridCell = this.noteGrid[laneIndex][j];
      if (this.gridCell == 1) {
        holdLength++;
      } else if (holdLength > 0) {
        if ((this.gridCell != 2) && (this.gridCell != 3)) {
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
      if (this.laneAnims[i] != -1) {
        this.laneAnims[(i + 1)] += 1;
        if (this.laneAnims[(i + 1)] >= spriteSheets[5].getAnimLength(this.laneAnims[i])) {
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


  private void startLaneAnim(int laneIndex)
  {
    // A tap uses animation 0. A hold run found by countHoldLength, or a 2 cell at the judge row,
    // uses animation 1.
    if ((countHoldLength(laneIndex) <= 0) && (this.noteGrid[laneIndex][70] != 2)) {
      this.laneAnims[(laneIndex << 1)] = 0;
    } else {
      this.laneAnims[(laneIndex << 1)] = 1;
    }
    this.laneAnims[((laneIndex << 1) + 1)] = 0;
  }


  private void onGreat(int laneIndex)
  {
    if (playPhase == 2) {
      this.judgeTextId = 52;
      this.judgeTextFrames = 15;
    }
    setSoundEnable(true);
    this.laneHolds[laneIndex] = 3;
    startLaneAnim(laneIndex);
    // Multiplying before dividing matters because the integer division truncates. A perfect (20)
    // with fever 4 and difficulty 0 gives 80 / 10 = 8, while 20 / 10 alone gives 2 and a great
    // gives 18 / 10 = 1. In song mode the divisor is column 1 of the song row, which must not be
    // 0.
    this.levelScore += 18 * this.streakMultiplier * this.feverMultiplier / (careerMode ? levelSettings[(levelIndex * 6 + 1)] : 
      this.freePlayDifficulty == 0 ? 10 : this.freePlayDifficulty == 1 ? 5 : 1);
    addFeverMeter(18);
    this.greatHits += 1;
    countHit(laneIndex);
    this.laneStates[laneIndex] = 5;
  }


  private void onGood(int laneIndex)
  {
    if (playPhase == 2) {
      this.judgeTextId = 52;
      this.judgeTextFrames = 15;
    }
    setSoundEnable(true);
    this.laneHolds[laneIndex] = 2;
    startLaneAnim(laneIndex);
    this.levelScore += 15 * this.streakMultiplier * this.feverMultiplier / (careerMode ? levelSettings[(levelIndex * 6 + 1)] : 
      this.freePlayDifficulty == 0 ? 10 : this.freePlayDifficulty == 1 ? 5 : 1);
    addFeverMeter(15);
    this.goodHits += 1;
    countHit(laneIndex);
    this.laneStates[laneIndex] = 5;
  }


  private void onPerfect(int laneIndex)
  {
    if (playPhase == 2) {
      this.judgeTextId = 51;
      this.judgeTextFrames = 15;
    }
    setSoundEnable(true);
    this.laneHolds[laneIndex] = 1;
    startLaneAnim(laneIndex);
    this.levelScore += 20 * this.streakMultiplier * this.feverMultiplier / (careerMode ? levelSettings[(levelIndex * 6 + 1)] : 
      this.freePlayDifficulty == 0 ? 10 : this.freePlayDifficulty == 1 ? 5 : 1);
    addFeverMeter(20);
    this.perfectHits += 1;
    countHit(laneIndex);
    this.laneStates[laneIndex] = 5;
  }


  private void countHit(int laneIndex)
  {
    totalHits += 1;
    if ((laneIndex == 0) || (laneIndex == 4)) {
      this.outerLaneHitCount += 1;
    }
    registerHit(true, laneIndex);
    // The combo is not raised here; this only records the highest combo reached.
    if (this.bestHitStreak < this.hitStreak) {
      this.bestHitStreak = this.hitStreak;
    }
  }


  private void checkLanePress(int laneIndex)
  {
    // State 5 in laneStates marks a lane as judged, so repeat presses are ignored. Misses count
    // only in phase 2, so presses during the countdown never break the combo.
    if ((isPressed(buttonMaskTable[keyLayout][laneIndex])) && (this.laneStates[laneIndex] != 5)) {
      if (this.laneJudgements[laneIndex] == 1) {
        onPerfect(laneIndex);
      } else if (this.laneJudgements[laneIndex] == 3) {
        onGreat(laneIndex);
      } else if (this.laneJudgements[laneIndex] == 2) {
        onGood(laneIndex);
      } else if (playPhase == 2) {
        onMiss(laneIndex);
        this.hitStreak = 0;
        updateGroove(false);
        this.bonusSpanActive = false;
      }
    }
    // a full meter can be spent on fever time
    if ((isPressed(257)) && (this.feverMeter == 6000) && (playPhase == 2)) {
      feverActive = true;
      // Fever gives four times the score for 10000 ms, which updateFever counts down by frame
      // time.
      this.feverMultiplier = 4;
      this.feverTimeLeft = 10000;
      showPopup(45);
      comboBurstTimer = 10;
    }
  }


  private void updateDance()
  {
    long currentTimeMillis = System.currentTimeMillis();
    if (this.nextDanceMoveTime <= currentTimeMillis) {
      danceMoveIndex += 2;
      if (danceMoveIndex >= danceMoveTimings.length) {
        danceMoveIndex = 0;
      }
      this.nextDanceMoveTime = (currentTimeMillis + danceMoveTimings[(danceMoveIndex + 1)] * this.danceDurationPercent / 100);
      loadMusic();
    }
  }


  private void checkLaneHold(int laneIndex)
  {
    if (isHeld(buttonMaskTable[keyLayout][laneIndex])) {
      if (this.laneHolds[laneIndex] > 0) {
        // Points accrue on every frame the hold is alive, so the total depends on frame rate. The
        // hold ends when the judge row is empty and no judgement is pending.
        if ((this.noteGrid[laneIndex][70] == 0) && (this.laneJudgements[laneIndex] == 0)) {
          this.laneHolds[laneIndex] = 0;
          return;
        }
        this.levelScore += 10 * this.streakMultiplier * this.feverMultiplier / (careerMode ? levelSettings[(levelIndex * 6 + 1)] : 
          this.freePlayDifficulty == 0 ? 10 : this.freePlayDifficulty == 1 ? 5 : 1);
        addFeverMeter(10);
        return;
      }
      this.laneHolds[laneIndex] = 0;
    }
  }


  private void checkLaneRelease(int laneIndex)
  {
    if (isReleased(buttonMaskTable[keyLayout][laneIndex])) {
      // Releasing on a 3 cell at the judge row pays 10 points, and any release ends the hold.
      if (this.noteGrid[laneIndex][70] == 3) {
        this.levelScore += 10 * this.streakMultiplier * this.feverMultiplier / (careerMode ? levelSettings[(levelIndex * 6 + 1)] : 
          this.freePlayDifficulty == 0 ? 10 : this.freePlayDifficulty == 1 ? 5 : 1);
      }
      this.laneHolds[laneIndex] = 0;
    }
  }


  private void updateLanes()
  {
    for (int i = 0; i < 5; i++) {
      // lanes 0 and 4 are only played when the chart uses them
      if (((i != 0) && (i != 4)) || (this.outerLanesUsed != 0)) {
        // Hold is checked before press, so a key pressed this frame is not paid hold points before
        // its judgement sets laneHolds.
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
        if (noteTypes[note] == 0) {
            noteGrid[1][row] = (byte) value;
        } else if (noteTypes[note] == 1) {
            noteGrid[2][row] = (byte) value;
        } else if (noteTypes[note] == 2) {
            noteGrid[3][row] = (byte) value;
        } else if (noteTypes[note] == 3) {
            noteGrid[0][row] = (byte) value;
        } else if (noteTypes[note] == 4) {
            noteGrid[4][row] = (byte) value;
        } else if (noteTypes[note] == 6) {
            noteGrid[6][row] = (byte) value;
        }
    }


    // Ends the level once the track time has run past its length
    private void checkTimeout() {
        songTime += frameDelta;
        int limit;
        if (careerMode) {
            limit = levelSettings[levelIndex * 6 + 2];
        } else {
            limit = songLengths[freePlaySong];
        }
        // startLevelEnd is not called again once playPhase is 4. The limit is compared against
        // songTime in the same units frameDelta adds.
        if (songTime > limit && playPhase != 4) {
            judgeTextId = 54;
            startLevelEnd();
        }
    }


    // Snaps the elapsed time to the beat grid and flags a new beat
    private void advanceStep() {
        beatTime = 0;
        newBeat = false;
        // This finds the largest multiple of beatInterval not above songTime. For example, delay
        // 500 and elapsed 1234 leave beatTime at 1000. beatInterval must be positive or this never
        // ends. A negative songTime gives -beatInterval.
        while (beatTime <= songTime) {
            beatTime += beatInterval;
        }
        beatTime -= beatInterval;
        // newBeat is true only on the first call after the time crosses into a new beat.
        if (lastBeatTime != beatTime) {
            lastBeatTime = beatTime;
            newBeat = true;
        }
    }


    private void scrollNotes() {
        updateDance();
        updateLoop();
        checkTimeout();
        // This runs once, when the elapsed time first reaches 0. It queues the track and restarts
        // the clock from 0.
        if (!introDone && songTime >= 0L) {
            playPhase = 2;
            if (careerMode) {
                queueTrack(0, levelSettings[levelIndex * 6 + 0]);
            } else {
                queueTrack(0, freePlaySong);
            }
            introDone = true;
            songTime = 0L;
        }

        // Row r covers time songTime - 616 + (83 - r) * 44, give or take 22 ms. So row 83 is
        // songTime - 616, the hit-line row 70 is songTime - 44, and row 0 is songTime +
        // 3036.
        long time = songTime - 616L;
        // This skips notes whose end has scrolled past the bottom row. It stops at the first note
        // still visible, so it relies on notes being ordered by end time.
        for (int note = firstVisibleNote; note < chartNoteCount && time > noteStartTimes[note] + noteDurations[note]; note++) {
            firstVisibleNote++;
        }

        for (int ev = firstVisibleEvent; ev < chartEvents.length / 3; ev++) {
            if (time > chartEvents[ev * 3] + chartEvents[ev * 3 + 2]) {
                firstVisibleEvent++;
            }
            // An event fires only in the frame whose step (time - frameDelta, time] contains it,
            // so each event fires once. Type 5 events are bars and are drawn through noteGrid[5]
            // instead.
            if (chartEvents[ev * 3 + 1] != 5 && chartEvents[ev * 3] > time - frameDelta
                    && chartEvents[ev * 3] <= time) {
                if (chartEvents[ev * 3 + 1] != 6 && chartEvents[ev * 3 + 1] != 3) {
                    if (playPhase != 4) {
                        lastEventType = chartEvents[ev * 3 + 1];
                    }
                } else if (chartEvents[ev * 3 + 1] != 6) {
                    if (playPhase != 4) {
                    }
                } else {
                    lastEventType = 6;
                    danceMoveIndex = -1;
                    loadMusic();
                }
            }
            // Events after the current time are not reached yet, so the scan stops at the first
            // one.
            if (time < chartEvents[ev * 3]) {
                break;
            }
        }

        // The horizon is one row past row 0 (3036 + 44), so events in row 0's window are still
        // visited.
        long horizon = songTime + 3080L;
        clearLaneFlags();
        // each grid row covers 44 ms, filled from the bottom row upwards
        for (int row = 83; row >= 0; row--) {
            for (int lane = 0; lane < 8; lane++) {
                noteGrid[lane][row] = 0;
            }
            // load beatmap events
            for (int ev = firstVisibleEvent; ev < chartEvents.length / 3 && horizon > chartEvents[ev * 3]; ev++) {
                // Bars that fall within this row's 44 ms window are marked. Event 0 gets 3 so that
                // drawPlayfield skips the half bar below it.
                if (chartEvents[ev * 3] > time - 22L && chartEvents[ev * 3] <= time + 22L
                        && chartEvents[ev * 3 + 1] == 5) {
                    if (ev != 0) {
                        noteGrid[5][row] = 1;
                    } else {
                        noteGrid[5][row] = 3;
                    }
                }
            }
            // load notes
            for (int note = firstVisibleNote; note < chartNoteCount && horizon > noteStartTimes[note]; note++) {
                // 1 = normal, 2 = hold, 3 = end of hold
                if (noteDurations[note] > 75) {
                    // The hold body (2) and hold end (3) are written before the head (1), so a
                    // head in the same row overwrites them.
                    if (noteStartTimes[note] < time && noteStartTimes[note] + noteDurations[note] > time) {
                        markGridCell(note, row, 2);
                    }
                    if (noteStartTimes[note] + noteDurations[note] > time - 22L
                            && noteStartTimes[note] + noteDurations[note] <= time + 22L) {
                        markGridCell(note, row, 3);
                    }
                }
                if (noteStartTimes[note] > time - 22L && noteStartTimes[note] <= time + 22L) {
                    markGridCell(note, row, 1);
                }

                // the hit line
                if (row == 70) {
                    // With tuningTable[0] = 120 the margin is 200. A note within ±100 counts as on
                    // time (1), one 100 to 266 late gets 3, and one 100 to 133 early gets 2.
                    int margin = tuningTable[0] + 80;
                    // A following note on the same lane less than 500 ms later and under 900 ms
                    // away shrinks the on-time window to ±50. The bound check keeps note + 1 in
                    // range.
                    if (note < noteStartTimes.length - 1 && noteTypes[note + 1] == noteTypes[note]
                            && noteStartTimes[note + 1] - songTime < 900L
                            && noteStartTimes[note + 1] - noteStartTimes[note] < 500) {
                        margin = 100;
                    }

                    if (noteStartTimes[note] > songTime - (margin >> 1)
                            && noteStartTimes[note] < songTime + (margin >> 1)) {
                        setKeyFlag(note, 1, laneJudgements, true);
                        setLaneFlag(note, 1, laneInWindow);
                    } else if (noteStartTimes[note] <= songTime - (margin >> 1)
                            && noteStartTimes[note] >= songTime - margin - margin / 3) {
                        setKeyFlag(note, 3, laneJudgements, true);
                        setLaneFlag(note, 1, laneInWindow);
                    } else if (noteStartTimes[note] > songTime + (margin >> 1)
                            && noteStartTimes[note] <= songTime + (margin << 1) / 3) {
                        setKeyFlag(note, 2, laneJudgements, true);
                    }

                    // The held flag uses the full margin on both sides, not the half used for the
                    // lock flags.
                    if (noteStartTimes[note] > songTime - (tuningTable[0] + 80)
                            && noteStartTimes[note] <= songTime + (tuningTable[0] + 80)) {
                        setLaneFlag(note, 1, laneInWindow);
                    }

                    if (noteDurations[note] > 75) {
                        // A hold end within half a window is unarmed. For lane type 6 this is
                        // where the 2000-point bonus is paid.
                        if (noteStartTimes[note] + noteDurations[note] >= songTime - (tuningTable[0] + 80 >> 1)
                                && noteStartTimes[note] + noteDurations[note] <= songTime + (tuningTable[0] + 80 >> 1)) {
                            setKeyFlag(note, 1, noteEndFlags, false);
                        }
                    } else if (noteStartTimes[note] + noteDurations[note] > songTime - (tuningTable[0] + 80 >> 1)
                            && noteStartTimes[note] + noteDurations[note] <= songTime + (tuningTable[0] + 80 >> 1)) {
                        setKeyFlag(note, 1, noteEndFlags, false);
                    }
                }
            }
            time += 44L;
        }

        advanceStep();

        // The phase cycles 0..3, and "framePhase > 1" is used elsewhere to blink or shake every two
        // frames.
        framePhase = framePhase + 1 & 3;
        if (grooveGauge <= 3) {
            gaugeWarningTimer++;
            // Shift binds after +, so the limit is (grooveGauge + 1) * 2. With grooveGauge 2,
            // gaugeWarningTimer runs 0..6 and drawHud flashes red for 3..6.
            if (gaugeWarningTimer > grooveGauge + 1 << 1) {
                gaugeWarningTimer = 0;
            }
        }
    }


    private void clearLaneFlags() {
        for (int i = 0; i < 5; i++) {
            laneJudgements[i] = 0;
            laneInWindow[i] = 0;
            noteEndFlags[i] = 0;
        }
    }


    // Sets the note's lane in the given flag array
    private void setLaneFlag(int note, int value, byte[] flags) {
        // This uses the same lane mapping as markGridCell, but types 5 and 6 set no flag.
        if (noteTypes[note] != 3 && noteTypes[note] != 4 && noteTypes[note] != 5 && noteTypes[note] != 6) {
            flags[noteTypes[note] + 1] = (byte) value;
            return;
        }
        if (noteTypes[note] == 3) {
            flags[0] = (byte) value;
            return;
        }
        if (noteTypes[note] == 4) {
            flags[noteTypes[note]] = (byte) value;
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
        if (noteTypes[note] != 3 && noteTypes[note] != 4 && noteTypes[note] != 5 && noteTypes[note] != 6) {
            flags[noteTypes[note] + 1] = (byte) value;
            // State 5 is left alone, and only a non-zero armed value sets 4, the "hit expected"
            // state.
            if (armed && value != 0 && laneStates[noteTypes[note] + 1] != 5) {
                laneStates[noteTypes[note] + 1] = 4;
            }
        } else if (noteTypes[note] != 4 && noteTypes[note] != 5 && noteTypes[note] != 6) {
            flags[0] = (byte) value;
            if (armed && value != 0 && laneStates[0] != 5) {
                laneStates[0] = 4;
            }
        } else if (noteTypes[note] != 5 && noteTypes[note] != 6) {
            flags[noteTypes[note]] = (byte) value;
            if (armed && value != 0 && laneStates[noteTypes[note]] != 5) {
                laneStates[noteTypes[note]] = 4;
            }
        } else if (noteTypes[note] == 6) {
            if (armed) {
                bonusSpanActive = true;
            } else if (bonusSpanActive) {
                bonusSpanActive = false;
                addFeverMeter(2000);
            }
        }
    }


    // Registers misses for lanes that expected a hit but were not locked
    private void resolveLaneStates() {
        for (int i = 0; i < 5; i++) {
            if (laneJudgements[i] == 0) {
                // stop extending held notes
                if (laneAnims[i << 1] == 1 && noteGrid[i][70] == 0) {
                    laneAnims[i << 1] = -1;
                }
                // Each unlocked lane's state is reset to 0 below. The many calls per frame from
                // drawLaneNotes therefore count a miss only once.
                if (laneStates[i] == 4 && failTime == -1L) {
                    if (playPhase == 2) {
                        judgeTextId = 53;
                        judgeTextFrames = 30;
                    }
                    registerHit(false, -1);
                    setSoundEnable(false);
                    missedNoteCount++;
                    bonusSpanActive = false;
                    laneHolds[i] = 0;
                }
                laneStates[i] = 0;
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
        // In noMissMode, misses are ignored but hits still count.
        if (noMissMode && !hit) {
            return;
        }
        updateGroove(hit);
        if (hit) {
            if (loading2) {
                failCount++;
            }
            hitStreak++;
            // every 8 hits in a row
            if (hitStreak - hitStreak / 8 * 8 == 0) {
                // This adds grooveLevel * 40. For example, hitStreak 16 then adds a further 20 * 3 = 60
                // through addFeverMeter.
                levelScore += grooveLevel * 20 << 1;
                addFeverMeter(20 * (hitStreak / 8 + 1));
                comboBurstTimer = 10;
                comboBurstLane = index;
            }
        } else {
            hitStreak = 0;
        }
    }


    /**
     * Draws the held part of the notes collected in holdSpans.
     *
     * @param finishNote Whether spans without a start row run to the bottom
     */
    private void drawLaneNotes(boolean finishNote) {
        resolveLaneStates();
        for (int i = 0; i < 10; i += 2) {
            // holdSpans holds a pair per lane: [start row, end row], with -1 meaning unset. The
            // final pass with finishNote draws bodies whose start never appeared on screen.
            if ((holdSpans[i] != -1 || finishNote) && holdSpans[i + 1] != -1) {
                int frame = i >> 1;
                int lanePalette = i >> 1;
                this.padY = fromFixedRounded(holdSpans[i + 1] * (perspectiveScale - (70 - holdSpans[i + 1] + 1)));
                this.padY += 80;
                int top = this.padY;
                int bottom;
                if (finishNote && holdSpans[i] == -1) {
                    bottom = 160;
                } else {
                    this.padY = fromFixedRounded(holdSpans[i] * (perspectiveScale - (70 - holdSpans[i] + 1)));
                    this.padY += 80;
                    bottom = this.padY;
                }

                // hold if held
                if (holdSpans[i] >= 70 || holdSpans[i] == -1) {
                    if (laneHolds[i >> 1] > 0) {
                        frame = 5 + i + (framePhase > 1 ? 0 : 1);
                        bottom = 160;
                        pendingSoundChange = pendingSoundChange != 2 ? 1 : 2;
                    } else if (noteGrid[i >> 1][70] != 0 && noteEndFlags[i >> 1] == 0) {
                        if (laneStates[i >> 1] == 5 || laneJudgements[i >> 1] != 0) {
                            continue;
                        }
                        lanePalette = spriteSheets[6].paletteCount - 1;
                        pendingSoundChange = 2;
                        bonusSpanActive = false;
                        laneAnims[i] = -1;
                    } else {
                        bottom = padRowY;
                    }
                }

                if (bottom - top > 0) {
                    int height = holdSpans[i + 1] * 3 / 100;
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
                holdSpans[i] = -1;
                holdSpans[i + 1] = -1;
            }
        }
    }


    private void drawPlayfield() {
        // draw timing bars
        pendingSoundChange = 0;
        int lastBarPos = -1;
        for (int i = 83; i >= 0; i--) {
            if (noteGrid[5][i] == 1 || noteGrid[5][i] == 3) {
                graphics.setColor(0xffffff);
                padY = fromFixedRounded(i * (perspectiveScale - (70 - i + 1)));
                updatePadHeight();
                padY += 80;
                graphics.drawLine(64 - (rowWidth >> 1), padY - 1, 64 + (rowWidth >> 1), padY - 1);
                graphics.drawLine(64 - (rowWidth >> 1), padY, 64 + (rowWidth >> 1), padY);

                if (lastBarPos != -1) {
                    graphics.setColor(0x8f8f8f);
                    // Rows run bottom (83) to top (0). This extra half-step line below the lowest
                    // bar is drawn only when a full step would leave the grid and the bar is type
                    // 1.
                    if (lastBarPos + (lastBarPos - i) >= 84 && noteGrid[5][lastBarPos] == 1) {
                        padY = fromFixedRounded((lastBarPos + (lastBarPos - i >> 1))
                                * (perspectiveScale - (70 - (lastBarPos + (lastBarPos - i >> 1)) + 1)));
                        updatePadHeight();
                        padY += 80;
                        graphics.drawLine(64 - (rowWidth >> 1), padY - 1, 64 + (rowWidth >> 1), padY - 1);
                    }
                    // This is the grey line halfway between this bar and the previous one.
                    padY = fromFixedRounded((lastBarPos - (lastBarPos - i >> 1))
                            * (perspectiveScale - (70 - (lastBarPos - (lastBarPos - i >> 1)) + 1)));
                    updatePadHeight();
                    padY += 80;
                    graphics.drawLine(64 - (rowWidth >> 1), padY - 1, 64 + (rowWidth >> 1), padY - 1);

                    // Above the topmost bar, a half-step line is added when a full step would pass
                    // row 0. It is shown only at or below y 80.
                    if (i - (lastBarPos - i) < 0) {
                        padY = fromFixedRounded((i - (lastBarPos - i >> 1))
                                * (perspectiveScale - (70 - (i - (lastBarPos - i >> 1)) + 1)));
                        updatePadHeight();
                        padY += 80;
                        if (padY >= 80) {
                            graphics.drawLine(64 - (rowWidth >> 1), padY - 1, 64 + (rowWidth >> 1), padY - 1);
                        }
                    }
                }
                lastBarPos = i;
            }
        }

        for (int p = 0; p < 10; ++p) {
            holdSpans[p] = -1;
        }

        // A hold already running at row 0 starts its span at the top edge.
        for (int laneIndex = 0; laneIndex < 5; laneIndex++) {
            if (noteGrid[laneIndex][0] == 2) {
                holdSpans[(laneIndex << 1) + 1] = 0;
            }
        }

        for (int i = 0; i < 84; i++) {
            for (int laneIndex = 0; laneIndex < 5; laneIndex++) {
                gridCell = noteGrid[laneIndex][i];
                if (gridCell == 1) {
                    if (i <= 0 || noteGrid[laneIndex][i - 1] != 0) {
                        holdSpans[laneIndex << 1] = i;
                        if (holdSpans[(laneIndex << 1) + 1] == -1) {
                            holdSpans[(laneIndex << 1) + 1] = 0;
                        }
                    }
                    drawLaneNotes(false);
                }
                if (gridCell == 3) {
                    holdSpans[(laneIndex << 1) + 1] = i;
                    drawLaneNotes(false);
                }
            }
        }
        // release!
        drawLaneNotes(true);

        if (pendingSoundChange == 1) {
            setSoundEnable(true);
        } else if (pendingSoundChange == 2) {
            setSoundEnable(false);
        }

        // draw buttons and sliding vertical animation
        graphics.setClip(0, 0, 128, 160);
        if (playPhase != 1) {
            for (int i = -2; i <= 2; i++) {
                padX = 64 + i * spriteSheets[5].getFrameWidth(14);
                // A padNudgeLane of i + 3 nudges lane i's selector left by 5 for one frame. The
                // negated value then nudges it right, and -10 matches no lane, which ends the
                // effect.
                if (padNudgeLane == i + 3) {
                    padX -= 5;
                    padNudgeLane = -padNudgeLane;
                } else if (padNudgeLane == -(i + 3)) {
                    padX += 5;
                    padNudgeLane = -10;
                }
                // alternate button graphics
                if (outerLanesUsed == 0 && (i == -2 || i == 2)) {
                    spriteSheets[5].setPalette(spriteSheets[5].paletteCount - 2);
                } else {
                    spriteSheets[5].setPalette(i + 2);
                }
                // selector
                spriteSheets[5].drawFrame(23, padX, padRowY, 0);

                // button graphic
                if (playPhase != 4 && playPhase != 3 && isHeld(buttonMaskTable[keyLayout][i + 2])) {
                    spriteSheets[5].drawFrame(14, 64 + i * spriteSheets[5].getFrameWidth(14), padRowY, 0);
                }
            }
        } else {
            drawCountdown();
        }

        for (int i = 0; i < 84; i++) {
            for (int laneIndex = 0; laneIndex < 5; laneIndex++) {
                // Notes at or below the hit line are drawn only while their lane is still armed
                // (state 4), so resolved notes vanish.
                if (noteGrid[laneIndex][i] == 1 && (i < 70 || i >= 70 && laneStates[laneIndex] == 4)) {
                    setPadPos(laneIndex, i);
                    spriteSheets[5].setPalette(laneIndex);
                    // In bonus mode the sprite index alternates by 33 every two frames.
                    if (feverActive && framePhase > 1) {
                        noteFrame += 33;
                    }
                    // render notes falling
                    spriteSheets[5].drawFrame(noteFrame, padX, padY, 0);
                }
            }
        }

        for (int i = -2; i <= 2; i++) {
            // alternate button graphics
            if (outerLanesUsed == 0 && (i == -2 || i == 2)) {
                spriteSheets[5].setPalette(spriteSheets[5].paletteCount - 2);
            } else {
                spriteSheets[5].setPalette(i + 2);
            }

            // pressed line
            if (laneAnims[i + 2 << 1] != -1 && playPhase == 2) {
                spriteSheets[5].drawAnimFrame(laneAnims[i + 2 << 1], laneAnims[(i + 2 << 1) + 1],
                        64 + i * spriteSheets[5].getFrameWidth(14), padRowY, 0);
            }
            if (tutorialId != -1) {
                drawLaneLabel(i + 2);
            }
        }
    }


    private static void setSoftkeyMode(int value) {
        softkeyMode = value;
    }


    private static void drawSoftkeys() {
        // && binds before ||, so the null check applies only when appState is not 0.
        if (spriteSheets[3] == null && appState != 0 || softkeyMode == 20 || appState == 5) {
            return;
        }
        if (softkeyMode == 0 || softkeyMode == 1 || softkeyMode == 2) {
            spriteSheets[3].drawFrame(1, 10, 160, 0);
        }
        if (softkeyMode == 1) {
            spriteSheets[3].drawFrame(0, 10, 160, 0);
        }
        if (softkeyMode == 4) {
            spriteSheets[3].drawFrame(0, 10, 160, 0);
        }
        if (softkeyMode == 2 || softkeyMode == 3) {
            spriteSheets[3].drawFrame(2, 118, 160, 0);
        }
    }


    private void drawHud() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, spriteSheets[8].getFrameHeight(0));
        graphics.setColor(0xd56a00);
        graphics.drawLine(0, spriteSheets[8].getFrameHeight(0), 128, spriteSheets[8].getFrameHeight(0));
        drawString(0, spriteSheets[1], "$" + levelScore, 126, 1, Graphics.TOP | Graphics.RIGHT);
        drawString(0, spriteSheets[1], "" + totalHits,
                80 - (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing), 1, Graphics.TOP | Graphics.HCENTER);
        spriteSheets[8].drawFrame(0, 0, 0, 0);
        if (grooveGauge <= 3 && gaugeWarningTimer > grooveGauge) {
            graphics.setColor(0xff0000);
            graphics.drawRoundRect(0, 0, spriteSheets[8].getFrameWidth(0) - 2, spriteSheets[8].getFrameHeight(0), 2, 2);
        }
        int fill;
        if (grooveGauge > 3) {
            fill = 3 + gaugeStepWidth * (grooveGauge - 3);
        } else {
            fill = 3 + gaugeStepWidth * grooveGauge / 4;
        }
        int x = fill * spriteSheets[8].getFrameWidth(0) / 50;
        int jitter = framePhase > 1 ? 0 : 1;
        spriteSheets[8].drawFrame(1, x - jitter, 0, 0);
        if (grooveGauge <= 3 && gaugeWarningTimer > grooveGauge) {
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 0, 127, 159);
        }
    }


    // Draws the track progress marker
    private void drawProgressBar() {
        int y;
        // A negative elapsed time keeps the marker at the bottom. The clamp below stops it at the
        // top once the time passes the limit.
        if (songTime < 0L) {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4);
        } else if (careerMode) {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4) - fromFixedRounded(toFixedPoint((int) songTime)
                    / levelSettings[levelIndex * 6 + 2] * (spriteSheets[8].getFrameHeight(2) - 4));
        } else {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4) - fromFixedRounded(toFixedPoint((int) songTime)
                    / songLengths[freePlaySong] * (spriteSheets[8].getFrameHeight(2) - 4));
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
        if (feverMeter == 6000 || feverActive) {
            // A full meter or bonus mode shakes the frame by -2..1 pixels, following framePhase.
            x = 112 + (framePhase > 1 ? -framePhase + 1 : framePhase);
        }
        meterSprites[0].drawFrame(0, x, 80, 0);
        // The fill scales to the sprite height. For example, 3000 with a 40-pixel sprite shows 20
        // pixels, clipped upward from the middle.
        int fill = feverMeter * meterSprites[1].getFrameHeight(0) / 6000;
        graphics.setClip(0, 80 + (meterSprites[1].getFrameHeight(0) >> 1) - fill, 128, fill);
        if (feverMeter == 6000) {
            // At full, the fill moves twice the offset in the other direction, so it shakes
            // against the frame.
            x -= (framePhase > 1 ? -framePhase + 1 : framePhase) << 1;
        }
        meterSprites[1].drawFrame(0, x, 80, 0);
        graphics.setClip(0, 0, 128, 160);
        if (playPhase != 2) {
            return;
        }
        if (feverMeter == 6000) {
            // -1 means the message has not started. The first text shows for 40 frames, then the
            // second stays while the meter is full.
            if (fullMeterTextTimer == -1) {
                fullMeterTextTimer = 40;
            }
            if (fullMeterTextTimer > 0) {
                fullMeterTextTimer--;
                drawOneWordPerLine(0, spriteSheets[2], getString(55), 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                return;
            }
            drawOneWordPerLine(0, spriteSheets[2], getString(56), 64, 40 - (spriteSheets[2].getLineHeight() << 1) + 10, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        // Dropping below full resets the timer, so the first message shows again the next time the
        // meter fills.
        fullMeterTextTimer = -1;
    }


    private void drawStatusIcons() {
        int totalSlots = 8;
        int fillCount = hitStreak / totalSlots;
        int fillStart = totalSlots - (hitStreak - fillCount * totalSlots);
        this.padY = 80;
        int filledFrame = (fillCount > 0) ? (fillCount - 1) : fillCount;
        for (int i = 0; i < 3; ++i) {
            this.padY -= spriteSheets[7].getFrameHeight(i) >> 1;
        }
        for (int i = 0; i < totalSlots; ++i) {
            int frame = (i >= fillStart && filledFrame + 1 < spriteSheets[7].paletteCount && hitStreak > 8) ? (filledFrame + 1) : filledFrame;
            if (frame >= spriteSheets[7].paletteCount) {
                frame = spriteSheets[7].paletteCount - 1;
            }
            if ((i & 1) == 0) {
                if (i == 6 || (hitStreak < 8 && i < fillStart)) {
                    spriteSheets[7].setPalette(0);
                    spriteSheets[7].drawFrame(i >> 1, 128, 160, 0);
                }
                if (hitStreak >= 8 || i >= fillStart) {
                    spriteSheets[7].setPalette(frame);
                    spriteSheets[7].drawFrame(i + totalSlots >> 1, 128, 160, 0);
                }
            } else {
                if (i == 7 || (hitStreak < 8 && i < fillStart)) {
                    spriteSheets[7].setPalette(0);
                    spriteSheets[7].drawFrame(i >> 1, 0, 160, 1);
                }
                if (hitStreak >= 8 || i >= fillStart) {
                    spriteSheets[7].setPalette(frame);
                    spriteSheets[7].drawFrame(i + totalSlots >> 1, 0, 160, 1);
                }
            }
        }
    }


    private void drawComboBurst() {
        if (playPhase == 3) {
            return;
        }
        if (comboBurstTimer > 0) {
            int frame = comboBurstTimer % spriteSheets[5].getAnimLength(2);
            if (feverActive) {
                for (int i = 0; i < 5; ++i) {
                    if (((10 - comboBurstTimer) < 5 || i == 2) && (10 - comboBurstTimer == i || (10 - comboBurstTimer) >= 5) && comboBurstTimer > 8) {
                        setPadPos(i, 69);
                        spriteSheets[5].setPalette(i);
                        spriteSheets[5].drawAnimFrame(2, frame, this.padX, this.padY, 0);
                    }
                }
            } else {
                if (laneAnims[comboBurstLane << 1] != -1 && comboBurstTimer > 8) {
                    setPadPos(comboBurstLane, 69);
                    spriteSheets[5].setPalette(comboBurstLane);
                    spriteSheets[5].drawAnimFrame(2, frame, this.padX, this.padY, 0);
                }
                int textIndex = 40 + (hitStreak / 8 - 1);
                if (textIndex > 43) {
                    textIndex = 43;
                }
                if (textIndex < 40) {
                    textIndex = 40;
                }
                if (feverMeter == 6000) {
                    drawString(0, spriteSheets[1], getString(textIndex), 64, spriteSheets[8].getFrameHeight(0) + (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing), Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    drawString(0, spriteSheets[1], getString(textIndex), 64, 40, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
            --comboBurstTimer;
        } else {
            comboBurstLane = -1;
        }
    }


    private void handlePauseSettingsInput() {
        if (isPressed(32768)) {
            pauseSubScreen = 0;
        } else if (isPressed(65536) || isReleased(16416)) {
            if (menuCursor == 2) {
                keyLayout = (keyLayout + 1 & 0x1);
            } else if (menuCursor == 3) {
                ++languageIndex;
                if (languageIndex >= 7) {
                    languageIndex = 0;
                }
                loadResourceChunks("/str", 1 << 0 + 2 * languageIndex | 1 << 1 + 2 * languageIndex);
                storeStringData(0, takeChunk(0 + 2 * languageIndex), takeChunk(1 + 2 * languageIndex));
                unloadResources();
                paintFrame();
            } else if (menuCursor == 0) {
                musicOn = !musicOn;
                if (musicOn) {
                    musicResumeDelay = 1500;
                }
            } else if (menuCursor == 1) {
                vibrationEnabled = !vibrationEnabled;
                if (vibrationEnabled) {
                    vibrateIfAllowed(100);
                }
            }
        }
        if (isPressed(2304)) {
            if (++menuCursor == 4) {
                ++menuCursor;
            }
            if (menuCursor >= 5) {
                menuCursor = 0;
            }
        } else if (isPressed(1028)) {
            if (--menuCursor == 4) {
                --menuCursor;
            }
            if (menuCursor < 0) {
                menuCursor = 3;
            }
        }
    }


    private void drawPauseSettings() {
        this.drawPanelBackground();
        drawString(((menuCursor == 0) ? 1 : 0), spriteSheets[1], (musicOn ? (new StringBuffer().append(getString(33)).append(" ").append(getString(29)).toString()) : (new StringBuffer().append(getString(33)).append(" ").append(getString(30)).toString())), 30 + spriteSheets[3].getFrameWidth(3), 49, Graphics.TOP | Graphics.LEFT);
        int secondRowY = 49 + (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing);
        drawString(((menuCursor == 1) ? 1 : 0), spriteSheets[1], (vibrationEnabled ? (new StringBuffer().append(getString(34)).append(" ").append(getString(29)).toString()) : (new StringBuffer().append(getString(34)).append(" ").append(getString(30)).toString())), 30 + spriteSheets[3].getFrameWidth(3), secondRowY, Graphics.TOP | Graphics.LEFT);
        int rowY = secondRowY + (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing);
        drawString(((menuCursor == 2) ? 1 : 0), spriteSheets[1], (new StringBuffer().append(getString(32)).append(" ").append(keyLayout + 1).toString()), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
        rowY += (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing);
        drawString(((menuCursor == 3) ? 1 : 0), spriteSheets[1], getString(9 + languageIndex), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
        spriteSheets[3].drawFrame(3 + blinkPhase, 30, 49 + menuCursor * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + (spriteSheets[3].getFrameHeight(3) >> 1), 0);
    }


    private void handlePauseMenuInput() {
        if (isPressed(32768) || (isPressed(65536) || isReleased(16416)) && this.pauseMenuCursor == 0) {
            this.resumeFromPause();
        } else if (isPressed(65536) || isReleased(16416)) {
            if (this.pauseMenuCursor == 5) {
                pauseSubScreen = 3;
                this.enterMode(2);
            } else if (this.pauseMenuCursor == 3) {
                this.enterMode(2);
                pauseSubScreen = 4;
            } else if (this.pauseMenuCursor == 4) {
                pauseSubScreen = 2;
                this.enterMode(2);
            } else if (this.pauseMenuCursor == 2) {
                pauseSubScreen = 5;
                menuCursor = 0;
            } else if (this.pauseMenuCursor == 1) {
                setSoftkeyMode(3);
                this.drawPanelBackground();
                menuCursor = 0;
                helpPage = 0;
                System.gc();
                savedSoftkeyMode = softkeyMode;
                pauseSubScreen = 1;
            }
        }
        if (isPressed(1028)) {
            this.pauseMenuCursor = ((this.pauseMenuCursor == 0) ? 5 : (this.pauseMenuCursor - 1));
        } else if (isPressed(2304)) {
            this.pauseMenuCursor = ((this.pauseMenuCursor == 5) ? 0 : (this.pauseMenuCursor + 1));
        }
    }


    private void drawPanelBackground() {
        paintFrame();
        graphics.setColor(6208);
        graphics.fillRect(0, 49 - (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing), 128, 8 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing));
        graphics.setColor(16777215);
        graphics.drawRect(0, 49 - (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing), 127, 8 * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing));
    }


    private void drawPauseMenu() {
        if (pauseSubScreen != 1 && pauseSubScreen != 5) {
            this.drawPanelBackground();
            drawString(((this.pauseMenuCursor == 0) ? 1 : 0), spriteSheets[1], getString(35), 30 + spriteSheets[3].getFrameWidth(3), 49, Graphics.TOP | Graphics.LEFT);
            int rowY = 49 + (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing);
            drawString(((this.pauseMenuCursor == 1) ? 1 : 0), spriteSheets[1], getString(39), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + spriteSheets[1].spacing;
            drawString(((this.pauseMenuCursor == 2) ? 1 : 0), spriteSheets[1], getString(31), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + spriteSheets[1].spacing;
            drawString(((this.pauseMenuCursor == 3) ? 1 : 0), spriteSheets[1], getString(36), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + spriteSheets[1].spacing;
            drawString(((this.pauseMenuCursor == 4) ? 1 : 0), spriteSheets[1], getString(37), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            rowY += spriteSheets[1].getLineHeight() + spriteSheets[1].spacing;
            drawString(((this.pauseMenuCursor == 5) ? 1 : 0), spriteSheets[1], getString(38), 30 + spriteSheets[3].getFrameWidth(3), rowY, Graphics.TOP | Graphics.LEFT);
            spriteSheets[3].drawFrame(3 + blinkPhase, 30, 49 + this.pauseMenuCursor * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + (spriteSheets[3].getFrameHeight(3) >> 1), 0);
        }
    }


    private void showPopup(int popupValue) {
        this.popupTimer = 60;
        this.popupTextId = popupValue;
    }


    private void updatePopup() {
        if (playPhase == 3) {
            return;
        }
        if (this.popupTimer > 0) {
            setPadPos(2, 70);
            drawString(0, spriteSheets[1], getString(this.popupTextId), this.padX, this.padY - (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) - (30 - this.popupTimer), Graphics.VCENTER | Graphics.HCENTER);
            this.popupTimer -= 2;
        }
    }


    private void drawHint() {
        if (this.judgeTextId == -1) {
            return;
        }
        int textY;
        if (endingStep == 5 && playPhase == 4) {
            textY = 107;
        } else {
            textY = 53;
        }
        drawString(0, spriteSheets[2], getString(this.judgeTextId), 64, textY, Graphics.VCENTER | Graphics.HCENTER);
    }


    private static void drawSongStartText() {
        if (-songTime > 300L) {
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
        if (this.judgeTextFrames > 0 && this.judgeTextId != -1) {
            spriteSheets[1].setPalette(0);
            spriteSheets[1].drawText(getString(this.judgeTextId), 127, 80 + (this.meterSprites[0].getFrameHeight(0) >> 1), Graphics.HCENTER | Graphics.RIGHT);
            --this.judgeTextFrames;
        } else if (failTime == -1L && playPhase != 4) {
            this.judgeTextId = -1;
        }
        this.streakMultiplier = hitStreak / 8 + 1;
        this.streakMultiplier = Math.min(this.streakMultiplier, 5);
        if (this.streakMultiplier > 1) {
            drawString(0, spriteSheets[1], new StringBuffer().append("X").append(this.streakMultiplier).toString(), 127, 80 + (this.meterSprites[0].getFrameHeight(0) >> 1) + (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing), Graphics.HCENTER | Graphics.RIGHT);
        }
    }


    private void drawHelpPage() {
        if (helpPage + 103 < 110) {
            drawTextLine(1, getString(102), 64, 49, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            drawTextLine(1, getString(109), 64, 49, Graphics.VCENTER | Graphics.HCENTER);
        }
        spriteSheets[0].spacing =  1;
        drawCenteredText(0, getString(helpPage + 103), 64, 80, 124, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing << 1, 0);
        spriteSheets[0].spacing =  0;
        drawHelpPageArrows();
    }


    private static void drawHelpPageArrows() {
        spriteSheets[3].drawFrame(3 + blinkPhase, 128 - spriteSheets[3].getFrameWidth(3), 49, 0);
        spriteSheets[3].drawFrame(5 + blinkPhase, spriteSheets[3].getFrameWidth(5), 49, 0);
    }


    private void loadFont() {
        if (spriteSheets[0] != null) {
            return;
        }
        spriteSheets[0] = new Sprite();
        this.loadResourceChunks("/d0", 3L);
        this.charMapData = takeChunk(0);
        spriteSheets[0].load(takeChunk(1), 0);
        unloadResources();
        Sprite.setCharMap(this.charMapData);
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
        spriteSheets[0].drawLayout(text, layout, x, y, startLine, (menuScreen == 11) ? ((160 - menuBarsSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - menuBarsSprite.getFrameHeight(0)) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing)) : 4, textAnchor);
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
        this.drawStyledText(color, text, x, y - ((spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) * visibleLines >> 1), width, layoutHeight, startLine, Graphics.TOP | Graphics.HCENTER);
    }


    // Replaces the NAME and VERSION placeholders in the given string entry
    private static String expandPlaceholders(int index) {
        String characterName = null;
        String text = getString(index);
        int pos = text.indexOf("NAME");
        while (pos != -1) {
            if (characterName == null) {
                characterName = getString(89 + selectedCharacter);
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
        panelTextId = -1;
    }


    private static void initPanel() {
        if (menuSprite != null) {
            menuSpriteX = -menuSprite.getFrameWidth(0);
        }
        panelOpenHeight = 2;
    }


    private void showPanel(int textId) {
        this.setupPanel(textId, false);
    }


    private void setupPanel(int textId, boolean fullWidth) {
        panelTextId = textId;
        panelFirstLine = 0;
        panelPageTime = 0;
        panelTextWidth = (fullWidth ? 124 : 60);
        int offset = 0;
        menuSpriteShift = 0;
        if (languageIndex == 1 && !fullWidth) {
            offset = 5;
        }
        panelTextX = (fullWidth ? 64 : (menuSprite.getFrameWidth(0) + 32 - offset));
        if (panelTextId != -1 && menuDefinitions[menuScreen][2] != 2) {
            short[] layout = spriteSheets[0].layoutText(expandPlaceholders(panelTextId), panelTextWidth, 30);
            panelLineCount = layout[0];
        } else {
            panelLineCount = 0;
        }
    }


    private void updateScroll() {
        panelPageTime += (int)frameDelta;
        if ((panelPageTime > 500 || panelLineCount <= 4) && (isReleased(16416) || isPressed(65536))) {
            if (4 >= panelLineCount - panelFirstLine) {
                this.dispatchNavigation();
            } else {
                panelFirstLine += 4;
                panelPageTime = 0;
            }
        }
    }


    private static void animatePanel() {
        if (panelOpenHeight < 34) {
            panelOpenHeight += 6;
            if (panelOpenHeight > 34) {
                panelOpenHeight = 34;
            }
        } else if (menuSpriteX < 0) {
            if (menuSprite != null) {
                menuSpriteX += menuSprite.getFrameWidth(0) / 5;
                if (menuSpriteX <= 0) {
                    return;
                }
            }
            menuSpriteX = 0;
        }
    }


    private void drawPanel() {
        if (panelTextId != -1 && (menuDefinitions[menuScreen][2] != 2 || levelListPhase == 1)) {
            graphics.setColor(0);
            graphics.fillRect(0, 126 + -menuBarsSprite.getFrameHeight(1), 128, panelOpenHeight);
            graphics.setColor(16777215);
            graphics.drawRect(0, 126 + -menuBarsSprite.getFrameHeight(1), 127, panelOpenHeight);
            if (panelOpenHeight == 34 && menuSpriteX == 0) {
                if (menuDefinitions[menuScreen][2] != 2 && menuDefinitions[menuScreen][2] != 7) {
                    drawCenteredText(0, expandPlaceholders(panelTextId), panelTextX, 143 + -menuBarsSprite.getFrameHeight(1), panelTextWidth, 30, panelFirstLine);
                    this.drawContinueDots();
                } else {
                    if (levelListPhase == 3) {
                        return;
                    }
                    int titleY = 126 + -menuBarsSprite.getFrameHeight(1) + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 1);
                    if (careerMode) {
                        int titleId;
                        if (levelIndex == 0) {
                            titleId = 274;
                        } else {
                            titleId = levelSettings[levelIndex * 6 + 0] + 375;
                        }

                        drawTextLine(0, getString(titleId), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0>>2, titleY, Graphics.TOP | Graphics.LEFT);

                    }else {
                        drawTextLine(0, getString(menuCursor + 375), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2, titleY, Graphics.TOP | Graphics.LEFT);
                    }
                    int savedSpacing = spriteSheets[0].spacing;
                    spriteSheets[0].spacing =  3;
                    titleY += spriteSheets[0].getLineHeight() + spriteSheets[0].spacing + 1;
                    int typeKey = 0;
                    if (careerMode) {
                        if (levelSettings[levelIndex * 6 + 1] == 10) {
                            typeKey = 0;
                        } else if (levelSettings[levelIndex * 6 + 1] == 5) {
                            typeKey = 1;
                        } else {
                            typeKey = 2;
                        }
                    }else {
                        typeKey = freePlayDifficulty;
                    }
                    drawTextLine(0, getString(393 + typeKey), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2, titleY, Graphics.TOP | Graphics.LEFT);
                    titleY += spriteSheets[0].getLineHeight() + spriteSheets[0].spacing + 1;
                    drawTextLine(0, getString(396), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing >> 2, titleY, Graphics.TOP | Graphics.LEFT);
                    if (careerMode) {
                        drawTextLine(0, formatNumber(scoreTable[levelIndex + levelSettings.length / 6]), 127, titleY, Graphics.TOP | Graphics.RIGHT);
                    } else {
                        drawTextLine(0, formatNumber(scoreTable[(levelSettings.length / 6 << 1) + freePlayDifficulty * 8 + menuCursor]), 127, titleY, Graphics.TOP | Graphics.RIGHT);
                    }
                    spriteSheets[0].spacing =  savedSpacing;
                }
            }
        }
    }


	private void drawStatus() {

		// -1 skips the whole status panel, including animatePanel.
		if (panelTextId == -1)
			return;

		if ((menuDefinitions[menuScreen][2] != 2) && (menuDefinitions[menuScreen][2] != 7)
				&& (menuDefinitions[menuScreen][2] != 13)) {

			if (languageIndex == 1)
				menuSpriteShift = 14;
			menuSprite.drawFrame(0, menuSpriteX - menuSpriteShift, 160 + -menuBarsSprite.getFrameHeight(1), 0);
		}

		animatePanel();

	}


	private void drawContinueDots() {

		// Drawn only on animation frame 0, which makes the warning blink.
		if ((panelPageTime > 500) && (blinkPhase == 0)) {
			graphics.setColor(0xFF0000);
			drawTextLine(0, "...", 124,
					126 + -menuBarsSprite.getFrameHeight(1) + 34
							- (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing),
					Graphics.TOP | Graphics.RIGHT);
		}

	}


	/**
	 * Leaves cheatModulus at 10000, so appendDigit keeps a five-digit buffer.
	 */
	private void resetCheatInput() {

		noMissMode = false;
		allStagesOpen = false;
		cheatDigits = 0;
		cheatModulus = 1;
		for (int i = 1; i < 5; i++)
			cheatModulus *= 10;
	}


	private void forceSongClear() {

		// Only acts in appState 8 in play phase 2. Career mode takes the level's own duration
		// (field 2); free play takes the song's length.
		if ((appState == 8) && (playPhase == 2)) {
			if (careerMode)
				songTime = levelSettings[(levelIndex * 6) + 2];
			else
				songTime = songLengths[freePlaySong];
			totalHits = playableNoteCount;
		}
	}


	private void forceSongFail() {

		if ((appState == 8) && (playPhase == 2)) {
			grooveGauge = -1;
			updateGroove(false);
		}
	}


	private void enableNoMiss() {

		noMissMode = true;
	}


	private void disableNoMiss() {

		noMissMode = false;
	}


	// keeps the last five digits typed
	private void appendDigit(int digit) {

		cheatDigits %= cheatModulus;
		cheatDigits = (cheatDigits * 10) + digit;
	}


	private void handleCheatCode() {

		switch (cheatDigits) {
			case 77777 :
				disableNoMiss();
				cheatDigits = 0;
				break;
			case 99999 :
				enableNoMiss();
				cheatDigits = 0;
				break;
			case 77997 :
				forceSongClear();
				cheatDigits = 0;
				break;
			case 79797 :
				allStagesOpen = true;
				for (int i = 0; i < (levelSettings.length / 6) - 1; i++)
					scoreTable[i] = 1;
				cheatDigits = 0;
				break;
			case 99779 :
				forceSongFail();
				cheatDigits = 0;
				break;
		}

	}


	private void readKeyDigits() {


		// A zero modulus turns digit entry off entirely.
		if (cheatModulus == 0)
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
			 menuCursor++;
			 if ( menuCursor >= 8) {
				 menuCursor = 0;
				 firstVisibleRow = 0;
			 }
			 if ( menuCursor - firstVisibleRow >= 5)
				 firstVisibleRow = ( menuCursor - 5 + 1);
			 previewTimer = 0;
			 showPanel(375 +  menuCursor);
		 } else if (isPressed(1028)) {
			 menuCursor--;
			 if ( menuCursor < 0)
				 menuCursor = 7;
			 previewTimer = 0;
			 showPanel(375 +  menuCursor);
		 }

		 // Keeps the selection within the five visible rows: firstVisibleRow = selection - 4 pins it
		 // to the last row. After wrapping from 0 to 7, the offset becomes 3.
		 if ( menuCursor - firstVisibleRow >= 4)
			 firstVisibleRow = ( menuCursor - 5 + 1);

		 if ( menuCursor < firstVisibleRow)
			 firstVisibleRow = menuCursor;

	}


	private void drawSongList() {

		int index = firstVisibleRow;
		int i = 0;

		// Draws at most five rows starting at firstVisibleRow; the selected row uses style 1.
		while ((index < 8) && (i < 5) ) {
			if (index ==  menuCursor)
				drawString(1, spriteSheets[1], getString(275 + index),
						spriteSheets[3].getFrameWidth(5) << 1,
						i * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + 2,
						Graphics.TOP | Graphics.LEFT);
			else
				drawString(0, spriteSheets[1], getString(275 + index),
						spriteSheets[3].getFrameWidth(5) << 1,
						i * (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + menuBarsSprite.getFrameHeight(0) + 2,
						Graphics.TOP | Graphics.LEFT);
			index++;
			i++;
		}

		drawSongListArrows();
	}


	private void drawSongListCursor() {

		int y = ( menuCursor - firstVisibleRow + 1)
				* (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0))
				- ((spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) >> 1)
				+ menuBarsSprite.getFrameHeight(0) + 2 - 1;
		short cursorLeft = spriteSheets[3].getFrameWidth(5);

		// The selection on a sixth row would be off the window, so the cursor is drawn one row
		// higher.
		if ( menuCursor - firstVisibleRow == 5)
			y = ( menuCursor - firstVisibleRow)
					* (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0))
					- ((spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) >> 1)
					+ menuBarsSprite.getFrameHeight(0) + 2 - 1;

		spriteSheets[3]
				.drawFrame(3 + blinkPhase, cursorLeft, y, 0);
	}


	private void drawSongListArrows() {

		spriteSheets[3].drawFrame(13 + blinkPhase, 64,
				menuBarsSprite.getFrameHeight(0) + 2 - spriteSheets[3].getFrameHeight(13),
				0);
		spriteSheets[3].drawFrame(15 + blinkPhase, 64,
				126 + -menuBarsSprite.getFrameHeight(1) + 2 - spriteSheets[3].getFrameHeight(15) - 10,
				0);
	}


	private static void initProgress() {

		// Sized 2n + 24 to match the three sections of the save record.
		scoreTable = new int[((levelSettings.length / 6) << 1) + 24];

		for (int i = 0; i < scoreTable.length; i++)
			scoreTable[i] = 0;

		unlockedStage = 0;
	}


	private static boolean isGroupComplete() {

		// The last group always counts as incomplete, so the caller never advances past it.
		if ( unlockedStage >= ( stageTable.length / 3) - 1)
			return false;

		int count = 0;
		for (int i = stageTable[( unlockedStage * 3)]; i <= stageTable[( unlockedStage * 3) + 1]; i++)
			if (scoreTable[i] > 0)
				count++;
		// The group is complete only when every level from its first to its last index has a
		// nonzero score.
		if (count == stageTable[( unlockedStage * 3) + 1] - stageTable[( unlockedStage * 3)] + 1)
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
			 menuCursor++;
			 if ( menuCursor >= (15 + 7 + 1))
				 menuCursor = 0;
		 }

		 if (isPressed(4112)) {
			 menuCursor--;
			 if ( menuCursor < 0)
				 menuCursor = (15 + 7 + 1) - 1;
		 }

	}


	private void drawIconDetails() {

		int index;
		// One achievement bit per icon; all 23 fit in the int mask.
		if ((earnedAchievements & (1 << menuCursor)) != 0) {
			index = 350 + menuCursor;
			drawTextLine(0, getString(327 + menuCursor),
					64, menuBarsSprite.getFrameHeight(0),
					Graphics.TOP | Graphics.HCENTER);
		} else {
			index = 373;
			drawTextLine(0, getString(374),
					64, menuBarsSprite.getFrameHeight(0),
					Graphics.TOP | Graphics.HCENTER);
		}

		iconSprites[ menuCursor].drawFrame(0, 64, 80, 0);
		// The width used for wrapping below is computed with spacing 1, and spacing is reset to 0
		// afterwards because the other text draws assume it.
		spriteSheets[0].spacing = 1;
		drawStyledText(0, getString(index),
				64, 160 - menuBarsSprite.getFrameHeight(0) - 10,
				86,
				(spriteSheets[0].getLineHeight() + spriteSheets[0].spacing) * 10,
				0, Graphics.TOP | Graphics.HCENTER);

		spriteSheets[0].spacing = 0;
		drawTextLine(0,
				new StringBuffer().append("").append( menuCursor + 1).append("/")
						.append(15 + 7 + 1).toString(),
				64, 160
						- (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing)
						- menuBarsSprite.getFrameHeight(1),
				Graphics.TOP | Graphics.HCENTER);
	}


	private static void drawIconArrows() {

		spriteSheets[3].drawFrame(5 + blinkPhase, 32, 80, 0);
		spriteSheets[3].drawFrame(3 + blinkPhase, 96, 80, 0);
	}


	private void drawSelectedIcon() {

		drawTextLine(0, getString(322),
					64, menuBarsSprite.getFrameHeight(0),
					Graphics.TOP | Graphics.HCENTER);
		iconSprites[levelSettings[(levelIndex * 6) + 4]].drawFrame(0,
				32,
				menuBarsSprite.getFrameHeight(0) + ((characterSprites[selectedCharacter].getFrameHeight(0) >> 1))
						+ ((iconSprites[levelSettings[(levelIndex * 6) + 4]].getFrameHeight(0) >> 1)),
				0);
		characterSprites[selectedCharacter].drawFrame(0,
				85 + (characterSprites[selectedCharacter].getFrameWidth(0) >> 2),
				menuBarsSprite.getFrameHeight(0) + ((characterSprites[selectedCharacter].getFrameHeight(0) >> 2)),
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

		promotionBadgeOn = data[0] == 1;

		vibrationEnabled = data[1] == 1;

		languageIndex = data[4];

		tutorialSeen = data[2];
		levelIndex = data[3];

		// Multi-byte fields are little-endian, and the & 0xFF masks stop Java's signed bytes from
		// sign-extending into the upper bits.
		totalMoney = data[5] & 0xFF;
		totalMoney |= (data[6] & 0xFF) << 8;
		totalMoney |= (data[7] & 0xFF) << 16;
		totalMoney |= (data[8] & 0xFF) << 24;

		earnedAchievements = data[9] & 0x000000FF;
		earnedAchievements |= (data[10] & 0x000000FF) << 8;
		earnedAchievements |= (data[11] & 0x000000FF) << 16;
		earnedAchievements |= (data[12] & 0x000000FF) << 24;

		keyLayout = data[13];

		for (int i = 0; i < ( stageTable.length / 3); i++)
			if ((levelIndex >= stageTable[(i * 3)])
					&& (levelIndex <= stageTable[(i * 3) + 1])) {
				stageIndex = i;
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

		// Each level with a nonzero flag moves unlockedStage to its group, so it ends on the highest
		// group containing any completed level.
		for (int i = 0; i < (levelSettings.length / 6); i++) {
			scoreTable[i] = data[14 + i];

			if (scoreTable[i] > 0)
				for (int j = 0; j < ( stageTable.length / 3); j++)
					if ((i >= stageTable[(j * 3)]) && (i <= stageTable[(j * 3) + 1])) {
						 unlockedStage = j;
						break;
					}
		}

		// A fully completed group unlocks the next one. isGroupComplete never reports the last
		// group, so unlockedStage stays a valid group index.
		if (isGroupComplete())
			unlockedStage++;

		// highestVenue becomes one less than the largest venue value (field 3 of the 6-int level
		// record) among levels up to the end of the reached group.
		for (int i = 0; i <= stageTable[( unlockedStage * 3) + 1]; i++)
			if (highestVenue < levelSettings[(i * 6) + 3])
				highestVenue = levelSettings[(i * 6) + 3];

		highestVenue--;

		computeCompletion();
	}


	private void saveProgress() {

		// The record is 14 header bytes, one completion byte per level, one 4-byte little-endian
		// int per level, then 24 more 4-byte ints (96 bytes). With 45 levels that is 14 + 45 + 180
		// + 96 = 335 bytes. loadProgress rejects any other length, so changing this layout
		// discards existing saves.
		byte[] data = new byte[14 + (levelSettings.length / 6) + (levelSettings.length / 6) * 4 + 96];

		data[0] = (byte) (promotionBadgeOn ? 1 : 0);
		data[1] = (byte) (vibrationEnabled ? 1 : 0);

		data[2] = (byte) tutorialSeen;

		// Byte 3 holds the first level of the current group with a zero score. If every level in
		// the group is scored, nothing is written and byte 3 stays 0.
		for (int i = stageTable[( unlockedStage * 3)]; i <= stageTable[( unlockedStage * 3) + 1]; i++)
			if (scoreTable[i] == 0) {
				data[3] = (byte) i; // level
				break;
			}

		data[4] = (byte) languageIndex;

		data[5] = (byte) (totalMoney & 0x000000FF);
		data[6] = (byte) ((totalMoney & 0x0000FF00) >> 8);
		data[7] = (byte) ((totalMoney & 0x00FF0000) >> 16);
		data[8] = (byte) ((totalMoney & 0xFF000000) >> 24);

		data[9] = (byte) (earnedAchievements & 0x000000FF);
		data[10] = (byte) ((earnedAchievements & 0x0000FF00) >> 8);
		data[11] = (byte) ((earnedAchievements & 0x00FF0000) >> 16);
		data[12] = (byte) ((earnedAchievements & 0xFF000000) >> 24);

		data[13] = (byte) keyLayout;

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
		completionPercent = (count * 100) / (levelSettings.length / 6);
	}


	private void resetProgress() {

		if (scoreTable != null)
			for (int i = 0; i < scoreTable.length; i++)
				scoreTable[i] = 0;

		 unlockedStage = 0;
		highestVenue = 0;
		levelIndex = 0;
		stageIndex = 0;

		thresholdTableIndex = 0;
		totalMoney = 0;
		selectedCharacter = -1;
		keyLayout = 0;
		tutorialSeen = 0;
		vibrationEnabled = true;

		earnedAchievements = 0;

		// earnedAchievements was just zeroed, so every level icon that exists gets state 1 here; an
		// icon index of -1 means the level has none.
		if (iconSprites != null)
			for (int i = 0; i < (levelSettings.length / 6); i++)
				if (levelSettings[(i * 6) + 4] == -1);
				else if ((earnedAchievements & (1 << levelSettings[(i * 6) + 4])) != 0)
					iconSprites[levelSettings[(i * 6) + 4]].setPalette(0);
				else
					iconSprites[levelSettings[(i * 6) + 4]].setPalette(1);

		saveProgress();

		// This must come after saveProgress, which sets fullVersion to true.
		fullVersion = false;
	}


	private void drawGroupTitle() {

		drawBoldText(0, getString(stageTable[(stageIndex * 3) + 2]), 64, 53,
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
			resourceEntryCount = (in.read() & 0xff);
			resourceEntryCount += ((in.read() & 0xff) << 8);

			int[] offsets = new int[resourceEntryCount];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = (in.read() & 0xff);
				offsets[i] += ((in.read() & 0xff) << 8);
				offsets[i] += ((in.read() & 0xff) << 16);
				offsets[i] += ((in.read() & 0xff) << 24);
			}

			chunkData = new byte[resourceEntryCount][];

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
		resourceEntryCount = 0;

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
        heldKeys = 0;
        pressedKeys = 0;
        releasedKeys = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }


    /**
     * Presses and releases only collect here; updateKeys applies them once per frame, so these
     * handlers never change the held state directly.
     */
    public final void keyPressed(int key) {
        pendingPresses |= keyToMask(key);
    }


    public final void keyReleased(int key) {
        pendingReleases |= keyToMask(key);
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
     * within one frame still counts as held for that frame. Its release stays in pendingReleases and
     * clears it on the next call.
     */
    private static void updateKeys() {
        int previous = heldKeys;
        heldKeys &= ~pendingReleases;
        heldKeys |= pendingPresses;
        pendingReleases &= pendingPresses;
        pendingPresses = 0;
        // pressedKeys gets the keys that went down this frame and releasedKeys those that went up,
        // both as edges against the previous held set.
        pressedKeys = heldKeys & ~previous;
        releasedKeys = previous & ~heldKeys;
    }


    private static boolean isPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }


    private static boolean isReleased(int mask) {
        if ((releasedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }


    /**
     * Builds one 50 by 50 translucent tile with alpha 0x3A in the colour picked by kind.
     * drawOverlay needs this tile to exist before grooveGauge reaches tuningTable[6].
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
        overlayTileAlpha = 0x3A;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (overlayTileAlpha << 24) | color;
        }

        overlayTile = Image.createRGBImage(pixels, 50, 50, true);
    }


    private void clearOverlay() {
        overlayTile = null;
    }


    private void drawOverlay() {
        if (grooveGauge < tuningTable[6]) {
            return;
        }
        // Tiles of 50 at x 0, 50, 100 and y 0 to 150 cover the 128 by 160 area, 12 draws in all.
        for (int x = 0; x < 128; x += 50) {
            for (int y = 0; y < 160; y += 50) {
                graphics.drawImage(overlayTile, x, y, 0);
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
     * 4, so lastLevelOpen becomes 1 once 4 of a stage's 5 items are scored, whichever row unlockedStage
     * picks.
     */
    private void updateCompleteFlag() {
        int count = 0;
        for (int index = stageTable[stageIndex * 3 + 0]; index <= stageTable[stageIndex * 3 + 1]; index++) {
            if (scoreTable[index] > 0) {
                count++;
            }
        }
        if (count >= stageTable[unlockedStage * 3 + 1] - stageTable[unlockedStage * 3 + 0]) {
            lastLevelOpen = 1;
            return;
        }
        lastLevelOpen = 0;
    }


    /**
     * Shows at most three items, starting firstVisibleRow items into the stage. The last item is
     * skipped until lastLevelOpen is 1, and that skip also jumps past the y advance, so it leaves no
     * gap. While levelListPhase is 5 only levelIndex is drawn, but hidden rows still keep their
     * space.
     */
    private void drawItems() {

        int shown = 0;
        int index = stageTable[stageIndex * 3 + 0] + firstVisibleRow;
        int y = menuBarsSprite.getFrameHeight(0);

        int starX;
        for (; index <= stageTable[stageIndex * 3 + 1] && shown < 3; index++, shown++) {
            if (levelListPhase != 5 || index == levelIndex) {
                if (lastLevelOpen == 0 && index == stageTable[stageIndex * 3 + 1]) {
                    continue;
                }
                int flag;
                // While levelListPhase is 5 the selected item blinks with bit 1 of paintedFrameCount.
                if (index == levelIndex && (levelListPhase != 5 || (paintedFrameCount & 0x02) != 0)) {
                    flag = 1;
                } else {
                    flag = 0;
                }


                int rating;
                // The item being scored shows the rating of the rising countedPercent, one star lower
                // whenever blinkPhase is non-zero.
                if (levelListPhase == 2 && index == countedLevel) {
                    rating = ratingFor(countedPercent);
                    if (blinkPhase != 0) {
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
                    drawTextWithFont(flag, spriteSheets[1], getString(levelSettings[index * 6 + 0] + 275), 64, y, 64, (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) << 1,  0, Graphics.TOP | Graphics.HCENTER);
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
                        spriteSheets[3].drawFrame(11, starX, (y + (spriteSheets[1].getLineHeight() + spriteSheets[1].spacing) + 1), 0);
                    }
                }

            }
            y += spriteSheets[1].getLineHeight() + spriteSheets[1].spacing + spriteSheets[3].getFrameHeight(11);
        }
        if (levelListPhase == 2) {
            updateParticles();
        }

        drawLevelListArrows();

    }


    private void drawNavArrows() {
        if (levelListPhase != 5 && levelListPhase != 3) {
            if (menuDefinitions[menuScreen].length == 4) {
                return;
            }
            if (unlockedStage != 0 || allStagesOpen) {
                if (stageIndex != 0) {
                    spriteSheets[3].drawFrame(9 + blinkPhase, 0, 80, 0);
                }
                // The right arrow follows the same limit as stage stepping in updateInput: up to
                // unlockedStage without allStagesOpen, or the last stage (8) with it.
                if ((!allStagesOpen && stageIndex < unlockedStage) || (allStagesOpen && stageIndex < stageTable.length / 3 - 1)) {
                    spriteSheets[3].drawFrame(7 + blinkPhase, 128, 80, 0);
                }
            }
            return;
        }
    }


    private void updateInput() {
        setSoftkeyMode(2);
        int locked = levelListPhase == 5 ? 1 : 0;
        // Each mask accepts either of two keys from keyToMask, e.g. 0x2040 is 0x2000 (key -4) or
        // 0x0040 ('6').
        if (isPressed(0x2040) && locked == 0) {
            stageIndex++;
            // Stepping past the reachable limit is undone. A successful stage change resets the
            // selection to the stage's first item and resets the scroll window.
            if ((!allStagesOpen && stageIndex > unlockedStage) || (allStagesOpen && stageIndex >= stageTable.length / 3)) {
                stageIndex--;
            } else {
                levelIndex = stageTable[stageIndex * 3 + 0];
                menuCursor = 0;
                previewTimer = 0;
                firstVisibleRow = 0;
            }
            updateCompleteFlag();
            return;
        } else if (isPressed(0x1010) && locked == 0) {
            stageIndex--;
            if (stageIndex < 0) {
                stageIndex = 0;
            } else {
                previewTimer = 0;
                menuCursor = 0;
                levelIndex = stageTable[stageIndex * 3 + 0];
                firstVisibleRow = 0;
            }
            updateCompleteFlag();
            return;
        } else if (isPressed(0x0900) && locked == 0) {
            menuCursor++;
            if (menuCursor > stageTable[stageIndex * 3 + 1] - stageTable[stageIndex * 3 + 0]
                    || (menuCursor == stageTable[stageIndex * 3 + 1] - stageTable[stageIndex * 3 + 0] && lastLevelOpen == 0)) {
                menuCursor = 0;
                firstVisibleRow = 0;
            }
            levelIndex = stageTable[stageIndex * 3 + 0] + menuCursor;
            previewTimer = 0;
            if (menuCursor - firstVisibleRow >= 3) {
                firstVisibleRow = menuCursor - 3 + 1;
            }
            showPanel(375 + levelIndex);
        }

        // Moving up from the first item wraps to the last selectable one and scrolls the window so
        // that item is the bottom row.
        if (isPressed(0x0404) && locked == 0) {
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = stageTable[stageIndex * 3 + 1] - stageTable[stageIndex * 3 + 0];
                if (lastLevelOpen == 0) {
                    menuCursor = stageTable[stageIndex * 3 + 1] - stageTable[stageIndex * 3 + 0] - 1;
                }
                if (menuCursor - firstVisibleRow >= 3) {
                    firstVisibleRow = menuCursor - 3 + 1;
                }
            }
            if (menuCursor - firstVisibleRow < 0) {
                firstVisibleRow = menuCursor;
            }
            levelIndex = stageTable[stageIndex * 3 + 0] + menuCursor;
            previewTimer = 0;
            showPanel(375 + levelIndex);
        }

        switch (levelListPhase) {
            case 1: {
                if (stageUnlockPending) {
                    stageUnlockPending = false;
                    levelListPhase = 3;
                    enterMode(1);
                    return;
                }
                break;
            }
            case 2: {
                // The shown score counts up by 2 per frame. Once it passes the stored score,
                // isGroupComplete decides between levelListPhase 3 and going back to 1.
                countedPercent += 2;
                if (countedPercent > scoreTable[countedLevel]) {
                    if (isGroupComplete()) {
                        stageUnlockPending = false;
                        levelListPhase = 3;
                        enterMode(1);
                        return;
                    }
                    releaseParticles();
                    levelListPhase = 1;
                    return;
                }
                break;
            }
            case 3: {
                // On this step unlockedStage advances, which opens the next stage for navigation, and
                // progress is saved.
                if (dialogState == 5) {
                    levelListPhase = 1;
                    releaseParticles();
                    unlockedStage++;
                    stageIndex = unlockedStage;
                    levelIndex = stageTable[stageIndex * 3 + 0];
                    enterScreen(4);
                    showPanel(400 + unlockedStage);
                    previewTimer = 0;
                    saveProgress();
                    return;
                }
                break;
            }
            case 4: {
                if (selectionBlinkCount == 4) {
                    previewTimer = 1000;
                    saveProgress();
                    levelListPhase = 1;
                    return;
                }
                break;
            }
            case 5: {
                setSoftkeyMode(20);
                if (selectionBlinkCount == 4) {
                    loadingStep *= -1;
                    appState = 5;
                }
                break;
            }
        }
    }

    private void drawLevelListArrows() {
        if (levelListPhase == 5) {
            return;
        }
        spriteSheets[3].drawFrame(13 + blinkPhase, 64, menuBarsSprite.getFrameHeight(0) - 2, 0);
        spriteSheets[3].drawFrame(15 + blinkPhase, 64, (126 + -menuBarsSprite.getFrameHeight(1)) - 10, 0);
    }

    private void initParticles() {
        particleData = new int[10];
        randomizeParticles();
    }


    /**
     * Each particle is packed into one int: bits 0-7 x, bits 8-15 y, bits 16-23 the size phase.
     * Each mask clears its field before the new byte is ORed in. scatterCountdown allows 15 frames
     * before the next scatter.
     */
    private void randomizeParticles() {
        for (int i = 0; i < particleData.length; i++) {
            // bit field x
            particleData[i] &= 0xFFFFFF00;
            particleData[i] |= ((byte) randomRange(0, 64) & 0xFF);

            // bit field y
            particleData[i] &= 0xFFFF00FF;
            particleData[i] |= (((byte) randomRange(0, 80) & 0xFF) << 8);

            // bit field delta
            particleData[i] &= 0xFF00FFFF;
            particleData[i] |= (((byte) randomRange(1, 5) & 0xFF) << 16);
        }
        scatterCountdown = 15;
    }


    private static void releaseParticles() {
        particleData = null;
    }

    private void updateParticles() {
        if (particleData == null) {
            initParticles();
            return;
        }

        for (int i = 0; i < particleData.length; i++) {
            // The phase cycles 0, 1, 2, 3, 4 and back to 0.
            int delta = ((particleData[i] & 0x00FF0000) >> 16) + 1;
            delta %= 5;

            particleData[i] &= 0xFF00FFFF;
            particleData[i] |= ((delta & 0xFF) << 16);
        }
        drawParticles();
    }


    private void drawParticles() {
        graphics.setColor(0xFFFFFF);

        for (int i = 0; i < particleData.length; i++) {
            // In "particleData[i] & 255 << 8" the shift binds first, so the mask is 0xFF00 and the y
            // byte is read. Each particle is a cross centred at (32 + x, 40 + y) whose arms reach
            // delta >> 1 pixels, e.g. delta 4 gives arms of 2.
            graphics.drawLine(
                    32 + (particleData[i] & 255) - ((particleData[i] & 0x00FF0000) >> 16 >> 1),
                    40 + ((particleData[i] & 255 << 8) >> 8),
                    32 + (particleData[i] & 255) + ((particleData[i] & 0x00FF0000) >> 16 >> 1),
                    40 + ((particleData[i] & 255 << 8) >> 8)
            );

            graphics.drawLine(
                    32 + (particleData[i] & 255),
                    40 + ((particleData[i] & 255 << 8) >> 8) - ((particleData[i] & 0x00FF0000) >> 16 >> 1),
                    32 + (particleData[i] & 255),
                    40 + ((particleData[i] & 255 << 8) >> 8) + ((particleData[i] & 0x00FF0000) >> 16 >> 1)
            );
        }

        scatterCountdown--;
        if (scatterCountdown <= 0) {
            randomizeParticles();
        }
    }


    private static void clearIcon() {
        dancerSprite = null;
        endingPending = false;
    }

    /**
     * endingScreenTimer adds frame time until 3000 ms. Then endingScreenReady latches at 1 and
     * setSoftkeyMode(0) runs once.
     */
    private void updateClosingScreen() {
        drawClosingScreen();
        if (endingScreenReady == 0) {
            endingScreenTimer += (int) frameDelta;
            if (endingScreenTimer >= 3000) {
                endingScreenReady = 1;
                setSoftkeyMode(0);
            }
        }
    }

    private void drawClosingScreen() {
        characterSprites[selectedCharacter].drawFrame(0, 42, menuBarsSprite.getFrameHeight(0), 0);
        dancerSprite.drawAnimFrame(7, animIndex, 86 + (dancerSprite.getFrameWidth(0) >> 1), (menuBarsSprite.getFrameHeight(0) - 10) + dancerSprite.getFrameHeight(0), 0);
        // The animation advances on every other frame, then holds on its last frame.
        animIndex += (paintedFrameCount & 0x01);
        if (dancerSprite.getAnimLength(7) <= animIndex) {
            animIndex = dancerSprite.getAnimLength(7) - 1;
        }
    }

    private void drawClosingMessage() {
        dialogState = 5;
        panelOpenHeight = 34;
        drawButtonPanel(100, true);

        // The prompt blinks because it is drawn only while blinkPhase is 0.
        if (blinkPhase == 0) {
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
        if (trackIndex < 0 || !musicOn) {
            return;
        }
        // While a track is queued and not yet played, later requests are dropped.
        if (soundQueued && queuedTrack != -1) {
            return;
        }

        // Only the second argument selects what playQueued plays; the first is stored in
        // unusedQueueArgument.
        queuedTrack = trackIndex;
        unusedQueueArgument = unusedValue;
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
            created = Manager.createPlayer(streams[index], mediaTypes[trackMediaTypeIndexes[index]]);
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
        if (!musicOn || queuedTrack < 0) {
            return;
        }
        rewindPlayer();
        if (currentTrack != queuedTrack) {
            closePlayer();
        }
        soundQueued = false;
        try {
            if (player == null) {
                player = createPlayer(queuedTrack);
            }
            Player current;
            if ((current = player) != null) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
                current.start();
                currentVolume = 100;
                currentTrack = queuedTrack;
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
                    currentVolume = 100;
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
            currentVolume = volume;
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
        currentVolume = 0;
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
     * volumeDelay counts down in milliseconds of frame time. The volume is applied once, on the
     * frame it reaches zero or below.
     */
    private static void updateFade() {
        if (volumeDelay > 0) {
            volumeDelay -= frameDelta;
            if (volumeDelay <= 0) {
                setVolume(delayedVolume);
            }
        }
    }

    // Clears the lane flags, judge states and ending step a previous run may have left.
    private void initNoteQueue() {
        clearLaneFlags();
        for (int i = 0; i < 5; i++) {
            laneHolds[i] = 0;
            laneStates[i] = 0;
        }
        bonusSpanActive = false;
        endingStep = 0;
    }


    // Leaves the ending: the shadow goes back under the HUD.
    private void resetShadowPosition() {
        shadowY = spriteSheets[8].getFrameHeight(0);
    }
}
