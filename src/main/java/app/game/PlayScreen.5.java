package app.game;

import javax.microedition.lcdui.Image;

public final class PlayScreen extends MarkupCanvas {
  private int panelHeight;

  private static Image[] images = new Image[18];
  private long startTime;
  private static int titleX;
  private static int titleY;
  private static int mediaY;
  private static int difficulty;
  private static int bgHeight;
  private static int bgX;
  private static int bgY;
  private static int mediaX;
  private static int boardHeight;
  private static int bottomY;
  private static int dialogType;
  private static int animFrame;
  private static String title;
  private static int clipX;
  private static int bonusCount;
  private static int clipW;
  private static int chainCount;
  private static long frameTime;
  private static boolean blocksFalling;
  private static byte level;
  private static boolean compact;
  private static byte phase;

  public static Unit[] balls = new Unit[64];
  public static int ballCount;
  public static SpriteSheet bubbleSprites = new SpriteSheet();
  public static SpriteSheet ballFont = new SpriteSheet();

  private static Image imageTemp;
  private static Image pointerImageAlt;
  private static byte stage;
  private static int lastIndex2;

  public static final int[] iconCoords;

  public static final void drawBackground(ClipStack gfx, int x, int y, int width, int height) {
    gfx.pushClip(x, y, width, height);
    int frame = (stage - 1) % 5;
    gfx.intersectClip(clipX, bonusCount, clipW, chainCount);
    Image image = lastIndex2 != 5 ? pointerImageAlt : imageTemp;
    int centerY = bonusCount + (chainCount >> 1);
    image.getHeight();
    int offsetY = 0;
    // black bars left and right of the centred picture
    gfx.setColor(0);
    gfx.fillRect(clipX, bonusCount, clipW - image.getWidth() >> 1, chainCount);
    gfx.fillRect(clipX + clipW - (clipW - image.getWidth() + 1) / 2, bonusCount, clipW - image.getWidth() + 1 >> 1, chainCount);
    gfx.drawImage(image, clipX + (clipW >> 1), centerY, 3);
    gfx.popClip();

    // side borders
    int step = bubbleSprites.getFrameHeight(16);
    for (int rowY = bonusCount; rowY <= chainCount + step; rowY += step) {
      bubbleSprites.draw(gfx, 17, 0, rowY, 20);
      bubbleSprites.draw(gfx, 16, MarkupCanvas.screenWidth, rowY, 24);
    }

    // top and bottom strips, colours picked per stage
    int base = frame * 6;
    drawGradient(gfx, iconCoords[base], iconCoords[base + 1], 0, 0, MarkupCanvas.screenWidth, 8);
    drawGradient(gfx, iconCoords[base + 2], iconCoords[base + 3], 0, 8, MarkupCanvas.screenWidth, 8);
    drawGradient(gfx, iconCoords[base + 4], iconCoords[base + 3], 0, MarkupCanvas.screenHeight - 6 - 6, MarkupCanvas.screenWidth, 6);
    drawGradient(gfx, iconCoords[base + 3], iconCoords[base + 2], 0, MarkupCanvas.screenHeight - 6, MarkupCanvas.screenWidth, 6);

    // stage / level caption
    if (compact) {
      if (lastIndex2 != 0 && level != 4) {
        MarkupCanvas.textBuffer.setLength(0);
        MarkupCanvas.textBuffer.append(MarkupCanvas.texts[58]);
        MarkupCanvas.textBuffer.append(" ");
        MarkupCanvas.textBuffer.append(stage);
        MarkupCanvas.textBuffer.append("-");
        MarkupCanvas.textBuffer.append(level);
        BitmapFont.drawString(0, MarkupCanvas.textBuffer.toString(), MarkupCanvas.centerX, MarkupCanvas.screenHeight - 6 - (BitmapFont.lineHeight(0) >> 1), 17);
      }
    } else {
      int captionY = MarkupCanvas.screenHeight - 6;
      int halfLine = BitmapFont.lineHeight(0) >> 1;
      MarkupCanvas.textBuffer.setLength(0);
      MarkupCanvas.textBuffer.append(MarkupCanvas.texts[58]);
      MarkupCanvas.textBuffer.append(' ').append(stage);
      if (MarkupCanvas.gameMode != 36 && MarkupCanvas.gameMode != 37 && MarkupCanvas.gameMode != 13 && MarkupCanvas.gameMode != 26) {
        MarkupCanvas.textBuffer.append('-').append(level + (lastIndex2 == 5 ? 1 : 0));
      }
      BitmapFont.drawString(0, MarkupCanvas.textBuffer.toString(), MarkupCanvas.centerX, captionY - halfLine, 17);
    }
    gfx.popClip();
  }

  // Replaces a piece type by the one allowed at the current stage and level.
  private static int limitPieceType(int type) {
    if (compact) {
      switch (stage) {
        case 2:
          if (level == 2 && type == 2) {
            type = 5;
          }
          break;
        case 3:
          if (level == 1 && (type == 2 || type == 5)) {
            type = 6;
          }
          if (level == 2 && (type == 2 || type == 5 || type == 6)) {
            type = 7;
          }
          if (level == 3 && (type == 2 || type == 5)) {
            type = 7;
          }
          break;
        case 4:
          if (level == 1 && (type == 2 || type == 5 || type == 6 || type == 7)) {
            type = 8;
          }
          if (level == 2 && (type == 2 || type == 5 || type == 6 || type == 7 || type == 8)) {
            type = 9;
          }
          if (level == 3 && (type == 2 || type == 5 || type == 6 || type == 7)) {
            type = 9;
          }
          break;
        default:
          break;
      }
    } else {
      if (level >= 4 && level <= 5 && (type >= 5 || type == 2)) {
        type = 2;
      }
      if (level >= 6 && level <= 7 && (type > 5 || type == 2)) {
        type = 5;
      }
      if (level >= 8 && level <= 9 && (type >= 5 || type == 2)) {
        type = 6;
      }
      if (level >= 10 && level <= 11 && (type >= 5 || type == 2)) {
        type = 7;
      }
      if (level >= 12 && level <= 13 && (type >= 5 || type == 2)) {
        type = 8;
      }
      if (level >= 14 && level <= 15 && (type >= 5 || type == 2)) {
        type = 9;
      }
    }
    return type;
  }

