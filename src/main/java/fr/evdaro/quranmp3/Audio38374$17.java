package fr.evdaro.quranmp3;

//Listener du TrackInfoTask pour la fabrication
// du panneau d'informations de la piste à l'aide de TrackInfoTask
final class Audio38374$17 implements TrackInfoListener {

	/**
	 * Closes progress dialog 3 before filling the fields and showing dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Disparition du dialogue de progression des opérations
		this.owner.removeDialog(3);
		Audio38374.access$5300(this.owner);

		// Son titre
		this.owner.trackInfoTitle = this.item.title;
		// Les infos collectées si disponibles
		if (info != null) {
			// Son artiste
			// Son album
			// Son année
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}

		//Son titre méta shoutcast toujours vide de base
		this.owner.trackInfoShoutcast = "";

		// Son descriptif de la playlist
		this.owner.trackInfoDescription = this.item.description;

		Audio38374.access$5100(this.owner);

		// Set before showDialog so that the dialog shows the track-info panel.
		this.owner.trackInfoShowing = true;

		Audio38374.access$5500(this.owner);

		// Affichage du dialogue des informations de la piste
		this.owner.showDialog(2);
	}

	// Piste en cours du panneau d'informations de la piste (de l'objet AudioItem)

	private final Audio38374 owner;
	private final AudioItem item;

	Audio38374$17(Audio38374 paramAudio38374, AudioItem paramAudioItem) {
		this.owner = paramAudio38374;
		this.item =  paramAudioItem;
	}
}
