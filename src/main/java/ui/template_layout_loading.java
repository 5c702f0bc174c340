/*
 * Looks up a loading block, made of its container, info label and ProgressBar, through a
 * ViewFinder and keeps them in public fields.
 */
package ui;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class template_layout_loading {
    public template_layout_loading(ViewFinder vf){
        // layout_progress must be declared as a LinearLayout or a subclass under this id, or the
        // cast throws ClassCastException.
        this.layout_progress = (LinearLayout) vf.findViewById(R.id.layout_progress);
        this.lbl_info_loading = (TextView) vf.findViewById(R.id.lbl_info_loading);
        this.progress_bar_loading = (ProgressBar) vf.findViewById(R.id.progress_bar_loading);
    }
    public LinearLayout layout_progress;
    public TextView lbl_info_loading;
    public ProgressBar progress_bar_loading;
}
