/*
 * Plays the app's shared playlist as an ExoMedia playlist service and supplies its notification
 * and lock-screen pieces. Item artwork is loaded synchronously with Universal Image Loader and
 * handed back through the update hooks. Advancing follows the app's repeat mode. When an item
 * change leaves no next item in a non-liked list whose size is a whole number of pages,
 * callApiLoadMore fetches the next page, appends it to the app's media items and resumes playback.
 * The app-wide playing song is cleared when media stops or when a change leaves playback paused,
 * errored or stopped, and isLoading keeps one fetch in flight.
 */
package com.evtevik.khmersong.player;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.support.annotation.Nullable;

import com.devbrackets.android.exomedia.listener.EMAudioFocusCallback;
import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.orm.SugarRecord;
import com.evtevik.khmersong.MainActivity_;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongPlaying;
import com.evtevik.khmersong.playing.PlayingFragment;
import com.evtevik.khmersong.popular.LikedFragment;
import com.evtevik.khmersong.server.ApiCallListner;
import com.evtevik.khmersong.server.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;

public class AudioService extends EMPlaylistService<MediaItem,PlaylistManager> implements EMAudioFocusCallback
{
    public static final int NOTIFICATION_ID = 1564;
    private static final float AUDIO_DUCK_VOLUME = 0.1f;
    private static final int FOREGROUND_REQUEST_CODE = 332;

    private Bitmap largeNotificationImage;
    private Bitmap defaultLargeNotificationImage;
    private Bitmap lockScreenArtwork;
    private Bitmap icLuncher;


    @Override
    public void onCreate()
    {
        super.onCreate();

        icLuncher = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    protected String getAppName()
    {
        return getString(R.string.app_name);
    }

    @Override
    protected int getNotificationId(){return NOTIFICATION_ID;}

    @Override
    protected float getAudioDuckVolume() {
        return AUDIO_DUCK_VOLUME;
    }

    @Override
    protected PlaylistManager getMediaPlaylistManager()
    {
        // Uses the application's single manager, so the service and any code reading MyApp work on
        // the same playlist state.
        return ((MyApp) getApplication()).getPlaylistManager();
    }

    @Override
    protected PendingIntent getNotificationClickPendingIntent()
    {
        Intent intent = new Intent(getApplicationContext(), MainActivity_.class);
        intent.putExtra("fromNotification",true);
        // With FLAG_UPDATE_CURRENT and a fixed request code, each call reuses one PendingIntent
        // and refreshes its fromNotification extra.
        return PendingIntent.getActivity(getApplicationContext(), FOREGROUND_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected Bitmap getDefaultLargeNotificationImage()
    {
        if (defaultLargeNotificationImage == null)
        {
            //Lazy loads the default image
            defaultLargeNotificationImage = BitmapFactory.decodeResource(getResources(), R.drawable.img_cover);
        }

        return defaultLargeNotificationImage;
    }

    @Nullable
    @Override
    protected Bitmap getDefaultLargeNotificationSecondaryImage()
    {
        return null;
    }

    @Override
    protected int getNotificationIconRes()
    {
        return R.drawable.ic_notification;
    }

    @Override
    protected int getLockScreenIconRes()
    {
        return R.mipmap.ic_launcher;
    }

    @Override
    protected void updateLargeNotificationImage(final int loadId, final MediaItem playlistItem)
    {
        ImageSize targetSize = new ImageSize(200, 200); // result Bitmap will be fit to this size
        // loadImageSync blocks until the thumbnail is fetched and scaled toward 200x200; both
        // callbacks fire afterwards so the base service re-reads the stored images.
        largeNotificationImage = ImageLoader.getInstance().loadImageSync(playlistItem.getThumbnailUrl(),targetSize);
        onLockScreenArtworkUpdated();
        onLargeNotificationImageUpdated();
    }

    @Override
    protected void updateLockScreenArtwork(final MediaItem playlistItem)
    {
        ImageSize targetSize = new ImageSize(300, 300); // result Bitmap will be fit to this size
        // Lock-screen art gets the larger 300x300 target and is stored before the callback, so
        // getLockScreenArtwork returns the new bitmap.
        lockScreenArtwork = ImageLoader.getInstance().loadImageSync(playlistItem.getThumbnailUrl(),targetSize);
        onLockScreenArtworkUpdated();
    }

    @Nullable
    @Override
    protected Bitmap getLockScreenArtwork()
    {
        return lockScreenArtwork;
    }

    @Nullable
    @Override
    protected Bitmap getLargeNotificationImage()
    {
        return largeNotificationImage;
    }
    public Bitmap getResizedBitmap( Bitmap bm) {

        // Scaling to the bitmap's own width and height leaves its size unchanged.
        return Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), false);
    }
    public Bitmap getResizedBitmap( Bitmap bm, int newWidth) {

        float aspectRatio = bm.getWidth() /
                (float) bm.getHeight();
        // The height keeps the aspect ratio: a 400x200 bitmap has ratio 2, so newWidth 100 gives
        // round(100/2) = 50.
        int height = Math.round(newWidth / aspectRatio);

        return Bitmap.createScaledBitmap(bm, newWidth, height, false);
    }
    public static Bitmap getCircleBitmap(final Bitmap bitmap) {
        final int sice = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Crops a centred square of the shorter side, so a 200x100 bitmap becomes 100x100 and the
        // oval below is a circle.
        final Bitmap source =ThumbnailUtils.extractThumbnail(bitmap, sice , sice);
        final Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());
        final RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        // Clears the ARGB_8888 canvas to fully transparent, so pixels outside the circle stay
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.RED);
        // The oval's colour does not matter; it only marks the pixels that the SRC_IN draw keeps.
        canvas.drawOval(rectF, paint);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN, the source is drawn only where the oval left opaque pixels, which gives the
        // round image.
        canvas.drawBitmap(source, rect, rect, paint);

