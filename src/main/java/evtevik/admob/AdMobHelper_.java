/*
 * Each getInstance_ call builds a new AdMobHelper_ holding the given context; rebind swaps that
 * context and runs init_ again, which does nothing.
 */
package evtevik.admob;

import android.content.Context;

public final class AdMobHelper_ extends AdMobHelper {

  private Context context_;

  private AdMobHelper_(Context context) {
    context_ = context;
    init_();
  }

  public static AdMobHelper_ getInstance_(Context context) {
    return new AdMobHelper_(context);
  }

  private void init_() {
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
