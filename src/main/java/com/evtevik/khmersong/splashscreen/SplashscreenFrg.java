/*
 * Shows the splash screen: once its views are bound it starts a fade-out on the disk image and
 * fills the text view with a version label. When that animation ends, the root layout is emptied
 * and a SPLASHSCREEN_CLOSE broadcast is sent through the hosting activity, so whichever receiver
 * listens for that action moves on to the next screen. animAndOpen follows the same path with a
 * different animation resource, and openMainIn1500 runs it on the UI thread after 1.5 seconds.
 */
package com.evtevik.khmersong.splashscreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.evtevik.khmersong.R;
import com.evtevik.khmersong.app.BaseFragment;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.frg_splashscreen)
public class SplashscreenFrg extends BaseFragment {
  @ViewById
  protected View view;
  @ViewById
  protected View imgDisk;
  @ViewById
  protected TextView tv;
  @ViewById
  protected ViewGroup rootView;

  @AfterViews
  protected void init() {
    // The animation is started before the label is filled, but both steps run in this one
    // UI-thread call, so the label is set well before the animation can end.
    openMainScreen();

    String version = getVersion(getActivity());
    // A failed lookup gives the empty string and a package without versionName gives null; both
    // leave the label blank, otherwise the R.string.version prefix is put in front, e.g. prefix
    // plus "1.2".
    if (version != null && version.length() > 0) {
      version = getString(R.string.version) + version;
      tv.setText(version);
    } else {
      tv.setText("");
    }
  }

  /**
   * Looks up this app's own package; a NameNotFoundException is swallowed and the initial empty
   * string is returned.
   */
  public String getVersion(Context context) {
    String version = "";
    try {
      PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      version = pInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return version;
  }

  /**
   * AndroidAnnotations posts this call to the main thread 1.5 seconds later, so animAndOpen may
   * touch views.
   */
  @UiThread(delay = 1500)
  protected void openMainIn1500() {
    animAndOpen();
  }

  protected void animAndOpen() {
    Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_scale_out);
    imgDisk.startAnimation(fadeOutAnim);
    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        // Emptying rootView removes the splash content at once, before any receiver reacts to the
        // broadcast.
        rootView.removeAllViews();
        // The intent carries only an action, so every receiver registered for that action gets it.
        getActivity().sendBroadcast(new Intent("com.evtevik.action.SPLASHSCREEN_CLOSE"));
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
  }

  protected void openMainScreen() {
    // Same end-of-animation handling as animAndOpen; only the animation resource differs.
    Animation fadeOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_scale_out_0);
    imgDisk.startAnimation(fadeOutAnim);
    fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

      }

      @Override
      public void onAnimationEnd(Animation animation) {
        rootView.removeAllViews();
        getActivity().sendBroadcast(new Intent("com.evtevik.action.SPLASHSCREEN_CLOSE"));
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });

  }

  @Click(R.id.view)
  protected void onClickSplashscreen() {
  }


}
