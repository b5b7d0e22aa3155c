package fr.evdaro.quranmp3;

/**
 * S'il n'y a pas d'informations supplémentaires, afficher au moins
 * celles de l'explorateur.
 */
final class Audio38419$18 implements java.lang.Runnable {
	/**
	 * Constructs this runnable task.
	 * @param item the piste about which details are to be queried.
	 */
	Audio38419$18(Audio38419 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	/**
	 * Emits the piste details without supplementary details.
	 */
	@Override
	public final void run() {
		// This is the timeout path: it stops the info task, so a late onTrackInfo result does not
		// overwrite what is shown here.
		owner.removeDialog(3);
		owner.cancelTimeoutTask();
		owner.stopTrackInfoTask();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	/**
	 * L'Audio 38419 où les informations seront affichées.
	 */
	final Audio38419 owner;
	
	/**
	 * La piste dont les informations sont affichées.
	 */
	final AudioItem item;
}
