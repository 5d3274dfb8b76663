package app;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wrapper.WrapperMIDlet;

/**
 * Instance fields hold per-screen layout, paging and animation counters, while the static fields
 * are shared with the static overlay, soft key and text helpers and keep their values across
 * instances.
 */
public final class MenuScreen implements Runnable
{
	/**
	 * Set by the constructor; the overlay key handler uses it to reset the board or destroy the
	 * application.
	 */
	public static Mid			midlet		= null;
	private static Image		udArrowsImage, lrArrowsImage, priIconsImage, secIconsImage;	
	/**
	 * Number of square frames in the primary icon strip, found as strip width divided by height; a
	 * strip 210 pixels wide and 30 high gives 7. It also becomes the main menu entry count.
	 */
	public static byte 		frameCount;
	private static int		priIconWidth, secIconWidth;
	private static Image 	priTileImage = null, secTileImage = null; 
	public static Image		textOptionHandImage = null, textOptionTabImage = null;
	static private Image 	pulseCornersImage = null;
	/**
	 * Cached by loadImages so layout code does not query the tile images each frame.
	 */
	public static int 		priTileHalfWidth, secTileHalfWidth, priTileWidth, priTileHeight, secTileWidth, secTileHeight;
	/**
	 * Raised at the start of showOverlay and lowered again before it returns.
	 */
	public static boolean 	dialogOpen = false;
	/**
	 * Set to lineHeight(1) minus 3; used as the soft key bar height and as the top and bottom
	 * margins of the scrolling text screens.
	 */
	public static int 		verticalMargin;
	/**
	 * Indices into Engine.labels for the two soft key captions; -1 means no caption, and handleKey
	 * ignores a press of a key whose caption is -1.
	 */
	static private int 		softKeyLeft, softKeyRight;
	
	/**
	 * Vertical offset of the credits text, kept at 0 or below and moved in steps of 20 by
	 * scrollCredits.
	 */
	private int 				creditsOffset 	= 0;
	/**
	 * Set by paintCredits once the whole credits text has passed above the top edge; stops further
	 * upward scrolling and hides the down arrow.
	 */
	private boolean 			atBottom 		= false;
	private int 				textIndex 		= -1;
	/**
	 * Single-space placeholder wrapped into textLines when the credits entry is chosen;
	 * setState(2) later replaces it with the about text.
	 */
	private final String[] 	blankText 		= { " " };
	/**
	 * Maps a main menu selection (0 to 6) to the Engine.labels index drawn as the caption under
	 * the centre tile.
	 */
	private final int[] 		labelIndices	= { 16, 22, 18, 19, 20, 33, 8 };
	/**
	 * Engine.hints indices for the help list rows; its length sets the help list item count.
	 */
	private int[] 				menuLabelIds 	= { 18, 41, 42, 43, 44 };
	public static boolean 	tutorialFromHelp = false;
	/**
	 * Wrapped lines shared by the message, credits, demo, stats, sound question and help text
	 * screens; the last screen to fill it decides what is shown.
	 */
	public static String[] 	textLines;
	/**
	 * Half-open window [scrollPos, scrollEnd) of textLines drawn by paintText; handleKeyScroll
	 * moves both ends together, so the window keeps visibleLineCount lines.
	 */
	public static byte 		scrollPos, scrollEnd;
	public static boolean 	scrollable		= false;
	private static boolean 	textCentered;
	/**
	 * textMargin is 1 pixel a side, so textMaxWidth becomes the screen width minus 2.
	 */
	public static int 		textMaxWidth, textMargin = 1;
	public static byte 		visibleLineCount;
	static private int 		textX, textY, textHeight, textWidth;
	/**
	 * Half of the unused height left when scrollable text is laid out, clamped at 0, so the
	 * visible block is centred.
	 */
	public static int 		scrollOffset;
	static public byte 		arrowHalfHeight;
	/**
	 * menuHidden is true while a help text replaces the help list; paging is set by layoutRow when
	 * a list is taller than the space below the header.
	 */
	private boolean 			menuHidden		= false, paging = false;
	/**
	 * Rows pageStart up to but not including pageEnd are drawn while paging; visiblePageCount is
	 * the window size.
	 */
	private byte 				pageStart, pageEnd, visiblePageCount;
	private int 				pageY;
	/**
	 * Blink half-period in milliseconds for selection markers and scroll arrows.
	 */
	private static long 		blinkInterval 	= 400;
	static public long 		blinkTimestamp;
	public static boolean 	blinkOn			= false;
	/**
	 * Reset on entering the splash (98) and the loading screen (102); both wait 3000 ms from it
	 * before moving on.
	 */
	static public long 		screenEnterTime;
	private long 				iconFrameTime;
	/**
	 * Sixteen-step triangle wave between -4 and 4, indexed by tileFrame to give a vertical bob.
	 */
	private int[] 				frameOffsets	= { 0, -1, -2, -3, -4, -3, -2, -1, 0, 1, 2, 3, 4, 3, 2, 1 };
	/**
	 * Start positions in frameOffsets, advanced every 200 ms by updateAnimations and wrapped at
	 * 16.
	 */
	private int[] 				iconFrames 		= { 2, 5, 8, 11, 14 };
	private int 				tileFrame		= 8;
	private long 				tileFrameTime;
	/**
	 * nextState is the screen applied by paint when a transition ends; overlayType (1 to 4) picks
	 * the soft key captions in showOverlay.
	 */
	public static byte 		nextState		= -1, overlayType;
	public static int 		contentWidth, contentHeight;
	/**
	 * 0 slides the overlay in, 1 means fully shown, 2 slides it out; handleKey forwards keys to
	 * the overlay only in state 1.
	 */
	public static byte 		overlayState;
	public static boolean 	overlayActive	= false;
	public static int 		overlayY, overlayTargetY;
	public static String 	overlayTitle;
	public static String[] 	overlayLines;
	/**
	 * Mark which question the open overlay asks; handleOverlayKey tests them in the order play,
	 * quit, reset and clears the one it answers.
	 */
	public static boolean 	pendingConfirmExit = false, pendingConfirmPlay = false, pendingConfirmQuit = false, pendingConfirmReset = false;
	/**
	 * state also indexes selection and itemCounts for screens 0 to 7; previousState is written by
	 * switchState before each change.
	 */
	public static byte 		state, previousState;
	private int 				borderPad;
	/**
	 * Height reserved above a list for its header, per state; layout centres lists in the space
	 * below it.
	 */
	private int[] 				itemHeights;
	private static int 		itemWidth = 0;
	/**
	 * Indexed by state number, so only states 0 to 7 have a list selection and item count.
	 */
	public static byte[] 	selection = null, itemCounts = null;
	public static String[] 	itemLabels = null;
	/**
	 * Total pixel height of each state's list, from measureRow.
	 */
	public static int[] 		itemExtents;
	public static int 			totalScore = 0;
	/**
	 * Best scores shown on the stats screen; buildStatsText lists them up to the first zero.
	 */
	public static int[] 		bestScores = new int[5];
	public static int 			totalCleared = 0, bestChain = 0, bestCombo = 0;
	/**
	 * Formatted by buildStatsText as hours:minutes:seconds.
	 */
	public static long 		playTimeMs = 0;
	public static boolean 	running = false;
	/**
	 * Increased once per paint; the sine offsets of the side arrows and corner brackets are taken
	 * from it.
	 */
	private static int 		frameCounter = 0;
	public static Thread 	loopThread = null;
	/**
	 * Set by paintScroll once the end of the demo text is above the bottom arrow; blocks further
	 * scrolling in that direction and hides the down arrow.
	 */
	private boolean 			atTop				= false;
	/**
	 * Vertical offset of the demo text, kept at 0 or below by scrollVertical.
	 */
	private int 				scrollY;

	public int 					targetFps 		= 20;
	public long 				lastFrameTime 	= 0;
	/**
	 * At 20 frames per second this is 1000 / 20 = 50 ms between frames.
	 */
	public long 				frameDelayMs 	= 1000 / targetFps;
	/**
	 * Last soft key pair remembered by setSoftKeys.
	 */
	private static int 		lastLeftKey = -1, lastRightKey = -1;
	
	/**
	 * Tells paintBackground to redraw the static backdrop of the help and credits screens, which
	 * otherwise is not redrawn every frame.
	 */
	public static boolean repaintNeeded = false;

	static
	{
		new Object();
		new StringBuffer();
	}

	//**-------------------------------------------------------------------------**//
	public MenuScreen(Mid m, boolean afterGame)
	{
		// Store the Mid reference
		midlet = m;
		
		// Initialize border
		this.borderPad = Engine.lineHeight(1);
		
		// Load menu images
		loadImages(!afterGame);		
		
		// Initialize menu thin-frame width
		contentWidth = (GameScreen.width * 3) / 4;
		
		// Set max width for text and help screens
		textMaxWidth = GameScreen.width - (textMargin << 1);		
		
		// Initialize menu items and settings
		initItems();
		
		// Fresh start shows the splash screen
		if (!afterGame)
		{
			setState((byte) 98);
		}
		// Returning from a game: help list after a game over, otherwise the main menu
		else
		{
			// The flag is cleared before use so a later return from a game lands on the main menu.
			if (GameScreen2.tutorialExited)
			{
				GameScreen2.tutorialExited = false;
				setState((byte) 1);		    			
				Engine.playSound(0);
			}
			else
			{
				setState((byte) 0);
			}
		}
		
		// Initialize animation timers
		blinkTimestamp = System.currentTimeMillis();
		// Timers start now so the first blink toggle and icon and tile frame steps wait a full
		// interval.
		iconFrameTime = System.currentTimeMillis();
		tileFrameTime = System.currentTimeMillis();
		screenEnterTime = System.currentTimeMillis();
		
		// Create UI thread
		loopThread = new Thread(this);
		// run loops only while this is true; startThread sets it again and starts a freshly
		// created thread.
		running = true;
		verticalMargin = Engine.lineHeight(1) - 3;
	}

	//**-------------------------------------------------------------------------**//
	public static final void loadImages(boolean none)
	{
		// UD arrows
		if (udArrowsImage == null)
		{
			// Each image is loaded only while its field is null, so images survive across
			// MenuScreen instances until releaseImages clears them.
			udArrowsImage = Mid.loadImage("/UDArrows.png");
			// The arrow strip holds the up arrow in its top half and the down arrow in its bottom
			// half; painters clip to one half of this height.
			arrowHalfHeight = (byte) (udArrowsImage.getHeight() / 2);
		}
		
		// Initialize primary icons
		if (priIconsImage == null)
			priIconsImage = Mid.loadImage("/priIcons.png");
		
		if (secIconsImage == null)
			secIconsImage = Mid.loadImage("/secIcons.png");

		// Icons are square frames laid out in one strip
		frameCount = (byte) (priIconsImage.getWidth() / priIconsImage.getHeight());
		priIconWidth = (priIconsImage.getWidth() / frameCount);
		secIconWidth = (secIconsImage.getWidth() / frameCount);
		
		// Initialize primary and secondary tile images
		if (priTileImage == null)
			priTileImage = Mid.loadImage("/priTile.png");

		if (secTileImage == null)
			secTileImage = Mid.loadImage("/secTile.png");

		// Cache width and height values
		priTileWidth = priTileImage.getWidth();
		priTileHeight = priTileImage.getHeight();
		secTileWidth = secTileImage.getWidth();
		secTileHeight = secTileImage.getHeight();
		
		// Calculate half-widths
		priTileHalfWidth = priTileWidth >> 1;
		secTileHalfWidth = secTileWidth >> 1;
		
		// Initialize left/right arrows
		if (lrArrowsImage == null)
			lrArrowsImage = Mid.loadImage("/LRArrows.png");

		// Initialize pulsing corner images
		if (pulseCornersImage == null)
			pulseCornersImage = Mid.loadImage("/pulseCorners.png");

		// Initialize text option icons
		if (textOptionHandImage == null)
			textOptionHandImage = Mid.loadImage("/textOptionHand.png");

		if (textOptionTabImage == null)
			textOptionTabImage = Mid.loadImage("/textOptionTab.png");

		// Calculate item width with padding
		itemWidth = textOptionHandImage.getWidth() + 10;
		itemWidth += 2;
		itemWidth -= 7;
	}

