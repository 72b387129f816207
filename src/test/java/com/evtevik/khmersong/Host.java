package com.evtevik.khmersong;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.services.FileDownloadService;

import org.androidannotations.api.BackgroundExecutor;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import songserver.SongServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric for the start and the tests: the stand-in song server on
 * loopback, media info for the MediaPlayer shadow, FileDownloader's service binding, and the
 * services that the app starts, created and handed each start command as Android would.
 */
public final class Host {

    /**
     * Built by the first setUp and reused by every later one, so each test binds to the same
     * FileDownloadService instance.
     */
    private static IBinder fileDownloaderBinder;
    /**
     * One instance per service class, as Android keeps one running instance per service; setUp
     * empties it for each test.
     */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Never reset, so every start command handed out gets an id higher than any before it, as
     * Android's start ids do.
     */
    private static int startId;

    private Host() {
    }

    /** Call at the start of each test, before the activity is built. */
    public static void setUp() throws Exception {
        SongServer.ensureStarted();
        // Every data source reports a length of 180000 ms (3 minutes) and becomes prepared 100 ms
        // after it is asked.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 100));
        // Services built for an earlier test must not receive this test's start commands.
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        if (fileDownloaderBinder == null) {
            fileDownloaderBinder = Robolectric.buildService(FileDownloadService.SeparateProcessService.class)
                    .create().get().onBind(new Intent());
        }
        // The binding is registered again on each call even though the binder is built only once.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, FileDownloadService.SeparateProcessService.class), fileDownloaderBinder);
        // One LocalBroadcastManager per app, as per process on Android: earlier tests' pages must not hear this one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Must follow the binding above, because it connects FileDownloader to that service.
        connectFileDownloader();
    }

    /** Starts MainActivity_ as the launcher would and waits until the splash has closed and Home lists songs. */
    public static MainActivity_ launch(Intent intent) {
        return start(intent).get();
    }

    /**
     * As launch, keeping the controller. On a device the first frame lays out the pages before the
     * app's background work gets far, so that work waits here until the first frame is done.
     */
    public static ActivityController<MainActivity_> start(Intent intent) {
        List<Runnable> held = new ArrayList<>();
        // Background work submitted during setup and the first frame is queued here instead of
        // running on other threads.
        BackgroundExecutor.setExecutor(held::add);
        ActivityController<MainActivity_> controller;
        try {
            controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
            // 100 ms of looper time covers the first frame.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        } finally {
            // Restored in finally, so a failing setup does not leave later background work held.
            BackgroundExecutor.setExecutor(BackgroundExecutor.DEFAULT_EXECUTOR);
        }
        // Held work then runs on the default executor in the order it was submitted.
        held.forEach(BackgroundExecutor.DEFAULT_EXECUTOR::execute);
        MainActivity_ activity = controller.get();
        // The result of waitFor is not checked: on timeout the controller is still returned, and
        // the test's own asserts fail.
        waitFor(() -> activity.isHideSplascreen && homeList(activity).getAdapter().getItemCount() > 0, 30000);
        return controller;
    }

    /** Home's list (page 1 of the pager). */
    public static RecyclerView homeList(MainActivity_ activity) {
        return (RecyclerView) activity.mainSwapFrg.popularFragment.getView().findViewById(R.id.rv);
    }

    /** Creates each service the app asked for (once, as long as it runs) and hands it the start command. */
    public static void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Loops until the queue is empty, so starts that services request while handling a command
        // are run in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Implicit intents are printed and dropped.
            if (intent.getComponent() == null) {
                System.out.println("Host: no service for implicit " + intent);
                continue;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = services.get(cls);
                // A new instance is built when none exists or the last one called stopSelf.
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    service = Robolectric.buildService(cls, intent).create().get();
                    services.put(cls, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the main looper, the services and real time together until the condition holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Services run before each check, so a condition met by a start command is seen on the
            // same pass.
            runServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Each pass moves the looper clock 10 ms and sleeps 2 ms of real time so background
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // One last check after the deadline.
        return condition.getAsBoolean();
    }

    /** Advances the looper clock by ms while background work goes on. */
    public static void idle(long ms) {
        // One 10 ms looper step per failed check: idle(1000) gives 100 steps, or 1000 ms. Below 10
        // ms no step is made and services run once. If the real-time limit runs out first, the
        // looper has advanced less.
        long[] left = {ms / 10};
        waitFor(() -> left[0]-- <= 0, Math.max(ms * 4, 2000));
    }

    /**
     * Readies downloads: the device's disk gets free space, FileDownloader posts each callback at
     * once (a batch still queued when a test ends would block later ones), and it connects to the
     * service that setUp bound. Its bind also asks for starts, which Android gives to that same
     * instance: they are taken here so runServices builds no second one.
     */
    private static void connectFileDownloader() {
        // Path, block count, free blocks and available blocks.
        ShadowStatFs.registerStats("/", 100000, 100000, 100000);
        FileDownloader.setGlobalPost2UIInterval(0);
        // Skipped once the connection is up, so later tests bind nothing new.
        if (!FileDownloader.getImpl().isServiceConnected()) {
            // Starts queued before the bind are handled here, so the drain below does not discard
            // them.
            runServices();
            FileDownloader.getImpl().bindService();
            // Delivers the service connection to FileDownloader.
            shadowOf(Looper.getMainLooper()).idle();
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            }
        }
    }

    /**
     * The instance runServices built for cls since the last setUp, or null if none was started.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        return (T) services.get(cls);
    }
}
