package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Un IntentService qui charge, enrichit et sauve les listes d'écoute.
 */
public class Audio38400_PlaylistManager extends IntentService {
	/**
	 * Crée l'Intent pour charger une liste d'écoute.
	 * @param context le contexte appelant.
	 * @param filename le nom du fichier de la liste d'écoute.
	 * @return un Intent préparé pour invoquer la méthode qui charge une
	 * liste d'écoute.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audio38400_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the freshness check in loadPlaylist, so a saved playlist of any
		// age is accepted; other callers get one day when the extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Action pour charger la liste d'écoute.
	 */
	static final String ACTION_LOAD = 
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.action.LOAD";

	/**
	 * Action pour enrichir et mettre à jour la liste d'écoute.
	 */
	static final String ACTION_EXPAND = 
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.action.EXPAND";

	/**
	 * Action pour sauver la liste d'écoute courante.
	 */
	static final String ACTION_SAVE =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.action.SAVE";

	/**
	 * Action pour annuler le chargement ou l'enrichissement en cours.
	 */
	static final String ACTION_CANCEL =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.action.CANCEL";

	/**
	 * Est émis si la liste d'écoute a été chargée.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Est émis si la liste d'écoute a été enrichie.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Est émis si la liste d'écoute a été sauvegardée.
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Est émis si lors du chargement, de l'enrichissement ou de la sauvegarde
	 * de la liste d'écoute quelque chose s'est mal passé.
	 */
	static final String BROADCAST_ERROR =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.ERROR";

	/**
	 * Est émis si la liste d'écoute n'a pas pu être chargée.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Clé dans les extras de l'intention pour l'identifiant de la liste
	 * d'écoute.
	 */
	static final String EXTRA_PLAYLIST_ID = 
		"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Clé dans les extras de l'intention pour le nom du fichier de la liste
	 * d'écoute.
	 */
	static final String EXTRA_FILENAME = 
		"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME";

	/**
	 * Clé dans les extras de l'intention pour le statut envoyé avec les
	 * messages.
	 */
	static final String EXTRA_STATUS = 
		"fr.evdaro.quranmp3.PlaylistManager.extra.STATUS";

	/**
	 * Clé indiquant s'il faut sauver la liste d'écoute après son
	 * enrichissement.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Clé pour l'âge maximum qu'une liste d'écoute sauvegardée peut avoir pour
	 * être chargée.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Nom du stockage partagé où est conservé le statut.
	 */
	private static final String PREFERENCES_NAME =
		"fr.evdaro.quranmp3.Audio38400.PlaylistManager";

	/**
	 * Nom de l'attribut du stockage partagé où est conservé le statut.
	 */
	private static final String ATTRIBUTE_STATUS = "STATUS";

	/**
	 * Constant extra key for the string array resource identifier of the files.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Constant extra key for the string array resource identifier of the titles.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Constant extra key for the string array resource identifier of the descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID=
		"fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Constant extra key for the string array resource identifier of the track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * La liste d'écoute courante, chargée ou enrichie.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * L'enrichisseur de liste d'écoute.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Le mécanisme de chargement/sauvegarde de la liste d'écoute.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Indique qu'une annulation a été demandée.
	 */
	private volatile boolean cancelled;

	/**
	 * Le statut persistant de la liste d'écoute.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Diffuseur local des intentions de résultat.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The name passed to IntentService names its worker thread; intents are handled one at a time
	 * on it, in arrival order.
	 */
	public Audio38400_PlaylistManager() {
		super("Audio38400_PlaylistManager");
	}

