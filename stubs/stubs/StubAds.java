// Stand-in (stubs/): shared by the ad and survey SDK stand-ins. Loads answer a moment later on the
// main looper; a provider named in the system property stubs.failing (comma separated: admob,
// applovin, pollfish) fails its loads. stubs.reward.amount is the amount a rewarded video grants.
package stubs;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;

public final class StubAds {
    public static final long DELAY_MILLIS = 300;

    private StubAds() {
    }

    public static boolean isFailing(String provider) {
        return Arrays.asList(System.getProperty("stubs.failing", "").split(",")).contains(provider);
    }

    public static int rewardAmount() {
        return Integer.parseInt(System.getProperty("stubs.reward.amount", "1000"));
    }

    public static void later(Runnable runnable) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, DELAY_MILLIS);
    }

    /** A banner: a plain coloured strip with the provider's word on it. */
    public static void fillBanner(FrameLayout banner, String word, int color) {
        Context context = banner.getContext();
        TextView text = new TextView(context);
        text.setText(word);
        text.setTextColor(Color.WHITE);
        text.setGravity(Gravity.CENTER);
        text.setBackgroundColor(color);
        banner.removeAllViews();
        float density = context.getResources().getDisplayMetrics().density;
        banner.addView(text, new FrameLayout.LayoutParams((int) (320 * density), (int) (50 * density)));
    }
}
