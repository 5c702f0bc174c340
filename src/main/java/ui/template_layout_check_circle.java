/*
 * Keeps two container views, found through a ViewFinder, as plain Views; with no cast, any widget
 * type under those ids fits.
 */
package ui;

import android.view.View;

import com.lorrilio.smartbook.R;

public class template_layout_check_circle {
    public template_layout_check_circle(ViewFinder vf){
        this.layout_check_circle = vf.findViewById(R.id.layout_check_circle);
        this.layout_video = vf.findViewById(R.id.layout_video);
    }
    public View layout_check_circle;
    public View layout_video;
}
