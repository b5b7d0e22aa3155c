package fr.evdaro.quranmp3;

/**
 * Reçoit les informations supplémentaires sur la piste et affiche la boîte
 * de dialogue des informations.
 */
final class Audio38419$17 implements TrackInfoListener {
	/**
	 * Le gestionnaire d'extraction des infos supplémentaires.
	 * @param item piste dont les infos supplémentaires ont été recherchées.
	 */
	Audio38419$17(Audio38419 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	/**
	 * Le gestionnaire d'extraction des infos supplémentaires.
	 * @param trackInfo les infos supplémentaires, ou null.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed and the timeout is cancelled first, so that the fallback in
		// Audio38419$18 does not show the dialog a second time.
		owner.removeDialog(3);
		owner.cancelTimeoutTask();
		owner.trackInfoTitle = item.title;

		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Empty strings rather than null are used, so updateTrackInfoViews never receives null
			// for these fields.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();

		owner.showingTrackInfo = true;
		owner.stopTrackInfoTask();
		// All the fields are filled in before dialog 2 is shown, so it opens with the final
		// values.
		owner.showDialog(2);
	}

	/**
	 * L'Audio 38419 où les informations seront affichées.
	 */
	final Audio38419 owner;
	
	/**
	 * La piste avec l'infos supplémentaires.
	 */
	final AudioItem item;
}
