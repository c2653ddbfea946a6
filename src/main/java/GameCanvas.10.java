import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable {
    // Content types passed to Manager.createPlayer, chosen per track through frameCounts.
    public static String[] mediaTypes = {"audio/x-tone-seq", "audio/mp3", "audio/x-wav", "audio/midi", "audio/amr"};
    public static final int[] frameCounts = {
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2
    };
    public static final int[] trackGroupSizes = {3, 2, 3, 3, 4};
    public static int levelIndex = 0;
    public static int currentStage = 0;
    // Three entries per stage: first item index, last item index, and one further value.
    public static final int[] stageTable = {
	0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34,
	299, 35, 39, 300, 40, 44, 301
    };
    public final static int[][] buttonMaskTable = {
	{0x0002, 0x1010, 0x4424, 0x2040, 0x0008},
	{0x1090, 0x0002, 0x4424, 0x0008, 0x2240}
    };
    public static int currentLevel;
    public static int bonusPoints2;
    public static final int[][] levelFlags;
    public static Graphics graphics;
    public static boolean paused;
    public static int exitCode;
    public static int animFrame3;
    public static long startTime;
    public static long frameDelta;
    public static int direction;
    public static byte[][] resourceBlobs;
    public Image shadowImage;
    public Image logoImage;
    public static int frameCounter2;
    public static Graphics3D graphics3D;
    public VertexBuffer vertexBuffer;
    public TriangleStripArray stripArray;
    public int barWidth;
    private static boolean soundOn;
    public long elapsedTime;
    public Image backgroundImage;
    public int scrollStep;
    public static int cursorX2;
    public static int cursorY3;
    public Sprite[] sprites;
    public Sprite cursorSprite;
    public static int scrollOffset;
    public static int bestScore;
    public static int animFrame;
    public static Sprite animSprite;
    public static int animIndex;
    public static boolean autoSelectFlag;
    public static int languageIndex;
    public static Sprite[] spriteSheets;
    public static int bonusTimer;
    public static int[] meterThresholds;
    public static int barHeight;
    public boolean hasProgress;
    public static int[] levelScores;
    public static int bestScore2;
    public static byte[][] stringData;
    public static short[][] stringOffsets;
    public static int bannerX;
    public static int bannerY2;
    public static int bannerWidth;
    private static int inputMask;
    private static int levelTimer;
    public Image overlayImage;
    public int overlayAlpha;
    public int resultStep;
    public int complete;
    public static int hiddenTimer;
    public int countdown2;
    public static int cooldown;
    public static int[] particles;
    public int hiddenFlag;
    public static boolean allCleared;
    public static int confirmTimer;
    public int comboTimer;
    public static boolean audioReady;
    public static boolean soundQueued;
    public static int bonusLevel;
    public static int iconCount;
    public static int recordSlot;
    public static Player player;
    public static int extraLives;
    public static ByteArrayInputStream[] streams;
    public static int extraTimer;
    public static int extraScore;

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
        bannerX = 0;
        bannerY2 = 0;
        bannerWidth = 0;
        inputMask = 0;
        levelTimer = 0;
    }

    /**
     * Presses and releases only collect here; updateKeys applies them once per frame, so these
     * handlers never change the held state directly.
     */
    public final void keyPressed(int key) {
        inputMask |= keyToMask(key);
    }

    public final void keyReleased(int key) {
        levelTimer |= keyToMask(key);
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
     * within one frame still counts as held for that frame. Its release stays in levelTimer and
     * clears it on the next call.
     */
    private static void updateKeys() {
        int previous = bannerX;
        bannerX &= ~levelTimer;
        bannerX |= inputMask;
        levelTimer &= inputMask;
        inputMask = 0;
        // bannerY2 gets the keys that went down this frame and bannerWidth those that went up,
        // both as edges against the previous held set.
        bannerY2 = bannerX & ~previous;
        bannerWidth = previous & ~bannerX;
    }

    private static boolean isPressed(int mask) {
        if ((bannerY2 & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean isReleased(int mask) {
        if ((bannerWidth & mask) != 0) {
            return true;
        }
        return false;
    }
    private static boolean isHeld(int mask) {
        if ((bannerX & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds one 50 by 50 translucent tile with alpha 0x3A in the colour picked by kind.
     * drawOverlay needs this tile to exist before bonusTimer reaches meterThresholds[6].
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
        overlayAlpha = 0x3A;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (overlayAlpha << 24) | color;
        }

        overlayImage = Image.createRGBImage(pixels, 50, 50, true);
    }

    private void clearOverlay() {
        overlayImage = null;
    }

    private void drawOverlay() {
        if (bonusTimer < meterThresholds[6]) {
            return;
        }
        // Tiles of 50 at x 0, 50, 100 and y 0 to 150 cover the 128 by 160 area, 12 draws in all.
        for (int x = 0; x < 128; x += 50) {
            for (int y = 0; y < 160; y += 50) {
                graphics.drawImage(overlayImage, x, y, 0);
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
     * 4, so complete becomes 1 once 4 of a stage's 5 items are scored, whichever row bestScore2
     * picks.
     */
    private void updateCompleteFlag() {
        int count = 0;
        for (int index = stageTable[currentStage * 3 + 0]; index <= stageTable[currentStage * 3 + 1]; index++) {
            if (levelScores[index] > 0) {
                count++;
            }
        }
        if (count >= stageTable[bestScore2 * 3 + 1] - stageTable[bestScore2 * 3 + 0]) {
            complete = 1;
            return;
        }
        complete = 0;
    }

    /**
     * Shows at most three items, starting scrollOffset items into the stage. The last item is
     * skipped until complete is 1, and that skip also jumps past the y advance, so it leaves no
     * gap. While hiddenTimer is 5 only levelIndex is drawn, but hidden rows still keep their
     * space.
     */
    private void drawItems() {

        int shown = 0;
        int index = stageTable[currentStage * 3 + 0] + scrollOffset;
        int y = cursorSprite.getFrameHeight(0) + 0;

        int star1;
        for (; index <= stageTable[currentStage * 3 + 1] && shown < 3; index++, shown++) {
            if (hiddenTimer != 5 || index == levelIndex) {
                if (complete == 0 && index == stageTable[currentStage * 3 + 1]) {
                    continue;
                }
                int flag;
                // While hiddenTimer is 5 the selected item blinks with bit 1 of animFrame3.
                if (index == levelIndex && (hiddenTimer != 5 || (animFrame3 & 0x02) != 0)) {
                    flag = 1;
                } else {
                    flag = 0;
                }


                int rating;
                // The item being scored shows the rating of the rising countdown2, one star lower
                // whenever animFrame is non-zero.
                if (hiddenTimer == 2 && index == resultStep) {
                    rating = ratingFor(countdown2);
                    if (animFrame != 0) {
                        rating--;
                    }
                } else {
                    rating = ratingFor(levelScores[index]);
                }

                if (index == 0) {
                    String s = getString(274);
                    drawString(flag, spriteSheets[1], s, 64, y, 17);
                    if (index == levelIndex) {
                        drawMenuLabel(s, y);
                    }
                } else if (itemTable[index * 6 + 0] + 275 == 280) {
                    drawTextWithFont(flag, spriteSheets[1], getString(itemTable[index * 6 + 0] + 275), 64, y, 64, (spriteSheets[1].getLineHeight() + (spriteSheets[1].lineGap << 0)) << 1,  0, 17);
                    y += spriteSheets[1].getLineHeight() + spriteSheets[1].lineGap;
                } else {
                    String s = getString(itemTable[index * 6 + 0] + 275);
                    drawString(flag, spriteSheets[1], s, 64, y, 17);
                    if (index == levelIndex) {
                        drawMenuLabel(s, y);
                    }
                }

                // Stars fill from the left: rating 3 draws k = -2, -1 and 0, at 64 minus two star
                // widths, 64 minus one, and 64.
                for (int k = -2; k <= 2; k++) {
                    if (rating >= k + 2 + 1) {
                        star1 = 64 + (k * spriteSheets[3].getFrameWidth(11));
                        spriteSheets[3].drawFrame(11, star1, (y + (spriteSheets[1].getLineHeight() + (spriteSheets[1].lineGap << 0)) + 1), 0);
                    }
                }

            }
            y += spriteSheets[1].getLineHeight() + (spriteSheets[1].lineGap << 0) + spriteSheets[3].getFrameHeight(11);
        }
        if (hiddenTimer == 2) {
            updateParticles();
        }

        drawCursor();

    }

    private void drawNavArrows() {
        if (hiddenTimer != 5 && hiddenTimer != 3) {
            if (levelFlags[currentLevel].length == 4) {
                return;
            }
            if (bestScore2 != 0 || hasProgress) {
                if (currentStage != 0) {
                    spriteSheets[3].drawFrame(9 + animFrame, 0, 80, 0);
                }
                // The right arrow follows the same limit as stage stepping in updateInput: up to
                // bestScore2 without hasProgress, or the last stage (8) with it.
                if ((!hasProgress && currentStage < bestScore2) || (hasProgress && currentStage < stageTable.length / 3 - 1)) {
                    spriteSheets[3].drawFrame(7 + animFrame, 128, 80, 0);
                }
            }
            return;
        }
    }

    private void updateInput() {
        setScreenState(2);
        int locked = hiddenTimer == 5 ? 1 : 0;
        // Each mask accepts either of two keys from keyToMask, e.g. 0x2040 is 0x2000 (key -4) or
        // 0x0040 ('6').
        if (isPressed(0x2040) && locked == 0) {
            currentStage++;
            // Stepping past the reachable limit is undone. A successful stage change resets the
            // selection to the stage's first item and resets the scroll window.
            if ((!hasProgress && currentStage > bestScore2) || (hasProgress && currentStage >= stageTable.length / 3)) {
                currentStage--;
            } else {
                levelIndex = stageTable[currentStage * 3 + 0];
                bonusPoints2 = 0;
                bestScore = 0;
                scrollOffset = 0;
            }
            updateCompleteFlag();
            return;
        } else if (isPressed(0x1010) && locked == 0) {
            currentStage--;
            if (currentStage < 0) {
                currentStage = 0;
            } else {
                bestScore = 0;
                bonusPoints2 = 0;
                levelIndex = stageTable[currentStage * 3 + 0];
                scrollOffset = 0;
            }
            updateCompleteFlag();
            return;
        } else if (isPressed(0x0900) && locked == 0) {
            bonusPoints2++;
            if (bonusPoints2 > stageTable[currentStage * 3 + 1] - stageTable[currentStage * 3 + 0]
                    || (bonusPoints2 == stageTable[currentStage * 3 + 1] - stageTable[currentStage * 3 + 0] && complete == 0)) {
                bonusPoints2 = 0;
                scrollOffset = 0;
            }
            levelIndex = stageTable[currentStage * 3 + 0] + bonusPoints2;
            bestScore = 0;
            if (bonusPoints2 - scrollOffset >= 3) {
                scrollOffset = bonusPoints2 - 3 + 1;
            }
            showPanel(375 + levelIndex);
        }

        // Moving up from the first item wraps to the last selectable one and scrolls the window so
        // that item is the bottom row.
        if (isPressed(0x0404) && locked == 0) {
            bonusPoints2--;
            if (bonusPoints2 < 0) {
                bonusPoints2 = stageTable[currentStage * 3 + 1] - stageTable[currentStage * 3 + 0];
                if (complete == 0) {
                    bonusPoints2 = stageTable[currentStage * 3 + 1] - stageTable[currentStage * 3 + 0] - 1;
                }
                if (bonusPoints2 - scrollOffset >= 3) {
                    scrollOffset = bonusPoints2 - 3 + 1;
                }
            }
            if (bonusPoints2 - scrollOffset < 0) {
                scrollOffset = bonusPoints2;
            }
            levelIndex = stageTable[currentStage * 3 + 0] + bonusPoints2;
            bestScore = 0;
            showPanel(375 + levelIndex);
        }

        switch (hiddenTimer) {
            case 1: {
                if (autoSelectFlag) {
                    autoSelectFlag = false;
                    hiddenTimer = 3;
                    enterMode(1);
                    return;
                }
                break;
            }
            case 2: {
                // The shown score counts up by 2 per frame. Once it passes the stored score,
                // isGroupComplete decides between hiddenTimer 3 and going back to 1.
                countdown2 += 2;
                if (countdown2 > levelScores[resultStep]) {
                    if (isGroupComplete()) {
                        autoSelectFlag = false;
                        hiddenTimer = 3;
                        enterMode(1);
                        return;
                    }
                    releaseParticles();
                    hiddenTimer = 1;
                    return;
                }
                break;
            }
            case 3: {
                // On this step bestScore2 advances, which opens the next stage for navigation, and
                // progress is saved.
                if (cursorX2 == 5) {
                    hiddenTimer = 1;
                    releaseParticles();
                    bestScore2++;
                    currentStage = bestScore2;
                    levelIndex = stageTable[currentStage * 3 + 0];
                    enterScreen(4);
                    showPanel(400 + bestScore2);
                    bestScore = 0;
                    saveProgress();
                    return;
                }
                break;
            }
            case 4: {
                if (cooldown == 4) {
                    bestScore = 1000;
                    saveProgress();
                    hiddenTimer = 1;
                    return;
                }
                break;
            }
            case 5: {
                setScreenState(20);
                if (cooldown == 4) {
                    direction *= -1;
                    exitCode = 5;
                }
                break;
            }
        }
    }
    private void drawCursor() {
        if (hiddenTimer == 5) {
            return;
        }
        spriteSheets[3].drawFrame(13 + animFrame, 64, cursorSprite.getFrameHeight(0) - 2, 0);
        spriteSheets[3].drawFrame(15 + animFrame, 64, (126 + -cursorSprite.getFrameHeight(1)) - 10, 0);
    }
    private void initParticles() {
        particles = new int[10];
        randomizeParticles();
    }

    /**
     * Each particle is packed into one int: bits 0-7 x, bits 8-15 y, bits 16-23 the size phase.
     * Each mask clears its field before the new byte is ORed in. hiddenFlag allows 15 frames
     * before the next scatter.
     */
    private void randomizeParticles() {
        for (int i = 0; i < particles.length; i++) {
            // 位域 x
            particles[i] &= 0xFFFFFF00;
            particles[i] |= ((byte) randomRange(0, 64) & 0xFF);

            // 位域 y
            particles[i] &= 0xFFFF00FF;
            particles[i] |= (((byte) randomRange(0, 80) & 0xFF) << 8);

            // 位域 delta
            particles[i] &= 0xFF00FFFF;
            particles[i] |= (((byte) randomRange(1, 5) & 0xFF) << 16);
        }
        hiddenFlag = 15;
    }

    private static void releaseParticles() {
        particles = null;
    }
    private void updateParticles() {
        if (particles == null) {
            initParticles();
            return;
        }

        for (int i = 0; i < particles.length; i++) {
            // The phase cycles 0, 1, 2, 3, 4 and back to 0.
            int delta = ((particles[i] & 0x00FF0000) >> 16) + 1;
            delta %= 5;

            particles[i] &= 0xFF00FFFF;
            particles[i] |= ((delta & 0xFF) << 16);
        }
        drawParticles();
    }

    private void drawParticles() {
        graphics.setColor(0xFFFFFF);

        for (int i = 0; i < particles.length; i++) {
            // In "particles[i] & 255 << 8" the shift binds first, so the mask is 0xFF00 and the y
            // byte is read. Each particle is a cross centred at (32 + x, 40 + y) whose arms reach
            // delta >> 1 pixels, e.g. delta 4 gives arms of 2.
            graphics.drawLine(
                    32 + (particles[i] & 255) - ((particles[i] & 0x00FF0000) >> 16 >> 1),
                    40 + ((particles[i] & 255 << 8) >> 8),
                    32 + (particles[i] & 255) + ((particles[i] & 0x00FF0000) >> 16 >> 1),
                    40 + ((particles[i] & 255 << 8) >> 8)
            );

            graphics.drawLine(
                    32 + (particles[i] & 255),
                    40 + ((particles[i] & 255 << 8) >> 8) - ((particles[i] & 0x00FF0000) >> 16 >> 1),
                    32 + (particles[i] & 255),
                    40 + ((particles[i] & 255 << 8) >> 8) + ((particles[i] & 0x00FF0000) >> 16 >> 1)
            );
        }

        hiddenFlag--;
        if (hiddenFlag <= 0) {
            randomizeParticles();
        }
    }

    private static void clearIcon() {
        animSprite = null;
        allCleared = false;
    }
    /**
     * comboTimer adds frame time until 3000 ms. Then confirmTimer latches at 1 and
     * setScreenState(0) runs once.
     */
    private void updateIntro() {
        drawIntro();
        if (confirmTimer == 0) {
            comboTimer += (int) frameDelta;
            if (comboTimer >= 3000) {
                confirmTimer = 1;
                setScreenState(0);
            }
        }
    }
    private void drawIntro() {
        sprites[languageIndex].drawFrame(0, 42, cursorSprite.getFrameHeight(0), 0);
        animSprite.drawAnimFrame(7, animIndex, 86 + (animSprite.getFrameWidth(0) >> 1), (cursorSprite.getFrameHeight(0) - 10) + animSprite.getFrameHeight(0), 0);
        // The animation advances on every other frame, then holds on its last frame.
        animIndex += (animFrame3 & 0x01);
        if (animSprite.getAnimLength(7) <= animIndex) {
            animIndex = animSprite.getAnimLength(7) - 1;
        }
    }
    private void showTitle() {
        cursorX2 = 5;
        barHeight = 34;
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
     * and sets extraLives to -1, meaning no track.
     */
    private static void releaseTrack(int index) {
        if (index < 0) {
            return;
        }
        if (streams != null) {
            streams[index] = null;
        }
        if (index == extraLives) {
            extraLives = -1;
            if (player != null) {
                player.close();
            }
            player = null;
        }
        System.gc();
    }

    private static boolean isTrackPlaying() {
        int track;
        if ((track = extraLives) >= 0) {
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
    private static void queueTrack(int track, int level) {
        if (level < 0 || !audioReady) {
            return;
        }
        // While a track is queued and not yet played, later requests are dropped.
        if (soundQueued && bonusLevel != -1) {
            return;
        }

        // Only the second argument selects what playQueued plays; the first is stored in
        // iconCount.
        bonusLevel = level;
        iconCount = track;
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
            created = Manager.createPlayer(streams[index], mediaTypes[frameCounts[index]]);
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
        if (!audioReady || bonusLevel < 0) {
            return;
        }
        rewindPlayer();
        if (extraLives != bonusLevel) {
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
                recordSlot = 100;
                extraLives = bonusLevel;
                System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private static void rewindPlayer() {
        int track;
        if ((track = extraLives) >= 0) {
            try {
                Player current;
                if ((current = player) != null) {
                    recordSlot = 100;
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
        extraLives = -1;
    }

    private static void stopPlayer() {
        rewindPlayer();
    }

    private static void setVolume(int volume) {
        try {
            recordSlot = volume;
            Controllable controllable;
            if ((controllable = player) != null) {
                ((VolumeControl) controllable.getControl("VolumeControl")).setLevel(volume);
            }
        } catch (Exception e) {
        }
    }

    private static void seekPlayer(long time) {
        int track;
        if ((track = extraLives) < 0) {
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
        int track;
        if ((track = extraLives) < 0) {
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
        recordSlot = 0;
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
     * extraScore counts down in milliseconds of frame time. The volume is applied once, on the
     * frame it reaches zero or below.
     */
    private static void updateFade() {
        if (extraScore > 0) {
            extraScore -= frameDelta;
            if (extraScore <= 0) {
                setVolume(extraTimer);
            }
        }
    }
}
