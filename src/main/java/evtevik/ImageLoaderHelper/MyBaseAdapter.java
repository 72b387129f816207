/*
 * Base for list adapters that keeps the context and a LayoutInflater obtained from it, plus a
 * helper that turns a timestamp into a short relative-time label.
 */
package evtevik.ImageLoaderHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class MyBaseAdapter extends BaseAdapter {

  protected Context context;
  protected LayoutInflater mInflater;

  public MyBaseAdapter(Context context) {
    this.context = context;
    mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  /**
   * Formats with minute resolution and a one-week transition, then keeps only the text before the
   * first comma, e.g. "5 minutes ago, 10:30" becomes "5 minutes ago"; with no comma the whole
   * string is returned.
   */
  @SuppressLint("SimpleDateFormat")
  protected String convertToDateAgo(Context context, long time) {
    String relativeTime = (String) DateUtils.getRelativeDateTimeString(context, time,
        DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
    String[] parts = relativeTime.split(",");
    return parts[0];
  }

}
