package fr.evdaro.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread again and again, every half second, between start() and
 * stop().
 */
public class Blinker implements Runnable
{
	private static final long INTERVAL = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	public Blinker(Runnable task)
	{
		this.task = task;
	}

	public void start()
	{
		// Calling start twice does not post the task twice.
		if (!running)
		{
			running = true;
			handler.post(this);
		}
	}

	public void stop()
	{
		running = false;
		// removeCallbacks drops a pending run, and running = false stops one already dispatched
		// from posting again.
		handler.removeCallbacks(this);
	}

	@Override
	public void run()
	{
		if (running)
		{
			task.run();
			// The first run is immediate, and later runs come every INTERVAL milliseconds, on the
			// main thread.
			handler.postDelayed(this, INTERVAL);
		}
	}
}
