/*
 * Models one ball on a grid, with its value, kind, position, selection and press-animation state,
 * plus static grid geometry and number-visibility flags that every unit reads. Mutators such as
 * setState, select, deselect, toggleSelect and moveDown queue a redraw box through
 * PlayScreen.addRedrawBox before they change anything visible. drawAll later repaints only the
 * units that overlap those boxes, or every unit when a full repaint or a number-visibility change
 * is flagged. The press animation moves from state 1 to 2 to 3 as units are drawn or advanced. The
 * selection helpers scan PlayScreen.balls by exact pixel offsets.
 */
package app.game;

// One ball on the playing field.  It carries its value, position,
// kind and press-animation state.

public final class Unit {

    /**
     * Drawn as a number when numbers are shown; a negative value is drawn from its magnitude's
     * frame plus marker glyph 16.
     */
    public int     value;
    public int     posX;
    public int     posY;
    public int     kind;
    /**
     * 0 draws the normal ball, 1 half pressed, 2 fully pressed; drawUnit draws nothing in state 3,
     * which is where the press animation ends.
     */
    public int     state;

    public boolean selected;
    public boolean removed;
    public boolean cracked;
    public boolean hasBadge;

    public static boolean numbersHidden;
    /**
     * Set only when a hide or show call actually flips numbersHidden; drawAll clears it after
     * forcing a full repaint.
     */
    public static boolean numbersChanged;

    public static int gridLeft;
    public static int gridTop;
    /**
     * Lowest posY that moveDown allows.
     */
    public static int maxY;

    /**
     * Grid step used for neighbour tests, overlap tests and centring of the number.
     */
    public static int cellWidth;
    public static int cellHeight;

    public static final void hideNumbers() {
        // Computed before the assignment, so it is true only on a real flip; calling this when
        // numbers are already hidden leaves it false.
        numbersChanged = !numbersHidden;
        numbersHidden  = true;
    }

    public static final void showNumbers() {
        numbersChanged = numbersHidden;
        numbersHidden  = false;
    }

    public Unit(int kind, int value, int posX, int posY) {
        this.kind     = kind;
        this.value    = value;
        this.posX     = posX;
        this.posY     = posY;
        this.state    = 0;
        this.selected = false;
        this.removed  = false;
        this.cracked  = false;

        switch (this.kind) {
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Kinds 2, 5, 6, 7, 8 and 9 are exactly the kinds for which badgeSprite returns
                // something other than 15.
                this.hasBadge = true;
                break;

            case 0:
            case 1:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12:
            default:
                this.hasBadge = false;
                break;
        }
    }

    // Copy all attributes from another unit.
    public final void copyFrom(Unit other) {
        // Position and kind are copied before setState, so the redraw box that setState queues
        // uses the other unit's kind and position.
        this.value    = other.value;
        this.posX     = other.posX;
        this.posY     = other.posY;
        this.kind     = other.kind;
        // State and selection go through setState, select and deselect rather than plain
        // assignment, so the needed redraw boxes are queued.
        this.setState(other.state);

        if (other.selected) this.select();
        else                this.deselect();

        this.removed  = other.removed;
        this.cracked  = other.cracked;
        this.hasBadge = other.hasBadge;
    }

    // Map a unit kind + flip flag to its sprite index in the ball font.
    public static final int spriteForKind(int kind, boolean cracked) {
        // Kind 3 is the only kind whose sprite depends on cracked; any unlisted kind falls back to
        // frame 0.
        switch (kind) {
            case 0:  return 2;
            case 1:  return 3;
            case 4:  return 1;
            case 10: return 5;
            case 11: return 4;
            case 12: return 6;
            case 3:  return cracked ? 8 : 7;

            default:
                return 0;
        }
    }

    // Kind → sprite index drawn while the unit is fully pressed.
    public static final int pressedSpriteForKind(int kind) {
        // drawUnit draws these frames shifted by (-3, -3), so they extend past the cell.
        switch (kind) {
            case 0:  return 11;
            case 1:  return 12;
            case 3:  return 16;
            case 4:  return 10;
            case 10: return 14;
            case 11: return 13;
            case 12: return 15;
            default: return 9;
        }
    }

