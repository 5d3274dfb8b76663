/*
 * Runs every screen of a falling-ball sum game on one MIDP canvas: the startup loader, menus, text
 * pages, score tables, yes/no prompts and the play field. updateFrame moves the screen named by
 * currentScreen on by one tick and adds 66 to frameTime, the clock that getTimestamp returns.
 * paintScreen draws that same screen, mostly only when repaintedLast or a dirty flag is set.
 * onScreenEnter builds each screen's items, text and soft keys, and processCommand turns soft keys
 * into key presses or the shared actionHandled and choice flags. Phases requested through
 * nextPhase start on the following tick, and save packs scores, a saved campaign and seven option
 * bytes into one 67-byte record.
 */
package app.game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class PlayScreen extends MarkupCanvas
{
	private int frameTick;
	private static int globalTick;
	private boolean paused;
	/**
	 * Decoded images indexed like imageFiles. Slot 2 is the heading picture drawn at the top of
	 * menu pages, and its height sets most vertical offsets in the layouts below. Slots 3, 4 and 5
	 * are handed to the three sprite sheets on screen 4. Slots 0 and 1 are set to null once their
	 * startup screens have passed, so only code running during those screens may read them.
	 */
	private static Image[] images = new Image[18];
	private boolean initialized;
	/**
	 * Top-left corner of the menu list, set by layoutList. When the rows are shorter than the
	 * space given, layoutList moves listY down by half the difference to centre them.
	 */
	private int listX;
	private int listY;
	private int boardWidth;
	/**
	 * Left edge of the small demonstration board inside the tutorial panel; openDialog computes it
	 * together with demoBoardY, and drawPanel places every animation frame relative to these two
	 * values.
	 */
	private static int demoBoardX;
	private int boardLeft;
	private int boardTop;
	private int cellSize;
	/**
	 * Index of the first menu row drawn. clampScroll shifts it so that currentItem stays inside
	 * the visible window, and drawList adds it to each visible row number to find which item to
	 * draw.
	 */
	private int savedScroll;
	private int scrollLimit;
	private int scrollStep;
	/**
	 * Index into texts of the heading shown above the menu rows, or -1 for no heading. layoutList
	 * reserves wrappedHeight for it when it is set, and drawList paints it in a filled band before
	 * the rows.
	 */
	private int headerIndex;
	private String statusText = new String();

	// Cached widths of the different menus (0 = not measured yet)
	private int mainMenuWidth;
	private int gameMenuWidth;
	private int modeMenuWidth;
	private int helpMenuWidth;
	private int endlessMenuWidth;
	private int campaignMenuWidth;
	private int scoreTableWidth;

	// Wrapped text lines
	private static StringBuffer[] wrappedLines = new StringBuffer[16];
	/**
	 * wrapText writes lines into wrappedLines, sets wrappedLineCount to how many are valid and
	 * wrappedHeight to that count times the glyph height of the font used. All callers share
	 * these, so each wrap overwrites the previous result; the about page copies its header lines
	 * into entries for exactly that reason.
	 */
	private static int wrappedLineCount;
	private static int wrappedHeight;
	private static int lineSpacing;

	private int selectionX;
	private int selectionY;
	private int dragX;
	private int dragY;
	private long lastFrameTime;
	/**
	 * Menu screen that the Back item of a settings or mode submenu returns to; it is set to 12 or
	 * 13 when those menus open. Screen 8 also compares it with -5 before choosing whether to
	 * restart a sound.
	 */
	private int lastMenu;
	/**
	 * Set when screen 0 starts loading so that screen 6 keeps the running progress bar instead of
	 * starting a new one; screen 7 clears it once the title image is in place.
	 */
	private boolean skipProgress;
	private int repaintCount;
	private static int shakeX;
	private static int shakeY;
	private static int shakeTimer;
	private static int flashTimer;
	/**
	 * First lines of the about page header, copied out of wrappedLines because the version text is
	 * wrapped into the same buffers right afterwards. entryCount says how many are set, and
	 * onScreenExit releases them when the page closes.
	 */
	private static String[] entries = new String[2];
	private static int entryCount;

	// Layout of the about screen
	private static int aboutWidth;
	/**
	 * Width available for about-page text; both the header and the credits are wrapped 6 pixels
	 * narrower than this.
	 */
	private static int aboutTextWidth;
	private static int aboutHeight;
	/**
	 * Y at which the credits restart below the scrolling window; it equals the window's bottom
	 * edge, and scrollMax adds one full credits height to it.
	 */
	private static int creditsTop;
	/**
	 * Lower bound for scrollPos on the about page. When scrollPos falls below it the whole text
	 * has passed above the window, so updateFrame sets it to scrollMax minus wrappedHeight, which
	 * is creditsTop, and the credits loop.
	 */
	private static int scrollMin;
	private static int scrollMax;
	/**
	 * Set on every about-page tick and cleared after the credits are painted, so a partial repaint
	 * redraws the credits only when a tick has moved them.
	 */
	private static boolean scrollingAnim;
	/**
	 * Height of the clipped credits window: the frame height less the header lines, 9 pixels of
	 * gaps and 16 pixels for the two arrows.
	 */
	private static int scrollerHeight;
	/**
	 * Height of the header lines copied into entries, subtracted from the frame before the credits
	 * window is sized.
	 */
	private static int headerHeight;

	private static int hintTimer;
	private static int hintIndex;
	private static int comboCount;
	/**
	 * Counts up by 6 on each play tick while a combo banner shows; once it passes 125 the banner
	 * is hidden, so a banner lasts 21 ticks because 6 times 21 is 126.
	 */
	private static int comboTimer;
	private static int chainLength;
	private static int dropSpeed;
	private static int dropTimer;
	private static int spawnTimer;
	private static int spawnCount;
	private static int clearedCount;
	private static int targetCount;
	private static int bonusTimer;
	private static boolean animChanged;
	private static boolean vibrationEnabled;
	private static boolean musicPlaying;
	private static boolean hintsEnabled;
	/**
	 * Caption shown under the riddle, built when phase 3 starts from texts[70], a space, the round
	 * number and a full stop.
	 */
	private static String roundLabel;
	private static boolean levelComplete;
	private static boolean gameStarted;
	private static boolean gameOver;
	private static int levelIndex;
	private static int stageIndex;
	private static int movesLeft;
	/**
	 * Milliseconds left in the level. Phases 3 and 4 take 66 from it each tick, time bonuses add
	 * to it, it is capped at timeLimit, and reaching 0 sets timeUp.
	 */
	private static int timeLeft;
	private static long levelStartTime;
	private static byte gameMode;
	/**
	 * Answer from a two-way prompt: 0 for the first soft key and 1 for the second. processCommand
	 * sets it together with actionHandled, and updateFrame reads both on the next tick.
	 */
	private static byte choice;
	private static boolean fruitVisible;
	private static boolean bonusActive;
	private static boolean timerRunning;
	/**
	 * Row of scores currently held by this campaign run, or -1 while it has none. recordScore uses
	 * it so a rising score moves its own row upward instead of inserting a new row on every save.
	 */
	private static int rankSlot;
	private static int dialogTitleY;
	/**
	 * Score of the current run. updateFrame caps it at 99999999, the largest value that fits the
	 * eight-digit box sized from "00000000".
	 */
	private static int score;
	/**
	 * Number of valid rows in redrawBoxes. The play-field paint resets it to 0 right after drawing
	 * the units, so boxes collect between two paints.
	 */
	public static int redrawBoxCount;
	private static int levelScore;
	private static int bonusScore;
	private static int displayScore;
	private static int scoreStep;
	private static int targetScore;
	/**
	 * Set when a campaign passes stage 5 at level 3 or higher; the score table then shows soft key
	 * 7 instead of 1.
	 */
	private static boolean gameCompleted;
	/**
	 * Level inside a stage. In the campaign it runs 1 to 4 for stages up to 5, level 4 being the
	 * riddle level, and 1 to 3 later; in endless mode it just counts up and drives prepareStage's
	 * difficulty steps.
	 */
	private static byte level;
	/**
	 * True for the staged campaign and false for endless play; applyMenuAction items 89 and 90
	 * choose it, and most scoring and drawing branches read it.
	 */
	private static boolean campaignMode;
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

	/**
	 * Units on the play field. Only the first ballCount slots are used; each play tick compacts
	 * removed units out, and code that empties the board nulls all 64 slots and sets ballCount to
	 * 0.
	 */
	public static Unit[] balls = new Unit[64];
	public static int ballCount;

	private static boolean questionActive;
	private static byte questionIndex;
	private static byte answerIndex;
	private static byte correctAnswer;
	private static int round;
	private static int questionCount;
	/**
	 * Set when the player confirms something on the current screen, either by a key release in
	 * updateFrame or a soft key in processCommand; the screen that acts on it clears it again.
	 */
	public static boolean actionHandled;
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
	private static String riddleText;
	private static String appVersion;
	private static int[] eventBuffer;
	private static int eventBufferCount;
	private static boolean eventsPending;
	/**
	 * Campaign top five, highest first, maintained by recordScore. endlessScores, two lines below,
	 * holds the endless top five maintained by submitScore.
	 */
	private static int[] scores = new int[5];
	private static int[] lastScores = new int[5];
	private static int[] endlessScores = new int[5];
	/**
	 * Option bytes stored with the scores. 0: 1 means sound on. 1: 0 turns on instantFill. 2: 1
	 * shows the tutorial panel before levels. 3: volume step 0 to 9. 4: riddle file set 0 to 2. 5:
	 * 1 shows the running sum. 6: chosen language index, -1 when none is chosen yet.
	 */
	private static byte[] flags = new byte[7];
	/**
	 * Marks the in-memory record as differing from the stored one; save writes only while it is
	 * set and then clears it.
	 */
	private static boolean recordChanged;

	/**
	 * Sprite sheets built on screen 4 from images 3, 4 and 5 with the data files at indices 15, 16
	 * and 17. Frame 0 of ballFont sets the cell size of the eight-column play grid and of the demo
	 * boards.
	 */
	public static SpriteSheet bubbleSprites = new SpriteSheet();
	public static SpriteSheet ballFont = new SpriteSheet();
	public static SpriteSheet bigFont = new SpriteSheet();

	/**
	 * Second picture read from "/b/lm" by loadSplashImages; paintSplash tiles it along the top and
	 * bottom edges on screen 3, and screen 50 releases it with splashImage.
	 */
	public Image splashEdgeImage;
	private static Image overlayImage;
	private static int overlayY;
	/**
	 * Campaign stage, starting at 1. (stage - 1) % 5 picks one of five colour sets in stripColors,
	 * so stages 1 and 6 share colours.
	 */
	private static byte stage;
	/**
	 * Gameplay phase on screen 35: 0 tutorial panel, 1 level caption, 2 board filling, 3 riddle, 4
	 * play, 5 result; -1 before any game starts.
	 */
	private static int gamePhase;
	/**
	 * Phase requested for the next tick, or -1 for none. updateFrame copies it into gamePhase
	 * before running the screen, so setting it halfway through a tick never changes the phase that
	 * is running.
	 */
	private static int nextPhase;
	private static boolean demoMode;
	private static Random random;

	/**
	 * Image resource names indexed by loadImage, which can insert a language suffix before the
	 * dot.
	 */
	public static final String[] imageFiles;
	/**
	 * Binary resource names. Indices 15 to 17 are the sprite-sheet data read by loadDataFile on
	 * screen 3; riddle files are opened by prepareStage under a name it builds from the option
	 * byte and the stage.
	 */
	public static final String[] dataFiles;
	/**
	 * Images loaded one per tick on screens 1 and 2 in this order, each step advancing the
	 * progress bar.
	 */
	public static final int[] startupImageIds;
	public static final int[] spriteDataIds;
	public static final int[] titleImageIds;
	/**
	 * Campaign level time in seconds at index (stage - 1) % 5 * 3 + (level - 1). Stage 2 level 3
	 * gives index 5, 100 s, which prepareStage turns into 100000 ms and then two thirds of that,
	 * 66666 ms.
	 */
	public static final int[] levelTimeLimits;
	/**
	 * Unit kind for each row of eight on the riddle board; addBall takes entry ballsPlaced / 8, so
	 * units 16 to 23 get kind 4.
	 */
	public static final int[] riddleRowKinds;
	/**
	 * Fill colours of the five rank boxes drawn by drawItem kinds 9 to 13 in the score tables.
	 */
	public static final int[] colorPalette;
	/**
	 * Five colour sets of six entries each; drawStatus and drawPanel start at ((stage - 1) % 5) *
	 * 6 and paint the top and bottom strips from the first five entries of the set.
	 */
	public static final int[] stripColors;

	// Bit flags, each paired with an optional value
	public static final int[][] flagTable;

	// Saved menu positions
	private int savedMenuItem;
	private int savedMenuScroll;
	private int savedSubmenuItem;
	private int savedSubmenuScroll;

	/**
	 * Set when the game screen opens and cleared in the result phase. Screen 8 skips sound 1 when
	 * it resumes to a menu screen while this is set.
	 */
	private boolean fromGame;
	private Image[] blockImages;
	/**
	 * Language suffix for loadImage. loadLanguage keeps only a few codes and then clears it after
	 * loading the title image, so the other images load under their plain names.
	 */
	public String language;
	public Image splashImage;
	public Image titleImage;
	private boolean imagesLoaded;
	/**
	 * Up to 24 dirty rectangles on the play field, each holding x, y, width, height and a type
	 * mask; addRedrawBox fills and merges them and the game paint redraws the backdrop under each.
	 */
	public static int[][] redrawBoxes;
	public static int statsLevel;
	public static int statsCount;

	private int tick;
	/**
	 * When true, phase 2 places all starting units in one tick at their final rows instead of
	 * dropping one every other frame.
	 */
	private boolean instantFill;
	/**
	 * Raw bytes of data files, indexed like dataFiles; the sprite entries are released as soon as
	 * their sheets are built.
	 */
	private static byte[][] packedData = new byte[32][];
	private int loadStep;
	/**
	 * Step counter for work spread over several ticks: startup images and data on screens 1 to 3,
	 * the title on screen 7 and the background steps on screen 34.
	 */
	private int nextImageId;
	/**
	 * Screen to go back to when the pause screen 8 is dismissed; onResume records it.
	 */
	private int targetScreen;
	/**
	 * frameTime value at which a timed wait began, used for the splash delays, tutorial animation
	 * frames, the level caption and the pause after a riddle round.
	 */
	private long startTime;
	private int backgroundId;
	/**
	 * Y of the first credits line on the about page; updateFrame moves it each tick and
	 * paintScreen starts drawing lines from it.
	 */
	private static int scrollPos;
	/**
	 * Tutorial panel type from slotIndex: 0 to 9 run an animated demonstration on the small board,
	 * 10 shows plain text. animFrame on the next line is the current frame of that animation.
	 */
	private static int animPhase;
	private static int animFrame;
	private static boolean sumChanged;
	private static boolean targetChanged;
	private static boolean scoreChanged;
	private static boolean cursorDirty;
	private static boolean timeChanged;
	/**
	 * Play-field rectangle between the side borders and the coloured strips, computed on screen 5;
	 * units and dirty boxes are clipped to it.
	 */
	private static int fieldLeft;
	private static int fieldTop;
	private static int fieldWidth;
	private static int fieldHeight;
	/**
	 * Game clock in milliseconds, advanced by 66 for each update tick handled here and read
	 * through getTimestamp, so every timed wait freezes whenever ticks stop.
	 */
	private static long frameTime;
	/**
	 * Campaign time-outs in a row. The fourth one resets the campaign to stage 1 level 1 and sets
	 * the count back to 0.
	 */
	private static byte retries;
	private static boolean roundCleared;
	private static boolean roundSuccess;
	private static boolean timeUp;
	/**
	 * Combo banner tier after a clear, -1 for none; tiers 0 to 3 follow the cleared-unit ranges
	 * 3-4, 5-7, 8-9 and 10 or more.
	 */
	private static int comboLevel;
	/**
	 * Sum the player has to build. The new-target code sets it from units on the board, and phase
	 * 3 sets it to the picked riddle's answer.
	 */
	private static int targetSum;
	private static int prevCursorX;
	private static int prevCursorY;
	private static int cursorX;
	private static int cursorY;
	/**
	 * Running sum of the selected units, compared with targetSum after every click; selectedCount
	 * on the next line gathers the number of units cleared by a match.
	 */
	private static int currentSum;
	private static int selectedCount;
	/**
	 * Bound for the random cap the new-target code draws; a draw of 0 is replaced by maxTarget
	 * itself. The campaign uses 10 plus valueRange.
	 */
	private static byte maxTarget;
	private static int stageBonus;
	/**
	 * Number of kinds a random unit can get, 0 to kindRange - 1, before limitSpecialKind swaps a
	 * special kind for the one allowed at this stage.
	 */
	private static byte kindRange;
	/**
	 * Lowest value a random unit keeps as negative; anything below it is flipped with ~ into a
	 * non-negative value. A limit of 0 removes all negatives, because every negative value lies
	 * below it.
	 */
	private static byte negativeLimit;
	/**
	 * Units placed before play starts; always a multiple of 8 in prepareStage, so they fill whole
	 * rows.
	 */
	private static byte initialBalls;
	/**
	 * Spawned values come from random % valueRange, so a range of 5 gives -4 to 4 before
	 * negativeLimit flips low ones.
	 */
	private static int valueRange;
	private static boolean clearing;
	private static byte delayCounter;
	/**
	 * Blocks new clicks while matched units animate and for a few ticks after they are cleared; a
	 * click is only queued when it is false.
	 */
	private static boolean inputLocked;
	/**
	 * Set when a cleared unit was kind 2. The next click then selects the clicked unit and its
	 * same-kind neighbours in four directions and sets the sum straight to the target; numbers on
	 * units stay hidden meanwhile.
	 */
	private static boolean specialActive;
	/**
	 * Stops periodic spawning. A cleared kind-8 unit sets it, the riddle level sets it for the
	 * whole level, and the play paint clears it after 500 frames.
	 */
	private static boolean spawnStopped;
	/**
	 * Time bonus waiting for the next tick; timeBonusLevel on the next line picks the amount, from
	 * 66 ms to 17.5 s.
	 */
	private static boolean timeBonusPending;
	private static byte timeBonusLevel;
	/**
	 * Units created this level. Phase 2 ends when it reaches initialBalls, the spawner stops past
	 * 64, and the campaign result panel shows it.
	 */
	private static int ballsPlaced;
	/**
	 * Set when the level ends by an empty board, the last riddle round, a time-out on the riddle
	 * level or a cheat flag; the shared play code then requests phase 5.
	 */
	private static boolean roundOver;
	private static byte bonusKind;
	/**
	 * Number of special kinds created since the level began or the board last emptied; once past 4
	 * each further special is replaced by kind 1. negativeStreak on the next line does the same
	 * for negative values, flipping them.
	 */
	private static byte specialStreak;
	private static byte negativeStreak;
	/**
	 * Points won across the riddle level's rounds, shown on its result line and reset when the
	 * result is confirmed.
	 */
	private static int roundScore;
	private static boolean riddlesLoaded;
	private static String[] riddleTexts;
	private static byte[] riddleAnswers;
	private static int riddleCount;
	private static boolean clickPending;
	private static boolean specialTriggered;
	/**
	 * Asks for a new target to be drawn from the units on the board; prepareStage sets it, and so
	 * does the clear delay once it runs out.
	 */
	private static boolean newTargetNeeded;
	/**
	 * Length of the level in milliseconds from prepareStage, never below 2000; the time bar and
	 * the low-time warning are scaled by it.
	 */
	private static int timeLimit;
	/**
	 * Riddle indices already used in this riddle level, one slot per round. prepareStage fills the
	 * slots with 100, which no index reaches because at most 50 riddles are loaded.
	 */
	private static int[] usedRiddles;
	private static int usedRiddleCount;
	private static boolean riddlePicked;
	private static int[] stats = new int[5];
	private static Image loadedBackground;
	private static Image background;
	/**
	 * Paint frames since the level started. Filling pace, spawning every 100 frames and the
	 * blinking low-time warning all read it.
	 */
	private static int stageTicks;
	/**
	 * Chooses between a random column and the leftmost one for the unit spawned when ballsPlaced
	 * is 0; every spawn sets it true.
	 */
	private static boolean randomColumn;
	/**
	 * Flag pictures for the language list on screen 51; while it is non-null drawList draws these
	 * images instead of text rows.
	 */
	private Image[] buttonImages;
	/**
	 * Height of the tutorial panel: screen height minus 14, but never below 108.
	 */
	private int panelHeight;
	/**
	 * True when the menu rows do not fit: only lastVisibleRow + 1 rows are drawn from savedScroll
	 * on, with arrows shown for hidden rows above and below.
	 */
	private boolean listScrolls;
	private int listViewHeight;
	/**
	 * Height of the list area: the content height when the list fits, otherwise the height given
	 * to layoutList less 18 and the header height.
	 */
	private int clipHeight;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static int dialogX;
	private static int dialogY;
	private static int dialogTitleX;
	private static int dialogTextHeight;
	private static int dialogTextX;
	private static int dialogTextY;
	private static byte garbageKind;
	private static int spawnStopTimer;
	/**
	 * Fill height of the time bar at the last paint; partial repaints compare it with the new
	 * height to redraw only the part that changed.
	 */
	private static int timeBarHeight;
	private boolean comboShown;
	/**
	 * Set to 255 while the game screen paints and back to 0 when it finishes.
	 */
	public static int paintFlag;
	private boolean gameOver2;
	private static boolean isActive;
	/**
	 * Column of the next unit addBall places; it restarts at 0 every eight units so each row fills
	 * left to right.
	 */
	private static byte nextColumn;
	private static boolean flashing;
	private static boolean isRecording;
	private static String title;
	private static boolean isHovering;
	private static int dropDelay;
	private static boolean hintShown;
	private static boolean dirty;
	private static boolean hasWon;
	private static boolean isMuted2;
	private static boolean effectTriggered;
	private static int dialogTitleHeight;
	private static int demoBoardY;
	private int listWidth;
	private int entryHeight;
	private int listContentHeight;
	/**
	 * Index of the last visible row counted from savedScroll; when the whole list fits it is
	 * itemCount - 1.
	 */
	private int lastVisibleRow;
	/**
	 * List style. 0 and 2 prefix rows with their number, 4 adds a mode icon on the right, 100
	 * shows flag images, and style 0 also repaints the backdrop behind a changed row.
	 */
	private int listMode;
	private String extraLabel = new String();
	/**
	 * Width of the widest line from the last wrapText call; drawMessageBox sizes its frame from
	 * it.
	 */
	private static int wrappedWidth;
	/**
	 * progressValue counts finished loading steps up to progressMax, and drawProgress scales the
	 * bar by their ratio; stepProgress never lets the value pass the maximum.
	 */
	private int progressMax;
	private int progressValue;
	/**
	 * Campaign position saved in the record: score, rankSlot, level, stage and retries. Slot 0 set
	 * to -1 means there is no game to continue.
	 */
	private static int[] savedGame = new int[5];
	private static int[] rankScores = new int[5];
	private static int elapsedMs;
	private int glowPhase;
	private static byte comboState;

	/**
	 * Fills the lookup tables once when the class loads. The last three flagTable rows read
	 * MarkupCanvas.swapKeys at this moment, so later changes to that array do not change them.
	 */
	static
	{
		new SpriteSheet();
		random = new Random();
		imageFiles = new String[] { "logo_guppy.png", "logo_starwave.png", "title_text.png", "icons.png", "blocks.png",
				"blockSigns.png", "fruitHill.png" };
		dataFiles = new String[] { "qe1.bin", "qe2.bin", "qe3.bin", "qe4.bin", "qe5.bin", "qh1.bin", "qh2.bin", "qh3.bin",
				"qh4.bin", "qh5.bin", "qm1.bin", "qm2.bin", "qm3.bin", "qm4.bin", "qm5.bin", "icons.dat", "blocks.dat",
				"blockSigns.dat" };
		startupImageIds = new int[] { 0, 1, 3, 4, 5 };
		spriteDataIds = new int[] { 15, 16, 17 };
		titleImageIds = new int[] { 2 };
		levelTimeLimits = new int[] { 90, 90, 90, 90, 100, 100, 100, 110, 110, 110, 110, 120, 120, 120, 120, 120 };
		riddleRowKinds = new int[] { 0, 1, 4, 10, 11, 12 };
		colorPalette = new int[] { 16768831, 10477375, 16736191, 6283263, 16752447 };
		stripColors = new int[] { 12433653, 10195888, 7168745, 10919921, 9340398, 4273122, 9032312, 5884479, 3064588, 7589470,
				6146884, 10907648, 16241772, 15773200, 14714884, 16041028, 15839264, 9910529, 15834268, 15430515,
				14824243, 15564928, 15295074, 12065563, 16511677, 16509325, 16439353, 16509850, 16508021, 13216543 };
		flagTable = new int[][] { { 1, -1 }, { 2, -2 }, { 4, -3 }, { 8, -4 }, { 16, -5 }, { 32, -6 }, { 64, -7 }, { 128, -8 }, { 256, -9 },
				{ 512, -10 }, { 1024 }, { 2048 }, { 4096, 2 }, { 8192, 0 }, { 16384, 1 }, { 32768, 3 }, { 65536, 4 },
				{ 262144, MarkupCanvas.swapKeys[0] == 0 ? 5 : 6 }, { 524288, MarkupCanvas.swapKeys[1] == 1 ? 6 : 5 },
				{ Integer.MIN_VALUE, MarkupCanvas.swapKeys[5] == 1 ? 6 : 5 } };
		// Each row holds x, y, width, height and the type mask that addRedrawBox merges on.
		redrawBoxes = new int[24][5];
	}

	// Constructor for screen
	public PlayScreen(GMIDlet midlet)
	{
		// The superclass keeps the MIDlet; everything set below is a default that screen 0
		// replaces when it reads the stored record.
		super(midlet);

		// Grow the scratch buffer to make it fit the game's exact needs
		scratchBuffer.ensureCapacity(2048);

		String key = "MIDlet-Version";
		// The version text for the about page comes from the application property, with a fixed
		// string when the property is missing.
		appVersion = WrapperMIDlet.getInstance().handleGetAppProperty(key);
		if (appVersion == null) appVersion = "1.3.0";

		// First of all, load settings
		initSettings();
		// Passing true also sets every savedGame slot to -1, so no campaign can be continued until
		// a stored record provides one.
		resetScores(true);

		// -1 in both means no gameplay phase is running or waiting.
		nextPhase = -1;
		gamePhase = -1;
		riddleText = "";
		roundLabel = "";
		round = 1;
		rankSlot = -1;
		animChanged = true;
		scrollingAnim = true;
	}

	// Called when entering one screen
	public final boolean onScreenEnter()
	{
		// Key state is cleared first so that a key still held from the previous screen is not seen
		// as a fresh press here.
		clearKeyState();

		// When the base class reports the screen as handled nothing else is set up.
		if (super.onScreenEnter()) return true;

		actionHandled = false;

		switch (currentScreen)
		{
		case 0:
			// The language byte is marked unchosen before the record is read; if the read leaves
			// it untouched, screen 7 later opens the language list.
			flags[6] = -1;
			load();
			skipProgress = true;
			break;

		case 8:
			setSoftKeyLabels(13, 6);
			break;

		case 11:
		case 33:
			setSoftKeyLabels(13, 13);
			break;

		case 12:
			fromGame = false;
			clearMenuItems();
			// lastMenu remembers this menu so that the settings and mode submenus return here
			// through their Back item.
			lastMenu = currentScreen;
			headerIndex = -1;
			currentItem = 0;
			itemCount = 0;
			// Codes below 1000 index texts; codes from 1000 up index GMIDlet.labels, and 1003
			// opens screen 52 through applyMenuAction.
			menuItems[itemCount++] = 82;
			menuItems[itemCount++] = 50;

			// If we have available URL
			if (GMIDlet.portalUrl != null && GMIDlet.portalUrl.length() > 1)
			{
				menuItems[itemCount++] = 1003;
			}

			menuItems[itemCount++] = 41;
			menuItems[itemCount++] = 83;
			menuItems[itemCount++] = 14;
			menuItems[itemCount++] = 55;

			// The width is measured once and cached until a language change zeroes it. The extra
			// room covers the "N " row number plus 10 pixels, and the list is then placed against
			// the right edge with 12 pixels to spare.
			if (mainMenuWidth == 0) mainMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(BitmapFont.stringWidth(0, "0 ") + 10, false) + 3);	// Num. format: "99 "
			layoutList(screenWidth - mainMenuWidth - 4 - 8,
					images[2].getHeight() + 8,
					mainMenuWidth, screenHeight - (18 + images[2].getHeight() + BitmapFont.getGlyphHeight(0)), 0);

			setSoftKeyLabels(0, 13 /* Back */);

			gameCompleted = false;
			// Restores the row that was current when a submenu was opened and forgets the
			// submenu's own saved row.
			currentItem = savedMenuItem;
			savedScroll = savedMenuScroll;
			savedSubmenuItem = 0;
			savedSubmenuScroll = 0;
			break;

		case 13:
			clearMenuItems();
			lastMenu = currentScreen;
			headerIndex = 10;
			currentItem = 0;
			itemCount = 0;
			menuItems[itemCount++] = 88;
			menuItems[itemCount++] = 41;
			menuItems[itemCount++] = 83;
			menuItems[itemCount++] = 56;

			// The in-game menu must fit between the two border sprites of the play field, so its
			// width is capped by them.
			if (gameMenuWidth == 0) gameMenuWidth = Math.min(screenWidth - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16),
					measureMenuWidth(BitmapFont.stringWidth(0, "0 ") + 16, true) + 3);
			layoutList((screenWidth - gameMenuWidth) / 2, 26, gameMenuWidth, screenHeight - 42, 2);

			setSoftKeyLabels(0, 13 /* Back */);
			break;

		case 15:
			headerIndex = 83;
			clearMenuItems();
			currentItem = 0;
			itemCount = 0;
			menuItems[itemCount++] = 98;
			menuItems[itemCount++] = 100;
			menuItems[itemCount++] = 102;
			menuItems[itemCount++] = 11;

			if (helpMenuWidth == 0) helpMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(BitmapFont.stringWidth(0, "0 "), true) + 3);
			layoutList((screenWidth - helpMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					helpMenuWidth, screenHeight - (2 + images[2].getHeight()), 3);

			setSoftKeyLabels(0, 13 /* Back */);

			// The help submenu returns to the row it was left from.
			currentItem = savedSubmenuItem;
			savedScroll = savedSubmenuScroll;
			break;

		case 16:
			// Text height leaves room for the heading image, one title line and the gaps around
			// them.
			setText(texts[99], 0, screenWidth - 10, screenHeight - (images[2].getHeight() + 10) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftKeyLabels(1, 13);
			break;

		case 17:
			scratchBuffer.setLength(0);
			scratchBuffer.append(texts[101]);
			setText(scratchBuffer.toString(), 0, screenWidth - 10,
					screenHeight - (2 + images[2].getHeight() + 4 + 4) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftKeyLabels(1, 13);
			break;

		case 18:
			scratchBuffer.setLength(0);
			// The <dN> tags use the same kind numbers that measureItem and drawItem handle, here
			// kinds 4 to 8.
			scratchBuffer.append("\n<d").append(4).append(">\n<d").append(5).append(">\n<d").append(6)
					.append("><c0>\n<d").append(7).append(">");
			// lowestSetBit(4100) gives 4 because 4100 is 4096 + 4; appendKeyNames then finds 4 in
			// flagTable and prints 2. The line therefore lists the numeric keys sharing masks 4100
			// and 33024.
			if (lowestSetBit(4100) >= 0)
			{
				appendKeyNames(scratchBuffer, lowestSetBit(4100));
				scratchBuffer.append("/");
				appendKeyNames(scratchBuffer, lowestSetBit(33024));
			}
			scratchBuffer.append(texts[103]).append("\n");
			// highMaskBit(8208) is 8192 because 8208 is 8192 + 16, so the key-box tag is added
			// only when the mask has such a bit.
			if (highMaskBit(8208) >= 0) scratchBuffer.append("<d").append(8).append(">");
			if (lowestSetBit(8208) >= 0)
			{
				appendKeyNames(scratchBuffer, lowestSetBit(8208));
				scratchBuffer.append("/");
				appendKeyNames(scratchBuffer, lowestSetBit(16448));
			}
			scratchBuffer.append(texts[104]).append("\n");
			appendKeyNames(scratchBuffer, 65568);
			scratchBuffer.append(texts[105]);
			appendKeyNames(scratchBuffer, Integer.MIN_VALUE);
			scratchBuffer.append(texts[106]);
			scratchBuffer.append("<d").append(7).append(">");
			scratchBuffer.append(texts[107]);
			if (highMaskBit(8208) >= 0) scratchBuffer.append("<d").append(8).append(">");
			if (lowestSetBit(8208) >= 0)
			{
				appendKeyNames(scratchBuffer, lowestSetBit(8208));
				scratchBuffer.append("/");
				appendKeyNames(scratchBuffer, lowestSetBit(16448));
			}
			scratchBuffer.append(texts[108]);
			appendKeyNames(scratchBuffer, 327680);
			scratchBuffer.append(texts[109]);
			appendKeyNames(scratchBuffer, 524288);
			scratchBuffer.append(texts[110]);

			setText(scratchBuffer.toString(), 0, screenWidth - 12,
					screenHeight - (2 + images[2].getHeight() + 4 + 4) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftKeyLabels(1, 13);
			break;

		case 19:
			headerIndex = 41;
			currentItem = 0;
			itemCount = 0;
			menuItems[itemCount++] = 42;
			menuItems[itemCount++] = 43;
			menuItems[itemCount++] = 44;
			menuItems[itemCount++] = 46;
			menuItems[itemCount++] = 47;
			if (GMIDlet.languageCodes != null && GMIDlet.languageCount > 1)
			{
				menuItems[itemCount++] = 1001;
			}
			menuItems[itemCount++] = 124;
			// The score-reset entry only appears when the settings were opened from the main menu.
			if (lastMenu == 12) menuItems[itemCount++] = 125;
			menuItems[itemCount++] = 11;

			layoutList(4, 2 + images[2].getHeight() + 4, screenWidth - 8,
					screenHeight - (2 + images[2].getHeight() + 4) - 8, 1);
			setSoftKeyLabels(17, 13);
			break;

		case 21:
		case 23:
			// Screen 23 starts a game and screen 21 opens the score tables; both offer the same
			// two modes under different headings.
			headerIndex = currentScreen == 23 ? 82 : 50;
			currentItem = 0;
			itemCount = 0;
			menuItems[itemCount++] = 89;
			menuItems[itemCount++] = 90;
			menuItems[itemCount++] = 11;

			if (modeMenuWidth == 0) modeMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(16, true) + 3);
			layoutList((screenWidth - modeMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					modeMenuWidth, screenHeight - (2 + images[2].getHeight() + 4) - 4, 4);

			setSoftKeyLabels(0, 13 /* Back */);

			currentItem = savedSubmenuItem;
			savedScroll = savedSubmenuScroll;
			break;

		case 22:
			setSoftKeyLabels(1, 13);

			// The about frame spans the screen less 4 pixels on each side and sits below the
			// heading image.
			aboutWidth = screenWidth - 8;
			aboutHeight = screenHeight - (2 + images[2].getHeight() + 4 + 4);
			aboutTextWidth = aboutWidth;
			headerHeight = 0;

			setWrappedText(0, texts[14], aboutTextWidth - 6);
			// The header lines are copied out because the next setWrappedText call reuses
			// wrappedLines for the version and credits text.
			for (int i = 0; i < wrappedLineCount; i++) entries[i] = wrappedLines[i].toString();
			entryCount = wrappedLineCount;
			headerHeight = wrappedHeight;

			// Version line
			scratchBuffer.setLength(0);
			scratchBuffer.append(texts[12]).append(' ').append(appVersion).append(texts[13]);
			setWrappedText(0, scratchBuffer.toString(), aboutTextWidth - 6);

			// The scrolling window gets what is left of the frame after the header, 9 pixels of
			// gaps and 16 pixels for the arrows.
			scrollerHeight = aboutHeight - headerHeight - 9 - 16;
			creditsTop = 2 + images[2].getHeight() + 4 + 6 + headerHeight + 8 + scrollerHeight;
			// scrollMin puts the last credits line just above the window top; scrollMax minus
			// wrappedHeight is creditsTop, the window bottom, where the credits restart.
			scrollMin = 2 + images[2].getHeight() + 4 + 6 + 8 + headerHeight - wrappedHeight;
			scrollMax = creditsTop + wrappedHeight;
			scrollingAnim = false;
			break;

		case 24:
			headerIndex = 89;
			currentItem = 0;
			itemCount = 0;
			menuItems[itemCount++] = 91;
			menuItems[itemCount++] = 92;
			menuItems[itemCount++] = 11;

			if (campaignMenuWidth == 0) campaignMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(0, true) + 3);
			layoutList((screenWidth - campaignMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					campaignMenuWidth, screenHeight - (2 + images[2].getHeight() + 4) - 4, 3);

			setSoftKeyLabels(0, 13 /* Back */);
			break;

		case 25:
			headerIndex = 90;
			currentItem = 0;
			itemCount = 0;
			menuItems[itemCount++] = 93;
			if (!GMIDlet.demoMode)
			{
				menuItems[itemCount++] = 94;
				menuItems[itemCount++] = 95;
				menuItems[itemCount++] = 96;
				menuItems[itemCount++] = 97;
			}
			menuItems[itemCount++] = 11;

			if (endlessMenuWidth == 0) endlessMenuWidth = Math.min(screenWidth - 8,
					measureMenuWidth(0, true) + 3);
			layoutList((screenWidth - endlessMenuWidth) / 2, 2 + images[2].getHeight() + 4,
					endlessMenuWidth, screenHeight - (2 + images[2].getHeight() + 4) - 4, 3);

			setSoftKeyLabels(0, 13 /* Back */);
			break;

		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 50:
			setSoftKeyLabels(11, 12);
			choice = 0;
			break;

		case 31:
		case 32:
			headerIndex = menuItems[currentItem];
			// The table is at least half the screen wide and wide enough for an eight-digit score
			// with a rank column, the heading and the column titles, but never wider than the
			// screen less 8.
			if (scoreTableWidth == 0)
			{
				scoreTableWidth = Math.min(screenWidth - 8, Math.max(screenWidth / 2, BitmapFont.stringWidth(0, "00000000      0") + 4));
				int headerWidth = BitmapFont.stringWidth(0, texts[headerIndex]);
				if (scoreTableWidth < headerWidth) scoreTableWidth = headerWidth;
				int columnsWidth = BitmapFont.stringWidth(0, texts[51].concat("00").concat(texts[52]));
				if (scoreTableWidth < columnsWidth) scoreTableWidth = columnsWidth;
			}

			scratchBuffer.setLength(0);
			scratchBuffer.append("<al><cff9f3f>").append(texts[51]).append(" <ar>").append(texts[52]);
			for (int i = 0; i < 5; i++)
			{
				// Each row starts with a <d9+i> tag, the rank boxes drawn by drawItem kinds 9 to
				// 13, followed by the campaign or endless score aligned right.
				scratchBuffer.append("\n <al><d").append(9 + i).append("> <ar><cff9f3f>")
						.append(currentScreen == 32 ? scores[i] : endlessScores[i]);
			}
			setText(scratchBuffer.toString(), 0, scoreTableWidth, screenHeight - images[2].getHeight() - BitmapFont.getGlyphHeight(0) - 13);
			setSoftKeyLabels(gameCompleted ? 7 : 1, 13);
			break;

		case 35:
			fromGame = true;
			// Returning to the game from a pause or the in-game menu: soft keys and music follow
			// the phase being resumed.
			switch (gamePhase)
			{
			case 0:
				playSound(1, true);
				openDialog(slotIndex(campaignMode, stage, level));
				setSoftKeyLabels(14, 13);
				break;

			case 1:
			case 2:
			case 4:
				if (gameStarted) playSound(0, true);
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
			choice = 0;
			break;

		case 52:
			actionHandled = false;
			// The portal page shows a MIDlet label as its body and offers a link key and a back
			// key.
			setText(GMIDlet.labels[4], 0, screenWidth - 10, screenHeight - (images[2].getHeight() + 10) - (5 + BitmapFont.getGlyphHeight(0)));
			setSoftLabels(keyLabels[16], keyLabels[1]);
			break;

		case 53:
			actionHandled = false;
			setText(GMIDlet.demoMessages[GMIDlet.languageIndex], 0, screenWidth - 10,
					screenHeight - (images[2].getHeight() + 10) - (5 + BitmapFont.getGlyphHeight(0)));
			// The link soft key is offered only when the current language has a demo address.
			if (GMIDlet.demoUrls[GMIDlet.languageIndex] != null) setSoftKeyLabels(16, 1);
			else setSoftKeyLabels(1, 13);
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Returns the widest menu label in font 0 plus numberWidth, or the heading's width when
	 * alsoHeader is true and it is wider. Labels 40 and 55 pixels wide with numberWidth 20 give 75
	 * unless the heading exceeds that.
	 */
	private int measureMenuWidth(int numberWidth, boolean alsoHeader)
	{
		int lineWidth = 0, maxLineWidth = 0;
		String label;
		int key;

		for (int i = 0; i < itemCount; i++)
		{
			// Keys from 1000 on refer to the MIDlet's labels
			if ((key = menuItems[i]) < 1000) label = texts[key];
			else label = GMIDlet.labels[key - 1000];
			if ((lineWidth = BitmapFont.stringWidth(0, label) + numberWidth)
					> maxLineWidth) maxLineWidth = lineWidth;
		}

		// Compare menu size with the one of header
		if (alsoHeader && (lineWidth = BitmapFont.stringWidth(0, texts[headerIndex]))
				> maxLineWidth)
			maxLineWidth = lineWidth;

		return maxLineWidth;
	}

	// Called when exiting one screen
	public final boolean onScreenExit()
	{
		// Screen teardown runs after the base class declines it.
		if (super.onScreenExit()) return true;

		switch (currentScreen)
		{
		default:
			break;

		case 16:
		case 17:
		case 18:
		case 35:
			// Text pages and the game screen release the layout they set up through setText or
			// openDialog.
			clearLayout();
			break;

		case 19:
		case 27:
		case 29:
		case 30:
			// Leaving screens that change options or scores writes the record once, and only when
			// something changed.
			if (recordChanged) save();
			break;

		case 22:
			// The copied about header lines are released so the page rebuilds them on next entry.
			for (int i = 0; i < entryCount; i++) entries[i] = null;
			entryCount = 0;
			break;
		}

		return true;
	}

	/**
	 * Only the listed language codes have a localized title picture; any other code loads the
	 * plain file. language is cleared afterwards so later loadImage calls use unlocalised names.
	 */
	public final void loadLanguage()
	{
		if (language != null && !language.equals("es") && !language.equals("de")
				&& !language.equals("ru") && !language.equals("it")) language = null;

		images[titleImageIds[0]] = loadImage(titleImageIds[0]);

		language = null;
	}

    public final boolean updateFrame() {
        // The game screen reads keys itself inside each phase, so the shared key advance is
        // skipped for it.
        if (MarkupCanvas.currentScreen != 35) {
            advanceKeyState();
        }
        if (!super.updateFrame()) {
            // Enter a newly requested gameplay phase.
            if (nextPhase > -1) {
                // The phase changes here, at the start of a tick, so the tick that requested it
                // finished its own phase work first.
                gamePhase = nextPhase;
                nextPhase = -1;
                MarkupCanvas.forceRepaint = true;
                switch (gamePhase) {
                    case 0:
                        openDialog(slotIndex(campaignMode, stage, level));
                        if (MarkupCanvas.currentScreen == 35) {
                            playSound(1, true);
                            setSoftKeyLabels(14, 13);
                        }
                        break;
                    case 1:
                        gameStarted = true;
                        startTime = getTimestamp();
                        if (MarkupCanvas.currentScreen == 35) {
                            playSound(0, true);
                            setSoftKeyLabels(13, 5);
                        }
                        break;
                    case 2:
                        // Units marked hasBadge are swapped with random slots before a round,
                        // except in campaign riddle rounds while round has not passed stage.
                        if (!campaignMode || level != 4 || stage > 5 || round > stage) {
                            for (int i = ballCount - 1; i >= 0; i--) {
                                Unit ball;
                                if ((ball = balls[i]).hasBadge) {
                                    int index = Math.abs(random.nextInt() % ballCount);
                                    balls[i] = balls[index];
                                    balls[index] = ball;
                                }
                            }
                        }
                        // Units are placed all at once when animated filling is off or on the
                        // campaign riddle level.
                        instantFill = flags[1] == 0 || level == 4 && campaignMode;
                        prepareStage();
                        if (MarkupCanvas.currentScreen == 35) {
                            playSound(0, true);
                            setSoftKeyLabels(13, 5);
                        }
                        break;
                    case 3:
                        {
                            // Pick a riddle that has not been used yet.
                            int picked = 0;
                            // Draws random indices until one is not in usedRiddles. The pick is
                            // stored so later rounds of this level avoid it, and its answer
                            // becomes the target sum.
                            while (!riddlePicked) {
                                picked = Math.abs(random.nextInt()) % riddleCount;
                                if (usedRiddles.length != 0) {
                                    for (int i = 0; i < usedRiddles.length; i++) {
                                        if (usedRiddles[i] == picked) {
                                            riddlePicked = false;
                                            break;
                                        }
                                        riddlePicked = true;
                                    }
                                }
                            }
                            usedRiddles[usedRiddleCount] = picked;
                            usedRiddleCount++;
                            riddlePicked = false;
                            targetSum = riddleAnswers[picked];
                            riddleText = riddleTexts[picked];
                            MarkupCanvas.scratchBuffer.setLength(0);
                            // For round 2 the caption becomes texts[70] followed by " 2.".
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[70]).append(' ').append(round).append(".");
                            roundLabel = MarkupCanvas.scratchBuffer.toString();
                            newTargetNeeded = false;
                            break;
                        }
                    case 5:
                        if (level != 4) {
                            // Bonus is (2 × units placed + 5 − seconds used) × 100, at least 1000.
                            // With 40 units and 30 s used that is (80 + 5 − 30) × 100 = 5500; it
                            // is added to the score when the result is confirmed.
                            stageBonus = (ballsPlaced * 2 + 5 - (timeLimit - timeLeft) / 1000) * 100;
                            if (stageBonus < 1000) {
                                stageBonus = 1000;
                            }
                        }
                        setSoftKeyLabels(13, 7);
                        break;
                    default:
                        break;
                }
            }
            switch (MarkupCanvas.currentScreen) {
                // Screen 0 starts the 22-step startup bar and hands over to screen 1 at once.
                case 0:
                    startProgress(22);
                    MarkupCanvas.showScreen(1, true);
                    break;
                case 1:
                    // Screen 1 loads the first startup image, then the two splash pictures, starts
                    // the splash timer and moves to screen 2 in the same tick.
                    try {
                        if (nextImageId < 1) {
                            images[startupImageIds[nextImageId]] = loadImage(startupImageIds[nextImageId]);
                            nextImageId++;
                            stepProgress();
                        }
                        if (nextImageId == 1) {
                            loadSplashImages();
                            startTime = getTimestamp();
                            MarkupCanvas.showScreen(2, true);
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 2:
                    try {
                        // The remaining startup images load one per tick; after that the screen
                        // waits 1500 ms of frameTime, about 23 ticks at 66 ms each, before
                        // releasing image 0 and moving to screen 3.
                        if (nextImageId < startupImageIds.length) {
                            images[startupImageIds[nextImageId]] = loadImage(startupImageIds[nextImageId]);
                            nextImageId++;
                            stepProgress();
                            break;
                        }
                        if (getTimestamp() - startTime > 1500L) {
                            startTime = getTimestamp();
                            nextImageId = 0;
                            images[0] = null;
                            MarkupCanvas.showScreen(3, true);
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 3:
                    try {
                        // The three sprite data files load one per tick, then another 1500 ms pass
                        // before image 1 is released.
                        if (nextImageId < spriteDataIds.length) {
                            packedData[spriteDataIds[nextImageId]] = loadDataFile(spriteDataIds[nextImageId]);
                            nextImageId++;
                            stepProgress();
                            break;
                        }
                        if (getTimestamp() - startTime > 1500L) {
                            images[1] = null;
                            MarkupCanvas.showScreen(4, true);
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 4:
                    try {
                        // Slots 18 to 20 are cleared, then each raw buffer is released right after
                        // its sheet takes it, so the bytes are not kept twice.
                        packedData[18] = null;
                        packedData[19] = null;
                        packedData[20] = null;
                        if (packedData[15] != null) {
                            bubbleSprites.load(images[3], packedData[15]);
                            packedData[15] = null;
                        }
                        if (packedData[16] != null) {
                            ballFont.load(images[4], packedData[16]);
                            packedData[16] = null;
                        }
                        if (packedData[17] != null) {
                            bigFont.load(images[5], packedData[17]);
                            packedData[17] = null;
                        }
                        stepProgress();
                        MarkupCanvas.showScreen(5, true);
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 5:
                    try {
                        // The grid is 8 cells wide, centred in the field, and 8 cells tall resting
                        // on the field bottom. A 160-pixel field with 16-pixel cells gives
                        // gridLeft = fieldLeft + (160 − 128) / 2 = fieldLeft + 16; maxY is the top
                        // of the bottom row.
                        fieldLeft = bubbleSprites.frameWidth(17);
                        fieldTop = 16;
                        fieldWidth = MarkupCanvas.screenWidth - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16);
                        fieldHeight = MarkupCanvas.screenHeight - fieldTop - 6 - 6;
                        Unit.gridLeft = fieldLeft + (fieldWidth - 8 * ballFont.frameWidth(0)) / 2;
                        Unit.gridTop = fieldTop + fieldHeight - 8 * ballFont.frameHeight(0);
                        Unit.maxY = fieldTop + fieldHeight - ballFont.frameHeight(0);
                        // With no language chosen yet the default code comes from the "/b/lang"
                        // resource, where a short is skipped and a UTF string read; otherwise the
                        // chosen index selects a code from the MIDlet's list.
                        if (flags[6] < 0) {
                            String resource = "/lang";
                            String path = new StringBuffer(resource.startsWith("/") ? "/b" : "/b/").append(resource).toString();
                            DataInputStream stream;
                            (stream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), path)))
                                    .readShort();
                            language = stream.readUTF();
                            stream.close();
                        } else {
                            language = GMIDlet.languageCodes[GMIDlet.languageIndex];
                        }
                        // Sound is muted when option byte 0 is 0.
                        MarkupCanvas.requestMute(flags[0] == 0);
                        nextImageId = 0;
                        stepProgress();
                        MarkupCanvas.showScreen(6, true);
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 6:
                    try {
                        // Screen 0 already started the progress bar; any other pass through screen
                        // 6 starts a fresh three-step bar.
                        if (!skipProgress) {
                            startProgress(3);
                        }
                        MarkupCanvas.requestReset();
                        MarkupCanvas.showScreen(7, true);
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 7:
                    try {
                        if (nextImageId < 1) {
                            // Only one title slot exists; when it is empty, loadLanguage fills it
                            // with the localized picture if there is one.
                            if (null == images[titleImageIds[nextImageId]]) {
                                if (nextImageId == 0) {
                                    loadLanguage();
                                } else {
                                    images[titleImageIds[nextImageId]] = loadImage(titleImageIds[nextImageId]);
                                }
                            }
                            nextImageId++;
                            stepProgress();
                        }
                        if (nextImageId == 1) {
                            // A stored language beyond the available count falls back to 0. With
                            // two or more languages and none chosen, the language list opens;
                            // otherwise the language is applied and the sound prompt shows.
                            if (flags[6] >= GMIDlet.languageCount) {
                                flags[6] = 0;
                            }
                            if (GMIDlet.languageCount >= 2 && flags[6] < 0) {
                                MarkupCanvas.showScreen(51, true);
                            } else {
                                if (flags[6] < 0) {
                                    flags[6] = 0;
                                }
                                MarkupCanvas.midlet.setLanguage(flags[6]);
                                MarkupCanvas.showScreen(50, true);
                            }
                            skipProgress = false;
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 8:
                    // Releasing mask 524288 leaves the pause screen; sound 1 restarts for most
                    // menu screens, sound 0 when returning to the game, and neither when lastMenu
                    // is -5 while going to screen 27.
                    if (MarkupCanvas.isJustReleased(524288L)) {
                        if (targetScreen != 27 || lastMenu != -5) {
                            if (targetScreen > 11 && targetScreen < 33 && targetScreen != 13 && !fromGame || targetScreen == 11) {
                                playSound(1, true);
                            } else if (targetScreen >= 35 && gameStarted) {
                                playSound(0, true);
                            }
                        }
                        MarkupCanvas.showScreen(targetScreen, true);
                    }
                    break;
                case 11:
                    // Mask 16777215 has all 24 low bits set, so releasing any of them leaves this
                    // screen for the main menu.
                    if (MarkupCanvas.isJustReleased(16777215L)) {
                        MarkupCanvas.showScreen(12, true);
                        actionHandled = false;
                    }
                    break;
                case 12:
                case 13:
                    // Besides moving with 4096 and 32768, the single-bit masks 2 to 256 pick rows
                    // 0 to 7 directly when the row exists. flagTable prints mask 2 as 1 and mask 4
                    // as 2, matching the "N " number drawn before each row.
                    cycleSelection(4096L, 32768L);
                    if (!MarkupCanvas.isJustReleased(4096L) && !MarkupCanvas.isJustReleased(32768L)) {
                        if (MarkupCanvas.isJustReleased(196608L)) {
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(2L) && 0 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 0;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(4L) && 1 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 1;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(8L) && 2 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 2;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(16L) && 3 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 3;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(32L) && 4 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 4;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(64L) && 5 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 5;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(128L) && 6 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 6;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(256L) && 7 < MarkupCanvas.itemCount) {
                            MarkupCanvas.currentItem = 7;
                            actionHandled = true;
                        }
                    } else {
                        // After the selection moves, the scroll window is adjusted so the new row
                        // stays visible.
                        clampScroll();
                    }
                    if (actionHandled) {
                        applyMenuAction();
                    }
                    actionHandled = false;
                    break;
                case 15:
                case 21:
                case 23:
                    cycleSelection(4096L, 32768L);
                    if (!MarkupCanvas.isJustReleased(4096L) && !MarkupCanvas.isJustReleased(32768L)) {
                        if (MarkupCanvas.isJustReleased(196608L)) {
                            actionHandled = true;
                        }
                    } else {
                        clampScroll();
                    }
                    if (actionHandled) {
                        applyMenuAction();
                    }
                    break;
                case 16:
                case 17:
                case 18:
                    // Text pages scroll for as long as a key is held rather than once per release.
                    if (MarkupCanvas.isHeld(4096L)) {
                        scrollUp();
                        break;
                    }
                    if (MarkupCanvas.isHeld(32768L)) {
                        scrollDown();
                        break;
                    }
                    if (MarkupCanvas.isJustReleased(524288L)) {
                        MarkupCanvas.showScreen(15, true);
                    }
                    break;
                case 19:
                    cycleSelection(4096L, 32768L);
                    if (!MarkupCanvas.isJustReleased(4096L) && !MarkupCanvas.isJustReleased(32768L)) {
                        // Confirm and both side masks run the item's action, so side presses
                        // change option values in place.
                        if (!MarkupCanvas.isJustReleased(196608L) && !MarkupCanvas.isJustReleased(16448L) && !MarkupCanvas.isJustReleased(8208L)) {
                            break;
                        }
                        applyMenuAction();
                        break;
                    }
                    clampScroll();
                    if (MarkupCanvas.currentItem > MarkupCanvas.itemCount - 4) {
                        setSoftKeyLabels(0, 13);
                        break;
                    }
                    setSoftKeyLabels(17, 13);
                    break;
                case 22:
                    if (MarkupCanvas.isJustReleased(524288L)) {
                        MarkupCanvas.showScreen(12, true);
                    }
                    // The credits move every tick, so they are marked for repaint every tick.
                    scrollingAnim = true;
                    // The credits drift up one pixel per tick; held keys move them five pixels per
                    // tick in either direction instead.
                    if (MarkupCanvas.isHeld(32768L)) {
                        scrollPos -= 5;
                    } else if (MarkupCanvas.isHeld(4096L)) {
                        scrollPos += 5;
                    } else {
                        scrollPos--;
                    }
                    // Wrap the scrolling text around at both ends.
                    if (scrollPos < scrollMin) {
                        scrollPos = scrollMax - wrappedHeight;
                        break;
                    }
                    if (scrollPos > scrollMax - wrappedHeight) {
                        scrollPos = scrollMin;
                    }
                    break;
                case 24:
                    cycleSelection(4096L, 32768L);
                    if (!MarkupCanvas.isJustReleased(4096L) && !MarkupCanvas.isJustReleased(32768L)) {
                        if (MarkupCanvas.isJustReleased(196608L)) {
                            actionHandled = true;
                        }
                    } else {
                        clampScroll();
                    }
                    if (actionHandled) {
                        applyMenuAction();
                    }
                    break;
                case 25:
                    cycleSelection(4096L, 32768L);
                    if (!MarkupCanvas.isJustReleased(4096L) && !MarkupCanvas.isJustReleased(32768L)) {
                        if (MarkupCanvas.isJustReleased(196608L)) {
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(2L)) {
                            MarkupCanvas.currentItem = 0;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(4L)) {
                            MarkupCanvas.currentItem = 1;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(8L)) {
                            MarkupCanvas.currentItem = 2;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(16L)) {
                            MarkupCanvas.currentItem = 3;
                            actionHandled = true;
                        } else if (MarkupCanvas.isJustReleased(32L)) {
                            MarkupCanvas.currentItem = 4;
                            actionHandled = true;
                        }
                    } else {
                        clampScroll();
                    }
                    if (actionHandled) {
                        applyMenuAction();
                    }
                    break;
                case 27:
                    // Quit prompt: the first answer opens screen -9, the second returns to the
                    // main menu.
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                MarkupCanvas.showScreen(-9, true);
                                break;
                            case 1:
                                MarkupCanvas.showScreen(12, true);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 28:
                    if (actionHandled) {
                        // Starting a new campaign over a saved one: the run restarts at stage 1
                        // level 1, and recordScore saves this start at once, replacing the old
                        // saved position.
                        switch (choice) {
                            case 0:
                                score = 0;
                                rankSlot = -1;
                                level = 1;
                                stage = 1;
                                retries = 0;
                                recordScore();
                                nextPhase = flags[2] == 1 ? 0 : 1;
                                MarkupCanvas.showScreen(33, true);
                                break;
                            case 1:
                                MarkupCanvas.showScreen(24, true);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 29:
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                // Restoring default settings marks the record as changed so
                                // leaving screen 19 saves it.
                                initSettings();
                                recordChanged = true;
                                break;
                            default:
                                break;
                        }
                        MarkupCanvas.showScreen(19, true);
                    }
                    break;
                case 30:
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                // Resetting scores keeps the saved campaign, because false leaves
                                // savedGame untouched.
                                resetScores(false);
                                recordChanged = true;
                                break;
                            default:
                                break;
                        }
                        MarkupCanvas.showScreen(19, true);
                    }
                    break;
                case 31:
                case 32:
                    // Score tables scroll one step per release.
                    if (MarkupCanvas.isJustReleased(4096L)) {
                        scrollUpImmediate();
                        break;
                    }
                    if (MarkupCanvas.isJustReleased(32768L)) {
                        scrollDownImmediate();
                        break;
                    }
                    if (MarkupCanvas.isJustReleased(524288L)) {
                        MarkupCanvas.showScreen(21, true);
                    }
                    break;
                case 33:
                    // Screen 33 starts a three-step bar and hands over to 34, which loads the
                    // level background over several ticks.
                    MarkupCanvas.requestReset();
                    startProgress(3);
                    MarkupCanvas.showScreen(34, true);
                    break;
                case 34:
                    try {
                        // Step 0 drops both backgrounds and runs the garbage collector so the old
                        // picture is gone before the new one is decoded; step 1 loads it, step 2
                        // makes it current, and the last step prepares the level and opens the
                        // game.
                        if (nextImageId == 0) {
                            loadedBackground = null;
                            background = null;
                            backgroundId = 6;
                            nextImageId++;
                            System.gc();
                        } else if (nextImageId == 1) {
                            loadedBackground = loadImage(backgroundId);
                            nextImageId++;
                        } else if (nextImageId == 2) {
                            background = loadedBackground;
                            nextImageId++;
                        } else {
                            prepareStage();
                            MarkupCanvas.showScreen(35, true);
                        }
                        stepProgress();
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 35:
                    switch (gamePhase) {
                        case 0:
                            advanceKeyState();
                            // Mask 196640 covers the confirm keys used on the tutorial panel and
                            // the result screen.
                            if (MarkupCanvas.isJustReleased(196640L)) {
                                actionHandled = true;
                            }
                            if (MarkupCanvas.isHeld(33024L)) {
                                scrollDown();
                            } else if (MarkupCanvas.isHeld(4100L)) {
                                scrollUp();
                            }
                            // Frame counts per tutorial animation. A frame ends once (animFrame +
                            // 1) × 600 ms have passed since startTime, so frame 2 ends at 1800 ms;
                            // after the last frame the animation restarts at frame 0 with a new
                            // startTime.
                            if (animPhase != 10) {
                                int oldFrame = animFrame;
                                long now = getTimestamp();
                                int frameCount = 0;
                                switch (animPhase) {
                                    case 0:
                                    case 1:
                                    case 2:
                                        frameCount = 6;
                                        break;
                                    case 3:
                                        frameCount = 8;
                                        break;
                                    case 4:
                                    case 5:
                                    case 6:
                                        frameCount = 4;
                                        break;
                                    case 7:
                                        frameCount = 11;
                                        break;
                                    case 8:
                                        frameCount = 5;
                                        break;
                                    case 9:
                                        frameCount = 7;
                                        break;
                                    default:
                                        break;
                                }
                                if (now - startTime >= (animFrame + 1) * 600 && ++animFrame >= frameCount) {
                                    animFrame = 0;
                                    startTime = now;
                                }
                                // animChanged tells drawPanel to repaint the demo board on the
                                // next paint.
                                animChanged = oldFrame != animFrame;
                                // For animation 9, moving to frames 0, 1, 2, 5 or 6 forces a full
                                // repaint instead of only the demo board.
                                if (animPhase == 9 && animChanged && (animFrame == 0 || animFrame == 1 || animFrame == 2 || animFrame == 5 || animFrame == 6)) {
                                    MarkupCanvas.forceRepaint = true;
                                }
                            }
                            if (actionHandled) {
                                nextPhase = 1;
                                actionHandled = false;
                            }
                            break;
                        case 1:
                            advanceKeyState();
                            // The level caption shows for 1500 ms or until a key in mask 65568 is
                            // released.
                            if (getTimestamp() - startTime <= 1500L && !MarkupCanvas.isJustReleased(65568L)) {
                                break;
                            }
                            nextPhase = 2;
                            break;
                        case 2:
                            advanceKeyState();
                            // All units are added in one tick, eight per row: each y is maxY less
                            // one cell per eight units already placed, so the ninth unit sits in
                            // the second row from the bottom.
                            if (instantFill) {
                                if (ballsPlaced == 0) {
                                    for (int i = 0; i < initialBalls; i++) {
                                        addBall(Unit.maxY - ballsPlaced / 8 * ballFont.frameHeight(0));
                                    }
                                    if (level == 4 && campaignMode) {
                                        nextPhase = 3;
                                        break;
                                    }
                                    nextPhase = 4;
                                }
                                break;
                            }
                            // Otherwise one unit drops from the field top every second paint
                            // frame. The phase ends after initialBalls × 2 + 17 − 2 ×
                            // (initialBalls / 8 − 3) frames: 65 for 24 units and 79 for 32.
                            if (stageTicks % 2 == 0 && ballsPlaced < initialBalls) {
                                addBall(fieldTop);
                            }
                            if (ballsPlaced == initialBalls && stageTicks > initialBalls * 2 + 17 - 2 * (initialBalls / 8 - 3)) {
                                nextPhase = 4;
                            }
                            // Units that are not resting on another one move down one step.
                            for (int i = ballCount - 1; i >= 0; i--) {
                                Unit ball;
                                if (!hasLanded(ball = balls[i])) {
                                    ball.moveDown();
                                }
                            }
                            break;
                        case 4:
                            advanceKeyState();
                            if (!roundCleared) {
                                // The previous position is kept so a search that finds nothing can
                                // restore it and the old cursor area can be queued for repaint.
                                // Each direction steps one cell at a time, wrapping at the grid
                                // edge, until it lands on a cell holding a unit or returns to its
                                // start; up and sideways then keep the old position, down goes to
                                // the bottom row.
                                prevCursorX = cursorX;
                                prevCursorY = cursorY;
                                // Move the cursor to the next occupied cell in the pressed direction.
                                if (MarkupCanvas.isPressed(4100L)) {
                                    boolean found = false;
                                    while (!found) {
                                        cursorY -= ballFont.frameHeight(0);
                                        if (cursorY < Unit.gridTop) {
                                            cursorY = Unit.maxY;
                                        }
                                        if (cursorY == prevCursorY) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.posX && cursorY == ball.posY) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        cursorY = prevCursorY;
                                    }
                                } else if (MarkupCanvas.isPressed(33024L)) {
                                    boolean found = false;
                                    while (!found) {
                                        cursorY += ballFont.frameHeight(0);
                                        if (cursorY > Unit.maxY) {
                                            cursorY = Unit.gridTop;
                                        }
                                        if (cursorY == prevCursorY) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.posX && cursorY == ball.posY) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        cursorY = Unit.maxY;
                                    }
                                } else if (MarkupCanvas.isPressed(8208L)) {
                                    boolean found = false;
                                    while (!found) {
                                        cursorX -= ballFont.frameWidth(0);
                                        if (cursorX < Unit.gridLeft) {
                                            cursorX = Unit.gridLeft + 7 * ballFont.frameWidth(0);
                                        }
                                        if (cursorX == prevCursorX) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.posX && cursorY == ball.posY) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        cursorX = prevCursorX;
                                    }
                                } else if (MarkupCanvas.isPressed(16448L)) {
                                    boolean found = false;
                                    while (!found) {
                                        cursorX += ballFont.frameWidth(0);
                                        if (cursorX > Unit.gridLeft + 7 * ballFont.frameWidth(0)) {
                                            cursorX = Unit.gridLeft;
                                        }
                                        if (cursorX == prevCursorX) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.posX && cursorY == ball.posY) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        cursorX = prevCursorX;
                                    }
                                }
                                // A click is queued rather than handled here, and only while no
                                // new target is pending and input is not locked.
                                if (MarkupCanvas.isPressed(65568L) && !newTargetNeeded && !inputLocked) {
                                    clickPending = true;
                                }
                            }
                            // The old cursor sprite area is queued for backdrop repaint.
                            if (prevCursorX != cursorX || prevCursorY != cursorY) {
                                addRedrawBox(prevCursorX + ballFont.frameWidth(0) / 2 - bubbleSprites.frameWidth(0), prevCursorY + ballFont.frameHeight(0) / 2, bubbleSprites.frameWidth(0), bubbleSprites.frameHeight(0), 1);
                            }
                            // Marks the sum box for redraw when the cursor is on the bottom row or
                            // at x 0.
                            if (cursorY == Unit.maxY || cursorX == 0) {
                                cursorDirty = true;
                            }
                            // With cheatMode on, one-shot flags clear the board, skip a level or a
                            // stage, add 17.5 s or end the time; each flag is reset as it is
                            // handled.
                            if (MarkupCanvas.cheatMode) {
                                if (MarkupCanvas.cheatClearBoard) {
                                    MarkupCanvas.cheatClearBoard = false;
                                    roundOver = true;
                                    for (int i = 0; i < ballCount; i++) {
                                        Unit ball;
                                        (ball = balls[i]).removed = true;
                                    }
                                }
                                if (MarkupCanvas.cheatNextLevel) {
                                    MarkupCanvas.cheatNextLevel = false;
                                    // Skipping a level just counts up in endless mode; the
                                    // campaign moves on to the next stage and opens the loading
                                    // screen unless stage 5 ends the game.
                                    if (!campaignMode) {
                                        level++;
                                    } else {
                                        if (stage == 5) {
                                            if (level >= 3) {
                                                gameCompleted = true;
                                                if (level == 4) {
                                                    MarkupCanvas.showScreen(32, true);
                                                }
                                            }
                                        } else {
                                            MarkupCanvas.showScreen(33, true);
                                        }
                                        score += stageBonus;
                                        scoreChanged = true;
                                        stage++;
                                        level = 1;
                                        riddlesLoaded = false;
                                    }
                                    if (level == 4) {
                                        round = 1;
                                    }
                                    roundOver = false;
                                    prepareStage();
                                    if (campaignMode && flags[2] == 1 && (stage == 1 || stage < 5 && level < 3)) {
                                        nextPhase = 0;
                                    } else {
                                        nextPhase = 1;
                                    }
                                    if (campaignMode) {
                                        recordScore();
                                    }
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    MarkupCanvas.forceRepaint = true;
                                    break;
                                }
                                if (MarkupCanvas.cheatNextStage) {
                                    MarkupCanvas.cheatNextStage = false;
                                    if (!campaignMode) {
                                        level++;
                                    } else {
                                        if (stage == 5 && level >= 3) {
                                            gameCompleted = true;
                                            if (level == 4) {
                                                MarkupCanvas.showScreen(32, true);
                                            }
                                        }
                                        score += stageBonus;
                                        scoreChanged = true;
                                        if (stage <= 5 && level < 4 || stage > 5 && level < 3) {
                                            level++;
                                        } else {
                                            stage++;
                                            level = 1;
                                            riddlesLoaded = false;
                                            MarkupCanvas.showScreen(33, true);
                                        }
                                    }
                                    if (level == 4) {
                                        round = 1;
                                    }
                                    roundOver = false;
                                    prepareStage();
                                    if (campaignMode && flags[2] == 1 && (stage == 1 || stage < 5 && level < 3)) {
                                        nextPhase = 0;
                                    } else {
                                        nextPhase = 1;
                                    }
                                    if (campaignMode) {
                                        recordScore();
                                    }
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    MarkupCanvas.forceRepaint = true;
                                    break;
                                }
                                if (MarkupCanvas.cheatAddTime) {
                                    MarkupCanvas.cheatAddTime = false;
                                    timeLeft += 17500;
                                    timeChanged = true;
                                    if (timeLeft > timeLimit) {
                                        timeLeft = timeLimit;
                                    }
                                    break;
                                }
                                if (MarkupCanvas.cheatTimeOut) {
                                    MarkupCanvas.cheatTimeOut = false;
                                    timeLeft = 0;
                                    timeChanged = true;
                                    break;
                                }
                            }
                            // falls through
                        case 3:
                            // Phase 4 falls into this shared part, which phase 3 also runs: the
                            // timer, clicks, clearing, falling, spawning and new targets all
                            // update here while the riddle caption waits for a key.
                            if (gamePhase == 3) {
                                advanceKeyState();
                                if (MarkupCanvas.isJustReleased(16777215L)) {
                                    nextPhase = 4;
                                }
                            }
                            if (timeBonusPending) {
                                // Level 0, from a kind-9 unit, adds 66 ms, the size of one tick's
                                // countdown; levels 1 to 4 add 3, 6.25, 12 and 17.5 s. The result
                                // is capped at timeLimit, and no countdown happens on this tick.
                                switch (timeBonusLevel) {
                                    case 0:
                                        timeLeft = (int) (timeLeft + 66L);
                                        break;
                                    case 1:
                                        timeLeft += 3000;
                                        break;
                                    case 2:
                                        timeLeft += 6250;
                                        break;
                                    case 3:
                                        timeLeft += 12000;
                                        break;
                                    case 4:
                                        timeLeft += 17500;
                                        break;
                                    default:
                                        break;
                                }
                                if (timeLeft > timeLimit) {
                                    timeLeft = timeLimit;
                                }
                                timeBonusPending = false;
                                timeChanged = true;
                            } else if (!roundCleared) {
                                timeLeft = (int) (timeLeft - 66L);
                                timeChanged = true;
                                if (timeLeft <= 0) {
                                    timeLeft = 0;
                                    timeUp = true;
                                }
                            }
                            // Time-out empties the board, resets the level counters, records the
                            // score for the mode and opens screen 37.
                            if (timeUp) {
                                playSound(3, false);
                                if (level == 4) {
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    roundOver = true;
                                    timeUp = false;
                                }
                                frameTime = 0L;
                                stageTicks = 0;
                                ballsPlaced = 0;
                                currentSum = 0;
                                sumChanged = true;
                                ballCount = 0;
                                for (int i = 0; i < 64; i++) {
                                    balls[i] = null;
                                }
                                if (campaignMode) {
                                    recordScore();
                                } else {
                                    submitScore(score);
                                }
                                score = 0;
                                // A campaign time-out counts as a retry; after the fourth the
                                // campaign goes back to stage 1 level 1 before the position is
                                // saved.
                                if (campaignMode) {
                                    if (++retries > 3) {
                                        retries = 0;
                                        level = 1;
                                        stage = 1;
                                    }
                                    recordScore();
                                } else {
                                    submitScore(score);
                                }
                                MarkupCanvas.showScreen(37, true);
                            } else {
                                // Numbers on units are hidden while a kind-2 effect is waiting for
                                // its click.
                                if (specialActive) {
                                    Unit.hideNumbers();
                                } else {
                                    Unit.showNumbers();
                                }
                                if (clickPending && !inputLocked) {
                                    for (int i = 0; i < ballCount; i++) {
                                        Unit ball = balls[i];
                                        if (cursorX == ball.posX && cursorY == ball.posY) {
                                            if (specialActive) {
                                                ball.select();
                                                ball.selectSameKindLeft();
                                                ball.selectSameKindRight();
                                                ball.selectSameKindAbove();
                                                ball.selectSameKindBelow();
                                                currentSum = targetSum;
                                                sumChanged = true;
                                            } else {
                                                // Non-negative values are stored one lower than they
                                                // count: a stored 3 adds 4, while a stored -2 adds
                                                // -2. Clicking a unit that is already selected takes
                                                // its amount out again.
                                                int amount = ball.value >= 0 ? ball.value + 1 : ball.value;
                                                int newSum = ball.selected ? currentSum - amount : currentSum + amount;
                                                // Passing the target fails unless the target is
                                                // negative and the clicked unit is negative too. On
                                                // the riddle level this fails the round; elsewhere
                                                // the whole selection is dropped and the sum goes
                                                // back to 0.
                                                if (targetSum < newSum && (targetSum >= 0 || ball.value >= 0)) {
                                                    if (level == 4) {
                                                        playSound(7, false);
                                                        if (!roundCleared && campaignMode) {
                                                            roundSuccess = false;
                                                            roundCleared = true;
                                                            MarkupCanvas.forceRepaint = true;
                                                            startTime = getTimestamp();
                                                        }
                                                    } else {
                                                        playSound(6, false);
                                                        selectedCount = 0;
                                                        inputLocked = false;
                                                        Unit.deselectAll();
                                                        currentSum = 0;
                                                        sumChanged = true;
                                                    }
                                                } else {
                                                    ball.toggleSelect();
                                                    currentSum = newSum;
                                                    sumChanged = true;
                                                }
                                            }
                                        }
                                    }
                                    // Reaching the target locks input and starts the match
                                    // animation on every selected unit. Kinds 2 and 5 to 9 add an
                                    // effect: 5 also selects neighbours, 6 same values, 7 all
                                    // negatives, 8 stops spawning and 9 gives a small time bonus.
                                    if (currentSum == targetSum) {
                                        inputLocked = true;
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball;
                                            if ((ball = balls[i]).selected) {
                                                ball.setState(1);
                                                switch (ball.kind) {
                                                    case 2:
                                                        specialTriggered = true;
                                                        break;
                                                    case 5:
                                                        ball.selectNeighbours();
                                                        specialTriggered = true;
                                                        break;
                                                    case 6:
                                                        ball.selectSameValue();
                                                        specialTriggered = true;
                                                        break;
                                                    case 7:
                                                        Unit.selectNegatives();
                                                        specialTriggered = true;
                                                        break;
                                                    case 8:
                                                        spawnStopped = true;
                                                        specialTriggered = true;
                                                        break;
                                                    case 9:
                                                        timeBonusPending = true;
                                                        timeBonusLevel = 0;
                                                        specialTriggered = true;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    }
                                    clickPending = false;
                                }
                                // Remove the matched balls once their animation has finished.
                                for (int i = ballCount - 1; i >= 0; i--) {
                                    // The first unit whose animation reached state 3 ends the
                                    // match: every unit's state resets, selected kind-3 units
                                    // crack the first time instead of vanishing, and other
                                    // selected units are removed. selectedCount gathers the
                                    // cleared count.
                                    if (balls[i].state == 3 && targetSum == currentSum) {
                                        specialActive = false;
                                        for (int j = 0; j < ballCount; j++) {
                                            Unit ball;
                                            (ball = balls[j]).setState(0);
                                            if (ball.selected) {
                                                selectedCount++;
                                                if (ball.kind == 3 && !ball.cracked) {
                                                    ball.deselect();
                                                    ball.cracked = true;
                                                } else {
                                                    ball.removed = true;
                                                    if (ball.kind == 2) {
                                                        specialActive = true;
                                                    }
                                                }
                                            }
                                        }
                                        if (specialTriggered) {
                                            playSound(5, false);
                                            specialTriggered = false;
                                        } else {
                                            playSound(4, false);
                                        }
                                        clearing = true;
                                        inputLocked = true;
                                        // Outside the riddle level the cleared count sets points
                                        // and time: 3-4 units 30 each and 3 s, 5-7 units 50 each
                                        // and 6.25 s, 8-9 units 80 each and 12 s, 10 or more 100
                                        // each and 17.5 s, fewer than 3 only 10 each. Clearing 6
                                        // units gives 300.
                                        if (level != 4) {
                                            if (selectedCount >= 3 && selectedCount <= 4) {
                                                comboLevel = 0;
                                                score += selectedCount * 30;
                                                scoreChanged = true;
                                                timeBonusPending = true;
                                                timeBonusLevel = 1;
                                                comboTimer = 0;
                                            } else if (selectedCount >= 5 && selectedCount <= 7) {
                                                comboLevel = 1;
                                                score += selectedCount * 50;
                                                scoreChanged = true;
                                                timeBonusPending = true;
                                                timeBonusLevel = 2;
                                                comboTimer = 0;
                                            } else if (selectedCount >= 8 && selectedCount <= 9) {
                                                comboLevel = 2;
                                                score += selectedCount * 80;
                                                scoreChanged = true;
                                                timeBonusPending = true;
                                                timeBonusLevel = 3;
                                                comboTimer = 0;
                                            } else if (selectedCount >= 10) {
                                                comboLevel = 3;
                                                score += selectedCount * 100;
                                                scoreChanged = true;
                                                timeBonusPending = true;
                                                timeBonusLevel = 4;
                                                comboTimer = 0;
                                            } else {
                                                comboLevel = -1;
                                                score += selectedCount * 10;
                                                scoreChanged = true;
                                            }
                                        }
                                        currentSum = 0;
                                        sumChanged = true;
                                        selectedCount = 0;
                                        // On the riddle level a clear wins the round and 5 points
                                        // per stage number.
                                        if (level == 4 && campaignMode) {
                                            if (!roundCleared) {
                                                startTime = getTimestamp();
                                                roundCleared = true;
                                                roundSuccess = true;
                                                MarkupCanvas.forceRepaint = true;
                                            }
                                            roundScore += 5 * stage;
                                            score += 5 * stage;
                                            scoreChanged = true;
                                        }
                                    }
                                }
                                // A won or lost riddle round shows its message for 1000 ms; the
                                // board then empties and either the next round fills or, after
                                // round equals stage, the level ends.
                                if (roundCleared && getTimestamp() - startTime > 1000L) {
                                    roundCleared = false;
                                    roundSuccess = false;
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    if (round < stage) {
                                        round++;
                                        nextPhase = 2;
                                    } else {
                                        nextPhase = 5;
                                        roundOver = true;
                                    }
                                }
                                for (int i = ballCount - 1; i >= 0; i--) {
                                    Unit ball;
                                    if (!hasLanded(ball = balls[i])) {
                                        ball.moveDown();
                                    }
                                }
                                // The combo banner hides once comboTimer passes 125.
                                if (comboLevel != -1 && level != 4 && (comboTimer += 6) > 125) {
                                    comboTimer = 0;
                                    comboLevel = -1;
                                }
                                // Compact the ball list, filling removed slots with later balls.
                                int remaining = 0;
                                // A removed slot takes a copy of the next live unit, and that
                                // unit's own slot is marked removed so it is handled later in the
                                // same pass; a removed slot with nothing live after it becomes
                                // null. [A, removed, B] becomes [A, B] with ballCount 2.
                                for (int i = 0; i < balls.length && balls[i] != null; i++) {
                                    if (balls[i].removed) {
                                        boolean moved = false;
                                        int next = i + 1;
                                        while (next < balls.length && balls[next] != null) {
                                            if (balls[next].removed) {
                                                next++;
                                                continue;
                                            }
                                            balls[i].copyFrom(balls[next]);
                                            balls[next].removed = true;
                                            remaining++;
                                            moved = true;
                                            break;
                                        }
                                        if (!moved) {
                                            balls[i] = null;
                                        }
                                    } else {
                                        remaining++;
                                    }
                                }
                                ballCount = remaining;
                                // After an empty count the first spawned unit has kind 0 and value
                                // 0.
                                if (ballsPlaced == 0) {
                                    int spawnX;
                                    if (randomColumn) {
                                        int column;
                                        // random.nextInt() % 8 lies in -7 to 7; a negative column
                                        // is turned into 0 to 6 by ~, so -3 becomes 2.
                                        if ((column = random.nextInt() % 8) < 0) {
                                            column ^= 0xffffffff;
                                        }
                                        spawnX = column * ballFont.frameWidth(0) + Unit.gridLeft;
                                    } else {
                                        spawnX = Unit.gridLeft;
                                    }
                                    balls[ballCount++] = new Unit(0, 0, spawnX, fieldTop);
                                    ballsPlaced++;
                                    randomColumn = true;
                                }
                                // Once the starting units are placed, one unit spawns every 100
                                // paint frames until more than 64 have been placed, unless
                                // spawning is stopped.
                                if (ballsPlaced >= initialBalls && ballsPlaced <= 64 && stageTicks % 100 == 0 && !spawnStopped) {
                                    randomColumn = true;
                                    int kind;
                                    if ((kind = random.nextInt() % kindRange) < 0) {
                                        kind = (byte) ~kind;
                                    }
                                    if (kind >= 5 || kind == 2) {
                                        kind = limitSpecialKind(kind);
                                    }
                                    int value;
                                    // Values below negativeLimit are flipped with ~: with a limit
                                    // of -2, a -4 becomes 3 while -1 and -2 stay negative.
                                    if ((value = random.nextInt() % valueRange) < negativeLimit) {
                                        value ^= 0xffffffff;
                                    }
                                    // More than four specials or negatives in a row are replaced
                                    // by kind 1 or by the flipped value.
                                    if (kind >= 5 || kind == 2) {
                                        specialStreak++;
                                        if (specialStreak > 4) {
                                            kind = 1;
                                        }
                                    }
                                    if (value < 0) {
                                        negativeStreak++;
                                        if (negativeStreak > 4) {
                                            value ^= 0xffffffff;
                                        }
                                    }
                                    int column;
                                    if ((column = random.nextInt() % 8) < 0) {
                                        column ^= 0xffffffff;
                                    }
                                    balls[ballCount++] = new Unit(kind, value, column * ballFont.frameWidth(0) + Unit.gridLeft, fieldTop);
                                    ballsPlaced++;
                                }
                                // After a clear the counter runs 6 ticks before input unlocks and
                                // a new target is requested.
                                if (clearing) {
                                    delayCounter++;
                                    if (delayCounter > 5) {
                                        newTargetNeeded = true;
                                        inputLocked = false;
                                        clearing = false;
                                        delayCounter = 0;
                                    }
                                }
                                // An empty board ends the level after 4 more ticks and resets the
                                // sum and both streaks.
                                if (ballCount == 0) {
                                    delayCounter++;
                                    if (delayCounter > 3) {
                                        roundOver = true;
                                        delayCounter = 0;
                                        currentSum = 0;
                                        sumChanged = true;
                                        specialStreak = 0;
                                        negativeStreak = 0;
                                    }
                                }
                                // Choose a new target sum that can be reached with the balls on the field.
                                if (newTargetNeeded) {
                                    // A random cap below maxTarget bounds a greedy pick: units are
                                    // taken in random order while the sum stays within the cap; if
                                    // the next would overshoot, the first unused unit that fits is
                                    // taken, else picking stops. Units counting 4, 2 and 6 under a
                                    // cap of 9 give 4 + 2 = 6, which becomes the target, so units
                                    // on the board can reach it.
                                    targetSum = Math.abs(random.nextInt() % maxTarget);
                                    targetChanged = true;
                                    if (targetSum < 0) {
                                        targetSum ^= 0xffffffff;
                                    }
                                    if (targetSum == 0) {
                                        targetSum = maxTarget;
                                    }
                                    int sum = 0;
                                    boolean[] used = new boolean[ballCount];
                                    for (int i = 0; i < ballCount; i++) {
                                        int index = Math.abs(random.nextInt() % ballCount);
                                        if (used[index]) {
                                            index = Math.abs(random.nextInt() % ballCount);
                                            if (used[index]) {
                                                for (int j = 0; j < ballCount; j++) {
                                                    if (!used[j]) {
                                                        index = j;
                                                    }
                                                }
                                            }
                                        }
                                        int value;
                                        if ((value = balls[index].value) >= 0) {
                                            value++;
                                        }
                                        if (value + sum > targetSum) {
                                            boolean fits = false;
                                            for (int j = 0; j < ballCount; j++) {
                                                if (!used[j]) {
                                                    index = j;
                                                    if ((value = balls[index].value) >= 0) {
                                                        value++;
                                                    }
                                                    if (value + sum <= targetSum) {
                                                        fits = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!fits) {
                                                if (sum == 0) {
                                                    sum = value;
                                                }
                                                break;
                                            }
                                        }
                                        sum += value;
                                        used[index] = true;
                                    }
                                    // If nothing was taken, the first unit's counted amount
                                    // becomes the target.
                                    if (sum == 0 && (sum = balls[0].value) >= 0) {
                                        sum++;
                                    }
                                    targetSum = sum;
                                    targetChanged = true;
                                    newTargetNeeded = false;
                                }
                            }
                            // The end of a level moves to the result phase and plays sound 2 in
                            // the campaign.
                            if (roundOver) {
                                if (campaignMode) {
                                    playSound(2, false);
                                }
                                stageTicks = 0;
                                timeUp = false;
                                nextPhase = 5;
                            }
                            break;
                        case 5:
                            fromGame = false;
                            advanceKeyState();
                            if (MarkupCanvas.isJustReleased(196640L)) {
                                actionHandled = true;
                            }
                            if (actionHandled) {
                                MarkupCanvas.clearKeyState();
                                roundScore = 0;
                                actionHandled = false;
                                // Confirming a won level advances: stages up to 5 have levels 1 to
                                // 4 and later stages 1 to 3, so stage 3 level 4 goes to stage 4
                                // level 1 and screen 33 loads its background. The stage bonus is
                                // added first; after a time-out only timeUp is cleared.
                                if (!timeUp) {
                                    // In demo mode, confirming any level after the first shows the
                                    // demo message screen instead of advancing.
                                    if (GMIDlet.demoMode && level > 1) {
                                        MarkupCanvas.showScreen(53, true);
                                        break;
                                    }
                                    if (!campaignMode) {
                                        level++;
                                    } else {
                                        if (stage == 5 && level >= 3) {
                                            gameCompleted = true;
                                            if (level == 4) {
                                                MarkupCanvas.showScreen(32, true);
                                            }
                                        }
                                        score += stageBonus;
                                        scoreChanged = true;
                                        if (stage <= 5 && level < 4 || stage > 5 && level < 3) {
                                            level++;
                                        } else {
                                            stage++;
                                            level = 1;
                                            riddlesLoaded = false;
                                            if (MarkupCanvas.pendingScreen != 32) {
                                                MarkupCanvas.showScreen(33, true);
                                            }
                                        }
                                    }
                                    if (level == 4) {
                                        round = 1;
                                    }
                                    roundOver = false;
                                    prepareStage();
                                    // The tutorial panel comes first when option byte 2 is 1 and
                                    // the new level is in stage 1, or in stages below 5 at levels
                                    // 1 and 2.
                                    if (campaignMode && flags[2] == 1 && (stage == 1 || stage < 5 && level < 3)) {
                                        nextPhase = 0;
                                    } else {
                                        nextPhase = 1;
                                    }
                                    if (campaignMode) {
                                        recordScore();
                                    }
                                    break;
                                }
                                timeUp = false;
                            }
                            break;
                        default:
                            break;
                    }
                    // The score is capped every game tick, whichever phase added to it.
                    if (score > 99999999) {
                        score = 99999999;
                    }
                    break;
                case 37:
                    if (MarkupCanvas.isJustReleased(196640L)) {
                        actionHandled = true;
                    }
                    // Confirming the time-out screen drops the loaded riddles and opens the retry
                    // prompt.
                    if (actionHandled) {
                        riddlesLoaded = false;
                        MarkupCanvas.showScreen(36, true);
                    }
                    break;
                case 38:
                    if (MarkupCanvas.isJustReleased(196640L)) {
                        actionHandled = true;
                    }
                    if (actionHandled) {
                        MarkupCanvas.showScreen(33, true);
                    }
                    break;
                case 50:
                    splashImage = null;
                    splashEdgeImage = null;
                    // The first answer turns sound on and plays sound 1, the second mutes; either
                    // way the main menu opens.
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                flags[0] = 1;
                                MarkupCanvas.isMuted = false;
                                playSound(1, true);
                                MarkupCanvas.showScreen(12, true);
                                break;
                            case 1:
                                MarkupCanvas.isMuted = true;
                                flags[0] = 0;
                                break;
                            default:
                                break;
                        }
                        MarkupCanvas.showScreen(12, true);
                        actionHandled = false;
                    }
                    break;
                case 51:
                    // On the first tick the flag images are loaded and the list is laid out from
                    // them.
                    if (buttonImages == null) {
                        MarkupCanvas.midlet.loadFlagImages();
                        buttonImages = GMIDlet.flagImages;
                        headerIndex = -1;
                        MarkupCanvas.itemCount = buttonImages.length;
                        // A 112-pixel column centred across the screen; mode 100 makes layoutList
                        // size rows from the flag images.
                        layoutList(getWidth() - 112 >> 1, 30, 112,
                                getHeight() - 30 - 7 - 4, 100);
                        applyMenuAction();
                    }
                    if (actionHandled) {
                        recordChanged = true;
                        // The chosen row becomes the saved language, and the flag images are
                        // released once the sound prompt opens.
                        flags[6] = (byte) MarkupCanvas.currentItem;
                        MarkupCanvas.midlet.setLanguage(MarkupCanvas.currentItem);
                        MarkupCanvas.showScreen(50, true);
                        GMIDlet.flagImages = null;
                        GMIDlet.okImage = null;
                        buttonImages = null;
                        break;
                    }
                    cycleSelection(4100L, 33024L);
                    if (!MarkupCanvas.isJustReleased(4100L) && !MarkupCanvas.isJustReleased(33024L)) {
                        if (MarkupCanvas.isJustReleased(196640L)) {
                            actionHandled = true;
                        }
                        break;
                    }
                    clampScroll();
                    MarkupCanvas.forceRepaint = true;
                    MarkupCanvas.moved = true;
                    break;
                case 52:
                    if (actionHandled) {
                        if (choice == 0) {
                            try {
                                // The portal address is handed to the platform; any failure is
                                // ignored and the main menu opens either way.
                                WrapperMIDlet.getInstance().handlePlatformRequest(GMIDlet.portalUrl);
                            } catch (Exception e) {}
                            MarkupCanvas.showScreen(12, true);
                            break;
                        }
                        if (choice == 1) {
                            MarkupCanvas.showScreen(12, true);
                            actionHandled = false;
                        }
                        break;
                    }
                    if (MarkupCanvas.isHeld(4096L)) {
                        scrollUp();
                        break;
                    }
                    if (MarkupCanvas.isHeld(32768L)) {
                        scrollDown();
                    }
                    break;
                case 53:
                    if (actionHandled) {
                        if (choice == 0) {
                            try {
                                WrapperMIDlet.getInstance().handlePlatformRequest(GMIDlet.demoUrls[GMIDlet.languageIndex]);
                            } catch (Exception e) {}
                            MarkupCanvas.showScreen(12, true);
                            break;
                        }
                        if (choice == 1) {
                            MarkupCanvas.showScreen(12, true);
                            actionHandled = false;
                        }
                        break;
                    }
                    if (MarkupCanvas.isHeld(4096L)) {
                        scrollUp();
                        break;
                    }
                    if (MarkupCanvas.isHeld(32768L)) {
                        scrollDown();
                    }
                    break;
                default:
                    break;
            }
            frameTime += 66L;
        }
        return true;
    }

    // Paints the screen selected by currentScreen; the borders go to back, the content to g.
    public final boolean paintScreen(ClipStack back, ClipStack g) {
        String question = null;
        // On a full repaint the margins around the content area are painted black on the back
        // layer.
        if (MarkupCanvas.repaintedLast) {
            back.setColor(0x0);
            back.fillRect(-MarkupCanvas.offsetX, -MarkupCanvas.offsetY, getWidth(), MarkupCanvas.offsetY);
            back.fillRect(-MarkupCanvas.offsetX, MarkupCanvas.contentHeight, getWidth(), MarkupCanvas.screenHeight - (MarkupCanvas.offsetY + MarkupCanvas.contentHeight));
            back.fillRect(-MarkupCanvas.offsetX, 0, MarkupCanvas.offsetX, MarkupCanvas.contentHeight);
            back.fillRect(MarkupCanvas.contentWidth, 0, MarkupCanvas.offsetX + 1, MarkupCanvas.contentHeight);
        }
        // The base class may paint the screen itself, in which case nothing here runs.
        if (!super.paintScreen(back, g)) {
            if (MarkupCanvas.repaintedLast) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
            }
            switch (MarkupCanvas.currentScreen) {
                case 1:
                case 4:
                case 5:
                case 6:
                case 7:
                case 33:
                case 34:
                    if (MarkupCanvas.repaintedLast) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                    }
                    drawProgress(g);
                    return true;
                case 2:
                    if (MarkupCanvas.repaintedLast) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        if (null != images[0]) {
                            // Screen 2 centres the first startup image a little above the progress
                            // bar.
                            g.drawImageClipped(images[0], MarkupCanvas.screenWidth >> 1, MarkupCanvas.screenHeight  - 3  - 5 >> 1, 0x3);
                        }
                    }
                    drawProgress(g);
                    return true;
                case 3:
                    if (MarkupCanvas.repaintedLast) {
                        paintSplash(g.graphics);
                    }
                    drawProgress(g);
                    return true;
                case 8:
                    if (MarkupCanvas.repaintedLast) {
                        g.setColor(0xffffff);
                        g.fillRect(0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawShadowedText(g, 1, GMIDlet.texts[10], 0, 0, MarkupCanvas.screenWidth >> 1, MarkupCanvas.screenHeight >> 1, 0x11);
                    }
                    MarkupCanvas.needsFullRepaint = true;
                    return true;
                case 11:
                case 12:
                case 13:
                case 15:
                case 19:
                case 21:
                case 23:
                case 24:
                case 25:
                    if (MarkupCanvas.repaintedLast) {
                        // The in-game menu sits over the game backdrop; the other menus sit over
                        // the plain heading background.
                        if (MarkupCanvas.currentScreen == 13) {
                            drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        } else {
                            drawBackground(g);
                        }
                        int menuWidth = 0;
                        switch (MarkupCanvas.currentScreen) {
                            case 12:
                                menuWidth = mainMenuWidth;
                                break;
                            case 13:
                                menuWidth = gameMenuWidth;
                                break;
                            case 15:
                                menuWidth = helpMenuWidth;
                                break;
                            case 19:
                                menuWidth = MarkupCanvas.screenWidth  - 8  - 1;
                                break;
                            case 21:
                            case 23:
                                menuWidth = modeMenuWidth;
                                break;
                            case 24:
                                menuWidth = campaignMenuWidth;
                                break;
                            case 25:
                                menuWidth = endlessMenuWidth;
                                break;
                            default:
                                break;
                        }
                        if (MarkupCanvas.currentScreen != 0xb) {
                            // Every menu except screen 11 gets a frame 4 pixels larger than its
                            // list; the main menu passes style 256 and the others 512.
                            drawFrame(g, listX  - 4, listY  - 4, menuWidth  + 8, listScrolls ? listViewHeight  + 6 : clipHeight  + 8, MarkupCanvas.currentScreen == 0xc ? 256 : 512);
                        }
                        if (MarkupCanvas.currentScreen == 0xc || MarkupCanvas.currentScreen == 0xb) {
                            drawShadowedText(g, 0, MarkupCanvas.texts[15], 0xffffff, 0, MarkupCanvas.screenWidth  / 2, MarkupCanvas.screenHeight, 0x21);
                        }
                        if (MarkupCanvas.currentScreen == 0xb) {
                            drawShadowedText(g, 1, MarkupCanvas.texts[17], 0xffffff, 0, MarkupCanvas.screenWidth  / 2, MarkupCanvas.contentHeight  - 16  - BitmapFont.getGlyphHeight(0)  - Math.max(3, 1), 0x11);
                        }
                    }
                    // After a move only the changed rows are repainted, which drawList decides
                    // from movedLast.
                    if (MarkupCanvas.currentScreen != 0xb && (MarkupCanvas.repaintedLast || MarkupCanvas.movedLast)) {
                        drawList(g);
                    }
                    return true;
                case 16:
                case 17:
                case 18:
                case 52:
                case 53: {
                    if (!MarkupCanvas.repaintedLast && !super.needsRepaint) {
                        return true;
                    }
                    int clipPushed = 0;
                    // A partial repaint of a text page clips to the frame interior so the heading
                    // image is left as it is.
                    if (super.needsRepaint && !MarkupCanvas.repaintedLast) {
                        g.pushClipRect(4, 2  + images[2].getHeight()  + 4, MarkupCanvas.screenWidth  - 8, MarkupCanvas.screenHeight  - (2  + images[2].getHeight()  + 4  + 4));
                        clipPushed = 1;
                    }
                    drawBackground(g);
                    drawFrame(g, 2, 2  + images[2].getHeight()  + 4, MarkupCanvas.screenWidth  - 4, MarkupCanvas.screenHeight  - (2  + images[2].getHeight()  + 4  + 4), 512);
                    g.setColor(0xeacf9a);
                    // A light band behind the page title, one glyph high.
                    g.fillRect((MarkupCanvas.screenWidth  - (MarkupCanvas.screenWidth  - 8)) / 2  + 2, 2  + images[2].getHeight()  + 4  + 3, MarkupCanvas.screenWidth  - 8  - 3, BitmapFont.getGlyphHeight(0));
                    MarkupCanvas.scratchBuffer.setLength(0);
                    switch (MarkupCanvas.currentScreen) {
                        case 16: {
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[98]);
                            break;
                        }
                        case 17: {
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[100]);
                            break;
                        }
                        case 18: {
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[102]);
                            break;
                        }
                        case 52: {
                            MarkupCanvas.scratchBuffer.append(GMIDlet.labels[3]);
                            break;
                        }
                        case 53:
                            if (GMIDlet.demoMode) {
                                MarkupCanvas.scratchBuffer.append("DEMO");
                            }
                            break;
                        default:
                            break;
                    }
                    BitmapFont.drawString(0, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.halfWidth, 2  + images[2].getHeight()  + 7, 0x11);
                    drawLines(g, 5, 2  + images[2].getHeight()  + 4  + 1  + 3  + BitmapFont.getGlyphHeight(0));
                    if (clipPushed != 0) {
                        g.popClip();
                    }
                    return true;
                }
                case 22: {
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                    }
                    if (!MarkupCanvas.repaintedLast && !scrollingAnim) {
                        return true;
                    }
                    int frameY = 2  + images[2].getHeight()  + 4;
                    if (MarkupCanvas.repaintedLast) {
                        drawFrame(g, 4, frameY, aboutWidth, aboutHeight, 512);
                        if (entryCount > 0) {
                            g.setColor(0xeacf9a);
                            g.fillRect((MarkupCanvas.screenWidth  - (MarkupCanvas.screenWidth  - 8)) / 2  + 2, frameY  + 3, MarkupCanvas.screenWidth  - 8  - 3, BitmapFont.getGlyphHeight(0) * entryCount);
                            int headerY = frameY  + 3;
                            for (int i = 0; i < entryCount; i++) {
                                BitmapFont.drawString(0, entries[i], MarkupCanvas.halfWidth, headerY, 0x11);
                                headerY += BitmapFont.getGlyphHeight(0);
                            }
                        }
                        drawArrow(g, 4  + (aboutWidth  - 8) / 2, frameY  + 6  + headerHeight  + 8  - 8  - 1, 2, 8, 0);
                        drawArrow(g, 4  + (aboutWidth  - 8) / 2, frameY  + 6  + headerHeight  + 8  + scrollerHeight  + 1, 0, 8, 0);
                    }
                    g.pushClipRect(4, frameY  + 6  + headerHeight  + 8, aboutWidth, scrollerHeight);
                    if (!MarkupCanvas.repaintedLast) {
                        drawFrame(g, 4, frameY, aboutWidth, aboutHeight, 512);
                    }
                    int lineY = scrollPos;
                    int line = 0;
                    for (; line < wrappedLineCount && lineY <= frameY  + 6  + headerHeight  + 8  + scrollerHeight; lineY += BitmapFont.getGlyphHeight(0), line++) {
                        BitmapFont.clipEnabled = true;
                        // Lines start drawing from one glyph height above the window top, so lines
                        // scrolled fully above it are skipped; the loop stops once a line starts
                        // below the window bottom.
                        if (lineY >= frameY  + 6  + headerHeight  + 8  - BitmapFont.getGlyphHeight(0)) {
                            BitmapFont.drawString(0, wrappedLines[line].toString(), 4  + (aboutWidth >> 1), lineY, 0x11);
                        }
                        BitmapFont.clipEnabled = false;
                    }
                    g.popClip();
                    scrollingAnim = false;
                    return true;
                }
                case 26:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, MarkupCanvas.texts[19], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 27:
                    break;
                case 28:
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                        drawCenteredLine(g, MarkupCanvas.texts[53], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 29:
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                        drawCenteredLine(g, MarkupCanvas.texts[126], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 30:
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                        drawCenteredLine(g, MarkupCanvas.texts[127], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 31:
                case 32: {
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                    }
                    if (!MarkupCanvas.repaintedLast && !super.needsRepaint) {
                        return true;
                    }
                    int lineHeight = BitmapFont.getGlyphHeight(0);
                    // The frame height follows the table text but never exceeds the space below
                    // the heading image.
                    drawFrame(g, (MarkupCanvas.screenWidth  - scoreTableWidth) / 2  - 4, images[2].getHeight()  + 5, scoreTableWidth  + 8, Math.min(MarkupCanvas.screenHeight  - (2  + images[2].getHeight()  + 4  + 4), super.totalHeight  + 8  + 3  + lineHeight), 512);
                    g.setColor(0xeacf9a);
                    g.fillRect((MarkupCanvas.screenWidth  - scoreTableWidth) / 2, 2  + images[2].getHeight()  + 4  + 3, scoreTableWidth, lineHeight);
                    BitmapFont.drawString(0, MarkupCanvas.currentScreen == 0x20 ? MarkupCanvas.texts[89] : MarkupCanvas.texts[90], MarkupCanvas.screenWidth  >> 1, 2  + images[2].getHeight()  + 4  + 3, 0x11);
                    drawLines(g, (MarkupCanvas.screenWidth  - scoreTableWidth) / 2, 2  + images[2].getHeight()  + 4  + 3  + lineHeight);
                    return true;
                }
                case 35:
                    paintFlag = 0xff;
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        // A full repaint queues the whole field so the units are redrawn over the
                        // new backdrop.
                        if (ballCount != 0 && (gamePhase == 4 && !roundCleared || gamePhase == 2)) {
                            addRedrawBox(fieldLeft, fieldTop, fieldWidth, fieldHeight, 1);
                        }
                    } else if (redrawBoxCount > 0 && (gamePhase == 4 && !roundCleared || gamePhase == 2)) {
                        // A partial repaint redraws the backdrop under each queued box; during
                        // play each box is grown by 3 pixels on every side, during filling boxes
                        // are used as queued.
                        int margin, growth;
                        growth = (margin = gamePhase == 2 ? 0 : 3) << 1;
                        for (int i = 0; i < redrawBoxCount; i++) {
                            int[] box;
                            if ((box = redrawBoxes[i])[4] != 0) {
                                drawStatus(g, box[0]  - margin, box[1]  - margin, box[2]  + growth, box[3]  + growth);
                            }
                        }
                    }
                    switch (gamePhase) {
                        case 0: {
                            if (MarkupCanvas.repaintedLast) {
                                drawFrame(g, dialogX, dialogY, 120, panelHeight, 512);
                            } else if (super.needsRepaint) {
                                g.intersectClip(dialogTextX, dialogTextY, 100, dialogTextHeight);
                                drawFrame(g, dialogX, dialogY, 120, panelHeight, 512);
                                g.popClip();
                            }
                            if (animPhase != 10) {
                                drawPanel(g);
                                break;
                            }
                            if (MarkupCanvas.repaintedLast) {
                                BitmapFont.drawString(0, GMIDlet.texts[25], dialogTitleX, dialogTitleY, 20);
                            }
                            if (!MarkupCanvas.repaintedLast && !super.needsRepaint) {
                                break;
                            }
                            drawLines(g, dialogTextX, dialogTextY);
                            break;
                        }
                        case 1:
                            if (MarkupCanvas.repaintedLast) {
                                if (campaignMode) {
                                    MarkupCanvas.scratchBuffer.setLength(0);
                                    MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[39]).append(' ');
                                    MarkupCanvas.scratchBuffer.append(level);
                                    drawCenteredLine(g, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.screenWidth);
                                    break;
                                }
                                BitmapFont.drawString(0, GMIDlet.texts[40], MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x11);
                            }
                            break;
                        case 2:
                            g.pushClipRect(fieldLeft, fieldTop, fieldWidth, fieldHeight);
                            Unit.drawAll(g);
                            g.popClip();
                            redrawBoxCount = 0;
                            Unit.advanceAll();
                            break;
                        case 3:
                        case 4:
                            // The score box is eight digits wide against the right edge, and the
                            // number is right-aligned in it.
                            if (MarkupCanvas.repaintedLast || scoreChanged) {
                                int scoreWidth = BitmapFont.stringWidth(1, "00000000");
                                int scoreHeight = BitmapFont.getGlyphHeight(1)  - 2;
                                int scoreX = MarkupCanvas.screenWidth  - scoreWidth  - 1;
                                g.setColor(0x242424);
                                g.fillRect(scoreX  + 1, 2, scoreWidth  - 2, scoreHeight);
                                if (score >= 0) {
                                    MarkupCanvas.scratchBuffer.setLength(0);
                                    MarkupCanvas.scratchBuffer.append(score);
                                    BitmapFont.drawString(1, MarkupCanvas.scratchBuffer.toString(), scoreX  + scoreWidth  - 4, 1, 0x18);
                                }
                                scoreChanged = false;
                            }
                            if (MarkupCanvas.repaintedLast || targetChanged) {
                                // The target counter is not shown on the riddle level, where the
                                // riddle itself carries the target.
                                if (!(level == 4 && campaignMode)) {
                                    int digitsWidth = BitmapFont.stringWidth(1, "000");
                                    if (!MarkupCanvas.repaintedLast) {
                                        drawStatus(g, 5, 2, digitsWidth  + 18  + BitmapFont.stringWidth(1, MarkupCanvas.texts[30])  + 3, 16);
                                    }
                                    drawCounter(g, targetSum, 5, 2);
                                    targetChanged = false;
                                }
                            }
                            if (MarkupCanvas.repaintedLast || timeChanged) {
                                // Bar height is the screen height less 28 and the fill is
                                // proportional to time left: on a 208-pixel screen the bar is 180
                                // high, and 30 s left of 60 s fills 90.
                                int barHeight = MarkupCanvas.screenHeight  - 28;
                                int fillHeight = timeLeft > 0 ? timeLeft * barHeight / timeLimit : 0;
                                int borderTop = 16;
                                int borderHeight = MarkupCanvas.screenHeight  - 28;
                                int tileTop = 16;
                                int tileSpan = borderHeight;
                                int fillTop = 16  + (MarkupCanvas.screenHeight  - 28)  - fillHeight;
                                int drawHeight = fillHeight;
                                int halfTime = timeLimit / 2;
                                int fifthTime = timeLimit / 5;
                                int shineTop = fillTop + 1;
                                int shineHeight = drawHeight  - 1;
                                // On a partial repaint the side border is redrawn only over the
                                // shrunk part, with tiles aligned from the bar's top; under the
                                // condition below the fill is reduced to the grown strip or a
                                // one-pixel line at the new top.
                                if (!MarkupCanvas.repaintedLast) {
                                    int shrink = timeBarHeight  - fillHeight;
                                    borderHeight = shrink;
                                    tileSpan = shrink;
                                    if (shrink > 0) {
                                        borderTop = 16  + (MarkupCanvas.screenHeight  - 28)  - timeBarHeight;
                                        int emptyHeight;
                                        tileTop = (emptyHeight = MarkupCanvas.screenHeight  - 28  - timeBarHeight)  - emptyHeight % bubbleSprites.frameHeight(16);
                                        tileTop += 16;
                                        tileSpan += borderTop  - tileTop;
                                    }
                                    if ((timeBarHeight >= halfTime && fillHeight >= halfTime) || (timeBarHeight < halfTime && fillHeight < halfTime && timeBarHeight >= fifthTime && fillHeight >= fifthTime)) {
                                        if (fillHeight > timeBarHeight) {
                                            fillTop = 16  + (MarkupCanvas.screenHeight  - 28)  - fillHeight;
                                            drawHeight = fillHeight  - timeBarHeight;
                                            shineTop = fillTop + 1;
                                            shineHeight = drawHeight  - 1;
                                        } else if (fillHeight < timeBarHeight) {
                                            fillTop = 16  + (MarkupCanvas.screenHeight  - 28)  - fillHeight;
                                            drawHeight = 1;
                                            shineTop = 0;
                                            shineHeight = 0;
                                        }
                                    }
                                }
                                if (tileSpan > 0) {
                                    g.pushClipRect(MarkupCanvas.screenWidth  - bubbleSprites.frameWidth(16), borderTop, bubbleSprites.frameWidth(16), borderHeight);
                                    for (int tileY = tileTop; tileY < tileTop  + tileSpan; tileY += bubbleSprites.frameHeight(16)) {
                                        bubbleSprites.drawFrame(g, 16, MarkupCanvas.screenWidth, tileY, 0x18);
                                    }
                                    g.popClip();
                                }
                                if (drawHeight > 0) {
                                    int fillColor, shineColor;
                                    // The fill colour changes when time left drops below half and
                                    // again below a fifth of the limit.
                                    if (timeLeft >= halfTime) {
                                        fillColor = 4169727;
                                        shineColor = 6283263;
                                    } else if (timeLeft >= fifthTime) {
                                        fillColor = 16736063;
                                        shineColor = 16752447;
                                    } else {
                                        fillColor = 16727871;
                                        shineColor = 16736191;
                                    }
                                    g.setColor(fillColor);
                                    g.fillRect(MarkupCanvas.screenWidth  - 9, fillTop, 5, drawHeight);
                                    if (shineHeight > 0) {
                                        g.setColor(shineColor);
                                        g.fillRect(MarkupCanvas.screenWidth  - 9  + 1, shineTop, 2, shineHeight);
                                    }
                                }
                                timeBarHeight = fillHeight;
                                timeChanged = false;
                            }
                            if (!timeUp) {
                                // Units are drawn every frame during play, but during the riddle
                                // or a round result only on full repaints.
                                if ((gamePhase == 4 && !roundCleared) || ((gamePhase == 3 || roundCleared) && MarkupCanvas.repaintedLast)) {
                                    g.pushClipRect(fieldLeft, fieldTop, fieldWidth, fieldHeight);
                                    Unit.drawAll(g);
                                    g.popClip();
                                }
                                redrawBoxCount = 0;
                                if ((gamePhase == 4 && !roundCleared) || ((gamePhase == 3 || roundCleared) && MarkupCanvas.repaintedLast)) {
                                    Unit.advanceAll();
                                }
                                // The combo banner is drawn each frame while shown; when it ends,
                                // its band is queued so the backdrop covers it.
                                if (comboLevel != -1 && level != 4) {
                                    comboShown = true;
                                    switch (comboLevel) {
                                        case 0:
                                            drawShadowedText(g, 0, MarkupCanvas.texts[62], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        case 1:
                                            drawShadowedText(g, 0, MarkupCanvas.texts[64], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        case 2:
                                            drawShadowedText(g, 0, MarkupCanvas.texts[63], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        case 3:
                                            drawShadowedText(g, 0, MarkupCanvas.texts[65], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (comboShown) {
                                    comboShown = false;
                                    addRedrawBox(0, (MarkupCanvas.screenHeight  >> 1)  - 8, MarkupCanvas.screenWidth, 16, 8);
                                }
                                // The spawn-stop picture is drawn on full repaints only.
                                if (spawnStopped && level != 4) {
                                    if (MarkupCanvas.repaintedLast) {
                                        drawPyramid(g, bubbleSprites.frameWidth(17), 26, MarkupCanvas.screenWidth  - bubbleSprites.frameWidth(17)  - bubbleSprites.frameWidth(16));
                                    }
                                    // spawnStopTimer counts paint frames; after 500 spawning
                                    // resumes.
                                    spawnStopTimer++;
                                    if (spawnStopTimer > 500) {
                                        spawnStopTimer = 0;
                                        spawnStopped = false;
                                    }
                                }
                                if (gamePhase == 4 && !roundCleared) {
                                    bubbleSprites.drawFrame(g, 0, cursorX  + ballFont.frameWidth(0) / 2, cursorY  + ballFont.frameHeight(0) / 2, 0x18);
                                }
                                if (gamePhase == 3 && MarkupCanvas.repaintedLast) {
                                    // The riddle box sits just above the screen centre and the
                                    // round caption below it, spaced by the riddle's wrapped
                                    // height.
                                    int riddleY = MarkupCanvas.screenHeight  / 2  - 10;
                                    drawMessageBox(g, 0, riddleText, MarkupCanvas.screenWidth  - 2 * bubbleSprites.frameWidth(16), riddleY);
                                    int roundY = riddleY + (wrappedHeight  + 8  + 2  + Math.max(3, 2));
                                    drawMessageBox(g, 0, roundLabel, MarkupCanvas.screenWidth  - 2 * bubbleSprites.frameWidth(16), roundY);
                                    int hintY = MarkupCanvas.screenHeight  - BitmapFont.getGlyphHeight(0);
                                    drawShadowedText(g, 0, MarkupCanvas.texts[17], 0xffffff, 0, MarkupCanvas.screenWidth  / 2, hintY, 0x11);
                                } else if (roundCleared && MarkupCanvas.repaintedLast) {
                                    drawCenteredLine(g, roundSuccess ? MarkupCanvas.texts[20] : MarkupCanvas.texts[21], MarkupCanvas.screenWidth);
                                }
                            }
                            // The running sum is shown only in the campaign, outside the riddle
                            // phase, when option byte 5 is 1 and option byte 4 is 0.
                            if (flags[5] == 1 && flags[4] == 0 && (campaignMode && (gamePhase != 3 && (MarkupCanvas.repaintedLast || sumChanged || cursorDirty)))) {
                                drawNumberBox(g, currentSum, 5, MarkupCanvas.screenHeight  - 6  - 6  + (12  - BitmapFont.getGlyphHeight(1) >> 1));
                                sumChanged = false;
                            }
                            // The warning blinks while time left lies between an eighth and a
                            // sixth of the limit, on 3 of every 5 frames: with a 60000 ms limit,
                            // between 7500 and 10000 ms.
                            if ((timeLeft <= timeLimit / 6 && timeLeft > timeLimit / 8) && stageTicks % 5 < 3 && level != 4 && comboLevel == -1) {
                                drawCenteredLine(g, MarkupCanvas.texts[61], MarkupCanvas.screenWidth);
                                addRedrawBox(boxX, boxY, boxWidth  + 1, boxHeight  + 1, 8);
                            }
                            break;
                        case 5:
                            if (MarkupCanvas.repaintedLast) {
                                if (!campaignMode) {
                                    BitmapFont.drawString(0, GMIDlet.texts[26], MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                    break;
                                } else {
                                    if (level != 4) {
                                        if (!MarkupCanvas.repaintedLast && !MarkupCanvas.movedLast) {
                                            break;
                                        }
                                        int resultHeight = 20  + BitmapFont.getGlyphHeight(0)  + 5;
                                        int maxLabelWidth = 0;
                                        int maxValueWidth = 0;
                                        int rowStep = 5  + BitmapFont.getGlyphHeight(0);
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[39]).append(' ').append(level).append(" ").append(MarkupCanvas.texts[114]);
                                        String heading = MarkupCanvas.scratchBuffer.toString();
                                        // Seconds used become mm:ss digit by digit: 75 s gives
                                        // 01:15.
                                        int seconds = (timeLimit  - timeLeft) / 1000;
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(seconds / 60 / 10);
                                        MarkupCanvas.scratchBuffer.append(seconds / 60 % 10);
                                        MarkupCanvas.scratchBuffer.append(":");
                                        MarkupCanvas.scratchBuffer.append(seconds % 60 / 10);
                                        MarkupCanvas.scratchBuffer.append(seconds % 60 % 10);
                                        String timeText = MarkupCanvas.scratchBuffer.toString();
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(ballsPlaced);
                                        String ballsText = MarkupCanvas.scratchBuffer.toString();
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(comboCount);
                                        String combosText = MarkupCanvas.scratchBuffer.toString();
                                        for (int row = 0; row < 3; row++) {
                                            int labelWidth, valueWidth;
                                            switch (row) {
                                                case 1:
                                                    labelWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[66]);
                                                    valueWidth = BitmapFont.stringWidth(0, ballsText);
                                                    break;
                                                case 2:
                                                    labelWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[24]);
                                                    valueWidth = BitmapFont.stringWidth(0, combosText);
                                                    break;
                                                default:
                                                    labelWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[38]);
                                                    valueWidth = BitmapFont.stringWidth(0, timeText);
                                                    break;
                                            }
                                            if (labelWidth > maxLabelWidth) {
                                                maxLabelWidth = labelWidth;
                                            }
                                            if (valueWidth > maxValueWidth) {
                                                maxValueWidth = valueWidth;
                                            }
                                            resultHeight += rowStep  + 5;
                                        }
                                        // The panel is as wide as the heading or the widest label
                                        // plus value with 10 pixels between, plus 20 pixels of
                                        // margins.
                                        int resultWidth = 20  + Math.max(BitmapFont.stringWidth(0, heading), maxLabelWidth  + 10  + maxValueWidth);
                                        int resultX = MarkupCanvas.screenWidth  - resultWidth >> 1;
                                        int resultY = (MarkupCanvas.contentHeight  - 12  - BitmapFont.getGlyphHeight(0)  - Math.max(3, 1)  - resultHeight) / 2;
                                        drawFrame(g, resultX, resultY, resultWidth, resultHeight, 512);
                                        int headingY = resultY + 10;
                                        BitmapFont.drawString(0, heading, resultX  + (resultWidth >> 1), headingY, 0x11);
                                        int rowY = headingY + (BitmapFont.getGlyphHeight(0)  + 5);
                                        int iconX = resultX  + 10 + maxLabelWidth  / 2;
                                        for (int row = 0; row < 3; row++) {
                                            switch (row) {
                                                case 1:
                                                    bubbleSprites.drawFrame(g, 15, iconX  - (bubbleSprites.frameWidth(18) >> 1)  - 5, rowY, 0x11);
                                                    BitmapFont.drawString(0, GMIDlet.texts[66], iconX + bubbleSprites.frameWidth(18)  + 10, rowY, 0x11);
                                                    BitmapFont.drawString(0, ballsText, iconX + bubbleSprites.frameWidth(18)  + 10, rowY + BitmapFont.getGlyphHeight(0)  - 3, 0x11);
                                                    break;
                                                case 2:
                                                    bubbleSprites.drawFrame(g, 14, iconX  - (bubbleSprites.frameWidth(18) >> 1)  - 5, rowY, 0x11);
                                                    BitmapFont.drawString(0, GMIDlet.texts[24], iconX + bubbleSprites.frameWidth(18)  + 10, rowY, 0x11);
                                                    BitmapFont.drawString(0, combosText, iconX + bubbleSprites.frameWidth(18)  + 10, rowY + BitmapFont.getGlyphHeight(0)  - 3, 0x11);
                                                    break;
                                                default:
                                                    bubbleSprites.drawFrame(g, 18, iconX  - (bubbleSprites.frameWidth(18) >> 1)  - 5, rowY, 0x11);
                                                    BitmapFont.drawString(0, GMIDlet.texts[38], iconX + bubbleSprites.frameWidth(18)  + 10, rowY, 0x11);
                                                    BitmapFont.drawString(0, timeText, iconX + bubbleSprites.frameWidth(18)  + 10, rowY + BitmapFont.getGlyphHeight(0)  - 3, 0x11);
                                                    break;
                                            }
                                            rowY += 5  + BitmapFont.getGlyphHeight(0)  + 5;
                                        }
                                        break;
                                    }
                                    // The riddle level shows the round points, or the final score
                                    // after stage 5.
                                    if (stage != 5) {
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[67]).append(' ').append(roundScore).append(' ').append(MarkupCanvas.texts[68]);
                                        drawCenteredLine(g, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.screenWidth);
                                        break;
                                    }
                                    MarkupCanvas.scratchBuffer.setLength(0);
                                    MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[69]).append(' ').append(score).append(".");
                                    drawCenteredLine(g, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.screenWidth);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // stageTicks counts game paints, which is what the filling pace, spawning and
                    // blinking rely on.
                    stageTicks++;
                    paintFlag = 0;
                    return true;
                case 36:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, !campaignMode ? MarkupCanvas.texts[22] : MarkupCanvas.texts[23], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 37:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, MarkupCanvas.texts[27], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 38:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, MarkupCanvas.texts[54], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 50:
                    question = GMIDlet.labels[0];
                    break;
                case 51:
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                        drawList(g);
                    }
                    return true;
                default:
                    return true;
            }
            // Prompt screens that did not set their own question use texts[18].
            if (question == null) {
                question = MarkupCanvas.texts[18];
            }
            if (MarkupCanvas.repaintedLast) {
                drawBackground(g);
                drawCenteredLine(g, question, MarkupCanvas.screenWidth);
            }
        }
        return true;
    }

    /**
     * Maps the selected soft key to an action for the current screen. Labels are compared by
     * identity with keyLabels entries, so only the same String objects match; selectedCommand is
     * cleared afterwards, and any exception is swallowed.
     */
    public final boolean processCommand() {
        try {
            if (super.processCommand()) return true;
            switch (MarkupCanvas.currentScreen) {
                case 8:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[6])
                        MarkupCanvas.pressKeys(524288L);
                    break;
                case 12:
                case 13:
                case 15: {
                    String label;
                    if ((label = MarkupCanvas.selectedCommand.getLabel()) == MarkupCanvas.keyLabels[0] || label == MarkupCanvas.keyLabels[17])
                        MarkupCanvas.pressKeys(327680L);
                    break;
                }
                case 16:
                case 17:
                case 18:
                case 22:
                case 31:
                case 32:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[1]) {
                        MarkupCanvas.pressKeys(524288L);
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[7])
                        MarkupCanvas.showScreen(38, true);
                    break;
                case 26:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        // Leaving a running game: a non-zero endless score is submitted and saved,
                        // the board is emptied and the main menu opens.
                        currentSum = 0;
                        if (score != 0 && !campaignMode) {
                            this.submitScore(score);
                            PlayScreen.save();
                        }
                        choice = 1;
                        ballCount = 0;
                        for (int i = 0; i < 64; ++i) balls[i] = null;

                        this.gameOver2 = false;
                        MarkupCanvas.showScreen(12, true);
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12])
                        MarkupCanvas.showScreen(13, true);
                    break;
                case 27:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        MarkupCanvas.showScreen(-9, true);
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12])
                        MarkupCanvas.showScreen(12, true);
                    break;
                case 28:
                case 29:
                case 30:
                case 50:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        choice = 0;
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12]) {
                        choice = 1;
                        actionHandled = true;
                    }
                    break;
                case 35:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[14]) {
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[7]) {
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[5])
                        MarkupCanvas.showScreen(13, true);
                    break;
                case 36:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        // Retrying after a time-out: the campaign reloads its saved position,
                        // endless play starts again from 0 points.
                        if (campaignMode) this.restoreSavedGame();
                        else score = 0;
                        nextPhase = 1;
                        MarkupCanvas.showScreen(35, true);
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12])
                        MarkupCanvas.showScreen(12, true);
                    break;
                case 37:
                case 38:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[7])
                        actionHandled = true;
                    break;
                case 52:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[16]) {
                        choice = 0;
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[1]) {
                        choice = 1;
                        actionHandled = true;
                    }
                    break;
                case 53:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[16]) {
                        choice = 0;
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[1]) {
                        choice = 1;
                        actionHandled = true;
                    }
            }
            // Clearing the command makes sure it is handled only once.
            MarkupCanvas.selectedCommand = null;
            MarkupCanvas.activeDisplayable = null;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * On return from an interruption the pause screen opens and the screen to go back to is
     * remembered. Nothing happens when already paused or pausing, before startup (-2), or on the
     * language list, which is only repainted.
     */
    public final void onResume() {
        if (MarkupCanvas.currentScreen == -2 || MarkupCanvas.currentScreen == 8 || MarkupCanvas.pendingScreen == 8 || MarkupCanvas.currentScreen == 51) {
            if (MarkupCanvas.currentScreen == 51) {
                MarkupCanvas.forceRepaint = true;
                MarkupCanvas.moved = true;
            }
            return;
        }
        // A reset is requested for every screen except -11.
        if (MarkupCanvas.currentScreen != -11) MarkupCanvas.requestReset();
        this.targetScreen = MarkupCanvas.pendingScreen != -1 ? MarkupCanvas.pendingScreen : MarkupCanvas.currentScreen;
        MarkupCanvas.showScreen(8, true);
    }

    // Creates the next ball of the row and appends it to the ball list.
    private static void addBall(int y) {
        // Every eighth unit starts a new row at column 0.
        if ((PlayScreen.ballsPlaced & 7) == 0) PlayScreen.nextColumn = 0;
        int x = Unit.gridLeft;
        x += PlayScreen.nextColumn * PlayScreen.ballFont.frameWidth(0);
        int kind;
        int value;
        // On the riddle board the kind comes from the row and the value from the column: the 20th
        // unit, with 19 placed before it, is row 2, kind 4, column 3, value 3, which counts as 4.
        if (PlayScreen.level == 4 && campaignMode) {
            kind = PlayScreen.riddleRowKinds[PlayScreen.ballsPlaced / 8 % 8];
            value = PlayScreen.nextColumn;
        } else {
            // Both remainders can be negative; negative kinds are flipped with ~ below, so -3
            // becomes 2.
            kind = (byte) (random.nextInt() % PlayScreen.kindRange);
            value = random.nextInt() % PlayScreen.valueRange;
        }
        if (kind < 0) {
            kind = (byte) ~kind;
        }
        // Kinds from 10 up, used only by riddle rows, skip both the special-kind limit and the
        // streak count.
        if ((kind >= 5 || kind == 2) && kind < 10) kind = PlayScreen.limitSpecialKind(kind);
        if ((kind >= 5 || kind == 2) && kind < 10) {
            ++PlayScreen.specialStreak;
            if (PlayScreen.specialStreak > 4) kind = 1;
        }
        // Negative values below negativeLimit are flipped, then more than four negatives in a row
        // flip the next one as well.
        if (value < 0) {
            if (value < PlayScreen.negativeLimit) value ^= -1;
        }
        if (value < 0) {
            ++PlayScreen.negativeStreak;
            if (PlayScreen.negativeStreak > 4) value ^= -1;
        }
        Unit unit = new Unit(kind, value, x, y);
        PlayScreen.balls[PlayScreen.ballCount++] = unit;
        ++PlayScreen.ballsPlaced;
        ++PlayScreen.nextColumn;
    }

    /**
     * Resets per-level state and sets the time limit and difficulty from stage, level and mode. It
     * must run after those are final and before units are placed, because addBall and the spawner
     * read kindRange, valueRange, negativeLimit and initialBalls.
     */
    private void prepareStage() {
        int stageLimit;
        PlayScreen.timeBarHeight = 0;
        Unit.showNumbers();
        PlayScreen.timeUp = false;
        PlayScreen.hintShown = false;
        PlayScreen.maxTarget = 0;
        Unit.cellWidth = PlayScreen.ballFont.frameWidth(0);
        Unit.cellHeight = PlayScreen.ballFont.frameHeight(0);
        PlayScreen.cursorX = Unit.gridLeft + 3 * PlayScreen.ballFont.frameWidth(0);
        PlayScreen.cursorY = Unit.maxY;
        PlayScreen.ballsPlaced = 0;
        PlayScreen.targetChanged = false;
        PlayScreen.newTargetNeeded = true;
        PlayScreen.dirty = false;
        PlayScreen.garbageKind = 0;
        PlayScreen.nextColumn = 0;
        PlayScreen.currentSum = 0;
        PlayScreen.dropDelay = 0;
        PlayScreen.isMuted2 = false;
        PlayScreen.spawnStopped = false;
        PlayScreen.comboCount = 0;
        PlayScreen.stageTicks = 0;
        PlayScreen.comboLevel = -1;
        PlayScreen.specialStreak = 0;
        PlayScreen.isActive = false;
        PlayScreen.hasWon = false;
        PlayScreen.negativeStreak = 0;
        PlayScreen.spawnStopTimer = 0;
        PlayScreen.effectTriggered = false;
        PlayScreen.flashing = false;
        if (campaignMode) {
            // Stages above 5 use 90 s less 2 s for each step above 20, counted as 20 + (stage − 5)
            // × 3 + level; stage 6 level 2 gives 25, so 80 s.
            PlayScreen.timeLimit = 1000 * levelTimeLimits[(PlayScreen.stage - 1) % 5 * 3 + (PlayScreen.level - 1)];
            if (PlayScreen.stage > 5) {
                PlayScreen.timeLimit = 90000;
                stageLimit = 20 + (PlayScreen.stage - 5) * 3 + PlayScreen.level;
                if (stageLimit > 20) PlayScreen.timeLimit -= 2000 * (stageLimit - 20);
            }
        } else {
            // Endless play has 120 s less 2 s per level above 20: level 25 gets 110 s.
            PlayScreen.timeLimit = 120000;
            if (PlayScreen.level > 20) PlayScreen.timeLimit -= 2000 * (PlayScreen.level - 20);
        }
        // Every limit is then cut to two thirds with 2 s as the minimum: 110 s becomes 73333 ms.
        PlayScreen.timeLimit = PlayScreen.timeLimit * 2 / 3;
        if (PlayScreen.timeLimit < 2000) PlayScreen.timeLimit = 2000;

        PlayScreen.timeLeft = PlayScreen.timeLimit;
        if (!campaignMode) {
            // Endless difficulty grows with level: value range, negatives, kinds and starting
            // units rise, with fixed steps from level 6 on; stage here is the one picked from the
            // endless menu.
            if (PlayScreen.level == 1) {
                PlayScreen.valueRange = PlayScreen.stage + 2;
                PlayScreen.negativeLimit = 0;
                PlayScreen.kindRange = 2;
                PlayScreen.initialBalls = 24;
                PlayScreen.maxTarget = 10;
            }
            switch (PlayScreen.stage) {
                case 1: {
                    if (PlayScreen.level == 2 || PlayScreen.level == 3 || PlayScreen.level == 4) {
                        PlayScreen.valueRange = PlayScreen.stage + 2;
                        PlayScreen.maxTarget = 20;
                        PlayScreen.initialBalls = 24;
                        if (PlayScreen.level == 2) {
                            PlayScreen.negativeLimit = 0;
                        } else {
                            PlayScreen.negativeLimit = -1;
                        }
                        if (PlayScreen.level == 4) {
                            PlayScreen.kindRange = 5;
                        } else {
                            PlayScreen.kindRange = 3;
                        }
                    }
                    if (PlayScreen.level != 5) break;
                    PlayScreen.maxTarget = 25;
                    PlayScreen.valueRange = 4;
                    PlayScreen.negativeLimit = -2;
                    PlayScreen.kindRange = 5;
                    PlayScreen.initialBalls = 32;
                    break;
                }
                case 2: {
                    if (PlayScreen.level == 2) {
                        PlayScreen.maxTarget = 15;
                        PlayScreen.valueRange = 4;
                        PlayScreen.negativeLimit = 0;
                        PlayScreen.kindRange = 5;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 3) {
                        PlayScreen.maxTarget = 20;
                        PlayScreen.valueRange = 4;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 5;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level != 4 && PlayScreen.level != 5) break;
                    PlayScreen.maxTarget = 25;
                    PlayScreen.valueRange = 5;
                    PlayScreen.negativeLimit = -2;
                    PlayScreen.kindRange = 5;
                    PlayScreen.initialBalls = 32;
                    break;
                }
                case 3: {
                    if (PlayScreen.level == 2) {
                        PlayScreen.maxTarget = 15;
                        PlayScreen.valueRange = 5;
                        PlayScreen.negativeLimit = 0;
                        PlayScreen.kindRange = 3;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 3) {
                        PlayScreen.maxTarget = 20;
                        PlayScreen.valueRange = 5;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 4;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level != 4 && PlayScreen.level != 5) break;
                    PlayScreen.maxTarget = 25;
                    PlayScreen.valueRange = 6;
                    PlayScreen.negativeLimit = -3;
                    PlayScreen.kindRange = 5;
                    PlayScreen.initialBalls = 32;
                    break;
                }
                case 4:
                case 5: {
                    if (PlayScreen.level == 2) {
                        PlayScreen.maxTarget = 15;
                        PlayScreen.valueRange = 6;
                        PlayScreen.negativeLimit = -1;
                        PlayScreen.kindRange = 3;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 3) {
                        PlayScreen.maxTarget = 20;
                        PlayScreen.valueRange = 6;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 4;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level != 4 && PlayScreen.level != 5) break;
                    PlayScreen.maxTarget = 25;
                    PlayScreen.valueRange = 7;
                    PlayScreen.negativeLimit = -3;
                    PlayScreen.kindRange = 5;
                    PlayScreen.initialBalls = 32;
                    break;
                }
            }
            if (PlayScreen.level > 5 && PlayScreen.level <= 9) {
                PlayScreen.maxTarget = 25;
                PlayScreen.valueRange = 7;
                PlayScreen.negativeLimit = -3;
                if (PlayScreen.level < 8) {
                    PlayScreen.kindRange = 6;
                } else {
                    PlayScreen.kindRange = 7;
                }
                PlayScreen.initialBalls = 32;
            }
            if (PlayScreen.level > 9 && PlayScreen.level <= 13) {
                PlayScreen.maxTarget = 25;
                PlayScreen.valueRange = 7;
                PlayScreen.negativeLimit = -3;
                if (PlayScreen.level < 12) {
                    PlayScreen.kindRange = 8;
                } else {
                    PlayScreen.kindRange = 9;
                }
                PlayScreen.initialBalls = 40;
            }
            if (PlayScreen.level > 13) {
                PlayScreen.maxTarget = 25;
                PlayScreen.valueRange = 7;
                PlayScreen.negativeLimit = -3;
                if (PlayScreen.level > 19) {
                    PlayScreen.kindRange = 13;
                } else if (PlayScreen.level > 17) {
                    PlayScreen.kindRange = 12;
                } else if (PlayScreen.level > 15) {
                    PlayScreen.kindRange = 11;
                } else {
                    PlayScreen.kindRange = 10;
                }
                PlayScreen.initialBalls = 40;
            }
        }
        if (campaignMode) {
            // Campaign targets start from 10; valueRange is added at the end of this method.
            PlayScreen.maxTarget = 10;
            switch (PlayScreen.stage) {
                case 1: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.valueRange = 3;
                        PlayScreen.negativeLimit = 0;
                        PlayScreen.kindRange = 2;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.valueRange = 4;
                        PlayScreen.negativeLimit = 0;
                        PlayScreen.kindRange = 3;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.valueRange = 5;
                    PlayScreen.negativeLimit = -1;
                    PlayScreen.kindRange = 3;
                    PlayScreen.initialBalls = 24;
                    break;
                }
                case 2: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.valueRange = 5;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 4;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.valueRange = 6;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 5;
                        PlayScreen.initialBalls = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.valueRange = 7;
                    PlayScreen.negativeLimit = -3;
                    PlayScreen.kindRange = 6;
                    PlayScreen.initialBalls = 32;
                    break;
                }
                case 3: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.valueRange = 5;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 5;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.valueRange = 6;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 6;
                        PlayScreen.initialBalls = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.valueRange = 6;
                    PlayScreen.negativeLimit = -3;
                    PlayScreen.kindRange = 7;
                    PlayScreen.initialBalls = 32;
                    break;
                }
                case 4: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.valueRange = 6;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 7;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.valueRange = 7;
                        PlayScreen.negativeLimit = -3;
                        PlayScreen.kindRange = 8;
                        PlayScreen.initialBalls = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.valueRange = 7;
                    PlayScreen.negativeLimit = -3;
                    PlayScreen.kindRange = 9;
                    PlayScreen.initialBalls = 32;
                    break;
                }
                case 5: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.valueRange = 6;
                        PlayScreen.negativeLimit = -2;
                        PlayScreen.kindRange = 10;
                        PlayScreen.initialBalls = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.valueRange = 7;
                        PlayScreen.negativeLimit = -3;
                        PlayScreen.kindRange = 10;
                        PlayScreen.initialBalls = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.valueRange = 8;
                    PlayScreen.negativeLimit = -3;
                    PlayScreen.kindRange = 10;
                    PlayScreen.initialBalls = 40;
                    break;
                }
            }
            if (PlayScreen.stage > 5) {
                PlayScreen.valueRange = 8;
                PlayScreen.negativeLimit = -3;
                if (PlayScreen.stage > 7) {
                    PlayScreen.kindRange = 13;
                } else if (PlayScreen.stage > 6) {
                    PlayScreen.kindRange = 12;
                } else {
                    PlayScreen.kindRange = 11;
                }
                PlayScreen.initialBalls = 40;
            }
            // The riddle level uses 48 units, six rows of eight, spawns nothing, and loads the
            // riddles once per stage.
            if (PlayScreen.level == 4 && PlayScreen.stage <= 5) {
                PlayScreen.valueRange = 7;
                PlayScreen.negativeLimit = 0;
                PlayScreen.kindRange = 6;
                PlayScreen.initialBalls = 48;
                PlayScreen.spawnStopped = true;
                if (!PlayScreen.riddlesLoaded) {
                    // Stage 1 loads 20 riddles and later stages 10 per stage number; usedRiddles
                    // gets one slot per round.
                    PlayScreen.riddleCount = PlayScreen.stage * 10;
                    if (PlayScreen.stage == 1) PlayScreen.riddleCount += 10;
                    PlayScreen.riddleTexts = null;
                    PlayScreen.riddleTexts = new String[PlayScreen.riddleCount];
                    PlayScreen.riddleAnswers = null;
                    PlayScreen.riddleAnswers = new byte[PlayScreen.riddleCount];
                    PlayScreen.usedRiddles = null;
                    PlayScreen.usedRiddles = new int[PlayScreen.stage];
                    for (stageLimit = 0; stageLimit < PlayScreen.stage; ++stageLimit) PlayScreen.usedRiddles[stageLimit] = 100;

                    PlayScreen.usedRiddleCount = 0;
                    PlayScreen.isRecording = false;
                    DataInputStream dataInputStream = null;
                    MarkupCanvas.scratchBuffer.setLength(0);
                    // Option byte 4 chooses the file set "/qe", "/qm" or "/qh", followed by the
                    // stage number and ".bin".
                    switch (PlayScreen.flags[4]) {
                        case 0: {
                            MarkupCanvas.scratchBuffer.append("/qe");
                            break;
                        }
                        case 1: {
                            MarkupCanvas.scratchBuffer.append("/qm");
                            break;
                        }
                        case 2: {
                            MarkupCanvas.scratchBuffer.append("/qh");
                            break;
                        }
                    }
                    MarkupCanvas.scratchBuffer.append(PlayScreen.stage).append(".bin");
                    try {
                        Class clazz = MarkupCanvas.instance.getClass();
                        String name = MarkupCanvas.scratchBuffer.toString();
                        // Resource names are read from the "/b" folder, so "/qe2.bin" becomes
                        // "/b/qe2.bin".
                        if (!name.startsWith("/")) name = "/b/" + name;
                        else name = "/b" + name;
                        dataInputStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(clazz, name));
                    } catch (Throwable throwable) {
                    }

                    // Each entry ends with '=' followed by a two-digit number; '~' ends the file.
                    MarkupCanvas.scratchBuffer.setLength(0);
                    stageLimit = 0;
                    try {
                        char c;
                        // Characters collect until '='; the text so far plus texts[57] becomes a
                        // riddle, and the next two characters are its answer, so "42" stores 4 ×
                        // 10 + 2 = 42. '~' ends the file, and a failed read leaves the remaining
                        // slots unset.
                        while ((c = (char) dataInputStream.read()) != 126) {
                            MarkupCanvas.scratchBuffer.append(c);
                            if (c != 61) continue;
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[57]);
                            PlayScreen.riddleTexts[stageLimit] = MarkupCanvas.scratchBuffer.toString();
                            MarkupCanvas.scratchBuffer.setLength(0);
                            PlayScreen.riddleAnswers[stageLimit] = (byte) (((byte) (dataInputStream.read() - 48)) * 10 + ((byte) (dataInputStream.read() - 48)));
                            ++stageLimit;
                        }
                        dataInputStream.close();
                    } catch (Throwable throwable) {
                    }

                    PlayScreen.riddlesLoaded = true;
                }
            }
            // Campaign caps become 10 plus the value range: stage 1 level 3 gives 15.
            PlayScreen.maxTarget += PlayScreen.valueRange;
        }
    }

    /**
     * Draws the target label, a dark box three digits wide with an arrow head on each side, and
     * the value centred in the box; 0 leaves the box empty. Each arrow is drawn black one pixel
     * right, then coloured on top.
     */
    private static void drawCounter(ClipStack g, int value, int x, int y) {
        BitmapFont.drawString(0, GMIDlet.texts[30], x, y - 1, 20);
        x += BitmapFont.stringWidth(1, GMIDlet.texts[30]) + 3;
        PlayScreen.drawArrow(g, x + 1, y + 2, 3, 7, 0);
        PlayScreen.drawArrow(g, x, y + 2, 3, 7, 16768831);
        int boxWidth = BitmapFont.stringWidth(1, "000");
        x += 9;
        g.setColor(2368548);
        g.fillRect(x, y, boxWidth, BitmapFont.getGlyphHeight(1) - 2);
        if (value != 0) {
            MarkupCanvas.scratchBuffer.setLength(0);
            MarkupCanvas.scratchBuffer.append(value);
            BitmapFont.drawString(1, MarkupCanvas.scratchBuffer.toString(), x + (boxWidth >> 1), y - 1, 17);
        }
        x += boxWidth + 2;
        PlayScreen.drawArrow(g, x + 1, y + 2, 1, 7, 0);
        PlayScreen.drawArrow(g, x, y + 2, 1, 7, 16768831);
    }

    /**
     * Draws a dark box three digits wide one pixel lower than y, with the value centred in it;
     * Integer.MIN_VALUE leaves the box empty.
     */
    private static void drawNumberBox(ClipStack g, int value, int x, int y) {
        ++y;
        int boxWidth = BitmapFont.stringWidth(1, "000");
        int boxHeight = BitmapFont.getGlyphHeight(1) - 2;
        g.setColor(2368548);
        g.fillRect(x + 1, y, boxWidth - 2, boxHeight);
        if (value != Integer.MIN_VALUE) {
            MarkupCanvas.scratchBuffer.setLength(0);
            MarkupCanvas.scratchBuffer.append(value);
            BitmapFont.drawString(1, MarkupCanvas.scratchBuffer.toString(), x + (boxWidth >> 1), y - 1, 17);
        }
    }

    // Draws sprite frames from both ends towards the centre, smaller frames for later rows.
    private static void drawPyramid(ClipStack g, int x, int y, int width) {
        // Rows grow until rows × rows × frameWidth(2) reaches width, capped at 11: a width of 100
        // with frames 4 wide gives 5 rows, since 5 × 5 × 4 = 100. Each step draws a frame from the
        // left and its mirror from the right until the two meet.
        g.pushClipRect(x, y, width, PlayScreen.bubbleSprites.frameHeight(12));
        int rows = 1;
        while (rows * rows * PlayScreen.bubbleSprites.frameWidth(2) < width) ++rows;
        if (rows > 11) rows = 11;
        int right = rows * rows * PlayScreen.bubbleSprites.frameWidth(2);
        x += (width - right) / 2;
        right = x + right;
        for (int row = 1; row <= rows; ++row) {
            for (int i = 0; i < row; ++i) {
                int frame = 2 + rows - row;
                PlayScreen.bubbleSprites.drawFrame(g, frame, x, y, 20);
                x += PlayScreen.bubbleSprites.frameWidth(frame);
                if (right != x) {
                    PlayScreen.bubbleSprites.drawFrame(g, frame, right, y, 24);
                }
                right -= PlayScreen.bubbleSprites.frameWidth(frame);
            }
        }
        g.popClip();
    }

    public static final void fillBox(ClipStack g, int color, int ignored, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

  /**
   * Paints the level backdrop within the clip rectangle: the background picture centred in the
   * field with black bars either side, the border sprites, four coloured strips and the stage
   * caption. It is called for the whole screen on full repaints and for each dirty box on partial
   * ones.
   */
  public static final void drawStatus(ClipStack gfx, int x, int y, int width, int height) {
    gfx.pushClipRect(x, y, width, height);
    int frame = (stage - 1) % 5;
    gfx.intersectClip(fieldLeft, fieldTop, fieldWidth, fieldHeight);
    // In the result phase the just-loaded background is drawn.
    Image image = gamePhase != 5 ? background : loadedBackground;
    int centerY = fieldTop + (fieldHeight >> 1);
    image.getHeight();
    int offsetY = 0;
    // black bars left and right of the centred picture
    gfx.setColor(0);
    // Each black bar fills half the field width the picture leaves: a 160-pixel field and a
    // 120-pixel picture give 20-pixel bars.
    gfx.fillRect(fieldLeft, fieldTop, fieldWidth - image.getWidth() >> 1, fieldHeight);
    gfx.fillRect(fieldLeft + fieldWidth - (fieldWidth - image.getWidth() + 1) / 2, fieldTop, fieldWidth - image.getWidth() + 1 >> 1, fieldHeight);
    gfx.drawImageClipped(image, fieldLeft + (fieldWidth >> 1), centerY, 3);
    gfx.popClip();

    // side borders
    int step = bubbleSprites.frameHeight(16);
    // The border sprites are tiled down both sides at frame-height steps.
    for (int rowY = fieldTop; rowY <= fieldHeight + step; rowY += step) {
      bubbleSprites.drawFrame(gfx, 17, 0, rowY, 20);
      bubbleSprites.drawFrame(gfx, 16, MarkupCanvas.screenWidth, rowY, 24);
    }

    // top and bottom strips, colours picked per stage
    int base = frame * 6;
    // Stage 7 gives (7 − 1) % 5 = 1, so the strips use entries 6 to 10.
    fillBox(gfx, stripColors[base], stripColors[base + 1], 0, 0, MarkupCanvas.screenWidth, 8);
    fillBox(gfx, stripColors[base + 2], stripColors[base + 3], 0, 8, MarkupCanvas.screenWidth, 8);
    fillBox(gfx, stripColors[base + 4], stripColors[base + 3], 0, MarkupCanvas.screenHeight - 6 - 6, MarkupCanvas.screenWidth, 6);
    fillBox(gfx, stripColors[base + 3], stripColors[base + 2], 0, MarkupCanvas.screenHeight - 6, MarkupCanvas.screenWidth, 6);

    // stage / level caption
    if (campaignMode) {
      // The campaign caption shows "stage-level" except on the tutorial panel and the riddle
      // level.
      if (gamePhase != 0 && level != 4) {
        MarkupCanvas.scratchBuffer.setLength(0);
        MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[58]);
        MarkupCanvas.scratchBuffer.append(" ");
        MarkupCanvas.scratchBuffer.append(stage);
        MarkupCanvas.scratchBuffer.append("-");
        MarkupCanvas.scratchBuffer.append(level);
        BitmapFont.drawString(0, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.halfWidth, MarkupCanvas.screenHeight - 6 - (BitmapFont.getGlyphHeight(0) >> 1), 17);
      }
    } else {
      int captionY = MarkupCanvas.screenHeight - 6;
      int halfLine = BitmapFont.getGlyphHeight(0) >> 1;
      MarkupCanvas.scratchBuffer.setLength(0);
      MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[58]);
      MarkupCanvas.scratchBuffer.append(' ').append(stage);
      // The endless caption adds the level except on the game menu, prompts and the time-out
      // screen; in the result phase it already shows the next level number.
      if (MarkupCanvas.currentScreen != 36 && MarkupCanvas.currentScreen != 37 && MarkupCanvas.currentScreen != 13 && MarkupCanvas.currentScreen != 26) {
        MarkupCanvas.scratchBuffer.append('-').append(level + (gamePhase == 5 ? 1 : 0));
      }
      BitmapFont.drawString(0, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.halfWidth, captionY - halfLine, 17);
    }
    gfx.popClip();
  }

  // Replaces a special kind by the one allowed at the current stage and level.
  private static int limitSpecialKind(int kind) {
    // Maps a special kind to the one in use at this stage and level: campaign stage 3 level 2
    // turns kinds 2, 5 and 6 into 7, and endless levels 8 and 9 turn every special into 6. Kinds
    // that match no rule come back unchanged.
    if (campaignMode) {
      switch (stage) {
        case 2:
          if (level == 2 && kind == 2) {
            kind = 5;
          }
          break;
        case 3:
          if (level == 1 && (kind == 2 || kind == 5)) {
            kind = 6;
          }
          if (level == 2 && (kind == 2 || kind == 5 || kind == 6)) {
            kind = 7;
          }
          if (level == 3 && (kind == 2 || kind == 5)) {
            kind = 7;
          }
          break;
        case 4:
          if (level == 1 && (kind == 2 || kind == 5 || kind == 6 || kind == 7)) {
            kind = 8;
          }
          if (level == 2 && (kind == 2 || kind == 5 || kind == 6 || kind == 7 || kind == 8)) {
            kind = 9;
          }
          if (level == 3 && (kind == 2 || kind == 5 || kind == 6 || kind == 7)) {
            kind = 9;
          }
          break;
        default:
          break;
      }
    } else {
      if (level >= 4 && level <= 5 && (kind >= 5 || kind == 2)) {
        kind = 2;
      }
      if (level >= 6 && level <= 7 && (kind > 5 || kind == 2)) {
        kind = 5;
      }
      if (level >= 8 && level <= 9 && (kind >= 5 || kind == 2)) {
        kind = 6;
      }
      if (level >= 10 && level <= 11 && (kind >= 5 || kind == 2)) {
        kind = 7;
      }
      if (level >= 12 && level <= 13 && (kind >= 5 || kind == 2)) {
        kind = 8;
      }
      if (level >= 14 && level <= 15 && (kind >= 5 || kind == 2)) {
        kind = 9;
      }
    }
    return kind;
  }

  // Snaps the unit onto any unit below it in the same column; returns whether it touched one.
  private static boolean hasLanded(Unit unit) {
    // Any other unit in the same column from 0 to cell height + 6 pixels below counts as support,
    // and the unit snaps to one cell above it. A supported unit in the top row of the grid or
    // higher ends the level by time-up. If the unit moved, the strip from its old to its new
    // position is queued for redraw.
    int previousY;
    int startY = previousY = unit.posY;
    boolean blocked = false;
    for (int i = ballCount - 1; i >= 0; i--) {
      Unit other = balls[i];
      int gap;
      if (unit != other && unit.posX == other.posX && (gap = other.posY - unit.posY) >= 0 && gap <= ballFont.frameHeight(0) + 6) {
        blocked = true;
        if (gap != ballFont.frameHeight(0)) {
          unit.posY = other.posY - ballFont.frameHeight(0);
        }
        if (unit.posY <= Unit.maxY - 7 * ballFont.frameHeight(0)) {
          playSound(7, false);
          timeUp = true;
        }
      }
    }
    if (unit.posY != previousY) {
      int frame = Unit.spriteForKind(unit.kind, unit.cracked);
      addRedrawBox(unit.posX, startY, ballFont.frameWidth(frame), unit.posY + ballFont.frameHeight(frame) - startY, 1);
    }
    return blocked;
  }

  /**
   * Tutorial panel for a level: campaign stages 1 to 4 have one on levels 1 and 2, stage 1 also on
   * level 3 and on its riddle level (9), and endless play shows 10 on level 1. Every other case
   * gives -1.
   */
  private static int slotIndex(boolean compactMode, int stageNumber, int levelNumber) {
    int index = -1;
    if (compactMode) {
      switch (stageNumber) {
        case 1:
          switch (levelNumber) {
            case 1:
              index = 0;
              break;
            case 2:
              index = 1;
              break;
            case 3:
              index = 2;
              break;
            case 4:
              index = 9;
              break;
            default:
              break;
          }
          break;
        case 2:
          switch (levelNumber) {
            case 1:
              index = 3;
              break;
            case 2:
              index = 4;
              break;
            default:
              break;
          }
          break;
        case 3:
          switch (levelNumber) {
            case 1:
              index = 5;
              break;
            case 2:
              index = 6;
              break;
            default:
              break;
          }
          break;
        case 4:
          switch (levelNumber) {
            case 1:
              index = 7;
              break;
            case 2:
              index = 8;
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    } else if (levelNumber == 1) {
      index = 10;
    }
    return index;
  }

  // Lays out the message panel; type 10 uses a simpler layout.
  private void openDialog(int type) {
    // Animated types put a five-cell demo board under the text; type 10 uses a taller text area
    // starting below a larger title gap.
    animPhase = type;
    panelHeight = getHeight() - 10 - 4;
    if (panelHeight < 108) {
      panelHeight = 108;
    }
    if (animPhase != 10) {
      dialogX = MarkupCanvas.screenWidth - 120 >> 1;
      dialogY = MarkupCanvas.screenHeight - panelHeight >> 1;
      dialogTitleX = dialogX + 60;
      dialogTitleY = dialogY + 2;
      dialogTitleHeight = BitmapFont.getGlyphHeight(0);
      // Text height is what the panel keeps after margins, the title line and the demo board,
      // which takes 16 pixels plus two and a half cells.
      dialogTextHeight = panelHeight - 12 - dialogTitleHeight - (16 + 5 * ballFont.frameHeight(0) / 2);
      dialogTextX = dialogX + 10;
      dialogTextY = dialogTitleY + dialogTitleHeight;
      // The demo board, five cells plus both borders, is centred inside the 120-pixel panel.
      demoBoardX = dialogX + (120 - (5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16))) / 2;
      demoBoardY = dialogTextY + dialogTextHeight + 0;
      MarkupCanvas.scratchBuffer.setLength(0);
      MarkupCanvas.scratchBuffer.append("<c0>");
      switch (animPhase) {
        case 0:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[72]);
          break;
        case 1:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[73]);
          break;
        case 2:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[74]);
          break;
        case 3:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[75]);
          break;
        case 4:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[76]);
          break;
        case 5:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[77]);
          break;
        case 6:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[78]);
          break;
        case 7:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[79]);
          break;
        case 8:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[80]);
          break;
        case 9:
          MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[81]);
          break;
        default:
          break;
      }
      // The panel text wraps at 100 pixels and is clipped to the computed text height.
      setText(MarkupCanvas.scratchBuffer.toString(), 0, 100, dialogTextHeight);
      animFrame = 0;
      startTime = getTimestamp();
      return;
    }
    dialogX = (MarkupCanvas.screenWidth - 120) / 2;
    dialogY = (MarkupCanvas.screenHeight - panelHeight) / 2;
    dialogTitleX = dialogX + 10;
    dialogTitleY = dialogY + 5;
    dialogTitleHeight = ballFont.frameHeight(0) / 2 + BitmapFont.getGlyphHeight(0);
    dialogTextHeight = panelHeight - 5 - dialogTitleHeight - 5 - 5;
    dialogTextX = dialogX + 10;
    dialogTextY = dialogTitleY + dialogTitleHeight + 5;
    MarkupCanvas.scratchBuffer.setLength(0);
    MarkupCanvas.scratchBuffer.append("<c0>");
    MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[71]);
    setText(MarkupCanvas.scratchBuffer.toString(), 0, 100, dialogTextHeight);
  }

    /**
     * Draws the tutorial panel: title and text when needed, then, on a full repaint or a new
     * animation frame, the demo board and the scene for animPhase and animFrame. Selected units
     * are marked with sprite frame 13 and the cursor with frame 0.
     */
    private void drawPanel(ClipStack clip) {
        if (repaintedLast) {
            switch (animPhase) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8: {
                    // Types 0 to 8 take their titles from texts 30 to 38; type 9 uses texts[60].
                    BitmapFont.drawString(0, texts[30 + animPhase], dialogTitleX, dialogTitleY, 17);
                    break;
                }

                case 9: {
                    BitmapFont.drawString(0, texts[60], dialogTitleX, dialogTitleY, 17);
                    break;
                }
            }
        }

        if (repaintedLast || super.needsRepaint) {
            drawLines(clip, dialogTextX, dialogTextY);
        }

        if (repaintedLast || animChanged) {
            if (animChanged) {
                animChanged = false;
            }

            // The board is laid out like a small play field: backdrop tiles, side borders, three
            // strips, a target counter and units in its three rightmost cells.
            int styleIndex = (stage - 1) % 5;
            int panelX = demoBoardX + bubbleSprites.frameWidth(17);
            int panelY = demoBoardY + 16;
            // The border widths added and removed cancel out, leaving the interior five cells
            // wide.
            int panelWidth = 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16) - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16);
            int panelHeight = 16 + 5 * ballFont.frameHeight(0) / 2;

            clip.pushClipRect(panelX, panelY, panelWidth, panelHeight - 16);

            int tileWidth = background.getWidth();
            int tileHeight = background.getHeight();

            // tile the background image over the panel
            for (int tileX = panelX; tileX < panelX + panelWidth; tileX += tileWidth) {
                for (int tileY = panelY; tileY < panelY + panelHeight; tileY += tileHeight) {
                    clip.drawImageClipped(background, tileX, tileY, 20);
                }
            }

            clip.popClip();

            for (int edgeY = panelY; edgeY < panelY + panelHeight - 16; edgeY += bubbleSprites.frameHeight(16)) {
                bubbleSprites.drawFrame(clip, 17, panelX, edgeY, 24);
                bubbleSprites.drawFrame(clip, 16, panelX + panelWidth, edgeY, 20);
            }

            styleIndex *= 6;
            fillBox(clip, stripColors[styleIndex], stripColors[styleIndex + 1], demoBoardX, demoBoardY, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), 8);
            fillBox(clip, stripColors[styleIndex + 2], stripColors[styleIndex + 3], demoBoardX, demoBoardY + 8, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), 8);
            fillBox(clip, stripColors[styleIndex + 4], stripColors[styleIndex + 3], demoBoardX, demoBoardY + (16 + 5 * ballFont.frameHeight(0) / 2), 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), 6);
            // The demo target is 6, except in the riddle demonstration where the box stays empty.
            drawCounter(clip, animPhase != 9 ? 6 : 0, demoBoardX + 6, demoBoardY + 2);
            // unitX is the first of the three rightmost cells and unitY the bottom row; markerX
            // and markerY place the cursor sprite on that first cell.
            int unitX = demoBoardX + (5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16)) - bubbleSprites.frameWidth(16) - 3 * ballFont.frameWidth(0);
            int unitY = demoBoardY + (16 + 5 * ballFont.frameHeight(0) / 2 + 16 - 16 - ballFont.frameHeight(0));
            int markerX = unitX + ballFont.frameWidth(0) / 2 - bubbleSprites.frameWidth(0);
            int markerY = unitY + ballFont.frameHeight(0) / 2;

            // Each animation is a scene script: early frames show units, middle frames add
            // selection marks one unit at a time, and the closing frame draws the state after the
            // clear.
            switch (animPhase) {
                case 0: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, 2, unitX, unitY);
                            Unit.draw(clip, 4, false, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 1, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 2, unitX, unitY);
                            Unit.draw(clip, 4, false, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 1, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX, markerY, 20);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, 2, unitX, unitY);
                            Unit.draw(clip, 4, false, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 1, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 0, false, 2, unitX, unitY);
                            Unit.draw(clip, 4, false, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 1, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0) * 2, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0) * 2, markerY, 20);
                            break;
                        }

                        case 5: {
                            Unit.draw(clip, 0, false, unitX, unitY);
                            Unit.draw(clip, 4, false, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }
                    }
                    break;
                }

                case 1: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 2, false, 6, unitX, unitY);
                            Unit.draw(clip, 0, false, 2, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 0, false, 2, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 2, false, 6, unitX, unitY);
                            Unit.draw(clip, 0, false, 2, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 0, false, 2, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX, markerY, 20);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, 0, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 0, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 0, false, 0, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 2, false, unitX, unitY);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 0, false, 0, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 0, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 0, false, 0, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 5: {
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            break;
                        }
                    }

                    break;
                }

                case 2: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, -1, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, -1, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX, markerY, 20);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, -1, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 0, false, -1, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0) * 2, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0) * 2, markerY, 20);
                            break;
                        }

                        case 5: {
                            Unit.draw(clip, 0, false, unitX, unitY);
                            Unit.draw(clip, 4, false, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }
                    }

                    break;
                }

                case 3: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, 3, unitX, unitY);
                            Unit.draw(clip, 3, false, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 3, unitX, unitY);
                            Unit.draw(clip, 3, false, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX, markerY, 20);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, 3, unitX, unitY);
                            Unit.draw(clip, 3, false, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 3, true, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 0, false, unitX, unitY);
                            break;
                        }

                        case 5: {
                            Unit.draw(clip, 3, true, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 6: {
                            Unit.draw(clip, 3, true, 3, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0) * 2, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0) * 2, markerY, 20);
                            break;
                        }

                        case 7: {
                            Unit.draw(clip, 3, true, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }
                    }

                    break;
                }

                case 4: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, 4, unitX, unitY);
                            Unit.draw(clip, 5, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 4, false, 3, unitX, unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 0, false, 5, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 4, false, 2, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 4, unitX, unitY);
                            Unit.draw(clip, 5, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 3, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 4, false, 3, unitX, unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 0, false, 5, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 4, false, 2, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, unitX, unitY);
                            Unit.draw(clip, 5, false, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 4, false, unitX, unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 4, false, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            break;
                        }
                    }

                    break;
                }

                case 5: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, 6, unitX, unitY);
                            Unit.draw(clip, 6, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 6, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 4, false, 6, unitX, unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 0, false, 6, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 4, false, 6, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 6, unitX, unitY);
                            Unit.draw(clip, 6, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 6, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 4, false, 6, unitX, unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 0, false, 6, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 4, false, 6, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, unitX, unitY);
                            Unit.draw(clip, 6, false, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            Unit.draw(clip, 4, false, unitX, unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0));
                            Unit.draw(clip, 4, false, unitX + ballFont.frameWidth(0) * 2, unitY - ballFont.frameHeight(0));
                            break;
                        }
                    }

                    break;
                }

                case 6: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, -1, unitX, unitY);
                            Unit.draw(clip, 7, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, -1, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, -1, unitX, unitY);
                            Unit.draw(clip, 7, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, -1, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, unitX, unitY);
                            Unit.draw(clip, 7, false, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            break;
                        }
                    }

                    break;
                }

                case 7: {
                    switch (animFrame) {
                        case 0: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 8, false, 6, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0) * 2 + 10);
                            break;
                        }

                        case 1: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 8, false, 6, unitX + ballFont.frameWidth(0), unitY - ballFont.frameHeight(0) + 5);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 8, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 8, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 8, false, unitX + ballFont.frameWidth(0), unitY);
                            // Frame 4 draws the pyramid and then falls through to later frames,
                            // which draw it again and the remaining unit.
                            drawPyramid(clip, demoBoardX + bubbleSprites.frameWidth(17), demoBoardY + 26, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16) - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16));
                            // falls through
                        }

                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            drawPyramid(clip, demoBoardX + bubbleSprites.frameWidth(17), demoBoardY + 26, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16) - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16));
                            // falls through
                        }

                        case 9:
                        case 10: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                        }
                    }

                    break;
                }

                case 8: {
                    int unitWidth = ballFont.frameWidth(0);
                    int leftEdgeWidth = bubbleSprites.frameWidth(17);
                    int rightEdgeWidth = bubbleSprites.frameWidth(16);
                    int unitHeight = ballFont.frameHeight(0);
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 9, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            clip.setColor(16727871);
                            clip.fillRect(demoBoardX + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, demoBoardY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(16736191);
                            clip.fillRect(demoBoardX + 5 * unitWidth + leftEdgeWidth + rightEdgeWidth - 12 + 3, demoBoardY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 9, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            clip.setColor(16727871);
                            clip.fillRect(demoBoardX + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, demoBoardY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(16736191);
                            clip.fillRect(demoBoardX + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 12 + 3, demoBoardY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 9, false, unitX + ballFont.frameWidth(0), unitY);
                            clip.setColor(4169727);
                            clip.fillRect(demoBoardX + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, demoBoardY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(6283263);
                            clip.fillRect(demoBoardX + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 12 + 3, demoBoardY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            clip.setColor(4169727);
                            clip.fillRect(demoBoardX + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, demoBoardY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(6283263);
                            clip.fillRect(demoBoardX + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 12 + 3, demoBoardY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
                            break;
                        }
                    }

                    break;
                }

                case 9: {
                    switch (animFrame) {
                        case 1: {
                            Unit.draw(clip, 0, false, 3, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 7, unitX + ballFont.frameWidth(0) * 2, unitY);
                            // The third value passed is the available width, so the message wraps
                            // 30 pixels narrower than the demo board.
                            drawTextAt(clip, "7*(4-2)=?", 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), demoBoardY);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 3, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 7, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX, markerY, 20);
                            return;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, 3, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 7, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 0, false, 3, unitX, unitY);
                            Unit.draw(clip, 4, false, 4, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, 7, unitX + ballFont.frameWidth(0) * 2, unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX, unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0) * 2, unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0) * 2, markerY, 20);
                            return;
                        }

                        case 5: {
                            Unit.draw(clip, 0, false, unitX, unitY);
                            Unit.draw(clip, 4, false, unitX + ballFont.frameWidth(0), unitY);
                            Unit.draw(clip, 0, false, unitX + ballFont.frameWidth(0) * 2, unitY);
                            drawTextAt(clip, MarkupCanvas.texts[20], 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), demoBoardY);
                            break;
                        }

                        case 6: {
                            drawTextAt(clip, MarkupCanvas.texts[20], 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), demoBoardY);
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }

	/**
	 * Inserts value into the endless top five, shifting lower rows down; an equal score goes below
	 * the existing one. [500, 300, 200, 0, 0] with 300 becomes [500, 300, 300, 200, 0]. The record
	 * is saved every time, even when the value does not place.
	 */
	public final void submitScore(int value) {
		int slot;
		for (slot = 0; slot < 5 && value <= endlessScores[slot]; slot++) {
		}
		if (slot < 5) {
			for (int i = 4; i > slot; i--) {
				endlessScores[i] = endlessScores[i - 1];
			}
			endlessScores[slot] = value;
		}
		recordChanged = true;
		save();
	}

	/**
	 * Places the campaign score in the top five and moves this run's row instead of adding
	 * another. With [500, 300, …] a score of 400 takes row 1; a later 600 shifts 500 into row 1,
	 * overwriting the old 400, and takes row 0. A score of 0 or less drops the row. The position
	 * is then saved.
	 */
	public final void recordScore() {
		if (score > 0) {
			int slot;
			for (slot = 0; slot < 5 && score <= scores[slot]; slot++) {
			}
			if (slot < 5) {
				if (rankSlot == -1 || slot < rankSlot) {
					if (slot != 4) {
						int i;
						if (rankSlot >= 0) {
							i = rankSlot - 1;
						} else {
							i = 3;
						}
						for (; i >= slot; i--) {
							scores[i + 1] = scores[i];
						}
					}
					rankSlot = slot;
				}
				scores[rankSlot] = score;
			}
		} else {
			rankSlot = -1;
		}
		savedGame[0] = score;
		savedGame[1] = rankSlot;
		savedGame[2] = level;
		savedGame[3] = stage;
		savedGame[4] = retries;
		recordChanged = true;
		save();
	}

	// Record layout: 5 Campaign scores, 5 Endless scores, 5 saved-game values (little-endian ints), then 7 option flags.
	public static final void save() {
		if (recordChanged) {
			// Each int is stored low byte first: a score of 300, 0x12C, is written as 0x2C, 0x01,
			// 0, 0.
			byte[] data = new byte[67];
			for (int i = 0; i < 5; i++) {
				data[0 + i * 4 + 0] = (byte) scores[i];
				data[0 + i * 4 + 1] = (byte) (scores[i] >>> 8);
				data[0 + i * 4 + 2] = (byte) (scores[i] >>> 16);
				data[0 + i * 4 + 3] = (byte) (scores[i] >>> 24);
			}
			for (int i = 0; i < 5; i++) {
				data[20 + i * 4 + 0] = (byte) endlessScores[i];
				data[20 + i * 4 + 1] = (byte) (endlessScores[i] >>> 8);
				data[20 + i * 4 + 2] = (byte) (endlessScores[i] >>> 16);
				data[20 + i * 4 + 3] = (byte) (endlessScores[i] >>> 24);
			}
			for (int i = 0; i < 5; i++) {
				data[40 + i * 4 + 0] = (byte) savedGame[i];
				data[40 + i * 4 + 1] = (byte) (savedGame[i] >>> 8);
				data[40 + i * 4 + 2] = (byte) (savedGame[i] >>> 16);
				data[40 + i * 4 + 3] = (byte) (savedGame[i] >>> 24);
			}
			for (int i = 0; i < 7; i++) {
				data[60 + i] = flags[i];
			}
			MarkupCanvas.saveFirstRecord(data, 67);
			recordChanged = false;
		}
	}

	public static final void load() {
		// The buffer is first filled with the current values, then handed to loadFirstRecord, and
		// every field is decoded back, so a field the read leaves unchanged keeps its current
		// value.
		byte[] data = new byte[67];
		for (int i = 0; i < 5; i++) {
			data[0 + i * 4 + 0] = (byte) scores[i];
			data[0 + i * 4 + 1] = (byte) (scores[i] >>> 8);
			data[0 + i * 4 + 2] = (byte) (scores[i] >>> 16);
			data[0 + i * 4 + 3] = (byte) (scores[i] >>> 24);
		}
		for (int i = 0; i < 5; i++) {
			data[20 + i * 4 + 0] = (byte) endlessScores[i];
			data[20 + i * 4 + 1] = (byte) (endlessScores[i] >>> 8);
			data[20 + i * 4 + 2] = (byte) (endlessScores[i] >>> 16);
			data[20 + i * 4 + 3] = (byte) (endlessScores[i] >>> 24);
		}
		for (int i = 0; i < 5; i++) {
			data[40 + i * 4 + 0] = (byte) savedGame[i];
			data[40 + i * 4 + 1] = (byte) (savedGame[i] >>> 8);
			data[40 + i * 4 + 2] = (byte) (savedGame[i] >>> 16);
			data[40 + i * 4 + 3] = (byte) (savedGame[i] >>> 24);
		}
		for (int i = 0; i < 7; i++) {
			data[60 + i] = flags[i];
		}
		MarkupCanvas.loadFirstRecord(data, 67);
		for (int i = 0; i < 5; i++) {
			scores[i] = data[0 + i * 4 + 0] & 0xff;
			scores[i] |= (data[0 + i * 4 + 1] & 0xff) << 8;
			scores[i] |= (data[0 + i * 4 + 2] & 0xff) << 16;
			scores[i] |= (data[0 + i * 4 + 3] & 0xff) << 24;
		}
		for (int i = 0; i < 5; i++) {
			endlessScores[i] = data[20 + i * 4 + 0] & 0xff;
			endlessScores[i] |= (data[20 + i * 4 + 1] & 0xff) << 8;
			endlessScores[i] |= (data[20 + i * 4 + 2] & 0xff) << 16;
			endlessScores[i] |= (data[20 + i * 4 + 3] & 0xff) << 24;
		}
		for (int i = 0; i < 5; i++) {
			savedGame[i] = data[40 + i * 4 + 0] & 0xff;
			savedGame[i] |= (data[40 + i * 4 + 1] & 0xff) << 8;
			savedGame[i] |= (data[40 + i * 4 + 2] & 0xff) << 16;
			savedGame[i] |= (data[40 + i * 4 + 3] & 0xff) << 24;
		}
		for (int i = 0; i < 7; i++) {
			flags[i] = data[60 + i];
		}
		recordChanged = false;
	}

	/**
	 * Copies the saved campaign position back into the live fields; the caller opens the game
	 * afterwards.
	 */
	private void restoreSavedGame() {
		score = savedGame[0];
		rankSlot = savedGame[1];
		level = (byte) savedGame[2];
		stage = (byte) savedGame[3];
		retries = (byte) savedGame[4];
	}

	/**
	 * Styles with bit 256 or 512 draw a two-pixel border with a filled interior; any other style
	 * draws nothing.
	 */
	public static final void drawFrame(ClipStack g, int x, int y, int width, int height, int style) {
		switch (style & 0x300) {
		case 256:
		case 512:
			g.setColor(5340145);
			g.drawRect(x, y, width, height);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			g.setColor(7321016);
			g.fillRect(x + 2, y + 2, width - 3, height - 3);
			break;
		default:
			break;
		}
	}

	/**
	 * The value named y is a width: the text wraps 30 pixels narrower than it and the box is
	 * centred vertically on the screen.
	 */
	public static final void drawCenteredLine(ClipStack g, String text, int y) {
		setWrappedText(0, text, y - 30);
		drawTextAt(g, text, y, MarkupCanvas.screenHeight - wrappedHeight >> 1);
	}

	/**
	 * Draws a framed message box; the third value is again a width, passed on to drawMessageBox.
	 */
	public static final void drawTextAt(ClipStack g, String text, int x, int y) {
		drawMessageBox(g, 0, text, x, y);
	}

	/**
	 * The box holds the wrapped lines with 5 pixels of padding each side, centred horizontally,
	 * with the first line at textY. Its position is kept in boxX, boxY, boxWidth and boxHeight so
	 * the caller can queue it for redraw.
	 */
	public static final void drawMessageBox(ClipStack g, int font, String text, int y, int textY) {
		setWrappedText(font, text, y - 30);
		boxWidth = wrappedWidth + 8 + 2;
		boxHeight = wrappedHeight + 8 + 2;
		int centerX = screenWidth / 2;
		int lineY = textY;
		boxY = textY - 4 - 1;
		boxX = centerX - wrappedWidth / 2 - 4 - 1;
		drawFrame(g, boxX, boxY, boxWidth, boxHeight, 512);
		for (int i = 0; i < wrappedLineCount; i++) {
			BitmapFont.drawString(font, wrappedLines[i].toString(), centerX, lineY, 17);
			lineY += BitmapFont.getGlyphHeight(font);
		}
	}

	/**
	 * A language code turns "/title_text.png" into "/title_text__de.png" for "de"; any failure
	 * returns null.
	 */
	private Image loadImage(int index) {
		Image image = null;
		try {
			String path = "/".concat(imageFiles[index]);
			if (language != null) {
				int dot = path.indexOf(46);
				path = path.substring(0, dot).concat("__").concat(language).concat(path.substring(dot));
			}
			byte[] bytes;
			image = Image.createImage(bytes = MarkupCanvas.loadResource(path), 0, bytes.length);
		} catch (Exception ex) {
		}
		return image;
	}

	/**
	 * Reads the whole file from the "/b" folder; a missing entry or failure returns null.
	 */
	private byte[] loadDataFile(int index) {
		byte[] bytes = null;
		try {
			if (dataFiles[index] == null) {
				return null;
			}
			Class owner = this.getClass();
			String name = "/".concat(dataFiles[index]);
			String path = new StringBuffer(name.startsWith("/") ? "/b" : "/b/").append(name).toString();
			InputStream stream;
			bytes = MarkupCanvas.readStream(stream = WrapperMIDlet.getInstance().handleGetResourceAsStream(owner, path));
			stream.close();
		} catch (Throwable ex) {
		}
		return bytes;
	}

	/**
	 * Starts a bar of max steps and rewinds nextImageId, which the loading screens use as their
	 * step counter.
	 */
	private void startProgress(int max) {
		progressMax = max;
		progressValue = 0;
		nextImageId = 0;
		MarkupCanvas.moved = true;
	}

	/**
	 * Counts one finished step, never past progressMax, and marks the screen as moved so the bar
	 * repaints.
	 */
	private void stepProgress() {
		progressValue++;
		if (progressValue > progressMax) {
			progressValue = progressMax;
		}
		MarkupCanvas.moved = true;
	}

	/**
	 * Draws the full bar 30 pixels narrower than the screen, then the finished part over it: 3 of
	 * 22 steps on a 176-pixel screen fill 3 × 146 / 22 = 19 pixels.
	 */
	private void drawProgress(ClipStack g) {
		if (MarkupCanvas.repaintedLast || MarkupCanvas.movedLast) {
			g.setColor(16711680);
			g.fillRect(15, MarkupCanvas.screenHeight - 12, MarkupCanvas.screenWidth - 30, 3);
			g.setColor(65535);
			g.fillRect(15, MarkupCanvas.screenHeight - 12, progressValue * (MarkupCanvas.screenWidth - 30) / progressMax, 3);
		}
	}

	/**
	 * Returns the tick-based game clock, not wall time, so waits measured with it stop while ticks
	 * do.
	 */
	public static final long getTimestamp() {
		return frameTime;
	}

	/**
	 * Clears the screen to white and centres the heading image 2 pixels from the top.
	 */
	private static void drawBackground(ClipStack g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImageClipped(images[2], screenWidth >> 1, 2, 17);
	}

	private static void playSound(int index, boolean on) {
		requestPlay(index, on);
	}

	/**
	 * Sets the list position and size and measures rows: each row is as tall as the tallest
	 * wrapped label, or the image or icon height in modes 100 and 4. If all rows fit they are
	 * centred; otherwise the window is cut. With 12-pixel rows, a 12-pixel heading and 100 pixels
	 * given, the window becomes 70 and rows 0 to 4 fit.
	 */
	private void layoutList(int x, int y, int w, int h, int mode) {
		listX = x;
		listY = y;
		listWidth = w;
		listViewHeight = h;
		listMode = mode;
		if (listMode != 1 && listMode == 4) {
			w -= bubbleSprites.frameWidth(19);
		}
		int maxHeight = 0;
		if (listMode == 100) {
			maxHeight = 1;
		} else {
			for (int i = 0; i < itemCount; i++) {
				scratchBuffer.setLength(0);
				if (listMode == 0 || listMode == 2) {
					scratchBuffer.append(i + 1).append(" ");
				}
				String label;
				if (menuItems[i] >= 1000) {
					label = GMIDlet.labels[menuItems[i] - 1000];
				} else {
					label = texts[menuItems[i]];
				}
				scratchBuffer.append(label);
				wrapText(0, MarkupCanvas.scratchBuffer, w);
				if (maxHeight < wrappedLineCount) {
					maxHeight = wrappedLineCount;
				}
			}
		}
		clipHeight = h;
		if (listMode == 100) {
			entryHeight = buttonImages[0].getHeight();
		} else if (listMode == 4) {
			entryHeight = bubbleSprites.frameHeight(18);
		} else {
			entryHeight = BitmapFont.getGlyphHeight(0) * maxHeight;
		}
		wrappedHeight = 0;
		if (headerIndex >= 0) {
			MarkupCanvas.scratchBuffer.setLength(0);
			MarkupCanvas.scratchBuffer.append(texts[headerIndex]);
			wrapText(0, scratchBuffer, w);
		}
		listContentHeight = entryHeight * itemCount + wrappedHeight;
		if (listContentHeight < clipHeight) {
			listScrolls = false;
			savedScroll = 0;
			lastVisibleRow = itemCount - 1;
			listY += clipHeight == listContentHeight ? 0 : (clipHeight - listContentHeight) / 2;
			clipHeight = listContentHeight;
			return;
		}
		listScrolls = true;
		int rowTop = entryHeight;
		clipHeight -= 18 + wrappedHeight;
		for (int i = 1; i < itemCount; i++) {
			if ((rowTop += entryHeight) > clipHeight) {
				lastVisibleRow = i - 1;
				savedScroll = 0;
				break;
			}
		}
		clampScroll();
	}

	/**
	 * Keeps currentItem in the window with one row of margin: with five visible rows from 0 and
	 * currentItem at 4, the window starts at 1, and it never starts beyond itemCount − 1 −
	 * lastVisibleRow. A window of one row simply follows currentItem.
	 */
	private void clampScroll() {
		if (listScrolls) {
			if (lastVisibleRow == 0) {
				savedScroll = currentItem;
				forceRepaint = true;
				moved = false;
				return;
			}
			if (currentItem <= savedScroll) {
				savedScroll = currentItem - 1;
				if (savedScroll < 0) {
					savedScroll = 0;
				}
				forceRepaint = true;
				moved = false;
				return;
			}
			if (currentItem >= savedScroll + lastVisibleRow) {
				savedScroll = currentItem - lastVisibleRow + 1;
				if (savedScroll + lastVisibleRow > itemCount - 1) {
					savedScroll = itemCount - 1 - lastVisibleRow;
				}
				forceRepaint = true;
				moved = false;
			}
		}
	}

	/**
	 * Draws the heading and the visible rows. After a move only the current and previous rows are
	 * redrawn, each first cleared by redrawing the frame behind it within that row, and the
	 * current row gets a highlight band.
	 */
	private void drawList(ClipStack g) {
		g.pushClipRect(listX, listY, listWidth, listViewHeight);
		int y = listY;
		BitmapFont.graphics = g.graphics;
		int fontHeight = BitmapFont.getGlyphHeight(0);
		if (headerIndex >= 0) {
			scratchBuffer.setLength(0);
			scratchBuffer.append(texts[headerIndex]);
			wrapText(0, MarkupCanvas.scratchBuffer, listWidth);
			if (repaintedLast) {
				g.setColor(15388570);
				g.fillRect(listX, listY, listWidth, wrappedHeight);
				for (int i = 0; i < wrappedLineCount; i++) {
					BitmapFont.drawString(0, wrappedLines[i].toString(), listX + (listWidth >> 1), y + i * fontHeight, 17);
				}
			}
			y += wrappedHeight;
		}
		int arrowOffset = 0;
		if (listScrolls) {
			y = listY + (listViewHeight - entryHeight * (lastVisibleRow + 1)) / 2;
		}
		boolean hasImages = buttonImages != null;
		int rowTop = y;
		if (hasImages) {
			entryHeight = buttonImages[0].getHeight();
		} else {
			entryHeight = fontHeight;
		}
		for (int row = 0; row <= lastVisibleRow; row++) {
			int itemIndex = row + savedScroll;
			if (repaintedLast || movedLast && (itemIndex == currentItem || itemIndex == previousItem)) {
				if (movedLast) {
					g.intersectClip(listX, y, listWidth, entryHeight);
					if (listMode == 0) {
						drawBackground(g);
					}
					drawFrame(g, listX - 4, listY - 4, listWidth + 8, listScrolls ? listViewHeight : clipHeight + 8, listMode == 0 ? 256 : 512);
					g.popClip();
				}
				int itemX = listX;
				if (itemIndex == currentItem) {
					if (hasImages) {
						g.setColor(16752447);
					} else {
						g.setColor(255);
					}
					g.fillRect(itemX, y, listWidth, entryHeight);
				}
				if (hasImages) {
					g.drawImageClipped(buttonImages[itemIndex], itemX + (listWidth >> 1), y, 17);
				} else {
					int code = menuItems[itemIndex];
					int pad = 0;
					int rightX = listX + listWidth;
					scratchBuffer.setLength(0);
					if (listMode == 0 || listMode == 2) {
						scratchBuffer.append(itemIndex + 1).append(" ");
					}
					String label;
					if (code >= 1000) {
						label = GMIDlet.labels[code - 1000];
					} else {
						label = texts[code];
					}
					scratchBuffer.append(label);
					// Settings rows show their value on the right: on or off words, volume 1 to
					// 10, the riddle set name or the language label.
					extraLabel = "";
					if (code == 42) {
						extraLabel = extraLabel.concat(flags[0] == 0 ? texts[49] : texts[48]);
					} else if (code == 43) {
						extraLabel = extraLabel.concat(flags[1] == 1 ? texts[48] : texts[49]);
					} else if (code == 44) {
						extraLabel = extraLabel.concat(flags[2] == 1 ? texts[48] : texts[49]);
					} else if (code == 45) {
						extraLabel = extraLabel.concat(String.valueOf(flags[3] + 1));
					} else if (code == 46) {
						extraLabel = extraLabel.concat(texts[111 + flags[4]]);
					} else if (code == 47) {
						extraLabel = extraLabel.concat(flags[5] == 1 ? texts[48] : texts[49]);
					} else if (code == 1001) {
						extraLabel = extraLabel.concat(GMIDlet.labels[2]);
					}
					if (extraLabel.length() > 0) {
						int textY = y + entryHeight / 2 - BitmapFont.getGlyphHeight(0) / 2;
						BitmapFont.drawString(itemIndex == currentItem ? 1 : 0, extraLabel, rightX - 1, textY, 24);
						drawAlignedText(g, scratchBuffer, itemIndex == currentItem ? 1 : 0, itemX, y, listWidth, entryHeight, 6);
					} else {
						drawAlignedText(g, scratchBuffer, itemIndex == currentItem ? 1 : 0, itemX, y, listWidth, entryHeight, 6);
						if (listMode == 4 && menuItems[itemIndex] != 11) {
							bubbleSprites.drawFrame(g, menuItems[itemIndex] == 89 ? 18 : 19, listX + modeMenuWidth, y + entryHeight / 2, 10);
						}
					}
				}
			}
			y += entryHeight;
		}
		g.popClip();
		if (hasImages) {
			g.setColor(0);
			int listHeight = entryHeight * (lastVisibleRow + 1);
			g.drawRect(listX - 1, rowTop - 1, listWidth + 1, listHeight + 1);
		}
		if (listScrolls) {
			int scrollX = listX + (listWidth - 8) / 2;
			if (hasImages) {
				scrollX = listX + listWidth - 12;
				arrowOffset = 16;
			}
			if (savedScroll > 0) {
				drawArrow(g, scrollX, listY + arrowOffset + (headerIndex >= 0 ? wrappedHeight : 0), 2, 6, 16752447);
			}
			if (savedScroll + lastVisibleRow < itemCount - 1) {
				drawArrow(g, scrollX, listY + listViewHeight - 6 - arrowOffset, 0, 6, 16752447);
			}
		}
	}

