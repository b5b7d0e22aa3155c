/*
 * Receives broadcasts on behalf of an Audio25672 screen, whose reference it keeps in the
 * package-visible activity field.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25672$AudioCacheServiceReceiver extends BroadcastReceiver {
	
   Audio25672 activity;

   @Override
   public void onReceive(Context context, Intent intent) {

	   Audio25672 activity = this.activity;
      
   }
   
}
