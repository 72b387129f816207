/*
 * Binds a list of Song rows into a RecyclerView of liked songs, and marks each row's download
 * state, love state, and whether it is the song loading or playing in the liked playlist. A scroll
 * listener set up in the constructor asks an OnLoadMoreListener for more rows when the last
 * visible row nears the end. The loading flag blocks repeat requests until setLoaded is called. A
 * MyFileDownloadListener, attached through setActivateDownloadListner, writes the downloading song
 * id, its list index and byte counts into shared fields. onBindViewHolder reads those fields to
 * highlight that row, and refreshItemDownloading pushes progress into the bound holder.
 */
package com.evtevik.khmersong.popular;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.devbrackets.android.exomedia.manager.EMPlaylistManager;
import com.devbrackets.android.exomedia.service.EMPlaylistService;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.app.OnLoadMoreListener;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.db.SongLove;
import com.evtevik.khmersong.downloader.DownloadService;
import com.evtevik.khmersong.downloader.MyFileDownloadListener;
import com.evtevik.khmersong.player.MediaItem;
import com.evtevik.khmersong.player.PlayerHelper;

import java.util.List;

import evtevik.ImageLoaderHelper.ImageLoaderHelper;
import evtevik.admob.AdMobHelper;
import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;

public class LikedAdapter extends RecyclerView.Adapter<LikedAdapter.ViewHolder> {

    /**
     * Set in onBindViewHolder to the song bound as the current song of the liked playlist, so
     * notifiDataChangeLastItem can rebind that row once the play state changes.
     */
    private Song lastItem = null;

    public interface OnItemClickListner {
        void onItemClick(int position, View view);
    }

    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Load-more fires when the item count is at most the last visible index plus this value: with
     * 20 items it fires once the last visible index reaches 19, since 20 <= 19 + 1.
     */
    private int visibleThreshold = 1;
    private boolean loading;
    /**
     * Last value of findLastVisibleItemPosition seen by the scroll listener. The load check runs
     * only when this changes, so small scrolls that keep the same last row do not re-run it.
     */
    private int lasPosition = 0;
    /**
     * Set by the caller through setIsNoDataToLoad to stop further load-more requests for good.
     */
    private boolean isNoDataToLoad = false;

    private DisplayImageOptions optionDefault;

    public void notifiDataChangeLastItem() {
        if (lastItem != null) {
            // The stored song is looked up by its song id, which getIndexById compares. If no
            // row matches, pos is -1.
            int pos = getIndexById((int) lastItem.getSongId());
            notifyItemChanged(pos);
        }
    }

    /**
     * Builds the options once and reuses them for every row. The same drawable serves as the
     * loading, empty-URI and failure image, and images are cached in memory and on disk.
     */
    public DisplayImageOptions getOptionDefault() {
        if (optionDefault == null) {
            int icLoading = R.drawable.img_cd_black_small;
            int icLoadError = R.drawable.img_cd_black_small;
            optionDefault = new DisplayImageOptions.Builder()
                    .showImageOnLoading(icLoading)
                    .showImageForEmptyUri(icLoadError)
                    .showImageOnFail(icLoadError)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .build();
        }
        return optionDefault;
    }

