package app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Loads a resource made of "[section]" headers followed by value lines, and keeps each section as
 * a String array under its name.
 */
public class Bundle
{
	/** Hash Map mit allen Daten */
	Hashtable hash = new Hashtable();

	StringBuffer buf = new StringBuffer();

	/** aktuelle locale */
	String locale = null;

	/**
	 * After this, every lookup returns its "error:" text and isKey returns false, because hash is
	 * null.
	 */
	public void unload()
	{
		buf = null;
		hash = null;
		System.gc();
	}

	/**
	 * Erzeugt neue Bundle
	 */
	public Bundle()
	{
	}

	/**
	 * Erzeugt neue Bundle
	 */
	public Bundle( String s ) throws IOException
	{
		load( s );
	}

	/**
	 * Lädt eine Datei aus den Ressourcen
	 */
	public void load( String file ) throws IOException
	{
		int index = 0, lineEnd = 0;
		int lineStart = 0;

		String line = null;
		String key = null;
		Vector v = new Vector();
		String s = read( file );

		// Lines before the first header are dropped, as are blank or whitespace-only lines. A
		// header with no value lines is not stored. A repeated header that has lines replaces the
		// earlier one.
		while( true )
		{
			lineEnd = s.indexOf( "\n", index );
			line = s.substring( lineStart, ( lineEnd == -1 ? s.length() : lineEnd ) );
			if( line.endsWith( "\r" ) )
			{
				line = line.substring( 0, line.length() - 1 );
			}

			// The last line has no newline and the header branch below ends the loop, so the line
			// must be added here or it would be lost.
			if( lineEnd == -1 && key != null && line != null && line.trim().length() > 0 )
			{
				v.addElement( line );
			}

			if( ( line.startsWith( "[" ) && line.endsWith( "]" ) ) || lineEnd == -1 )
			{
				if( key != null && v.size() > 0 )
				{
					String[] values = new String[v.size()];
					v.copyInto( values );
					hash.put( key, values );
					v = new Vector();
				}

				if( lineEnd == -1 )
				{
					break;
				}

				// Takes the text between the brackets untrimmed, so "[ a ]" gives the key " a ".
				key = line.substring( 1, line.length() - 1 );
				v = new Vector();
			}
			else
			{
				if( key != null && line != null && line.trim().length() > 0 )
				{
					v.addElement( line );
				}
			}

			// Step past the newline. A trailing "\r" was already cut from the line.
			index = lineEnd;

			index++;
			lineStart = index;
		}
	}

	/**
	 * Liest eine UTF8-Datei aus den Ressourcen
	 */
	String read( String file ) throws IOException
	{
		byte buf[] = readBytes( file );
		if( buf == null )
		{
			throw new IOException( "resource not found: " + file );
		}

		int size = buf.length;
		// One char per byte is always enough, since each sequence decoded here yields one char
		// from one to three bytes.
		char out[] = new char[size];
		int i = 0, j = 0, r;

		while( i < size )
		{
			r = ( buf[i] & 0xff );
			// The top four bits select the UTF-8 sequence length. Four-byte sequences, stray
			// continuation bytes and truncated input fall back to decoding all bytes with the
			// platform default charset, without the '[' skip below.
			switch( r >> 4 )
			{
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
					i++;
					out[j++] = (char)r;
					continue;

				case 12: case 13:
					i += 2;
					if( i > size )
					{
						return new String( buf, 0, size );
					}

					byte b2 = buf[i-1];
					if( ( b2 & 0xC0 ) != 0x80 )
					{
						return new String( buf, 0, size );
					}

					// For example, 0xC3 0xA4 gives (0x03 << 6) | 0x24 = 0xE4.
					out[j++] = (char)( ( ( r & 0x1F ) << 6 ) | ( ( b2 & 0x3F ) << 0 ) );
					continue;

				case 14:
					i += 3;
					if( i > size )
					{
						return new String( buf, 0, size );
					}

					b2 = buf[i-2];
					byte b3 = buf[i-1];

					if( ( ( b2 & 0xC0 ) != 0x80 ) || ( ( b3 & 0xC0 ) != 0x80 ))
					{
						return new String( buf, 0, size );
					}

					out[j++] = ( char )( ( ( r & 0x0F ) << 12 ) | ( ( b2 & 0x3F ) << 6 ) | ( ( b3 & 0x3F ) << 0 ) );
					continue;

				default:
					return new String( buf, 0, size );
			}
		}

		// Everything before the first '[' is skipped, such as a leading U+FEFF. With no '[' at all
		// the result is empty and load stores nothing.
		int k = 0;
		while( k < j )
		{
			if( out[k] == '[' )
			{
				break;
			}
			k++;
		}

		return new String( out, k, j-k );
	}

