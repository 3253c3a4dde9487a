/*
 * Holds one fetched ad's image and its click-through link.
 */
import javax.microedition.lcdui.Image;

public final class AdItem
{
	Image	image;
	String	url;

	public AdItem( String text, Image image, String url )
	{
		this.image = image;
		this.url = url;
	}
}