    /**
     * Holds the views of one listitem_liked row. Its two click listeners send taps on btn and
     * imgLove to the adapter's OnItemClickListner.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public int position = 0;

        public View root;

        public TextView tvTitle;
        public TextView tvSinger;
        public TextView tvCount;
        public TextView tvLeng;
        public ImageView img;
        public ImageView imgPlaying;
        public ImageView imgLoading;
        public ImageView imgDownloading;
        public ImageView imgDownload;
        public ImageView imgLove;
        public View btn;
        public View vFlash;

        public DonutProgress donutProgress;

        private OnItemClickListner onItemClickListner;
        Context context;
        /**
         * Reads the Song that onBindViewHolder stored in btn's tag under key1. It shows the
         * loading animation at once only when playback can start: online and AdMobHelper allows
         * it, or offline with the song already downloaded. The listener is notified in every case.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Song song = (Song) v.getTag(R.string.key1);

                if (DeviceUtils.isOnline(context) == true &&
                        AdMobHelper.isUserCanPlay(context)) {
                    // real play
                    imgLoading.setVisibility(View.VISIBLE);
                    // imgLoading's background must be an AnimationDrawable, or this cast throws.
                    AnimationDrawable frameAnimation = (AnimationDrawable) imgLoading.getBackground();
                    frameAnimation.start();
                } else if (DeviceUtils.isOnline(v.getContext()) == false &&
                        song.getIsDownloaded() == 1) {
                    // offline play
                    imgLoading.setVisibility(View.VISIBLE);
                    AnimationDrawable frameAnimation = (AnimationDrawable) imgLoading.getBackground();
                    frameAnimation.start();
                }

                if (onItemClickListner != null) {
                    // getAdapterPosition gives the row's current position, not the one it had when
                    // bound.
                    onItemClickListner.onItemClick(getAdapterPosition(), v);
                }
            }
        };

        /**
         * Love taps reach the same callback with imgLove as the view, so the receiver tells them
         * apart by the view. No loading indicator is shown here.
         */
        View.OnClickListener onClicLoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListner != null) {
                    onItemClickListner.onItemClick(getAdapterPosition(), v);
                }
            }
        };

        public ViewHolder(View v, OnItemClickListner onItemClickListner, Context context) {
            super(v);

            this.onItemClickListner = onItemClickListner;

            root = v.findViewById(R.id.root);
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvSinger = (TextView) v.findViewById(R.id.tvSinger);
            tvCount = (TextView) v.findViewById(R.id.tvCount);
            tvLeng = (TextView) v.findViewById(R.id.tvLeng);
            img = (ImageView) v.findViewById(R.id.img);
            imgPlaying = (ImageView) v.findViewById(R.id.imgPlaying);
            imgLoading = (ImageView) v.findViewById(R.id.imgLoading);
            imgDownloading = (ImageView) v.findViewById(R.id.imgDownloading);
            imgDownload = (ImageView) v.findViewById(R.id.imgDownload);
            imgLove = (ImageView) v.findViewById(R.id.imgLove);
            btn = v.findViewById(R.id.btn);
            vFlash = v.findViewById(R.id.vFlash);
            btn.setOnClickListener(onClickListener);
            imgLove.setOnClickListener(onClicLoveListener);

            donutProgress = (DonutProgress) v.findViewById(R.id.donutProgress);

            this.context = context;
        }
    }

    private List<Song> songs;
    private OnItemClickListner onItemClickListner;
    private Context context;
    private LinearLayoutManager layoutManager;

    /**
     * The RecyclerView must already have a LinearLayoutManager, because the cast into
     * mLayoutManager runs before the instanceof check below. isPositionVisible uses that manager,
     * not the layoutManager argument.
     */
    public LikedAdapter(Context context, OnItemClickListner onItemClickListner,
                        LinearLayoutManager layoutManager,
                        RecyclerView recyclerView, PlayerHelper playerHelper) {
        this.onItemClickListner = onItemClickListner;
        this.context = context;
        this.layoutManager = layoutManager;
        this.playerHelper = playerHelper;
        mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // One flash animation is shared by all rows. Its end clears isFlashing, so later binds of
        // flashingIndex no longer replay it.
        animationFlash = AnimationUtils.loadAnimation(context, R.anim.flash);
        animationFlash.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isFlashing = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    if (lastVisibleItem != lasPosition) {
                        lasPosition = lastVisibleItem;
                        if (isNoDataToLoad == false && loading == false &&
                                totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // loading is set even when no listener is registered. It stays true
                            // until setLoaded, so no further request fires in the meantime.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    /**
     * Only swaps the list reference. The caller must notify the adapter for the rows to redraw.
     */
    public void setArticles(List<Song> songs) {
        this.songs = songs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_liked, parent, false);

        return new ViewHolder(v, onItemClickListner, context);
    }

    /**
     * True while onBindViewHolder runs, so refreshListItem skips notifyItemChanged then.
     * RecyclerView rejects change notifications during binding.
     */
    boolean onBind;

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        onBind = true;
        Song song = songs.get(position);
        holder.tvTitle.setText(song.getTitle());
        holder.tvSinger.setText(song.getSignerName());

        Object tag = holder.img.getTag(1202);
        if (tag != null) {
            String preSignerPath = (String) tag;
        }

        // Blanks one fixed singer photo URL, compared ignoring case, in the Song object itself.
        // The loader then shows the empty-URI image. getSingerPhoto must not be null here.
        if (song.getSingerPhoto().equalsIgnoreCase("http://203.0.113.10/ws_music/singer/17.png")) {
            song.setSingerPhoto("");
        }

        // The click listener reads this song back from btn's tag.
        holder.btn.setTag(R.string.key1, song);
        holder.img.setTag(R.id.img, song.getSingerPhoto());

        // Holders are reused, so each branch sets every download indicator's visibility explicitly
        // and no old state carries over. Undownloaded songs are drawn at 0.2 alpha.
        if (song.getIsDownloaded() == 0) {
            holder.img.setAlpha(0.2f);
            // Matches the song id set by the download callbacks, and stores this holder as
            // holderDownloading so refreshItemDownloading can update its donut in place.
            if (song.getSongId() == songIdDownloading) {
                // hightlight the item
                holderDownloading = holder;
                holder.imgDownload.setVisibility(View.INVISIBLE);
                holder.imgDownloading.setVisibility(View.VISIBLE);
                AnimationDrawable frameAnimation = (AnimationDrawable) holder.imgDownloading.getBackground();
                holder.imgDownloading.setTag(frameAnimation);
                frameAnimation.start();

                // donutProgress
                holder.donutProgress.setVisibility(View.VISIBLE);
                // Reset to 0 first. refreshItemDownloading then restores the real mSoFarBytes of
                // mTotalBytes if the row is on screen.
                holder.donutProgress.setProgress(0);
                refreshItemDownloading();

            } else {
                holder.donutProgress.setVisibility(View.INVISIBLE);
                holder.imgDownload.setVisibility(View.VISIBLE);
                holder.imgDownloading.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.img.setAlpha(1.0f);
            holder.donutProgress.setVisibility(View.INVISIBLE);
            holder.imgDownload.setVisibility(View.INVISIBLE);
            holder.imgDownloading.setVisibility(View.INVISIBLE);
        }

        ImageLoaderHelper.diaplayImage(song.getSingerPhoto(),
                holder.img, getOptionDefault());

        holder.imgLove.setImageResource(song.isLove() ? R.drawable.ic_love_paper : R.drawable.ic_unlove_paper);

        MyApp app = (MyApp) context.getApplicationContext();
        EMPlaylistManager.PlaylistItem songPlaying = app.getSongPlaying();

        if (songPlaying != null) {
            // A row counts as current only if its song id matches the app's playing item and the
            // player's playlist id is LikedFragment.PLAYLIST_ID. The same song playing from
            // another list is not marked here.
            if (((MediaItem) songPlaying).getSong().getSongId() == song.getSongId()
                    && playerHelper.getPlaylistManager().getPlayListId() == LikedFragment.PLAYLIST_ID) {
                // PLAYING shows the playing animation. PREPARING or RETRIEVING show the loading
                // animation. Any other state hides both.
                if (playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING) {
                    holder.imgPlaying.setVisibility(View.VISIBLE);
                    AnimationDrawable frameAnimation = (AnimationDrawable) holder.imgPlaying.getBackground();
                    frameAnimation.start();
                    holder.imgLoading.setVisibility(View.INVISIBLE);
                } else if (playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING ||
                        playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.RETRIEVING) {

                    holder.imgLoading.setVisibility(View.VISIBLE);
                    AnimationDrawable frameAnimation = (AnimationDrawable) holder.imgLoading.getBackground();
                    frameAnimation.start();
                    holder.imgPlaying.setVisibility(View.INVISIBLE);
                } else {
                    holder.imgPlaying.setVisibility(View.INVISIBLE);
                    holder.imgLoading.setVisibility(View.INVISIBLE);
                }

                // Recorded whatever the media state, so a paused current song is still tracked.
                lastItem = song;

            } else {
                holder.imgPlaying.setVisibility(View.INVISIBLE);
                holder.imgLoading.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.imgPlaying.setVisibility(View.INVISIBLE);
            holder.imgLoading.setVisibility(View.INVISIBLE);
        }

        // Only the row at flashingIndex replays the flash, and only while the shared animation has
        // not ended.
        if (isFlashing == true && flashingIndex == position) {
            holder.vFlash.setVisibility(View.VISIBLE);
            holder.vFlash.clearAnimation();
            holder.vFlash.startAnimation(animationFlash);
        } else {
            holder.vFlash.setVisibility(View.INVISIBLE);
        }
        onBind = false;
    }

    @Override
    public int getItemCount() {
        return (songs == null) ? 0 : songs.size();
    }

    public Song getLastItem() {
        return lastItem;
    }

    public void setLastItem(Song lastItem) {
        this.lastItem = lastItem;
    }

    /**
     * Matches on getId, not on the song id that getIndexById uses. songs must be set before
     * calling.
     */
    public int getIndex(Song item) {
        int i = 0;
        for (Song s : songs) {
            if (s.getId() == item.getId()) {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * Returns the first row whose song id equals id, or -1 when the list is null or has no match.
     */
    public int getIndexById(int id) {
        if (songs != null) {
            int i = 0;
            for (Song song : songs) {
                if (song.getSongId() == id) {
                    return i;
                }

                i++;
            }
        }

        return -1;
    }

    private OnLoadMoreListener onLoadMoreListener;

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * setLoading and setLoaded let the caller hold and release the load-more gate around its own
     * fetch.
     */
    public void setLoading() {
        loading = true;
    }

    public void setLoaded() {
        loading = false;
    }

    public boolean isNoDataToLoad() {
        return isNoDataToLoad;
    }

    public void setIsNoDataToLoad(boolean isNoDataToLoad) {
        this.isNoDataToLoad = isNoDataToLoad;
    }

    private PlayerHelper playerHelper;
    // for song downloading
    protected LinearLayoutManager mLayoutManager;

    /**
     * Holder last bound for the downloading song. refreshItemDownloading writes progress into it
     * without a rebind.
     */
    ViewHolder holderDownloading;

    /**
     * State shared by the download callbacks and binding. A song id of 0 and an index of -1 mean
     * no download is tracked.
     */
    long songIdDownloading = 0;
    int indexDownloading = -1;
    int mTotalBytes = 0;
    int mSoFarBytes = 0;

    /**
     * Each callback reads the SongLove from the task tag under key1 and finds its row in this list
     * by song id, so downloads of songs not in the list resolve to -1.
     */
    MyFileDownloadListener downloadListener = new MyFileDownloadListener() {
        @Override
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            SongLove songLove = (SongLove) task.getTag(R.string.key1);
            songIdDownloading = songLove.getSongId();
            indexDownloading = getIndexById((int) songLove.getSongId());
            // refresh item in list
            mSoFarBytes = soFarBytes;
            mTotalBytes = totalBytes;
            // The rebind sees songIdDownloading set and turns on the downloading indicators for
            // that row.
            refreshListItem(indexDownloading);
        }

        @Override
        public void started(BaseDownloadTask task) {
            SongLove songLove = (SongLove) task.getTag(R.string.key1);
            songIdDownloading = songLove.getSongId();
            indexDownloading = getIndexById((int) songLove.getSongId());
            refreshListItem(indexDownloading);
        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
            Debug.log(new Exception(), soFarBytes + "  " + totalBytes);
            SongLove songLove = (SongLove) task.getTag(R.string.key1);
            songIdDownloading = songLove.getSongId();
            indexDownloading = getIndexById((int) songLove.getSongId());
            // Progress is seeded at 1 of the total and pushed to the holder. The id and index are
            // then cleared, and progress resolves them again on its next call.
            mSoFarBytes = 1;
            mTotalBytes = totalBytes;
            refreshItemDownloading();
            indexDownloading = -1;
            songIdDownloading = 0;
        }

        @Override
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            SongLove songLove = (SongLove) task.getTag(R.string.key1);
            songIdDownloading = songLove.getSongId();
            indexDownloading = getIndexById((int) songLove.getSongId());
            // refresh item in list
            mSoFarBytes = soFarBytes;
            mTotalBytes = totalBytes;

            // Progress is pushed only while the row is in the list and its song is still loved.
            // For example, 3000 of 6000 bytes draws the donut half full against a max of 6000.
            if (indexDownloading != -1 && songs != null && songs.size() > 0
                    && songs.get(indexDownloading).isLove() == true) {
                refreshItemDownloading();
            }
        }

        @Override
        public void blockComplete(BaseDownloadTask task) {

            // Uses the index from the previous callback to mark that song downloaded with the
            // task's path. It then resolves the index again, fills the donut to the total, and
            // rebinds the row so it shows at full alpha.
            if (songs != null && songs.size() > 0 && indexDownloading != -1) {
                SongLove songLove = (SongLove) task.getTag(R.string.key1);
                songs.get(indexDownloading).setFile(task.getPath());
                songs.get(indexDownloading).setIsDownloaded(1);

                songIdDownloading = songLove.getSongId();
                indexDownloading = getIndexById((int) songLove.getSongId());

                mSoFarBytes = mTotalBytes;

                refreshListItem(indexDownloading);
            }
        }

        @Override
        public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
            Debug.log(new Exception(), soFarBytes + "  " + retryingTimes);
        }

        @Override
        public void completed(BaseDownloadTask task) {
            // Same steps as blockComplete, and also logs the finished title.
            if (songs != null && songs.size() > 0 && indexDownloading != -1) {
                SongLove songLove = (SongLove) task.getTag(R.string.key1);
                songs.get(indexDownloading).setFile(task.getPath());
                songs.get(indexDownloading).setIsDownloaded(1);

                songIdDownloading = songLove.getSongId();
                indexDownloading = getIndexById((int) songLove.getSongId());

                mSoFarBytes = mTotalBytes;

                refreshListItem(indexDownloading);

                Debug.log(new Exception(), songs.get(indexDownloading).getTitle());
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            Debug.log(new Exception(), soFarBytes + "  " + totalBytes);
        }

        @Override
        public void error(BaseDownloadTask task, Throwable e) {
            // The song id is cleared before the rebind, so the row shows the download icon instead
            // of progress. The index is cleared after the rebind has used it.
            songIdDownloading = 0;
            refreshListItem(indexDownloading);
            indexDownloading = -1;
            Debug.log(new Exception());
        }

        @Override
        public void warn(BaseDownloadTask task) {
            Debug.log(new Exception());
        }
    };

    boolean isFlashing = false;
    Animation animationFlash;
    int flashingIndex = -1;

    /**
     * The rebind of index starts the flash. The animation's end listener clears isFlashing.
     */
    public void animateFlashItem(int index) {
        isFlashing = true;
        flashingIndex = index;
        notifyItemChanged(index);
    }

    /**
     * Overload taking a long song id. A call with an int argument resolves to RecyclerView's
     * notifyItemChanged(int) instead. Only the first matching row is refreshed, and nothing
     * happens when none matches.
     */
    public void notifyItemChanged(long songId) {
        if (songs != null) {
            int i = 0;
            for (Song song : songs) {
                Debug.log(new Exception(), song.getSongId() + "  " + songId);
                if (song.getSongId() == songId) {
                    notifyItemChanged(i);
                    return;
                }

                i++;
            }
        }
    }

    /**
     * Updates the donut of the stored holder directly, with the max set to the total bytes, and
     * only while the downloading index is on screen. Nothing is rebound.
     */
    public void refreshItemDownloading() {
        if (isPositionVisible(indexDownloading) == true && indexDownloading != -1
                && holderDownloading != null) {
            holderDownloading.donutProgress.setVisibility(View.VISIBLE);
            holderDownloading.donutProgress.setMax(mTotalBytes);
            holderDownloading.donutProgress.setProgress(mSoFarBytes);
        } else {
            if (holderDownloading != null) {

            }
        }
    }

    /**
     * Skipped while a bind is in progress, and any exception from the notification is ignored.
     */
    protected void refreshListItem(int index) {
        if (onBind == false) {
            try {
                notifyItemChanged(index);
            } catch (Exception e) {

            }
        }
    }

    /**
     * True when position lies in the inclusive range from the first to the last visible row.
     */
    protected boolean isPositionVisible(int position) {
        int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
        return position <= lastVisiblePosition && position >= mLayoutManager.findFirstVisibleItemPosition();
    }

    /**
     * Makes this adapter DownloadService's listener. setDisactivateDownloadListner clears it
     * again, so callbacks stop touching this adapter.
     */
    public void setActivateDownloadListner() {
        DownloadService.setFileDownloadListener(downloadListener);
    }

    public void setDisactivateDownloadListner() {
        DownloadService.setFileDownloadListener(null);
    }

}
