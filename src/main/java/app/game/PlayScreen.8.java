package app.game;
import javax.microedition.lcdui.Image;

public final class PlayScreen extends MarkupCanvas {
   
private int panelHeight;
private static int frameCounter;
private static Image[] images = new Image[18];
private int savedScroll;
private int listWidth;
private int nameWidth;
private int countWidth;
private int helpWidth;
private int gridRow;
private int aboutWidth;
private int focusIndex;
private static StringBuffer[] lines2 = new StringBuffer[16];
private static int lineCount2;
private static int blockHeight;
private static int lastFrame;
private int lastIndex;
private static boolean paused2;
private static boolean boardDirty;
private static String title;
private static byte fadeStep;
private static int score;
private static byte level;
private static boolean compact;
private static byte phase;
public static boolean actionHandled;
private static int[] bestScores = new int[5];
private static int[] rankScores = new int[5];
private static byte[] flags = new byte[7];
private static boolean dirty2;
public static SpriteSheet ballFont = new SpriteSheet();
private static byte stage;
private static int bonusTimer;
public static final int[][] bitTable;
private int boxX2;
private int boxY2;
private int boxWidth2;
private int boxHeight2;
    
private void applyMenuAction() {
    int n;
    // entries at 1000 and above carry an immediate action
    if ((n = tempBuffer[localIndex]) >= 1000) {
        n -= 1000;
        if (n == 1 && GMIDlet.languageCodes != null && GMIDlet.languageCodes.length > 1) {
            byte b = (byte)(GMIDlet.languageIndex + 1);
            if (b >= GMIDlet.languageCodes.length) {
                b = 0;
            }
            flags[6] = b;
            GMIDlet.instance.setLanguage(b);
            GMIDlet.languageIndex = b;
            listWidth = 0;
            nameWidth = 0;
            helpWidth = 0;
            countWidth = 0;
            aboutWidth = 0;
            gridRow = 0;
            focusIndex = 0;
            setSoftKeyLabels(17, 13);
            forceRepaint = true;
            moved = true;
            dirty2 = true;
        }
        else if (n == 3) {
            boxX2 = localIndex;
            boxY2 = savedScroll;
            postKey(52, true);
        }
        n += 1000;
    }
    switch (n) {
		case 11: {
			switch (currentScreen) {
				case 15:
				case 19:
				case 21:
				case 23: {
					if (!isJustReleased(16448L) && !isJustReleased(8208L)) {
						postKey(lastIndex, true);
					}
					break;
				}
				case 24:
				case 25: {
					postKey(23, true);
					break;
				}
			}
			break;
		}
		case 14: {
			boxX2 = localIndex;
			boxY2 = savedScroll;
			postKey(22, true);
			break;
		}
		case 41: {
			boxX2 = localIndex;
			boxY2 = savedScroll;
			postKey(19, true);
			break;
		}
		case 42: {
			flags[0] = (byte)(1 - flags[0]);
			if (flags[0] == 0) {
				requestMute(true);
			}
			else {
				requestMute(false);
				if (previousScreen == 12) {
					applySetting(1, true);
				}
			}
			dirty2 = true;
			break;
		}
		case 43: {
			flags[1] = (byte)((flags[1] == 0) ? 1 : 0);
			dirty2 = true;
			break;
		}
		case 44: {
			flags[2] = (byte)((flags[2] == 0) ? 1 : 0);
			dirty2 = true;
			break;
		}
		case 45: {
			if (isJustReleased(8208L)) {
				--flags[3];
			}
			else {
				++flags[3];
			}
			if (flags[3] > 9) {
				flags[3] = 0;
			}
			else if (flags[3] < 0) {
				flags[3] = 9;
			}
			dirty2 = true;
			requestVolume((flags[3] + 1) * 100 / 10);
			break;
		}
		case 46: {
			if (isJustReleased(8208L)) {
				--flags[4];
			}
			else {
				++flags[4];
			}
			if (flags[4] > 2) {
				flags[4] = 0;
			}
			else if (flags[4] < 0) {
				flags[4] = 2;
			}
			dirty2 = true;
			break;
		}
		case 47: {
			flags[5] = (byte)((flags[5] == 0) ? 1 : 0);
			dirty2 = true;
			break;
		}
		case 50: {
			boxX2 = localIndex;
			boxY2 = savedScroll;
			postKey(21, true);
			break;
		}
		case 55: {
			boxX2 = localIndex;
			boxY2 = savedScroll;
			postKey(27, true);
			break;
		}
		case 56: {
			postKey(26, true);
			break;
		}
		case 82: {
			boxX2 = localIndex;
			boxY2 = savedScroll;
			postKey(23, true);
			break;
		}
		case 83: {
			boxX2 = localIndex;
			boxY2 = savedScroll;
			postKey(15, true);
			break;
		}
		case 88: {
			requestStop();
			postKey(35, true);
			break;
		}
		case 89: {
			boxWidth2 = localIndex;
			boxHeight2 = savedScroll;
			if (currentScreen == 21) {
				postKey(32, true);
				break;
			}
			compact = true;
			if (bestScores[0] != -1) {
				postKey(24, true);
				break;
			}
			score = 0;
			frameCounter = -1;
			level = 1;
			stage = 1;
			bonusTimer = ((flags[2] == 1) ? 0 : 1);
			postKey(33, true);
			break;
		}
		case 90: {
			boxWidth2 = localIndex;
			boxHeight2 = savedScroll;
			if (currentScreen == 21) {
				postKey(31, true);
				break;
			}
			if (GMIDlet.demoMode) {
				postKey(53, true);
				break;
			}
			compact = false;
			score = 0;
			level = 1;
			fadeStep = 1;
			postKey(25, true);
			break;
		}
		case 91: {
			if (bestScores[0] != -1) {
				postKey(28, true);
				break;
			}
			level = 1;
			stage = 1;
			bonusTimer = ((flags[2] == 1) ? 0 : 1);
			postKey(33, true);
			break;
		}
		case 92: {
			if (bestScores[0] != -1) {
				compact = true;
				resetMediaState();
				bonusTimer = 1;
				postKey(33, true);
				break;
			}
			fadeStep = 0;
			actionHandled = false;
			break;
		}
		case 93:
		case 94:
		case 95:
		case 96:
		case 97: {
			level = 1;
			stage = (byte)(localIndex + 1);
			bonusTimer = ((flags[2] == 1) ? 0 : 1);
			postKey(33, true);
			break;
		}
		case 98: {
			boxWidth2 = localIndex;
			boxHeight2 = savedScroll;
			postKey(16, true);
			break;
		}
		case 100: {
			boxWidth2 = localIndex;
			boxHeight2 = savedScroll;
			postKey(17, true);
			break;
		}
		case 102: {
			boxWidth2 = localIndex;
			boxHeight2 = savedScroll;
			postKey(18, true);
			break;
		}
		case 124: {
			if (!isJustReleased(16448L) && !isJustReleased(8208L)) {
				postKey(29, true);
			}
			break;
		}
		case 125: {
			if (!isJustReleased(16448L) && !isJustReleased(8208L)) {
				postKey(30, true);
			}
			break;
		}
	}
    actionHandled = false;
    moved = true;
}

