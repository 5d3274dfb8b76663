/*
 * A full-screen canvas base that runs the game loop on its own thread and provides shared
 * services: key state tracking, a small markup text layout and scrolling renderer, sound requests,
 * record store persistence, screen switching and soft key labels. KEYPRESSED sets bits in
 * pendingKeys and handleKey clears them, while advanceKeyState samples them once per frame into
 * currentKeys and previousKeys for edge tests. The run loop applies a pending screen change
 * through the onScreenExit and onScreenEnter hooks, calls updateFrame, paints synchronously,
 * services media requests and then sleeps to hold targetFps. Text is first split by layoutText
 * into segment and line tables, after which drawLines renders the window that starts at firstLine.
 * Most state is static and reached through the instance field set in the constructor.
 */
package app.game;

import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

public class MarkupCanvas extends FullCn implements Runnable, PlayerListener {
   /**
    * Characters typed after '#' while collectingKeys is set; they are matched against cheat codes
    * once '*' arrives or ten characters pile up.
    */
   private StringBuffer keyBuffer;
   private boolean collectingKeys;
   public static boolean cheatClearBoard;
   public static boolean cheatNextLevel;
   public static boolean cheatNextStage;
   public static boolean cheatAddTime;
   public static boolean cheatTimeOut;
   public static boolean cheatMode;
   /**
    * Key bit masks: pendingKeys follows the physical keys between frames, while currentKeys and
    * previousKeys are this frame's and last frame's snapshots, so edge tests compare those two.
    */
   public static long pendingKeys;
   public static long currentKeys;
   public static long previousKeys;
   private boolean layoutDone;
   /**
    * One row per segment: [0] start index in text, [1] kind (0 line break, 1 word, 2 tag), [2]
    * length in chars, [3] tag type, [4] tag value.
    */
   private int[][] segments;
   /**
    * One row per line: [0] first char, [1] end char, [2] height, [3] 1 for an empty line else 0,
    * [4..7] widths of the pieces split by alignment tags, with the last piece stored by addLine.
    */
   private int[][] lines;
   private String text;
   private int[] fontIds;
   /**
    * Capacities survive clearLayout, so a layout that had to grow reuses the larger size next
    * time; resetLayout zeroes them so that layoutText starts again from 200 and 50.
    */
   private int segmentCapacity;
   private int lineCapacity;
   private int segmentCount;
   private int lineCount;
   private int charIndex;
   /**
    * Index of the topmost line drawn; the scroll methods move it by one.
    */
   private int firstLine;
   private boolean hasMoreBelow;
   private int alignment;
   private int fontIndex;
   /**
    * Index of the tag segment last reached by nextTagSegment while drawing, or -1 before the
    * first.
    */
   private int segmentCursor;
   private int nextSegmentSearch;
   /**
    * Earliest lastFrameTime at which scrollUp or scrollDown may move again.
    */
   private long nextScrollTime;
   private int tagType;
   private int tagValue;
   private int itemKind;
   private int tabCount;
   public int itemWidth;
   public int itemHeight;
   public int textColor;
   public boolean needsRepaint;
   public int wrapWidth;
   public int viewHeight;
   public int totalHeight;
   /**
    * Pending media command for processMediaRequests: 8 mute, 9 unmute, 5 volume change, 10 reset,
    * 0 none; it is handled before soundRequest.
    */
   public static int mediaRequest;
   /**
    * Pending sound command: 2 plays requestedSound, 6 stops, 0 means none.
    */
   public static int soundRequest;
   public static int requestedSound;
   public static int playIndex;
   public static boolean isPlaying;
   public static boolean isMuted;
   public static boolean mediaStarted;
   public static int volume;
   public static int previousVolume;
   public static Player player;
   public static VolumeControl volumeControl;
   public static Command selectedCommand;
   public static Displayable activeDisplayable;
   public static boolean needsFullRepaint;
   public static GMIDlet midlet;
   public static MarkupCanvas instance;
   public static int[] menuItems;
   public static int itemCount;
   public static int currentItem;
   public static int previousItem;
   public static StringBuffer scratchBuffer;
   public static boolean repaintedLast;
   public static boolean movedLast;
   public static boolean forceRepaint;
   public static boolean moved;
   public static ClipStack screenBuffer;
   public static ClipStack textBuffer;
   public static String[] keyLabels;
   public static final int[] swapKeys;
   public static String[] texts;
   public static int screenWidth;
   public static int halfWidth;
   public static int screenHeight;
   public static int contentWidth;
   public static int contentHeight;
   public static int offsetX;
   public static int offsetY;
   /**
    * Sixteen clip rectangles of x, y, width and height; resetClipRect fills slot 0 with the full
    * screen.
    */
   private static int[][] clipRects;
   private static int clipIndex;
   public static boolean paused;
   public boolean waiting;
   public boolean skipShow;
   public boolean running;
   public static long lastFrameTime;
   public static long currentTime;
   public static long targetFps;
   private static boolean loaded;
   /**
    * Screen to switch to at the start of the next loop pass, or -1 when none is pending.
    */
   public static int pendingScreen;
   public static int currentScreen;
   public static int previousScreen;
   public static int frameClock;
   /**
    * Screens pushed since the last reset; slots fill from index 1 onward and screenQueueCount is
    * the last used slot.
    */
   public static int[] screenQueue;
   public static int screenQueueCount;
   /**
    * The two soft key commands made by setSoftLabel, left at index 0 and right at index 1.
    */
   public Command[] softCommands;
   /**
    * Commands shown in the soft key bar by paint: slot 0 is the left key, slot 1 the right.
    */
   public static Command[] softKeyCommands;
   /**
    * Resource bytes keyed by the requested path, filled by loadResource.
    */
   public static Hashtable resourceCache;
   private boolean forceFullRedraw;
   public static boolean cheatIndicator;

   /**
    * Clears all three masks so no key counts as held, pressed or released; called on construction
    * and after a pause so keys held while hidden do not fire.
    */
   public static final void clearKeyState() {
      pendingKeys = 0L;
      currentKeys = 0L;
      previousKeys = 0L;
   }

