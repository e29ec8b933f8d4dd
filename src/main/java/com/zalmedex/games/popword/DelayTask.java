/*
 * Waits a fixed number of milliseconds off the main thread, then passes a stored int to a listener
 * on the main thread. doInBackground blocks in waitDelay, and AsyncTask then calls onPostExecute,
 * which forwards the value through deliverResult.
 */
package com.zalmedex.games.popword;

import android.os.AsyncTask;

public class DelayTask extends AsyncTask<Void, Void, Void> {

    public interface DelayListener {
        void onDelayComplete(int value);
    }
    public DelayListener callback = null;
    int delayMillis;
    int value;
    @Override
    protected Void doInBackground(Void[] args)
    {
        return waitDelay(args);
    }
    @Override
    protected void onPostExecute(Void result)
    {
        deliverResult(result);
    }
    public DelayTask(DelayListener callback, int delayMillis, int value)
    {
        super();
        this.callback = callback;
        this.delayMillis = delayMillis;
        this.value = value;
    }
    protected Void waitDelay(Void... params)
    {
        synchronized (this) {
            try
            {
                // Waits on the task's own monitor. A delay of 0 waits until notified, and an
                // interrupt ends the wait early without an error.
                wait(delayMillis);
            } catch (InterruptedException e)
            {
            }
            return null;
        }
    }
    protected void deliverResult(Void result)
    {
        // Runs on the main thread after the wait, so callback must be set by then.
        callback.onDelayComplete(this.value);
    }
}