    // Kind → sprite index drawn while the unit is half pressed.
    public static final int halfPressedSpriteForKind(int kind) {
        // These frames are drawn shifted by (-1, -1).
        switch (kind) {
            case 0:  return 19;
            case 1:  return 20;
            case 3:  return 24;
            case 4:  return 18;
            case 10: return 22;
            case 11: return 21;
            case 12: return 23;
            default: return 17;
        }
    }

    // Badge graphic overlaid on a tile; 15 means no badge.
    public static final int badgeSprite(int kind) {
        // drawUnit and both draw overloads skip drawing when they get 15.
        switch (kind) {
            case 2:  return 11;
            case 5:  return 10;
            case 6:  return 12;
            case 7:  return 9;
            case 8:  return 14;
            case 9:  return 13;
            default: return 15;
        }
    }

    // ----- Game logic ----------------------------------------------

    // Move this unit down by 6 pixels, capped at maxY, and mark the
    // covered column area for redraw.
    public final void moveDown() {
        // Example: with posY 100 and maxY 103, posY becomes 103. A unit already at maxY does not
        // move and queues no box.
        int oldY = this.posY;
        if ((this.posY += 6) > maxY) this.posY = maxY;

        if (this.posY != oldY) {
            // The box is extended up to the highest ball in the same column, so the balls stacked
            // above are repainted as well.
            int top = oldY;
            for (int k = 0; k < PlayScreen.ballCount; ++k) {
                if (PlayScreen.balls[k].posX == this.posX
                        && PlayScreen.balls[k].posY < top) {
                    top = PlayScreen.balls[k].posY;
                }
            }
            int sprite = spriteForKind(this.kind, this.cracked);
            PlayScreen.addRedrawBox(this.posX, top,
                    PlayScreen.ballFont.frameWidth(sprite),
                    this.posY + PlayScreen.ballFont.frameHeight(sprite) - top,
                    1);
        }
    }

    /**
     * Edges are inclusive, so rectangles that only touch count: ax 0, aw 10 and bx 10 gives true.
     */
    public static final boolean overlaps(int ax, int ay, int aw, int ah,
                                         int bx, int by, int bw, int bh) {
        // Every ball is compared using one cell's size, not its actual sprite size.
        if (ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by)
            return true;
        return false;
    }

