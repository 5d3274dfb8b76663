/*
 * A full-screen canvas that sends painting and key presses either to the board or to the menu
 * screen, depending on a static mode. The mode starts at 0, and refresh does nothing until
 * enterGameMode or enterMenuMode sets it. Each paint draws the active screen and then advances and
 * draws the backdrop effects. Key presses first pass through a pound-key command sequence, and the
 * remaining keys become bits in keyState. The visibility flags set by showNotify and hideNotify
 * let consumeResume block until the canvas is shown again after being hidden.
 */
package app;

import com.hellomoto.fullscreen.game.GAMECANVAS;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GAMECANVAS {
    public static Graphics graphics = null;
    public static int width;

    public static int height;
    private static int mode = 0;
    private int paintCount = 0;
    private int frameCount = 0;
    public static boolean repaintPending = false;
    public static int keyState = 0;
    public static boolean visible;
    public static boolean hidden;

    private static int cheatCode;
    private static int cheatStep;
    private static boolean cheatActive;

    public GameScreen() {
        super(false);
    }

    public final void initSize() {
        width = getWidth();
        height = getHeight();

        // The size just measured is overwritten with a fixed 128 by 160, so width and height never
        // follow the real screen.
        width = 128;
        height = 160;
    }

    public final void refresh() {
        if (mode == 0) {
            return;
        }

        paint();
        flushGraphics();
    }

    public final void paint() {
        graphics = getGraphics();
        Graphics frameGraphics = graphics;

        if (graphics == null) {
            return;
        }
        // Engine gets the same Graphics context, so other drawing code paints into this frame.
        Engine.graphics = graphics;

        this.paintCount += 1;
        this.frameCount += 1;

        // Mode 1 paints the board and mode 2 paints the menu. If the target is missing, the method
        // returns early, which skips the effects and leaves repaintPending set.
        if (mode == 1) {
            if (Mid.board == null) {
                return;
            }
            Mid.board.paint(graphics);
        } else if (mode == 2) {
            if (Mid.menuScreen == null) {
                return;
            }
            Mid.menuScreen.paint(graphics);
        }

        Backdrop.advanceEffects();
        Backdrop.drawEffects(frameGraphics);

        // While effects run, every layer is flagged dirty so the next frame repaints underneath
        // them.
        if (Backdrop.effectsActive) {
            redrawAll();
        }

        repaintPending = false;
    }

    public static final void redrawAll() {
        GameScreen2.needsRedraw = true;
        GameScreen2.hudFullRedraw = true;
        GameScreen2.hudDirty = true;
    }

    public final void KEYRELEASED(int keyCode) {
        // Negative key codes are made positive, as in KEYPRESSED, so a release clears the same
        // mask bits that the press set.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        keyState &= ~Engine.keyToMask(keyCode);
    }

    public final void KEYPRESSED(int keyCode) {
        int code = keyCode;
        if (0 > code) {
            code = -keyCode;
        }
        // Keys consumed by the command sequence never reach keyState or the active screen.
        if (handleCheat(code)) {
            return;
        }

        keyState |= Engine.keyToMask(code);

        if ((mode == 1) && (Mid.board != null)) {
            Mid.board.handleKey(code);
        } else if ((mode == 2) && (Mid.menuScreen != null)) {
            Mid.menuScreen.handleKey(code);
        }
    }

    public static final void enterMenuMode() {
        mode = 2;
    }

    public static final void enterGameMode() {
        mode = 1;
    }

    public final void showNotify() {
        visible = true;
        currentTime();
    }

    /**
     * All held keys are dropped and the board is paused, so no key stays down while the canvas is
     * hidden.
     */
    public final void hideNotify() {
        hidden = true;
        visible = false;
        currentTime();

        if (Mid.board != null) {
            Mid.board.pauseForSystem();
        }

        keyState = 0;
    }

    public static final int currentTime() {
        return (int) System.currentTimeMillis();
    }

    /**
     * Returns true once after a hide, sleeping in 100 ms steps until showNotify sets visible. An
     * exception during the sleep ends the wait early but still returns true.
     */
    public static final boolean consumeResume() {
        if (hidden) {
            hidden = false;
            try {
                while (!visible) {
                    Thread.sleep(100L);
                }
            } catch (Exception e) {
            }
            return true;
        }
        return false;
    }

    /**
     * Pound starts a sequence. Each digit shifts cheatCode left by 8 bits and adds the digit, and
     * a star after exactly two digits calls handleCommand. For example, pound, 1, 2, star builds
     * (1 << 8) + 2 = 258.
     */
    public final boolean handleCheat(int code) {
        boolean handled = false;
        if (cheatActive) {
            if ((cheatStep == 2) && (code == KEY_STAR)) {
                cheatStep += 1;
                handled = handleCommand(cheatCode, cheatStep);
                // cheatStep is always 3 at this point, so the sequence ends after every star.
                if ((handled) || (cheatStep == 3)) {
                    cheatActive = false;
                }
                return true;
            }
            if ((code >= KEY_NUM0) && (code <= KEY_NUM9)) {
                cheatCode <<= 8;
                cheatCode += (code - KEY_NUM0);
                cheatStep += 1;
                return true;
            }

            // Any other key cancels the sequence and falls through to the check below, so a pound
            // restarts the sequence and any other key is handled normally.
            cheatActive = false;
        }

        if (code == KEY_POUND) {
            cheatCode = 0;
            cheatStep = 0;
            cheatActive = true;
            return true;
        }

        return false;
    }

    /**
     * Acts only on a completed sequence (step 3). At that step it returns true for every code,
     * including codes no case matches.
     */
    public final boolean handleCommand(int code, int step) {
        if (step != 3) {
            return false;
        }
        switch (code) {
            case 2056:
                if (Mid.board != null) {
                    Mid.board.jumpToNextLevel();
                }

                if (Mid.board != null) {
                    // A level jump also marks the HUD for a full redraw so the new level's state
                    // appears.
                    GameScreen2.hudFullRedraw = true;
                    GameScreen2.hudDirty = true;
                }
                break;
            case 1285:
                if (Mid.board != null) {
                    Mid.board.moveCursorDown();
                }
                break;

            case 1286:
                if (Mid.board != null) {
                    Mid.board.moveCursorUp();
                }
                break;
            case 1287:
                if (Mid.board != null) {
                    Mid.board.shiftBoardDown();
                }
                break;
        }

        return true;
    }


}