	/**
	 * Charge une liste d'écoute depuis un fichier.
	 * Le statut résultant est conservé dans les SharedPreferences de
	 * l'application.
	 * @param filename le nom du fichier de la liste d'écoute.
	 * @param maxAgeMillisecs l'âge maximum en millisecondes de la liste
	 *  d'écoute pour la charger.
	 * @return la liste d'écoute chargée, ou null si elle n'a pas pu être
	 *  chargée, est trop ancienne ou si le chargement a été annulé.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader == null)
			return null;
		try {
			// The time is taken before load, so the measured age does not include the time the
			// load itself took.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Chargement annulé ou en échec : pas de liste d'écoute.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// A negative age means the file's timestamp lies in the future; with a positive limit
			// this counts as stale, just like an age over the limit. For example, a limit of
			// 86400000 and an age of 90000000 make the playlist stale.
			long ageMillisecs = now - loader.timestamp;
			if (maxAgeMillisecs > 0) {
				if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before the LOADED broadcast is sent from onHandleIntent, so it
			// already holds the playlist when receivers react.
			AudioService.playlistLoaded(playlist);
		} catch (FileNotFoundException e) {
			// A missing file is recorded as NOT_FOUND rather than as a loading error, so callers
			// can tell the two apart through getStatus.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Obtient le statut persistant de la liste d'écoute.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);
		// The stored string must be a PlaylistStatus name, because valueOf throws for any other
		// value; setStatus only ever writes status.name().
		if (preferences != null && preferences.contains(ATTRIBUTE_STATUS))
			status = PlaylistStatus.valueOf(preferences.getString(
					ATTRIBUTE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Renvoie le préfixe utilisé pour nommer les intentions de cette classe.
	 */
	public static String getPrefix() {
		return "fr.evdaro.quranmp3.Audio38400.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio38400_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Sauve la liste d'écoute dans un fichier.
	 * @param playlist la liste d'écoute à sauver.
	 * @param filename le nom du fichier.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// An empty or null filename, or no playlist at all, ends as ERROR_SAVING and an ERROR
		// broadcast, and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Change le statut et le conserve dans les SharedPreferences.
	 * @param status le nouveau statut.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preferences are written, so broadcastError always reports
		// the new status even when the preferences cannot be written.
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME,
				android.content.Context.MODE_PRIVATE);
		if (preferences == null)
			return;
		SharedPreferences.Editor editor = preferences.edit();
		if (editor == null)
			return;
		editor.putString(ATTRIBUTE_STATUS, status.name());
		// commit writes synchronously on this worker thread, so a getStatus call from another
		// component sees the new status as soon as this returns.
		editor.commit();
	}

	/**
	 * Given that something went wrong, let's broadcast what.
	 * @param filename file concerned by the error condition.  Might be null.
	 * @param playlistId identifier of the playlist that went wrong.  Might be
	 *  null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// status must be set before this is called, since receivers read the cause of the error
		// from it.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Vérifie si l'enrichissement de la liste d'écoute est en cours.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Vérifie si le chargement ou l'enrichissement de la liste d'écoute
	 * est en cours.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = 
			getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
		|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Vérifie si la sauvegarde ou l'enrichissement de la liste d'écoute
	 * sont en cours.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
		|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Initialise le service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Effectue les nettoyages avant la destruction du service.
	 * Un chargement en cours est annulé, sauf pendant une sauvegarde.
	 * Un enrichissement en cours est annulé.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left half written; only a load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Charge ou enrichit une liste d'écoute, ou la sauvegarde, en fonction de
	 * l'action demandée dans l'intention.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs =
				intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			setStatus(PlaylistStatus.LOADING);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

			// Ne pas publier la liste d'écoute si une annulation a eu lieu.
			if (cancelled
					|| (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent load = new Intent();
					load.setAction(BROADCAST_PLAYLIST_LOADED);
					load.addCategory(Intent.CATEGORY_DEFAULT);
					// The static current playlist is replaced only on success, so a failed load
					// keeps the previous one.
					currentPlaylist = playlist;
					load.putExtra(EXTRA_FILENAME, filename);
					load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(load);
				}
			} else {
				// Signale que la liste d'écoute n'a pas été chargée, avec le
				// statut obtenu.
				Intent load = new Intent();
				load.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				load.addCategory(Intent.CATEGORY_DEFAULT);
				load.putExtra(EXTRA_STATUS, status.name());
				load.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(load);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist oldPlaylist = currentPlaylist;
			String id;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			id = oldPlaylist.id;
			// A resource id of 0 is not a valid resource, so getStringArray would throw if an
			// extra is missing.
			final int filesResId = intent.getIntExtra(
					EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(
					EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			boolean saveAfterExpanding = false;
			// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename))
				saveAfterExpanding = intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			}
			else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (expander != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						
						// Les attributs de la liste d'écoute courante sont
						// transmis à l'enrichisseur.
						expander.author = oldPlaylist.author;
						expander.image = oldPlaylist.image;
						
						expander.description = oldPlaylist.description;
						expander.copyright = oldPlaylist.copyright;
						playlist = expander.setTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// L'enrichissement a pu être annulé pendant son exécution.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, id);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist.
				AudioService.playlistExpanded(playlist);
				if (playlist != null) {
					Intent expand = new Intent();
					expand.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expand.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expand.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(expand);
				}
				// Sauver la nouvelle liste d'écoute enrichie si demandé.
				if (saveAfterExpanding)
					savePlaylist(playlist, filename);
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Geré dans onStartCommand
		}
	}

	/**
	 * Traite immédiatement la demande d'annulation, sans attendre la file des
	 * intentions.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String intentAction = intent.getAction();
			if (ACTION_CANCEL.equals(intentAction)) {
				// This runs on the main thread as soon as the intent arrives, not after the queued
				// intents, so the worker sees the flag while it is still busy with the current
				// task.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf triggers onDestroy, which cancels again whatever is still pending.
				stopSelf();
			}
			return super.onStartCommand(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