   /**
    * Called on key release: updates cheat code entry, then clears the key's bit from pendingKeys
    * using the same code-to-bit mapping that KEYPRESSED uses to set it. Negative codes are folded
    * to positive first so both sign conventions map alike.
    */
   public final void handleKey(int key) {
      if (key < 0) {
         key = -key;
      }

      // '#' starts a cheat code entry, '*' ends it
      if (this.collectingKeys) {
         // The '#' that started entry is not appended, so the keys '#', '5', '7', '*' leave "57*"
         // in the buffer.
         this.keyBuffer.append((char)key);
         // A code is judged when '*' arrives or the buffer reaches ten chars; either way the
         // buffer is emptied and collection stops.
         if (this.keyBuffer.length() == 10 || key == 42) {
            String code = this.keyBuffer.toString();
            // This code toggles cheatMode; the other codes raise their flags only while cheatMode
            // is on, and no method here clears those flags.
            if (code.equals("000*")) {
               cheatMode = !cheatMode;
               cheatIndicator = cheatMode;
            }

            if (code.equals("57*") && cheatMode) {
               cheatClearBoard = true;
            } else if (code.equals("56*") && cheatMode) {
               cheatNextLevel = true;
            } else if (code.equals("54*") && cheatMode) {
               cheatNextStage = true;
            } else if (code.equals("50*") && cheatMode) {
               cheatAddTime = true;
            } else if (code.equals("51*") && cheatMode) {
               cheatTimeOut = true;
            }

            this.keyBuffer.setLength(0);
            this.collectingKeys = false;
         } else if (this.keyBuffer.length() > 10 || key == 42) {
            this.keyBuffer.toString();
            this.keyBuffer.setLength(0);
            this.collectingKeys = false;
         }
      } else if (key == 35) {
         this.collectingKeys = true;
      }

      // Map the key code to its key bit
      if (key == 21) {
         // Codes 21 and 22, which KEYPRESSED treats as the left and right command keys, use bits
         // 131072 and 262144.
         releaseKeys(131072L);
      } else if (key == 22) {
         releaseKeys(262144L);
      } else {
         switch (key) {
            // '#' and '*' take bits 1024 and 2048, and digits '0' to '9' take bits 1 to 512,
            // doubling per digit, so '5' (53) is bit 32.
            case 35:
               releaseKeys(1024L);
               break;
            case 42:
               releaseKeys(2048L);
               break;
            case 48:
               releaseKeys(1L);
               break;
            case 49:
               releaseKeys(2L);
               break;
            case 50:
               releaseKeys(4L);
               break;
            case 51:
               releaseKeys(8L);
               break;
            case 52:
               releaseKeys(16L);
               break;
            case 53:
               releaseKeys(32L);
               break;
            case 54:
               releaseKeys(64L);
               break;
            case 55:
               releaseKeys(128L);
               break;
            case 56:
               releaseKeys(256L);
               break;
            case 57:
               releaseKeys(512L);
               break;
            default:
               // Codes 1, 6, 2, 5 and 20 take bits 4096, 32768, 8192, 16384 and 65536.
               if (key == 1) {
                  releaseKeys(4096L);
               } else if (key == 6) {
                  releaseKeys(32768L);
               } else if (key == 2) {
                  releaseKeys(8192L);
               } else if (key == 5) {
                  releaseKeys(16384L);
               } else if (key == 20) {
                  releaseKeys(65536L);
               }
         }
      }
   }

   /**
    * Sets bits straight in currentKeys, so they count for this frame without waiting for
    * advanceKeyState.
    */
   public static final void pressKeys(long keys) {
      currentKeys |= keys;
   }

   /**
    * Marks keys as down; they reach currentKeys at the next advanceKeyState.
    */
   public static final void queueKeys(long keys) {
      pendingKeys |= keys;
   }

   /**
    * Marks keys as up in pendingKeys only; currentKeys keeps them until the next advanceKeyState.
    */
   public static final void releaseKeys(long keys) {
      pendingKeys &= ~keys;
   }

   /**
    * Takes one frame's snapshot: previousKeys gets the old current mask and currentKeys the
    * pending one. The left command bit is then cleared from pendingKeys, so a left soft key press
    * lasts a single snapshot even while held.
    */
   public final void advanceKeyState() {
      previousKeys = currentKeys;
      currentKeys = pendingKeys;
      releaseKeys(131072L);
   }

   /**
    * True when any of the keys is down this frame but was up in the last, e.g. currentKeys 0b110,
    * previousKeys 0b010 and keys 0b100 give true.
    */
   public static final boolean isPressed(long keys) {
      return (currentKeys & ~previousKeys & keys) != 0L;
   }

   /**
    * True when any of the keys was down last frame and is up now; cycleSelection reacts on this
    * edge.
    */
   public static final boolean isJustReleased(long keys) {
      return (~currentKeys & previousKeys & keys) != 0L;
   }

   /**
    * True while any of the keys is down in this frame's snapshot, with no edge check.
    */
   public static final boolean isHeld(long keys) {
      return (currentKeys & keys) != 0L;
   }

   /**
    * Zero capacities make the next layoutText allocate its default 200 segments and 50 lines;
    * nextScrollTime -1 lets the first scroll act at once.
    */
   private void resetLayout() {
      this.layoutDone = false;
      this.segmentCapacity = 0;
      this.lineCapacity = 0;
      this.nextScrollTime = -1L;
   }

   /**
    * Lays out text with a single font, so only font index 0 is available to font tags.
    */
   public final void setText(String text, int fontId, int width, int maxHeight) {
      int[] fonts = new int[]{fontId};
      this.layoutText(text, fonts, width, maxHeight);
   }

