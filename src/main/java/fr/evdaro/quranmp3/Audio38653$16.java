package fr.evdaro.quranmp3;

/** Show the track info for the given audio item once its track data is fetched */
final class Audio38653$16 implements TrackDataFetcher.TrackCallback {
	
	final Audio38653 activity;
	final AudioItem item;

	Audio38653$16(Audio38653 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}//Audio38653$16
	
	/* (non-Javadoc)
	 * @see fr.evdaro.quranmp3.TrackDataFetcher.TrackCallback#onTrackData(fr.evdaro.quranmp3.TrackData)
	 */
	@Override
	public final void onTrackData(TrackData track_data) {
		// Called once track data is fetched; the display work is done by the activity.
		activity.showTrackInfo(item, track_data);
	}//onTrackData
	
	/* (non-Javadoc)
	 * @see fr.evdaro.quranmp3.TrackDataFetcher.TrackCallback#onResult(java.lang.String, int)
	 */
	@Override
	public final void onResult(String strUrl, int result) {
		// The lookup failed: close the waiting dialog with its message
		activity.runOnUiThread(new Audio38653$19(activity));
		// Only the result codes -3 and -1 record the URL; other codes leave lastBadHtml unchanged.
		if (result == -3
				|| result == -1) {
			activity.lastBadHtml = strUrl;//remember this URL that failed
		}//if
	}//onResult
	
}//Audio38653$16
