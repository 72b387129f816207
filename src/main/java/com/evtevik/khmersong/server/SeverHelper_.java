/*
 * Each of the three overridden calls queues the superclass method on BackgroundExecutor and
 * returns at once, so the caller gets nothing back directly. Every call makes its own task with no
 * id, serial or delay, so calls can overlap. Any Throwable goes to the default uncaught handler.
 * context_ is stored on construction and replaced by rebind.
 */
package com.evtevik.khmersong.server;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Subclass of SeverHelper that runs its @Background methods on the background executor. SeverHelper
 * is a plain @EBean, so each getInstance_ builds a new object.
 */
public final class SeverHelper_ extends SeverHelper {

    private Context context_;

    private SeverHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static SeverHelper_ getInstance_(Context context) {
        // Returns a new object on every call; nothing is shared.
        return new SeverHelper_(context);
    }

    /**
     * Empty, so construction and rebind only store the context.
     */
    private void init_() {
    }

    public void rebind(Context context) {
        // Only the stored context changes; calls already queued keep the context they were given
        // as an argument.
        context_ = context;
        init_();
    }

    @Override
    public void callApiGetSong(final int offset, final String tagKey, final String tag, final String option, final ApiCallListner apiCallListner, final Context contect, final Server server) {
        // The final parameters are captured by the task and passed unchanged to the superclass.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    SeverHelper_.super.callApiGetSong(offset, tagKey, tag, option, apiCallListner, contect, server);
                } catch (Throwable e) {
                    // Failures on the pool thread are sent to the default handler instead of being
                    // lost.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void callApiGetSinger(final Context contect, final Server server, final ApiCallListnerV1 apiCallListner) {
        // Runs like callApiGetSong: queued, with the listener handed over unchanged.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    SeverHelper_.super.callApiGetSinger(contect, server, apiCallListner);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void callApiGetSearchText(final Context contect, final Server server, final ApiCallListnerV1 apiCallListner) {
        // The same pattern, for the search texts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    SeverHelper_.super.callApiGetSearchText(contect, server, apiCallListner);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

}
