/*
 * Downloads the songs queued in the song_love table one at a time into the app's files/download
 * folder. Each start of the IntentService first clears the downloaded flag on rows whose file has
 * vanished. It then takes the undownloaded row with the lowest id and hands it to FileDownloader.
 * The completed callback records the file path in that row and then either starts the service
 * again for the next row or, when none are left, posts a notification. The shared downloading flag
 * keeps a second task from starting while one runs, and each download event is also forwarded to
 * the static listener when one is registered.
 */
package com.evtevik.khmersong.downloader;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.orm.SugarRecord;
import com.evtevik.khmersong.MainActivity_;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.server.HttpInterceptor;

import java.io.File;
import java.util.List;

import evtevik.tool.Debug;

public class DownloadService extends IntentService {
    public static final String DOWNLOAD_SONG_COMPLETED = "DOWNLOAD_SONG_COMPLETED";
    public static final String OPEN_LOVE_SONG = "OPEN_LOVE_SONG";
    /**
     * Held statically so one registered listener gets events from whichever service instance runs
     * the download; while it is null, events are only handled here.
     */
    protected static MyFileDownloadListener fileDownloadListener;
    /**
     * Set when a task starts and cleared on blockComplete, completed, paused or error; while it is
     * true, downloadSong_ starts nothing new.
     */
    boolean downloading = false;
    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public DownloadService() {
        super("DownloadService");
        Debug.log(new Exception());
    }
    public static void setFileDownloadListener(MyFileDownloadListener listener)
    {
        fileDownloadListener = listener;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        Debug.log(new Exception());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Debug.log(new Exception());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Debug.log(new Exception());


        // Resetting rows with vanished files first lets getSongLove pick those rows up again in
        // the same pass.
        updateSongLoveNotMissingFile();
        downloadSong_();
    }
    public static void downloadSong(Context context)
    {
        // Each call queues an intent, and IntentService handles them one after another on its
        // worker thread.
        context.startService(new Intent(context, DownloadService.class));
    }
    protected void downloadSong_()
    {
        try {
            String url = "https://api.ipify.org/";
            // The fetched text is only logged; a failure here throws into the catch below and
            // skips starting the download.
            String ip = HttpInterceptor.readContentFromUrl(url);
            Debug.log(new Exception(), "respond ping : "+ip );


            SongLove songLove = getSongLove();
            Debug.log(new Exception(), "downloading: "+ downloading);
            File f = new File(getFilesDir(),"download");
            if(!f.exists())
            {
                f.mkdir();
                Debug.log(new Exception(), "create folder: /download" );
            }


            if(songLove!=null && !downloading) {
                downloading = true;
                // The target file is named by song id, and the SongLove row travels with the task
                // as a tag so that completed can update it.
                FileDownloader.getImpl().create(songLove.getUrl())
                        .setPath(getFilesDir()+"/download/"+songLove.getSongId())
                        .setListener(downloadListener)
                        .setTag(R.string.key1, songLove)
                        .start();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception in these steps, including one from the query, is logged as JSON and
            // not rethrown.
            Debug.log(new Exception(), new Gson().toJson((e)));
        }
    }
    FileDownloadListener downloadListener = new FileDownloadListener() {
        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if(fileDownloadListener!=null)
                fileDownloadListener.pending(task,soFarBytes,totalBytes);
        }

        @Override
        protected void started(BaseDownloadTask task) {
            if(fileDownloadListener!=null)
                fileDownloadListener.started(task);
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            if(fileDownloadListener!=null)
                fileDownloadListener.connected(task, etag, isContinue, soFarBytes, totalBytes);

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if(fileDownloadListener!=null)
                fileDownloadListener.progress(task,soFarBytes,totalBytes);
        }

        @Override
        protected void blockComplete(BaseDownloadTask task) {
            if(fileDownloadListener!=null)
                fileDownloadListener.blockComplete(task);
            downloading = false;
        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
            if(fileDownloadListener!=null)
                fileDownloadListener.retry(task, ex, retryingTimes, soFarBytes);
        }

        @Override
        protected void completed(BaseDownloadTask task) {
            SongLove songLove = (SongLove) task.getTag(R.string.key1);
            // Marks the row finished and stores the path; for example, song 42 saved at
            // files/download/42 gets isDownloaded=1 and that file value.
            String qry = "update song_love set isDownloaded=1,file='"+task.getPath()+"' where song_id="+songLove.getSongId();
            SugarRecord.executeQuery(qry);
            // Cleared before restarting so that the next handled intent passes the !downloading
            // check in downloadSong_.
            downloading = false;
            if(fileDownloadListener!=null)
                fileDownloadListener.completed(task);


            // A remaining undownloaded row restarts the service for that row; only an empty queue
            // produces the notification.
            if(getSongLove()==null)
            {
                showNotification();
            }
            else
            {
               downloadSong(getApplicationContext());
            }
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Clearing the flag lets a later start retry this row, because it is still marked
            // undownloaded; error below does the same.
            downloading = false;
            if(fileDownloadListener!=null)
                fileDownloadListener.paused(task,soFarBytes,totalBytes);
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            downloading = false;
            if(fileDownloadListener!=null)
                fileDownloadListener.error(task, e);
        }

        @Override
        protected void warn(BaseDownloadTask task) {
            if(fileDownloadListener!=null)
                fileDownloadListener.warn(task);
        }
    };

