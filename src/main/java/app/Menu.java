/*
 * Runs a full-screen launcher menu as a state machine. run() loops on its own thread and acts on
 * the current state, KEYPRESSED() changes the state and selection in response to key events, and
 * paint() draws whatever the state calls for. Startup loads an image bundle, a bitmap font, the
 * stored language and the per-language text tables, then shows a splash screen, an optional
 * language picker and the menu. Input and the loop share fields such as state, selected,
 * pressingKey and the scroll counters. Every change is followed by repaintNow(), which forces one
 * synchronous frame.
 */
package app;

import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * Full-screen canvas that also serves as the Runnable for the menu thread; the ST_ states, IMAGE_
 * indices and colours come from Constants.
 */
public class Menu extends FullCn implements Runnable, Constants
{
	private static final String emptyString = "";
	/** current canvas Graphics */
	private Graphics screen;
	/**
	 * Indexed by the IMAGE_ constants. load() fills it and free() sets it back to null, so load()
	 * must run before any paint method reads it.
	 */
	private Image[] images = null;
	/**
	 * Set by readSpecialFeatures(). When it is null the menu has three entries, and index 2 shows
	 * the about text instead of the more-games page.
	 */
	static String portalURL;
	public static String demoURL;
	/**
	 * Becomes true only when a demo message for the current language is non-empty.
	 */
	static boolean demoEnabled = false;
	static final String defaultDemoText = "Demo is over";
	static String demoText;
	static String portalText;
	/**
	 * Scratch bundle shared by readSpecialFeatures() and emptied by cleanBundle().
	 */
	static Bundle bundle = null;
	/**
	 * One-based index into lang_code. The value 0 means no language has been stored yet.
	 */
	public static int          lang_sel = 0;
	/**
	 * Number of languages whose text resource could be opened; only the first lang_num entries of
	 * lang_code and lang_name are meaningful.
	 */
	public static int          lang_num;
	public static String[]     lang_code = null;
	public static String[]     lang_name = null;
	private static boolean     isLanguagesSelector = false;
	private static boolean     isMultiLanguages = false;
	public static boolean isDemo = false;
	/**
	 * Zero-based row highlighted in the language picker. Confirming it stores the row as lang_sel
	 * = row + 1.
	 */
	private int selectedLanguageIndex = 0;

	// images
	private Image splash;
	private Image   icon;
	private XFont font = new XFont();
	/**
	 * Labels of the horizontal menu entries. loadStrings() builds three or four of them, depending
	 * on whether a portal URL exists.
	 */
	private String[] names;

	// system
	private int type;
	/**
	 * A positive type makes paint() cover the screen with the error text held in t and msg.
	 */
	private Throwable t;
	private String msg;

	// menu
	private int     state;
	private String  lsk, rsk;
	private int     screenWidth = 0, screenHeight = 0;
	/**
	 * First visible line of the current text box, kept by handleUpDownCursor() within 0 to
	 * text.length - textBoxLines.
	 */
	private int     scrollingPosition = 0;
	private int     selected;
	private String[] txtAbout;
	private String[] txtMoreGames;
	private String[] txtExitQ;
	/**
	 * Four string tables per language (menu, names, softkeys, messages), read through
	 * getMessage().
	 */
	public static String[][] texts;
	private String[] portals;
	/**
	 * Pixel offset of the scrolling entry label. It advances on each loop pass and wraps at the
	 * label width plus a gap.
	 */
	private int scrollCount = 0;
	/**
	 * Last left or right key, used for one frame to push the matching arrow outward;
	 * drawLabelBox() then clears it.
	 */
	private int pressedKey = 0;
	/**
	 * Key currently held, cleared on release. The loop polls it, so holding up or down keeps
	 * scrolling one line per pass.
	 */
	private int pressingKey = 0;
	/**
	 * Set by the input handler and consumed by the loop, which opens the portal URL outside the
	 * key event.
	 */
	private boolean isPressedEnter = false;
	/**
	 * Set when paint() starts and cleared only by repaintNow(). Repaints not requested through
	 * repaintNow() return at once.
	 */
	private boolean isPaintLock = false;
	/**
	 * Visible line count of the text box, computed by the paint methods and read by the scrolling
	 * code.
	 */
	private int textBoxLines;
	/**
	 * True below changeScaleValueFromMLes(180) = 131 px of height, where most vertical gaps in the
	 * layout drop to zero.
	 */
	private boolean isShortHeight;
	private boolean isBitShortHeight;

	public Menu()
	{
		setFullScreenMode(true);
	}

	/**
	 * Only the left and right soft keys are stored. A null label hides that key in
	 * paintSoftkeys().
	 */
	private void setSoftLabel( int softkey, String msg ){
		if (softkey == SOFTKEY_LEFT )
		{
			lsk = msg;
		}
		else if (softkey == SOFTKEY_RIGHT )
		{
			rsk = msg;
		}
	}

	private void setSoftkeys( String left, String right )
	{
		setSoftLabel( SOFTKEY_LEFT, left );
		setSoftLabel( SOFTKEY_RIGHT, right );
	}
	
	/**
	 * Ends the key hold, so handleMenu() and handleExitQ() stop scrolling.
	 */
	public void KEYRELEASED(int keyCode) {
		pressingKey = 0;
	}

	/**
	 * Runs on the event thread while run() loops on another thread. It therefore mostly sets
	 * fields or calls changeState(), and leaves slow work such as opening the browser to the loop.
	 */
	public void KEYPRESSED(int keyCode)
	{
		// negative soft key codes are mapped to their positive values
		if (keyCode < 0) {
			// Codes -21 and -22 become the soft key constants so every later comparison uses one
			// value; other negative codes pass on to getGameAction().
			switch (keyCode) {
			case -21:
				keyCode = SOFTKEY_LEFT;
				break;
			case -22:
				keyCode = SOFTKEY_RIGHT;
				break;
			default:
				break;
			}
		}

		switch( state )
		{
			case ST_LANGUAGE_SELECT:
				handleSelectLanguage(keyCode);
				repaintNow(); 
				break;
			case ST_MENU:
				// The right soft key opens the exit question and resets both the page scroll and
				// the label marquee.
				if( keyCode == SOFTKEY_RIGHT )
				{
					scrollingPosition = 0;
					scrollCount = 0;
					changeState( ST_EXITQ );
				}
				else if (isAction(keyCode))
				{
					// Index 2 is more games when a portal URL exists and about otherwise; only the
					// more-games case reacts, by flagging the loop to open the browser. Index 3 is
					// always about and ignores the action.
					if( 2 == selected )
					{
						if( null != portalURL ) isPressedEnter = true;
					}
					else if( 3 == selected )
					{
					}
					else
					{
						// Indices 0 and 1 launch. run() sees ST_LAUNCH_GAME and passes selected to
						// executeMIDlet().
						changeState( ST_LAUNCH_GAME );
					}
					repaintNow();
				}
				else if (isUp(keyCode))
				{
					// Up and down only record the held key; handleMenu() performs the scroll on
					// its next pass.
					pressingKey = keyCode;
				}
				else if (isDown(keyCode))
				{
					pressingKey = keyCode;
				}
				else if(isLeft(keyCode))
				{
					// Adding names.length before subtracting keeps the value non-negative. With
					// four entries, 0 moves to (0 + 4 - 1) % 4 = 3.
					selected = ( selected + names.length - 1 ) % names.length;
					scrollingPosition = 0;
					scrollCount = 0;
					pressedKey = keyCode;
					pressingKey = keyCode;
					// The OK soft key is hidden on the about entry in either layout, because its
					// action does nothing.
					if( ( 2 == selected && null == portalURL ) || 3 == selected )
					{
						setSoftkeys( null, getMessage(SOFTKEY_EXIT) );
					}
					else
					{
						setSoftkeys( getMessage(SOFTKEY_OK), getMessage(SOFTKEY_EXIT) );
					}
				}
				else if(isRight(keyCode))
				{
					// Wraps forward; with four entries, 3 becomes (3 + 1) % 4 = 0.
					selected = ( selected + 1 ) % names.length;
					scrollingPosition = 0;
					scrollCount = 0;
					pressedKey = keyCode;
					pressingKey = keyCode;
					if( ( 2 == selected && null == portalURL ) || 3 == selected )
					{
						setSoftkeys( null, getMessage(SOFTKEY_EXIT) );
					}
					else
					{
						setSoftkeys( getMessage(SOFTKEY_OK), getMessage(SOFTKEY_EXIT) );
					}
					
				}
				break;
			case ST_EXITQ:
				if( keyCode == SOFTKEY_RIGHT )
				{
					// Back returns to the menu, and changeState(ST_MENU) restores the OK and Exit
					// labels.
					changeState( ST_MENU );
				}
				else if (isAction(keyCode))
				{
					// Confirming ends run()'s loop. Because _run is still true there, the loop
					// then calls notifyDestroyed().
					changeState( ST_EXIT );
					scrollingPosition = 0;
				}
				else if (isUp(keyCode))
				{
					pressingKey = keyCode;
				}
				else if (isDown(keyCode))
				{
					pressingKey = keyCode;
				}
				break;
		}
	}
	
