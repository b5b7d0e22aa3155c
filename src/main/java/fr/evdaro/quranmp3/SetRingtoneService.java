/*
 * Runs each request on the IntentService worker thread, one intent at a time. It reads the track,
 * folder and sound type from the extras and copies the track's bytes into the matching public
 * folder. It then registers the copy in the media store and makes it the default for that type. It
 * always broadcasts one result action with the type attached, whether the steps succeed or fail.
 */
package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (AUDIO_ITEM: a bundled file inside AUDIO_FOLDER, or a file at a URL) into the
 * public folder of RINGTONE_TYPE on external storage, adds it to the media store and makes it the
 * default ringtone, notification sound or alarm; answers RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService
{
	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER");
		// Without this extra the track becomes the phone ringtone.
		int type = intent.getIntExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step through the media store insert succeeds.
		String result = "ERROR";
		try
		{
			// Any type other than alarm or notification goes to the Ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// An existing folder is fine; if it cannot be made, opening the output stream below
			// throws an IOException.
			dir.mkdirs();
			// The file is named after the last path segment, so "x/001.mp3" gives "001.mp3". A uri
			// without '/' gives index -1 + 1 = 0 and keeps the whole uri.
			File file = new File(dir, item.uri.substring(item.uri.lastIndexOf('/') + 1));
			// A bundled track is opened as the asset folder + "/" + uri, e.g. "sura/001.mp3",
			// while a remote one is read from its URL. Both streams close before the media store
			// sees the file.
			try (InputStream in = item.isLocal()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			}
			// The MIME type is guessed from the file extension, and audio/mpeg is used when the
			// extension is unknown.
			String mimeType = URLConnection.guessContentTypeFromName(file.getName());
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Only the flag matching the chosen type is true, so the sound is listed under that
			// one kind.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			// The content uri is picked from the file's path. A null result means the insert was
			// refused, and the result then stays ERROR.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			if (uri != null)
			{
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Any I/O or runtime failure, including a missing item extra, leaves ERROR and still
			// reaches the broadcast.
			e.printStackTrace();
		}
		// The action ends in RINGTONE_SET or ERROR, and the type extra tells the receiver which
		// sound it concerns.
		Intent broadcast = new Intent("fr.evdaro.quranmp3.SetRingtoneService." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
