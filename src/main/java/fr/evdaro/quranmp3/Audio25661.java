/*
 * A list screen for one fixed playlist whose tracks come from resource arrays, tied to a bound
 * audio service for playback. onCreate builds the views and either builds the playlist at once or
 * asks the Audio25661_PlaylistManager service to load it from a JSON file. onStart binds the audio
 * service and registers three receivers that write broadcasts back into this activity's fields;
 * onStop saves, unbinds and unregisters. Shuffle and repeat modes live in shared preferences and
 * are pushed to both the attached and the service's playlist.
 */
package fr.evdaro.quranmp3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * Package-private fields such as audioService, playlist, seekBar and statusText are read and
 * written by the receiver classes and by the connection and callback objects built with this
 * activity, so narrowing their access breaks those classes.
 */
public class Audio25661 extends SherlockListActivity implements View.OnClickListener {
    /**
     * @param item the item to describe
     * @return a String describing the given item, for display to the user.
     */
    private String describeTrack(AudioItem item) {
        // Builds text such as "<listening_to> Title (Album, Artist, Year) uri". Example: title
        // "A", empty album, artist "B", year "1990" gives "<listening_to> A (B, 1990)". With no
        // title only the URI follows the prefix, and an item with neither title nor URI gives an
        // empty string.
        boolean hasAlbum;
        boolean hasArtist;
        boolean hasYear;
        String result = "";

        if (item != null) {
            String s = getString(R.string.listening_to);
            String t = item.getTitle();

            if ((t != null) && (t.length() > 0)) {
                result = s + " " + t;

                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();

                hasAlbum = (album != null) && (album.length() > 0);
                hasArtist = (artist != null) && (artist.length() > 0);
                hasYear = (year != null) && (year.length() > 0);

                // Parentheses appear only when album, artist or year is non-empty, and the present
                // parts are comma-joined in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    result += " (";

                    if (hasAlbum) {
                        result += album;

                        if (hasArtist) {
                            result += ", " + artist;
                        }

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;

                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasYear) {
                        result += year;
                    }

                    result += ")";
                }

                // In this titled branch result is never empty, so a space always separates it from
                // the appended URI.
                if (item.isUriVisible()) {
                    if (result.length() > 0) {
                        result += " ";
                    }

                    result += item.getUri();
                }
            } else {
                String u = item.getUri();

                if ((u != null) && (u.length() > 0)) {
                    result = s + " " + item.getUri();
                }
            }
        }

