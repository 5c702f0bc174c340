/*
 * Holds one ListView that a ViewFinder fetches by id when the object is built.
 */
package ui;

import android.widget.ListView;

import com.lorrilio.smartbook.R;

public class activity_pick_kelas {

    public ListView lst_pick_kelas;

    public activity_pick_kelas(ViewFinder finder) {
        lst_pick_kelas = (ListView) finder.findViewById(R.id.lst_pick_kelas);
    }
}
