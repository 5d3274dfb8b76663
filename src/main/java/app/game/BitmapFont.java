package app.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import wrapper.WrapperMIDlet;

public final class BitmapFont
{

    public static Graphics graphics;
    public static int glyphCount;
    public static boolean clipEnabled = false;
    public static Image[] glyphImages;              // Image objects for each glyph row
    public static byte[] glyphFrames;                // frame count per glyph row (1 = single, >1 = animated)
    // case mapping (for locale-aware case conversion)
    private static int upperFirst = 65; // 'A'
    private static int upperLast = 90;  // 'Z'
    private static int lowerFirst = 97; // 'a'
    private static int lowerLast = 122; // 'z'
    // spans of the upper/lower letter ranges
    private static int upperCount = upperLast - upperFirst;
    /**
     * Each span is last minus first, one less than the letter count. 'Z' - 'A' is 25 for 26
     * letters, so the first lower-case cell is upperCount + 1 = 26 and alphaCount is 50, not 52.
     */
    private static int lowerCount = lowerLast - lowerFirst;
    private static int alphaCount = upperCount + lowerCount;
    // special character remaps (accented -> replacement)
    private static String remapFrom;
    private static String remapTo;
    private static byte[] remapEffects; // decoration code for each remapped character (0 = none)
    // glyph metadata
    private static String[] glyphNames; // special characters of each font, in strip order
    private static byte[] glyphFixedWidth; // if -1 use width tables
    private static byte[] glyphHeights;
    private static byte[] glyphRegionHeights;
    private static byte[] glyphOffsetX; // x offset of decorations on special characters
    private static byte[] glyphAltOffsetY;
    private static byte[] glyphOffsetY;
    private static byte[][] glyphWidthTables; // character width table for each font
    private static boolean[] glyphCaseFold; // true: letters are drawn with their upper-case glyphs
    private static boolean[] glyphBold; // flag read from the font data
    private static byte[] glyphSpaceWidth; // used with glyph width tables for drawing of spaces
    public static byte[] letterSpacing; // gap between individual letters of each font
    public static String resourcePath;
    // draw buffers
    public static char[] charBuffer = new char[64];

    /**
     * Selects the font resource and letter ranges for the current locale.
     * If the resource changed, previously loaded images are released.
     * Returns whether the resource changed.
     */
    public static final boolean updateLocale()
    {
        // select font based on current locale
        String lang = GMIDlet.languageCodes[GMIDlet.languageIndex].toLowerCase();
        String fontPath;

        // choose font resource path and upper/lower ranges for the locale
        if(lang.equals("el"))
        { // greek
            fontPath = "/font__el";
            upperFirst = 913;
            upperLast = 937;
            lowerFirst = 945;
            lowerLast = 969;
        }
        else if(lang.equals("ru"))
        { // russian (cyrillic)
            fontPath = "/font__ru";
            upperFirst = 1040;
            upperLast = 1071;
            lowerFirst = 1072;
            lowerLast = 1103;
        }
        else
        { // default/latin
            fontPath = "/font";
            upperFirst = 65;
            upperLast = 90;
            lowerFirst = 97;
            lowerLast = 122;
        }
        // recompute counts after updating ranges
        upperCount = upperLast - upperFirst;
        lowerCount = lowerLast - lowerFirst;
        alphaCount = upperCount + lowerCount;
        // if path changed and we already have images, clear them
        boolean localeChanged = (!fontPath.equals(resourcePath));
        // Only the image references are dropped; the arrays stay until readFontData replaces them.
        if(localeChanged && glyphImages != null && glyphImages.length > 0)
        {
            for(int i = glyphImages.length - 1; i > -1; i--)
            {
                glyphImages[i] = null; // simplify garbage collection
            }
        }
        resourcePath = fontPath;
        return localeChanged;
    }

