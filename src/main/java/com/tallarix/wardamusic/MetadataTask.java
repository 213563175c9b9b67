package com.tallarix.wardamusic;

import android.os.AsyncTask;

/**
 * A background read of a track's details, which the track-info progress dialog can cancel.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
