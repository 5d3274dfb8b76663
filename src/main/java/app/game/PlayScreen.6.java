package app.game;

import javax.microedition.lcdui.Image;

public final class PlayScreen extends MarkupCanvas {

    private static Image[] images = new Image[18];
    private static int titleX;
    private static int titleY;

    private static int bgX;
    private static int bgY;

    private static int boardHeight;
    private static int bottomY;

    private static int animPhase;
    private static int animFrame;
    private static boolean animChanged;

    private static String title;

    private static long frameTime;
    private static byte phase;

    public static SpriteSheet bubbleSprites = new SpriteSheet();
    public static SpriteSheet ballFont = new SpriteSheet();

    private static Image pointerImageAlt;
    private static byte stage;

    public final static int[] iconCoords;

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
                    Board.drawText(0, spareLabels[30 + animPhase], titleX, titleY, 17);
                    break;
                }

                case 9: {
                    Board.drawText(0, spareLabels[60], titleX, titleY, 17);
                    break;
                }
            }
        }

        if (repaintedLast || super.needsRepaint) {
            drawBackground(clip, bgX, bgY);
        }

        if (repaintedLast || animChanged) {
            if (animChanged) {
                animChanged = false;
            }

            int styleIndex = (stage - 1) % 5;
            int panelX = boardHeight + bubbleSprites.frameWidth(17);
            int panelY = bottomY + 16;
            int panelWidth = 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16) - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16);
            int panelHeight = 16 + 5 * ballFont.frameHeight(0) / 2;

            clip.pushClip(panelX, panelY, panelWidth, panelHeight - 16);

            int tileWidth = pointerImageAlt.getWidth();
            int tileHeight = pointerImageAlt.getHeight();

            // tile the background image over the panel
            for (int tileX = panelX; tileX < panelX + panelWidth; tileX += tileWidth) {
                for (int tileY = panelY; tileY < panelY + panelHeight; tileY += tileHeight) {
                    clip.drawImage(pointerImageAlt, tileX, tileY, 20);
                }
            }

            clip.popClip();

            for (int edgeY = panelY; edgeY < panelY + panelHeight - 16; edgeY += bubbleSprites.frameHeight(16)) {
                bubbleSprites.drawFrame(clip, 17, panelX, edgeY, 24);
                bubbleSprites.drawFrame(clip, 16, panelX + panelWidth, edgeY, 20);
            }

            styleIndex *= 6;
            drawStrip(clip, iconCoords[styleIndex], iconCoords[styleIndex + 1], boardHeight, bottomY, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), 8);
            drawStrip(clip, iconCoords[styleIndex + 2], iconCoords[styleIndex + 3], boardHeight, bottomY + 8, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), 8);
            drawStrip(clip, iconCoords[styleIndex + 4], iconCoords[styleIndex + 3], boardHeight, bottomY + (16 + 5 * ballFont.frameHeight(0) / 2), 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), 6);
            drawHeader(clip, animPhase != 9 ? 6 : 0, boardHeight + 6, bottomY + 2);
            int unitX = boardHeight + (5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16)) - bubbleSprites.frameWidth(16) - 3 * ballFont.frameWidth(0);
            int unitY = bottomY + (16 + 5 * ballFont.frameHeight(0) / 2 + 16 - 16 - ballFont.frameHeight(0));
            int markerX = unitX + ballFont.frameWidth(0) / 2 - bubbleSprites.frameWidth(0);
            int markerY = unitY + ballFont.frameHeight(0) / 2;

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
                            drawBar(clip, boardHeight + bubbleSprites.frameWidth(17), bottomY + 26, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16) - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16));
                            // falls through
                        }

                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            drawBar(clip, boardHeight + bubbleSprites.frameWidth(17), bottomY + 26, 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16) - bubbleSprites.frameWidth(17) - bubbleSprites.frameWidth(16));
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
                            clip.fillRect(boardHeight + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, bottomY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(16736191);
                            clip.fillRect(boardHeight + 5 * unitWidth + leftEdgeWidth + rightEdgeWidth - 12 + 3, bottomY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
                            break;
                        }

                        case 2: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 9, false, 6, unitX + ballFont.frameWidth(0), unitY);
                            bubbleSprites.drawFrame(clip, 13, unitX + ballFont.frameWidth(0), unitY, 20);
                            bubbleSprites.drawFrame(clip, 0, markerX + ballFont.frameWidth(0), markerY, 20);
                            clip.setColor(16727871);
                            clip.fillRect(boardHeight + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, bottomY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(16736191);
                            clip.fillRect(boardHeight + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 12 + 3, bottomY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
                            break;
                        }

                        case 3: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            Unit.draw(clip, 9, false, unitX + ballFont.frameWidth(0), unitY);
                            clip.setColor(4169727);
                            clip.fillRect(boardHeight + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, bottomY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(6283263);
                            clip.fillRect(boardHeight + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 12 + 3, bottomY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
                            break;
                        }

                        case 4: {
                            Unit.draw(clip, 0, false, 1, unitX, unitY);
                            clip.setColor(4169727);
                            clip.fillRect(boardHeight + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 13 + 3, bottomY + 5 * unitHeight / 2 + 11 - 10, 7, 15);
                            clip.setColor(6283263);
                            clip.fillRect(boardHeight + (5 * unitWidth + leftEdgeWidth + rightEdgeWidth) - 12 + 3, bottomY + 5 * unitHeight / 2 + 12 - 10, 7, 14);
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
                            drawCaption(clip, "7*(4-2)=?", 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), bottomY);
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
                            drawCaption(clip, MarkupCanvas.spareLabels[20], 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), bottomY);
                            break;
                        }

                        case 6: {
                            drawCaption(clip, MarkupCanvas.spareLabels[20], 5 * ballFont.frameWidth(0) + bubbleSprites.frameWidth(17) + bubbleSprites.frameWidth(16), bottomY);
                            break;
                        }
                    }

                    break;
                }
            }
        }
    }
}
