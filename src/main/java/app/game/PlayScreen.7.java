package app.game;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

// Play screen: score and option records, list layout and drawing helpers.
public final class PlayScreen extends MarkupCanvas {
	private static int frameCounter;
	private static Image[] images = new Image[18];
	private boolean altLayout;
	private int cursorX;
	private int cursorY;
	private int menuRight;
	private int altRowHeight;
	private int cursorX2;
	private int clipHeight;
	private int contentHeight3;
	private int savedScroll;
	private int rowHeight;
	private int rowSpacing;
	private int headerIndex;
	private String extraLabel = new String();
	private int countWidth;
	private static StringBuffer[] lines2 = new StringBuffer[16];
	private static int lineCount2;
	private static int blockHeight;
	private static int lastFrame;
	private int progressMax;
	private int progressValue;
	private int dragStartX;
	private static int boxX;
	private static int boxY;
	private static int boxWidth;
	private static int boxHeight;
	private static boolean boardDirty;
	private static boolean firstRun;
	private static String title;
	private static boolean active;
	private static long frameTime;
	private static byte cursorStyle;
	private static int score;
	private static byte level;
	private static byte phase;
	private static byte stage;
	private static int[] scores = new int[5];
	private static int[] bestScores = new int[5];
	private static int[] counts2 = new int[5];
	private static byte[] flags = new byte[7];
	private static boolean dirty2;
	public static SpriteSheet bubbleSprites = new SpriteSheet();
	private static byte garbageKind;
	public static final String[] imageFileNames;
	public static final String[] dataFileNames;
	private Image[] buttonImages;
	public String language;

	public final void recordTime(int value) {
		int slot;
		for (slot = 0; slot < 5 && value <= counts2[slot]; slot++) {
		}
		if (slot < 5) {
			for (int i = 4; i > slot; i--) {
				counts2[i] = counts2[i - 1];
			}
			counts2[slot] = value;
		}
		dirty2 = true;
		save();
	}

	public final void recordScore() {
		if (score > 0) {
			int slot;
			for (slot = 0; slot < 5 && score <= scores[slot]; slot++) {
			}
			if (slot < 5) {
				if (frameCounter == -1 || slot < frameCounter) {
					if (slot != 4) {
						int i;
						if (frameCounter >= 0) {
							i = frameCounter - 1;
						} else {
							i = 3;
						}
						for (; i >= slot; i--) {
							scores[i + 1] = scores[i];
						}
					}
					frameCounter = slot;
				}
				scores[frameCounter] = score;
			}
		} else {
			frameCounter = -1;
		}
		bestScores[0] = score;
		bestScores[1] = frameCounter;
		bestScores[2] = level;
		bestScores[3] = garbageKind;
		bestScores[4] = cursorStyle;
		dirty2 = true;
		save();
	}

	// Record layout: 5 scores, 5 times, 5 last-game values (little-endian ints), then 7 option flags.
	public static final void save() {
		if (dirty2) {
			byte[] data = new byte[67];
			for (int i = 0; i < 5; i++) {
				data[0 + i * 4 + 0] = (byte) scores[i];
				data[0 + i * 4 + 1] = (byte) (scores[i] >>> 8);
				data[0 + i * 4 + 2] = (byte) (scores[i] >>> 16);
				data[0 + i * 4 + 3] = (byte) (scores[i] >>> 24);
			}
			for (int i = 0; i < 5; i++) {
				data[20 + i * 4 + 0] = (byte) counts2[i];
				data[20 + i * 4 + 1] = (byte) (counts2[i] >>> 8);
				data[20 + i * 4 + 2] = (byte) (counts2[i] >>> 16);
				data[20 + i * 4 + 3] = (byte) (counts2[i] >>> 24);
			}
			for (int i = 0; i < 5; i++) {
				data[40 + i * 4 + 0] = (byte) bestScores[i];
				data[40 + i * 4 + 1] = (byte) (bestScores[i] >>> 8);
				data[40 + i * 4 + 2] = (byte) (bestScores[i] >>> 16);
				data[40 + i * 4 + 3] = (byte) (bestScores[i] >>> 24);
			}
			for (int i = 0; i < 7; i++) {
				data[60 + i] = flags[i];
			}
			MarkupCanvas.saveFirstRecord(data, 67);
			dirty2 = false;
		}
	}

