import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------------------------------------------------------
// Implements AdSource and loads ads from an ad server.
// This class is loaded by name from AdManager.
//----------------------------------------------------------------------------------------------------------------------
public class i implements AdSource
{
	/**
	 * Order matters: index 0 is the text, 1 the image URL, 2 the click URL, 3 the client id.
	 */
	private static final String[] TAGS =
	{
		"tns:Text", "tns:Image", "tns:URL", "tns:Client Id"
	};
	private String serverUrl;
	private String portalId;
	private String adId = AdManager.getProperty( "hg-ad-property-aid" );
	private String clientId;

	/**
	* Checks data in the record store. If found, clientId is used in further requests. 
	*/
	public i()
	{
		// Get configuration properties from the application descriptor
		portalId = AdManager.getProperty( "hg-ad-property-portal" );
		// "-1" marks that there is no client id yet; it is sent as cid=-1.
		clientId = "-1";

		// Without both descriptor properties the constructor throws, which makes AdManager.init
		// post status 84.
		if( adId != null && portalId != null )
		{
			if( HG.isStored( 20 ) )
			{
				try
				{
					HG.openRecord( 20 );
					// Record 20 holds the id as an int length followed by that many chars,
					// matching the write in fetchAd.
					int len = HG.inStream.readInt();
					StringBuffer buffer = new StringBuffer();

					while( len-- > 0 )
					{
						buffer = buffer.append( HG.inStream.readChar() );
					}

					clientId = buffer.toString();
					HG.byteOutStream = null;
					HG.outStream = null;
					HG.byteInStream = null;
					HG.inStream = null;
				}
				catch( Exception e )
				{
					clientId = "-1";
				}
			}

		}
		else
		{
			throw new IllegalArgumentException();
		}
	}

	public final Object fetchAd() throws IOException
	{
		// First connection to request ad information
		StringBuffer body = (StringBuffer)HttpUtil.fetch( serverUrl +
				"clientRequestAd" + //ClientRequestAd service
				"?" +
				"v=" + "Sm2m-1.5.1" + "&" +
				"aid=" + adId + "&" +
				"po=" + portalId + "&" +
				"cid=" + clientId + "&" +
				"w=" + AdScreen.screenWidth + "&" +
				"h=" + AdScreen.adTop );

		// Parse Text, Image URL, URL, and Client Id tags from response
		Hashtable resp = HttpUtil.parseTags( TAGS, body );
		Image image = null;

		// Retrieve ad image as well as any necessary parameters for future communication with the server
		try
		{
			// Any failure of the image fetch, including a missing image tag, is reported as an
			// IOException.
			image = (Image)HttpUtil.fetch( unescapeAmp( (String)resp.get( TAGS[ 1 ] ) ), 1 );
		}
		catch( Exception e )
		{
			throw new IOException();
		}

		// Store the client id if the server returned one
		if( clientId.equals( "-1" ) )
		{
			clientId = (String)resp.get( TAGS[ 3 ] );

			if( clientId == null ) //this is the initial ClientId
			{
				clientId = "-1";
			}
			else //save clientId
			{
				try
				{
					HG.beginWrite();
					HG.outStream.writeInt( clientId.length() );

					for( int i = 0; i < clientId.length(); i++ )
					{
						HG.outStream.writeChar( clientId.charAt( i ) );
					}

					HG.commitRecord( 20 );
					HG.byteOutStream = null;
					HG.outStream = null;
					HG.byteInStream = null;
					HG.inStream = null;
				}
				catch( Exception e )
				{}
			}
		}

		// An ad without a click URL is rejected even though its image loaded.
		if( resp.get( TAGS[ 2 ] ) == null )
		{
			throw new IOException();
		}
		
		return new AdItem( (String)resp.get( TAGS[ 0 ] ), image, unescapeAmp( (String)resp.get( TAGS[ 2 ] ) ) );
	}

	public final void setServerUrl( String url )
	{
		serverUrl = url;
	}

	/**
	 * Replaces each "&amp;" with "&" by keeping the first character of the match and skipping the
	 * rest. Example: "a&amp;b" becomes "a&b".
	 */
	private static String unescapeAmp( String s )
	{
		String r = "", target = "&amp;";
		int index = 0, last = 0;

		while( ( index = s.indexOf( target, last ) ) != -1 )
		{
			r += s.substring( last, index + 1 );
			last = index + ( target.length() );
		}

		return r += s.substring( last, s.length() );
	}

}
