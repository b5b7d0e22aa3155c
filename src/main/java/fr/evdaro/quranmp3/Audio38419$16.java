package fr.evdaro.quranmp3;

/**
 * Callback qui reçoit les métadonnées du flux d'une piste.
 */
final class Audio38419$16 implements StreamMetadataTask.ResultCallback {
	/**
	 * Constructs this callback.
	 * @param item the item whose metadata would be queried.
	 */
	Audio38419$16(Audio38419 audio, AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	/**
	 * Gestionnaire du succès de l'obtention des métadonnées.
	 * @param metadata métadonnées recueillies.
	 */
	@Override
	public final void onMetadata(StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	/**
	 * Gestionnaire d'échec de l'obtention des métadonnées.
	 * Pour les codes d'erreur -3 et -1, le contenu reçu est mémorisé.
	 * @param content content downloaded for the stream.
	 * @param lastError the reason why the content could not be decoded into metadata.
	 */
	@Override
	public final void onError(String content, int lastError) {
		// The lookup failed: close the waiting dialog with its message
		owner.runOnUiThread(new Audio38419$19(owner));
		// Only the error codes -3 and -1 keep the downloaded content; all other codes keep
		// nothing.
		switch (lastError) {
		case -3:
		case -1:
			break;
		default:
			return;
		}

		// Each qualifying error overwrites the content kept from the previous one.
		owner.lastBadHtml = content;
	}

	/**
	 * L'Audio 38419 où les informations seront affichées.
	 */
	final Audio38419 owner;
	
	/**
	 * The piste as known from the explorer.
	 */
	final AudioItem item;
}
