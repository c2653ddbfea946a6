import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Plays levels through the lane keys, timing each press from the loaded chart and the song clock
 * (songTime). After loading, noteStartTimes holds the note times, noteTypes the lane types
 * (3, 0, 1, 2, 4 for lanes 0-4, 6 for a bonus span) and noteDurations the lengths. A press waits
 * until the next frame reads it, so each is sent between frames, for the clock the next frame is
 * expected to run with, and checked against the clock it ran with.
 */
public class PlayTest {
    private static final int PERFECT = 0, GREAT = 1, GOOD = 2, MISS = 3;

    private GameDriver game;
    private int[] keys;
    private int[] times, types, lengths;
    private int margin;
    private long clock;
    /**
     * The estimated clock step of one frame, in ms; frame() refines it.
     */
    private long step = 78;
    private int frames;
    private boolean skipped;
    private Thread painter;
    /**
     * Judgements per kind over the whole test, so it can check all three windows were hit.
     */
    private final int[] seen = new int[4];
    /**
     * The latest clocks, about 100 characters, for failure messages.
     */
    private final StringBuilder recent = new StringBuilder();

    /** Closes the game and removes its save, so that the next test's start is a first run too. */
    @After
    public void closeGameAndRemoveSave() throws Exception {
        GameDriver.closeAndRemoveSave(game);
    }

    /** The clock the next frame is expected to run with. */
    private long next() {
        return clock + step;
    }

    /**
     * Waits for the next frame and for the emulator's event thread, which paints it, to finish it;
     * skipped tells whether more than one frame ran.
     */
    private long frame() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (game.getInt("paintedFrameCount") == frames) {
            assertTrue("frames run", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
        if (painter == null) {
            // The newest event thread, by highest id, is taken once, since earlier starts may
            // leave older ones behind.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("event-thread") && (painter == null || thread.getId() > painter.getId())) {
                    painter = thread;
                }
            }
        }
        // WAITING means the event thread has finished painting and idles, so the values read next
        // are final for this frame.
        while (painter.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        int count = game.getInt("paintedFrameCount");
        // More than one frame counted means a frame ran unseen and its keys could not be checked.
        skipped = count > frames + 1;
        frames = count;
        long now = ((Number) game.get("songTime")).longValue();
        // Only a plausible step (60 to 120 ms) updates the estimate, at a quarter weight: step 78
        // and a 90 ms frame give (234 + 90) / 4 = 81.
        if (now - clock > 60 && now - clock < 120) {
            step = (3 * step + now - clock) / 4;
        }
        clock = now;
        recent.append(skipped ? " +" : " ").append(now);
        recent.delete(0, Math.max(0, recent.length() - 100));
        return now;
    }

    private void until(long time) throws Exception {
        while (clock < time) {
            frame();
        }
    }

    /** Catches up if a frame began since the last one seen, so that keys sent now reach the next frame. */
    private void resync() throws Exception {
        while (game.getInt("paintedFrameCount") != frames) {
            frame();
        }
    }

    /** Runs the frame that reads the keys just sent; returns its clock. */
    private long keyFrame() throws Exception {
        // A frame that began after resync would read the keys just sent, unchecked.
        assertEquals("keys sent between frames, clocks" + recent, frames, game.getInt("paintedFrameCount"));
        long at = frame();
        assertFalse("the test kept up with the frames, clocks" + recent, skipped);
        return at;
    }

    /**
     * Holds the keys down for the first frame expected to run with a clock in [from, to], or, after
     * a late frame, in [from, last]; returns that frame's clock.
     */
    private long pressIn(long from, long to, long last, int... pressed) throws Exception {
        resync();
        // Resyncing after each frame keeps the keys bound for the frame that next() predicts.
        while (next() < from) {
            frame();
            resync();
        }
        // The keys go on the first frame expected at or after from; it must not be later than
        // last.
        assertTrue("a frame falls in " + from + ".." + last + ", clocks" + recent, next() <= last);
        for (int key : pressed) {
            keyDown(key);
        }
        return keyFrame();
    }

