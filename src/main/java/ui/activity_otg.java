/*
 * Binds an error ImageView, a LinearLayout and two TextViews by id through a ViewFinder, once at
 * construction.
 */
package ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_otg {

    public ImageView imgview_error;
    public LinearLayout layout_main;
    public TextView lbl_info_otg;
    public TextView lbl_order_otg;

    /**
     * An id with no matching view leaves that field null rather than failing here.
     */
    public activity_otg(ViewFinder finder) {
        imgview_error = (ImageView) finder.findViewById(R.id.imgview_error);
        layout_main = (LinearLayout) finder.findViewById(R.id.layout_main);
        lbl_info_otg = (TextView) finder.findViewById(R.id.lbl_info_otg);
        lbl_order_otg = (TextView) finder.findViewById(R.id.lbl_order_otg);
    }
}
