/*
 * Looks up a pembahasan result row, with its two buttons, container and two labels, through a
 * ViewFinder and keeps them in public fields.
 */
package ui;

import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_result_list_pembahasan {
    public layout_result_list_pembahasan(ViewFinder vf){
        this.btn_video_soal = (Button) vf.findViewById(R.id.btn_video_soal);
        this.btn_video_tambahan = (Button) vf.findViewById(R.id.btn_video_tambahan);
        // The field layout_result shares its name with the layout_result class in this package; in
        // expressions inside this class, the name means the RelativeLayout field.
        this.layout_result = (RelativeLayout) vf.findViewById(R.id.layout_result);
        this.lbl_jawaban = (TextView) vf.findViewById(R.id.lbl_jawaban);
        this.lbl_nomor_soal = (TextView) vf.findViewById(R.id.lbl_nomor_soal);
    }
    public Button btn_video_soal;
    public Button btn_video_tambahan;

    public RelativeLayout layout_result;

    public TextView lbl_jawaban;
    public TextView lbl_nomor_soal;
}
