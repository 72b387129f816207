/*
 * Wraps Universal Image Loader: initImageLoader configures the process-wide ImageLoader singleton,
 * newOption builds display options, and the diaplayImage overloads pass a URL, a target view and
 * options to that singleton. The singleton must be initialised before any display call, because
 * the library rejects display requests on an uninitialised loader.
 */
package evtevik.ImageLoaderHelper;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageLoaderHelper {

  /**
   * The error drawable serves both for an empty URI and for a failed load, while icLoading shows
   * during the fetch; results are cached in memory and on disk, and EXIF orientation is applied.
   */
  public static DisplayImageOptions newOption(int icLoading, int icLoadError) {
    return new DisplayImageOptions.Builder()
        .showImageOnLoading(icLoading)
        .showImageForEmptyUri(icLoadError)
        .showImageOnFail(icLoadError)
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .considerExifParams(true)
        .build();
  }

  public static void initImageLoader(Context context) {
    // Disk cache files are named by the MD5 of the URI and capped at 50 * 1024 * 1024 = 52,428,800
    // bytes or 200 files. Three worker threads run at priority 1 + 2 = 3 and take tasks first in,
    // first out. The weak memory cache lets the garbage collector drop bitmaps, and only one size
    // per image is kept in memory.
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
        .diskCacheFileNameGenerator(new Md5FileNameGenerator())
        .diskCacheSize(50 * 1024 * 1024) // 50 Mb        
        .denyCacheImageMultipleSizesInMemory()
        .threadPoolSize(3)
        .threadPriority(Thread.MIN_PRIORITY + 2)
        .tasksProcessingOrder(QueueProcessingType.FIFO)
        .memoryCache(new WeakMemoryCache())
        .denyCacheImageMultipleSizesInMemory()
        .diskCacheFileCount(200)
        .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
        .build();
    ImageLoader.getInstance().init(config);
  }

  public static void diaplayImage(String url, ImageView iv, DisplayImageOptions option) {
    ImageLoader.getInstance().displayImage(url, iv, option);
  }

  /**
   * The listener receives the loading callbacks, such as completion, for this one request.
   */
  public static void diaplayImage(String url, ImageView iv, DisplayImageOptions option,
      ImageLoadingListener animateFirstListener) {
    ImageLoader.getInstance().displayImage(url, iv, option, animateFirstListener);
  }


}