	//**-------------------------------------------------------------------------**//
	public final void initItems()
	{
		// Initialize item arrays
		this.itemLabels = new String[8];
		// Eight slots, indexed by the state numbers 0 to 7 of the list screens.
		selection = new byte[8];
		itemCounts = new byte[8];
		itemExtents = new int[8];
		itemHeights = new int[8];

		// Start all items at nil-state
		for (int i = 0; i < 8; i++)
		{
			// Every slot starts empty with a 2-pixel header, except slot 0, which leaves room for
			// the backdrop header image when one is loaded.
			selection[i] = 0;
			itemCounts[i] = 0;
			itemExtents[i] = 0;
			itemLabels[i] = "";
			if (i == 0)
			{
				// Room for the header image
				if (Backdrop.headerImage != null)
					itemHeights[i] = Backdrop.headerImage.getHeight() + 2;
				else
					itemHeights[i] = 2;
			}
			else
			{
				itemHeights[i] = 2;
			}
		}

		// Initialize individual item labels and counts
		itemLabels[0] = "";
		// The main menu has one entry per icon frame; adjacentEntry and the selection wrap with
		// this count.
		itemCounts[0] = frameCount;
		itemExtents[0] = (priTileHalfWidth * 2) + 4 + (Engine.lineHeight(2) * 2);
		// Overrides the header-based height set in the loop with a fixed 58 pixels for the main
		// menu.
		itemHeights[0] = 58;

		// One more entry if more than one language
		int optionCount = 2;
		if (Engine.languageCount > 1)
		{
			optionCount = 3;
		}
		itemCounts[4] = (byte) optionCount;
		// measureRow reads itemCounts, so each count is set before its extent is measured.
		itemExtents[4] = measureRow((byte) 4);

		// Help list
		itemCounts[1] = (byte) this.menuLabelIds.length;
		itemExtents[1] = measureRow((byte) 1);
		
		// Captions are filled last, after the arrays exist.
		loadLabels();
	}
	
	//**-------------------------------------------------------------------------**//
	public static final void loadLabels()
	{
		// Null checks let this static method run before initItems has built the arrays.
		if (itemLabels != null)
		{
			itemLabels[4] = Engine.labels[18];
			itemLabels[1] = Engine.hints[53];
			itemLabels[2] = "";
			itemLabels[3] = Engine.labels[22];
			itemLabels[5] = "";
			itemLabels[6] = Engine.labels[33];
		}
		
		if (Engine.localizedLabels != null && itemCounts != null)
		{
			// The language list has one row per localized language name.
			itemCounts[5] = (byte)(Engine.localizedLabels.length);
		} 
	}

	//**-------------------------------------------------------------------------**//
	public final void startThread()
	{
		// A new Thread is made on each call; running is set before start so the loop does not exit
		// at once.
		this.loopThread = new Thread(this);
		this.running = true;
		loopThread.start();
	}

	//**-------------------------------------------------------------------------**//
	public static final void drawClipped(Graphics g, int drawX, int drawY, int blockIdx)
	{
		// Save current clip region
		int oldX = g.getClipX();
		// The caller's clip is saved so it can be restored after drawing into one cell.
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();

		// Set new clip region
		g.setClip(drawX, drawY, GameScreen2.cellSize, GameScreen2.cellSize);

		// Draw the block with horizontal offset
		g.drawImage(
			GameScreen2.cubesImage, 
			drawX - (blockIdx * GameScreen2.cellSize), 
			drawY, 
			Graphics.TOP | Graphics.LEFT
		);

		// Flag 0x20 adds the frame at slot 7
		if ((blockIdx & 0x20) != 0)
		{
			// Overlays the frame stored at slot 7 of the strip in the same cell.
			g.drawImage(
				GameScreen2.cubesImage, 
				drawX - (7 * GameScreen2.cellSize), 
				drawY, 
				Graphics.TOP | Graphics.LEFT
			);
		}

		// Restore original clip
		g.setClip(oldX, oldY, oldW, oldH);
	}
	
	//**-------------------------------------------------------------------------**//
	public final void paint(Graphics g)
	{
		// Advanced every paint, before the screen painter reads it for arrow and bracket motion.
		frameCounter++;
		
		// State 100 has no painter here, so only the transition and overlay steps below run for
		// it.
		switch (state)
		{
			case 0:
				paintMainMenu(g);
				break;
			case 1:
				paintHelp(g);
				break;
			case 2:
				paintCredits(g);
				break;
			case 3:
				paintStats(g);
				break;
			case 4:
				paintOptions(g);
				break;
			case 5:
				paintLanguages(g);
				break;
			case 6:
				paintMessage(g);
				break;
			case 7:
				if (this.textLines == null) setState((byte) 7);
				paintScroll(g);
				break;
			case 98:
				paintSplash(g);
				break;
			case 99:
				paintTextScreen(g);
				break;
			case 102:
				// The loading screen is drawn by the engine itself, not through g.
				updateWaitTimeout();
				break;
		}
		
		// Finish a pending screen transition
		if (Backdrop.isTransitionActive())
		{
			// setState runs after the current frame is drawn, so the new screen appears on the
			// next paint.
			if (Backdrop.updateTransition(g))
			{
				setState(nextState);
			}
		}
		
		// Draw overlay note frame if active
		if (overlayActive)
		{
			// Drawn after the screen and the transition so the dialog stays on top.
			paintOverlay(g);
		}
	}

	//**-------------------------------------------------------------------------**//
	private void paintTextScreen(Graphics g)
	{
		// Shares paintText with the stats screen; the text comes from showSoundQuestion.
		paintBackground(g);
		paintText(g);
	}

	//**-------------------------------------------------------------------------**//
	private void paintStats(Graphics g)
	{
		// Text and scroll window come from showText, called with the stats text in setState(3).
		paintBackground(g);
		paintText(g);
	}

	//**-------------------------------------------------------------------------**//
	private void paintLanguages(Graphics g)
	{
		paintBackground(g);

		// Row counter
		int row = 0;
		int rowX = GameScreen.width / 4;
		// Starting row: a sixth of the height minus 7, so a 320-pixel screen starts at 53 - 7 =
		// 46.
		int verticalPos = (GameScreen.height / 6 - 7);

		// Calculate stacked alignment padding from font metrics
		int paddingY = Engine.lineHeight(0) + (Engine.lineHeight(0) >> 2);

		// Render stacked options
		for (int i = 0; i < Engine.localizedLabels.length; i++)
		{
			// Passing playable true draws each name centred at rowX, with arrows beside the
			// selected one.
			drawMenuRow(
				g, rowX, verticalPos, 
				Engine.localizedLabels[i], 
				selection[state] == row++, 
				true, false
			);

			// Update stacked layout offset
			verticalPos += paddingY;
		}
		
		paintSoftKeys(g);
	}

	//**-------------------------------------------------------------------------**//
	private void paintMessage(Graphics g)
	{
		paintBackground(g);
		// textLines was filled by the main menu handler before moving to this screen.
		int messageY = (GameScreen.height / 5);
		Engine.drawLines(1, textLines, (GameScreen.width >> 1), messageY, 1);
	}
	
