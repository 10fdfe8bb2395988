package zz.io;

/**
 * Background thread of the zz library, such as ZLog's server sender: a daemon, so its endless
 * loop never keeps the process alive. It waits and is woken on itself (wait, notifyAll).
 */
public class ZThread extends Thread
{
	public ZThread()
	{
		setDaemon(true);
	}
}
