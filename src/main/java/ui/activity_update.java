/*
 * Binds two ProgressBars, a TextView, two LinearLayouts and two plain View fields by id through a
 * ViewFinder, once at construction.
 */
package ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_update {

    /**
     * layout_error and layout_otg are stored as plain View with no cast, so any view class at
     * those ids is accepted. Callers can only use the View API on them without casting.
     */
    public View layout_error;
    public LinearLayout layout_main;
    public View layout_otg;
    public LinearLayout layout_progress;
    public TextView lbl_info_loading;
    public ProgressBar progress_bar_circular;
    public ProgressBar progress_bar_loading;

    public activity_update(ViewFinder finder) {
        layout_error = finder.findViewById(R.id.layout_error);
        layout_main = (LinearLayout) finder.findViewById(R.id.layout_main);
        layout_otg = finder.findViewById(R.id.layout_otg);
        layout_progress = (LinearLayout) finder.findViewById(R.id.layout_progress);
        lbl_info_loading = (TextView) finder.findViewById(R.id.lbl_info_loading);
        progress_bar_circular = (ProgressBar) finder.findViewById(R.id.progress_bar_circular);
        progress_bar_loading = (ProgressBar) finder.findViewById(R.id.progress_bar_loading);
    }
}
