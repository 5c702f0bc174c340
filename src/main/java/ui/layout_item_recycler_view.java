/*
 * Looks up the five views of a card item through a ViewFinder and keeps them in public fields for
 * callers to bind.
 */
package ui;

import android.support.v7.widget.CardView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_recycler_view {
    public layout_item_recycler_view(ViewFinder vf){
        this.cardview_recyler_view = (CardView) vf.findViewById(R.id.cardview_recyler_view);
        this.imgview_bg_check_circle = (ImageView) vf.findViewById(R.id.imgview_bg_check_circle);
        this.imgview_check_circle = (ImageView) vf.findViewById(R.id.imgview_check_circle);
        // Here R.id.layout_cardview is cast to LinearLayout, while layout_item_report casts the
        // same id to ConstraintLayout, so each holder works only with a layout whose widget
        // matches its own cast.
        this.layout_cardview = (LinearLayout) vf.findViewById(R.id.layout_cardview);
        this.lbl_cardview = (TextView) vf.findViewById(R.id.lbl_cardview);
    }
    public CardView cardview_recyler_view;
    public ImageView imgview_bg_check_circle;
    public ImageView imgview_check_circle;
    public LinearLayout layout_cardview;
    public TextView lbl_cardview;
}
