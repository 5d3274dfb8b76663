package app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font drawn from a PNG of glyph parts, with one image per palette color. Until a load
 * succeeds, or after one fails, the small bold system font is used for measuring and drawing.
 */
public class XFont {

    //==========================================================================

    /** space */
    public static final char WHITE_SPACE = ' ';
    /** line break */
    public static final char LINE_BREAK = '|';
    /** page break */
    public static final char PAGE_BREAK = '\u00b6';
    
    //==========================================================================

	/** Number of colors (palettes) */
	int numCol;

    /** Color index (palette) used for drawing */
    private int color = 0;
    /** White */
    public static final int COL_WHITE = 0;
    /** Black */
    public static final int COL_BLACK = 1;
    /** Palette */
    private byte[][] col_palette;
    
    /** plain style */
    public static final int STYLE_PLAIN = 0;
    /** bold style */
    public static final int STYLE_BOLD = 1;
    
    /** Style */
    private int style;
    
    //==========================================================================

    /** Font images, one per color */
	private Image[] xfontImg;

    /** Characters contained in the font */
    private String characters;
    /** Part positions per character (part index, x, y for each part) */
    private int[][] xfontPosition;
    /** Part rectangles in the image (x, y, w, h) */
    private int[][] xfontRectangles;
	/** Width. */ 
	private int[] xfontWidth;

	private int xfontHeight;
	private int xfontBaseline;
	private int xfontWordspace;
    /** Difference added to the character width */
    private int xfontTracking;
    
	/** system font  */
	private Font systemFont;

    /** lcdui.Graphics.getClip() */
    private int clipX, clipY, clipW, clipH;

    //==========================================================================
    
    /** Whether the bitmap font was loaded */
    private boolean isXFont = false;

    //==========================================================================

    /**
     * xfont
     */
    public XFont() {
    	this((byte[][])null);
    }

    /**
     * xfont
     */
    public XFont(byte[][] palette) {
        // Number of colors
        if (palette == null) {
            this.numCol = 1;
        } else {
            this.numCol = palette.length;
        }
        
        // Each palette row must have the length of the font PNG's PLTE data; with no palette there
        // is exactly one color.
        this.col_palette = palette;
        
        // Font system
		systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        
        // Initialization
		style = STYLE_PLAIN;
    }
    
    /**
     * The difference from the character width
     */
    public void setTracking(int space) {
    	this.xfontTracking = space;
    }
    
    /**
     * The difference from the character width
     */
    public int getTracking() {
        return xfontTracking;
    }
    
    /**
     * Sets the style; bold widens the tracking by one pixel
     */
    public void setStyle(int s) {
        // Difference dimension
        if (s == STYLE_BOLD && this.style == STYLE_PLAIN) xfontTracking++;
        // Tracking changes only on a style transition, so repeated calls do not accumulate. load
        // overwrites the tracking, so bold set before load loses its extra pixel.
        if (s == STYLE_PLAIN && this.style == STYLE_BOLD) xfontTracking--;
        
        this.style = s;
    }
    
    /**
     * Sets the color index; out of range falls back to 0
     */
    public void setColor(int color) {
        // Only indexes above numCol - 1 are mapped to 0.
        if (color > numCol- 1) {
            color = 0;
        }
        this.color = color;
    }

    /**
     * Height
     */
	public int getHeight() {
		if (isXFont) {
			return(xfontHeight);
		} else {
			return(systemFont.getHeight());
		}
    }
    
    /**
     * baseline
     */
    public int getBaseline() {
		if (isXFont) {
			return(xfontBaseline);
		} else {
			return(systemFont.getBaselinePosition());
		}
    }
    
