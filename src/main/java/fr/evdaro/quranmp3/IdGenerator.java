package fr.evdaro.quranmp3;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids that differ from each other within the process, e.g. for request codes of PendingIntents.
 */
public final class IdGenerator
{
	private static final AtomicInteger last = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int next()
	{
		// The first id is 1; past Integer.MAX_VALUE the count wraps to negative values.
		return last.incrementAndGet();
	}
}
