/*
 * Holds the static ad state shared by the MIDlet, the loader threads and the painting code: the ad
 * source, the list of fetched ads and the current loader thread. init must run first, since it
 * stores the MIDlet and creates the list that the other methods read. It then creates the source
 * and starts an AdLoader, which reports back through addAd or clearLoader. update positions the ad
 * strip from the current screen and schedules refetches, paintAd and paintAdAt draw the first held
 * ad, and onClick opens its link.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Manages loading and display of ads.
 * All methods are static.
 */
public final class AdManager
{
	private static AdSource source;
	private static HG midlet;
	private static Vector ads;
	/**
	 * Set when an AdLoader starts and cleared by addAd or clearLoader, so isLoading reports
	 * whether a fetch is in flight.
	 */
	private static Thread loaderThread;
	/**
	 * Time in milliseconds after which update acts on the refresh schedule; -1 marks that no
	 * schedule has been set yet.
	 */
	private static long nextRefresh = -1;
	private static boolean initialized = false;

	/**
	 * Initializes the Ad Manager object.
	 * @param theMidlet the MIDlet object
	 * @param screen the ad screen (not used)
	 */
	public static void init( HG theMidlet, AdScreen screen )
	{
		midlet = theMidlet;
		ads = new Vector();

		getProperty( "hg-ad-system" );
		String serverUrl = getProperty( "hg-ad-server-url" );

		try
		{
			// The ad source class is loaded by name
			source = (AdSource)Class.forName( "i" ).newInstance();

			source.setServerUrl( serverUrl );
			setStatus( 81 );
			startLoader( true );
		}
		catch( Exception e )
		{
			// Reached when the source class cannot be created or configured; no loader is started
			// in that case.
			setStatus( 84 );
		}
	}

	public static void refresh()
	{
		startLoader( false );
	}

	private static void startLoader( boolean infoMessageNeeded )
	{
		// Each call replaces the reference with a new thread; an earlier loader that is still
		// running is not stopped.
		loaderThread = new Thread( new AdLoader( infoMessageNeeded ) );
		loaderThread.start();
	}

	public static boolean isLoading()
	{
		return loaderThread != null;
	}

	protected static String getProperty( String key )
	{
		return HttpUtil.getProperty( key, midlet );
	}

	public static void reportStatus( int status )
	{
		setStatus( 81 );
	}

	private static void setStatus( int status )
	{
		HG.showStatus( status );
		// Setting adPending lets onClick act on the ad even when the screen is not in portrait.
		HG.adPending = true;
	}

	public static void paintAd( Graphics g )
	{
		if( ads == null || ads.isEmpty() )
		{
			return;
		}

		AdItem ad = (AdItem)ads.elementAt( 0 );

		if( ad == null )
		{
			return;
		}

		int adHeight = ( ad.image ).getHeight();

		g.setColor( 0 );
		// The clip ends at the bottom of the ad strip, so neither the fill nor the image can paint
		// below it.
		g.setClip( 0, 0, AdScreen.screenWidth, AdScreen.adTop + adHeight );
		g.fillRect( 0, AdScreen.adTop, AdScreen.screenWidth, adHeight );
		g.drawImage( ad.image, ( AdScreen.screenWidth >> 1 ), AdScreen.adTop, Graphics.TOP | Graphics.HCENTER );
	}

	public static int paintAdAt( Graphics g, int anchor )
	{
		if( ads == null || ads.isEmpty() )
		{
			return 0;
		}

		AdItem ad = (AdItem)ads.elementAt( 0 );

		if( ad == null || ad.image == null )
		{
			return 0;
		}

		int adHeight = ( ad.image ).getHeight();

		// A null Graphics lets callers measure the ad height without drawing anything.
		if( g == null )
		{
			return adHeight;
		}

		g.drawImage( ad.image, ( AdScreen.screenWidth >> 1 ), anchor, Graphics.TOP | Graphics.HCENTER );
		return adHeight;
	}

