/*
 * Exercises small helpers of the evtevik packages on a plain Robolectric Activity that uses
 * MyMaterialTheme and holds an empty FrameLayout. The helpers cover the vertical expand/collapse
 * animation, the bundled font of the Khmer text views, image loading with placeholder drawables,
 * date, duration and price formatting, and convertToDateAgo inside MyBaseAdapter. Each test adds
 * its own views to root, so tests share only the activity setup.
 */
package evtevik;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evtevik.khmersong.Host;
import com.evtevik.khmersong.R;
import com.evtevik.khmersong.db.util.OptionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystem;

import evtevik.ImageLoaderHelper.ImageLoaderHelper;
import evtevik.ImageLoaderHelper.MyBaseAdapter;
import evtevik.ImageLoaderHelper.MyBaseAdapterWithImageLoader;
import evtevik.animation.ExpendCollapseAnimationHelper;
import evtevik.khmer.TextViewKhmerBold;
import evtevik.khmer.TextViewKhmerNormal;
import evtevik.tool.CurrencyFormater;
import evtevik.tool.DateTimeUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.MyMaterialTheme);
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @Test
    public void animateViewVerticalExpandsFromNothingAndCollapsesToGone() {
        View view = new View(activity);
        view.setVisibility(View.GONE);
        root.addView(view, new FrameLayout.LayoutParams(100, 80));

        // Expanding from GONE first sets height 0 and visible; after 600 ms it reaches the 80 px
        // height of the layout params, and the animation is cleared.
        ExpendCollapseAnimationHelper.animateViewVertical(view, true);
        assertEquals(0, view.getLayoutParams().height);
        assertEquals(View.VISIBLE, view.getVisibility());
        Host.idle(600);
        assertEquals(80, view.getLayoutParams().height);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNull(view.getAnimation());

        // Collapsing ends as GONE but puts the layout height back to 80.
        ExpendCollapseAnimationHelper.animateViewVertical(view, false);
        Host.idle(600);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(80, view.getLayoutParams().height);
        assertNull(view.getAnimation());
    }

    @Test
    public void songAndSingerNamesUseTheBundledKhmerFont() {
        View row = LayoutInflater.from(activity).inflate(R.layout.listitem_popular, root, false);
        TextView title = (TextView) row.findViewById(R.id.tvTitle);
        TextView singer = (TextView) row.findViewById(R.id.tvSinger);

        assertTrue(title instanceof TextViewKhmerBold);
        assertTrue(singer instanceof TextViewKhmerNormal);
        // The shadow typeface's family name shows which asset file the font was built from.
        assertEquals("KhmerOSBokor.ttf", shadowOf(title.getTypeface()).getFontDescription().getFamilyName());
        assertEquals("KhmerOSBokor.ttf", shadowOf(singer.getTypeface()).getFontDescription().getFamilyName());
    }

    @Test
    public void imagesLoadWithTheAdaptersPlaceholders() {
        ImageView image = new ImageView(activity);
        root.addView(image, new FrameLayout.LayoutParams(50, 50));

        // The default options show ic_loading_small at once; the loaded bitmap, 48 px wide here,
        // replaces it later.
        ImageLoaderHelper.diaplayImage("http://203.0.113.10/ws_music/upload/singer/1.png", image, MyBaseAdapterWithImageLoader.getOptionDefault());
        assertEquals(R.drawable.ic_loading_small, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertTrue(Host.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48, 10000));

        // An empty URL leaves the big-holder placeholder in place.
        ImageLoaderHelper.diaplayImage("", image, MyBaseAdapterWithImageLoader.getOptionDefaultBigHolder());
        assertEquals(R.drawable.ic_loading_big, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void datesAndDurationsFormatAsWritten() {
        // 125000 ms is 2 min 5 s, shown as 02:05; 3725000 ms is 1 h 2 min 5 s, with the hour put
        // in front unpadded.
        assertEquals("02:05", DateTimeUtil.getDuration(125000));
        assertEquals("1:02:05", DateTimeUtil.getDuration(3725000));
        assertEquals("25 Dec 2016", DateTimeUtil.FormatDate(DateTimeUtil.DATE_TIME_FORMAT_SQL, DateTimeUtil.DATE_FORMAT_ddMMyyyy_, "2016-12-25 21:30:00"));
        // Unparseable input gives an empty string rather than throwing, and getTimeStam gives -1
        // when the text does not fit the pattern.
        assertEquals("", DateTimeUtil.FormatDate(DateTimeUtil.DATE_TIME_FORMAT_SQL, DateTimeUtil.DATE_FORMAT_ddMMyyyy_, "not a date"));
        long time = DateTimeUtil.getTimeStam("2016-12-25 21:30:00", DateTimeUtil.DATE_TIME_FORMAT_SQL);
        assertEquals("25/12/2016 21:30", DateTimeUtil.getDateFormated(time, DateTimeUtil.DATE_TIME_FORMAT_ddMMyyyyhhmm));
        assertEquals(-1, DateTimeUtil.getTimeStam("25/12/2016", DateTimeUtil.DATE_TIME_FORMAT_SQL));

        // An anonymous subclass supplies the abstract adapter methods and exposes convertToDateAgo
        // to the test.
        var adapter = new MyBaseAdapter(activity) {
            public int getCount() { return 0; }
            public Object getItem(int i) { return null; }
            public long getItemId(int i) { return 0; }
            public View getView(int i, View v, ViewGroup parent) { return v; }

            String ago(Context context, long time) { return convertToDateAgo(context, time); }
        };
        SystemClock.setCurrentTimeMillis(1482667200000L); // 2016-12-25 12:00 UTC, the device clock
        long now = ShadowSystem.currentTimeMillis();
        // 3 minutes back is shown as relative time, while 20 days back falls to a month-and-day
        // form.
        assertEquals("3 minutes ago", adapter.ago(activity, now - 3 * DateUtils.MINUTE_IN_MILLIS));
        assertEquals("Dec 5", adapter.ago(activity, now - 20 * DateUtils.DAY_IN_MILLIS));

        // With nothing stored, the last update of singers falls back to DATE_TIME_MIN.
        assertEquals(OptionUtil.DATE_TIME_MIN, OptionUtil.getSingerLastUpdate(activity));
    }

    @Test
    public void pricesShowTwoDecimals() {
        // getPriceDisplay puts a dollar sign and a space in front; both forms round to two places,
        // so 1234.567 becomes 1234.57.
        assertEquals("$ 3.50", CurrencyFormater.getPriceDisplay(3.5f));
        assertEquals("1234.57", CurrencyFormater.getPriceDisplayNoSign(1234.567f));
    }
}
