package com.pelriren.laguhitspalingsedih;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks, which the screens keep to cancel them.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
