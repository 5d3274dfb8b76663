/*
 * Runs one block-puzzle board on its own thread. The constructor loads the artwork and starts
 * run(), which paces frames at a nominal 20 ms and steps a small state machine: 0 starts a new
 * game, 1 counts down and then plays, 2 plays, and 3 shows the result dialog. While playing,
 * updateAll applies gravity, finds matches, ages clear timers, raises the stack and advances the
 * clock. The board is a set of parallel 144-entry byte arrays indexed col + row * 6, with row 0
 * being the row that rises in from below, and the methods that change it synchronize on the static
 * lock. paint repaints dirty cells, the score panel and any pause menu, overlay or transition, and
 * stops the play clock while those cover the board. Keys come in through handleKey, tutorials
 * replace them with scripted events, and recordScore writes finished games into MenuScreen's
 * best-score table.
 */
package app;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen2 implements Runnable {
    /**
     * Time of the last Mid.canvas.refresh call made by run(). Refreshes are spaced at least 40 ms
     * apart, so the screen is asked to repaint at most about 25 times a second, while updates
     * still run every nominal 20 ms.
     */
    public static long lastRepaintMillis = 0L;
    public static long repaintTime = 0L;
    public static int repaintCount = 0;
    /**
     * Pixels a swap offset grows each frame. It is 5 in normal play and 1 in a tutorial
     * (startTutorial and resetTutorial switch it). With 12-pixel cells a swap finishes in 3 frames
     * (1, 6, 11, 16) in play and in 11 frames in a tutorial.
     */
    public static int swapSpeed;
    /**
     * Pixels a falling cell drops per gravity pass. On small screens layout scales it by cellSize
     * / 16, so 10 becomes 7 with 12-pixel cells. beginSlowdown cuts it to 2 and endSlowdown
     * restores it.
     */
    private int fallSpeed = 10;
    /**
     * Frames the top visible row may stay occupied before the round ends. On each level-up
     * updateFrame sets it to 305 - 5 * level (295 at level 2, 105 at level 40) and holds it at 100
     * above level 40.
     */
    public int dangerTime = 300;
    /**
     * Monitor the board-changing methods synchronize on, so the per-frame update, key-driven swaps
     * and row insertion never interleave their writes to the arrays.
     */
    public static Object lock;
    /**
     * Frames tickRiseTimer has counted toward riseDelay. Once it exceeds riseDelay the board rises
     * one pixel and the count restarts at 0, so one pixel takes riseDelay + 2 calls.
     */
    public int riseCounter;
    public int delayValue;
    public int initialDelay;
    /**
     * Frames between one-pixel rises. resetSession sets it to toCellScale(75), which is 100 with
     * 12-pixel cells, and each level-up cuts it to six sevenths with integer division (100, 85,
     * 72, ...).
     */
    public int riseDelay;
    public int level;
    /**
     * Score at which updateFrame raises the level. It starts at 300 and grows by 300 + 250 * level
     * on each level-up, giving 850 and then 1650, the same steps levelForScore uses.
     */
    public int nextLevelScore;
    /**
     * Pause on rising and on the danger countdown that scored points buy. processScoreGroups adds
     * points * 3 / level and updateFrame removes 20 each frame, so 60 points at level 2 add 90 and
     * hold the rise for 5 frames.
     */
    public int scorePause = 0;
    /**
     * Visible rows of the board, 11 once the static block has run. Rows 1..rows are on screen, row
     * 0 slides in from below, and rows above rows exist only in the arrays.
     */
    public static int rows;
    /**
     * 6 * rows = 66, which is also the index of the first cell of the top visible row. requestRise
     * and scanColumnFlags read cells visibleCells..visibleCells+5 for that reason.
     */
    public static final int visibleCells;
    public static int boardWidth;
    public static int boardRight;
    public static short baseCellSize;
    public static short cellSize;
    /**
     * Row pitch used for the board clip and the board origin. layout sets it to cellSize and
     * drawBoard resets it to cellSize.
     */
    private int cellStep;
    public static final int halfCell;
    public int boardX;
    public int boardY;
    /**
     * Cumulative thresholds tested against randomInt(100) in randomCell. With the constructor's
     * values (rain 0, bomb 8, colour-clear 10, moonwalk 10), a roll of 0-7 gives a bomb, 8-9 a
     * colour-clearing cell and 10-99 a plain colour.
     */
    public static int rainChance;
    public static int bombChance;
    public static int colorBombChance;
    public static int moonwalkChance;
    public static boolean transitionShown;
    /**
     * Set the first time the result overlay opens for a finished game, so later calls to
     * showResultDialog neither reopen it nor replay its sound. run clears it when state 0 starts a
     * new game.
     */
    public static boolean resultShown;
    public static boolean inputLocked;
    public boolean countdownActive = false;
    private static long fps;
    /**
     * Frames before the next block part may turn into a normal cell. Each change sets it to 20, so
     * a block's parts change one at a time, 20 frames apart, and scanMatches waits until it is
     * back to 0.
     */
    private int morphCooldown = 0;
    /**
     * When true, renderFrame repaints the background and drawBoard repaints every cell instead of
     * only dirty ones. renderFrame clears it after the frame unless a landing shake is still
     * running.
     */
    public static boolean needsRedraw;
    /**
     * Per-cell repaint requests, used when needsRedraw is false. Moves, swaps and clears set them
     * and drawBoard clears them once a cell is drawn; a cell with a running clear timer stays
     * dirty.
     */
    private byte[] dirtyCells = new byte[144];
    /**
     * Cells the danger wave passed this frame. drawBoard draws each of them once, 3 pixels to the
     * left, through drawShakingCell.
     */
    private byte[] shakeCells = new byte[144];
    /**
     * Cells drawn shifted in the previous frame. Their background is repainted before the normal
     * draw so no leftover pixels remain.
     */
    private byte[] redrawCells = new byte[144];
    /**
     * Horizontal pixel offset of a cell during a swap, for rows 0..rows (72 entries). A positive
     * value moves the cell right toward index + 1, a negative value moves it left toward index -
     * 1, and 0 means it is at rest.
     */
    private byte[] swapOffsets = new byte[6 * (rows + 1)];
    /**
     * Pixels a cell has dropped toward the row below, for rows 0..rows+1 (78 entries). Cells
     * higher up have no entry, so applyGravity moves them a whole row at once.
     */
    private byte[] fallOffsets = new byte[6 * (rows + 2)];
    /**
     * A value of 1 marks a cell that is resting on a column whose cell below was cleared, or a
     * cell just made from a block part. A match containing such a cell counts as a chain in
     * scanMatches.
     */
    private byte[] chainFlags = new byte[144];
    /**
     * Clear animation age per cell. 0 means idle and 1 means just matched; after that it grows by
     * one per frame, or one per six frames during a moonwalk slowdown. Effects fire at 30 and
     * plain cells vanish at 60.
     */
    private byte[] clearTimers = new byte[144];
    /**
     * The board as 24 rows of 6, indexed col + row * 6. 0 is empty, 1-5 are colours, the special
     * codes are listed at randomCell, and 10-21 are parts of blocks. Row 0 is the partly visible
     * rising row.
     */
    private byte[] cells = new byte[144];
    private byte[] comboCells = new byte[6 * (rows + 1)];
    /**
     * One flag per column, set to 1 while that column's cell in the top visible row is occupied or
     * covered by a block reaching it. The flags drive the danger wave in drawBoard.
     */
    private byte[] columnHitFlags = new byte[6];
    /**
     * Filled by initLabels from Engine's text tables. drawMenu uses entries 3, 4 and 7-10, and
     * handleMenuSelect uses entry 1 as the overlay title.
     */
    public static final String[] menuTexts;
    private Random random = new Random();
    private static Graphics gfx;
    /**
     * Left cell of the two cells the cursor covers, kept in 0..4 so that cursorColumn + 1 stays on
     * the board.
     */
    private int cursorColumn = 3;
    /**
     * Row of the cursor, kept between 1 and stackHeight by the move methods. addNewRow moves it up
     * a row so it stays on the same cells.
     */
    private int cursorRow = rows >> 1;
    /**
     * Index 0 is the score. Indices 1-10 count match scans by how many cells were cleared in the
     * scan, and index 10 also takes any larger count.
     */
    private int[] scoreStats = new int[11];
    /**
     * The values the HUD actually draws. Every fourth frame updateFrame moves each one part of the
     * way toward scoreStats.
     */
    private int[] shownStats = new int[11];
    /**
     * Pixels the stack has risen into the current row, from 0 up to cellSize. When it reaches
     * cellSize, checkBoardFill calls addNewRow, which shifts the board up and resets it to 0.
     */
    private int riseOffset = 0;
    public int frame = 0;
    /**
     * Frames to hold after a match (90) or a block-part change (20). While it is nonzero, gravity,
     * the rise timer and the danger countdown wait.
     */
    private int settleTimer = 90;
    /**
     * True when the last updateFrame found any running clear timer. isIdle reads it.
     */
    private boolean hasClearing = false;
    /**
     * Set by finished swaps, landings and new rows so that updateBoardState runs scanMatches once
     * when the board is still.
     */
    private boolean matchPending = false;
    /**
     * Whether the last gravity pass moved anything. wasFalling keeps the previous value, and a
     * change from true to false triggers a match scan.
     */
    private boolean falling = false;
    private boolean wasFalling = false;
    public static boolean gameStopped;
    /**
     * Frames a score popup or chain marker stays on screen after the frame it was made in.
     * drawBoard removes older ones.
     */
    private int popupLifetime = 0;
    private int markerLifetime = 0;
    /**
     * 1 between cascades. Each chained match raises it and labels its marker with the new value,
     * and processScoreGroups sets it back to 1.
     */
    private int chainCount = 1;
    /**
     * Open score groups with the newest at index 0. processScoreGroups finishes and removes them
     * starting from the last (oldest) one.
     */
    private Vector scoreGroups = null;
    private Vector chainMarkers = null;
    private Vector scorePopups = null;
    /**
     * Frames left before the round ends while the top row is occupied, with 0 meaning no danger.
     * checkDangerTimer arms it and updateFrame counts it down only while the board is settled.
     */
    private int dangerTimer = 0;
    /**
     * Set by requestRise. While it is set, updateAll raises the board one pixel per frame until
     * addNewRow clears it, so a requested row arrives in cellSize frames.
     */
    private boolean riseRequested = false;
    public static GameScreen2 mainScreen;
    public static byte playerSlot;
    public static int[] sessionValues;
    public static long sessionStartMillis;
    public static long gameStartMillis;
    public static int seconds;
    public static int minutes;
    public static Image footerImage;
    public static Image panelImage;
    public static Image cubesImage;
    public static Image savedCubesImage;
    public static Image borderImage;
    public static Image sideImage;
    public static Image miniCubeImage;
    public static Image clockImage;
    public static int panelWidth;
    public static int panelHeight;
    public static int levelBoxY;
    public static int scoreBoxY;
    public static int panelTop;
    public static int backgroundHeight;
    public static Image backgroundImage;
    public static Image cursorImage;
    public static int wellHeight;
    /**
     * Rows in the last tall block that gravity moved. drawBoard shakes the view on landing only
     * when it is 4 or more.
     */
    private int bigBlockHeight;
    public static boolean exitRequested;
    private int seed;
    /**
     * Game phase read by run, paint and swapCells: 0 starts a new game, 1 counts down and then
     * plays, 2 plays, and 3 shows the result dialog.
     */
    public static byte state;
    /**
     * True for the board that loaded the resources and runs the thread. Only that board draws the
     * cursor, plays some sounds, tracks best chain and combo, and can end the round.
     */
    private boolean isPrimary;
    /**
     * Stays 0 until the first countdown paint stores the current time. checkCountdown measures the
     * 3 seconds from then, so the countdown starts only once it is actually painted.
     */
    public long countdownStartMillis = 0L;
    public boolean rebuildMenuFrame = false;
    /**
     * True while the stack is under 4 rows and the player has never raised it. When drawBoard
     * turns it off, it asks GameScreen.redrawAll for one full repaint.
     */
    public static boolean showRaiseHint;
    public static boolean riseUsed;
    public boolean confirmLeaveTutorial = false;
    public static long pauseStartMillis;
    public int previousBest = 0;
    public static boolean tutorialIntro;
    /**
     * Share of the 66 visible-height cells that fillInitialBoard fills at the start: 84 % gives 55
     * cells and 83 % on small screens gives 54.
     */
    public static int initialFillPercent;
    /**
     * Monitor waitFrame sleeps on, so run() can pause for a measured number of milliseconds.
     */
    public static Object waitLock;
    public static boolean stopRequested;
    public static boolean destroyRequested;
    public static int droppedFrames;
    public static int sleptMillis;
    private static int fpsFrames;
    private static int frameTicks;
    /**
     * Set whenever a cell is removed, moved into a gap or changed. updateBoardState keeps running
     * gravity passes until one moves nothing.
     */
    private boolean gravityPending = true;
    private static long elapsedMillis;
    public static boolean timerPaused;
    public static long frameStart;
    public static long lastFrameMillis;
    /**
     * Consecutive frames whose repaint request was skipped for lag. run allows at most 5 in a row
     * before forcing a refresh.
     */
    public static byte skipCount;
    public static int frameDelta;
    /**
     * Running sum of frameDelta - 20 ms. A positive value means the loop is behind and may skip
     * repaints; a value below -10 is slept off.
     */
    public static int accumulatedLag;
    public static long fpsWindowStart;
    public static int scanCount;
    public static int updateCount;
    public static long seedBase;
    public static boolean pauseMenuOpen;
    public static boolean pauseJustOpened;
    private static boolean confirmQuit;
    private static boolean confirmTutorial;
    /**
     * Indexed by colour 1-5. Matched colour-clear cells set their colour's flag, and at the end of
     * the scan every idle cell of that colour is marked for clearing.
     */
    private byte[] colorClearFlags = new byte[6];
    /**
     * Time a moonwalk match started the slowdown, or 0 when there is none. updateFrame ends the
     * slowdown 30 000 ms later.
     */
    public long slowdownStart = 0L;
    private int slowFrameCounter = 0;
    private int slowTicks = 0;
    private static int blinkCounter;
    /**
     * Highest occupied row, taken from the highest nonzero cell index divided by 6 and capped at
     * 12. It limits cursor moves and picks the clock-box colour.
     */
    public int stackHeight = 0;
    /**
     * Set when a swap starts. updateFrame clears it once no swap offset is left, and until then
     * updateBoardState does not close score groups.
     */
    public boolean swapping = false;
    /**
     * Set when chain flags may be present. processScoreGroups then wipes every chain flag once the
     * board is idle.
     */
    public boolean chainsPending = false;
    /**
     * Set by markCellsAbove when cells are left hanging over a clear. It blocks scanMatches until
     * those cells have fallen.
     */
    private boolean cascadePending = false;
    /**
     * Clock-box colour for each stackHeight from 0 to 12. The first five entries are equal, so
     * heights 0-4 share one colour.
     */
    private static final int[] heightColors;
    public static long menuOpenMillis;
    public static boolean menuFullRedraw;
    public static int gravityPasses;
    /**
     * Bottom-left index of the tall block gravity last moved, or -1. advanceFallingCell uses it to
     * detect that block landing.
     */
    private short bigBlockCell = -1;
    private long shakeStartMillis = 0L;
    private boolean shaking = false;
    /**
     * Index where the tall block last landed. It keeps the same landing from being reported twice.
     */
    private short bigBlockLanding = -1;
    /**
     * Set when a falling block lands on something. updateBoardState clears it after each gravity
     * pass.
     */
    public boolean impactPending = false;
    /**
     * 2 + 6 * 12 = 74 pixels: the board width plus one pixel on each side. It is the width
     * drawBackground fills and clips to.
     */
    public final int boardFrameWidth = 2 + 6 * baseCellSize;
    private static int paintCount;
    public static int panelMargin;
    public static int panelGap;
    public static int panelPad;
    /**
     * Values the panel last drew. drawPanel redraws a piece only when its value differs, and a
     * full redraw sets them to -1 to force every piece.
     */
    public int drawnScore = 0;
    public int drawnTime = 0;
    public int drawnHeight = 0;
    public int drawnBest = 0;
    public static boolean hudFullRedraw;
    /**
     * Widest text drawn so far in that box. Each box is cleared to its widest width so a shorter
     * number fully covers a longer one.
     */
    public int bestBoxWidth = 0;
    public int bestTextWidth = 0;
    public int bestBoxHeight;
    public static int visibleCellCount;
    public int cellCountDrawn = 0;
    private static int lastDrawnSeconds;
    private int lastShownScore = -1;
    private boolean showFps = false;
    public static boolean hudDirty;
    /**
     * Distance in pixels the danger wave has travelled down from above the top row. It grows by 2
     * each frame and wraps at (rows + 1) * cellSize = 144.
     */
    private short warningOffset = 0;
    public static int secondaryDraws;
    public static int primaryDraws;
    /**
     * Number of pause-menu entries, set to 4 by drawMenu. menuUp and menuDown wrap around it.
     */
    private int menuItemCount = 0;
    private int menuIndex;
    public static int clockY;
    public int scoreBoxWidth = 0;
    public long playMillis = 0L;
    /**
     * Best single score group this game and the highest chain count reached. recordScore copies
     * them into MenuScreen when they beat the stored values.
     */
    public static int bestChainScore;
    public static int maxCombo;
    public static int cellsCleared;
    private static boolean exiting;
    public static boolean running;
    public static boolean tutorialMode;
    /**
     * Tutorial number whose events are loaded. resetTutorial sets it back to 1.
     */
    private static int tutorialId;
    private static Vector tutorialEvents;
    /**
     * Frame at which processEvents may run the next tutorial event. Messages leave it alone and
     * wait for a key instead.
     */
    public static int nextEventFrame;
    private static int eventIndex;
    /**
     * Row event whose rowData fills the new bottom row when a tutorial raise completes in
     * addNewRow.
     */
    private static TutEvent pendingRowEvent;
    public static boolean tutorialRestart;
    /**
     * Set while a tutorial message overlay waits for a key. processEvents does nothing until
     * handleKey clears it.
     */
    public static boolean waitingForMessage;
    public static boolean tutorialExited;

    static {
        System.currentTimeMillis();
        swapSpeed = 5;
        lock = new Object();
        // The three steps leave rows at 11, so visibleCells is 66 and the instance arrays sized
        // from rows get 72 and 78 entries. That sizing works because the static block runs before
        // any constructor.
        rows = 10;
        rows--;
        rows += 2;
        visibleCells = 6 * rows;
        baseCellSize = 12;
        cellSize = 12;
        // Half of the 12-pixel cell, so 6.
        halfCell = cellSize >> 1;
        transitionShown = false;
        resultShown = false;
        inputLocked = false;
        needsRedraw = true;
        menuTexts = new String[11];
        new String();
        new Random();
        gfx = null;
        gameStopped = false;
        mainScreen = null;
        sessionValues = new int[]{0, 0, 0};
        gameStartMillis = 0L;
        seconds = 0;
        minutes = 0;
        footerImage = null;
        panelImage = null;
        cubesImage = null;
        savedCubesImage = null;
        borderImage = null;
        sideImage = null;
        miniCubeImage = null;
        clockImage = null;
        levelBoxY = 0;
        scoreBoxY = 0;
        panelTop = 0;
        // The panel starts 20 pixels lower on compact screens and at the top otherwise.
        if (Mid.smallScreen) {
            panelTop = 0;
        } else if (Mid.compactScreen) {
            panelTop = 20;
        }
        backgroundHeight = 0;
        backgroundImage = null;
        cursorImage = null;
        exitRequested = false;
        state = 0;
        showRaiseHint = false;
        riseUsed = false;
        pauseStartMillis = 0L;
        tutorialIntro = false;
        // With 66 cells of visible height, 84 % fills 55 cells (66 * 84 / 100, with integer
        // division) and 83 % fills 54.
        initialFillPercent = 84;
        if (Mid.smallScreen) {
            initialFillPercent = 83;
        }
        waitLock = new Object();
        stopRequested = false;
        destroyRequested = false;
        droppedFrames = 0;
        sleptMillis = 0;
        elapsedMillis = 0L;
        timerPaused = false;
        lastFrameMillis = 0L;
        skipCount = 0;
        frameDelta = 0;
        accumulatedLag = 0;
        fpsWindowStart = System.currentTimeMillis();
        scanCount = 0;
        updateCount = 0;
        seedBase = 0L;
        pauseMenuOpen = false;
        pauseJustOpened = false;
        confirmQuit = false;
        confirmTutorial = false;
        blinkCounter = 0;
        heightColors = new int[]{8773141, 8773141, 8773141, 8773141, 8773141, 11133455, 14346505, 16772612, 16772612,
                16499728, 16295449, 15819054, 15408196};
        menuFullRedraw = false;
        gravityPasses = 0;
        paintCount = 0;
        hudFullRedraw = false;
        visibleCellCount = 0;
        lastDrawnSeconds = 0;
        hudDirty = false;
        secondaryDraws = 0;
        primaryDraws = 0;
        bestChainScore = 0;
        maxCombo = 0;
        cellsCleared = 0;
        exiting = false;
        tutorialMode = false;
        tutorialId = 1;
        nextEventFrame = 0;
        eventIndex = 0;
        pendingRowEvent = null;
        tutorialRestart = false;
        waitingForMessage = false;
        tutorialExited = false;
    }

    /**
     * Builds a board. Only the first board (previous == null) loads the shared images, sets the
     * special-cell thresholds, enters game mode and starts the game thread. Every board then runs
     * layout. Each image load is guarded by a null check, so images from an earlier game are
     * reused.
     */
    public GameScreen2(GameScreen2 previous) {
        exiting = false;
        stopRequested = false;
        destroyRequested = false;
        // Height of the box that clears the best score before it is redrawn: three pixels less
        // than a line of font 2.
        bestBoxHeight = Engine.lineHeight(2) - 3;
        if (previous == null) {
            state = 0;
            if (backgroundImage == null) {
                backgroundImage = Mid.loadImage("/grey_back.png");
                backgroundHeight = backgroundImage.getHeight();
            }
            if (!Mid.smallScreen && !Mid.compactScreen && miniCubeImage == null) {
                miniCubeImage = Mid.loadImage("/mini_cube.png");
            }
            if (clockImage == null) {
                clockImage = Mid.loadImage("/clock.png");
            }
            if (panelImage == null) {
                if (Mid.smallScreen) {
                    panelImage = Mid.loadImage("/s40_console.png");
                } else if (Mid.compactScreen) {
                    panelImage = Mid.loadImage("/s40_console.png");
                } else {
                    panelImage = Mid.loadImage("/frame_right_panel.png");
                }
            }
            if (panelImage != null) {
                panelWidth = panelImage.getWidth();
                panelHeight = panelImage.getHeight();
            } else {
                // Fixed panel size used when the panel image did not load.
                panelWidth = 59;
                panelHeight = 109;
            }
            if (!Mid.smallScreen && !Mid.compactScreen && footerImage == null) {
                footerImage = Mid.loadImage("/well_footer.png");
            }
            // 11 rows * 12 + 1 = 133 pixels, the height of the side border and the y of the
            // footer.
            wellHeight = rows * baseCellSize + 1;
            if (!Mid.smallScreen && !Mid.compactScreen) {
                if (cursorImage == null) {
                    cursorImage = Mid.loadImage("/cursor_big.png");
                }
                // On large layouts the well border is built as four one-pixel vertical lines of
                // different greys, as tall as the well.
                borderImage = Image.createImage(4, wellHeight);
                Graphics border = borderImage.getGraphics();
                border.setColor(13487565);
                border.drawLine(0, 0, 0, wellHeight);
                border.setColor(12632256);
                border.drawLine(1, 0, 1, wellHeight);
                border.setColor(0x7A7A7A);
                border.drawLine(2, 0, 2, wellHeight);
                border.setColor(0);
                border.drawLine(3, 0, 3, wellHeight);
            } else if (cursorImage == null) {
                cursorImage = Mid.loadImage("/cursor_small.png");
            }
            // Keeps whatever cube image existed before this board loaded its own. releaseResources
            // puts it back when the game ends.
            if (savedCubesImage == null) {
                savedCubesImage = cubesImage;
            }
            if (cubesImage == null) {
                if (!Mid.smallScreen && !Mid.compactScreen) {
                    if (Mid.largeScreen) {
                        cubesImage = Mid.loadImage("/cubes25.png");
                    } else {
                        cubesImage = Mid.loadImage("/cubes16.png");
                    }
                } else {
                    cubesImage = Mid.loadImage("/cubes12.png");
                }
            }
            // Thresholds are cumulative: a bomb takes rolls 0-7, a colour-clear cell 8-9, and rain
            // and moonwalk get empty ranges.
            rainChance = 0;
            bombChance = 8 + rainChance;
            colorBombChance = 2 + bombChance;
            moonwalkChance = 0 + colorBombChance;
            isPrimary = true;
            // Game mode is entered before the thread starts, so the first frame runs in it.
            GameScreen.enterGameMode();
            new Thread(this).start();
        }
        layout();
    }

    /**
     * Copies label strings from Engine's hint and label tables into menuTexts. It has to run after
     * those tables are loaded and before drawMenu or the confirmation overlays read menuTexts.
     */
    public static final void initLabels() {
        menuTexts[0] = Engine.hints[34];
        menuTexts[1] = Engine.hints[33];
        menuTexts[2] = Engine.labels[37];
        menuTexts[3] = Engine.labels[8];
        menuTexts[4] = Engine.labels[7];
        menuTexts[5] = Engine.labels[9];
        menuTexts[6] = Engine.labels[10];
        menuTexts[7] = Engine.hints[30];
        menuTexts[8] = Engine.labels[8];
        menuTexts[9] = Engine.labels[7];
        menuTexts[10] = Engine.hints[32];
    }

    /**
     * Computes the board position, the cell step and the panel geometry from the screen class. The
     * board reads these offsets every time it draws.
     */
    private void layout() {
        cellSize = baseCellSize;
        if (Mid.smallScreen) {
            // On small screens the fall speed scales to the cell size: 10 * 12 / 16 = 7 pixels per
            // pass.
            fallSpeed = fallSpeed * cellSize / 16;
        }
        cellStep = cellSize;
        boardWidth = 6 * cellSize;
        if (isPrimary) {
            if (Mid.smallScreen) {
                boardX = 0;
                boardY = -2;
            } else if (Mid.compactScreen) {
                boardX = 0;
                boardY = 0;
            } else {
                boardX = 5;
            }
        } else {
            // A second board sits to the right of the main one, one board width plus 15 pixels
            // further over.
            boardX = mainScreen.boardX + 6 * cellSize + 15;
        }
        boardRight = boardX + 6 * baseCellSize + 1;
        if (!Mid.smallScreen && !Mid.compactScreen) {
            borderImage.getWidth();
            boardY = 0;
        }
        // Panel spacing comes from the screen height; a 208-pixel screen gives a margin of 52, a
        // gap of 8 and padding of 6.
        panelMargin = GameScreen.height >> 2;
        panelGap = GameScreen.height / 24;
        panelPad = GameScreen.height >> 5;
        if (!Mid.smallScreen && !Mid.compactScreen) {
            clockY = panelMargin + panelHeight + panelPad + (sideImage.getHeight() >> 1) - (Engine.lineHeight(1) >> 1);
        } else {
            clockY = panelTop + 90;
        }
        if (Mid.largeScreen) {
            levelBoxY = panelMargin + panelGap;
            scoreBoxY = levelBoxY + 33;
        }
    }

    /**
     * Empties and returns an existing Vector, or makes a new one when it is null, so a restarted
     * game reuses its lists and one started after releaseResources gets new ones.
     */
    private Vector resetVector(Vector v) {
        if (v == null) {
            v = new Vector();
        } else {
            v.removeAllElements();
        }
        return v;
    }

    /**
     * Resets every board-level counter, list and array for a new game under the lock and then
     * fills the starting board. The pause menu is closed first on the primary board so the game
     * does not start under it.
     */
    private void resetSession() {
        synchronized (lock) {
            if (isPrimary) {
                closePauseMenu(true);
            }
            lastShownScore = -1;
            bigBlockCell = 0;
            bigBlockHeight = 0;
            frame = 0;
            settleTimer = 0;
            dangerTimer = 0;
            popupLifetime = 60;
            markerLifetime = 60;
            chainCount = 1;
            riseCounter = 0;
            delayValue = 125;
            initialDelay = delayValue;
            riseDelay = 75;
            // Converts 75 frames at a 16-pixel cell into 100 frames at 12 pixels, so rising takes
            // the same screen time on any cell size.
            riseDelay = toCellScale(riseDelay);
            nextLevelScore = 300;
            level = 1;
            scorePause = 0;
            // The seed comes from the session start time plus seedBase, and the player slot is
            // added so each slot gets its own sequence.
            seed = (int) (sessionStartMillis + seedBase);
            random.setSeed(seed + playerSlot);
            falling = false;
            wasFalling = false;
            hasClearing = false;
            gravityPending = true;
            gameStopped = false;
            scorePopups = resetVector(scorePopups);
            chainMarkers = resetVector(chainMarkers);
            scoreGroups = resetVector(scoreGroups);
            riseOffset = 0;
            cursorColumn = 2;
            cursorRow = rows >> 1;
            // The loop covers all 144 cells, but the offset arrays are shorter (78 and 72
            // entries), so their indices are checked first.
            for (int i = 0; i < 144; i++) {
                if (i < fallOffsets.length) {
                    fallOffsets[i] = 0;
                    if (i < swapOffsets.length) {
                        swapOffsets[i] = 0;
                    }
                }
                chainFlags[i] = 0;
                clearTimers[i] = 0;
                cells[i] = 0;
            }
            fillInitialBoard();
            needsRedraw = true;
        }
    }

    /**
     * Scales a frame count from a 16-pixel reference cell to the current cell size: 75 becomes 75
     * * 16 / 12 = 100.
     */
    private static int toCellScale(int frames) {
        return frames * 16 / cellSize;
    }

    /**
     * A tutorial loads its event script instead of a random board. Otherwise the first amount
     * indices are filled from the bottom up and the rest cleared, and a match scan is requested.
     */
    private void fillInitialBoard() {
        if (tutorialMode) {
            loadTutorialEvents(tutorialId);
            return;
        }
        // 66 * 84 / 100 = 55, so indices 0-54 are filled: rows 0 to 8 completely plus the first
        // cell of row 9.
        int amount = visibleCells * initialFillPercent / 100;
        for (int i = 0; i < 144; i++) {
            if (i < amount) {
                cells[i] = randomCellAt(i, false);
            } else {
                cells[i] = 0;
            }
        }
        matchPending = true;
    }

    /**
     * Refills the static event list for the given tutorial and rewinds the event position and
     * timing.
     */
    private void loadTutorialEvents(int index) {
        if (tutorialEvents == null) {
            tutorialEvents = new Vector();
        } else {
            tutorialEvents.removeAllElements();
        }
        TutEvent.loadEvents(index, tutorialEvents);
        nextEventFrame = 0;
        eventIndex = 0;
        pendingRowEvent = null;
    }

    /**
     * Reads a text resource through Mid; any failure is thrown to the caller.
     */
    public static final String readText(String path) throws Throwable {
        return Mid.loadText(path);
    }

    /**
     * Replaces the board with a layout read from "/tutBoard" + id + ".txt", so id 3 reads
     * "/tutBoard3.txt". If the read fails the method returns and the board keeps its cells. The
     * board is then marked for redraw and gravity.
     */
    private void loadTutorialBoard(int boardId) {
        String code = new StringBuffer().append("/tutBoard").append(boardId).append(".txt").toString();
        String src;
        try {
            src = readText(code);
        } catch (Throwable ignore) {
            return;
        }

        for (int i = 0; i < 144; i++) {
            cells[i] = 0;
        }

        int index = 0;
        StringBuffer token = new StringBuffer();
        // The loop runs one step past the end and feeds a '\n', so the last number is stored even
        // without a trailing separator.
        for (int i = 0; i <= src.length(); i++) {
            char ch;
            if (i == src.length()) {
                ch = '\n';
            } else {
                ch = src.charAt(i);
            }
            if (ch != ' ' && ch != '\n' || token.length() <= 0) {
                // separators never become part of a number
                if (ch > ' ') {
                    token.append(ch);
                }
            } else {
                String tokenStr = token.toString();
                token.delete(0, token.length());
                // Each number is parsed once a space or newline ends it. Other control characters
                // are dropped because only characters above ' ' are appended.
                int value = Integer.parseInt(tokenStr);
                // the file lists the board from the top row down
                int cellIndex = index % 6 + (23 - index / 6) * 6;
                cells[cellIndex] = (byte) value;
                index++;
            }
        }
        riseOffset = 0;
        needsRedraw = true;
        gravityPending = true;
    }

    // Special cells: 6 rain, 7 bomb, 9 moonwalk; bit 0x20 marks a colour cell that clears its whole colour.
    private byte randomCell(boolean plainOnly) {
        // The roll is tested against the cumulative thresholds in order. For example, a roll of 9
        // passes none of the first two tests but is under colorBombChance (10), so it gives 32
        // plus a colour from 1 to 5.
        int type = randomInt(100);
        // Forcing the roll to moonwalkChance fails every test, so a plain colour 1-5 is always
        // produced.
        if (plainOnly) {
            type = moonwalkChance;
        }
        byte cell;
        if (type < rainChance) {
            cell = 6;
        } else if (type < bombChance) {
            cell = 7;
        } else if (type < colorBombChance) {
            cell = (byte) (32 + (1 + randomInt(5)));
        } else if (type < moonwalkChance) {
            cell = 9;
        } else {
            cell = (byte) (1 + randomInt(5));
        }
        return cell;
    }

    /**
     * Gives a value from 0 to range - 1 by taking the absolute value of nextInt modulo range.
     */
    private int randomInt(int range) {
        return Math.abs(random.nextInt()) % range;
    }

    /**
     * Waits up to delay ms on waitLock, and an interrupt simply ends the wait. run calls it only
     * with more than 10 ms, which matters because wait(0) would wait until notified.
     */
    private void waitFrame(int delay) {
        try {
            synchronized (waitLock) {
                waitLock.wait(delay);
            }
            return;
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Zeroes the clock, the per-game records and the frame-pacing counters, and marks the screen
     * and HUD for a full repaint. startRound calls it when the countdown ends.
     */
    private void resetRunStats() {
        frame = 0;
        timerPaused = false;
        gameStartMillis = System.currentTimeMillis();
        minutes = 0;
        seconds = 0;
        playMillis = 0L;
        bestChainScore = 0;
        maxCombo = 0;
        cellsCleared = 0;
        frameTicks = 0;
        elapsedMillis = 0L;
        skipCount = 0;
        frameDelta = 0;
        accumulatedLag = 0;
        fpsWindowStart = System.currentTimeMillis();
        droppedFrames = 0;
        fpsFrames = 0;
        sleptMillis = 0;
        cellCountDrawn = 0;
        visibleCellCount = 0;
        hudDirty = true;
        needsRedraw = true;
    }

    /**
     * Runs when the board is idle: it ends the current cascade by setting chainCount back to 1 and
     * clearing chain flags, then finishes every open score group from oldest to newest. Each
     * group's total goes into the score, the best records and scorePause.
     */
    private void processScoreGroups() {
        synchronized (lock) {
            if (chainCount != 1) {
                chainCount = 1;
            }
            if (chainsPending) {
                chainsPending = false;
                for (int i = 0; i < chainFlags.length; i++) {
                    chainFlags[i] = 0;
                }
            }
            while (scoreGroups.size() > 0) {
                Accumulator group = getScoreGroup(-1);
                if (!group.finished) {
                    group.finish();
                    int points = group.total();
                    scoreStats[0] += points;
                    if (isPrimary && points > bestChainScore) {
                        bestChainScore = points;
                    }
                    if (isPrimary && group.scale > maxCombo) {
                        maxCombo = group.scale;
                    }
                    // The pause shrinks as the level grows: 60 points give 180 at level 1 and 90
                    // at level 2.
                    scorePause += points * 3 / level;
                }
                scoreGroups.removeElementAt(scoreGroups.size() - 1);
            }
        }
    }

    private void clearPendingFlags() {
        gameStopped = false;
        hudDirty = true;
    }

    /**
     * Raises the board by one pixel under the lock. Every falling cell's offset also grows by one,
     * so it keeps its screen height while the board moves up beneath it.
     */
    private void advanceRowTick() {
        synchronized (lock) {
            needsRedraw = true;
            riseOffset++;
            for (int i = 0; i < fallOffsets.length; i++) {
                if (0 != fallOffsets[i]) {
                    fallOffsets[i]++;
                }
            }
            Backdrop.scrollEffects();
        }
    }

    /**
     * Reports whether a cell may slide into the empty cell at index. The cell must be empty, no
     * neighbour may be swapping into it (a right neighbour moving left or a left neighbour moving
     * right), and the cell above must not be falling into it.
     */
    private boolean canPlaceAt(int index) {
        int col = index % 6;
        if (0 != cells[index]) {
            return false;
        }
        if (col < 5 && swapOffsets[index + 1] < 0) {
            return false;
        }
        if (col > 0 && swapOffsets[index - 1] > 0) {
            return false;
        }
        if (index < fallOffsets.length - 6 && fallOffsets[index + 6] > 0) {
            return false;
        }
        return true;
    }

    /**
     * Builds the end-of-game text. With updateOnly it only refreshes an open overlay. Otherwise it
     * opens the overlay once and plays sound 9 for a table entry or 5 for any other result. It
     * does nothing while a transition runs, or when an overlay is already up and updateOnly is
     * false.
     */
    private void showResultDialog(boolean updateOnly) {
        if (MenuScreen.overlayActive && !updateOnly) {
            return;
        }
        if (Backdrop.isTransitionActive()) {
            return;
        }
        needsRedraw = true;
        StringBuffer buf = new StringBuffer();
        boolean newHigh = false;
        // finishRound has already inserted this score into bestScores, so the score equals its own
        // entry whenever it made the table; a score of 0 never counts.
        for (int i = 0; i < MenuScreen.bestScores.length; i++) {
            if (scoreStats[0] >= MenuScreen.bestScores[i] && scoreStats[0] != 0) {
                newHigh = true;
                break;
            }
        }
        if (newHigh) {
            // previousBest holds the old top score saved by recordScore. A score at or below it
            // made the table without taking first place.
            if (scoreStats[0] <= previousBest && previousBest != 0) {
                if (!Mid.smallScreen && !Mid.compactScreen) {
                    buf.append(Engine.hints[9]);
                    buf.append(" \n \n");
                }
                buf.append(new StringBuffer().append(Engine.hints[10]).append(": \n").toString());
                buf.append(scoreStats[0]);
                buf.append(new StringBuffer().append(" ").append(Engine.hints[7]).append(" \n \n").toString());
            } else {
                if (!Mid.smallScreen && !Mid.compactScreen) {
                    buf.append(Engine.labels[2]);
                    buf.append(" \n \n");
                }
                buf.append(new StringBuffer().append(Engine.hints[6]).append(": \n").toString());
                buf.append(scoreStats[0]);
                buf.append(new StringBuffer().append(" ").append(Engine.hints[7]).toString());
                if (!Mid.smallScreen && !Mid.compactScreen && previousBest != 0) {
                    buf.append(new StringBuffer().append(" \n \n").append(Engine.hints[8]).append(": ").toString());
                    buf.append(previousBest);
                }
                if (!resultShown) {
                    buf.append(" \n \n");
                }
            }
        } else {
            buf.append(new StringBuffer().append(Engine.hints[11]).append(" \n").toString());
            buf.append(scoreStats[0]);
            buf.append(new StringBuffer().append(" ").append(Engine.hints[7]).append(" \n \n").toString());
        }
        if (!resultShown) {
            buf.append(Engine.hints[12]);
        }
        if (updateOnly) {
            if (MenuScreen.overlayActive) {
                MenuScreen.setOverlayText(buf.toString());
            }
            return;
        }
        if (!resultShown) {
            if (pauseMenuOpen) {
                closePauseMenu(true);
            }
            MenuScreen.showOverlay(Engine.labels[3], buf.toString(), 3);
            MenuScreen.pendingConfirmExit = true;
            resultShown = true;
            transitionShown = true;
        }
        if (newHigh) {
            Engine.playSound(9);
            return;
        }
        Engine.playSound(5);
    }

    /**
     * Draws one pause-menu label and returns the y for the next entry, one hand-image height plus
     * 2 lower. The selected label is drawn only while blinkCounter % 6 < 3, so it shows for three
     * draws and hides for three.
     */
    private int drawMenuEntry(Graphics g, String label, int x, int y, boolean selected) {
        int h = MenuScreen.textOptionHandImage.getHeight() >> 1;
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        if (selected) {
            blinkCounter++;
            if (blinkCounter % 6 < 3) {
                Engine.drawText(0, label, 5, y + h - Engine.lineHeight(0) / 2, Graphics.LEFT);
            }
        } else {
            Engine.drawText(1, label, 5, y + h - Engine.lineHeight(0) / 2, Graphics.LEFT);
        }
        return y + MenuScreen.textOptionHandImage.getHeight() + 2;
    }

    /**
     * Finds every run of three or more matching cells in the visible rows and marks each cell for
     * clearing with timer 1. Touching blocks are sent to collectNeighborCells. Scoring, chain
     * markers and the colour-clear sweep are then recorded for the whole scan as one popup and one
     * score group.
     */
    private void scanMatches() {
        synchronized (lock) {
            scanCount++;
            int clearedThisScan = 0;
            int clearedAll = 0;
            Tile scorePopup = null;
            // direction 0 scans columns, direction 1 scans rows
            for (int direction = 0; direction < 2; direction++) {
                int lineStart;
                int lineEnd;
                int first;
                int last;
                int interval;
                // Column pass: centres go from row 2 to rows - 1, so a triple covers rows 1 to
                // rows and never uses the rising row 0.
                if (direction == 0) {
                    lineStart = 2;
                    lineEnd = rows;
                    first = 0;
                    last = 6;
                    interval = 6;
                } else {
                    // Row pass: centres are columns 1 to 4 in rows 1 to rows, so both neighbours
                    // of a centre stay in the same row.
                    lineStart = 1;
                    lineEnd = 5;
                    first = 1;
                    last = rows + 1;
                    interval = 1;
                }
                for (int line = first; line < last; line++) {
                    for (int along = lineStart; along < lineEnd; along++) {
                        boolean chained = false;
                        int cleared = 0;
                        int pos;
                        if (direction == 0) {
                            pos = line + along * 6;
                        } else {
                            pos = along + line * 6;
                        }
                        // Colours are compared with the 0x20 bit removed, so a colour-clear cell
                        // matches plain cells of its colour. Block parts never match. Timers up to
                        // 1 are allowed so a cell already marked in this scan can also join a
                        // crossing run.
                        if (0 != cells[pos] && (cells[pos] < 10 || cells[pos] > 21)
                                && (cells[pos - interval] & ~0x20) == (cells[pos] & ~0x20)
                                && (cells[pos] & ~0x20) == (cells[pos + interval] & ~0x20)
                                && clearTimers[pos - interval] <= 1 && clearTimers[pos] <= 1
                                && clearTimers[pos + interval] <= 1 && swapOffsets[pos - interval] == 0
                                && swapOffsets[pos] == 0 && swapOffsets[pos + interval] == 0) {
                            settleTimer = 90;
                            clearedThisScan++;
                            int spanStart = pos - interval;
                            int spanEnd;
                            for (spanEnd = pos + interval; isSpanInside(direction, spanEnd)
                                    && (cells[spanEnd + interval] & ~0x20) == (cells[spanEnd] & ~0x20)
                                    && clearTimers[spanEnd + interval] <= 1
                                    && swapOffsets[spanEnd + interval] == 0; spanEnd += interval) {
                            }
                            // Moves the loop past the span so the next test starts just beyond it.
                            // In a row, a span ending in column 3 returns 4 and the loop goes on
                            // at centre 5, which ends the row.
                            along = spanColumn(direction, spanEnd);
                            collectMatchNeighbors(spanStart, spanEnd, direction);
                            if (cells[pos] == 9) {
                                beginSlowdown();
                            }
                            int excluded = 0;
                            // Every cell of the span gets timer 1. Cells flagged in comboCells are
                            // not counted for score, and any remaining cell carrying a chain flag
                            // makes the match a chain.
                            for (int cell = spanStart; cell <= spanEnd; cell += interval) {
                                clearTimers[cell] = 1;
                                cleared++;
                                if ((cells[cell] & 0x20) != 0) {
                                    colorClearFlags[cells[cell] & ~0x20] = 1;
                                }
                                if (comboCells[cell] != 0) {
                                    excluded++;
                                } else if (chainFlags[cell] == 1) {
                                    chained = true;
                                }
                            }
                            int counted = cleared - excluded;
                            cellsCleared += counted;
                            clearedAll += counted;
                            if (chained) {
                                chainMarkers.addElement(new NumberTile(frame, spanStart));
                                getChainMarker(-1).count = ++chainCount;
                            }
                            if (scorePopup == null) {
                                scorePopup = new Tile(frame);
                            }
                            // Each counted cell is worth 10 points per level; three cells at level
                            // 2 add 60.
                            scorePopup.add(level * 10 * counted);
                            scorePopup.place(spanStart, spanEnd);
                            if (cells[pos] == 6) {
                                scorePopup.lock();
                            }
                        }
                    }
                }
            }
            if (clearedThisScan != 0) {
                // The scan's total cleared count selects the stats slot: 3 cells increment
                // scoreStats[3], and 12 cells increment scoreStats[10].
                if (clearedAll >= scoreStats.length) {
                    scoreStats[scoreStats.length - 1]++;
                } else {
                    scoreStats[clearedAll]++;
                }
                scorePopups.insertElementAt(scorePopup, 0);
                Accumulator currentGroup = getScoreGroup(0);
                if (currentGroup == null) {
                    currentGroup = new Accumulator(frame);
                    scoreGroups.insertElementAt(currentGroup, 0);
                }
                currentGroup.add(scorePopup.value);
                currentGroup.scale = chainCount;
                boolean clearBombClears = false;
                for (int i = 0; i < colorClearFlags.length; i++) {
                    if (colorClearFlags[i] != 0) {
                        clearBombClears = true;
                    }
                }
                // For each colour flagged by a matched colour-clear cell, every idle cell of that
                // colour in rows 1 up to the top row is marked too. When riseOffset is 0 the sweep
                // reaches one row further.
                if (clearBombClears) {
                    int limit = visibleCells;
                    if (riseOffset == 0) {
                        limit += 6;
                    }
                    for (int cell = 6; cell < limit; cell++) {
                        if (cells[cell] != 0 && (cells[cell] & ~0x20) < 6 && colorClearFlags[cells[cell] & ~0x20] != 0
                                && clearTimers[cell] == 0) {
                            clearTimers[cell] = 1;
                        }
                    }
                }
                for (int i = 0; i < colorClearFlags.length; i++) {
                    colorClearFlags[i] = 0;
                }
                for (int i = 0; i < visibleCells + 6; i++) {
                    comboCells[i] = 0;
                }
            }
        }
    }

    /**
     * Reports whether a span may extend past index. In a column the next cell must stay below the
     * top row limit, which is one row higher when riseOffset is 0; in a row, index must not be in
     * column 5.
     */
    private boolean isSpanInside(int direction, int index) {
        if (direction == 0) {
            int maxRow = rows - 1;
            if (riseOffset == 0) {
                maxRow++;
            }
            if (index / 6 < maxRow) {
                return true;
            }
            return false;
        }
        if ((index + 1) % 6 != 0) {
            return true;
        }
        return false;
    }

    /**
     * Gives the loop position to continue from after a span: the next row for a column span, or
     * the next column for a row span, with 5 used when the span ends in the last column.
     */
    private int spanColumn(int direction, int index) {
        if (direction == 0) {
            return (index + 6) / 6;
        }
        if ((index + 1) % 6 != 0) {
            return (index + 1) % 6;
        }
        return 5;
    }

    /**
     * A moonwalk match starts a 30-second slowdown: falls drop to 2 pixels per pass, and
     * updateFrame advances clear timers on only one frame in six.
     */
    private void beginSlowdown() {
        slowdownStart = System.currentTimeMillis();
        fallSpeed = 2;
    }

    /**
     * Ends the slowdown and restores the normal fall speed, scaled for small screens as in layout.
     */
    private void endSlowdown() {
        slowdownStart = 0L;
        fallSpeed = 10;
        if (Mid.smallScreen) {
            fallSpeed = fallSpeed * cellSize / 16;
        }
    }

    /**
     * Chooses the scan shape for collectNeighborCells: a column span (direction 0) is checked as
     * vertical, a row span as horizontal.
     */
    private void collectMatchNeighbors(int startIndex, int endIndex, int direction) {
        if (direction == 0) {
            collectNeighborCells(startIndex, endIndex, true);
            return;
        }
        collectNeighborCells(startIndex, endIndex, false);
    }

    /**
     * Gathers the block parts (codes 10-21) orthogonally next to the span from start to end that
     * are not already marked, and hands them to markClearRange. A vertical span checks the cells
     * above and below its ends and the side cells along its length, skipping the side past a board
     * edge. A horizontal span checks the cells left and right of its ends and the cells above and
     * below each cell, with only the cells above in the bottom row.
     */
    private void collectNeighborCells(int startIndex, int endIndex, boolean vertical) {
        synchronized (lock) {
            Vector v = new Vector();
            if (vertical) {
                if (startIndex > 6 && cells[startIndex - 6] >= 10 && cells[startIndex - 6] <= 21
                        && clearTimers[startIndex - 6] != 1) {
                    v.addElement(new Integer(startIndex - 6));
                }
                if (cells[endIndex + 6] >= 10 && cells[endIndex + 6] <= 21 && clearTimers[endIndex + 6] != 1) {
                    v.addElement(new Integer(endIndex + 6));
                }
                int pos = startIndex;
                boolean leftEdge = false;
                boolean rightEdge = false;
                if (startIndex % 6 == 0) {
                    leftEdge = true;
                } else if (startIndex % 6 == 5) {
                    rightEdge = true;
                }
                if (leftEdge) {
                    for (; pos <= endIndex; pos += 6) {
                        int nPos = pos + 1;
                        if (cells[nPos] >= 10 && cells[nPos] <= 21 && clearTimers[nPos] != 1) {
                            v.addElement(new Integer(nPos));
                        }
                    }
                } else if (rightEdge) {
                    for (; pos <= endIndex; pos += 6) {
                        int nPos = pos - 1;
                        if (cells[nPos] >= 10 && cells[nPos] <= 21 && clearTimers[nPos] != 1) {
                            v.addElement(new Integer(nPos));
                        }
                    }
                } else {
                    for (; pos <= endIndex; pos += 6) {
                        for (int nPos = pos - 1; nPos <= pos + 1; nPos += 2) {
                            if (cells[nPos] >= 10 && cells[nPos] <= 21 && clearTimers[nPos] != 1) {
                                v.addElement(new Integer(nPos));
                            }
                        }
                    }
                }
            } else {
                if (startIndex % 6 > 0 && cells[startIndex - 1] >= 10 && cells[startIndex - 1] <= 21
                        && clearTimers[startIndex - 1] != 1) {
                    v.addElement(new Integer(startIndex - 1));
                }
                if (endIndex % 6 < 5 && cells[endIndex + 1] >= 10 && cells[endIndex + 1] <= 21
                        && clearTimers[endIndex + 1] != 1) {
                    v.addElement(new Integer(endIndex + 1));
                }
                int pos = startIndex;
                boolean bottomRow = false;
                if (startIndex < 6) {
                    bottomRow = true;
                }
                if (bottomRow) {
                    for (; pos <= endIndex; pos++) {
                        int nPos = pos + 6;
                        if (cells[nPos] >= 10 && cells[nPos] <= 21 && clearTimers[nPos] != 1) {
                            v.addElement(new Integer(nPos));
                        }
                    }
                } else {
                    for (; pos <= endIndex; pos++) {
                        for (int nPos = pos - 6; nPos <= pos + 6; nPos += 12) {
                            if (cells[nPos] >= 10 && cells[nPos] <= 21 && clearTimers[nPos] != 1) {
                                v.addElement(new Integer(nPos));
                            }
                        }
                    }
                }
            }
            // Collected positions can repeat, but markClearRange skips nothing new for a row it
            // has already marked, because those cells then have timer 1.
            markClearRange(v);
        }
    }

    /**
     * For each touched block part, walks out to the ends of its row within the block, marks that
     * whole row with timer 1 and scans the row's neighbours again. A match therefore spreads
     * through every connected block row, and rows already marked stop the recursion.
     */
    private void markClearRange(Vector positions) {
        synchronized (lock) {
            for (int i = 0; i < positions.size(); i++) {
                int stPos;
                int endPos;
                stPos = endPos = ((Integer) positions.elementAt(i)).intValue();
                // walk to the left and right ends of the block
                for (; cells[stPos] != 19 && cells[stPos] != 16 && cells[stPos] != 10 && cells[stPos] != 13; stPos--) {
                }
                for (; cells[endPos] != 21 && cells[endPos] != 18 && cells[endPos] != 12 && cells[endPos] != 15; endPos++) {
                }
                for (int j = stPos; j <= endPos; j++) {
                    clearTimers[j] = 1;
                }
                collectNeighborCells(stPos, endPos, false);
            }
        }
    }

    /**
     * Returns the group at index, the last (oldest) group for -1, or null when no group is open.
     */
    private Accumulator getScoreGroup(int index) {
        if (scoreGroups.size() == 0) {
            return null;
        }
        if (index == -1) {
            return (Accumulator) scoreGroups.lastElement();
        }
        return (Accumulator) scoreGroups.elementAt(index);
    }

    private Tile getScorePopup(int index) {
        return (Tile) scorePopups.elementAt(index);
    }

    /**
     * Returns the marker at index, or the newest one for -1, since markers are appended.
     */
    private NumberTile getChainMarker(int index) {
        if (index == -1) {
            return (NumberTile) chainMarkers.lastElement();
        }
        return (NumberTile) chainMarkers.elementAt(index);
    }

    /**
     * Runs one frame of board timing under the lock. It ages the settle, pause, danger and morph
     * counters, then walks all 144 cells once to age clear timers, fire effects, remove cleared
     * cells, explode bombs, turn block parts into cells and finish swaps. After that it updates
     * the stack height and the eased HUD numbers, then raises the level as many times as the score
     * allows.
     */
    private void updateFrame() {
        synchronized (lock) {
            frame++;
            updateCount++;
            settleTimer--;
            if (settleTimer < 0) {
                settleTimer = 0;
            }
            scorePause -= 20;
            if (scorePause < 0) {
                scorePause = 0;
            }
            synchronized (lock) {
                // The danger countdown only runs while nothing is settling, falling or paused by
                // score, so a busy cascade buys time.
                if (settleTimer == 0 && scorePause == 0 && !falling) {
                    dangerTimer--;
                }
                if (dangerTimer <= 0) {
                    dangerTimer = 0;
                } else {
                    warningOffset += 2;
                    if (warningOffset >= (rows + 1) * cellSize) {
                        warningOffset = 0;
                    }
                }
            }
            morphCooldown--;
            if (morphCooldown < 0) {
                morphCooldown = 0;
            }
            int originX = boardX;
            int originY = boardY + cellStep - riseOffset;
            boolean advance = true;
            // while a moonwalk is active the clear animation runs at a sixth of the speed
            if (slowdownStart != 0L) {
                // The slowdown lasts 30 000 ms. Within it, five frames in each six leave advance
                // false, and when it expires the counters reset and the fall speed returns.
                if (System.currentTimeMillis() - slowdownStart < 30000L) {
                    if (slowFrameCounter < 5) {
                        slowFrameCounter++;
                        advance = false;
                    } else {
                        slowFrameCounter = 0;
                        slowTicks++;
                        advance = true;
                    }
                } else {
                    slowTicks = 0;
                    slowFrameCounter = 0;
                    endSlowdown();
                    advance = true;
                }
            }
            hasClearing = false;
            boolean animationActive = false;
            int bottomPos = 0;
            for (int i = 0; i < 144; i++) {
                if (cells[i] != 0) {
                    bottomPos = i;
                }
                if (clearTimers[i] > 0) {
                    hasClearing = true;
                    // A timer that has climbed to 127, as a block part waiting for its turn can,
                    // is put back to 30 so the byte increment cannot wrap to a negative value.
                    if (clearTimers[i] == 127) {
                        clearTimers[i] = 30;
                    } else if (clearTimers[i] == 30) {
                        int x = i % 6;
                        int y = rows - 1 - i / 6;
                        if (cells[i] == 6) {
                            Backdrop.spawnSparkle(x * cellSize + originX + (cellSize >> 1), y * cellSize + originY + (cellSize >> 1), 0L);
                        } else if ((cells[i] & 0x20) != 0) {
                            if (isPrimary) {
                                Engine.playSound(8);
                            }
                        } else if (cells[i] != 9 && (cells[i] < 10 || cells[i] > 21) && cells[i] != 7) {
                            Backdrop.spawnSpark(x * cellSize + originX + (cellSize >> 1), y * cellSize + originY + (cellSize >> 1), 0L, cells[i]);
                        }
                    }
                    if (advance) {
                        clearTimers[i]++;
                    }
                }
                if (clearTimers[i] >= 30) {
                    // A bomb explodes as soon as its timer reaches 30, and clearNeighbors empties
                    // it together with its surroundings.
                    if (cells[i] == 7) {
                        int x = i % 6;
                        int y = rows - 1 - i / 6;
                        Backdrop.spawnExplosion(x * cellSize + originX + (cellSize >> 1), y * cellSize + originY + (cellSize >> 1), 0L);
                        clearNeighbors(i);
                    } else if (cells[i] >= 10 && cells[i] <= 21) {
                        // block parts turn into ordinary cells one at a time
                        if (morphCooldown == 0) {
                            clearTimers[i] = 0;
                            dirtyCells[i] = 1;
                            cells[i] = randomCell(false);
                            chainFlags[i] = 1;
                            chainsPending = true;
                            if (i == bigBlockCell) {
                                bigBlockCell = -1;
                                bigBlockLanding = -1;
                            }
                            morphCooldown = 20;
                            settleTimer = 20;
                            gravityPending = true;
                        }
                    } else if (clearTimers[i] >= 60) {
                        if (cells[i] != 7) {
                            clearTimers[i] = 0;
                            cells[i] = 0;
                            gravityPending = true;
                            markCellsAbove(i);
                            chainFlags[i] = 0;
                            dirtyCells[i] = 1;
                        } else if (clearTimers[i] >= 1) {
                            clearNeighbors(i);
                        }
                    }
                }
                // Only rows 0 to rows have swap offsets, so the index is checked before reading
                // them.
                if (i < swapOffsets.length) {
                    if (swapOffsets[i] != 0) {
                        animationActive = true;
                    }
                    if (swapOffsets[i] > 0) {
                        dirtyCells[i] = 1;
                        swapOffsets[i] += swapSpeed;
                    } else if (swapOffsets[i] < 0) {
                        dirtyCells[i] = 1;
                        swapOffsets[i] -= swapSpeed;
                    }
                    // A swap moving right completes once the offset passes cellSize - 1. The two
                    // cells exchange values and the partner's offset is zeroed, so its own count
                    // this frame does not complete the same swap again.
                    if (swapOffsets[i] > cellSize - 1) {
                        swapOffsets[i] = 0;
                        dirtyCells[i + 1] = 1;
                        dirtyCells[i] = 1;
                        matchPending = true;
                        swapOffsets[i + 1] = 0;
                        byte color = cells[i + 1];
                        cells[i + 1] = cells[i];
                        cells[i] = color;
                        if (color == 0) {
                            gravityPending = true;
                        }
                    } else if (swapOffsets[i] < 1 - cellSize) {
                        swapOffsets[i] = 0;
                        dirtyCells[i - 1] = 1;
                        dirtyCells[i] = 1;
                        byte color = cells[i - 1];
                        cells[i - 1] = cells[i];
                        cells[i] = color;
                        if (color == 0) {
                            gravityPending = true;
                        }
                        matchPending = true;
                    }
                }
            }
            if (!animationActive) {
                swapping = false;
            }
            int oldestRow = stackHeight;
            // The highest nonzero index gives the stack height: index 61 is row 10. The cap at 12
            // keeps heightColors indexable.
            stackHeight = bottomPos / 6;
            if (stackHeight >= heightColors.length) {
                stackHeight = heightColors.length - 1;
            }
            if (oldestRow != stackHeight) {
                hudDirty = true;
            }
            int end = scoreStats.length;
            for (int i = 0; i < end; i++) {
                // Every fourth frame each shown number moves half the gap plus one. A gap of 60
                // shrinks to 29, then 14, 6, 2 and 0.
                if (shownStats[i] < scoreStats[i] && frame % 4 == 0) {
                    int diff = scoreStats[i] - shownStats[i];
                    int step = diff / 2 + 1;
                    if (step > diff) {
                        step = diff;
                    }
                    shownStats[i] += step;
                }
            }
            // A big score can pass several thresholds in one frame, so the loop repeats. From
            // level 1, a score of 900 passes 300 and then 850 and ends at level 3. In demo mode
            // reaching level 2 outside a tutorial ends the game.
            while (scoreStats[0] >= nextLevelScore) {
                nextLevelScore += 300 + level * 250;
                riseDelay = riseDelay * 6 / 7;
                level++;
                if (Engine.demoMode && level >= 2 && !tutorialMode) {
                    endDemo();
                    return;
                }
                if (level > 40) {
                    dangerTime = 100;
                } else {
                    dangerTime = -5 * level + 305;
                }
                hudDirty = true;
                Backdrop.playIntro(true);
            }
            return;
        }
    }

    /**
     * Explodes the bomb at cellIndex over the surrounding 3×3 square. Row 1 does not reach down
     * into the rising row, and the top row and side columns do not reach past the edge. Only
     * neighbours whose timer lags the bomb's by more than 1 are touched, which skips the bomb
     * itself.
     */
    private void clearNeighbors(int cellIndex) {
        int col = cellIndex % 6;
        int row = cellIndex / 6;
        int left = -1;
        int right = 1;
        int below = -6;
        int above = 6;
        if (row == 1) {
            below = 0;
        }
        if (col == 0) {
            left = 0;
        }
        if (col == 5) {
            right = 0;
        }
        if (row == rows) {
            above = 0;
        }
        for (int x = left; x <= right; x++) {
            for (int y = below; y <= above; y += 6) {
                if (clearTimers[cellIndex] - clearTimers[cellIndex + x + y] > 1) {
                    int changePos = cellIndex + x + y;
                    // Block parts in the blast keep their value. A neighbouring bomb gets timer 30
                    // so it explodes in turn, and any other cell is emptied.
                    if (cells[changePos] < 10 || cells[changePos] > 21) {
                        clearTimers[changePos] = 0;
                        if (cells[changePos] == 7) {
                            clearTimers[changePos] = 30;
                        } else {
                            cells[changePos] = 0;
                        }
                    }
                    if (y == above) {
                        markCellsAbove(changePos);
                    }
                    chainFlags[changePos] = 0;
                }
            }
        }
        clearTimers[cellIndex] = 0;
        cells[cellIndex] = 0;
        gravityPending = true;
        needsRedraw = true;
        chainFlags[cellIndex] = 0;
    }

    /**
     * Walks up from cellIndex while the cell above is occupied, flagging each one as part of a
     * chain and marking a cascade. Stopping at index 138 keeps index + 6 inside the 144 cells.
     */
    private void markCellsAbove(int cellIndex) {
        for (; cellIndex < 138 && cells[cellIndex + 6] != 0; cellIndex += 6) {
            chainsPending = true;
            cascadePending = true;
            chainFlags[cellIndex + 6] = 1;
        }
    }

    /**
     * A cell counts as free when it holds a value and is not swapping, falling or clearing, so it
     * may start a swap.
     */
    private boolean isFreeCell(int cellIndex) {
        if (0 != cells[cellIndex] && 0 == swapOffsets[cellIndex] && 0 == fallOffsets[cellIndex]
                && 0 == clearTimers[cellIndex]) {
            return true;
        }
        return false;
    }

    /**
     * Routes a key press. It does nothing while not running, while input is locked or during the
     * countdown. The pause menu takes up, down and select. An overlay takes only the two confirm
     * keys, keyCodes[11] and keyCodes[12], and resolves whichever confirmation or tutorial message
     * is pending. Otherwise keyCodes[11] opens the pause menu, and outside tutorials the mapped
     * keys move the cursor, swap or, on 0, request a rise.
     */
    public final void handleKey(int keyCode) {
        if (running && !inputLocked && !countdownActive) {
            if (pauseMenuOpen) {
                if (keyCode != Canvas.KEY_NUM2 && keyCode != Engine.keyCodes[7]) {
                    if (keyCode != Canvas.KEY_NUM8 && keyCode != Engine.keyCodes[8]) {
                        if (keyCode == Engine.keyCodes[11] || keyCode == Canvas.KEY_NUM5 || keyCode == Engine.keyCodes[3]) {
                            handleMenuSelect();
                        }
                        return;
                    }
                    menuDown();
                    return;
                }
                menuUp();
                return;
            }
            if (MenuScreen.overlayActive) {
                if (MenuScreen.overlayState != 1) {
                    return;
                }
                if (!confirmQuit && !MenuScreen.pendingConfirmExit && !confirmTutorial && MenuScreen.tutorialFromHelp) {
                    tutorialEvents.size();
                }
                // On the result dialog, keyCodes[11] closes everything and sets state 0 so run
                // starts a new game, while keyCodes[12] only dismisses the overlay.
                if (MenuScreen.pendingConfirmExit) {
                    if (keyCode != Engine.keyCodes[11] && keyCode != Engine.keyCodes[12]) {
                        return;
                    }
                    if (keyCode == Engine.keyCodes[11]) {
                        closeAll();
                        state = 0;
                        MenuScreen.pendingConfirmExit = false;
                        return;
                    }
                    MenuScreen.pendingConfirmExit = false;
                    Backdrop.resetTransition();
                    transitionShown = false;
                    MenuScreen.dismissOverlay();
                    return;
                }
                if (keyCode == Engine.keyCodes[11] || keyCode == Engine.keyCodes[12]) {
                    if (transitionShown) {
                        Backdrop.resetTransition();
                        transitionShown = false;
                    }
                    if (confirmTutorial) {
                        if (keyCode == Engine.keyCodes[11]) {
                            startTutorial();
                            confirmTutorial = false;
                            MenuScreen.closeOverlay();
                            return;
                        }
                        confirmTutorial = false;
                        MenuScreen.dismissOverlay();
                        openPauseMenu();
                        return;
                    }
                    if (waitingForMessage) {
                        waitingForMessage = false;
                        if (eventIndex >= tutorialEvents.size()) {
                            if (MenuScreen.tutorialFromHelp) {
                                MenuScreen.tutorialFromHelp = false;
                                if (keyCode == Engine.keyCodes[12]) {
                                    exitTutorial();
                                } else {
                                    leaveTutorial();
                                }
                            } else {
                                leaveTutorial();
                            }
                            MenuScreen.dismissOverlay();
                            return;
                        }
                    }
                    // For a quit confirmation, any key other than keyCodes[11] returns to the
                    // pause menu with a full repaint. keyCodes[11] records the score, or resets
                    // the tutorial, and a tutorial opened from help then exits to the menu.
                    if (confirmQuit) {
                        confirmQuit = false;
                        if (keyCode != Engine.keyCodes[11]) {
                            needsRedraw = true;
                            hudDirty = true;
                            Backdrop.clearFrame();
                            hudFullRedraw = true;
                            MenuScreen.dismissOverlay();
                            openPauseMenu();
                            return;
                        }
                        playMillis = menuOpenMillis - gameStartMillis;
                        if (!tutorialMode) {
                            recordScore(false, true);
                        } else {
                            resetTutorial();
                        }
                        if (MenuScreen.tutorialFromHelp) {
                            exitTutorial();
                            MenuScreen.dismissOverlay();
                            return;
                        }
                        Backdrop.resetTransition();
                    }
                    if (confirmLeaveTutorial) {
                        confirmLeaveTutorial = false;
                        if (keyCode == Engine.keyCodes[11]) {
                            MenuScreen.dismissOverlay();
                            leaveTutorial();
                            return;
                        }
                        MenuScreen.dismissOverlay();
                        openPauseMenu();
                        return;
                    }
                    MenuScreen.dismissOverlay();
                }
                return;
            }
            if (keyCode == Engine.keyCodes[11] && !isInfoPending()) {
                openPauseMenu();
            }
            if (tutorialMode) {
                return;
            }
            switch (Engine.keyToMask(keyCode)) {
                case 1:
                    swapCells();
                    return;
                case 2:
                    moveLeft();
                    return;
                case 4:
                    moveRight();
                    return;
                case 8:
                    moveCursorUp();
                    return;
                case 16:
                    moveCursorDown();
                    return;
                default:
                    switch (keyCode) {
                        case Canvas.KEY_NUM0:
                            requestRise();
                            return;
                        default:
                            return;
                    }
            }
        }
    }

    /**
     * Opens the pause menu only when no overlay, dialog or menu is already up. It stores the
     * opening time for the play-time record, resets the selection and forces full redraws.
     */
    public final void openPauseMenu() {
        if (!MenuScreen.overlayActive && !MenuScreen.dialogOpen && !pauseMenuOpen) {
            menuOpenMillis = System.currentTimeMillis();
            pauseMenuOpen = true;
            menuFullRedraw = true;
            needsRedraw = true;
            hudDirty = true;
            menuIndex = 0;
            Backdrop.clearFrame();
            pauseJustOpened = true;
            Engine.stopSound();
            MenuScreen.setSoftKeys(31, -1);
            return;
        }
    }

    /**
     * Closes the menu if it is open, cancels a pending tutorial confirmation and forces a full HUD
     * and board repaint; the sound plays only when playSound is true.
     */
    private void closePauseMenu(boolean playSound) {
        if (pauseMenuOpen) {
            pauseMenuOpen = false;
            confirmTutorial = false;
            needsRedraw = true;
            hudDirty = true;
            Backdrop.clearFrame();
            hudFullRedraw = true;
            if (playSound) {
                Engine.playSound(1);
            }
            MenuScreen.setSoftKeys(37, -1);
        }
    }

    /**
     * Starts a fresh board and zeroes the score stats; run calls it for each new game and
     * updateAll calls it on a tutorial restart.
     */
    private void restartGame() {
        resetSession();
        resetCounts();
        hudDirty = true;
        needsRedraw = true;
    }

    /**
     * Starts a swap of the two cells under the cursor, and only in play states. Block parts never
     * swap. Two free cells animate toward each other. When one side is empty and canPlaceAt allows
     * it, only the occupied cell slides in.
     */
    private void swapCells() {
        synchronized (lock) {
            if (state != 2 && (state != 1 || playerSlot != 0)) {
                return;
            }
            int left = cursorColumn + cursorRow * 6;
            if (cells[left] >= 10 && cells[left] <= 21 || cells[left + 1] >= 10 && cells[left + 1] <= 21) {
                return;
            }
            if (isFreeCell(left) && isFreeCell(left + 1)) {
                swapOffsets[left] = 1;
                swapOffsets[left + 1] = -1;
                swapping = true;
            } else {
                if (isFreeCell(left) && canPlaceAt(left + 1)) {
                    swapOffsets[left] = 1;
                    swapping = true;
                }
                if (isFreeCell(left + 1) && canPlaceAt(left)) {
                    swapOffsets[left + 1] = -1;
                    swapping = true;
                }
            }
            // A swap started on an idle board drops the swapping flag at once; updateFrame also
            // drops it once no offsets remain.
            if (swapping && isIdle()) {
                swapping = false;
            }
            return;
        }
    }

    /**
     * Acts on the chosen entry: 0 resumes, 1 toggles sound, 2 asks to start or leave the tutorial
     * and 3 asks to quit. The confirmations open an overlay that handleKey resolves.
     */
    private void handleMenuSelect() {
        if (menuIndex == 0) {
            closePauseMenu(true);
            return;
        }
        if (menuIndex == 1) {
            Engine.toggleSound();
            Engine.stopSound();
            return;
        }
        if (menuIndex == 2) {
            if (!tutorialMode) {
                closePauseMenu(false);
                confirmTutorial = true;
                MenuScreen.showOverlay(menuTexts[1], Engine.hints[16], 3);
                needsRedraw = true;
                hudDirty = true;
                return;
            }
            closePauseMenu(false);
            confirmLeaveTutorial = true;
            MenuScreen.showOverlay(menuTexts[1], Engine.hints[17], 3);
            needsRedraw = true;
            hudDirty = true;
            return;
        }
        if (menuIndex == 3) {
            closePauseMenu(false);
            needsRedraw = true;
            hudDirty = true;
            confirmQuit = true;
            if (MenuScreen.tutorialFromHelp) {
                MenuScreen.showOverlay(menuTexts[1], Engine.hints[14], 3);
                return;
            }
            MenuScreen.showOverlay(menuTexts[1], Engine.hints[15], 3);
            return;
        }
    }

    /**
     * The cursor spans two cells, so its left cell stays between 0 and 4.
     */
    private void moveLeft() {
        if (cursorColumn > 0) {
            markCursorDirty();
            cursorColumn--;
        }
    }

    private void moveRight() {
        if (cursorColumn < 4) {
            markCursorDirty();
            cursorColumn++;
        }
    }

    /**
     * The cursor cannot go above the highest occupied row.
     */
    void moveCursorUp() {
        if (cursorRow < stackHeight) {
            markCursorDirty();
            cursorRow++;
        }
    }

    /**
     * Moves the selection up, wrapping from the first entry to the last.
     */
    private void menuUp() {
        if (menuIndex == 0) {
            menuIndex = menuItemCount - 1;
            return;
        }
        menuIndex--;
    }

    /**
     * Moving down from row 1 asks for a rise instead, since row 0 is still rising.
     */
    void moveCursorDown() {
        if (cursorRow > 1) {
            markCursorDirty();
            cursorRow--;
            return;
        }
        requestRise();
    }

    private void menuDown() {
        if (menuIndex == menuItemCount - 1) {
            menuIndex = 0;
            return;
        }
        menuIndex++;
    }

    /**
     * Marks both cells under the cursor for repaint before it moves, so its old image is erased.
     */
    private void markCursorDirty() {
        int cellIndex = cursorColumn + cursorRow * 6;
        dirtyCells[cellIndex] = 1;
        dirtyCells[cellIndex + 1] = 1;
    }

    /**
     * Records that the player used the rise, which ends the hint. A rise is only queued when there
     * is no danger countdown and the top visible row is empty.
     */
    private void requestRise() {
        riseUsed = true;
        if (dangerTimer == 0) {
            boolean anyCell = false;
            for (int i = visibleCells; i < visibleCells + 6; i++) {
                if (cells[i] != 0) {
                    anyCell = true;
                    break;
                }
            }
            if (!anyCell) {
                riseRequested = true;
            }
            return;
        }
    }

    /**
     * Reads the top visible row. Each column holding a cell gets its hit flag, and a newly hit
     * column restarts the danger wave. For every occupied top cell it then walks down the column,
     * and where it meets block parts it also flags the adjacent columns the block covers. It
     * returns whether any top cell is occupied.
     */
    private boolean scanColumnFlags() {
        boolean any = false;
        for (int i = visibleCells; i < visibleCells + 6; i++) {
            if (cells[i] != 0) {
                if (columnHitFlags[i % 6] == 0) {
                    warningOffset = 0;
                }
                columnHitFlags[i % 6] = 1;
                any = true;
            } else {
                // visibleCells is a multiple of 6, so i - visibleCells is the same column as i %
                // 6.
                columnHitFlags[i - visibleCells] = 0;
            }
        }
        if (any) {
            // a block reaching the top marks every column it covers
            for (int i = visibleCells; i < visibleCells + 6; i++) {
                int body = i;
                while (cells[body] != 0) {
                    if (cells[body] >= 10 && cells[body] <= 21) {
                        if (body % 6 != 5) {
                            for (int right = body + 1; cells[right] >= 10 && cells[right] <= 21
                                    && columnHitFlags[right % 6] == 0; right++) {
                                columnHitFlags[right % 6] = 1;
                                if (right % 6 == 5) {
                                    break;
                                }
                            }
                        }
                        if (body % 6 != 0) {
                            for (int left = body - 1; cells[left] >= 10 && cells[left] <= 21
                                    && columnHitFlags[left % 6] == 0; left--) {
                                columnHitFlags[left % 6] = 1;
                                if (left % 6 == 0) {
                                    break;
                                }
                            }
                        }
                    }
                    body -= 6;
                    if (body <= 0) {
                        break;
                    }
                }
            }
        }
        return any;
    }

    /**
     * Pushes every column up one row and fills the new bottom row, but only when row 23 is empty,
     * since shifting would drop its cells. Offsets, timers and chain flags move with the cells so
     * animations carry on, markers and popups follow, and a match scan is requested.
     */
    private void addNewRow() {
        synchronized (lock) {
            boolean topBlocked = false;
            for (int i = 138; i < 144; i++) {
                if (cells[i] != 0) {
                    topBlocked = true;
                }
            }
            if (topBlocked) {
                return;
            }
            // The cursor moves up with the cells it was on, but not above rows.
            if (cursorRow < rows) {
                cursorRow++;
            }
            for (int c = 0; c < 6; c++) {
                for (int r = 23; r >= 1; r--) {
                    int cellId = c + r * 6;
                    cells[cellId] = cells[cellId - 6];
                    chainFlags[cellId] = chainFlags[cellId - 6];
                    if (chainFlags[cellId] != 0) {
                        chainsPending = true;
                    }
                    clearTimers[cellId] = clearTimers[cellId - 6];
                    if (cellId < fallOffsets.length) {
                        fallOffsets[cellId] = fallOffsets[cellId - 6];
                        if (cellId < swapOffsets.length) {
                            swapOffsets[cellId] = swapOffsets[cellId - 6];
                        }
                    }
                }
            }
            for (int c = 0; c < 6; c++) {
                swapOffsets[c] = 0;
                fallOffsets[c] = 0;
                clearTimers[c] = 0;
                chainFlags[c] = 0;
                dirtyCells[c + 6] = 1;
                // A tutorial raise uses the scripted row data; any other new row is random and may
                // contain specials.
                if (tutorialMode && riseRequested && pendingRowEvent != null) {
                    cells[c] = pendingRowEvent.rowData[c];
                } else {
                    cells[c] = randomCellAt(c, true);
                }
            }
            for (int i = 0; i < chainMarkers.size(); i++) {
                getChainMarker(i).increment();
            }
            for (int i = 0; i < scorePopups.size(); i++) {
                getScorePopup(i).bump();
            }
            riseOffset = 0;
            riseRequested = false;
            matchPending = true;
            return;
        }
    }

    /**
     * Picks a cell for index and rerolls until it differs from the neighbour on the previous index
     * and from the vertical neighbour: the cell above for a new bottom row, the cell below for the
     * starting fill. The starting fill uses plain colours only, while new rows may also bring
     * specials.
     */
    private byte randomCellAt(int index, boolean newRow) {
        boolean plainOnly = true;
        if (newRow) {
            plainOnly = false;
        }
        byte cell;
        // avoid ready-made matches with the neighbours below/above and to the left
        do {
            cell = randomCell(plainOnly);
        } while ((newRow ? cell == cells[index + 6] : index >= 6 && cell == cells[index - 6])
                || index != 0 && cell == cells[index - 1]);
        return cell;
    }

    /**
     * Runs one gravity pass under the lock over rows 0 to 22, moving each cell or block that has a
     * gap below it, and returns whether anything moved. Single cells drop by fallSpeed pixels,
     * flat and tall blocks move only when every cell under them is empty, and rows without offset
     * entries move a whole row at once. Any exception during the pass is reported as no movement.
     */
    private boolean applyGravity() {
        try {
            boolean result;
            synchronized (lock) {
                gravityPasses++;
                boolean changed = false;
                for (int row = 0; row < 23; row++) {
                    for (int c = 0; c < 6; c++) {
                        int cellId = c + row * 6;
                        if (0 != cells[cellId + 6] && 0 == cells[cellId]) {
                            // A cell already falling keeps falling. A gap that a neighbouring swap
                            // is sliding into is left alone, so the falling cell and the swap do
                            // not both take it.
                            if (cellId + 6 < fallOffsets.length && cells[cellId + 6] != 16) {
                                if (fallOffsets[cellId + 6] != 0) {
                                    changed = true;
                                    advanceFallingCell(cellId + 6);
                                    continue;
                                }
                                if (c < 5 && swapOffsets[cellId + 1] < 0 || c > 0 && swapOffsets[cellId - 1] > 0) {
                                    continue;
                                }
                            }
                            if (cells[cellId + 6] >= 10 && cells[cellId + 6] <= 21) {
                                // A flat block starts at code 19 and ends at the cell whose right
                                // part is 21. It falls only if every cell beneath it is empty and
                                // no swap is sliding in from either side.
                                if (cells[cellId + 6] == 19) {
                                    // flat block: falls as a whole when the row below is free
                                    int from = cellId + 6;
                                    boolean valid = true;
                                    cellId++;
                                    for (; cells[cellId + 6] != 21; cellId++) {
                                        if (cells[cellId] != 0 || cellId % 6 != 0 && cellId < swapOffsets.length
                                                && swapOffsets[cellId - 1] > 0) {
                                            valid = false;
                                        }
                                    }
                                    int to = cellId + 6;
                                    if (cells[cellId] != 0 || cellId % 6 != 5 && cellId + 1 < swapOffsets.length
                                            && swapOffsets[cellId + 1] < 0) {
                                        valid = false;
                                    }
                                    // The column loop continues after the block's last column, so
                                    // its other parts are not handled again as single cells.
                                    c = to % 6;
                                    if (valid) {
                                        changed = true;
                                        if (row + 1 < rows + 2) {
                                            for (int x = from; x <= to; x++) {
                                                advanceFallingCell(x);
                                            }
                                        } else {
                                            for (int x = from; x <= to; x++) {
                                                cells[x - 6] = cells[x];
                                                cells[x] = 0;
                                            }
                                        }
                                    }
                                } else if (cells[cellId + 6] == 16) {
                                    // bottom of a tall block: the whole stack falls together
                                    int from = cellId + 6;
                                    boolean valid = true;
                                    cellId++;
                                    for (; cells[cellId + 6] != 18; cellId++) {
                                        if (cells[cellId] != 0 || cellId % 6 != 0 && cellId < swapOffsets.length
                                                && swapOffsets[cellId - 1] > 0) {
                                            valid = false;
                                        }
                                    }
                                    if (cells[cellId] != 0 || cellId % 6 != 5 && cellId + 1 < swapOffsets.length
                                            && swapOffsets[cellId + 1] < 0) {
                                        valid = false;
                                    }
                                    int to;
                                    c = (to = cellId + 6) % 6;
                                    if (valid) {
                                        changed = true;
                                        bigBlockCell = (short) from;
                                        boolean overflow = false;
                                        int x = from + 6;
                                        int height = 2;
                                        // Counts the rows upward. A row coded 10 stops the count
                                        // but still belongs to the block; for a bottom of 16, one
                                        // middle row, then a row of 10, the height is 3.
                                        while (cells[x] >= 10 && cells[x] <= 21 && cells[x] != 10) {
                                            x += 6;
                                            height++;
                                            if (x >= 144) {
                                                overflow = true;
                                                break;
                                            }
                                        }
                                        bigBlockHeight = height;
                                        if (overflow || cells[x] < 10 || cells[x] > 21) {
                                            height--;
                                        }
                                        int step = 0;
                                        // If the whole block lies in rows that have offsets, each
                                        // row animates. If only the lower part does, those rows
                                        // animate and the upper rows jump a whole row once a lower
                                        // row completes its move. If none of it does, every row
                                        // jumps at once.
                                        if (row + height < rows + 2) {
                                            for (; step < height; step++) {
                                                for (int cell = from; cell <= to; cell++) {
                                                    advanceFallingCell(cell);
                                                }
                                                from += 6;
                                                to += 6;
                                            }
                                        } else {
                                            if (row + 1 < rows + 2) {
                                                boolean landed = false;
                                                for (; step < rows + 1 - row; step++) {
                                                    for (int cell = from; cell <= to; cell++) {
                                                        if (advanceFallingCell(cell)) {
                                                            landed = true;
                                                        }
                                                    }
                                                    from += 6;
                                                    to += 6;
                                                }
                                                if (landed) {
                                                    for (; step < height; step++) {
                                                        for (int cell = from; cell <= to; cell++) {
                                                            cells[cell - 6] = cells[cell];
                                                            cells[cell] = 0;
                                                            chainFlags[cell - 6] = chainFlags[cell];
                                                            chainFlags[cell] = 0;
                                                        }
                                                        from += 6;
                                                        to += 6;
                                                    }
                                                }
                                                continue;
                                            }
                                            for (; step < height; step++) {
                                                for (int cell = from; cell <= to; cell++) {
                                                    cells[cell - 6] = cells[cell];
                                                    cells[cell] = 0;
                                                }
                                                from += 6;
                                                to += 6;
                                            }
                                        }
                                    }
                                }
                            } else {
                                changed = true;
                                if (row < rows + 1) {
                                    advanceFallingCell(cellId + 6);
                                    if (fallOffsets[cellId + 6] >= cellStep) {
                                        cells[cellId] = cells[cellId + 6];
                                        cells[cellId + 6] = 0;
                                        fallOffsets[cellId + 6] = 0;
                                        if (chainFlags[cellId + 6] >= 1) {
                                            chainFlags[cellId] = chainFlags[cellId + 6];
                                            chainFlags[cellId + 6] = 0;
                                        }
                                    }
                                } else {
                                    cells[cellId] = cells[cellId + 6];
                                    cells[cellId + 6] = 0;
                                }
                            }
                        }
                    }
                }
                result = changed;
            }
            return result;
        } catch (Throwable ex) {
            return false;
        }
    }

    /**
     * Adds fallSpeed to a cell's drop and moves it one row down once the drop reaches cellSize.
     * With 10 pixels per pass and 12-pixel cells that takes two passes, and the extra 8 pixels are
     * discarded. It returns true when the move happened, and reports a landing for the tall block
     * or any other block when the row under its new place is occupied.
     */
    private boolean advanceFallingCell(int cellIndex) {
        fallOffsets[cellIndex] += fallSpeed;
        dirtyCells[cellIndex] = 1;
        if (fallOffsets[cellIndex] >= cellSize) {
            cells[cellIndex - 6] = cells[cellIndex];
            cells[cellIndex] = 0;
            if (chainFlags[cellIndex] >= 1) {
                chainFlags[cellIndex - 6] = chainFlags[cellIndex];
                chainFlags[cellIndex] = 0;
            }
            fallOffsets[cellIndex] = 0;
            dirtyCells[cellIndex - 6] = 1;
            // The first landing of the tracked tall block starts a one-second shake and remembers
            // where it landed, so the same landing is not handled twice.
            if (cellIndex == bigBlockCell) {
                if (bigBlockLanding != bigBlockCell) {
                    boolean free = true;
                    for (int i = cellIndex - 12; i < cellIndex - 6; i++) {
                        if (cells[i] != 0) {
                            free = false;
                            break;
                        }
                    }
                    if (!free) {
                        if (Engine.shakeEnabled) {
                            impactPending = true;
                        }
                        bigBlockLanding = (short) (bigBlockCell - 6);
                        shakeStartMillis = System.currentTimeMillis();
                        shaking = true;
                        needsRedraw = true;
                    }
                    return true;
                }
                bigBlockLanding -= 6;
            } else if (isBlockCell(cellIndex)) {
                boolean free = true;
                for (int i = cellIndex - 12; i < cellIndex - 6; i++) {
                    if (cells[i] != 0) {
                        free = false;
                        break;
                    }
                }
                if (!free) {
                    impactPending = true;
                }
                return true;
            }
            return true;
        }
        return false;
    }

    private boolean isBlockCell(int cellIndex) {
        if (cells[cellIndex] >= 10 && cells[cellIndex] <= 21) {
            return true;
        }
        return false;
    }

    private void paintCountdownIfActive() {
        if (countdownActive) {
            drawCountdown();
        }
    }

    /**
     * Repaints the background if a full redraw is due, then the board in play states, then the
     * panel if it changed. needsRedraw stays set during a landing shake so every shaking frame is
     * drawn in full.
     */
    private void renderFrame() {
        if (needsRedraw) {
            drawBackground();
        }
        if (state == 2 || state == 1 && playerSlot == 0) {
            drawBoard();
        }
        if (!shaking) {
            needsRedraw = false;
        }
        if (hudDirty) {
            drawHud();
            hudDirty = false;
        }
    }

    /**
     * Fills the board column and then draws the background image clipped to it. Larger layouts
     * also draw the well footer.
     */
    private void drawBackground() {
        gfx.setColor(-16777216);
        gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
        gfx.fillRect(boardX - 1, 0, boardFrameWidth, GameScreen.height - MenuScreen.verticalMargin);
        if (!Mid.smallScreen && !Mid.compactScreen) {
            gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
            gfx.drawImage(footerImage, 1, wellHeight, Graphics.TOP | Graphics.LEFT);
        }
        gfx.setColor(0);
        gfx.setClip(boardX - 1, 0, boardFrameWidth, GameScreen.height - MenuScreen.verticalMargin);
        gfx.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * Stores when the pause began. A second call while already paused does not move that time.
     */
    public final void pauseTimer() {
        if (!timerPaused) {
            pauseStartMillis = System.currentTimeMillis();
            timerPaused = true;
        }
    }

    /**
     * Shifts gameStartMillis forward by the paused time, so a 5000 ms pause leaves the clock where
     * it stopped.
     */
    public final void resumeTimer() {
        if (timerPaused) {
            timerPaused = false;
            gameStartMillis += System.currentTimeMillis() - pauseStartMillis;
        }
    }

    /**
     * Paints one screen. With nothing covering the board it restarts the clock and draws the game
     * or the countdown. With an overlay, transition or pause menu up it stops the clock, redraws
     * the board and panel once behind them, and then draws what is on top.
     */
    public final void paint(Graphics g) {
        gfx = g;
        paintCount++;
        if (!MenuScreen.overlayActive && !Backdrop.isTransitionActive() && !pauseMenuOpen) {
            resumeTimer();
            if (state == 1 || state == 2 || state == 3) {
                if (!countdownActive) {
                    renderFrame();
                }
                if (state == 1) {
                    paintCountdownIfActive();
                }
            }
            return;
        }
        pauseTimer();
        if (!pauseMenuOpen || menuFullRedraw) {
            menuFullRedraw = false;
            needsRedraw = true;
            drawBackground();
            drawBoard();
            hudFullRedraw = true;
            drawHud();
            hudFullRedraw = true;
        }
        if (MenuScreen.overlayActive) {
            if (!MenuScreen.paintOverlay(gfx)) {
                needsRedraw = true;
                hudDirty = true;
            }
            showRaiseHint = false;
        }
        // When the closing transition finishes, the game ends: resources are released and running
        // is cleared, which ends run's loop.
        if (Backdrop.isTransitionActive()) {
            if (Backdrop.updateTransition(gfx)) {
                confirmQuit = false;
                gameStopped = true;
                exiting = true;
                releaseResources();
                running = false;
            }
            showRaiseHint = false;
        }
        if (pauseMenuOpen) {
            drawMenu(gfx);
            showRaiseHint = false;
            pauseJustOpened = false;
        }
    }

    private void drawHud() {
        drawPanel();
    }

    /**
     * Draws the side panel. A full redraw clears it and draws the level and labels. Otherwise it
     * redraws only the score, best score, height box and clock whose values differ from those last
     * drawn.
     */
    private void drawPanel() {
        int panelw = panelWidth - 4;
        // Screens under 128 pixels wide lose 8 pixels of panel width, and wider screens clear the
        // extra width as well.
        if (GameScreen.width < 128) {
            panelw -= 8;
        }
        gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
        if (hudFullRedraw) {
            gfx.setColor(0);
            int dx = 0;
            if (GameScreen.width > 128) {
                dx = GameScreen.width - 128;
            }
            gfx.fillRect(GameScreen.width - panelw - dx, 0, panelw + dx, GameScreen.height - MenuScreen.verticalMargin);
            if (!MenuScreen.overlayActive) {
                if (!pauseMenuOpen) {
                    MenuScreen.setSoftKeys(37, -1);
                } else {
                    MenuScreen.setSoftKeys(31, -1);
                }
            }
            drawnScore = -1;
            drawnTime = -1;
            drawnHeight = -1;
            drawnBest = -1;
            int top = panelTop;
            gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
            gfx.drawImage(panelImage, GameScreen.width - panelw, top, Graphics.TOP | Graphics.LEFT);
            if (Mid.compactScreen) {
                int labelY = panelTop - 12;
                int labelX = GameScreen.width - (panelw >> 1);
                Engine.drawCentered(1, Engine.labels[26], labelX, labelY);
            } else if (Mid.smallScreen) {
                int labelX = GameScreen.width - (panelw >> 1);
                Engine.drawCentered(1, Engine.labels[26], labelX, 6);
            }
            int y = panelTop;
            y += 7;
            int levelX = GameScreen.width - (panelw >> 1);
            Engine.drawCentered(2, Integer.toString(level), levelX, y);
            int x = GameScreen.width - (panelw >> 1);
            y += 24;
            Engine.drawCentered(1, Engine.labels[38], x, y);
            y += 24;
            Engine.drawCentered(1, Engine.labels[39], x, y);
            hudFullRedraw = false;
        }
        if (drawnScore != shownStats[0]) {
            drawScore(panelw);
        }
        if (drawnBest != MenuScreen.bestScores[0]) {
            int bestX = GameScreen.width - (panelw - 4 >> 1);
            int bestY = panelTop + 72 - 8;
            String bestScoreStr = String.valueOf(MenuScreen.bestScores[0]);
            int textWidth;
            int boxWidth = textWidth = Engine.stringWidth(0, bestScoreStr);
            if (bestTextWidth != textWidth) {
                if (bestBoxWidth > textWidth) {
                    boxWidth = bestBoxWidth;
                } else {
                    boxWidth = textWidth;
                }
            }
            gfx.setColor(-16777216);
            gfx.fillRect(bestX - (boxWidth >> 1), bestY - 1, boxWidth, bestBoxHeight);
            Engine.drawCentered(0, bestScoreStr, bestX, bestY);
            drawnBest = MenuScreen.bestScores[0];
        }
        gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
        // A new stack height recolours the clock box, and either a new height or a new time
        // redraws the clock.
        if (drawnHeight != stackHeight || drawnTime != minutes * 60 + seconds) {
            if (drawnHeight != stackHeight) {
                int boxY = clockY - 6;
                int boxX = GameScreen.width - panelw + 2;
                gfx.setColor(heightColors[stackHeight]);
                gfx.fillRoundRect(boxX + 1, boxY + 1, 70, 21, 13, 13);
            }
            gfx.drawImage(clockImage, GameScreen.width - panelw + 10, clockY + 5, Graphics.HCENTER | Graphics.VCENTER);
            drawClock();
        }
        MenuScreen.paintSoftKeys(gfx);
    }

    /**
     * Draws the board with its origin shifted up by riseOffset. Only dirty, clearing or, on a full
     * redraw, all cells are repainted. It then adds the danger wave, popups, chain markers, the
     * cursor, an optional frame-rate line, the current score group and the raise hint.
     */
    private void drawBoard() {
        if (!isPrimary) {
            secondaryDraws++;
        } else {
            primaryDraws++;
        }
        gfx.getClipX();
        gfx.getClipY();
        gfx.getClipWidth();
        gfx.getClipHeight();
        gfx.setClip(boardX, boardY, 6 * cellStep, rows * cellStep);
        int originX = boardX;
        int originY = boardY + cellStep - riseOffset;
        // A tall block of 4 or more rows shakes the view by up to a pixel each frame for one
        // second after landing.
        if (shaking) {
            if (System.currentTimeMillis() - shakeStartMillis < 1000L) {
                if (bigBlockHeight >= 4) {
                    originY += 1 - (frame & 3);
                }
            } else {
                shaking = false;
                hudDirty = true;
            }
        }
        gfx.translate(originX, originY);
        for (int r = 0; r < 24; r++) {
            for (int c = 0; c < 6; c++) {
                int cell = c + r * 6;
                if (cells[cell] != 0) {
                    cellCountDrawn++;
                }
                if (needsRedraw || dirtyCells[cell] != 0 || clearTimers[cell] != 0) {
                    if (r == 0) {
                        // the row still rising in from below is only partly visible
                        if (clearTimers[cell] == 0) {
                            dirtyCells[cell] = 0;
                        }
                        // Row 0 is clipped to the riseOffset pixels that have risen into view.
                        // Small layouts draw it only once it has risen at least one pixel.
                        if (0 != cells[cell] && (cells[cell] < 10 || cells[cell] > 21)) {
                            if (!Mid.smallScreen && !Mid.compactScreen) {
                                gfx.setClip(c * cellSize, (rows - r - 1) * cellSize, cellSize, riseOffset + 1);
                            } else {
                                gfx.setClip(c * cellSize, (rows - r - 1) * cellSize, cellSize, riseOffset);
                            }
                            if (!Mid.smallScreen && !Mid.compactScreen) {
                                drawCellImage(c * cellSize - ((cells[cell] & ~0x20) - 1) * cellSize, (rows - r - 1) * cellSize, cells[cell]);
                                gfx.drawImage(Backdrop.shadeImage, c * cellSize, (rows - r - 1) * cellSize, Graphics.TOP | Graphics.LEFT);
                            } else if (riseOffset > 0) {
                                drawCellImage(c * cellSize - ((cells[cell] & ~0x20) - 1) * cellSize, (rows - r - 1) * cellSize, cells[cell]);
                                gfx.drawImage(Backdrop.shadeImage, c * cellSize, (rows - r - 1) * cellSize, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    } else if (0 != cells[cell]) {
                        if (clearTimers[cell] == 0) {
                            dirtyCells[cell] = 0;
                        }
                        visibleCellCount++;
                        if (clearTimers[cell] > 0) {
                            if (cells[cell] < 10 || cells[cell] > 21) {
                                if (!MenuScreen.overlayActive && !pauseMenuOpen) {
                                    // A clearing cell flashes through Backdrop.drawTile until 30.
                                    // From 30 to 60 a bomb keeps flashing until its last
                                    // typeLimits[2] frames, and other cells are erased to
                                    // background.
                                    if (clearTimers[cell] < 30) {
                                        int x = c * cellSize;
                                        int y = (rows - r - 1) * cellSize;
                                        Backdrop.drawTile(gfx, x, y, Backdrop.flashTicks, cells[cell]);
                                        continue;
                                    }
                                    if (clearTimers[cell] < 60) {
                                        if (cells[cell] == 7) {
                                            if (clearTimers[cell] > 60 - Backdrop.typeLimits[2]) {
                                                continue;
                                            }
                                            int x = c * cellSize;
                                            int y = (rows - r - 1) * cellSize;
                                            Backdrop.drawTile(gfx, x, y, Backdrop.flashTicks, cells[cell]);
                                            continue;
                                        }
                                        if (!needsRedraw) {
                                            redrawBackgroundCell(c, r);
                                        }
                                        cellStep = cellSize;
                                    }
                                }
                                continue;
                            }
                            // A clearing block part blinks: it is drawn while its timer % 6 is
                            // under 3 and erased otherwise.
                            if (clearTimers[cell] > 0 && clearTimers[cell] < 30) {
                                if (3 > clearTimers[cell] % 6) {
                                    gfx.setClip(c * cellSize, (rows - r - 1) * cellSize, cellStep, cellStep);
                                    drawCellImage(c * cellSize - ((cells[cell] & ~0x20) - 1) * cellSize, (rows - r - 1) * cellSize, cells[cell]);
                                    continue;
                                }
                                if (!needsRedraw) {
                                    redrawBackgroundCell(c, r);
                                }
                                continue;
                            }
                        }
                        int columnOffset = ((cells[cell] & ~0x20) - 1) * cellSize;
                        if (redrawCells[cell] != 0) {
                            redrawBackgroundCell(c, r);
                            redrawCells[cell] = 0;
                            dirtyCells[cell] = 1;
                        }
                        if (cell < swapOffsets.length) {
                            if (shakeCells[cell] != 0 && dangerTimer > 0) {
                                drawShakingCell(cell, c, r, columnOffset);
                            } else {
                                shakeCells[cell] = 0;
                                // When a falling cell would reach past the bottom of the screen,
                                // the clip is moved up to stay on screen while the image keeps its
                                // true position.
                                int bottomY = (rows - r - 1) * cellSize + fallOffsets[cell] + cellSize;
                                int limit = GameScreen.height - gfx.getTranslateY();
                                int x = c * cellSize + swapOffsets[cell];
                                int y;
                                if (bottomY > limit) {
                                    y = limit - cellSize;
                                } else {
                                    y = bottomY - cellSize;
                                }
                                gfx.setClip(x, y, cellSize, cellSize);
                                drawCellImage(x - columnOffset, (rows - r - 1) * cellSize + fallOffsets[cell], cells[cell]);
                            }
                        } else if (cell < fallOffsets.length) {
                            int y = (rows - r - 1) * cellSize + fallOffsets[cell];
                            gfx.setClip(c * cellSize, y, cellSize, cellSize);
                            drawCellImage(c * cellSize - columnOffset, (rows - r - 1) * cellSize + fallOffsets[cell], cells[cell]);
                        } else {
                            gfx.setClip(c * cellSize, (rows - r - 1) * cellSize, cellSize, cellSize);
                            drawCellImage(c * cellSize - columnOffset, (rows - r - 1) * cellSize, cells[cell]);
                        }
                    } else if (dirtyCells[cell] != 0) {
                        if (!needsRedraw) {
                            redrawBackgroundCell(c, r);
                        }
                        dirtyCells[cell] = 0;
                    }
                }
            }
        }
        gfx.getFont().getHeight();
        gfx.setClip(boardX - originX, boardY - originY, 6 * cellStep, rows * cellStep);
        if (dangerTimer > 0 && settleTimer == 0) {
            // a wave runs down the columns that reached the top
            for (int column = 0; column < 6; column++) {
                gfx.setClip(boardX - originX, (columnHitFlags[column] - 2) * cellSize, 6 * cellSize,
                        (rows - columnHitFlags[column] + 1) * cellSize);
                if (columnHitFlags[column] != 0) {
                    // The wave row is found from the pixel distance: with warningOffset 30, (12 *
                    // 12 - 30) / 12 = 9, so row 9 of a flagged column is drawn shifted.
                    int rowY = (rows + 1) * cellSize - warningOffset;
                    int cell = column + rowY / cellSize * 6;
                    shakeCells[cell] = 1;
                    dirtyCells[cell] = 1;
                }
            }
        }
        gfx.setClip(-originX, -originY, GameScreen.width, GameScreen.height);
        for (int i = 0; i < scorePopups.size(); i++) {
            Tile scorePopup = getScorePopup(i);
            // A popup's index holds the frame it was made in. Removing at i-- keeps the loop from
            // skipping the next element.
            if (frame - scorePopup.index < popupLifetime) {
                if (isPrimary) {
                    scorePopup.draw(0, true);
                } else {
                    scorePopup.draw(boardX - mainScreen.boardX, false);
                }
            } else {
                scorePopups.removeElementAt(i--);
            }
        }
        for (int i = 0; i < chainMarkers.size(); i++) {
            NumberTile chainMarker = getChainMarker(i);
            if (frame - chainMarker.index < markerLifetime) {
                if (isPrimary) {
                    chainMarker.draw(0, true);
                } else {
                    chainMarker.draw(boardX - mainScreen.boardX, false);
                }
            } else {
                chainMarkers.removeElementAt(i--);
            }
        }
        gfx.translate(-originX, -originY);
        gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
        if (shownStats[0] != lastShownScore) {
            hudDirty = true;
            lastShownScore = shownStats[0];
        }
        if (isPrimary && seconds != lastDrawnSeconds) {
            lastDrawnSeconds = seconds;
            drawClock();
            lastDrawnSeconds = seconds;
        }
        if (isPrimary) {
            int cursorY = boardY + (rows - cursorRow) * cellStep - riseOffset;
            gfx.drawImage(cursorImage, boardX + cursorColumn * cellStep, cursorY, Graphics.TOP | Graphics.LEFT);
        }
        if (isPrimary && showFps) {
            gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
            gfx.setColor(-16777216);
            gfx.fillRect(0, 0, GameScreen.width, 40);
            gfx.setColor(-1);
            gfx.drawString(new StringBuffer().append(" FPS: ").append((int) fps).append(" Dts: ").append(droppedFrames)
                    .toString(), 0, 5, Graphics.TOP | Graphics.LEFT);
        }
        if (scoreGroups.size() != 0) {
            getScoreGroup(0).draw();
        }
        if (stackHeight < 4 && !riseUsed && isPrimary) {
            showRaiseHint = true;
            return;
        }
        if (showRaiseHint) {
            GameScreen.redrawAll();
        }
        showRaiseHint = false;
    }

    /**
     * Draws one cell 3 pixels to the left by shifting its swap offset for the draw and restoring
     * it. The cell and its left neighbour, which the shifted image overlaps, are marked to be
     * repainted normally next frame.
     */
    public final void drawShakingCell(int cellId, int col, int row, int columnOffset) {
        swapOffsets[cellId] -= 3;
        if (!needsRedraw) {
            redrawBackgroundCell(col, row);
        }
        gfx.setClip(col * cellSize + swapOffsets[cellId], (rows - row - 1) * cellSize + fallOffsets[cellId],
                cellSize, cellSize);
        drawCellImage(col * cellSize + swapOffsets[cellId] - columnOffset,
                (rows - row - 1) * cellSize + fallOffsets[cellId], cells[cellId]);
        swapOffsets[cellId] += 3;
        shakeCells[cellId] = 0;
        dirtyCells[cellId] = 1;
        redrawCells[cellId] = 1;
        if (cellId % 6 == 0) {
            return;
        }
        dirtyCells[cellId - 1] = 1;
        redrawCells[cellId - 1] = 1;
    }

    /**
     * Draws the pause menu in untranslated coordinates: a frame sized for four entries, built once
     * or when rebuildMenuFrame is set, then a title and four entries. Tutorials get their own
     * labels for entries 0, 2 and 3.
     */
    private void drawMenu(Graphics g) {
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        menuItemCount = 3;
        menuItemCount++;
        int w = GameScreen.width;
        int h = 22 + (MenuScreen.textOptionHandImage.getHeight() + 2) * menuItemCount + 5;
        if (Backdrop.hasNoFrame() || rebuildMenuFrame) {
            Backdrop.buildFrameImage(w, h, false);
            rebuildMenuFrame = false;
        }
        int x = GameScreen.width >> 1;
        int y = GameScreen.height / 2 - h / 2;
        Backdrop.drawFrame(g, x, y);
        y += 5;
        int titleX = GameScreen.width >> 1;
        if (confirmQuit) {
            Engine.drawCentered(1, menuTexts[1], titleX, y);
        } else {
            Engine.drawCentered(1, Engine.labels[37], titleX, y);
        }
        int itemY = (GameScreen.height >> 1) - (Backdrop.getFrameHeight() >> 1);
        itemY += 22;
        int itemX = GameScreen.width >> 2;
        if (tutorialMode) {
            int soundY = drawMenuEntry(g, menuTexts[4], itemX, itemY, menuIndex == 0);
            int tutorialY = drawMenuEntry(g, Engine.getSoundStatus(), itemX, soundY, menuIndex == 1);
            int quitY = drawMenuEntry(g, menuTexts[7], itemX, tutorialY, menuIndex == 2);
            drawMenuEntry(g, menuTexts[3], itemX, quitY, menuIndex == 3);
            return;
        }
        int soundY = drawMenuEntry(g, menuTexts[9], itemX, itemY, menuIndex == 0);
        int tutorialY = drawMenuEntry(g, Engine.getSoundStatus(), itemX, soundY, menuIndex == 1);
        int quitY = drawMenuEntry(g, menuTexts[10], itemX, tutorialY, menuIndex == 2);
        drawMenuEntry(g, menuTexts[8], itemX, quitY, menuIndex == 3);
    }

    /**
     * The cube image is a horizontal strip, drawn shifted so the clip shows one frame. For a
     * colour-clear cell a second pass puts strip frame 7 on top: with colour 3 at x = 0, it is
     * drawn at 0 - 5 * 12 = -60, showing pixels 84-95.
     */
    private void drawCellImage(int x, int y, byte value) {
        gfx.drawImage(cubesImage, x, y, Graphics.TOP | Graphics.LEFT);
        if ((value & 0x20) != 0) {
            int overlayX = x - (8 - (value & ~0x20)) * cellSize;
            gfx.drawImage(cubesImage, overlayX, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Formats the time as minutes, a colon and two-digit seconds (125 seconds gives "2:05") and
     * draws it right-aligned on a box of the current height colour.
     */
    private void drawClock() {
        String clockStr = new StringBuffer().append(minutes).append(seconds < 10 ? ":0" : ":").append(seconds).toString();
        drawnTime = minutes * 60 + seconds;
        int y = clockY;
        y += 2;
        int clockX = GameScreen.width - 30;
        gfx.setColor(heightColors[stackHeight]);
        gfx.fillRect(clockX - 1, y, 32, Engine.lineHeight(1));
        if (!Mid.smallScreen && !Mid.compactScreen) {
            Engine.drawText(1, clockStr, GameScreen.width - 6, y, Graphics.RIGHT);
            return;
        }
        Engine.drawText(1, clockStr, GameScreen.width, y, Graphics.RIGHT);
    }

    /**
     * Draws the eased score centred in its slot. The box behind it is cleared at the widest width
     * drawn so far, so a shorter number fully covers a longer one.
     */
    private void drawScore(int panelw) {
        int x;
        int y;
        String scoreStr;
        int textWidth;
        if (!Mid.smallScreen && !Mid.compactScreen) {
            x = GameScreen.width - (panelw >> 1);
            if (Mid.largeScreen) {
                y = levelBoxY + Engine.lineHeight(1) + 2;
            } else {
                y = panelMargin + panelWidth / 3 + 2;
            }
            scoreStr = String.valueOf(shownStats[0]);
            textWidth = Engine.stringWidth(2, scoreStr);
        } else {
            x = GameScreen.width - (panelw - 4 >> 1);
            y = panelTop + 41;
            scoreStr = String.valueOf(shownStats[0]);
            textWidth = Engine.stringWidth(0, scoreStr);
        }
        int boxWidth = textWidth;
        if (scoreBoxWidth != textWidth) {
            if (scoreBoxWidth > textWidth) {
                boxWidth = scoreBoxWidth;
            } else {
                boxWidth = textWidth;
            }
        }
        gfx.setColor(-16777216);
        int boxX = x - (boxWidth >> 1);
        if (!Mid.smallScreen && !Mid.compactScreen) {
            gfx.fillRect(boxX, y - 1, boxWidth, Engine.lineHeight(2) - 1);
            Engine.drawCentered(2, scoreStr, x, y);
        } else {
            gfx.fillRect(boxX, y - 1, boxWidth, Engine.lineHeight(0) - 1);
            Engine.drawCentered(0, scoreStr, x, y);
        }
        drawnScore = shownStats[0];
        scoreBoxWidth = boxWidth;
    }

    /**
     * Repaints the background behind one cell in translated coordinates. Below the background
     * image's bottom the cell is filled, and a cell straddling that edge is filled and then drawn
     * with the image. With backgroundHeight 150 and translateY 20, a cell at y 132 is only filled
     * and one at y 120 is both.
     */
    private void redrawBackgroundCell(int col, int row) {
        int posY;
        int endPosY = (posY = (rows - row - 1) * cellSize) + cellSize;
        int posX = col * cellSize;
        int translateY = gfx.getTranslateY();
        int limit = backgroundHeight - translateY;
        if (posY >= limit) {
            gfx.setClip(posX, posY, cellSize, cellSize);
            gfx.setColor(-16777216);
            gfx.fillRect(posX, posY, cellSize, cellSize);
            return;
        }
        if (endPosY > limit && posY < limit) {
            gfx.setClip(posX, posY, cellSize, cellSize);
            gfx.setColor(-16777216);
            gfx.fillRect(posX, posY, cellSize, cellSize);
            gfx.drawImage(backgroundImage, -gfx.getTranslateX(), -translateY, Graphics.TOP | Graphics.LEFT);
            return;
        }
        gfx.setClip(posX, posY, cellSize, cellSize);
        gfx.drawImage(backgroundImage, -gfx.getTranslateX(), -translateY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Zeroes the score stats and the shown stats.
     */
    private void resetCounts() {
        if (scoreStats == null) {
            scoreStats = new int[11];
        }
        int len = scoreStats.length;
        for (int i = 0; i < len; i++) {
            scoreStats[i] = 0;
            shownStats[i] = 0;
        }
    }

    /**
     * Ends a lost game: closes menus, shows the final score at once, stores the play time, sets
     * state 3 for the result dialog and records the score.
     */
    private void finishRound() {
        closeAll();
        shownStats[0] = scoreStats[0];
        playMillis = System.currentTimeMillis() - gameStartMillis;
        System.currentTimeMillis();
        gameStopped = true;
        state = 3;
        recordScore(true, false);
    }

    /**
     * The game thread. Each pass paces a nominal 20 ms frame, handles the current state and, while
     * playing, runs updateAll or reacts to the screen being hidden. An error in one pass is
     * swallowed and the loop goes on. When a stop flag is set or running clears, it releases
     * resources and returns to the menu unless the app is being destroyed.
     */
    public final void run() {
        running = true;
        do {
            try {
                if (destroyRequested || stopRequested || exitRequested || exiting) {
                    break;
                }
                if (state == 0) {
                    resultShown = false;
                    clearPendingFlags();
                    initRun();
                    restartGame();
                    if (!tutorialMode) {
                        countdownActive = true;
                    } else {
                        gameStartMillis = System.currentTimeMillis();
                        timerPaused = false;
                        hudFullRedraw = true;
                    }
                    state = 1;
                }
                frameStart = System.currentTimeMillis();
                frameDelta = (int) (frameStart - lastFrameMillis);
                lastFrameMillis = frameStart;
                // The first frame, and any gap over a second such as after a suspend, count as 20
                // ms, so the lag sum does not jump.
                if (frame == 0) {
                    frameDelta = 20;
                }
                if (frameDelta > 1000) {
                    frameDelta = 20;
                }
                // frames run at a nominal 20 ms; lag skips up to five frames, a lead is slept off
                accumulatedLag += frameDelta - 20;
                // Two 28 ms frames bring the lag to 8 and then 16, so the second skips its repaint
                // request. At most five repaints in a row are skipped, and the update itself still
                // runs.
                if (accumulatedLag >= 16 && skipCount < 5) {
                    skipCount++;
                    droppedFrames++;
                } else {
                    repaintTime = System.currentTimeMillis();
                    if (repaintTime - lastRepaintMillis >= 40L) {
                        lastRepaintMillis = repaintTime;
                        Mid.canvas.refresh();
                        repaintCount++;
                    }
                    fpsFrames++;
                    frameTicks++;
                    // A lead of more than 10 ms is slept off. The next frame's delta includes the
                    // sleep, which brings the lag back toward 0.
                    if (accumulatedLag < -10) {
                        sleptMillis -= accumulatedLag;
                        waitFrame(-accumulatedLag);
                    }
                    skipCount = 0;
                }
                long elapsed;
                if ((elapsed = frameStart - fpsWindowStart) >= 1000L) {
                    // Frames that requested a repaint, per second over the last window.
                    fps = fpsFrames * 1000 / elapsed;
                    fpsFrames = 0;
                    fpsWindowStart = System.currentTimeMillis();
                }
                // States 1 and 2 fall through to the update, state 1 only once the countdown is
                // over. State 3 keeps the result dialog current, and any other state skips the
                // update.
                switch (state) {
                    case 1:
                        checkCountdown();
                        if (countdownActive) {
                            continue;
                        }
                        break;
                    case 2:
                        break;
                    case 3:
                        updateResults();
                        continue;
                    default:
                        continue;
                }
                // After the screen was hidden, the pause menu opens and the frame clock restarts,
                // so the hidden time is not counted as lag.
                if (GameScreen.hidden) {
                    GameScreen.consumeResume();
                    Mid.board.openPauseMenu();
                    resumeFromSystem();
                    lastFrameMillis = System.currentTimeMillis();
                    Engine.stopSound();
                } else {
                    updateAll();
                    if (Engine.playEnded
                            && Math.max(0, (int) (System.currentTimeMillis() - Engine.endTime)) >= 500) {
                        Engine.playEnded = false;
                        Engine.playSound(1);
                    }
                }
            } catch (Throwable ignored) {
            }
        } while (running);
        try {
            releaseResources();
            if (!Mid.destroyed) {
                Mid.instance.returnToMenu();
            }
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    /**
     * Stops sound and drops the images, lists and board arrays of this game. The cube image
     * present before the game is put back.
     */
    public final void releaseResources() {
        Engine.stopSound();
        cubesImage = null;
        cursorImage = null;
        miniCubeImage = null;
        clockImage = null;
        backgroundImage = null;
        panelImage = null;
        footerImage = null;
        borderImage = null;
        if (savedCubesImage != null) {
            cubesImage = savedCubesImage;
        }
        savedCubesImage = null;
        if (null != tutorialEvents) {
            tutorialEvents.removeAllElements();
            tutorialEvents = null;
        }
        if (null != scorePopups) {
            scorePopups.removeAllElements();
            scorePopups = null;
        }
        if (null != scoreGroups) {
            scoreGroups.removeAllElements();
            scoreGroups = null;
        }
        if (null != chainMarkers) {
            chainMarkers.removeAllElements();
            chainMarkers = null;
        }
        dirtyCells = null;
        swapOffsets = null;
        fallOffsets = null;
        chainFlags = null;
        clearTimers = null;
        cells = null;
        Backdrop.clearFrame();
    }

    /**
     * Ends the countdown once (int)(3 - elapsed / 1000) falls below 1, that is at 3000 ms; at 2500
     * ms it is still 1.
     */
    private void checkCountdown() {
        if (countdownActive && countdownStartMillis != 0L
                && (int) (3L - (System.currentTimeMillis() - countdownStartMillis) / 1000L) < 1) {
            Backdrop.releaseImages();
            startRound();
            countdownActive = false;
            hudFullRedraw = true;
            Engine.playSound(1);
        }
    }

    /**
     * Starts the play clock and stats from zero as the countdown ends.
     */
    private void startRound() {
        timerPaused = false;
        countdownStartMillis = 0L;
        resetRunStats();
        Backdrop.playIntro(false);
    }

    /**
     * The first call only stores the start time. Later calls fill the screen, draw the background
     * and the remaining digit at two fifths of the height, and add a star near it.
     */
    private void drawCountdown() {
        transitionShown = false;
        if (countdownStartMillis != 0L) {
            int remaining = (int) (3L - (System.currentTimeMillis() - countdownStartMillis) / 1000L);
            gfx.setColor(-16777216);
            gfx.setClip(0, 0, GameScreen.width, GameScreen.height);
            gfx.fillRect(0, 0, GameScreen.width, GameScreen.height);
            gfx.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            int centerX = GameScreen.width >> 1;
            int centerY = GameScreen.height / 5 * 2;
            if (remaining > 0) {
                Backdrop.drawCountDigit(gfx, centerX, centerY, remaining);
            }
            Backdrop.spawnStar(centerX + Backdrop.randomSignedInt(15), centerY + Backdrop.randomSignedInt(20), 0L, 5);
            return;
        }
        countdownStartMillis = System.currentTimeMillis();
    }

    /**
     * One play update, skipped while stopped or paused. Its order is: tutorial events, gravity and
     * matches, the rise timer, the requested rise, inserting a new row, timers and clears, and
     * then the clock. For example, 125 000 ms becomes minutes 2 and seconds 5.
     */
    private void updateAll() {
        if (!gameStopped) {
            try {
                if (tutorialRestart) {
                    gameStartMillis = System.currentTimeMillis();
                    timerPaused = false;
                    tutorialRestart = false;
                    hudFullRedraw = true;
                    restartGame();
                }
                if (timerPaused) {
                    return;
                }
                if (tutorialMode) {
                    processEvents();
                }
                updateBoardState();
                tickRiseTimer();
                if (riseRequested) {
                    advanceRowTick();
                }
                checkBoardFill();
                updateFrame();
                elapsedMillis = System.currentTimeMillis() - gameStartMillis;
                seconds = (int) elapsedMillis / 1000;
                minutes = seconds / 60;
                seconds %= 60;
                return;
            } catch (Throwable ex) {
                return;
            }
        }
    }

    /**
     * Runs the next tutorial event once its frame arrives and no message or pause menu is up; when
     * the script is done it leaves the tutorial. Type 0 shows a message and waits for a key, 1
     * moves the cursor, 2 swaps, 4 loads a board and 5 queues a scripted row. Every type but 0
     * schedules the next event duration frames ahead.
     */
    private void processEvents() {
        if (frame >= nextEventFrame && !waitingForMessage && !pauseMenuOpen && !pauseJustOpened) {
            if (eventIndex >= tutorialEvents.size()) {
                leaveTutorial();
                return;
            }
            TutEvent event = (TutEvent) tutorialEvents.elementAt(eventIndex);
            eventIndex++;
            switch (event.type) {
                case 0:
                    if (eventIndex == tutorialEvents.size() && MenuScreen.tutorialFromHelp) {
                        MenuScreen.showOverlay(Engine.labels[5], Engine.hints[25], 4);
                        waitingForMessage = true;
                        tutorialIntro = false;
                        break;
                    }
                    MenuScreen.showOverlay(Engine.labels[5], event.message, 1);
                    waitingForMessage = true;
                    break;
                case 1:
                    if (event.moved) {
                        if (event.posX > 0) {
                            moveRight();
                        } else if (event.posX < 0) {
                            moveLeft();
                        }
                        if (event.posY > 0) {
                            moveCursorDown();
                            break;
                        }
                        if (event.posY < 0) {
                            moveCursorUp();
                        }
                        break;
                    }
                    // Absolute placement: the column is limited to 1..4 (a column under 1 becomes
                    // 1 and skips the row check), and a row near the top is pulled to rows or rows
                    // - 1 in column 4, depending on whether the board is mid-rise.
                    markCursorDirty();
                    cursorColumn = event.posX;
                    if (cursorColumn < 0) {
                        cursorColumn = 0;
                    } else if (cursorColumn > 4) {
                        cursorColumn = 4;
                    }
                    cursorRow = event.posY;
                    if (cursorColumn < 1) {
                        cursorColumn = 1;
                        break;
                    }
                    if (cursorRow >= rows - 1) {
                        if (riseOffset == 0) {
                            cursorRow = rows;
                        } else {
                            cursorRow = rows - 1;
                        }
                        cursorColumn = 4;
                    }
                    break;
                case 2:
                    swapCells();
                    break;
                case 4:
                    loadTutorialBoard(event.posX);
                    break;
                case 5:
                    // While a rise is still pending, the event is stepped back so it is tried
                    // again after the row arrives.
                    if (riseRequested) {
                        eventIndex--;
                        break;
                    }
                    pendingRowEvent = event;
                    requestRise();
                    break;
                default:
                    break;
            }
            if (event.type != 0) {
                nextEventFrame = frame + event.duration;
            }
        }
    }

    /**
     * Runs gravity once the board has settled, and keeps running it while it moves cells. When
     * movement stops it asks for a match scan. While nothing falls, it checks the top row for
     * danger, scans for matches once no block part is about to change and nothing is hanging, and
     * closes the score groups once the board is idle.
     */
    private void updateBoardState() {
        wasFalling = falling;
        if (0 == settleTimer && gravityPending) {
            falling = applyGravity();
            if (!falling) {
                gravityPending = false;
            }
            if (impactPending) {
                if (Engine.shakeEnabled) {
                    impactPending = true;
                }
                impactPending = false;
            }
        }
        if (wasFalling && !falling) {
            cascadePending = false;
            matchPending = true;
        }
        if (!falling) {
            if (settleTimer == 0) {
                if (scanColumnFlags()) {
                    checkDangerTimer();
                } else {
                    dangerTimer = 0;
                }
            }
            if (matchPending && morphCooldown == 0 && !cascadePending) {
                scanMatches();
                matchPending = false;
            }
            if (isIdle() && !swapping) {
                processScoreGroups();
                cascadePending = false;
            }
        }
    }

    /**
     * Idle means no clear timer is running and the settle wait is over.
     */
    private boolean isIdle() {
        if (!hasClearing && settleTimer == 0) {
            return true;
        }
        return false;
    }

    private void checkBoardFill() {
        // Once riseOffset reaches cellSize (12 pixels), the rising row is complete and the board
        // shifts up.
        if (riseOffset >= cellSize) {
            addNewRow();
        }
    }

    /**
     * Arms the danger countdown with dangerTime frames the first time the top row is seen
     * occupied, and ends the round on the primary board when it reaches 1. A tutorial forces the
     * timer to 2 before the test, so a tutorial never ends this way.
     */
    private void checkDangerTimer() {
        if (tutorialMode) {
            dangerTimer = 2;
        }
        if (dangerTimer == 0) {
            dangerTimer = dangerTime;
            delayValue = initialDelay + 10;
            return;
        }
        if (dangerTimer == 1 && isPrimary) {
            finishRound();
        }
    }

    /**
     * Counts toward riseDelay only while nothing settles, there is no danger and the score pause
     * is over, then raises the board one pixel.
     */
    private void tickRiseTimer() {
        if (0 == settleTimer && dangerTimer == 0 && scorePause <= 0) {
            if (riseCounter > riseDelay) {
                advanceRowTick();
                riseCounter = 0;
                return;
            }
            riseCounter++;
        }
    }

    private void updateResults() {
        showResultDialog(false);
    }

    /**
     * Closes the pause menu with its sound and any overlay.
     */
    private void closeAll() {
        closePauseMenu(true);
        MenuScreen.closeOverlay();
    }

    /**
     * Adds the game to the totals and inserts the score into the descending best table. A table of
     * 500, 300, 100 with a score of 400 becomes 500, 400, 300; a score below every entry is not
     * added. The old top score is saved in previousBest before the insert. Best chain, best combo
     * and play time are updated and the options saved.
     */
    private void recordScore(boolean saveToDisk, boolean fromDialog) {
        int boardScore = scoreStats[0];
        MenuScreen.totalScore += boardScore;
        MenuScreen.totalCleared += cellsCleared;
        previousBest = MenuScreen.bestScores[0];
        int rank = 0;
        while (rank < MenuScreen.bestScores.length) {
            if (boardScore < MenuScreen.bestScores[rank]) {
                rank++;
                continue;
            }
            for (int i = MenuScreen.bestScores.length - 2; i >= rank; i--) {
                MenuScreen.bestScores[i + 1] = MenuScreen.bestScores[i];
            }
            MenuScreen.bestScores[rank] = boardScore;
            break;
        }
        if (bestChainScore > MenuScreen.bestChain) {
            MenuScreen.bestChain = bestChainScore;
        }
        if (maxCombo > MenuScreen.bestCombo) {
            MenuScreen.bestCombo = maxCombo;
        }
        MenuScreen.playTimeMs += playMillis;
        MenuScreen.saveOptions();
    }

    /**
     * Starts a session with a new seed time, player slot 0 and cleared session values.
     */
    private void initRun() {
        sessionStartMillis = System.currentTimeMillis();
        playerSlot = 0;
        for (int i = 0; i < sessionValues.length; i++) {
            sessionValues[i] = 0;
        }
    }

    /**
     * Switches to tutorial mode with slow swaps. If a board exists, the next update restarts it
     * with the tutorial script.
     */
    public static final void startTutorial() {
        tutorialMode = true;
        swapSpeed = 1;
        eventIndex = 0;
        Mid.offerTutorial = false;
        MenuScreen.saveOptions();
        if (Mid.board != null) {
            tutorialRestart = true;
        }
        Engine.playSound(1);
        tutorialIntro = true;
    }

    /**
     * Leaves the tutorial and sets state 0 so run starts a normal game.
     */
    public final void leaveTutorial() {
        resetTutorial();
        closeAll();
        state = 0;
    }

    /**
     * Leaves the tutorial and stops the game thread, which then returns to the menu.
     */
    public final void exitTutorial() {
        resetTutorial();
        tutorialExited = true;
        confirmQuit = false;
        gameStopped = true;
        exiting = true;
        releaseResources();
        running = false;
    }

    /**
     * Clears tutorial state, sets the event position back to 0 and restores the normal swap speed.
     */
    public final void resetTutorial() {
        tutorialMode = false;
        nextEventFrame = 0;
        eventIndex = 0;
        pendingRowEvent = null;
        tutorialId = 1;
        swapSpeed = 5;
        tutorialIntro = false;
    }

    /**
     * Repeats updateFrame's level thresholds from level 1: 900 passes 300 and 850, so it gives
     * level 3.
     */
    public static final int levelForScore(int score) {
        int nextLevelScore = 300;
        int levels = 1;
        while (score >= nextLevelScore) {
            nextLevelScore += 300 + levels * 250;
            levels++;
        }
        return levels;
    }

    /**
     * True only while the tutorial intro has a dialog open, which keeps the pause key from opening
     * the menu over it.
     */
    private boolean isInfoPending() {
        if (tutorialMode && tutorialIntro) {
            if (MenuScreen.dialogOpen) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void pauseForSystem() {
        pauseTimer();
        GameScreen.keyState = 0;
    }

    public final void resumeFromSystem() {
        resumeTimer();
        GameScreen.keyState = 0;
    }

    /**
     * Moves every cell down five rows (30 entries) and empties the top five rows; the bottom five
     * rows' contents are dropped.
     */
    public final void shiftBoardDown() {
        System.arraycopy(cells, 30, cells, 0, cells.length - 30);
        for (int i = 0; i < 30; i++) {
            cells[cells.length - 30 + i] = 0;
        }
        needsRedraw = true;
    }

    /**
     * Sets the score to the next threshold, so the next updateFrame raises the level.
     */
    public final void jumpToNextLevel() {
        scoreStats[0] = nextLevelScore;
    }

    /**
     * Ends a demo game the same way a quit does and asks Engine for a reset.
     */
    private void endDemo() {
        confirmQuit = false;
        gameStopped = true;
        exiting = true;
        releaseResources();
        running = false;
        Engine.pendingReset = true;
    }
}