    /**
     * Width to display
     */
    public int stringWidth(String str) {
        int xfontStringWidth = 0;

        // Empty input returns 0 rather than minus the tracking.
        if (str == null) {
            return(0);
        } else if (str.length() == 0) {
            return(0);
        }
        
		if (isXFont) {
			for (int i = 0; i < str.length(); i++) {
				// Tracking is added after every character and one is taken back at the end, so n
				// characters get n - 1 gaps. For example, widths 5, 6 and 4 with tracking 1 give
				// 17.
				xfontStringWidth += charWidth(str.charAt(i)) + xfontTracking;
			}
			// Adds one more pixel for the bold redraw shifted right by one, on top of the tracking
			// that setStyle already added.
			if (style == STYLE_BOLD) xfontStringWidth++;
			return(xfontStringWidth - xfontTracking);
		} else {
			return(systemFont.stringWidth(str));
		}
    }
    
    /**
     * Width of the character
     */
    public int charWidth(char c) {
		if (isXFont) {
			int ret = 0;
			int charNum = -1;
			// A space uses the font's word space. Characters missing from the font take the system
			// font's width, matching what drawString draws for them. characters and xfontWidth
			// share one index.
			if (c == WHITE_SPACE) {
				ret = xfontWordspace;
			} else {
                // Position character
				if (-1 != (charNum = characters.indexOf(c))) {
					ret = xfontWidth[charNum];
				} else {
					ret = systemFont.charWidth(c);
				}
			}
			return(ret);
		} else {
			return(systemFont.charWidth(c));
		}
    }
    
    /**
     * Drawing string
     */
    public void drawString(Graphics graphics, String str, int dispX, int dispY, int anchor) {
        if (str == null) {
            return;
        } else if (str.length() == 0) {
            return;
        }
        
		if (isXFont) {
            // Glyph colors come from xfontImg[color]; this color applies only to characters drawn
            // with drawChar.
            graphics.setColor(0xffffff);
            
			// Glyphs are positioned relative to the baseline
			int charPosX = dispX;
			int charPosY = dispY;
			final int base = xfontBaseline;

			// Vertical
			if ( 0 == (anchor & Graphics.BASELINE) ) {
				// charPosY becomes the baseline. For example, with height 12 and baseline 10, TOP
				// at y 0 gives 10, BOTTOM at y 12 gives 10, and VCENTER at y 6 gives 6 + 6 - 2 =
				// 10.
				if (0 != (anchor & Graphics.TOP)) {
					charPosY += base;
				} else if (0 != (anchor & Graphics.BOTTOM)) {
					charPosY += -(xfontHeight - base);
				} else if (0 != (anchor & Graphics.VCENTER)) {
					charPosY += xfontHeight / 2 - (xfontHeight - base);
				}
			} else {
				charPosY = dispY;
			}

			// Horizontal
			if ( 0 == (anchor & Graphics.LEFT) ) {
				// Without LEFT, HCENTER or RIGHT, the text also starts at dispX.
				if (0 != (anchor & Graphics.HCENTER)) {
					// Center
					charPosX -= stringWidth(str) / 2;
				} else if (0 != (anchor & Graphics.RIGHT)) {
					// Right-justified
					charPosX -= stringWidth(str);
				}
			}

            // Save clip
            saveClip(graphics);
            
			// Any exception ends drawing at that character, and the clip is still restored below.
			try {
				// Drawing character by character
				for (int i = 0; i < str.length(); i++) {
					char c = str.charAt(i);
					int charNum = characters.indexOf(c);
					if (WHITE_SPACE == c) {
						// Space
						charPosX += (xfontWordspace + xfontTracking);
					} else if ((-1 != charNum) && (null != xfontPosition[charNum])) {
						for (int j = 0; j < (xfontPosition[charNum].length) / 3; j++) {
							int partsIndex = xfontPosition[charNum][j * 3];
							int rectX = xfontPosition[charNum][j * 3 + 1];
							int rectY = xfontPosition[charNum][j * 3 + 2];
							int partsX = xfontRectangles[partsIndex][0];
							int partsY = xfontRectangles[partsIndex][1];
							int partsW = xfontRectangles[partsIndex][2];
							int partsH = xfontRectangles[partsIndex][3];
							drawImage(graphics, xfontImg[color], charPosX + rectX, charPosY + rectY, partsX, partsY, partsW, partsH);

							if (style == STYLE_BOLD) {
								// Bold: draw again one pixel to the right
								drawImage(graphics, xfontImg[color], charPosX + rectX + 1, charPosY + rectY, partsX, partsY, partsW, partsH);
							}
						} // For
						charPosX += (xfontWidth[charNum] + xfontTracking);
					} else {
						// Character not in the font: use the system font
						int w = charWidth(c);
						// The clip still belongs to the last glyph part drawn, so it is restored
						// first to keep the system-font character from being cut off.
						restoreClip(graphics);
						graphics.drawChar(c, charPosX, charPosY, Graphics.LEFT | Graphics.BASELINE);
                        charPosX += (w + xfontTracking);
					}
				}
			} catch (Exception e) {
            }
            
            // Restore
            restoreClip(graphics);
		} else {
            // System font
            graphics.setFont( systemFont );
			if ( 0 == (anchor & Graphics.BASELINE) ) {
				if ( 0 != (anchor & Graphics.VCENTER) ) {
					// drawString does not accept VCENTER: draw from the top instead
					anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
					dispY -= systemFont.getHeight() / 2 - 2;
				}
			} else {
				// Baseline is drawn from the bottom
				anchor = anchor & ~Graphics.BASELINE | Graphics.BOTTOM;
				// Moves the point from the baseline down to the bottom by the descent, which is
				// height minus baseline.
				dispY += this.getHeight() - this.getBaseline();
			}
			
			// COL_WHITE draws in orange; every other index draws in gray.
			if (color == COL_WHITE) {
				graphics.setColor( 0xFF9C00 );
			} else {
				graphics.setColor( 0x777777 );
			}
			graphics.drawString(str, dispX, dispY, anchor);
		}
    }
    
