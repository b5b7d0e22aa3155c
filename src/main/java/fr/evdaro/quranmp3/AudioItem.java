package fr.evdaro.quranmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file (uri relative to the playlist folder in the assets), a
 * file at a URL, a live stream, or a playlist file that the playlist manager expands.
 */
public class AudioItem implements Parcelable
{
	public enum Type
	{
		FILE, URL, STREAM, PLAYLIST;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		/** The type named in a track types array ("file", "url", "stream", "playlist"). */
		public static Type parse(String name)
		{
			// Trimmed and case-insensitive. Locale.ROOT keeps "file" from turning into a name no
			// constant has under locales with other rules for 'i'. An unknown name throws
			// IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
		}
	}

	public String title = "";
	public String description = "";
	public String uri = "";
	public String artist = "";
	public String album = "";
	public String year = "";
	public Type type = Type.FILE;

	public AudioItem(String title, String description, String uri, Type type)
	{
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return new AudioItem("", "", "", Type.FILE);
	}

	public boolean isLocal()
	{
		return type == Type.FILE;
	}

	public boolean isCacheable()
	{
		return type == Type.URL;
	}

	/**
	 * The URI is shown for every type except bundled files.
	 */
	public boolean isUriVisible()
	{
		return !isLocal();
	}

	public boolean isSameAs(AudioItem other)
	{
		// Two items match on type, uri and title. Artist, album and year are not compared.
		return other != null && type == other.type && uri.equals(other.uri) && title.equals(other.title);
	}

	public static boolean areSame(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same item.
		return a == b || (a != null && a.isSameAs(b));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order of the strings is the parcel format, and createFromParcel reads them by these
		// indexes, with the type name at 6.
		out.writeStringArray(new String[] { title, description, uri, artist, album, year, type.name() });
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String[] values = in.createStringArray();
			AudioItem item = new AudioItem(values[0], values[1], values[2], Type.valueOf(values[6]));
			item.artist = values[3];
			item.album = values[4];
			item.year = values[5];
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