	public static final void nextTagSegment() {
		byte[] data = new byte[67];
		for (int i = 0; i < 5; i++) {
			data[0 + i * 4 + 0] = (byte) scores[i];
			data[0 + i * 4 + 1] = (byte) (scores[i] >>> 8);
			data[0 + i * 4 + 2] = (byte) (scores[i] >>> 16);
			data[0 + i * 4 + 3] = (byte) (scores[i] >>> 24);
		}
		for (int i = 0; i < 5; i++) {
			data[20 + i * 4 + 0] = (byte) counts2[i];
			data[20 + i * 4 + 1] = (byte) (counts2[i] >>> 8);
			data[20 + i * 4 + 2] = (byte) (counts2[i] >>> 16);
			data[20 + i * 4 + 3] = (byte) (counts2[i] >>> 24);
		}
		for (int i = 0; i < 5; i++) {
			data[40 + i * 4 + 0] = (byte) bestScores[i];
			data[40 + i * 4 + 1] = (byte) (bestScores[i] >>> 8);
			data[40 + i * 4 + 2] = (byte) (bestScores[i] >>> 16);
			data[40 + i * 4 + 3] = (byte) (bestScores[i] >>> 24);
		}
		for (int i = 0; i < 7; i++) {
			data[60 + i] = flags[i];
		}
		MarkupCanvas.loadFirstRecord(data, 67);
		for (int i = 0; i < 5; i++) {
			scores[i] = data[0 + i * 4 + 0] & 0xff;
			scores[i] |= (data[0 + i * 4 + 1] & 0xff) << 8;
			scores[i] |= (data[0 + i * 4 + 2] & 0xff) << 16;
			scores[i] |= (data[0 + i * 4 + 3] & 0xff) << 24;
		}
		for (int i = 0; i < 5; i++) {
			counts2[i] = data[20 + i * 4 + 0] & 0xff;
			counts2[i] |= (data[20 + i * 4 + 1] & 0xff) << 8;
			counts2[i] |= (data[20 + i * 4 + 2] & 0xff) << 16;
			counts2[i] |= (data[20 + i * 4 + 3] & 0xff) << 24;
		}
		for (int i = 0; i < 5; i++) {
			bestScores[i] = data[40 + i * 4 + 0] & 0xff;
			bestScores[i] |= (data[40 + i * 4 + 1] & 0xff) << 8;
			bestScores[i] |= (data[40 + i * 4 + 2] & 0xff) << 16;
			bestScores[i] |= (data[40 + i * 4 + 3] & 0xff) << 24;
		}
		for (int i = 0; i < 7; i++) {
			flags[i] = data[60 + i];
		}
		dirty2 = false;
	}

	private void resetMediaState() {
		score = bestScores[0];
		frameCounter = bestScores[1];
		level = (byte) bestScores[2];
		garbageKind = (byte) bestScores[3];
		cursorStyle = (byte) bestScores[4];
	}

	public static final void drawFrame(ClipStack g, int x, int y, int width, int height, int style) {
		switch (style & 0x300) {
		case 256:
		case 512:
			g.setColor(5340145);
			g.drawRect(x, y, width, height);
			g.drawRect(x + 1, y + 1, width - 2, height - 2);
			g.setColor(7321016);
			g.fillRect(x + 2, y + 2, width - 3, height - 3);
			break;
		default:
			break;
		}
	}

