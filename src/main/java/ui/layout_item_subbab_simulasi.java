/*
 * Keeps the chk_subbab_simulasi CheckedTextView, found once through a ViewFinder, in a public
 * field.
 */
package ui;

import android.widget.CheckedTextView;

import com.lorrilio.smartbook.R;

public class layout_item_subbab_simulasi {
    public layout_item_subbab_simulasi(ViewFinder vf){
        this.chk_subbab_simulasi = (CheckedTextView) vf.findViewById(R.id.chk_subbab_simulasi);
    }
    public CheckedTextView chk_subbab_simulasi;
}
