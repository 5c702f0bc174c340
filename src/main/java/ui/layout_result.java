/*
 * Looks up a result screen's five medal images and four labels through a ViewFinder and keeps them
 * in public fields.
 */
package ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_result {
    public layout_result(ViewFinder vf){
        // The five medals are separate fields, not an array, so callers reach each one by its own
        // field name rather than by index.
        this.imgview_medal_1 = (ImageView) vf.findViewById(R.id.imgview_medal_1);
        this.imgview_medal_2 = (ImageView) vf.findViewById(R.id.imgview_medal_2);
        this.imgview_medal_3 = (ImageView) vf.findViewById(R.id.imgview_medal_3);
        this.imgview_medal_4 = (ImageView) vf.findViewById(R.id.imgview_medal_4);
        this.imgview_medal_5 = (ImageView) vf.findViewById(R.id.imgview_medal_5);
        this.lbl_info_jlh_benar = (TextView) vf.findViewById(R.id.lbl_info_jlh_benar);
        this.lbl_info_result = (TextView) vf.findViewById(R.id.lbl_info_result);
        // R.id.lbl_poin_nilai is also read by layout_result_non_un and layout_result_stan, each
        // time as a TextView.
        this.lbl_poin_nilai = (TextView) vf.findViewById(R.id.lbl_poin_nilai);
        this.lbl_selamat = (TextView) vf.findViewById(R.id.lbl_selamat);
    }
    public ImageView imgview_medal_1;
    public ImageView imgview_medal_2;
    public ImageView imgview_medal_3;
    public ImageView imgview_medal_4;
    public ImageView imgview_medal_5;
    public TextView lbl_info_jlh_benar;
    public TextView lbl_info_result;
    public TextView lbl_poin_nilai;
    public TextView lbl_selamat;
}