	public static final void drawCenteredLine(ClipStack g, String text, int y) {
		setWrappedText(0, text, y - 30);
		drawTextAt(g, text, y, MarkupCanvas.screenHeight - blockHeight >> 1);
	}

	public static final void drawTextAt(ClipStack g, String text, int x, int y) {
		drawMessageBox(g, 0, text, x, y);
	}

	public static final void drawMessageBox(ClipStack g, int font, String text, int y, int textY) {
		setWrappedText(font, text, y - 30);
		boxWidth = lastFrame + 8 + 2;
		boxHeight = blockHeight + 8 + 2;
		int centerX = screenWidth / 2;
		int lineY = textY;
		boxY = textY - 4 - 1;
		boxX = centerX - lastFrame / 2 - 4 - 1;
		drawFrame(g, boxX, boxY, boxWidth, boxHeight, 512);
		for (int i = 0; i < lineCount2; i++) {
			BitmapFont.drawString(font, lines2[i].toString(), centerX, lineY, 17);
			lineY += BitmapFont.getGlyphHeight(font);
		}
	}

	private Image loadImage(int index) {
		Image image = null;
		try {
			String path = "/".concat(imageFileNames[index]);
			if (language != null) {
				int dot = path.indexOf(46);
				path = path.substring(0, dot).concat("__").concat(language).concat(path.substring(dot));
			}
			byte[] bytes;
			image = Image.createImage(bytes = MarkupCanvas.loadResource(path), 0, bytes.length);
		} catch (Exception ex) {
		}
		return image;
	}

	private byte[] loadDataFile(int index) {
		byte[] bytes = null;
		try {
			if (dataFileNames[index] == null) {
				return null;
			}
			Class owner = ((Object) this).getClass();
			String name = "/".concat(dataFileNames[index]);
			String path = new StringBuffer(name.startsWith("/") ? "/b" : "/b/").append(name).toString();
			InputStream stream;
			bytes = MarkupCanvas.readStream(stream = WrapperMIDlet.getInstance().handleGetResourceAsStream(owner, path));
			stream.close();
		} catch (Throwable ex) {
		}
		return bytes;
	}

	private void startProgress(int max) {
		progressMax = max;
		progressValue = 0;
		dragStartX = 0;
		MarkupCanvas.moved = true;
	}

	private void applyVolume() {
		progressValue++;
		if (progressValue > progressMax) {
			progressValue = progressMax;
		}
		MarkupCanvas.moved = true;
	}

	private void drawProgress(ClipStack g) {
		if (MarkupCanvas.repaintedLast || MarkupCanvas.movedLast) {
			g.setColor(16711680);
			g.fillRect(15, MarkupCanvas.screenHeight - 12, MarkupCanvas.screenWidth - 30, 3);
			g.setColor(65535);
			g.fillRect(15, MarkupCanvas.screenHeight - 12, progressValue * (MarkupCanvas.screenWidth - 30) / progressMax, 3);
		}
	}

	public static final long getTimestamp() {
		return frameTime;
	}

	private static void drawBackground(ClipStack g) {
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.firstImg(images[2], screenWidth >> 1, 2, 17);
	}

	private static void applySetting(int index, boolean on) {
		if (index == 0 || index == 1 || index == 2 || index == 3) {
			requestPlay(index, on);
		}
	}

