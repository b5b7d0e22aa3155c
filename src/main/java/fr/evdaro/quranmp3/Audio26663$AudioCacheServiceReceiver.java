package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Accepts audio cache broadcasts and takes no action on any of them.
 */
public class Audio26663$AudioCacheServiceReceiver
extends
BroadcastReceiver
{
	Audio26663 activity;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Audio cache broadcasts need no handling here.
	}
}
