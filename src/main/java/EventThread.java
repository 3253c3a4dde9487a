/*
 * Runs a loop that, every 100 ms, fires due HG timers and hands queued key codes to
 * HG.handleEvent. Other threads add keys to the shared static queue through enqueue. Each pass
 * handles only the keys present when it began, and while HG.busy is set it leaves them queued and
 * calls HG.flush instead.
 */
import java.util.Vector;

/**
 * Runs due timers and passes queued key events to the MIDlet.
 */
public final class EventThread extends Thread
{
	private static Vector queue;
	static boolean running = false;
	private static boolean pending = false;
	private static boolean ready = false;
	private static int tick = 0;

	public static void enqueue( int keyCode )
	{
		if( queue == null )
		{
			queue = new Vector( 1, 1 );
		}

		if( ready )
		{
			pending = false;
		}

		queue.addElement( new Integer( keyCode ) );
	}

	public static void dispatch( int keyCode )
	{
		if( keyCode >= 0 )
		{
			HG.sendEvent( keyCode );
		}
	}

	public final void run()
	{
		Integer key;

		for( ;; )
		{
			// Exceptions anywhere in a pass are swallowed, so the loop keeps running.
			try
			{
				tick++;

				ready = false;
				running = true;

				int qs = ( queue == null ) ? 0 : queue.size();

				if( HG.timersActive )
				{
					long time = System.currentTimeMillis();

					for( int j = 0; j < HG.timerCount; j++ )
					{
						// A timer is due when its deadline is positive and has passed and its
						// state is not 1; setting the deadline to -1 stops it firing again.
						if( HG.timerDeadlines[ j ] > 0 && time >= HG.timerDeadlines[ j ] && HG.timerStates[ j ] != 1 )
						{
							HG.timerDeadlines[ j ] = -1;
							int timerId = HG.timerIds[ j ][ 0 ];

							if( HG.timerStates[ j ] == 0 )
							{
								HG.fireTimer( timerId );
								HG.timerStates[ j ] = 2;

								HG.resetTimer( j );
							}
						}
					}
				}

				if( qs > 0 && !HG.busy )
				{
					// qs was read before the timers ran, so keys added during this pass wait for
					// the next one.
					for( int i = 0; i < qs; i++ )
					{
						key = (Integer)queue.elementAt( 0 );
						queue.removeElementAt( 0 );
						HG.handleEvent( key.intValue() );
					}
				}

				if( HG.busy )
				{
					HG.flush();
				}

				ready = true;
				sleep( 100 );
			}
			catch( Exception e )
			{}
		}
	}

}
