/*
 * Keeps the lst_view ListView, found once through a ViewFinder, in a public field.
 */
package ui;

import android.widget.ListView;

import com.lorrilio.smartbook.R;

public class layout_list_view {
    public layout_list_view(ViewFinder vf){
        this.lst_view = (ListView) vf.findViewById(R.id.lst_view);
    }
    public ListView lst_view;
}
