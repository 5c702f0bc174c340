/*
 * Looks up an otg notice, made of its error image, label and main container, through a ViewFinder
 * and keeps them in public fields.
 */
package ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class template_layout_otg {
    public template_layout_otg(ViewFinder vf){
        this.imgview_error = (ImageView) vf.findViewById(R.id.imgview_error);
        // R.id.layout_main is also read by layout_item_list_question, and both classes cast it to
        // LinearLayout.
        this.layout_main = (LinearLayout) vf.findViewById(R.id.layout_main);
        this.lbl_info_otg = (TextView) vf.findViewById(R.id.lbl_info_otg);
    }
    public ImageView imgview_error;
    public LinearLayout layout_main;
    public TextView lbl_info_otg;
}
