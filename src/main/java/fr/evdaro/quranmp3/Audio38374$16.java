package fr.evdaro.quranmp3;

//Listener du StreamMetadataTask à la fabrication
// du panneau d'informations de la piste à l'aide de StreamMetadataTask
final class Audio38374$16 implements StreamMetadataTask.ResultCallback {

	private final Audio38374 owner;
	private final AudioItem item;

	Audio38374$16(Audio38374 paramAudio38374, AudioItem paramAudioItem) {
		this.owner = paramAudio38374;
		this.item =  paramAudioItem;
	}
	
	// Piste disponible
	@Override
	public final void onTrackData(TrackData track) {
		Audio38374.access$3300(owner,
				this.item, track);
	}

	@Override
	public final void onError(String sURL, int respCode) {
		// The lookup failed: close the waiting dialog with its message
		owner.runOnUiThread(new Audio38374$19(owner));
		// Mémorisation de l'URL en erreur pour les codes -3 et -1
		if (respCode == -3 || respCode == -1) {
			// URL de la requête en erreur
			owner.lastFailedUrl = sURL;
		}
	}
}