  // Snaps the unit onto any unit below it in the same column; returns whether it touched one.
  private static boolean stackUnit(Unit unit) {
    int previousY;
    int startY = previousY = unit.y;
    boolean blocked = false;
    for (int i = ballCount - 1; i >= 0; i--) {
      Unit other = balls[i];
      int gap;
      if (unit != other && unit.board == other.board && (gap = other.y - unit.y) >= 0 && gap <= ballFont.getFrameHeight(0) + 6) {
        blocked = true;
        if (gap != ballFont.getFrameHeight(0)) {
          unit.y = other.y - ballFont.getFrameHeight(0);
        }
        if (unit.y <= Unit.floorY - 7 * ballFont.getFrameHeight(0)) {
          applySetting(7, false);
          blocksFalling = true;
        }
      }
    }
    if (unit.y != previousY) {
      int frame = Unit.frameIndex(unit.color, unit.shape);
      drawBackground(unit.board, startY, ballFont.getFrameWidth(frame), unit.y + ballFont.getFrameHeight(frame) - startY, 1);
    }
    return blocked;
  }

  private static int slotIndex(boolean compactMode, int stageNumber, int levelNumber) {
    int index = -1;
    if (compactMode) {
      switch (stageNumber) {
        case 1:
          switch (levelNumber) {
            case 1:
              index = 0;
              break;
            case 2:
              index = 1;
              break;
            case 3:
              index = 2;
              break;
            case 4:
              index = 9;
              break;
            default:
              break;
          }
          break;
        case 2:
          switch (levelNumber) {
            case 1:
              index = 3;
              break;
            case 2:
              index = 4;
              break;
            default:
              break;
          }
          break;
        case 3:
          switch (levelNumber) {
            case 1:
              index = 5;
              break;
            case 2:
              index = 6;
              break;
            default:
              break;
          }
          break;
        case 4:
          switch (levelNumber) {
            case 1:
              index = 7;
              break;
            case 2:
              index = 8;
              break;
            default:
              break;
          }
          break;
        default:
          break;
      }
    } else if (levelNumber == 1) {
      index = 10;
    }
    return index;
  }

  // Lays out the message panel; type 10 uses a simpler layout.
  private void openDialog(int type) {
    dialogType = type;
    panelHeight = getHeight() - 10 - 4;
    if (panelHeight < 108) {
      panelHeight = 108;
    }
    if (dialogType != 10) {
      titleX = MarkupCanvas.screenWidth - 120 >> 1;
      titleY = MarkupCanvas.screenHeight - panelHeight >> 1;
      mediaY = titleX + 60;
      difficulty = titleY + 2;
      bgHeight = BitmapFont.lineHeight(0);
      bgX = panelHeight - 12 - bgHeight - (16 + 5 * ballFont.getFrameHeight(0) / 2);
      bgY = titleX + 10;
      mediaX = difficulty + bgHeight;
      boardHeight = titleX + (120 - (5 * ballFont.getFrameWidth(0) + bubbleSprites.getFrameWidth(17) + bubbleSprites.getFrameWidth(16))) / 2;
      bottomY = mediaX + bgX + 0;
      MarkupCanvas.textBuffer.setLength(0);
      MarkupCanvas.textBuffer.append("<c0>");
      switch (dialogType) {
        case 0:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[72]);
          break;
        case 1:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[73]);
          break;
        case 2:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[74]);
          break;
        case 3:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[75]);
          break;
        case 4:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[76]);
          break;
        case 5:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[77]);
          break;
        case 6:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[78]);
          break;
        case 7:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[79]);
          break;
        case 8:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[80]);
          break;
        case 9:
          MarkupCanvas.textBuffer.append(MarkupCanvas.texts[81]);
          break;
        default:
          break;
      }
      layoutText(MarkupCanvas.textBuffer.toString(), 0, 100, bgX);
      super.scrollPosition = 0;
      animFrame = 0;
      startTime = getTimestamp();
      return;
    }
    titleX = (MarkupCanvas.screenWidth - 120) / 2;
    titleY = (MarkupCanvas.screenHeight - panelHeight) / 2;
    mediaY = titleX + 10;
    difficulty = titleY + 5;
    bgHeight = ballFont.getFrameHeight(0) / 2 + BitmapFont.lineHeight(0);
    bgX = panelHeight - 5 - bgHeight - 5 - 5;
    bgY = titleX + 10;
    mediaX = difficulty + bgHeight + 5;
    MarkupCanvas.textBuffer.setLength(0);
    MarkupCanvas.textBuffer.append("<c0>");
    MarkupCanvas.textBuffer.append(MarkupCanvas.texts[71]);
    layoutText(MarkupCanvas.textBuffer.toString(), 0, 100, bgX);
    super.scrollPosition = 0;
  }
}