	private void layoutList(int x, int y, int w, int h, int mode) {
		cursorX = x;
		cursorY = y;
		menuRight = w;
		altRowHeight = h;
		rowSpacing = mode;
		if (rowSpacing != 1 && rowSpacing == 4) {
			w -= bubbleSprites.getWidth(19);
		}
		int maxHeight = 0;
		if (rowSpacing == 100) {
			maxHeight = 1;
		} else {
			for (int i = 0; i < itemCount; i++) {
				scratchBuffer.setLength(0);
				if (rowSpacing == 0 || rowSpacing == 2) {
					scratchBuffer.append(i + 1).append(" ");
				}
				String label;
				if (tempBuffer[i] >= 1000) {
					label = GMIDlet.labels[tempBuffer[i] - 1000];
				} else {
					label = spareLabels[tempBuffer[i]];
				}
				scratchBuffer.append(label);
				wrapText(0, MarkupCanvas.scratchBuffer, w);
				if (maxHeight < lineCount2) {
					maxHeight = lineCount2;
				}
			}
		}
		clipHeight = h;
		if (rowSpacing == 100) {
			cursorX2 = buttonImages[0].getHeight();
		} else if (rowSpacing == 4) {
			cursorX2 = bubbleSprites.getHeight(18);
		} else {
			cursorX2 = BitmapFont.getGlyphHeight(0) * maxHeight;
		}
		blockHeight = 0;
		if (headerIndex >= 0) {
			MarkupCanvas.scratchBuffer.setLength(0);
			MarkupCanvas.scratchBuffer.append(spareLabels[headerIndex]);
			wrapText(0, scratchBuffer, w);
		}
		contentHeight3 = cursorX2 * itemCount + blockHeight;
		if (contentHeight3 < clipHeight) {
			altLayout = false;
			savedScroll = 0;
			rowHeight = itemCount - 1;
			cursorY += clipHeight == contentHeight3 ? 0 : (clipHeight - contentHeight3) / 2;
			clipHeight = contentHeight3;
			return;
		}
		altLayout = true;
		int rowTop = cursorX2;
		clipHeight -= 18 + blockHeight;
		for (int i = 1; i < itemCount; i++) {
			if ((rowTop += cursorX2) > clipHeight) {
				rowHeight = i - 1;
				savedScroll = 0;
				break;
			}
		}
		clampScroll();
	}

	private void clampScroll() {
		if (altLayout) {
			if (rowHeight == 0) {
				savedScroll = currentItem;
				forceRepaint = true;
				moved = false;
				return;
			}
			if (currentItem <= savedScroll) {
				savedScroll = currentItem - 1;
				if (savedScroll < 0) {
					savedScroll = 0;
				}
				forceRepaint = true;
				moved = false;
				return;
			}
			if (currentItem >= savedScroll + rowHeight) {
				savedScroll = currentItem - rowHeight + 1;
				if (savedScroll + rowHeight > itemCount - 1) {
					savedScroll = itemCount - 1 - rowHeight;
				}
				forceRepaint = true;
				moved = false;
			}
		}
	}

