// A stand-in for ExoMedia 2's EMPlaylistService (not served in that form): a service that plays the
// playlist manager's current item with android.media.MediaPlayer, reports the state, the item
// changes and the progress to the manager, and shows the playback notification and lock screen.
package com.devbrackets.android.exomedia.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.devbrackets.android.exomedia.event.EMMediaProgressEvent;
import com.devbrackets.android.exomedia.listener.EMAudioFocusCallback;
import com.devbrackets.android.exomedia.manager.EMPlaylistManager;

/**
 * Runs one item at a time through an android.media.MediaPlayer. onStartCommand turns each intent
 * action into a call. startItemPlayback releases any old player, takes the manager's current item
 * and picks the downloaded URI or, when the network is up, the URL. It then prepares
 * asynchronously, and onPrepared applies seekToPosition and startPaused. Every state change goes
 * through setMediaState, which tells the manager and refreshes the notification and media session.
 * While playing, a main-looper handler reports progress once a second, except during a seek.
 * onCreate must run first, since the handler and session are made there. Audio focus is requested
 * only when the subclass also implements EMAudioFocusCallback.
 */
public abstract class EMPlaylistService<I extends EMPlaylistManager.PlaylistItem, M extends EMPlaylistManager<I>> extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    public enum MediaState {
        RETRIEVING, PREPARING, PLAYING, PAUSED, STOPPED, ERROR
    }

    public static final String ACTION_PLAY = "com.devbrackets.android.exomedia.PLAY";
    public static final String ACTION_PAUSE_PLAY = "com.devbrackets.android.exomedia.PAUSE_PLAY";
    public static final String ACTION_NEXT = "com.devbrackets.android.exomedia.NEXT";
    public static final String ACTION_PREVIOUS = "com.devbrackets.android.exomedia.PREVIOUS";
    public static final String ACTION_STOP = "com.devbrackets.android.exomedia.STOP";
    public static final String ACTION_SEEK_STARTED = "com.devbrackets.android.exomedia.SEEK_STARTED";
    public static final String ACTION_SEEK_ENDED = "com.devbrackets.android.exomedia.SEEK_ENDED";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_START_PAUSED = "startPaused";

    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * Where (ms) the next prepared item starts; used once, then reset to 0.
     */
    protected int seekToPosition;
    private boolean startPaused;
    private MediaState mediaState = MediaState.STOPPED;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean seeking;
    private boolean pausedForFocus;
    private int bufferPercent;
    private int imageLoadId;
    private I currentItem;
    private Handler handler;
    private MediaSessionCompat mediaSession;

    protected abstract String getAppName();

    protected abstract int getNotificationId();

    protected abstract float getAudioDuckVolume();

    protected abstract M getMediaPlaylistManager();

    protected abstract PendingIntent getNotificationClickPendingIntent();

    protected abstract Bitmap getDefaultLargeNotificationImage();

    /**
     * Shown in the expanded notification when not null.
     */
    protected abstract Bitmap getDefaultLargeNotificationSecondaryImage();

    protected abstract int getNotificationIconRes();

    protected abstract int getLockScreenIconRes();

    /**
     * Runs on a worker thread; it calls onLargeNotificationImageUpdated when its image is ready.
     */
    protected abstract void updateLargeNotificationImage(int loadId, I playlistItem);

    /**
     * Runs on a worker thread; it calls onLockScreenArtworkUpdated when its image is ready.
     */
    protected abstract void updateLockScreenArtwork(I playlistItem);

    protected abstract Bitmap getLockScreenArtwork();

    protected abstract Bitmap getLargeNotificationImage();

    protected abstract boolean isDownloaded(I playlistItem);

    protected abstract boolean isNetworkAvailable();

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        mediaSession.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            seekToPosition = intent.getIntExtra(EXTRA_POSITION, 0);
            startPaused = intent.getBooleanExtra(EXTRA_START_PAUSED, false);
            startItemPlayback();
        } else if (ACTION_PAUSE_PLAY.equals(action)) {
            if (mediaState == MediaState.PLAYING) {
                pause();
            } else if (mediaState == MediaState.PAUSED) {
                play();
            } else if (mediaState == MediaState.STOPPED || mediaState == MediaState.ERROR) {
                startItemPlayback();
            }
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // The manager has already moved to the item to play.
            startItemPlayback();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_SEEK_STARTED.equals(action)) {
            seeking = true;
        } else if (ACTION_SEEK_ENDED.equals(action)) {
            seeking = false;
            seekTo(intent.getIntExtra(EXTRA_POSITION, 0));
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the manager's current item from the start (or from seekToPosition); stops when there is
     * none.
     */
    protected void startItemPlayback() {
        releasePlayer();
        I item = getMediaPlaylistManager().getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        setMediaState(MediaState.RETRIEVING);
        postPlaylistItemChanged();
        loadImages(item);

        String source;
        boolean downloaded = isDownloaded(item);
        if (downloaded) {
            source = item.getDownloadedMediaUri();
        } else if (isNetworkAvailable()) {
            source = item.getMediaUrl();
        } else {
            setMediaState(MediaState.ERROR);
            return;
        }
        bufferPercent = downloaded ? 100 : 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        try {
            mediaPlayer.setDataSource(source);
            setMediaState(MediaState.PREPARING);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            releasePlayer();
            setMediaState(MediaState.ERROR);
        }
    }

    /**
     * Called when an item has played to its end: moves to the next item, or stops after the last.
     */
    protected void performNext() {
        M manager = getMediaPlaylistManager();
        if (manager.isNextAvailable()) {
            manager.setCurrentIndex(manager.getCurrentIndex() + 1);
            startItemPlayback();
        } else {
            stop();
        }
    }

    /**
     * Tells the manager which item is now current.
     */
    protected void postPlaylistItemChanged() {
        M manager = getMediaPlaylistManager();
        I item = manager.getCurrentItem();
        EMPlaylistManager.MediaType mediaType = item.isAudio() ? EMPlaylistManager.MediaType.AUDIO : EMPlaylistManager.MediaType.VIDEO;
        manager.onPlaylistItemChanged(item, mediaType, manager.isNextAvailable(), manager.getCurrentIndex() > 0);
    }

    /**
     * Called once playback has stopped: the notification goes and the service ends.
     */
    protected void onMediaStopped(I playlistItem) {
        stopForeground(true);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(getNotificationId());
        stopSelf();
    }

    protected void onLargeNotificationImageUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateNotification();
            }
        });
    }

    protected void onLockScreenArtworkUpdated() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateLockScreen();
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (seekToPosition > 0) {
            mp.seekTo(seekToPosition);
            seekToPosition = 0;
        }
        if (startPaused) {
            startPaused = false;
            setMediaState(MediaState.PAUSED);
        } else {
            play();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(progressUpdater);
        performNext();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setMediaState(MediaState.ERROR);
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferPercent = percent;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (!prepared) {
            return;
        }
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            mediaPlayer.setVolume(getAudioDuckVolume(), getAudioDuckVolume());
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            mediaPlayer.setVolume(1f, 1f);
            if (pausedForFocus) {
                play();
            }
        } else if (mediaState == MediaState.PLAYING) {
            pause();
            // Only a passing loss (a call, say) resumes by itself on the next gain.
            pausedForFocus = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    private void play() {
        pausedForFocus = false;
        if (this instanceof EMAudioFocusCallback) {
            ((AudioManager) getSystemService(AUDIO_SERVICE)).requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        mediaPlayer.start();
        setMediaState(MediaState.PLAYING);
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    private void pause() {
        pausedForFocus = false;
        mediaPlayer.pause();
        handler.removeCallbacks(progressUpdater);
        setMediaState(MediaState.PAUSED);
    }

    private void stop() {
        releasePlayer();
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        setMediaState(MediaState.STOPPED);
        onMediaStopped(currentItem);
    }

    private void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
            reportProgress();
        } else {
            seekToPosition = position;
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void setMediaState(MediaState state) {
        mediaState = state;
        getMediaPlaylistManager().onMediaStateChanged(state);
        if (state != MediaState.STOPPED) {
            updateNotification();
        }
        updateLockScreen();
    }

    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (!seeking) {
                reportProgress();
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private void reportProgress() {
        getMediaPlaylistManager().onProgressUpdated(new EMMediaProgressEvent(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration(), bufferPercent / 100f));
    }

    private void loadImages(final I item) {
        final int loadId = ++imageLoadId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateLargeNotificationImage(loadId, item);
                updateLockScreenArtwork(item);
            }
        }).start();
    }

    /**
     * The notification is in the foreground while an item loads or plays; paused or failed, it stays
     * but can be dismissed.
     */
    private void updateNotification() {
        if (currentItem == null || mediaState == MediaState.STOPPED) {
            return;
        }
        Bitmap largeImage = getLargeNotificationImage();
        if (largeImage == null) {
            largeImage = getDefaultLargeNotificationImage();
        }
        boolean active = mediaState != MediaState.PAUSED && mediaState != MediaState.ERROR;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(getNotificationIconRes())
                .setLargeIcon(largeImage)
                .setContentTitle(currentItem.getTitle())
                .setContentText(currentItem.getArtist())
                .setSubText(getAppName())
                .setContentIntent(getNotificationClickPendingIntent())
                .setOngoing(active);
        Bitmap secondaryImage = getDefaultLargeNotificationSecondaryImage();
        if (secondaryImage != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(secondaryImage));
        }
        Notification notification = builder.build();
        if (active) {
            startForeground(getNotificationId(), notification);
        } else {
            stopForeground(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(getNotificationId(), notification);
        }
    }

    private void updateLockScreen() {
        mediaSession.setActive(mediaState != MediaState.STOPPED);
        int state = mediaState == MediaState.PLAYING ? PlaybackStateCompat.STATE_PLAYING
                : mediaState == MediaState.STOPPED ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_PAUSED;
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f).build());
        if (currentItem == null) {
            return;
        }
        Bitmap artwork = getLockScreenArtwork();
        if (artwork == null) {
            artwork = BitmapFactory.decodeResource(getResources(), getLockScreenIconRes());
        }
        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentItem.getTitle())
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentItem.getArtist())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentItem.getAlbum())
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork)
                .build());
    }
}
