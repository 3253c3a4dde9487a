import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

//----------------------------------------------------------------------------------------------------------------------
// The program's screen: lists menu 0, shows the status text and the ad banner at the bottom.
//----------------------------------------------------------------------------------------------------------------------
public final class AdScreen extends Canvas
{
	static int screenWidth;
	static int adTop;

	/**
	 * The texts the screen draws, by text id.
	 */
	static Hashtable texts = new Hashtable();

	AdScreen()
	{
		// Width and height are read only after full-screen mode is set, so they cover the whole
		// display.
		setFullScreenMode( true );
		screenWidth = getWidth();
		// adTop starts at the screen height, so no tap counts as an ad click until a banner moves
		// it up.
		adTop = getHeight();
	}

	/**
	 * Text table index is the resource /text<index>.txt, one "id=text" line a text.
	 */
	static void loadItem( int index )
	{
		Hashtable table = new Hashtable();
		StringBuffer line = new StringBuffer();

		try
		{
			// A missing resource or any read or parse error ends the load; texts still gets the
			// lines stored so far.
			Reader in = new InputStreamReader( AdScreen.class.getResourceAsStream( "/text" + index + ".txt" ), "UTF-8" );

			for( int c = in.read(); c != -1; c = in.read() )
			{
				// Only lines ended by '\n' are stored, so text after the last newline is not kept.
				if( c != '\n' )
				{
					line.append( (char)c );
					continue;
				}

				String s = line.toString();
				int eq = s.indexOf( '=' );
				// A line with no '=' or a non-numeric id throws here and ends the load.
				table.put( Integer.valueOf( s.substring( 0, eq ) ), s.substring( eq + 1 ) );
				line.setLength( 0 );
			}

			in.close();
		}
		catch( Exception e )
		{}

		texts = table;
	}

	protected void paint( Graphics g )
	{
		int[] items = HG.menuTable[ 0 ];
		int lineHeight = g.getFont().getHeight();

		g.setColor( 0xFFFFFF );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		g.setColor( 0 );

		// Menu entries are four ints each, so items.length / 4 is the item count.
		for( int n = 0; n < items.length / 4; n++ )
		{
			drawText( g, ( n == HG.selection ) ? "> " : "  ", items[ n * 4 ], n * lineHeight );
		}

		// The status goes one blank line below the last menu item.
		drawText( g, "", HG.statusText, ( items.length / 4 + 1 ) * lineHeight );
		HG.paintAds( g );
	}

	private static void drawText( Graphics g, String mark, int id, int y )
	{
		String text = (String)texts.get( new Integer( id ) );

		if( text != null )
		{
			g.drawString( mark + text, 2, y, Graphics.TOP | Graphics.LEFT );
		}
	}

	protected void keyPressed( int keyCode )
	{
		// Keys are queued for the EventThread instead of being handled on the UI thread.
		EventThread.enqueue( keyCode );
	}

	protected void pointerPressed( int x, int y )
	{
		// Only taps at or below adTop count as clicks on the banner.
		if( y >= adTop )
		{
			AdManager.onClick();
		}
	}

	/**
	 * Back in portrait with no banner held and none loading, a new one is loaded.
	 */
	protected void sizeChanged( int w, int h )
	{
		screenWidth = w;
		AdManager.update( false );

		if( h > w && HG.adQueue != null && HG.adQueue.isEmpty() && !AdManager.isLoading() )
		{
			AdManager.refresh();
		}
	}
}
