import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static int levelIndex = 0;
	public static int levelIndex2 = 0;

	/**
	 * The numbers in this table are not read anywhere in this class.
	 */
	public static final int[] stageTable = {0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34, 299, 35, 39, 300, 40, 44, 301};

	/**
	 * One entry per baseSpeed (0..7). drawStatsPanel divides by it to get a percentage: a bestTime
	 * of 97500 against 195000 shows "50%".
	 */
	public static final int[] stageDurations = {
    195000, 307000, 186000, 238000,
    252000, 251000, 216000, 273000
	};

	/**
	 * selectLevel compares levelIndex with these values; the matching position becomes
	 * effectIndex.
	 */
	public static final int[] columnStarts = {0, 2, 10, 16, 29};
	/**
	 * Theme t loads data entries sectionStarts[t] up to the next start. The last theme ends at 38.
	 * For theme 1 that is entries 9..17, which go into sheets 16..24.
	 */
	public static final int[] sectionStarts = {0, 9, 18, 29};

	public static int bonusPoints2;
	public static Graphics graphics;
	public static boolean playing;
	public static long lastTime;
	public static long dt;
	public static boolean hasSave;
	public static int direction;
	public static byte[][] resourceBlobs;
	public static Entity[] entities;
	public static int keyPressed;
	public static int mode;
	public static int bestLevel;
	public int energy;
	public Image logoImage;
	public static final int[] keyCodes;
	private static boolean loaded;
	public long offset;
	public int enemyMoveTick;
	public String footerText;
	public static int currentStage;
	public static int bestScore2;
	public int cursorY;
	public byte[] levelBytes;
	public Sprite cursorSprite;
	public static int comboCount;
	public static int animFrame;
	public static int bonusPoints;
	public static int bonusState;
	public static int soundMode;
	public static int stageTheme;
	public static Sprite[] spriteSheets;
	public Sprite[] hudSprites;
	public int savedRecordSlot;
	public int resultScore;
	public int lastSeparateTick;
	public int scrollLimit;
	public int[] laneTimers;
	public static boolean introDone;
	public static boolean newRecord;
	public int[] vertexData2;
	public int[] noteTimes;
	public int[] levelTypes;
	public int[] noteLengths;
	public int[] colorIndices;
	public int levelCount;
	public static int screenState;
	public int bannerTimer;
	public static int difficulty;
	public static int actionCode;
	public int phaseTimer;
	public static int gameOverFlag;
	public int animFrame2;
	public int effectIndex;
	public int bonusActive;
	public int activeIndex;
	public long bestTime;
	public static int coins;
	public int enemyX;
	public static int activeLevels;
	public int popupTimer;
	public int meterTick;
	public static int bonusLength;
	public static int cursorX2;
	public int flashState;
	public static int fadeAmount;
	public int pulseLevel;
	public static int cursorY3;
	public int dirFlag;
	public int cursorX;
	public int enemyTimer;
	public static int cueCode;
	public static int baseY;
	public static int actionCode3;
	public int cursorY2;
	public int bonusTimer2;
	public int noteState;
	public int blinkTimer;
	public static int actionCode4;
	public static int defaultPalette;
	public static int maxStage;
	public int difficulty2;
	public int baseSpeed;
	public int customTheme;
	public int chosenIndex;
	public static int[] levelScores;
	public static int menuIndex;
	public static int achievementMask;
	public static int bonusTotal;
	public static int bgTone;
	public static int difficultyIndex;
	public static int cooldown;
	public static int languageIndex;
	public static int screenX;
	public static int screenY;
	public static int flashValue;
	public static boolean allCleared;
	public int totalNotes;
	public static int recordSlot;

	/**
	 * Rows move down by one line height, which is the sheet 1 width plus its height. bestTime ==
	 * -1 selects the full results layout; any other value selects the partial layout with a choice
	 * row.
	 */
	private void drawStatsPanel() {
		int xx = 0;

		if (hasSave) {
			if (levelIndex == 0) {
				drawString(0, this.spriteSheets[1], getString(274), 64, this.cursorSprite.frameOffset(0), 17);
			} else {
				// stageData holds 6 ints per stage. Offset 0 is the stage number, 2 is the divisor
				// for the percentage, 3 is the theme and 4 is the achievement bit or -1.
				drawString(0, this.spriteSheets[1], getString(275 + stageData[levelIndex * 6 + 0]), 64, this.cursorSprite.frameOffset(0), 17);
			}
		} else {
			drawString(0, this.spriteSheets[1], getString(275 + baseSpeed), 64, this.cursorSprite.frameOffset(0), 17);
		}

		xx += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);

		if (hasSave) {
			drawString(0, this.spriteSheets[1], getString(302 + stageData[levelIndex * 6 + 3]), 64, (xx) + this.cursorSprite.frameOffset(0), 17);
		} else {
			drawString(0, this.spriteSheets[1], getString(302 + chosenIndex), 64, (xx) + this.cursorSprite.frameOffset(0), 17);
		}

		xx += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0) + (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0)) / 2;

		drawString(0, this.spriteSheets[1], getString(309), 8, this.cursorSprite.frameOffset(0) + xx, 0);

		if (bestTime == -1) {
			drawString(1, this.spriteSheets[1], "100%", 120, this.cursorSprite.frameOffset(0) + xx, 24);
		} else {
			if (hasSave) {
				drawString(1, this.spriteSheets[1], "" + (bestTime * 100 / (stageData[levelIndex * 6 + 2])) + "%", 120, this.cursorSprite.frameOffset(0) + xx, 24);
			} else {
				drawString(1, this.spriteSheets[1], "" + (bestTime * 100 / (stageDurations[baseSpeed])) + "%", 120, this.cursorSprite.frameOffset(0) + xx, 24);
			}
		}

		xx += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);

		if (bestTime == -1) {
			drawString(0, this.spriteSheets[1], getString(310), 8, this.cursorSprite.frameOffset(0) + xx, 0);
			drawString(1, this.spriteSheets[1], coins + "/" + activeLevels, 120, this.cursorSprite.frameOffset(0) + xx, 24);
		}

		xx += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);

		if (bestTime == -1) {
			drawString(0, this.spriteSheets[1], getString(311), 8, this.cursorSprite.frameOffset(0) + xx, 0);
			drawString(1, this.spriteSheets[1], enemyX + "/" + coins, 120, this.cursorSprite.frameOffset(0) + xx, 24);
		}

		xx += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);

		drawString(0, this.spriteSheets[1], getString(312), 8, this.cursorSprite.frameOffset(0) + xx, 0);
		// activeLevels is the divisor here, so it must be nonzero whenever this panel is drawn.
		drawString(1, this.spriteSheets[1], (enemyX * 100 / activeLevels) + "%", 120, this.cursorSprite.frameOffset(0) + xx, 24);

		xx += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);

		// bonusState controls how much is shown: below 1 it stops after the percentage, below 2
		// after the score and bonus rows.
		if (bonusState < 1) {
			return;
		}

		if (bestTime == -1) {
			drawString(0, this.spriteSheets[1], getString(313), 8, this.cursorSprite.frameOffset(0) + xx, 0);
			drawString(1, this.spriteSheets[1], formatNumber(resultScore), 120, this.cursorSprite.frameOffset(0) + xx, 24);
		}

		xx += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);

		if (bestTime == -1) {
			drawString(0, this.spriteSheets[1], getString(399), 8, this.cursorSprite.frameOffset(0) + xx, 0);
			drawString(1, this.spriteSheets[1], formatNumber(bonusTotal), 120, this.cursorSprite.frameOffset(0) + xx, 24);
		}

		if (bonusState < 2) {
			return;
		}

		if (bestTime != -1) {
			xx -= (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0)) / 2;

			drawString(0, this.spriteSheets[1], getString(315), 64, this.cursorSprite.frameOffset(0) + xx, 17);

			xx += (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0)) << 1;


			// The highlighted option is drawn with font 1. The x positions 32 and 96 must match
			// those used in drawScoreBadges.
			if (bonusPoints2 == 0) {
				drawString(1, this.spriteSheets[1], getString(306), 32, this.cursorSprite.frameOffset(0) + xx, 3);
				drawString(0, this.spriteSheets[1], getString(307), 96, this.cursorSprite.frameOffset(0) + xx, 3);
			} else {
				drawString(0, this.spriteSheets[1], getString(306), 32, this.cursorSprite.frameOffset(0) + xx, 3);
				drawString(1, this.spriteSheets[1], getString(307), 96, this.cursorSprite.frameOffset(0) + xx, 3);
			}
		} else {
			if (bonusPoints == 0) {
				xx += (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0)) << 1;

				drawString(0, this.spriteSheets[1], getString(314), 8, this.cursorSprite.frameOffset(0) + xx, 0);
				drawString(1, this.spriteSheets[1], getString(316 + comboCount), 120, this.cursorSprite.frameOffset(0) + xx, 24);
			}
		}
	}

	private void drawScoreBadges() {
		int py = 0;

		if (bestTime == -1) {
			return;
		}

		py += 4 * (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0));
		py += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);
		py += (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0)) << 1;
		py += this.cursorSprite.frameOffset(0);
		py -= (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0)) / 2;
		py += 0;
		py += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);
		py += this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0);
		py += (this.spriteSheets[1].getWidth() + (this.spriteSheets[1].height << 0)) / 2;

		int frame;

		// The badges sit on either side of whichever option drawStatsPanel highlights, using the
		// same bonusPoints2 test and the same x positions.
		if (bonusPoints2 == 0) {
			frame = 32;
		} else {
			frame = 96;
		}

		this.spriteSheets[3].drawFrame(3 + animFrame, frame - (this.spriteSheets[3].frameSize(3) << 1), py, 0);
		this.spriteSheets[3].drawFrame(5 + animFrame, frame + (this.spriteSheets[3].frameSize(5) << 1), py, 0);
	}

	private void loadLevelLayers() {
		loadResource("/d4");

		int roomId;
		int stageNo;

		if (hasSave) {
			roomId = levelIndex + 11;
			stageNo = stageData[levelIndex * 6 + 0];
		} else {
			// Free play uses 8 rooms per difficulty, one per baseSpeed, which matches the 8
			// stageDurations entries.
			roomId = 56 + baseSpeed + difficulty2 * 8;
			stageNo = baseSpeed;
		}

		this.vertexData2 = decodeDeltas(roomId, true);
		// The decoded data is read as triples of time, type and length. Any trailing values that
		// do not form a full triple are ignored.
		this.levelCount = this.vertexData2.length / 3;
		this.noteTimes = new int[this.levelCount];
		this.levelTypes = new int[this.levelCount];
		this.noteLengths = new int[this.levelCount];

		for (int i = 0; i < this.levelCount; i++) {
			this.noteTimes[i] = this.vertexData2[i * 3];
			this.levelTypes[i] = this.vertexData2[i * 3 + 1];
			this.noteLengths[i] = this.vertexData2[i * 3 + 2];
		}

		// Only the three split arrays are kept, so the combined buffer is dropped.
		this.vertexData2 = null;
		this.colorIndices = decodeDeltas(stageNo, true);

		// The pack opened at the start of this method has to be closed here, after both decodes
		// have run.
		unloadResources();
	}

	private void releaseLayers() {
		this.noteTimes = null;
		this.levelTypes = null;
		this.noteLengths = null;
		this.colorIndices = null;
	}

	/* Load resources step. Returns next step */
	private int loadStep(int step) {
		// Each call does one step, so loading is spread over many frames. Steps with no case (1,
		// 37, 47, 48) only advance. loadData reads from whatever pack the last loadResource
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
			this.spriteSheets[5].load(loadData(0), 0);
			break;

		case 5:
			this.spriteSheets[7] = new Sprite();
			this.spriteSheets[7].load(loadData(2), 0);
			this.spriteSheets[8] = new Sprite();
			this.spriteSheets[8].load(loadData(3), 0);
			break;

		case 6:
			this.spriteSheets[6] = new Sprite();
			this.spriteSheets[6].load(loadData(4), 0);
			unloadResources();
			break;

		case 7:
			loadResource("/d0");
			break;

		case 8:
			this.spriteSheets[1] = new Sprite();
			this.spriteSheets[2] = new Sprite();
			this.levelBytes = loadData(0);
			this.spriteSheets[1].load(loadData(2), 0);
			// The palette is set again after each sheet loads, using the bytes from entry 0.
			Sprite.setPalette(this.levelBytes);
			this.spriteSheets[2].load(loadData(3), 0);
			Sprite.setPalette(this.levelBytes);
			this.spriteSheets[2].height = 1;
			unloadResources();
			break;

		case 9:
			for (int i = 0; i < this.spriteSheets[2].frameCount; i++) {
				this.spriteSheets[2].addRange(i, 0, -1, -1);
			}

			this.spriteSheets[2].build();

			// The last frame of sheet 1 gets no range.
			for (int i = 0; i < this.spriteSheets[1].frameCount - 1; i++) {
				this.spriteSheets[1].addRange(i, 0, -1, -1);
			}

			this.spriteSheets[1].build();
			break;

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// Each step prepares one seventh of the frames
			for (int i = this.spriteSheets[5].frameCount * (step - 10) / 7; i < this.spriteSheets[5].frameCount * (step - 9) / 7; i++) {
				// The second-to-last frame gets only range 11, and the last frame gets none.
				// drawLevelSelector uses the second-to-last frame for hidden cells.
				if (i == this.spriteSheets[5].frameCount - 2) {
					this.spriteSheets[5].addRange(i, 11, 11, -1);
				} else if (i != this.spriteSheets[5].frameCount - 1) {
					this.spriteSheets[5].addRange(i, 0, 19, -1);
					this.spriteSheets[5].addRange(i, 20, 20, -1);
					this.spriteSheets[5].addRange(i, 21, 22, -1);
					this.spriteSheets[5].addRange(i, 23, 25, -1);
					this.spriteSheets[5].addRange(i, 26, -1, -1);
				}
			}

			break;

		case 17:
			this.spriteSheets[5].build();
			break;

		case 18:
		case 19:
		case 20:
			// Each step prepares one third of the frames
			for (int i = this.spriteSheets[6].frameCount * (step - 18) / 3; i < this.spriteSheets[6].frameCount * (step - 17) / 3; i++) {
				if (i < 5) {
					if (i != 2) {
						if (i < 2) {
							this.spriteSheets[6].addRange(i, i * 6, (i + 1) * 6 - 1, -1);
							this.spriteSheets[6].addRange(i, 13 + i * 12, 13 + (i + 1) * 12 - 1, -1);
						} else {
							// Frames 3 and 4 reuse the ranges of frames 1 and 0 (5 - i - 1 gives 1
							// and 0), so the five frames mirror around frame 2.
							this.spriteSheets[6].addRange(i, (5 - i - 1) * 6, (5 - i - 1 + 1) * 6 - 1, -1);
							this.spriteSheets[6].addRange(i, 13 + (5 - i - 1) * 12, 13 + (5 - i - 1 + 1) * 12 - 1, -1);
						}
					} else {
						this.spriteSheets[6].addRange(i, 12, 12, -1);
						this.spriteSheets[6].addRange(i, i * 12 + 13, i * 12 + 13, -1);
					}
				} else {
					this.spriteSheets[6].addRange(i, 0, 12, -1);
				}
			}

			break;

		case 21:
			this.spriteSheets[6].build();

			for (int i = 0; i < 4; i++) {
				this.spriteSheets[7].addRange(0, i, i, -1);
			}

			break;

		case 22:
			for (int i = 0; i < this.spriteSheets[7].frameCount; i++) {
				for (int j = 4; j < 8; j++) {
					this.spriteSheets[7].addRange(i, j, j, -1);
				}
			}

			this.spriteSheets[7].build();
			break;

		case 23:
			this.spriteSheets[8].addRange(0, 0, -1, -1);
			this.spriteSheets[8].build();
			this.laneTimers = new int[4];
			break;

		case 24:
			loadResource("/d2");
			break;

		case 25:
			this.hudSprites = new Sprite[2];

			for (int i = 0; i < this.hudSprites.length; i++) {
				this.hudSprites[i] = new Sprite();
				this.hudSprites[i].load(loadData(1 + i), 0);
				this.hudSprites[i].addRange(0, 0, -1, -1);
				this.hudSprites[i].build();
			}

			unloadResources();
			break;

		case 26:
			loadResource("/d1");
			break;

		case 27:
			this.spriteSheets[12] = new Sprite();
			this.spriteSheets[12].load(loadData(7 + (hasSave ? stageTheme : customTheme)), 0);
			break;

		case 28:
			this.spriteSheets[12].addRange(0, 0, -1, -1);
			this.spriteSheets[12].build();
			break;

		case 29:
			this.spriteSheets[10] = new Sprite();
			this.spriteSheets[10].load(loadData(5), 0);
			break;

		case 30:
			this.spriteSheets[10].addRange(0, 0, -1, -1);
			this.spriteSheets[10].build();
			break;

		case 31:
			this.spriteSheets[11] = new Sprite();
			this.spriteSheets[11].load(loadData(6), 0);
			break;

		case 32:
			this.spriteSheets[11].addRange(0, 0, -1, -1);
			this.spriteSheets[11].build();
			break;

		case 33:
			this.spriteSheets[14] = new Sprite();
			this.spriteSheets[14].load(loadData(13), 0);
			break;

		case 34:
			this.spriteSheets[14].addRange(0, 0, -1, -1);
			this.spriteSheets[14].build();
			break;

		case 35:
			this.spriteSheets[13] = new Sprite();
			this.spriteSheets[13].load(loadData(12), 0);
			break;

		case 36:
			this.spriteSheets[13].addRange(0, 0, -1, -1);
			this.spriteSheets[13].build();
			break;

		case 38:
			unloadResources();

			if (soundMode == 0) {
				prepareLevel();
				applyTheme(hasSave ? stageData[levelIndex * 6 + 3] : chosenIndex);
			}

			break;

		case 39:
			loadResource("/d6");
			break;

		case 40: {
			int theme = hasSave ? stageData[levelIndex * 6 + 3] : chosenIndex;
			int first = theme * 3 + 0;

			for (int i = 0; i < 3; i++) {
				resourceBlobs[i] = loadData(first + i);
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
			int theme = hasSave ? stageData[levelIndex * 6 + 3] : chosenIndex;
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
				this.spriteSheets[slot].load(loadData(i), 0);
				this.spriteSheets[slot].addRange(0, 0, -1, -1);
				this.spriteSheets[slot].build();
			}

			break;
		}

		case 45:
			unloadResources();
			break;

		case 46:
			initPlayfield();
			break;

		case 49:
			if (hasSave) {
				loadTrack(stageData[levelIndex * 6 + 0]);
				break;
			}

			loadTrack(baseSpeed);
			break;

		case 50:
			startPlay();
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
		this.hudSprites = null;

		releaseResources2();
		releaseResources();

		commitSelection();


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
		// translate and its undo both use scrollLimit, so its value must be the same at both
		// points.
		applyShakeTranslate();

		updateAll();
		drawPlayfield();

		removeShakeTranslate();

		drawTitleBanner();
		drawSecondBanner();
		drawProgressBar();
		drawScoreBar();
		updatePopup();
		drawComboText();

		if (((actionCode == 6) && (screenState == 4)) || (screenState == 5)) {
			drawScrollBackdrop();
		}

		drawCountdown();
	}

	private void startShake() {
		scrollLimit = 2;
	}

	private void updateShake() {
		// -20 means no shake. Starting from 2, successive calls give -2, 1, -1 and then -20, so
		// the offset alternates sides and shrinks.
		if (scrollLimit != -20) {
			scrollLimit = -scrollLimit;

			if (scrollLimit > 0) {
				--scrollLimit;
			}

			if (scrollLimit == 0) {
				scrollLimit = -20;
			}
		}
	}

	private void applyShakeTranslate() {
		if (scrollLimit != -20) {
			graphics.translate(scrollLimit, 0);
		}
	}

	private void removeShakeTranslate() {
		if (scrollLimit != -20) {
			graphics.translate(-scrollLimit, 0);
		}
	}

	private void startLevel() {
		screenState = 4;
		fadeAmount = -1;

		loadMusic();
		// The current volume is kept here so finishLevel can restore it after the fade in state 4.
		this.savedRecordSlot = recordSlot;

		if (bestTime != -1) {
			cueCode = 8;
		}

		this.phaseTimer = 0;

		if (this.effectIndex != -1) {
			this.animFrame2 = 4;
		}

		actionCode = 1;
	}

	private void updateState() {
		if (screenState == 5) {
			finishLevel();
			return;
		}

		// actionCode runs as a state machine: 1 intro, 2 a one-frame setup, 3 idle, 4 fade, 5 a
		// short pause (full results only), 6 scroll-in.
		if (actionCode != 1) {
			checkTimeout();
			advanceStep();
		}

		switch (actionCode) {
		case 1:
			updateGame();
			this.phaseTimer += dt;

			// The intro lasts 5000 of accumulated dt, or ends early when a key in mask 16416 is
			// released.
			if ((this.phaseTimer > 5000) || isReleased(16416)) {
				actionCode = 2;
				return;
			}

			break;

		case 2:
			clearGrid();
			this.blinkTimer = -1;

			if (bestTime == -1) {
				cueCode = 7;
			}

			actionCode = 3;
			return;

		case 3:
			// State 3 keeps the timer at zero until actionCode is changed from outside this
			// method.
			this.phaseTimer = 0;
			break;

		case 4:
			// While a track plays, the volume is set one below recordSlot each frame. When
			// recordSlot is 0, state 4 ends at once.
			if (isTrackPlaying() && (recordSlot > 0)) {
				setVolume(recordSlot - 1);
			}

			this.phaseTimer += dt;

			if (
        ((bestTime == -1) && (this.phaseTimer >= 5000)) ||
        ((bestTime != -1) && (this.phaseTimer >= 2500)) ||
        (recordSlot == 0) ||
        isReleased(16416)
			) {
				setVolume(0);

				if (bestTime == -1) {
					this.blinkTimer = 51;
					actionCode = 5;
					this.phaseTimer = 0;
					break;
				}

				actionCode = 6;
				return;
			}

			break;

		case 5:
			this.phaseTimer += dt;

			if ((this.phaseTimer > 1250) || isReleased(16416)) {
				actionCode = 6;
				this.blinkTimer = -1;
				this.phaseTimer = 0;
				return;
			}

			break;

		case 6:
			finishScrollIn();
			break;
		}
	}

	private void finishLevel() {
		bgTone = 1;

		// Results are stored only once no track is playing
		if (!isTrackPlaying() && !isTrackPlaying()) {
			setVolume(this.savedRecordSlot);

			if (bestTime == -1) {
				if (hasSave) {
					// The achievement bit is granted only on the first clear of the stage, and
					// only when its stageData entry is not -1.
					if (levelScores[levelIndex] == 0 && stageData[levelIndex * 6 + 4] != -1) {
						if ((achievementMask & 1 << stageData[levelIndex * 6 + 4]) == 0) {
							achievementMask |= 1 << stageData[levelIndex * 6 + 4];
							newRecord = true;
						}
					}

					// This count runs before the current stage's percentage is written. Finding
					// N-1 cleared stages therefore means this clear completes them all.
					if (levelScores[levelIndex] == 0) {
						int clearedCount = 0;

						for (int i = 0; i < (stageData.length / 6); ++i) {
							if (levelScores[i] > 0) {
								clearedCount++;
							}
						}

						if (clearedCount == ((stageData.length / 6) - 1)) {
							allCleared = true;
						}
					}

					// This is the best percentage. For example, 45 of 60 gives 75, and it replaces
					// the stored value only if higher.
					if (levelScores[levelIndex] < coins * 100 / activeLevels) {
						levelScores[levelIndex] = coins * 100 / activeLevels;
					}

					if (levelScores[levelIndex + (stageData.length / 6)] < this.resultScore) {
						levelScores[levelIndex + (stageData.length / 6)] = this.resultScore;
					}
				} else {
					// levelScores layout: N percentages, then N best scores, then free-play scores
					// at 2N + difficulty2 * 8 + baseSpeed.
					int slotIndex = (stageData.length / 6) * 2;
					slotIndex += difficulty2 * 8;
					slotIndex += baseSpeed;

					if (levelScores[slotIndex] < this.resultScore) {
						levelScores[slotIndex] = this.resultScore;
					}
				}
			}

			cursorY = 3;
			setScreen(7, -direction);
			return;
		}

		stopPlayer();
	}

	private void selectLevel() {
		this.effectIndex = -1;
		this.animFrame2 = 0;

		if (hasSave) {
			for (int slotNo = 0; slotNo < columnStarts.length; slotNo++) {
				if (columnStarts[slotNo] == levelIndex) {
					// bonusActive and animFrame2 = -1 are set only on the first pass, while bgTone
					// is still 0. Progress is saved whether or not the level matched.
					if (bgTone == 0) {
						this.animFrame2 = -1;
						this.bonusActive = 1;
					}

					this.effectIndex = slotNo;
					bgTone = 1;
					saveProgress();
					return;
				}
			}
		}

		if (bgTone == 0) {
			this.bonusActive = 1;
			this.animFrame2 = -1;
			this.effectIndex = 0;
			bgTone = 1;
			saveProgress();
		}
	}

	private void advanceAnimFrame() {
		this.bannerTimer += dt;

		// The timer is reset to 0, not reduced by 3500, so any overshoot is lost. Once animFrame2
		// reaches 4, gameOverFlag is set.
		if (this.bannerTimer >= 3500) {
			this.animFrame2++;
			this.bannerTimer = 0;

			if (this.animFrame2 >= 4) {
				gameOverFlag = 2;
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

		// Text 57 + animFrame2 is only requested for frames 0..3 on screen 1. Other screens can
		// also request index 61.
		if ((this.animFrame2 >= 4) && (screenState == 1)) {
			return;
		}

		drawCenteredText(0, getString(57 + this.animFrame2), 64, 57, 124, 30, 0);

		if (screenState == 1) {
			drawTextLine(0, getString(62), 64, 74 + (this.spriteSheets[0].getWidth() + this.spriteSheets[0].height - 0), 3);
		}
	}

	private void drawLevelSelector() {
		for (int i = -2; i <= 2; i++) {
			// The five cells are centred on x 64 and spaced by the width of frame 14. After the
			// loop, activeIndex holds the x of the rightmost cell.
			this.activeIndex = 64 + (i * this.spriteSheets[5].frameSize(14));

			if ((this.dirFlag == 0) && ((i == -2) || (i == 2))) {
				this.spriteSheets[5].setFrame(this.spriteSheets[5].frameCount - 2);
				this.spriteSheets[5].drawFrame(23, this.activeIndex, baseY, 0);
			} else {
				this.spriteSheets[5].setFrame(i + 2);
				this.spriteSheets[5].drawFrame(23, this.activeIndex, baseY, 0);

				if (animFrame == 0) {
					// An odd difficulty selects texts 63..67, and an even one selects 68..72.
					drawString(1, this.spriteSheets[1], getString(63 + (i + 2) + (5 * ((difficulty + 1) & 1))), this.activeIndex, baseY - 1, 3);
				}
			}
		}
	}
}