	//**-------------------------------------------------------------------------**//
	private void paintScroll(Graphics g)
	{
		paintBackground(g);
		
		// Clip to full screen
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		int scrollTop = verticalMargin;
		// The text region leaves verticalMargin above and below for the arrows and soft key bar.
		int visibleHeight = GameScreen.height - (verticalMargin << 1);
		
		// Clip to scrollable region
		g.setClip(0, scrollTop, GameScreen.width, visibleHeight);
		
		// Draw text block with current scroll offset
		Engine.drawLines(1, textLines, GameScreen.width >> 1, this.scrollY + (verticalMargin << 1), 1);
		
		// Check if bottom of scrollable content reached
		if ((this.scrollY + Engine.linesHeight(1, textLines) - GameScreen.height + (arrowHalfHeight << 1)) < 0)
		{
			this.atTop = true;
		}
		
		// Draw vertical scroll indicators if needed
		int scrollBottom = 0;
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		
		// Show up arrow when content scrolled down
		if (this.scrollY != 0)
		{
			g.setClip(0, scrollBottom, GameScreen.width, arrowHalfHeight);
			g.drawImage(udArrowsImage, GameScreen.width / 2, scrollBottom, Graphics.TOP | Graphics.HCENTER);
		}
		
		// Show down arrow when scrollable area not reached
		int arrowY = GameScreen.height - arrowHalfHeight;
		if (!this.atTop)
		{
			g.setClip(0, arrowY, GameScreen.width, arrowHalfHeight);
			g.drawImage(udArrowsImage, GameScreen.width / 2, arrowY + arrowHalfHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
		
		paintSoftKeys(g);
	}

	//**-------------------------------------------------------------------------**//
	private void updateWaitTimeout()
	{
		// The loading screen lasts at least 3 seconds from its entry time and until any transition
		// finishes.
		if (System.currentTimeMillis() > MenuScreen.screenEnterTime + 3000 && !Backdrop.isTransitionActive())
		{
			advanceFromSplash();
			return;
		}
		Mid.engine.drawSplash();
	}

	//**-------------------------------------------------------------------------**//
	private void paintSplash(Graphics g)
	{
		// After three seconds move on to the loading screen
		if (System.currentTimeMillis() > MenuScreen.screenEnterTime + 3000)
		{
			// Is the transition complete yet?
			if (Backdrop.isTransitionActive())
			{
			}
			else
			{
				this.setState((byte) 102);
				return;
			}
		}

		// Clear to white
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		// The splash background is solid white behind the centred title.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, GameScreen.width, GameScreen.height);

		// Load title asset (lazy-loaded)
		if (null == Backdrop.titleImage)
			Backdrop.loadTitle();

		// Center title on screen
		g.drawImage(Backdrop.titleImage, GameScreen.width >> 1, GameScreen.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
	}

	//**-------------------------------------------------------------------------**//
	private void paintMainMenu(Graphics g)
	{
		paintBackground(g);
		
		// Update blink state
		updateBlink();
		
		// Draw left tile (secondary item - adjacent to selected)
		int leftTileX = (GameScreen.width >> 1) - priTileHalfWidth - 2 - secTileHalfWidth;
		
		leftTileX += 6;
		// updateAnimations returns a bob only for argument 5, so with 1, 2 and 3 it just advances
		// the timers and all tiles sit at y 90.
		int frameOffset = updateAnimations(1);
		// Shows the entry before the selected one, wrapping from the first to the last.
		drawMenuTile(g, adjacentEntry(true), false, leftTileX, 90 + frameOffset);
		
		// Draw right tile (secondary item - adjacent to selected)
		int rightTileX = (GameScreen.width >> 1) + priTileHalfWidth + 2 + secTileHalfWidth;
		
		rightTileX -= 6;
		frameOffset = updateAnimations(3);
		drawMenuTile(g, adjacentEntry(false), false, rightTileX, 90 + frameOffset);
		
		// Draw center tile (primary selected item)
		int centerTileX = GameScreen.width >> 1;
		frameOffset = updateAnimations(2);
		drawMenuTile(g, selection[state], true, centerTileX, 90 + frameOffset);
		
		// Draw left navigation arrows        
		int leftArrowDrawOffset = 2;
		// The side arrows move horizontally with a sine of frameCounter.
		leftArrowDrawOffset += Backdrop.absScaledSine(frameCounter, 3);
		// The left/right strip holds the left arrow in its left half and the right arrow in its
		// right half; each is shown by clipping to half the width.
		int arrowWidth = (lrArrowsImage.getWidth() / 2);
		int leftNavX = leftArrowDrawOffset;
		g.setClip(leftNavX, 87, arrowWidth, lrArrowsImage.getHeight());
		g.drawImage(lrArrowsImage, leftNavX, 87, Graphics.TOP | Graphics.LEFT);
		
		// Draw right navigation arrows        
		int rightNavX = GameScreen.width - leftArrowDrawOffset - arrowWidth;
		g.setClip(rightNavX, 87, arrowWidth, lrArrowsImage.getHeight());
		// Shifting the strip left by one half-width brings its right half into the clip.
		g.drawImage(lrArrowsImage, rightNavX - arrowWidth, 87, Graphics.TOP | Graphics.LEFT);
	}

	//**-------------------------------------------------------------------------**//
	private void paintOptions(Graphics g)
	{
		paintBackground(g);
		// The counter follows the same row order that handleKeyOption uses to act on the
		// selection.
		int menuItemCounter = 0;
		
		// Line-layout for text list....						
		int rowYpos = computeRowY();
		int rowX = GameScreen.width / 5;
		
		// Sound toggle
		rowYpos = drawMenuRow(g, rowX, rowYpos, Engine.getSoundStatus(), selection[state] == menuItemCounter++, true, false);

		// Languages...
		if (Engine.languageCount > 1)
		{
			// The language row gets a small caption below it, moved up 2 pixels net and followed
			// by a full row height.
			rowYpos = drawMenuRow(g, rowX, rowYpos, Engine.labels[29], selection[state] == menuItemCounter++, true, false);

			rowYpos -= 5;
			rowYpos += 3;
			Engine.drawTextAligned(1, Engine.labels[32], rowX, rowYpos, Graphics.LEFT);
			rowYpos += rowHeight(state);
		}

		// Last entry
		rowYpos = drawMenuRow(g, rowX, rowYpos, Engine.hints[54], selection[state] == menuItemCounter, true, false);
		
		paintSoftKeys(g);
	}

	//**-------------------------------------------------------------------------**//
	private void paintHelp(Graphics g)
	{
		paintBackground(g);
		int itemCounter = 0;
	
		// Line-layout for text list, starts at secondary border
		int rowYpos = computeRowY();
		// While a help text is open, it replaces the list and nothing else is drawn.
		if (menuHidden)
		{
			paintText(g);
			return;
		}
		// Sub-menu-specific rendering
		if (paging)
		{
			// Draw up arrows 
			if (pageStart > 0 && blinkOn)
			{
				int arrowOffset = 0;
				g.setClip(arrowOffset, rowYpos,
						  GameScreen.width, arrowHalfHeight);
				g.drawImage(udArrowsImage, GameScreen.width / 2, rowYpos,
							Graphics.TOP | Graphics.HCENTER);
				g.setClip(0, 0, GameScreen.width, GameScreen.height);
			}

			// Paginated list item rendering
			int listYpos = rowYpos + arrowHalfHeight;
			int rowX = itemWidth;

			// Rows are drawn by absolute index, so the selection is compared with i, not with the
			// position on the page.
			for (int i = pageStart; i < pageEnd; i++)
			{
				// Render one page's worth of submenu rows
				listYpos = drawMenuRow(g, rowX, listYpos, Engine.hints[menuLabelIds[i]],
									  selection[state] == i, true, false);
			}

			// Update rowYpos position for down arrows
			rowYpos = listYpos - 2;

			// If there's more down, add down arrows                                
			if (pageEnd < itemCounts[state] && blinkOn)
			{
				int arrowOffset = 0;
				g.setClip(arrowOffset, rowYpos, GameScreen.width,
						  arrowHalfHeight);
				g.drawImage(udArrowsImage, GameScreen.width / 2, rowYpos + arrowHalfHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
				g.setClip(0, 0, GameScreen.width, GameScreen.height);
			}
		}
		else
		// Simple mode - all rows at once                
		{
			int rowX = itemWidth;
			// i and itemCounter advance together, so every help row is drawn once.
			for (int i = 0; itemCounter < itemCounts[state]; i++)
			{
				rowYpos = drawMenuRow(g, rowX, rowYpos, Engine.hints[menuLabelIds[i]],
									  selection[state] == itemCounter++, true, false);
			}
		}        
	}
	
	//**-------------------------------------------------------------------------**//
	private void paintCredits(Graphics g)
	{        
		paintBackground(g);

		// reset clipping region to full screen
		g.setClip(0, 0, GameScreen.width, GameScreen.height);

		// set viewport to account for text padding
		int textTop = verticalMargin;
		// The text is clipped between the top and bottom margins.
		int textHeight = GameScreen.height - (verticalMargin << 1);
		g.setClip(0, textTop, GameScreen.width, textHeight);

		// credit animation frame
		Engine.drawLines(1, textLines, GameScreen.width >> 1, creditsOffset, 1);
		// check if at end
		if ((creditsOffset + Engine.linesHeight(1, textLines)) < 0)
		{
			this.atBottom = true;
		}

		// draw logo and version after credits text
		if (null == Backdrop.titleImage)
		{
			Backdrop.loadTitle();
		}
		int imageY = (GameScreen.height >> 1) - (Backdrop.titleImage.getHeight() >> 1) - (Engine.lineHeight(1) << 1) + (Engine.linesHeight(1, textLines) + creditsOffset) + Engine.lineHeight(1);
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		g.drawImage(Backdrop.titleImage, GameScreen.width >> 1, imageY, Graphics.TOP | Graphics.HCENTER);
		// version string below image
		int versionY = imageY + Backdrop.titleImage.getHeight() + Engine.lineHeight(1);
		// The version line sits one line below the title image.
		Engine.drawCentered(1, "ver: " + Mid.version.toLowerCase(), GameScreen.width >> 1, versionY);
				
		// reset clipping region for arrows
		g.setClip(0, 0, GameScreen.width, GameScreen.height);

		// check for up arrow
		if (creditsOffset != 0)
		{
			int arrowOffset = 0;
			g.setClip(arrowOffset, 0, GameScreen.width, arrowHalfHeight);
			g.drawImage(udArrowsImage, GameScreen.width / 2, 0 + arrowOffset, Graphics.TOP | Graphics.HCENTER);
		}
		// check for down arrow
		int arrowOffset = 0;
		int arrowY = GameScreen.height - arrowHalfHeight + arrowOffset;
		// The down arrow stays until the text end has scrolled past the top.
		if (!this.atBottom)
		{
			g.setClip(0, arrowY, GameScreen.width, arrowHalfHeight);
			g.drawImage(udArrowsImage, GameScreen.width / 2, arrowY + arrowHalfHeight, Graphics.BOTTOM | Graphics.HCENTER);
		}
		paintSoftKeys(g);
	}

	//**-------------------------------------------------------------------------**//
	public static final boolean paintOverlay(Graphics g)
	{
		// Handle overlay animation states
		switch (overlayState)
		{
			// Sliding in
			case 0:
				overlayY += 25;
				if (overlayY > overlayTargetY)
				{
					overlayY = overlayTargetY;
					overlayState = 1;
				}
				break;
			// Sliding out
			case 2:
				// State 2 moves up 50 pixels per paint; once above the target the overlay is
				// closed and cleared, and false is returned with nothing drawn.
				overlayY -= 50;
				if (overlayY < overlayTargetY)
				{

					overlayActive = false;
					overlayLines = null;
					overlayTitle = null;

					// Clear frame from backdrop
					Backdrop.clearFrame();

					return false;
				}
				break;
		}

		// Set clip to full screen for rendering
		g.setClip(0, 0, GameScreen.width, GameScreen.height);

		// Render overlay frame
		int overlayOffsetY = overlayY;
		// The frame is centred horizontally with its top at overlayY.
		Backdrop.drawFrame(g, GameScreen.width >> 1, overlayOffsetY);

		// Render overlay title
		overlayOffsetY += 8;
		// The title sits 8 pixels below the frame top, the body 22 pixels below it.
		Engine.drawCentered(1, overlayTitle, GameScreen.width >> 1, overlayOffsetY);

		// Render overlay message body
		overlayOffsetY = overlayY + 19 + 3;
		Engine.drawLines(1, overlayLines, GameScreen.width >> 1, overlayOffsetY, 1);
		
		Backdrop.getFrameHeight();
		
		// blinkOn is forced on while the overlay is active.
		updateBlink(); 
		
		// Reset clip to full screen after overlay  
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
		// Soft keys are drawn last so their captions sit above the frame.
		paintSoftKeys(g);
		
		return true;
	}

	//**-------------------------------------------------------------------------**//
	public final void handleKey(int code)
	{
		// Ignore soft keys that have no label
		if (Engine.keyCodes[0] == Engine.keyCodes[11])
		{
			if (code == Engine.keyCodes[12] && softKeyRight == -1)
			{
				return;
			}
			else
				if (code == Engine.keyCodes[11] && softKeyLeft == -1)
				{
					return;
				}
		}
		else
		{
			if (code == Engine.keyCodes[12] && softKeyLeft == -1)
			{
				return;
			}
			else
				if (code == Engine.keyCodes[11] && softKeyRight == -1)
				{
					return;
				}
		}
		// Transition active - input locked
		if (Backdrop.isTransitionActive())
		{
			return;
		}
		
		// Overlay dialog active (confirmation prompts, etc)
		if (overlayActive)
		{
			// overlay needs to be fully drawn first
			if (overlayState == 1)
			{
				handleOverlayKey(code);
			}
			return;
		}

		// States 4 and 5 try up/down navigation first and act on the selection only for other
		// keys; the splash and any state not listed ignore keys.
		switch (this.state)
		{
			case 0:
				this.handleKeyMenu(code);
				return;
			case 1:
				this.handleKeyHelp(code);
				return;
			case 2:
				this.handleKeyBack(code);
				return;
			case 3:
				this.handleKeyStats(code);
				break;
			case 4:
				if (this.handleKeyNav(code) == false)
				{
					this.handleKeyOption(code);
					return;
				}
				break;
			case 5:
				if (this.handleKeyNav(code) == false)
				{
					this.handleKeyLanguage(code);
					return;
				}
				break;
			case 6:
				this.handleKeyPlatform(code);
				return;
			case 7:
				this.handleKeyUrl(code);
				return;
			case 98:
				return;
			case 99:
				this.handleKeyToggle(code);
				this.handleKeyScroll(code);
				return;
		}
	}

	//**-------------------------------------------------------------------------**//
	// Answers the open confirmation overlay
	public static final void handleOverlayKey(int code)
	{
		// Both soft keys answer the play question: keyCodes[11] starts the tutorial, keyCodes[12]
		// stops offering it and saves that choice, and either way the game starts at once.
		if (pendingConfirmPlay && (code == Engine.keyCodes[11] || code == Engine.keyCodes[12]))
		{
			pendingConfirmPlay = false;
			Engine.stopSound();
			if (code == Engine.keyCodes[11])
			{
				GameScreen2.startTutorial();
			}
			else
			{
				Mid.offerTutorial = false;
				saveOptions();
			}
			state = 100;
			Backdrop.transitionState = 3;
			midlet.resetBoard();
			closeOverlay();
			return;
		}
		// keyCodes[11] stops sound, ends the menu loop and destroys the application, swallowing
		// any failure; the overlay is dismissed in both cases.
		if (pendingConfirmQuit && (code == Engine.keyCodes[11] || code == Engine.keyCodes[12]))
		{
			pendingConfirmQuit = false;
			if (code == Engine.keyCodes[11])
			{
				Engine.stopSound();
				running = false;
				try
				{
					midlet.destroyApp(true);
				}
				catch (Throwable t) {}
			}
			dismissOverlay();
			return;
		}
		// keyCodes[11] resets the stats, and resetStats opens a notice overlay in place of this
		// one, so it returns without dismissing.
		if (pendingConfirmReset && (code == Engine.keyCodes[11] || code == Engine.keyCodes[12]))
		{
			pendingConfirmReset = false;
			if (code == Engine.keyCodes[11])
			{
				resetStats();
				return;
			}
			dismissOverlay();
			return;
		}
		// Any other overlay, such as a notice, closes on keyCodes[11].
		if (code == Engine.keyCodes[11])
		{
			dismissOverlay();
		}
	}

	//##########################################################################//
	//! SOFT KEY UI
	//##########################################################################//        
	//**-------------------------------------------------------------------------**//
	// Update soft key labels to be drawn at next paint accordingly
	public static final void setSoftKeys(int left, int right)
	{
		// New captions are stored before the comparison, so they take effect at the next
		// paintSoftKeys whatever the remembered pair was.
		softKeyLeft = left;
		softKeyRight = right;
		
		if (lastLeftKey == softKeyLeft && lastRightKey == softKeyRight)
			return;

		lastLeftKey = softKeyLeft;
		lastRightKey = softKeyRight;
	} 

	//**-------------------------------------------------------------------------**//
	// Draw the soft key labels
	public static final void paintSoftKeys(Graphics g)
	{
		// Clear the soft key bar
		if (Mid.board != null)
		{
			g.setColor(0);
			g.setClip(0, 0, GameScreen.width, GameScreen.height);
			g.fillRect(0, GameScreen.height - verticalMargin, GameScreen.width, verticalMargin);           
		}            

		// Draw left softkey label         
		if (softKeyLeft != -1)
		{
			// The left caption is left-aligned 1 pixel in, the right one right-aligned 2 pixels
			// from the edge, both at the top of the margin bar.
			Engine.drawTextAligned(1, Engine.labels[softKeyLeft], 1, GameScreen.height - verticalMargin, Graphics.LEFT);
		}
        
		// Draw right softkey label       
		if (softKeyRight != -1)
		{
			Engine.drawTextAligned(1, Engine.labels[softKeyRight], GameScreen.width - 2, GameScreen.height - verticalMargin, Graphics.RIGHT);
		}
	}
	
	//##########################################################################//
	//!  MENU INPUT HANDLERS
	//##########################################################################//        
	//**-------------------------------------------------------------------------**//
	private void handleKeyToggle(int code)
	{
		// On the sound question, keyCodes[11] turns sound on and keyCodes[12] off, and either
		// answer leads to the main menu; other keys fall through to scrolling in handleKey.
		boolean changed = false;
		
		if (code == Engine.keyCodes[11])
		{
			Engine.soundOn = true;
			changed = true;
		}
		else if (code == Engine.keyCodes[12])
		{
			Engine.soundOn = false;
			changed = true;
		}
		
		if (changed)
		{
			transitionTo((byte) 0);
		}
	}

	//**-------------------------------------------------------------------------**//
	// Stats screen: scroll or go back
	private void handleKeyStats(int code)
	{
		// Scroll keys are used first, so only a non-scroll key can leave the screen.
		if (this.handleKeyScroll(code))
		{
			return;
		}

		// go back
		if (code == Engine.keyCodes[12])
		{
			transitionTo((byte) 0);
			return;
		}
	}

	//**-------------------------------------------------------------------------**//
	private void handleKeyLanguage(int code)
	{
		// Only select keys (centre 5, keyCodes[3] or keyCodes[11]) pick a language.
		if (code != Canvas.KEY_NUM5 && code != Engine.keyCodes[3] && code != Engine.keyCodes[11])
		{
			return;
		}
		// The highlighted row becomes the language index; texts are reloaded and saved before the
		// sound question appears.
		Engine.languageIndex = selection[state];
		Mid.engine.loadText(false);
		saveOptions();
		showSoundQuestion();
	}

	//**-------------------------------------------------------------------------**//
	private void handleKeyPlatform(int code)
	{
		if (code == Engine.keyCodes[11])
		{
			try
			{
				// Waits in 50 ms steps until no repaint is pending before handing the portal link
				// to the platform; any failure is swallowed and the menu is shown again.
				while (GameScreen.repaintPending)
					Thread.sleep(50);
				String url = Engine.portalUrl;
				WrapperMIDlet.getInstance().handlePlatformRequest(url);
			}
			catch (Exception e) {}
			transitionTo((byte) 0);
			return;
		}
		if (code == Engine.keyCodes[12])
		{
			transitionTo((byte) 0);
		}
	}
	
	//**-------------------------------------------------------------------------**//
	private void handleKeyUrl(int code)
	{
		// With a demo link, keyCodes[11] opens it and keyCodes[12] goes back; without one, only
		// keyCodes[11] returns to the menu.
		if (Engine.demoUrl != null)
		{
			if (code == Engine.keyCodes[11])
			{
				try
				{
					while (GameScreen.repaintPending)
						Thread.sleep(50);
					Mid instance = Mid.instance;
					String url = Engine.demoUrl;
					WrapperMIDlet.getInstance().handlePlatformRequest(url);
				}
				catch (Exception e) {}
				transitionTo((byte) 0);
				return;
			}
			if (code == Engine.keyCodes[12])
			{
				transitionTo((byte) 0);
				return;
			}
		}
		else if (code == Engine.keyCodes[11])
		{
			transitionTo((byte) 0);
		}
	}
		
	//**-------------------------------------------------------------------------**//
	private void handleKeyMenu(int code)
	{
		// Non-select keys only step the horizontal menu: 4 or keyCodes[9] to the previous entry, 6
		// or keyCodes[10] to the next; anything else is ignored.
		if (code != Canvas.KEY_NUM5 && code != Engine.keyCodes[3] && code != Engine.keyCodes[11])
		{
			if (code != Canvas.KEY_NUM4 && code != Engine.keyCodes[9])
			{
				if (code != Canvas.KEY_NUM6 && code != Engine.keyCodes[10])
				{
					return;
				}
				moveSelectionDown();
				return;
			}
			moveSelectionUp();
			return;
		}
		
		// Entries 1 to 5 open stats (3), options (4), help (1), credits (2) and the message screen
		// (6) through a transition; 6 asks to exit.
		switch (selection[state])
		{
			case 0:
				// Without a tutorial offer the game starts at once, with no transition; otherwise
				// a yes/no overlay asks first.
				if (!Mid.offerTutorial)
				{
					Engine.stopSound();
					setState((byte) 100);
					midlet.resetBoard();
					return;
				}
				MenuScreen.pendingConfirmPlay = true;
				MenuScreen.showOverlay(Engine.labels[5], Engine.hints[19], 3);
				return;
			case 1:
				transitionTo((byte) 3);
				return;
			case 2:
				transitionTo((byte) 4);
				return;
			case 3:
				transitionTo((byte) 1);
				return;
			case 4:
				System.currentTimeMillis();
				// textIndex 0 picks the blank placeholder; setState(2) replaces it with the about
				// text when the transition completes.
				this.textIndex = 0;
				this.textLines = Engine.wrapText(blankText[textIndex], MenuScreen.textMaxWidth);
				transitionTo((byte) 2);
				return;
			case 5:
				textLines = Engine.wrapText(Engine.labels[35], textMaxWidth);
				transitionTo((byte) 6);
				return;
			case 6:
				showConfirmExit();
				break;
		}
	}

	//**-------------------------------------------------------------------------**//
	private void handleKeyOption(int code)
	{
		// Up and down were already taken by handleKeyNav; here keyCodes[12] saves options and goes
		// back, and other non-select keys are ignored.
		if (code != Canvas.KEY_NUM5 && code != Engine.keyCodes[3] && code != Engine.keyCodes[11])
		{
			if (code == Engine.keyCodes[12])
			{
				saveOptions();
				transitionTo((byte) 0);
				return;
			}
			return;
		}
		// optionIndex walks the rows in the order paintOptions draws them: sound, then language
		// when more than one exists, then reset.
		int optionIndex = 0;

		// Sound toggle
		if (selection[state] == optionIndex)
		{
			Engine.toggleSound();
			if (Engine.soundOn)
			{
				// Any playing sound is stopped before sound 0 starts, so turning sound on plays
				// the menu sound from its start.
				Engine.stopSound();
				Engine.playSound(0);
			}
			else
			{
				Engine.stopSound();
			}
		}
		optionIndex++;
		// language selection
		if (Engine.languageCount > 1)
		{
			if (selection[state] == 1)
			{
				Mid.engine.nextLanguage();
			}
			optionIndex++;
		}
		// last item -> pending confirmation
		if (selection[state] == optionIndex)
		{
			MenuScreen.pendingConfirmReset = true;
			MenuScreen.showOverlay(Engine.hints[21], Engine.hints[22], 3);
		}
	}

	//**-------------------------------------------------------------------------**//
	private void scrollVertical()
	{
		// Called every frame in state 7, so a held key scrolls 20 pixels per frame; bit 0x10 moves
		// the text up unless its end is reached, bit 8 moves it back.
		if ((GameScreen.keyState & 0x10) != 0 && !this.atTop)
		{
			this.scrollY -= 20;
		}
		if ((GameScreen.keyState & 8) != 0)
		{
			if (this.atTop)
			{
				this.atTop = false;
			}
			this.scrollY += 20;
			// Clamped so the text never moves below its start: -10 + 20 = 10 becomes 0.
			if (this.scrollY >= 0)
			{
				this.scrollY = 0;
			}
		}
	}

	//**-------------------------------------------------------------------------**//
	private void scrollCredits()
	{
		if ((GameScreen.keyState & 0x10) != 0 && !this.atBottom)
		{
			this.creditsOffset -= 20;
			// The credits backdrop is redrawn only when repaintNeeded is set, so every move sets
			// it.
			repaintNeeded = true;
		}
		if ((GameScreen.keyState & 8) != 0)
		{
			if (this.atBottom)
			{
				this.atBottom = false;
			}
			this.creditsOffset += 20;
			if (this.creditsOffset >= 0)
			{
				this.creditsOffset = 0;
			}
			repaintNeeded = true;
		}
	}
	
	//**-------------------------------------------------------------------------**//
	private void handleKeyBack(int code)
	{
		// go back
		if (code == Engine.keyCodes[12])
		{
			// Only keyCodes[12] leaves the credits.
			transitionTo((byte) 0);
		}
	}

	//**-------------------------------------------------------------------------**//
	private void setMenuHidden(boolean isHidden)
	{
		this.menuHidden = isHidden;
		if (isHidden)
		{
			// While text is shown only the right caption remains; the list captions match
			// refreshSoftKeys for state 1.
			setSoftKeys(-1, 0);
			return;
		}
		setSoftKeys(31, 36);
	}

	//**-------------------------------------------------------------------------**//
	private void handleKeyHelp(int code)
	{
		// While a help text is shown, keys scroll it or close it
		if (this.menuHidden)
		{
			// Scroll keys are tried first; keyCodes[12] otherwise closes the help text and shows
			// the list again.
			if (!this.handleKeyScroll(code))
				if (code == Engine.keyCodes[12])
				{
					if (code == Engine.keyCodes[11])
					{
						return;
					}
					this.setMenuHidden(false);
				}
			repaintNeeded = true;
			return;
		}

		// Up and down move through the list, shifting the page window when paging.
		if (this.handleKeyNav(code))
		{
			repaintNeeded = true;
			return;
		}

		if (code != Engine.keyCodes[3] && code != Canvas.KEY_NUM5 && code != Engine.keyCodes[11])
		{
			// The back key leaves the help list for the main menu.
			if (code == Engine.keyCodes[12])
			{
				if (!this.menuHidden)
				{
					transitionTo((byte) 0);
				}
				else
				{
					this.setMenuHidden(false);
				}
				repaintNeeded = true;
				return;
			}
			return;
		}

		// Row 0 starts the tutorial directly, setting state 100 without setState; tutorialFromHelp
		// stays true until setState(1) clears it.
		if (selection[state] == 0)
		{
			Engine.stopSound();
			GameScreen2.startTutorial();
			tutorialFromHelp = true;
			state = 100;
			midlet.resetBoard();
		}
		else
		{
			try
			{
				if (selection[state] != 0)
				{
					String helpText = Mid.engine.readTextLines(3, (selection[state] - 1));
					showText(helpText, MenuScreen.textMargin, itemHeights[state] + 2, MenuScreen.textMaxWidth, (GameScreen.height - itemHeights[state] - (this.borderPad << 1)), false);
					this.setMenuHidden(true);
				}
			}
			catch (Exception e) {}
		}
		repaintNeeded = true;
	}

	//**-------------------------------------------------------------------------**//
	// Releases allocated resources and cached objects.
	public final void releaseImages()
	{
		// Runs when the frame loop ends; the nulled images make the next loadImages reload them.
		this.running = false;
		this.udArrowsImage = null;
		this.lrArrowsImage = null;
		this.priTileImage = null;
		this.secTileImage = null;
		this.pulseCornersImage = null;
		this.priIconsImage = null;
		this.secIconsImage = null;
		Backdrop.titleImage = null;
		this.loopThread = null;
		this.textLines = null;
	}

	public final void run()
	{
		// A zero lastFrameTime makes the first frame skip the pacing sleep.
		this.lastFrameTime = 0;
		Mid.canvas.initSize();
		long lastTime = System.currentTimeMillis();
		boolean paused = false;
		while (this.running)
		{
			try
			{
				long currentTime = System.currentTimeMillis();
				
				if (this.lastFrameTime == 0)
					this.lastFrameTime = currentTime;

				// Sleeps the rest of the frame period: 30 ms after the last frame, with a 50 ms
				// period, sleeps 20.
				if ((currentTime - this.lastFrameTime) < this.frameDelayMs)
					Thread.sleep(this.frameDelayMs - (currentTime - this.lastFrameTime));

				// The time read before the sleep becomes the start of the next period.
				this.lastFrameTime = currentTime;
				
				// Credits and demo text scroll by polling key state each frame rather than on key
				// events.
				if (state == 2)
				{
					this.scrollCredits();
				}
				if (state == 7)
				{
					this.scrollVertical();
				}

				Mid.canvas.refresh();
				
				// Restart menu music after a resume
				if ((paused = GameScreen.consumeResume()) && state != 5 && state != 102 && state != 98 && state != 99)
				{
					Engine.playSound(0);
				}
	
				int diff;
				// Once the engine marks playback ended, sound 0 replays 500 ms after its end time;
				// Math.max keeps the gap from going negative.
				if (Engine.playEnded && (diff = Math.max(0, (int) (System.currentTimeMillis() - Engine.endTime))) >= 500)
				{
					Engine.playEnded = false;
					Engine.playSound(0);
				}
	
				long endTime = System.currentTimeMillis();
	
				// A second schedule advances lastTime 50 ms per frame; if the loop runs ahead of
				// it the difference is slept, so T + 150 against a clock at T + 120 sleeps 30.
				if (endTime < lastTime)
				{
					try
					{
						Thread.sleep(lastTime - endTime);
					}
					catch (InterruptedException e) {}
				}
	
				lastTime += 50;

			}
			catch (Throwable t)
			{
			}
		}
		
		// Reached only after running becomes false; any error inside a frame is swallowed and the
		// loop goes on.
		releaseImages();
	}

	//**-------------------------------------------------------------------------**//
	// Total height of a list's rows including spacing
	private int measureRow(byte rowIndex)
	{        
		int totalHeight = 0;
		int rowPadding = 0; 
		int itemCount = itemCounts[rowIndex];

		// An empty or negative count measures as 0.
		if (itemCount <= 0) return 0;                        

		byte itemHeight = rowHeight(rowIndex);                

		// Rows are all one height with 2-pixel gaps between them: 5 rows of 22 give 110 + 8 = 118.
		for (int i = 0; i < itemCount; i++)        
			totalHeight += itemHeight;

		totalHeight += 2 * (itemCount - 1);

		return totalHeight;
	}

	//**-------------------------------------------------------------------------**//
	// Calculates vertical pagination for oversized menu lists
	// Automatically enables paging when menu height exceeds available viewport
	private void layoutRow(byte rowIndex)
	{
		// An empty list never pages.
		if (itemCounts[rowIndex] == 0)
		{
			this.paging = false;
			return;
		}
		
		// Measure current row height
		itemExtents[rowIndex] = measureRow(rowIndex);
		
		// Determine available viewport height (screen minus borders and padding)
		int availableHeight = (GameScreen.height - itemHeights[state] - this.borderPad - 4);
		
		// Check if menu exceeds available space
		if (itemExtents[state] > availableHeight)
		{
			this.paging = true;
			
			// Calculate usable height for list items (excluding scroll arrows)
			int listAvailableHeight = availableHeight - 2 * arrowHalfHeight;
			
			// Count how many rows fit
			byte rowHeight = rowHeight(rowIndex);
			int pixelSpacing = 0;
			visiblePageCount = 0;
			
			// Counts rows until the stack with its gaps reaches the space, then backs off one:
			// 22-pixel rows in 100 pixels stop at 5 (118) and keep 4.
			while (visiblePageCount < itemCounts[state])
			{
				int totalHeight = rowHeight * visiblePageCount + (visiblePageCount - 1) * 2;
				if (totalHeight >= listAvailableHeight)
				{
					visiblePageCount--;
					break;
				}
				visiblePageCount++;
			}
			
			// Set pagination window starting position
			pageStart = 0;
			pageEnd = (byte)(pageStart + visiblePageCount);
			
			// Calculate total vertical space required for paginated view
			int paginatedListHeight = visiblePageCount * rowHeight + (visiblePageCount - 1) * 2;
			int totalHeightWithArrows = paginatedListHeight + (2 * arrowHalfHeight);
			
			// Position list at effective center-vertical of available space
			this.pageY = itemHeights[state] + (GameScreen.height / 2) - this.borderPad;
			this.pageY -= (totalHeightWithArrows / 2 + arrowHalfHeight);
			
			// Shift by the space left below the list
			int bottomMargin = GameScreen.height - itemHeights[state] - this.borderPad - 4;
			this.pageY += (bottomMargin - totalHeightWithArrows);
		}
		else
		{
			// List fits within available viewport
			this.paging = false;
			// A list that fits shows in full, with the help text closed and list captions
			// restored.
			setMenuHidden(false);
		}
	}

	//**-------------------------------------------------------------------------**//
	// Start a transition to the given state
	private void transitionTo(byte state)
	{
		// The state changes later, in paint, once Backdrop.updateTransition reports the transition
		// done; keys are ignored meanwhile.
		nextState = state;
		Backdrop.clearTransition();
	}

	//**-------------------------------------------------------------------------**//
	public final void setState(byte newState)
	{
		// Remember the previous state
		switchState(newState);
		
		// state is static, so the static helpers see the new screen at once.
		this.state = newState;
		repaintNeeded = true;
		
		// Resume canvas after splash
		if (previousState == 98)
		{
			Mid.canvas.initSize();
		}
		
		// Leaving the loading screen
		if (previousState == 102)
		{
			Mid.engine.clearSplash();
			Mid.canvas.initSize();
		}
		
		// Reset menu selection on screen change
		if (newState != 100 && newState != 102 && newState != 5)
		{
			resetSelection(newState);
		}
		
		// Load the backdrop for the new screen
		if (newState != 100 && newState != 102 && newState != 98)
		{
			Backdrop.loadBackdrop(stateToIndex(), true);
		}
		// The mirror flag flips on every state change, so consecutive screens alternate the
		// scrolling backdrop's orientation.
		Backdrop.backdropMirrored = !Backdrop.backdropMirrored;
		// Initialize per-state UI components
		switch (this.state)
		{
			// Each screen prepares its own content: layout for the lists, wrapped text for credits
			// and demo, stats text, and entry times for the timed screens.
			case 0:
				Engine.playSound(0);
				break;
			case 1:
				this.layoutRow((byte) 1);
				tutorialFromHelp = false;
				break;
			case 2:
				try
				{
					this.textLines = Engine.wrapText(readAboutText(), this.textMaxWidth);
				}
				catch (Throwable t)
				{
					// If the about text cannot be read, the credits show a fallback word instead.
					this.textLines = Engine.wrapText("ERROR", this.textMaxWidth);
				}
				this.creditsOffset = 0;
				this.atBottom = false;
				break;
			case 3:
			{
				// Build stats display text
				final String statsText = buildStatsText();
				// Stats text is centred and, when taller than the space, becomes scrollable.
				showText(statsText, MenuScreen.textMargin,
						itemHeights[state] + 0 + (0x02), MenuScreen.textMaxWidth,
						(GameScreen.height - itemHeights[state] -
								(this.borderPad) - (0x02)), true);
			}
			break;
			case 4:
				this.layoutRow((byte) 4);
				break;
			case 7:
				this.textLines = Engine.wrapText(Engine.demoMessage, this.textMaxWidth);
				this.scrollY = 0;
				break;
	    	case 98:
	    		screenEnterTime = System.currentTimeMillis();
	    		break;
			case 100:
				Backdrop.transitionState = 3;
				break;
			case 102:
				Mid.engine.loadSplash();
				screenEnterTime = System.currentTimeMillis();
				break;
		}

		// Captions are set last so they match the new state and its reset selection.
		refreshSoftKeys();
	}

	//**-------------------------------------------------------------------------**//
	public static final void refreshSoftKeys()
	{
		// Each state gets a pair of Engine.labels indices, with -1 for a blank key; the splash and
		// loading screens keep whatever was set.
		switch (state)
		{
			case 0:
				setSoftKeys(31, -1);
				return;
			case 1:
				setSoftKeys(31, 36);
				return;
			case 2:
				setSoftKeys(-1, 0);
				return;
			case 3:
				setSoftKeys(-1, 0);
				return;
			case 4:
				// In options the left caption depends on the highlighted row: rows 0 and 1 use
				// label 30, later rows label 31.
				switch (selection[4])
				{
					case 0:
					case 1:
						setSoftKeys(30, 0);
						return;
					default:
						setSoftKeys(31, 0);
						return;
				}
			case 5:
				setSoftKeys(14, -1);
				return;
			case 6:
				setSoftKeys(9, 10);
				return;
			case 7:
				if (Engine.demoUrl != null)
				{
					setSoftKeys(9, 10);
					return;
				}
				setSoftKeys(14, -1);
				return;
			case 98:
				return;
			case 100:
				setSoftKeys(-1, -1);
				break;
			case 102:
				return;
		}
	}

	//**-------------------------------------------------------------------------**//
	public static final void setOverlayText(String text)
	{
		// Only reflows text while an overlay has lines.
		if (overlayLines == null) return;

		// Calculate available width for text with margins
		int availableWidth = contentWidth - 6;

		// Check if title text exceeds available space
		int titleWidth = Engine.stringWidth(1, overlayTitle);
		int requiredWidth = titleWidth + 10;                

		// A title that, with 10 pixels of padding, reaches the width less 6 widens the wrap to the
		// larger of the two widths.
		if (requiredWidth >= availableWidth)
		{
			overlayLines = Engine.wrapText(text, Math.max(contentWidth, titleWidth) - 10);
			return;
		}

		// Use standard centered layout
		overlayLines = Engine.wrapText(text, contentWidth - 10);
	}

	//**-------------------------------------------------------------------------**//
	public static final void showOverlay(String title, String text, int type)
	{
		dialogOpen = true;

		// Dialogs use the full screen width, replacing the menu's three-quarter width.
		contentWidth = GameScreen.width;

		overlayTitle = title;
		int titleWidth = Engine.stringWidth(1, overlayTitle) + 10;                
		int availableWidth = contentWidth - 10;

		// Measure content and center dialog vertically
		if (titleWidth >= availableWidth)
		{
			// The wider of screen and title is capped again at the screen width.
			int fitWidth = Math.max(contentWidth, titleWidth);

			contentWidth = Math.min(GameScreen.width, fitWidth);

			overlayLines = Engine.wrapText(text, contentWidth - 10);
			// Height is 19 pixels above and below plus 6 of padding around the text: 3 lines of 16
			// give 19 + 48 + 6 + 19 = 92.
			contentHeight = 19 + Engine.measureLines(overlayLines) + 6 + 19;
			Backdrop.buildFrameImage(contentWidth, contentHeight, true);

			overlayLines = Engine.wrapText(text, contentWidth - 10);
		}
		else
		{
			overlayLines = Engine.wrapText(text, contentWidth - 10);
			contentHeight = 19 + Engine.measureLines(overlayLines) + 6 + 19;

			overlayLines = Engine.wrapText(text, contentWidth - 10);
			Backdrop.buildFrameImage(contentWidth, contentHeight, true);
		}

		// Centres the dialog: a 320-pixel screen and a 92-pixel frame give 160 - 46 = 114.
		overlayTargetY = (GameScreen.height / 2) - (contentHeight / 2);

		overlayY = 0 - contentHeight - 1;

		// The overlay appears at its target in the shown state, so paintOverlay does not slide it
		// in and handleKey accepts an answer at once.
		overlayState = 1;
		overlayY = overlayTargetY;

		final long currentTime = System.currentTimeMillis();

		overlayActive = true;
		overlayType = (byte) type;
		dialogOpen = false;

		// Types 1 and 4 show single-action captions, 2 and 3 a pair; type 3 is used by every
		// yes/no question here.
		switch (overlayType)
		{
			case 1:
				setSoftKeys(14, -1);
				return;
			case 2:
				setSoftKeys(14, 15);
				return;
			case 3:
				setSoftKeys(9, 10);
				break;
			case 4:
				setSoftKeys(14, 0);
				return;
		}
	}

	//**-------------------------------------------------------------------------**//
	public static final void dismissOverlay()
	{
		closeOverlay();
		// Redraws the whole screen after the frame is removed.
		GameScreen.redrawAll();
	}

	//**-------------------------------------------------------------------------**//
	public static final void closeOverlay()
	{
		overlayActive = false;
		// Restores the captions of the screen under the overlay.
		refreshSoftKeys();

		overlayLines = null;
		overlayTitle = null;

		// Clear frame from backdrop when overlay dismissed
		Backdrop.clearFrame();
	}

	//**-------------------------------------------------------------------------**//
	// scroll text implementation
	private boolean handleKeyScroll(int code)
	{
		// Returns false when the text fits, so callers can treat the key as something else.
		if (!scrollable)
		{
			return false;
		}
		// scroll up
		if (code == Canvas.KEY_NUM2 || code == Engine.keyCodes[7])
		{
			if (scrollable)
			{
				// At the top the window stays put but the key is still consumed.
				if ((scrollPos - 1) >= 0)
				{
					scrollPos--;
					scrollEnd--;
				}
				repaintNeeded = true;
				return true;
			}
		}
		// scroll down
		else if (code == Canvas.KEY_NUM8 || code == Engine.keyCodes[8])
		{
			if (scrollable)
			{
				// The window stops at the last line: with 20 lines it moves while scrollEnd is 19
				// or less and ends at 20.
				if ((scrollEnd + 1) <= textLines.length)
				{
					scrollPos++;
					scrollEnd++;
				}
				repaintNeeded = true;
				return true;
			}
		}
		return false;
	}

	//**-------------------------------------------------------------------------**//
	private boolean handleKeyNav(int code)
	{
		if (code == Canvas.KEY_NUM2 || code == Engine.keyCodes[7])
		{
			// While paging, moving up from the first visible row shifts the window and selection
			// together; elsewhere the selection moves and wraps as usual.
			if (paging)
			{
				if (selection[state] == pageStart)
				{
					if (pageStart > 0)
					{
						pageStart--;
						pageEnd--;
						selection[state]--;
					}
				}
				else
				{
					moveSelectionUp();
				}
			}
			else 
				moveSelectionUp();
		}
		else if (code == Canvas.KEY_NUM8 || code == Engine.keyCodes[8])
		{
			if (paging)
			{
				// Moving down from the last visible row shifts the window only while rows remain
				// below it.
				if (selection[state] == (pageEnd - 1))
				{
					if (pageEnd - 1 < (itemCounts[state] - 1))
					{
						pageStart++;
						pageEnd++;
						selection[state]++;
					}
				}
				else
				{
					moveSelectionDown();
				}
			}	
			else
				moveSelectionDown();
		}
		else
		{
			return false;
		}
		// The options captions depend on the highlighted row, so they are refreshed after every
		// move.
		refreshSoftKeys();
		return true;
	}

	//**-------------------------------------------------------------------------**//
	private void switchState(int newState)
	{
		// Remembered before setState replaces state.
		previousState = state;
		if (!hasSelection(newState))
		{
			return;
		}
	}

	//**-------------------------------------------------------------------------**//
	// States that keep a menu selection
	private boolean hasSelection(int stateId)
	{
		// Game, credits, splash and loading screens keep no list selection.
		if (stateId != 100 && stateId != 2 && stateId != 98 && stateId != 102)
		{
			return true;
		}
		return false;
	}

	//**-------------------------------------------------------------------------**//
	private void resetSelection(int stateId)
	{
		if (!hasSelection(stateId))
		{
			return;
		}
		// The main menu keeps its last entry when revisited.
		if (stateId == 0)
		{
			return;
		}
		selection[stateId] = 0;
		// Restarting the blink makes the new highlight visible at once.
		restartBlink();
	}

	//**-------------------------------------------------------------------------**//
	private boolean moveSelectionDown()
	{
		// Lists of fewer than two rows cannot move; the last row wraps to 0, so 4 of 5 goes to 0.
		if (itemCounts[state] < 2)
		{
			return false;
		}
		if (selection[state] < itemCounts[state] - 1)
		{
			selection[state]++;
		}
		else
		{
			selection[state] = 0;
		}
		restartBlink();
		return true;
	}

	//**-------------------------------------------------------------------------**//
	private void restartBlink()
	{
		blinkTimestamp = System.currentTimeMillis();
		blinkOn = true;
	}

	//**-------------------------------------------------------------------------**//
	private void moveSelectionUp()
	{
		// An empty list stays as is; row 0 wraps to the last row, and a one-row list stays at 0.
		if (itemCounts[state] == 0)
		{
			return;
		}
		if (selection[state] > 0)
		{
			selection[state]--;
		}
		else
		{
			selection[state] = (byte) (itemCounts[state] - 1);
		}
		blinkOn = true;
		blinkTimestamp = System.currentTimeMillis();
	}

	// scroll text
	//**-------------------------------------------------------------------------**//
	public static final void showText(String text, int x, int y, int width, int height, boolean centered)
	{
		// Null text is replaced with a visible placeholder rather than failing.
		if (text == null)
		{
			text = "YOU PASSED A NULL STRING";
		}

		textLines = Engine.wrapText(text, width);

		// Full height is the lines at padded line height plus 4 pixels.
		int fullHeight = Engine.measureLinesWithHeight(textLines, Engine.paddedLineHeight(1)) + (0x02 << 1);

		textCentered = centered;
		textHeight = height;
		textWidth = width;

		// Taller text scrolls: room for both arrows is taken off, then lines are counted until the
		// next would not fit, so 84 pixels at 18 a line give 4 lines.
		if (fullHeight > height)
		{
			scrollable = true;
			height -= 2 * arrowHalfHeight;
			visibleLineCount = 0;
			while (visibleLineCount < textLines.length)
			{
				if (((visibleLineCount) * Engine.paddedLineHeight(1)) >= height)
				{
					visibleLineCount--;
					break;
				}
				visibleLineCount++;
			}
			// The window starts at the first line.
			scrollPos = 0;
			scrollEnd = (byte) (scrollPos + visibleLineCount);
			// Centres the shown block in the full height, clamped at 0: 100 against 4 + 16 + 72 =
			// 92 gives an offset of 4.
			int shownHeight = (0x02 << 1) + 2 * arrowHalfHeight + visibleLineCount * Engine.paddedLineHeight(1);
			scrollOffset = (height + (2 * arrowHalfHeight)) - shownHeight;
			scrollOffset /= 2;
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
		}
		else
		{
			scrollable = false;
		}

		// Position is stored for paintText to use on each frame.
		textX = x;
		textY = y;
	}

	//**-------------------------------------------------------------------------**//
	public static final void paintText(Graphics g)
	{
		int arrowX = 0;
		int arrowY = MenuScreen.textY;
		// Scroll arrows blink and appear only when lines lie above or below the window.
		if (scrollable)
		{
			updateBlink();
			arrowY += scrollOffset;

			if (scrollPos != 0 && blinkOn)
			{
				g.setClip(arrowX, arrowY, GameScreen.width, arrowHalfHeight);
				g.drawImage(udArrowsImage, GameScreen.width / 2, arrowY,
							Graphics.TOP | Graphics.HCENTER);
			}

			if (scrollEnd != textLines.length && blinkOn)
			{
				// The down arrow sits 7 pixels below the bottom of the text area, anchored at its
				// bottom edge.
				arrowY =
					textY + textHeight + scrollOffset;
				arrowY += 7;

				g.setClip(arrowX, arrowY - arrowHalfHeight,
						  GameScreen.width, arrowHalfHeight);
				g.drawImage(udArrowsImage, GameScreen.width / 2, arrowY,
							Graphics.BOTTOM | Graphics.HCENTER);
			}
		}

		// Non-scrollable text shows every line, and the window is reset on each paint.
		if (MenuScreen.scrollable == false)
		{
			scrollPos = 0;
			scrollEnd = (byte) MenuScreen.textLines.length;
		}

		int lineHeightPadding = 0x02;
		g.setClip(0, 0, GameScreen.width, GameScreen.height);

		int linePos = 0;

		// Render each line of text
		for (int i = scrollPos; i < scrollEnd; i++)
		{
			String line = MenuScreen.textLines[i];
			// Each line is placed a full arrow height below textY, so text starts below the up
			// arrow slot even when it does not scroll.
			int yPos = MenuScreen.textY +
					   MenuScreen.scrollOffset + linePos *
					   (Engine.lineHeight(1) + lineHeightPadding) + (arrowHalfHeight << 1);

			if (MenuScreen.textCentered)
			{
				// On the stats screen empty lines keep their space, and lines starting with a
				// digit use font 0, all others font 1.
				if (MenuScreen.state == 3)
				{
					String lbl = line;
					if (lbl.length() < 1)
					{
						linePos++;
						continue;
					}
					// lines starting with a digit use font 0
					if ((lbl.charAt(0) >= '0' && lbl.charAt(0) <= '9'))
						Engine.drawCentered(0, line,
											MenuScreen.textX + (MenuScreen.textWidth / 2), yPos);
					else
						Engine.drawCentered(1, line,
								   MenuScreen.textX + (MenuScreen.textWidth / 2), yPos);
				}
				else
				{
					// Draw centered lines
					Engine.drawCentered(1, line,
									   MenuScreen.textX + (MenuScreen.textWidth / 2), yPos);
				}
			}
			else
			{
				// Draw left-aligned lines
				Engine.drawTextAligned(1, line,
									   textX, yPos, Graphics.LEFT);
			}
			linePos++;
		}

		// Full clip is restored for the next painter.
		g.setClip(0, 0, GameScreen.width, GameScreen.height);
	}

	//##########################################################################//
	//!  GRAPHICS
	//##########################################################################//
	//**-------------------------------------------------------------------------**//
	public final static int stateToIndex()
	{
		// Backdrop index for the current screen; every state not listed uses 5.
		switch (state)
		{
			case 0:
				return 2;
			case 1:
				return 3;
			case 2:
				return 0;
			case 3:
				return 4;
			default:
				return 5;
		}
	}

	//**-------------------------------------------------------------------------**//
	public final static void updateBlink()
	{
		// While an overlay or transition is active blinking stops with the marker shown.
		if (overlayActive || Backdrop.isTransitionActive())
		{
			// Keep text visible during overlay/transitions
			blinkOn = true;
			return;
		}

		// Toggle blink state based on timer interval                
		if ((System.currentTimeMillis() - blinkTimestamp) > blinkInterval)
		{
			blinkOn = !blinkOn;
			blinkTimestamp = System.currentTimeMillis();
		}
	}

	//**-------------------------------------------------------------------------**//
	private void drawMenuTile(Graphics g, int iconIndex, boolean primary, int centerX, int centerY)
	{
		if (primary)
		{
			// Render master-primary selector - larger center tile
			// Draw large selector tile background
			int tileX = centerX - (priTileWidth >> 1);
			int tileY = centerY - (priTileHeight >> 1);
			g.setClip(tileX, tileY, priTileWidth, priTileHeight);
			g.drawImage(priTileImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

			// Draw primary icon frame
			int iconX = centerX - (priIconWidth >> 1);
			int iconY = centerY - (priIconWidth >> 1);
			g.setClip(iconX, iconY, priIconWidth, priIconWidth);
			g.drawImage(priIconsImage, iconX - (iconIndex * priIconWidth), iconY, Graphics.TOP | Graphics.LEFT);

			// Reset clip to full screen
			g.setClip(0, 0, GameScreen.width, GameScreen.height);
			
			// Label below the tile
			int labelY = centerY + priTileHalfWidth + 2 + 6;
			// The caption is taken from the highlighted main menu entry and sits 8 pixels below
			// the tile's half-width.
			Engine.drawCentered(1, Engine.labels[labelIndices[selection[state]]], centerX, labelY + 0);
			
			// Pulse corners around the master tile
			boolean alternateFrame = false;
			// The brackets move outward with a sine of frameCounter.
			int bracketOffset = 2 + Backdrop.absScaledSine(frameCounter, 6);
			// The corner image is a 2 by 2 grid of brackets each bracketW square; every corner
			// clips one cell and shifts the image so that cell shows.
			int bracketW = pulseCornersImage.getWidth() / 2;
			
			// Top-left bracket
			int topLeftX = centerX - priTileHalfWidth - bracketOffset;
			int topLeftY = centerY - priTileHalfWidth - bracketOffset;
			g.setClip(topLeftX, topLeftY, bracketW, bracketW);
			g.drawImage(pulseCornersImage, topLeftX, topLeftY, Graphics.TOP | Graphics.LEFT);
			
			// Bottom-left bracket
			int bottomLeftX = centerX - priTileHalfWidth - bracketOffset;
			int bottomLeftY = centerY + (priTileHeight >> 1) + bracketOffset;
			g.setClip(bottomLeftX, bottomLeftY - bracketW, bracketW, bracketW);
			g.drawImage(pulseCornersImage, bottomLeftX, bottomLeftY - (bracketW * 2), Graphics.TOP | Graphics.LEFT);
			
			// Top-right bracket
			int topRightX = centerX + (priTileWidth >> 1) + bracketOffset;
			int topRightY = centerY - (priTileHeight >> 1) - bracketOffset;
			g.setClip(topRightX - bracketW, topRightY, bracketW, bracketW);
			g.drawImage(pulseCornersImage, topRightX - (bracketW * 2), topRightY, Graphics.TOP | Graphics.LEFT);
			
			// Bottom-right bracket
			int bottomRightX = centerX + (priTileWidth >> 1) + bracketOffset;
			int bottomRightY = centerY + (priTileHeight >> 1) + bracketOffset;
			g.setClip(bottomRightX - bracketW, bottomRightY - bracketW, bracketW, bracketW);
			g.drawImage(pulseCornersImage, bottomRightX - (bracketW * 2), bottomRightY - (bracketW * 2), Graphics.TOP | Graphics.LEFT);
		}
		else
		{
			// Render secondary unselected tile - smaller positioned at edges
			int iconX = centerX - (secIconWidth >> 1);
			int iconY = centerY - (secIconWidth >> 1);
			int tileX = centerX - (secTileWidth >> 1);
			int tileY = centerY - (secTileHeight >> 1);
			g.setClip(tileX, tileY, secTileWidth, secTileHeight);
			g.drawImage(secTileImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

			// Draw secondary icon frame
			g.setClip(iconX, iconY, secIconWidth, secIconWidth);
			g.drawImage(secIconsImage, iconX - (iconIndex * secIconWidth), iconY, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, GameScreen.width, GameScreen.height);
	}

	//**-------------------------------------------------------------------------**//
	private int updateAnimations(int defaultVal)
	{
		// Advance icon frames
		if (System.currentTimeMillis() - iconFrameTime > 200)
		{
			for (int i = 0; i < iconFrames.length; i++)
			{
				int iconX = iconFrames[i];
				iconX++;
				if (iconX > frameOffsets.length - 1)
					iconX = 0;
				iconFrames[i] = iconX;
			}
			iconFrameTime = System.currentTimeMillis();
		}

		if (System.currentTimeMillis() - tileFrameTime > 100)
		{
			tileFrame++;

			if (tileFrame > frameOffsets.length - 1)
				tileFrame = 0;

			tileFrameTime = System.currentTimeMillis();
		}

		// Only argument 5 returns a bob offset; other arguments get 0.
		if (defaultVal != 5) return 0;

		return frameOffsets[tileFrame];
	}

	//**-------------------------------------------------------------------------**//
	private void paintBackground(Graphics g)
	{             
		g.setClip(0, 0, GameScreen.width, GameScreen.height);

		// Other screens draw the moving backdrop every frame; help and credits redraw their static
		// backdrop only when repaintNeeded is set, keeping the flag during a transition so each
		// transition frame redraws it.
		if (state != 2 && state != 1)
		{
			Backdrop.drawScrollingBackdrop(g, Backdrop.backdropMirrored);
		}
		else if (repaintNeeded)          
		{                
			Backdrop.drawBackdrop(g);
			if (!Backdrop.isTransitionActive())
			{
				repaintNeeded = false;
			}
		}

		// Main menu foreground overlays
		if (state == 0)
		{
			// The main menu adds the title; the sound question forces its yes/no captions every
			// paint.
			Backdrop.drawTitle(g);
		}
		else
			if (state == 99)
			{
				setSoftKeys(9, 10);                    
			}

		// Draw soft keys
		paintSoftKeys(g);                

		g.setClip(0, 0, GameScreen.width, GameScreen.height);                
	}

	private int drawMenuRow(Graphics g, int x, int y, String label, boolean selected, boolean enabled, boolean playable)
	{
		// Returns the y of the next row, y plus row height plus 2: with 22-pixel rows the next row
		// is 24 pixels lower.
		g.setClip(0, 0, GameScreen.width, GameScreen.height);

		// Update blink state
		updateBlink();                

		// Calculate label extent for alignment
		int labelW = Engine.stringWidth(1, label);

		// Text row with hand / tab marker
		if (!playable)
		{
			int handW = 0;

			// The help list and the game screen use a fixed left margin
			if (state == 1 || state == 100)
			{
				// Help and game rows use a fixed 5-pixel left edge and no markers; setting
				// repaintNeeded makes paintBackground redraw the help backdrop on the next frame.
				x = 5;
				repaintNeeded = true;
			}

			if (selected)
			{                
				Image handImg = textOptionHandImage;                                   

				// On other screens the hand marker blinks left of the selected label, drawn in
				// font 0.
				if (state != 1 && state != 100)
				{
					if (enabled)
					{
						if (blinkOn)
							g.drawImage(handImg, x - 2 - handImg.getWidth(), y + (rowHeight(state) >> 1), Graphics.VCENTER | Graphics.LEFT);
						Engine.drawTextAligned(0, label, x, y + (rowHeight(state) >> 1) - (Engine.lineHeight(0) >> 1), Graphics.LEFT);
					}
					else
					{
						g.drawImage(handImg, x - 2 - handImg.getWidth(), y + (rowHeight(state) >> 1), Graphics.VCENTER | Graphics.LEFT);
					}
					Engine.drawTextAligned(0, label, x, y + (rowHeight(state) >> 1) - (Engine.lineHeight(0) >> 1), Graphics.LEFT);
				}
				else if (blinkOn)
				{
					Engine.drawTextAligned(0, label, x, y + (rowHeight(state) >> 1) - (Engine.lineHeight(0) >> 1), Graphics.LEFT);
				}
			}
			else
			{
				if (state != 1 && state != 100)
				{
					// Unselected rows on other screens show the tab marker and font 1.
					Image tabImg = textOptionTabImage;
					handW = tabImg.getWidth();

					g.drawImage(tabImg, x - 2 - handW, y + (rowHeight(state) >> 1), Graphics.VCENTER | Graphics.LEFT);
					Engine.drawTextAligned(1, label, x, y + (rowHeight(state) >> 1) - (Engine.lineHeight(0) >> 1), Graphics.LEFT);
				}
				else
				{
					Engine.drawTextAligned(1, label, x, y + (rowHeight(state) >> 1) - (Engine.lineHeight(0) >> 1), Graphics.LEFT);
				}
			}
		}
		else
		{            
			// Centered label with left/right arrows when selected
			if (selected)
			{
				if (enabled)
				{
					if (blinkOn)
					{
						// Arrows sit 2 pixels from the label: x 120, label 60 and a 20-pixel strip
						// place the left arrow clip at 78 and the right one at 152.
						int x_l = x - (labelW >> 1) - 2 - (lrArrowsImage.getWidth() >> 1);
						int y_l = y + (rowHeight(state) >> 1);
						g.setClip(x_l, y_l - (lrArrowsImage.getHeight() / 2), lrArrowsImage.getWidth() / 2, lrArrowsImage.getHeight());
						g.drawImage(lrArrowsImage, x_l - (lrArrowsImage.getWidth() / 2), y_l, Graphics.LEFT | Graphics.VCENTER);
						x_l = x + (labelW >> 1) + 2;
						g.setClip(x_l, y_l - (lrArrowsImage.getHeight() / 2), lrArrowsImage.getWidth() / 2, lrArrowsImage.getHeight());
						g.drawImage(lrArrowsImage, x_l, y_l, Graphics.LEFT | Graphics.VCENTER);
					}
				}
				else
				{
					// Disabled rows centre the arrows on the screen instead of on x.
					int x_l = (GameScreen.width >> 1) - (labelW >> 1) - 2 - (lrArrowsImage.getWidth() >> 1);
					int y_l = y + (rowHeight(state) >> 1);
					g.setClip(x_l, y_l - (lrArrowsImage.getHeight() / 2), lrArrowsImage.getWidth() / 2, lrArrowsImage.getHeight());
					g.drawImage(lrArrowsImage, x_l - (lrArrowsImage.getWidth() / 2), y_l, Graphics.LEFT | Graphics.VCENTER);
					x_l = (GameScreen.width >> 1) + (labelW >> 1) + 2;                                
					g.setClip(x_l, y_l - (lrArrowsImage.getHeight() / 2), lrArrowsImage.getWidth() / 2, lrArrowsImage.getHeight());
					g.drawImage(lrArrowsImage, x_l, y_l, Graphics.LEFT | Graphics.VCENTER);                                
				}
				Engine.drawCentered(0, label, x, y + (rowHeight(state) >> 1) - (Engine.lineHeight(0) >> 1));
			}
			else
			{
				Engine.drawCentered(1, label, x, y + (rowHeight(state) >> 1) - (Engine.lineHeight(0) >> 1));
			}
		}

		return y + rowHeight(state) + 0x02;
	}

	//**-------------------------------------------------------------------------**//
	// Index of the main menu entry before (true) or after (false) the selected one
	private int adjacentEntry(boolean before)
	{
		// Always reads the main menu selection and wraps: with 7 entries, before 0 is 6 and after
		// 6 is 0.
		byte selectionIndex = selection[0];

		if (before)
		{
			if (selectionIndex == 0)
			{
				return itemCounts[0] - 1;
			}
			else
			{
				return (selectionIndex - 1);
			}
		}

		if (selectionIndex == itemCounts[0] - 1)
		{
			return 0;
		}
		else
		{
			return selectionIndex + 1;
		}
	}

	//**-------------------------------------------------------------------------**//
	// Height of one menu row
	private byte rowHeight(byte rowIndex)
	{        
		// Every row is one font-1 line plus 6 pixels, whatever row is asked for: a 16-pixel line
		// gives 22.
		return (byte) (Engine.lineHeight(1) + 6);
	}

	//**-------------------------------------------------------------------------**//
	private int computeRowY()
	{
		// Space below the header and border; an empty list returns its middle.
		int verticalSpace = GameScreen.height - itemHeights[state] - this.borderPad;

		if (itemCounts[state] == 0)
			return itemHeights[state] + (verticalSpace >> 1);
		
		// While paging, the visible rows and both arrows are centred together.
		if (this.paging)
		{
			byte rowHeight = rowHeight(state);
			int listHeight = visiblePageCount * rowHeight + (visiblePageCount - 1) * 2;
			int totalHeight = listHeight + (arrowHalfHeight << 1);
			int centeredY = itemHeights[state] + (verticalSpace >> 1) - (totalHeight >> 1);
			return centeredY;
		}
		else
		{
			// A fitting list is centred by its full extent: 246 pixels of space under a 58-pixel
			// header with a 118-pixel list gives 58 + 123 - 59 = 122.
			return itemHeights[state] + (verticalSpace >> 1) - (itemExtents[state] >> 1);
		}
	}

	//**-------------------------------------------------------------------------**//
	private String buildStatsText()
	{
		// Build stats display text
		String text = "";

		// Each heading is followed by its value and a blank line, lines separated by " \n".
		text += Engine.hints[56];

		text += " \n" + this.totalScore + " \n" + " \n";

		// Best scores appear only when the first is set, numbered from 1 and stopping at the first
		// zero.
		if (bestScores[0] > 0)
		{
			String heading = Engine.hints[45];
			String thinSpace = " \n" + " \n";
			String scores = "";
			for (int i = 0; i < bestScores.length; i++)
			{
				if (bestScores[i] > 0)
					scores += " \n" + (i + 1) + ". " + bestScores[i];
				else break;
			}
			String levelLabel = Engine.hints[46];
			String levelValue = " \n" + GameScreen2.levelForScore(bestScores[0]);

			text += heading + scores + thinSpace +
					levelLabel + levelValue + (" \n" + " \n");
		}

		// Win count
		text += Engine.hints[47];
		text += " \n" + totalCleared + " \n" + " \n";

		// Loss count
		text += Engine.hints[48];
		text += " \n" + bestChain + " \n" + " \n";

		// Draw count
		text += Engine.hints[49];
		text += " \n" + bestCombo + " \n" + " \n";

		// Format elapsed play time        
		int totalSeconds = (int) (playTimeMs / 1000);
		int secs = totalSeconds % 60;
		int mins = (totalSeconds / 60) % 60;
		int hours = (totalSeconds / 60) / 60;

		// Pad time display with leading zeros
		final String secStr = (secs < 10 ? "0" : "") + secs;
		final String minStr = (mins < 10 ? "0" : "") + mins;                

		// Play time
		text += Engine.hints[50];
		text += " \n" + hours + ":" + minStr + ":" + secStr;

		return text;
	}

	//**-------------------------------------------------------------------------**//
	public static final void showConfirmExit()
	{
		// The flag tells handleOverlayKey that the open question is the exit question.
		pendingConfirmQuit = true;
		showOverlay(Engine.hints[27], Engine.hints[26], 3);
	}

	//**-------------------------------------------------------------------------**//
	private static void resetStats()
	{
		// Clear all stat counters to zero
		for (int i = 0; i < bestScores.length; i++)
		{
			// Every stat is cleared and saved before the notice replaces the question overlay.
			bestScores[i] = 0;
		}
		totalScore = 0;
		totalCleared = 0;
		bestChain = 0;
		bestCombo = 0;
		playTimeMs = 0;

		// Save the cleared stats
		saveOptions();

		// Inform player of data deletion
		showOverlay(Engine.hints[23], Engine.hints[24], 1);
	}

	//**-------------------------------------------------------------------------**//
	private String readAboutText() throws Throwable
	{                
		if (Mid.engine != null)
		{                
			return Mid.engine.readTextLines(7, 0);
		}
		return "";
	}

	//**-------------------------------------------------------------------------**//
	private void showSoundQuestion()
	{
		// Leaving the loading screen
		if (state == 102)
		{
			Mid.engine.clearSplash();
			Mid.canvas.initSize();
		}
		state = 99;
		Backdrop.loadBackdrop(stateToIndex(), true);

		final String msgText =
				Engine.hints[51] + "\n" + " \n" + Engine.hints[52];
		// The question sits below the help header height, with three margins kept free below it.
		showText(msgText, MenuScreen.textMargin,
				itemHeights[1], MenuScreen.textMaxWidth,
				GameScreen.height - (itemHeights[1] + (MenuScreen.verticalMargin * 3)), true);
	}

	//**-------------------------------------------------------------------------**//
	private void advanceFromSplash()
	{
		// Language selection first when there is more than one language
		if (Mid.engine.firstRun && Engine.languageCount > 1)
		{
			setState((byte) 5);
			return;
		}
		showSoundQuestion();
	}

	//**-------------------------------------------------------------------------**//
	public static final void saveOptions()
	{
		// Does nothing while the engine is not yet created.
		if (Mid.engine != null) Mid.engine.saveOptions();
	}

	//**-------------------------------------------------------------------------**//
	public static final void startGame()
	{
		// Resets the board only once a midlet has been stored.
		if (midlet != null) midlet.resetBoard();
	}
}
