/*
 * Looks up the five views of a ujian card through a ViewFinder and keeps them in public fields for
 * callers to bind.
 */
package ui;

import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_ujian {
    public layout_item_ujian(ViewFinder vf){
        this.cardview_ujian = (CardView) vf.findViewById(R.id.cardview_ujian);
        // These two image ids are also read by layout_item_recycler_view with the same ImageView
        // casts, so both layouts must declare images under them.
        this.imgview_bg_check_circle = (ImageView) vf.findViewById(R.id.imgview_bg_check_circle);
        this.imgview_check_circle = (ImageView) vf.findViewById(R.id.imgview_check_circle);
        this.layout_cardview_ujian = (LinearLayout) vf.findViewById(R.id.layout_cardview_ujian);
        this.lbl_cardview_ujian = (TextView) vf.findViewById(R.id.lbl_cardview_ujian);
    }
    public CardView cardview_ujian;
    public ImageView imgview_bg_check_circle;
    public ImageView imgview_check_circle;
    public LinearLayout layout_cardview_ujian;
    public TextView lbl_cardview_ujian;
}