    /**
     * Drawing image (consideration for the clip)
     */
    private void drawImage(Graphics graphics, Image img, int dispX, int dispY, int partsX, int partsY, int partsW, int partsH) {
        if (setClip(graphics, dispX, dispY, partsW, partsH)) {
            // Shifts the whole font image so the part's top-left corner lands at dispX, dispY; the
            // clip set above crops the image to that part.
            graphics.drawImage(img, dispX - partsX, dispY - partsY, Graphics.LEFT | Graphics.TOP);
        }
    }
    
    /**
     * Reading "font" form of PNG format
     */
    public void load(String path, String data) {
        try {
            // A null path or null data selects the system font.
            if (null == path || null == data) {
                isXFont = false;
                return;
            }

            // Reading the image
			xfontImg = new Image[numCol];
            byte[] imageData = readResource(path);
            // Image 0 is the file as stored; each further color is a re-paletted copy made from
            // col_palette[i], so col_palette[0] is never read.
            xfontImg[0] = Image.createImage(imageData, 0, imageData.length);
			for (int i = 1; i < numCol; i++) {
				xfontImg[i] = createModifiedImage(imageData, col_palette[i]);
			}
            
			// Common information
			int xfontHeightCount = 0;
			int xfontWidthCount = 0;
			
			// Table reading
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(data));

            // [OPTIONS]
            int value = dis.readInt();
    
            // [LETTERS]
			characters = dis.readUTF();
			
			// [CHAR-PARTS]
			short len = dis.readShort();
			xfontPosition = new int[len][];

			for (int i = 0; i < len; i++) {
				// For each character: a part count byte, with -1 meaning none, then for each part
				// a short rectangle index and signed byte x and y offsets from the pen position
				// and baseline.
				byte parts = dis.readByte();
				// -1 means the character has no parts
				if (!(parts == -1)) {
					xfontPosition[i] = new int[parts * 3];

					for (int j = 0; j < parts; j++) {
						xfontPosition[i][0 + j * 3] = dis.readShort();
						xfontPosition[i][1 + j * 3] = dis.readByte();
						xfontPosition[i][2 + j * 3] = dis.readByte();
					}
				}
			}

			// Number of rectangles
			short parts = dis.readShort();

			xfontRectangles = new int[parts][];

			// Dimension of the rectangle
			for (int i = 0; i < parts; i++) {
				xfontRectangles[i] = new int[4];
				for (int j = 0; j < 4; j++) {
					// Rectangle bytes are read unsigned, giving 0 to 255; the part offsets above
					// and the widths below are signed.
					xfontRectangles[i][j] = 0xff & dis.readByte();
				}
			}

			// [CHARACTER-WIDTH]
			len = dis.readShort();
			xfontWidth = new int[len];
			// Character width
			for (int i = 0; i < len; i++) {
				xfontWidth[i] = dis.readByte();
			}
			// [COMMON-DATA]
			// Height
			xfontHeight = dis.readByte();
			
			// Baseline
			xfontBaseline = dis.readByte();

			// space
			xfontWordspace = dis.readByte();
			// Character tracking
			xfontTracking = dis.readByte();

			dis.close();

			System.gc();

			// This is set only after every table has been read. Any exception, including a missing
			// resource, leaves the system font in use.
			isXFont = true;

        } catch (Exception e) {
            isXFont = false;
        }
    }
        
    /**
     * Releases the loaded resources
     */
    public void unload() {
            
        // Set to null 
        xfontImg = null;
        characters = null;
        xfontPosition = null;
        xfontRectangles = null;
        xfontWidth = null;
        
        systemFont = null;
    }

    /**
     * Creates a copy of the PNG with the given palette data and a recomputed CRC
     */
    public Image createModifiedImage(byte[] imageData, byte[] cols)
    {
        int plteIndex = 0;
        try {
            for(int k=16; k < imageData.length ; k+=1)
            {
                // Search for "PLTE"
                if ((imageData[k - 3] == 'P') && (imageData[k - 2] == 'L') && (imageData[k - 1] == 'T') && (imageData[k - 0] == 'E')) {
                    // k indexes the last letter of "PLTE", so plteIndex is the first palette byte.
                    plteIndex = k + 1;
                    break;
                }
            }
            
            // Create a new image
            byte[] newImage = new byte[imageData.length];
            // cols must be exactly as long as the file's PLTE data, because the new CRC is written
            // big-endian right after cols, over the old CRC, and the chunk length field is never
            // changed.
            java.lang.System.arraycopy(imageData,0, newImage,0, imageData.length);
            
            // Set the palette value
            java.lang.System.arraycopy(cols, 0, newImage, plteIndex, cols.length);
            
            // CRC check calculation
            int crc = crc32(newImage, plteIndex - 4, cols.length + 4);
            // The CRC covers the 4-byte chunk type plus the palette data, which is why it starts
            // at plteIndex - 4; crc32 leaves out the final inversion, so it is applied here.
            crc = ~crc;
            
            // Updated CRC check
            newImage[plteIndex + cols.length] = (byte)(crc >> 24);
            newImage[plteIndex + cols.length + 1] = (byte)(crc >> 16);
            newImage[plteIndex + cols.length + 2] = (byte)(crc >> 8);
            newImage[plteIndex + cols.length + 3] = (byte)crc;
            
            return Image.createImage(newImage, 0, newImage.length);
        } catch (Exception e) {
            // Any failure yields null, and load stores that null as the image for this color.
            return null;
        }
    }
    
    private void saveClip(Graphics graphics) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
    }
    
    private void restoreClip(Graphics graphics) {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }
    
    /**
     * Intersects the part rectangle with the clip stored by saveClip, so saveClip must run first.
     * A zero width or height still passes and draws nothing; only a negative one returns false.
     */
    private boolean setClip(Graphics graphics, int x, int y, int w, int h) {
        int left =   Math.max(x, clipX);
        int top =    Math.max(y, clipY);
        int right =  Math.min(x + w, clipX + clipW);
        int bottom = Math.min(y + h, clipY + clipH);
        int width = right-left;
        int height = bottom-top;
        if (width < 0 || height < 0) {
            return false;
        }
        graphics.setClip(left, top, width, height);
        return true;
    }

    /**
     * Reading the resource
     */
    private byte[] readResource(String name) throws IOException {
        // Acquisition of the stream
        InputStream in = getClass().getResourceAsStream(name);
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int len = -1;
        byte[] buf = new byte[2048];
        
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        
        in.close();
        
        return(out.toByteArray());
    }

    //--------------------------------------------------------------------------
    // The placement of line breaks
    //--------------------------------------------------------------------------

    /**
     * The placement of line breaks
     */
    private char[] wrap(String text, int width) {
        // Length of the text
        int len = text.length();
        // Width of the current line
        int lineWidth = 0;
        // Width of the next word
        int wordWidth = 0;
        
        // Word separator
        char separator = ' ';
        int separatorWidth = charWidth(separator);

        // Character string
        char[] output = text.toCharArray();
        
        // Determine the size of the word unit ...
        for(int i=0 ; i< len ; i+=1) {
            // Check separators
            if(output[i] == separator) {
                wordWidth = 0;
                for(int j=i+1 ; j < len ; j+=1) {
                    if (output[j] == separator || output[j] == LINE_BREAK || output[j] == PAGE_BREAK) {
                        // Measuring stops once the line already overflows, since the break is then
                        // certain.
                        break;
                    } else if (lineWidth + wordWidth > width) {
                        // If the calculated width is too large, forcibly finished
                        break;
                    }
                    wordWidth += charWidth(output[j]) + xfontTracking;
                }
                // Break the line if the next word does not fit
                if(lineWidth + wordWidth + separatorWidth > width) {
                    // Only spaces become LINE_BREAK, so the output has the same length as the
                    // text. A word wider than width is never split.
                    output[i] = LINE_BREAK;
                } else {
                    lineWidth += separatorWidth;
                }
            }
            // Determine the character
            if ( (output[i] == LINE_BREAK) || (output[i] == PAGE_BREAK) || (output[i] == separator )) {
                if(output[i]==LINE_BREAK || output[i]==PAGE_BREAK) {
                    // A break, whether it was there already or was just inserted, starts the next
                    // line at width 0.
                    lineWidth=0;
                }
            } else {
                lineWidth += charWidth(output[i]) + xfontTracking;
            }
        }
        
        return output;
    }

    //--------------------------------------------------------------------------
    // Page breaking
    //--------------------------------------------------------------------------

    /**
     * Splits the text into pages of lines
     * width the width of the window in pixels
     * height the height of a page in pixels
     */
    public String[][] breakPages( String text, int width, int height ) {

        if ( height <= 0 ) {
            // A non-positive height allows 10000 pixels of lines per page.
            height = 10000;
        }

        // Create a list of pages for
        Vector pages = new Vector();
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        
        // Gives the lines per page; for example, height 60 with a 12-pixel font gives 5.
        int line_count = height/getHeight();
        
        // Wrapping of the text
        char[] output_text = wrap( text, width );
        // Length of text
        int text_count = output_text.length;
        
        for (int i = 0; i < text_count; i++) {
            if ((output_text[i] == LINE_BREAK) || (output_text[i] == PAGE_BREAK)) {
                // Exit the characters break the line
                lines.addElement(line.toString());
                line = new StringBuffer();
                line_count--;
            } else {
                // Writes a character string
                line.append(output_text[i]);
            }

            // A new page starts when:
            // - the number of lines per page is reached
            // - the character is a page feed
            if( line_count <= 0 || output_text[i] == PAGE_BREAK ) {
                // A PAGE_BREAK ends both the current line and the page.
                pages.addElement(lines);
                lines = new Vector();
                line_count = height/getHeight();
            }
        }
        // The last line is always added, so text that ends in a break gets a trailing empty line.
        lines.addElement(line.toString());
        pages.addElement(lines);

        String[][] ret = new String[pages.size()][];
        
        for (int i = 0; i < ret.length; i++) {
            Vector ret_line = (Vector)pages.elementAt(i);
            ret[i] = new String[ret_line.size()];
            for (int j = 0; j < ret[i].length; j++) {
                ret[i][j] = (String)ret_line.elementAt(j);
            }
        }
        
        return ret;
    }

    //--------------------------------------------------------------------------
    // Check sum
    //--------------------------------------------------------------------------
    /** CRC check table */
    private static int[] CRCTable;

    /**
     * CRC check
     */
    private static int crc32(byte[] b, int off, int len){
      // The table for the reflected CRC-32 polynomial 0xEDB88320 is built once, on first use, and
      // then shared.
      if (CRCTable == null){
        CRCTable = new int[256];
        for (int i=0; i<256; ++i){
          int k = i;
          for (int j=8; j>0; --j){
            if ((k & 1) == 1){ k = (k >>> 1) ^ 0xEDB88320;} 
            else            { k >>>= 1; }
          }
          CRCTable[i] = k;
        }
      }
      int crc = 0xFFFFFFFF;
      int i=off, l=len;
      while(l--!=0){
    	// The mask keeps the table index in 0 to 255 even though b[i] is a signed byte.
    	crc = CRCTable[ (crc ^ b[i++]) & 0xff ] ^ (crc >>> 8);
      }
      return crc;
    }

    //--------------------------------------------------------------------------
    // replace
    //--------------------------------------------------------------------------

    /**
     * Pads the number with leading zeros to the given number of digits
     */
    public static String valueOf(int d, int digits)
    {
        String tempStr = String.valueOf(d);

        if (digits <= tempStr.length()) {
        	return(tempStr);
        }

        // Prepends 16 zeros and keeps the last digits characters; for example, 42 with 5 digits
        // gives "00042".
        return( ("0000000000000000" + tempStr).substring( 16 + tempStr.length() - digits, 16 + tempStr.length() ) );
    }

    /**
     * Replace '%' character
     */
    public static String replace(String str, String rep){
		try {
			// Only the first '%' is replaced. Without one, indexOf gives -1, substring throws, and
			// rep is returned unchanged.
			String srep_head = rep.substring(0, rep.indexOf("%"));
			String srep_tail = rep.substring(rep.indexOf("%") + 1, rep.length());
			String temp = srep_head + str + srep_tail;
			
			return( temp );
		} catch (Exception e) {
		}
		return( rep );
    }

    /**
     * Replaces $n placeholders, evaluating conditional expressions in parentheses
     */
    public String replace(String rep, String[] strs ) {
        StringBuffer repLex = new StringBuffer( rep );
        // Only parenthesized expressions are evaluated and spliced in; text outside them,
        // including any $n, is returned as it is.
        repLex = this.replace( repLex, 0, strs );
        return repLex.toString();
    }

    /**
     * Resolves parenthesized expressions recursively
     */
    private StringBuffer replace(StringBuffer repLex, int startInx, String[] strs) {
        
        StringBuffer nextRepLex = new StringBuffer();
        
        for( int i = startInx; i < repLex.length(); i++ ) {
            
            if( '(' == repLex.charAt(i) ) {
                // The recursive call splices its result in place of the parentheses that open
                // before i. i-- makes the loop read position i again, so inner expressions are
                // resolved first.
                this.replace( repLex, i + 1, strs );
                i--;
            } else if( ')' == repLex.charAt(i) ) {
            	StringBuffer temp = replace( nextRepLex, strs );
                // startInx - 1 is the opening parenthesis, so the whole "( ... )" is replaced.
                repLex.delete( startInx - 1, i + 1 );
                repLex.insert( startInx - 1, temp.toString() );
				return( temp );
            } else {
                nextRepLex.append( repLex.charAt(i) );
            }
        }
        
        return repLex;
    }

    /**
     * Evaluates a single expression of the form "a op b ? x : y"
     */
    private StringBuffer replace(StringBuffer repLex, String[] strs) {
        
        StringBuffer result = new StringBuffer();
        StringBuffer prevString = new StringBuffer();
        StringBuffer nextString = new StringBuffer();
        // Operator bits: '!' is 1, '=' is 2, '<' is 4, '>' is 8. Text before the first operator is
        // the left operand and text after it is the right.
        int condition = 0x0000;
        int match = 0;
        boolean valRep = false;
        boolean dQuoted = false;
        
        for( int i = 0; i < repLex.length(); i++ ) {
            char ch = repLex.charAt(i);
            // Quotes toggle literal mode and are not copied; outside quotes, spaces are dropped.
            if( '"' == ch ) {
                dQuoted = ! dQuoted;
            } else if( ( ! dQuoted ) && (' ' == ch) ) {
                continue;
            } else if( '$' == ch ) {
                // '$' takes exactly one following digit, used as an index from 0 to 9 into strs.
                int num = "0123456789".indexOf( repLex.charAt(++i) );
                switch( match ) {
                    case 0:
                    	if( 0 == condition ) prevString.append( strs[num] );
                    	else                 nextString.append( strs[num] );
                    	break;
                    case 1:
                        if( valRep ) result.append( strs[num] );
                        break;
                    case 2:
                        if( ! valRep ) result.append( strs[num] );
                        break;
                }
            } else if( '!' == ch ) {
            	condition |= 0x0001;
            } else if( '=' == ch ) {
            	condition |= 0x0002;
            } else if( '<' == ch ) {
            	condition |= 0x0004;
            } else if( '>' == ch ) {
            	condition |= 0x0008;
            } else if( '?' == ch ) {
                match = 1;
                switch( condition ) {
	                case 0x0001 | 0x0002: // prev != next
						// Comparison is by string, not by number, so "10" is less than "9".
						valRep = ( 0 != nextString.toString().compareTo(prevString.toString()) );
		                break;
                	case 0x0004: // prev < next
						valRep = ( 0 < nextString.toString().compareTo(prevString.toString()) );
		                break;
                	case 0x0008: // prev > next
						valRep = ( 0 > nextString.toString().compareTo(prevString.toString()) );
		                break;
                	case 0x0002 | 0x0004: // prev <= next
						valRep = ( 0 <= nextString.toString().compareTo(prevString.toString()) );
		                break;
                	case 0x0002 | 0x0008: // prev >= next
						valRep = ( 0 >= nextString.toString().compareTo(prevString.toString()) );
		                break;
            		// Any other combination, including '=', '==' and a lone '!', tests equality.
            		default:
                    	if( 0 == nextString.toString().compareTo(prevString.toString()) ) {
                    		valRep = true;
	            		} else {
    	                	valRep = false;
        	        	}
		                break;
                }
            } else if( ':' == ch ) {
                match = 2;
            } else {
                switch( match ) {
	                case 0:
                    	if( 0 == condition ) prevString.append( ch );
                    	else                 nextString.append( ch );
                    	break;
                    case 1:
                        if( valRep ) result.append( ch );
                        break;
                    case 2:
                        if( ! valRep ) result.append( ch );
                        break;
                }
            }
        }
        
        // Without '?', the result is just the substituted text. For example, with strs {"1"}, "($0
        // = 1 ? one : many)" gives "one".
        if( 0 == match ) {
        	result = prevString;
        }
        
        return result;
    }

    /**
     * Truncates the label with "..." to fit the given width
     */
    public String getLabelString(String str, int maxPix)
    {
        // A string that fits is returned unchanged.
        if(maxPix < stringWidth(str))
        {
            String charMark = "...";
            int mark_strWidth = stringWidth(charMark);
            int index = 0;

            for(int i=0; i< str.length(); i+=1)
            {
                // Counts the characters that fit once the width of "..." is reserved; for example,
                // maxPix 30 with "..." 9 pixels wide leaves 21 pixels for text.
                mark_strWidth += charWidth(str.charAt(i)) + xfontTracking;
                if(maxPix < mark_strWidth)
                    break;
                index++;
            }
            String temp = str.substring(0, index) + charMark;
            return temp;
        }
        return str;
    }
    
}
