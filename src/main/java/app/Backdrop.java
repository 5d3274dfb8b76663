/*
 * Draws the game's scenery and short-lived visual effects from static state: a tiled, tinted
 * backdrop that scrolls by repeating one strip, a bevelled frame and header, a title, countdown
 * digits and a two-bar wipe transition. Effects live in a 64-slot ring of parallel arrays. Spawn
 * methods write a slot with a negative timer for its delay, advanceEffects counts timers toward
 * per-type limits, drawEffects renders slots whose timer is in range, and scrollEffects lifts some
 * of them upward. initScene must run before drawing, since it builds the star, shade and header
 * images and empties the effect slots.
 */
package app;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Backdrop {
    /**
     * One full sine period in 36 steps of 10 degrees, scaled to amplitude 512; scaledSine divides
     * entries down to the caller's scale.
     */
    private static final int[] sineTable = {
        0, 88, 175, 255, 329, 392, 443, 481, 
        504, 512, 504, 481, 443, 392, 329, 255, 
        175, 88, 0, -88, -175, -256, -329, -392, 
        -443, -481, -504, -512, -504, -481, -443, -392, 
        -329, -256, -175, -88  } ;
    private static final int sineTableLength = sineTable.length;
    private static  int quarterPeriod;
    
    /**
     * Indexed by effect type: an effect is drawn while its timer runs from 0 up to one below this
     * limit, so stars (type 1) show frames 0..4 and characters (type 8) rise for 20 ticks; type 0
     * marks an empty slot with limit 0.
     */
    public static final int[] typeLimits  = {
        0, 5, 4, 5, 5, 4,  4, 20, 20, 10, 3  } ;
    /**
     * Countdown digit sheet, loaded lazily by drawCountDigit; its width holds three equal frames.
     */
    private static Image countImage = null;
    private static int countWidth;
    private static int countHeight;
    
    /**
     * Indexed by backdrop index in loadBackdrop; each source supplies the 13-pixel tiles that
     * tileImage picks from.
     */
    public static final String[] backPaths = {
        "/yellow_back.png", 
        "/red_back.png", 
        "/green_back.png", 
        "/blue_back.png", 
        "/orange_back.png", 
        "/white_back.png"  } ;

    private static  Image starStencil = null;
    /**
     * One tinted copy of the star stencil per color index 0..5, filled in by initScene; the color
     * parameter of star effects indexes this array.
     */
    private static  Image[] starImages = new Image[6];
    

    /**
     * Sparkle sheet, shared with the blue star image; sparkSize is its frame size, taken from the
     * height.
     */
    private static          Image sparkImage;
    private static          int sparkSize;

    /**
     * Corner sheet, held only while buildFrameImage runs and cleared once the frame is built;
     * frameCornerSize is half its width.
     */
    private static  Image frameCorners = null;
    private static  int frameCornerSize;

    private static  int explosionSize;
    public static Image explosionImage;

    

    /**
     * scrollOffset grows by one per drawScrollingBackdrop call and is folded into the strip width
     * only when drawn; scrollTick counts calls between steps.
     */
    private static  int scrollOffset;
    private static  int scrollTick;

    /**
     * The backdrop is rebuilt by loadBackdrop only when the requested index differs or the image
     * was released.
     */
    private static  Image backdropImage = null;
    public static  Image titleImage = null;
    public static  Image headerImage = null;
    public static  int backdropWidth;
    public static  int backdropHeight;
    public static  int backdropIndex;
    

    public static boolean backdropMirrored;
    

    /**
     * Divisor that turns a spawn delay into ticks, and the spacing between intro stars; initScene
     * sets it to 20.
     */
    private static  int effectDelay;
    /**
     * These parallel arrays form a 64-slot ring of effects: one index gives position, parameter
     * (star color or character), timer and type. effectCursor is the next slot to write and wraps,
     * overwriting the oldest effect.
     */
    private static  int[] effectX = new int[64];
    private static  int[] effectY = new int[64];
    private static  int[] effectParam = new int[64];
    private static  int[] effectTimer = new int[64];
    private static  int[] effectType = new int[64];
    private static  int effectCursor;
    /**
     * Set by every spawn and cleared by advanceEffects once no timer can move; drawing, advancing
     * and scrolling skip the slots while it is false.
     */
    public static boolean effectsActive;
    private static  Random random;

    /**
     * flashTicks counts drawEffects calls, more slowly during board slowdown; animTimer counts
     * advanceEffects calls.
     */
    public static Image shadeImage = null;
    public static int flashTicks;
    public static int animTimer;

    // transition state: 0 closing, 1 closed, 2 opening, 3 idle
    public static byte transitionState;
    /**
     * Pixels each bar moves per updateTransition call.
     */
    private static  int transitionSpeed;
    private static int transitionPos;
    private static  Image frameImage = null;
    /**
     * Frames skipped between flashTicks steps while the board's slowdown runs.
     */
    public static int slowdownTicks;
    

    
    static {
        // Starts idle (state 3) and with index -1, so the first loadBackdrop never matches the
        // cached index.
        random = new Random();
        backdropIndex = -1;
        transitionPos = 0;
        transitionState = 3;
        transitionSpeed = 25;
        slowdownTicks = 0;
        effectCursor = 0;
        
    }
    
    public static final int randomInt(int range) {
        if (range <= 0) return 0;

        int ret  = Math.abs(random.nextInt());
        ret %= range;
        
        return ret;
    }

    public static final int randomSignedInt(int range) {
        if (range <= 0) return 0;
        // Java's remainder keeps the dividend's sign, so the result lies between -(range-1) and
        // range-1; range 3 yields -2..2.
        return random.nextInt() % range;
    }
		
    /**
     * Fills every pixel with color, alpha byte included, so 0x99000000 gives a translucent black
     * image; returns null if building the image throws.
     */
    public static final Image createSolidImage(int color, int width, int height, boolean drawBorder) {
        int[] pixels  = new int[width * height];
        Image ret  = null;
        try {
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = color;
            }
            
            // Done before createRGBImage so the cut corners are part of the pixels.
            if (drawBorder) drawBorderPixels(pixels, width, height);
            
            ret = Image.createRGBImage(pixels, width, height, true);

        }  catch (Exception ignored) {}

        return ret;
    }
    
    /**
     * Draws three-line bevels at top and bottom on black, then reads the pixels back and swaps
     * each opaque black one for color, alpha included, leaving the bevels intact. If a step
     * throws, the mutable bevel image is returned instead.
     */
    public static final Image createBeveledImage(int color, int width, int height, boolean drawBorder) {
        Image ret  = Image.createImage(width, height);
        Graphics g  = ret.getGraphics();

        try {
            g.setClip(0, 0, width, height);
            
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            
            g.setColor(0xdbdbdb);
            g.drawLine(0, 0, width, 0);
            g.drawLine(0, height  - 3, width, height  - 3);
            
            g.setColor(0xc0c0c0);
            g.drawLine(0, 1, width, 1);
            g.drawLine(0, height  - 2, width, height  - 2);
            
            g.setColor(0x525252);
            g.drawLine(0, 2, width, 2);
            g.drawLine(0, height  - 1, width, height  - 1);
            
            int[] pixels  = new int[width * height];
            ret.getRGB(pixels, 0, width, 0, 0, width, height);
            // A mutable image reads back fully opaque, so the black fill shows as 0xff000000 and
            // is the only color replaced; none of the bevel greys is black.
            for (int i = 0; i < pixels.length; i++) if (pixels[i] == 0xff000000) pixels[i] = color;
            if (drawBorder) drawBorderPixels(pixels, width, height);
            Image bufferImage  = Image.createRGBImage(pixels, width, height, true);
            ret = bufferImage;
            
        }  catch (Exception ex) {}
        
        return ret;
    }

    /**
     * Builds the frame once and caches it; clearFrame must run before a new size takes effect.
     * Fill, bevels and gradients use plain drawing, then the corner art is stamped and the chroma
     * green is cut out.
     */
    public static final void buildFrameImage(int width, int height, boolean fromBottom) {
        if (frameImage != null) return;
        
        if (null == frameCorners) 
            frameCorners = Mid.loadImage("/frame_corners.png");
        frameCornerSize = frameCorners.getWidth() / 2;
        Image dst = Image.createImage(width, height);
        Graphics g = dst.getGraphics();
        g.setClip(0, 0, width, height);

        // top and bottom bevel
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xdbdbdb);
        g.drawLine(0, 0, width, 0);
        g.drawLine(0, height - 3, width, height - 3);
        g.setColor(0xc0c0c0);
        g.drawLine(0, 1, width, 1);
        g.drawLine(0, height - 2, width, height - 2);
        g.setColor(0x525252);
        g.drawLine(0, 2, width, 2);
        g.drawLine(0, height - 1, width, height - 1);

        // shading gradient (top)
        for (int i = 3; i<18; i++) {
            // The grey steps from 240 at row 3 down to 170 at row 17, darkening by 5 per row.
            g.setColor(255-i*5,255-i*5,255-i*5);
            g.drawLine(0, i, width, i);
        }

	    // The bottom gradient mirrors the top one row for row, counted upward from the last row.
	    if (fromBottom)
        // shading gradient (bottom)
        for (int i = 3; i<18; i++) {
            g.setColor(255-i*5,255-i*5,255-i*5);
            g.drawLine(0, height-i-1, width, height-i-1);
        }
        
        // left and right bevel
        g.setColor(0xcdcdcd);
        g.drawLine(0, 0, 0, height);
        g.drawLine(width - 3, 0, width - 3, height);
        
        g.setColor(0xc0c0c0);
        g.drawLine(1, 0, 1, height);
        g.drawLine(width - 2, 0, width - 2, height);
        
        g.setColor(0x7a7a7a);
        g.drawLine(2, 0, 2, height);
        g.drawLine(width - 1, 0, width - 1, height);

	    
        // corners
        
        g.setClip(0, 0, frameCornerSize, frameCornerSize);
        // Each corner is clipped to a frameCornerSize square and the sheet is shifted so one
        // quadrant falls in it: the right-hand corners shift left by one corner width to use the
        // sheet's right half, and the bottom ones shift up to use its lower half.
        g.drawImage(frameCorners, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(width - frameCornerSize, 0, frameCornerSize, frameCornerSize);
        g.drawImage(frameCorners, width - 2 * frameCornerSize, 0, Graphics.TOP | Graphics.LEFT);
        
        g.setClip(0, height - frameCornerSize, frameCornerSize, frameCornerSize);
        g.drawImage(frameCorners, 0, height - 2 * frameCornerSize, Graphics.TOP | Graphics.LEFT);
        g.setClip(width - frameCornerSize, height - frameCornerSize, frameCornerSize, frameCornerSize);
        g.drawImage(frameCorners, width - 2 * frameCornerSize, height - 2 * frameCornerSize, Graphics.TOP | Graphics.LEFT);
        
        int[] buffer = new int[width * height];
        // Read back as ARGB so the green key can be replaced by a zero-alpha pixel in the rebuilt
        // image.
        dst.getRGB(buffer, 0, width, 0, 0, width, height);
        
        // opaque green marks transparent pixels
        int remColor = 0xff00ff00;
        for (int x = 0; x < width; x++)
            for (int y = 0; y < height; y++)
            {
                int displ = y * width + x;
                int col = buffer[displ];
                // 0x000000 has a zero alpha byte, so with alpha processing on, each keyed pixel
                // becomes fully transparent.
                if (col == remColor) {                    buffer[displ] = 0x000000;}
            }        
        dst = Image.createRGBImage(buffer, width, height, true);
                
        // The corner sheet is only needed while building, so it is released; a rebuild after
        // clearFrame loads it again.
        frameCorners = null;
        frameImage = dst;
    }

    /**
     * Resets per-scene state: builds any missing images, sizes the backdrop, selects backdrop 2
     * unmirrored and empties the effect ring. Images already built stay cached across calls,
     * except the header, which is rebuilt each time.
     */
    public static final void initScene() {
        effectDelay = 20;
        flashTicks = 0;
        
        if (null == shadeImage) shadeImage = createSolidImage(0x99000000, GameScreen2.baseCellSize, GameScreen2.baseCellSize, false);

        if (explosionImage == null) {
            explosionImage = Mid.loadImage("/explosion.png");
            explosionSize = explosionImage.getHeight();
        }

        
        // starImages[2] stands for the whole set: all six are built together from one stencil,
        // which is then dropped.
        if (starImages[2] == null) {
            if (starStencil == null)
                starStencil = Mid.loadImage("/star_stencil.png");
            starImages[2] = tintImage(starStencil, 0x66cc00);
            starImages[3] = tintImage(starStencil, 0x468cbe);
            starImages[5] = tintImage(starStencil, 0xe7e7e7);
            starImages[1] = tintImage(starStencil, 0xc73c3c);
            starImages[0] = tintImage(starStencil, 0xfee100);
            starImages[4] = tintImage(starStencil, 0xf3aa3d);
            starStencil = null;
        }

        // sparkles use the tinted star strip: five 22-px frames
        if (sparkImage == null) {
            sparkImage = starImages[3];
            sparkSize = sparkImage.getHeight();
        }
        
        // Half the screen width plus one, 22 pixels tall; drawTitle adds this height to its layout
        // result.
        headerImage = createBeveledImage(0x96000000, GameScreen.width / 2 + 1, 22, false);
        

        // 91 pixels is seven 13-pixel tiles; drawRepeatingStrip repeats this width across the
        // screen.
        backdropWidth = 91;
        // initSize runs before computeBackdropHeight, which reads GameScreen.height.
        Mid.canvas.initSize();
        computeBackdropHeight();
        
        backdropIndex = 2;
        backdropMirrored = false;
        
        // Parking each slot off-screen with timer Integer.MAX_VALUE keeps it above every
        // typeLimits entry, so advanceEffects and drawEffects ignore it until a spawn reuses it.
        for (int i = 0; i < 64;i++) {
            effectX[i] = -22;
            effectY[i] = -22;
            effectTimer[i] = Integer.MAX_VALUE;
            effectType[i] = 0;
        }

        quarterPeriod = sineTable.length / 4;

        random.setSeed(System.currentTimeMillis());
        
        scrollOffset = 0;
        scrollTick = 0;
        effectsActive = false;
    }
	
    // rounds the screen height up to a whole number of 13-pixel tiles
    private static void computeBackdropHeight() {
        if ((GameScreen.height % 13) == 0) {
            backdropHeight = GameScreen.height;
        } else {
            // Example: height 320 leaves 8 over 13, so (24 + 1) * 13 = 325.
            backdropHeight = (GameScreen.height / 13 + 1) * 13;
        }
    }
    
    /**
     * Keeps each stencil pixel's alpha and recolors it as a blend of the tint toward white,
     * weighted by how opaque the pixel is: solid areas end up white and soft edges lean toward the
     * tint. Returns null if reading or building fails.
     */
    public static final Image tintImage(Image image, int tintColor) {

        Image ret  = null;

        int w  = image.getWidth();
        int h  = image.getHeight();
        int pixel_count  = w * h;
        int[] pixels  = new int[pixel_count];

        try {
            image.getRGB(pixels, 0, w, 0, 0, w, h);

            for (int i = 0; i < pixels.length; i++) {
                int alpha  = pixels[i] & 0xff000000;
                // alpha >> 24 sign-extends for alphas of 128 and up, but the extra bits fall away
                // in the shift by 24, so the tint's weight is 255 minus the pixel alpha. Example:
                // alpha 0xC0 gives 255 + 64 = 319, and 319 << 24 keeps 0x3F, so the tint gets
                // weight 63 and white gets 193.
                pixels[i] = alpha | blendColors(((255 - (alpha >> 24)) << 24) | tintColor, 0xffffff);
            }

            ret = Image.createRGBImage(pixels, w, h, true);

        }  catch (Exception ex) {}

        return ret;
    }
    
    /**
     * Darkens the backdrop row by row with the tint; a row's alpha is its distance to the bottom,
     * capped at 255. With height 325, rows 0..70 get the full 255 and the effect fades to 1 on the
     * last row. The result is rebuilt without alpha, so it is opaque.
     */
    private static void tintBackdrop(int tintColor) {
        int[] pixels  = new int[backdropWidth * backdropHeight];
        
        try {
            backdropImage.getRGB(pixels, 0, backdropWidth, 0, 0, backdropWidth, backdropHeight);
            
            for (int i  = 0; i < backdropHeight; i++) {
                int alpha  = Math.min(backdropHeight - i, 255) << 24;
                int multiplied_alpha  = alpha | tintColor;
                for (int j  = 0; j < backdropWidth; j++) {
                    int index  = i * backdropWidth + j;
                    pixels[index] = blendColors(multiplied_alpha, pixels[index]);
                }
            }
            backdropImage = Image.createRGBImage(pixels, backdropWidth, backdropHeight, false);
        }  catch (Exception ignored) {}
    }
    
    /**
     * Returns early when the same backdrop is already built. Otherwise it tiles a new mutable
     * image from backPaths[index] and may darken it; the index is recorded even if loading threw,
     * so a failed load is not retried until the image is released.
     */
    public static final void loadBackdrop(int index, boolean applyTint) {
        if (index == backdropIndex && backdropImage != null) {
            return;
        }
        
        computeBackdropHeight();
        
        backdropImage = Image.createImage(backdropWidth, backdropHeight);
        try {
            Image back = Mid.loadImage(backPaths[index]);
            tileImage(backdropImage.getGraphics() , back);
            if (applyTint) tintBackdrop(0x202020);

        }  catch (Exception ignored) {}
        backdropIndex = index;
    }
    
    /**
     * Writes the slot at effectCursor and advances the cursor, wrapping at 64. The timer starts
     * negative, so advanceEffects must count it up to 0 before drawEffects shows it: delay 100
     * gives -100 / 20 = -5 ticks, and any delay under effectDelay gives -1, one tick.
     */
    private static void addEffect(int type, int x, int y, long longDelay) {
        effectX[effectCursor] = x;
        effectY[effectCursor] = y;
        effectType[effectCursor] = type;
        if (longDelay < effectDelay) {
            effectTimer[effectCursor] = -1;
        } else {
            effectTimer[effectCursor] = -(int)longDelay / effectDelay;
        }
        ++effectCursor;
        if (effectCursor >= 64) {
            effectCursor = 0;
        }
        effectsActive = true;
    }
    
    /**
     * Fills the backdrop in 13-pixel cells. Each cell draws the source shifted up by 0 to 3 tile
     * heights, so it shows one of four tiles stacked in the source's leftmost 13-pixel column,
     * picked at random.
     */
    private static void tileImage(Graphics g,Image img) {
	    if (null == g) return;
        for (int x = 0; x < backdropWidth; x += 13) {
            for (int y = 0; y < backdropHeight; y += 13) {
                g.setClip(x, y, 13, 13);
                g.drawImage(img, x, y - Backdrop.randomInt(4) * 13 , Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Sets three pixels at each corner, the corner pixel and its two neighbours, to 0xffffff. Its
     * alpha byte is zero, so images built with alpha lose those corners. Needs w and h of at least
     * 2.
     */
    private static final void drawBorderPixels(final int[] pixels, final int w, final int h)
    {
        final int count = w * h;
        final int color = 0xffffff;

        //top 2 lines
        pixels[0] = color;
        pixels[1] = color;

        pixels[w] = color;
                        
        pixels[w - 2] = color;
        pixels[w - 1] = color;

        pixels[w * 2 - 1] = color;

        //bottom 2 lines
        pixels[count - w] = color;
        pixels[count - w * 2] = color;

        pixels[count - w + 1] = color;
        pixels[count - 1] = color;

        pixels[count - 2] = color;
        pixels[count - w - 1] = color;
    }

    /**
     * Lazily loads the backdrop for the menu's current state, draws it at scrollOffset and moves
     * the offset one pixel per call, since scrollTick reaches 1 on every call.
     */
    public static final void drawScrollingBackdrop(Graphics g, boolean mirrored) {
        if (backdropImage == null) {
            loadBackdrop(MenuScreen.stateToIndex(), true);
        }
        
        drawRepeatingStrip(g, backdropImage, backdropWidth, scrollOffset, mirrored);
        
        ++scrollTick;
        
        if (scrollTick >= 1) {
            ++scrollOffset;
            scrollTick = 0;
        }
    }
    /**
     * Same lazy load as drawScrollingBackdrop, but always drawn at offset 0 and unmirrored.
     */
    public static final void drawBackdrop(Graphics g) {
        if (backdropImage == null) {
            loadBackdrop(MenuScreen.stateToIndex(), true);
        }
        
        drawRepeatingStrip(g, backdropImage, backdropWidth, 0, false);
    }
	
    /**
     * Loads the title on first use and centres it 3 pixels from the top. Returns 58 plus the
     * header height, which is 80 with the 22-pixel header from initScene, so headerImage must
     * already exist.
     */
    public static final int drawTitle(Graphics g) {
        if (null == titleImage) {
            loadTitle();
        }

        g.drawImage(titleImage, GameScreen.width >> 1, 3, Graphics.TOP | Graphics.HCENTER);

        return 58 + headerImage.getHeight();
    }
    
    /**
     * Mixes two colors channel by channel, using alphaColor's top byte as a weight out of 256; the
     * result has no alpha byte. Example: 0x80ff0000 over 0x0000ff gives 0x7f007f.
     */
    public static final int blendColors(int alphaColor, int opaqueColor) {
        final int alpha  = alphaColor >>> 24;

        // The red products can pass Integer.MAX_VALUE, but their sum never exceeds 0xff000000, so
        // after the signed shift the mask still recovers the right byte.
        return  0xff0000 & ( ((alphaColor & 0xff0000) * alpha + (opaqueColor & 0xff0000) * (256 - alpha) ) >> 8)
              | 0xff00   & ( ((alphaColor & 0xff00  ) * alpha + (opaqueColor & 0xff00  ) * (256 - alpha) ) >> 8)
              | 0xff     & ( ((alphaColor & 0xff    ) * alpha + (opaqueColor & 0xff    ) * (256 - alpha) ) >> 8)
        ;
    }
    /**
     * A negative offset is first made positive, then folded into the strip width. Copies are drawn
     * from -offset until the screen width is covered. Example: width 240, strip 91, offset 100
     * folds to 9, so copies land at -9, 82 and 173. Mirrored draws anchor each copy's right edge
     * at width - x, so the pattern scrolls the other way.
     */
    private static void drawRepeatingStrip(Graphics g, Image strip, int stripWidth, int offset, boolean mirrored) {
        if (offset < 0) {
            offset = -offset;
        }
        offset %= stripWidth;
        int x  = -offset;
        do {
            if (mirrored) {
                g.drawImage(strip, GameScreen.width  - x, 0, Graphics.TOP | Graphics.RIGHT);
            }  else {
                g.drawImage(strip, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        } while ((x  += stripWidth) < GameScreen.width);
    }

    /**
     * Returns about scale times the sine of index steps of 10 degrees. The table value is divided
     * by 512 / scale in integer steps, so rounding can overshoot and is clamped: scale 100 divides
     * by 5, and 512 / 5 = 102 becomes 100. A negative index keeps its sign after %, so -3 reads
     * entry 3 and negates it.
     */
    public static final int scaledSine(int index, int scale) {
        if (scale == 0) return 0;

        if (scale < 0) {
            scale = -scale;
        }
        
        index %= sineTableLength;
        
        final int ret;
        if (index >= 0) {
            ret = sineTable[index] / (512 / scale);
        }  else {
            // Return mirrored sine
            ret = -sineTable[-index] / (512 / scale);
        }

        if (ret > scale) {
            return scale;
        }
        if (ret < -scale) {
            return -scale;
        }
        
        return ret;
    }
    

    /**
     * Magnitude only, so one table period yields two equal humps.
     */
    public static final int absScaledSine(int input, int range) {
        return Math.abs(scaledSine(input, range));        
    }
    
    /**
     * Draws frame offset of the star sheet for the given color, centred on x, y in a 22-pixel
     * window. Frames 2 and later use a 19-pixel window shifted 2 right and 1 up, with the sheet
     * one pixel further left. jitter is 0, and randomSignedInt(0) returns 0, so no shake is added.
     */
    private static void drawStarEffect(Graphics g, int x, int y, int offset, int color) {
        final int jitter = 0;
        x += randomSignedInt(jitter);
        y += randomSignedInt(jitter);
        x -= 11;
        y -= 11;
        
        
        if (offset == 0 || offset == 1) {
            g.setClip(x, y, 22, 22);
            g.drawImage(starImages[color], x - offset * 22, y, Graphics.TOP | Graphics.LEFT);

            
        }  else {
            x += 2;
            y -= 1;
            g.setClip(x, y, 19, 22);
            g.drawImage(starImages[color], x - offset * 22 - 1, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws nothing itself. Each call spawns an undelayed star of the same color at a point
     * scattered by less than timer times 10..14 pixels, so a spark leaves a spreading trail of
     * stars in the ring.
     */
    private static void drawSparkEffect(Graphics g, int x, int y, int offset, int color) {
        final int jitter = 10 + Backdrop.randomInt(5);
        x += Backdrop.randomSignedInt(offset * jitter);
        y += Backdrop.randomSignedInt(offset * jitter);
        
        spawnStar(x, y, 0, color);
    }
		
    /**
     * Draws explosion frame offset centred on x, y, loading the sheet if initScene has not. From
     * frame 2 on, it also spawns color-1 stars scattered within 5 pixels per frame number, and it
     * plays sound 4 while the timer reads 2.
     */
    private static void drawExplosionEffect(Graphics g, int x, int y, int offset) {
        if (explosionImage == null) {
            explosionImage = Mid.loadImage("/explosion.png");
            explosionSize = explosionImage.getHeight();
        }
        
        if (offset > 1) {
            final int jitter = 5 * offset;
            
            spawnStar(x + randomSignedInt(jitter), y + randomSignedInt(jitter), 0, 1);
            
            if (offset == 2) {
                Engine.playSound(4);
            }
        }
        
        x -= explosionSize >> 1;
        y -= explosionSize >> 1;
        g.setClip(x, y, explosionSize, explosionSize);
        g.drawImage(explosionImage, x - offset * explosionSize, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Frame offset of the sparkle sheet, centred and shaken by up to 2 pixels each way.
     */
    private static void drawSparkleEffect(Graphics g, int x, int y, int offset) {
        x += Backdrop.randomSignedInt(3);
        y += Backdrop.randomSignedInt(3);
        x -= sparkSize >> 1;
        y -= sparkSize >> 1;

        g.setClip(x, y, sparkSize, sparkSize);
        g.drawImage(sparkImage, x - offset * sparkSize, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Renders each slot whose timer lies in 0..limit-1, dispatching on type; types without a case
     * here draw nothing. Nothing is drawn while a transition runs or while the pause menu or an
     * overlay is open, though flashTicks still advances first.
     */
    public static final void drawEffects(Graphics g) {
        // while the board's slowdown timer runs, the counter advances every sixth frame
        if (Mid.board != null && Mid.board.slowdownStart != 0L) {
            if (slowdownTicks < 5) {
                ++slowdownTicks;
            } else {
                slowdownTicks = 0;
                ++flashTicks;
            }
        } else {
            ++flashTicks;
        }

        if (isTransitionActive()) {
            return;
        }

        if (!GameScreen2.pauseMenuOpen && !MenuScreen.overlayActive) {
            // The raise hint is drawn before the effects, so the effects appear over it.
            drawWhenActive(g);

            if (!effectsActive) {
                return;
            }

            for (int i = 0; i < 64; ++i) {
                int type = effectType[i];
                if (type != 0) {
                    int timer = effectTimer[i];
                    if (timer < typeLimits[type] && timer >= 0) {
                        switch (type) {
                            case 1:
                                drawStarEffect(g, effectX[i], effectY[i], timer, effectParam[i]);
                                break;
                            case 2:
                                drawExplosionEffect(g, effectX[i], effectY[i], timer);
                                break;
                            case 3:
                                drawSparkleEffect(g, effectX[i], effectY[i], timer);
                                break;
                            case 5:
                                drawSparkEffect(g, effectX[i], effectY[i], timer, effectParam[i]);
                                break;
                            case 8:
                                if (!GameScreen2.pauseMenuOpen && !MenuScreen.overlayActive) {
                                    // Characters rise one pixel per tick, drawn 4 pixels up and
                                    // left of the stored point.
                                    Engine.drawChar(g, 2, (char) effectParam[i], effectX[i] - 4, effectY[i] - timer - 4);
                                    break;
                                }
                                effectTimer[i] = typeLimits[8] + 1;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves each slot whose timer is under its type's limit one tick on, including delayed slots
     * that are still negative. Once a pass finds none, effectsActive drops, and later calls return
     * early until the next spawn. animTimer counts every call, whether or not effects are live.
     */
    public static final void advanceEffects() {
        ++animTimer;

        if (!effectsActive) {
            return;
        }
        boolean effectsOver = true;
        
        for (int i = 0; i < 64; ++i) {
            if (effectTimer[i] < typeLimits[effectType[i]]) {
                ++effectTimer[i];
                effectsOver = false;
            }
            
        }
        
        effectsActive = !effectsOver;
    }

    /**
     * Colors 10 to 21 are ignored and spawn nothing.
     */
    public static final void spawnSpark(int x, int y, long delay, int color) {
        if (color >= 10 && color <= 21) {
            return;
        }
        
        // effectParam is written before addEffect advances the cursor, so it lands in the same
        // slot.
        effectParam[effectCursor] = color;
        addEffect(5, x, y, delay);
    }
		
    public static final void spawnStar(int xPos, int yPos, long delay, int color) {
        if (color >= 10 && color <= 21) {
            return;
        }

        effectParam[effectCursor] = color;
        addEffect(1, xPos, yPos, delay);
    }
    
    /**
     * The character is stored as its code in effectParam and cast back when drawn.
     */
    public static final void spawnCharacter(int x, int y, long delay, char character) {
        effectParam[effectCursor] = character;
        addEffect(8, x, y, delay);
    }

    public static final void spawnExplosion(int x, int y, long delay) {
        addEffect(2, x, y, delay);
    }

    public static final void spawnSparkle(int x, int y, long delay) {
        addEffect(3, x, y, delay);
    }

    /**
     * Blinks a board cell: even times paint a black cellSize square, odd times draw color - 1 via
     * MenuScreen.drawClipped, and colors 10 to 21 draw nothing.
     */
    public static final void drawTile(Graphics g, int x, int y, int time, int color) {
        if (color >= 10 && color <= 21) {
            return;
        }

        if (time % 2 == 0) {
            g.setClip(x, y, GameScreen2.cellSize, GameScreen2.cellSize);
            g.setColor(0x000000);
            g.fillRect(x, y, GameScreen2.cellSize, GameScreen2.cellSize);
            
        }  else {
            MenuScreen.drawClipped(g, x, y, color - 1);
            
        }
    }

    /**
     * number is clamped to 1..3 and picks one of three frames: 5 becomes 3, which shifts the sheet
     * left by two frame widths.
     */
    public static final void drawCountDigit(Graphics g, int x, int y, int number) {
        if (null == countImage) {
            countImage = Mid.loadImage("/countNums.png");
            countWidth = countImage.getWidth() / 3;
            countHeight = countImage.getHeight();
        }
        
        if (number < 1) {
            number  = 1;
        } else if (number > 3) {
            number  = 3;
        }

        x -= countWidth >> 1;
        y -= countHeight >> 1;
        g.setClip(x, y, countWidth, countHeight);
        g.drawImage(countImage, x - (number - 1) * countWidth, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Nine stars of random color at fixed points, each due effectDelay after the last: delay 100
     * puts the first at -5 ticks and the ninth at -(100 + 160) / 20 = -13.
     */
    public static final void spawnIntroEffects(long delay) {
        spawnStar(15, 187, delay, randomInt(6));
        spawnStar(45, 155, delay + effectDelay, randomInt(6));
        spawnStar(66, 134, delay + effectDelay * 2, randomInt(6));
        spawnStar(90, 86, delay + effectDelay * 3, randomInt(6));
        spawnStar(90, 44, delay + effectDelay * 4, randomInt(6));
        spawnStar(57, 28, delay + effectDelay * 5, randomInt(6));
        spawnStar(30, 49, delay + effectDelay * 6, randomInt(6));
        spawnStar(27, 84, delay + effectDelay * 7, randomInt(6));
        spawnStar(63, 83, delay + effectDelay * 8, randomInt(6));
    }

    /**
     * Two waves of intro stars, the second 100 later, which is five ticks after the first at
     * effectDelay 20.
     */
    public static final void playIntro(boolean withSound) {
        spawnIntroEffects(100);
        spawnIntroEffects(200);
        if (withSound) {
            Engine.playSound(7);
        }
        GameScreen2.hudDirty = true;
    }

    /**
     * Drops images that are reloaded lazily when next drawn: the count sheet by drawCountDigit,
     * the backdrop by the backdrop draw methods and the title by drawTitle.
     */
    public static final void releaseImages() {
        countImage = null;
        
        backdropImage = null;
        titleImage = null;
    }

    /**
     * Draws hint 4 centred a third of the way down, clipped to the full screen; Engine.graphics is
     * set first because the text call takes no Graphics.
     */
    public static final void drawRaiseHint(Graphics g) {
        Engine.graphics = g;

        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        Engine.drawWrappedCentered(1, Engine.hints[4], GameScreen.height / 3);
       }

    /**
     * Clears showRaiseHint whenever the pause menu or an overlay is open, there is no board, or a
     * tutorial runs, so the hint stays off until something sets it again.
     */
    public static final void drawWhenActive(Graphics g) {
        if (GameScreen2.pauseMenuOpen || MenuScreen.overlayActive || Mid.board == null || GameScreen2.tutorialMode) {
            GameScreen2.showRaiseHint = false;
        }  else {
            if (GameScreen2.showRaiseHint) {
                drawRaiseHint(g);
            }
            
        }
    }

    /**
     * Starts a closing wipe from wherever the last opening left transitionPos, and hides the raise
     * hint.
     */
    public static final void resetTransition() {
        transitionState = 0;
        GameScreen2.showRaiseHint = false;
    }

    /**
     * Advances the wipe one step and draws two bars growing from the top and bottom. It returns
     * true only on the call made in the closed state, which pins the bars at half height before
     * opening starts. Example: height 320, starting from 0, closes at 25, 50, ..., 175, then pins
     * at 160 and opens down to -15, where it goes idle and stops drawing.
     */
    public static final boolean updateTransition(Graphics g)
    {
        boolean ret = false;
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        g.setColor(0x000000);
                
        switch (transitionState)
        {
            case 0: // closing
                transitionPos += transitionSpeed;
                if (transitionPos >= (GameScreen.height >> 1))        				transitionState = 1;
                break;

            case 1: // fully closed
                ret = true;
                transitionPos = GameScreen.height >> 1;
                transitionState = 2;
                break;
                
            case 2: // opening
                transitionPos -= transitionSpeed;
                if (transitionPos <= -5)        				transitionState = 3;
                break;

            default:
                break;
        }

        if (transitionState != 3)
        {
            g.setColor(0x619ba8);
            // The top bar is one row taller than transitionPos, and a negative position draws no
            // bar.
            g.fillRect(0, 0, GameScreen.width, transitionPos + 1);
            g.fillRect(0, GameScreen.height - transitionPos,
                    GameScreen.width, transitionPos);
        }
        
        return ret;
    }

    /**
     * Any state but 3 counts as active, including the closed and opening states.
     */
    public static final boolean isTransitionActive()
    {
        if (transitionState != 3)
        {
            return true;
        }
           return false;
    }

    /**
     * Starts a closing wipe like resetTransition, but leaves showRaiseHint alone.
     */
    public static final void clearTransition()
    {
        transitionState = 0;
    }

    /**
     * Moves live stars, explosions, sparkles and type-10 slots up one pixel per call; delayed
     * slots with negative timers move too, since only the upper limit is checked.
     */
    public static final void scrollEffects()
    {
        if (!effectsActive) return;

        for (int sparkDex = 0; sparkDex < 64; ++sparkDex)
        {
            int type = effectType[sparkDex];
            
            if (effectTimer[sparkDex] < typeLimits[type] && (type == 1 || type == 3 || type == 2 || type == 10))
            {
                --effectY[sparkDex];
            }
        }
    }

    public static final void clearFrame()
    {
        frameImage = null;
    }

    public static final boolean hasNoFrame()
    {
        if (null == frameImage)        			return true;
        return false;
    }

    /**
     * Requires buildFrameImage to have run since the last clearFrame.
     */
    public static final int getFrameHeight()
    {        return frameImage.getHeight();    }

    /**
     * x is the frame's horizontal centre.
     */
    public static final void drawFrame(Graphics g, int x, int y)
    {
        g.drawImage(frameImage, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Picks the Italian title when the current language code is "it" in any letter case, and the
     * default title otherwise.
     */
    public static final void loadTitle() {
        if (titleImage != null) {
            titleImage = null;
        }
    
        
        if (Engine.languageCodes[Engine.languageIndex].toLowerCase() .equals("it"))

            titleImage = Mid.loadImage("/rubiks_title__it.png");
        else  titleImage = Mid.loadImage("/rubiks_title.png");
        
    }
    
    

}
