import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

//----------------------------------------------------------------------------------------------------------------------
// Runs the MIDlet in MicroEmulator's Headless host inside the test JVM, against the stand-in in stubs/.
//----------------------------------------------------------------------------------------------------------------------
class Host
{
	static final String URL_REQUEST = "MIDlet requests that the device handle the following URL: ";

	static HttpServer server;

	/**
	 * The URLs the program handed to the host, in order.
	 */
	static final List<String> requestedUrls = new CopyOnWriteArrayList<>();

	static void startServer() throws Exception
	{
		server = AdServer.start( 0 );
		// URLs the MIDlet asks the device to handle arrive as host messages with this prefix.
		Message.addListener( ( level, title, text, thrown ) ->
		{
			if( text != null && text.startsWith( URL_REQUEST ) )
			{
				requestedUrls.add( text.substring( URL_REQUEST.length() ) );
			}
		} );
	}

	/**
	 * The shipped descriptor, its ad server pointed at the stand-in.
	 */
	static String descriptor() throws Exception
	{
		return descriptor( server.getAddress().getPort() );
	}

	/**
	 * The shipped descriptor, its ad server pointed at this localhost port.
	 */
	static String descriptor( int port ) throws Exception
	{
		String jad = new String( Files.readAllBytes( Paths.get( "src/main/jad/HG.jad" ) ), StandardCharsets.UTF_8 );
		// ".*" stops at the end of the line, so only the URL value is replaced.
		return jad.replaceAll( "hg-ad-server-url: .*", "hg-ad-server-url: http://localhost:" + port + "/" );
	}

	/**
	 * Starts the program with this descriptor; returns once startApp has run.
	 */
	static void start( String jad, String... options ) throws Exception
	{
		File file = File.createTempFile( "HG-", ".jad" );
		file.deleteOnExit();
		Files.write( file.toPath(), jad.getBytes( StandardCharsets.UTF_8 ) );

		// The system class loader lets the tests read the same HG and AdScreen statics the MIDlet
		// sets.
		String[] args = { "HG", "--propertiesjad", file.getPath(), "--usesystemclassloader" };
		String[] all = new String[ args.length + options.length ];
		System.arraycopy( args, 0, all, 0, args.length );
		System.arraycopy( options, 0, all, args.length, options.length );
		Headless.main( all );
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static void waitFor( String what, BooleanSupplier condition ) throws InterruptedException
	{
		// Up to 100 tries of 100 ms, about 10 s; the final check still passes a condition that
		// becomes true late.
		for( int n = 0; n < 100 && !condition.getAsBoolean(); n++ )
		{
			Thread.sleep( 100 );
		}

		assertTrue( what, condition.getAsBoolean() );
	}
}
