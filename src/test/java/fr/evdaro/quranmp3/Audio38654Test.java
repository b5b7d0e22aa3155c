/*
 * Robolectric tests drive the Audio38654 screen through row taps, buttons, row context menus and
 * the toolbar menu. They check its texts, toasts and dialogs, and the AudioService state reached
 * through host. setUp makes every track last 65 seconds and answers binds with AudioService. Tests
 * that need a remote track first write a saved playlist file and serve its content from a
 * TestServer. After each user action the helpers call host.runUntil before the screen is read.
 */
package fr.evdaro.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio38654Test
{
	/**
	 * The helpers share it; its app is the context for preferences, intents, permissions and
	 * system services.
	 */
	final ServiceHost host = new ServiceHost();
	/**
	 * The activity of the latest launch; each launch replaces it, so helpers always act on the
	 * newest screen.
	 */
	Activity screen;

	@Before
	public void setUp()
	{
		// The device's decoder: every track lasts 65 seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		// Tests later fetch this service with host.service and read its position and its repeat
		// and shuffle modes.
		host.answerBindWith(AudioService.class);
	}

	void launch() throws Exception
	{
		// Each call starts a new screen through host, and later helpers act on it.
		screen = host.launch().get();
	}

	String text(int id)
	{
		// The view must be a TextView, and a missing id makes getText throw NullPointerException.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id)
	{
		// Only VISIBLE counts, so INVISIBLE and GONE both read as hidden, which the blink check
		// relies on.
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		// A zero limit with a condition that is true from the start, so no time is waited before
		// the assertions.
		host.runUntil(0, () -> true);
	}

	void tapRow(int position) throws Exception
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		// The row must already have a view holder, because findViewHolderForAdapterPosition
		// returns null for a row that is not laid out.
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.runUntil(0, () -> true);
	}

	void elapse(long millis)
	{
		// Moves the main looper's clock forward and runs what falls due, which drives the screen's
		// position updates and the pause blink.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void listsTheExpandedPlaylist() throws Exception
	{
		launch();
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// The bundled playlist expands to four AudioItems, and their titles must come in this
		// order.
		assertEquals(4, adapter.getItemCount());
		String[] titles = { "Opening tone", "Low tone", "High tone", "Closing tone" };
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
	}

	@Test
	public void tapPlaysAndPauseBlinksTheTime() throws Exception
	{
		launch();
		tapRow(1);
		assertEquals("Low tone", text(R.id.track_title));
		// The 65000 ms from setUp is 65 s, one minute and five seconds, so the total reads 1:05.
		assertEquals("1:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
		elapse(2100);
		// After 2100 ms the time shows whole seconds (2100 / 1000 = 2, so 0:02), while the seek
		// bar keeps milliseconds, at least 2000.
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

		click(R.id.pause);
		assertTrue(shown(R.id.play));
		assertTrue(!shown(R.id.pause));
		// The visibility at the moment of pause is the reference: it must flip after 500 ms and be
		// back after another 500 ms.
		boolean visible = shown(R.id.time_current);
		elapse(500);
		assertNotEquals(visible, shown(R.id.time_current));
		elapse(500);
		assertEquals(visible, shown(R.id.time_current));
	}

	@Test
	public void nextPreviousAndSeekBarDrag() throws Exception
	{
		launch();
		tapRow(1);
		// Row 1 is Low tone, so next goes to High tone and prev returns to Low tone.
		click(R.id.next);
		assertEquals("High tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low tone", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The listener is called as a user drag would call it (fromUser true) at 30000 ms; the
		// service must seek there, and the time must read 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.runUntil(0, () -> true);
		assertEquals(30000, host.service(AudioService.class).getPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void withoutPlaylistPrevAndNextSayNoPlaylist() throws Exception
	{
		// The playlist manager is still busy: the screen waits for its playlist
		host.app.getSharedPreferences("fr.evdaro.quranmp3.Audio38654.PlaylistManager", Context.MODE_PRIVATE)
			.edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
		launch();
		click(R.id.prev);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
		// The toast is reset between the clicks, so the second check can't pass on the first
		// toast.
		ShadowToast.reset();
		click(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}

	Menu optionsMenu()
	{
		// The options menu is read from the toolbar with id toolbar.
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	void chooseOption(int id) throws Exception
	{
		// Runs the item as a tap on it would.
		optionsMenu().performIdentifierAction(id, 0);
		host.runUntil(0, () -> true);
	}

	/** Builds the row menu as a long press does and chooses its entry of the group. */
	void chooseRowMenu(int position, int group) throws Exception
	{
		// Unlike the overload that takes a built menu, this one lets the host run afterwards, so
		// background work can start before the test goes on.
		chooseRowMenu(rowMenu(position), group);
		host.runUntil(0, () -> true);
	}

	ContextMenuBuilder rowMenu(int position)
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		// createContextMenu fills the builder through the row's context menu listener, as a long
		// press would, without showing any menu.
		recycler.findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
		return menu;
	}

	void chooseRowMenu(ContextMenuBuilder menu, int group)
	{
		// Entries are matched by group id, not item id, and the first entry of that group is
		// chosen.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
			{
				// The choice goes straight to the activity's onContextItemSelected.
				screen.onContextItemSelected(menu.getItem(i));
				return;
			}
		// A row menu without the group fails the test.
		throw new AssertionError("no row menu entry in group " + group);
	}

	String sharedText()
	{
		// This takes the next started activity, so each share must be read once, in the order the
		// shares happened.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Writes the playlist file the screen loads at its start, as the playlist manager saves it. */
	void launchWithSavedPlaylist(AudioItem.Type type, String uri) throws Exception
	{
		// The same titles array is passed twice to expand, so the description in the track details
		// equals the title. Row 0 is a bundled file and row 1 has the given type and URI.
		String[] titles = { "Opening tone", "Remote" };
		new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("Audio38654/playlist_335788_62321_38654", "Saved")
			.expand(new String[] { "opening.wav", uri }, titles, titles, new String[] { "file", type.name() })
			.toPlaylist()).writeFile(host.app, "Audio38654_playlist.json");
		launch();
	}

	AlertDialog shownDialog()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null unless the latest dialog is an AlertDialog that is still showing, so a
		// dismissed or cancelled dialog reads as none.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	String dialogText(int id)
	{
		// Throws NullPointerException when no alert is showing.
		return ((TextView) shownDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void shuffleAndRepeatAreKeptAndReachThePlayer() throws Exception
	{
		launch();
		tapRow(0);
		// Each repeat click cycles one track, then all tracks, then off, and the icon follows. Two
		// shuffle clicks and three repeat clicks leave both modes off in the service.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		AudioService player = host.service(AudioService.class);
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());

		// Menu choices set the modes directly, and invalidating the menu rebuilds it, so the
		// checked states come from the current modes.
		chooseOption(R.id.repeat_mode_single);
		chooseOption(R.id.shuffle_mode_on);
		screen.invalidateOptionsMenu();
		host.runUntil(0, () -> true);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
		assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());

		// A new screen and a new track must keep the modes in the service.
		launch();
		tapRow(2);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
	}

	@Test
	public void playOnAFreshScreenPlaysTheFirstTrack() throws Exception
	{
		launch();
		// With no current track, play starts from the first row.
		click(R.id.play);
		assertEquals("Opening tone", text(R.id.track_title));
		assertTrue(shown(R.id.pause));
	}

	@Test
	public void shuffleKeptFromAnEarlierStartShufflesTheNextTracks() throws Exception
	{
		launch();
		// Shuffle is turned on only once, on the first screen, so each later launch must keep it.
		click(R.id.indicator_shuffle);
		List<String> listOrder = Arrays.asList("Opening tone", "Low tone", "High tone", "Closing tone");
		// A shuffled play order from the first track is the list order in one start of six
		for (int start = 0; start < 12; start++)
		{
			launch();
			tapRow(0);
			List<String> played = new ArrayList<>(Arrays.asList(text(R.id.track_title)));
			for (int i = 0; i < 3; i++)
			{
				click(R.id.next);
				played.add(text(R.id.track_title));
			}
			// Three nexts from the first track must reach four different titles.
			assertEquals(4, new HashSet<>(played).size());
			// One start with a non-list order ends the test as passed. With 1 chance in 6 per
			// start, twelve starts in list order in a row have odds of 1 in 6^12, about 4.6e-10.
			if (!played.equals(listOrder))
				return;
		}
		fail("Next walked the list in order after every start");
	}

	@Test
	public void shareFromOptionsAndRowMenu() throws Exception
	{
		launch();
		chooseOption(R.id.share);
		// Before any track plays, the shared text names Audio Player instead of a track.
		assertEquals("Listening to Audio Player", sharedText());
		tapRow(1);
		chooseOption(R.id.share);
		assertEquals("Listening to Low tone", sharedText());
		// Group 4 is the row menu's share entry, here for row 2, which is High tone.
		chooseRowMenu(2, 4);
		assertEquals("Listening to High tone", sharedText());
	}

	@Test
	public void trackDetailsOfBundledFileAndUrl() throws Exception
	{
		// The bundled asset's tags go through host and the URL's through
		// ShadowMediaMetadataRetriever, keyed by the URL and an empty header map.
		ServiceHost.tellAssetTags("Audio38654/opening.wav", "Artist", "Album", "1999");
		try (TestServer server = new TestServer())
		{
			String url = server.serve("/remote.wav", 200, "audio/x-wav", new byte[] { 1, 2, 3 });
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
				MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote artist");
			launchWithSavedPlaylist(AudioItem.Type.URL, url);

			// Group 6 is the track details entry; the lookup runs in the background, so the test
			// waits up to 10 s for the dialog.
			chooseRowMenu(0, 6);
			assertTrue(host.runUntil(10000, () -> shownDialog() != null));
			assertEquals("Opening tone", dialogText(R.id.title_text));
			assertEquals("Artist", dialogText(R.id.artist_text));
			assertEquals("Album", dialogText(R.id.album_text));
			assertEquals("1999", dialogText(R.id.year_text));
			assertEquals("Opening tone", dialogText(R.id.description_text));
			shownDialog().dismiss();
			// Robolectric prepares a managed dialog only when it creates it; Android does at each show
			screen.removeDialog(2);

			chooseRowMenu(1, 6);
			assertTrue(host.runUntil(10000, () -> shownDialog() != null));
			assertEquals("Remote artist", dialogText(R.id.artist_text));
			// Only an artist was registered for the URL, so the album row is GONE.
			assertEquals(View.GONE, shownDialog().findViewById(R.id.album_text).getVisibility());
		}
	}

	@Test
	public void recreatedWhileBundledTrackDetailsLoadStillShowsThem() throws Exception
	{
		ActivityController<? extends Activity> controller = host.launch();
		screen = controller.get();
		// The overload without a host run is used, so the lookup is still pending when the screen
		// is recreated.
		chooseRowMenu(rowMenu(0), 6);
		controller.recreate();
		screen = controller.get();
		// Android shows the saved waiting dialog again as the screen comes back; Robolectric keeps
		// no managed dialogs across a recreation, so the test shows it
		screen.showDialog(3);
		assertTrue(host.runUntil(10000, () -> shownDialog() != null));
		// The details started before the recreation must still reach the new screen.
		assertEquals("Opening tone", dialogText(R.id.title_text));
	}

	@Test
	public void autoPlayTrackOfTheLaunchPlaysOnceNotAtEachRecreation() throws Exception
	{
		// AutoPlayTrack 1 asks the launch to play row 1, which is Low tone.
		Intent launch = new Intent(host.app, Audio38654.class).putExtra("AutoPlayTrack", 1);
		ActivityController<Audio38654> controller = Robolectric.buildActivity(Audio38654.class, launch).setup();
		screen = controller.get();
		assertTrue(host.runUntil(3000, () -> "Low tone".equals(text(R.id.track_title))));
		click(R.id.next);
		controller.recreate();
		screen = controller.get();
		// Waits the full 3 s with a condition that never holds, so any replay of the launch's
		// extra has time to happen.
		host.runUntil(3000, () -> false);
		// The track must still be High tone, so the recreation did not act on AutoPlayTrack again.
		assertEquals("High tone", text(R.id.track_title));
	}

	@Test
	public void trackDetailsOfLiveStream() throws Exception
	{
		try (TestServer server = new TestServer())
		{
			// The served line parses as 12 current listeners, online 1, peak 30, max 100, 9
			// unique, 128 kbps and the title "Artist - Song".
			server.serve("/7.html", 200, "text/html", "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes());
			launchWithSavedPlaylist(AudioItem.Type.STREAM, server.url("/stream"));
			chooseRowMenu(1, 6);
			assertTrue(host.runUntil(10000, () -> shownDialog() != null));
			// The title joins the playlist title and the stream title with a blank line, and the
			// stats text is built from the parsed numbers.
			assertEquals("Remote\n\nArtist - Song", dialogText(R.id.title_text));
			assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
				dialogText(R.id.shoutcast_text));
		}
	}

	@Test
	public void failedLookupSaysSoAndCancelStopsIt() throws Exception
	{
		try (TestServer server = new TestServer(); ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			// No path is served on this server, so the details lookup for the stream ends in a
			// failure toast.
			launchWithSavedPlaylist(AudioItem.Type.STREAM, server.url("/stream"));
			chooseRowMenu(1, 6);
			assertTrue(host.runUntil(10000, () -> "Unable to get track details".equals(ShadowToast.getTextOfLatestToast())));
			// After the failure, no waiting dialog, id 3, is left.
			assertEquals(null, shadowOf(screen).getDialogById(3));

			// The silent socket queues connections in its backlog but never accepts or answers
			// them, so this lookup stays pending until it is cancelled.
			launchWithSavedPlaylist(AudioItem.Type.STREAM, "http://127.0.0.1:" + silent.getLocalPort() + "/stream");
			chooseRowMenu(rowMenu(1), 6);
			Dialog waiting = ShadowDialog.getLatestDialog();
			assertTrue(waiting.isShowing());
			// Cancelling the waiting dialog must clear the pending task, and no details dialog may
			// appear afterwards.
			waiting.cancel();
			host.runUntil(300, () -> false);
			assertEquals(null, shadowOf(screen).getDialogById(3));
			assertEquals(null, ((Audio38654) screen).pendingTask);
			assertEquals(null, shownDialog());
		}
	}

	@Test
	public void goToCurrentTrackShowsItsMessage() throws Exception
	{
		launch();
		// Before any track plays, going to the current track only shows a toast.
		chooseOption(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	String dialogMessage()
	{
		// Reads the alert's message through the platform id android.R.id.message.
		return ((TextView) shownDialog().findViewById(android.R.id.message)).getText().toString();
	}

	void pressOk() throws Exception
	{
		// Clicks the positive button of the alert that is showing, and throws NullPointerException
		// when none is.
		shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(0, () -> true);
	}

	void grantStorage(ShadowActivity.PermissionsRequest request, int requestCode) throws Exception
	{
		// The tests pass the group id of the chosen row menu entry, which the screen uses as its
		// request code.
		assertEquals(requestCode, request.requestCode);
		// The permission is granted to the app before the result reaches the screen, so the
		// screen's own check then sees it.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
			new int[] { PackageManager.PERMISSION_GRANTED });
	}

	/** The user's answer on the system's "modify system settings" screen. */
	void allowWriteSettings(int mode)
	{
		shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
			.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	void setUpStorage()
	{
		// The sound tests need mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Media inserts go to SetRingtoneServiceTest's MediaProvider, whose rows the alarm test
		// reads back.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
	}

	Uri defaultSound(int type) throws Exception
	{
		// Waits up to 5 s for the default sound to be set, then reads it; null means it was never
		// set.
		host.runUntil(5000, () -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
		return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
	}

	@Test
	public void alarmAsksToWriteSettingsAndSaveFilesThenIsSet() throws Exception
	{
		setUpStorage();
		// Write settings not yet allowed, so the screen first explains and sends the user to the
		// system settings.
		allowWriteSettings(AppOpsManager.MODE_ERRORED);
		launch();
		chooseRowMenu(0, 3);
		assertEquals("To set a sound, allow this app to change system settings.", dialogMessage());
		pressOk();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		allowWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The mode is switched to allowed before the result arrives, so the screen goes on to
		// request storage.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

		grantStorage(shadowOf(screen).getLastRequestedPermission(), 3);
		Uri alarm = defaultSound(RingtoneManager.TYPE_ALARM);
		// Provider row ids start at 1, so id n is entry n - 1 of its list; that entry must be row
		// 0's opening.wav.
		ContentValues row = SetRingtoneServiceTest.MediaProvider.rows.get((int) ContentUris.parseId(alarm) - 1);
		assertTrue(row.getAsString(MediaStore.MediaColumns.DATA).endsWith("/opening.wav"));
	}

	@Test
	public void notificationSoundAfterTheStorageRationale() throws Exception
	{
		setUpStorage();
		launch();
		// With the rationale flag set, the screen explains before it requests storage.
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		chooseRowMenu(0, 2);
		assertEquals("To set a sound, allow this app to save files.", dialogMessage());
		pressOk();
		grantStorage(shadowOf(screen).getLastRequestedPermission(), 2);
		assertTrue(defaultSound(RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void streamNoStorageAndNoPhoneEachSaySoAndSetNothing() throws Exception
	{
		setUpStorage();
		// Storage is granted first, so each refusal below comes from the track type, the phone or
		// the storage state.
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launchWithSavedPlaylist(AudioItem.Type.STREAM, "http://127.0.0.1:1/stream");
		chooseRowMenu(1, 3);
		// Group 3 is the alarm sound entry, and row 1 is a live stream.
		assertEquals("A live stream can't be set as alarm sound", ShadowToast.getTextOfLatestToast());

		ContextMenuBuilder menu = rowMenu(0);
		// The row menu has five entries while the device reports a phone.
		assertEquals(5, menu.size());
		TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Group 1 is the ringtone entry; with PHONE_TYPE_NONE it is refused, and the rebuilt menu
		// drops it, leaving four.
		chooseRowMenu(menu, 1);
		assertEquals("This device has no phone: unable to set a ringtone", ShadowToast.getTextOfLatestToast());
		assertEquals(4, rowMenu(0).size());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		chooseRowMenu(0, 3);
		assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		// After a 300 ms wait neither the alarm nor the ringtone default may be set.
		host.runUntil(300, () -> false);
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refreshSpinsUntilExpandedAndNextStartLoadsTheSavedPlaylist() throws Exception
	{
		launch();
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		optionsMenu().performIdentifierAction(R.id.refresh, 0);
		// The refresh action view stays expanded while the playlist is expanded again and
		// collapses when that ends.
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(host.runUntil(10000, () -> !refresh.isActionViewExpanded()));
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());

		String prefix = "fr.evdaro.quranmp3.Audio38654.PlaylistManager.broadcast.";
		// Listening starts only now, so the next launch's broadcasts are the only ones counted: it
		// must load the saved playlist and not expand it again.
		List<Intent> received = host.listen(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_EXPANDED");
		launch();
		assertEquals(1, received.size());
		assertEquals(prefix + "PLAYLIST_LOADED", received.get(0).getAction());
		assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}
}