        return output;
    }


    @Override
    protected boolean isDownloaded(MediaItem playlistItem) {
        Debug.log(new Exception());
        // The flag alone is not enough: a row marked downloaded whose file was deleted counts as
        // not downloaded, matching the reset DownloadService performs.
        return  playlistItem.getSong().getIsDownloaded()==1 && playlistItem.getSong().getFile()!=null
                && new File(playlistItem.getSong().getFile()).exists();

    }

    @Override
    protected void performNext() {
        MyApp app = (MyApp) getApplicationContext();
        // Mode 1 restarts the current item from position zero, mode 2 wraps from the last item to
        // index 0, and any other mode advances normally.
        switch (app.getRepeatMode())
        {
            case 1:
                startItemPlayback();
                seekToPosition = 0;
                break;
            case 2:
                // There is no break outside this if, so when mode 2 is not on the last item,
                // control falls through to the default branch and advances normally.
                if(getMediaPlaylistManager().getCurrentIndex()==getMediaPlaylistManager().getPlayListSize()-1) {
                    getMediaPlaylistManager().setCurrentIndex(0);
                    startItemPlayback();
                    seekToPosition = 0;
                    break;
                }
            default:
                // The app's playing song moves to the next media item before the base class
                // advances, and only when a next index exists.
                if(getMediaPlaylistManager().getPlayListSize() > getMediaPlaylistManager().getCurrentIndex()+1) {
                    final int currentIndex = getMediaPlaylistManager().getCurrentIndex();
                    app.setSongPlaying(app.getmMediaItems().get(currentIndex + 1));
                }
                super.performNext();
                break;

        }

    }

    @Override
    protected boolean isNetworkAvailable() {
        return DeviceUtils.isOnline(this);
    }

    @Override
    protected void onMediaStopped(MediaItem playlistItem) {
        super.onMediaStopped(playlistItem);
        MyApp app = (MyApp) getApplicationContext();
        // Runs after the base stop handling; the app-wide playing song becomes null, so no item is
        // reported as playing.
        app.setSongPlaying(null);
    }

    protected void loadMoreFinish(List<Song> songs) {
        // Appends to the app's shared media item list in server order, then calls
        // startItemPlayback to resume with the extended list.
        List<MediaItem> mediaItems = ((MyApp) getApplicationContext()).getmMediaItems();
        MediaItem mediaItem;
        for(Song item : songs)
        {
            mediaItem = new MediaItem(item);
            mediaItems.add(mediaItem);
        }
        Debug.log(new Exception(),mediaItems.size());
        startItemPlayback();
    }

    /**
     * Set by callApiLoadMore and cleared in every finish or error callback of both listeners, but
     * not in onLoadStart; while it is set, further load requests are dropped.
     */
    boolean isLoading = false;
    protected void callApiLoadMore(int offset) {
        Debug.log(new Exception(), getMediaPlaylistManager().getPlayListId()+"  "+isLoading+"  "+offset);
        if(isLoading || getMediaPlaylistManager().getPlayListId()==-1)
            return;
        isLoading = true;
        MyApp app = (MyApp) getApplicationContext();
        // The now-playing list goes through the server helper with the Playing listener; any other
        // id uses MyApp.callApiGetSong with the listener that also saves the songs.
        if(getMediaPlaylistManager().getPlayListId()==PlayingFragment.PLAYLIST_ID)
           app.getSeverHelper().callApiGetMoreSong(offset, apiCallListnerLoadMorePlaying, this, app.getServer());
        else if(getMediaPlaylistManager().getPlayListId()!=-1L)
            app.callApiGetSong(offset,apiCallListnerLoadMore);
    }

    @Override
    protected void postPlaylistItemChanged() {
        Debug.log(new Exception(), getMediaPlaylistManager().getCurrentIndex());
        MyApp app = (MyApp) getApplicationContext();
        // Captured before super runs so the check below can compare it with the value afterwards.
        EMPlaylistManager.PlaylistItem songPlayingBefore = app.getSongPlaying();
        super.postPlaylistItemChanged();

        boolean hasNext = getMediaPlaylistManager().isNextAvailable();
        MediaState mediaState = getMediaPlaylistManager().getCurrentMediaState();
        if (mediaState==MediaState.PAUSED
                ||mediaState==MediaState.ERROR
                ||mediaState== MediaState.STOPPED
                ) {
            EMPlaylistManager.PlaylistItem songPlaying = app.getSongPlaying();
            // Clears the playing song only if there was none before or it has the same id, so a
            // different song set during the change is kept.
            if(songPlaying!=null && (songPlayingBefore==null || songPlayingBefore.getId()==songPlaying.getId()))
                app.setSongPlaying(null);
        }

        if(!hasNext)
        {

            Debug.log(new Exception());
            // The liked list is never extended from the server.
            if(getMediaPlaylistManager().getPlayListId() != LikedFragment.PLAYLIST_ID)
            {
                // a full last page (30 items) means more songs may be available
                int mod = getMediaPlaylistManager().getPlayListSize()%MyApp.songNumberPerLoad;
                Debug.log(new Exception(), getMediaPlaylistManager().getPlayListSize()+"  "+MyApp.songNumberPerLoad+"  "+mod);
                // For example, with 30 per load, size 60 gives 0 and loads from offset 60, while
                // size 45 gives 15 and loads nothing; an empty list also gives 0.
                if(mod==0)
                    callApiLoadMore(getMediaPlaylistManager().getPlayListSize());
            }
        }

    }
    /**
     * Handles pages for the now-playing list, and each callback except onLoadStart clears
     * isLoading.
     */
    ApiCallListner apiCallListnerLoadMorePlaying = new ApiCallListner() {
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadFinishWithData(List<Song> songs) {
            // Songs go straight into the playlist here without being saved.
            loadMoreFinish(songs);
            isLoading = false;
        }

        @Override
        public void onLoadFinishWithoutData() {
            isLoading = false;
        }

        @Override
        public void onError(String mes) {
            isLoading = false;
        }

        @Override
        public void onErrorNoIntenet() {
            isLoading = false;
        }

        @Override
        public void onLoadFinishWithRawData(List<Response.Song> songs) {
            // Raw results are saved as SongPlaying rows instead of being added to the playlist,
            // and only while the now-playing list is still the current one.
            isLoading = false;
            if(getMediaPlaylistManager().getPlayListId()==PlayingFragment.PLAYLIST_ID)
            {
                List<SongPlaying> songPlayings = new ArrayList<>();
                SongPlaying s;
                for(Response.Song song:songs)
                {
                    s = new SongPlaying();
                    s.setTitle(song.getSong_title());
                    s.setSignerName(song.getSinger_name());
                    s.setSingerPhoto(song.getImage_profile());
                    s.setCover(song.getAlbum_cover());
                    s.setCover(song.getAlbum_cover());
                    s.setUrl(song.getSong_url());
                    s.setSongId((int) song.getSong_id());
                    songPlayings.add(s);
                }
                // saveInTx writes all rows in one transaction; skipping an empty list avoids an
                // empty transaction.
                if(songPlayings.size()>0)
                    SugarRecord.saveInTx(songPlayings);
                List<Song> playingSongs = SugarRecord.findWithQuery(Song.class,"select * from song_playing");
                Debug.log(new Exception(), playingSongs.size());
            }
        }

    };
    ApiCallListner apiCallListnerLoadMore = new ApiCallListner() {
        @Override
        public void onLoadStart() {

        }

        @Override
        public void onLoadFinishWithData(List<Song> songs) {
            // Songs are persisted before being appended, unlike in the now-playing listener.
            SugarRecord.saveInTx(songs);
            loadMoreFinish(songs);
            isLoading = false;
        }

        @Override
        public void onLoadFinishWithoutData() {
            isLoading = false;
        }

        @Override
        public void onError(String mes) {
            isLoading = false;
        }

        @Override
        public void onErrorNoIntenet() {
            isLoading = false;
        }

        @Override
        public void onLoadFinishWithRawData(List<Response.Song> songs) {
            isLoading = false;
        }

    };
}
