package app.game;

import java.util.Random;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class PlayScreen extends MarkupCanvas
{
	private int frameTick;
	private static int globalTick;
	private boolean paused;
	private static Image[] images = new Image[18];
	private static byte[][] levelData = new byte[32][];
	private boolean initialized;
	private int cursorX;
	private int cursorY;
	private int boardWidth;
	private int boardHeight;
	private int boardLeft;
	private int boardTop;
	private int cellSize;
	private int scrollTop;
	private int scrollLimit;
	private int scrollStep;
	private int headerIndex;
	private String statusText = new String();

	// Cached widths of the different menus (0 = not measured yet)
	private int menuRight;
	private int optionsMenuWidth;
	private int confirmMenuWidth;
	private int helpMenuWidth;
	private int moreMenuWidth;
	private int aboutMenuWidth;
	private int scoreTableWidth;

	// Wrapped text lines
	private static StringBuffer[] textLines = new StringBuffer[16];
	private static int lineCount;
	private static int textHeight;
	private static int lineSpacing;

	private int selectionX;
	private int selectionY;
	private int dragX;
	private int dragY;
	private long lastFrameTime;
	private int lastMenu;
	private boolean isRedrawing;
	private int repaintCount;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static int flashTimer;
	private static String[] entries = new String[2];
	private static int entryCount;

	// Layout of the about screen
	private static int aboutBoxWidth;
	private static int aboutTextWidth;
	private static int aboutBoxHeight;
	private static int creditsTop;
	private static int titleTop;
	private static int creditsBottom;
	private static boolean needsRelayout;
	private static int aboutGap;
	private static int aboutTextHeight;

	private static int hintTimer;
	private static int hintIndex;
	private static int comboCount;
	private static int comboTimer;
	private static int chainLength;
	private static int dropSpeed;
	private static int dropTimer;
	private static int spawnTimer;
	private static int spawnCount;
	private static int clearedCount;
	private static int targetCount;
	private static int bonusTimer;
	private static boolean soundEnabled;
	private static boolean vibrationEnabled;
	private static boolean musicPlaying;
	private static boolean hintsEnabled;
	private static String lastMessage;
	private static boolean levelComplete;
	private static boolean musicEnabled;
	private static boolean gameOver;
	private static int levelIndex;
	private static int stageIndex;
	private static int movesLeft;
	private static int timeLeft;
	private static long levelStartTime;
	private static byte gameMode;
	private static byte transitionPhase;
	private static boolean fruitVisible;
	private static boolean bonusActive;
	private static boolean timerRunning;
	private static int selectedSlot;
	private static byte difficulty;
	private static int score;
	private static int highScore;
	private static int levelScore;
	private static int bonusScore;
	private static int displayScore;
	private static int scoreStep;
	private static int targetScore;
	private static boolean newRecord;
	private static byte stageNumber;
	private static boolean continueGame;
	private static int lives;
	private static byte hillLevel;
	private static int fruitCount;
	private static byte blockType;
	private static byte nextBlockType;
	private static byte blockRotation;
	private static int blockX;
	private static boolean blockFalling;
	private static byte blockY;
	private static boolean canRotate;
	private static boolean canDrop;
	private static boolean showGrid;
	private static int pieceCount;
	private static boolean fastDrop;
	private static byte signIndex;
	private static int signTimer;

	public static Unit[] balls = new Unit[64];
	public static int ballCount;

	private static boolean questionActive;
	private static byte questionIndex;
	private static byte answerIndex;
	private static byte correctAnswer;
	private static int questionNumber;
	private static int questionCount;
	public static boolean cantMove;
	private static boolean answered;
	private static String[] questionTexts;
	private static byte[] questionOrder;
	private static int questionTimer;
	private static boolean answerCorrect;
	private static boolean showAnswer;
	private static boolean quizFinished;
	private static int correctCount;
	private static int wrongCount;
	private static int streak;
	private static String enteredCode;
	private static String appVersion;
	private static int[] eventBuffer;
	private static int eventBufferCount;
	private static boolean eventsPending;
	private static int[] bestScores = new int[5];
	private static int[] lastScores = new int[5];
	private static int[] topScores = new int[5];
	private static byte[] levelProgress = new byte[7];
	private static boolean gameLoaded;

	public static SpriteSheet bubbleSprites = new SpriteSheet();
	public static SpriteSheet ballFont = new SpriteSheet();
	public static SpriteSheet bigFont = new SpriteSheet();

	private static Image backgroundImage;
	private static Image overlayImage;
	private static int overlayY;
	private static byte levelNumber;
	private static int selectedTitle;
	private static int pendingTitle;
	private static boolean demoMode;
	private static Random random;

	public static final String[] imageFiles;
	public static final String[] dataFiles;
	public static final int[] loadOrderA;
	public static final int[] loadOrderB;
	public static final int[] loadOrderC;
	public static final int[] levelTimeLimits;
	public static final int[] checkpointLevels;
	public static final int[] colorPalette;
	public static final int[] gradientColors;

	// Bit flags, each paired with an optional value
	public static final int[][] flagTable;

	// Saved menu positions
	private int itemLeft;
	private int itemTop;
	private int savedOptionItem;
	private int savedOptionScroll;

	private boolean gameEnded;
	private Image[] blockImages;
	public String language;
	public Image iconImage;
	public Image titleImage;
	private boolean imagesLoaded;
	public static int[][] levelStats;
	public static int statsLevel;
	public static int statsCount;

	static
	{
		new SpriteSheet();
		random = new Random();
		imageFiles = new String[] { "logo_guppy.png", "logo_starwave.png", "title_text.png", "icons.png", "blocks.png",
				"blockSigns.png", "fruitHill.png" };
		dataFiles = new String[] { "qe1.bin", "qe2.bin", "qe3.bin", "qe4.bin", "qe5.bin", "qh1.bin", "qh2.bin", "qh3.bin",
				"qh4.bin", "qh5.bin", "qm1.bin", "qm2.bin", "qm3.bin", "qm4.bin", "qm5.bin", "icons.dat", "blocks.dat",
				"blockSigns.dat" };
		loadOrderA = new int[] { 0, 1, 3, 4, 5 };
		loadOrderB = new int[] { 15, 16, 17 };
		loadOrderC = new int[] { 2 };
		levelTimeLimits = new int[] { 90, 90, 90, 90, 100, 100, 100, 110, 110, 110, 110, 120, 120, 120, 120, 120 };
		checkpointLevels = new int[] { 0, 1, 4, 10, 11, 12 };
		colorPalette = new int[] { 16768831, 10477375, 16736191, 6283263, 16752447 };
		gradientColors = new int[] { 12433653, 10195888, 7168745, 10919921, 9340398, 4273122, 9032312, 5884479, 3064588, 7589470,
				6146884, 10907648, 16241772, 15773200, 14714884, 16041028, 15839264, 9910529, 15834268, 15430515,
				14824243, 15564928, 15295074, 12065563, 16511677, 16509325, 16439353, 16509850, 16508021, 13216543 };
		flagTable = new int[][] { { 1, -1 }, { 2, -2 }, { 4, -3 }, { 8, -4 }, { 16, -5 }, { 32, -6 }, { 64, -7 }, { 128, -8 }, { 256, -9 },
				{ 512, -10 }, { 1024 }, { 2048 }, { 4096, 2 }, { 8192, 0 }, { 16384, 1 }, { 32768, 3 }, { 65536, 4 },
				{ 262144, MarkupCanvas.optionValues[0] == 0 ? 5 : 6 }, { 524288, MarkupCanvas.optionValues[1] == 1 ? 6 : 5 },
				{ Integer.MIN_VALUE, MarkupCanvas.optionValues[5] == 1 ? 6 : 5 } };
		levelStats = new int[24][5];
	}

	// Constructor for screen
	public PlayScreen(GMIDlet MIDlet)
	{
		super(MIDlet);

		// Grow the scratch buffer to make it fit the game's exact needs
		scratchBuffer.ensureCapacity(2048);

		String key = "MIDlet-Version";
		appVersion = WrapperMIDlet.getInstance().handleGetAppProperty(key);
		if (appVersion == null) appVersion = "1.3.0";

		// First of all, load settings
		initSettings(true);
		resetGameState();

		pendingTitle = -1;
		selectedTitle = -1;
		enteredCode = "";
		lastMessage = "";
		questionNumber = 1;
		selectedSlot = -1;
		soundEnabled = true;
		needsRelayout = true;
	}

	// Called when entering one screen
	public final boolean onScreenEnter()
	{
		clearKeyState();

		if (super.onScreenEnter()) return true;

		cantMove = false;

		switch (currentScreen)
		{
		case 0:
			levelProgress[6] = -1;
			isRedrawing = true;
			break;

		case 8:
			setSoftKeyLabels(13, 6);
			break;

		case 11:
		case 33:
			setSoftKeyLabels(13, 13);
			break;

		case 12:
			gameEnded = false;
			resetHighlights();
			lastMenu = currentScreen;
			headerIndex = -1;
			currentItem = 0;
			itemCount = 0;
			tempBuffer[itemCount++] = 82;
			tempBuffer[itemCount++] = 50;

			// If we have available URL
			if (GMIDlet.portalURL != null && GMIDlet.portalURL.length() > 1)
			{
				tempBuffer[itemCount++] = 1003;
			}

			tempBuffer[itemCount++] = 41;
			tempBuffer[itemCount++] = 83;
			tempBuffer[itemCount++] = 14;
			tempBuffer[itemCount++] = 55;

			if (menuRight == 0) menuRight = Math.min(screenWidth - 8,
					measureMenuWidth(BitmapFont.stringWidth(0, "0 ") + 10, false) + 3);	// Num. format: "99 "
			layoutList(screenWidth - menuRight - 4 - 8,
					images[2].getHeight() + 8,
					menuRight, screenHeight - (18 + images[2].getHeight() + BitmapFont.getGlyphHeight(0)), 0);

			setSoftKeyLabels(0, 13 /* Back */);

			newRecord = false;
			currentItem = itemLeft;
			scrollTop = itemTop;
			savedOptionItem = 0;
			savedOptionScroll = 0;
			break;

		case 13:
			resetHighlights();
			lastMenu = currentScreen;
			headerIndex = 10;
			currentItem = 0;
			itemCount = 0;
			tempBuffer[itemCount++] = 88;
			tempBuffer[itemCount++] = 41;
			tempBuffer[itemCount++] = 83;
			tempBuffer[itemCount++] = 56;

			if (optionsMenuWidth == 0) optionsMenuWidth = Math.min(screenWidth - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16),
					measureMenuWidth(BitmapFont.stringWidth(0, "0 ") + 16, true) + 3);
			layoutList((screenWidth - optionsMenuWidth) / 2, 26, optionsMenuWidth, screenHeight - 42, 2);

			setSoftKeyLabels(0, 13 /* Back */);
			break;

		case 15:
			headerIndex = 83;
			resetHighlights();
			currentItem = 0;
			itemCount = 0;
			tempBuffer[itemCount++] = 98;
			tempBuffer[itemCount++] = 100;
			tempBuffer[itemCount++] = 102;
			tempBuffer[itemCount++] = 11;

			if (helpMenuWidth == 0) helpMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(BitmapFont.stringWidth(0, "0 "), true) + 3);
			layoutList((screenWidth - helpMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					helpMenuWidth, screenHeight - (2 + images[2].getHeight()), 3);

			setSoftKeyLabels(0, 13 /* Back */);

			currentItem = savedOptionItem;
			scrollTop = savedOptionScroll;
			break;

		case 16:
			setText(spareLabels[99], 0, screenWidth - 10, screenHeight - (images[2].getHeight() + 10) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftKeyLabels(1, 13);
			break;

		case 17:
			scratchBuffer.setLength(0);
			scratchBuffer.append(spareLabels[101]);
			setText(scratchBuffer.toString(), 0, screenWidth - 10,
					screenHeight - (2 + images[2].getHeight() + 4 + 4) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftKeyLabels(1, 13);
			break;

		case 18:
			scratchBuffer.setLength(0);
			scratchBuffer.append("\n<d").append(4).append(">\n<d").append(5).append(">\n<d").append(6)
					.append("><c0>\n<d").append(7).append(">");
			if (countMatching(4100) >= 0)
			{
				appendCount(scratchBuffer, countMatching(4100));
				scratchBuffer.append("/");
				appendCount(scratchBuffer, countMatching(33024));
			}
			scratchBuffer.append(spareLabels[103]).append("\n");
			if (indexOfMatching(8208) >= 0) scratchBuffer.append("<d").append(8).append(">");
			if (countMatching(8208) >= 0)
			{
				appendCount(scratchBuffer, countMatching(8208));
				scratchBuffer.append("/");
				appendCount(scratchBuffer, countMatching(16448));
			}
			scratchBuffer.append(spareLabels[104]).append("\n");
			appendCount(scratchBuffer, 65568);
			scratchBuffer.append(spareLabels[105]);
			appendCount(scratchBuffer, Integer.MIN_VALUE);
			scratchBuffer.append(spareLabels[106]);
			scratchBuffer.append("<d").append(7).append(">");
			scratchBuffer.append(spareLabels[107]);
			if (indexOfMatching(8208) >= 0) scratchBuffer.append("<d").append(8).append(">");
			if (countMatching(8208) >= 0)
			{
				appendCount(scratchBuffer, countMatching(8208));
				scratchBuffer.append("/");
				appendCount(scratchBuffer, countMatching(16448));
			}
			scratchBuffer.append(spareLabels[108]);
			appendCount(scratchBuffer, 327680);
			scratchBuffer.append(spareLabels[109]);
			appendCount(scratchBuffer, 524288);
			scratchBuffer.append(spareLabels[110]);

			setText(scratchBuffer.toString(), 0, screenWidth - 12,
					screenHeight - (2 + images[2].getHeight() + 4 + 4) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftKeyLabels(1, 13);
			break;

		case 19:
			headerIndex = 41;
			currentItem = 0;
			itemCount = 0;
			tempBuffer[itemCount++] = 42;
			tempBuffer[itemCount++] = 43;
			tempBuffer[itemCount++] = 44;
			tempBuffer[itemCount++] = 46;
			tempBuffer[itemCount++] = 47;
			if (GMIDlet.availableMIDlets != null && GMIDlet.availableMIDlets.length > 1)
			{
				tempBuffer[itemCount++] = 1001;
			}
			tempBuffer[itemCount++] = 124;
			if (lastMenu == 12) tempBuffer[itemCount++] = 125;
			tempBuffer[itemCount++] = 11;

			layoutList(4, 2 + images[2].getHeight() + 4, screenWidth - 8,
					screenHeight - (2 + images[2].getHeight() + 4) - 8, 1);
			setSoftKeyLabels(17, 13);
			break;

		case 21:
		case 23:
			headerIndex = currentScreen == 23 ? 82 : 50;
			currentItem = 0;
			itemCount = 0;
			tempBuffer[itemCount++] = 89;
			tempBuffer[itemCount++] = 90;
			tempBuffer[itemCount++] = 11;

			if (confirmMenuWidth == 0) confirmMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(16, true) + 3);
			layoutList((screenWidth - confirmMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					confirmMenuWidth, screenHeight - (2 + images[2].getHeight() + 4) - 4, 4);

			setSoftKeyLabels(0, 13 /* Back */);

			currentItem = savedOptionItem;
			scrollTop = savedOptionScroll;
			break;

		case 22:
			setSoftKeyLabels(1, 13);

			aboutBoxWidth = screenWidth - 8;
			aboutBoxHeight = screenHeight - (2 + images[2].getHeight() + 4 + 4);
			aboutTextWidth = aboutBoxWidth;
			aboutTextHeight = 0;

			wrapText(0, spareLabels[14], aboutTextWidth - 6);
			for (int i = 0; i < lineCount; i++) entries[i] = textLines[i].toString();
			entryCount = lineCount;
			aboutTextHeight = textHeight;

			// Version line
			scratchBuffer.setLength(0);
			scratchBuffer.append(spareLabels[12]).append(' ').append(appVersion).append(spareLabels[13]);
			wrapText(0, scratchBuffer.toString(), aboutTextWidth - 6);

			aboutGap = aboutBoxHeight - aboutTextHeight - 9 - 16;
			creditsTop = 2 + images[2].getHeight() + 4 + 6 + aboutTextHeight + 8 + aboutGap;
			titleTop = 2 + images[2].getHeight() + 4 + 6 + 8 + aboutTextHeight - textHeight;
			creditsBottom = creditsTop + textHeight;
			needsRelayout = false;
			break;

		case 24:
			headerIndex = 89;
			currentItem = 0;
			itemCount = 0;
			tempBuffer[itemCount++] = 91;
			tempBuffer[itemCount++] = 92;
			tempBuffer[itemCount++] = 11;

			if (aboutMenuWidth == 0) aboutMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(0, true) + 3);
			layoutList((screenWidth - aboutMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					aboutMenuWidth, screenHeight - (2 + images[2].getHeight() + 4) - 4, 3);

			setSoftKeyLabels(0, 13 /* Back */);
			break;

		case 25:
			headerIndex = 90;
			currentItem = 0;
			itemCount = 0;
			tempBuffer[itemCount++] = 93;
			if (!GMIDlet.limitedVersion)
			{
				tempBuffer[itemCount++] = 94;
				tempBuffer[itemCount++] = 95;
				tempBuffer[itemCount++] = 96;
				tempBuffer[itemCount++] = 97;
			}
			tempBuffer[itemCount++] = 11;

			if (moreMenuWidth == 0) moreMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(0, true) + 3);
			layoutList((screenWidth - moreMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					moreMenuWidth, screenHeight - (2 + images[2].getHeight() + 4) - 4, 3);

			setSoftKeyLabels(0, 13 /* Back */);
			break;

		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 50:
			setSoftKeyLabels(11, 12);
			transitionPhase = 0;
			break;

		case 31:
		case 32:
			headerIndex = tempBuffer[currentItem];
			if (scoreTableWidth == 0)
			{
				scoreTableWidth = Math.min(screenWidth - 8, Math.max(screenWidth / 2, BitmapFont.stringWidth(0, "00000000      0") + 4));
				int headerWidth = BitmapFont.stringWidth(0, spareLabels[headerIndex]);
				if (scoreTableWidth < headerWidth) scoreTableWidth = headerWidth;
				int columnsWidth = BitmapFont.stringWidth(0, spareLabels[51].concat("00").concat(spareLabels[52]));
				if (scoreTableWidth < columnsWidth) scoreTableWidth = columnsWidth;
			}

			scratchBuffer.setLength(0);
			scratchBuffer.append("<al><cff9f3f>").append(spareLabels[51]).append(" <ar>").append(spareLabels[52]);
			for (int i = 0; i < 5; i++)
			{
				scratchBuffer.append("\n <al><d").append(9 + i).append("> <ar><cff9f3f>")
						.append(currentScreen == 32 ? bestScores[i] : topScores[i]);
			}
			setText(scratchBuffer.toString(), 0, scoreTableWidth, screenHeight - images[2].getHeight() - BitmapFont.getGlyphHeight(0) - 13);
			setSoftKeyLabels(newRecord ? 7 : 1, 13);
			break;

		case 35:
			gameEnded = true;
			switch (selectedTitle)
			{
			case 0:
				playMusic(1, true);
				startLevel(levelIndexFor(continueGame, levelNumber, stageNumber));
				setSoftKeyLabels(14, 13);
				break;

			case 1:
			case 2:
			case 4:
				if (musicEnabled) playMusic(0, true);
				setSoftKeyLabels(13, 5);
				break;

			case 3:
				setSoftKeyLabels(13, 5);
				break;

			case 5:
				setSoftKeyLabels(7, 13);
				break;

			default:
				break;
			}
			break;

		case 36:
			setSoftKeyLabels(11, 12);
			break;

		case 37:
		case 38:
			setSoftKeyLabels(7, 13);
			break;

		case 51:
			transitionPhase = 0;
			break;

		case 52:
			cantMove = false;
			setText(GMIDlet.labels[4], 0, screenWidth - 10, screenHeight - (images[2].getHeight() + 10) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftLabels(keyLabels[16], keyLabels[1]);
			break;

		case 53:
			cantMove = false;
			setText(GMIDlet.demoMessages[GMIDlet.languageIndex], 0, screenWidth - 10,
					screenHeight - (images[2].getHeight() + 10) - (5 + BitmapFont.getGlyphHeight(0)));
			if (GMIDlet.demoUrls[GMIDlet.languageIndex] != null) setSoftKeyLabels(16, 1);
			else setSoftKeyLabels(1, 13);
			break;

		default:
			break;
		}

		return true;
	}

	private int measureMenuWidth(int numberWidth, boolean alsoHeader)
	{
		int lineWidth = 0, maxLineWidth = 0;
		String label;
		int key;

		for (int i = 0; i < itemCount; i++)
		{
			// Keys from 1000 on refer to the MIDlet's labels
			if ((key = tempBuffer[i]) < 1000) label = spareLabels[key];
			else label = GMIDlet.labels[key - 1000];
			if ((lineWidth = BitmapFont.stringWidth(0, label) + numberWidth)
					> maxLineWidth) maxLineWidth = lineWidth;
		}

		// Compare menu size with the one of header
		if (alsoHeader && (lineWidth = BitmapFont.stringWidth(0, spareLabels[headerIndex]))
				> maxLineWidth)
			maxLineWidth = lineWidth;

		return maxLineWidth;
	}

	// Called when exiting one screen
	public final boolean onScreenExit()
	{
		if (super.onScreenExit()) return true;

		switch (currentScreen)
		{
		default:
			break;

		case 16:
		case 17:
		case 18:
		case 35:
			clearLayout();
			break;

		case 19:
		case 27:
		case 29:
		case 30:
			if (gameLoaded) unloadGame();
			break;

		case 22:
			for (int i = 0; i < entryCount; i++) entries[i] = null;
			entryCount = 0;
			break;
		}

		return true;
	}

	public final void loadLanguage()
	{
		if (language != null && !language.equals("es") && !language.equals("de")
				&& !language.equals("ru") && !language.equals("it")) language = null;

		images[loadOrderC[0]] = loadImage(loadOrderC[0]);

		language = null;
	}
}
