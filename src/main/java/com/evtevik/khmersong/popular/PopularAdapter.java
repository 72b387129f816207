/*
 * Binds a list of Song objects to rows showing title, singer, singer photo, a love icon, and
 * playing or loading indicators. The indicators come from the app's currently playing item and the
 * playlist manager's media state. A scroll listener on the RecyclerView calls onLoadMoreListener
 * when the last visible row nears the end. The loading flag blocks repeat calls until setLoaded,
 * and isNoDataToLoad stops them entirely. Row and love clicks report the adapter position and the
 * clicked view to OnItemClickListner. animateFlashItem marks one row to play a flash animation
 * when it is next bound.
 */
package com.evtevik.khmersong.popular;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.MyApp;
import com.evtevik.khmersong.app.OnLoadMoreListener;
import com.evtevik.khmersong.db.Song;
import com.evtevik.khmersong.player.MediaItem;
import com.evtevik.khmersong.player.PlayerHelper;

import java.util.List;

import evtevik.ImageLoaderHelper.ImageLoaderHelper;
import evtevik.admob.AdMobHelper;
import evtevik.tool.Debug;
import evtevik.tool.DeviceUtils;

public class PopularAdapter extends RecyclerView.Adapter<PopularAdapter.ViewHolder> {

    /**
     * Set by setArticles without copying or notifying, so a change shows only after a notify call;
     * null counts as zero items.
     */
    private List<Song> songs;
    private Context context;
    private OnItemClickListner onItemClickListner;
    private DisplayImageOptions optionDefault;

    /**
     * Song that matched the playing item at its last bind; notifiDataChangeLastItem uses it to
     * redraw that row.
     */
    private Song lastItem = null;
    /**
     * Compared with the playlist manager's id, so a song playing from a different playlist is not
     * marked as playing here.
     */
    private int playListID;

    private int totalItemCount;
    private int lastVisibleItem;
    /**
     * Example: with 20 items, a last visible position of 19 gives 20 <= 20 and triggers a load;
     * position 18 gives 20 <= 19 and does not.
     */
    private int visibleThreshold = 1;
    /**
     * Last visible position already checked; the test runs again only when it changes, so small
     * scrolls within the same row do not repeat it.
     */
    private int lasPosition = 0;
    private boolean isNoDataToLoad = false;
    private OnLoadMoreListener onLoadMoreListener;
    private LinearLayoutManager layoutManager;

    private PlayerHelper playerHelper;

    private boolean loading;

    boolean onBind;

