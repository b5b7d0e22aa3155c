package fr.evdaro.quranmp3;

/**
 * Track callback for one item: the track data is passed on to the web service lookup.
 */
final class Audio38479$16 implements ChoiceListener.TrackCallback {
	final Audio38479 outer;
	final AudioItem item;
	
	Audio38479$16(Audio38479 outer,AudioItem item) {
		this.outer=outer;
		this.item=item;
	}
	@Override
	public final void onTrackData(TrackData trackData) {
		outer.fetchTrackInfoViaWebService(item,trackData);
	}
	@Override
	public final void onResponse(String html,int responseCode) {
		// The lookup failed: close the waiting dialog with its message
		outer.runOnUiThread(new Audio38479$19(outer));
		// only these result codes keep the downloaded text
		if (responseCode==-3||responseCode==-1) {
			outer.lastHtml=html;
		}
	}
}
