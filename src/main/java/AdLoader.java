/*
 * Fetches one ad on a background thread: it asks AdManager's source for an ad and passes the
 * result to AdManager.addAd, showing status 80 when requested. On failure it clears the loader
 * reference. If no ad is already held, it then posts status 87 for a SecurityException or 85 for
 * any other exception.
 */
import java.io.IOException;

//----------------------------------------------------------------------------------------------------------------------
// Loads the next ad item from the ad source.
//----------------------------------------------------------------------------------------------------------------------
final class AdLoader implements Runnable
{
	private final boolean infoMessageNeeded;

	AdLoader( boolean infoMessageNeeded )
	{
		this.infoMessageNeeded = infoMessageNeeded;
	}

	public final void run()
	{
		try
		{
			AdManager.addAd( AdManager.getSource().fetchAd() );

			if( infoMessageNeeded )
			{
				HG.showStatus( 80 );
			}

			return;
		}
		catch( Exception e )
		{
			AdManager.clearLoader( null );

			if( AdManager.getAds() != null && AdManager.getAds().size() > 0 )
			{
				return; //ignore if ad present
			}

			if( e instanceof IOException )
			{
				AdManager.postStatus( 85 );
			}
			else if( e instanceof SecurityException )
			{
				AdManager.postStatus( 87 );
			}
			else
			{
				AdManager.postStatus( 85 );
			}
		}
	}
}
