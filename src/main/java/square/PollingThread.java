package square;

/**
 * Repeats a pending key. After each delay it passes the key to the listener until the key is
 * acknowledged or the thread is stopped.
 */
public class PollingThread extends Thread
{
	private int pending;
	private boolean stopped;
	private final TriggerListener listener;
	private long delayMillis;

	public PollingThread(TriggerListener listener)
	{
		this.pending = 0;
		this.listener = listener;
	}

	public void stopPolling()
	{
		this.stopped = true;
	}

	public int getPending()
	{
		return this.pending;
	}

	public void setDelay(long delayMillis)
	{
		this.delayMillis = delayMillis;
	}

	public void setPending(int key)
	{
		this.pending = key;
	}

	public void acknowledge(int key)
	{
		if (key == this.pending) {
			this.pending = 0;
		}
	}

	public void run()
	{
		while (!stopped) {
			// A pending value of 0 means no key. The thread spins with yield until a key is set or
			// stopPolling is called.
			while ((pending == 0) && (!stopped)) {
				yield();
			}
			try {
				sleep(delayMillis);
			} catch (Exception e) {
			}
			// Only positive keys are reported; acknowledging in the meantime suppresses the call.
			if (pending > 0) {
				listener.onTrigger(pending);
			}
		}
	}
}