   /**
    * Rebuilds the layout in two passes: the first splits text into word, line break and tag
    * segments, the second measures them with BitmapFont and groups them into lines no wider than
    * width - 2. fontIds is indexed by font tags, maxHeight becomes the scroll window height, and
    * on return totalHeight is the sum of all line heights.
    */
   public final void layoutText(String text, int[] fontIds, int width, int maxHeight) {
      this.clearLayout();
      if (this.segmentCapacity == 0 && this.lineCapacity == 0) {
         this.segmentCapacity = 200;
         this.lineCapacity = 50;
      }

      this.viewHeight = maxHeight;
      this.wrapWidth = width;
      this.fontIds = fontIds;
      this.needsRepaint = true;
      this.segments = new int[this.segmentCapacity][5];
      this.lines = new int[this.lineCapacity][8];
      this.segmentCount = 0;
      this.lineCount = 0;
      this.segmentCursor = 0;
      this.totalHeight = 0;
      this.itemWidth = 0;
      this.itemHeight = 0;
      this.fontIndex = 0;
      this.itemKind = 0;
      this.tagType = 0;
      this.tagValue = 0;
      this.tabCount = 0;
      this.charIndex = 0;
      this.firstLine = 0;
      this.hasMoreBelow = false;
      // Reset for each layout; drawLines draws the scroll arrows in this colour.
      this.textColor = 16711680;
      this.text = text;
      int len = this.text.length();
      boolean inWord = false;
      int wordLength = 0;
      this.charIndex = 0;

      // Split the text into word, line break and tag segments
      for (; this.charIndex < len; ++this.charIndex) {
         char cur;
         // A newline closes any open word and becomes a one-char break segment.
         if ((cur = this.text.charAt(this.charIndex)) == '\n') {
            if (inWord) {
               inWord = false;
               this.endSegment(wordLength);
               wordLength = 0;
            }

            if (!this.addSegment(this.charIndex, 0)) {
               return;
            }

            this.endSegment(1);
         } else if (cur == '<') {
            if (inWord) {
               inWord = false;
               this.endSegment(wordLength);
            }

            if (!this.addSegment(this.charIndex, 2)) {
               return;
            }

            int tagLen;
            // Alignment tag such as <al>: l, r and c give 4, 8 and 1, the Graphics LEFT, RIGHT and
            // HCENTER values that drawLines compares against; the four chars form tagLen.
            if ((cur = this.text.charAt(++this.charIndex)) == 'a') {
               char align = this.text.charAt(++this.charIndex);
               this.tagType = 2;
               if (align == 'l') {
                  this.tagValue = 4;
               } else if (align == 'r') {
                  this.tagValue = 8;
               } else if (align == 'c') {
                  this.tagValue = 1;
               }

               this.setSegmentStyle(this.tagType, this.tagValue);
               tagLen = 4;
            } else if (cur == 'w') {
               // Wrap tag: l gives 0, which turns word wrapping off in the line pass, and any
               // other letter turns it on.
               char wrapMode = this.text.charAt(++this.charIndex);
               this.tagType = 5;
               if (wrapMode == 'l') {
                  this.tagValue = 0;
               } else {
                  this.tagValue = 1;
               }

               this.setSegmentStyle(this.tagType, this.tagValue);
               tagLen = 4;
            } else if (cur != 'c' && cur != 'f' && cur != 'd') {
               tagLen = 2;

               for (; this.text.charAt(this.charIndex) != '>'; ++tagLen) {
                  ++this.charIndex;
               }

               --this.charIndex;
               this.setSegmentStyle(6, 0);
            } else {
               // Colour, item and font tags carry a number up to '>'; the colour is parsed as hex,
               // the others as decimal.
               if (cur == 'c') {
                  this.tagType = 1;
               } else if (cur == 'd') {
                  this.tagType = 4;
               } else {
                  this.tagType = 3;
               }

               ++this.charIndex;

               int innerLen;
               for (innerLen = 0; this.text.charAt(this.charIndex + innerLen) != '>'; ++innerLen) {
               }

               this.tagValue = Integer.parseInt(this.text.substring(this.charIndex, this.charIndex + innerLen), cur == 'c' ? 16 : 10);
               // Example "<f1>" at index i: charIndex moves to the digit at i+2, innerLen is 1,
               // tagValue is 1, charIndex stays at i+2 and tagLen is 1 + 3 = 4.
               this.charIndex += innerLen - 1;
               this.setSegmentStyle(this.tagType, this.tagValue);
               tagLen = 1 + (innerLen + 2);
            }

            ++this.charIndex;
            this.endSegment(tagLen);
            wordLength = 0;
         } else if (cur > ' ' && cur != '.' && cur != '@' || cur == ' ' && this.charIndex > 0 && this.text.charAt(this.charIndex - 1) == ' ') {
            // A literal backslash followed by n also breaks the line, as a two-char break segment;
            // the extra increment skips the n.
            if (cur == '\\' && this.charIndex + 1 < len && this.text.charAt(this.charIndex + 1) == 'n') {
               if (inWord) {
                  inWord = false;
                  this.endSegment(wordLength);
                  wordLength = 0;
               }

               if (!this.addSegment(this.charIndex, 0)) {
                  return;
               }

               this.endSegment(2);
               ++this.charIndex;
            } else if (inWord) {
               ++wordLength;
            } else {
               inWord = true;
               wordLength = 1;
               if (!this.addSegment(this.charIndex, 1)) {
                  return;
               }
            }
         } else if (wordLength > 0) {
            inWord = false;
            if (cur == ' ' || cur == '.') {
               ++wordLength;
            }

            this.endSegment(wordLength);
            wordLength = 0;
         }
      }

      // Closes a word that runs to the end of the text.
      if (inWord) {
         this.endSegment(wordLength);
      }

      // Break the segments into lines
      boolean wordWrap = true;
      int wordWidth = 0;
      this.lines[this.lineCount][0] = 0;
      this.lines[this.lineCount][3] = 0;
      int lineWidth = 0;
      // lineHeight tracks the tallest font or item on the current line, starting from the base
      // font.
      int lineHeight = BitmapFont.getGlyphHeight(this.fontIds[0]);
      boolean afterTag = false;

      for (int i = 0; i < this.segmentCount; ++i) {
         int segType = this.segments[i][1];
         int segStart = this.segments[i][0];
         int segEnd = this.segments[i][2];
         // Tags change state mid-line: wrap mode, an inline item whose measured size widens and
         // may heighten the line, an alignment split, or a font switch that may heighten the line.
         if (segType == 2) {
            int tagType = this.segments[i][3];
            int value = this.segments[i][4];
            if (tagType == 5) {
               wordWrap = value == 1;
            } else if (tagType == 4) {
               this.measureItem(value);
               lineWidth += this.itemWidth;
               lineHeight = this.itemHeight > lineHeight ? this.itemHeight : lineHeight;
            } else if (tagType == 2) {
               // An alignment tag closes the current piece, whose width is the line width so far
               // minus the earlier pieces; with a stored piece of 30 and lineWidth 50, this piece
               // is 20.
               int tabOffset = lineWidth;

               for (int t = 0; t < this.tabCount; ++t) {
                  tabOffset -= this.lines[this.lineCount][4 + t];
               }

               this.lines[this.lineCount][4 + this.tabCount] = tabOffset;
               ++this.tabCount;
            } else if (tagType == 3) {
               this.fontIndex = value;
               int fontHeight = BitmapFont.getGlyphHeight(this.fontIds[this.fontIndex]);
               lineHeight = fontHeight > lineHeight ? fontHeight : lineHeight;
            }

            // afterTag records that the line holds a tag, so a following break still closes it as
            // a text line even at zero width.
            afterTag = true;
         } else {
            if (segType == 1) {
               // Word width in the current font; break segments are not measured.
               wordWidth = BitmapFont.substringWidth(this.fontIds[this.fontIndex], this.text, segStart, segStart + this.segments[i][2]);
            }

            if (segType == 0) {
               // A break after content ends the line at the end of the previous segment and starts
               // the next line after the break; a break on an empty line becomes an empty row of
               // base font height that starts at the break itself.
               if (lineWidth > 0 || afterTag) {
                  if (!this.addLine(0, lineWidth, lineHeight, this.segments[i - 1][0] + this.segments[i - 1][2], segStart + segEnd)) {
                     return;
                  }
               } else {
                  this.lines[this.lineCount][0] = segStart;
                  if (!this.addLine(1, 0, BitmapFont.getGlyphHeight(this.fontIds[0]), segStart + segEnd, segStart + segEnd)) {
                     return;
                  }
               }

               afterTag = false;
               lineWidth = 0;
               // The next line starts with the height of the font now in use.
               lineHeight = BitmapFont.getGlyphHeight(this.fontIds[this.fontIndex]);
            } else if (!wordWrap && lineWidth + wordWidth >= this.wrapWidth - 2 || wordWidth >= this.wrapWidth - 2) {
               // Wrap character by character
               for (int j = 0; j < segEnd; ++j) {
                  // With wrapping off and the word not fitting, or with a word wider than the
                  // whole line, chars are placed one by one; a new line begins at the first char
                  // that would pass wrapWidth - 2, and its width starts with that char.
                  int charWidth = BitmapFont.substringWidth(this.fontIds[this.fontIndex], this.text, segStart + j, segStart + j + 1);
                  if (lineWidth + charWidth > this.wrapWidth - 2) {
                     if (!this.addLine(0, lineWidth, lineHeight, segStart + j, segStart + j)) {
                        return;
                     }

                     afterTag = false;
                     lineWidth = charWidth;
                  } else {
                     lineWidth += charWidth;
                  }
               }
            } else if (lineWidth + BitmapFont.substringWidth(this.fontIds[this.fontIndex], this.text, segStart, segStart + segEnd) < this.wrapWidth - 2) {
               lineWidth += wordWidth;
            } else {
               // Otherwise the line ends before the word, and the word opens the next line with
               // its own width and the current font height.
               if (!this.addLine(0, lineWidth, lineHeight, segStart, segStart)) {
                  return;
               }

               lineWidth = BitmapFont.substringWidth(this.fontIds[this.fontIndex], this.text, segStart, segStart + segEnd);
               afterTag = false;
               lineHeight = BitmapFont.getGlyphHeight(this.fontIds[this.fontIndex]);
            }
         }

         // The last segment closes the final line by the same rules as a break, so text without a
         // trailing newline still gets its last line.
         if (i == this.segmentCount - 1) {
            if (segType != 0) {
               if (!this.addLine(0, lineWidth, lineHeight, segStart + segEnd, segStart + segEnd)) {
                  return;
               }
            } else if (lineWidth > 0 || afterTag) {
               if (!this.addLine(0, lineWidth, lineHeight, this.segments[i - 1][0] + this.segments[i - 1][2], segStart + segEnd)) {
                  return;
               }
            } else {
               this.lines[this.lineCount][0] = segStart;
               if (!this.addLine(1, 0, BitmapFont.getGlyphHeight(this.fontIds[0]), segStart + segEnd, segStart + segEnd)) {
                  return;
               }
            }
         }
      }

      // Only now may drawLines render; an early return above leaves layoutDone false.
      this.layoutDone = true;
   }

