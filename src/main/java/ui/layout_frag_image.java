/*
 * Binds one ImageView and one LinearLayout by id through a ViewFinder, which may wrap an Activity
 * or a single View.
 */
package ui;

import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorrilio.smartbook.R;

public class layout_frag_image {

    public ImageView img_view;
    public LinearLayout layout_main;

    public layout_frag_image(ViewFinder finder) {
        img_view = (ImageView) finder.findViewById(R.id.img_view);
        layout_main = (LinearLayout) finder.findViewById(R.id.layout_main);
    }
}
