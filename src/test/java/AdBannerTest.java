/*
 * Checks, against the local ad server, that the banner is fetched at screen width and drawn at the
 * bottom, that the client id the server assigns is saved and sent on the next start, and which
 * status ids show when ads cannot be had.
 */
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//----------------------------------------------------------------------------------------------------------------------
// The banner from the ad server, the client id kept in record 20 for the next start, and the error statuses.
//----------------------------------------------------------------------------------------------------------------------
public class AdBannerTest
{
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The host keeps file record stores under user.home
		System.setProperty( "user.home", home.getRoot().getPath() );
		Host.startServer();
	}

	@Test
	public void bannerShownAndClientIdSentByNextStart() throws Exception
	{
		// File record stores under the temporary home keep record 20 between the two starts.
		Host.start( Host.descriptor(), "--rms", "file" );
		Host.waitFor( "banner at the bottom", () -> HG.statusText == 80
			&& AdScreen.adTop == HG.screen.getHeight() - AdServer.BANNER_HEIGHT );

		Map<String, String> request = AdServer.adRequests.get( 0 );
		// The first start sends no client id yet, so cid is -1, along with a 176 by 220 screen.
		assertEquals( "1001 demo -1 176 220", request.get( "aid" ) + " " + request.get( "po" ) + " " + request.get( "cid" )
			+ " " + request.get( "w" ) + " " + request.get( "h" ) );
		assertEquals( AdScreen.screenWidth, ( (AdItem)HG.adQueue.elementAt( 0 ) ).image.getWidth() );

		Image shown = Image.createImage( AdScreen.screenWidth, HG.screen.getHeight() );
		int[] bottomLeft = new int[ 1 ];
		HG.screen.paint( shown.getGraphics() );
		// Reads the bottom-left pixel; the mask drops the alpha byte before comparing colours.
		shown.getRGB( bottomLeft, 0, 1, 0, HG.screen.getHeight() - 1, 1, 1 );
		assertEquals( AdServer.BANNER_COLOR, bottomLeft[ 0 ] & 0xFFFFFF );

		Host.start( Host.descriptor(), "--rms", "file" );
		Host.waitFor( "the next start's request", () -> AdServer.adRequests.size() == 2 );
		// The server assigned 1 on the first start, and the second start reads it back.
		assertEquals( "1", AdServer.adRequests.get( 1 ).get( "cid" ) );
	}

	@Test
	public void statusWhenAdsCannotBeHad() throws Exception
	{
		// start returns once startApp has run, so status 84 is already set.
		Host.start( Host.descriptor().replaceAll( "hg-ad-property-aid: .*\n", "" ) );
		assertEquals( "without aid", 84, HG.statusText );

		int closedPort;

		// Binding and closing at once gives a port on which nothing listens.
		try( ServerSocket socket = new ServerSocket( 0 ) )
		{
			closedPort = socket.getLocalPort();
		}

		Host.start( Host.descriptor( closedPort ) );
		Host.waitFor( "server unreachable", () -> HG.statusText == 85 );

		try( ServerSocket dropping = new ServerSocket( 0 ) )
		{
			AtomicInteger accepted = new AtomicInteger();
			new Thread( () ->
			{
				try
				{
					for( ;; )
					{
						dropping.accept().close();
						accepted.incrementAndGet();
					}
				}
				catch( IOException e )
				{}
			} ).start();

			Host.start( Host.descriptor( dropping.getLocalPort() ) );
			// At least six accepted connections show the tries were repeated before status 85.
			Host.waitFor( "six tries at a server that drops each connection", () -> accepted.get() >= 6 && HG.statusText == 85 );
		}
	}
}
