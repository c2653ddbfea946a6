import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;

/**
 * Canvas that drives the menu and loading screens. Each levelFlags row describes one screen: index
 * 0 is the back target (-1 for none), index 1 is the title string id, index 2 is the input mode,
 * then (label id, target screen) pairs from index 3.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static final int[] frameCounts = {
		3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2
	};

	public static int levelIndex = 0;
	public static int currentStage = 0;

	// Per stage: first level, last level, title string id
	public static final int[] stageTable = {
		0, 4, 293, 5, 9, 294, 10, 14, 295, 15, 19, 296, 20, 24, 297, 25, 29, 298, 30, 34,
		299, 35, 39, 300, 40, 44, 301
	};

	public static final int[] columnStarts = {0, 2, 10, 16, 29};
	public static int navDirection;
	public static int currentLevel;
	public static int bonusPoints2;
	public static final int[][] levelFlags;

	public static Graphics graphics;
	public static boolean paused;
	public static int exitCode;
	public static boolean hasSaveSlot;
	public static int animFrame3;

	public static long startTime;
	public static long frameDelta;

	public static boolean hasSave;
	public int animFrame4 = 0;
	public static int direction;

	public static byte[][] resourceBlobs;

	public static int frameCounter2;
	public static Graphics3D graphics3D;

	public int barWidth;
	public long elapsedTime;
	public static int cursorX2;
	public static boolean hasCheckpoints;
	public int pauseTicks;
	public byte[] levelBytes;
	public Sprite[] sprites;
	public Sprite cursorSprite;
	public static int scrollOffset;
	public static int bestScore;
	public static int bonusCount;
	public static int comboCount;
	public static int depthLevel;
	public static int animFrame;
	public static int blinkPhase;
	public static int gameSpeed;
	public static Sprite animSprite;
	public static int animIndex;
	public boolean loading;
	public static int itemCount;
	public static boolean autoSelectFlag;
	public static boolean gameOver;
	public static int bonusPoints;
	public static int bonusState;
	public static int languageIndex;
	public static Sprite[] spriteSheets;
	public int pendingBonus;
	public int countdown;
	public int cursorY;
	public static boolean newRecord;
	public static int screenState;
	public int returnState;
	public int scrollY;
	public int frameCounter;
	public int lastStepTime;
	public static int difficulty;
	public static int actionCode;
	public int phaseTimer;
	public static int gameOverFlag;
	public int animFrame2;
	public int effectIndex;
	public int bonusActive;
	public int activeIndex;
	public int cellX;
	public int cellHeight;
	public int cellSize;
	public int bufferOffset;
	public int noteHead;
	public int eventHead;
	public long bestTime;
	public static int coins;
	public int boardWidth;
	public int boardHeight;
	public int missCount;
	public static int activeLevels;
	public int bestStreak;
	public int hitCount;
	public int comboCount2;
	public static int bonusTimer;
	public static Sprite menuSprite;
	public static int bestLevel;
	public static int menuScroll;
	public static int barHeight;
	public boolean hasProgress;
	public int difficulty2;
	public int baseSpeed;
	public int lastCursor;
	public int chosenIndex;
	public static int[] levelScores;
	public static int bestScore2;
	public static Sprite[] levelIcons;
	public static int achievementMask;
	public static boolean fullVersion;
	public static int downloadPercent;
	public static int bonusTotal;
	public static boolean hasNewRecord;
	public int resultStep;
	public static int hiddenTimer;
	public int countdown2;
	public static int cooldown;
	public static boolean allCleared;
	public static int confirmTimer;
	public int comboTimer;
	public static int extraLives;
	public static int extraTimer;
	public static int extraScore;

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
				spriteSheets[4].createImage(0, 0, -1, -1);
				spriteSheets[4].releaseData();
				unloadResources();
				break;
			case 4:
				loadResource("/d0");
				break;
			case 5:
				spriteSheets[1] = new Sprite();
				spriteSheets[2] = new Sprite();
				levelBytes = takeChunk(0);
				spriteSheets[1].load(takeChunk(2), 0);
				Sprite.setSharedData(levelBytes);
				Sprite.loadMode = 64;
				spriteSheets[2].load(takeChunk(3), 0);
				Sprite.setSharedData(levelBytes);
				Sprite.loadMode = 64;
				spriteSheets[2].spacing = 1;
				unloadResources();
				break;
			case 6:
				loadResource("/d5");
				// This counts the entry pairs after the three header ints. A row of length 13
				// gives (13 - 3) >> 1 = 5 entries.
				sprites = new Sprite[levelFlags[1].length - 3 >> 1];
				break;
			case 7:
			case 8:
			case 9:
				// This splits the sprites into thirds using integer bounds so that no index is
				// skipped or repeated. For 10 sprites the ranges are 0..3, 3..6 and 6..10.
				for (int idx = sprites.length * (step - 7) / 3; idx < sprites.length * (step - 6) / 3; ++idx) {
					sprites[idx] = new Sprite();
					sprites[idx].load(takeChunk(3 + idx), 0);
					sprites[idx].createImage(0, 0, -1, -1);
					sprites[idx].releaseData();
				}
				break;
			case 10:
				cursorSprite = new Sprite();
				cursorSprite.load(takeChunk(8), 0);
				break;
			case 11:
				cursorSprite.createImage(0, 0, -1, -1);
				cursorSprite.releaseData();
				unloadResources();
				break;
			case 12:
				levelIcons = new Sprite[23];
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
					levelIcons[idx] = new Sprite();
					levelIcons[idx].load(takeChunk(0 + idx), 0);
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
				// trackTable rows hold 6 ints, and column 4 is an icon index or -1. Both images
				// are created before releaseData, so setVariant can later pick either one.
				for (int idx = trackTable.length / 6 * (step - 19) / 5; idx < trackTable.length / 6 * (step - 18) / 5; ++idx) {
					if (trackTable[idx * 6 + 4] != -1) {
						levelIcons[trackTable[idx * 6 + 4]].createImage(1, 0, -1, -1);
						levelIcons[trackTable[idx * 6 + 4]].createImage(0, 0, -1, -1);
						// A set achievementMask bit at the icon's index selects variant 0.
						if ((achievementMask & 1 << trackTable[idx * 6 + 4]) != 0) {
							levelIcons[trackTable[idx * 6 + 4]].setVariant(0);
						} else {
							levelIcons[trackTable[idx * 6 + 4]].setVariant(1);
						}

						levelIcons[trackTable[idx * 6 + 4]].releaseData();
					}
				}
				break;
			case 24:
				spriteSheets[1].createImage(0, 0, -1, -1);
				spriteSheets[1].createImage(1, 0, -1, -1);
				scrollOffset = 0;
				bestScore = -1;
				depthLevel = -1;
				animFrame = 0;
				blinkPhase = 0;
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
				menuSprite.createImage(0, 0, -1, -1);
				menuSprite.releaseData();
				menuScroll = -menuSprite.getWidth(0);
				unloadResources();
				barHeight = 2;
				bestLevel = -1;
				break;
			case 28:
				if (!allCleared) {
					// When not all stages are cleared, this jumps from 28 to 32, which skips the
					// language sprite steps 29 to 31. Step 32 has no case and only advances.
					step += 3;
					break;
				}

				// Shift binds looser than plus, so this is 1 << (7 + languageIndex). The mask bit
				// matches the chunk taken in step 29. For languageIndex 2 the mask is 512 and the
				// chunk is 9, the same pairing as steps 25 and 26.
				loadResourceChunks("/d1", (long)(1 << 7 + languageIndex));
				break;
			case 29:
				animSprite = new Sprite();
				animSprite.load(takeChunk(7 + languageIndex), 0);
				unloadResources();
				break;
			case 30:
				animSprite.createImage(0, 0, -1, -1);
				animSprite.releaseData();
				confirmTimer = 0;
				break;
			case 31:
				comboTimer = 0;
				break;
			case 33:
				if (!hasCheckpoints) {
					selectTrack(2);
					break;
				}

				selectTrack(trackTable[levelIndex * 6 + 0]);
				break;
			case 34:
				// A pauseTicks of -1 means no saved screen, so the menu opens at screen 0. It is
				// cleared here so that a later load starts fresh.
				if (pauseTicks == -1) {
					enterScreen(0);
				} else {
					enterScreen(pauseTicks);
				}

				pauseTicks = -1;
				if (hasCheckpoints) {
					playTrack(0, trackTable[levelIndex * 6 + 0]);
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
		releaseScreenResources();
		System.gc();
		stopPlayer();
	}

	private void handleScreenAction() {
		switch (currentLevel) {
			case 0:
				if (levelFlags[currentLevel][3 + bonusPoints2 * 2 + 0] == 101) {
					hasNewRecord = false;
					saveProgress();
					System.gc();
					InfoScreen.reset();
					InfoScreen.open(getString(78), animFrame4);
					setScreenState(20);
					exitCode = 13;
				}
				break;
			case 2:
			case 3:
			case 9:
				if (currentLevel == 9) {
					hasSave = false;
				} else if (currentLevel == 2) {
					hasSave = true;
				}

				setScreen(7, 0);
				return;
			default:
				break;
		}
	}

	private void checkPendingAdvance() {
		if (exitCode != 6) {
			return;
		}

		tick();
	}

	private void clearSprites() {
		spriteSheets[1] = null;
		spriteSheets[2] = null;
		levelBytes = null;
		sprites = null;
		cursorSprite = null;
		loading = false;
		animSprite = null;
		releaseIcons();
		resetPanel();
	}

	private void enterScreen(int level) {
		currentLevel = level;
		bonusPoints2 = 0;
		scrollOffset = 0;
		itemCount = 0;
		resetKeys();
		initPanel();
		if (levelFlags[currentLevel][0] != -1) {
			setScreenState(2);
			// A stage or level index of -1 is normalised to 0 before any table lookup uses it.
			if (currentStage == -1) {
				currentStage = 0;
				levelIndex = 0;
			}

			if (currentLevel == 5 || currentLevel == 12 || currentLevel == 11) {
				setScreenState(3);
			}

			if (currentLevel == 8) {
				hasSave = false;
			}

			if (levelIndex == -1) {
				levelIndex = 0;
			}

			if (currentLevel == 1) {
				bonusPoints2 = 0;
				if (bestScore == -1) {
					bestScore = 0;
				}

				gameSpeed = 0;
				animSprite = null;
			}

			if (currentLevel == 2 && bestScore2 == 0 && !hasProgress) {
				bonusPoints2 = 0;
			}

			if (currentLevel == 2) {
				updateCompleteFlag();
				if (!gameOver) {
					// This selects the first level in stage bestScore2 with a zero score. If there
					// is none, levelIndex keeps its value.
					for (int idx = stageTable[bestScore2 * 3 + 0]; idx <= stageTable[bestScore2 * 3 + 1]; ++idx) {
						if (levelScores[idx] == 0) {
							levelIndex = idx;
							break;
						}
					}
				}

				gameOver = false;
				// The cursor is relative to the current stage's first level. Scrolling keeps it
				// within three visible rows: a cursor of 4 gives scrollOffset 2.
				bonusPoints2 = levelIndex - stageTable[currentStage * 3 + 0];
				if (bonusPoints2 - scrollOffset >= 3) {
					scrollOffset = bonusPoints2 - 3 + 1;
				}

				bestScore = 1000;
				setScreenState(2);
			}
		} else if (exitCode == 6) {
			setScreenState(0);
		}

		if (currentLevel == 4) {
			if (!fullVersion || downloadPercent == 0) {
				showPanel(400);
			}

			if (bestLevel < 400 || bestLevel > 408) {
				showPanel(409 + animFrame3 % 4);
			}
		} else if (currentLevel == 11) {
			resetMenuState();
			setScreenState(3);
		} else if (currentLevel == 12) {
			resetCursorRow();
			setScreenState(3);
		} else if (currentLevel == 10) {
			showPanel(-1);
		} else if (currentLevel != 1 && currentLevel != 3 && currentLevel != 5 && currentLevel != 0 && currentLevel != 2 && currentLevel != 8) {
			showPanel(levelFlags[currentLevel][1]);
		} else if (currentLevel == 2) {
			showPanel(0);
		} else {
			bonusCount = 0;
			showPanel(-1);
			if (currentLevel == 3) {
				if (bestTime != -1L) {
					pendingBonus = 0;
					bonusState = 2;
				} else {
					// activeLevels must be nonzero here. Score bands: 90% or more gives 4, 80%
					// gives 3, 50% gives 2, 30% gives 1, and anything lower gives 0.
					int percent = coins * 100 / activeLevels;
					bonusPoints = pendingBonus;
					bonusState = 0;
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

		// The entry at index 11 of screen 0 gets label id 101 only while InfoScreen is enabled.
		// Otherwise -1 hides it.
		if (currentLevel == 0) {
			if (InfoScreen.enabled) {
				levelFlags[currentLevel][11] = 101;
			} else {
				levelFlags[currentLevel][11] = -1;
			}

			languageIndex = -1;
		}
	}

	private void tickTimer() {
		// A bestScore of -1 means the timer is stopped. The timer adds frameDelta on each call and
		// fires once at 1000, then stops again.
		if ((currentLevel == 2 || currentLevel == 7 || currentLevel == 9) && bestScore > -1) {
			bestScore += (int)frameDelta;
			if (bestScore >= 1000) {
				bestScore = -1;
				releaseScreenResources();
				refreshSelection();
			}
		}
	}

	private void navigateFromCursor() {
		if (currentLevel == 8) {
			difficulty2 = bonusPoints2;
		}

		if (languageIndex != -1 && levelFlags[currentLevel][3 + bonusPoints2 * 2 + 1] == 1 && hasSave) {
			for (int idx = stageTable[bestScore2 * 3 + 0]; idx <= stageTable[bestScore2 * 3 + 1]; ++idx) {
				if (levelScores[idx] == 0) {
					levelIndex = idx;
					break;
				}
			}

			// If the last stage has no unscored level, levelIndex is clamped to that stage's last
			// level.
			if (levelIndex < stageTable[bestScore2 * 3 + 0] && bestScore2 == stageTable.length / 3 - 1) {
				levelIndex = stageTable[bestScore2 * 3 + 1];
			}

			if (bestScore2 > currentStage) {
				currentStage = bestScore2;
			}

			enterScreen(4);
			return;
		}

		enterScreen(levelFlags[currentLevel][3 + bonusPoints2 * 2 + 1]);
	}

	private void resetToMenu() {
		saveProgress();
		stopPlayer();
		initAllSlots();
		exitCode = -1;
	}

	private void returnToTitle() {
		setScreenState(20);
		stopPlayer();
		releaseScreenResources();
		clearSprites();
		hasNewRecord = false;
		saveProgress();
		System.gc();
		InfoScreen.reset();
		InfoScreen.open(getString(78), animFrame4);
		exitCode = 13;
	}

	private void handleSelect() {
		switch (currentLevel) {
			case 0:
				if (levelFlags[currentLevel][3 + bonusPoints2 * 2 + 0] == 87) {
					if (cursorX2 != 2 && cursorX2 != 1) {
						enterMode(2);
						return;
					}
					break;
				}

				if (levelFlags[currentLevel][3 + bonusPoints2 * 2 + 0] == 101) {
					returnToTitle();
					return;
				}
				break;
			case 1:
				resetOverlay();
				if (hasSave) {
					for (int idx = stageTable[bestScore2 * 3 + 0]; idx <= stageTable[bestScore2 * 3 + 1]; ++idx) {
						if (levelScores[idx] == 0) {
							levelIndex = idx;
							break;
						}
					}

					if (levelIndex < stageTable[bestScore2 * 3 + 0] && bestScore2 == stageTable.length / 3 - 1) {
						levelIndex = stageTable[bestScore2 * 3 + 1];
					}

					if (bestScore2 > currentStage) {
						currentStage = bestScore2;
					}

					enterScreen(4);
					return;
				}

				lastCursor = bonusPoints2;
				bestScore = 0;
				enterScreen(7);
				return;
			case 2:
				if (hiddenTimer == 5) {
					return;
				}

				cooldown = 0;
				setScreenState(-2);
				hiddenTimer = 5;
				return;
			case 3:
			case 6:
				if (bestTime != -1L) {
					if (bonusPoints2 == 0) {
						direction *= -1;
						exitCode = 5;
						return;
					}

					enterScreen(0);
					return;
				}

				if (hasSave) {
					if (newRecord) {
						enterScreen(6);
						showPanel(350 + trackTable[levelIndex * 6 + 4]);
						newRecord = false;
						return;
					}

					if (allCleared) {
						enterScreen(13);
						barHeight = 34;
						menuScroll = 0;
						setupPanel(99, true);
						setScreenState(20);
						return;
					}

					if (bestTime == -1L) {
						resultStep = levelIndex;
						countdown2 = 0;
						hiddenTimer = 2;
						if (isStageComplete()) {
							autoSelectFlag = true;
						}
					} else {
						hiddenTimer = 1;
					}

					enterScreen(2);
				} else {
					enterScreen(0);
				}

				saveProgress();
				return;
			case 4:
				hiddenTimer = 1;
				enterScreen(2);
				return;
			case 7:
				baseSpeed = bonusPoints2;
				enterScreen(9);
				return;
			case 9:
				chosenIndex = bonusPoints2;
				direction *= -1;
				exitCode = 5;
				return;
			case 10:
				selectMenuItem();
				break;
			case 13:
				saveProgress();
				clearIcon();
				if (InfoScreen.enabled) {
					enterScreen(14);
					showPanel(-1);
					return;
				}

				enterScreen(0);
				return;
			case 14:
				returnToTitle();
				return;
			default:
				break;
		}
	}

	private static void moveCursorHorizontal() {
		if (isPressed(2304)) {
			++bonusPoints2;
			// The cursor wraps at both ends. scrollOffset only grows here, which keeps the cursor
			// at most 9 rows past it.
			if (bonusPoints2 >= levelFlags[currentLevel].length - 3 >> 1) {
				bonusPoints2 = 0;
			}

			while (bonusPoints2 - scrollOffset > 9) {
				++scrollOffset;
			}
		}

		if (isPressed(1028)) {
			--bonusPoints2;
			if (bonusPoints2 < 0) {
				bonusPoints2 = (levelFlags[currentLevel].length - 3 >> 1) - 1;
			}

			while (bonusPoints2 - scrollOffset > 9) {
				++scrollOffset;
			}
		}
	}

	private static void moveCursorVertical() {
		// Moving vertically restarts the bestScore timer at 0.
		if (isPressed(8256)) {
			++bonusPoints2;
			if (bonusPoints2 >= levelFlags[currentLevel].length - 3 >> 1) {
				bonusPoints2 = 0;
			}

			bestScore = 0;
		}

		if (isPressed(4112)) {
			--bonusPoints2;
			if (bonusPoints2 < 0) {
				bonusPoints2 = (levelFlags[currentLevel].length - 3 >> 1) - 1;
			}

			bestScore = 0;
		}
	}

	private void handleInput() {
		switch (levelFlags[currentLevel][2]) {
			case 0:
				moveCursorHorizontal();
				// Skip over empty entries
				if (levelFlags[currentLevel][3 + bonusPoints2 * 2 + 0] == -1) {
					handleInput();
				}
				break;
			case 1:
				moveCursorVertical();
				break;
			case 2:
				update();
				// A hiddenTimer of 5 means select was already handled in mode 2, so input is
				// ignored until it changes.
				if (hiddenTimer == 5) {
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
				navigateMenu();
				break;
			case 12:
				moveCursorUpDown();
				break;
			case 13:
				if (confirmTimer == 0) {
					return;
				}
				break;
			default:
				break;
		}

		// Without a select press, or while a panel is shown (bestLevel != -1), or in mode 5, only
		// back and scrolling are handled.
		if (!isPressed(65536) && !isReleased(16416) || bestLevel != -1 || levelFlags[currentLevel][2] == 5) {
			if (isPressed(32768) && (navDirection == 2 || navDirection == 3)) {
				if (levelFlags[currentLevel][0] != -1) {
					// In mode 1 without a save, back goes to screen 8 instead of the row's back
					// target.
					if (levelFlags[currentLevel][2] == 1 && !hasSave) {
						enterScreen(8);
						return;
					}

					enterScreen(levelFlags[currentLevel][0]);
					return;
				}
			} else {
				updateScroll();
			}
			return;
		}

		// In mode 3, the first select adds the pending bonus to the total instead of navigating.
		// bonusState 2 stops it from being added twice.
		if (levelFlags[currentLevel][2] == 3 && bonusPoints != 0 && bestTime == -1L && bonusState <= 1) {
			bonusTotal += bonusPoints;
			bonusPoints = 0;
			bonusState = 2;
			return;
		}

		dispatchNavigation();
	}

	private void dispatchNavigation() {
		// A length above 4 means the row has at least one entry pair. Entries whose target is -1
		// fall through to handleSelect.
		if (levelFlags[currentLevel].length > 4) {
			if (levelFlags[currentLevel][3 + bonusPoints2 * 2 + 0] == 79) {
				hasSave = true;
			}

			if (levelFlags[currentLevel][2] == 1 && hasSave) {
				languageIndex = bonusPoints2;
			}

			if (levelFlags[currentLevel][3 + bonusPoints2 * 2 + 1] != -1) {
				navigateFromCursor();
				return;
			}
		}

		handleSelect();
	}

	private void paintLevelPanel() {
		spriteSheets[4].draw(0, 64, 80, 0);
		cursorSprite.draw(0, 64, 0, 0);
		cursorSprite.draw(1, 0, 160, 0);
		if (levelFlags[currentLevel][2] == 2 || levelFlags[currentLevel][2] == 5) {
			drawString(1, spriteSheets[1], formatNumber(bonusTotal), 108, 158, 40);
		}

		graphics.setColor(0);
		graphics.drawLine(0, 160 - cursorSprite.getHeight(1), 128, 160 - cursorSprite.getHeight(1));
	}

	private void paintHeaderText() {
		String title;
		if (levelFlags[currentLevel][2] == 4) {
			title = new StringBuffer().append(getString(397)).append(" ").append(currentStage + 1).toString();
		} else if (levelFlags[currentLevel][2] != 2 && levelFlags[currentLevel][2] != 7) {
			if (levelFlags[currentLevel][2] == 1 && !hasSave) {
				title = getString(82);
			} else {
				title = getString(levelFlags[currentLevel][1]);
			}
		} else if (levelFlags[currentLevel][2] == 7) {
			title = getString(393 + difficulty2);
		} else {
			title = getString(stageTable[currentStage * 3 + 2]);
		}

		drawBoldText(0, title, 64, 2, 126, 10, 0, 17);
	}

	private void paintMenuItems() {
		int item = scrollOffset;

		// At most 9 rows are drawn from scrollOffset onward. Row y is row × (line height +
		// spacing) plus the top bar height on a 128 × 160 screen.
		for (int row = 0; item < levelFlags[currentLevel].length - 3 >> 1 && row < 9; row++, item++) {
			if (levelFlags[currentLevel][3 + item * 2 + 0] != -1) {
				String label;
				if (levelFlags[currentLevel][3 + item * 2 + 0] == 79) {
					if (fullVersion && downloadPercent != 0) {
						label = new StringBuffer().append(getString(levelFlags[currentLevel][3 + item * 2 + 0])).append(" ").append(downloadPercent).append("%").toString();
					} else {
						label = getString(80);
					}

					int width = measureText(label, spriteSheets[1]) + spriteSheets[3].getWidth(11);
					// The two markers sit symmetrically around the label. For a width of 100 they
					// are at 14 and 114.
					spriteSheets[3].draw(11, 128 - width >> 1, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + (spriteSheets[3].getHeight(11) >> 1) + 0, 0);
					spriteSheets[3].draw(11, 128 - (128 - width >> 1), row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + (spriteSheets[3].getHeight(11) >> 1) + 0, 0);
				} else {
					label = getString(levelFlags[currentLevel][3 + item * 2 + 0]);
				}

				if (levelFlags[currentLevel][3 + item * 2 + 0] == 101) {
					drawString(item == bonusPoints2 ? 1 : 2, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + 0, 17);
					// The badge blinks with animFrame and is hidden on the selected row. Screens 3
					// and 4 of animFrame4 move it up one line and 9 pixels left.
					if (hasNewRecord && animFrame != 0 && item != bonusPoints2) {
						String badge = "New!";
						int badgeX = (128 + measureText(label, spriteSheets[1]) >> 1) + 0;
						int badgeWidth = measureText(badge, spriteSheets[0]) + spriteSheets[0].spacing;
						int badgeY = row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + 0 + 0;
						graphics.setColor(16711680);
						if (animFrame4 == 3 || animFrame4 == 4) {
							badgeX -= 9;
							badgeY -= spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0) - 1;
						}

						graphics.fillRect(badgeX + 1, badgeY - 2, badgeWidth + 2, spriteSheets[0].getLineHeight() + spriteSheets[0].spacing - 0 + spriteSheets[0].spacing + 2);
						drawTextLine(0, badge, badgeX + 2, badgeY + spriteSheets[0].spacing - 1, 20);
					}
				} else if (item == bonusPoints2) {
					drawString(1, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + 0, 17);
				} else {
					drawString(0, spriteSheets[1], label, 64, row * (spriteSheets[1].getLineHeight() + (spriteSheets[1].spacing << 0)) + cursorSprite.getHeight(0) + 0, 17);
				}

				// Scroll arrows when the list is longer than the visible rows
				if (levelFlags[currentLevel].length - 3 >> 1 > 9) {
					spriteSheets[3].draw(13 + animFrame, 64, cursorSprite.getHeight(0) - spriteSheets[3].getHeight(13) - 0, 0);
					spriteSheets[3].draw(15 + animFrame, 64, 160 - cursorSprite.getHeight(1) + 0, 0);
				}
			}
		}
	}

	private void tickOverlay() {
		// This counts like tickTimer. Reaching 1000 restarts the overlay load at step 0 through
		// stepOverlay.
		if (bestScore != -1) {
			bestScore += (int)frameDelta;
			if (bestScore >= 1000) {
				bestScore = -1;
				itemCount = 0;
				gameSpeed = 0;
				loading = true;
			}
		}
	}

	private void stepOverlay() {
		// This runs one load step per call, and gameSpeed holds the progress percentage: 20, 35,
		// 60, 90, then 100. Any step past 4 ends loading.
		switch (itemCount) {
			case 0:
				resetOverlay();
				break;
			case 1:
				animSprite = new Sprite();
				gameSpeed = 35;
				break;
			case 2:
				// The mask bit and chunk index both use 7 + bonusPoints2, so the chunk requested
				// is the one taken on the next line.
				loadResourceChunks("/d1", (long)(1 << 7 + bonusPoints2));
				animSprite.load(takeChunk(7 + bonusPoints2), 0);
				unloadResources();
				gameSpeed = 60;
				break;
			case 3:
				animSprite.createImage(0, 0, -1, -1);
				gameSpeed = 90;
				break;
			case 4:
				animSprite.releaseData();
				gameSpeed = 100;
				break;
			default:
				loading = false;
				animIndex = 0;
				break;
		}

		++itemCount;
	}

	private static void resetOverlay() {
		// animSprite is dropped before System.gc so that the previous overlay image can be
		// reclaimed before the next one loads.
		gameSpeed = 20;
		animSprite = null;
		System.gc();
	}
}
