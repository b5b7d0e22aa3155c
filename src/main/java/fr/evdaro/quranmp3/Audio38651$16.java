package fr.evdaro.quranmp3;

final class Audio38651$16 implements ChoiceListener.TrackCallback {
	final Audio38651 owner;
	final AudioItem item;
	Audio38651$16(Audio38651 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
        @Override
        public final void onTrackData(TrackData trackData) {
		this.owner.showTrackInfo(this.item, trackData);
        }
        @Override
        public final void onResult(String html, int code) {
		// The lookup failed: close the waiting dialog with its message
		owner.runOnUiThread(new Audio38651$19(owner));
		// Only codes -3 and -1 store the returned HTML; other codes store nothing.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
