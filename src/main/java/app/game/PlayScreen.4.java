package app.game;

import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class PlayScreen extends MarkupCanvas {
    public static final int[] speedTable;
    private boolean gameOver2;
    public static final int[] colorTable;

    public final boolean isIdle() {
        try {
            if (super.isIdle()) return true;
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
                        MarkupCanvas.postKey(38, true);
                    break;
                case 26:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        cellIndex = 0;
                        if (score != 0 && !compact) {
                            this.recordTime(score);
                            PlayScreen.save();
                        }
                        fadeStep = 1;
                        ballCount = 0;
                        for (int i = 0; i < 64; ++i) balls[i] = null;

                        this.gameOver2 = false;
                        MarkupCanvas.postKey(12, true);
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12])
                        MarkupCanvas.postKey(13, true);
                    break;
                case 27:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        MarkupCanvas.postKey(-9, true);
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12])
                        MarkupCanvas.postKey(12, true);
                    break;
                case 28:
                case 29:
                case 30:
                case 50:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        fadeStep = 0;
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12]) {
                        fadeStep = 1;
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
                        MarkupCanvas.postKey(13, true);
                    break;
                case 36:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[11]) {
                        if (compact) this.resetMediaState();
                        else score = 0;
                        bonusTimer = 1;
                        MarkupCanvas.postKey(35, true);
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[12])
                        MarkupCanvas.postKey(12, true);
                    break;
                case 37:
                case 38:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[7])
                        actionHandled = true;
                    break;
                case 52:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[16]) {
                        fadeStep = 0;
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[1]) {
                        fadeStep = 1;
                        actionHandled = true;
                    }
                    break;
                case 53:
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[16]) {
                        fadeStep = 0;
                        actionHandled = true;
                        break;
                    }
                    if (MarkupCanvas.selectedCommand.getLabel() == MarkupCanvas.keyLabels[1]) {
                        fadeStep = 1;
                        actionHandled = true;
                    }
            }
            MarkupCanvas.selectedCommand = null;
            MarkupCanvas.activeDisplayable = null;
        } catch (Exception ignored) {
        }
        return true;
    }

    public final void onIdle2() {
        if (MarkupCanvas.currentScreen == -2 || MarkupCanvas.currentScreen == 8 || MarkupCanvas.pendingKey == 8 || MarkupCanvas.currentScreen == 51) {
            if (MarkupCanvas.currentScreen == 51) {
                MarkupCanvas.forceRepaint = true;
                MarkupCanvas.moved = true;
            }
            return;
        }
        if (MarkupCanvas.currentScreen != -11) MarkupCanvas.requestReset();
        this.dragStartY = MarkupCanvas.pendingKey != -1 ? MarkupCanvas.pendingKey : MarkupCanvas.currentScreen;
        MarkupCanvas.postKey(8, true);
    }

    // Creates the next ball of the row and appends it to the ball list.
    private static void endSegment(int gi) {
        if ((PlayScreen.ballsPlaced & 7) == 0) PlayScreen.lastRow = 0;
        int x = Unit.frameIndex;
        x += PlayScreen.lastRow * PlayScreen.ballFont.getWidth(0);
        int dx = 0;
        int dy = 0;
        int kind;
        int offset;
        if (PlayScreen.level == 4 && compact) {
            kind = PlayScreen.colorTable[PlayScreen.ballsPlaced / 8 % 8];
            offset = PlayScreen.lastRow;
        } else {
            kind = (byte) (random.nextInt() % PlayScreen.phase);
            offset = random.nextInt() % PlayScreen.holdCount;
        }
        if (kind < 0) {
            kind = (byte) ~kind;
        }
        if ((kind >= 5 || kind == 2) && kind < 10) kind = PlayScreen.remapColor(kind);
        if ((kind >= 5 || kind == 2) && kind < 10) {
            ++PlayScreen.leftCount;
            if (PlayScreen.leftCount > 4) kind = 1;
        }
        if (offset < 0) {
            if (offset < PlayScreen.minOffset) offset ^= -1;
        }
        if (offset < 0) {
            ++PlayScreen.menuFlags;
            if (PlayScreen.menuFlags > 4) offset ^= -1;
        }
        Unit unit = new Unit(kind, offset, x, gi);
        PlayScreen.balls[PlayScreen.ballCount++] = unit;
        ++PlayScreen.ballsPlaced;
        ++PlayScreen.lastRow;
    }

    private void resetLayout() {
        int stageLimit;
        PlayScreen.elapsed = 0;
        Unit.resume();
        PlayScreen.blocksFalling = true;
        PlayScreen.hintShown = false;
        PlayScreen.columnCount = 0;
        Unit.cellWidth = PlayScreen.ballFont.getWidth(0);
        Unit.cellHeight = PlayScreen.ballFont.getHeight(0);
        PlayScreen.cursorX3 = Unit.frameIndex + 3 * PlayScreen.ballFont.getWidth(0);
        PlayScreen.bottomY2 = Unit.maxY;
        PlayScreen.ballsPlaced = 0;
        PlayScreen.boardDirty = false;
        PlayScreen.fresh = true;
        PlayScreen.dirty = false;
        PlayScreen.garbageKind = 0;
        PlayScreen.lastRow = 0;
        PlayScreen.cellIndex = 0;
        PlayScreen.dropDelay = 0;
        PlayScreen.isMuted2 = false;
        PlayScreen.alertShown = false;
        PlayScreen.comboCount = 0;
        PlayScreen.fontSize = 0;
        PlayScreen.comboLevel = -1;
        PlayScreen.leftCount = 0;
        PlayScreen.isActive = false;
        PlayScreen.hasWon = false;
        PlayScreen.menuFlags = 0;
        PlayScreen.alertTimer = 0;
        PlayScreen.effectTriggered = false;
        PlayScreen.flashing = false;
        if (compact) {
            PlayScreen.dropLimit = 1000 * speedTable[(PlayScreen.stage - 1) % 5 * 3 + (PlayScreen.level - 1)];
            if (PlayScreen.stage > 5) {
                PlayScreen.dropLimit = 90000;
                stageLimit = 20 + (PlayScreen.stage - 5) * 3 + PlayScreen.level;
                if (stageLimit > 20) PlayScreen.dropLimit -= 2000 * (stageLimit - 20);
            }
        } else {
            PlayScreen.dropLimit = 120000;
            if (PlayScreen.level > 20) PlayScreen.dropLimit -= 2000 * (PlayScreen.level - 20);
        }
        PlayScreen.dropLimit = PlayScreen.dropLimit * 2 / 3;
        if (PlayScreen.dropLimit < 2000) PlayScreen.dropLimit = 2000;

        PlayScreen.dropPoints = PlayScreen.dropLimit;
        if (!compact) {
            if (PlayScreen.level == 1) {
                PlayScreen.holdCount = PlayScreen.stage + 2;
                PlayScreen.minOffset = 0;
                PlayScreen.phase = 2;
                PlayScreen.nextKind = 24;
                PlayScreen.columnCount = 10;
            }
            switch (PlayScreen.stage) {
                case 1: {
                    if (PlayScreen.level == 2 || PlayScreen.level == 3 || PlayScreen.level == 4) {
                        PlayScreen.holdCount = PlayScreen.stage + 2;
                        PlayScreen.columnCount = 20;
                        PlayScreen.nextKind = 24;
                        if (PlayScreen.level == 2) {
                            PlayScreen.minOffset = 0;
                        } else {
                            PlayScreen.minOffset = -1;
                        }
                        if (PlayScreen.level == 4) {
                            PlayScreen.phase = 5;
                        } else {
                            PlayScreen.phase = 3;
                        }
                    }
                    if (PlayScreen.level != 5) break;
                    PlayScreen.columnCount = 25;
                    PlayScreen.holdCount = 4;
                    PlayScreen.minOffset = -2;
                    PlayScreen.phase = 5;
                    PlayScreen.nextKind = 32;
                    break;
                }
                case 2: {
                    if (PlayScreen.level == 2) {
                        PlayScreen.columnCount = 15;
                        PlayScreen.holdCount = 4;
                        PlayScreen.minOffset = 0;
                        PlayScreen.phase = 5;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 3) {
                        PlayScreen.columnCount = 20;
                        PlayScreen.holdCount = 4;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 5;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level != 4 && PlayScreen.level != 5) break;
                    PlayScreen.columnCount = 25;
                    PlayScreen.holdCount = 5;
                    PlayScreen.minOffset = -2;
                    PlayScreen.phase = 5;
                    PlayScreen.nextKind = 32;
                    break;
                }
                case 3: {
                    if (PlayScreen.level == 2) {
                        PlayScreen.columnCount = 15;
                        PlayScreen.holdCount = 5;
                        PlayScreen.minOffset = 0;
                        PlayScreen.phase = 3;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 3) {
                        PlayScreen.columnCount = 20;
                        PlayScreen.holdCount = 5;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 4;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level != 4 && PlayScreen.level != 5) break;
                    PlayScreen.columnCount = 25;
                    PlayScreen.holdCount = 6;
                    PlayScreen.minOffset = -3;
                    PlayScreen.phase = 5;
                    PlayScreen.nextKind = 32;
                    break;
                }
                case 4:
                case 5: {
                    if (PlayScreen.level == 2) {
                        PlayScreen.columnCount = 15;
                        PlayScreen.holdCount = 6;
                        PlayScreen.minOffset = -1;
                        PlayScreen.phase = 3;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 3) {
                        PlayScreen.columnCount = 20;
                        PlayScreen.holdCount = 6;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 4;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level != 4 && PlayScreen.level != 5) break;
                    PlayScreen.columnCount = 25;
                    PlayScreen.holdCount = 7;
                    PlayScreen.minOffset = -3;
                    PlayScreen.phase = 5;
                    PlayScreen.nextKind = 32;
                    break;
                }
            }
            if (PlayScreen.level > 5 && PlayScreen.level <= 9) {
                PlayScreen.columnCount = 25;
                PlayScreen.holdCount = 7;
                PlayScreen.minOffset = -3;
                if (PlayScreen.level < 8) {
                    PlayScreen.phase = 6;
                } else {
                    PlayScreen.phase = 7;
                }
                PlayScreen.nextKind = 32;
            }
            if (PlayScreen.level > 9 && PlayScreen.level <= 13) {
                PlayScreen.columnCount = 25;
                PlayScreen.holdCount = 7;
                PlayScreen.minOffset = -3;
                if (PlayScreen.level < 12) {
                    PlayScreen.phase = 8;
                } else {
                    PlayScreen.phase = 9;
                }
                PlayScreen.nextKind = 40;
            }
            if (PlayScreen.level > 13) {
                PlayScreen.columnCount = 25;
                PlayScreen.holdCount = 7;
                PlayScreen.minOffset = -3;
                if (PlayScreen.level > 19) {
                    PlayScreen.phase = 13;
                } else if (PlayScreen.level > 17) {
                    PlayScreen.phase = 12;
                } else if (PlayScreen.level > 15) {
                    PlayScreen.phase = 11;
                } else {
                    PlayScreen.phase = 10;
                }
                PlayScreen.nextKind = 40;
            }
        }
        if (compact) {
            PlayScreen.columnCount = 10;
            switch (PlayScreen.stage) {
                case 1: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.holdCount = 3;
                        PlayScreen.minOffset = 0;
                        PlayScreen.phase = 2;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.holdCount = 4;
                        PlayScreen.minOffset = 0;
                        PlayScreen.phase = 3;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.holdCount = 5;
                    PlayScreen.minOffset = -1;
                    PlayScreen.phase = 3;
                    PlayScreen.nextKind = 24;
                    break;
                }
                case 2: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.holdCount = 5;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 4;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.holdCount = 6;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 5;
                        PlayScreen.nextKind = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.holdCount = 7;
                    PlayScreen.minOffset = -3;
                    PlayScreen.phase = 6;
                    PlayScreen.nextKind = 32;
                    break;
                }
                case 3: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.holdCount = 5;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 5;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.holdCount = 6;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 6;
                        PlayScreen.nextKind = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.holdCount = 6;
                    PlayScreen.minOffset = -3;
                    PlayScreen.phase = 7;
                    PlayScreen.nextKind = 32;
                    break;
                }
                case 4: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.holdCount = 6;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 7;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.holdCount = 7;
                        PlayScreen.minOffset = -3;
                        PlayScreen.phase = 8;
                        PlayScreen.nextKind = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.holdCount = 7;
                    PlayScreen.minOffset = -3;
                    PlayScreen.phase = 9;
                    PlayScreen.nextKind = 32;
                    break;
                }
                case 5: {
                    if (PlayScreen.level == 1) {
                        PlayScreen.holdCount = 6;
                        PlayScreen.minOffset = -2;
                        PlayScreen.phase = 10;
                        PlayScreen.nextKind = 24;
                    }
                    if (PlayScreen.level == 2) {
                        PlayScreen.holdCount = 7;
                        PlayScreen.minOffset = -3;
                        PlayScreen.phase = 10;
                        PlayScreen.nextKind = 32;
                    }
                    if (PlayScreen.level != 3) break;
                    PlayScreen.holdCount = 8;
                    PlayScreen.minOffset = -3;
                    PlayScreen.phase = 10;
                    PlayScreen.nextKind = 40;
                    break;
                }
            }
            if (PlayScreen.stage > 5) {
                PlayScreen.holdCount = 8;
                PlayScreen.minOffset = -3;
                if (PlayScreen.stage > 7) {
                    PlayScreen.phase = 13;
                } else if (PlayScreen.stage > 6) {
                    PlayScreen.phase = 12;
                } else {
                    PlayScreen.phase = 11;
                }
                PlayScreen.nextKind = 40;
            }
            if (PlayScreen.level == 4 && PlayScreen.stage <= 5) {
                PlayScreen.holdCount = 7;
                PlayScreen.minOffset = 0;
                PlayScreen.phase = 6;
                PlayScreen.nextKind = 48;
                PlayScreen.alertShown = true;
                if (!PlayScreen.dataLoaded) {
                    PlayScreen.labelCount = PlayScreen.stage * 10;
                    if (PlayScreen.stage == 1) PlayScreen.labelCount += 10;
                    PlayScreen.labels = null;
                    PlayScreen.labels = new String[PlayScreen.labelCount];
                    PlayScreen.counts = null;
                    PlayScreen.counts = new byte[PlayScreen.labelCount];
                    PlayScreen.pointBuffer = null;
                    PlayScreen.pointBuffer = new int[PlayScreen.stage];
                    for (stageLimit = 0; stageLimit < PlayScreen.stage; ++stageLimit) PlayScreen.pointBuffer[stageLimit] = 100;

                    PlayScreen.pointCount = 0;
                    PlayScreen.isRecording = false;
                    DataInputStream dataInputStream = null;
                    MarkupCanvas.scratchBuffer.setLength(0);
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
                        Class clazz = ((Object) MarkupCanvas.instance).getClass();
                        String name = MarkupCanvas.scratchBuffer.toString();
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
                        while ((c = (char) dataInputStream.read()) != 126) {
                            MarkupCanvas.scratchBuffer.append(c);
                            if (c != 61) continue;
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[57]);
                            PlayScreen.labels[stageLimit] = MarkupCanvas.scratchBuffer.toString();
                            MarkupCanvas.scratchBuffer.setLength(0);
                            PlayScreen.counts[stageLimit] = (byte) (((byte) (dataInputStream.read() - 48)) * 10 + ((byte) (dataInputStream.read() - 48)));
                            ++stageLimit;
                        }
                        dataInputStream.close();
                    } catch (Throwable throwable) {
                    }

                    PlayScreen.dataLoaded = true;
                }
            }
            PlayScreen.columnCount += PlayScreen.holdCount;
        }
    }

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
        g.pushClipRect(x, y, width, PlayScreen.bubbleSprites.getHeight(12));
        int rows = 1;
        while (rows * rows * PlayScreen.bubbleSprites.getWidth(2) < width) ++rows;
        if (rows > 11) rows = 11;
        int right = rows * rows * PlayScreen.bubbleSprites.getWidth(2);
        x += (width - right) / 2;
        right = x + right;
        for (int row = 1; row <= rows; ++row) {
            for (int i = 0; i < row; ++i) {
                int frame = 2 + rows - row;
                PlayScreen.bubbleSprites.paintFrame(g, frame, x, y, 20);
                x += PlayScreen.bubbleSprites.getWidth(frame);
                if (right != x) {
                    PlayScreen.bubbleSprites.paintFrame(g, frame, right, y, 24);
                }
                right -= PlayScreen.bubbleSprites.getWidth(frame);
            }
        }
        g.popClip();
    }

    public static final void fillBox(ClipStack g, int color, int ignored, int x, int y, int width, int height) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
    private static boolean isActive;
    private static Image[] images = new Image[18];
    private static byte lastRow;
    private static boolean flashing;
    private static int dropLimit;
    private static byte columnCount;
    private static int[] pointBuffer;
    private static int cursorX3;
    private static int pointCount;
    private static int bottomY2;
    private static boolean isRecording;
    private static int cellIndex;
    private static int bonusTimer;
    private static String title;
    private static boolean isHovering;
    private static byte fadeStep;
    private static Random random;
    public static int ballCount;
    private static int ballsPlaced;
    public static Unit[] balls = new Unit[64];
    private static boolean blocksFalling;
    private static byte leftCount;
    private static boolean paused2;
    private static int dropDelay;
    private static byte stage;
    private static byte[] flags = new byte[7];
    private static int dropPoints;
    public static SpriteSheet bubbleSprites = new SpriteSheet();
    private static int elapsed;
    private int dragStartY;
    private static boolean boardDirty;
    private static boolean hintShown;
    private static byte level;
    private static boolean compact;
    private static int comboCount;
    public static boolean actionHandled;
    private static boolean dataLoaded;
    private static byte minOffset;
    private static byte nextKind;
    private static int holdCount;
    private static boolean dirty;
    private static byte garbageKind;
    private static boolean hasWon;
    private static boolean isMuted2;
    private static boolean alertShown;
    private static byte phase;
    private static String[] labels;
    private static byte[] counts;
    private static byte menuFlags;
    private static int alertTimer;
    private static int labelCount;
    private static boolean effectTriggered;
    private static boolean fresh;
    private long startTime;
    private static int score;
    public static SpriteSheet ballFont = new SpriteSheet();
    private static int fontSize;
    private static int comboLevel;
}
