/*
 * Sets INSTANCE_, server and severHelper before super.onCreate, so MyApp's own onCreate can
 * already use them. callApiGetSong and callApi return at once: the superclass work runs on
 * BackgroundExecutor, so whatever it does with the listener happens off the calling thread.
 */
package com.evtevik.khmersong.app;

import com.evtevik.khmersong.server.ApiCallListner;
import com.evtevik.khmersong.server.Server_;
import com.evtevik.khmersong.server.SeverHelper_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Subclass of MyApp that keeps the running instance, injects server and severHelper before
 * MyApp.onCreate runs, and runs the song loads on a background thread.
 */
public final class MyApp_
    extends MyApp
{

    /**
     * Static and set on each onCreate, so it holds the latest application object.
     */
    private static MyApp INSTANCE_;

    /**
     * Null until the application's onCreate has run.
     */
    public static MyApp getInstance() {
        return INSTANCE_;
    }

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        init_();
        super.onCreate();
    }

    private void init_() {
        // A new Server_ is built on each onCreate; SeverHelper_.getInstance_ also returns a fresh
        // object.
        server = new Server_(this);
        severHelper = SeverHelper_.getInstance_(this);
    }

    @Override
    public void callApiGetSong(final int offset, final ApiCallListner apiCallListner) {
        // An empty id and serial and a zero delay mean no grouping, no ordering and no wait, so
        // two calls can run at the same time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MyApp_.super.callApiGetSong(offset, apiCallListner);
                } catch (Throwable e) {
                    // Any failure is passed to the default uncaught handler, not lost on the pool
                    // thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void callApi(final ApiCallListner apiCallListner) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    MyApp_.super.callApi(apiCallListner);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
