/*
 * Looks up the four views of a kel_soal header row through a ViewFinder and exposes them as public
 * fields for callers to fill or wire.
 */
package ui;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_kel_soal_header {
    /**
     * Each cast must match the widget type the inflated layout declares under that id, or the
     * constructor throws ClassCastException.
     */
    public layout_item_kel_soal_header(ViewFinder vf){
        this.chk_bab = (CheckBox) vf.findViewById(R.id.chk_bab);
        this.imgview_group_indicator = (ImageView) vf.findViewById(R.id.imgview_group_indicator);
        this.layout_kel_soal_header = (LinearLayout) vf.findViewById(R.id.layout_kel_soal_header);
        this.lbl_kel_soal_header = (TextView) vf.findViewById(R.id.lbl_kel_soal_header);
    }
    public CheckBox chk_bab;
    public ImageView imgview_group_indicator;
    public LinearLayout layout_kel_soal_header;
    public TextView lbl_kel_soal_header;
}
