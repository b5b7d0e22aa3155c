package fr.evdaro.quranmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields carry cancellation and
 * progress between those threads.
 */
public class Audio38355_PlaylistManager extends IntentService {

	public Audio38355_PlaylistManager() {
		super("Audio38355_PlaylistManager");
	}

	// Prefix des actions
	public static String getActionPrefix() {
		return "fr.evdaro.quranmp3.Audio38355.PlaylistManager.";
	}

	// Valeur du statut
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Playlist courante (globale)
	private static Playlist currentPlaylist;

	// Accesseur de la playlist courante (globale)
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Mutateur de la playlist courante (globale)
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio38355_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	// Chargeur du fichier de la playlist
	private volatile Playlist.PlaylistFile playlistFile;

	// Expanseur de playlist
	private volatile Playlist.PlaylistExpander expander;

	// Etat d'annulation quelconque
	private volatile boolean cancelled;

	// Diffuseur d'informations interne à l'application
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Création d'une intention pour le chargement de la playlist
	static Intent createLoadIntent(Context context, String fileName) {
		// The action must match the comparison in onHandleIntent exactly, prefix included, or the
		// intent is silently ignored.
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
				context, Audio38355_PlaylistManager.class);
		intent.putExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
				fileName);
		// Durée maximum d'antériorité poour la péremption de la playlist
		intent.putExtra(
				"fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	// Chargement d'une playlist
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		// Création de l'accesseur de la playlist dans le fichier
		playlistFile = new Playlist.PlaylistFile();

		// Si l'accesseur de playlist dans le fichier est accessible
		if (playlistFile != null) {
			try {
				// Ma date actuelle
				long now = System.currentTimeMillis();

				// Chargement de la playlist dans son accesseur
				playlistFile.load(this, fileName);

				// Si la lecture n'a pas été annulée
				if (!(playlistFile.isCancelled() || playlistFile.isFailed())) {
					// Date de dernier accès à la playlist du fichier
					long lastModified = playlistFile.lastModified;

					// Son âge
					long age = now - lastModified;

					// Si elle est trop vieille
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						// Vieille playlist
						setStatus(PlaylistStatus.STALE);
					} else {
						// Construction de la playlist à partir de son accesseur
						playlist = playlistFile.buildPlaylist(this);

						// Playlist fraîche
						setStatus(PlaylistStatus.FRESH);

						// Stockage de la playlist pour AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.isFailed()) {
					// Fichier de playlist non chargé
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Fichier de playlist non trouvé
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				// Fichier de playlist non chargé
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// Lecture du statut stocké
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"fr.evdaro.quranmp3.Audio38355.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String statusName = preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN
								.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}

	// Tests des statuts stockés
	// En cours d'expensionsion ?
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	// En cours de chargement ou d'expensionsion ?
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	// En cours de sauvegarde ou d'expensionsion ?
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Gestionnaire de diffusion locale
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Gestion de l'annulation
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action, fileName;

		if (intent != null) {
			action = intent.getAction();

			// Actions are tested in order LOAD, EXPAND, SAVE; CANCEL reaches this point but does
			// nothing, because onStartCommand has already handled it on the main thread.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				// Chargement
				setStatus(PlaylistStatus.LOADING);

				fileName = intent
						.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");

				// Durée maximum d'antériorité poour la péremption de la
				// playlist (un jour par défaut)
				long maxAgeMillisecs = intent
						.getLongExtra(
								"fr.evdaro.quranmp3.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);

				// Si le nom de fichier n'est pas défini
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Chargement annulé
					if (cancelled
							|| (playlistFile != null && playlistFile.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(fileName, null);
					}
					// Si la playlist a été chargée depuis le disque
					else if (playlist != null) {
						// Playlist chargée et remplie
						if (playlist != null) {
							// Intention de diffusion de la playlist chargée
							Intent loadedIntent = new Intent();

							// Action de l'intention
							loadedIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The global playlist is replaced before the broadcast so that
							// receivers reading getCurrentPlaylist see the new one.
							Audio38355_PlaylistManager.currentPlaylist = playlist;

							// Extras de l'intention
							loadedIntent
									.putExtra(
											"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
											fileName);
							loadedIntent
									.putExtra(
											"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);

							// Diffusion de l'intention
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// Playlist non chargée
						// Intention de diffusion de la playlist non chargée
						Intent notLoadedIntent = new Intent();

						// Action de l'intention
						notLoadedIntent
								.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Extras de l'intention
						notLoadedIntent
								.putExtra(
										"fr.evdaro.quranmp3.PlaylistManager.extra.STATUS",
										status.name());
						notLoadedIntent
								.putExtra(
										"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
										fileName);

						// Diffusion de l'intention
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				// Expansion d'une playlist préalablement chargée
				// Ajouts des entrées des listes de l'extra
				// FilenamesResId
				// TitlesResId
				// DescriptionsResId
				// TrackTypesResId
				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none it
				// fails with ERROR_EXPANDING.
				Playlist expandPlaylist, playlist = Audio38355_PlaylistManager.currentPlaylist;
				String playlistId;

				// Si la playlist est définie
				if (playlist != null) {
					// Son identifiant
					playlistId = playlist.id;

					// Ressources de noms de fichiers, titres, descriptions et
					// types des pistes
					int filenamesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;

					// A missing resource id stays 0, and getStringArray(0) throws
					// Resources.NotFoundException, so all four ids must be supplied.
					filenamesResId = intent
							.getIntExtra(
									"fr.evdaro.quranmp3.PlaylistManager.extra.FILES_RES_ID",
									0);
					titlesResId = intent
							.getIntExtra(
									"fr.evdaro.quranmp3.PlaylistManager.extra.TITLES_RES_ID",
									0);
					descriptionsResId = intent
							.getIntExtra(
									"fr.evdaro.quranmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					trackTypesResId = intent
							.getIntExtra(
									"fr.evdaro.quranmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);

					// Nom du fichier de playlist
					fileName = intent
							.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME");
					// A null file name still lets this be true; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											"fr.evdaro.quranmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);

					// Si déjà annulé
					if (cancelled) {
						expandPlaylist = null;

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							// Expansionsion de la playlist

							// Contexte de l'application pour ses ressources
							Resources resources = getResources();

							if (resources != null) {
								// Expanseur de la playlist
								this.expander = new Playlist.PlaylistExpander(
										playlist.id, playlist.name);

								if (expander != null) {
									// Les quatre listes de chaînes des
									// ressources

									String[] filenames = resources
											.getStringArray(filenamesResId);
									String[] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descriptionsResId);
									String[] trackTypes = resources
											.getStringArray(trackTypesResId);

									// Expansion de la playlist avec les
									// entrées supplémentaires
									expander.description = playlist.description;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.version = playlist.version;
									expandPlaylist = expander.addTracks(filenames,
											titles, descriptions, trackTypes)
											.build();
								} else {
									expandPlaylist = null;
								}
							} else {
								expandPlaylist = null;
							}
						} else {
							expandPlaylist = null;
						}
					}

					// Si l'expansion a été annulée
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					// Si la playlist a été expandue
					else if (expandPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Stockage de la playlist expandue dans AudioService
						AudioService.onPlaylistExpanded(expandPlaylist);

						// Playlist expandue et remplie
						if (expandPlaylist != null) {
							// Intention de diffusion de la playlist expandue
							Intent expandedIntent = new Intent();

							// Action de l'intention
							expandedIntent
									.setAction(getActionPrefix()
											+ "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							Audio38355_PlaylistManager.currentPlaylist = expandPlaylist;

							// Extras de l'intention
							expandedIntent
									.putExtra(
											"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
											expandPlaylist.id);

							// Diffusion de l'intention
							broadcastManager.sendBroadcast(expandedIntent);
						}

						// Si demandée
						if (saveAfterExpanding) {
							// Sauvegarde de la playlist dans le fichier
							savePlaylist(expandPlaylist, fileName);
						}
					} else {
						// Échec de l'expansion
						// Intention de diffusion de la playlist non expansée
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				} else {
					// Playlist pas encore chargée
					// Intention de diffusion de la playlist non expansée
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				// Sauvegarde de la playlist courante dans le fichier
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Audio38355_PlaylistManager.currentPlaylist, intent
						.getStringExtra("fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME"));
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}

	// Sauvegarde d'une playlist
	private void savePlaylist(Playlist playlist, String fileName) {
		// Si la playlist et le nom de fichier sont définis
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Accesseur de la playlist dans le fichier
			playlistFile = new Playlist.PlaylistFile(playlist);

			// Si l'accesseur de playlist dans le fichier est accessible
			if (playlistFile != null) {
				try {

					// Stockage de la playlist dans le fichier spécifié
					playlistFile.save(this, fileName);

					setStatus(PlaylistStatus.SAVED);

					// Intention de diffusion comme quoi tout a été fait
					Intent savedIntent = new Intent();

					// Action de l'intention
					savedIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Extras de l'intention
					savedIntent
							.putExtra(
									"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
									fileName);

					// Diffusion de l'intention
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException ioException) {
					ioException.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(fileName, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(fileName, null);
		}
	}

	/**
	 * commit() writes to disk synchronously, so the stored status is current before the next step;
	 * this runs on the worker thread, never on the main one.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(
				"fr.evdaro.quranmp3.Audio38355.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());

				editor.commit();
			}
		}
	}

	/**
	 * Reads the status field, so the caller must call setStatus first for the broadcast to report
	 * the right state.
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Intention de diffusion du nom du fichier en erreur
		Intent errorIntent = new Intent();

		// Action de l'intention
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Extras de l'intention
		errorIntent.putExtra(
				"fr.evdaro.quranmp3.PlaylistManager.extra.STATUS",
				status.name());
		if (fileName != null) {
			errorIntent.putExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.FILENAME",
					fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(
					"fr.evdaro.quranmp3.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		// Diffusion de l'intention
		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Si l'arrêt est demandé
		if (intent != null) {
			String action = intent.getAction();

			if ((Audio38355_PlaylistManager.getActionPrefix() + "action.CANCEL")
					.equals(action)) {
				// Annulation demandée
				cancelled = true;
				
				// Si le fichier est défini
				if (playlistFile != null) {
					// Demande d'annulation du chargement du fichier
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}

				// Si l'expanseur est défini
				if (expander != null) {
					// Demande d'annulation de l'expansion du fichier
					expander.cancel();
				}

				// Arrêt du service
				stopSelf();
			}
		}

		// The super call also queues the CANCEL intent, which onHandleIntent then ignores.
		return super.onStartCommand(intent, flags, startId);
	}
}