   /**
    * Records a segment's start and kind; endSegment later fills its length and advances
    * segmentCount. A full table doubles, e.g. 200 to 400 rows, and the old rows are copied. It
    * always returns true here.
    */
   private boolean addSegment(int charIndex, int type) {
      if (this.segmentCount == this.segmentCapacity) {
         this.segmentCapacity *= 2;
         int[][] tmp = new int[this.segmentCapacity][5];

         for (int i = 0; i < this.segmentCount; ++i) {
            for (int j = 0; j < 5; ++j) {
               tmp[i][j] = this.segments[i][j];
            }
         }

         this.segments = null;
         System.gc();
         this.segments = tmp;
      }

      this.segments[this.segmentCount][0] = charIndex;
      this.segments[this.segmentCount][1] = type;
      return true;
   }

   /**
    * Writes tag data into the open segment, the row at segmentCount, before endSegment closes it.
    */
   private void setSegmentStyle(int type, int value) {
      this.segments[this.segmentCount][3] = type;
      this.segments[this.segmentCount][4] = value;
   }

   /**
    * Closes the open segment with its length and moves on to the next row.
    */
   private void endSegment(int length) {
      this.segments[this.segmentCount++][2] = length;
   }

   /**
    * Ends the current line: stores its kind, height and end index, gives its last piece the width
    * left after earlier alignment pieces, adds the height to totalHeight, then sets where the next
    * line starts and clears tabCount. Growth runs after lineCount advances, so the row for the
    * next line's start always exists. It always returns true here.
    */
   private boolean addLine(int type, int width, int height, int charIndex, int wrapCharIndex) {
      this.lines[this.lineCount][3] = type;
      int lineWidth = width;

      for (int i = 0; i < this.tabCount; ++i) {
         lineWidth -= this.lines[this.lineCount][4 + i];
      }

      this.lines[this.lineCount][4 + this.tabCount] = lineWidth;
      this.lines[this.lineCount][2] = height;
      this.totalHeight += height;
      this.lines[this.lineCount++][1] = charIndex;
      if (this.lineCount == this.lineCapacity) {
         this.lineCapacity *= 2;
         int[][] newLines = new int[this.lineCapacity][8];

         for (int j = 0; j < this.lineCount; ++j) {
            for (int k = 0; k < 8; ++k) {
               newLines[j][k] = this.lines[j][k];
            }
         }

         this.lines = null;
         System.gc();
         this.lines = newLines;
      }

      this.lines[this.lineCount][0] = wrapCharIndex;
      this.tabCount = 0;
      return true;
   }

   /**
    * Releases the tables and font list and marks the layout unusable until layoutText runs again;
    * capacities are kept.
    */
   public final void clearLayout() {
      this.segments = null;
      this.lines = null;
      this.fontIds = null;
      this.layoutDone = false;
   }

   /**
    * Hook for inline items, meant to set itemWidth and itemHeight for the kind; here it does
    * nothing, so items take no space.
    */
   public void measureItem(int kind) {
   }

   /**
    * Hook to draw an inline item at x, y; it does nothing here.
    */
   public void drawItem(ClipStack clip, int kind, int x, int y) {
   }

   /**
    * Draws visible lines from firstLine with x, y as the top left and returns the y below the last
    * drawn line, or y unchanged when no layout exists. Tag state is replayed from the text start
    * each call so alignment and font match what skipped lines set. When all text fits, lines start
    * at y; otherwise they start 5 px lower and the usable height shrinks by 6 px plus the first
    * line's height, leaving room for the arrows.
    */
   public final int drawLines(ClipStack clip, int x, int y) {
      if (!this.layoutDone) {
         return y;
      } else {
         // Drawing always starts from font 0 and left alignment; tags before firstLine then update
         // them.
         this.fontIndex = 0;
         int tagPos = 0;
         this.alignment = 4;
         this.nextSegmentSearch = 0;
         this.segmentCursor = -1;

         // Apply the tags that lie before the first visible line
         boolean hasMoreTags;
         for (hasMoreTags = this.nextTagSegment(); hasMoreTags && this.segments[this.segmentCursor][0] < this.lines[this.firstLine][0]; hasMoreTags = this.nextTagSegment()) {
            this.applySegmentTag();
         }

         // An up arrow at the top centre shows that lines are scrolled off above.
         if (this.firstLine != 0) {
            drawArrow(clip, x + this.wrapWidth / 2, y + 1, 2, 3, this.textColor);
         }

         int lineHeight = this.lines[this.firstLine][2];
         int remaining;
         int drawY;
         if (this.totalHeight <= this.viewHeight) {
            remaining = this.totalHeight;
            drawY = y;
         } else {
            remaining = this.viewHeight - 6 - lineHeight;
            drawY = y + 3 + 2;
         }

         int drawX = x + 1;
         BitmapFont.graphics = clip.graphics;
         int line = 0;

         while (remaining >= lineHeight) {
            int lineStart = this.lines[this.firstLine + line][0];
            int lineEnd = this.lines[this.firstLine + line][1];
            // Stops when the text runs out before the window does.
            if (this.firstLine + line == this.lineCount) {
               break;
            }

            if (this.segmentCursor > -1) {
               tagPos = this.segments[this.segmentCursor][0];
            }

            this.tabCount = 0;
            // Alignment places the line's first piece: centre at wrapWidth/2 - width/2, right at
            // wrapWidth - 1 - width, left at 1. Example: wrapWidth 100 and a piece of 40 give 30
            // centred and 59 right.
            if (this.alignment == 1) {
               drawX = this.wrapWidth / 2 - this.lines[this.firstLine + line][4 + this.tabCount] / 2;
            } else if (this.alignment == 8) {
               drawX = this.wrapWidth - 1 - this.lines[this.firstLine + line][4 + this.tabCount];
            } else if (this.alignment == 4) {
               drawX = 1;
            }

            drawX += x;
            // A line containing the next tag is drawn in runs: text up to the tag, then the tag
            // applied, then on from the tag's end.
            if (hasMoreTags && tagPos < lineEnd && tagPos >= lineStart) {
               int pos = lineStart;

               while (pos < lineEnd) {
                  // Text is drawn when the next tag lies ahead of pos or behind it, meaning none
                  // is left on this line; only a tag exactly at pos is applied. A run ends at the
                  // tag if it is inside the line, else at lineEnd.
                  if (lineEnd > pos && tagPos < pos || tagPos > pos) {
                     int end = lineEnd;
                     if (tagPos < lineEnd && tagPos > pos) {
                        end = tagPos;
                     }

                     int fontId = this.fontIds[this.fontIndex];
                     // Anchor 20 is TOP|LEFT, and text sits 3 px below the line top.
                     BitmapFont.drawSubstring(fontId, this.text, pos, end, drawX, drawY + 3, 20);
                     drawX += BitmapFont.substringWidth(fontId, this.text, pos, end);
                     pos = end;
                     continue;
                  }

                  // A colour tag makes applySegmentTag return 1, shifting x by one pixel; other
                  // tags return 0.
                  drawX += this.applySegmentTag();
                  // An item is drawn and then measured so x moves past it.
                  if (this.segments[this.segmentCursor][3] == 4) {
                     this.drawItem(clip, this.itemKind, drawX, drawY);
                     this.measureItem(this.itemKind);
                     drawX += this.itemWidth;
                  } else if (this.segments[this.segmentCursor][3] == 2) {
                     if (this.alignment == 1) {
                        drawX = this.wrapWidth / 2 - this.lines[this.firstLine + line][4 + this.tabCount] / 2;
                     } else if (this.alignment == 8) {
                        drawX = this.wrapWidth - 1 - this.lines[this.firstLine + line][4 + this.tabCount];
                     } else if (this.alignment == 4) {
                        drawX = 1;
                     }

                     drawX += x;
                  }

                  // Resumes after the tag; once no tag remains, nextTagSegment leaves
                  // segmentCursor on the last tag, so tagPos falls behind pos and the rest of the
                  // line is drawn as text.
                  pos = tagPos + this.segments[this.segmentCursor][2];
                  hasMoreTags = this.nextTagSegment();
                  tagPos = this.segments[this.segmentCursor][0];
               }
            } else if (this.lines[this.firstLine + line][3] == 0) {
               BitmapFont.drawSubstring(this.fontIds[this.fontIndex], this.text, lineStart, lineEnd, drawX, drawY + 3, 20);
            }

            remaining -= lineHeight;
            drawY += lineHeight;
            // The next line's height decides whether it still fits.
            if (this.firstLine + line + 1 < this.lineCount) {
               lineHeight = this.lines[this.firstLine + line + 1][2];
            }

            ++line;
         }

         // Whether lines remain below is kept for scrollDown, which only advances while it is
         // true.
         if (this.firstLine + line == this.lineCount) {
            this.hasMoreBelow = false;
         } else {
            this.hasMoreBelow = true;
         }

         if (this.hasMoreBelow) {
            drawArrow(clip, x + this.wrapWidth / 2, y + this.viewHeight - 6, 0, 3, this.textColor);
         }

         this.needsRepaint = false;
         return drawY;
      }
   }

