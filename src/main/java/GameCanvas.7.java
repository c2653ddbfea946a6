import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] trackRatings = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2};
    public static int levelIndex = 0;
    /**
     * The entries read as triples of two range bounds and a text id, covering 0..44 in steps of 5.
     */
    public static final int[] rangeTextIds = {0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34,
            299, 35, 39, 300, 40, 44, 301};
    public static final int[] length = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static final int[] stageOffsets = {0, 2, 10, 16, 29};
    public static final int[][] buttonMaskTable = {{2, 4112, 17444, 8256, 8}, {4240, 2, 17444, 8, 8768}};
    public static final int[] rewardTable = {0, 5000, 1, 5000, 2, 7000};
    public static int softkeyMode;
    public static int levelProgress;
    public static int menuIndex;
    public static Graphics graphics;
    public static boolean running;
    public static int mode;
    public static long frameDelta;
    public static boolean hasSave;
    public static int tick;
    public int counter;
    public static int queuedTrack;
    public static final int[] trackIds;
    public long startTime;
    public Image offscreen;
    public static SpriteSheet[] spriteSheets;
    public SpriteSheet[] meterSprites;
    public int score;
    public int countdown;
    public int cursorY;
    public int[] laneTimers;
    public static boolean introDone;
    public int[] noteTimes;
    public int[] levelTypes;
    public int[] noteLengths;
    public int[] colorIndices;
    public int levelCount;
    public static int screenState;
    public static int keyLayout;
    public int effectIndex;
    public int activeIndex;
    public int cellX;
    public int cellHeight;
    public int cellSize;
    public int perspective;
    public int noteHead;
    public int eventHead;
    public static long elapsedTime;
    public long bestTime;
    public boolean comboActive;
    public static boolean bonusMode;
    public int cellValue;
    public byte[][] grid = new byte[8][];
    public int[] noteSpans;
    public byte[] laneHits;
    public byte[] laneState;
    public byte[] laneLocked;
    public byte[] laneHeld;
    public byte[] laneEnded;
    public int beatDelay;
    public int lastBeat;
    public int beatTime;
    public static int chainCount;
    public int missCount;
    public int streak = 0;
    public int combo;
    public static int bonusTimer;
    public int meterValue;
    public static int bonusLength;
    public static int flashValue;
    public int bonusPoints2;
    public static int fadeAmount;
    public static int soundRequest;
    public int dirFlag;
    public static int[] hitWindows;
    public int meterTick;
    public int energyLevel;
    public static boolean playing;
    public static int cueCode;
    public static int baseY;
    public boolean lastKeyHeld;
    public int flashTimer;
    public int flashState;
    public int messageTimer;
    public static int bonusStage;
    public boolean inputOpen;
    public int scrollOffset;
    public int baseSpeed;
    public int trackPosition;
    public int trackLength;
    public static int statPerfect;
    public static int statGood;
    public static int statEarly;
    public static int statLate;
    public static int statMissed;
    public static int statHeld;
    public static int statBonus;
    public static int statTotal;

    // Stores a value in the grid row of the lane the note belongs to
    private void markGridCell(int note, int row, int value) {
        // Note types map to grid rows as 3→0, 0→1, 1→2, 2→3, 4→4 and 6→6. Any other type writes
        // nothing.
        if (levelTypes[note] == 0) {
            grid[1][row] = (byte) value;
        } else if (levelTypes[note] == 1) {
            grid[2][row] = (byte) value;
        } else if (levelTypes[note] == 2) {
            grid[3][row] = (byte) value;
        } else if (levelTypes[note] == 3) {
            grid[0][row] = (byte) value;
        } else if (levelTypes[note] == 4) {
            grid[4][row] = (byte) value;
        } else if (levelTypes[note] == 6) {
            grid[6][row] = (byte) value;
        }
    }

    // Ends the level once the track time has run past its length
    private void checkTimeout() {
        elapsedTime += frameDelta;
        int limit;
        if (hasSave) {
            limit = levelSettings[levelIndex * 6 + 2];
        } else {
            limit = length[baseSpeed];
        }
        // Screen state 4 never restarts the level on timeout. The limit is compared against
        // elapsedTime in the same units frameDelta adds.
        if (elapsedTime > limit && screenState != 4) {
            flashState = 54;
            startLevel();
        }
    }

    // Snaps the elapsed time to the beat grid and flags a new beat
    private void advanceStep() {
        beatTime = 0;
        playing = false;
        // This finds the largest multiple of beatDelay not above elapsedTime. For example, delay
        // 500 and elapsed 1234 leave beatTime at 1000. beatDelay must be positive or this never
        // ends. A negative elapsedTime gives -beatDelay.
        while (beatTime <= elapsedTime) {
            beatTime += beatDelay;
        }
        beatTime -= beatDelay;
        // playing is true only on the first call after the time crosses into a new beat.
        if (lastBeat != beatTime) {
            lastBeat = beatTime;
            playing = true;
        }
    }

    private void updateGame() {
        updateMusic();
        updateLoop();
        checkTimeout();
        // This runs once, when the elapsed time first reaches 0. It queues the track and restarts
        // the clock from 0.
        if (!introDone && elapsedTime >= 0L) {
            screenState = 2;
            if (hasSave) {
                queueTrack(0, levelSettings[levelIndex * 6 + 0]);
            } else {
                queueTrack(0, baseSpeed);
            }
            introDone = true;
            elapsedTime = 0L;
        }

        // Row r covers time elapsedTime - 616 + (83 - r) * 44, give or take 22 ms. So row 83 is
        // elapsedTime - 616, the hit-line row 70 is elapsedTime - 44, and row 0 is elapsedTime +
        // 3036.
        long time = elapsedTime - 616L;
        // This skips notes whose end has scrolled past the bottom row. It stops at the first note
        // still visible, so it relies on notes being ordered by end time.
        for (int note = noteHead; note < levelCount && time > noteTimes[note] + noteLengths[note]; note++) {
            noteHead++;
        }

        for (int ev = eventHead; ev < colorIndices.length / 3; ev++) {
            if (time > colorIndices[ev * 3] + colorIndices[ev * 3 + 2]) {
                eventHead++;
            }
            // An event fires only in the frame whose step (time - frameDelta, time] contains it,
            // so each event fires once. Type 5 events are bars and are drawn through grid[5]
            // instead.
            if (colorIndices[ev * 3 + 1] != 5 && colorIndices[ev * 3] > time - frameDelta
                    && colorIndices[ev * 3] <= time) {
                if (colorIndices[ev * 3 + 1] != 6 && colorIndices[ev * 3 + 1] != 3) {
                    if (screenState != 4) {
                        cueCode = colorIndices[ev * 3 + 1];
                    }
                } else if (colorIndices[ev * 3 + 1] != 6) {
                    if (screenState != 4) {
                    }
                } else {
                    cueCode = 6;
                    fadeAmount = -1;
                    loadMusic();
                }
            }
            // Events after the current time are not reached yet, so the scan stops at the first
            // one.
            if (time < colorIndices[ev * 3]) {
                break;
            }
        }

        // The horizon is one row past row 0 (3036 + 44), so events in row 0's window are still
        // visited.
        long horizon = elapsedTime + 3080L;
        clearLaneFlags();
        // each grid row covers 44 ms, filled from the bottom row upwards
        for (int row = 83; row >= 0; row--) {
            for (int lane = 0; lane < 8; lane++) {
                grid[lane][row] = 0;
            }
            // load beatmap events
            for (int ev = eventHead; ev < colorIndices.length / 3 && horizon > colorIndices[ev * 3]; ev++) {
                // Bars that fall within this row's 44 ms window are marked. Event 0 gets 3 so that
                // drawPlayfield skips the half bar below it.
                if (colorIndices[ev * 3] > time - 22L && colorIndices[ev * 3] <= time + 22L
                        && colorIndices[ev * 3 + 1] == 5) {
                    if (ev != 0) {
                        grid[5][row] = 1;
                    } else {
                        grid[5][row] = 3;
                    }
                }
            }
            // load notes
            for (int note = noteHead; note < levelCount && horizon > noteTimes[note]; note++) {
                // 1 = normal, 2 = hold, 3 = end of hold
                if (noteLengths[note] > 75) {
                    // The hold body (2) and hold end (3) are written before the head (1), so a
                    // head in the same row overwrites them.
                    if (noteTimes[note] < time && noteTimes[note] + noteLengths[note] > time) {
                        markGridCell(note, row, 2);
                    }
                    if (noteTimes[note] + noteLengths[note] > time - 22L
                            && noteTimes[note] + noteLengths[note] <= time + 22L) {
                        markGridCell(note, row, 3);
                    }
                }
                if (noteTimes[note] > time - 22L && noteTimes[note] <= time + 22L) {
                    markGridCell(note, row, 1);
                }

                // the hit line
                if (row == 70) {
                    // With hitWindows[0] = 120 the margin is 200. A note within ±100 counts as on
                    // time (1), one 100 to 266 late gets 3, and one 100 to 133 early gets 2.
                    int margin = hitWindows[0] + 80;
                    // A following note on the same lane less than 500 ms later and under 900 ms
                    // away shrinks the on-time window to ±50. The bound check keeps note + 1 in
                    // range.
                    if (note < noteTimes.length - 1 && levelTypes[note + 1] == levelTypes[note]
                            && noteTimes[note + 1] - elapsedTime < 900L
                            && noteTimes[note + 1] - noteTimes[note] < 500) {
                        margin = 100;
                    }

                    if (noteTimes[note] > elapsedTime - (margin >> 1)
                            && noteTimes[note] < elapsedTime + (margin >> 1)) {
                        setKeyFlag(note, 1, laneLocked, true);
                        queueNote(note, 1, laneHeld);
                    } else if (noteTimes[note] <= elapsedTime - (margin >> 1)
                            && noteTimes[note] >= elapsedTime - margin - margin / 3) {
                        setKeyFlag(note, 3, laneLocked, true);
                        queueNote(note, 1, laneHeld);
                    } else if (noteTimes[note] > elapsedTime + (margin >> 1)
                            && noteTimes[note] <= elapsedTime + (margin << 1) / 3) {
                        setKeyFlag(note, 2, laneLocked, true);
                    }

                    // The held flag uses the full margin on both sides, not the half used for the
                    // lock flags.
                    if (noteTimes[note] > elapsedTime - (hitWindows[0] + 80)
                            && noteTimes[note] <= elapsedTime + (hitWindows[0] + 80)) {
                        queueNote(note, 1, laneHeld);
                    }

                    if (noteLengths[note] > 75) {
                        // A hold end within half a window is unarmed. For lane type 6 this is
                        // where the 2000-point bonus is paid.
                        if (noteTimes[note] + noteLengths[note] >= elapsedTime - (hitWindows[0] + 80 >> 1)
                                && noteTimes[note] + noteLengths[note] <= elapsedTime + (hitWindows[0] + 80 >> 1)) {
                            setKeyFlag(note, 1, laneEnded, false);
                        }
                    } else if (noteTimes[note] + noteLengths[note] > elapsedTime - (hitWindows[0] + 80 >> 1)
                            && noteTimes[note] + noteLengths[note] <= elapsedTime + (hitWindows[0] + 80 >> 1)) {
                        setKeyFlag(note, 1, laneEnded, false);
                    }
                }
            }
            time += 44L;
        }

        advanceStep();

        // The phase cycles 0..3, and "cursorY > 1" is used elsewhere to blink or shake every two
        // frames.
        cursorY = cursorY + 1 & 3;
        if (bonusTimer <= 3) {
            meterTick++;
            // Shift binds after +, so the limit is (bonusTimer + 1) * 2. With bonusTimer 2,
            // meterTick runs 0..6 and drawHud flashes red for 3..6.
            if (meterTick > bonusTimer + 1 << 1) {
                meterTick = 0;
            }
        }
    }

    private void clearLaneFlags() {
        for (int i = 0; i < 5; i++) {
            laneLocked[i] = 0;
            laneHeld[i] = 0;
            laneEnded[i] = 0;
        }
    }

    // Sets the note's lane in the given flag array
    private void queueNote(int note, int value, byte[] flags) {
        // This uses the same lane mapping as markGridCell, but types 5 and 6 set no flag.
        if (levelTypes[note] != 3 && levelTypes[note] != 4 && levelTypes[note] != 5 && levelTypes[note] != 6) {
            flags[levelTypes[note] + 1] = (byte) value;
            return;
        }
        if (levelTypes[note] == 3) {
            flags[0] = (byte) value;
            return;
        }
        if (levelTypes[note] == 4) {
            flags[levelTypes[note]] = (byte) value;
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
        if (levelTypes[note] != 3 && levelTypes[note] != 4 && levelTypes[note] != 5 && levelTypes[note] != 6) {
            flags[levelTypes[note] + 1] = (byte) value;
            // State 5 is left alone, and only a non-zero armed value sets 4, the "hit expected"
            // state.
            if (armed && value != 0 && laneState[levelTypes[note] + 1] != 5) {
                laneState[levelTypes[note] + 1] = 4;
            }
        } else if (levelTypes[note] != 4 && levelTypes[note] != 5 && levelTypes[note] != 6) {
            flags[0] = (byte) value;
            if (armed && value != 0 && laneState[0] != 5) {
                laneState[0] = 4;
            }
        } else if (levelTypes[note] != 5 && levelTypes[note] != 6) {
            flags[levelTypes[note]] = (byte) value;
            if (armed && value != 0 && laneState[levelTypes[note]] != 5) {
                laneState[levelTypes[note]] = 4;
            }
        } else if (levelTypes[note] == 6) {
            if (armed) {
                lastKeyHeld = true;
            } else if (lastKeyHeld) {
                lastKeyHeld = false;
                addScore(2000);
            }
        }
    }

    // Registers misses for lanes that expected a hit but were not locked
    private void resolveLaneStates() {
        for (int i = 0; i < 5; i++) {
            if (laneLocked[i] == 0) {
                // stop extending held notes
                if (laneTimers[i << 1] == 1 && grid[i][70] == 0) {
                    laneTimers[i << 1] = -1;
                }
                // Each unlocked lane's state is reset to 0 below. The many calls per frame from
                // drawLaneNotes therefore count a miss only once.
                if (laneState[i] == 4 && bestTime == -1L) {
                    if (screenState == 2) {
                        flashState = 53;
                        flashTimer = 30;
                    }
                    registerHit(false, -1);
                    setSoundEnabled(false);
                    missCount++;
                    lastKeyHeld = false;
                    laneHits[i] = 0;
                }
                laneState[i] = 0;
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
        if (inputOpen && !hit) {
            return;
        }
        adjustMeter(hit);
        if (hit) {
            if (comboActive) {
                bonusPoints2++;
            }
            streak++;
            // every 8 hits in a row
            if (streak - streak / 8 * 8 == 0) {
                // This adds combo * 40. For example, streak 16 then adds a further 20 * 3 = 60
                // through addScore.
                score += combo * 20 << 1;
                addScore(20 * (streak / 8 + 1));
                bonusLength = 10;
                flashValue = index;
            }
        } else {
            streak = 0;
        }
    }

    /**
     * Draws the held part of the notes collected in noteSpans.
     *
     * @param finishNote Whether spans without a start row run to the bottom
     */
    private void drawLaneNotes(boolean finishNote) {
        resolveLaneStates();
        for (int i = 0; i < 10; i += 2) {
            // noteSpans holds a pair per lane: [start row, end row], with -1 meaning unset. The
            // final pass with finishNote draws bodies whose start never appeared on screen.
            if ((noteSpans[i] != -1 || finishNote) && noteSpans[i + 1] != -1) {
                int frame = i >> 1;
                int clipFrame = i >> 1;
                this.cellX = fromFixedRounded(noteSpans[i + 1] * (perspective - (70 - noteSpans[i + 1] + 1)));
                this.cellX += 80;
                int top = this.cellX;
                int bottom;
                if (finishNote && noteSpans[i] == -1) {
                    bottom = 160;
                } else {
                    this.cellX = fromFixedRounded(noteSpans[i] * (perspective - (70 - noteSpans[i] + 1)));
                    this.cellX += 80;
                    bottom = this.cellX;
                }

                // hold if held
                if (noteSpans[i] >= 70 || noteSpans[i] == -1) {
                    if (laneHits[i >> 1] > 0) {
                        frame = 5 + i + (cursorY > 1 ? 0 : 1);
                        bottom = 160;
                        soundRequest = soundRequest != 2 ? 1 : 2;
                    } else if (grid[i >> 1][70] != 0 && laneEnded[i >> 1] == 0) {
                        if (laneState[i >> 1] == 5 || laneLocked[i >> 1] != 0) {
                            continue;
                        }
                        clipFrame = spriteSheets[6].frameCount - 1;
                        soundRequest = 2;
                        lastKeyHeld = false;
                        laneTimers[i] = -1;
                    } else {
                        bottom = baseY;
                    }
                }

                if (bottom - top > 0) {
                    int height = noteSpans[i + 1] * 3 / 100;
                    int fade = height >= 2 ? height : 2;
                    // The last frame is drawn first, clipped to start fade pixels higher (at least
                    // 2). Then the chosen frame is drawn over the span itself.
                    graphics.setClip(0, top - fade, 128, bottom - top);
                    spriteSheets[6].setFrame(spriteSheets[6].frameCount - 1);
                    spriteSheets[6].draw(frame, 64, 80, 0);
                    graphics.setClip(0, top, 128, bottom - top);
                    spriteSheets[6].setFrame(clipFrame);
                    spriteSheets[6].draw(frame, 64, 80, 0);
                }

                // The pair is reset after drawing, so the next note on this lane starts a new
                // span.
                noteSpans[i] = -1;
                noteSpans[i + 1] = -1;
            }
        }
    }

    private void drawPlayfield() {
        // draw timing bars
        soundRequest = 0;
        int lastBarPos = -1;
        for (int i = 83; i >= 0; i--) {
            if (grid[5][i] == 1 || grid[5][i] == 3) {
                graphics.setColor(0xffffff);
                cellX = fromFixedRounded(i * (perspective - (70 - i + 1)));
                computeCellHeight();
                cellX += 80;
                graphics.drawLine(64 - (cellHeight >> 1), cellX - 1, 64 + (cellHeight >> 1), cellX - 1);
                graphics.drawLine(64 - (cellHeight >> 1), cellX, 64 + (cellHeight >> 1), cellX);

                if (lastBarPos != -1) {
                    graphics.setColor(0x8f8f8f);
                    // Rows run bottom (83) to top (0). This extra half-step line below the lowest
                    // bar is drawn only when a full step would leave the grid and the bar is type
                    // 1.
                    if (lastBarPos + (lastBarPos - i) >= 84 && grid[5][lastBarPos] == 1) {
                        cellX = fromFixedRounded((lastBarPos + (lastBarPos - i >> 1))
                                * (perspective - (70 - (lastBarPos + (lastBarPos - i >> 1)) + 1)));
                        computeCellHeight();
                        cellX += 80;
                        graphics.drawLine(64 - (cellHeight >> 1), cellX - 1, 64 + (cellHeight >> 1), cellX - 1);
                    }
                    // This is the grey line halfway between this bar and the previous one.
                    cellX = fromFixedRounded((lastBarPos - (lastBarPos - i >> 1))
                            * (perspective - (70 - (lastBarPos - (lastBarPos - i >> 1)) + 1)));
                    computeCellHeight();
                    cellX += 80;
                    graphics.drawLine(64 - (cellHeight >> 1), cellX - 1, 64 + (cellHeight >> 1), cellX - 1);

                    // Above the topmost bar, a half-step line is added when a full step would pass
                    // row 0. It is shown only at or below y 80.
                    if (i - (lastBarPos - i) < 0) {
                        cellX = fromFixedRounded((i - (lastBarPos - i >> 1))
                                * (perspective - (70 - (i - (lastBarPos - i >> 1)) + 1)));
                        computeCellHeight();
                        cellX += 80;
                        if (cellX >= 80) {
                            graphics.drawLine(64 - (cellHeight >> 1), cellX - 1, 64 + (cellHeight >> 1), cellX - 1);
                        }
                    }
                }
                lastBarPos = i;
            }
        }

        for (int p = 0; p < 10; ++p) {
            noteSpans[p] = -1;
        }

        // A hold already running at row 0 starts its span at the top edge.
        for (int idx = 0; idx < 5; idx++) {
            if (grid[idx][0] == 2) {
                noteSpans[(idx << 1) + 1] = 0;
            }
        }

        for (int i = 0; i < 84; i++) {
            for (int idx = 0; idx < 5; idx++) {
                cellValue = grid[idx][i];
                if (cellValue == 1) {
                    if (i <= 0 || grid[idx][i - 1] != 0) {
                        noteSpans[idx << 1] = i;
                        if (noteSpans[(idx << 1) + 1] == -1) {
                            noteSpans[(idx << 1) + 1] = 0;
                        }
                    }
                    drawLaneNotes(false);
                }
                if (cellValue == 3) {
                    noteSpans[(idx << 1) + 1] = i;
                    drawLaneNotes(false);
                }
            }
        }
        // release!
        drawLaneNotes(true);

        if (soundRequest == 1) {
            setSoundEnabled(true);
        } else if (soundRequest == 2) {
            setSoundEnabled(false);
        }

        // draw buttons and sliding vertical animation
        graphics.setClip(0, 0, 128, 160);
        if (screenState != 1) {
            for (int i = -2; i <= 2; i++) {
                activeIndex = 64 + i * spriteSheets[5].getFrameWidth(14);
                // A countdown of i + 3 nudges lane i's selector left by 5 for one frame. The
                // negated value then nudges it right, and -10 matches no lane, which ends the
                // effect.
                if (countdown == i + 3) {
                    activeIndex -= 5;
                    countdown = -countdown;
                } else if (countdown == -(i + 3)) {
                    activeIndex += 5;
                    countdown = -10;
                }
                // alternate button graphics
                if (dirFlag == 0 && (i == -2 || i == 2)) {
                    spriteSheets[5].setFrame(spriteSheets[5].frameCount - 2);
                } else {
                    spriteSheets[5].setFrame(i + 2);
                }
                // selector
                spriteSheets[5].draw(23, activeIndex, baseY, 0);

                // button graphic
                if (screenState != 4 && screenState != 3 && isHeld(buttonMaskTable[keyLayout][i + 2])) {
                    spriteSheets[5].draw(14, 64 + i * spriteSheets[5].getFrameWidth(14), baseY, 0);
                }
            }
        } else {
            updateScrollRow();
        }

        for (int i = 0; i < 84; i++) {
            for (int idx = 0; idx < 5; idx++) {
                // Notes at or below the hit line are drawn only while their lane is still armed
                // (state 4), so resolved notes vanish.
                if (grid[idx][i] == 1 && (i < 70 || i >= 70 && laneState[idx] == 4)) {
                    layoutCell(idx, i);
                    spriteSheets[5].setFrame(idx);
                    // In bonus mode the sprite index alternates by 33 every two frames.
                    if (bonusMode && cursorY > 1) {
                        cellSize += 33;
                    }
                    // render notes falling
                    spriteSheets[5].draw(cellSize, activeIndex, cellX, 0);
                }
            }
        }

        for (int i = -2; i <= 2; i++) {
            // alternate button graphics
            if (dirFlag == 0 && (i == -2 || i == 2)) {
                spriteSheets[5].setFrame(spriteSheets[5].frameCount - 2);
            } else {
                spriteSheets[5].setFrame(i + 2);
            }

            // pressed line
            if (laneTimers[i + 2 << 1] != -1 && screenState == 2) {
                spriteSheets[5].drawPiece(laneTimers[i + 2 << 1], laneTimers[(i + 2 << 1) + 1],
                        64 + i * spriteSheets[5].getFrameWidth(14), baseY, 0);
            }
            if (effectIndex != -1) {
                drawSlotLabel(i + 2);
            }
        }
    }

    private static void setSoftkeyMode(int value) {
        softkeyMode = value;
    }

    private static void drawSoftkeys() {
        // && binds before ||, so the null check applies only when mode is not 0.
        if (spriteSheets[3] == null && mode != 0 || softkeyMode == 20 || mode == 5) {
            return;
        }
        if (softkeyMode == 0 || softkeyMode == 1 || softkeyMode == 2) {
            spriteSheets[3].draw(1, 10, 160, 0);
        }
        if (softkeyMode == 1) {
            spriteSheets[3].draw(0, 10, 160, 0);
        }
        if (softkeyMode == 4) {
            spriteSheets[3].draw(0, 10, 160, 0);
        }
        if (softkeyMode == 2 || softkeyMode == 3) {
            spriteSheets[3].draw(2, 118, 160, 0);
        }
    }

    private void drawHud() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, spriteSheets[8].getFrameHeight(0));
        graphics.setColor(0xd56a00);
        graphics.drawLine(0, spriteSheets[8].getFrameHeight(0), 128, spriteSheets[8].getFrameHeight(0));
        drawLabel(0, spriteSheets[1], "$" + score, 126, 1, 24);
        drawLabel(0, spriteSheets[1], "" + chainCount,
                80 - (spriteSheets[1].getGlyphSize() + (spriteSheets[1].glyphSpacing << 0)), 1, 17);
        spriteSheets[8].draw(0, 0, 0, 0);
        if (bonusTimer <= 3 && meterTick > bonusTimer) {
            graphics.setColor(0xff0000);
            graphics.drawRoundRect(0, 0, spriteSheets[8].getFrameWidth(0) - 2, spriteSheets[8].getFrameHeight(0) - 0, 2, 2);
        }
        int fill;
        if (bonusTimer > 3) {
            fill = 3 + energyLevel * (bonusTimer - 3);
        } else {
            fill = 3 + energyLevel * bonusTimer / 4;
        }
        int x = fill * spriteSheets[8].getFrameWidth(0) / 50;
        int jitter = cursorY > 1 ? 0 : 1;
        spriteSheets[8].draw(1, x - jitter, 0, 0);
        if (bonusTimer <= 3 && meterTick > bonusTimer) {
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 0, 127, 159);
        }
    }

    // Draws the track progress marker
    private void drawProgressBar() {
        int y;
        // A negative elapsed time keeps the marker at the bottom. The clamp below stops it at the
        // top once the time passes the limit.
        if (elapsedTime < 0L) {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4);
        } else if (hasSave) {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4) - fromFixedRounded(toFixed((int) elapsedTime)
                    / levelSettings[levelIndex * 6 + 2] * (spriteSheets[8].getFrameHeight(2) - 4));
        } else {
            y = 53 + (spriteSheets[8].getFrameHeight(2) - 4) - fromFixedRounded(toFixed((int) elapsedTime)
                    / length[baseSpeed] * (spriteSheets[8].getFrameHeight(2) - 4));
        }
        if (y < 53) {
            y = 53;
        }
        spriteSheets[8].draw(2, spriteSheets[8].getFrameWidth(3), 53, 0);
        spriteSheets[8].draw(3, spriteSheets[8].getFrameWidth(3) - 1, y + 2, 0);
    }

    // Draws the meter; a full meter (6000) shakes and shows a message
    private void drawMeter() {
        int x = 112;
        if (meterValue == 6000 || bonusMode) {
            // A full meter or bonus mode shakes the frame by -2..1 pixels, following cursorY.
            x = 112 + (cursorY > 1 ? -cursorY + 1 : cursorY);
        }
        meterSprites[0].draw(0, x, 80, 0);
        // The fill scales to the sprite height. For example, 3000 with a 40-pixel sprite shows 20
        // pixels, clipped upward from the middle.
        int fill = meterValue * meterSprites[1].getFrameHeight(0) / 6000;
        graphics.setClip(0, 80 + (meterSprites[1].getFrameHeight(0) >> 1) - fill, 128, fill);
        if (meterValue == 6000) {
            // At full, the fill moves twice the offset in the other direction, so it shakes
            // against the frame.
            x -= (cursorY > 1 ? -cursorY + 1 : cursorY) << 1;
        }
        meterSprites[1].draw(0, x, 80, 0);
        graphics.setClip(0, 0, 128, 160);
        if (screenState != 2) {
            return;
        }
        if (meterValue == 6000) {
            // -1 means the message has not started. The first text shows for 40 frames, then the
            // second stays while the meter is full.
            if (messageTimer == -1) {
                messageTimer = 40;
            }
            if (messageTimer > 0) {
                messageTimer--;
                drawText(0, spriteSheets[2], getString(55), 64, 40, 3);
                return;
            }
            drawText(0, spriteSheets[2], getString(56), 64, 40 - (spriteSheets[2].getGlyphSize() << 1) + 10, 3);
            return;
        }
        // Dropping below full resets the timer, so the first message shows again the next time the
        // meter fills.
        messageTimer = -1;
    }
}
