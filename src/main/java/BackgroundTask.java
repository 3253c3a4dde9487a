/**
 * Loads one AdScreen item on its own thread, which the constructor starts. The shared static
 * progress value is set to 0 before the load and to 100 after it.
 */
public final class BackgroundTask extends Thread
{
	private AdScreen owner;
	private int index = -1;

	public BackgroundTask( AdScreen owner, int index )
	{
		this.owner = owner;
		this.index = index;
		this.start();
	}

	static int progress = 0;

	public final void run()
	{
		progress = 0;

		AdScreen.loadItem( index );

		// Finally, report task completion
		progress = 100;
	}
}
