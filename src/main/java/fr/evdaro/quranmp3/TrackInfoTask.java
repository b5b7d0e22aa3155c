package fr.evdaro.quranmp3;

import android.os.AsyncTask;

/**
 * The common base of the track details lookups, which the screen keeps as its pending task and
 * cancels; a cancelled lookup reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
