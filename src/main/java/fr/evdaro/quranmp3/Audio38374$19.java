package fr.evdaro.quranmp3;

import android.widget.Toast;

// Échec de la récupération des informations de la piste courante
final class Audio38374$19 implements Runnable {

	@Override
	public final void run() {
		// Closes the progress dialog before the toast so neither is left over the other.
		this.owner.removeDialog(3);

		// Toast d'erreur de l'affichage du dialogue d'info de la piste
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio38374 owner;

	Audio38374$19(Audio38374 paramAudio38374) {
		this.owner = paramAudio38374;
	}
}