    public static final void drawAll(ClipStack clip) {
        // This is the incremental path, used when neither a full repaint nor a number-visibility
        // change is pending.
        if (!MarkupCanvas.repaintedLast && !numbersChanged) {
            if (PlayScreen.redrawBoxCount > 0) {
                clip.pushClipRect(0, 0,
                        MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                for (int i = 0; i < PlayScreen.redrawBoxCount; ++i) {
                    // Column 4 of a box is a mask that must share a bit with paintFlag. Every box
                    // in this file is queued with mask 1.
                    if ((PlayScreen.paintFlag & PlayScreen.redrawBoxes[i][4]) == 0) continue;
                    int bx = PlayScreen.redrawBoxes[i][0];
                    int by = PlayScreen.redrawBoxes[i][1];
                    int bw = PlayScreen.redrawBoxes[i][2];
                    int bh = PlayScreen.redrawBoxes[i][3];
                    for (int k = 0; k < PlayScreen.ballCount; ++k) {
                        Unit u = PlayScreen.balls[k];
                        // A ball that overlaps several boxes is drawn once per box, and each
                        // drawUnit call may advance its state.
                        if (overlaps(bx, by, bw, bh,
                                     u.posX, u.posY,
                                     Unit.cellWidth, Unit.cellHeight)) {
                            u.drawUnit(clip);
                        }
                    }
                }
                clip.popClip();
            }
        } else {
            // A full repaint, or a change in number visibility, redraws every ball whatever boxes
            // are queued.
            numbersChanged = false;
            for (int k = 0; k < PlayScreen.ballCount; ++k) {
                PlayScreen.balls[k].drawUnit(clip);
            }
        }
    }

    // Change the draw state, marking the affected sprite area for redraw.
    public final void setState(int newState) {
        // The box covers the larger of the old and new sprites. Going from 2 to 3 clears the whole
        // pressed frame at (-3, -3), not just the normal sprite.
        if (this.state == 2 || newState == 2) {
            int sprite = pressedSpriteForKind(this.kind);
            PlayScreen.addRedrawBox(this.posX - 3, this.posY - 3,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        } else if (this.state == 1 || newState == 1) {
            int sprite = halfPressedSpriteForKind(this.kind);
            PlayScreen.addRedrawBox(this.posX - 1, this.posY - 1,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        } else {
            int sprite = spriteForKind(this.kind, this.cracked);
            PlayScreen.addRedrawBox(this.posX, this.posY,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        }

        this.state = newState;
    }

    // Render one unit, advancing its press animation state.
    public final void drawUnit(ClipStack clip) {
        // Drawing advances the animation: state 2 is drawn and becomes 3, and state 1 is drawn and
        // becomes 2. So a press shows over two draws and then the unit stops being painted.
        if (this.state == 2) {
            int sprite;
            // An uncracked kind 3 has no pressed look: in state 2 it draws its normal sprite at
            // its own position, and in state 1 it draws nothing.
            if (this.kind == 3 && !this.cracked) {
                sprite = spriteForKind(this.kind, this.cracked);
                PlayScreen.ballFont.drawFrame(clip, sprite,
                        this.posX, this.posY, 20);
            } else {
                sprite = pressedSpriteForKind(this.kind);
                PlayScreen.ballFont.drawFrame(clip, sprite,
                        this.posX - 3, this.posY - 3, 20);
            }
            this.setState(3);
        } else if (this.state == 1) {
            if (this.kind != 3 || this.cracked) {
                int sprite = halfPressedSpriteForKind(this.kind);
                PlayScreen.ballFont.drawFrame(clip, sprite,
                        this.posX - 1, this.posY - 1, 20);
            }
            this.setState(2);
        } else if (this.state == 0) {
            int sprite = spriteForKind(this.kind, this.cracked);
            PlayScreen.ballFont.drawFrame(clip, sprite,
                    this.posX, this.posY, 20);

            // Number, unless the numbers are hidden.
            if (!numbersHidden) {
                if (this.value >= 0) {
                    // This equals value, so value 0 draws bigFont frame 0 and value 4 draws frame
                    // 4.
                    int digitOffset = this.value + 1 - 1;
                    PlayScreen.bigFont.drawFrame(clip,
                            0 + digitOffset,
                            this.posX + Unit.cellWidth / 2,
                            this.posY + Unit.cellHeight / 2,
                            3);
                } else {
                    // Negative values map to frame -value-1, so -1 draws frame 0 and -3 draws
                    // frame 2.
                    PlayScreen.bigFont.drawFrame(clip, -this.value - 1,
                            this.posX + Unit.cellWidth / 2,
                            this.posY + Unit.cellHeight / 2,
                            3);

                    // Marker glyph 16 for negative values, kept below the badge.
                    int dy = this.posY;
                    // By default the marker is centred vertically in the cell. If a badge is shown
                    // and that centre offset is smaller than the badge's height, the marker is
                    // pushed down to the badge height. Example: cellHeight 20 and glyph 16 height
                    // 6 give offset 7; a badge 9 high raises the offset to 9.
                    int markerOffset = (this.hasBadge
                                  && badgeSprite(this.kind) != 15
                                  && (Unit.cellHeight
                                      - PlayScreen.bigFont.frameHeight(16)) / 2
                                     < PlayScreen.bigFont.frameHeight(badgeSprite(this.kind)))
                            ? PlayScreen.bigFont.frameHeight(badgeSprite(this.kind))
                            : (Unit.cellHeight
                                   - PlayScreen.bigFont.frameHeight(16)) / 2;
                    PlayScreen.bigFont.drawFrame(clip, 16,
                            this.posX + (Unit.cellWidth
                                        - PlayScreen.bigFont.frameWidth(-this.value - 1)) / 2,
                            dy + markerOffset, 24);
                }
            }

            // Selection overlay.
            if (this.selected) {
                // Drawn after the number, so the selection frame lies over it.
                PlayScreen.bubbleSprites.drawFrame(clip, 13,
                        this.posX, this.posY, 20);
            }

            // Optional kind badge.
            if (this.hasBadge) {
                int badge = badgeSprite(this.kind);
                if (badge != 15) {
                    // The badge comes from bigFont at the cell's top-left, drawn last so it sits
                    // on top.
                    PlayScreen.bigFont.drawFrame(clip, badge,
                            this.posX, this.posY, 20);
                }
            }
        }
    }

    /**
     * Applies the same state steps that drawUnit applies, but without drawing; units in state 0 or
     * 3 are unchanged.
     */
    public static final void advanceAll() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            PlayScreen.balls[k].advance();
        }
    }

    public final void advance() {
        if (this.state == 2) {
            this.setState(3);
        } else if (this.state == 1) {
            this.setState(2);
        }
    }

    /**
     * Negative units are selected and start pressing. An uncracked kind 3 is selected but not
     * animated.
     */
    public static final void selectNegatives() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u = PlayScreen.balls[k];
            if (u.value < 0) {
                u.select();
                if (u.kind != 3 || u.cracked) u.setState(1);
            }
        }
    }

