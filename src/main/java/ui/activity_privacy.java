/*
 * Holds one TextView looked up by id through a ViewFinder at construction.
 */
package ui;

import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_privacy {

    public TextView lbl_privasi;

    public activity_privacy(ViewFinder finder) {
        lbl_privasi = (TextView) finder.findViewById(R.id.lbl_privasi);
    }
}
