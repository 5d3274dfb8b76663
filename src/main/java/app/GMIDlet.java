/*
 * On its first start, creates the menu, shows it and runs it on its own thread. Any resource name
 * ending in "lang" is built in memory from the menu's language codes and the URL pairs; every
 * other name is loaded from the class path. Errors and messages make the menu current before they
 * are passed to it.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import wrapper.WrapperMIDlet;

public class GMIDlet extends WrapperMIDlet
{
	// Ersatz-URL, falls keine "portal"-URL übergeben wurde
	public static final String FALLBACK_PORTAL_URL = "http://redirect.example/redir.lm?ID=0&C=fallback&P=moregames";

	/**
     *  Display Handler Referenz
     */
    public static Display display;

    /**
     * Set in startApp and cleared by releaseMenu; the resource and message handlers dereference
     * it.
     */
    private Menu menu;

	/**
	 * Parallel arrays: urlValues[i] belongs to urlNames[i], and urlValues must be at least as
	 * long.
	 */
	public static String[] urlNames;
	public static String[] urlValues;

	/**
     *  Starten des Spiels
     */
    protected void startApp() throws MIDletStateChangeException
    {
	    super.startApp();

	    // Only the first startApp builds the menu and its thread; a later resume keeps them.
	    if ( display == null )
	    {
		    display = Display.getDisplay(this);
		    menu = new Menu();

		    display.setCurrent(menu);
		    new Thread( menu ).start();
	    }

    }

    public InputStream handleGetResourceAsStream( Class cls, String name )
    {
	    try
	    {
		    // Sprachdatei erzeugen
		    if ( name.endsWith( "lang" ) )
		    {
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    DataOutputStream dos = new DataOutputStream( baos );

			    // The stream starts with a short count, then that many UTF language codes.
			    dos.writeShort( menu.lang_num );
			    for ( int i = 0; i < menu.lang_num; i++ )
			    {
			     dos.writeUTF( menu.lang_code[ i ] );
			    }

			    // Gives a single "portalURL" entry. The loop does not stop at a match, so a second
			    // "portal" overrides the first. With none, the fallback URL is written.
			    if ( name.endsWith( "a/lang" ) )
			    {
			     String url = null;
			     String[] ns = urlNames;
			     String[] vs = urlValues;

			     if ( null != ns && null != vs )
			     {
			      for ( int i = 0; i < ns.length; i++ )
			      {
			       if ( ns[ i ].equals( "portal" ) )
			       {
				url = vs[ i ];
			       }
			      }
			     }
			     dos.writeUTF( "portalURL" );
			     if ( null != url )
			     {
				      dos.writeUTF( url );
			     }
			     else
			     {
				      dos.writeUTF( FALLBACK_PORTAL_URL );
			     }
			    }
			    else
			    {
			     // Each pair becomes name plus "URL", then the value: "shop" and "x" give
			     // "shopURL", "x".
			     String[] ns = urlNames;
			     String[] vs = urlValues;

			     if ( null != ns && null != vs )
			     {
			      for ( int i = 0; i < ns.length; i++ )
			      {
				       dos.writeUTF( ns[ i ] + "URL" );
				       dos.writeUTF( vs[ i ] );
			      }
			     }
			    }

			    dos.flush();
			    dos.close();

			    return new ByteArrayInputStream( baos.toByteArray() );
		    }

		    return getClass().getResourceAsStream( name );
	    }
	    catch ( Exception ex )
	    {
		    // Any failure while building or loading yields null.
		    ex.printStackTrace();
		    return null;
	    }
    }

    protected void executionException( int type, Throwable e )
    {
	    display.setCurrent(menu);
	    menu.executionException( type, e );
    }

    protected void msg( int type, String msg )
    {
	    display.setCurrent(menu);
	    menu.msg( type, msg );
    }

	/**
     * Ressourcen freegeben
     */
    public void releaseMenu()
    {
	    menu = null;
    }
}
