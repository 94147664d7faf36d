/*
 * An AsyncTask base whose subclasses let callers detach through cancelCallback.
 */
package com.renmelio.ksgb.zwtd.tasks;

import android.os.AsyncTask;

public abstract class KSBaseAsyncTask extends AsyncTask {
    public abstract void cancelCallback();
}
