// Stand-in for the ad network's server, which is not to be had here. It answers the program's two
// requests from what they carry: clientRequestAd with an ad, and banner with a PNG of the asked width.
// On its own: java stubs/AdServer.java PORT; the tests start it in-process on a free port.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer
{
	static final int BANNER_HEIGHT = 24;
	static final int BANNER_COLOR = 0x3366CC;

	/**
	 * The query of each ad request, in order.
	 */
	static final List<Map<String, String>> adRequests = new CopyOnWriteArrayList<>();
	private static int lastClientId = 0; // requests are answered one at a time

	public static void main( String[] args ) throws IOException
	{
		start( Integer.parseInt( args[ 0 ] ) );
	}

	static HttpServer start( int port ) throws IOException
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/clientRequestAd", AdServer::answerAd );
		server.createContext( "/banner", AdServer::answerBanner );
		server.start();
		return server;
	}

	//--------------------------------------------------------------------------------------------------------
	// An ad: its text, banner URL and click URL, and a new client id when the client has none (cid -1)
	//--------------------------------------------------------------------------------------------------------
	private static void answerAd( HttpExchange exchange ) throws IOException
	{
		Map<String, String> query = parseQuery( exchange );
		String base = "http://" + exchange.getRequestHeaders().getFirst( "Host" ) + "/";
		String aid = query.get( "aid" );
		String clientId = query.get( "cid" );
		String body = "<tns:Text>Ad " + aid + " on " + query.get( "po" ) + "</tns:Text>"
			+ "<tns:Image>" + base + "banner?w=" + query.get( "w" ) + "&amp;aid=" + aid + "</tns:Image>";

		adRequests.add( query );
		System.out.println( exchange.getRequestURI() );

		if( "-1".equals( clientId ) )
		{
			clientId = String.valueOf( ++lastClientId );
			body += "<tns:Client Id>" + clientId + "</tns:Client Id>";
		}

		body += "<tns:URL>" + base + "click?aid=" + aid + "&amp;cid=" + clientId + "</tns:URL>";
		send( exchange, body.getBytes( "US-ASCII" ) );
	}

	private static void answerBanner( HttpExchange exchange ) throws IOException
	{
		int width = Integer.parseInt( parseQuery( exchange ).get( "w" ) );
		BufferedImage banner = new BufferedImage( width, BANNER_HEIGHT, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = banner.createGraphics();
		ByteArrayOutputStream png = new ByteArrayOutputStream();

		g.setColor( new Color( BANNER_COLOR ) );
		g.fillRect( 0, 0, width, BANNER_HEIGHT );
		g.setColor( Color.YELLOW );
		g.fillOval( width - BANNER_HEIGHT, 4, BANNER_HEIGHT - 8, BANNER_HEIGHT - 8 );
		g.dispose();
		ImageIO.write( banner, "png", png );
		send( exchange, png.toByteArray() );
	}

	//--------------------------------------------------------------------------------------------------------
	private static Map<String, String> parseQuery( HttpExchange exchange )
	{
		Map<String, String> query = new HashMap<>();

		for( String pair : exchange.getRequestURI().getQuery().split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			query.put( pair.substring( 0, eq ), pair.substring( eq + 1 ) );
		}

		return query;
	}

	private static void send( HttpExchange exchange, byte[] body ) throws IOException
	{
		exchange.sendResponseHeaders( 200, body.length );

		try( OutputStream out = exchange.getResponseBody() )
		{
			out.write( body );
		}
	}
}