	private void drawList(ClipStack g) {
		g.pushClipRect(cursorX, cursorY, menuRight, altRowHeight);
		int y = cursorY;
		BitmapFont.g = g.graphics;
		int fontHeight = BitmapFont.getGlyphHeight(0);
		if (headerIndex >= 0) {
			scratchBuffer.setLength(0);
			scratchBuffer.append(spareLabels[headerIndex]);
			wrapText(0, MarkupCanvas.scratchBuffer, menuRight);
			if (repaintedLast) {
				g.setColor(15388570);
				g.fillRect(cursorX, cursorY, menuRight, blockHeight);
				for (int i = 0; i < lineCount2; i++) {
					BitmapFont.drawString(0, lines2[i].toString(), cursorX + (menuRight >> 1), y, 17);
				}
			}
			y += fontHeight;
		}
		int arrowOffset = 0;
		if (altLayout) {
			y = cursorY + (altRowHeight - cursorX2 * (rowHeight + 1)) / 2;
		}
		boolean hasImages = buttonImages != null;
		int rowTop = y;
		if (hasImages) {
			cursorX2 = buttonImages[0].getHeight();
		} else {
			cursorX2 = fontHeight;
		}
		for (int row = 0; row <= rowHeight; row++) {
			int itemIndex = row + savedScroll;
			if (repaintedLast || movedLast && (itemIndex == currentItem || itemIndex == previousItem)) {
				if (movedLast) {
					g.intersectClip(cursorX, y, menuRight, cursorX2);
					if (rowSpacing == 0) {
						drawBackground(g);
					}
					drawFrame(g, cursorX - 4, cursorY - 4, menuRight + 8, altLayout ? altRowHeight : clipHeight + 8, rowSpacing == 0 ? 256 : 512);
					g.popClip();
				}
				int itemX = cursorX;
				if (itemIndex == currentItem) {
					if (hasImages) {
						g.setColor(16752447);
					} else {
						g.setColor(255);
					}
					g.fillRect(itemX, y, menuRight, cursorX2);
				}
				if (hasImages) {
					g.firstImg(buttonImages[itemIndex], itemX + (menuRight >> 1), y, 17);
				} else {
					int code = tempBuffer[itemIndex];
					int pad = 0;
					int rightX = cursorX + menuRight;
					scratchBuffer.setLength(0);
					if (rowSpacing == 0 || rowSpacing == 2) {
						scratchBuffer.append(itemIndex + 1).append(" ");
					}
					String label;
					if (code >= 1000) {
						label = GMIDlet.labels[code - 1000];
					} else {
						label = spareLabels[code];
					}
					scratchBuffer.append(label);
					extraLabel = "";
					if (code == 42) {
						extraLabel = extraLabel.concat(flags[0] == 0 ? spareLabels[49] : spareLabels[48]);
					} else if (code == 43) {
						extraLabel = extraLabel.concat(flags[1] == 1 ? spareLabels[48] : spareLabels[49]);
					} else if (code == 44) {
						extraLabel = extraLabel.concat(flags[2] == 1 ? spareLabels[48] : spareLabels[49]);
					} else if (code == 45) {
						extraLabel = extraLabel.concat(String.valueOf(flags[3] + 1));
					} else if (code == 46) {
						extraLabel = extraLabel.concat(spareLabels[111 + flags[4]]);
					} else if (code == 47) {
						extraLabel = extraLabel.concat(flags[5] == 1 ? spareLabels[48] : spareLabels[49]);
					} else if (code == 1001) {
						extraLabel = extraLabel.concat(GMIDlet.labels[2]);
					}
					if (extraLabel.length() > 0) {
						int textY = y + cursorX2 / 2 - BitmapFont.getGlyphHeight(0) / 2;
						BitmapFont.drawString(itemIndex == currentItem ? 1 : 0, extraLabel, rightX - 1, textY, 24);
						drawAlignedText(g, scratchBuffer, itemIndex == currentItem ? 1 : 0, itemX, y, menuRight, cursorX2, 6);
					} else {
						drawAlignedText(g, scratchBuffer, itemIndex == currentItem ? 1 : 0, itemX, y, menuRight, cursorX2, 6);
						if (rowSpacing == 4 && tempBuffer[itemIndex] != 11) {
							bubbleSprites.paintFrame(g, tempBuffer[itemIndex] == 89 ? 18 : 19, cursorX + countWidth, y + cursorX2 / 2, 10);
						}
					}
				}
			}
			y += cursorX2;
		}
		g.popClip();
		if (hasImages) {
			g.setColor(0);
			int listHeight = cursorX2 * (rowHeight + 1);
			g.drawRect(cursorX - 1, rowTop - 1, menuRight + 1, listHeight + 1);
		}
		if (altLayout) {
			int scrollX = cursorX + (menuRight - 8) / 2;
			if (hasImages) {
				scrollX = cursorX + menuRight - 12;
				arrowOffset = 16;
			}
			if (savedScroll > 0) {
				drawArrow(g, scrollX, cursorY + arrowOffset + (headerIndex >= 0 ? fontHeight : 0), 2, 6, 16752447);
			}
			if (savedScroll + rowHeight < itemCount - 1) {
				drawArrow(g, scrollX, cursorY + altRowHeight - 6 - arrowOffset, 0, 6, 16752447);
			}
		}
	}

}
