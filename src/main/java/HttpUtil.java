/*
 * Provides the HTTP and descriptor helpers used by the ad code. fetch downloads a URL as an Image
 * or as raw text, parseTags pulls tag contents out of that text into a Hashtable, and getProperty
 * reads MIDlet descriptor values. fetch keeps a static log and a last response code, and each call
 * resets both.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------------------------------------------------------
// This class contains methods used in HTTP connections
// to the ad server.
//----------------------------------------------------------------------------------------------------------------------
public final class HttpUtil
{
	/**
	 * -999 means no response code was obtained on the latest attempt.
	 */
	private static int lastResponseCode = -999;

	/**
	 * Recreated by each fetch, so it holds only the messages from the most recent call.
	 */
	private static Vector log;

	/**
	* Parses tag values from an HTTP response message.
	* Returns results using Hashtable.
	*/
	public static Hashtable parseTags( String[] tags, StringBuffer buffer )
	{
		int start;
		int end;
		String s;
		String tag;
		Hashtable results;
		int iMax = tags.length;

		s = buffer.toString();
		results = new Hashtable( iMax );

		// Tags are scanned from last to first, and indexOf means only the first occurrence of each
		// tag in the text is used.
		while( --iMax >= 0 )
		{
			start = -1;
			end = -1;
			tag = tags[ iMax ];

			// Example: tag "a" in "<a>xy</a>" matches "a>" at index 1, so start becomes 3, end is
			// the "</a" found at index 5, and "xy" is stored.
			if( ( start = s.indexOf( tag + ">" ) ) != -1 )
			{
				start += ( tag.length() + ( ">" ).length() );
				end = s.indexOf( "</" + tag, start );
			}

			// The self-closing form is tried only when the opening form was not found at all.
			if( start == -1 && end == -1 ) //try empty matching tag
			{
				start = s.indexOf( "<" + tag ) + tag.length() + 3;
				end = s.indexOf( "/>", start ) - 1;
			}

			// Tags with no match or with empty content are left out of the table, so lookups for
			// them return null.
			if( start != -1 && end != -1 && start < end )
			{
				results.put( tag, s.substring( start, end ) );
			}
		}

		return results;
	}

	//--------------------------------------------------------------------------------------------------------
	// Fetch an object of type 'type' from a server at 'url'
	// (type 1: Image, otherwise the content as a StringBuffer)
	//--------------------------------------------------------------------------------------------------------

	public static Object fetch( String url ) throws IOException
	{
		// Type 0 selects the text branch below.
		return fetch( url, 0 );
	}

	public static Object fetch( String url, int type ) throws IOException
	{
		Object object = null;
		HttpConnection conn = null;
		DataInputStream dis = null;
		String s = "";
		boolean connectSuccess = false;
		log = new Vector();

		// Up to six attempts are made, and the loop stops at the first one that gets HTTP 200.
		for( int i = 0; i < 6; i++ )
		{
			try
			{
				// Open connection and input stream
				lastResponseCode = -999;
				// The response code was reset just above, so an exception thrown here leaves it at
				// -999.
				conn = (HttpConnection)Connector.open( url, Connector.READ_WRITE );
				( conn ).setRequestMethod( HttpConnection.GET );
				( conn ).setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				lastResponseCode = conn.getResponseCode();

				// Any other status is logged, and the next attempt is made.
				if( lastResponseCode == HttpConnection.HTTP_OK )
				{
					dis = new DataInputStream( conn.openDataInputStream() );
					connectSuccess = true;

					switch( type )
					{
					case 1:
						object = Image.createImage( dis );
						break;

					default:
						char ch;
						StringBuffer sb = new StringBuffer();

						// Each byte read becomes one char with no character decoding; the
						// end-of-stream -1 cast to char is 0xFFFF, which ends the loop.
						while( ( ch = (char)dis.read() ) != ( ( char ) - 1 ) )
						{
							sb = sb.append( ch );
						}

						object = sb; // Return the content as a StringBuffer
						break;
					}
				}
				else
				{
					log.addElement( "HttpConnection != HTTP_OK" );
				}
			}
			catch( Exception e )
			{
				try
				{
					// When the server message can be read, it is put in front of the exception
					// text.
					s = ( ( conn != null ) ? conn.getResponseMessage() : null ) + " " + e;
				}
				catch( Exception messageError )
				{
					s = messageError + " " + e;
				}

				log.addElement( "failed: " + e );
			}

			// Streams are closed after every attempt, successful or not, before the success check.
			try
			{
				if( dis != null )
				{
					dis.close();
				}

				if( conn != null )
				{
					conn.close();
				}
			}
			catch( Exception e )
			{
				s += " " + e;
			}

			if( connectSuccess )
			{
				log.addElement( "connection successful" );
				break;
			}
		}

		if( !connectSuccess )
		{
			// Callers see only a bare IOException once all six attempts fail; the details stay in
			// the log.
			throw new IOException();
		}

		return object;
	}

	//--------------------------------------------------------------------------------------------------------

	public static String getProperty( String key, HG theMidlet )
	{
		// Empty keys, null keys and the literal "null" are rejected without querying the
		// descriptor.
		if( key == null || key.equals( "" ) || key.equals( "null" ) )
		{
			return null;
		}

		try
		{
			return theMidlet.getAppProperty( key );
		}
		catch( Exception e )
		{
			// Any exception from the lookup is treated as a missing property.
			return null;
		}
	}
}