    public PopularAdapter(Context context, OnItemClickListner onItemClickListner, final LinearLayoutManager layoutManager, RecyclerView recyclerView, PlayerHelper playerHelper) {
        this.onItemClickListner = onItemClickListner;
        this.context = context;
        this.layoutManager = layoutManager;
        this.playerHelper = playerHelper;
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

        // The listener is attached only for a LinearLayoutManager, and it reads the manager from
        // recyclerView rather than the layoutManager parameter.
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
                        Debug.log(new Exception(), isNoDataToLoad + "  " + loading);
                        if (!isNoDataToLoad && !loading
                                && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore();
                            }
                            // Set even when no listener is registered; only setLoaded clears it,
                            // so the caller must call setLoaded after each load for later loads to
                            // fire.
                            loading = true;
                        }
                    }
                }
            });
        }
    }

    public void notifiDataChangeLastItem() {
        if (lastItem != null) {
            // getIndexById compares songId, so the id is cast to int to match its parameter.
            int pos = getIndexById((int) lastItem.getSongId());
            notifyItemChanged(pos);
        }
    }


    public DisplayImageOptions getOptionDefault() {
        // Built lazily on the first bind and then reused. Loading, empty and failed images all use
        // the same drawable, and the no-argument resetViewBeforeLoading call comes last, so the
        // effective setting is true.
        if (optionDefault == null) {
            int icLoading = R.drawable.img_cd_black_small;
            int icLoadError = R.drawable.img_cd_black_small;
            optionDefault = new DisplayImageOptions.Builder()
                    .showImageOnLoading(icLoading)
                    .showImageForEmptyUri(icLoadError)
                    .showImageOnFail(icLoadError)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .resetViewBeforeLoading(false)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .resetViewBeforeLoading()
                    .build();

            new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(3)
                    .threadPriority(Thread.NORM_PRIORITY - 1)
                    .memoryCache(new WeakMemoryCache())
                    .denyCacheImageMultipleSizesInMemory()
                    .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                    .build();


        }
        return optionDefault;
    }

    public void setArticles(List<Song> songs) {
        this.songs = songs;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_popular, parent, false);
        return new ViewHolder(v, onItemClickListner, context);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        onBind = true;
        Song songItem = songs.get(position);
        holder.tvTitle.setText(songItem.getTitle());
        holder.tvSinger.setText(songItem.getSignerName());
        Object tag = holder.img.getTag(R.id.img);
        String photoSinger = null;
        if (tag != null) {
            photoSinger = (String) tag;
        }
        holder.img.setTag(R.id.img, songItem.getSingerPhoto());
        Debug.log(new Exception(), songItem.getSingerPhoto());

        ImageLoaderHelper.diaplayImage(songItem.getSingerPhoto(), holder.img, getOptionDefault());
        holder.imgLove.setImageResource(songItem.isLove() ? R.drawable.ic_love_paper : R.drawable.ic_unlove_paper);
        // The application context must be MyApp; the playing item it returns must be a MediaItem
        // for the cast below.
        MyApp app = (MyApp) context.getApplicationContext();
        EMPlaylistManager.PlaylistItem itemPlaying = app.getSongPlaying();
        if (itemPlaying != null) {
            Debug.log(new Exception(), (itemPlaying.getId() + ": " + itemPlaying.getTitle()));
            // A row is marked only when both the song id and the playlist id match the playing
            // item. Every branch sets both indicators, so a recycled row never keeps a stale icon.
            if ((((MediaItem) itemPlaying).getSong().getSongId() == songItem.getSongId()
                    && playerHelper.getPlaylistManager().getPlayListId() == playListID)) {
                // PLAYING shows the animated playing icon. PREPARING or RETRIEVING shows the
                // loading icon. Any other state hides both.
                if (playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PLAYING) {
                    holder.imgPlaying.setVisibility(View.VISIBLE);

                    AnimationDrawable frameAnimation = (AnimationDrawable) holder.imgPlaying.getBackground();
                    // Start the animation.
                    frameAnimation.start();


                    holder.imgLoading.setVisibility(View.INVISIBLE);
                } else {
                    if(playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.PREPARING
                            || playerHelper.getPlaylistManager().getCurrentMediaState() == EMPlaylistService.MediaState.RETRIEVING){
                        holder.imgLoading.setVisibility(View.VISIBLE);
                        AnimationDrawable frameAnimation = (AnimationDrawable) holder.imgLoading.getBackground();
                        // Start the animation.
                        frameAnimation.start();
                        holder.imgPlaying.setVisibility(View.INVISIBLE);
                    }else{
                        holder.imgPlaying.setVisibility(View.INVISIBLE);
                        holder.imgLoading.setVisibility(View.INVISIBLE);
                    }
                }
                // Recorded even when the song is paused, so notifiDataChangeLastItem can still
                // redraw the row when the state changes.
                lastItem = songItem;

            } else {
                holder.imgPlaying.setVisibility(View.INVISIBLE);
                holder.imgLoading.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.imgPlaying.setVisibility(View.INVISIBLE);
            holder.imgLoading.setVisibility(View.INVISIBLE);
        }


        // The animation listener clears isFlashing when the animation ends, so only binds before
        // that show the flash; clearAnimation lets the flash restart from the beginning.
        if (isFlashing && flashingIndex == position) {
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
        return songs != null ? songs.size() : 0;
    }

    public Song getLastItem() {
        return lastItem;
    }

    public void setLastItem(Song lastItem) {
        this.lastItem = lastItem;
    }

    public interface OnItemClickListner {
        void onItemClick(int position, View view);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public int position = 0;
        Context context;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner appears at once only when online and isUserCanPlay allows it; the
                // click is forwarded to the listener in every case.
                if (DeviceUtils.isOnline(context)
                        && AdMobHelper.isUserCanPlay(context)) {
                    imgLoading.setVisibility(View.VISIBLE);
                    AnimationDrawable frameAnimation = (AnimationDrawable) imgLoading.getBackground();
                    frameAnimation.start();
                }
                if (onItemClickListner != null) {
                    onItemClickListner.onItemClick(getAdapterPosition(), v);
                }
            }
        };

        View.OnClickListener onClicLoveListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The love click is forwarded when offline or when isUserCan allows it. The cast
                // requires the adapter to be built with an Activity context.
                if (!DeviceUtils.isOnline(context) || AdMobHelper.isUserCan((Activity) context)) {
                    if (onItemClickListner != null) {
                        onItemClickListner.onItemClick(getAdapterPosition(), v);
                    }
                }
            }
        };

        public TextView tvTitle;
        public TextView tvSinger;
        public TextView tvCount;
        public TextView tvLeng;
        public ImageView img;
        public ImageView imgPlaying;
        public View vFlash;
        public ImageView imgLoading;
        public ImageView imgLove;
        public View btn;
        private OnItemClickListner onItemClickListner;

        public ViewHolder(View v, OnItemClickListner onItemClickListner, Context context) {
            super(v);
            this.onItemClickListner = onItemClickListner;
            tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            tvSinger = (TextView) v.findViewById(R.id.tvSinger);
            tvCount = (TextView) v.findViewById(R.id.tvCount);
            tvLeng = (TextView) v.findViewById(R.id.tvLeng);
            img = (ImageView) v.findViewById(R.id.img);
            imgPlaying = (ImageView) v.findViewById(R.id.imgPlaying);
            imgLoading = (ImageView) v.findViewById(R.id.imgLoading);
            imgLove = (ImageView) v.findViewById(R.id.imgLove);
            btn = v.findViewById(R.id.btn);
            vFlash = v.findViewById(R.id.vFlash);
            btn.setOnClickListener(onClickListener);
            imgLove.setOnClickListener(onClicLoveListener);
            this.context = context;
        }
    }

    /**
     * Matches on getId, not songId, and returns the first matching index or -1; songs must be
     * non-null.
     */
    public int getIndex(Song item) {
        int i = 0;
        for (Song temp : songs) {
            try {
                if (temp.getId() != item.getId()) {
                    i++;
                    continue;
                }
            } catch (Exception e) {
                // the index is not advanced for an element that fails the comparison
                continue;
            }
            return i;
        }
        return -1;

    }

    /**
     * Linear search on songId; returns the first matching position, or -1 when no song has that
     * id.
     */
    public int getIndexById(int id) {
        int i = 0;
        for (Song temp : songs) {
            if (temp.getSongId() == id) {
                return i;
            }
            i++;
        }
        return -1;

    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * setLoading and setLoaded bracket a load; while loading is true, the scroll listener fires
     * nothing.
     */
    public void setLoading() {
        loading = true;
    }

    public void setLoaded() {
        this.loading = false;
    }

    public boolean isNoDataToLoad() {
        return isNoDataToLoad;
    }

    /**
     * While true, the scroll listener never requests more data, whatever the scroll position.
     */
    public void setIsNoDataToLoad(boolean isNoDataToLoad) {
        this.isNoDataToLoad = isNoDataToLoad;
    }

    public void setPlayListID(int playListID) {
        this.playListID = playListID;
    }

    boolean isFlashing = false;
    int flashingIndex = -1;

    Animation animationFlash;

    /**
     * Rebinds only the given row, which then starts animationFlash; flashingIndex is a position,
     * not a song id.
     */
    public void animateFlashItem(int index) {
        isFlashing = true;
        flashingIndex = index;
        notifyItemChanged(index);
    }


    /**
     * Overload by song id: Java picks the int overload for an int argument, so
     * notifyItemChanged(5) refreshes position 5, while notifyItemChanged(5L) refreshes the first
     * row whose songId is 5. Nothing happens when songs is null or no song matches.
     */
    public void notifyItemChanged(long id) {
        Debug.log(new Exception(), id);
        int index = 0;
        if (songs != null) {
            for (Song song : songs) {
                Debug.log(new Exception(), song.getSongId() + "  " + id);
                if (song.getSongId() == id) {
                    notifyItemChanged(index);
                    break;
                }
                index++;
            }
        }
    }


}
