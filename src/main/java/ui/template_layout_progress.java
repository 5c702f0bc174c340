/*
 * Looks up a progress image and its lbl_progress label through a ViewFinder once and keeps both in
 * public fields.
 */
package ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class template_layout_progress {
    public template_layout_progress(ViewFinder vf){
        this.iv_progress_level = (ImageView) vf.findViewById(R.id.iv_progress_level);
        this.lbl_progress = (TextView) vf.findViewById(R.id.lbl_progress);
    }
    public ImageView iv_progress_level;
    public TextView lbl_progress;

}