	/**
	 * Liest eine Datei aus den Ressourcen und liefert ein byte Array zurück
	 */
	byte[] readBytes( String file )
	{
		// Returns null when the resource is missing or reading fails. Errors are not rethrown.
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		byte buf[] = null;

		try {
			is = getClass().getResourceAsStream( file );
			if( is != null )
			{
				baos = new ByteArrayOutputStream();

				int ret;
				while( ( ret = is.read() ) >= 0 )
				{
					baos.write( ret );
				}
				buf = baos.toByteArray();
			}
		} catch (Exception e) {
		} finally {
			try {
				if (is != null)
				{
					is.close();
				}
			} catch (Exception e) {
			}
			try {
				if (baos != null)
				{
					baos.close();
				}
			} catch (Exception e) {
			}
		}

		return buf;
	}

	/**
	 *  Die Methode liefert zu einem Schlüssel den Strings zurück.
	 */
	public String get( String key )
	{
		try
		{
			if( key == null )
			{
				throw new NullPointerException( "key is null" );
			}

			if( key.indexOf( "." ) == -1 )
			{
				return get( key, 0 );
			}
			else
			{
				String section = key.substring( 0, key.indexOf( "." ) );
				String entry = key.substring( key.indexOf( "." ) + 1, key.length() );
				if( hash.get( section ) == null )
				{
					return "null: " + key;
				}

				String[] var = ( String[] )hash.get( section );

				for( int i = 0; i < var.length; i++ )
				{
					if( var[i].indexOf( "=" ) != -1 && var[i].substring( 0, var[i].indexOf( "=" ) ).trim().equals( entry ) )
					{
						return var[i].substring( var[i].indexOf( "=" ) + 1, var[i].length() ).trim();
					}
				}

				return "null: " + key;
			}
		}
		catch( Exception e )
		{
			return "error: " + key;
		}
	}

	/**
         *  Die Methode liefert zu einem Schlüssel den Strings zurück.
         */
	public String get( String key, int i )
	{
		// A negative index lands in the catch and gives "error:". Lines without '=' come back
		// whole and untrimmed.
		try
		{
			if( key == null )
			{
				throw new NullPointerException( "key is null" );
			}
			if( hash.get( key ) == null )
			{
				return "null: " + key + "["+i+"]";
			}
			String[] var = ( String[] )hash.get( key );

			if( i >= var.length )
			{
				return "out: " + key + "["+i+"]";
			}

			if( var[i].indexOf( "=" ) == -1 )
			{
				return var[i];
			}
			else
			{
				return var[i].substring( var[i].indexOf( "=" ) + 1, var[i].length() ).trim();
			}
		}
		catch( Exception e )
		{
			return "error: " + key + "["+i+"]";
		}
	}

    /**
     * Liefert zu eine Schlüssel einen New-Line sepratierte String
     */
    public String[] getArray( String key )
    {
        // Returns the stored array itself, so changes to it show up in later lookups.
        try
        {
	        if( key == null )
		        throw new NullPointerException( "key is null" );

            if( hash.get( key ) == null )
				return new String[]
                       {
					       "null: " + key
				       };

	        return ( String[] )hash.get( key );
        }
        catch( Exception e )
        {
	        return new String[]
               {
		           "error: " + key
	           };
        }
    }

	public boolean isKey( String key )
	{
		try
		{
			if( key == null )
				throw new NullPointerException( "key is null" );

			if( hash.get( key ) != null )
				return true;

			return false;
		}
		catch( Exception e )
		{
			return false;
		}
	}
}