/**
 * Runs the action of the current item. Codes from 1000 are MIDlet items: 1001 cycles the language
 * and clears every cached menu width so menus are remeasured, and 1003 opens the portal page.
 * Other codes open screens or toggle and step option bytes, remembering the row to return to.
 */
private void applyMenuAction() {
    int n;
    // entries at 1000 and above carry an immediate action
    if ((n = menuItems[currentItem]) >= 1000) {
        n -= 1000;
        if (n == 1 && GMIDlet.languageCodes != null && GMIDlet.languageCount > 1) {
            byte b = (byte)(GMIDlet.languageIndex + 1);
            if (b >= GMIDlet.languageCount) {
                b = 0;
            }
            flags[6] = b;
            GMIDlet.instance.setLanguage(b);
            GMIDlet.languageIndex = b;
            mainMenuWidth = 0;
            gameMenuWidth = 0;
            helpMenuWidth = 0;
            modeMenuWidth = 0;
            campaignMenuWidth = 0;
            endlessMenuWidth = 0;
            scoreTableWidth = 0;
            setSoftKeyLabels(17, 13);
            forceRepaint = true;
            moved = true;
            recordChanged = true;
        }
        else if (n == 3) {
            savedMenuItem = currentItem;
            savedMenuScroll = savedScroll;
            showScreen(52, true);
        }
        n += 1000;
    }
    switch (n) {
		case 11: {
			switch (currentScreen) {
				case 15:
				case 19:
				case 21:
				case 23: {
					// Back ignores side-key releases, so stepping through settings values never
					// leaves the menu.
					if (!isJustReleased(16448L) && !isJustReleased(8208L)) {
						showScreen(lastMenu, true);
					}
					break;
				}
				case 24:
				case 25: {
					showScreen(23, true);
					break;
				}
			}
			break;
		}
		case 14: {
			savedMenuItem = currentItem;
			savedMenuScroll = savedScroll;
			showScreen(22, true);
			break;
		}
		case 41: {
			savedMenuItem = currentItem;
			savedMenuScroll = savedScroll;
			showScreen(19, true);
			break;
		}
		case 42: {
			flags[0] = (byte)(1 - flags[0]);
			if (flags[0] == 0) {
				requestMute(true);
			}
			else {
				requestMute(false);
				if (previousScreen == 12) {
					playSound(1, true);
				}
			}
			recordChanged = true;
			break;
		}
		case 43: {
			flags[1] = (byte)((flags[1] == 0) ? 1 : 0);
			recordChanged = true;
			break;
		}
		case 44: {
			flags[2] = (byte)((flags[2] == 0) ? 1 : 0);
			recordChanged = true;
			break;
		}
		case 45: {
			if (isJustReleased(8208L)) {
				// The mask 8208 steps the volume down, anything else up, wrapping between 0 and 9;
				// the volume requested is (step + 1) × 10, so step 5 gives 60.
				--flags[3];
			}
			else {
				++flags[3];
			}
			if (flags[3] > 9) {
				flags[3] = 0;
			}
			else if (flags[3] < 0) {
				flags[3] = 9;
			}
			recordChanged = true;
			requestVolume((flags[3] + 1) * 100 / 10);
			break;
		}
		case 46: {
			if (isJustReleased(8208L)) {
				--flags[4];
			}
			else {
				++flags[4];
			}
			if (flags[4] > 2) {
				flags[4] = 0;
			}
			else if (flags[4] < 0) {
				flags[4] = 2;
			}
			recordChanged = true;
			break;
		}
		case 47: {
			flags[5] = (byte)((flags[5] == 0) ? 1 : 0);
			recordChanged = true;
			break;
		}
		case 50: {
			savedMenuItem = currentItem;
			savedMenuScroll = savedScroll;
			showScreen(21, true);
			break;
		}
		case 55: {
			savedMenuItem = currentItem;
			savedMenuScroll = savedScroll;
			showScreen(27, true);
			break;
		}
		case 56: {
			showScreen(26, true);
			break;
		}
		case 82: {
			savedMenuItem = currentItem;
			savedMenuScroll = savedScroll;
			showScreen(23, true);
			break;
		}
		case 83: {
			savedMenuItem = currentItem;
			savedMenuScroll = savedScroll;
			showScreen(15, true);
			break;
		}
		case 88: {
			requestStop();
			showScreen(35, true);
			break;
		}
		case 89: {
			savedSubmenuItem = currentItem;
			savedSubmenuScroll = savedScroll;
			if (currentScreen == 21) {
				showScreen(32, true);
				break;
			}
			campaignMode = true;
			// A saved campaign opens the continue-or-new menu; otherwise a new campaign starts at
			// stage 1 level 1.
			if (savedGame[0] != -1) {
				showScreen(24, true);
				break;
			}
			score = 0;
			rankSlot = -1;
			level = 1;
			stage = 1;
			nextPhase = ((flags[2] == 1) ? 0 : 1);
			showScreen(33, true);
			break;
		}
		case 90: {
			savedSubmenuItem = currentItem;
			savedSubmenuScroll = savedScroll;
			if (currentScreen == 21) {
				showScreen(31, true);
				break;
			}
			if (GMIDlet.demoMode) {
				showScreen(53, true);
				break;
			}
			campaignMode = false;
			score = 0;
			level = 1;
			choice = 1;
			showScreen(25, true);
			break;
		}
		case 91: {
			if (savedGame[0] != -1) {
				showScreen(28, true);
				break;
			}
			level = 1;
			stage = 1;
			nextPhase = ((flags[2] == 1) ? 0 : 1);
			showScreen(33, true);
			break;
		}
		case 92: {
			if (savedGame[0] != -1) {
				campaignMode = true;
				restoreSavedGame();
				nextPhase = 1;
				showScreen(33, true);
				break;
			}
			choice = 0;
			actionHandled = false;
			break;
		}
		case 93:
		case 94:
		case 95:
		case 96:
		case 97: {
			level = 1;
			// The endless stage follows the chosen row: the third row starts stage 3.
			stage = (byte)(currentItem + 1);
			nextPhase = ((flags[2] == 1) ? 0 : 1);
			showScreen(33, true);
			break;
		}
		case 98: {
			savedSubmenuItem = currentItem;
			savedSubmenuScroll = savedScroll;
			showScreen(16, true);
			break;
		}
		case 100: {
			savedSubmenuItem = currentItem;
			savedSubmenuScroll = savedScroll;
			showScreen(17, true);
			break;
		}
		case 102: {
			savedSubmenuItem = currentItem;
			savedSubmenuScroll = savedScroll;
			showScreen(18, true);
			break;
		}
		case 124: {
			if (!isJustReleased(16448L) && !isJustReleased(8208L)) {
				showScreen(29, true);
			}
			break;
		}
		case 125: {
			if (!isJustReleased(16448L) && !isJustReleased(8208L)) {
				showScreen(30, true);
			}
			break;
		}
	}
    actionHandled = false;
    moved = true;
}

    /**
     * Appends the names of every flagTable bit present in mask, separated by ", ". A negative
     * second value prints as a number, -(v + 1), so {4, -3} prints 2; a non-negative one indexes
     * texts.
     */
    public final void appendKeyNames(final StringBuffer sb, final int mask) {
        boolean first = true;
        for (int i = 0; i < 20; ++i) {
            if ((mask & PlayScreen.flagTable[i][0]) != 0x0) {
                if (!first) {
                    sb.append(", ");
                }
                // negative entries encode a number instead of a label index
                if (PlayScreen.flagTable[i][1] < 0) {
                    sb.append(-(PlayScreen.flagTable[i][1] + 1));
                }
                else {
                    sb.append(PlayScreen.texts[PlayScreen.flagTable[i][1]]);
                }
                first = false;
            }
        }
    }

    /**
     * Copies text into the shared scratch buffer and wraps it, so the scratch buffer is
     * overwritten.
     */
    private static void setWrappedText(final int font, final String text, final int maxWidth) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(text);
        wrapText(font, scratchBuffer, maxWidth);
    }

    /**
     * Breaks text into wrappedLines at maxWidth, on '\n' or on a literal backslash-n pair. When a
     * character overflows, the word after the last space, '.' or '@' moves to the next line if it
     * fits there, else the line breaks at the character. Afterwards the line count, height and
     * widest line width are stored.
     */
    private static void wrapText(final int font, final StringBuffer sb, final int maxWidth) {
        int line = 0;
        int lineWidth = 0;
        int breakPos = 0;
        int i = 0;
        if (PlayScreen.wrappedLines[0] == null) {
            PlayScreen.wrappedLines[0] = new StringBuffer();
        }
        PlayScreen.wrappedLines[0].setLength(0);
        while (i < sb.length()) {
            final char ch = sb.charAt(i);
            final int charWidth = BitmapFont.charWidth(font, ch);
            if ((ch == '\\' && sb.charAt(i + 1) == 'n') || ch == '\n' || lineWidth + BitmapFont.charWidth(font, ch) > maxWidth) {
                if (line + 1 == PlayScreen.wrappedLines.length) {
                    final StringBuffer[] grown = new StringBuffer[line * 2];
                    for (int j = 0; j < line + 1; ++j) {
                        grown[j] = PlayScreen.wrappedLines[j];
                        PlayScreen.wrappedLines[j] = null;
                    }
                    PlayScreen.wrappedLines = grown;
                }
                if (PlayScreen.wrappedLines[line + 1] == null) {
                    PlayScreen.wrappedLines[line + 1] = new StringBuffer();
                }
                PlayScreen.wrappedLines[line + 1].setLength(0);
                lineWidth = 0;
                if ((ch == '\\' && sb.charAt(i + 1) == 'n') || ch == '\n') {
                    if (ch != '\n') {
                        ++i;
                    }
                }
                else if (BitmapFont.substringWidth(font, PlayScreen.wrappedLines[line].toString(), breakPos, PlayScreen.wrappedLines[line].length()) + charWidth < maxWidth) {
                    // move the last word to the next line
                    final int length = PlayScreen.wrappedLines[line].length();
                    for (int k = breakPos; k < length; ++k) {
                        lineWidth += BitmapFont.charWidth(font, PlayScreen.wrappedLines[line].charAt(breakPos));
                        PlayScreen.wrappedLines[line + 1].append(PlayScreen.wrappedLines[line].charAt(breakPos));
                        PlayScreen.wrappedLines[line].deleteCharAt(breakPos);
                    }
                    lineWidth += charWidth;
                    PlayScreen.wrappedLines[line + 1].append(ch);
                }
                else {
                    PlayScreen.wrappedLines[line + 1].append(ch);
                    lineWidth = charWidth;
                }
                breakPos = 0;
                ++line;
            }
            else {
                lineWidth += charWidth;
                PlayScreen.wrappedLines[line].append(ch);
                if (ch == ' ' || ch == '.' || ch == '@') {
                    breakPos = PlayScreen.wrappedLines[line].length();
                }
            }
            ++i;
        }
        PlayScreen.wrappedHeight = (PlayScreen.wrappedLineCount = line + 1) * BitmapFont.getGlyphHeight(font);
        PlayScreen.wrappedWidth = 0;
        for (int l = 0; l < PlayScreen.wrappedLineCount; ++l) {
            final int stringWidth;
            if ((stringWidth = BitmapFont.stringWidth(font, PlayScreen.wrappedLines[l].toString())) > PlayScreen.wrappedWidth) {
                PlayScreen.wrappedWidth = stringWidth;
            }
        }
    }

    /**
     * Moves x and y to honour the horizontal and vertical anchor bits and hands the rest to
     * drawMultiline. Vertical centring uses wrappedLineCount from the most recent wrap; drawList
     * passes 6, LEFT plus VCENTER.
     */
    private static void drawAlignedText(final ClipStack clipStack, final StringBuffer sb, final int font, int x, int y, final int width, final int height, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0x0) {
            x += width / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0x0) {
            x += width;
        }
        if ((anchor & Graphics.VCENTER) != 0x0) {
            y = y + height / 2 - PlayScreen.wrappedLineCount * BitmapFont.getGlyphHeight(font) / 2;
            anchor &= ~Graphics.VCENTER;
        }
        else if ((anchor & Graphics.BOTTOM) != 0x0) {
            y = y + height - PlayScreen.wrappedLineCount * BitmapFont.getGlyphHeight(font);
            anchor &= ~Graphics.BOTTOM;
        }
        drawMultiline(font, sb.toString(), x, y, width, height, anchor);
    }

    /**
     * Splits text with GMIDlet.wrapText at width and draws one line per glyph height.
     */
    private static void drawMultiline(final int font, final String text, int x, int y, final int width, final int height, final int anchor) {
        final String[] lines = GMIDlet.wrapText(text, width, font);
        for (int i = 0; i < lines.length; ++i) {
            BitmapFont.drawString(font, lines[i], x, y, anchor);
            y += BitmapFont.getGlyphHeight(font);
        }
    }

    /**
     * Sets itemWidth and itemHeight for an embedded item of the given kind, with the same kind
     * numbers drawItem draws: demo boards, key-box rows, arrow pairs and rank boxes.
     */
    public final void measureItem(final int kind) {
        final int glyphHeight = BitmapFont.getGlyphHeight(0);
        final int third = glyphHeight / 3;
        final int padding = 2;
        this.itemHeight = (this.itemWidth = 0);
        if (kind < 4) {
            final int width = PlayScreen.ballFont.frameWidth(0);
            this.itemWidth = BitmapFont.stringWidth(0, PlayScreen.texts[9]) + width * 4 + BitmapFont.stringWidth(0, PlayScreen.texts[7]) + padding;
        }
        switch (kind) {
            case 1: {
                this.itemHeight = glyphHeight + padding + PlayScreen.ballFont.frameHeight(0);
                break;
            }
            case 2: {
                this.itemHeight = third + 1 + (third + 1) + (third + 1) + PlayScreen.ballFont.frameHeight(0);
                break;
            }
            case 3: {
                this.itemHeight = glyphHeight + padding;
                break;
            }
            case 0: {
                this.itemHeight = glyphHeight + padding + (third + 1) * 3;
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.itemWidth = 6 * (BitmapFont.stringWidth(0, PlayScreen.texts[29]) + 4) + 7;
                this.itemHeight = glyphHeight;
                break;
            }
            case 7:
            case 8: {
                this.itemWidth = 18;
                this.itemHeight = glyphHeight;
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                this.itemWidth = BitmapFont.stringWidth(0, "0") + padding;
                this.itemHeight = glyphHeight + 4;
                break;
            }
        }
    }

    /**
     * Draws the UI element of the given kind at (x, y).
     */
    public final void drawItem(ClipStack clip, int kind, int x, int y) {
        // Kinds 0 to 3 draw pieces of a small board with labelled callouts, kinds 4 to 6 rows of
        // key boxes from the current key masks, 7 and 8 arrow pairs, and 9 to 13 the coloured rank
        // boxes numbered 1 to 5.
        int textHeight = BitmapFont.getGlyphHeight(0);
        int rowHeight = BitmapFont.getGlyphHeight(0);
        BitmapFont.graphics = clip.graphics;
        switch (kind) {
            case 0: {
                x -= 2;
                int digitsWidth = BitmapFont.stringWidth(0, "000");
                int labelWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[30]);
                fillBox(clip, stripColors[12], stripColors[13], x, y + (textHeight + 2),
                        ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16),
                        rowHeight / 3 + 1);
                fillBox(clip, stripColors[14], stripColors[15], x, y + (textHeight + 2) + (rowHeight / 3 + 1),
                        ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16),
                        rowHeight / 3 + 1);
                fillBox(clip, stripColors[15], stripColors[16], x, y + (textHeight + 2) + (rowHeight / 3 + 1) * 2,
                        ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16),
                        rowHeight / 3 + 1);
                drawCounter(clip, 4,
                        x + (ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16)
                                - (digitsWidth + 12 + labelWidth + 1)) / 2,
                        y + 8 + 4 + 1 + 2);
                drawLabelBox(clip, MarkupCanvas.texts[30],
                        x + (ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16)) / 2, y,
                        x + (ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16)
                                - (digitsWidth + 12 + labelWidth + 1)) / 2 + digitsWidth / 2 + 7 + labelWidth,
                        0);
                return;
            }
            case 1: {
                x -= 2;
                Unit.cellWidth = ballFont.frameWidth(0);
                Unit.cellHeight = ballFont.frameHeight(0);
                clip.setColor(0x214952);
                clip.fillRect(x + bubbleSprites.frameWidth(17), y, ballFont.frameWidth(0) * 5,
                        textHeight + 2 + ballFont.frameHeight(0));
                clip.pushClipRect(x, y, ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16),
                        textHeight + 2 + ballFont.frameHeight(0));
                for (int rowY = y; rowY < y + (textHeight + 2 + ballFont.frameHeight(0)); rowY += bubbleSprites.frameHeight(16)) {
                    bubbleSprites.drawFrame(clip, 17, x, rowY, 20);
                    bubbleSprites.drawFrame(clip, 16,
                            x + (ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16)), rowY, 24);
                }
                clip.popClip();
                Unit.draw(clip, 0, false, 2,
                        x + bubbleSprites.frameWidth(17) + ballFont.frameWidth(0) * 5 - ballFont.frameWidth(0) * 3, y + (textHeight + 2));
                Unit.draw(clip, 12, false, 4,
                        x + bubbleSprites.frameWidth(17) + ballFont.frameWidth(0) * 5 - ballFont.frameWidth(0) * 2, y + (textHeight + 2));
                Unit.draw(clip, 1, false, 6,
                        x + bubbleSprites.frameWidth(17) + ballFont.frameWidth(0) * 5 - ballFont.frameWidth(0), y + (textHeight + 2));
                int shift = BitmapFont.stringWidth(0, MarkupCanvas.texts[7]) > 40 ? 10 : 0;
                drawLabelBox(clip, MarkupCanvas.texts[7], x + ballFont.frameWidth(0) * 5 - 16 - shift, y,
                        x + ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(16) - 6, 0);
                drawLabelBox(clip, MarkupCanvas.texts[9], x,
                        y + (textHeight + 2 + ballFont.frameHeight(0)) - (textHeight + 2 + 1),
                        x + (BitmapFont.stringWidth(0, MarkupCanvas.texts[9]) + 2) / 2, 0);
                return;
            }
            case 2:
                x -= 2;
                clip.setColor(0x214952);
                clip.fillRect(x + bubbleSprites.frameWidth(17), y, ballFont.frameWidth(0) * 5,
                        (rowHeight / 3 + 1) * 3 + ballFont.frameHeight(0));
                clip.pushClipRect(x, y, ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16),
                        (rowHeight / 3 + 1) * 3 + ballFont.frameHeight(0));
                for (int rowY = y; rowY < y + ((rowHeight / 3 + 1) * 3 + ballFont.frameHeight(0)); rowY += bubbleSprites.frameHeight(16)) {
                    bubbleSprites.drawFrame(clip, 17, x, rowY, 20);
                    bubbleSprites.drawFrame(clip, 16,
                            x + (ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16)), rowY, 24);
                }
                clip.popClip();
                Unit.draw(clip, 0, false, 1,
                        x + bubbleSprites.frameWidth(17) + ballFont.frameWidth(0) * 5 - ballFont.frameWidth(0) * 3, y);
                Unit.draw(clip, 12, false, 2,
                        x + bubbleSprites.frameWidth(17) + ballFont.frameWidth(0) * 5 - ballFont.frameWidth(0) * 2, y);
                Unit.draw(clip, 1, false, 3,
                        x + bubbleSprites.frameWidth(17) + ballFont.frameWidth(0) * 5 - ballFont.frameWidth(0), y);
                bubbleSprites.drawFrame(clip, 0, x + bubbleSprites.frameWidth(17) + ballFont.frameWidth(0) / 2, y, 20);
                fillBox(clip, stripColors[16], stripColors[15], x, y + ballFont.frameHeight(0),
                        ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), rowHeight / 3 + 1);
                fillBox(clip, stripColors[15], stripColors[14], x, y + ballFont.frameHeight(0) + (rowHeight / 3 + 1),
                        ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), rowHeight / 3 + 1);
                fillBox(clip, stripColors[13], stripColors[12], x, y + ballFont.frameHeight(0) + (rowHeight / 3 + 1) * 2,
                        ballFont.frameWidth(0) * 5 + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), rowHeight / 3 + 1);
                drawNumberBox(clip, 4, x + 10, y + ballFont.frameHeight(0) + ((rowHeight / 3 + 1) * 3 - rowHeight) / 2);
                drawLabelBox(clip, MarkupCanvas.texts[8], x + ballFont.frameWidth(0) * 5 - ballFont.frameWidth(0),
                        y + ballFont.frameHeight(0), x + ballFont.frameWidth(0) * 5 - 2, 1);
                return;
            case 3:
                x -= 2;
                drawLabelBox(clip, MarkupCanvas.texts[47], x, y, x + 10, 1);
                return;
            case 4: {
                int boxWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[29]) + 4;
                // Each key box is placed at a multiple of the box width, so missing masks leave
                // gaps in fixed columns.
                drawBox(clip, highMaskBit(4100), x + boxWidth + 6, y);
                drawBox(clip, lowestSetBit(4100), x + 4 * boxWidth + 15 + 6, y);
                return;
            }
            case 5: {
                int boxWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[29]) + 4;
                if (highMaskBit(8208) >= 0) {
                    drawBox(clip, highMaskBit(8208), x + 3, y);
                    drawBox(clip, highMaskBit(16448), x + 2 * boxWidth + 9, y);
                }
                drawBox(clip, highMaskBit(65568), x + boxWidth + 6, y);
                drawBox(clip, lowestSetBit(8208), x + 3 * boxWidth + 12 + 6, y);
                drawBox(clip, lowestSetBit(65568), x + 4 * boxWidth + 15 + 6, y);
                drawBox(clip, lowestSetBit(16448), x + 5 * boxWidth + 18 + 6, y);
                return;
            }
            case 6: {
                int boxWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[29]) + 4;
                drawBox(clip, highMaskBit(33024), x + boxWidth + 6, y);
                drawBox(clip, lowestSetBit(33024), x + 4 * boxWidth + 15 + 6, y);
                return;
            }
            case 7:
                drawArrow(clip, x, y + 4, 2, 8, 0);
                drawArrow(clip, x + 2 + 8, y + 4, 0, 8, 0);
                return;
            case 8:
                drawArrow(clip, x, y + (super.itemHeight - 8) / 2 + 3, 1, 8, 0);
                drawArrow(clip, x + 2 + 8 + 1, y + (super.itemHeight - 8) / 2 + 3, 3, 8, 0);
                return;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                int digitWidth = BitmapFont.stringWidth(0, "0");
                int index = kind - 9;
                clip.setColor(colorPalette[index]);
                clip.fillRect(x, y + 4, digitWidth + 4, rowHeight);
                scratchBuffer.setLength(0);
                scratchBuffer.append(index + 1);
                BitmapFont.drawString(0, scratchBuffer.toString(), x + (digitWidth + 4) / 2, y + rowHeight, 3);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns the first of 8192, 16384, 4096, 32768 and 65536 present in mask, checked in that
     * order, or -1.
     */
    public final int highMaskBit(int mask) {
        if ((mask & 8192) != 0) return 8192;
        if ((mask & 16384) != 0) return 16384;
        if ((mask & 4096) != 0) return 4096;
        if ((mask & 32768) != 0) return 32768;
        if ((mask & 65536) != 0) return 65536;
        return -1;
    }

    /**
     * Returns the lowest of the bits 1 to 512 present in mask, or -1; higher bits are ignored, so
     * 4100 gives 4.
     */
    public final int lowestSetBit(int mask) {
        if ((mask & 1) != 0) return 1;
        if ((mask & 2) != 0) return 2;
        if ((mask & 4) != 0) return 4;
        if ((mask & 8) != 0) return 8;
        if ((mask & 16) != 0) return 16;
        if ((mask & 32) != 0) return 32;
        if ((mask & 64) != 0) return 64;
        if ((mask & 128) != 0) return 128;
        if ((mask & 256) != 0) return 256;
        if ((mask & 512) != 0) return 512;
        return -1;
    }

    /**
     * Draw a key box at (x,y).
     * @param keyMask bit to show: 1-512 as a number, 4096=up arrow, 8192=left arrow, 16384=right arrow, 32768=down arrow, 65536=text
     */
    public final void drawBox(ClipStack clip, int keyMask, int x, int y) {
        // The box is as wide as texts[29] plus 4 and one glyph high, drawn from rectangles in
        // three shades.
        int w = BitmapFont.stringWidth(0, MarkupCanvas.texts[29]) + 4;
        int h = BitmapFont.getGlyphHeight(0);
        clip.setColor(0xFFFFFF);
        clip.fillRect(x + 1, y + 1, w - 2, 1);
        clip.setColor(0x5ACFFF);
        clip.fillRect(x + 1, y + 2, w - 2, h - 2);
        clip.fillRect(x + 1, y, w - 2, 1);
        clip.setColor(0x215DFF);
        clip.fillRect(x + 1, y + h - 1, w - 2, 1);
        clip.fillRect(x + w - 1, y + 1, 1, h - 2);
        clip.fillRect(x, y + 1, 1, h - 2);
        clip.setColor(0x9FE9F9);
        clip.fillRect(x + 2, y + 2, -2, 1);
        clip.fillRect(x + w - 3, y + 3, 1, h - 4);
        clip.fillRect(x + w - 6, y + h - 3, 3, 1);
        clip.fillRect(x + w - 8, y + h - 3, 1, 1);
        switch (keyMask) {
            case 4096:
                drawArrow(clip, x + (w - 8) / 2, y + (h - 6) / 2, 2, 8, 0xFFFFFF);
                break;
            case 8192:
                drawArrow(clip, x + (w - 8) / 2, y + (h - 6) / 2, 1, 8, 0xFFFFFF);
                break;
            case 16384:
                drawArrow(clip, x + (w - 8) / 2, y + (h - 6) / 2, 3, 8, 0xFFFFFF);
                break;
            case 32768:
                drawArrow(clip, x + (w - 8) / 2, y + (h - 6) / 2, 0, 8, 0xFFFFFF);
                break;
            case 65536:
                BitmapFont.drawString(0, MarkupCanvas.texts[29], x + w / 2, y + h / 2 + 1, 1 | 2);
                break;
            case 4:
            case 2:
            case 1:
            case 8:
            case 16:
            case 32:
            case 64:
            case 128:
            case 256:
            case 512:
                scratchBuffer.setLength(0);
                appendKeyNames(scratchBuffer, keyMask);
                BitmapFont.drawString(0, scratchBuffer.toString(), x + w / 2, y + h / 2 + 1, 1 | 2);
        }
    }

    /**
     * Draws a white label with a black edge and a small pointer at endX below it for dir 0, above
     * it otherwise; the pointer is a black triangle with a smaller white one inside.
     */
    private void drawLabelBox(ClipStack clip, String text, int baseX, int baseY, int endX, int dir) {
        int lineHeight = BitmapFont.getGlyphHeight(0);
        int textWidth = BitmapFont.stringWidth(0, text);
        int w = textWidth + 2;

        clip.setColor(0);
        clip.fillRect(baseX, baseY, w + 2, lineHeight + 2);
        clip.setColor(0xFFFFFF);
        clip.fillRect(baseX + 1, baseY + 1, w + 2 - 2, lineHeight + 2 - 2);

        if (dir == 0) {
            drawArrow(clip, endX, baseY + (lineHeight + 2) - 1, 0, 5, 0);
            drawArrow(clip, endX + 1, baseY + (lineHeight + 2) - 1, 0, 3, 0xFFFFFF);
        } else {
            drawArrow(clip, endX, baseY - 5 + 1, 2, 5, 0);
            drawArrow(clip, endX + 1, baseY - 5 + 3, 2, 3, 0xFFFFFF);
        }

        BitmapFont.drawString(0, text, (baseX + (w + 2) / 2), baseY + 1, 1 | 16);
    }

    /**
     * Draws a filled triangle of size rows, one line per row, widening by a pixel every second
     * row: size 8 gives half-widths 0 to 3. Direction 0 points down, 2 up, 1 left and 3 right.
     */
    public static final void drawArrow(ClipStack clip, int x, int y, int direction, int size, int color) {
        clip.setColor(color);
        size--;
        x += size / 2;
        for (int i = 0; i <= size; i++) {
            if (direction == 0) // down
                clip.drawLine(x + i / 2, y + size - i, x - i / 2, y + size - i);
            else if (direction == 2) // up
                clip.drawLine(x + i / 2, y + i, x - i / 2, y + i);
            else if (direction == 1) // left
                clip.drawLine(x - (size / 2) + i, y + (size / 2) + i / 2, x - (size / 2) + i, y + (size / 2) - i / 2);
            else if (direction == 3) // right
                clip.drawLine(x + (size / 2) - i, y + (size / 2) + i / 2, x + (size / 2) - i, y + (size / 2) - i / 2);
        }
    }

    /**
     * Marks all 16 menu slots empty before a menu is rebuilt.
     */
    private void clearMenuItems() {
        for (int i = 0; i < 16; i++) menuItems[i] = -1;
    }

    /** Draw text over a shadow in the other font, offset in six directions */
    private void drawShadowedText(ClipStack clip, int font, String str, int color, int shadowColor, int textX, int textY, int anchor) {
        // The shadow is drawn in the other of the two fonts, 1 − font.
        int shadow = 1 - font;
        BitmapFont.drawString(shadow, str, textX + 1, textY + 1, anchor);
        BitmapFont.drawString(shadow, str, textX + 1, textY, anchor);
        BitmapFont.drawString(shadow, str, textX, textY + 1, anchor);
        BitmapFont.drawString(shadow, str, textX - 1, textY - 1, anchor);
        BitmapFont.drawString(shadow, str, textX - 1, textY, anchor);
        BitmapFont.drawString(shadow, str, textX, textY - 1, anchor);
        BitmapFont.drawString(font, str, textX, textY, anchor);
    }

    /** Set settings flags to default values */
    private void initSettings() {
        // Defaults: sound off and applied at once, volume step 5 requested as 60, animated filling
        // on, tutorials on, the first riddle set and the running sum shown.
        flags[0] = 0;
        MarkupCanvas.requestMute(flags[0] == 0);
        MarkupCanvas.processMediaRequests();
        flags[3] = 5;
        MarkupCanvas.requestVolume((flags[3] + 1) * 100 / 10);
        flags[1] = 1;
        flags[2] = 1;
        flags[4] = 0;
        flags[5] = 1;
    }

    /** Reset score arrays; the saved game is cleared only when asked */
    private void resetScores(boolean clearSavedGame) {
        // Both top-five tables go to 0; the saved campaign is set to -1 only when asked.
        for (int i = 0; i < 5; i++) scores[i] = 0;

        for (int i = 0; i < 5; i++) endlessScores[i] = 0;

        if (clearSavedGame) {
            for (int i = 0; i < 5; i++) savedGame[i] = -1;
        }
    }

    /**
     * Clears to white, centres splashImage and tiles splashEdgeImage along the top and bottom; if
     * either is missing only the white fill remains.
     */
    public final void paintSplash(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (splashImage == null || splashEdgeImage == null) return;

        // Image clip
        g.setClip(0, 0, w, h);
        int splashWidth = splashImage.getWidth(), splashHeight = splashImage.getHeight();
        int splashX = w - splashWidth >> 1, splashY = h - splashHeight >> 1;
        g.drawImage(splashImage, splashX, splashY, 20);
        int edgeImgW = splashEdgeImage.getWidth(), edgeImgH = splashEdgeImage.getHeight();
        for (int x = 0; x < w; x += edgeImgW) {
            g.drawImage(splashEdgeImage, x, 0, 20);
        }
        int bottomY = screenHeight - edgeImgH;
        for (int x = 0; x < w; x += edgeImgW) {
            g.drawImage(splashEdgeImage, x, bottomY, 20);
        }
    }

    /**
     * Reads two entries from "/b/lm", each a type byte, a 16-bit length and that many image bytes;
     * the first becomes splashImage and the second splashEdgeImage. A failure leaves both as they
     * were.
     */
    public final void loadSplashImages() {
        try {
            DataInputStream dis = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), "/b/lm"));
            for (int i = 0; i < 2; i++) {
                dis.readByte(); // type
                short len = dis.readShort();
                byte[] buf = new byte[len];
                dis.readFully(buf);
                if (i == 0) {
                        splashImage = Image.createImage(buf, 0, len);
                    }
                else{
                        splashEdgeImage = Image.createImage(buf, 0, len);
                    }
                try {
                    Thread.sleep(50);
                } catch (Exception e2) {
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Register a redraw zone, or grow an overlapping zone of a matching type instead.
     * At most 24 zones are kept.
     */
    public static final void addRedrawBox(int x, int y, int w, int h, int mask) {
        // A full table silently drops new boxes.
        if (redrawBoxCount == 24) {
            return;
        }
        int left = x;
        int right = x + w;
        int top = y;
        int bottom = y + h;
        for (int i = 0; i < redrawBoxCount; i++) {
            int[] box = redrawBoxes[i];
            if ((box[4] & mask) != 0) {
                int boxLeft = box[0];
                int boxRight = boxLeft + box[2];
                int boxTop = box[1];
                int boxBottom = boxTop + box[3];
                // An overlapping box of a matching type grows to cover both: a box at y 10 high 20
                // and a new one at y 25 high 20 become one box from y 10 to 45.
                if (boxBottom >= top && boxTop <= bottom && boxRight >= left && boxLeft <= right) {
                    if (top <= boxBottom && bottom > boxBottom) {
                        box[3] += bottom - boxBottom;
                    }
                    if (bottom >= boxTop && top < boxTop) {
                        box[1] -= boxTop - top;
                        box[3] += boxTop - top;
                    }
                    if (left <= boxRight && right > boxRight) {
                        box[2] += right - boxRight;
                    }
                    if (right >= boxLeft && left < boxLeft) {
                        box[0] -= boxLeft - left;
                        box[2] += boxLeft - left;
                    }
                    return;
                }
            }
        }
        redrawBoxes[redrawBoxCount][0] = x;
        redrawBoxes[redrawBoxCount][1] = y;
        redrawBoxes[redrawBoxCount][2] = w;
        redrawBoxes[redrawBoxCount][3] = h;
        redrawBoxes[redrawBoxCount++][4] = mask;
    }
}
