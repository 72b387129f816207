/*
 * Adapter base that loads row images through Universal Image Loader with one of two shared option
 * sets, small or big placeholder. Each image fades in the first time its URI finishes loading. The
 * record of already shown URIs is static, so it spans every adapter instance until onDestroy
 * clears it.
 */
package evtevik.ImageLoaderHelper;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.evtevik.khmersong.R;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class MyBaseAdapterWithImageLoader extends MyBaseAdapter {

  private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

  public MyBaseAdapterWithImageLoader(Context context) {
    super(context);
  }

  private static DisplayImageOptions optionDefault;
  /**
   * Built on the first call and then reused by every adapter. The same small drawable shows while
   * loading, for an empty URI and on failure, and EXACTLY decodes the image scaled to the target
   * view's size.
   */
  public static DisplayImageOptions getOptionDefault() {
    if (optionDefault == null) {
      int icLoading = R.drawable.ic_loading_small;
      int icLoadError = R.drawable.ic_loading_small;
      optionDefault = new DisplayImageOptions.Builder()
          .showImageOnLoading(icLoading)
          .showImageForEmptyUri(icLoadError)
          .showImageOnFail(icLoadError)
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .imageScaleType(ImageScaleType.EXACTLY)
          .considerExifParams(true)
          .build();
    }
    return optionDefault;
  }


  private static DisplayImageOptions optionDefaultBigHolder;
  /**
   * Same settings as getOptionDefault, but with the big placeholder drawable.
   */
  public static DisplayImageOptions getOptionDefaultBigHolder() {
    if (optionDefaultBigHolder == null) {
      int icLoading = R.drawable.ic_loading_big;
      int icLoadError = R.drawable.ic_loading_big;
      optionDefaultBigHolder = new DisplayImageOptions.Builder()
          .showImageOnLoading(icLoading)
          .showImageForEmptyUri(icLoadError)
          .showImageOnFail(icLoadError)
          .cacheInMemory(true)
          .cacheOnDisk(true)
          .imageScaleType(ImageScaleType.EXACTLY)
          .considerExifParams(true)
          .build();
    }
    return optionDefaultBigHolder;
  }


  /**
   * Both display methods share this instance's fade-in listener, so the first-display check covers
   * small and big images alike.
   */
  protected void displayImage(String url, ImageView iv) {
    ImageLoaderHelper.diaplayImage(url, iv, getOptionDefault(), animateFirstListener);
  }

  protected void displayImageBigHolder(String url, ImageView iv) {
    ImageLoaderHelper.diaplayImage(url, iv, getOptionDefaultBigHolder(), animateFirstListener);
  }




  /**
   * Clearing the shared list makes every URI fade in again on its next load, in every adapter, not
   * only this one.
   */
  public void onDestroy() {
    AnimateFirstDisplayListener.displayedImages.clear();
  }

  private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

    /**
     * Wrapped in a synchronized list so that each single add, contains or clear is atomic;
     * contains walks the linked list, so its cost grows with the number of URIs shown.
     */
    static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
      // A null bitmap skips the fade. A URI seen for the first time fades in over 500 ms and is
      // recorded, so a later load of the same URI, e.g. after scrolling back, appears without
      // animation.
      if (loadedImage != null) {
        ImageView imageView = (ImageView) view;
        boolean firstDisplay = !displayedImages.contains(imageUri);
        if (firstDisplay) {
          FadeInBitmapDisplayer.animate(imageView, 500);
          displayedImages.add(imageUri);
        }
      }
    }
  }




}