	public static void refreshAds()
	{
		update( false );
	}

	public static void update( boolean retainKeyLock )
	{
		if( midlet == null )
		{
			return;
		}

		Displayable dp = Display.getDisplay( midlet ).getCurrent();
		// Until an ad is present, adTop sits at the bottom edge of the current screen.
		AdScreen.adTop = dp.getHeight();

		if( retainKeyLock )
		{
			return;
		}

		if( ads != null && !ads.isEmpty() )
		{
			AdItem ad0 = (AdItem)ads.elementAt( 0 );

			if( ad0 == null )
			{
				return;
			}

			int adHeight = ( ad0.image ).getHeight();
			boolean portrait = dp.getHeight() > dp.getWidth();

			if( portrait )
			{
				// In portrait the strip is moved up so that it ends at the screen bottom: a
				// 320-pixel-high screen and a 50-pixel image give adTop 270.
				AdScreen.adTop = dp.getHeight() - adHeight;
				HG.paintAds( null );
			}

			// A refresh is due once the current time passes nextRefresh, and each branch pushes
			// the next one 90000 ms (90 s) ahead.
			if( nextRefresh < System.currentTimeMillis() )
			{
				if( nextRefresh == -1 ) //first time
				{
					nextRefresh = System.currentTimeMillis() + 90000;
				}
				else if( portrait ) //refresh in Portrait
				{
					nextRefresh = System.currentTimeMillis() + 90000;
					startLoader( false );
				}
				else //already Landscape. remove & refresh on Portrait switch
				{
					nextRefresh = System.currentTimeMillis() + 90000;
					// In landscape no fetch is started here; the queue is emptied and status 83 is
					// shown instead.
					HG.adQueue.removeAllElements();
					setStatus( 83 );
				}
			}
		}
	}

	public static void onClick()
	{
		if( ads == null || ads.isEmpty() )
		{
			return;
		}

		Displayable dp = Display.getDisplay( midlet ).getCurrent();
		boolean portrait = dp.getHeight() > dp.getWidth();

		if( HG.adPending || portrait )
		{
			AdItem ad = (AdItem)ads.elementAt( 0 );
			String url = ad.url;

			if( url != null )
			{
				try
				{
					// platformRequest returns true when the request can only be served after the
					// MIDlet exits, so the MIDlet is destroyed in that case.
					if( midlet.platformRequest( url ) )
					{
						midlet.destroyApp( false );
					}
				}
				catch( Exception e )
				{}
			}

			// A new ad is fetched after each handled click, whether or not the link could be
			// opened.
			startLoader( false );
			midlet.pauseApp();
		}
	}

	//--------------------------------------------------------------------------------------------------------
	// Support methods for the AdLoader
	//--------------------------------------------------------------------------------------------------------

	/**
	 * @return the ad source object used to fetch the ads
	 */
	static AdSource getSource()
	{
		return source;
	}

	/**
	 * Called by AdLoader when a new item has been received.
	 */
	static void addAd( Object ad )
	{
		if( ad == null )
		{
			return;
		}

		if( ad instanceof AdItem )
		{
			// Objects that are not AdItem instances are not added to the list.
			ads.addElement( ad );
		}

		// With an empty list the method returns before clearing loaderThread.
		if( ads.size() <= 0 )
		{
			setStatus( 85 );
			return;
		}
		else if( ads.size() > 1 )
		{
			// Only the newest ad is kept: adding B to [A] gives [A, B], then A is removed, leaving
			// [B].
			ads.removeElementAt( 0 );
		}

		loaderThread = null;
	}

	/**
	 * Called by AdLoader when loading fails.
	 */
	static Thread clearLoader( Thread thread )
	{
		return loaderThread = null;
	}

	static Vector getAds()
	{
		return ads;
	}

	static void postStatus( int status )
	{
		setStatus( status );
	}

}