    /** Sends a key press without waiting for a frame; the game reads it on its next frame. */
    private void keyDown(int key) throws Exception {
        game.game.getMethod("keyPressed", int.class).invoke(game.canvas, key);
    }

    private void keyUp(int key) throws Exception {
        game.game.getMethod("keyReleased", int.class).invoke(game.canvas, key);
    }

    private void release(int... released) throws Exception {
        for (int key : released) {
            keyUp(key);
        }
    }

    /** The chart entry at time t (a span when span is set); its lane follows from its type. */
    private int note(long t, boolean span) {
        for (int i = 0; i < times.length; i++) {
            // A bonus span and a note can share a time, so the type picks which is meant.
            if (times[i] == t && (types[i] == 6) == span) {
                return i;
            }
        }
        throw new AssertionError("no note at " + t);
    }

    private int lane(int note) {
        // Types 3, 0, 1, 2 and 4 map to lanes 0, 1, 2, 3 and 4.
        return types[note] == 3 ? 0 : types[note] == 4 ? 4 : types[note] + 1;
    }

    /** The judgement the rules give a press at clock now for a note at t (margin = tuningTable[0] + 80). */
    private int judge(long t, long now) {
        // With a margin of 200: perfect within 100 ms either side, great 100 to 266 ms late, good
        // 100 to 133 ms early; anything else misses.
        if (t > now - margin / 2 && t < now + margin / 2) {
            return PERFECT;
        }
        if (t <= now - margin / 2 && t >= now - margin - margin / 3) {
            return GREAT;
        }
        if (t > now + margin / 2 && t <= now + 2 * margin / 3) {
            return GOOD;
        }
        return MISS;
    }

    /** The counters a judgement moves. */
    private final class Snap {
        final int perfect, great, good, hits, passed, outer, score, meter, streak, gauge, level, mult, fever;

        Snap() throws Exception {
            perfect = game.getInt("perfectHits");
            great = game.getInt("greatHits");
            good = game.getInt("goodHits");
            hits = game.getInt("totalHits");
            passed = game.getInt("missedNoteCount");
            outer = game.getInt("outerLaneHitCount");
            score = game.getInt("levelScore");
            meter = game.getInt("feverMeter");
            streak = game.getInt("hitStreak");
            gauge = game.getInt("grooveGauge");
            level = game.getInt("grooveLevel");
            mult = game.getInt("streakMultiplier");
            fever = game.getInt("feverMultiplier");
        }
    }

    private int divisor() throws Exception {
        return ((int[]) game.get("levelSettings"))[game.getInt("levelIndex") * 6 + 1];
    }

    /**
     * Checks the notes hit in one frame against the rules: each pays 20, 18 or 15 times the
     * streak factor and the fever factor over the level's divisor, and as much to the fever meter
     * (none in fever, none once it is full); every 8th hit in a row pays 40 per groove level and
     * 20 per started 8 to the meter. A hit turns the sound back on.
     */
    private void checkHits(Snap before, long at, int... notes) throws Exception {
        Snap after = new Snap();
        boolean fever = (Boolean) game.get("feverActive");
        int[] kinds = new int[4];
        int points = 0, meter = before.meter, streak = before.streak, outer = 0;
        for (int note : notes) {
            int kind = judge(times[note], at);
            assertTrue("note at " + times[note] + " pressed at " + at + " is in a window", kind != MISS);
            seen[kind]++;
            kinds[kind]++;
            outer += lane(note) == 0 || lane(note) == 4 ? 1 : 0;
            int base = kind == PERFECT ? 20 : kind == GREAT ? 18 : 15;
            // Divided per note, so each note's remainder is dropped apart: 20 x 1 x 4 / 10 pays 8.
            points += base * before.mult * before.fever / divisor();
            // The meter stops at 6000 and gains nothing while fever runs.
            meter = fever || meter == 6000 ? meter : Math.min(6000, meter + base);
            if (++streak % 8 == 0) {
                // The bonus uses the groove level after the frame, which this hit may have raised.
                points += after.level * 40;
                // A streak of 8 adds 20 x (1 + 1) = 40, a streak of 16 adds 60.
                meter = fever || meter == 6000 ? meter : Math.min(6000, meter + 20 * (streak / 8 + 1));
            }
        }
        String what = "hits at clock " + at;
        assertEquals(what + ": perfect count", before.perfect + kinds[PERFECT], after.perfect);
        assertEquals(what + ": great count", before.great + kinds[GREAT], after.great);
        assertEquals(what + ": good count", before.good + kinds[GOOD], after.good);
        assertEquals(what + ": hits", before.hits + notes.length, after.hits);
        assertEquals(what + ": outer-lane hits", before.outer + outer, after.outer);
        assertEquals(what + ": score", before.score + points, after.score);
        assertEquals(what + ": streak", streak, after.streak);
        // In fever the meter shows the time left instead, so it is not checked here.
        if (!fever) {
            assertEquals(what + ": fever meter", meter, after.meter);
        }
        assertTrue(what + ": sound on", (Boolean) game.get("songSoundOn"));
    }

