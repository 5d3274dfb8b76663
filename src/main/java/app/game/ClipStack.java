/*
 * Wraps an LCDUI Graphics with a 16-row stack of clip rectangles kept in local coordinates, plus
 * an offset that is added whenever Graphics is called. setup must run first: it stores the base
 * rectangle at depth 0 and clears the offset. pushClipRect or intersectClip then set the device
 * clip and record the rectangle, and popClip re-applies the one below it. The drawing methods add
 * the offset and skip work when the current rectangle is empty or does not touch the shape.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Clip stack manager
 */
public final class ClipStack {

    public Graphics graphics;
    private int stackDepth;
    /**
     * Each row holds x, y, width and height without the offset; row 0 is the base and stackDepth
     * indexes the current row.
     */
    private int[][] clipStack = new int[16][4]; // clip rectangles stack
    public int offsetX, offsetY;

    public final void setup(Graphics g, int x, int y, int width, int height) {
        graphics = g;
        stackDepth = 0;
        clipStack[0][0] = x;
        clipStack[0][1] = y;
        clipStack[0][2] = width;
        clipStack[0][3] = height;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Restores the previous clip rectangle
     */
    public final void popClip() {
        // Popping at depth 0 leaves the depth at 0 and does not touch the device clip.
        stackDepth--;
        if (stackDepth < 0) {
            stackDepth = 0;
            return;
        }

        // The offset is added at apply time, so a translate between a push and its pop shifts the
        // restored clip.
        graphics.setClip(clipStack[stackDepth][0] + offsetX, clipStack[stackDepth][1] + offsetY, clipStack[stackDepth][2], clipStack[stackDepth][3]);
    }

    private void pushClip(int x, int y, int width, int height) {
        // Depth stops at 15, the last row of the 16-row array, and a push beyond that records
        // nothing.
        if (stackDepth < 15) {
            ++stackDepth;
            clipStack[stackDepth][0] = x;
            clipStack[stackDepth][1] = y;
            clipStack[stackDepth][2] = width;
            clipStack[stackDepth][3] = height;
        }
    }

    // paint images only if the current clip is not empty
    public final void drawImageClipped(Image img, int x, int y, int anchor) {
        // draw only if the clip has an area
        if (clipStack[stackDepth][3] > 0 && clipStack[stackDepth][2] > 0) {
            graphics.drawImage(img, x + offsetX, y + offsetY, anchor);
        }
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
    }

    public final void drawRect(int x, int y, int width, int height) {
        // draw only if we're inside clip
        if (y <= clipStack[stackDepth][1] + clipStack[stackDepth][3] && clipStack[stackDepth][1] <= y + height && x <= clipStack[stackDepth][0] + clipStack[stackDepth][2] && clipStack[stackDepth][0] <= x + width) {
            graphics.drawRect(x + offsetX, y + offsetY, width, height);
        }
    }

    public final void fillRect(int x, int y, int width, int height) {
        // draw only if we're inside clip
        if (y <= clipStack[stackDepth][1] + clipStack[stackDepth][3] && clipStack[stackDepth][1] <= y + height && x <= clipStack[stackDepth][0] + clipStack[stackDepth][2] && clipStack[stackDepth][0] <= x + width) {
            graphics.fillRect(x + offsetX, y + offsetY, width, height);
        }
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void pushClipRect(int x, int y, int width, int height) {
        graphics.setClip(x + offsetX, y + offsetY, width, height);
        pushClip(x, y, width, height);
    }

    public final void intersectClip(int x, int y, int width, int height) {
        // Example: for current 0,0,100,50 and request 80,40,40,40, x1=80, x2=100, y1=40 and y2=50,
        // giving 80,40,20,10.
        int x1 = Math.max(clipStack[stackDepth][0], x);
        int x2 = Math.min(clipStack[stackDepth][0] + clipStack[stackDepth][2], x + width);
        int y1 = Math.max(clipStack[stackDepth][1], y);
        int y2 = Math.min(clipStack[stackDepth][1] + clipStack[stackDepth][3], y + height);

        // Clamping keeps the stored values non-negative, and disjoint rectangles end with zero
        // width or height, which drawImageClipped then skips.
        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (x2 < 0) {
            x2 = 0;
        }
        if (y2 < 0) {
            y2 = 0;
        }

        width = x2 - x1;
        if (width < 0) {
            width = 0;
        }

        height = y2 - y1;
        if (height < 0) {
            height = 0;
        }

        graphics.setClip(x1 + offsetX, y1 + offsetY, width, height);
        pushClip(x1, y1, width, height);
    }

    public final void setColorRgb(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    /**
     * Offsets accumulate until setup resets them, while stored rectangles stay in local
     * coordinates.
     */
    public final void translate(int x, int y) {
        offsetX += x;
        offsetY += y;
    }
} // class ClipStack