   /**
    * Applies the tag at segmentCursor to the drawing state: alignment sets alignment and advances
    * tabCount, font sets fontIndex, item sets itemKind; the return value is an x shift.
    */
   private int applySegmentTag() {
      int tagType = this.segments[this.segmentCursor][3];
      int tagValue = this.segments[this.segmentCursor][4];
      if (tagType == 2) {
         this.alignment = tagValue;
         ++this.tabCount;
      } else {
         if (tagType == 1) {
            return 1;
         }

         if (tagType == 3) {
            this.fontIndex = tagValue;
         } else if (tagType == 4) {
            this.itemKind = tagValue;
         }
      }

      return 0;
   }

   /**
    * Moves segmentCursor to the next tag segment at or after nextSegmentSearch and returns true,
    * or returns false and leaves the cursor where it was.
    */
   private boolean nextTagSegment() {
      if (this.segmentCursor >= this.segmentCount) {
         return false;
      } else {
         for (int i = this.nextSegmentSearch; i < this.segmentCount; ++i) {
            if (this.segments[i][1] == 2) {
               this.segmentCursor = i;
               this.nextSegmentSearch = this.segmentCursor + 1;
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Draws a filled triangle of size + 1 lines in the given colour: 0 points down from a base at
    * y, 2 points up to a tip at y, 1 points left and 3 right with size halved. Example: direction
    * 0, size 3 draws rows 7, 5, 3 and 1 px wide.
    */
   public static void drawArrow(ClipStack clip, int x, int y, int direction, int size, int color) {
      clip.setColor(color);
      if (direction == 0) {
         y -= size;
      } else if (direction == 1) {
         x -= size;
         size /= 2;
      } else if (direction == 3) {
         x += size;
         size /= 2;
      }

      for (int i = 0; i <= size; ++i) {
         if (direction == 0) {
            clip.drawLine(x - size + i, y + size + i, x + size - i, y + size + i);
         } else if (direction == 2) {
            clip.drawLine(x - size + i, y + size - i, x + size - i, y + size - i);
         } else if (direction == 1) {
            clip.drawLine(x + i, y + size / 2 + i, x + i, y + size / 2 - i);
         } else if (direction == 3) {
            clip.drawLine(x - i, y + size / 2 + i, x - i, y + size / 2 - i);
         }
      }
   }

   /**
    * Moves up one line at most once per 200 ms of frame time, so a held key scrolls at a steady
    * rate; repaint is flagged even at the top.
    */
   public final void scrollUp() {
      if (this.nextScrollTime <= lastFrameTime) {
         if (this.firstLine > 0) {
            --this.firstLine;
         }

         this.needsRepaint = true;
         this.nextScrollTime = lastFrameTime + 200L;
      }
   }

   /**
    * Moves down one line under the same 200 ms limit, only while drawLines saw more lines below.
    */
   public final void scrollDown() {
      if (this.nextScrollTime <= lastFrameTime) {
         if (this.hasMoreBelow) {
            ++this.firstLine;
         }

         this.needsRepaint = true;
         this.nextScrollTime = lastFrameTime + 200L;
      }
   }

   /**
    * Same as scrollUp but without the 200 ms limit.
    */
   public final void scrollUpImmediate() {
      if (this.firstLine > 0) {
         --this.firstLine;
      }

      this.needsRepaint = true;
   }

   public final void scrollDownImmediate() {
      if (this.hasMoreBelow) {
         ++this.firstLine;
      }

      this.needsRepaint = true;
   }

   /**
    * Clears every pending request and play status; -1 marks no sound.
    */
   private static void resetMediaState() {
      soundRequest = 0;
      mediaRequest = 0;
      requestedSound = -1;
      playIndex = -1;
      isPlaying = false;
      mediaStarted = false;
   }

   /**
    * Queues a sound index for the next processMediaRequests.
    */
   public static final void requestPlay(int index, boolean force) {
      soundRequest = 2;
      requestedSound = index;
   }

   public static final void requestStop() {
      soundRequest = 6;
      requestedSound = -1;
   }

   /**
    * Queues a change only when mute differs from the current state, so repeated calls change
    * nothing.
    */
   public static final void requestMute(boolean mute) {
      if (isMuted != mute) {
         mediaRequest = mute ? 8 : 9;
      }
   }

   /**
    * Records old and new volume now; applyVolume compares them at the next processMediaRequests.
    */
   public static final void requestVolume(int level) {
      mediaRequest = 5;
      previousVolume = volume;
      volume = level;
   }

   public static final void requestReset() {
      mediaRequest = 10;
   }

   /**
    * Called once per frame by the run loop. It handles one mediaRequest if any, otherwise the
    * sound request, clearing what it handled, so a mute and a play queued in the same frame take
    * two frames.
    */
   public static final void processMediaRequests() {
      if (mediaRequest == 8) {
         setMuted(true);
         mediaRequest = 0;
      } else if (mediaRequest == 9) {
         setMuted(false);
         mediaRequest = 0;
      } else if (mediaRequest == 5) {
         applyVolume();
         mediaRequest = 0;
      } else if (mediaRequest == 10) {
         stopMedia();
         resetMediaState();
         mediaRequest = 0;
      } else {
         switch (soundRequest) {
            case 2:
               // With no player the requested sound starts; otherwise a mismatched or stopped
               // sound is stopped and the request stays pending for a later frame.
               if (player == null) {
                  startMedia(true);
                  mediaStarted = true;
               } else if (!mediaStarted || requestedSound != playIndex || !isPlaying) {
                  stopMedia();
                  return;
               }
               break;
            case 6:
               stopMedia();
               mediaStarted = false;
         }

         soundRequest = 0;
         requestedSound = -1;
      }
   }

   /**
    * Plays requestedSound through GMIDlet only when unmuted and volume is above zero.
    */
   private static void startMedia(boolean mute) {
      if (!isMuted && volume > 0) {
         GMIDlet.playSound(requestedSound);
      }

   }

   public static final void stopMedia() {
      GMIDlet.stopSound();
   }

   /**
    * Muting stops sound; unmuting restarts only when playIndex names a sound.
    */
   private static void setMuted(boolean mute) {
      isMuted = mute;
      if (mute) {
         stopMedia();
      } else if (playIndex != -1) {
         startMedia(false);
      }

   }

   /**
    * Dropping to zero stops sound, rising from zero restarts a set sound, and any other change
    * sets the level on volumeControl when present and at most 100. Example: 0 to 40 restarts; 40
    * to 60 sets level 60.
    */
   private static void applyVolume() {
      if (volume == 0 && previousVolume > 0) {
         stopMedia();
      } else if (volume <= 0 || previousVolume != 0) {
         if (volume <= 100 && volumeControl != null) {
            volumeControl.setLevel(volume);
         }
      } else if (playIndex != -1) {
         startMedia(false);
      }

   }

   /**
    * While paused, a start or end of media event for a playing sound stops it, so sound does not
    * run in the background; at end of media, mediaStarted is cleared when nothing counts as
    * playing.
    */
   public final void playerUpdate(Player player, String event, Object data) {
      if (paused && isPlaying && (event == "started" || event == "endOfMedia")) {
         try {
            stopMedia();
            return;
         } catch (Throwable ignored) {
         }
      }

      if (event == "endOfMedia") {
         if (!isPlaying) {
            mediaStarted = false;
         }

         if (isPlaying && paused) {
            try {
               player.stop();
            } catch (Throwable ignored) {
            }

         }
      }
   }

   /**
    * Moves currentItem on key release, wrapping at both ends, keeps the old item in previousItem
    * and sets moved for paint. Example: itemCount 3, currentItem 0 and the previous key give 2.
    */
   public final void cycleSelection(long previousMask, long nextMask) {
      if (isJustReleased(previousMask)) {
         previousItem = currentItem;
         if (currentItem > 0) {
            --currentItem;
         } else {
            currentItem = itemCount - 1;
         }

         moved = true;
      } else if (isJustReleased(nextMask)) {
         previousItem = currentItem;
         if (currentItem < itemCount - 1) {
            ++currentItem;
         } else {
            currentItem = 0;
         }

         moved = true;
      }

   }

   /**
    * Loads or seeds record 1.
    */
   public static final void loadFirstRecord(byte[] data, int length) {
      loadRecord(data, length, 1);
   }

   // Creates the record from data if it does not exist yet, otherwise reads it into data
   public static final void loadRecord(byte[] data, int length, int recordId) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("b_" + "r", true);
         // A store with fewer records than recordId gets data appended as a new record, seeding it
         // with the caller's values; when reading, data must be large enough for the stored
         // record.
         if (store.getNumRecords() < recordId) {
            store.addRecord(data, 0, length);
         } else {
            store.getRecord(recordId, data, 0);
         }
      } catch (Throwable ignored) {
      } finally {
         // Failures are ignored; if opening failed, store is null and the close throws, which the
         // inner catch absorbs.
         try {
            store.closeRecordStore();
         } catch (Throwable ignored) {
         }
      }

   }

   public static final void saveFirstRecord(byte[] data, int length) {
      saveRecord(data, length, 1);
   }

   /**
    * Overwrites an existing record; RecordStore.setRecord fails for an id that does not exist yet,
    * so loadRecord has to create it first. Errors are swallowed, so a failed save is silent.
    */
   public static final void saveRecord(byte[] data, int length, int recordId) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("b_" + "r", true);
         store.setRecord(recordId, data, 0, length);
      } catch (Throwable ignored) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Throwable ignored) {
         }
      }

   }

   /**
    * Sets up shared state for 15 fps with no screen shown yet and sizes the screen; the loop
    * itself starts with startThread.
    */
   public MarkupCanvas(GMIDlet midlet) {
      this.keyBuffer = new StringBuffer(10);
      targetFps = 15L;
      instance = this;
      clipRects = new int[16][4];
      screenQueue = new int[16];
      pendingScreen = 0;
      currentScreen = -1;
      previousScreen = -1;
      this.running = true;
      this.softCommands = new Command[2];
      needsFullRepaint = true;
      repaintedLast = true;
      movedLast = true;
      this.resetLayout();
      this.setFullScreenMode(true);
      MarkupCanvas.midlet = midlet;
      clearKeyState();
      this.layoutScreen();
      screenQueueCount = 0;
   }

   /**
    * Builds two clip buffers per paint, screenBuffer over the whole game area and textBuffer over
    * the centred content area, both shifted by offsetX and offsetY, then lets paintScreen draw.
    * The soft key bar is drawn only on a forced repaint or when needsFullRepaint is set.
    */
   public final void paint(Graphics g) {
      // The repaint and move flags raised during the frame are copied into the Last fields for
      // paintScreen and cleared for the next frame.
      repaintedLast = forceRepaint;
      forceRepaint = false;
      movedLast = moved;
      moved = false;
      if (g != null) {
         if (screenBuffer == null) {
            screenBuffer = new ClipStack();
         }

         screenBuffer.setup(g, 0, 0, screenWidth, screenHeight);
         if (textBuffer == null) {
            textBuffer = new ClipStack();
         }

         textBuffer.setup(g, 0, 0, contentWidth, contentHeight);
         textBuffer.translate(offsetX, offsetY);
         BitmapFont.graphics = textBuffer.graphics;
         screenBuffer.translate(offsetX, offsetY);
         this.paintScreen(screenBuffer, textBuffer);
         // Undoes the translation so the bar is drawn in screen coordinates.
         screenBuffer.translate(-screenBuffer.offsetX, -screenBuffer.offsetY);
         if (repaintedLast || needsFullRepaint) {
            // Soft key bar below the content area
            screenBuffer.pushClipRect(0, 0, this.getWidth(), this.getHeight());
            screenBuffer.setColor(4386);
            // The bar fills the strip from screenHeight to the bottom, the rows layoutScreen held
            // back; the right label sits 2 px from the right edge.
            screenBuffer.fillRect(0, screenHeight, this.getWidth(), this.getHeight() - screenHeight);
            if (softKeyCommands[0] != null) {
               BitmapFont.graphics = screenBuffer.graphics;
               BitmapFont.drawString(1, softKeyCommands[0].getLabel(), 2, screenHeight, 20);
            }

            if (softKeyCommands[1] != null) {
               BitmapFont.graphics = screenBuffer.graphics;
               int labelWidth = BitmapFont.stringWidth(1, softKeyCommands[1].getLabel());
               BitmapFont.drawString(1, softKeyCommands[1].getLabel(), this.getWidth() - labelWidth - 2, screenHeight, 20);
            }

            if (currentScreen == 51) {
               screenBuffer.drawImageClipped(GMIDlet.okImage, 2, screenHeight + 2, 20);
            }

            screenBuffer.popClip();
            needsFullRepaint = false;
         }

         if (cheatIndicator) {
            g.setColor(65280);
            g.drawChar('C', 0, 0, 20);
         }

         repaintedLast = false;
         movedLast = false;
         // A full redraw clears to white and forces a repaint on the next frame.
         if (this.forceFullRedraw) {
            screenBuffer.setColorRgb(255, 255, 255);
            screenBuffer.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.forceFullRedraw = false;
            forceRepaint = true;
            moved = false;
         }

      }
   }

   /**
    * Sets the pressed key's bit in pendingKeys with the mapping handleKey clears on release; the
    * two command keys also select their soft command at once.
    */
   public final void KEYPRESSED(int keyCode) {
      if (keyCode < 0) {
         keyCode = -keyCode;
      }

      if (keyCode == 21) {
         queueKeys(131072L);
         selectLeftCommand();
      } else if (keyCode == 22) {
         queueKeys(262144L);
         selectRightCommand();
      } else {
         switch (keyCode) {
            case 35:
               queueKeys(1024L);
               break;
            case 42:
               queueKeys(2048L);
               break;
            case 48:
               queueKeys(1L);
               break;
            case 49:
               queueKeys(2L);
               break;
            case 50:
               queueKeys(4L);
               break;
            case 51:
               queueKeys(8L);
               break;
            case 52:
               queueKeys(16L);
               break;
            case 53:
               queueKeys(32L);
               break;
            case 54:
               queueKeys(64L);
               break;
            case 55:
               queueKeys(128L);
               break;
            case 56:
               queueKeys(256L);
               break;
            case 57:
               queueKeys(512L);
               break;
            default:
               if (keyCode == 1) {
                  queueKeys(4096L);
               } else if (keyCode == 6) {
                  queueKeys(32768L);
               } else if (keyCode == 2) {
                  queueKeys(8192L);
               } else if (keyCode == 5) {
                  queueKeys(16384L);
               } else if (keyCode == 20) {
                  queueKeys(65536L);
               }
         }
      }
   }

   /**
    * Release handling, cheat entry included, lives in handleKey.
    */
   public final void KEYRELEASED(int keyCode) {
      this.handleKey(keyCode);
   }

   /**
    * Recomputes the layout when the new size differs from the stored screenWidth or screenHeight.
    */
   public final void sizeChanged(int w, int h) {
      if (screenWidth != w || screenHeight != h) {
         this.layoutScreen();
      }

   }

   /**
    * Resets the clip list to one full-screen rectangle and, when a buffer is given, pushes that
    * rectangle onto it.
    */
   public static final void resetClipRect(ClipStack buffer) {
      clipIndex = 0;
      clipRects[clipIndex][0] = 0;
      clipRects[clipIndex][1] = 0;
      clipRects[clipIndex][2] = screenWidth;
      clipRects[clipIndex][3] = screenHeight;
      if (buffer != null) {
         buffer.pushClipRect(0, 0, screenWidth, screenHeight);
      }

   }

   /**
    * Keeps 10 px at the bottom for the soft key bar and centres a content area of at most 320 by
    * 320. Example: 360 by 640 gives screenHeight 630, content 320 by 320, offsetX 20 and offsetY
    * 155.
    */
   public final void layoutScreen() {
      screenWidth = this.getWidth();
      halfWidth = screenWidth >> 1;
      this.getWidth();
      this.getHeight();
      screenHeight = this.getHeight();
      screenHeight -= 10;
      contentWidth = Math.min(screenWidth, 320);
      contentHeight = Math.min(screenHeight, 320);
      offsetX = screenWidth - contentWidth >> 1;
      offsetY = screenHeight - contentHeight >> 1;
      if (textBuffer == null) {
         textBuffer = new ClipStack();
      }

      textBuffer.setup(null, 0, 0, contentWidth, contentHeight);
      resetClipRect(null);
      forceRepaint = true;
   }

   /**
    * skipShow suppresses one pause here and one resume in showNotify, then resets.
    */
   public final void hideNotify() {
      if (!this.skipShow) {
         paused = true;
      }

      this.skipShow = false;
   }

   public final void showNotify() {
      if (!this.skipShow) {
         paused = false;
         this.wakeUp();
         needsFullRepaint = true;
      }

      this.skipShow = false;
   }

   /**
    * Releases a run loop blocked in waitForWake; does nothing unless waiting is set.
    */
   public final synchronized void wakeUp() {
      if (this.waiting) {
         try {
            this.notifyAll();
         } catch (Exception ignored) {
         }

         this.waiting = false;
      }

   }

   /**
    * Blocks only while both waiting and paused are set; wakeUp clears waiting after notifying.
    */
   public final synchronized void waitForWake() {
      if (this.waiting && paused) {
         try {
            this.wait();
         } catch (Exception ignored) {
         }

      }
   }

   // Sleeps for the rest of the frame to keep the target frame rate
   public final synchronized void throttleFrame() {
      currentTime = System.currentTimeMillis();
      long elapsed = currentTime - lastFrameTime;
      long targetFrameTime;
      // lastFrameTime is stamped at the start of updateFrame, so elapsed covers the whole frame.
      // At 15 fps the target is 1000 / 15 = 66 ms, so a frame that took 20 ms sleeps 46 ms; zero
      // fps falls back to 100 ms.
      if (0L != targetFps) {
         targetFrameTime = 1000L / targetFps;
      } else {
         targetFrameTime = 100L;
      }

      long sleepDuration;
      if (elapsed < targetFrameTime) {
         sleepDuration = targetFrameTime - elapsed;
      } else {
         sleepDuration = 0L;
      }

      if (sleepDuration > 0L) {
         try {
            // wait instead of sleep releases the monitor, so notifyAll can end the pause early.
            this.wait(sleepDuration);
         } catch (Exception ignored) {
         }

      }
   }

   public final void startThread() {
      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * The first run loads languages and sounds from the resource "/b/m", queues screen 0 and starts
    * the frame clock; later runs skip this step.
    */
   public final void run() {
      if (!loaded) {
         midlet.loadLanguages();

         try {
            DataInputStream resourceStream;
            GMIDlet.readSounds(resourceStream = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(this.getClass(), "/m".startsWith("/") ? "/b" + "/m" : "/b" + "/" + "/m")));
            resourceStream.close();
         } catch (Exception ignored) {
         }

         showScreen(0, true);
         System.currentTimeMillis();
         currentTime = System.currentTimeMillis();
         lastFrameTime = currentTime;
         loaded = true;
      }

      // Each pass handles commands, switches screen if one is pending, updates, handles a pause,
      // paints synchronously, services media and sleeps.
      while(running) {
         this.processCommand();
         if (pendingScreen != -1) {
            // onScreenExit runs while currentScreen is still the old one and onScreenEnter after
            // it changes; frameClock restarts at 0 for the new screen.
            this.onScreenExit();
            previousScreen = currentScreen;
            currentScreen = pendingScreen;
            pendingScreen = -1;
            this.onScreenEnter();
            frameClock = 0;
            forceRepaint = true;
            moved = false;
         }

         this.updateFrame();
         // A pause stops sound and blocks until resumed; keys are cleared so presses during the
         // pause do not fire, and screens 0 to 7 are sent back to screen 0.
         if (paused) {
            stopMedia();
            this.waiting = true;
            this.waitIfPaused();
            this.onResume();
            clearKeyState();
            forceRepaint = true;
            paused = false;
            if (currentScreen >= 0 && currentScreen <= 7) {
               showScreen(0, true);
            }

            needsFullRepaint = true;
         }

         // serviceRepaints makes paint finish before media handling and throttling.
         this.repaint();
         this.serviceRepaints();
         processMediaRequests();
         this.throttleFrame();
         // frameClock advances 66 per frame, matching the 15 fps target.
         frameClock = (int)((long)frameClock + 66L);
      }

      // The loop ends when updateFrame sees screen -9, which then shuts down the application.
      if (!running) {
         WrapperMIDlet.getInstance().handleNotifyDestroyed();
      }

   }

   public final void waitIfPaused() {
      this.waitForWake();
   }

   public static final void resetScreenQueue() {
      screenQueueCount = 0;
   }

   /**
    * Appends a screen and makes it the next one shown; slots start at index 1 and at most 15 are
    * kept, after which the call does nothing and pendingScreen stays as it was. Negative screens
    * and 13 stop sound at once, and 12 requests sound 1.
    */
   public static final void pushScreen(int screen) {
      if (screenQueueCount < 15) {
         ++screenQueueCount;
         screenQueue[screenQueueCount] = screen;
         pendingScreen = screen;
         if (screen < 0 || screen == 13) {
            GMIDlet.stopSound();
         }

         if (screen == 12) {
            requestPlay(1, true);
         }
      }

   }

   public static final void queueScreen(int screen) {
      pushScreen(screen);
   }

   /**
    * With resetQueue the queue restarts empty, so this screen becomes its only entry.
    */
   public static final void showScreen(int screen, boolean resetQueue) {
      if (resetQueue) {
         resetScreenQueue();
      }

      queueScreen(screen);
   }

   /**
    * Hook for subclasses; the base version does nothing and returns false.
    */
   public boolean onScreenEnter() {
      return false;
   }

   /**
    * Stamps the frame start time used by throttleFrame and scrolling; screen -9 stops the run
    * loop.
    */
   public boolean updateFrame() {
      lastFrameTime = System.currentTimeMillis();
      switch (currentScreen) {
         case -9:
            this.running = false;
         default:
            return false;
      }
   }

   public boolean onScreenExit() {
      return false;
   }

   public boolean paintScreen(ClipStack screenBuffer, ClipStack textBuffer) {
      return false;
   }

   /**
    * Returns true when no soft command is selected; the base does not clear selectedCommand.
    */
   public boolean processCommand() {
      boolean result = false;
      if (selectedCommand == null) {
         result = true;
      }

      return result;
   }

   /**
    * Sets both soft key labels from keyLabels; leftKey 13 or a swapKeys entry of 1 swaps the
    * sides, except on screen 8.
    */
   public final void setSoftKeyLabels(int leftKey, int rightKey) {
      if ((leftKey == 13 || swapKeys[leftKey] == 1) && currentScreen != 8) {
         int temp = leftKey;
         leftKey = rightKey;
         rightKey = temp;
      }

      this.setSoftLabel(1, keyLabels[leftKey]);
      this.setSoftLabel(2, keyLabels[rightKey]);
   }

   public final void setSoftLabels(String leftLabel, String rightLabel) {
      this.setSoftLabel(1, leftLabel);
      this.setSoftLabel(2, rightLabel);
   }

   /**
    * labelIndex is 1 for left and 2 for right. A new Command is made only when the label differs
    * by reference from the current one, and a null label keeps the old command. Left gets type OK
    * and right CANCEL, which assignSoftCommand routes to slots 0 and 1.
    */
   public final void setSoftLabel(int labelIndex, String label) {
      --labelIndex;
      if (label != null && (this.softCommands[labelIndex] == null || this.softCommands[labelIndex].getLabel() != label)) {
         if (this.softCommands[labelIndex] != null) {
            this.removeSoftCommand(this.softCommands[labelIndex]);
         }

         this.softCommands[labelIndex] = new Command(label, labelIndex == 0 ? Command.OK : Command.CANCEL, 1);
         this.assignSoftCommand(this.softCommands[labelIndex]);
      }
   }

   /**
    * Places SCREEN, OK and ITEM commands in the left slot and BACK, CANCEL, HELP, STOP and EXIT in
    * the right; other types are ignored, and the bar is redrawn either way.
    */
   public final void assignSoftCommand(Command command) {
      if (command != null) {
         switch (command.getCommandType()) {
            case Command.SCREEN:
            case Command.OK:
            case Command.ITEM:
               softKeyCommands[0] = command;
               break;
            case Command.BACK:
            case Command.CANCEL:
            case Command.HELP:
            case Command.STOP:
            case Command.EXIT:
               softKeyCommands[1] = command;
         }
      }

      needsFullRepaint = true;
   }

   /**
    * Clears whichever slot holds this exact command.
    */
   public final void removeSoftCommand(Command command) {
      if (command == softKeyCommands[0]) {
         softKeyCommands[0] = null;
      } else if (command == softKeyCommands[1]) {
         softKeyCommands[1] = null;
      }

      needsFullRepaint = true;
   }

   /**
    * Makes the left command the one processCommand sees; on screen 51 it also flags
    * PlayScreen.actionHandled.
    */
   public static final void selectLeftCommand() {
      selectedCommand = softKeyCommands[0];
      activeDisplayable = null;
      if (currentScreen == 51) {
         PlayScreen.actionHandled = true;
      }

   }

   public static final void selectRightCommand() {
      selectedCommand = softKeyCommands[1];
      activeDisplayable = null;
   }

   public void onResume() {
   }

   // Loads a resource from the "/b" folder, caching its bytes by path
   public static final byte[] loadResource(String path) {
      byte[] data = null;
      boolean cached = false;
      if (resourceCache.containsKey(path)) {
         data = (byte[])resourceCache.get(path);
         cached = true;
      }

      // A failed load returns null and stores nothing, so a later call retries; Hashtable rejects
      // a null value, so a null from readStream is never cached.
      if (!cached) {
         try {
            InputStream stream;
            data = readStream(stream = WrapperMIDlet.getInstance().handleGetResourceAsStream(instance.getClass(), path.startsWith("/") ? "/b" + path : "/b/" + path));
            stream.close();
            resourceCache.put(path, data);
         } catch (Throwable ignored) {
         }
      }

      return data;
   }

   /**
    * Copies the stream one byte at a time until -1; returns null if reading fails with anything
    * but EOFException, which just ends the copy.
    */
   public static final byte[] readStream(InputStream inputStream) {
      byte[] data = null;

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();

         try {
            int inp;
            while((inp = inputStream.read()) != -1) {
               baos.write(inp);
            }
         } catch (EOFException ignored) {
         }

         data = baos.toByteArray();
         baos.close();
      } catch (Throwable ignored) {
      }

      return data;
   }

   static {
      String[] mimeTypes = new String[]{"audio/midi", "audio/x-wav", "audio/mpeg"};
      menuItems = new int[16];
      scratchBuffer = new StringBuffer();
      // One entry per keyLabels index used by setSoftKeyLabels; 1 marks a key whose labels go on
      // opposite sides.
      swapKeys = new int[]{0, 1, 1, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 0};
      int[] keys = new int[]{42, 42, 54, 52, 50, 54, 51, 42, 42};
      softKeyCommands = new Command[3];
      resourceCache = new Hashtable();
   }
}
