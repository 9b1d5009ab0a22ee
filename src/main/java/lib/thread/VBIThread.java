package lib.thread;

/**
 * A thread of the library: a daemon, so it never keeps the application running.
 */
public class VBIThread extends Thread {
	public VBIThread(Runnable ao_runnable) {
		super(ao_runnable);
		setDaemon(true);
	}

	/**
	 * Interrupts the thread and, when a time (ms) is given, waits that long for it to end.
	 */
	public void Interrupt(Long an_timeout) {
		interrupt();
		if (an_timeout != null)
			try {
				join(an_timeout);
			}
			catch (InterruptedException lo_exception) {
				Thread.currentThread().interrupt();
			}
	}
}
