/*
 * Keeps the lblHeader TextView, found once through a ViewFinder, in a public field.
 */
package ui;

import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_kelas_header {
    public layout_item_kelas_header(ViewFinder vf){
        this.lblHeader = (TextView) vf.findViewById(R.id.lblHeader);
    }
    public TextView lblHeader;
}
