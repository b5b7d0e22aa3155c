package fr.evdaro.quranmp3;

// Affichage du panneau d'informations de la piste sans métadonnées
final class Audio38374$18 implements Runnable {

	@Override
	public final void run() {
		// Disparition du dialogue de progression des opérations
		this.owner.removeDialog(3);

		Audio38374.access$5300(this.owner);

		Audio38374.access$5500(this.owner);

		// Métadonnées introuvables
		// Son titre
		this.owner.trackInfoTitle = item.title;
		// Son artiste
		this.owner.trackInfoArtist = "";
		// Son album
		this.owner.trackInfoAlbum = "";
		// Son année
		this.owner.trackInfoYear = "";

		// Son titre méta shoutcast vide
		this.owner.trackInfoShoutcast = "";

		// Son descriptif de la playlist
		this.owner.trackInfoDescription = item.description;

		Audio38374.access$5100(this.owner);

		this.owner.trackInfoShowing = true;

		// Affichage du dialogue des informations de la piste
		this.owner.showDialog(2);
	}

	// Piste en cours du panneau d'informations de la piste (de l'objet AudioItem)

	private final Audio38374 owner;
	private final AudioItem item;

	Audio38374$18(Audio38374 paramAudio38374, AudioItem paramAudioItem) {
		this.owner = paramAudio38374;
		this.item =  paramAudioItem;
	}
}
