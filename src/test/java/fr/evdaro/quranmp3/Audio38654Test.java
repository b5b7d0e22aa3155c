package fr.evdaro.quranmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio38654Test
{
	final ServiceHost host = new ServiceHost();
	Activity screen;

	@Before
	public void setUp()
	{
		// The device's decoder: every track lasts 65 seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
		host.answerBindWith(AudioService.class);
	}

	void launch() throws Exception
	{
		screen = host.launch().get();
	}

	String text(int id)
	{
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	boolean shown(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	void click(int id) throws Exception
	{
		screen.findViewById(id).performClick();
		host.runUntil(0, () -> true);
	}

	void tapRow(int position) throws Exception
	{
		RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
		recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
		host.runUntil(0, () -> true);
	}

	void elapse(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void listsTheExpandedPlaylist() throws Exception
	{
		launch();
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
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
		assertEquals("1:05", text(R.id.time_total));
		assertTrue(shown(R.id.pause));
		assertTrue(!shown(R.id.play));
		elapse(2100);
		assertEquals("0:02", text(R.id.time_current));
		assertTrue(((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() >= 2000);

		click(R.id.pause);
		assertTrue(shown(R.id.play));
		assertTrue(!shown(R.id.pause));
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
		click(R.id.next);
		assertEquals("High tone", text(R.id.track_title));
		click(R.id.prev);
		assertEquals("Low tone", text(R.id.track_title));

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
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
		ShadowToast.reset();
		click(R.id.next);
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}
}
