/*
 * Holds one TextView that a ViewFinder finds by id when the object is created.
 */
package ui;

import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_syarat_ketentuan {

    public TextView lbl_syarat;

    public activity_syarat_ketentuan(ViewFinder finder) {
        lbl_syarat = (TextView) finder.findViewById(R.id.lbl_syarat);
    }
}
