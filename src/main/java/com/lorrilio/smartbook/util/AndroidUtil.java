/*
 * Static helpers for logging setup, dp and pixel conversion, tab margins, toolbar colouring from
 * an image, drawable tinting, and bitmap decoding, scaling and circular cropping. The methods
 * share no state and can be called in any order. Only initLogger touches global state: it adds a
 * Logger adapter each time it runs.
 */
package com.lorrilio.smartbook.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v7.graphics.Palette;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.LogStrategy;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

public class AndroidUtil {

    /**
     * Sends log lines to Logcat through a custom strategy that prefixes each tag with one digit.
     * The digit changes on every line, so consecutive lines never carry the same tag.
     */
    public static void initLogger() {
        LogStrategy logStrategy = new LogStrategy() {

            // Digit used for the previous line; it starts at 0, so the first line never gets 0.
            private int last;
            @Override
            public void log(int priority, String tag, String message) {
                Log.println(priority, randomKey() + tag, message);
            }

            private String randomKey() {
                int random = (int) (10 * Math.random());
                if (random == last) {
                    // A repeated digit is bumped to the next one, wrapping 9 to 0. The result
                    // stays in 0..9 and always differs from the last.
                    random = (random + 1) % 10;
                }
                last = random;
                return String.valueOf(random);
            }
        };

        // Output omits thread info and shows one method line per entry.
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder().logStrategy(logStrategy).showThreadInfo(false).methodCount(1).build();
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                // Every priority is logged when Main.DEBUG is true, and nothing at all is logged
                // otherwise.
                return Main.DEBUG;
            }
        });
    }

    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 scales against a 160 dpi baseline; at 320 dpi, 10 dp becomes 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 480 dpi, 30 px becomes 10 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static void setMarginTabItem(TabLayout tabs, int mLeft, int top, int mRight, int bottom){
        for(int i = 0; i < tabs.getTabCount(); i++){

            int left = mLeft;
            // Only the first tab gets a positive left margin, and later tabs get 0; a zero or
            // negative left value is applied to every tab.
            if(i>0 && left > 0)
                left = 0;
            int right = mRight;

            // Tab views come from the TabLayout's first child, which holds one view per tab. The
            // cast below requires their layout params to be MarginLayoutParams.
            View tab = ((ViewGroup) tabs.getChildAt(0)).getChildAt(i);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tab.getLayoutParams();
            layoutParams.setMargins(left, top, right, bottom);
            tab.requestLayout();
        }
    }

    public static void setColorCollapsingToolbarLayout(final Context context,
                                                       Drawable drawable,
                                                       final CollapsingToolbarLayout collapsingToolbarLayout) {

        // A null drawable, or any drawable that is not a BitmapDrawable, falls back to the primary
        // colour for both scrims.
        boolean isDefaultImg = ( drawable != null && drawable instanceof BitmapDrawable)? false : true;
        final int defaultColor = context.getResources().getColor(R.color.colorPrimary);
        if(isDefaultImg) {
            collapsingToolbarLayout.setStatusBarScrimColor(defaultColor);
            collapsingToolbarLayout.setContentScrimColor(defaultColor);
        } else {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // Palette runs asynchronously, so the scrim colours change only when onGenerated is
            // called back, after this method has returned.
            Palette.from(bitmap).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    Palette.Swatch swatch = palette.getDominantSwatch();
                    // an image with no dominant swatch keeps the default colour
                    int color = swatch != null ? swatch.getRgb() : defaultColor;
                    collapsingToolbarLayout.setStatusBarScrimColor(color);
                    collapsingToolbarLayout.setContentScrimColor(color);
                }
            });
        }
    }

    public static void setTintSourceIn(Drawable drawable, int color) {
        // setTint exists only from Lollipop on, so older versions use an SRC_IN colour filter,
        // which also paints the colour over the drawable's opaque pixels.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP)
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        else
            drawable.setTint(color);
    }

    /**
     * Returns null for null input or for bytes that BitmapFactory cannot decode.
     */
    public static Bitmap getBitmapFromByteArray(byte[] imgBytes) {
        Bitmap btImg = null;
        if(imgBytes!=null)
            btImg = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
        return btImg;
    }

    public static Bitmap getImageFromByteArray(Activity activity, byte[] imgBytes, boolean letter) {
        Bitmap btImg = null;
        if(imgBytes!=null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The target width is the screen width minus 100 px, and 40 px less again for letter
            // images. A 1080 px screen gives 980 px, or 940 px for a letter.
            int width = size.x - 100;

            if(letter) width = width - 40;

            btImg = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
            if(btImg != null) {
                int btWidth = btImg.getWidth();
                int btHeight = btImg.getHeight();
                // Height uses the same ratio, which keeps the aspect ratio: a 490x300 image at
                // width 980 has ratio 2 and becomes 980x600. Smaller images are enlarged and
                // larger ones shrunk.
                double ratioBitmap = (double) width / (double) btWidth;
                int newWidth = (int) (btWidth * ratioBitmap);
                int newHeight = (int) (btHeight * ratioBitmap);
                // Passing false scales without bilinear filtering.
                btImg = Bitmap.createScaledBitmap(btImg, newWidth, newHeight, false);
            }

        }
        return btImg;
    }

    public static Bitmap getCircledShape(Bitmap btImg) {
        if(btImg == null) return null;
        // The output is 144x144 px whatever the source size.
        int size = 144;
        Bitmap circleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circleBitmap);
        Path path = new Path();
        // Set path around the circle, now you have "clip" area in shape of circle where you can draw your Bitmap.
        float center = (size - 1) / 2f;
        path.addCircle(center, center, Math.min(size, size) / 2f, Path.Direction.CCW);
        canvas.clipPath(path);
        // The whole source is stretched into the square, so non-square images are distorted. The
        // circular clip leaves the corners transparent, because a newly created ARGB_8888 bitmap
        // starts fully transparent.
        canvas.drawBitmap(btImg, new Rect(0, 0, btImg.getWidth(), btImg.getHeight()), new Rect(0, 0, size, size), null);

        return circleBitmap;
    }
}
