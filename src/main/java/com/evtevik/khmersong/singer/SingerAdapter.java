/*
 * Shows singers in a RecyclerView, one row each with a name and a profile picture, and reports
 * taps on a row's button to a listener by adapter position. The list given to setData is kept by
 * reference, so the caller must notify the adapter after setting or changing it. One image-options
 * object is built lazily and shared by every row.
 */
package com.evtevik.khmersong.singer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.db.Singer;

import java.util.List;

import evtevik.ImageLoaderHelper.ImageLoaderHelper;

public class SingerAdapter extends RecyclerView.Adapter<SingerAdapter.ViewHolder> {
    /**
     * Stays null until setData is called; getItemCount then reports zero rows, so binding never
     * runs on the null list.
     */
    private List<Singer> data;


    private Context context;


    OnItemClickListner onItemClickListner;

    public interface OnItemClickListner {
        void onItemClick(int position, View v);
    }


    public SingerAdapter(Context context, OnItemClickListner onItemClickListner) {
        this.context = context;
        this.onItemClickListner = onItemClickListner;
    }

    /**
     * Does not notify the RecyclerView; callers must call notifyDataSetChanged afterwards, as the
     * singer dialog does.
     */
    public void setData(List<Singer> singers) {
        data = singers;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        Context context;
        OnItemClickListner onItemClickListner;
        public ImageView img;
        public TextView tvName;
        public View btn;

        public ViewHolder(View v, Context context, OnItemClickListner onItemClickListner) {
            super(v);
            this.onItemClickListner = onItemClickListner;
            this.context = context;
            img = (ImageView) v.findViewById(R.id.img);
            tvName = (TextView) v.findViewById(R.id.tvName);
            btn = v.findViewById(R.id.btn);
            // Taps are caught on the btn view inside the row, not on the whole row view.
            btn.setOnClickListener(onClickListener);
        }

        /**
         * Field initializers run before the rest of the constructor body, so this listener already
         * exists when the constructor attaches it to btn.
         */
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListner != null) {
                    // The position can be RecyclerView.NO_POSITION during a relayout, so the
                    // receiving listener has to check it before indexing.
                    onItemClickListner.onItemClick(getAdapterPosition(), v);
                }
            }
        };
    }

    private DisplayImageOptions optionDefault;

    /**
     * Built on first use and then reused for every row: the same blurred placeholder covers
     * loading, an empty URL and a failed load, and images are cached in memory and on disk.
     */
    public DisplayImageOptions getOptionDefault() {
        if (optionDefault == null) {
            int icLoading = R.drawable.img_blank_small_blur;// resource or drawable
            int icLoadError = R.drawable.img_blank_small_blur;// resource or drawable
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

    @Override
    public SingerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.listitem_singer, parent, false);
        return new ViewHolder(v, context, onItemClickListner);
    }


    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Singer singer = data.get(position);

        holder.tvName.setText(singer.getSingerName());

        Object tag = holder.img.getTag(1202);
        if (tag != null) {
            String urlLastApi = (String) tag;
        }
        // The profile URL is passed on with the shared options, so a row whose singer has no image
        // shows the placeholder.
        ImageLoaderHelper.diaplayImage(singer.getImageProfile(), holder.img, getOptionDefault());


    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

}