    // load Font
    public static final void loadFont()
    {
        if(updateLocale())
        {
            // load font from resources, only if needed
            DataInputStream dis = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(GMIDlet.instance.getClass(), "/b" + ((resourcePath.startsWith("/")) ? "" : "/") + resourcePath));
            // Read errors are dropped, and fields keep whatever was assigned before the failure.
            // resourcePath already holds the new path, so a later call with the same locale does
            // not read again.
            try
            {
                readFontData(dis);
            }
            catch (Exception ex)
            {
            }
            finally
            {
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    // read font binary data from stream into fields
    private static void readFontData(DataInputStream dis) throws IOException
    {
        int i;
        int nameLength;

        // number of glyph groups
        glyphCount = dis.readShort();
        // allocate image and frame arrays for glyphs
        glyphImages = new Image[glyphCount];
        glyphFrames = new byte[glyphCount];
        int index = 0;
        while (index < glyphCount)
        {
            GMIDlet.readImageFrames(dis, glyphImages, glyphFrames, index, -1);
            // The frame count stored at index decides where the next group starts, so it must be
            // at least 1 or the loop does not advance.
            index += glyphFrames[index];
        }
        // read special/accented-character remap data
        remapFrom = dis.readUTF();
        remapTo = dis.readUTF();
        // read remap effect codes (may be zero length)
        remapEffects = new byte[dis.readShort()];
        if (remapEffects.length > 0)
        {
            dis.readFully(remapEffects, 0, remapEffects.length);
        }
        dis.readShort(); // skip
        // allocate metadata arrays
        glyphNames = new String[glyphCount];
        glyphHeights = new byte[glyphCount];
        glyphFixedWidth = new byte[glyphCount];
        glyphRegionHeights = new byte[glyphCount];
        glyphOffsetX = new byte[glyphCount];
        glyphAltOffsetY = new byte[glyphCount];
        glyphOffsetY = new byte[glyphCount];
        glyphCaseFold = new boolean[glyphCount];
        glyphBold = new boolean[glyphCount];
        glyphWidthTables = new byte[glyphCount][];
        letterSpacing = new byte[glyphCount];
        glyphSpaceWidth = new byte[glyphCount];

        dis.readShort(); // dummy integer (call only)
        for (i = 0; i < glyphCount; i++)
        {
            // read frames for current glyph row
            int imageIndex = i;
            byte frames = glyphFrames[imageIndex];

            // read glyph name and basic metrics
            glyphNames[i] = dis.readUTF();
            // glyphRegionHeights keeps the raw image height, used as the source height when
            // drawing. glyphHeights gets a quarter added, so 16 becomes 20, unless attribute 4
            // overrides it. The byte cast wraps results above 127.
            nameLength = glyphNames[i].length();
            // height of each frame slice (image height is frames tall)
            glyphRegionHeights[i] = (glyphHeights[i] = (byte) glyphImages[imageIndex].getHeight());
            // add a bit extra to glyph height for rendering clearance
            glyphHeights[i] = (byte) ((glyphHeights[i]) + (glyphHeights[i] >> 2));
            // defaults for optional attributes
            glyphCaseFold[i] = false;
            glyphWidthTables[i] = null;
            letterSpacing[i] = 0;

            // read attribute count then loop through attributes for this glyph
            int attributeCount = dis.readShort();

            int remainingFrames;
            // An unknown id reads only its id byte, so any value it carries would be parsed as the
            // next attribute.
            while (--attributeCount >= 0)
            {
                // read attribute byte and act based on its ID
                switch (dis.readByte()) // read attribute id
                {
                    case 4: // load glyph height
                        glyphHeights[i] = dis.readByte();
                        break;
                    case 0: // letters use a single case
                        glyphCaseFold[i] = dis.readBoolean();
                        break;
                    case 1: // custom width table
                        // read width table length then entries
                        glyphWidthTables[i] = new byte[dis.readShort()];
                        if (glyphWidthTables[i].length > 0)
                        {
                            dis.readFully(glyphWidthTables[i]);
                        }
                        break;
                    case 2: // load letter spacing
                        letterSpacing[i] = dis.readByte();
                        break;
                    case 3: // load y offset of decorations
                        glyphOffsetY[i] = dis.readByte();
                        break;
                    case 5: // and x offset
                        glyphOffsetX[i] = dis.readByte();
                        break;
                    case 6:  // alternative y offset of decorations
                        glyphAltOffsetY[i] = dis.readByte();
                        break;
                    case 7:  // bold flag
                        glyphBold[i] = dis.readByte() != 0;
                        break;
                    case 8: // load special space width, if using width tables
                        glyphSpaceWidth[i] = dis.readByte();
                        break;
                }
            }

            // if using width tables get space width from the table
            if (glyphWidthTables[i] != null)
            {
                // -1 makes drawChars and charWidth take widths from the table.
                glyphFixedWidth[i] = -1;
                // When attribute 8 is absent or not positive, the space width falls back to the
                // first table entry.
                if ((glyphSpaceWidth[i]) <= 0)
                {
                    glyphSpaceWidth[i] = glyphWidthTables[i][0];
                }
            }
            else if (glyphCaseFold[i])
            {
                // otherwise compute fixed width based on character counts
                glyphFixedWidth[i] = (byte) (glyphImages[imageIndex].getWidth() / (alphaCount - lowerCount + nameLength));
            }
            else
            {
                // non-fold font: counts upper+lower+special characters
                glyphFixedWidth[i] = (byte) (glyphImages[imageIndex].getWidth() / (alphaCount + nameLength));
            }

            // replicate metadata for additional animation frames (if any)
            remainingFrames = frames;
            while (remainingFrames > 1)
            {
                // This advances the outer loop's i, so the frame rows of an animated group copy
                // the first row's metadata and read nothing from the stream.
                i++; // point to new frame row
                glyphNames[i] = glyphNames[i - 1];
                nameLength = glyphNames[i].length();
                glyphHeights[i] = glyphHeights[i - 1];
                glyphFixedWidth[i] = glyphFixedWidth[i - 1];
                glyphRegionHeights[i] = glyphRegionHeights[i - 1];
                glyphCaseFold[i] = glyphCaseFold[i - 1];
                glyphWidthTables[i] = glyphWidthTables[i - 1];
                letterSpacing[i] = letterSpacing[i - 1];
                glyphSpaceWidth[i] = glyphSpaceWidth[i - 1];
                glyphOffsetX[i] = glyphOffsetX[i - 1];
                glyphAltOffsetY[i] = glyphAltOffsetY[i - 1];
                glyphOffsetY[i] = glyphOffsetY[i - 1];
                glyphBold[i] = glyphBold[i - 1];
                remainingFrames--;
            }
        }
    }

    /**
     * draw characters
     */
    public static final void drawChars(int glyphIndex, char[] ch, int offset, int len, int x, int y, int anchor)
    {
        Image img = glyphImages[glyphIndex];
        byte decorOffsetX = glyphOffsetX[glyphIndex];
        byte altOffsetY = glyphAltOffsetY[glyphIndex];
        byte decorOffsetY = glyphOffsetY[glyphIndex];
        boolean foldNonLatin = glyphCaseFold[glyphIndex];

        // reset clipping for drawing
        if (!clipEnabled)
        {
            // Without clipEnabled, every call replaces any clip the caller set with a 512 by 512
            // area at the origin.
            graphics.setClip(0, 0, 512, 512);
        }

        // adjust x based on horizontal alignment flags
        if ((anchor & Graphics.RIGHT) != 0)
        {
            // charsWidth measures ch from index 0 and ignores offset; the callers here always pass
            // offset 0.
            x -= charsWidth(glyphIndex, ch, len);
        }
        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= (charsWidth(glyphIndex, ch, len)) >> 1;
        }

        // adjust y based on vertical alignment flags (or use a default offset)
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= ( glyphHeights[glyphIndex]);
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= (glyphHeights[glyphIndex]) >> 1;
        }
        else
        {
            // 1/6 of char height is added to Y
            y += ((((glyphHeights[glyphIndex])) / 6));
        }

        // preserve some loop-invariant variables for speed
        int regionXOffset;
        // source y of the decoration cell
        int decorSrcY = 0;
        // if glyph uses fixed width, use computed fixed width; otherwise use space width
        byte spaceWidth;
        // In fixed-width fonts a space is as wide as any other cell.
        byte drawWidth = spaceWidth = ((glyphFixedWidth[glyphIndex] != -1)) ? (glyphFixedWidth[glyphIndex]) : (glyphSpaceWidth[glyphIndex]);
        byte regionHeight = ( glyphRegionHeights[glyphIndex]);
        int regionIndex = 0;
        byte curLetterSpacing = ( letterSpacing[glyphIndex]);
        boolean isUpperCase = false;
        int widthTableLen = ((glyphFixedWidth[glyphIndex] != -1)) ? 0 : glyphWidthTables[glyphIndex].length;
        // Non-fold strips hold upper-case then lower-case letters, so special characters start at
        // alphaCount + 2 (52 for Latin). This base must match the special-character index in
        // charWidth.
        int nameIndex = alphaCount + 2;
        // The fold base lowerCount + 1 equals upperCount + 1 in every locale set here (26 Latin,
        // 25 Greek, 32 Cyrillic), the same base charWidth uses.
        if (foldNonLatin)
        {
            // fold fonts hold only one letter case before the special characters
            nameIndex = lowerCount + 1;
        }

        // iterate characters and draw each glyph region from the image
        for (int j = offset, to = offset + len; j < to; ++j)
        {
            char c = ch[j];

            // handle case folding for letters when enabled
            if (foldNonLatin && ((c >= upperFirst && c <= upperLast)
                    || (c >= lowerFirst && c <= lowerLast)
                    || (lowerFirst != 97 && c >= 'a' && c <= 'z')))
            {
                // In Greek and Cyrillic fold fonts, Latin lower-case letters are folded too. They
                // become Latin capitals outside the letter range and are then looked up as special
                // characters.
                c = toLocaleCase(c);
            }

            // whether the decoration uses the alternative y offset
            boolean useAltOffset = false;
            // whether character is uppercase/lowercase and remapping handling
            isUpperCase = (c >= upperFirst && c <= upperLast);
            boolean isLowerCase = false;
            // Fold fonts never take the lower-case branch, because their letters were already
            // converted to capitals above.
            if (!isUpperCase && !foldNonLatin)
            {
                isLowerCase = (c >= lowerFirst && c <= lowerLast);
            }
            byte remapEffect = (0);
            // if character is not in the letter ranges, check remaps
            if (isUpperCase == false && isLowerCase == false)
            {
                // check if character is listed in remap sequence
                for (int k = 0, l = remapFrom.length(); k < l; ++k)
                {
                    if (remapFrom.charAt(k) == c)
                    {
                        c = remapTo.charAt(k);
                        remapEffect = (remapEffects[k]);
                        if (foldNonLatin)
                        {
                            c = toLocaleCase(c);
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                isUpperCase = (c >= upperFirst && c <= upperLast);
                if (!isUpperCase && !foldNonLatin)
                {
                    isLowerCase = (c >= lowerFirst && c <= lowerLast);
                }
            }

            // compute regionIndex (X coordinate inside image strip) based on character
            if (isUpperCase)
            {
                // upper case index
                regionIndex = c - upperFirst;
                if (foldNonLatin)
                {
                    // In fold fonts every letter takes the alternative decoration offset, as
                    // lower-case letters do in other fonts.
                    useAltOffset = true;
                }
            }
            else if (isLowerCase)
            {
                useAltOffset = true;
                regionIndex = c - lowerFirst + upperCount + 1;
            }
            else
            {
                // special characters follow the letters in the strip
                if (c == ' ' || c == 160)
                {
                    x += spaceWidth + curLetterSpacing;
                    continue;
                }
                // for special characters find index in glyph name array
                int l = glyphNames[glyphIndex].length();
                // A special character not found in glyphNames keeps index 0 and is drawn with the
                // first cell.
                regionIndex = 0;
                char altCase = c;
                if (foldNonLatin)
                {
                    // these lower-case accented letters also match their upper-case glyphs
                    if (c == 'ç')
                    {
                        altCase = 'Ç';
                    }
                    else if (c == 'ą')
                    {
                        altCase = 'Ą';
                    }
                    else if (c == 'ę')
                    {
                        altCase = 'Ę';
                    }
                    else if (c == 'ł')
                    {
                        altCase = 'Ł';
                    }
                    else if (c == 'ż')
                    {
                        altCase = 'Ż';
                    }
                }

                for (int k = 0; k < l; k++)
                {
                    char nameChar;
                    if (
                            ((nameChar = glyphNames[glyphIndex].charAt(k)) == c)
                            || (foldNonLatin && (nameChar == altCase))
                            )
                    {
                        regionIndex = k + nameIndex;
                        break;
                    }
                }
            }

            // if glyph uses fixed widths compute regionXOffset; otherwise compute using width tables
            if (glyphFixedWidth[glyphIndex] == -1)
            {
                int widthIndex = 0;
                regionXOffset = 0;
                // Sums the widths of the cells before regionIndex. An index at or past the table
                // length skips the loop and draws cell 0. Example: widths {5, 6, 7} and index 2
                // give offset 11 and width 7.
                while (regionIndex > widthIndex && regionIndex < widthTableLen)
                {
                    regionXOffset += glyphWidthTables[glyphIndex][widthIndex];
                    ++widthIndex;
                }
                // drawWidth is overwritten for each character here, so spaces use the separate
                // spaceWidth copy instead.
                drawWidth = glyphWidthTables[glyphIndex][widthIndex];
            }
            else
            {
                // start position of character in the image strip (fixed width)
                regionXOffset = (regionIndex) * (drawWidth);
            }

            // Draw region from image
            graphics.drawRegion(img, regionXOffset, 0, drawWidth, regionHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);

            // handle special remap decorations
            if ((remapEffect) > 0)
            {
                int baseHalfWidth = drawWidth >> 1; // default: center
                // decoration cell, counted from the end of the strip
                int type = 4;
                // Effects 1 to 3 use the fourth cell from the end of the strip, 4 and 5 the third,
                // 6 and 7 the second, and anything above 7 the last. With fixed width 10 and a
                // 600-pixel strip, effect 4 reads from x 570.
                if (remapEffect == 4 || remapEffect == 5)
                {
                    type = 3;
                }
                else if (remapEffect == 6 || remapEffect == 7)
                {
                    type = 2;
                }
                else if (remapEffect > 7)
                {
                    type = 1;
                }

                byte decorWidth;
                int srcX;
                if (glyphFixedWidth[glyphIndex] == -1)
                {
                    decorWidth = (glyphWidthTables[glyphIndex][widthTableLen - type]);
                    int sx = img.getWidth();
                    while (type > 0) // width table
                    {
                        sx -= glyphWidthTables[glyphIndex][widthTableLen - type];
                        --type;
                    }
                    srcX = sx;
                }
                else
                {
                    decorWidth = ( drawWidth); // fixed width
                    srcX = img.getWidth() - (decorWidth) * type;
                }

                // effects 3, 5, 7 and 9 take the lower half of the decoration cell
                if (remapEffect == 3 || remapEffect == 5
                        || remapEffect == 7 || remapEffect == 9)
                {
                    decorSrcY = regionHeight >> 1;
                }

                // effect 2 is shifted right by half the decoration width
                if (remapEffect == 2)
                {
                    baseHalfWidth += (decorWidth >> 1);
                }

                // draw decoration region
                graphics.drawRegion(img, srcX, decorSrcY, decorWidth, (regionHeight) >> 1, Sprite.TRANS_NONE, x + (baseHalfWidth + decorOffsetX), y + (((useAltOffset || foldNonLatin)) ? altOffsetY : decorOffsetY), Graphics.HCENTER | Graphics.BOTTOM);

                // Reset so the next decoration starts from the top half unless its own effect
                // selects the lower half.
                decorSrcY = 0;
            }
            // advance x by drawn width plus letter spacing for next char
            x += drawWidth + curLetterSpacing;
        }
    }

    /**
     * strings
     */
    public static final int loadString(String str)
    {
        int strLen = str.length();
        // ensure charBuffer capacity
        if (charBuffer.length < strLen)
        {
            // The buffer only grows and is shared by all draws, so its contents last only until
            // the next load or substring draw.
            charBuffer = new char[strLen];
        }
        // copy string chars into charBuffer
        str.getChars(0, strLen, charBuffer, 0);
        return strLen;
    }

    public static final void drawString(int glyphType, String str, int x, int y, int anchor)
    {
        int len = loadString(str);
        drawChars(glyphType, charBuffer, 0, len, x, y, anchor);
    }

    public static final void drawSubstring(int glyphIndex, String s, int start, int end, int x, int y, int anchor)
    {
        // ensure charBuffer large enough and copy substring
        if (charBuffer.length < (end - start))
        {
            charBuffer = new char[end - start];
        }
        s.getChars(start, end, charBuffer, 0);
        drawChars(glyphIndex, charBuffer, 0, end - start, x, y, anchor);
    }

    public static final int stringWidth(int glyphIndex, String s)
    {
        return substringWidth(glyphIndex, s, 0, s.length());
    }

    public static final int substringWidth(int glyphIndex, String str, int offset, int len)
    {
        int w = 0;
        // len acts as an exclusive end index, not a count; stringWidth passes 0 and s.length().
        for (int i = offset; i < len; ++i)
        {
            // accumulate width of each character in substring
            w += charWidth(glyphIndex, str.charAt(i));
        }
        return w;
    }

    public static final int charsWidth(int glyphIndex, char[] ch, int len)
    {
        int w = 0;
        for (int i = 0; i < len; ++i)
        {
            // sum widths for each character but exclude the last letterSpacing
            w += charWidth(glyphIndex, ch[i]);
        }
        // Removes the gap after the last character: three 6-wide characters with spacing 1 give 21
        // - 1 = 20. With len 0 the result is minus the spacing.
        return w - letterSpacing[glyphIndex];
    }

    public static final int charWidth(int glyphIndex, char c)
    {
        if (glyphWidthTables == null || glyphIndex >= glyphWidthTables.length)
        {
            // -1 means no font is loaded or the index is past the last glyph row.
            return -1;
        }

        int width;
        boolean foldNonLatin = (glyphCaseFold[glyphIndex]);
        width = (glyphFixedWidth[glyphIndex]);
        if (width == -1) // custom glyph width table
        {
            // apply special character remaps first
            if ((c < upperFirst || c > upperLast) && (c < lowerFirst || c > lowerLast))
            {
                // Here remaps are applied before case folding, the reverse of drawChars.
                // Decorations never add width, in drawing or here.
                for (int j = 0, to = remapFrom.length(); j < to; j++)
                {
                    if (remapFrom.charAt(j) == c)
                    {
                        c = remapTo.charAt(j);
                        break;
                    }
                }
            }

            // handle case folding for letters when enabled
            if (foldNonLatin && ((c >= upperFirst && c <= upperLast)
                    || (c >= lowerFirst && c <= lowerLast)
                    || (lowerFirst != 97 && c >= 'a' && c <= 'z')))
            {
                c = toLocaleCase(c);
            }

            // determine index into glyph widths array based on character type
            int widthTableIndex = 0;
            if (c >= upperFirst && c <= upperLast)
            {
                widthTableIndex = c - upperFirst;
            }
            else if (c >= lowerFirst && c <= lowerLast)
            {
                widthTableIndex = c - lowerFirst + upperCount + 1;
                if (foldNonLatin)
                {
                    widthTableIndex -= upperCount + 1;
                }
            }
            else
            {
                // non-ASCII or special character widths
                if (c == ' ' || c == 160) //  160 = special space
                {
                    return glyphSpaceWidth[glyphIndex];
                }
                int l = glyphNames[glyphIndex].length();
                for (int k = 0; k < l; k++)
                {
                    if (glyphNames[glyphIndex].charAt(k) == c)
                    {
                        if (foldNonLatin)
                        {
                            // This is k + upperCount + 1, the same base as nameIndex in drawChars
                            // for fold fonts.
                            widthTableIndex = (k + alphaCount) - (lowerCount) + 1;
                        }
                        else
                        {
                            // This is k + 52 for Latin, matching nameIndex in drawChars.
                            widthTableIndex = (k + alphaCount) + 2;
                        }
                        break;
                    }
                }
            }
            // final char width includes table value plus letter spacing
            width = (glyphWidthTables[glyphIndex][widthTableIndex]) + letterSpacing[glyphIndex];
        }
        else
        {
            // Fixed-width fonts give every character, spaces included, the same width.
            width += letterSpacing[glyphIndex];
        }
        return width;
    }

    public static final char toLocaleCase(char letter)
    {
        // convert char to upper case depending on locale
        if (letter >= upperFirst && letter <= upperLast)
        {
            return letter;
        }

        // Greek final small sigma maps to capital sigma
        if (letter == (char) 962)
        {
            // Shifting final small sigma (962) by -32 would give 930, not capital sigma 931, so it
            // is mapped directly.
            return ((char) 931);
        }
        // Every other character is shifted by upperFirst - lowerFirst, which is -32 in all three
        // locales, so a non-letter passed in is shifted as well. Latin 'a' (97) also becomes 'A'
        // (65) under the Greek and Cyrillic ranges, since those ranges differ by 32 too.
        return (char) (letter + (upperFirst - lowerFirst));
    }

    public static final int getGlyphHeight(int glyphIndex)
    {
        // return the stored height for the given glyph index
        if ((glyphHeights != null) && (glyphIndex < glyphHeights.length))
        {
            // Returns the padded line height, not the image height, and -1 when no font is loaded
            // or the index is past the end.
            return (glyphHeights[glyphIndex]);
        }
        return -1;
    }
}
