/*
 * Binds the contact screen's two LinearLayouts and three TextViews. Each is looked up once by id
 * through a ViewFinder and cast to its field type.
 */
package ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_contact_us {

    public LinearLayout layout_phone;
    public LinearLayout layout_whatsapp;
    public TextView lbl_alamat;
    public TextView lbl_no_telepon;
    public TextView lbl_no_whatsapp;

    /**
     * An id with no matching view leaves its field null. A view of another class at that id throws
     * ClassCastException.
     */
    public activity_contact_us(ViewFinder finder) {
        layout_phone = (LinearLayout) finder.findViewById(R.id.layout_phone);
        layout_whatsapp = (LinearLayout) finder.findViewById(R.id.layout_whatsapp);
        lbl_alamat = (TextView) finder.findViewById(R.id.lbl_alamat);
        lbl_no_telepon = (TextView) finder.findViewById(R.id.lbl_no_telepon);
        lbl_no_whatsapp = (TextView) finder.findViewById(R.id.lbl_no_whatsapp);
    }
}
