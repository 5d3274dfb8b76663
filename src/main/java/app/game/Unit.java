package app.game;

// One ball on the playing field.  It carries its group, position,
// kind and press-animation state.

public final class Unit {

    public int     group;
    public int     posX;
    public int     posY;
    public int     kind;
    public int     state;

    public boolean selected;
    public boolean hidden;
    public boolean flipped;
    public boolean hasBadge;

    public static boolean paused;
    public static boolean pauseSaved;

    public static int frameIndex;
    public static int maxX;
    public static int maxY;

    public static int cellWidth;
    public static int cellHeight;

    public static final void pause() {
        pauseSaved = !paused;
        paused     = true;
    }

    public static final void resume() {
        pauseSaved = paused;
        paused     = false;
    }

    public Unit(int kind, int group, int posX, int posY) {
        this.kind     = kind;
        this.group    = group;
        this.posX     = posX;
        this.posY     = posY;
        this.state    = 0;
        this.selected = false;
        this.hidden   = false;
        this.flipped  = false;

        switch (this.kind) {
            case 2:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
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
        this.group    = other.group;
        this.posX     = other.posX;
        this.posY     = other.posY;
        this.kind     = other.kind;
        this.setState(other.state);

        if (other.selected) this.select();
        else                this.deselect();

        this.hidden   = other.hidden;
        this.flipped  = other.flipped;
        this.hasBadge = other.hasBadge;
    }

    // Map a unit kind + flip flag to its sprite index in the ball font.
    public static final int spriteForKind(int kind, boolean flipped) {
        switch (kind) {
            case 0:  return 2;
            case 1:  return 3;
            case 4:  return 1;
            case 10: return 5;
            case 11: return 4;
            case 12: return 6;
            case 3:  return flipped ? 8 : 7;

            default:
                return 0;
        }
    }

    // Kind → sprite index drawn while the unit is fully pressed.
    public static final int spriteForState(int state) {
        switch (state) {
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
    public static final int shiftedSpriteForState(int state) {
        switch (state) {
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
        int oldY = this.posY;
        if ((this.posY += 6) > maxY) this.posY = maxY;

        if (this.posY != oldY) {
            int top = oldY;
            for (int k = 0; k < PlayScreen.ballCount; ++k) {
                if (PlayScreen.balls[k].posX == this.posX
                        && PlayScreen.balls[k].posY < top) {
                    top = PlayScreen.balls[k].posY;
                }
            }
            int sprite = spriteForKind(this.kind, this.flipped);
            PlayScreen.addLine(this.posX, top,
                    PlayScreen.ballFont.frameWidth(sprite),
                    this.posY + PlayScreen.ballFont.frameHeight(sprite) - top,
                    1);
        }
    }

    public static final boolean overlaps(int ax, int ay, int aw, int ah,
                                         int bx, int by, int bw, int bh) {
        if (ax <= bx + bw && ax + aw >= bx && ay <= by + bh && ay + ah >= by)
            return true;
        return false;
    }

    public static final void drawAll(ClipStack clip) {
        if (!MarkupCanvas.repaintedLast && !pauseSaved) {
            if (PlayScreen.highScore > 0) {
                clip.pushClipRect(0, 0,
                        MarkupCanvas.screenWidth, MarkupCanvas.screenHeight);
                for (int i = 0; i < PlayScreen.highScore; ++i) {
                    if ((PlayScreen.paintFlag & PlayScreen.hitBoxes[i][4]) == 0) continue;
                    int bx = PlayScreen.hitBoxes[i][0];
                    int by = PlayScreen.hitBoxes[i][1];
                    int bw = PlayScreen.hitBoxes[i][2];
                    int bh = PlayScreen.hitBoxes[i][3];
                    for (int k = 0; k < PlayScreen.ballCount; ++k) {
                        Unit u = PlayScreen.balls[k];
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
            pauseSaved = false;
            for (int k = 0; k < PlayScreen.ballCount; ++k) {
                PlayScreen.balls[k].drawUnit(clip);
            }
        }
    }

    // Change the draw state, marking the affected sprite area for redraw.
    public final void setState(int newState) {
        if (this.state == 2 || newState == 2) {
            int sprite = spriteForState(this.kind);
            PlayScreen.addLine(this.posX - 3, this.posY - 3,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        } else if (this.state == 1 || newState == 1) {
            int sprite = shiftedSpriteForState(this.kind);
            PlayScreen.addLine(this.posX - 1, this.posY - 1,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        } else {
            int sprite = spriteForKind(this.kind, this.flipped);
            PlayScreen.addLine(this.posX, this.posY,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        }

        this.state = newState;
    }

    // Render one unit, advancing its press animation state.
    public final void drawUnit(ClipStack clip) {
        if (this.state == 2) {
            int sprite;
            if (this.kind == 3 && !this.flipped) {
                sprite = spriteForKind(this.kind, this.flipped);
                PlayScreen.ballFont.drawFrame(clip, sprite,
                        this.posX, this.posY, 20);
            } else {
                sprite = spriteForState(this.kind);
                PlayScreen.ballFont.drawFrame(clip, sprite,
                        this.posX - 3, this.posY - 3, 20);
            }
            this.setState(3);
        } else if (this.state == 1) {
            if (this.kind != 3 || this.flipped) {
                int sprite = shiftedSpriteForState(this.kind);
                PlayScreen.ballFont.drawFrame(clip, sprite,
                        this.posX - 1, this.posY - 1, 20);
            }
            this.setState(2);
        } else if (this.state == 0) {
            int sprite = spriteForKind(this.kind, this.flipped);
            PlayScreen.ballFont.drawFrame(clip, sprite,
                    this.posX, this.posY, 20);

            // Group number, unless paused.
            if (!paused) {
                if (this.group >= 0) {
                    int digitOffset = this.group + 1 - 1;
                    PlayScreen.bigFont.drawFrame(clip,
                            0 + digitOffset,
                            this.posX + Unit.cellWidth / 2,
                            this.posY + Unit.cellHeight / 2,
                            3);
                } else {
                    PlayScreen.bigFont.drawFrame(clip, -this.group - 1,
                            this.posX + Unit.cellWidth / 2,
                            this.posY + Unit.cellHeight / 2,
                            3);

                    // Marker glyph 16 for negative groups, kept below the badge.
                    int dy = this.posY;
                    int yO = (this.hasBadge
                                  && badgeSprite(this.kind) != 15
                                  && (Unit.cellHeight
                                      - PlayScreen.bigFont.frameHeight(16)) / 2
                                     < PlayScreen.bigFont.frameHeight(badgeSprite(this.kind)))
                            ? PlayScreen.bigFont.frameHeight(badgeSprite(this.kind))
                            : (Unit.cellHeight
                                   - PlayScreen.bigFont.frameHeight(16)) / 2;
                    PlayScreen.bigFont.drawFrame(clip, 16,
                            this.posX + (Unit.cellWidth
                                        - PlayScreen.bigFont.frameWidth(-this.group - 1)) / 2,
                            dy + yO, 24);
                }
            }

            // Selection overlay.
            if (this.selected) {
                PlayScreen.bubbleSprites.drawFrame(clip, 13,
                        this.posX, this.posY, 20);
            }

            // Optional kind badge.
            if (this.hasBadge) {
                int badge = badgeSprite(this.kind);
                if (badge != 15) {
                    PlayScreen.bigFont.drawFrame(clip, badge,
                            this.posX, this.posY, 20);
                }
            }
        }
    }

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

    public static final void dropAll() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u = PlayScreen.balls[k];
            if (u.group < 0) {
                u.select();
                if (u.kind != 3 || u.flipped) u.setState(1);
            }
        }
    }

    public final void dropSameGroup() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u = PlayScreen.balls[k];
            if (this.group == u.group) {
                u.select();
                if (u.kind != 3 || u.flipped) u.setState(1);
            }
        }
    }

    public final void dropAdjacent() {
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
                if (u.kind != 3 || u.flipped) u.setState(1);
            }
        }
    }

    public final void pushDown() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posY + Unit.cellHeight == u.posY
                    && this.posX == u.posX) {
                u.select();
                u.pushDown();
                u.pushLeft();
                u.pushRight();
            }
        }
    }

    public final void pushUp() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posX == u.posX
                    && this.posY - PlayScreen.ballFont.frameHeight(0) == u.posY) {
                u.select();
                u.pushUp();
                u.pushLeft();
                u.pushRight();
            }
        }
    }

    public final void pushLeft() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posX - PlayScreen.ballFont.frameWidth(0) == u.posX
                    && this.posY == u.posY) {
                u.select();
                u.pushLeft();
                u.pushDown();
                u.pushUp();
            }
        }
    }

    public final void pushRight() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            Unit u;
            if ((u = PlayScreen.balls[k]) != this && !u.selected
                    && this.kind == u.kind
                    && this.posX + PlayScreen.ballFont.frameWidth(0) == u.posX
                    && this.posY == u.posY) {
                u.select();
                u.pushRight();
                u.pushDown();
                u.pushUp();
            }
        }
    }

    public final void select() {
        if (!this.selected) {
            int sprite = spriteForKind(this.kind, this.flipped);
            PlayScreen.addLine(this.posX, this.posY,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        }
        this.selected = true;
    }

    public final void deselect() {
        if (this.selected) {
            int sprite = spriteForKind(this.kind, this.flipped);
            PlayScreen.addLine(this.posX, this.posY,
                    PlayScreen.ballFont.frameWidth(sprite),
                    PlayScreen.ballFont.frameHeight(sprite), 1);
        }
        this.selected = false;
    }

    public final void toggleSelect() {
        int sprite = spriteForKind(this.kind, this.flipped);
        PlayScreen.addLine(this.posX, this.posY,
                PlayScreen.ballFont.frameWidth(sprite),
                PlayScreen.ballFont.frameHeight(sprite), 1);
        this.selected = !this.selected;
    }

    public static final void deselectAll() {
        for (int k = 0; k < PlayScreen.ballCount; ++k) {
            PlayScreen.balls[k].deselect();
        }
    }

    public static final void draw(ClipStack clip, int kind, boolean flipped,
                                        int x, int y) {
        if (kind == 3 && !flipped) {
            int sprite = spriteForKind(kind, flipped);
            PlayScreen.ballFont.drawFrame(clip, sprite, x, y, 20);
        } else {
            int sprite = spriteForState(kind);
            PlayScreen.ballFont.drawFrame(clip, sprite, x - 3, y - 3, 20);
        }
    }

    // Draw a unit sprite with its group number and kind badge.
    public static final void draw(ClipStack clip,
                                                 int kind, boolean flipped,
                                                 int badge,
                                                 int x, int y) {
        int sprite = spriteForKind(kind, flipped);
        PlayScreen.ballFont.drawFrame(clip, sprite, x, y, 20);

        if (badge > 0) {
            PlayScreen.bigFont.drawFrame(clip, 0 + (badge - 1),
                    x + Unit.cellWidth / 2,
                    y + Unit.cellHeight / 2, 3);
        } else if (badge < 0) {
            PlayScreen.bigFont.drawFrame(clip, 0 + (-badge - 1),
                    x + Unit.cellWidth / 2,
                    y + Unit.cellHeight / 2, 3);
            PlayScreen.bigFont.drawFrame(clip, 16,
                    x + (Unit.cellWidth
                        - PlayScreen.bigFont.frameWidth(-badge - 1)) / 2,
                    y + Unit.cellHeight / 2, 10);
        }

        int extra = badgeSprite(kind);
        if (extra != 15) {
            PlayScreen.bigFont.drawFrame(clip, extra, x, y, 20);
        }
    }
}
