/*
 * Stand-in for Motorola's com.hellomoto.fullscreen.FullCn, which cannot be had:
 * a full-screen Canvas that hands keys on to KEYPRESSED/KEYRELEASED with the
 * Motorola key codes its callers test (soft keys -21/-22, fire -20, up -1,
 * down -6, left -2, right -5), and whose getGameAction understands those codes.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    /** The host's code of a key as the Motorola code the callers test. */
    private int motorolaCode(int keyCode) {
        if (keyCode >= 0) {
            return keyCode;
        }
        switch (super.getGameAction(keyCode)) {
            case UP: return -1;
            case DOWN: return -6;
            case LEFT: return -2;
            case RIGHT: return -5;
            case FIRE: return -20;
        }
        if (keyCode == -6) {
            return -21;
        }
        if (keyCode == -7) {
            return -22;
        }
        return keyCode;
    }

    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case -1: return UP;
            case -6: return DOWN;
            case -2: return LEFT;
            case -5: return RIGHT;
            case -20: return FIRE;
            case -21:
            case -22: return 0;
        }
        return super.getGameAction(keyCode);
    }

    protected void keyPressed(int keyCode) {
        KEYPRESSED(motorolaCode(keyCode));
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(motorolaCode(keyCode));
    }

    public void KEYPRESSED(int keyCode) {
    }

    public void KEYRELEASED(int keyCode) {
    }
}
