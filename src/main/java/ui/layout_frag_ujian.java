/*
 * Holds the one expandable list found through a ViewFinder, so callers reach lst_kel_soal without
 * searching again.
 */
package ui;

import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.adapter.NonScrollExpandableListView;

public class layout_frag_ujian {
    public layout_frag_ujian(ViewFinder vf){
        this.lst_kel_soal = (NonScrollExpandableListView) vf.findViewById(R.id.lst_kel_soal);
    }
    public NonScrollExpandableListView lst_kel_soal;
}
