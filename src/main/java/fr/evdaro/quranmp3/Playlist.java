package fr.evdaro.quranmp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a repeat mode and a shuffle mode. Bundled tracks are
 * files in the assets, inside folder; id names the playlist (its source key).
 */
public class Playlist
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why the playlist moves on: the user asked for the next track, or the track ended. */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** Where the playlist comes from: built by the app from its resources. */
	public enum Source { AUTOMATIC }

	public String id = "";
	public String title = "";
	public String author = "";
	public String album = "";
	public String genre = "";
	public String year = "";
	public String folder = "";
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<>();
	// Play order: positions into items, shuffled in SHUFFLE mode
	private final List<Integer> order = new ArrayList<>();
	/**
	 * Always -1 (no current track) or a position into items, never a position into order.
	 */
	private int currentIndex = -1;
	// Whether order was shuffled; a mode set to SHUFFLE without a shuffle gets one when played
	private boolean shuffled;

	/**
	 * The play order starts as 0, 1, 2 … and is shuffled only on demand.
	 */
	Playlist(List<AudioItem> tracks)
	{
		items.addAll(tracks);
		for (int i = 0; i < items.size(); i++)
			order.add(i);
	}

	/** The id names the source; the bundled files are in the folder part of it. */
	private void setId(String id)
	{
		this.id = id != null ? id : "";
		int slash = this.id.lastIndexOf('/');
		// A slash at 0 or no slash gives no folder; "a/b/c.m3u" gives "a/b", without the trailing
		// slash.
		folder = slash > 0 ? this.id.substring(0, slash) : "";
	}

	/** Kept for the callers' consistency check; a playlist holds no shared state to check. */
	public static void validate()
	{
	}

	/**
	 * True when the track types name a playlist file, which the playlist manager expands.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// Stops at the shorter array, so a type with no matching file never counts.
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST)
				return true;
		return false;
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUriAt(int index)
	{
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// No current track never matches, even when both are -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/** The same playlist: the same source, whatever its tracks now. */
	public boolean isSameAs(Playlist other)
	{
		// Ids only; the tracks and their order are not compared.
		return other != null && id.equals(other.id);
	}

	/** The same playlist with the same tracks in the same play order. */
	public boolean matches(Playlist other)
	{
		if (other == this)
			return true;
		// Order is compared even in SEQUENTIAL mode, where it still holds the last shuffle.
		if (!isSameAs(other) || other.size() != size() || !order.equals(other.order))
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!items.get(i).isSameAs(other.items.get(i)))
				return false;
		return true;
	}

	/** The very same playlist object. */
	public boolean isEqualTo(Object other)
	{
		return this == other;
	}

	/**
	 * A new random play order holding every track once; the current track comes first.
	 */
	public void shuffle()
	{
		// Every track stays in order exactly once; only positions are permuted.
		Collections.shuffle(order);
		shuffled = true;
		if (currentIndex != -1)
		{
			// Integer.valueOf makes this remove the value, not the element at that position.
			// Example: [2, 0, 1] with current 0 becomes [0, 2, 1].
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	private List<Integer> playOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE)
		{
			// The first SHUFFLE use after the mode is set shuffles once; later calls reuse that
			// order.
			if (!shuffled)
				shuffle();
			return order;
		}
		// SEQUENTIAL ignores order and leaves it untouched, so switching back to SHUFFLE resumes
		// the same order.
		List<Integer> sequential = new ArrayList<>();
		for (int i = 0; i < items.size(); i++)
			sequential.add(i);
		return sequential;
	}

	/**
	 * Moves to the track to play next. A track that ended is played again in ONE_TRACK mode.
	 * After the last track, ALL_TRACKS and a manual move go back to the first; a track that ended
	 * in OFF mode has no next one. Returns false when there is none.
	 */
	public boolean advance(AdvanceReason reason)
	{
		if (items.isEmpty())
			return false;
		// Only a track that ended repeats; a manual advance in ONE_TRACK mode still moves on.
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		List<Integer> play = playOrder();
		// With no current track indexOf gives -1, so playback starts at the first position of the
		// play order.
		int position = play.indexOf(currentIndex) + 1;
		if (position >= play.size())
		{
			// A manual advance wraps to the first track even in OFF mode.
			if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF)
				return false;
			position = 0;
		}
		currentIndex = play.get(position);
		return true;
	}

	/** Moves to the track played before the current one, or to the last from the first. */
	public void moveToPrevious()
	{
		if (items.isEmpty())
			return;
		List<Integer> play = playOrder();
		// From the first track, or with no current track (-1 - 1 = -2), this moves to the last.
		int position = play.indexOf(currentIndex) - 1;
		currentIndex = play.get(position >= 0 ? position : play.size() - 1);
	}

	/**
	 * Builds a playlist from the app's track arrays (files, titles, descriptions, types) and
	 * expands it: each track whose type is PLAYLIST is replaced by the tracks its M3U file lists.
	 */
	public static class PlaylistExpander
	{
		// Opens bundled playlist files; kept from the first expander built with a context
		private static Context appContext;

		public String id = "";
		public String title = "";
		public String sourceKey;
		public Source source = Source.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;
		public String author = "";
		public String album = "";
		public String genre = "";
		public String year = "";

		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean cancelled;
		private volatile boolean running;
		private volatile boolean blocked;

		public PlaylistExpander(Context context)
		{
			// Set only here and replaced by each expander built with a context; bundled playlist
			// files are opened through it.
			appContext = context.getApplicationContext();
			title = context.getString(R.string.app_name);
		}

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
			int descriptionsResId, int typesResId)
		{
			Resources resources = context.getResources();
			// Cleared first, so a repeated call replaces the tracks instead of appending to them.
			tracks.clear();
			addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
			return this;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			running = true;
			try
			{
				tracks.clear();
				addTracks(files, titles, descriptions, types, true);
			}
			finally
			{
				// Reset in finally, so an exception during expansion still ends isRunning.
				running = false;
			}
			return this;
		}

		private void addTracks(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand)
		{
			// types must be at least as long as files; a missing title or description becomes "".
			// A cancel stops before the next entry and keeps the tracks already added.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				AudioItem.Type type = AudioItem.Type.parse(types[i]);
				String description = i < descriptions.length ? descriptions[i] : "";
				if (expand && type == AudioItem.Type.PLAYLIST)
					readPlaylistFile(files[i], description);
				else
					tracks.add(new AudioItem(i < titles.length ? titles[i] : "", description, files[i], type));
			}
		}

		/**
		 * Adds the entries of an M3U file: a URL or the path of a bundled file a line,
		 * "#EXTINF:seconds,title" before an entry giving its title. A file that cannot be read
		 * adds nothing.
		 */
		private void readPlaylistFile(String uri, String description)
		{
			// True only while the stream is being opened, which can wait on the network.
			blocked = true;
			// A "://" marks a URL; anything else is an asset path under the key's folder, e.g. key
			// "lists/a.m3u" and "b.m3u" open "lists/b.m3u".
			try (InputStream in = uri.contains("://") ? new URL(uri).openStream()
				: appContext.getAssets().open(folderOf(getKey()) + uri))
			{
				blocked = false;
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				String entryTitle = "";
				for (String line; !cancelled && (line = reader.readLine()) != null; )
				{
					line = line.trim();
					if (line.startsWith("#EXTINF:"))
						entryTitle = line.substring(line.indexOf(',') + 1).trim();
					else if (line.length() > 0 && !line.startsWith("#"))
					{
						AudioItem.Type type = line.contains("://") ? AudioItem.Type.URL : AudioItem.Type.FILE;
						// An entry with no title is titled with its own path; the title applies to
						// this entry only.
						tracks.add(new AudioItem(entryTitle.length() > 0 ? entryTitle : line, description, line, type));
						entryTitle = "";
					}
				}
			}
			catch (IOException e)
			{
				// A read error ends the file but keeps the entries read before it.
				e.printStackTrace();
			}
			finally
			{
				blocked = false;
			}
		}

		private String getKey()
		{
			// sourceKey, when set, takes precedence over id for both the playlist id and the
			// folder of bundled files.
			return sourceKey != null ? sourceKey : id;
		}

		private static String folderOf(String key)
		{
			int slash = key.lastIndexOf('/');
			// Keeps the trailing slash so a file name can be appended: "lists/a.m3u" gives
			// "lists/".
			return slash > 0 ? key.substring(0, slash + 1) : "";
		}

		public Playlist build()
		{
			// The constructor copies the list, so a later expansion does not change a playlist
			// already built.
			Playlist playlist = new Playlist(tracks);
			// No current track is set; the new playlist starts at -1.
			playlist.setId(getKey());
			playlist.title = title;
			playlist.author = author;
			playlist.album = album;
			playlist.genre = genre;
			playlist.year = year;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}

		public Playlist toPlaylist()
		{
			// A cancelled expander gives no playlist, even when tracks were read.
			return cancelled ? null : build();
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		public boolean isBlocked()
		{
			return blocked;
		}
	}

	/**
	 * Writes a playlist with the time of writing to a private JSON file and reads it back.
	 */
	public static class PlaylistLoader
	{
		public enum StorageState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

		public volatile StorageState state = StorageState.IDLE;
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isReading()
		{
			return state == StorageState.READING;
		}

		public boolean isWriting()
		{
			return state == StorageState.WRITING;
		}

		public boolean isCancelled()
		{
			return state == StorageState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == StorageState.FAILED;
		}

		/** Throws FileNotFoundException when there is no such file. */
		public void readFile(Context context, String filename) throws IOException
		{
			state = StorageState.READING;
			try (FileInputStream in = context.openFileInput(filename))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Another thread can set state to CANCELLED to stop the copy between reads.
				for (int n; (n = in.read(buffer)) > 0 && state != StorageState.CANCELLED; )
					bytes.write(buffer, 0, n);
				if (state == StorageState.CANCELLED)
					return;
				json = new JSONObject(bytes.toString("UTF-8"));
				// The time writeFile stored, in milliseconds since the epoch.
				timestamp = json.getLong("timestamp");
				state = StorageState.DONE;
			}
			catch (JSONException e)
			{
				// Bad JSON is not thrown; only I/O errors reach the caller.
				state = StorageState.FAILED;
			}
			catch (IOException e)
			{
				// A cancel during the read stays CANCELLED instead of becoming FAILED.
				if (state != StorageState.CANCELLED)
					state = StorageState.FAILED;
				throw e;
			}
		}

		public Playlist getPlaylist(Context context)
		{
			// Built once and then cached; a loader created with a playlist returns that one and
			// ignores json.
			if (playlist == null && json != null)
			{
				try
				{
					List<AudioItem> tracks = new ArrayList<>();
					JSONArray array = json.getJSONArray("items");
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject item = array.getJSONObject(i);
						AudioItem track = new AudioItem(item.getString("title"), item.getString("description"),
							item.getString("uri"), AudioItem.Type.valueOf(item.getString("type")));
						track.artist = item.getString("artist");
						track.album = item.getString("album");
						track.year = item.getString("year");
						tracks.add(track);
					}
					playlist = new Playlist(tracks);
					playlist.setId(json.getString("id"));
					playlist.title = json.getString("title");
					playlist.author = json.getString("author");
					playlist.album = json.getString("album");
					playlist.genre = json.getString("genre");
					playlist.year = json.getString("year");
					// An out-of-range stored index becomes -1. Repeat and shuffle modes are not
					// stored.
					playlist.setCurrentIndex(json.getInt("currentIndex"));
				}
				catch (JSONException | IllegalArgumentException e)
				{
					state = StorageState.FAILED;
				}
			}
			return playlist;
		}

		public void writeFile(Context context, String filename) throws IOException
		{
			state = StorageState.WRITING;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
			{
				JSONObject root = new JSONObject();
				root.put("timestamp", System.currentTimeMillis());
				root.put("id", playlist.id);
				root.put("title", playlist.title);
				root.put("author", playlist.author);
				root.put("album", playlist.album);
				root.put("genre", playlist.genre);
				root.put("year", playlist.year);
				// A position into items; play order and shuffle are not written.
				root.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem track : playlist.items)
				{
					array.put(new JSONObject().put("title", track.title).put("description", track.description)
						.put("uri", track.uri).put("type", track.type.name()).put("artist", track.artist)
						.put("album", track.album).put("year", track.year));
				}
				root.put("items", array);
				out.write(root.toString().getBytes(StandardCharsets.UTF_8));
				state = StorageState.DONE;
			}
			catch (JSONException e)
			{
				state = StorageState.FAILED;
				throw new IOException(e);
			}
		}
	}
}
