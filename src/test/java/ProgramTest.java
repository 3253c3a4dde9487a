/*
 * Runs the program once for the whole class, with a fourth menu item that has no link, and drives
 * it through host key, pointer and size events. Because every test shares that one start, each
 * test resets the selection, the timer slot or the ad state it relies on, and waits for the
 * program rather than assuming when the event thread acts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

//----------------------------------------------------------------------------------------------------------------------
// The start, keys, timers, menu links, ad clicks and orientation, on one start of the program, from the shipped
// descriptor with an incomplete menu item.
//----------------------------------------------------------------------------------------------------------------------
public class ProgramTest
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		Host.startServer();
		// The appended item has a name but no link.
		Host.start( Host.descriptor() + "menu-item-3-name: 103\n" );
	}

	private static void press( int gameAction )
	{
		// Maps the game action to this device's key code, which the program turns back into the
		// action.
		Host.display().keyPressed( HG.screen.getKeyCode( gameAction ) );
	}

	@Test
	public void startShowsScreenLoadsTextsAndHandsKeysToHG() throws Exception
	{
		Host.waitFor( "the screen shown", () -> Host.display().getCurrent() == HG.screen );
		Host.waitFor( "text table 0 loaded, busy cleared", () -> !HG.busy );
		assertEquals( "Loading ad", AdScreen.texts.get( 81 ) );

		// Tests share one start, so the selection may be left over.
		HG.selection = 0;
		press( Canvas.DOWN );
		Host.waitFor( "the key reached HG", () -> HG.selection == 1 );
	}

	@Test
	public void keysWaitWhileBusyAndDueTimerFiresThenIsRearmed() throws Exception
	{
		Host.waitFor( "started", () -> !HG.busy );
		HG.selection = 0;
		// With progress below 100, flush keeps busy set, so the pressed key must not move the
		// selection.
		BackgroundTask.progress = 0;
		HG.busy = true;
		press( Canvas.DOWN );
		Thread.sleep( 500 );
		assertEquals( "the key waits while busy", 0, HG.selection );
		BackgroundTask.progress = 100;
		Host.waitFor( "the key handled once not busy", () -> !HG.busy && HG.selection == 1 );

		// The ad-update timer sets adTop again when it fires; a stopped timer does not fire
		HG.timerStates[ 0 ] = 1;
		// A deadline of 1 ms is long past, so only state 1 keeps the slot from firing.
		HG.timerDeadlines[ 0 ] = 1;
		AdScreen.adTop = -1;
		Thread.sleep( 500 );
		assertEquals( "a stopped timer fired", -1, AdScreen.adTop );

		// Taken before the slot is re-enabled, so the re-armed deadline must be at least the 1000
		// ms period later.
		long due = System.currentTimeMillis();
		HG.timerStates[ 0 ] = 0;
		Host.waitFor( "the due timer fired", () -> AdScreen.adTop != -1 );
		Host.waitFor( "re-armed", () -> HG.timerStates[ 0 ] == 0 && HG.timerDeadlines[ 0 ] >= due + 1000 );
	}

	@Test
	public void descriptorLinksListedInPrioOrderAndOpenedByKeys() throws Exception
	{
		// Item 3 has no link; items 0 and 2 have prios 0 and 1; item 1 has none and comes last
		assertArrayEquals( new int[] { 100, 204, 101, 0, 102, 204, 101, 2, 101, 204, 101, 1 }, HG.menuTable[ 0 ] );

		Host.waitFor( "started", () -> !HG.busy );
		HG.selection = 0;
		int urls = Host.requestedUrls.size();
		press( Canvas.DOWN );
		press( Canvas.FIRE );
		Host.waitFor( "the link handed to the host", () -> Host.requestedUrls.size() == urls + 1 );
		assertEquals( "http://localhost:8080/help", Host.requestedUrls.get( urls ) );
	}

	private static void waitForBannerAtBottom() throws InterruptedException
	{
		Host.waitFor( "banner at the bottom", () -> !HG.adQueue.isEmpty() && !AdManager.isLoading()
			&& AdScreen.adTop == HG.screen.getHeight() - AdServer.BANNER_HEIGHT );
	}

	@Test
	public void tapOnBannerHandsClickUrlToHostAndLoadsNextAd() throws Exception
	{
		waitForBannerAtBottom();
		int requests = AdServer.adRequests.size();
		int urls = Host.requestedUrls.size();

		// A tap at y 0 lies above adTop and must not click.
		Host.display().pointerPressed( 1, 0 );
		Host.display().pointerPressed( 1, HG.screen.getHeight() - 1 );
		Host.waitFor( "next ad requested", () -> AdServer.adRequests.size() == requests + 1 );
		Host.waitFor( "click URL handed to the host", () -> Host.requestedUrls.size() > urls );
		assertEquals( "only the tap on the banner clicks", urls + 1, Host.requestedUrls.size() );
		// Client id 1 is the first the server assigned in this JVM.
		assertEquals( "http://localhost:" + Host.server.getAddress().getPort() + "/click?aid=1001&cid=1", Host.requestedUrls.get( urls ) );
	}

	/**
	 * Lets the 90 seconds between two ads pass at once.
	 */
	private static void let90SecondsPass() throws Exception
	{
		Field nextRefresh = AdManager.class.getDeclaredField( "nextRefresh" );
		nextRefresh.setAccessible( true );
		// Setting the private static field through reflection to 1 ms makes the next refresh
		// already due.
		nextRefresh.setLong( null, 1 );
	}

	@Test
	public void timerRefreshesBannerEvery90SecondsAndLandscapeRemovesIt() throws Exception
	{
		waitForBannerAtBottom();
		int requests = AdServer.adRequests.size();
		// 2.5 s spans at least two one-second timer ticks, and none of them may request an ad.
		Thread.sleep( 2500 );
		assertEquals( "a new ad within 90 s", requests, AdServer.adRequests.size() );

		let90SecondsPass();
		Host.waitFor( "new ad in portrait", () -> AdServer.adRequests.size() == requests + 1 && !AdManager.isLoading() );

		J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle portrait = display.getDisplayRectangle();
		// At 320 by 240 the width exceeds the height, so the screen is in landscape.
		display.setDisplayRectangle( new Rectangle( 0, 0, 320, 240 ) );
		Host.display().sizeChanged();
		let90SecondsPass();
		Host.waitFor( "banner removed in landscape", () -> HG.adQueue.isEmpty() && HG.statusText == 83 );

		display.setDisplayRectangle( portrait );
		// Back in portrait, with the queue empty and nothing loading, AdScreen.sizeChanged
		// requests a new ad.
		Host.display().sizeChanged();
		Host.waitFor( "new ad back in portrait", () -> AdServer.adRequests.size() == requests + 2 && !HG.adQueue.isEmpty() );
		// The new request carries the restored portrait width.
		assertEquals( "176", AdServer.adRequests.get( requests + 1 ).get( "w" ) );
	}
}
