import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
    public static int levelIndex = 0;
    public static int currentStage = 0;
    // per stage group: first level, last level, title string id
    public static final int[] stageTable = {
        0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34, 299, 35, 39, 300, 40, 44, 301
    };
    public static final int[] stageDurations = {195000, 307000, 186000, 238000, 252000, 251000, 216000, 273000};
    public static int currentLevel;
    public static int bonusPoints2;
    public static final int[][] levelFlags;
    public static Graphics graphics;
    public static boolean paused;
    public static int exitCode;
    public static long startTime;
    public static boolean hasSave;
    public int animFrame4 = 0;
    public static byte[][] resourceBlobs;
    public static SpriteSheet[] sequences;
    public static Graphics3D graphics3D;
    public int tick;
    private static boolean musicOn;
    public long frameTime;
    public int stepCount;
    public Sprite[] sprites;
    public Sprite cursorSprite;
    public static int scrollOffset;
    public static int bestScore;
    public static int animFrame;
    public static int flashTimer;
    public static int languageIndex;
    public static Sprite[] spriteSheets;
    public static int screenState;
    public static int difficulty;
    public static long lastMeterTime;
    public static int coins;
    public static int activeLevels;
    public static int bonusTimer;
    public static int bonusTimer3;
    public static Sprite menuSprite;
    public static int bestLevel;
    public static int menuScroll;
    public static int bandFlag;
    public boolean inputOpen;
    public boolean hasProgress;
    public int cheatBuffer;
    public int cheatModulus = 1;
    public int baseSpeed;
    public static int[] levelScores;
    public static int bestScore2;
    public static Sprite[] levelIcons;
    public static int achievementMask;
    private static RecordStore recordStore;
    public static boolean fullVersion;
    public static int downloadPercent;
    public static int bonusTotal;
    public static int bgTone;
    public static boolean hasNewRecord;
    public static int maxStage;
    public static Random random;
    public static String currentResource;
    public static int gridSize;
    public static byte[][] resourceData;
    private static int menuResult;

	private void drawStatus() {

		// -1 skips the whole status panel, including animatePanel.
		if (bestLevel == -1)
			return;

		if ((levelFlags[currentLevel][2] != 2) && (levelFlags[currentLevel][2] != 7)
				&& (levelFlags[currentLevel][2] != 13)) {
			int modX = 0;
			final int modBand = 14;

			if (animFrame4 == 1)
				bandFlag = modBand;
			menuSprite.draw(modX, menuScroll - bandFlag, 160 + -cursorSprite.getPosition(1), 0);
		}

		animatePanel();

	}

	private void drawWarning() {

		// Drawn only on animation frame 0, which makes the warning blink.
		if ((bonusTimer3 > 500) && (animFrame == 0)) {
			graphics.setColor(0xFF0000);
			drawTextLine(0, "...", 124,
					126 + -cursorSprite.getPosition(1) + 34
							- (spriteSheets[0].getWidth() + spriteSheets[0].spacing - 0),
					Graphics.TOP | Graphics.RIGHT);
		}

	}

	/**
	 * Leaves cheatModulus at 10000, so appendDigit keeps a five-digit buffer.
	 */
	private void resetCheatInput() {

		inputOpen = false;
		hasProgress = false;
		cheatBuffer = 0;
		cheatModulus = 1;
		for (int i = 1; i < 5; i++)
			cheatModulus *= 10;
	}

	private void applyStartState() {

		// Only acts in exit code 8 on screen state 2. A saved game takes the level's own duration
		// (field 2); otherwise the stage default is used.
		if ((exitCode == 8) && (screenState == 2)) {
			if (hasSave)
				lastMeterTime = levelInfo[(levelIndex * 6) + 2];
			else
				lastMeterTime = stageDurations[baseSpeed];
			coins = activeLevels;
		}
	}

	private void cancelSelection() {

		if ((exitCode == 8) && (screenState == 2)) {
			bonusTimer = -1;
			adjustMeter(false);
		}
	}

	private void enableInput() {

		inputOpen = true;
	}

	private void disableInput() {

		inputOpen = false;
	}

	// keeps the last five digits typed
	private void appendDigit(int digit) {

		cheatBuffer %= cheatModulus;
		cheatBuffer = (cheatBuffer * 10) + digit;
	}

	private void handleCheatCode() {

		switch (cheatBuffer) {
			case 77777 :
				disableInput();
				cheatBuffer = 0;
				break;
			case 99999 :
				enableInput();
				cheatBuffer = 0;
				break;
			case 77997 :
				applyStartState();
				cheatBuffer = 0;
				break;
			case 79797 :
				hasProgress = true;
				for (int i = 0; i < (levelInfo.length / 6) - 1; i++)
					levelScores[i] = 1;
				cheatBuffer = 0;
				break;
			case 99779 :
				cancelSelection();
				cheatBuffer = 0;
				break;
		}

	}

	private void readKeyDigits() {

		int key;

		// A zero modulus turns digit entry off entirely.
		if (cheatModulus == 0)
			return;

		key = 1;
		if (isPressed(key))
			appendDigit(0);

		key = 2;
		if (isPressed(key))
			appendDigit(1);

		key = 4;
		if (isPressed(key) || isPressed(1024))
			appendDigit(2);

		key = 8;
		if (isPressed(key))
			appendDigit(3);

		key = 16;
		if (isPressed(key) || isPressed(4096))
			appendDigit(4);

		key = 32;
		if (isPressed(key))
			appendDigit(5);

		key = 64;
		if (isPressed(key) || isPressed(8192))
			appendDigit(6);

		key = 128;
		if (isPressed(key))
			appendDigit(7);

		key = 256;
		if (isPressed(key) || isPressed(2048))
			appendDigit(8);

		key = 512;
		if (isPressed(key))
			appendDigit(9);

		// This key submits the buffered digits. Only a recognised code clears the buffer; anything
		// else stays and keeps shifting.
		key = 262144;
		if (isPressed(key))
			handleCheatCode();

	}

	private void moveCursor() {

		// The list has 8 entries shown five at a time, and both directions wrap around.
		if (isPressed(2304)) {
			 bonusPoints2++;
			 if ( bonusPoints2 >= 8) {
				 bonusPoints2 = 0;
				 scrollOffset = 0;
			 }
			 if ( bonusPoints2 - scrollOffset >= 5)
				 scrollOffset = ( bonusPoints2 - 5 + 1);
			 bestScore = 0;
			 showPanel(375 +  bonusPoints2);
		 } else if (isPressed(1028)) {
			 bonusPoints2--;
			 if ( bonusPoints2 < 0)
				 bonusPoints2 = 7;
			 bestScore = 0;
			 showPanel(375 +  bonusPoints2);
		 }

		 // Keeps the selection within the five visible rows: scrollOffset = selection - 4 pins it
		 // to the last row. After wrapping from 0 to 7, the offset becomes 3.
		 if ( bonusPoints2 - scrollOffset >= 4)
			 scrollOffset = ( bonusPoints2 - 5 + 1);

		 if ( bonusPoints2 < scrollOffset)
			 scrollOffset = bonusPoints2;

	}

	private void drawStageList() {

		int index = scrollOffset;
		int i = 0;

		// Draws at most five rows starting at scrollOffset; the selected row uses style 1.
		while ((index < 8) && (i < 5) ) {
			if (index ==  bonusPoints2)
				drawString(1, spriteSheets[1], getString(275 + index),
						spriteSheets[3].getSize(5) << 1,
						i * (spriteSheets[1].getWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getPosition(0) + 2,
						Graphics.TOP | Graphics.LEFT);
			else
				drawString(0, spriteSheets[1], getString(275 + index),
						spriteSheets[3].getSize(5) << 1,
						i * (spriteSheets[1].getWidth() + (spriteSheets[1].spacing << 0)) + cursorSprite.getPosition(0) + 2,
						Graphics.TOP | Graphics.LEFT);
			index++;
			i++;
		}

		drawFrameLabels();
	}

	private void drawCursor2() {

		getString(275 +  bonusPoints2);
		int y = ( bonusPoints2 - scrollOffset + 1)
				* (spriteSheets[1].getWidth() + (spriteSheets[1].spacing << 0))
				- ((spriteSheets[1].getWidth() + (spriteSheets[1].spacing << 0)) >> 1)
				+ cursorSprite.getPosition(0) + 2 - 1;
		short dy = spriteSheets[3].getSize(5);

		// The selection on a sixth row would be off the window, so the cursor is drawn one row
		// higher.
		if ( bonusPoints2 - scrollOffset == 5)
			y = ( bonusPoints2 - scrollOffset)
					* (spriteSheets[1].getWidth() + (spriteSheets[1].spacing << 0))
					- ((spriteSheets[1].getWidth() + (spriteSheets[1].spacing << 0)) >> 1)
					+ cursorSprite.getPosition(0) + 2 - 1;

		spriteSheets[3]
				.draw(3 + animFrame, dy, y, 0);
	}

	private void drawFrameLabels() {

		spriteSheets[3].draw(13 + animFrame, 64,
				cursorSprite.getPosition(0) + 2 - spriteSheets[3].getPosition(13) + 0,
				0);
		spriteSheets[3].draw(15 + animFrame, 64,
				126 + -cursorSprite.getPosition(1) + 2 - spriteSheets[3].getPosition(15) - 10,
				0);
	}

	private static void initProgress() {

		// Sized 2n + 24 to match the three sections of the save record.
		levelScores = new int[((levelInfo.length / 6) << 1) + 24];

		for (int i = 0; i < levelScores.length; i++)
			levelScores[i] = 0;

		bestScore2 = 0;
	}

	private static boolean isGroupComplete() {

		// The last group always counts as incomplete, so the caller never advances past it.
		if ( bestScore2 >= ( stageTable.length / 3) - 1)
			return false;

		int count = 0;
		for (int i = stageTable[( bestScore2 * 3) + 0]; i <= stageTable[( bestScore2 * 3) + 1]; i++)
			if (levelScores[i] > 0)
				count++;
		// The group is complete only when every level from its first to its last index has a
		// nonzero score.
		if (count == stageTable[( bestScore2 * 3) + 1] - stageTable[( bestScore2 * 3) + 0] + 1)
			return true;

		return false;
	}

	private static void releaseIcons() {

		for (int i = 0; i < (15 + 7 + 1); i++)
			levelIcons[i] = null;
		levelIcons = null;
	}

	private void moveIconCursor() {

		if (isPressed(8256)) {
			 bonusPoints2++;
			 if ( bonusPoints2 >= (15 + 7 + 1))
				 bonusPoints2 = 0;
		 }

		 if (isPressed(4112)) {
			 bonusPoints2--;
			 if ( bonusPoints2 < 0)
				 bonusPoints2 = (15 + 7 + 1) - 1;
		 }

	}

	private void drawLevelInfo() {

		int index;
		// One achievement bit per icon; all 23 fit in the int mask.
		if ((achievementMask & (1 << bonusPoints2)) != 0) {
			index = 350 + bonusPoints2;
			drawTextLine(0, getString(327 + bonusPoints2),
					64, cursorSprite.getPosition(0),
					Graphics.TOP | Graphics.HCENTER);
		} else {
			index = 373;
			drawTextLine(0, getString(374),
					64, cursorSprite.getPosition(0),
					Graphics.TOP | Graphics.HCENTER);
		}

		levelIcons[ bonusPoints2].draw(0, 64, 80, 0);
		// The width used for wrapping below is computed with spacing 1, and spacing is reset to 0
		// afterwards because the other text draws assume it.
		spriteSheets[0].spacing = 1;
		drawStyledText(0, getString(index),
				64, 160 - cursorSprite.getPosition(0) - 10,
				86,
				(spriteSheets[0].getWidth() + spriteSheets[0].spacing - 0) * 10,
				0, Graphics.TOP | Graphics.HCENTER);

		spriteSheets[0].spacing = 0;
		drawTextLine(0,
				new StringBuffer().append("").append( bonusPoints2 + 1).append("/")
						.append(15 + 7 + 1).toString(),
				64, 160
						- (spriteSheets[0].getWidth() + spriteSheets[0].spacing - 0)
						- cursorSprite.getPosition(1),
				Graphics.TOP | Graphics.HCENTER);
	}

	private static void drawButtons() {

		spriteSheets[3].draw(5 + animFrame, 32, 80, 0);
		spriteSheets[3].draw(3 + animFrame, 96, 80, 0);
	}

	private void drawSelectedIcon() {

		drawTextLine(0, getString(322),
					64, cursorSprite.getPosition(0),
					Graphics.TOP | Graphics.HCENTER);
		levelIcons[levelInfo[(levelIndex * 6) + 4]].draw(0,
				32,
				cursorSprite.getPosition(0) + ((sprites[languageIndex].getPosition(0) >> 1))
						+ ((levelIcons[levelInfo[(levelIndex * 6) + 4]].getPosition(0) >> 1)) - 0,
				0);
		sprites[languageIndex].draw(0,
				85 + (sprites[languageIndex].getSize(0) >> 2) + 0,
				cursorSprite.getPosition(0) + ((sprites[languageIndex].getPosition(0) >> 2)) + 0,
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
				|| (data.length != 14 + (levelInfo.length / 6) + (levelInfo.length / 6) * 4 + 96)) {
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

		hasNewRecord = data[0] == 1;

		musicOn = data[1] == 1;

		animFrame4 = (int) data[4];

		bgTone = (int) data[2];
		levelIndex = (int) data[3];

		// Multi-byte fields are little-endian, and the & 0xFF masks stop Java's signed bytes from
		// sign-extending into the upper bits.
		bonusTotal = (int) data[5] & 0xFF;
		bonusTotal |= ((int) data[6] & 0xFF) << 8;
		bonusTotal |= ((int) data[7] & 0xFF) << 16;
		bonusTotal |= ((int) data[8] & 0xFF) << 24;

		achievementMask = (int) data[9] & 0x000000FF;
		achievementMask |= ((int) data[10] & 0x000000FF) << 8;
		achievementMask |= ((int) data[11] & 0x000000FF) << 16;
		achievementMask |= ((int) data[12] & 0x000000FF) << 24;

		difficulty = (int) data[13];

		for (int i = 0; i < ( stageTable.length / 3); i++)
			if ((levelIndex >= stageTable[(i * 3) + 0])
					&& (levelIndex <= stageTable[(i * 3) + 1])) {
				currentStage = i;
				break;
			}

		// levelScores holds completion flags in [0, n), per-level ints in [n, 2n) and the 24 extra
		// ints in [2n, 2n + 24), where n = levelInfo.length / 6.
		for (int i = 0; i < (levelInfo.length  / 6); i++) {
			levelScores[i + (levelInfo.length / 6)] = (int) data[14 + (levelInfo.length / 6)
					+ (i * 4)]
					& 0xFF;
			levelScores[i + (levelInfo.length / 6)] |= ((int) data[14 + (levelInfo.length / 6)
					+ (i * 4) + 1] & 0xFF) << 8;
			levelScores[i + (levelInfo.length / 6)] |= ((int) data[14 + (levelInfo.length / 6)
					+ (i * 4) + 2] & 0xFF) << 16;
			levelScores[i + (levelInfo.length / 6)] |= ((int) data[14 + (levelInfo.length / 6)
					+ (i * 4) + 3] & 0xFF) << 24;
		}

		for (int i = 0; i < 24; i++) {
			levelScores[i + ((levelInfo.length / 6) << 1)] = (int) data[14 + (levelInfo.length / 6)
					+ ((levelInfo.length / 6) * 4) + (i * 4)] & 0xFF;
			levelScores[i + ((levelInfo.length / 6) << 1)] |= ((int) data[14
					+ (levelInfo.length / 6) + ((levelInfo.length / 6) * 4) + (i * 4)
					+ 1] & 0xFF) << 8;
			levelScores[i + ((levelInfo.length / 6) << 1)] |= ((int) data[14
					+ (levelInfo.length / 6) + ((levelInfo.length / 6) * 4) + (i * 4)
					+ 2] & 0xFF) << 16;
			levelScores[i + ((levelInfo.length / 6) << 1)] |= ((int) data[14
					+ (levelInfo.length / 6) + ((levelInfo.length / 6) * 4) + (i * 4)
					+ 3] & 0xFF) << 24;
		}

		// Each level with a nonzero flag moves bestScore2 to its group, so it ends on the highest
		// group containing any completed level.
		for (int i = 0; i < (levelInfo.length / 6); i++) {
			levelScores[i] = (int) data[14 + i];

			if (levelScores[i] > 0)
				for (int j = 0; j < ( stageTable.length / 3); j++)
					if ((i >= stageTable[(j * 3) + 0]) && (i <= stageTable[(j * 3) + 1])) {
						 bestScore2 = j;
						break;
					}
		}

		// A fully completed group unlocks the next one. isGroupComplete never reports the last
		// group, so bestScore2 stays a valid group index.
		if (isGroupComplete())
			bestScore2++;

		// maxStage becomes one less than the largest stage value (field 3 of the 6-int level
		// record) among levels up to the end of the reached group.
		for (int i = 0; i <= stageTable[( bestScore2 * 3) + 1]; i++)
			if (maxStage < levelInfo[(i * 6) + 3])
				maxStage = levelInfo[(i * 6) + 3];

		maxStage--;

		computeCompletion();
	}

	private void saveProgress() {

		// The record is 14 header bytes, one completion byte per level, one 4-byte little-endian
		// int per level, then 24 more 4-byte ints (96 bytes). With 45 levels that is 14 + 45 + 180
		// + 96 = 335 bytes. loadProgress rejects any other length, so changing this layout
		// discards existing saves.
		byte[] data = new byte[14 + (levelInfo.length / 6) + (levelInfo.length / 6) * 4 + 96];

		data[0] = (byte) (hasNewRecord ? 1 : 0);
		data[1] = (byte) (musicOn ? 1 : 0);

		data[2] = (byte) bgTone;

		// Byte 3 holds the first level of the current group with a zero score. If every level in
		// the group is scored, nothing is written and byte 3 stays 0.
		for (int i = stageTable[( bestScore2 * 3) + 0]; i <= stageTable[( bestScore2 * 3) + 1]; i++)
			if (levelScores[i] == 0) {
				data[3] = (byte) i; // level
				break;
			}

		data[4] = (byte) animFrame4;

		data[5] = (byte) (bonusTotal & 0x000000FF);
		data[6] = (byte) ((bonusTotal & 0x0000FF00) >> 8);
		data[7] = (byte) ((bonusTotal & 0x00FF0000) >> 16);
		data[8] = (byte) ((bonusTotal & 0xFF000000) >> 24);

		data[9] = (byte) (achievementMask & 0x000000FF);
		data[10] = (byte) ((achievementMask & 0x0000FF00) >> 8);
		data[11] = (byte) ((achievementMask & 0x00FF0000) >> 16);
		data[12] = (byte) ((achievementMask & 0xFF000000) >> 24);

		data[13] = (byte) difficulty;

		for (int i = 0; i < (levelInfo.length / 6); i++)
			data[14 + i] = (byte) levelScores[i];

		for (int i = 0; i < (levelInfo.length / 6); i++) {
			data[14 + (levelInfo.length / 6) + (i * 4)] = (byte) (levelScores[i + (levelInfo.length / 6)] & 0x000000FF);
			data[14 + (levelInfo.length / 6) + (i * 4) + 1] = (byte) ((levelScores[i
					+ (levelInfo.length / 6)] & 0x0000FF00) >> 8);
			data[14 + (levelInfo.length / 6) + (i * 4) + 2] = (byte) ((levelScores[i
					+ (levelInfo.length / 6)] & 0x00FF0000) >> 16);
			data[14 + (levelInfo.length / 6) + (i * 4) + 3] = (byte) ((levelScores[i
					+ (levelInfo.length / 6)] & 0xFF000000) >> 24);
		}

		for (int i = 0; i < 24; i++) {
			data[14 + (levelInfo.length / 6) + ((levelInfo.length / 6) * 4)
					+ (i * 4)] = (byte) (levelScores[i + ((levelInfo.length / 6) << 1)] & 0x000000FF);
			data[14 + (levelInfo.length / 6) + ((levelInfo.length / 6) * 4)
					+ (i * 4) + 1] = (byte) ((levelScores[i + ((levelInfo.length / 6) << 1)]
					& 0x0000FF00) >> 8);
			data[14 + (levelInfo.length / 6) + ((levelInfo.length / 6) * 4)
					+ (i * 4) + 2] = (byte) ((levelScores[i + ((levelInfo.length / 6) << 1)]
					& 0x00FF0000) >> 16);
			data[14 + (levelInfo.length / 6) + ((levelInfo.length / 6) * 4)
					+ (i * 4) + 3] = (byte) ((levelScores[i + ((levelInfo.length / 6) << 1)]
					& 0xFF000000) >> 24);
		}

		saveData("GLEGENDS_3D", data);

		// saveProgress leaves fullVersion true; resetProgress depends on setting it back to false
		// after this call.
		fullVersion = true;

		computeCompletion();
	}

	private static void computeCompletion() {

		int count = levelInfo.length / 6;

		for (int i = 0; i < (levelInfo.length / 6); i++)
			if (levelScores[i] == 0)
				count--;

		// Integer percentage of levels with a nonzero flag, rounded down. With 45 levels and 9
		// done: 900 / 45 = 20.
		downloadPercent = (count * 100) / (levelInfo.length / 6);
	}

	private void resetProgress() {

		if (levelScores != null)
			for (int i = 0; i < levelScores.length; i++)
				levelScores[i] = 0;

		 bestScore2 = 0;
		maxStage = 0;
		levelIndex = 0;
		currentStage = 0;

		flashTimer = 0;
		bonusTotal = 0;
		languageIndex = -1;
		difficulty = 0;
		bgTone = 0;
		musicOn = true;

		achievementMask = 0;

		// achievementMask was just zeroed, so every level icon that exists gets state 1 here; an
		// icon index of -1 means the level has none.
		if (levelIcons != null)
			for (int i = 0; i < (levelInfo.length / 6); i++)
				if (levelInfo[(i * 6) + 4] == -1);
				else if ((achievementMask & (1 << levelInfo[(i * 6) + 4])) != 0)
					levelIcons[levelInfo[(i * 6) + 4]].setState(0);
				else
					levelIcons[levelInfo[(i * 6) + 4]].setState(1);

		saveProgress();

		// This must come after saveProgress, which sets fullVersion to true.
		fullVersion = false;
	}

	private void drawGroupTitle() {

		drawBoldText(0, getString(stageTable[(currentStage * 3) + 2]), 64, 53,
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
	 * Returns a value in [c, m), or m when the two are equal. randomRange(2, 5) yields 2, 3 or 4.
	 */
	private static int randomRange(int c, int m) {
		if (m != c) {
			int r = random.nextInt();
			if (r < 0) r *= -1;
			return c + (r % (m - c));
		}
		return m;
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
			gridSize = (in.read() & 0xff);
			gridSize += ((in.read() & 0xff) << 8);

			int[] offsets = new int[gridSize];
			for (int i = 0; i < offsets.length; i++) {
				offsets[i] = (in.read() & 0xff);
				offsets[i] += ((in.read() & 0xff) << 8);
				offsets[i] += ((in.read() & 0xff) << 16);
				offsets[i] += ((in.read() & 0xff) << 24);
			}

			resourceData = new byte[gridSize][];

			// Chunk i spans offsets[i] to offsets[i + 1], so the last entry only marks the end and
			// never gets data. Empty chunks stay null.
			for (int i = 0; i < resourceData.length - 1; i++) {
				int blockSize = offsets[i + 1] - offsets[i];
				if (blockSize > 0) {
					// Bit i of flags selects chunk i. loadResource passes -1L, which keeps every
					// chunk.
					if ((flags & (1L << i)) != 0) {
						resourceData[i] = new byte[blockSize];
						in.read(resourceData[i]);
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
		resourceData = null;
		gridSize = 0;

		System.gc();
	}

	public static byte[] takeChunk(int chunkIndex) {
		byte[] data = null;

		data = resourceData[chunkIndex];
		// The slot is cleared on hand-over, so each chunk can be taken once; a second take returns
		// null.
		resourceData[chunkIndex] = null;

		return data;
	}

	// values are stored 7 bits per byte, high bit set while more bytes follow;
	// with iso set, each value from index 3 on is relative to the one three places back
	private static int[] decodeDeltas(int idx, boolean iso) {
		int p = 0;
		byte[] data;
		data = takeChunk(idx);

		// The first two bytes give the value count, little-endian.
		int a = (int) data[p++] & 0xff;

		int b = (int) data[p++] & 0xff;
		a |= (b << 8);

		int[] counts = new int[a];
		for (int i = 0; i < counts.length; i++) {
			a = (int) data[p++] & 0xff;
			// Continuation groups are added most significant first. Bytes 0x81 0x05 give (1 << 7)
			// + 5 = 133.
			if ((a & 0x80) != 0) {
				a &= 0x7f;
				do {
					b = ((int) data[p++] & 0xff);
					a <<= 7;
					a += (b & 0x7f);
				} while ((b & 0x80) != 0);
			}

			// Values 0, 1 and 2 are absolute. From index 3 on, every third value adds to the one
			// three back, e.g. counts[3] = counts[0] + a.
			if (iso && (i > 0) && (i % 3) == 0) {
				counts[i] = counts[i - 3] + a;
			} else {
				counts[i] = a;
			}
		}

		return counts;
	}
}