    public final void selectSameValue() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u = PlayScreen.balls[k];
            // There is no u == this check, so this unit is selected too, since its value equals
            // its own.
            if (this.value == u.value) {
                u.select();
                if (u.kind != 3 || u.cracked) u.setState(1);
            }
        }
    }

    /**
     * Tests the eight surrounding cells by exact multiples of cellWidth and cellHeight; this unit
     * itself is skipped.
     */
    public final void selectNeighbours() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u = PlayScreen.balls[k];
            if (u == this) continue;

            if ((this.posY + Unit.cellHeight == u.posY && this.posX - Unit.cellWidth == u.posX)
                || (this.posY + Unit.cellHeight == u.posY && this.posX == u.posX)
                || (this.posY + Unit.cellHeight == u.posY && this.posX + Unit.cellWidth == u.posX)
                || (this.posY - Unit.cellHeight == u.posY && this.posX - Unit.cellWidth == u.posX)
                || (this.posY - Unit.cellHeight == u.posY && this.posX == u.posX)
                || (this.posY - Unit.cellHeight == u.posY && this.posX + Unit.cellWidth == u.posX)
                || (this.posY == u.posY && this.posX - Unit.cellWidth == u.posX)
                || (this.posY == u.posY && this.posX + Unit.cellWidth == u.posX)) {
                u.select();
                if (u.kind != 3 || u.cracked) u.setState(1);
            }
        }
    }

    /**
     * Flood fill over same-kind units. The !u.selected guard stops revisits and ends the
     * recursion, because select sets the flag before the recursive calls. Recursion depth grows
     * with group size. From a unit found below, the search goes on below, left and right, but not
     * back up.
     */
    public final void selectSameKindBelow() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posY + Unit.cellHeight == u.posY
                    && this.posX == u.posX) {
                u.select();
                u.selectSameKindBelow();
                u.selectSameKindLeft();
                u.selectSameKindRight();
            }
        }
    }

    /**
     * Steps up by the height of ballFont frame 0 rather than cellHeight; it goes on above, left
     * and right.
     */
    public final void selectSameKindAbove() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posX == u.posX
                    && this.posY - PlayScreen.ballFont.frameHeight(0) == u.posY) {
                u.select();
                u.selectSameKindAbove();
                u.selectSameKindLeft();
                u.selectSameKindRight();
            }
        }
    }

    /**
     * Steps left by the width of ballFont frame 0; it goes on left, below and above, never back
     * right.
     */
    public final void selectSameKindLeft() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posX - PlayScreen.ballFont.frameWidth(0) == u.posX
                    && this.posY == u.posY) {
                u.select();
                u.selectSameKindLeft();
                u.selectSameKindBelow();
                u.selectSameKindAbove();
            }
        }
    }

    /**
     * Mirrors selectSameKindLeft, going on right, below and above.
     */
    public final void selectSameKindRight() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posX + PlayScreen.ballFont.frameWidth(0) == u.posX
                    && this.posY == u.posY) {
                u.select();
                u.selectSameKindRight();
                u.selectSameKindBelow();
                u.selectSameKindAbove();
            }
        }
    }

    /**
     * A redraw box is queued only when the flag actually changes, so repeated calls add no boxes.
     */
    public final void select() {
        if (!this.selected) {
            int sprite = spriteForKind(this.kind, this.cracked);
            PlayScreen.addRedrawBox(this.posX, this.posY,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        }
        this.selected = true;
    }

    public final void deselect() {
        if (this.selected) {
            int sprite = spriteForKind(this.kind, this.cracked);
            PlayScreen.addRedrawBox(this.posX, this.posY,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        }
        this.selected = false;
    }

    /**
     * Unlike select and deselect, this always queues a box, since the flag always flips.
     */
    public final void toggleSelect() {
        int sprite = spriteForKind(this.kind, this.cracked);
        PlayScreen.addRedrawBox(this.posX, this.posY,
                PlayScreen.ballFont.frameWidth(sprite),
                PlayScreen.ballFont.frameHeight(sprite), 1);
        this.selected = !this.selected;
    }

    /**
     * Each deselect queues a box only for units that were selected.
     */
    public static final void deselectAll() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            PlayScreen.balls[k].deselect();
        }
    }

    /**
     * Draws the pressed look at an arbitrary position, with no unit and no state change; an
     * uncracked kind 3 gets its plain sprite.
     */
    public static final void draw(ClipStack clip, int kind, boolean cracked,
                                        int x, int y) {
        if (kind == 3 && !cracked) {
            int sprite = spriteForKind(kind, cracked);
            PlayScreen.ballFont.drawFrame(clip, sprite, x, y, 20);
        } else {
            int sprite = pressedSpriteForKind(kind);
            PlayScreen.ballFont.drawFrame(clip, sprite, x - 3, y - 3, 20);
        }
    }

    // Draw a unit sprite with its number and kind badge.
    public static final void draw(ClipStack clip,
                                                 int kind, boolean cracked,
                                                 int number,
                                                 int x, int y) {
        // Standalone drawing that does not depend on a unit's state or on numbersHidden.
        int sprite = spriteForKind(kind, cracked);
        PlayScreen.ballFont.drawFrame(clip, sprite, x, y, 20);

        // Unlike drawUnit, number 0 draws no digit, and digits use frame number-1: number 3 draws
        // frame 2, number -3 also draws frame 2.
        if (number > 0) {
            PlayScreen.bigFont.drawFrame(clip, 0 + (number - 1),
                    x + Unit.cellWidth / 2,
                    y + Unit.cellHeight / 2, 3);
        } else if (number < 0) {
            PlayScreen.bigFont.drawFrame(clip, 0 + (-number - 1),
                    x + Unit.cellWidth / 2,
                    y + Unit.cellHeight / 2, 3);
            // The marker is placed at the cell's vertical centre with no badge adjustment, and
            // with a different anchor value than in drawUnit.
            PlayScreen.bigFont.drawFrame(clip, 16,
                    x + (Unit.cellWidth
                        - PlayScreen.bigFont.frameWidth(-number - 1)) / 2,
                    y + Unit.cellHeight / 2, 10);
        }

        int badge = badgeSprite(kind);
        if (badge != 15) {
            PlayScreen.bigFont.drawFrame(clip, badge, x, y, 20);
        }
    }
}
