/*
 * Builds extra menu entries from the MIDlet descriptor properties menu-item-N-name, -link, -prio
 * and -icon, and opens their links on request. init stores the MIDlet and loads these properties
 * into a Hashtable on its first call only. It then adds the items to the HG menu on every call.
 * getItemLink and the name and priority lookups read from that table, so init must run before
 * them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MenuManager
{
	private static Hashtable menuItems;
	private static int menuCount = 0;
	private static HG midlet = null;
	private static boolean opened = false;

	/**
	* Initializes the class.
	*/
	public static void init( HG theMidlet )
	{
		if( theMidlet == null )
		{
			return;
		}

		midlet = theMidlet;

		if( menuItems == null )
		{
			menuItems = new Hashtable();
			// loadMenu returns 5, its loop bound, whatever number of complete items it found, and
			// layoutMenu skips the indices that have no link.
			menuCount = loadMenu();
		}

		layoutMenu();
	}

	//--------------------------------------------------------------------------------------------------------
	private static int loadMenu()
	{
		int i = 0;

		// Only indices 0 to 4 are read.
		for( i = 0; i < 5; i++ )
		{
			String name = getProperty( "menu-item-" + String.valueOf( i ) + "-name" );
			String link = getProperty( "menu-item-" + String.valueOf( i ) + "-link" );
			String prio = null;
			String icon = null;

			// An item needs both a name and a link; without them its priority and icon are not
			// read either.
			if( name != null && link != null )
			{
				menuItems.put( "menu-item-" + String.valueOf( i ) + "-name", name );
				menuItems.put( "menu-item-" + String.valueOf( i ) + "-link", link );
			}
			else //skip incomplete items
			{
				continue;
			}

			prio = getProperty( "menu-item-" + String.valueOf( i ) + "-prio" );

			if( prio != null )
			{
				menuItems.put( "menu-item-" + String.valueOf( i ) + "-prio", prio ); //used as integer
			}

			icon = getProperty( "menu-item-" + String.valueOf( i ) + "-icon" );

			if( icon != null )
			{
				// An icon that cannot be loaded is dropped, and the item is kept without it.
				try
				{
					Image img = Image.createImage( "/" + icon );
					menuItems.put( "menu-item-" + String.valueOf( i ) + "-icon", img );
				}
				catch( Exception e )
				{}
			}
		}

		return i;
	}

	private static void layoutMenu()
	{
		int i = menuCount;

		// Indices are walked from the highest down to 0.
		while( --i >= 0 )
		{
			if( getItemLink( i ) != null )
			{
				if( getItemPriority( i ) != -1 )
				{
					// The name value is passed as an integer, so it must be numeric text such as
					// "12".
					HG.addMenuItem( 0, getItemPriority( i ), parseItemName( i ), 204, 101, i );
				}
				else
				{
					// Items without a priority go to the end of the menu.
					HG.addMenuItem( 0, HG.menuTable[ 0 ].length / 4, parseItemName( i ), 204, 101, i );
				}
			}
		}
	}

	//--------------------------------------------------------------------------------------------------------

	public static String getItemLink( int id )
	{
		return (String)menuItems.get( "menu-item-" + String.valueOf( id ) + "-link" );
	}

	private static int parseItemName( int id )
	{
		String n = (String)menuItems.get( "menu-item-" + String.valueOf( id ) + "-name" );
		// Integer.valueOf throws NumberFormatException for a name that is not numeric.
		return Integer.valueOf( n ).intValue();
	}

	private static int getItemPriority( int id )
	{
		if( menuItems.containsKey( "menu-item-" + String.valueOf( id ) + "-prio" ) )
		{
			String p = (String)menuItems.get( "menu-item-" + String.valueOf( id ) + "-prio" );
			return Integer.valueOf( p ).intValue();
		}

		// -1 marks an item with no priority property.
		return -1;
	}

	private static String getProperty( String key )
	{
		if( key == null || key.equals( "" ) || key.equals( "null" ) )
		{
			return null;
		}

		try
		{
			return midlet.getAppProperty( key );
		}
		catch( Exception e )
		{
			return null;
		}
	}

	public static void openLink( String url )
	{
		if( url == null )
		{
			return;
		}

		try
		{
			// A true result means the link is opened only after the MIDlet exits, so the MIDlet is
			// destroyed.
			if( midlet.platformRequest( url ) )
			{
				midlet.destroyApp( false );
			}
		}
		catch( Exception e )
		{}
	}
}
