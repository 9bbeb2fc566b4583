/*
 * The base of the tasks that fetch what the track-info dialog shows; a screen keeps the running
 * one so that it can cancel it.
 */
package com.Torravel.LaguDidiKempotPopuler;

import android.os.AsyncTask;

public abstract class LoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
