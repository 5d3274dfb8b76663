package app.game;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * Main game canvas: drives resource loading, the menus and the number puzzle
 * gameplay, one step per frame.
 */
public final class PlayScreen extends MarkupCanvas {
    private int tick;
    private static int savedStage;
    private boolean instantFill;
    private static Image[] images = new Image[18];
    private static byte[][] packedData = new byte[32][];
    private int loadStep;
    private int listOffset;
    private static int creditsHeight;
    private int nextImageId;
    private int targetScreen;
    private long startTime;
    private int sourceScreen;
    private boolean skipProgress;
    private int backgroundId;
    private static int scrollPos;
    private static int scrollMin;
    private static int scrollMax;
    private static boolean scrollingAnim;
    private static int animPhase;
    private static int animFrame;
    private static boolean animChanged;
    private static boolean sumChanged;
    private static boolean targetChanged;
    private static boolean scoreChanged;
    private static String roundLabel;
    private static boolean cursorDirty;
    private static boolean gameStarted;
    private static boolean timeChanged;
    private static int fieldLeft;
    private static int fieldTop;
    private static int fieldWidth;
    private static int fieldHeight;
    private static long frameTime;
    private static byte retries;
    private static byte choice;
    private static boolean roundCleared;
    private static boolean roundSuccess;
    private static boolean timeUp;
    private static int comboLevel;
    private static byte comboTimer;
    private static int targetSum;
    private static int prevCursorX;
    private static int prevCursorY;
    private static int cursorX;
    private static int cursorY;
    private static int currentSum;
    private static int score;
    private static boolean gameCompleted;
    private static byte stage;
    private static boolean campaignMode;
    private static int selectedCount;
    private static byte maxTarget;
    private static int stageBonus;
    private static byte typeRange;
    private static byte negativeThreshold;
    private static byte initialBalls;
    private static int valueRange;
    private static boolean clearing;
    private static byte delayCounter;
    private static boolean inputLocked;
    private static boolean specialActive;
    private static boolean spawnStopped;
    private static boolean timeBonusPending;
    private static byte timeBonusLevel;
    private static int spawnedCount;
    public static Unit[] balls = new Unit[64];
    public static int ballCount;
    private static boolean roundOver;
    private static byte bonusKind;
    private static byte specialStreak;
    private static byte negativeStreak;
    private static int round;
    private static int roundScore;
    public static boolean actionHandled;
    private static boolean levelStarted;
    private static String[] riddleTexts;
    private static byte[] riddleTargets;
    private static int riddleCount;
    private static boolean clickPending;
    private static boolean specialTriggered;
    private static boolean newTargetNeeded;
    private static int timeLeft;
    private static int timeLimit;
    private static String riddleText;
    private static int[] usedRiddles;
    private static int usedRiddleCount;
    private static boolean riddlePicked;
    private static int[] stats = new int[5];
    private static byte[] settings = new byte[7];
    private static boolean settingsChanged;
    public static SpriteSheet bubbleTiles = new SpriteSheet();
    public static SpriteSheet ballLetters = new SpriteSheet();
    public static SpriteSheet largeFont = new SpriteSheet();
    private static Image loadedBackground;
    private static Image background;
    private static int stageTicks;
    private static byte level;
    private static int phase;
    private static int nextPhase;
    private static boolean randomColumn;
    private static Random random;
    public static final int[] startupImageIds;
    public static final int[] dataResourceIds;
    public static final int[] menuImageIds;
    private boolean fromGame;
    private Image[] languageImages;
    public String language;
    public Image iconImage;
    public Image backgroundImage;

