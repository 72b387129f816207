/*
 * Tests DownloadService against SongLove rows saved through SugarRecord. It covers the order of
 * downloads, the re-fetching of a row marked downloaded whose file is gone, and service starts on
 * connectivity broadcasts. setUp replaces the service's listener with a dynamic proxy that appends
 * "<callback> <songId>" to events for the started, completed, error and warn callbacks. It adds "
 * notified" when notification id 1 is already posted, so the lists compared in the tests also show
 * whether the completion notice came before or after each callback. love saves the rows the
 * service reads.
 */
package com.evtevik.khmersong.downloader;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evtevik.khmersong.Host;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.db.SongLove;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.orm.SugarRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Written by the proxy listener and compared whole in the tests, so any extra or reordered
     * callback fails them.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // what the service hands on, with whether the completed notification was already posted
        DownloadService.setFileDownloadListener((MyFileDownloadListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MyFileDownloadListener.class}, (proxy, method, args) -> {
                    // Only these four callbacks are recorded; calls to any other listener method
                    // are ignored and return null.
                    if (Arrays.asList("started", "completed", "error", "warn").contains(method.getName())) {
                        // The download task carries its SongLove row as the tag under
                        // R.string.key1.
                        SongLove love = (SongLove) ((BaseDownloadTask) args[0]).getTag(R.string.key1);
                        events.add(method.getName() + " " + love.getSongId()
                                + (shadowOf(notifications).getNotification(1) != null ? " notified" : ""));
                    }
                    return null;
                }));
    }

    @Test
    public void pendingSongsDownloadOldestFirstOneAtATimeThenNotify() {
        // 1003 is saved before 1001; the expected order follows save order, not song id.
        love(1003, 0, null);
        love(1001, 0, null);

        // Asked twice, yet the expected events show each song started and completed exactly once,
        // one after the other.
        DownloadService.downloadSong(app);
        DownloadService.downloadSong(app);

        // Notification id 1 appears only after both downloads; no event ends in " notified", so
        // each completed callback ran before it was posted.
        assertTrue(Host.waitFor(() -> shadowOf(notifications).getNotification(1) != null, 20000));
        assertEquals(Arrays.asList("started 1003", "completed 1003", "started 1001", "completed 1001"), events);
        for (SongLove love : SugarRecord.findWithQuery(SongLove.class, "select * from song_love")) {
            // Each finished row points at files/download/<songId> and is flagged as downloaded.
            assertEquals(new File(app.getFilesDir(), "download/" + love.getSongId()).getPath(), love.getFile());
            assertEquals(1, love.getIsDownloaded());
        }
    }

    @Test
    public void missingFileIsResetAndFetchedAgainWhileAPresentFileIsKept() throws IOException {
        File present = new File(app.getFilesDir(), "download/1004");
        present.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(present)) {
            // A one-byte file: its length stays 1 only if the service leaves it alone.
            out.write(7);
        }
        love(1004, 1, present.getPath());
        // Marked downloaded, but no file exists at this path, so the service must reset and fetch
        // it.
        love(1002, 1, new File(app.getFilesDir(), "download/1002").getPath());

        DownloadService.downloadSong(app);

        assertTrue(Host.waitFor(() -> events.contains("completed 1002"), 20000));
        assertEquals(Arrays.asList("started 1002", "completed 1002"), events);
        // The present file was neither replaced nor fetched again.
        assertEquals(1, present.length());
        // More than one byte proves new content was downloaded into the missing file.
        assertTrue(new File(app.getFilesDir(), "download/1002").length() > 1);
        // Both rows end flagged as downloaded.
        assertEquals(2, SugarRecord.findWithQuery(SongLove.class, "select * from song_love where isDownloaded=1").size());
    }

    @Test
    public void connectivityChangeStartsDownloadsOnlyOnWifiOrMobile() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Drains service starts recorded earlier, so the asserts below see only those caused by
        // the broadcasts.
        while (shadowOf(app).getNextStartedService() != null) {
        }
        // Both network types must start the service.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                    true, NetworkInfo.State.CONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Running the main looper delivers the broadcast to its receiver.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        }

        // With no active network, the same broadcast must start nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void love(long songId, int downloaded, String file) {
        SongLove love = new SongLove();
        love.setTitle("Song " + songId);
        love.setUrl("http://203.0.113.10/ws_music/upload/song/" + songId + ".wav");
        love.setSongId(songId);
        love.setIsDownloaded(downloaded);
        love.setFile(file);
        SugarRecord.save(love);
    }
}
