/*
 * Runs SetRingtoneService on a bundled track with the alarm type. It checks the copy in the public
 * alarms directory, the media-store row and the default alarm setting, and checks that a missing
 * track gives ERROR and changes nothing. MediaProvider is registered under the MediaStore
 * authority in setUp. It keeps inserted rows in a static list and resolves an id URI back to its
 * row, so the test can read what the service inserted. setAlarm sends the intent and returns the
 * suffix of the first broadcast received.
 */
package fr.evdaro.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	/** The device's media store: keeps the rows inserted and answers their type and file. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Static so the tests can read rows directly. A row's id is its position plus one.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate()
		{
			// Runs when setupContentProvider creates the provider in each test's setUp, so no rows
			// carry over between tests.
			rows.clear();
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			rows.add(values);
			// The id is the list size after adding, so the first insert gives id 1 and the second
			// gives id 2.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		private ContentValues row(Uri uri)
		{
			// Id 1 maps to index 0; an id with no row throws IndexOutOfBoundsException.
			return rows.get((int) ContentUris.parseId(uri) - 1);
		}

		@Override
		public String getType(Uri uri)
		{
			return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
		{
			// Opens the path stored in the DATA column read-only, whatever mode is asked for.
			return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
				ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Queries get no cursor, and update and delete below change nothing.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}
	}

	private final ServiceHost host = new ServiceHost();
	private final List<Intent> received = host.listen("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET",
		"fr.evdaro.quranmp3.SetRingtoneService.ERROR");

	@Before
	public void setUp()
	{
		// Reports external storage as mounted, so the public alarms directory is writable for the
		// copy.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Routes media-store URIs to MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	private String setAlarm(String file) throws Exception
	{
		Intent intent = new Intent(host.app, SetRingtoneService.class);
		intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM",
			new AudioItem("Tone", "", file, AudioItem.Type.FILE));
		// The track is looked up under the Audio38654 folder, where the copied asset is checked to
		// come from.
		intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", "Audio38654");
		intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
		host.app.startService(intent);
		// Waits up to 10 seconds for either of the two broadcasts.
		assertTrue(host.runUntil(10000, () -> !received.isEmpty()));
		// Strips the prefix, leaving "RINGTONE_SET" or "ERROR".
		return received.get(0).getAction().replace("fr.evdaro.quranmp3.SetRingtoneService.", "");
	}

	@Test
	public void bundledTrackBecomesTheDefaultAlarm() throws Exception
	{
		assertEquals("RINGTONE_SET", setAlarm("opening.wav"));
		// The copy is expected in the public alarms directory under the track's own file name.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "opening.wav");
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio38654/opening.wav")),
			Files.readAllBytes(copy.toPath()));
		Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM);
		// The default alarm URI's id leads back to the inserted row: id 1 is rows.get(0).
		ContentValues row = MediaProvider.rows.get((int) ContentUris.parseId(alarm) - 1);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
	}

	@Test
	public void missingTrackIsAnErrorAndChangesNothing() throws Exception
	{
		assertEquals("ERROR", setAlarm("missing.wav"));
		// No default alarm is set, and no file named after the missing track was created.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
			"missing.wav").exists());
	}
}
