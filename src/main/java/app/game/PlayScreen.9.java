package app.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

public final class PlayScreen extends MarkupCanvas {
    private static int elapsedMs;
    private static Image[] images = new Image[18];
    private int glowPhase;
    private static String title;
    private static byte phase;
    private static byte comboState;
    private static byte comboTimer;
    private static int[] scores = new int[5];
    private static int[] bestScores = new int[5];
    private static int[] counts2 = new int[5];
    private static byte[] flags = new byte[7];
    public static SpriteSheet bubbleSprites = new SpriteSheet();
    public static SpriteSheet ballFont = new SpriteSheet();
    public static final int[] colorPalette;
    public static final int[] iconCoords;
    public Image iconImage;
    public Image backgroundImage;
    public static int[][] hitBoxes;  // touch zones: {x, y, w, h, type mask}
    public static int highScore;     // number of entries used in hitBoxes

    /**
     * Draws the UI element of the given kind at (x, y).
     */
    public final void drawItem(ClipStack clip, int kind, int x, int y) {
        int textHeight = BitmapFont.getGlyphHeight(0);
        int rowHeight = BitmapFont.getGlyphHeight(0);
        BitmapFont.graphics = clip.graphics;
        switch (kind) {
            case 0: {
                x -= 2;
                int digitsWidth = BitmapFont.stringWidth(0, "000");
                int labelWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[30]);
                fillBox(clip, iconCoords[12], iconCoords[13], x, y + (textHeight + 2),
                        ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16),
                        rowHeight / 3 + 1);
                fillBox(clip, iconCoords[14], iconCoords[15], x, y + (textHeight + 2) + (rowHeight / 3 + 1),
                        ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16),
                        rowHeight / 3 + 1);
                fillBox(clip, iconCoords[15], iconCoords[16], x, y + (textHeight + 2) + (rowHeight / 3 + 1) * 2,
                        ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16),
                        rowHeight / 3 + 1);
                drawCounter(clip, 4,
                        x + (ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16)
                                - (digitsWidth + 12 + labelWidth + 1)) / 2,
                        y + 8 + 4 + 1 + 2);
                drawLabelBox(clip, MarkupCanvas.texts[30],
                        x + (ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16)) / 2, y,
                        x + (ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16)
                                - (digitsWidth + 12 + labelWidth + 1)) / 2 + digitsWidth / 2 + 7 + labelWidth,
                        0);
                return;
            }
            case 1: {
                x -= 2;
                Unit.cellWidth = ballFont.getWidth(0);
                Unit.cellHeight = ballFont.getHeight(0);
                clip.setColor(0x214952);
                clip.fillRect(x + bubbleSprites.getWidth(17), y, ballFont.getWidth(0) * 5,
                        textHeight + 2 + ballFont.getHeight(0));
                clip.pushClipRect(x, y, ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16),
                        textHeight + 2 + ballFont.getHeight(0));
                for (int rowY = y; rowY < y + (textHeight + 2 + ballFont.getHeight(0)); rowY += bubbleSprites.getHeight(16)) {
                    bubbleSprites.paintFrame(clip, 17, x, rowY, 20);
                    bubbleSprites.paintFrame(clip, 16,
                            x + (ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16)), rowY, 24);
                }
                clip.popClip();
                Unit.drawSpriteWithBadge(clip, 0, false, 2,
                        x + bubbleSprites.getWidth(17) + ballFont.getWidth(0) * 5 - ballFont.getWidth(0) * 3, y + (textHeight + 2));
                Unit.drawSpriteWithBadge(clip, 12, false, 4,
                        x + bubbleSprites.getWidth(17) + ballFont.getWidth(0) * 5 - ballFont.getWidth(0) * 2, y + (textHeight + 2));
                Unit.drawSpriteWithBadge(clip, 1, false, 6,
                        x + bubbleSprites.getWidth(17) + ballFont.getWidth(0) * 5 - ballFont.getWidth(0), y + (textHeight + 2));
                int shift = BitmapFont.stringWidth(0, MarkupCanvas.texts[7]) > 40 ? 10 : 0;
                drawLabelBox(clip, MarkupCanvas.texts[7], x + ballFont.getWidth(0) * 5 - 16 - shift, y,
                        x + ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(16) - 6, 0);
                drawLabelBox(clip, MarkupCanvas.texts[9], x,
                        y + (textHeight + 2 + ballFont.getHeight(0)) - (textHeight + 2 + 1),
                        x + (BitmapFont.stringWidth(0, MarkupCanvas.texts[9]) + 2) / 2, 0);
                return;
            }
            case 2:
                x -= 2;
                clip.setColor(0x214952);
                clip.fillRect(x + bubbleSprites.getWidth(17), y, ballFont.getWidth(0) * 5,
                        (rowHeight / 3 + 1) * 3 + ballFont.getHeight(0));
                clip.pushClipRect(x, y, ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16),
                        (rowHeight / 3 + 1) * 3 + ballFont.getHeight(0));
                for (int rowY = y; rowY < y + ((rowHeight / 3 + 1) * 3 + ballFont.getHeight(0)); rowY += bubbleSprites.getHeight(16)) {
                    bubbleSprites.paintFrame(clip, 17, x, rowY, 20);
                    bubbleSprites.paintFrame(clip, 16,
                            x + (ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16)), rowY, 24);
                }
                clip.popClip();
                Unit.drawSpriteWithBadge(clip, 0, false, 1,
                        x + bubbleSprites.getWidth(17) + ballFont.getWidth(0) * 5 - ballFont.getWidth(0) * 3, y);
                Unit.drawSpriteWithBadge(clip, 12, false, 2,
                        x + bubbleSprites.getWidth(17) + ballFont.getWidth(0) * 5 - ballFont.getWidth(0) * 2, y);
                Unit.drawSpriteWithBadge(clip, 1, false, 3,
                        x + bubbleSprites.getWidth(17) + ballFont.getWidth(0) * 5 - ballFont.getWidth(0), y);
                bubbleSprites.paintFrame(clip, 0, x + bubbleSprites.getWidth(17) + ballFont.getWidth(0) / 2, y, 20);
                fillBox(clip, iconCoords[16], iconCoords[15], x, y + ballFont.getHeight(0),
                        ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16), rowHeight / 3 + 1);
                fillBox(clip, iconCoords[15], iconCoords[14], x, y + ballFont.getHeight(0) + (rowHeight / 3 + 1),
                        ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16), rowHeight / 3 + 1);
                fillBox(clip, iconCoords[13], iconCoords[12], x, y + ballFont.getHeight(0) + (rowHeight / 3 + 1) * 2,
                        ballFont.getWidth(0) * 5 + bubbleSprites.getWidth(17) + bubbleSprites.getWidth(16), rowHeight / 3 + 1);
                drawNumberBox(clip, 4, x + 10, y + ballFont.getHeight(0) + ((rowHeight / 3 + 1) * 3 - rowHeight) / 2);
                drawLabelBox(clip, MarkupCanvas.texts[8], x + ballFont.getWidth(0) * 5 - ballFont.getWidth(0),
                        y + ballFont.getHeight(0), x + ballFont.getWidth(0) * 5 - 2, 1);
                return;
            case 3:
                x -= 2;
                drawLabelBox(clip, MarkupCanvas.texts[47], x, y, x + 10, 1);
                return;
            case 4: {
                int boxWidth = BitmapFont.stringWidth(0, MarkupCanvas.texts[29]) + 4;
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
                drawArrow(clip, x, y + (super.descent - 8) / 2 + 3, 1, 8, 0);
                drawArrow(clip, x + 2 + 8 + 1, y + (super.descent - 8) / 2 + 3, 3, 8, 0);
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

    public final int highMaskBit(int piece) {
        if ((piece & 8192) != 0) return 8192;
        if ((piece & 16384) != 0) return 16384;
        if ((piece & 4096) != 0) return 4096;
        if ((piece & 32768) != 0) return 32768;
        if ((piece & 65536) != 0) return 65536;
        return -1;
    }

    public final int lowestSetBit(int piece) {
        if ((piece & 1) != 0) return 1;
        if ((piece & 2) != 0) return 2;
        if ((piece & 4) != 0) return 4;
        if ((piece & 8) != 0) return 8;
        if ((piece & 16) != 0) return 16;
        if ((piece & 32) != 0) return 32;
        if ((piece & 64) != 0) return 64;
        if ((piece & 128) != 0) return 128;
        if ((piece & 256) != 0) return 256;
        if ((piece & 512) != 0) return 512;
        return -1;
    }

    /**
     * Draw a key box at (x,y).
     * @param color bit to show: 1-512 as a number, 4096=up arrow, 8192=left arrow, 16384=right arrow, 32768=down arrow, 65536=text
     */
    public final void drawBox(ClipStack clip, int color, int x, int y) {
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
        switch (color) {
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
                appendFlagNames(scratchBuffer, color);
                BitmapFont.drawString(0, scratchBuffer.toString(), x + w / 2, y + h / 2 + 1, 1 | 2);
        }
    }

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

    private void resetHighlights() {
        for (int i = 0; i < 16; i++) tempBuffer[i] = -1;
    }

    /** Draw text over a shadow in the other font, offset in six directions */
    private void drawShadowedText(ClipStack clip, int textcolor, String str, int x, int y, int x2, int y2, int anchor) {
        int shadow = 1 - textcolor;
        BitmapFont.drawString(shadow, str, x2 + 1, y2 + 1, anchor);
        BitmapFont.drawString(shadow, str, x2 + 1, y2, anchor);
        BitmapFont.drawString(shadow, str, x2, y2 + 1, anchor);
        BitmapFont.drawString(shadow, str, x2 - 1, y2 - 1, anchor);
        BitmapFont.drawString(shadow, str, x2 - 1, y2, anchor);
        BitmapFont.drawString(shadow, str, x2, y2 - 1, anchor);
        BitmapFont.drawString(textcolor, str, x2, y2, anchor);
    }

    /** Set settings flags to default values */
    private void initSettings() {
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

    /** Reset score arrays; best scores are cleared only when asked */
    private void startMedia(boolean clearBest) {
        for (int i = 0; i < 5; i++) scores[i] = 0;

        for (int i = 0; i < 5; i++) counts2[i] = 0;

        if (clearBest) {
            for (int i = 0; i < 5; i++) bestScores[i] = -1;
        }
    }

    public final void paint2(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());

        if (iconImage == null || backgroundImage == null) return;

        // Image clip
        g.setClip(0, 0, w, h);
        int bgImgW = iconImage.getWidth(), bgImgH = iconImage.getHeight();
        int px1 = w - bgImgW >> 1, py1 = h - bgImgH >> 1;
        g.drawImage(iconImage, px1, py1, 20);
        int edgeImgW = backgroundImage.getWidth(), edgeImgH = backgroundImage.getHeight();
        for (int x = 0; x < w; x += edgeImgW) {
            g.drawImage(backgroundImage, x, 0, 20);
        }
        int bottomY = screenHeight - edgeImgH;
        for (int x = 0; x < w; x += edgeImgW) {
            g.drawImage(backgroundImage, x, bottomY, 20);
        }
    }

    public final void loadImages() {
        try {
            DataInputStream dis = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(getClass(), "/b/lm"));
            for (int i = 0; i < 2; i++) {
                dis.readByte(); // type
                short len = dis.readShort();
                byte[] buf = new byte[len];
                dis.readFully(buf);
                if (i == 0) {
                        iconImage = Image.createImage(buf, 0, len);
                    }
                else{
                        backgroundImage = Image.createImage(buf, 0, len);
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
     * Register a touch zone, or grow an overlapping zone of a matching type instead.
     * At most 24 zones are kept.
     */
    public static final void addHitBox(int x, int y, int w, int h, int mask) {
        if (highScore == 24) {
            return;
        }
        int left = x;
        int right = x + w;
        int top = y;
        int bottom = y + h;
        for (int i = 0; i < highScore; i++) {
            int[] box = hitBoxes[i];
            if ((box[4] & mask) != 0) {
                int boxLeft = box[0];
                int boxRight = boxLeft + box[2];
                int boxTop = box[1];
                int boxBottom = boxTop + box[3];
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
        hitBoxes[highScore][0] = x;
        hitBoxes[highScore][1] = y;
        hitBoxes[highScore][2] = w;
        hitBoxes[highScore][3] = h;
        hitBoxes[highScore++][4] = mask;
    }
}
