/*
 * Stand-in for Motorola's com.hellomoto.fullscreen.game.GAMECANVAS, which cannot
 * be had: a FullCn with an off-screen buffer, drawn through getGraphics() and
 * shown by flushGraphics(), like MIDP's GameCanvas.
 */
package com.hellomoto.fullscreen.game;

import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GAMECANVAS extends FullCn {

    private Image buffer;

    protected GAMECANVAS(boolean suppressKeyEvents) {
    }

    protected Graphics getGraphics() {
        if (buffer == null || buffer.getWidth() != getWidth() || buffer.getHeight() != getHeight()) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        return buffer.getGraphics();
    }

    public void flushGraphics() {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
}
