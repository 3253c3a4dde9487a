import java.io.IOException;

//----------------------------------------------------------------------------------------------------------------------
// Interface that defines a source for ads.
//----------------------------------------------------------------------------------------------------------------------

public interface AdSource
{
	/**
	* This method must return an instance of AdItem in order
	* for it to be used by the ad manager.
	*/
	public Object fetchAd() throws IOException;

	/**
	* Sets the base URL of the ad server, used as the prefix
	* of the ad request URL.
	*/
	public void setServerUrl( String url );

}