    /** Taps the note at t in the middle of its on-time (perfect) or late (great) window. */
    private void tap(long t, int kind) throws Exception {
        int note = note(t, false);
        // Perfect aims within 45 ms; great keeps 30 ms inside both of its edges.
        long from = kind == PERFECT ? t - 45 : t + margin / 2 + 30;
        long to = kind == PERFECT ? t + 45 : t + margin + margin / 3 - 30;
        Snap before = new Snap();
        // The last clock allowed stays 10 ms inside the late window.
        long at = pressIn(from, to, t + margin + margin / 3 - 10, keys[lane(note)]);
        release(keys[lane(note)]);
        checkHits(before, at, note);
    }

    /**
     * Plays a spread chord whose early (good) windows together span more than a frame: one of its
     * notes is pressed early, for good, the others on time.
     */
    private void spreadChord(long... t) throws Exception {
        boolean good = false;
        List<Integer> left = new ArrayList<>();
        for (long time : t) {
            left.add(note(time, false));
        }
        while (!left.isEmpty()) {
            resync();
            long n = next();
            List<Integer> now = new ArrayList<>();
            for (int note : left) {
                // Only one note goes early, 3 to 4 ms inside its good window; the rest wait until
                // 45 ms before their time.
                if (!good && n >= times[note] - 2 * margin / 3 + 3 && n <= times[note] - margin / 2 - 4) {
                    now.add(note);
                    good = true;
                } else if (n >= times[note] - 45) {
                    now.add(note);
                }
                // No note may have run past its late window while waiting.
                assertTrue("a frame in the windows of the note at " + times[note] + ", clocks" + recent,
                        n <= times[note] + margin + margin / 3 - 10);
            }
            if (now.isEmpty()) {
                frame();
                continue;
            }
            Snap before = new Snap();
            for (int note : now) {
                keyDown(keys[lane(note)]);
            }
            long at = keyFrame();
            for (int note : now) {
                keyUp(keys[lane(note)]);
            }
            left.removeAll(now);
            checkHits(before, at, now.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /** Runs the frames in which the end of the bonus span at t is on the hit line; checks the meter after. */
    private void spanEnd(long t, int meter) throws Exception {
        long end = t + lengths[note(t, true)];
        // The span's end is judged until it is half a margin past the hit line.
        while (next() <= end + margin / 2) {
            frame();
        }
        assertEquals("fever meter after the bonus span ending at " + end, meter, game.getInt("feverMeter"));
    }

    /** Lets the note at t pass: a miss that ends the streak and mutes the song, without a shake. */
    private void pass(long t, int gauge) throws Exception {
        note(t, false);
        Snap before = new Snap();
        // One ms past the late window, the note counts as missed.
        until(t + margin + margin / 3 + 1);
        Snap after = new Snap();
        assertEquals("passed note at " + t + " counts as a miss", before.passed + 1, after.passed);
        assertEquals("a miss ends the streak", 0, after.streak);
        assertEquals("gauge after the passed note at " + t, gauge, after.gauge);
        assertFalse("a miss mutes the song", (Boolean) game.get("songSoundOn"));
        // -20 is the no-shake value.
        assertEquals("a passed note does not shake", -20, game.getInt("shakeOffset"));
    }

    /** Presses FIRE through the menus, then once more when the loaded level waits; reads the chart. */
    private void enterLevel(int presses) throws Exception {
        for (int i = 0; i < presses; i++) {
            game.press(GameDriver.FIRE);
        }
        assertTrue("dancerLoading", game.waitFor("loadingStep", 52, 15000));
        game.press(GameDriver.FIRE);
        assertTrue("keepLevelSelection", game.waitFor("appState", 8, 3000));
        // One frame first, so the chart is read from the running level.
        game.frames(1);
        margin = ((int[]) game.get("tuningTable"))[0] + 80;
        times = (int[]) game.get("noteStartTimes");
        types = (int[]) game.get("noteTypes");
        lengths = (int[]) game.get("noteDurations");
    }

    /** Skips the tutorial pages and runs the countdown up to the start of the song. */
    private void introAndCountdown() throws Exception {
        assertEquals("intro", 1, game.getInt("playPhase"));
        assertEquals("tutorial pages", 1, game.getInt("introStep"));
        int shown = game.getInt("introTimer");
        game.frames(3);
        assertTrue("the page's time runs", game.getInt("introTimer") > shown);
        assertEquals("first page", 0, game.getInt("tutorialStep"));
        game.press(GameDriver.FIRE);
        assertTrue("FIRE skips the pages", game.getInt("introStep") >= 2);
        assertTrue("the countdown starts", game.waitFor("introStep", 4, 3000));
        clock = ((Number) game.get("songTime")).longValue();
        // The lead-in starts at -1500; the 200 ms slack covers frames run while waiting.
        assertTrue("the lead-in starts at -1500: " + clock, clock < -1300);
        int top = 0;
        boolean turned = false;
        while (clock < 0) {
            frame();
            int lit = game.getInt("countdownStep");
            turned |= lit < top;
            top = Math.max(top, lit);
            assertEquals("in the intro until the clock reaches 0", clock < 0 ? 1 : 2, game.getInt("playPhase"));
        }
        assertEquals("countdown pads light up to 5", 5, top);
        assertTrue("then turn back", turned);
        assertTrue("the song is started", (Boolean) game.get("introDone"));
        frame();
        assertTrue("the track plays", game.getInt("currentTrack") >= 0);
    }

    @Test
    public void playJudgesHoldsStreaksGaugeAndFever() throws Exception {
        game = GameDriver.mainMenu();

        // The second key layout, chosen in Options: lanes 0-4 on 4/7/left, 1, 2/5/up/fire, 3, 6/9/right.
        OptionsTest.openOptions(game);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals("key layout 2", 1, game.getInt("keyLayout"));
        game.press(GameDriver.SOFT_RIGHT);
        assertEquals("main menu", 0, game.getInt("menuScreen"));
        while (game.getInt("menuCursor") != 0) {
            game.press(GameDriver.UP);
        }
        // Keys in lane order 0 to 4 for the second layout.
        keys = new int[] {'7', '1', '2', '3', '9'};

        enterLevel(4); // career, character, stage card, level
        assertEquals("career level 0", 0, game.getInt("levelIndex"));
        assertEquals("first note", 3000, times[0]);
        assertEquals("the chart uses the outer lanes", 1, game.getInt("outerLanesUsed"));
        assertEquals("a new gauge", ((int[]) game.get("tuningTable"))[1], game.getInt("grooveGauge"));
        introAndCountdown();

        // The first note scrolls down its lane to the hit line (row 70, at clock - 44).
        byte[][] noteGrid = (byte[][]) game.get("noteGrid");
        int lastRow = -1;
        while (next() < times[0] - 45) {
            for (int row = 0; row < 84; row++) {
                // Row 83 is clock - 616 and each row up is 44 ms later, so row 70 is clock - 616 +
                // 13 x 44 = clock - 44; a note fills the row within 22 ms of its time.
                long cell = clock - 616 + (83 - row) * 44;
                if (times[0] > cell - 22 && times[0] <= cell + 22) {
                    assertEquals("the note's cell at clock " + clock, 1, noteGrid[lane(0)][row]);
                    assertTrue("it moves down", row >= lastRow);
                    lastRow = row;
                }
            }
            frame();
        }
        // The note must reach the hit line before the press window opens.
        assertTrue("it reached the hit line: row " + lastRow, lastRow >= 65);

        tap(3000, PERFECT);
        // '0' (or '8') starts fever only with a full meter; it is no lane key.
        Snap before = new Snap();
        pressIn(3250, 3400, 3440, '0');
        release('0');
        assertFalse("no fever with the meter at " + before.meter, (Boolean) game.get("feverActive"));
        assertEquals("no miss", before.streak, game.getInt("hitStreak"));

        tap(3600, GREAT);
        assertEquals("two hits raise the gauge a step", 8, game.getInt("grooveGauge"));
        assertEquals("groove level 1", 1, game.getInt("grooveLevel"));
        spreadChord(4400, 4425, 4450, 4475);
        assertEquals("gauge", 10, game.getInt("grooveGauge"));
        assertEquals("groove level 2 from tuningTable[6]", 2, game.getInt("grooveLevel"));
        assertTrue("perfect, great and good all judged: " + Arrays.toString(seen),
                seen[PERFECT] > 0 && seen[GREAT] > 0 && seen[GOOD] > 0);

        // A press with no note in the lane's windows is a miss: the streak ends, the song mutes,
        // the playfield shakes (2, -2, 1, -1, then -20 for none), the lane's pad is nudged and the
        // phone vibrates. The first miss in a row takes a step off the gauge and gives it back
        // through `grooveGauge -= (consecutiveMisses >> 1) - 1`.
        before = new Snap();
        pressIn(4620, 5100, 5200, keys[2]);
        release(keys[2]);
        assertEquals("a wrong press ends the streak", 0, game.getInt("hitStreak"));
        assertEquals("and is no passed note", before.passed, game.getInt("missedNoteCount"));
        assertEquals("score unchanged", before.score, game.getInt("levelScore"));
        assertEquals("first miss in a row: gauge unchanged", 10, game.getInt("grooveGauge"));
        assertFalse("a miss mutes the song", (Boolean) game.get("songSoundOn"));
        assertEquals("shake", -2, game.getInt("shakeOffset"));
        assertEquals("pad of lane 2 nudged left", -3, game.getInt("padNudgeLane"));
        long vibrateUntil = ((Number) game.get("vibrationBlockedUntil")).longValue();
        assertTrue("vibrates for 500 ms (blocked for 1000)", vibrateUntil > System.currentTimeMillis() + 500);
        int[] shake = new int[3];
        for (int i = 0; i < 3; i++) {
            frame();
            shake[i] = game.getInt("shakeOffset");
        }
        assertArrayEquals("the shake dies out", new int[] {1, -1, -20}, shake);
        assertEquals("the nudge ends", -10, game.getInt("padNudgeLane"));

        tap(5400, PERFECT);
        pass(5900, 10);

        // A chord of three holds. Each frame a live hold is held pays 10 points (times the streak
        // and fever factors, over the divisor) and 10 to the meter; letting go while its tail is on
        // the hit line pays 10 more. The tails are 36 ms apart, so one is on the line at some frame.
        int[] holds = {note(6600, false), note(6600, false) + 1, note(6600, false) + 2};
        before = new Snap();
        long at = pressIn(6555, 6645, 6700, keys[lane(holds[0])], keys[lane(holds[1])], keys[lane(holds[2])]);
        checkHits(before, at, holds);
        boolean[] held = {true, true, true};
        int ticks = 0, tails = 0;
        byte[] laneHolds = (byte[]) game.get("laneHolds");
        byte[] laneJudgements = (byte[]) game.get("laneJudgements");
        while (held[0] || held[1] || held[2]) {
            resync();
            boolean[] letGo = new boolean[3];
            // Copied before the frame, so the check uses the holds the frame started with.
            byte[] alive = laneHolds.clone();
            for (int i = 0; i < 3; i++) {
                long tail = times[holds[i]] + lengths[holds[i]];
                // Row 70 holds the tail from clock tail + 22 to tail + 66; letting go at 26 to 62
                // keeps 4 ms clear of both ends, and after 150 the hold ends anyway.
                letGo[i] = held[i] && (next() >= tail + 26 && next() <= tail + 62 || next() > tail + 150);
                if (letGo[i]) {
                    keyUp(keys[lane(holds[i])]);
                }
            }
            before = new Snap();
            keyFrame();
            int pay = 10 * before.mult * before.fever / divisor();
            int points = 0, meter = 0;
            for (int i = 0; i < 3; i++) {
                int lane = lane(holds[i]);
                // Read after the frame: a 3 in the lane's hit-line cell pays the tail.
                if (held[i] && !letGo[i] && alive[lane] > 0 && (noteGrid[lane][70] != 0 || laneJudgements[lane] != 0)) {
                    points += pay;
                    meter += 10;
                    ticks++;
                } else if (letGo[i] && noteGrid[lane][70] == 3) {
                    points += pay;
                    tails++;
                }
                held[i] &= !letGo[i];
            }
            assertEquals("hold points at clock " + clock, before.score + points, game.getInt("levelScore"));
            assertEquals("hold meter at clock " + clock, before.meter + meter, game.getInt("feverMeter"));
        }
        // Each of the three holds pays on at least 6 frames.
        assertTrue("holds paid while held: " + ticks, ticks >= 3 * 6);
        assertTrue("a tail paid on release: " + tails, tails >= 1);
        assertEquals("gauge", 11, game.getInt("grooveGauge"));

        // Three bonus spans (type 6) end with no miss: 2000 each to the meter, which then stays
        // full at 6000. Five more hits make a streak of 8 at groove level 3.
        tap(7800, PERFECT);
        assertEquals("groove level 3 from tuningTable[7]", 3, game.getInt("grooveLevel"));
        // The argument is read before the span end runs, so it is the meter before it.
        spanEnd(7600, new Snap().meter + 2000);
        tap(8200, PERFECT);
        tap(8600, PERFECT);
        spanEnd(8400, new Snap().meter + 2000);
        tap(9000, PERFECT);
        assertEquals("chartNoteCount", 7, game.getInt("hitStreak"));
        tap(9400, PERFECT);
        assertEquals("streak of 8", 8, game.getInt("hitStreak"));
        // The third span fills the meter to its 6000 cap.
        spanEnd(9200, 6000);
        assertEquals("streak factor", 2, game.getInt("streakMultiplier"));
        tap(9800, PERFECT);
        assertEquals("a full meter stays full", 6000, game.getInt("feverMeter"));
        assertEquals("gauge at its top, tuningTable[5]", 14, game.getInt("grooveGauge"));

        // '8' spends the full meter on fever: four times the score for 10 s while the meter drains.
        pressIn(9950, 10100, 10200, '8');
        release('8');
        assertTrue("fever", (Boolean) game.get("feverActive"));
        assertEquals("fever factor", 4, game.getInt("feverMultiplier"));
        int life = game.getInt("feverTimeLeft");
        // One frame of fever has already run, so less than 10000 ms is left.
        assertTrue("fever time " + life, life > 9800 && life < 10000);
        frame();
        assertTrue("fever counts down", game.getInt("feverTimeLeft") < life);
        // 9000 ms left shows 5400; 60 allows 100 ms of drift.
        assertEquals("the meter shows the fever time left", game.getInt("feverTimeLeft") * 6000 / 10000,
                game.getInt("feverMeter"), 60);

        // Misses in a row: the first gives its step back, the next ones do not.
        pass(10300, 14);
        pass(10650, 13);
        pass(11000, 12);
        before = new Snap();
        tap(11400, PERFECT);
        // In fever a hit adds two steps: 12 to 14.
        assertEquals("a hit in fever raises the gauge two steps", 14, game.getInt("grooveGauge"));
        assertTrue("fever on", (Boolean) game.get("feverActive"));
        assertEquals("fever perfect: 20 x 4 / 10", before.score + 8, game.getInt("levelScore"));
    }

    /** The floor's texture scroll for a frame of d ms, as updateTexCoords works it out. */
    private float scroll(long d) throws Exception {
        // The frame time less an eighth, in 8-bit fixed point, over floorScrollDivisor / 1000,
        // rounded by +128 before >> 8 (addition binds first): 80 ms gives 70 before scaling.
        return (((d - (d >> 3)) << 8) / (game.getInt("floorScrollDivisor") / 1000) + 128 >> 8) / 1000f;
    }

    @Test
    public void floorRunsThroughTheM3gStandIn() throws Exception {
        game = GameDriver.mainMenu();
        game.press(GameDriver.DOWN);
        enterLevel(5); // free play: difficulty, character, song, venue
        assertFalse("free play", (Boolean) game.get("careerMode"));
        for (String part : new String[] {"vertexBuffer", "triangleStrip", "camera", "appearance", "texture"}) {
            assertNotNull("floor " + part, game.get(part));
        }
        // The five lane lines on the floor run from the horizon (y 80) to below the screen, the
        // centre one straight, the others fanning out.
        int[] lines = (int[]) game.get("laneLines");
        // Four ints per line, x1, y1, x2, y2; the centre line is at x 64 from the horizon at y 80.
        assertArrayEquals("centre line", new int[] {64, 80, 64, lines[11]}, Arrays.copyOfRange(lines, 8, 12));
        assertTrue("down past the screen", lines[11] >= 160);
        for (int lane = 0; lane < 2; lane++) {
            // Lines mirror about x 64: lane 0 with lane 4, lane 1 with lane 3.
            assertEquals("symmetric", 128 - lines[lane * 4], lines[(4 - lane) * 4]);
            assertTrue("fans out", lines[lane * 4 + 2] < lines[lane * 4]);
        }

        // The outer lanes are not played here: their keys (1 and 3 in the first layout) do nothing.
        float[] bias = (float[]) game.get("texCoordBias");
        introAndCountdown();
        assertEquals("this chart keeps to the three inner lanes", 0, game.getInt("outerLanesUsed"));
        keys = new int[] {'1', '4', '5', '6', '3'};
        // Keys 1 and 3 are lanes 0 and 4 in the first layout.
        pressIn(200, 500, 800, keys[0], keys[4]);
        release(keys[0], keys[4]);
        frame();
        assertEquals("no miss", 0, game.getInt("consecutiveMisses"));
        assertEquals("no shake", -20, game.getInt("shakeOffset"));
        assertEquals("no nudge", -10, game.getInt("padNudgeLane"));

        // Every frame scrolls the floor texture (v bias in texCoordBias[1]) by its frame time.
        int checked = 0;
        // Stops 200 ms before the first note so its tap still finds its window.
        while (checked < 8 && next() < times[0] - 200) {
            long before = clock;
            float v = bias[1];
            frame();
            if (!skipped) {
                // Only unskipped frames are checked, whose clock step is known.
                assertEquals("floor scroll at clock " + clock, v - scroll(clock - before), bias[1], 0.0005f);
                checked++;
            }
        }
        assertEquals("frames checked", 8, checked);

        // A hit shows its text for 15 frames, counted down at the end of each frame, after the floor.
        tap(times[0], PERFECT);
        assertEquals("perfect text", 51, game.getInt("judgeTextId"));
        // The frame count at which the text ends; judgeTextFrames should equal what is left of it.
        int left = game.getInt("judgeTextFrames") + frames;
        while (left - frames > 10) {
            frame();
            assertEquals("text frames left", left - frames, game.getInt("judgeTextFrames"));
        }
    }
}