    protected void showNotification()
    {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.download_completed))
                        .setAutoCancel(true)
                        .setContentText(getString(R.string.download_completed_detail));

// Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity_.class);
        // The action and extra let MainActivity_ tell this launch apart, and FLAG_UPDATE_CURRENT
        // replaces the extras of an existing PendingIntent with the same request code.
        resultIntent.setAction(OPEN_LOVE_SONG);
        resultIntent.putExtra("downloadCompleted",    true);


        int code = 1111;
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this,code,resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // A fixed id means each new completion notice replaces the previous one instead of
        // stacking.
        int mNotificationId = 1;
// Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
// Builds the notification and issues it.
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }

    protected void deleteDownloadedFile() {
        // Get the files at the root of the application directory.
        File dir = getFilesDir();

        // Deletes each direct child of the files directory; File.delete fails on a non-empty
        // directory, so the download folder survives while it still holds files.
        String[] children = dir.list();
        for (int i = 0; i < children.length; i++) {
            File f = new File(dir, children[i]);
            f.delete();
        }
    }
    protected void updateSongLoveNotMissingFile(){
        String qry = "select * from song_love where isDownloaded=1";
        List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class,qry);
        String ids = "";
        String seperator = "";
        // Builds a comma-separated id list of rows flagged as downloaded whose file is gone; for
        // example, songs 3 and 7 give "3,7".
        for (SongLove songLove : songLoves)
        {
            File f = new File(songLove.getFile());
            if(!f.exists())
            {
                ids += seperator+songLove.getSongId();
                seperator = ",";
            }
        }
        Debug.log(new Exception(),ids);
        if(ids.length()>0)
        {
            // Resetting the flag and clearing the path puts these rows back into the download
            // queue.
            qry = "update song_love set isDownloaded=0 , file='' where song_id in ("+ids+")";
            SugarRecord.executeQuery(qry);
        }
        qry = "select * from song_love where isDownloaded=1";
        songLoves = SugarRecord.findWithQuery(SongLove.class,qry);
        Debug.log(new Exception(), new Gson().toJson((songLoves)));
    }
    protected SongLove getSongLove() {
        Debug.log(new Exception());
        // Taking the lowest id first keeps the download order stable across restarts.
        String qry = "select * from song_love where isDownloaded=0 order by id limit 1";
        List<SongLove> songLoves = SugarRecord.findWithQuery(SongLove.class,qry);
        Debug.log(new Exception(), new Gson().toJson((songLoves)));
        // Returns null for an empty result, which downloadSong_ and completed treat as nothing
        // left to download.
        return songLoves!=null && songLoves.size()>0 ? songLoves.get(0):null;
    }

}
