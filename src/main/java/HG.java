/*
 * Starts the program once and holds the static state that the screen, the menu, the ads and the
 * event thread share. startApp shows an AdScreen, sets busy while a BackgroundTask loads text
 * table 0, sets up menus and ads, arms timer slot 0 and starts the EventThread. Keys reach
 * handleEvent, which moves the selection through menu 0 or opens the selected item's link. Each
 * record lives alone in its own record store: openRecord fills inStream for reading, and
 * beginWrite followed by writes to outStream and then commitRecord saves one.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

//----------------------------------------------------------------------------------------------------------------------
// The MIDlet: starts the screen, the menu, the ads and the event thread, and holds the state they share.
//----------------------------------------------------------------------------------------------------------------------
public final class HG extends MIDlet
{
	static AdScreen screen;
	/**
	 * MIDP may call startApp again after pauseApp, so a second call returns before it builds a
	 * second screen or event thread.
	 */
	private boolean started = false;

	static int statusText;
	static boolean adPending = false;
	static Vector adQueue;

	/**
	 * Each menu holds four ints an item: text id, action, arg, param. Menu 0 is the one the screen lists.
	 */
	static int[][] menuTable = new int[ 1 ][ 0 ];
	static int selection = 0;

	/**
	 * Cleared only by flush, once BackgroundTask.progress reaches 100.
	 */
	static boolean busy = false;

	/**
	 * Slot 0 is the ad-update timer: id 0, run once a second.
	 */
	static boolean timersActive = false;
	static int timerCount = 1;
	/**
	 * Parallel to timerStates and timerIds and indexed by slot: each holds the absolute time in ms
	 * at which that slot is next due.
	 */
	static long[] timerDeadlines = new long[ 1 ];
	static int[] timerStates = new int[ 1 ];
	/**
	 * Per slot, { timer id, period in ms }; resetTimer adds the period to the current time.
	 */
	static int[][] timerIds = { { 0, 1000 } };

	/**
	 * These streams are shared, so only one record can be read or written at a time.
	 */
	static ByteArrayInputStream byteInStream;
	static DataInputStream inStream;
	static ByteArrayOutputStream byteOutStream;
	static DataOutputStream outStream;

	public void startApp()
	{
		if( started )
		{
			return;
		}

		started = true;
		screen = new AdScreen();
		Display.getDisplay( this ).setCurrent( screen );

		// Keys wait until text table 0 is loaded
		busy = true;
		new BackgroundTask( screen, 0 );

		MenuManager.init( this );
		AdManager.init( this, screen );
		adQueue = AdManager.getAds();

		// The first deadline is set before timersActive lets the timers run.
		resetTimer( 0 );
		timersActive = true;
		new EventThread().start();
	}

	public void pauseApp()
	{}

	public void destroyApp( boolean unconditional )
	{
		notifyDestroyed();
	}

	static void showStatus( int id )
	{
		statusText = id;
		screen.repaint();
	}

	/**
	 * With a null Graphics only repaints the screen.
	 */
	static void paintAds( Graphics g )
	{
		if( g == null )
		{
			screen.repaint();
			return;
		}

		AdManager.paintAd( g );
	}

	/**
	 * A position past the end of the menu appends the item.
	 */
	static void addMenuItem( int menu, int pos, int text, int action, int arg, int param )
	{
		int[] items = menuTable[ menu ];
		// Clamps to the item count, then turns it into an int offset: with two items (length 8),
		// pos 5 gives at = 8, so the item is appended, while pos 1 gives at = 4 and the old item 1
		// moves to 8..11.
		int at = Math.min( pos, items.length / 4 ) * 4;
		int[] grown = new int[ items.length + 4 ];

		System.arraycopy( items, 0, grown, 0, at );
		grown[ at ] = text;
		grown[ at + 1 ] = action;
		grown[ at + 2 ] = arg;
		grown[ at + 3 ] = param;
		System.arraycopy( items, at, grown, at + 4, items.length - at );
		menuTable[ menu ] = grown;
	}

	//--------------------------------------------------------------------------------------------------------
	// Events and timers, run by the EventThread
	//--------------------------------------------------------------------------------------------------------

	static void handleEvent( int keyCode )
	{
		int[] items = menuTable[ 0 ];
		int action = screen.getGameAction( keyCode );

		if( action == Canvas.UP && selection > 0 )
		{
			selection--;
		}
		else if( action == Canvas.DOWN && selection < items.length / 4 - 1 )
		{
			selection++;
		}
		else if( action == Canvas.FIRE && selection < items.length / 4 && items[ selection * 4 + 1 ] == 204 )
		{
			MenuManager.openLink( MenuManager.getItemLink( items[ selection * 4 + 3 ] ) );
		}

		screen.repaint();
	}

	static void sendEvent( int keyCode )
	{
		handleEvent( keyCode );
	}

	static void flush()
	{
		if( BackgroundTask.progress == 100 )
		{
			busy = false;
		}

		screen.repaint();
	}

	static void fireTimer( int timerId )
	{
		if( timerId == 0 )
		{
			AdManager.refreshAds();
		}
	}

	static void resetTimer( int slot )
	{
		// For example, a 1000 ms period armed at time T makes the slot due at T + 1000, with state
		// 0.
		timerDeadlines[ slot ] = System.currentTimeMillis() + timerIds[ slot ][ 1 ];
		timerStates[ slot ] = 0;
	}

	//--------------------------------------------------------------------------------------------------------
	// Records: record id is the only record of the record store "record-<id>"
	//--------------------------------------------------------------------------------------------------------

	static boolean isStored( int id )
	{
		try
		{
			// Without the create flag, opening a missing store throws, and any exception counts as
			// not stored.
			RecordStore.openRecordStore( "record-" + id, false ).closeRecordStore();
			return true;
		}
		catch( Exception e )
		{
			return false;
		}
	}

	static void openRecord( int id ) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore( "record-" + id, false );
		// The bytes are taken before the store closes, so reading needs no open store.
		byteInStream = new ByteArrayInputStream( store.getRecord( 1 ) );
		inStream = new DataInputStream( byteInStream );
		store.closeRecordStore();
	}

	static void beginWrite()
	{
		byteOutStream = new ByteArrayOutputStream();
		outStream = new DataOutputStream( byteOutStream );
	}

	static void commitRecord( int id ) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore( "record-" + id, true );
		byte[] data = byteOutStream.toByteArray();

		// A new store gets its first record through addRecord, which RMS numbers 1; after that,
		// record 1 is overwritten.
		if( store.getNumRecords() == 0 )
		{
			store.addRecord( data, 0, data.length );
		}
		else
		{
			store.setRecord( 1, data, 0, data.length );
		}

		store.closeRecordStore();
	}
}