    public final void appendFlagNames(final StringBuffer sb, final int mask) {
        boolean first = true;
        for (int i = 0; i < 20; ++i) {
            if ((mask & PlayScreen.bitTable[i][0]) != 0x0) {
                if (!first) {
                    sb.append(", ");
                }
                // negative entries encode a number instead of a label index
                if (PlayScreen.bitTable[i][1] < 0) {
                    sb.append(-(PlayScreen.bitTable[i][1] + 1));
                }
                else {
                    sb.append(PlayScreen.spareLabels[PlayScreen.bitTable[i][1]]);
                }
                first = false;
            }
        }
    }
    
    private static void setWrappedText(final int font, final String text, final int maxWidth) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(text);
        wrapText(font, scratchBuffer, maxWidth);
    }
    
    private static void wrapText(final int font, final StringBuffer sb, final int maxWidth) {
        int line = 0;
        int lineWidth = 0;
        int breakPos = 0;
        int i = 0;
        if (PlayScreen.lines2[0] == null) {
            PlayScreen.lines2[0] = new StringBuffer();
        }
        PlayScreen.lines2[0].setLength(0);
        while (i < sb.length()) {
            final char ch = sb.charAt(i);
            final int charWidth = BitmapFont.charWidth(font, ch);
            if ((ch == '\\' && sb.charAt(i + 1) == 'n') || ch == '\n' || lineWidth + BitmapFont.charWidth(font, ch) > maxWidth) {
                if (line + 1 == PlayScreen.lines2.length) {
                    final StringBuffer[] grown = new StringBuffer[line * 2];
                    for (int j = 0; j < line + 1; ++j) {
                        grown[j] = PlayScreen.lines2[j];
                        PlayScreen.lines2[j] = null;
                    }
                    PlayScreen.lines2 = grown;
                }
                if (PlayScreen.lines2[line + 1] == null) {
                    PlayScreen.lines2[line + 1] = new StringBuffer();
                }
                PlayScreen.lines2[line + 1].setLength(0);
                lineWidth = 0;
                if ((ch == '\\' && sb.charAt(i + 1) == 'n') || ch == '\n') {
                    if (ch != '\n') {
                        ++i;
                    }
                }
                else if (BitmapFont.substringWidth(font, PlayScreen.lines2[line].toString(), breakPos, PlayScreen.lines2[line].length()) + charWidth < maxWidth) {
                    // move the last word to the next line
                    final int length = PlayScreen.lines2[line].length();
                    for (int k = breakPos; k < length; ++k) {
                        lineWidth += BitmapFont.charWidth(font, PlayScreen.lines2[line].charAt(breakPos));
                        PlayScreen.lines2[line + 1].append(PlayScreen.lines2[line].charAt(breakPos));
                        PlayScreen.lines2[line].deleteCharAt(breakPos);
                    }
                    lineWidth += charWidth;
                    PlayScreen.lines2[line + 1].append(ch);
                }
                else {
                    PlayScreen.lines2[line + 1].append(ch);
                    lineWidth = charWidth;
                }
                breakPos = 0;
                ++line;
            }
            else {
                lineWidth += charWidth;
                PlayScreen.lines2[line].append(ch);
                if (ch == ' ' || ch == '.' || ch == '@') {
                    breakPos = PlayScreen.lines2[line].length();
                }
            }
            ++i;
        }
        PlayScreen.blockHeight = (PlayScreen.lineCount2 = line + 1) * BitmapFont.getGlyphHeight(font);
        PlayScreen.lastFrame = 0;
        for (int l = 0; l < PlayScreen.lineCount2; ++l) {
            final int stringWidth;
            if ((stringWidth = BitmapFont.stringWidth(font, PlayScreen.lines2[l].toString())) > PlayScreen.lastFrame) {
                PlayScreen.lastFrame = stringWidth;
            }
        }
    }
    
    private static void drawAlignedText(final ClipStack clipStack, final StringBuffer sb, final int font, int x, int y, final int width, final int height, int anchor) {
        if ((anchor & 0x1) != 0x0) {
            x += width / 2;
        }
        else if ((anchor & 0x8) != 0x0) {
            x += width;
        }
        if ((anchor & 0x2) != 0x0) {
            y = y + height / 2 - PlayScreen.lineCount2 * BitmapFont.getGlyphHeight(font) / 2;
            anchor &= 0xFFFFFFFD;
        }
        else if ((anchor & 0x20) != 0x0) {
            y = y + height - PlayScreen.lineCount2 * BitmapFont.getGlyphHeight(font);
            anchor &= 0xFFFFFFDF;
        }
        drawMultiline(font, sb.toString(), x, y, width, height, anchor);
    }
    
    private static void drawMultiline(final int font, final String text, int x, int y, final int width, final int height, final int anchor) {
        final String[] lines = GMIDlet.wrapText(text, width, font);
        for (int i = 0; i < lines.length; ++i) {
            BitmapFont.drawString(font, lines[i], x, y, anchor);
            y += BitmapFont.getGlyphHeight(font);
        }
    }
    
    public final void onCommand(final int n) {
        final int glyphHeight = BitmapFont.getGlyphHeight(0);
        final int third = glyphHeight / 3;
        final int padding = 2;
        this.itemHeight = (this.itemWidth = 0);
        if (n < 4) {
            final int width = PlayScreen.ballFont.getWidth(0);
            this.itemWidth = BitmapFont.stringWidth(0, PlayScreen.spareLabels[9]) + width * 4 + BitmapFont.stringWidth(0, PlayScreen.spareLabels[7]) + padding;
        }
        switch (n) {
            case 1: {
                this.itemHeight = glyphHeight + padding + PlayScreen.ballFont.getHeight(0);
                break;
            }
            case 2: {
                this.itemHeight = third + 1 + (third + 1) + (third + 1) + PlayScreen.ballFont.getHeight(0);
                break;
            }
            case 3: {
                this.itemHeight = glyphHeight + padding;
                break;
            }
            case 0: {
                this.itemHeight = glyphHeight + padding + (third + 1) * 3;
                break;
            }
            case 4:
            case 5:
            case 6: {
                this.itemWidth = 6 * (BitmapFont.stringWidth(0, PlayScreen.spareLabels[29]) + 4) + 7;
                this.itemHeight = glyphHeight;
                break;
            }
            case 7:
            case 8: {
                this.itemWidth = 18;
                this.itemHeight = glyphHeight;
                break;
            }
            case 9:
            case 10:
            case 11:
            case 12:
            case 13: {
                this.itemWidth = BitmapFont.stringWidth(0, "0") + padding;
                this.itemHeight = glyphHeight + 4;
                break;
            }
        }
    }
}
