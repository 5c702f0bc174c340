/*
 * Looks up one Button by id through a ViewFinder at construction and exposes it as a public field.
 */
package ui;

import android.widget.Button;

import com.lorrilio.smartbook.R;

public class activity_info_simulasi {

    public Button btn_next_pick_materi_simulasi;

    public activity_info_simulasi(ViewFinder finder) {
        btn_next_pick_materi_simulasi = (Button) finder.findViewById(R.id.btn_next_pick_materi_simulasi);
    }
}
