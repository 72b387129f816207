package com.evtevik.khmersong;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evtevik.khmersong.app.BaseFragment;
import com.evtevik.khmersong.db.Singer;
import com.evtevik.khmersong.playing.PlayingFragment;
import com.evtevik.khmersong.playing.PlayingFragment_;
import com.evtevik.khmersong.popular.LikedFragment;
import com.evtevik.khmersong.popular.LikedFragment_;
import com.evtevik.khmersong.popular.PopularFragment;
import com.evtevik.khmersong.popular.PopularFragment_;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Holds the pages: page 0 lists the playing or searched songs, page 1 is Home, and the
 * favourites page slides in over both.
 */
@EFragment(R.layout.fragment_main_swap)
public class MainSwapFragment extends BaseFragment {

    @ViewById
    public ViewPager pager;
    @ViewById
    protected View layLove;
    /**
     * PlayingFragment is held and returned as a PopularFragment, so both pages take the same
     * notify and menu calls.
     */
    protected PlayingFragment playingFragment;
    protected PopularFragment popularFragment;
    protected LikedFragment likedFragment;
    /**
     * Turns false as soon as closeLove starts; layLove stays visible until the slide-out ends.
     */
    protected boolean isLoveShowing = false;

    /**
     * Called by MainActivity once its player and scroll listener exist, as the pages use both
     * when they start.
     */
    public void afterViews(Bundle savedInstanceState) {
        // The cast throws if this fragment sits in any other activity.
        MainActivity activity = (MainActivity) getActivity();
        playingFragment = PlayingFragment_.builder().build();
        popularFragment = PopularFragment_.builder().build();
        likedFragment = LikedFragment_.builder().build();
        playingFragment.setMainSwapFragment(this);
        popularFragment.setMainSwapFragment(this);
        likedFragment.setMainSwapFragment(this);

        // The favourites menu shows only while its page does.
        likedFragment.setMenuVisibility(false);
        // The favourites page lives in layLove outside the pager; only layLove's visibility shows
        // or hides it.
        getChildFragmentManager().beginTransaction().add(R.id.layLove, likedFragment).commit();

        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Position 0 is the playing or search list; 1 is Home.
                return position == 0 ? playingFragment : popularFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        pager.setCurrentItem(1);

        // The pages wait for the splash to close (showWithAnim), unless there is no splash.
        if (!activity.isNoSplashscreen()) {
            // getView() must already exist, so afterViews has to run after this fragment's view is
            // created.
            getView().setVisibility(View.INVISIBLE);
        }
        if (activity.isCallFromDownloadCompleted) {
            // Posted so that it runs after the pager's first layout has shown its page's menu.
            pager.post(new Runnable() {
                @Override
                public void run() {
                    showLove();
                }
            });
        }
    }

    @UiThread
    public void showWithAnim() {
        getView().setVisibility(View.VISIBLE);
        getView().startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
    }

    /**
     * Any item other than 0 counts as Home.
     */
    private PopularFragment getCurrentPage() {
        return pager.getCurrentItem() == 0 ? playingFragment : popularFragment;
    }

    /**
     * Passes MainActivity.ACTION_ACB_SHOW or ACTION_ACB_HIDE to the page on screen.
     */
    public void notify(String action) {
        // The favourites page covers both pages, so it takes the action while shown.
        if (isLoveShowing) {
            likedFragment.notify(action);
        } else {
            getCurrentPage().notify(action);
        }
    }

    public void showHome() {
        // Closed before the page changes, so the current page gets its menu back first.
        closeLove();
        pager.setCurrentItem(1);
    }

    public void showPlaying() {
        closeLove();
        pager.setCurrentItem(0);
    }

    public void showLove() {
        // A repeat call does nothing and does not restart the slide-in.
        if (!isLoveShowing) {
            isLoveShowing = true;
            // Only one page's menu is visible at a time.
            getCurrentPage().setMenuVisibility(false);
            likedFragment.setMenuVisibility(true);
            layLove.setVisibility(View.VISIBLE);
            layLove.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_bottom_fast));
        }
    }

    public void closeLove() {
        if (isLoveShowing) {
            // Set first so notify and back go to the pages while layLove is still sliding out.
            isLoveShowing = false;
            likedFragment.setMenuVisibility(false);
            getCurrentPage().setMenuVisibility(true);
            Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.out_to_bottom_fast);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // showLove may have run again while the page slid out.
                    if (!isLoveShowing) {
                        layLove.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            layLove.startAnimation(anim);
        }
    }

    public void showSearch() {
        // Search results show on page 0.
        showPlaying();
    }

    /**
     * Leaves the search for Home. Results that nothing was played from give way to the stored
     * playing list, so page 0 shows that list again.
     */
    public void closeSearch() {
        if (playingFragment.isSearching()) {
            playingFragment.loadData_();
        }
        showHome();
    }

    /**
     * The old list is cleared first, so a search without results shows the empty page.
     */
    public void searchSong(String text) {
        playingFragment.clearList();
        playingFragment.callApiGetSongByText(text);
    }

    /**
     * Fills page 0 with the singer's songs: PlayingFragment's search for the singer's name, so
     * playing and loading more go as for any search.
     */
    public void showSongBySinger(Singer singer) {
        searchSong(singer.getSingerName());
    }

    /**
     * Closes the favourites page, else goes from page 0 back to Home. False on Home, where back
     * leaves the app.
     */
    public boolean onBackPressed() {
        if (isLoveShowing) {
            closeLove();
            return true;
        }
        if (pager.getCurrentItem() != 1) {
            showHome();
            return true;
        }
        return false;
    }
}