        return result;
    }

    /**
     * Sets ringtone of specified type from specified item in attached playlist
     * @param index the index of the item
     * @param ringtoneType the type of ringtone (ringtone, notification sound, alarm sound)
     */
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, playlist attached, index valid, item not
        // a stream. Each failure shows a long toast and starts nothing.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // external storage is mounted and available

            if (playlist != null) {
                AudioItem item = playlist.hasItem(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    // Stream items are refused with a message naming the ringtone type via
                    // getRingtoneTypeName.
                    if (item.getType().isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {
                        // SetRingtoneService gets the item, the playlist's folder and the
                        // RingtoneManager type; its result broadcasts reach SetRingtoneReceiver,
                        // which shows nothing.
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_attached_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param ringtoneType the type of ringtone (ringtone, notification, alarm)
     * @return the name of the type of ringtone (e.g., 'ringtone' for TYPE_RINGTONE)
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String result;

        // Only the three RingtoneManager types map to names; any other value throws
        // IllegalArgumentException, so callers must pass one of them.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * @param s string representing time of track (e.g., "2:31")
     */
    void setCurrentTime(String s) {
        // The view is looked up lazily and cached; if the layout has no such id the call does
        // nothing and the lookup is tried again on the next call.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * @param s string representing total time of current track (e.g., "2:31")
     */
    private void setTotalTime(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * @param title title of current track
     */
    final void setTrackTitle(String title) {
        // statusText is set even when the view is missing, because the receivers compare it with
        // the no-track string and onSaveInstanceState stores it.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands playlist in a background service.
     */
    final void expandPlaylist() {
        // The playlist carries id, modes and class name but no tracks; the track arrays travel as
        // resource ids for the manager to read. Its PLAYLIST_EXPANDED and ERROR broadcasts are
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio25661.PlaylistManager.action.EXPAND",
                null,
                this,
                Audio25661_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
                .withId("Audio25661/playlist_247539_62321_25661")
                .withExpandMode(ExpandMode.AUTOMATIC)
                .withPlaylistMode(getPlaylistMode())
                .withRepeatMode(getRepeatMode())
                .withClassName(getClass().getName())
                .build();

        // If the builder returns null the user is told and the list is redrawn with whatever
        // playlist is attached.
        if (playlist != null) {
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio25661_track_files);
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio25661_track_titles);
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio25661_track_descriptions);
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio25661_track_types);
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25661_playlist.json");
            // The result is written to the same JSON file that the LOAD request in onCreate reads.
            intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
            // Starts the spinner now, or marks it pending until the options menu creates the
            // refresh item.
            startRefreshProgress();
        } else {
            Toast.makeText(this,
                "Unable to expand playlist.",
                Toast.LENGTH_LONG).show();

            refreshList(getListView());
        }
    }

    /**
     * Populates list with tracks from the attached playlist and restores the saved scroll position.
     *
     * @param listView a ListView for displaying a list of tracks
     */
    void refreshList(ListView listView) {
        if (listView != null) {
            // The adapter is created once and afterwards only given the new playlist, so the list
            // keeps one adapter across loads.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio25661));
            } else {
                PlaylistAdapter listAdapter = ((PlaylistAdapter) getListAdapter());

                if (listAdapter != null) {
                    listAdapter.setPlaylist(playlist);
                }
            }

            // The scroll position comes from the activity preferences written by saveListState;
            // with nothing saved, index 0 and offset 0 put the list at its top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                int listTop = prefs.getInt(KEY_LIST_TOP, 0);

                getListView().setSelectionFromTop(listIndex, listTop);
            }
        }
    }

    /**
     * @param uri the URI of a track
     * @return whether the cache service holds a cached file for the given track
     */
    boolean isCached(String uri) {
        // The cached path is checked on disk each time, so a file removed outside the service
        // reads as not cached. A null or empty URI, or no cache service, gives false.
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
                new File(audioCacheService.getCachedPath(uri)).exists();
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current track and play state
     * from the playlist the service currently holds when both describe the same tracks.
     *
     * @param newPlaylist the playlist to hand to the service
     */
    void migrateServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless a service is bound and a new playlist is given; if the service
        // holds no playlist, the new one is handed over as is.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();

            if (current != null) {
                Playlist.ensureInitialized();

                // When the service's playlist differs from the attached one, the new playlist must
                // match the service's or the method returns without touching the service.
                if (!current.isSame(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }

                    // The index kept is the service playlist's current index, unless that is -1 or
                    // points at a track other than the one the service is on. In that case the
                    // service's current item is searched in the new playlist, first as an item,
                    // then by URI. Example: service playlist index -1, service item with URI u,
                    // new playlist holding u at 7, so index becomes 7.
                    int index = current.getCurrentIndex();

                    if ((index == -1) || !AudioItem.isSameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            index = newPlaylist.indexOf(item);

                            if (index == -1) {
                                index = newPlaylist.indexOf(item.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // hasItem rejects -1 and out-of-range indices, which leave the new playlist's
                    // own current index unchanged.
                    if (newPlaylist.hasItem(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Play state is copied whenever the service already had a playlist, including when
                // the same playlist is handed over again.
                newPlaylist.setState(audioService.getPlayState());
            }

            audioService.setPlaylist(newPlaylist);
            audioService.prepareForPlayback();
        }
    }

    /**
     * @param mode the PlaylistMode to apply
     */
    private void applyShuffle(PlaylistMode mode, String toastMessage) {
        // The mode is set on the attached playlist and on the service's playlist, which may be
        // different objects, and each is shuffled on its own.
        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The local playlist here is the service's; this.playlist is the attached one.
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.setPlaylistMode(mode);

            if (mode == PlaylistMode.SHUFFLE) {
                // The service's playlist is shuffled only when nothing is attached or it does not
                // cover the attached playlist.
                if ((this.playlist == null) || !playlist.covers(this.playlist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // The mode name goes to the fr.evdaro.quranmp3.AudioActivity preferences file, which
        // getPlaylistMode reads first, so it survives restarts and outranks any playlist's own
        // mode.
        SharedPreferences settings = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and show no message; indicator taps pass one.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * @param mode whether repeating should be on or off
     */
    private void applyRepeat(RepeatMode mode, String toastMessage) {
        // Same order as applyShuffle: service, attached playlist, indicator, then REPEAT_MODE in
        // the same preferences file.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences settings = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // One Toast is created lazily and reused for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * @param playing whether service is playing or not
     */
    void updatePlayPause(boolean playing) {
        // Pause shows only when playing and the service holds the attached playlist; otherwise
        // Play shows, so a service busy with another playlist leaves this screen offering Play.
        if (playing && isPlayingPlaylist()) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }

            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }

            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }

            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts position updates and shows the current time.
     */
    void startProgressUpdates() {
        // Needs currentTimeView to have been looked up already (by setCurrentTime); until then the
        // call does nothing, ticker included.
        if ((progressTicker != null) && (currentTimeView != null)) {
            progressTicker.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops position updates.
     */
    void stopProgressUpdates() {
        if (progressTicker != null) {
            progressTicker.stop();
        }
    }

    /**
     * Moves the seek bar and current time back to the start.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Updates shuffle and repeat indicators from the current modes.
     */
    void updateIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Updates shuffle mode indicator (shuffle off, shuffle on)
     *
     * @param mode the PlaylistMode to apply
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {
            // Any mode other than SHUFFLE shows the off icon.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Updates repeat mode indicator (repeat off, repeat one, repeat all)
     *
     * @param mode the RepeatMode to apply
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * @param index the index of track to play
     */
    private void playTrack(int index) {
        // index is a playlist index (list position plus positionOffset); it becomes the attached
        // playlist's current index before the service receives the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter at the same index, so adapter positions must line up
        // with playlist indices.
        AudioItem item = (AudioItem) getListAdapter().getItem(index);

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepareForPlayback();
                // Auto play is switched off before the explicit play intent, which names the track
                // through TRACK_INDEX.
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayIntent());

                intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes refreshControls set the title from the
                // service again.
                trackTitleView = null;

                // If no binding exists yet, a bind is requested with the play intent; controls are
                // refreshed here only when already bound.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * Refreshes UI to reflect current state of audio service.
     */
    final void refreshControls() {
        // The seek bar is always looked up afresh, replacing the cached field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are enabled only while the service plays the attached playlist; otherwise
            // the bar is disabled and the buttons are left as they are.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean isReady = audioService.hasTrack();

                if (isReady) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackName());
                    }

                    int currentPosition = audioService.getPosition();

                    // A value of -1 from getPosition or getDuration counts as unknown and shows as
                    // 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressRunnable is posted once, 1000 ms later, on the seek
                    // bar's queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each refresh.
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * @return current RepeatMode (saved in shared preferences, else from attached playlist, else from service if bound)
     */
    final RepeatMode getRepeatMode() {
        // Enum.valueOf never returns null, so the playlist and service fallbacks below run only
        // when getSharedPreferences returns null; a stored name that is no RepeatMode constant
        // throws. With nothing stored, OFF is used.
        RepeatMode result = null;

        // Get shared preferences for repeat mode
        SharedPreferences settings = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            result = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (result == null) {
            // Get repeat mode from attached playlist if available
            if (playlist != null) {
                result = playlist.getRepeatMode();
            } else {
                // Get repeat mode from audio service if currently bound
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = RepeatMode.OFF;
                }
            }
        }

        return result;
    }

    /**
     * @return current PlaylistMode (saved in shared preferences, else from attached playlist, else from service if bound)
     */
    final PlaylistMode getPlaylistMode() {
        // Same order as getRepeatMode, with SEQUENTIAL when nothing is stored.
        PlaylistMode result = null;

        // Get shared preferences for playlist mode
        SharedPreferences settings = getSharedPreferences("fr.evdaro.quranmp3.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            result = PlaylistMode.valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (result == null) {
            // Get playlist mode from attached playlist if available
            if (playlist != null) {
                result = playlist.getPlaylistMode();
            } else {
                // Get playlist mode from audio service if currently bound
                if (audioService != null) {
                    result = audioService.getPlaylistMode();
                } else {
                    result = PlaylistMode.SEQUENTIAL;
                }
            }
        }

        return result;
    }

    /**
     * Saves index and top position of list state so that the list (including a possibly scrolled list) does
     * not lose its state when activity is paused or when screen is rotated.
     */
    private void saveListState() {
        // Stores the first visible row and its pixel offset so refreshList can restore them with
        // setSelectionFromTop; with no visible child the offset is 0.
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();
        // getPreferences is private to this activity and separate from the AudioActivity file
        // holding the modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(KEY_LIST_INDEX, index);
                editor.putInt(KEY_LIST_TOP, top);

                if (playlist != null) {
                    editor.putString(KEY_PLAYER_STATE, playlist.getState().name());
                    editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * @return whether the attached playlist is the one held by the audio service
     */
    final boolean isPlayingPlaylist() {
        // Gate used by the receivers and controls: false with no service, no attached playlist or
        // a service playlist that does not match.
        return (audioService != null) && (playlist != null) &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * @return intent for sharing current track info (if any) or current playlist info (if any)
     */
    private Intent buildShareIntent() {
        String extraText = "";

        // Priority: the service's current track name (unless it is the no-track text) plus its URI
        // if visible; else the attached playlist's current item via describeTrack; else the
        // now-playing title.
        if (audioService != null && audioService.hasTrack()) {
            // Determine track name
            String trackName = audioService.getTrackName();

            if ((trackName != null) && (trackName.length() > 0) &&
                    !trackName.equals(getString(R.string.no_track))) {
                extraText = getString(R.string.listening_to) + " " + trackName;
            }

            // Append track URI?
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
                if (item.isUriVisible()) {
                    if (extraText.length() > 0) {
                        extraText += " ";
                    }

                    extraText += item.getUri();
                }
            }
        } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
            extraText = describeTrack(playlist.getCurrentItem());
        }

        // Guarantees the shared text is never empty.
        if (extraText.length() == 0) {
            String s = ActionBarHelper.getNowPlayingTitle(this, themeId);
            extraText = getString(R.string.listening_to) + " " + s;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, extraText);

        return intent;
    }

    /**
     * Starts progress indicator in action bar.
     */
    private void startRefreshProgress() {
        // The menu item exists only after onCreateOptionsMenu; until then refreshPending records
        // the request and onCreateOptionsMenu replays it.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Stops progress indicator in action bar.
     */
    final void stopRefreshProgress() {
        if (refreshItem != null) {  // then destroy progress indicator
            refreshItem.setActionView(null);
        }

        // Cleared in both cases so a later menu creation does not restart a finished spinner.
        refreshPending = false;
    }

    /**
     * @param savedInstanceState a Bundle containing the activity state (or null if there isn't one)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate music controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id from the music_controls layout.
            controlsStub.setInflatedId(android.view.View.NO_ID);

            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Set handlers for controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set handlers for indicators
        View view = findViewById(R.id.indicator_shuffle_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        view = findViewById(R.id.indicator_repeat_box);
        if (view != null) {
            view.setOnClickListener(this);
        }

        // Set theme icon
        if (themeId == -1) {
            themeId = ActionBarHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActionBarHelper.setHomeEnabled(actionBar, false);
            ActionBarHelper.setIcon(actionBar, themeId);
        }

        // Set context menu
        ListView listView = getListView();
        registerForContextMenu(listView);

        // Set background image
        backgroundImage = (ImageView) findViewById(R.id.background_image);

        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.audio25661_background_image);
        }

        View frostingView = findViewById(R.id.background_frosting);

        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7F333333);  // semi-transparent frosting
        }

        // Restore instance state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // When the manager reports a load in progress, no new request is sent; on a fresh start
        // only the refresh-action flags are set, and the spinner starts if it is expanding.
        if (Audio25661_PlaylistManager.isLoading(this)) {  // otherwise wait for loading to complete
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio25661_track_types,
                        R.array.Audio25661_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio25661_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        } else {
            // On a normal start the saved playlist may be up to 24 hours old (24 × 60 × 60 × 1000
            // = 86,400,000 ms); with a track info dialog open or pending, maxAge is 0 instead.
            boolean needRefresh = !showingTrackInfo && (trackInfoItem == null);
            long maxAge = needRefresh ? 24 * 60 * 60 * 1000 : 0;  // 24 hours

            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio25661_track_types,
                R.array.Audio25661_track_files);

            // An expandable playlist is loaded from the JSON file by the manager and gets a
            // refresh action; otherwise it is built here from the resource arrays and shown at
            // once.
            if (playlistExpandable) {
                needRefreshAction = true;

                Intent intent = new Intent("fr.evdaro.quranmp3.Audio25661.PlaylistManager.action.LOAD",
                    null,
                    this,
                    Audio25661_PlaylistManager.class);

                intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
                    "Audio25661_playlist.json");

                intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                startService(intent);
            } else {
                playlist = new PlaylistBuilder(this)
                    .withId("Audio25661/playlist_247539_62321_25661")
                    .withTracks(this,
                            R.array.Audio25661_track_files,
                            R.array.Audio25661_track_titles,
                            R.array.Audio25661_track_descriptions,
                            R.array.Audio25661_track_types)
                    .withExpandMode(ExpandMode.AUTOMATIC)
                    .withPlaylistMode(getPlaylistMode())
                    .withRepeatMode(getRepeatMode())
                    .withClassName(getClass().getName())
                    .build();

                refreshList(listView);
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.created(this);
        ActivityHelper.attach(this);
    }

    /**
     * Creates a context menu.
     *
     * @param menu the context menu
     * @param v    the view for which the context menu is being constructed
     * @param menuInfo extra information
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // positionOffset turns the list position into a playlist index, but each menu item id
        // stays the list position, so onContextItemSelected adds the offset again.
        int position = info.position + positionOffset;

        if (playlist != null) {
            if (playlist.hasItem(position)) {
                // Set context menu title
                AudioItem item = playlist.getItem(position);

                if (item != null) {
                    menu.setHeaderTitle(item.getTitle());
                    // Each entry's group id picks the action and its item id carries the list
                    // position.
                    menu.add(GROUP_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Add context menu items
                if (ringtoneEnabled) {
                    menu.add(GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * @param id id of the dialog whose information to determine.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new OkClickListener(this))
                        .setOnCancelListener(new InfoCancelListener(this))
                        .create();
                break;
            // Indeterminate progress dialog; onPrepareDialog starts the fetch, and cancelling goes
            // to ProgressCancelListener.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog getInfoDialog = new ProgressDialog(this);

                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                getInfoDialog.setOnCancelListener(new ProgressCancelListener(this));
                dialog = getInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * @param menu the options menu.
     * @return true for the menu to be displayed; if false is returned it will not be shown
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        // Add view-specific options to menu using superclass
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share provider gets an intent built now, so its text reflects the state when the
        // menu is created.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();

                provider.setShareHistoryFileName("share_history.xml");
                provider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        // refreshItem is kept only when the refresh action is wanted; a spinner request made
        // before the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Destroys this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running track info task is cancelled and references dropped; the background drawables
        // are cleared to release the image.
        if (loader != null) {
            loader.cancel(true);
            loader = null;
        }

        trackInfoItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * @param listView the ListView
     * @param view     a View
     * @param position the position of the item to handle
     * @param id       the id of the item to handle
     */
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // A negative index is ignored.
        int index = position + positionOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Click handler for options menu items
     *
     * @param item the MenuItem that was selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        boolean wasHandled = false;

        // Items set wasHandled when they act. Shuffle items do not, so after applyShuffle they
        // still go on to ActionBarHelper and then the superclass.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stop playback
                    startService(new Intent(audioService.getStopIntent()));
                }

                wasHandled = true;
                break;
            case R.id.shuffle_mode_on:
                applyShuffle(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                applyShuffle(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items act only with an attached playlist; without one they fall through
                // like unhandled items.
                if (playlist != null) {
                    applyRepeat(RepeatMode.OFF, null);
                    wasHandled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeat(RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeat(RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }

                break;
            case R.id.share:
                Intent intent = buildShareIntent();
                startActivity(intent);
                wasHandled = true;
                break;
            case R.id.refresh:
                // List position is saved first so refreshList restores it when the expanded
                // playlist arrives.
                saveListState();
                expandPlaylist();
                wasHandled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track_available,
                    Toast.LENGTH_LONG).show();

                wasHandled = true;
                break;
        }

        if (!wasHandled) {
            wasHandled = ActionBarHelper.handleOptionsItem(this, item);
        }

        if (wasHandled) {
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves list state when the activity loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current index are written to preferences on every
        // pause.
        saveListState();
        LifecycleHelper.pauseTimers();
        LifecycleHelper.saveState();
        // Set again by onRetainNonConfigurationInstance, which runs after onPause during a
        // configuration change.
        configChanging = false;
    }

    /**
     * @param id     id of the dialog to prepare.
     * @param dialog the dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each field follows one rule: a null or empty value hides its heading, divider line
            // and text, otherwise all three show with the text set. Only the title differs,
            // showing the no-title string when empty.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView dialogTextView;

                // Set title
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (dialogTextView != null) {
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0)) {
                        dialogTextView.setText(getString(R.string.no_title));
                    } else {
                        dialogTextView.setText(trackInfoTitle);
                    }
                }

                // Set artist
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoArtist);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set album
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoAlbum);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set year
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoYear);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set shoutcast info
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoShoutcast);
                        dialogTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Set description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                dialogTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (dialogTextView != null) {
                        dialogTextView.setText(trackInfoDescription);
                        dialogTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            scrollView.post(new ScrollToEndRunnable(this, scrollView));
                        }
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The fetch starts each time the progress dialog is prepared: streams use
            // LiveInfoTask, local items open an asset through AssetInfoTask, others use
            // UrlTrackInfoTask. loader holds the task so onDestroy can cancel it.
            AudioItem item = trackInfoItem;

            if (item != null) {
                if (item.getType().isStream()) {
                    trackInfoItem = item;
                    CoverLoadCallback callback = new CoverLoadCallback(this, item);
                    LiveInfoTask task = new LiveInfoTask(callback);

                    loader = task;
                    task.execute(item.getUri());
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback(this, item);

                    // Music file
                    if (item.isLocal()) {
                        AssetInfoTask task = new AssetInfoTask(callback);

                        loader = task;

                        try {
                            String shortFilename = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            String dynamicPath = "";

                            // Example: folder "x" and URI "a.mp3" open asset "x/a.mp3"; a null or
                            // empty folder opens "a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                dynamicPath = folder + "/";
                            }

                            String filename = dynamicPath + shortFilename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);

                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loader = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new InfoPostRunnable(this, item));
                            }
                        }
                    } else {
                        // Resource on Internet
                        UrlTrackInfoTask task = new UrlTrackInfoTask(callback);

                        loader = task;
                        task.execute(item.getUri());
                    }
                }
            } else {
                // With no item to describe, ErrorPostRunnable is posted instead.
                if (handler != null) {
                    handler.post(new ErrorPostRunnable(this));
                }
            }
        }
    }

    /**
     * @param menu the options menu.
     * @return true for the menu to be displayed; if false is returned, it will not be shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu shows, the entries matching the current modes are checked; any
        // shuffle mode but SEQUENTIAL checks shuffle-on.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                menuItem = subMenu.findItem((getPlaylistMode() == PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);

        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int menuItemId;

                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Restores list view state that may have changed between pausing and returning to this activity.
     *
     * @param savedInstanceState a Bundle for restoring this activity's state
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Held until onResume, which applies it once and clears it.
        listState = savedInstanceState.getParcelable(KEY_LIST_STATE);
    }

    /**
     * Refreshes activity when it returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.resumed(this);
    }

    /**
     * Indicates that activity configuration is changing.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves activity information in case of the need to start a new instance of this activity.
     *
     * @param outState a Bundle for saving this activity's state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable(KEY_LIST_STATE, listState);

        // Saved only when set; its presence in onCreate turns the 24-hour playlist age into 0.
        if (trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoItem);
        }

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // Scroll position is read only while the info dialog shows; otherwise no scroll value is
        // written.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // Save scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        // Save track info
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds to audio service and registers broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.startTimers();
        ActionBarHelper.setTheme(getSupportActionBar(), themeId);

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while one is outstanding; onStop clears both flags
        // only when bound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("fr.evdaro.quranmp3.audio.action.START");
            intent.setPackage(getPackageName());
            intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when none exists; onStop unregisters and
        // nulls all three, pairing registration with start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.broadcast.STATE_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.POSITION_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.TRACK_CHANGED");
            filter.addAction("fr.evdaro.quranmp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio25661$AudioServiceReceiver(this);

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("fr.evdaro.quranmp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio25661$SetRingtoneReceiver(this);

            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("fr.evdaro.quranmp3.Audio25661.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio25661$PlaylistManagerReceiver(this);

            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Without a bound service this leaves the seek bar disabled.
        refreshControls();
    }

    /**
     * Stops refreshing UI and unbinds from audio service.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable) {
            if (!Audio25661_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (progressTask != null) {
            progressTask.cancel(true);
            progressTask = null;
        }

        // Unbinding happens only when bound; audioService itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        LifecycleHelper.releaseResources();
    }

    /**
     * Does nothing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the attached playlist in a background service.
     */
    final void savePlaylist() {
        // Uses the same JSON file as LOAD and EXPAND; the extra is null when no playlist is
        // attached.
        Intent intent = new Intent("fr.evdaro.quranmp3.Audio25661.PlaylistManager.action.SAVE",
            null,
            this,
            Audio25661_PlaylistManager.class);

        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME", "Audio25661_playlist.json");
        intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST", playlist);

        startService(intent);
    }

    /**
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param intent      The result data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Finishes activity when the back key is pressed.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.backPressed(this);
        super.onBackPressed();
    }

    /**
     * Click handler for controls and indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands the attached playlist to the service first, then starts its
                    // current index (0 with no playlist).
                    audioService.setPlaylist(playlist);
                    audioService.prepareForPlayback();

                    Intent intent = new Intent(audioService.getPlayIntent());
                    intent.putExtra("fr.evdaro.quranmp3.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("fr.evdaro.quranmp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseIntent()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopIntent()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is not on the attached playlist, prev and next only move the
                // playlist's current index and redraw the rows; nothing plays.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousIntent()));
                } else if (playlist != null) {
                    playlist.previous();

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextIntent()));
                } else if (playlist != null) {
                    playlist.advance(AdvanceMode.MANUAL);

                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle_box) {
                // Taps cycle modes: shuffle toggles SEQUENTIAL and SHUFFLE; repeat goes OFF,
                // ONE_TRACK, ALL_TRACKS, then OFF again.
                switch (getPlaylistMode()) {
                    case SEQUENTIAL:
                        applyShuffle(PlaylistMode.SHUFFLE, "Shuffle is on.");
                        break;
                    default:
                        applyShuffle(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                        break;
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        applyRepeat(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;
                    case ONE_TRACK:
                        applyRepeat(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    case ALL_TRACKS:
                        applyRepeat(RepeatMode.OFF, "Repeat is off.");
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * This is a hook that is called when a context menu item is selected.
     *
     * @param item the menu item that was selected
     * @return true if the selection was fully handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the list position set in onCreateContextMenu; -1 goes to the superclass.
        // Example: position 3 with positionOffset 0 targets playlist index 3.
        int index = item.getItemId();
        boolean result = false;

        if (index != -1) {
            index += positionOffset;

            switch (item.getGroupId()) {
                case GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);

                        if (playlistItem != null) {
                            playlistItem.getType().isStream();
                            this.trackInfoItem = playlistItem;
                            // Preparing the progress dialog starts the fetch for trackInfoItem.
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }

                    break;
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }

                    break;
                case GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }

                    break;
                case GROUP_ALARM:
                    if (alarmEnabled) {
                        setRingtone(index, RingtoneManager.TYPE_ALARM);
                    }

                    break;
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);

                            if (item2 != null) {
                                // Falls back to the now-playing title when describeTrack returns
                                // empty, as for an item with neither title nor URI.
                                String shareText = describeTrack(item2);

                                if (shareText.length() == 0) {
                                    String s = ActionBarHelper.getNowPlayingTitle(this, themeId);
                                    shareText = getString(R.string.listening_to) + " " + s;
                                }

                                intent = new Intent(Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                R.string.error_no_attached_playlist,
                                Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;
                case GROUP_PLAY:
                    playTrack(index);
                    break;
                case GROUP_PLAY_FROM_CACHE:
                    playTrack(index);
                    break;

                case GROUP_PAUSE:
                    if (audioService != null) {
                        // Pause, stop and restart act on the service only when the chosen row is
                        // the attached playlist's current track and that playlist is the one in
                        // the service.
                        boolean atCurrentTrack = (playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (atCurrentTrack) {
                            audioService.prepareForPlayback();
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseIntent());

                            startService(intent);
                        }
                    }

                    break;
                case GROUP_STOP:
                    if (audioService != null) {
                        boolean atCurrentTrack = (playlist != null) &&
                                playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index);

                        if (atCurrentTrack) {
                            audioService.prepareForPlayback();
                            audioService.setAutoPlay(false);

                            Intent intent;

                            intent = new Intent(audioService.getStopIntent());
                            startService(intent);
                        }
                    }

                    break;
                case GROUP_RESTART:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean atCurrentTrack = playlist.matches(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(index);
                            boolean changed = false;

                            // Restart seeks the service to 0 and, with a cache service, also plays
                            // the item's URI from 0 there; a row that is not current is played
                            // only through the cache service.
                            if (atCurrentTrack) {
                                audioService.prepareForPlayback();
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    audioCacheService.play(playlist.getUri(index), 0);
                                }

                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.play(playlist.getUri(index), 0);

                                changed = true;
                            }

                            // Rows are redrawn only when something was sent.
                            if (changed) {
                                BaseAdapter listAdapter = (BaseAdapter) getListAdapter();

                                if (listAdapter != null) {
                                    listAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        // Only downloadable non-stream items are fetched; with no cache service, a
                        // DOWNLOAD intent limited to this package is sent instead, with AUTOPLAY
                        // true here and false for a plain download.
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                                intent.setPackage(getPackageName());

                                intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", true);

                                startService(intent);
                            }
                        }
                    }

                    break;
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.getType().isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DOWNLOAD");
                                intent.setPackage(getPackageName());

                                intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("fr.evdaro.quranmp3.extra.AUTOPLAY", false);

                                startService(intent);
                            }
                        }
                    }

                    break;
                case GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            audioCacheService.cancel(audioItem.getUri());
                        }
                    }

                    break;
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.getUri());
                            } else {
                                // With no cache service, deletion goes through a DELETE intent
                                // limited to this package.
                                Intent intent = new Intent("fr.evdaro.quranmp3.AudioCache.action.DELETE");
                                intent.setPackage(getPackageName());

                                intent.putExtra("fr.evdaro.quranmp3.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }

                    break;
                default:
                    // Unknown groups return the superclass result directly, skipping result =
                    // true.
                    return super.onContextItemSelected(item);
            }

            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    // Used for saving the list view state when the screen orientation changes and between paused and resumed activities
    private static final String KEY_LIST_STATE = "listState";

    // Ringtone context menu items
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * Group ids pick the action in onContextItemSelected, so each must differ from every other
     * group id here.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;

    // Download group ids
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_DELETE = 19;

    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_FROM_CACHE = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESTART = 18;

    // Keys for shared preferences
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Stored through getPreferences, private to this activity, not in the AudioActivity file.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_LIST_TOP = "listTop";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    // Keys for saved instance state
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    // Keys for creating/restoring dialogs
    private static final int DIALOG_ABOUT = 0;
    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    // Theme of this activity (-1 until resolved)
    int themeId = -1;

    private PlayerType playerType = PlayerType.STREAM;  // replaced by the preferred player type in onStart()

    private ImageView backgroundImage;  // background image behind list view
    private ImageButton playButton;  // play button in music controls box if available
    private ImageButton pauseButton;  // pause button in music controls box if available

    private TextView trackTitleView;  // displays info for current track
    TextView currentTimeView;  // shows current position in track (e.g., "2:31")
    private TextView totalTimeView;  // shows total length of current track (e.g., "4:52")
    SeekBar seekBar;  // shows progress in current track

    private Toast toast = null;

    private Parcelable listState;  // supports restoring list view state when activity is paused and resumed

    // Service binding
    AudioService audioService;
    boolean serviceBound = false;  // true if bound to service
    private boolean bindRequested = false;  // true if a service binding request was made (and has not yet completed)
    AudioCacheService audioCacheService;
    boolean cacheBound = false;

    private Audio25661$AudioServiceReceiver audioServiceReceiver;  // receives UI callbacks via broadcasts
    private Audio25661$PlaylistManagerReceiver playlistManagerReceiver;
    private Audio25661$SetRingtoneReceiver setRingtoneReceiver;

    // Which context menu and options menu entries are offered
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    boolean loadPending;

    boolean showingTrackInfo;

    // Task loading track info
    TrackInfoTask loader;
    private View trackInfoView;  // view of the track info dialog

    private ProgressTask progressTask;
    AudioItem trackInfoItem;  // for retrieving track info
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog, written in onSaveInstanceState and read back in onCreate.
     */
    int trackInfoScrollY;

    // Handler for most runnables
    private final Handler handler = new Handler();

    // Bound services
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    // Action bar items
    private MenuItem refreshItem;  // progress indicator
    /**
     * True when a spinner was requested before refreshItem existed.
     */
    private boolean refreshPending;
    private boolean needRefreshAction;  // whether refresh action appears in action bar

    // Offset added to list positions to get playlist indices
    private int positionOffset;

    // Current status (i.e., 'Now Playing' text)
    String statusText;

    // Playlist attached to this activity
    Playlist playlist;
    PlaylistExpandTask expandTask;
    private boolean playlistExpandable;

    // Updates UI with the current play position
    ProgressTicker progressTicker = new ProgressTicker(new RefreshCallback(this));
    /**
     * progressTicker is started and stopped by the receivers and controls; progressRunnable is
     * posted by refreshControls while playing.
     */
    Runnable progressRunnable = new ProgressRunnable(this);

    // That this activity is changing configuration (e.g., from portrait to landscape)
    private boolean configChanging;
}
