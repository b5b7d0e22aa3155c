/*
 * Applies the replies of Audio25664_PlaylistManager to the activity. A loaded or expanded playlist
 * replaces the one on screen, keeps the shuffle and repeat modes stored in preferences, takes over
 * the service's current track, and refreshes the list and the mode icons. A load that returns
 * nothing starts an expansion. A successful expansion, or an ERROR_EXPANDING status, removes the
 * refresh progress action.
 */
package fr.evdaro.quranmp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio25664$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio25664 activity;

	public Audio25664$PlaylistManagerReceiver(final Audio25664 activity)
	{
		this.activity = activity;
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Audio25664 activity = this.activity;

		String action = intent.getAction();
		// Set to true when the service has no playlist or is playing the same list as the one
		// shown; in that case the new playlist is handed to the service again after updateTrack.
		boolean wasPlayingSame = false;

		if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// This check runs before activity.playlist is replaced, so it compares the service's
			// playlist with the old playlist, not with the incoming one.
			if ((activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist()
							.isSameAs(activity.playlist))))
			{
				wasPlayingSame = true;
			}

			// The modes are read from preferences before the swap and then set on the incoming
			// playlist, so they override whatever modes the parceled playlist carried.
			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getShuffleMode();

			// Retrieve the playlist from the intent.

			Playlist newPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(playlistMode);

				// Update the current track index with that of the previous playlist.

				activity.updateTrack(activity.playlist);

				activity.restoreListState(activity.getListView());

				// Update the playlist mode and repeat mode icons.

				activity.updateShuffleIcon(activity.getShuffleMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

				// Save the new playlist.

				activity.savePlaylist();

				// wasPlayingSame implies that audioService was non-null when it was checked, which
				// is why no null test is made here.
				if (wasPlayingSame)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}

				// Update the seek bar, time indicators, etc.

				activity.updateSeekBar();

				ProgressTicker seekHelper;

				if ((activity.audioService != null)
						&& (activity.audioService.getPlayerState() == PlayerState.Paused))
				{
					seekHelper = activity.seekHelper;

					if (seekHelper != null)
					{
						seekHelper.stop();
					}
				}
			}
		}
		else if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// When no saved playlist came back, a fresh playlist is built and sent for expansion;
			// expandPlaylist also shows the progress action.
			activity.expandPlaylist();
		}
		else if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			if ((activity.audioService != null)
					&& ((activity.audioService.getPlaylist() == null) || (activity.audioService.getPlaylist()
							.isSameAs(activity.playlist))))
			{
				wasPlayingSame = true;
			}

			RepeatMode repeatMode = activity.getRepeatMode();
			PlaylistMode playlistMode = activity.getShuffleMode();

			// Retrieve the playlist from the intent.

			Playlist newPlaylist = intent.getParcelableExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST");

			if (newPlaylist != null)
			{
				activity.playlist = newPlaylist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setShuffleMode(playlistMode);

				// Update the current track index with that of the previous playlist.

				activity.updateTrack(activity.playlist);

				activity.restoreListState(activity.getListView());

				// Update the playlist mode and repeat mode icons.

				activity.updateShuffleIcon(activity.getShuffleMode());
				activity.updateRepeatIcon(activity.getRepeatMode());

				if (wasPlayingSame)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.reset();
				}
			}

			// The progress action is hidden even when the intent carried no playlist, so the
			// spinner never stays up after an expansion reply.
			activity.hideProgressAction();
		}
		else if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to do once the playlist is saved.
		}
		else if ("fr.evdaro.quranmp3.Audio25664.PlaylistManager.broadcast.ERROR".equals(action))
		{
			// The ERROR extra holds a PlaylistStatus name; PlaylistStatus.valueOf throws on an
			// unknown name, and statuses other than ERROR_EXPANDING cause no change.
			String temp = intent.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.STATUS");

			if (temp != null)
			{
				PlaylistStatus status = PlaylistStatus.valueOf(temp);

				switch (status)
				{
				case ERROR_EXPANDING:
				{
					activity.hideProgressAction();
					break;
				}
				}
			}
		}
	}
}
