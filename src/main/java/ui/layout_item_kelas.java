/*
 * Looks up an image and a name label through a ViewFinder once and keeps both in public fields.
 */
package ui;

import android.widget.ImageView;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class layout_item_kelas {
    public layout_item_kelas(ViewFinder vf){
        this.imgview_kelas = (ImageView) vf.findViewById(R.id.imgview_kelas);
        this.lblNama = (TextView) vf.findViewById(R.id.lblNama);
    }
    public ImageView imgview_kelas;
    public TextView lblNama;
}
