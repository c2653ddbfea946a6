import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean audioReady;
    public static boolean bonusMode;
    public static int bonusMultiplier;
    public static int bonusLength;
    public static int bonusLevel;
    public static int bonusPoints2;
    public static int depthLevel;
    public static int bonusTimer3;
    public static int cooldown;
    public static Graphics graphics;
    public static boolean hasSaveSlot;
    public static boolean hasSave;
    public static final int[] stageTable = {0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34,
            299, 35, 39, 300, 40, 44, 301};
    public static int navDirection;
    public static int animFrame;
    public static Graphics3D graphics3D;
    public static final int[][] levelFlags;
    public static int currentLevel;
    public static int levelIndex = 0;
    public static int languageIndex;
    public static Sprite menuSprite;
    public static Sprite[] spriteSheets;
    public static int actionCode;
    public static int menuAction;
    public static int screenState;
    public static int extraLives;
    private static int inputMask;
    public static long elapsedTime;
    public static final int[][] buttonMaskTable = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static int extraScore;
    public static int difficulty;
    public static long frameDelta;
    public static int menuScroll;
    public static int confirmTimer;
    public static int flashTimer3;
    public static int levelSelect;
    public static int barHeight;
    public static int bandTimer;
    public static int bandBonus;
    public static int bandFlag;
    public static int flashValue;
    public static int frameCounter2;
    public static int bestLevel;
    public static int iconCount;
    private static boolean musicOn;
    public static int[] levelScores;
    public static int extraTimer;
    public static int cursorRow2;
    public static int hiddenTimer;
    public static int fadeTimer;
    public static int recordSlot;
    public static int bannerY2;

    public int animFrame4 = 0;
    public int gameMode;
    public int savedState;
    public Sprite cursorSprite;
    public int backgroundY;
    public byte[] loadedData;
    public int selectionIndex;
    public int resultTimer;

    public int difficulty2;

    public int streak = 0;

    public int comboTimer;
    public Sprite[] hudSprites;
    public int sfxId;
    public int popupTimer;
    public int hiddenFlag;
    public int timerValue3;
    public int cellX;
    public int blinkTimer;
    public int flashState;
    public int flashTimer2;
    public int pulseLevel;
    public int comboCount2;
    public int[] laneTimers;
    public int activeIndex;
    public int energy;
    public static byte[][] resourceBlobs;
    public static int depth;

    public long lastUpdate;
    public long lastMeterTime;
    private static int levelTimer;

    private void drawStatusIcons() {
        int totalSlots = 8;
        int fillCount = streak / totalSlots;
        int fillStart = totalSlots - (streak - fillCount * totalSlots);
        this.cellX = 80;
        int filledFrame = (fillCount > 0) ? (fillCount - 1) : fillCount;
        for (int i = 0; i < 3; ++i) {
            this.cellX -= spriteSheets[7].getFrameHeight(i) >> 1;
        }
        for (int i = 0; i < totalSlots; ++i) {
            int frame = (i >= fillStart && filledFrame + 1 < spriteSheets[7].frameCount && streak > 8) ? (filledFrame + 1) : filledFrame;
            if (frame >= spriteSheets[7].frameCount) {
                frame = spriteSheets[7].frameCount - 1;
            }
            if ((i & 1) == 0) {
                if (i == 6 || (streak < 8 && i < fillStart)) {
                    spriteSheets[7].setFrame(0);
                    spriteSheets[7].draw(i >> 1, 128, 160, 0);
                }
                if (streak >= 8 || i >= fillStart) {
                    spriteSheets[7].setFrame(frame);
                    spriteSheets[7].draw(i + totalSlots >> 1, 128, 160, 0);
                }
            } else {
                if (i == 7 || (streak < 8 && i < fillStart)) {
                    spriteSheets[7].setFrame(0);
                    spriteSheets[7].draw(i >> 1, 0, 160, 1);
                }
                if (streak >= 8 || i >= fillStart) {
                    spriteSheets[7].setFrame(frame);
                    spriteSheets[7].draw(i + totalSlots >> 1, 0, 160, 1);
                }
            }
        }
    }

    private void drawCountdown() {
        if (screenState == 3) {
            return;
        }
        if (bonusLength > 0) {
            int frame = bonusLength % spriteSheets[5].getFrameCount(2);
            if (bonusMode) {
                for (int i = 0; i < 5; ++i) {
                    if (((10 - bonusLength) < 5 || i == 2) && (10 - bonusLength == i || (10 - bonusLength) >= 5) && bonusLength > 8) {
                        layoutCell(i, 69);
                        spriteSheets[5].setFrame(i);
                        spriteSheets[5].drawFrame(2, frame, this.activeIndex, this.cellX, 0);
                    }
                }
            } else {
                int pad = 0;
                if (laneTimers[flashValue << 1] != -1 && bonusLength > 8) {
                    layoutCell(flashValue, 69);
                    spriteSheets[5].setFrame(flashValue);
                    spriteSheets[5].drawFrame(2, frame, this.activeIndex, this.cellX, 0);
                }
                int textIndex = 40 + (streak / 8 - 1);
                if (textIndex > 43) {
                    textIndex = 43;
                }
                if (textIndex < 40) {
                    textIndex = 40;
                }
                if (energy == 6000) {
                    drawString(0, spriteSheets[1], getString(textIndex), 64, spriteSheets[8].getFrameHeight(0) + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), 3);
                } else {
                    drawString(0, spriteSheets[1], getString(textIndex), 64, 40, 3);
                }
            }
            --bonusLength;
        } else {
            flashValue = -1;
        }
    }

    private void handleMenuInput() {
        if (isPressed(32768)) {
            menuAction = 0;
        } else if (isPressed(65536) || isReleased(16416)) {
            if (bonusPoints2 == 2) {
                difficulty = (difficulty + 1 & 0x1);
            } else if (bonusPoints2 == 3) {
                ++animFrame4;
                if (animFrame4 >= 7) {
                    animFrame4 = 0;
                }
                loadResourceChunks("/str", (long)(1 << 0 + 2 * animFrame4 | 1 << 1 + 2 * animFrame4));
                storeStringData(0, takeChunk(0 + 2 * animFrame4), takeChunk(1 + 2 * animFrame4));
                unloadResources();
                paintFrame();
            } else if (bonusPoints2 == 0) {
                audioReady = !audioReady;
                if (audioReady) {
                    depthLevel = 1500;
                }
            } else if (bonusPoints2 == 1) {
                musicOn = !musicOn;
                if (musicOn) {
                    vibrate2(100);
                }
            }
        }
        if (isPressed(2304)) {
            if (++bonusPoints2 == 4) {
                ++bonusPoints2;
            }
            if (bonusPoints2 >= 5) {
                bonusPoints2 = 0;
            }
        } else if (isPressed(1028)) {
            if (--bonusPoints2 == 4) {
                --bonusPoints2;
            }
            if (bonusPoints2 < 0) {
                bonusPoints2 = 3;
            }
        }
    }

    private void drawMainMenu2() {
        this.drawPanelBackground();
        int pad = 0;
        int pad2 = 0;
        drawString(((bonusPoints2 == 0) ? 1 : 0), spriteSheets[1], (audioReady ? (new StringBuffer().append(getString(33)).append(" ").append(getString(29)).toString()) : (new StringBuffer().append(getString(33)).append(" ").append(getString(30)).toString())), 30 + spriteSheets[3].getFrameWidth(3), 49, 20);
        int n2 = 49 + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
        drawString(((bonusPoints2 == 1) ? 1 : 0), spriteSheets[1], (musicOn ? (new StringBuffer().append(getString(34)).append(" ").append(getString(29)).toString()) : (new StringBuffer().append(getString(34)).append(" ").append(getString(30)).toString())), 30 + spriteSheets[3].getFrameWidth(3), n2, 20);
        int n3 = n2 + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
        drawString(((bonusPoints2 == 2) ? 1 : 0), spriteSheets[1], (new StringBuffer().append(getString(32)).append(" ").append(difficulty + 1).toString()), 30 + spriteSheets[3].getFrameWidth(3), n3, 20);
        n3 += (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
        drawString(((bonusPoints2 == 3) ? 1 : 0), spriteSheets[1], getString(9 + animFrame4), 30 + spriteSheets[3].getFrameWidth(3), n3, 20);
        spriteSheets[3].draw(3 + animFrame, 30, 49 + bonusPoints2 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + (spriteSheets[3].getFrameHeight(3) >> 1), 0);
    }

    private void handleOptionsInput() {
        if (isPressed(32768) || (isPressed(65536) || isReleased(16416)) && this.pulseLevel == 0) {
            this.resetFrame();
        } else if (isPressed(65536) || isReleased(16416)) {
            if (this.pulseLevel == 5) {
                menuAction = 3;
                this.enterMode(2);
            } else if (this.pulseLevel == 3) {
                this.enterMode(2);
                menuAction = 4;
            } else if (this.pulseLevel == 4) {
                menuAction = 2;
                this.enterMode(2);
            } else if (this.pulseLevel == 2) {
                menuAction = 5;
                bonusPoints2 = 0;
            } else if (this.pulseLevel == 1) {
                setScreenState(3);
                this.drawPanelBackground();
                bonusPoints2 = 0;
                cursorRow2 = 0;
                System.gc();
                savedState = navDirection;
                menuAction = 1;
            }
        }
        if (isPressed(1028)) {
            this.pulseLevel = ((this.pulseLevel == 0) ? 5 : (this.pulseLevel - 1));
        } else if (isPressed(2304)) {
            this.pulseLevel = ((this.pulseLevel == 5) ? 0 : (this.pulseLevel + 1));
        }
    }

    private void drawPanelBackground() {
        paintFrame();
        graphics.setColor(6208);
        graphics.fillRect(0, 49 - (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), 128, 8 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)));
        graphics.setColor(16777215);
        graphics.drawRect(0, 49 - (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), 127, 8 * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)));
    }

    private void drawOptionsMenu() {
        if (menuAction != 1 && menuAction != 5) {
            this.drawPanelBackground();
            int pad = 0;
            int pad2 = 0;
            drawString(((this.pulseLevel == 0) ? 1 : 0), spriteSheets[1], getString(35), 30 + spriteSheets[3].getFrameWidth(3), 49, 20);
            int n2 = 49 + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0));
            drawString(((this.pulseLevel == 1) ? 1 : 0), spriteSheets[1], getString(39), 30 + spriteSheets[3].getFrameWidth(3), n2, 20);
            n2 += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.pulseLevel == 2) ? 1 : 0), spriteSheets[1], getString(31), 30 + spriteSheets[3].getFrameWidth(3), n2, 20);
            n2 += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.pulseLevel == 3) ? 1 : 0), spriteSheets[1], getString(36), 30 + spriteSheets[3].getFrameWidth(3), n2, 20);
            n2 += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.pulseLevel == 4) ? 1 : 0), spriteSheets[1], getString(37), 30 + spriteSheets[3].getFrameWidth(3), n2, 20);
            n2 += spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0);
            drawString(((this.pulseLevel == 5) ? 1 : 0), spriteSheets[1], getString(38), 30 + spriteSheets[3].getFrameWidth(3), n2, 20);
            spriteSheets[3].draw(3 + animFrame, 30, 49 + this.pulseLevel * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + (spriteSheets[3].getFrameHeight(3) >> 1), 0);
        }
    }

    private void showPopup(int popupValue) {
        this.popupTimer = 60;
        this.flashTimer2 = popupValue;
    }

    private void updatePopup() {
        if (screenState == 3) {
            return;
        }
        if (this.popupTimer > 0) {
            layoutCell(2, 70);
            drawString(0, spriteSheets[1], getString(this.flashTimer2), this.activeIndex, this.cellX - (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) - (30 - this.popupTimer), 3);
            this.popupTimer -= 2;
        }
    }

    private void drawHint() {
        if (this.flashState == -1) {
            return;
        }
        int textY;
        if (actionCode == 5 && screenState == 4) {
            textY = 107;
        } else {
            textY = 53;
        }
        drawString(0, spriteSheets[2], getString(this.flashState), 64, textY, 3);
    }

    private static void drawResultText() {
        if (-elapsedTime > 300L) {
            int pad = 0;
            spriteSheets[2].drawText(getString(48), 64, 32, 3);
            int y1 = 32 + (spriteSheets[2].getLineHeight() + spriteSheets[2].spacing << 1);
            spriteSheets[2].drawText(getString(47), 64, y1, 3);
            int y2 = y1 + (spriteSheets[2].getLineHeight() + spriteSheets[2].spacing << 1);
            spriteSheets[2].drawText(getString(46), 64, y2, 3);
        } else {
            spriteSheets[2].drawText(getString(49), 64, 53, 3);
        }
    }


    private void drawComboText() {
        if (this.blinkTimer > 0 && this.flashState != -1) {
            spriteSheets[1].setFrame(0);
            spriteSheets[1].drawText(getString(this.flashState), 127, 80 + (this.hudSprites[0].getFrameHeight(0) >> 1), 9);
            --this.blinkTimer;
        } else if (lastMeterTime == -1L && screenState != 4) {
            this.flashState = -1;
        }
        this.comboCount2 = streak / 8 + 1;
        this.comboCount2 = Math.min(this.comboCount2, 5);
        if (this.comboCount2 > 1) {
            drawString(0, spriteSheets[1], new StringBuffer().append("X").append(this.comboCount2).toString(), 127, 80 + (this.hudSprites[0].getFrameHeight(0) >> 1) + (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)), 9);
        }
    }

    private void drawTitle() {
        if (cursorRow2 + 103 < 110) {
            drawTextLine(1, getString(102), 64, 49, 3);
        } else {
            drawTextLine(1, getString(109), 64, 49, 3);
        }
        spriteSheets[0].spacing =  1;
        drawCenteredText(0, getString(cursorRow2 + 103), 64, 80, 124, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 << 1, 0);
        spriteSheets[0].spacing =  0;
        drawIcons();
    }

    private static void drawIcons() {
        spriteSheets[3].draw(3 + animFrame, 128 - spriteSheets[3].getFrameWidth(3), 49, 0);
        spriteSheets[3].draw(5 + animFrame, spriteSheets[3].getFrameWidth(5), 49, 0);
    }

    private void loadResources() {
        if (spriteSheets[0] != null) {
            return;
        }
        spriteSheets[0] = new Sprite();
        this.loadResourceChunks("/d0", 3L);
        this.loadedData = takeChunk(0);
        spriteSheets[0].fill(takeChunk(1), 0);
        unloadResources();
        Sprite.loadTable(this.loadedData);
        spriteSheets[0].setClip(0, 0, -1, -1);
        spriteSheets[0].spacing =  0;
        Sprite.measuredWidth = 64;
    }

    public static void drawTextLine(int color, String text, int x, int y, int align) {
        if (text.startsWith("\\n")) {
            return;
        }
        if (text.startsWith("\u0001")) {
            spriteSheets[0].setFrame(1);
            text = text.substring(1);
        } else {
            spriteSheets[0].setFrame(color);
        }
        spriteSheets[0].drawText(text, x, y, align);
    }

    private static int measureText(String text, Sprite sprite) {
        sprite.load(Sprite.encodeText(text));
        return Sprite.measuredWidth;
    }

    private static void drawString(int color, Sprite sprite, String text, int x, int y, int align) {
        if (sprite == null) {
            return;
        }
        sprite.setFrame(color);
        sprite.drawLayout(text, sprite.layoutText(text, 128, 160), x, y, 0, 4, align);
    }

    private void drawWordWrap(int color, Sprite sprite, String text, int x, int y, int align) {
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

    private static void drawBoldText(int color, String text, int x, int y, int width, int lineWidth, int align, int extra) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] layout = spriteSheets[2].layoutText(text, width, lineWidth);
        spriteSheets[2].setFrame(color);
        spriteSheets[2].drawLayout(text, layout, x, y, align, 4, extra);
    }

    private static void drawTextWithFont(int color, Sprite sprite, String text, int x, int y, int width, int lineWidth, int align, int extra) {
        if (text.startsWith("\u0001")) {
            text = text.substring(1);
        }
        short[] layout = sprite.layoutText(text, width, lineWidth);
        sprite.setFrame(color);
        sprite.drawLayout(text, layout, x, y, align, 4, extra);
    }

    private void drawStyledText(int color, String text, int x, int y, int width, int lineWidth, int align, int extra) {
        spriteSheets[0].setFrame(color);
        short[] layout = spriteSheets[0].layoutText(text, width, lineWidth);
        spriteSheets[0].drawLayout(text, layout, x, y, align, (currentLevel == 11) ? ((160 - cursorSprite.getFrameHeight(1) - spriteSheets[3].getFrameHeight(15) - cursorSprite.getFrameHeight(0) + 0) / (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0)) : 4, extra);
    }

    private void drawCenteredText(int color, String text, int x, int y, int width, int lineWidth, int align) {
        short[] layout = spriteSheets[0].layoutText(text, width, lineWidth);
        int lines = layout[0];
        int n = 4;
        if (lines - align < 4) {
            lines -= align;
        }
        if (4 > lines) {
            n = lines;
        }
        this.drawStyledText(color, text, x, y - ((spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0) * n >> 1), width, lineWidth, align, 17);
    }

    // Replaces the NAME and VERSION placeholders in the given string entry
    private static String expandPlaceholders(int index) {
        String result = null;
        String text = getString(index);
        int start = 0;
        int pos = text.indexOf("NAME");
        while (pos != -1) {
            if (result == null) {
                result = getString(89 + languageIndex);
            }
            text = new StringBuffer().append(text.substring(0, pos)).append(result).append(text.substring(pos + "NAME".length())).toString();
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
        bestLevel = -1;
    }

    private static void initPanel() {
        if (menuSprite != null) {
            menuScroll = -menuSprite.getFrameWidth(0);
        }
        barHeight = 2;
    }

    private void showPanel(int level) {
        this.setupPanel(level, false);
    }

    private void setupPanel(int level, boolean fullWidth) {
        bestLevel = level;
        levelSelect = 0;
        bonusTimer3 = 0;
        bandTimer = (fullWidth ? 124 : 60);
        int offset = 0;
        bandFlag = 0;
        if (animFrame4 == 1 && !fullWidth) {
            offset = 5;
        }
        bandBonus = (fullWidth ? 64 : (menuSprite.getFrameWidth(0) + 32 - offset));
        if (bestLevel != -1 && levelFlags[currentLevel][2] != 2) {
            short[] layout = spriteSheets[0].layoutText(expandPlaceholders(bestLevel), bandTimer, 30);
            fadeTimer = layout[0];
        } else {
            fadeTimer = 0;
        }
    }

    private void updateScroll() {
        bonusTimer3 += (int)frameDelta;
        if ((bonusTimer3 > 500 || fadeTimer <= 4) && (isReleased(16416) || isPressed(65536))) {
            if (4 >= fadeTimer - levelSelect) {
                this.dispatchNavigation();
            } else {
                levelSelect += 4;
                bonusTimer3 = 0;
            }
        }
    }

    private static void animatePanel() {
        if (barHeight < 34) {
            barHeight += 6;
            if (barHeight > 34) {
                barHeight = 34;
            }
        } else if (menuScroll < 0) {
            if (menuSprite != null) {
                menuScroll += menuSprite.getFrameWidth(0) / 5;
                if (menuScroll <= 0) {
                    return;
                }
            }
            menuScroll = 0;
        }
    }

    private void drawPanel() {
        if (bestLevel != -1 && (levelFlags[currentLevel][2] != 2 || hiddenTimer == 1)) {
            graphics.setColor(0);
            graphics.fillRect(0, 126 + -cursorSprite.getFrameHeight(1), 128, barHeight);
            graphics.setColor(16777215);
            graphics.drawRect(0, 126 + -cursorSprite.getFrameHeight(1), 127, barHeight);
            if (barHeight == 34 && menuScroll == 0) {
                if (levelFlags[currentLevel][2] != 2 && levelFlags[currentLevel][2] != 7) {
                    drawCenteredText(0, expandPlaceholders(bestLevel), bandBonus, 143 + -cursorSprite.getFrameHeight(1), bandTimer, 30, levelSelect);
                    this.drawWarning();
                } else {
                    if (hiddenTimer == 3) {
                        return;
                    }
                    int titleY = 126 + -cursorSprite.getFrameHeight(1) + (spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 1) - 0;
                    if (hasSave) {
                        int n;
                        if (levelIndex == 0) {
                            n = 274;
                        } else {
                            n = levelTable[levelIndex * 6 + 0] + 375;
                        }

                        drawTextLine(0, getString(n), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0>>2, titleY, 20);

                    }else {
                        drawTextLine(0, getString(bonusPoints2 + 375), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2, titleY, 20);
                    }
                    int savedDepth = spriteSheets[0].spacing;
                    spriteSheets[0].spacing =  3;
                    titleY += spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 + 1;
                    int typeKey = 0;
                    if (hasSave) {
                        if (levelTable[levelIndex * 6 + 1] == 10) {
                            typeKey = 0;
                        } else if (levelTable[levelIndex * 6 + 1] == 5) {
                            typeKey = 1;
                        } else {
                            typeKey = 2;
                        }
                    }else {
                        typeKey = difficulty2;
                    }
                    drawTextLine(0, getString(393 + typeKey), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2, titleY, 20);
                    titleY += spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 + 1;
                    drawTextLine(0, getString(396), spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 >> 2, titleY, 20);
                    if (hasSave) {
                        drawTextLine(0, formatNumber(levelScores[levelIndex + levelTable.length / 6]), 127, titleY, 24);
                    } else {
                        drawTextLine(0, formatNumber(levelScores[(levelTable.length / 6 << 1) + difficulty2 * 8 + bonusPoints2]), 127, titleY, 24);
                    }
                    spriteSheets[0].spacing =  savedDepth;
                }
            }
        }
    }

}