    public final boolean updateFrame() {
        if (MarkupCanvas.currentScreen != 35) {
            advanceKeyState();
        }
        if (!super.updateFrame()) {
            // Enter a newly requested gameplay phase.
            if (nextPhase > -1) {
                phase = nextPhase;
                nextPhase = -1;
                MarkupCanvas.repaintAll = true;
                switch (phase) {
                    case 0:
                        layoutScreen(frameIndex(campaignMode, level, stage));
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
                        if (!campaignMode || stage != 4 || level > 5 || round > level) {
                            for (int i = ballCount - 1; i >= 0; i--) {
                                Unit ball;
                                if ((ball = balls[i]).shufflable) {
                                    int index = Math.abs(random.nextInt() % ballCount);
                                    balls[i] = balls[index];
                                    balls[index] = ball;
                                }
                            }
                        }
                        instantFill = settings[1] == 0 || stage == 4 && campaignMode;
                        resetLayout();
                        if (MarkupCanvas.currentScreen == 35) {
                            playSound(0, true);
                            setSoftKeyLabels(13, 5);
                        }
                        break;
                    case 3:
                        {
                            // Pick a riddle that has not been used yet.
                            int picked = 0;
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
                            targetSum = riddleTargets[picked];
                            riddleText = riddleTexts[picked];
                            MarkupCanvas.scratchBuffer.setLength(0);
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.texts[70]).append(' ').append(round).append(".");
                            roundLabel = MarkupCanvas.scratchBuffer.toString();
                            newTargetNeeded = false;
                            break;
                        }
                    case 5:
                        if (stage != 4) {
                            stageBonus = (spawnedCount * 2 + 5 - (timeLimit - timeLeft) / 1000) * 100;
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
                case 0:
                    startProgress(22);
                    MarkupCanvas.postKey(1, true);
                    break;
                case 1:
                    try {
                        if (nextImageId < 1) {
                            images[startupImageIds[nextImageId]] = loadImage(startupImageIds[nextImageId]);
                            nextImageId++;
                            stepProgress();
                        }
                        if (nextImageId == 1) {
                            loadImages();
                            startTime = getTimestamp();
                            MarkupCanvas.postKey(2, true);
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 2:
                    try {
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
                            MarkupCanvas.postKey(3, true);
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 3:
                    try {
                        if (nextImageId < dataResourceIds.length) {
                            packedData[dataResourceIds[nextImageId]] = loadResource(dataResourceIds[nextImageId]);
                            nextImageId++;
                            stepProgress();
                            break;
                        }
                        if (getTimestamp() - startTime > 1500L) {
                            images[1] = null;
                            MarkupCanvas.postKey(4, true);
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 4:
                    try {
                        packedData[18] = null;
                        packedData[19] = null;
                        packedData[20] = null;
                        if (packedData[15] != null) {
                            bubbleTiles.load(images[3], packedData[15]);
                            packedData[15] = null;
                        }
                        if (packedData[16] != null) {
                            ballLetters.load(images[4], packedData[16]);
                            packedData[16] = null;
                        }
                        if (packedData[17] != null) {
                            largeFont.load(images[5], packedData[17]);
                            packedData[17] = null;
                        }
                        stepProgress();
                        MarkupCanvas.postKey(5, true);
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 5:
                    try {
                        fieldLeft = bubbleTiles.getWidth(17);
                        fieldTop = 16;
                        fieldWidth = MarkupCanvas.width - bubbleTiles.getWidth(17) - bubbleTiles.getWidth(16);
                        fieldHeight = MarkupCanvas.height - fieldTop - 6 - 6;
                        Unit.gridLeft = fieldLeft + (fieldWidth - 8 * ballLetters.getWidth(0)) / 2;
                        Unit.gridTop = fieldTop + fieldHeight - 8 * ballLetters.getHeight(0);
                        Unit.gridBottom = fieldTop + fieldHeight - ballLetters.getHeight(0);
                        computeLayout();
                        if (settings[6] < 0) {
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
                        MarkupCanvas.applySound(settings[0] == 0);
                        nextImageId = 0;
                        stepProgress();
                        MarkupCanvas.postKey(6, true);
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 6:
                    try {
                        if (!skipProgress) {
                            startProgress(3);
                        }
                        MarkupCanvas.requestReset();
                        MarkupCanvas.postKey(7, true);
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 7:
                    try {
                        if (nextImageId < 1) {
                            if (null == images[menuImageIds[nextImageId]]) {
                                if (nextImageId == 0) {
                                    loadLanguage();
                                } else {
                                    images[menuImageIds[nextImageId]] = loadImage(menuImageIds[nextImageId]);
                                }
                            }
                            nextImageId++;
                            stepProgress();
                        }
                        if (nextImageId == 1) {
                            if (settings[6] >= GMIDlet.languageCodes.length) {
                                settings[6] = 0;
                            }
                            if (GMIDlet.languageCodes.length >= 2 && settings[6] < 0) {
                                MarkupCanvas.postKey(51, true);
                            } else {
                                if (settings[6] < 0) {
                                    settings[6] = 0;
                                }
                                MarkupCanvas.midlet.setLanguage(settings[6]);
                                MarkupCanvas.postKey(50, true);
                            }
                            skipProgress = false;
                        }
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 8:
                    if (MarkupCanvas.isJustReleased(524288L)) {
                        if (targetScreen != 27 || sourceScreen != -5) {
                            if (targetScreen > 11 && targetScreen < 33 && targetScreen != 13 && !fromGame || targetScreen == 11) {
                                playSound(1, true);
                            } else if (targetScreen >= 35 && gameStarted) {
                                playSound(0, true);
                            }
                        }
                        MarkupCanvas.postKey(targetScreen, true);
                    }
                    break;
                case 11:
                    if (MarkupCanvas.isJustReleased(16777215L)) {
                        MarkupCanvas.postKey(12, true);
                        actionHandled = false;
                    }
                    break;
                case 12:
                case 13:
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
                    if (MarkupCanvas.isHeld(4096L)) {
                        scrollUp();
                        break;
                    }
                    if (MarkupCanvas.isHeld(32768L)) {
                        scrollDown();
                        break;
                    }
                    if (MarkupCanvas.isJustReleased(524288L)) {
                        MarkupCanvas.postKey(15, true);
                    }
                    break;
                case 19:
                    cycleSelection(4096L, 32768L);
                    if (!MarkupCanvas.isJustReleased(4096L) && !MarkupCanvas.isJustReleased(32768L)) {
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
                        MarkupCanvas.postKey(12, true);
                    }
                    scrollingAnim = true;
                    if (MarkupCanvas.isHeld(32768L)) {
                        scrollPos -= 5;
                    } else if (MarkupCanvas.isHeld(4096L)) {
                        scrollPos += 5;
                    } else {
                        scrollPos--;
                    }
                    // Wrap the scrolling text around at both ends.
                    if (scrollPos < scrollMin) {
                        scrollPos = scrollMax - creditsHeight;
                        break;
                    }
                    if (scrollPos > scrollMax - creditsHeight) {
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
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                MarkupCanvas.postKey(-9, true);
                                break;
                            case 1:
                                MarkupCanvas.postKey(12, true);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 28:
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                score = 0;
                                savedStage = -1;
                                stage = 1;
                                level = 1;
                                retries = 0;
                                computeBaseScore();
                                nextPhase = settings[2] == 1 ? 0 : 1;
                                MarkupCanvas.postKey(33, true);
                                break;
                            case 1:
                                MarkupCanvas.postKey(24, true);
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
                                initSettings();
                                settingsChanged = true;
                                break;
                            default:
                                break;
                        }
                        MarkupCanvas.postKey(19, true);
                    }
                    break;
                case 30:
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                startMedia(false);
                                settingsChanged = true;
                                break;
                            default:
                                break;
                        }
                        MarkupCanvas.postKey(19, true);
                    }
                    break;
                case 31:
                case 32:
                    if (MarkupCanvas.isJustReleased(4096L)) {
                        scrollUpImmediate();
                        break;
                    }
                    if (MarkupCanvas.isJustReleased(32768L)) {
                        scrollDownImmediate();
                        break;
                    }
                    if (MarkupCanvas.isJustReleased(524288L)) {
                        MarkupCanvas.postKey(21, true);
                    }
                    break;
                case 33:
                    MarkupCanvas.requestReset();
                    startProgress(3);
                    MarkupCanvas.postKey(34, true);
                    break;
                case 34:
                    try {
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
                            resetLayout();
                            MarkupCanvas.postKey(35, true);
                        }
                        stepProgress();
                        break;
                    } catch (Throwable e) {
                        break;
                    }
                case 35:
                    switch (phase) {
                        case 0:
                            advanceKeyState();
                            if (MarkupCanvas.isJustReleased(196640L)) {
                                actionHandled = true;
                            }
                            if (MarkupCanvas.isHeld(33024L)) {
                                scrollDown();
                            } else if (MarkupCanvas.isHeld(4100L)) {
                                scrollUp();
                            }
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
                                animChanged = oldFrame != animFrame;
                                if (animPhase == 9 && animChanged && (animFrame == 0 || animFrame == 1 || animFrame == 2 || animFrame == 5 || animFrame == 6)) {
                                    MarkupCanvas.repaintAll = true;
                                }
                            }
                            if (actionHandled) {
                                nextPhase = 1;
                                actionHandled = false;
                            }
                            break;
                        case 1:
                            advanceKeyState();
                            if (getTimestamp() - startTime <= 1500L && !MarkupCanvas.isJustReleased(65568L)) {
                                break;
                            }
                            nextPhase = 2;
                            break;
                        case 2:
                            advanceKeyState();
                            if (instantFill) {
                                if (spawnedCount == 0) {
                                    for (int i = 0; i < initialBalls; i++) {
                                        addBall(Unit.gridBottom - spawnedCount / 8 * ballLetters.getHeight(0));
                                    }
                                    if (stage == 4 && campaignMode) {
                                        nextPhase = 3;
                                        break;
                                    }
                                    nextPhase = 4;
                                }
                                break;
                            }
                            if (stageTicks % 2 == 0 && spawnedCount < initialBalls) {
                                addBall(fieldTop);
                            }
                            if (spawnedCount == initialBalls && stageTicks > initialBalls * 2 + 17 - 2 * (initialBalls / 8 - 3)) {
                                nextPhase = 4;
                            }
                            for (int i = ballCount - 1; i >= 0; i--) {
                                Unit ball;
                                if (!hasLanded(ball = balls[i])) {
                                    ball.update();
                                }
                            }
                            break;
                        case 4:
                            advanceKeyState();
                            if (!roundCleared) {
                                prevCursorX = cursorX;
                                prevCursorY = cursorY;
                                // Move the cursor to the next occupied cell in the pressed direction.
                                if (MarkupCanvas.isPressed(4100L)) {
                                    boolean found = false;
                                    while (!found) {
                                        cursorY -= ballLetters.getHeight(0);
                                        if (cursorY < Unit.gridTop) {
                                            cursorY = Unit.gridBottom;
                                        }
                                        if (cursorY == prevCursorY) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.x && cursorY == ball.y) {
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
                                        cursorY += ballLetters.getHeight(0);
                                        if (cursorY > Unit.gridBottom) {
                                            cursorY = Unit.gridTop;
                                        }
                                        if (cursorY == prevCursorY) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.x && cursorY == ball.y) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        cursorY = Unit.gridBottom;
                                    }
                                } else if (MarkupCanvas.isPressed(8208L)) {
                                    boolean found = false;
                                    while (!found) {
                                        cursorX -= ballLetters.getWidth(0);
                                        if (cursorX < Unit.gridLeft) {
                                            cursorX = Unit.gridLeft + 7 * ballLetters.getWidth(0);
                                        }
                                        if (cursorX == prevCursorX) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.x && cursorY == ball.y) {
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
                                        cursorX += ballLetters.getWidth(0);
                                        if (cursorX > Unit.gridLeft + 7 * ballLetters.getWidth(0)) {
                                            cursorX = Unit.gridLeft;
                                        }
                                        if (cursorX == prevCursorX) {
                                            break;
                                        }
                                        for (int i = 0; i < ballCount; i++) {
                                            Unit ball = balls[i];
                                            if (cursorX == ball.x && cursorY == ball.y) {
                                                found = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!found) {
                                        cursorX = prevCursorX;
                                    }
                                }
                                if (MarkupCanvas.isPressed(65568L) && !newTargetNeeded && !inputLocked) {
                                    clickPending = true;
                                }
                            }
                            if (prevCursorX != cursorX || prevCursorY != cursorY) {
                                invalidate(prevCursorX + ballLetters.getWidth(0) / 2 - bubbleTiles.getWidth(0), prevCursorY + ballLetters.getHeight(0) / 2, bubbleTiles.getWidth(0), bubbleTiles.getHeight(0), 1);
                            }
                            if (cursorY == Unit.gridBottom || cursorX == 0) {
                                cursorDirty = true;
                            }
                            if (MarkupCanvas.cheatsEnabled) {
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
                                    if (!campaignMode) {
                                        stage++;
                                    } else {
                                        if (level == 5) {
                                            if (stage >= 3) {
                                                gameCompleted = true;
                                                if (stage == 4) {
                                                    MarkupCanvas.postKey(32, true);
                                                }
                                            }
                                        } else {
                                            MarkupCanvas.postKey(33, true);
                                        }
                                        score += stageBonus;
                                        scoreChanged = true;
                                        level++;
                                        stage = 1;
                                        levelStarted = false;
                                    }
                                    if (stage == 4) {
                                        round = 1;
                                    }
                                    roundOver = false;
                                    resetLayout();
                                    if (campaignMode && settings[2] == 1 && (level == 1 || level < 5 && stage < 3)) {
                                        nextPhase = 0;
                                    } else {
                                        nextPhase = 1;
                                    }
                                    if (campaignMode) {
                                        computeBaseScore();
                                    }
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    MarkupCanvas.repaintAll = true;
                                    break;
                                }
                                if (MarkupCanvas.cheatNextStage) {
                                    MarkupCanvas.cheatNextStage = false;
                                    if (!campaignMode) {
                                        stage++;
                                    } else {
                                        if (level == 5 && stage >= 3) {
                                            gameCompleted = true;
                                            if (stage == 4) {
                                                MarkupCanvas.postKey(32, true);
                                            }
                                        }
                                        score += stageBonus;
                                        scoreChanged = true;
                                        if (level <= 5 && stage < 4 || level > 5 && stage < 3) {
                                            stage++;
                                        } else {
                                            level++;
                                            stage = 1;
                                            levelStarted = false;
                                            MarkupCanvas.postKey(33, true);
                                        }
                                    }
                                    if (stage == 4) {
                                        round = 1;
                                    }
                                    roundOver = false;
                                    resetLayout();
                                    if (campaignMode && settings[2] == 1 && (level == 1 || level < 5 && stage < 3)) {
                                        nextPhase = 0;
                                    } else {
                                        nextPhase = 1;
                                    }
                                    if (campaignMode) {
                                        computeBaseScore();
                                    }
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    MarkupCanvas.repaintAll = true;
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
                            if (phase == 3) {
                                advanceKeyState();
                                if (MarkupCanvas.isJustReleased(16777215L)) {
                                    nextPhase = 4;
                                }
                            }
                            if (timeBonusPending) {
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
                            if (timeUp) {
                                playSound(3, false);
                                if (stage == 4) {
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    roundOver = true;
                                    timeUp = false;
                                }
                                frameTime = 0L;
                                stageTicks = 0;
                                spawnedCount = 0;
                                currentSum = 0;
                                sumChanged = true;
                                ballCount = 0;
                                for (int i = 0; i < 64; i++) {
                                    balls[i] = null;
                                }
                                if (campaignMode) {
                                    computeBaseScore();
                                } else {
                                    submitScore(score);
                                }
                                score = 0;
                                if (campaignMode) {
                                    if (++retries > 3) {
                                        retries = 0;
                                        stage = 1;
                                        level = 1;
                                    }
                                    computeBaseScore();
                                } else {
                                    submitScore(score);
                                }
                                MarkupCanvas.showScreen(37);
                            } else {
                                if (specialActive) {
                                    Unit.updateSpecial();
                                } else {
                                    Unit.updateNormal();
                                }
                                if (clickPending && !inputLocked) {
                                    for (int i = 0; i < ballCount; i++) {
                                        Unit ball = balls[i];
                                        if (cursorX == ball.x && cursorY == ball.y) {
                                            if (specialActive) {
                                                ball.markSelf();
                                                ball.markLeft();
                                                ball.markRight();
                                                ball.markAbove();
                                                ball.markBelow();
                                                currentSum = targetSum;
                                                sumChanged = true;
                                            } else {
                                                int amount = ball.value >= 0 ? ball.value + 1 : ball.value;
                                                int newSum = ball.selected ? currentSum - amount : currentSum + amount;
                                                if (targetSum < newSum && (targetSum >= 0 || ball.value >= 0)) {
                                                    if (stage == 4) {
                                                        playSound(7, false);
                                                        if (!roundCleared && campaignMode) {
                                                            roundSuccess = false;
                                                            roundCleared = true;
                                                            MarkupCanvas.repaintAll = true;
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
                                                    ball.toggleSelected();
                                                    currentSum = newSum;
                                                    sumChanged = true;
                                                }
                                            }
                                        }
                                    }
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
                                                        ball.applyHorizontalEffect();
                                                        specialTriggered = true;
                                                        break;
                                                    case 6:
                                                        ball.applyVerticalEffect();
                                                        specialTriggered = true;
                                                        break;
                                                    case 7:
                                                        Unit.applyGlobalEffect();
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
                                    if (balls[i].state == 3 && targetSum == currentSum) {
                                        specialActive = false;
                                        for (int j = 0; j < ballCount; j++) {
                                            Unit ball;
                                            (ball = balls[j]).setState(0);
                                            if (ball.selected) {
                                                selectedCount++;
                                                if (ball.kind == 3 && !ball.cracked) {
                                                    ball.crack();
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
                                        if (stage != 4) {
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
                                        if (stage == 4 && campaignMode) {
                                            if (!roundCleared) {
                                                startTime = getTimestamp();
                                                roundCleared = true;
                                                roundSuccess = true;
                                                MarkupCanvas.repaintAll = true;
                                            }
                                            roundScore += 5 * level;
                                            score += 5 * level;
                                            scoreChanged = true;
                                        }
                                    }
                                }
                                if (roundCleared && getTimestamp() - startTime > 1000L) {
                                    roundCleared = false;
                                    roundSuccess = false;
                                    ballCount = 0;
                                    for (int i = 0; i < 64; i++) {
                                        balls[i] = null;
                                    }
                                    if (round < level) {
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
                                        ball.update();
                                    }
                                }
                                if (comboLevel != -1 && stage != 4 && (comboTimer += 6) > 125) {
                                    comboTimer = 0;
                                    comboLevel = -1;
                                }
                                // Compact the ball list, filling removed slots with later balls.
                                int remaining = 0;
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
                                if (spawnedCount == 0) {
                                    int spawnX;
                                    if (randomColumn) {
                                        int column;
                                        if ((column = random.nextInt() % 8) < 0) {
                                            column ^= 0xffffffff;
                                        }
                                        spawnX = column * ballLetters.getWidth(0) + Unit.gridLeft;
                                    } else {
                                        spawnX = Unit.gridLeft;
                                    }
                                    balls[ballCount++] = new Unit(0, 0, spawnX, fieldTop);
                                    spawnedCount++;
                                    randomColumn = true;
                                }
                                if (spawnedCount >= initialBalls && spawnedCount <= 64 && stageTicks % 100 == 0 && !spawnStopped) {
                                    randomColumn = true;
                                    int kind;
                                    if ((kind = random.nextInt() % typeRange) < 0) {
                                        kind = (byte) ~kind;
                                    }
                                    if (kind >= 5 || kind == 2) {
                                        kind = limitSpecialType(kind);
                                    }
                                    int value;
                                    if ((value = random.nextInt() % valueRange) < negativeThreshold) {
                                        value ^= 0xffffffff;
                                    }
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
                                    balls[ballCount++] = new Unit(kind, value, column * ballLetters.getWidth(0) + Unit.gridLeft, fieldTop);
                                    spawnedCount++;
                                }
                                if (clearing) {
                                    delayCounter++;
                                    if (delayCounter > 5) {
                                        newTargetNeeded = true;
                                        inputLocked = false;
                                        clearing = false;
                                        delayCounter = 0;
                                    }
                                }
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
                                    if (sum == 0 && (sum = balls[0].value) >= 0) {
                                        sum++;
                                    }
                                    targetSum = sum;
                                    targetChanged = true;
                                    newTargetNeeded = false;
                                }
                            }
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
                                MarkupCanvas.resetKeys();
                                roundScore = 0;
                                actionHandled = false;
                                if (!timeUp) {
                                    if (GMIDlet.isDemo && stage > 1) {
                                        MarkupCanvas.postKey(53, true);
                                        break;
                                    }
                                    if (!campaignMode) {
                                        stage++;
                                    } else {
                                        if (level == 5 && stage >= 3) {
                                            gameCompleted = true;
                                            if (stage == 4) {
                                                MarkupCanvas.postKey(32, true);
                                            }
                                        }
                                        score += stageBonus;
                                        scoreChanged = true;
                                        if (level <= 5 && stage < 4 || level > 5 && stage < 3) {
                                            stage++;
                                        } else {
                                            level++;
                                            stage = 1;
                                            levelStarted = false;
                                            if (MarkupCanvas.pendingScreen != 32) {
                                                MarkupCanvas.postKey(33, true);
                                            }
                                        }
                                    }
                                    if (stage == 4) {
                                        round = 1;
                                    }
                                    roundOver = false;
                                    resetLayout();
                                    if (campaignMode && settings[2] == 1 && (level == 1 || level < 5 && stage < 3)) {
                                        nextPhase = 0;
                                    } else {
                                        nextPhase = 1;
                                    }
                                    if (campaignMode) {
                                        computeBaseScore();
                                    }
                                    break;
                                }
                                timeUp = false;
                            }
                            break;
                        default:
                            break;
                    }
                    if (score > 99999999) {
                        score = 99999999;
                    }
                    break;
                case 37:
                    if (MarkupCanvas.isJustReleased(196640L)) {
                        actionHandled = true;
                    }
                    if (actionHandled) {
                        levelStarted = false;
                        MarkupCanvas.postKey(36, true);
                    }
                    break;
                case 38:
                    if (MarkupCanvas.isJustReleased(196640L)) {
                        actionHandled = true;
                    }
                    if (actionHandled) {
                        MarkupCanvas.postKey(33, true);
                    }
                    break;
                case 50:
                    iconImage = null;
                    backgroundImage = null;
                    if (actionHandled) {
                        switch (choice) {
                            case 0:
                                settings[0] = 1;
                                MarkupCanvas.muted = false;
                                playSound(1, true);
                                MarkupCanvas.postKey(12, true);
                                break;
                            case 1:
                                MarkupCanvas.muted = true;
                                settings[0] = 0;
                                break;
                            default:
                                break;
                        }
                        MarkupCanvas.postKey(12, true);
                        actionHandled = false;
                    }
                    break;
                case 51:
                    if (languageImages == null) {
                        MarkupCanvas.midlet.prepareLanguages();
                        languageImages = GMIDlet.languageImages;
                        listOffset = -1;
                        MarkupCanvas.itemCount = languageImages.length;
                        setupList(getWidth() - 112 >> 1, 30, 112,
                                getHeight() - 30 - 7 - 4, 100);
                        applyMenuAction();
                    }
                    if (actionHandled) {
                        settingsChanged = true;
                        settings[6] = (byte) MarkupCanvas.currentItem;
                        MarkupCanvas.midlet.setLanguage(MarkupCanvas.currentItem);
                        MarkupCanvas.postKey(50, true);
                        GMIDlet.languageImages = null;
                        GMIDlet.languageLabels = null;
                        languageImages = null;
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
                    MarkupCanvas.repaintAll = true;
                    MarkupCanvas.listRepaint = true;
                    break;
                case 52:
                    if (actionHandled) {
                        if (choice == 0) {
                            try {
                                WrapperMIDlet.getInstance().handlePlatformRequest(GMIDlet.moreGamesUrl);
                            } catch (Exception e) {}
                            MarkupCanvas.postKey(12, true);
                            break;
                        }
                        if (choice == 1) {
                            MarkupCanvas.postKey(12, true);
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
                                WrapperMIDlet.getInstance().handlePlatformRequest(GMIDlet.buyUrls[GMIDlet.languageIndex]);
                            } catch (Exception e) {}
                            MarkupCanvas.postKey(12, true);
                            break;
                        }
                        if (choice == 1) {
                            MarkupCanvas.postKey(12, true);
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
}
