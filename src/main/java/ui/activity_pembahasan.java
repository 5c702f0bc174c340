/*
 * Binds the btn_prev and btn_next ImageButtons, two RelativeLayouts, a TextView and a ListView.
 * Each is fetched once by id through a ViewFinder and cast to its field type.
 */
package ui;

import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_pembahasan {

    public ImageButton btn_next;
    public ImageButton btn_prev;
    public RelativeLayout layout_keterangan;
    public RelativeLayout layout_main;
    public TextView lbl_keterangan_ujian;
    /**
     * The field keeps the id's spelling list_pemabahasan, and the R.id name below must match the
     * layout resource exactly.
     */
    public ListView list_pemabahasan;

    public activity_pembahasan(ViewFinder finder) {
        btn_next = (ImageButton) finder.findViewById(R.id.btn_next);
        btn_prev = (ImageButton) finder.findViewById(R.id.btn_prev);
        layout_keterangan = (RelativeLayout) finder.findViewById(R.id.layout_keterangan);
        layout_main = (RelativeLayout) finder.findViewById(R.id.layout_main);
        lbl_keterangan_ujian = (TextView) finder.findViewById(R.id.lbl_keterangan_ujian);
        list_pemabahasan = (ListView) finder.findViewById(R.id.list_pemabahasan);
    }
}
