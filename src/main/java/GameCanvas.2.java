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

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] frameCounts = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static int levelIndex = 0;
    public static int currentStage = 0;
    /**
     * Each stage is a triple: first level, last level (inclusive) and the string id of the stage
     * title. The 27 entries give nine stages.
     */
    public static final int[] stageTable = {0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34, 299, 35, 39, 300, 40, 44, 301};
    public static final int[] columnStarts = {0, 2, 10, 16, 29};
    public static final int[][] buttonMaskTable = {
        {2, 4112, 17444, 8256, 8},
        {4240, 2, 17444, 8, 8768}
    };
    public static int navDirection;
    public static int currentLevel;
    public static int bonusPoints2;
    public static Graphics graphics;
    public static boolean paused;
    public static int exitCode;
    public static boolean hasSaveSlot;
    public static int animFrame3;
    public static long startTime;
    public static long frameDelta;
    public static boolean hasSave;
    public static int direction;
    public static byte[][] resourceBlobs;
    public static int nextSpawn;
    public int cursorX;
    public static int levelIndex2;
    public Image shadowImage;
    public int cursorY2;
    public Image logoImage;
    public static int frameCounter2;
    public static int flashTimer3;
    public static Graphics3D graphics3D;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray stripArray;
    public byte[] vertexData;
    public Appearance appearance;
    public Texture2D texture;
    public Camera camera;
    public Transform cameraTransform;
    public VertexArray texCoordArray;
    public Transform modelTransform;
    public float[] texCoords;
    public int[] linePoints;
    public static final int[] stripIndices;
    public static final byte[] chunkTable;
    public int barWidth;
    private static boolean musicOn;
    public long elapsedTime;
    public Sprite currentMenu;
    public int tick;
    public static boolean reloadPending;
    public Image backgroundImage;
    public int scrollStep;
    public String titleText;
    public String subtitleText;
    public String footerText;
    public static int dialogMode;
    public static int dialogChoice;
    public int savedState;
    public static boolean hasCheckpoints;
    public int pauseTicks;
    public static int scrollOffset;
    public static int bestScore;
    public static int bonusCount;
    public static int comboCount;
    public static int depthLevel;
    public static int animFrame;
    public static int blinkPhase;
    public static int gameSpeed;
    public static int animIndex;
    public static int itemCount;
    public static int jumpCount;
    public static int bonusPoints;
    public static int bonusState;
    public static int autoTimer;
    public static int mode;
    public static int flashTimer;
    public static int languageIndex;
    public static Sprite[] spriteSheets;
    public int savedScore;
    public int frameSlot;
    public int cursorY;
    public int countdown;
    public int scrollLimit;
    public int levelCount;
    public static int screenState;
    public static int actionCode;
    public int activeIndex;
    public int cellX;
    public int bufferOffset;
    public long bestTime;
    public static int bonusMultiplier;
    public static boolean playing;
    public static int barHeight;
    public int baseSpeed;
    public static boolean audioReady;
    private static int extraTimer;
    public static int inputMask;

    private void createGradientImages() {
        int[] yValuesForGradient = new int[128];
        int[] gradientRect = new int[4096];

        // Alpha fades from opaque to transparent down the 128 rows
        for (int i = 0; i < 128; i++) {
            // Row 0 gives alpha 255, row 64 gives 127 and row 127 gives 1, while the colour bits
            // stay black.
            yValuesForGradient[i] = ((int) (((128 - i) * 255) / 128)) << 24;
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

        cursorX = spriteSheets[8].getFrameHeight(0);
        shadowImage = Image.createRGBImage(gradientRect, 32, 128, true);

        yValuesForGradient = new int[50];
        gradientRect = new int[2000];

        // Alpha fades from opaque to transparent across the 50 columns
        for (int i = 0; i < 50; i++) {
            yValuesForGradient[i] = ((int) (((50 - i) * 255) / 50)) << 24;
        }
        for (int i = 0; i < 2000; i++) {
            // i % 50 is the column, so all 40 rows share the same fade.
            gradientRect[i] = yValuesForGradient[i % 50];
        }

        logoImage = Image.createRGBImage(gradientRect, 50, 40, true);
    }

    private void updateScrollPosition() {
        if (screenState == 1) {
            cursorX -= 10;
            // Scrolls up 10 per call; past the limit, it falls through to the clamp at the end.
            if (cursorX > -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0))) {
                return;
            }
        } else if (screenState == 5 && bestTime != -1L) {
            // Scrolls down 8 per call, stopping at one frame height.
            cursorX += 8;
            if (cursorX >= spriteSheets[8].getFrameHeight(0)) {
                cursorX = spriteSheets[8].getFrameHeight(0);
                return;
            }
            return;
        } else if (levelIndex2 == 0) {
            // Leaves four frame heights of the shadow on screen: with a 128-row shadow and 16-row
            // frames, cursorX becomes -64.
            cursorX = -(shadowImage.getHeight() - (spriteSheets[8].getFrameHeight(0) << 2));
            return;
        }
        cursorX = -(shadowImage.getHeight() - spriteSheets[8].getFrameHeight(0));
    }

    private void drawShadowStrips() {
        // Four 32-pixel strips tile the 128-pixel width.
        for (int x = 0; x < 128; x += 32) {
            graphics.drawImage(shadowImage, x, cursorX, 0);
        }
    }

    private void updateSlideOffset() {
        if (screenState == 3) {
            // Stepping by 10 from 0, it stops at 130, and falls back to exactly 0.
            if (cursorY2 < 128) {
                cursorY2 += 10;
                return;
            }
        } else if (cursorY2 > 0) {
            cursorY2 -= 10;
        }
    }

    private void drawSlideEdges() {
        if (cursorY2 <= 0) {
            return;
        }
        graphics.setColor(0);
        if (cursorY2 >= 128) {
            graphics.fillRect(0, 0, 128, 160);
        } else {
            // Four 40-row bands cover the 160 rows. With cursorY2 at 80, the left side is black to
            // x=30 with the fade from 30 to 80, and the mirrored fade spans 48 to 98 with black
            // from 98 to 128. Below 50, the black fills get a non-positive width and draw nothing.
            for (int i = 0; i < 160; i += 40) {
                graphics.fillRect(0, 0, cursorY2 - 50, 160);
                graphics.drawImage(logoImage, cursorY2 - 50, i, 0);
                graphics.fillRect(128 - cursorY2 + 50, 0, 128 - (128 - cursorY2 + 50), 160);
                // Transform 2 is Sprite.TRANS_MIRROR, so the opaque side of the fade meets the
                // right-hand black fill.
                graphics.drawRegion(logoImage, 0, 0, 50, 40, 2, 128 - cursorY2, i, 0);
            }
        }
    }

    private void finishScrollIn() {
        cursorX += 8;
        // 160 is the screen height. screenState is left at 5 after setScreenState(20).
        if (cursorX >= 160) {
            setScreenState(20);
            screenState = 5;
        }
    }

    private void drawScrollBackdrop() {
        if (mode == 0) {
            drawShadowStrips();
        }
        // Blacks out the rows above the shadow once it has moved below one frame height.
        if (cursorX > spriteSheets[8].getFrameHeight(0)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, cursorX);
        }
    }

    private void renderFrame() {
        if (mode == 0 && playing) {
            levelIndex2 = 0;
        }
        if (screenState != 3) {
            playSequences();
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        stopSequences();
        if (mode == 0) {
            if (actionCode != 6 && screenState != 4) {
                updateScrollPosition();
                drawShadowStrips();
            }
            if (playing) {
                frameCounter2++;
                if (frameCounter2 >= 6) {
                    flashTimer3 = 2;
                    if (frameCounter2 >= 7) {
                        frameCounter2 = 0;
                    }
                }
            }
            // While playing, frameCounter2 values 6 and 7 both reset the timer to 2. The overlay
            // therefore shows on 4 of every 7 frames: counters 6, 7, 1 and 2.
            if (flashTimer3 >= 0) {
                drawOverlay();
                flashTimer3--;
            }
            updateSlideOffset();
            drawSlideEdges();
        }
    }

    private void loadModels() {
        vertexBuffer = new VertexBuffer();
        texCoords = new float[3];
        // Four corners of the textured ground quad
        (vertexData = new byte[12])[0] = -27; vertexData[1] = -20; vertexData[2] = 1;
        vertexData[3] = 27; vertexData[4] = -20; vertexData[5] = 1;
        vertexData[6] = -27; vertexData[7] = 46; vertexData[8] = -53;
        vertexData[9] = 27; vertexData[10] = 46; vertexData[11] = -53;

        VertexArray v2;
        (v2 = new VertexArray(vertexData.length / 3, 3, 1)).set(0, vertexData.length / 3, vertexData);
        vertexBuffer.setPositions(v2, 1.0f, null);
        stripArray = new TriangleStripArray(stripIndices, new int[] {stripIndices.length});
        camera = new Camera();
        cameraTransform = new Transform();
        loadResource("/d2");
        byte[] bytes;
        // The chunk is taken and decoded before unloadResources runs.
        Image i2 = Image.createImage(bytes = takeChunk(0), 0, bytes.length);
        unloadResources();
        // chunkTable holds two byte components per vertex, so half its length is the vertex count.
        texCoordArray = new VertexArray(chunkTable.length >> 1, 2, 1);
        appearance = new Appearance();
        modelTransform = new Transform();

        // Format 99 is Image2D.RGB, so any alpha in the decoded image is dropped. Texture2D also
        // requires power-of-two dimensions.
        Image2D image2D = new Image2D(99, i2);
        texture = new Texture2D(image2D);
        linePoints = new int[20];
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
        texCoordArray.set(0, chunkTable.length >> 1, chunkTable);

        // texCoords is the bias array here; updateTexCoords scrolls it through texCoords[1].
        vertexBuffer.setTexCoords(0, texCoordArray, 1.0f, texCoords);
        modelTransform.postScale(2.0f, 2.0f, 1.0f);
        appearance.setTexture(0, texture);

        PolygonMode v0;
        (v0 = new PolygonMode()).setTwoSidedLightingEnable(false);
        v0.setPerspectiveCorrectionEnable(true);
        // 164 is PolygonMode.SHADE_FLAT.
        v0.setShading(164);
        appearance.setPolygonMode(v0);

        CompositingMode v1;
        (v1 = new CompositingMode()).setAlphaWriteEnable(false);
        // With depth writes and tests off, the quad draws whole regardless of what the depth
        // buffer holds.
        v1.setDepthWriteEnable(false);
        v1.setDepthTestEnable(false);
        appearance.setCompositingMode(v1);
        graphics3D.setCamera(camera, cameraTransform);

        // The integer division runs before the multiply and throws if fromFixedRounded returns 0.
        // A result of 3 gives 80 / 3 * 44 = 26 * 44 = 1144.
        barWidth = 80 / fromFixedRounded(bufferOffset) * 44;
        // Twenty slots hold five lines of four values. When i is divisible by 4, the slot gets a
        // start point (second argument 0); otherwise it gets an end point (84). i >> 2 picks the
        // line 0..4. activeIndex and cellX are read straight after each layoutCell call.
        for (int i = 0; i < 20; i += 2) {
            if ((i & 3) == 0) {
                layoutCell(i >> 2, 0);
                linePoints[i] = activeIndex;
                linePoints[i + 1] = cellX;
            } else {
                layoutCell(i >> 2, 84);
                linePoints[i] = activeIndex;
                linePoints[i + 1] = cellX;
            }
        }
    }

    private void releaseModels() {
        vertexData = null;
        texCoords = null;
        texture = null;
        appearance = null;
        modelTransform = null;
        camera = null;
        cameraTransform = null;
        linePoints = null;
    }

    /**
     * The scroll freezes in state 3, or in state 4 once actionCode reaches 2. Otherwise the v bias
     * moves by 7/8 of frameDelta (40 becomes 35), scaled by barWidth / 1000 in whole units; a
     * barWidth of 1144 counts as 1.
     */
    private void updateTexCoords() {
        if (screenState == 4 && actionCode >= 2 || screenState == 3) {
            return;
        }
        // Scroll the texture along the quad by the elapsed frame time
        texCoords[1] = (texCoords[1] * 1000.0f - fromFixedRounded(
            toFixedPoint(
                (int)
                (frameDelta - (frameDelta >> 3))
            ) / (barWidth / 1000))
        ) / 1000.0f;
        // The bias in texCoords reaches the buffer only through setTexCoords, so both calls repeat
        // every frame.
        texCoordArray.set(0, chunkTable.length >> 1, chunkTable);
        vertexBuffer.setTexCoords(0, texCoordArray, 1.0f, texCoords);
    }

    private void renderScene() {
        // The clip confines the 3D render and the lines to the lower 128x80 area; it is reset to
        // the full screen at the end.
        graphics.setClip(0, 80, 128, 80);
        graphics3D.bindTarget(graphics);

        // A scrollLimit of -20 means no horizontal viewport offset.
        if (scrollLimit != -20) {
            graphics3D.setViewport(scrollLimit, 80, 128, 80);
        } else {
            graphics3D.setViewport(0, 80, 128, 80);
        }

        // Rendering must happen between bindTarget and releaseTarget; the 2D lines below are drawn
        // only after the target is released.
        graphics3D.render(vertexBuffer, stripArray, appearance, modelTransform);
        graphics3D.releaseTarget();

        graphics.setColor(13282944);
        for (int i = 0; i < 20; i += 4) {
            graphics.drawLine(linePoints[i], linePoints[i + 1], linePoints[i + 2], linePoints[i + 3]);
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

    private void vibrate2(int durationMs) {
        if (musicOn && elapsedTime < System.currentTimeMillis()) {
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

    private void initMenu() {
        loadResourceChunks("/d5", 2L);
        currentMenu = new Sprite();
        currentMenu.load(takeChunk(1), 0);
        unloadResources();
        currentMenu.buildCache(0, 0, -1, -1);
        currentMenu.clearData();
        Engine.reset();
    }

    private void clearMenu() {
        currentMenu = null;
    }

    private void updateMenuState() {
        if (reloadPending) {
            queueTrack(0, 2);
            reloadPending = false;
        }

        if (hasSaveSlot) {
            commitSelection();
            refreshSelection();
        }

        tick++;
        if (isPressed(16416)) {
            resetKeys();
            exitCode = 6;
            setScreenState(0);
            clearMenu();
            // Return here, since clearMenu has just nulled currentMenu and drawMenuFrame would
            // dereference it.
            return;
        }
        drawMenuFrame();
    }

    private void drawMenuFrame() {
        currentMenu.drawFrame(0, 64, 80, 0);
        // The hint blinks, visible for 4 ticks and hidden for 4.
        if (((tick >> 2) & 1) == 0) {
            drawTextLine(0, getString(5), 64, 145, 3);
        }
    }

    private void loadSplash() {
        loadResourceChunks("/d5", 4L);
        byte[] bytes = takeChunk(2);
        backgroundImage = Image.createImage(bytes, 0, bytes.length);
        unloadResources();
        scrollStep = 0;
        graphics.setColor(0);
    }

    private void releaseSplash() {
        backgroundImage = null;
    }

    private void updateSplash() {
        // The compound assignment narrows the long frameDelta into an int. Once the total passes
        // 3500, exitCode is set to 1 again every frame while the splash is still drawn.
        scrollStep += frameDelta;
        if (scrollStep > 3500) {
            exitCode = 1;
        }
        drawSplash();
    }

    private void drawSplash() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        // Anchor 3 is HCENTER|VCENTER, centring the image on the 128x160 screen.
        graphics.drawImage(backgroundImage, 64, 80, 3);
    }

    private void setScreen(int screen, int index) {
        setScreenState(-1);
        clearLabels();
        exitCode = screen;
        direction = index;
        // The title picks one of ten strings from animFrame3. With a save, levelIndex 0 uses
        // string 274 and other levels use 275 plus their levelInfo entry.
        if (exitCode == 7 && direction == 0) {
            titleText = getString(424 + animFrame3 % 10);
            subtitleText = getString(434);
            if (hasSave) {
                if (levelIndex == 0) {
                    footerText = getString(274);
                } else {
                    footerText = getString(levelInfo[levelIndex * 6 + 0] + 275);
                }
            } else {
                footerText = getString(275 + baseSpeed);
            }
        }
    }

    private void clearLabels() {
        titleText = null;
        subtitleText = null;
        footerText = null;
        // Drops sheet 4 once gameplay loading starts; System.gc only requests a collection.
        if (exitCode == 7 && direction >= 0) {
            spriteSheets[4] = null;
        }
        System.gc();
    }

    private void advanceWhenReady() {
        // Loading ends at 52 steps; only a key release then moves on to exitCode 8.
        if (exitCode == 7 && direction >= 52 && isReleased(16416)) {
            clearLabels();
            exitCode = 8;
        }
    }

    private void drawLoading() {
        int total = exitCode == 5 ? 35 : 52;
        if (hasCheckpoints && spriteSheets[4] != null && spriteSheets[4].sequenceData != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            spriteSheets[4].drawFrame(0, 64, 80, 0);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        }

        graphics.setColor(255);
        // The fill width scales direction against total: 26 of 52 steps gives 64 pixels.
        graphics.fillRect(0, 148, direction * 128 / total, 3);
        graphics.setColor(16777215);
        // drawRect covers width + 1 pixels, so 127 spans all 128 columns.
        graphics.drawRect(0, 148, 127, 3);

        if (spriteSheets[0] != null) {
            if (titleText != null) {
                if (exitCode == 7 && direction >= 52) {
                    drawTextLine(0, subtitleText, 64 + (animFrame3 & 3), 140 + (animFrame3 & 3) - 0, 3);
                } else {
                    drawTextLine(0, getString(78), 64, 120, 3);
                }
                drawTextLine(0, footerText, 64, 40, 3);
                spriteSheets[0].drawText(titleText, 128, 160);
                spriteSheets[0].drawStyledText(titleText, null, 64, 80, 0, -1, 3);
            } else {
                drawTextLine(0, getString(78), 64, 80, 3);
            }
        }
    }

    private void updateLoading() {
        drawLoading();
        setScreenState(-1);
        advanceWhenReady();
    }

    private void enterMode(int newMode) {
        dialogMode = newMode;
        dialogChoice = 0;
        initPanel();
        // savedState is restored by updateMenuInput once dialogMode reaches 3, 4 or 5.
        savedState = navDirection;
        setScreenState(0);
        resetKeys();
        if (exitCode != 6) {
            paintFrame();
        }
    }

    private void updateMenuInput() {
        if (paused) {
            dialogChoice = 0;
        }
        animatePanel();
        switch (dialogMode) {
            case 1:
                if (isReleased(16416) || isPressed(65536)) {
                    dialogMode = 5;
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
                    // through to restore savedState; every other mode returns without restoring.
                    if (dialogChoice != 0) {
                        dialogMode = 3;
                        break;
                    } else {
                        dialogMode = 4;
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
        setScreenState(savedState);
    }

    private void drawButtonPanel(final int labelIndex, boolean hasSubtitle) {
        int top;
        int extraHeight;
        if (hasSubtitle) {
            // One row is getAnchor() + anchorOffset. With a subtitle, the panel starts one row
            // above the centre line and gains two rows of height.
            top = 80 - (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0);
            extraHeight = spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0
                + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0);
        } else {
            top = 116;
            extraHeight = 0;
        }
        graphics.setColor(0);
        graphics.fillRect(0, top, 128, barHeight + extraHeight);
        graphics.setColor(16777215);
        graphics.drawRect(0, top, 127, barHeight + extraHeight);
        // The label is drawn only when barHeight is exactly 34.
        if (barHeight != 34 || labelIndex == -1) {
            return;
        }
        if (hasSubtitle && (dialogMode == 2 || dialogMode == 3 || dialogMode == 4)) {
            drawCenteredText(0, expandPlaceholders(labelIndex), 64,
                top + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0) + 9, 124, 30, 0);
        } else {
            drawCenteredText(0, expandPlaceholders(labelIndex), 64, top + (barHeight + extraHeight >> 1) + 1, 124,
                barHeight + extraHeight, 0);
        }
    }

    private void drawMenuOptions(final int optionIndex) {
        if (dialogMode != 3) {
            drawButtonPanel(optionIndex, true);
        }
        if (barHeight != 34) {
            return;
        }

        final int baseY = 80 + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 + 3);
        if (dialogMode == 2) {
            int y;
            int textWidth;
            if (dialogChoice == 0) {
                y = baseY + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 << 1)
                    + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 >> 2);
                textWidth = measureText(getString(307), spriteSheets[0]);
            } else {
                y = baseY + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0) * 3
                    + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 >> 2);
                textWidth = measureText(getString(306), spriteSheets[0]);
            }
            // Shift binds looser than subtraction, so x = (128 - textWidth - arrowWidth) / 2. With
            // text 40 and arrow 8, the arrows land at 40 and 88. Choice 0 sits 2.25 rows below
            // baseY, choice 1 at 3.25 rows.
            spriteSheets[3].drawFrame(3 + animFrame, 128 - textWidth - spriteSheets[3].getFrameWidth(3) >> 1, y, 0);
            spriteSheets[3].drawFrame(5 + animFrame, 128 + textWidth + spriteSheets[3].getFrameWidth(5) >> 1, y, 0);

            if (exitCode == 6) {
                drawTextLine(0, getString(307), 64,
                    baseY + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 << 1)
                        + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 >> 2), 3);
                drawTextLine(0, getString(306), 64,
                    baseY + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0) * 3
                        + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 >> 2), 3);
                return;
            }
            drawTextLine(0, getString(77), 64,
                baseY + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 << 1)
                    + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 >> 2), 3);
            drawTextLine(0, getString(76), 64,
                baseY + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0) * 3
                    + (spriteSheets[0].getAnchor() + spriteSheets[0].anchorOffset - 0 >> 2), 3);
        }
    }

    private void updateStartInput() {
        // Both keys lead to exitCode 5; the first clears audioReady and the second sets it.
        if (isPressed(32768)) {
            exitCode = 5;
            audioReady = false;
        } else if (isPressed(81952)) {
            exitCode = 5;
            audioReady = true;
        } else {
            drawTitleScreen();
        }
    }

    private static void drawTitleScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawTextLine(0, getString(6), 64, 80, 3);
        drawTextLine(0, getString(7), 0, 160, 36);
        drawTextLine(0, getString(8), 128, 160, 40);
    }

    private static void enterGameplay() {
        exitCode = 7;
        direction = 0;
    }

    private void refreshSelection() {
        // currentLevel 7 plays bonusPoints2's track and 9 plays baseSpeed's. Every other value
        // plays the track stored at levelInfo[levelIndex * 6].
        if (currentLevel != 7 && currentLevel != 9) {
            setChannelVolume(levelInfo[levelIndex * 6 + 0]);
            queueTrack(0, levelInfo[levelIndex * 6 + 0]);
        } else if (currentLevel != 9) {
            setChannelVolume(bonusPoints2);
            queueTrack(0, bonusPoints2);
        } else {
            setChannelVolume(baseSpeed);
            queueTrack(0, baseSpeed);
        }
    }

    /**
     * Releases the track of the level at levelIndex, so it must run before levelIndex changes;
     * every branch below calls it before moving levelIndex.
     */
    private void commitSelection() {
        rewindPlayer();
        closePlayer();
        releaseTrack(levelInfo[levelIndex * 6 + 0]);
        stopPlayer();
        initAllSlots();
    }

    private void updateSelectInput() {
        if (isPressed(2304)) {
            commitSelection();
            levelIndex++;
            // levelIndex wraps inside the stage's inclusive range: in stage 1 (levels 5..9),
            // moving on from 9 gives 5.
            if (levelIndex > stageTable[currentStage * 3 + 1]) {
                levelIndex = stageTable[currentStage * 3 + 0];
            }
            refreshSelection();
        } else if (isPressed(1028)) {
            commitSelection();
            levelIndex--;
            if (levelIndex < stageTable[currentStage * 3 + 0]) {
                levelIndex = stageTable[currentStage * 3 + 1];
            }
            refreshSelection();
        } else if (isPressed(8256)) {
            currentStage++;
            // Stages wrap from 8 back to 0, and line 728 wraps from 0 to 8.
            if (currentStage >= stageTable.length / 3) {
                currentStage = 0;
            }
            commitSelection();
            levelIndex = stageTable[currentStage * 3 + 0];
            refreshSelection();
        } else if (isPressed(4112)) {
            currentStage--;
            if (currentStage < 0) {
                currentStage = stageTable.length / 3 - 1;
            }
            commitSelection();
            levelIndex = stageTable[currentStage * 3 + 0];
            refreshSelection();
        } else if (isReleased(16416) || isPressed(32768)) {
            commitSelection();
            enterGameplay();
        }

        // This is checked even after a branch above ran. In the same frame, a back press overrides
        // enterGameplay's exitCode 7 with 5.
        if (isPressed(65536)) {
            direction *= -1;
            exitCode = 5;
            commitSelection();
        } else if (exitCode == 9) {
            drawSelectList();
        }
    }

    private static void drawSelectList() {
        int height;
        // There is one font row per level in the stage. With a 12-pixel font and stage 0 (levels
        // 0..4), that gives 60 pixels, top at 50, the list box at 38 and a box height of 66.
        int fullHeight = (height = graphics.getFont().getHeight()) * (stageTable[currentStage * 3 + 1] - stageTable[currentStage * 3 + 0] + 1);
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
        // Anchor 33 is HCENTER|BOTTOM, so each string sits just above its y.
        graphics.drawString(getString(stageTable[currentStage * 3 + 2]), 64, titleY - height, 33);

        for (int i5 = stageTable[currentStage * 3 + 0]; i5 <= stageTable[currentStage * 3 + 1]; i5++) {
            if (i5 == levelIndex) {
                graphics.setColor(16776960);
            } else {
                graphics.setColor(16777215);
            }
            // The first level row therefore fills titleY to top.
            graphics.drawString(getString(levelInfo[i5 * 6 + 0] + 275), 64, top, 33);
            top += height;
        }

        spriteSheets[3].drawFrame(5, spriteSheets[3].getFrameWidth(3), 80, 0);
        spriteSheets[3].drawFrame(3, 128 - spriteSheets[3].getFrameWidth(5), 80, 0);
    }

}
