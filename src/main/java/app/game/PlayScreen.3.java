package app.game;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends MarkupCanvas {
    private int panelHeight;
    private static Image[] images = new Image[18];
    private boolean altLayout;
    private int cursorX;
    private int cursorY;
    private int altRowHeight;
    private int clipHeight;
    private int optionWidth;
    private int nameWidth;
    private int countWidth;
    private int helpWidth;
    private int gridRow;
    private int aboutWidth;
    private int focusIndex;
    private static StringBuffer[] lines2 = new StringBuffer[16];
    private static int lineCount2;
    private static int blockHeight;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static String[] entries = new String[2];
    private static int entryCount;
    private static int contentX;
    private static int contentHeight2;
    private static int contentTop;
    private static boolean refreshPending;
    private static int footerHeight;
    private static int headerHeight;
    private static int boardX;
    private static int boardY;
    private static int titleX;
    private static int titleY;
    private static int bgHeight;
    private static int bgX;
    private static int bgY;
    private static int animPhase;
    private static boolean paused2;
    private static boolean boardDirty;
    private static boolean firstRun;
    private static String title;
    private static boolean active;
    private static boolean redrawMeter;
    private static int clipX;
    private static int bonusCount;
    private static int clipW;
    private static int chainCount;
    private static long frameTime;
    private static boolean gameOver;
    private static boolean bonusActive;
    private static boolean blocksFalling;
    private static int comboLevel;
    private static int scoreValue;
    private static int cursorX3;
    private static int bottomY2;
    private static int cellIndex;
    private static int score;
    private static byte level;
    private static boolean compact;
    private static int comboCount;
    private static byte phase;
    private static byte garbageKind;
    private static boolean alertShown;
    private static int alertTimer;
    private static int ballsPlaced;
    public static int ballCount;
    private static int bonusTally;
    private static int dropPoints;
    private static int elapsed;
    private static int dropLimit;
    private static String levelName;
    private static byte[] flags = new byte[7];
    public static SpriteSheet bubbleSprites = new SpriteSheet();
    public static SpriteSheet ballFont = new SpriteSheet();
    private static int fontSize;
    private static byte stage;
    private static int lastIndex2;
    private boolean arrowShown;
    public static int[][] hitBoxes;
    public static int highScore;
    public static int paintFlag;

    // Paints the screen selected by currentScreen; the borders go to back, the content to g.
    public final boolean paintScreen(ClipStack back, ClipStack g) {
        String s1 = null;
        if (MarkupCanvas.repaintedLast) {
            back.setColor(0x0);
            back.fillRect(-MarkupCanvas.offsetX, -MarkupCanvas.offsetY, ((Displayable) this).getWidth(), MarkupCanvas.offsetY);
            back.fillRect(-MarkupCanvas.offsetX, MarkupCanvas.contentHeight, ((Displayable) this).getWidth(), MarkupCanvas.screenHeight - (MarkupCanvas.offsetY + MarkupCanvas.contentHeight));
            back.fillRect(-MarkupCanvas.offsetX, 0, MarkupCanvas.offsetX, MarkupCanvas.contentHeight);
            back.fillRect(MarkupCanvas.contentWidth, 0, MarkupCanvas.offsetX + 1, MarkupCanvas.contentHeight);
        }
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
                            g.drawImageClipped(images[0], MarkupCanvas.screenWidth >> 1, MarkupCanvas.screenHeight  - 3  - 5 >> 1, 0x3);
                        }
                    }
                    drawProgress(g);
                    return true;
                case 3:
                    if (MarkupCanvas.repaintedLast) {
                        paint2(g.graphics);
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
                        if (MarkupCanvas.currentScreen == 13) {
                            drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        } else {
                            drawBackground(g);
                        }
                        int i1 = 0;
                        switch (MarkupCanvas.currentScreen) {
                            case 12:
                                i1 = optionWidth;
                                break;
                            case 13:
                                i1 = nameWidth;
                                break;
                            case 15:
                                i1 = helpWidth;
                                break;
                            case 19:
                                i1 = MarkupCanvas.screenWidth  - 8  - 1;
                                break;
                            case 21:
                            case 23:
                                i1 = countWidth;
                                break;
                            case 24:
                                i1 = aboutWidth;
                                break;
                            case 25:
                                i1 = gridRow;
                                break;
                            default:
                                break;
                        }
                        if (MarkupCanvas.currentScreen != 0xb) {
                            drawFrame(g, cursorX  - 4, cursorY  - 4, i1  + 8, altLayout ? altRowHeight  + 6 : clipHeight  + 8, MarkupCanvas.currentScreen == 0xc ? 256 : 512);
                        }
                        if (MarkupCanvas.currentScreen == 0xc || MarkupCanvas.currentScreen == 0xb) {
                            int i2 = 0;
                            drawShadowedText(g, 0, MarkupCanvas.spareLabels[15], 0xffffff, 0, MarkupCanvas.screenWidth  / 2, MarkupCanvas.screenHeight  - i2, 0x21);
                        }
                        if (MarkupCanvas.currentScreen == 0xb) {
                            drawShadowedText(g, 1, MarkupCanvas.spareLabels[17], 0xffffff, 0, MarkupCanvas.screenWidth  / 2, MarkupCanvas.contentHeight  - 16  - BitmapFont.getGlyphHeight(0)  - Math.max(3, 1), 0x11);
                        }
                    }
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
                    int i1 = 0;
                    if (super.needsRepaint && !MarkupCanvas.repaintedLast) {
                        g.pushClipRect(4, 2  + images[2].getHeight()  + 4, MarkupCanvas.screenWidth  - 8, MarkupCanvas.screenHeight  - (2  + images[2].getHeight()  + 4  + 4));
                        i1 = 1;
                    }
                    drawBackground(g);
                    drawFrame(g, 2, 2  + images[2].getHeight()  + 4, MarkupCanvas.screenWidth  - 4, MarkupCanvas.screenHeight  - (2  + images[2].getHeight()  + 4  + 4), 512);
                    g.setColor(0xeacf9a);
                    g.fillRect((MarkupCanvas.screenWidth  - (MarkupCanvas.screenWidth  - 8)) / 2  + 2, 2  + images[2].getHeight()  + 4  + 3, MarkupCanvas.screenWidth  - 8  - 3, BitmapFont.getGlyphHeight(0));
                    MarkupCanvas.scratchBuffer.setLength(0);
                    switch (MarkupCanvas.currentScreen) {
                        case 16: {
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[98]);
                            break;
                        }
                        case 17: {
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[100]);
                            break;
                        }
                        case 18: {
                            MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[102]);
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
                    ((MarkupCanvas) this).drawHint(g, 5, 2  + images[2].getHeight()  + 4  + 1  + 3  + BitmapFont.getGlyphHeight(0));
                    if (i1 != 0) {
                        g.popClip();
                    }
                    return true;
                }
                case 22: {
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                    }
                    if (!MarkupCanvas.repaintedLast && !refreshPending) {
                        return true;
                    }
                    int i1 = 0;
                    int i2 = 2  + images[2].getHeight()  + 4;
                    if (MarkupCanvas.repaintedLast) {
                        drawFrame(g, 4, i2, contentX, contentHeight2, 512);
                        if (entryCount > 0) {
                            g.setColor(0xeacf9a);
                            g.fillRect((MarkupCanvas.screenWidth  - (MarkupCanvas.screenWidth  - 8)) / 2  + 2, i2  + 3, MarkupCanvas.screenWidth  - 8  - 3, BitmapFont.getGlyphHeight(0) * entryCount);
                            int i3 = i2  + 3;
                            for (int i4 = 0; i4 < entryCount; i4++) {
                                BitmapFont.drawString(0, entries[i4], MarkupCanvas.halfWidth, i3, 0x11);
                                i3 += BitmapFont.getGlyphHeight(0);
                            }
                        }
                        drawArrow(g, 4  + (contentX  - 8) / 2, i2  + 6  + headerHeight  + 8  - 8  - 1, 2, 8, 0);
                        drawArrow(g, 4  + (contentX  - 8) / 2, i2  + 6  + headerHeight  + 8  + footerHeight  + 1, 0, 8, 0);
                    }
                    g.pushClipRect(4, i2  + 6  + headerHeight  + 8, contentX, footerHeight);
                    if (!MarkupCanvas.repaintedLast) {
                        drawFrame(g, 4, i2, contentX, contentHeight2, 512);
                    }
                    int ap1 = contentTop;
                    int i3 = 0;
                    for (; i3 < lineCount2 && ap1 <= i2  + 6  + headerHeight  + 8  + footerHeight; ap1 += BitmapFont.getGlyphHeight(0), i3++) {
                        BitmapFont.clipEnabled = true;
                        if (ap1 >= i2  + 6  + headerHeight  + 8  - BitmapFont.getGlyphHeight(0)) {
                            BitmapFont.drawString(0, lines2[i3].toString(), 4  + (contentX >> 1), ap1, 0x11);
                        }
                        BitmapFont.clipEnabled = false;
                    }
                    g.popClip();
                    refreshPending = false;
                    return true;
                }
                case 26:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, MarkupCanvas.spareLabels[19], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 27:
                    break;
                case 28:
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                        drawCenteredLine(g, MarkupCanvas.spareLabels[53], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 29:
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                        drawCenteredLine(g, MarkupCanvas.spareLabels[126], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 30:
                    if (MarkupCanvas.repaintedLast) {
                        drawBackground(g);
                        drawCenteredLine(g, MarkupCanvas.spareLabels[127], MarkupCanvas.screenWidth);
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
                    int a1 = BitmapFont.getGlyphHeight(0);
                    drawFrame(g, (MarkupCanvas.screenWidth  - focusIndex) / 2  - 4, images[2].getHeight()  + 5, focusIndex  + 8, Math.min(MarkupCanvas.screenHeight  - (2  + images[2].getHeight()  + 4  + 4), super.totalHeight  + 8  + 3  + a1), 512);
                    g.setColor(0xeacf9a);
                    g.fillRect((MarkupCanvas.screenWidth  - focusIndex) / 2, 2  + images[2].getHeight()  + 4  + 3, focusIndex, a1);
                    BitmapFont.drawString(0, MarkupCanvas.currentScreen == 0x20 ? MarkupCanvas.spareLabels[89] : MarkupCanvas.spareLabels[90], MarkupCanvas.screenWidth  >> 1, 2  + images[2].getHeight()  + 4  + 3, 0x11);
                    ((MarkupCanvas) this).drawHint(g, (MarkupCanvas.screenWidth  - focusIndex) / 2, 2  + images[2].getHeight()  + 4  + 3  + a1);
                    return true;
                }
                case 35:
                    paintFlag = 0xff;
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        if (ballCount != 0 && (lastIndex2 == 4 && !gameOver || lastIndex2 == 2)) {
                            addLine(clipX, bonusCount, clipW, chainCount, 1);
                        }
                    } else if (highScore > 0 && (lastIndex2 == 4 && !gameOver || lastIndex2 == 2)) {
                        int i1, i3;
                        i3 = (i1 = lastIndex2 == 2 ? 0 : 3) << 1;
                        for (int i4 = 0; i4 < highScore; i4++) {
                            int[] i2;
                            if ((i2 = hitBoxes[i4])[4] != 0) {
                                drawStatus(g, i2[0]  - i1, i2[1]  - i1, i2[2]  + i3, i2[3]  + i3);
                            }
                        }
                    }
                    switch (lastIndex2) {
                        case 0: {
                            if (MarkupCanvas.repaintedLast) {
                                drawFrame(g, boardX, boardY, 120, panelHeight, 512);
                            } else if (super.needsRepaint) {
                                g.intersectClip(bgX, bgY, 100, bgHeight);
                                drawFrame(g, boardX, boardY, 120, panelHeight, 512);
                                g.popClip();
                            }
                            if (animPhase != 10) {
                                drawPanel(g);
                                break;
                            }
                            if (MarkupCanvas.repaintedLast) {
                                BitmapFont.drawString(0, GMIDlet.texts[25], titleX, titleY, 20);
                            }
                            if (!MarkupCanvas.repaintedLast && !super.needsRepaint) {
                                break;
                            }
                            ((MarkupCanvas) this).drawHint(g, bgX, bgY);
                            break;
                        }
                        case 1:
                            if (MarkupCanvas.repaintedLast) {
                                if (compact) {
                                    MarkupCanvas.scratchBuffer.setLength(0);
                                    MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[39]).append(' ');
                                    MarkupCanvas.scratchBuffer.append(level);
                                    drawCenteredLine(g, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.screenWidth);
                                    break;
                                }
                                BitmapFont.drawString(0, GMIDlet.texts[40], MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x11);
                            }
                            break;
                        case 2:
                            g.pushClipRect(clipX, bonusCount, clipW, chainCount);
                            Unit.drawAll(g);
                            g.popClip();
                            highScore = 0;
                            Unit.advanceAll();
                            break;
                        case 3:
                        case 4:
                            if (MarkupCanvas.repaintedLast || firstRun) {
                                int i1 = 0;
                                int a1 = BitmapFont.stringWidth(1, "00000000");
                                int i2 = BitmapFont.getGlyphHeight(1)  - 2;
                                int i3 = MarkupCanvas.screenWidth  - a1  - 1;
                                int i4 = 0;
                                g.setColor(0x242424);
                                g.fillRect(i3  + 1, 2, a1  - 2, i2);
                                if (score >= 0) {
                                    MarkupCanvas.scratchBuffer.setLength(0);
                                    MarkupCanvas.scratchBuffer.append(score);
                                    BitmapFont.drawString(1, MarkupCanvas.scratchBuffer.toString(), i3  + a1  - 4, 1, 0x18);
                                }
                                firstRun = false;
                            }
                            if (MarkupCanvas.repaintedLast || boardDirty) {
                                if (!(level == 4 && compact)) {
                                    int a1 = BitmapFont.stringWidth(1, "000");
                                    if (!MarkupCanvas.repaintedLast) {
                                        drawStatus(g, 5, 2, a1  + 18  + BitmapFont.stringWidth(1, MarkupCanvas.spareLabels[30])  + 3, 16);
                                    }
                                    drawCounter(g, scoreValue, 5, 2);
                                    boardDirty = false;
                                }
                            }
                            if (MarkupCanvas.repaintedLast || redrawMeter) {
                                int i1 = MarkupCanvas.screenHeight  - 28;
                                int i2 = dropPoints > 0 ? dropPoints * i1 / dropLimit : 0;
                                int i3 = 16;
                                int i4 = MarkupCanvas.screenHeight  - 28;
                                int i5 = 16;
                                int i6 = i4;
                                int i7 = 16  + (MarkupCanvas.screenHeight  - 28)  - i2;
                                int i8 = i2;
                                int i9 = dropLimit / 2;
                                int i10 = dropLimit / 5;
                                int i11 = i7 + 1;
                                int i12 = i8  - 1;
                                if (!MarkupCanvas.repaintedLast) {
                                    int i13 = elapsed  - i2;
                                    i4 = i13;
                                    i6 = i13;
                                    if (i13 > 0) {
                                        i3 = 16  + (MarkupCanvas.screenHeight  - 28)  - elapsed;
                                        int i14;
                                        i5 = (i14 = MarkupCanvas.screenHeight  - 28  - elapsed)  - i14 % bubbleSprites.getHeight(16);
                                        i5 += 16;
                                        i6 += i3  - i5;
                                    }
                                    if ((elapsed >= i9 && i2 >= i9) || (elapsed < i9 && i2 < i9 && elapsed >= i10 && i2 >= i10)) {
                                        if (i2 > elapsed) {
                                            i7 = 16  + (MarkupCanvas.screenHeight  - 28)  - i2;
                                            i8 = i2  - elapsed;
                                            i11 = i7 + 1;
                                            i12 = i8  - 1;
                                        } else if (i2 < elapsed) {
                                            i7 = 16  + (MarkupCanvas.screenHeight  - 28)  - i2;
                                            i8 = 1;
                                            i11 = 0;
                                            i12 = 0;
                                        }
                                    }
                                }
                                if (i6 > 0) {
                                    g.pushClipRect(MarkupCanvas.screenWidth  - bubbleSprites.getWidth(16), i3, bubbleSprites.getWidth(16), i4);
                                    for (int i13 = i5; i13 < i5  + i6; i13 += bubbleSprites.getHeight(16)) {
                                        bubbleSprites.paintFrame(g, 16, MarkupCanvas.screenWidth, i13, 0x18);
                                    }
                                    g.popClip();
                                }
                                if (i8 > 0) {
                                    int i13, i14;
                                    if (dropPoints >= i9) {
                                        i13 = 4169727;
                                        i14 = 6283263;
                                    } else if (dropPoints >= i10) {
                                        i13 = 16736063;
                                        i14 = 16752447;
                                    } else {
                                        i13 = 16727871;
                                        i14 = 16736191;
                                    }
                                    g.setColor(i13);
                                    g.fillRect(MarkupCanvas.screenWidth  - 9, i7, 5, i8);
                                    if (i12 > 0) {
                                        g.setColor(i14);
                                        g.fillRect(MarkupCanvas.screenWidth  - 9  + 1, i11, 2, i12);
                                    }
                                }
                                elapsed = i2;
                                redrawMeter = false;
                            }
                            if (!blocksFalling) {
                                if ((lastIndex2 == 4 && !gameOver) || ((lastIndex2 == 3 || gameOver) && MarkupCanvas.repaintedLast)) {
                                    g.pushClipRect(clipX, bonusCount, clipW, chainCount);
                                    Unit.drawAll(g);
                                    g.popClip();
                                }
                                highScore = 0;
                                if ((lastIndex2 == 4 && !gameOver) || ((lastIndex2 == 3 || gameOver) && MarkupCanvas.repaintedLast)) {
                                    Unit.advanceAll();
                                }
                                if (comboLevel != -1 && level != 4) {
                                    arrowShown = true;
                                    switch (comboLevel) {
                                        case 0:
                                            drawShadowedText(g, 0, MarkupCanvas.spareLabels[62], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        case 1:
                                            drawShadowedText(g, 0, MarkupCanvas.spareLabels[64], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        case 2:
                                            drawShadowedText(g, 0, MarkupCanvas.spareLabels[63], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        case 3:
                                            drawShadowedText(g, 0, MarkupCanvas.spareLabels[65], 0, 0, MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                            break;
                                        default:
                                            break;
                                    }
                                } else if (arrowShown) {
                                    arrowShown = false;
                                    addLine(0, (MarkupCanvas.screenHeight  >> 1)  - 8, MarkupCanvas.screenWidth, 16, 8);
                                }
                                if (alertShown && level != 4) {
                                    if (MarkupCanvas.repaintedLast) {
                                        drawPyramid(g, bubbleSprites.getWidth(17), 26, MarkupCanvas.screenWidth  - bubbleSprites.getWidth(17)  - bubbleSprites.getWidth(16));
                                    }
                                    alertTimer++;
                                    if (alertTimer > 500) {
                                        alertTimer = 0;
                                        alertShown = false;
                                    }
                                }
                                if (lastIndex2 == 4 && !gameOver) {
                                    bubbleSprites.paintFrame(g, 0, cursorX3  + ballFont.getWidth(0) / 2, bottomY2  + ballFont.getHeight(0) / 2, 0x18);
                                }
                                if (lastIndex2 == 3 && MarkupCanvas.repaintedLast) {
                                    int i1 = MarkupCanvas.screenHeight  / 2  - 10;
                                    drawMessageBox(g, 0, title, MarkupCanvas.screenWidth  - 2 * bubbleSprites.getWidth(16), i1);
                                    int i2 = i1 + (blockHeight  + 8  + 2  + Math.max(3, 2));
                                    drawMessageBox(g, 0, levelName, MarkupCanvas.screenWidth  - 2 * bubbleSprites.getWidth(16), i2);
                                    int i3 = MarkupCanvas.screenHeight  - BitmapFont.getGlyphHeight(0);
                                    drawShadowedText(g, 0, MarkupCanvas.spareLabels[17], 0xffffff, 0, MarkupCanvas.screenWidth  / 2, i3, 0x11);
                                } else if (gameOver && MarkupCanvas.repaintedLast) {
                                    drawCenteredLine(g, bonusActive ? MarkupCanvas.spareLabels[20] : MarkupCanvas.spareLabels[21], MarkupCanvas.screenWidth);
                                }
                            }
                            if (flags[5] == 1 && flags[4] == 0 && (compact && (lastIndex2 != 3 && (MarkupCanvas.repaintedLast || paused2 || active)))) {
                                drawNumberBox(g, cellIndex, 5, MarkupCanvas.screenHeight  - 6  - 6  + (12  - BitmapFont.getGlyphHeight(1) >> 1));
                                paused2 = false;
                            }
                            if ((dropPoints <= dropLimit / 6 && dropPoints > dropLimit / 8) && fontSize % 5 < 3 && level != 4 && comboLevel == -1) {
                                drawCenteredLine(g, MarkupCanvas.spareLabels[61], MarkupCanvas.screenWidth);
                                addLine(boxX, boxY, boxWidth  + 1, boxHeight  + 1, 8);
                            }
                            break;
                        case 5:
                            if (MarkupCanvas.repaintedLast) {
                                if (!compact) {
                                    BitmapFont.drawString(0, GMIDlet.texts[26], MarkupCanvas.screenWidth  >> 1, MarkupCanvas.screenHeight  >> 1, 0x3);
                                    break;
                                } else {
                                    if (level != 4) {
                                        if (!MarkupCanvas.repaintedLast && !MarkupCanvas.movedLast) {
                                            break;
                                        }
                                        int i1 = 0;
                                        int i2 = 0;
                                        int i3 = 0;
                                        int i4 = 20  + BitmapFont.getGlyphHeight(0)  + 5;
                                        int i5 = 0;
                                        int i6 = 0;
                                        int i7 = 5  + BitmapFont.getGlyphHeight(0);
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[39]).append(' ').append(level).append(" ").append(MarkupCanvas.spareLabels[114]);
                                        String s2 = MarkupCanvas.scratchBuffer.toString();
                                        int i8, i9 = (i8 = dropLimit  - dropPoints) / 1000;
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(i9 / 60 / 10);
                                        MarkupCanvas.scratchBuffer.append(i9 / 60 % 10);
                                        MarkupCanvas.scratchBuffer.append(":");
                                        MarkupCanvas.scratchBuffer.append(i9 % 60 / 10);
                                        MarkupCanvas.scratchBuffer.append(i9 % 60 % 10);
                                        String s3 = MarkupCanvas.scratchBuffer.toString();
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(ballsPlaced);
                                        String s4 = MarkupCanvas.scratchBuffer.toString();
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(comboCount);
                                        String s5 = MarkupCanvas.scratchBuffer.toString();
                                        for (int i10 = 0; i10 < 3; i10++) {
                                            int a1, a2;
                                            switch (i10) {
                                                case 1:
                                                    a1 = BitmapFont.stringWidth(0, MarkupCanvas.spareLabels[66]);
                                                    a2 = BitmapFont.stringWidth(0, s4);
                                                    break;
                                                case 2:
                                                    a1 = BitmapFont.stringWidth(0, MarkupCanvas.spareLabels[24]);
                                                    a2 = BitmapFont.stringWidth(0, s5);
                                                    break;
                                                default:
                                                    a1 = BitmapFont.stringWidth(0, MarkupCanvas.spareLabels[38]);
                                                    a2 = BitmapFont.stringWidth(0, s3);
                                                    break;
                                            }
                                            if (a1 > i5) {
                                                i5 = a1;
                                            }
                                            if (a2 > i6) {
                                                i6 = a2;
                                            }
                                            i4 += i7  + 5;
                                        }
                                        int i10 = 20  + Math.max(BitmapFont.stringWidth(0, s2), i5  + 10  + i6);
                                        int i11 = MarkupCanvas.screenWidth  - i10 >> 1;
                                        int i12 = (MarkupCanvas.contentHeight  - 12  - BitmapFont.getGlyphHeight(0)  - Math.max(3, 1)  - i4) / 2;
                                        drawFrame(g, i11, i12, i10, i4, 512);
                                        int i13 = i12 + 10;
                                        BitmapFont.drawString(0, s2, i11  + (i10 >> 1), i13, 0x11);
                                        int i14 = i13 + (BitmapFont.getGlyphHeight(0)  + 5);
                                        int i15 = i11  + 10 + i5  / 2;
                                        for (int i16 = 0; i16 < 3; i16++) {
                                            switch (i16) {
                                                case 1:
                                                    bubbleSprites.paintFrame(g, 15, i15  - (bubbleSprites.getWidth(18) >> 1)  - 5, i14, 0x11);
                                                    BitmapFont.drawString(0, GMIDlet.texts[66], i15 + bubbleSprites.getWidth(18)  + 10, i14, 0x11);
                                                    BitmapFont.drawString(0, s4, i15 + bubbleSprites.getWidth(18)  + 10, i14 + BitmapFont.getGlyphHeight(0)  - 3, 0x11);
                                                    break;
                                                case 2:
                                                    bubbleSprites.paintFrame(g, 14, i15  - (bubbleSprites.getWidth(18) >> 1)  - 5, i14, 0x11);
                                                    BitmapFont.drawString(0, GMIDlet.texts[24], i15 + bubbleSprites.getWidth(18)  + 10, i14, 0x11);
                                                    BitmapFont.drawString(0, s5, i15 + bubbleSprites.getWidth(18)  + 10, i14 + BitmapFont.getGlyphHeight(0)  - 3, 0x11);
                                                    break;
                                                default:
                                                    bubbleSprites.paintFrame(g, 18, i15  - (bubbleSprites.getWidth(18) >> 1)  - 5, i14, 0x11);
                                                    BitmapFont.drawString(0, GMIDlet.texts[38], i15 + bubbleSprites.getWidth(18)  + 10, i14, 0x11);
                                                    BitmapFont.drawString(0, s3, i15 + bubbleSprites.getWidth(18)  + 10, i14 + BitmapFont.getGlyphHeight(0)  - 3, 0x11);
                                                    break;
                                            }
                                            i14 += 5  + BitmapFont.getGlyphHeight(0)  + 5;
                                        }
                                        break;
                                    }
                                    if (stage != 5) {
                                        MarkupCanvas.scratchBuffer.setLength(0);
                                        MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[67]).append(' ').append(bonusTally).append(' ').append(MarkupCanvas.spareLabels[68]);
                                        drawCenteredLine(g, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.screenWidth);
                                        break;
                                    }
                                    MarkupCanvas.scratchBuffer.setLength(0);
                                    MarkupCanvas.scratchBuffer.append(MarkupCanvas.spareLabels[69]).append(' ').append(score).append(".");
                                    drawCenteredLine(g, MarkupCanvas.scratchBuffer.toString(), MarkupCanvas.screenWidth);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    fontSize++;
                    paintFlag = 0;
                    return true;
                case 36:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, !compact ? MarkupCanvas.spareLabels[22] : MarkupCanvas.spareLabels[23], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 37:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, MarkupCanvas.spareLabels[27], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 38:
                    if (MarkupCanvas.repaintedLast) {
                        drawStatus(g, 0, 0, MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                        drawCenteredLine(g, MarkupCanvas.spareLabels[54], MarkupCanvas.screenWidth);
                    }
                    return true;
                case 50:
                    s1 = GMIDlet.labels[0];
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
            if (s1 == null) {
                s1 = MarkupCanvas.spareLabels[18];
            }
            if (MarkupCanvas.repaintedLast) {
                drawBackground(g);
                drawCenteredLine(g, s1, MarkupCanvas.screenWidth);
            }
        }
        return true;
    }

}