	/**
	 * Key 5 and the left soft key count as the action besides FIRE. When getGameAction() rejects a
	 * code, the exception is treated as no match.
	 */
	private boolean isAction(int keyCode) {
		if (keyCode == Canvas.KEY_NUM5 || keyCode == SOFTKEY_LEFT) {
			return true;
		} else {
			try {
				return getGameAction(keyCode) == Canvas.FIRE; 
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	/**
	 * Same pattern as isAction(): a numeric key alias is checked first, then the game action.
	 */
	private boolean isUp(int keyCode) {
		if (keyCode == Canvas.KEY_NUM2) {
			return true;
		} else {
			try {
				return getGameAction(keyCode) == Canvas.UP;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	private boolean isDown(int keyCode) {
		if (keyCode == Canvas.KEY_NUM8) {
			return true; 
		} else {
			try {
				return getGameAction(keyCode) == Canvas.DOWN;
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	private boolean isLeft(int keyCode) {
		if (keyCode == Canvas.KEY_NUM4) {
			return true;
		} else {
			try {
				if (getGameAction(keyCode) == Canvas.LEFT) {
					return true;
				} else {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
		}
	}
	
	private boolean isRight(int keyCode) {
		if (keyCode == Canvas.KEY_NUM6) {
			return true;
		} else {
			try {
				return getGameAction(keyCode) == Canvas.RIGHT;
			} catch (Exception e) {
				return false;
			}
		}
	}

	/**
	 * A positive aType switches paint() to the red error overlay. aThrowable must be non-null,
	 * because its text is printed first.
	 */
	protected void executionException(int aType, Throwable aThrowable)
	{
		type = aType;
		t = aThrowable;
		System.out.println(" t " + t.toString());
		repaintNow();
	}

	/**
	 * Like executionException(), but shows a plain message in the overlay below the throwable
	 * line.
	 */
	protected void msg(int aType, String aMsg)
	{
		type = aType;
		msg = aMsg;
		System.out.println(" msg " + msg);
		repaintNow();
	}

	/**
	 * Loop body of the menu thread. It measures the screen once, then dispatches on state until
	 * the state is ST_EXIT or a launch clears _run. States that only wait repaint and sleep about
	 * 100 ms, so the loop polls rather than blocks.
	 */
	public void run()
	{
		screenWidth = getWidth();
		screenHeight = getHeight();
		isShortHeight = false;
		// The scale helper turns 180 into 131 px and 210 into 153 px, so a 128 px high screen is
		// both short and a bit short.
		if( screenHeight < changeScaleValueFromMLes( 180 ) )
		{
			isShortHeight = true;
		}
		isBitShortHeight = false;
		if( screenHeight < changeScaleValueFromMLes( 210 ) )
		{
			isBitShortHeight = true;
		}
		boolean _run = true;
		for( ;state != ST_EXIT && _run;)
		{
			switch( state )
			{
				case ST_LOAD:
					try
					{
						// A missing splash image is tolerated; paintSplash() simply skips it.
						splash = Image.createImage( "/disney_logo.png" );
					}
					catch( Exception e )
					{
					}
					load();
					font.load( "/small_font.png", "/small_font.xft" );
					isLanguagesSelector = false;
					isMultiLanguages = false;
					// readSettings() must run before isInitializedLanguages(), which decides from
					// the stored lang_sel whether the picker is needed.
					readSettings();
					if (!isInitializedLanguages())
			        {
						isLanguagesSelector = true;
						if( lang_sel == 0 )
						{
							lang_sel = 1;
						}
						loadStrings();
			        } else {
			        	loadStrings();
			        }
					changeState( ST_SPLASH );
					repaintNow();
					break;
				case ST_SPLASH:
					try
					{
						Thread.sleep( SPLASH_DELAY );
					}
					catch( InterruptedException e )
					{
					}
					// The picker appears only when more than one language has text and none was
					// stored. Otherwise strings are reloaded for the chosen language and the menu
					// opens.
					if( 1 < lang_num )
					{
						isMultiLanguages = true;
					}
					if( 1 < lang_num && isLanguagesSelector )
					{
						changeState( ST_LANGUAGE_SELECT );
					} else {
						loadStrings();
						changeState( ST_MENU );
						repaintNow();
					}
					break;
				case ST_LANGUAGE_SELECT:
					repaintNow();
					try
					{
						Thread.yield();
						Thread.sleep( 100 );
					}
					catch( Exception e )
					{
					}
					break;
				case ST_MENU:
					handleMenu();
					break;
				case ST_MORE_GAMES:
					if( isPressedEnter )
					{
						startBrowser( portalURL );
						isPressedEnter = false;
						break;
					}
					repaintNow();
					try
					{
						Thread.yield();
						Thread.sleep( 100 );
					}
					catch( Exception e )
					{
					}
					break;
				case ST_ABOUT:
					repaintNow();
					try
					{
						Thread.yield();
						Thread.sleep( 100 );
					}
					catch( Exception e )
					{
					}
					break;
				case ST_EXITQ:
					handleExitQ();
					break;
				case ST_LAUNCH_GAME:
					// Images and font are released before the other MIDlet starts. Clearing _run
					// ends this loop without calling notifyDestroyed(), so the application stays
					// alive for the launched MIDlet.
					free();
					setSoftkeys( null, null );
					_run = false;
					WrapperMIDlet.getInstance().executeMIDlet( selected );
					// ST_EMPTY paints plain black, so any frame after the launch is blank.
					changeState( ST_EMPTY );
					break;
				case ST_EMPTY:
					repaintNow();
					try
					{
						Thread.yield();
						Thread.sleep( 100 );
					}
					catch( Exception e )
					{
					}
					break;
			}
		}

		// Only an exit through ST_EXIT destroys the MIDlet; after a launch _run is false and this
		// is skipped.
		if( _run ) WrapperMIDlet.getInstance().notifyDestroyed();
	}
	
	/**
	 * Clears the paint lock, then repaint() with serviceRepaints() blocks until paint() has run
	 * once. The short sleep gives time to other threads.
	 */
	private void repaintNow()
	{
		isPaintLock = false;
		repaint();
		serviceRepaints();
		try
		{
			Thread.yield();
			Thread.sleep(10);
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Switches state and prepares what the new state draws: the soft key labels and, for the menu
	 * and exit question, the text pages. Each page is wrapped to screenWidth - 32 only while its
	 * field is still null, then reused.
	 */
	public void changeState( int newState )
	{
		state = newState;
		int maxWidth = screenWidth - 32;
		switch( state )
		{
			case ST_LANGUAGE_SELECT:
				setSoftkeys( "OK", null );
				break;
			case ST_MENU:
				// load() returns at once when the images are already present, so re-entering the
				// menu reloads them only after free().
				load();
				if( ( null != portals ) && ( null == txtMoreGames ) )
				{
					// Only the first page of the wrapped portal text is kept; the text box scrolls
					// through its lines.
					txtMoreGames = font.breakPages( portals[ 0 ], maxWidth, -1 )[ 0 ];
				}
				if( null == txtAbout )
				{
					String version = WrapperMIDlet.getInstance()
							.getAppProperty("MIDlet-Version");
					String aboutText = getMessage(TEXT_MSG_ABOUT);
					// The MIDlet-Version application property is substituted into the about
					// message by XFont.replace().
					String aboutMessage = XFont.replace(version, aboutText);

					txtAbout = font.breakPages(aboutMessage, maxWidth, -1)[0];
				}
				setSoftkeys( getMessage(SOFTKEY_OK), getMessage(SOFTKEY_EXIT) );
				break;
			case ST_EXITQ:
				if( null == txtExitQ )
				{
					txtExitQ = font.breakPages( getMessage(TEXT_MSG_EXIT), maxWidth, -1 )[ 0 ];
				}
				setSoftkeys( getMessage(SOFTKEY_OK), getMessage(SOFTKEY_BACK) );
				break;
		}
		repaintNow();
	}

	/**
	 * Draws only while the lock is clear, so each repaintNow() yields one frame. The error overlay
	 * is drawn last and covers the state's output whenever type is positive.
	 */
	protected void paint( Graphics g )
	{
		if( null == g || isPaintLock )
		{
			return;
		}
		isPaintLock = true;
		screen = g;

		switch( state )
		{
			case ST_LOAD:
				paintLoading( screen );
				break;
			case ST_SPLASH:
				paintSplash( screen );
				break;
			case ST_LANGUAGE_SELECT:
				drawSelectLanguage( screen );
				break;
			case ST_MENU:
				paintMenu( screen );
				break;
			case ST_EXITQ:
				paintExitQ( screen );
				break;
			case ST_LAUNCH_GAME:
			case ST_EMPTY:
				screen.setColor( COL_BLACK );
				screen.fillRect( 0, 0, screenWidth, screenHeight );
				break;
		}

		if( 0 < type )
		{
			screen.setClip( 0, 0, screenWidth, screenHeight );
			screen.setColor( COL_BLACK );
			screen.fillRect( 0, 0, screenWidth, screenHeight );
			screen.setColor( 0xFF0000 ); // red
			if( null != t )
			{
				screen.drawString( t.toString(), 0, 20, Graphics.TOP | Graphics.LEFT );
			}

			if( null != msg )
			{
				screen.drawString( msg, 0, 50, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	private void paintLoading( Graphics g )
	{
	}

	/**
	 * Fills the screen white and centres the splash image when it loaded.
	 */
	private void paintSplash( Graphics g )
	{
		g.setColor( COL_WHITE );
		g.fillRect( 0 , 0 , screenWidth , screenHeight );
		if( null != splash )
		{
			g.drawImage(splash, (screenWidth/2), (screenHeight/2), Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	/**
	 * Change scale value from QVGA to RESOLUTION.
	 * 
	 * @param pos the scale value of QVGA.
	 * @return the scale value of RESOLUTION.
	 */
	private int changeScaleValueFromQVGA( int pos )
	{
		// Integer form of pos * 100 / 187, truncated twice. For example, 60 gives 600000 / 187 =
		// 3208, then 3208 / 100 = 32.
		return ( pos * 10000 / 187 ) / 100;
	}
	
	/**
	 * Change scale value from MLes to RESOLUTION.
	 * 
	 * @param pos the scale value of MLes.
	 * @return the scale value of RESOLUTION.
	 */
	private int changeScaleValueFromMLes( int pos )
	{
		// Same scheme with 137. For example, 3 gives 30000 / 137 = 218, then 2; 180 gives 131 and
		// 210 gives 153.
		return ( pos * 10000 / 137 ) / 100;
	}

	private void paintMenu( Graphics g )
	{
		//ここに背景パーツを貼り付ける処理を実装 
		g.setColor(COL_BLACK);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// selected is clamped here too, because the entry count can shrink when loadStrings()
		// rebuilds names without a portal URL.
		if( selected < 0 )
		{
			selected = names.length - 1;
		}
		if( selected >= names.length )
		{
			selected = 0;
		}
		int w = images[ IMAGE_UP_BACKGROUND ].getWidth();
		// One extra tile in each direction covers the remainder; a 240 px screen with 64 px tiles
		// draws 3 + 1 = 4 columns.
		int xCount = ( screenWidth / w );
		int h = images[ IMAGE_UP_BACKGROUND ].getHeight();
		int yCount = ( screenHeight - images[ IMAGE_DOWN_BACKGROUND ].getHeight() ) / h;
		for( int iX = 0; iX < xCount + 1; iX++ )
		{
			for( int iY = 0; iY < yCount + 1; iY++ )
			{
				g.drawImage( images[ IMAGE_UP_BACKGROUND ], iX * w, iY * h, Graphics.TOP | Graphics.LEFT );
			}
		}
		int tileCount = ( screenWidth / images[ IMAGE_DOWN_BACKGROUND ].getWidth() );
		for( int iS = 0; iS < tileCount + 1; iS++ )
		{
			// The lower strip is anchored by its bottom edge at screenHeight.
			g.drawImage( images[ IMAGE_DOWN_BACKGROUND ], iS * images[ IMAGE_DOWN_BACKGROUND ].getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT );
		}

		// The top offset shrinks in steps: 4 px normally, 1 px on slightly short screens and 0 on
		// short ones.
		int fromTop = changeScaleValueFromMLes( ( isShortHeight )?0:( isBitShortHeight )?2:6 ); 
		int logoHeight = images[ IMAGE_LOGO ].getHeight();
		int adj = changeScaleValueFromMLes( ( isShortHeight )?0:0 );
		int difference = logoHeight + adj;
		int fillGaps = changeScaleValueFromMLes( ( isShortHeight )?0:2 );

		g.drawImage( images[ IMAGE_LOGO ], screenWidth / 2, fromTop, Graphics.TOP | Graphics.HCENTER );
		g.drawImage( images[ IMAGE_RUBIKS_LOGO ], screenWidth / 2, fromTop + ( difference ), Graphics.TOP | Graphics.HCENTER );
		int prizeBnrHeight = images[ IMAGE_BLOXX_NUMB ].getHeight();
		int prizeBnrWidth = images[ IMAGE_BLOXX_NUMB ].getWidth();
		int posY = fromTop + ( difference ) + images[ IMAGE_RUBIKS_LOGO ].getHeight() + ( fillGaps );
		
		// The banner is drawn only when the screen is no wider than the banner. Otherwise it is
		// skipped and the label moves up.
		if( screenWidth <= prizeBnrWidth )
		{
			g.drawImage( images[ IMAGE_BLOXX_NUMB ], screenWidth / 2, posY, Graphics.TOP | Graphics.HCENTER );
			posY+= prizeBnrHeight + changeScaleValueFromMLes( ( isShortHeight )?0:3 );
		}
		
		int fldY = posY;
		int horFld = 8;
		int scrollBarX = screenWidth - 5;
		int fldWidth = screenWidth - 16;

		drawLabelBox( g, names[ selected ], horFld, fldY, fldWidth, font.getHeight() );

		int horPoints = changeScaleValueFromMLes( ( isShortHeight )?0:2 );
		int fld2Y = fldY + font.getHeight() + horPoints;

		// The extra pixel matches the label frame, which drawLabelBox() makes one pixel taller
		// than the font.
		fld2Y ++;

		int off = 12;
		int bottomGap = changeScaleValueFromMLes( 4 );
		int textBoxY = fld2Y;
		// The text box takes the remaining height, less 12 px for the soft key strip and a 2 px
		// bottom gap.
		int textBoxHeight = screenHeight - ( fld2Y + off + bottomGap );
		
		if( 0 == selected )
		{
			int Y = textBoxY + changeScaleValueFromMLes( ( isShortHeight )?0:5 );
				
			g.drawImage( images[ IMAGE_SCREEN_BLOXX ], screenWidth / 2, Y, Graphics.TOP | Graphics.HCENTER );
		}
		else if( 1 == selected )
		{
			int Y = textBoxY + changeScaleValueFromMLes( ( isShortHeight )?0:5 );

			g.drawImage( images[ IMAGE_SCREEN_NUMB ], screenWidth / 2, Y, Graphics.TOP | Graphics.HCENTER );
		}
		else if( 2 == selected )
		{
			// Entry 2 shows the about text when there is no portal URL, matching the three-entry
			// names list.
			if( null == portalURL )
			{
				textBoxLines = textBoxHeight / font.getHeight();
				drawTextBox( g, txtAbout, horFld, textBoxY, fldWidth, textBoxHeight );
				drawUpDownCursor( g, txtAbout, fldWidth, textBoxHeight, scrollBarX, textBoxY + 5, 3, textBoxHeight - 10 );
			}
			else
			{
				textBoxLines = textBoxHeight / font.getHeight();
				drawTextBox( g, txtMoreGames, horFld, textBoxY, fldWidth, textBoxHeight );
				drawUpDownCursor( g, txtMoreGames, fldWidth, textBoxHeight, scrollBarX, textBoxY + 5, 3, textBoxHeight - 10 );
			}
		}
		else if( 3 == selected )
		{
			textBoxLines = textBoxHeight / font.getHeight();
			drawTextBox( g, txtAbout, horFld, textBoxY, fldWidth, textBoxHeight );
			drawUpDownCursor( g, txtAbout, fldWidth, textBoxHeight, scrollBarX, textBoxY + 5, 3, textBoxHeight - 10 );
		}

		paintSoftkeys( g );
	}

	/**
	 * Same layout as paintMenu(), but with the exit label in the label box and the exit question
	 * in the text box.
	 */
	private void paintExitQ( Graphics g )
	{
		//ここに背景パーツを貼り付ける処理を実装 
		g.setColor(COL_BLACK);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if( selected < 0 )
		{
			selected = names.length - 1;
		}
		if( selected >= names.length )
		{
			selected = 0;
		}
		int w = images[ IMAGE_UP_BACKGROUND ].getWidth();
		int xCount = ( screenWidth / w );
		int h = images[ IMAGE_UP_BACKGROUND ].getHeight();
		int yCount = ( screenHeight - images[ IMAGE_DOWN_BACKGROUND ].getHeight() ) / h;
		for( int iX = 0; iX < xCount + 1; iX++ )
		{
			for( int iY = 0; iY < yCount + 1; iY++ )
			{
				g.drawImage( images[ IMAGE_UP_BACKGROUND ], iX * w, iY * h, Graphics.TOP | Graphics.LEFT );
			}
		}
		int tileCount = ( screenWidth / images[ IMAGE_DOWN_BACKGROUND ].getWidth() );
		for( int iS = 0; iS < tileCount + 1; iS++ )
		{
			g.drawImage( images[ IMAGE_DOWN_BACKGROUND ], iS * images[ IMAGE_DOWN_BACKGROUND ].getWidth(), screenHeight, Graphics.BOTTOM | Graphics.LEFT );
		}

		int fromTop = changeScaleValueFromMLes( ( isShortHeight )?0:( isBitShortHeight )?2:6 ); 
		int logoHeight = images[ IMAGE_LOGO ].getHeight();
		int adj = changeScaleValueFromMLes( ( isShortHeight )?0:( isShortHeight )?0:0 );
		int difference = logoHeight + adj;
		int fillGaps = changeScaleValueFromMLes( ( isShortHeight )?0:2 );

		g.drawImage( images[ IMAGE_LOGO ], screenWidth / 2, fromTop, Graphics.TOP | Graphics.HCENTER );
		g.drawImage( images[ IMAGE_RUBIKS_LOGO ], screenWidth / 2, fromTop + ( difference ), Graphics.TOP | Graphics.HCENTER );
		int prizeBnrHeight = images[ IMAGE_BLOXX_NUMB ].getHeight();
		int prizeBnrWidth = images[ IMAGE_BLOXX_NUMB ].getWidth();
		int posY = fromTop + ( difference ) + images[ IMAGE_RUBIKS_LOGO ].getHeight() + ( fillGaps );

		if( screenWidth <= prizeBnrWidth )
		{
			g.drawImage( images[ IMAGE_BLOXX_NUMB ], screenWidth / 2, posY, Graphics.TOP | Graphics.HCENTER );
			posY+= prizeBnrHeight + changeScaleValueFromMLes( ( isShortHeight )?0:3 );
		}
		
		int fldY = posY;
		int horFld = 8;
		int scrollBarX = screenWidth - 5;
		int fldWidth = screenWidth - 16;

		drawLabelBox( g, getMessage(SOFTKEY_EXIT), horFld, fldY, fldWidth, font.getHeight() );

		int horPoints = changeScaleValueFromMLes( ( isShortHeight )?0:2 );
		int fld2Y = fldY + font.getHeight() + horPoints;

		fld2Y ++;

		int off = 12;
		int bottomGap = changeScaleValueFromMLes( 4 );
		int textBoxY = fld2Y;
		int textBoxHeight = screenHeight - ( fld2Y + off + bottomGap );

		textBoxLines = textBoxHeight / font.getHeight();
		drawTextBox( g, txtExitQ, horFld, textBoxY, fldWidth, textBoxHeight );
		drawUpDownCursor( g, txtExitQ, fldWidth, textBoxHeight, scrollBarX, textBoxY + 5, 3, textBoxHeight - 10 );
		paintSoftkeys( g );
	}

	/**
	 * One menu pass. It applies a held up or down key to the current entry's text page, advances
	 * the marquee, opens the portal URL if flagged, repaints and waits about 100 ms.
	 */
	private void handleMenu()
	{
		if( isUp(pressingKey) || isDown(pressingKey) ) 
		{
			if( 2 == selected )
			{
				if( null == portalURL )
				{
					handleUpDownCursor( txtAbout, pressingKey );
				}
				else
				{
					handleUpDownCursor( txtMoreGames, pressingKey );
				}
			}
			else if( 3 == selected )
			{
				handleUpDownCursor( txtAbout, pressingKey );
			}
		}
		// The marquee moves 2 px per pass and wraps after the label width plus a 32 px gap. A 100
		// px label gives a boundary of 132, so the offset resets on the 67th pass.
		int boundary = ( font.stringWidth( names[ selected ] ) ) + changeScaleValueFromQVGA( 60 );
		scrollCount += changeScaleValueFromMLes( 3 );
		if( boundary < scrollCount )
		{
			scrollCount = 0;
		}
		if( isPressedEnter )
		{
			startBrowser( portalURL );
			isPressedEnter = false;
		}
		repaintNow();
		try
		{
			Thread.sleep( 100 );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Exit-question counterpart of handleMenu(): it scrolls the question text while up or down is
	 * held and keeps the marquee counter moving.
	 */
	private void handleExitQ()
	{
		if( (isUp(pressingKey) || isDown(pressingKey)) )
		{
			handleUpDownCursor( txtExitQ, pressingKey );
		}
		int boundary = ( font.stringWidth( names[ selected ] ) ) + changeScaleValueFromQVGA( 60 );
		scrollCount += changeScaleValueFromMLes( 3 );
		if( boundary < scrollCount )
		{
			scrollCount = 0;
		}
		repaintNow();
		try
		{
			Thread.sleep( 100 );
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Soft keys are framed boxes in the bottom corners with an icon; the left box starts at x =
	 * -20, so part of it lies off screen. The right icon is chosen by comparing the label with the
	 * exit and back messages, so any other label gets a box without an icon.
	 */
	private void paintSoftkeys( Graphics g )
	{
		if ( null != lsk )
		{
			drawSoftkeyLabelBox( g, -20, screenHeight - 12, 50, 32 );
			g.drawImage( images[ IMAGE_SOFTKEY_OK ], 15, screenHeight - 6, Graphics.VCENTER | Graphics.HCENTER );
		}

		if ( null != rsk ) 
		{
			drawBoxDown( g, screenWidth - 30, screenHeight - 12, 50, 32 );
			drawSoftkeyLabelBox( g, screenWidth - 30, screenHeight - 12, 50, 32 );
			if( 0 == rsk.compareTo( getMessage( SOFTKEY_EXIT ) ) )
			{				
				g.drawImage( images[ IMAGE_SOFTKEY_EXIT ], screenWidth - 15, screenHeight - 6, Graphics.VCENTER | Graphics.HCENTER );
			}
			else if( 0 == rsk.compareTo( getMessage( SOFTKEY_BACK ) ) )
			{
				g.drawImage( images[ IMAGE_SOFTKEY_BACK ], screenWidth - 15, screenHeight - 6, Graphics.VCENTER | Graphics.HCENTER );				
			}
		}
	}

	/**
	 * Draws the name three times, one marquee period apart, inside a clip 5 px in from each side.
	 * As scrollCount grows, one copy slides in while another leaves. The arrows sit outside the
	 * box and move 3 px further out on the frame after a left or right press.
	 */
	private void drawLabelBox( Graphics g, String name, int x, int y, int width, int height )
	{
		// The frame is one pixel taller than the height used for centring the text.
		height ++;
		drawBoxUP( g, x, y, width, height );
		height--;
		g.setClip( x + 5, y, width - 10, height );
		int vcenter = y + ( ( height ) / 2 ) + changeScaleValueFromQVGA( 2 );
		int arrowSize = changeScaleValueFromMLes( 5 );
		int cursor = changeScaleValueFromMLes( 5 );
		int textWidth = ( font.stringWidth( name ) ) + changeScaleValueFromQVGA( 60 );
		font.drawString( g, name, x + width / 2 - ( scrollCount + textWidth ), vcenter, Graphics.VCENTER | Graphics.LEFT );
		font.drawString( g, name, x + width / 2 - scrollCount, vcenter, Graphics.VCENTER | Graphics.LEFT );
		font.drawString( g, name, x + width / 2 - ( scrollCount - textWidth ), vcenter, Graphics.VCENTER | Graphics.LEFT );
		g.setClip( 0, 0, screenWidth, screenHeight );
		if( isLeft(pressedKey) )
		{
			g.drawImage( images[ IMAGE_LEFT_ARROW ], x - ( arrowSize + 3 ), vcenter, Graphics.VCENTER | Graphics.RIGHT );
		}
		else
		{
			g.drawImage( images[ IMAGE_LEFT_ARROW ], x - arrowSize, vcenter, Graphics.VCENTER | Graphics.RIGHT );
		}
		if( isRight(pressedKey) )
		{
			g.drawImage( images[ IMAGE_RIGHT_ARROW ], x + width + ( cursor + 3 ), vcenter, Graphics.VCENTER | Graphics.LEFT );
		}
		else
		{
			g.drawImage( images[ IMAGE_RIGHT_ARROW ], x + width + cursor, vcenter, Graphics.VCENTER | Graphics.LEFT );
		}
		// Clearing here makes the arrow nudge last exactly one painted frame.
		pressedKey = 0;
	}

	/**
	 * Builds a framed box from tiles in this order: black fill, top and bottom edge tiles between
	 * the corners, inner fill tiles, then the corners and the side middle pieces. The pieces drawn
	 * last overlap the earlier ones.
	 */
	private void drawBoxUP( Graphics g, int x, int y, int width, int height )
	{
		g.setColor( COL_BLACK );
		g.fillRect( x, y, width, height );
		
		// Subtracting two leaves room for a corner at each end; a 96 px box with 8 px tiles places
		// 10 edge tiles between the corners.
		int tileCount = ( width / images[ IMAGE_RED_BOX_UM ].getWidth() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_RED_BOX_UM ], x + ( iTop + 1 ) * images[ IMAGE_RED_BOX_UM ].getWidth(), y, Graphics.TOP | Graphics.LEFT );
		}
		tileCount = ( width / images[ IMAGE_RED_BOX_DM ].getWidth() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_RED_BOX_DM ], x + ( iTop + 1 ) * images[ IMAGE_RED_BOX_DM ].getWidth(), y + height, Graphics.BOTTOM | Graphics.LEFT );
		}

		int tileWidth = images[ IMAGE_RED_BOX_FILL ].getWidth();
		int tileHeight = images[ IMAGE_RED_BOX_FILL ].getHeight();
		int columns = ( width / tileWidth ) - 1;
		int rows = height / tileHeight;
		if( tileHeight <= 0 )
		{
			rows = 2;
        }
		for( int iX = 0; iX < columns; iX++ )
		{
			for( int iY = 0; iY < rows; iY++ )
			{
				g.drawImage( images[ IMAGE_RED_BOX_FILL ], x + (iX + 1) * tileWidth, y + (iY + 1) * tileHeight, Graphics.TOP | Graphics.LEFT );
			}
		}


		g.drawImage( images[ IMAGE_RED_BOX_LT ], x, y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[ IMAGE_RED_BOX_RT ], x + width + 1, y, Graphics.TOP | Graphics.RIGHT );
		g.drawImage( images[ IMAGE_RED_BOX_RB ], x + width + 1, y + height, Graphics.BOTTOM | Graphics.RIGHT );
		g.drawImage( images[ IMAGE_RED_BOX_LB ], x, y + height, Graphics.BOTTOM | Graphics.LEFT );
		g.drawImage( images[ IMAGE_RED_BOX_LM ], x, y + height / 2, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[ IMAGE_RED_BOX_LM ], x, y + height / 2, Graphics.BOTTOM | Graphics.LEFT );
		g.drawImage( images[ IMAGE_RED_BOX_RM ], x + width + 1, y + height / 2, Graphics.TOP | Graphics.RIGHT );
		g.drawImage( images[ IMAGE_RED_BOX_RM ], x + width + 1, y + height / 2, Graphics.BOTTOM | Graphics.RIGHT );
	}

	/**
	 * Same tiling as drawBoxUP() with the second tile set, but repeats the side tiles along the
	 * height instead of using single middle pieces.
	 */
	private void drawBoxDown( Graphics g, int x, int y, int width, int height )
	{
		g.setColor( COL_BLACK );
		g.fillRect( x, y, width, height );
		int tileCount = ( width / images[ IMAGE_ORANGE_BOX_UM ].getWidth() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_ORANGE_BOX_UM ], x + ( iTop + 1 ) * images[ IMAGE_ORANGE_BOX_UM ].getWidth(), y, Graphics.TOP | Graphics.LEFT );
		}
		tileCount = ( width / images[ IMAGE_ORANGE_BOX_DM ].getWidth() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_ORANGE_BOX_DM ], x + ( iTop + 1 ) * images[ IMAGE_ORANGE_BOX_DM ].getWidth(), y + height, Graphics.BOTTOM | Graphics.LEFT );
		}
		tileCount = ( height / images[ IMAGE_ORANGE_BOX_LM ].getHeight() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_ORANGE_BOX_LM ], x, y + ( iTop + 1 ) * images[ IMAGE_ORANGE_BOX_LM ].getHeight(), Graphics.TOP | Graphics.LEFT );
		}
		tileCount = ( height / images[ IMAGE_ORANGE_BOX_RM ].getHeight() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_ORANGE_BOX_RM ], x + width + 1, y + ( iTop + 1 ) * images[ IMAGE_ORANGE_BOX_RM ].getHeight(), Graphics.TOP | Graphics.RIGHT );
		}
		int tileWidth = images[ IMAGE_ORANGE_BOX_FILL ].getWidth();
		int tileHeight = images[ IMAGE_ORANGE_BOX_FILL ].getHeight();
		int columns = ( width / tileWidth ) - 1;
		int rows = ( height / tileHeight ) - 2 + 1;
		for( int iX = 0; iX < columns; iX++ )
		{
			for( int iY = 0; iY < rows; iY++ )
			{
				g.drawImage( images[ IMAGE_ORANGE_BOX_FILL ], x + (iX + 1) * tileWidth, y + (iY + 1) * tileHeight, Graphics.TOP | Graphics.LEFT );
			}
		}

		g.drawImage( images[ IMAGE_ORANGE_BOX_LT ], x, y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[ IMAGE_ORANGE_BOX_RT ], x + width + 1, y, Graphics.TOP | Graphics.RIGHT );
		g.drawImage( images[ IMAGE_ORANGE_BOX_RB ], x + width + 1, y + height, Graphics.BOTTOM | Graphics.RIGHT );
		g.drawImage( images[ IMAGE_ORANGE_BOX_LB ], x, y + height, Graphics.BOTTOM | Graphics.LEFT );
	}

	/**
	 * Variant of drawBoxUP() for the soft key corners: one extra top tile, repeated side tiles and
	 * a fixed three rows of fill.
	 */
	private void drawSoftkeyLabelBox( Graphics g, int x, int y, int width, int height )
	{
		g.setColor( COL_BLACK );
		g.fillRect( x, y, width, height );
		int tileCount = ( width / images[ IMAGE_RED_BOX_UM ].getWidth() ) - 2;
		for( int iTop = 0; iTop < tileCount + 1; iTop++ )
		{
			g.drawImage( images[ IMAGE_RED_BOX_UM ], x + ( iTop + 1 ) * images[ IMAGE_RED_BOX_UM ].getWidth(), y, Graphics.TOP | Graphics.LEFT );
		}
		tileCount = ( width / images[ IMAGE_RED_BOX_DM ].getWidth() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_RED_BOX_DM ], x + ( iTop + 1 ) * images[ IMAGE_RED_BOX_DM ].getWidth(), y + height, Graphics.BOTTOM | Graphics.LEFT );
		}
		tileCount = ( height / images[ IMAGE_RED_BOX_LM ].getHeight() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_RED_BOX_LM ], x, y + ( iTop + 1 ) * images[ IMAGE_RED_BOX_LM ].getHeight(), Graphics.TOP | Graphics.LEFT );
		}
		tileCount = ( height / images[ IMAGE_RED_BOX_RM ].getHeight() ) - 2;
		for( int iTop = 0; iTop < tileCount; iTop++ )
		{
			g.drawImage( images[ IMAGE_RED_BOX_RM ], x + width + 1, y + ( iTop + 1 ) * images[ IMAGE_RED_BOX_RM ].getHeight(), Graphics.TOP | Graphics.RIGHT );
		}
		int tileWidth = images[ IMAGE_RED_BOX_FILL ].getWidth();
		int tileHeight = images[ IMAGE_RED_BOX_FILL ].getHeight();
		int columns = ( width / tileWidth ) - 2;
		for( int iX = 0; iX < columns + 1; iX++ )
		{
			for( int iY = 0; iY < 3; iY++ )
			{
				g.drawImage( images[ IMAGE_RED_BOX_FILL ], x + (iX + 1) * tileWidth, y + (iY + 1) * tileHeight, Graphics.TOP | Graphics.LEFT );
			}
		}

		g.drawImage( images[ IMAGE_RED_BOX_LT ], x, y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( images[ IMAGE_RED_BOX_RT ], x + width + 1, y, Graphics.TOP | Graphics.RIGHT );
		g.drawImage( images[ IMAGE_RED_BOX_RB ], x + width + 1, y + height, Graphics.BOTTOM | Graphics.RIGHT );
		g.drawImage( images[ IMAGE_RED_BOX_LB ], x, y + height, Graphics.BOTTOM | Graphics.LEFT );
	}

	/**
	 * Opens a bundle resource made of a leading int, which is read here, followed by entries of an
	 * int length plus that many encoded image bytes. The returned stream is positioned at the
	 * first entry.
	 */
	public DataInputStream initializeImageFromBNDL(String aFileName) throws Exception
	{
		DataInputStream dis = null;
		dis = new DataInputStream( this.getClass().getResourceAsStream( aFileName ) );
		int imageNum = dis.readInt();
		return dis;
	}

	/**
	 * Reads one entry; Image.createImage() decodes the bytes in a format the platform supports,
	 * such as PNG.
	 */
	public Image loadImageFromBNDL(DataInputStream aDIS) throws Exception
	{
		Image image = null;
		int size = aDIS.readInt();
		byte[] bytes = new byte[ size ];
		aDIS.readFully( bytes );
		image = Image.createImage( bytes, 0, bytes.length );
		bytes = null;
		return image;
	}

	/**
	 * Moves past one entry without decoding it.
	 */
	public void skipImageFromBNDL(DataInputStream aDIS) throws Exception
	{
		int size = aDIS.readInt();
		aDIS.skipBytes( size );
	}

	public void closeImageFromBNDL(DataInputStream aDIS) throws Exception
	{
		if( null != aDIS )
		{
			aDIS.close();
		}
		aDIS = null;
	}


	/**
	 * Loads MAX_IMAGE images in bundle order, so each IMAGE_ constant is a position in /menu.bin.
	 * A failure is printed and leaves the remaining slots null. The stream is closed either way.
	 */
	public void load()
	{
		if( null != images )
		{
			return;
		}
		System.gc();
		DataInputStream dis = null;

		try
		{
			images = new Image[ MAX_IMAGE ];
			System.out.println( MAX_IMAGE );
			dis = initializeImageFromBNDL( "/menu.bin" );
			for (int i = 0; i < images.length; i++)
			{
				images[ i ] = loadImageFromBNDL( dis );
			}
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				closeImageFromBNDL( dis );
			}
			catch( Exception e )
			{

			}
		}
	}

	/**
	 * Drops the font, splash and every image, then runs the collector several times so the
	 * launched MIDlet has the memory. After this the state is ST_LAUNCH_GAME and then ST_EMPTY,
	 * and both are painted plain black without images.
	 */
	public void free()
	{
		font.unload();
		font = null;
		splash = null;

		if( null != images )
		{
			for ( int i = 0; i < images.length; i++)
			{
				if( null != images[ i ] )
				{
					images[ i ] = null;
				}
			}
		}
		System.gc();
		images = null;
		System.gc(); 
		try
		{
			Thread.sleep( 100 );
		}
		catch( Exception e )
		{
		}
		System.gc();
	}

	/**
	 * A null URL is ignored, and any exception from platformRequest() is swallowed. The request
	 * runs after a 100 ms pause.
	 */
	public void startBrowser( String aURL )
	{
		try
		{
			if( null != aURL )
			{
				Thread.sleep( 100 );
				WrapperMIDlet.getInstance().platformRequest( aURL );
			}
		}
		catch( Exception e )
		{
		}
	}

	public void terminate()
	{

		// run() leaves its loop at the next check and calls notifyDestroyed(), unless a launch has
		// already ended the loop.
		changeState( ST_EXIT );
	}

	/**
	 * Loads the tables for the one-based lang_sel. Menu strings come from the text__ file and
	 * portal text from the portal__ file of that code, followed by the special features and the
	 * rebuilt names. Each stage catches its own failure, so a missing portal file still leaves the
	 * text tables in place.
	 */
	private void loadStrings()
	{
		String langCode = null;
		try
		{
			langCode = lang_code[ lang_sel - 1 ];
			Bundle langMenu = null;
			try
			{
				langMenu = new Bundle("/text__" + langCode + ".txt");
				texts = new String[4][];
				texts[ 0 ] = langMenu.getArray("menu");
				texts[ 1 ] = langMenu.getArray("names");
				texts[ 2 ] = langMenu
						.getArray("softkeys");
				texts[ 3 ] = langMenu
						.getArray("messages");
				langMenu = null;
			}
			catch( Exception e )
			{
				System.out.println( "loadStrings1 " + e );
			}
			try
			{
				Bundle lang = new Bundle("/portal__" + langCode + ".txt");
				portals = lang.getArray("portal");
				lang = null;
			}
			catch( Exception e )
			{
				System.out.println( "loadStrings2 " + e );
			}

			// portalURL must be settled before names is built, because it decides between the
			// three-entry and four-entry lists.
			readSpecialFeatures( lang_sel - 1 );
			if( null == portalURL )
			{
				names = new String[ 3 ];
				names[ 0 ] = getMessage(TEXT_NAME_BLOXX);
				names[ 1 ] = getMessage(TEXT_NAME_NUMB);
				names[ 2 ] = getMessage(TEXT_MENU_ABOUT);
			}
			else
			{
				names = new String[ 4 ];
				names[ 0 ] = getMessage(TEXT_NAME_BLOXX);
				names[ 1 ] = getMessage(TEXT_NAME_NUMB);
				names[ 2 ] = getMessage(TEXT_MENU_MORE_GAMES);
				names[ 3 ] = getMessage(TEXT_MENU_ABOUT);
			}
		}
		catch( Exception e )
		{
			System.out.println( "loadStrings3 " + e );
		}
	}

	/**
	 * Reads lang.txt for the demo settings, the portal URL and the portal and community links
	 * published through GMIDlet, then the portal text of the given zero-based language. If
	 * lang.txt cannot be read, everything is left unchanged.
	 */
	public static void readSpecialFeatures( int langSel )
	{
		System.out.println( " readSpecialFeatures " );
		try
		{
			bundle = new Bundle( "lang.txt" );
		}
		catch( Exception e )
		{
			return;
		}

		demoURL = null;
		try
		{
			String[] demo = bundle.getArray( "demo" );
			for( int i = 0; i < demo.length; i++ )
			{
				// Entries are matched by substring, so an entry containing msg__ followed by a
				// language code applies to that language; its value is whatever follows the first
				// '='.
				if( demo[ i ].indexOf( "msg__" + lang_code[ langSel ] ) != -1 )
				{
					demoText = getKeyValue( demo[ i ] );
					if( demoText.length() > 0 )
					{
						demoEnabled = true;
					}
				}
				if( demo[ i ].indexOf( "url__" + lang_code[ langSel ] ) != -1 )
				{
					demoURL = getPropertyURL( getKeyValue( demo[ i ] ) );
					System.out.println( " demoURL " + demoURL );
				}
			}
		} catch( Exception e ) {
			// The default text is installed only on a failure while scanning, and only if no demo
			// text was set earlier.
			if( demoText == null )
			{
				demoText = defaultDemoText;
			}
		}

		portalURL = null;
		try
		{
			String[] urls = bundle.getArray( "urls" );
			if( urls != null )
			{
				for( int i = 0; i < urls.length; i++ )
				{
					// Only entries starting with portal= count; when there are several, the last
					// one wins.
					if( urls[ i ].indexOf( "portal=" ) == 0 )
					{
						portalURL = getPropertyURL( getKeyValue( urls[ i ] ) );
					}
				}
			}
		}
		catch( Exception e )
		{
		}
		// collect the portal and community links
		try
		{
			String[] urls = bundle.getArray("urls");
			// Two passes: the first counts entries so the parallel GMIDlet arrays can be sized
			// exactly, and the second fills them in order. For example, [portal=a, community=b]
			// gives names [portal, community] and values [a resolved by getPropertyURL, b].
			int count = 0;

			if (urls != null) {
				for (int i = 0; i < urls.length; i++) {
					if (urls[i].indexOf("portal=") == 0) {
						count++;
					}
					if (urls[i].indexOf("community=") == 0) {
						count++;
					}
				}

				if (count > 0) {
					GMIDlet.urlNames = new String[count];
					GMIDlet.urlValues = new String[count];
					int index = 0;
					for (int i = 0; i < urls.length; i++) {
						if (urls[i].indexOf("portal=") == 0) {
							GMIDlet.urlNames[index] = "portal";
							GMIDlet.urlValues[index] = getPropertyURL(getKeyValue(urls[i]));
							index++;
						}
						if (urls[i].indexOf("community=") == 0) {
							GMIDlet.urlNames[index] = "community";
							GMIDlet.urlValues[index] = getKeyValue(urls[i]);
							index++;
						}
					}
				}
			}
		}catch(Exception e){
		}

		cleanBundle();
		String langCode = lang_code[langSel];
		try
		{
			bundle = new Bundle("portal__" + langCode + ".txt");
			String[] portal = bundle.getArray("portal");
			portalText = portal[0];
		}
		catch (Exception e) {
			return;
		}
		cleanBundle();
	}

	/**
	 * Empties the bundle's table before dropping the reference, then requests a collection.
	 */
	public static void cleanBundle()
	{
		if (bundle != null) {
			bundle.hash.clear();
			bundle = null;
			System.gc();
		}
	}

	/**
	 * Expands a value of the form jad:KEY|rest by reading application property KEY. With no
	 * property, rest is returned; otherwise rest + &url= + property, or only the property when
	 * that would exceed 128 characters. Values not starting with jad: come back unchanged, and a
	 * '|' must follow the key.
	 */
	public static String getPropertyURL(String aURL)
	{
		final String keyStart = "jad:";
		int startIndex = aURL.indexOf( keyStart );
		if( startIndex != 0 )
		{
			return aURL;
		}
		int endIndex = aURL.indexOf( '|' );
		// For jad:K|abc with property K = base, the key is K, url is abc and the result is
		// abc&url=base.
		String key = aURL.substring( startIndex + keyStart.length(), endIndex );
		String url = aURL.substring( endIndex + 1 );
		String baseURL = WrapperMIDlet.getInstance().getAppProperty(key);
		if( baseURL == null )
		{
			return url;
		}
		else
		{
			String s = url + "&url=" + baseURL;
			if( s.length() > 128 )
			{
				return baseURL;
			}
			else
			{
				return s;
			}

		}
	}

	/**
	 * Returns the text after the first '='. Without one, indexOf gives -1 and the whole string
	 * comes back; portal=abc gives abc.
	 */
	public static String getKeyValue(String aString)
	{
		int sep = aString.indexOf( "=" );
		return aString.substring( sep + 1, aString.length() );
	}
	

	/**
	 * Returns true when no choice is needed: with one language or fewer lang_sel is forced to 1,
	 * and a stored non-zero lang_sel is kept. Otherwise it preselects from the device locale and
	 * returns false so the picker is shown.
	 */
	private boolean isInitializedLanguages() {
		loadLanguageInfo();

		if (lang_num <= 1) {
			lang_sel = 1;
			return true;
		}

		if (lang_sel == 0) {
			initializeLanguages();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Parses lang.txt entries of the form code,name. A language is kept only if its text__
	 * resource can be opened and closed; a missing resource makes close() throw and the entry is
	 * skipped. Codes are written at the running index, so kept codes end up packed at the front in
	 * the same order as the rebuilt lang_name.
	 */
	private void loadLanguageInfo() {
		Bundle bnd = null;

		int index = 0;
		Vector validLangNames;
		try
		{
			try
			{
				bnd = new Bundle( "lang.txt" );
			}
			catch( Exception e )
			{
				System.out.println( "file lang.txt not found" );
			}
			String[] langs = bnd.getArray( "lang" );
			bnd = null;

			lang_code = new String[ langs.length ];
			lang_name = new String[ langs.length ];
			index = 0;

			validLangNames = new Vector();
			for( int i = 0; i < langs.length; i++ )
			{
				int sep = langs[ i ].indexOf( "," );
				lang_code[ index ] = langs[ i ].substring( 0, sep );
				lang_name[ index ] = langs[ i ].substring( sep + 1, langs[ i ].length() );
				DataInputStream textFile = null;
				try
				{
					textFile = new DataInputStream( this.getClass().getResourceAsStream( "/text__" + lang_code[ index ] + ".txt" ) );
					textFile.close();
					textFile = null;
				}
				catch( Exception e )
				{
					continue;
				}
				validLangNames.addElement( lang_name[ index ] );
				index++;
			}
			lang_num = index;
			lang_name = new String[ lang_num ];
			int nameIndex = 0;
			for( Enumeration e = validLangNames.elements(); e.hasMoreElements(); )
			{
				lang_name[ nameIndex ] = (String)e.nextElement();
				nameIndex++;
			}
			validLangNames = null;
		}
		catch( Exception e )
		{
			bnd = null;
		}
	}

	/**
	 * Picks the first language whose code starts the microedition.locale value; locale fr-FR
	 * matches code fr. With no locale or no match it falls back to the first language.
	 */
	private void initializeLanguages() {
		String defaultLang = System.getProperty("microedition.locale");
		if (defaultLang == null) {
			lang_sel = 1;
		} else {
			lang_sel = 1;
			while ((lang_sel <= lang_num)
					&& (!defaultLang.startsWith(lang_code[lang_sel - 1]))) {
				lang_sel++;
			}
			// With no match the loop stops at lang_num + 1, which is reset to 1.
			if (lang_sel >= lang_num + 1) {
				lang_sel = 1;
			}
		}
	}

	/**
	 * Up and down wrap around the list. Confirming stores the choice one-based, reloads the
	 * strings, saves the choice and opens the menu.
	 */
	private void handleSelectLanguage(int key) {
		if (isAction(key)) {
			lang_sel = 1 + selectedLanguageIndex;
			loadStrings();
			saveSettings();
			changeState(ST_MENU);
		} else if (isUp(key)) {
			selectedLanguageIndex--;
			if (selectedLanguageIndex < 0) {
				selectedLanguageIndex = lang_num - 1;
			}
		} else if (isDown(key)) {
			selectedLanguageIndex++;
			if (lang_num <= selectedLanguageIndex) {
				selectedLanguageIndex = 0;
			}
		}
	}

	/**
	 * Reuses the menu background, then spaces the names evenly over the height minus 20 px. With
	 * 320 px and three languages the gap is 300 / 4 = 75, so the rows sit at 75, 150 and 225. The
	 * selected row gets arrows 5 px outside the name on each side.
	 */
	private void drawSelectLanguage(Graphics g) {
		{
			g.setColor(COL_BLACK);
			g.fillRect(0, 0, screenWidth, screenHeight);
			int w = images[IMAGE_UP_BACKGROUND].getWidth();
			int xCount = (screenWidth / w);
			int h = images[IMAGE_UP_BACKGROUND].getHeight();
			int yCount = (screenHeight - images[IMAGE_DOWN_BACKGROUND].getHeight()) / h;
			for (int iX = 0; iX < xCount + 1; iX++) {
				for (int iY = 0; iY < yCount + 1; iY++) {
					g.drawImage(images[IMAGE_UP_BACKGROUND], iX * w, iY * h,
							Graphics.TOP | Graphics.LEFT);
				}
			}
			int tileCount = (screenWidth / images[IMAGE_DOWN_BACKGROUND].getWidth());
			for (int iS = 0; iS < tileCount + 1; iS++) {
				g.drawImage(images[IMAGE_DOWN_BACKGROUND], iS * images[IMAGE_DOWN_BACKGROUND].getWidth(),
						screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		int gapY = (screenHeight - 12 - 8) / (lang_num + 1);
		for (int i = 0; i < lang_num; i++) {
			int y = gapY * (i + 1);
			if (selectedLanguageIndex == i) {
				int posX = screenWidth / 2
						- ((font.stringWidth(lang_name[i]) + 10) / 2);
				g.drawImage(images[IMAGE_RIGHT_ARROW], posX, y, Graphics.VCENTER
						| Graphics.RIGHT);
				posX = screenWidth / 2
						+ ((font.stringWidth(lang_name[i]) + 10) / 2);
				g.drawImage(images[IMAGE_LEFT_ARROW], posX, y, Graphics.VCENTER
						| Graphics.LEFT);
				posX = screenWidth / 2;
				font.drawString(g, lang_name[i], posX, y, Graphics.HCENTER
						| Graphics.VCENTER);
			} else {
				int posX = screenWidth / 2;
				font.drawString(g, lang_name[i], posX, y, Graphics.HCENTER
						| Graphics.VCENTER);
			}
		}

		paintSoftkeys(g);
	}

	/**
	 * Writes lang_sel as a four-byte int into record 1. setRecord() throws
	 * InvalidRecordIDException while that record does not exist; the record is then added, and in
	 * a fresh store it receives ID 1.
	 */
	public void saveSettings() {
		try {
			DataOutputStream dos = null;
			byte[] bData = null;
			RecordStore rs = null;
			ByteArrayOutputStream baos;

			rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			bData = null;
			try {
				dos.writeInt( lang_sel );
				bData = baos.toByteArray();
				rs.setRecord(1, bData, 0, bData.length);
			} catch (InvalidRecordIDException e) {
				int id = rs.addRecord(bData, 0, bData.length);
			}
			rs.closeRecordStore();
			rs = null;
			dos.close();
			dos = null;
			baos.close();
			baos = null;
			bData = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads lang_sel from record 1. If the store or record is missing or empty, a new zero-filled
	 * buffer of RECORD_STORE_SIZE bytes is used, so readInt() yields 0 (no stored language) when
	 * that size is at least four.
	 */
	public void readSettings() {
		try {
			DataInputStream dis = null;
			RecordStore rs = null;
			int recordSize = RECORD_STORE_SIZE;
			int recordID = 1;
			byte[] bData = null;

			try {
				rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
				try {
					bData = rs.getRecord(recordID);
					if (bData == null || bData.length == 0) {
						throw new IllegalStateException(); // to catch and
						// allocate
					}
				} catch (Exception e) {
					bData = new byte[recordSize];
					recordID = 1;
				}
				rs.closeRecordStore();
				rs = null;
				System.gc();
			} catch (Exception e) {
			}

			try {
				dis = new DataInputStream( new ByteArrayInputStream( bData ) );
				lang_sel = dis.readInt();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if( dis != null )
				{
					dis.close();
					dis = null;
				}
				System.gc();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void drawTextBox( Graphics g, String[] text, int x, int y, int width, int height )
	{
		drawBoxDown( g, x, y, width, height );
		int drawLines = 0;
		int keepY = y - (font.getHeight() * scrollingPosition);
		for( int i = 0; i < text.length; i ++ )
		{
			if( ( y <= keepY ) && ( keepY < (y + font.getHeight() * textBoxLines) ) && (drawLines < textBoxLines) )
			{
				font.drawString( g, text[ i ], x + 8 , keepY, Graphics.TOP | Graphics.LEFT );
				drawLines++;
			}
			keepY += font.getHeight();
		}
	}

	/**
	 * Moves one line per call within 0 to text.length - textBoxLines; with 10 lines and 4 visible
	 * that is 0 to 6. Text shorter than the box never scrolls, because the upper bound is then
	 * below zero.
	 */
	private void handleUpDownCursor( String[] text, int key )
	{
		try
		{
			if( isUp(key) && ( 0 < scrollingPosition ) )
			{
				scrollingPosition --;
			}
			if( isDown(key) && ( scrollingPosition < text.length - textBoxLines ) )
			{
				scrollingPosition ++;
			}
		}
		catch( Exception e )
		{
		}
	}

	/**
	 * Draws the bottom centre box with an up and a down arrow, each lit only when scrolling that
	 * way is possible. When either is lit it also draws the thin bar beside the text box.
	 */
	private void drawUpDownCursor( Graphics g, String[] text, int width, int height, int cursorX, int cursorY, int cursorW, int cursorH )
	{
		drawBoxDown( g, 32, screenHeight - 12, screenWidth - 64, 32 );
		int cursorYoffset = 3;
		int fix = 1;
		int xCursor = screenWidth / 2;
		int yCursor = screenHeight - 12 + cursorYoffset;
		boolean isOnUp = false;
		boolean isOnDown = false;

		if( 0 < scrollingPosition )
		{
			isOnUp = true;
		}
		if( scrollingPosition < ( text.length - textBoxLines ) )
		{
			isOnDown = true;
		}

		if( isOnUp )
		{
			g.drawImage( images[ IMAGE_UP_ARROW_ACTIVATE ], xCursor, yCursor, Graphics.TOP | Graphics.HCENTER );
		}
		else
		{
			g.drawImage( images[ IMAGE_UP_ARROW_DEACTIVATE ], xCursor, yCursor, Graphics.TOP | Graphics.HCENTER );
		}

		yCursor +=  images[ IMAGE_UP_ARROW_ACTIVATE ].getHeight() + fix;
		
		if( isOnDown )
		{
			g.drawImage( images[ IMAGE_DOWN_ARROW_ACTIVATE ], xCursor, yCursor, Graphics.TOP | Graphics.HCENTER );
		}
		else
		{
			g.drawImage( images[ IMAGE_DOWN_ARROW_DEACTIVATE ], xCursor, yCursor, Graphics.TOP | Graphics.HCENTER );
		}

		if( isOnUp || isOnDown )
		{
			// All values are in pixels: the scroll offset, the total text height, and the travel,
			// which is the total height minus the box height.
			int yCursorGripper = scrollingPosition * font.getHeight();
			int maxHeight = text.length * font.getHeight();
			drawScrollBar( g, cursorX, cursorY, cursorW, cursorH, yCursorGripper, maxHeight, maxHeight - height );
		}
	}

	/**
	 * Returns 0 without drawing when the content is shorter than the bar. Otherwise it returns 1
	 * at the top, 2 when scrolled and 3 when the marker was clamped to the bottom. The 2 px marker
	 * moves proportionally: with h = 100, yPos = 30 and yBar = 60 it sits 50 px below y.
	 */
	private int drawScrollBar( Graphics g, int x, int y, int w, int h, int yPos, int maxHeight,int yBar )
	{
		int result = 0;
		if( maxHeight < h )
		{
			return result;
		}
		if( 0 == yPos )
		{
			result = 1;
		}
		else
		{
			result = 2;
		}
		g.setColor( 0x423929 );
		g.drawRect( x, y, w - 1, h - 1 );
		int yBG = y;
		if( ( 0 < yPos ) && ( 0 < yBar ) )
		{
			yBG += h * yPos / yBar;
		}
		if( ( y + h - 2 ) < yBG )
		{
			yBG = y + h - 2;
			result = 3;
		}
		g.setColor( 0xf3c37d );
		g.fillRect( x, yBG, w, 2 );
		g.setColor( COL_WHITE );
		g.fillRect( x, yBG, 2, 1 );
		return result;
	}
	
	/**
	 * A message id packs the table and index as table * 65535 + index, so 65537 selects
	 * texts[1][2]. Before any strings are loaded it returns the text "null" rather than a null
	 * reference.
	 */
	public static String getMessage(int messageId) {
		if (texts == null) {
			return "null";
		} else {
			return texts[messageId / 65535][messageId % 65535];
		}
	}
}
