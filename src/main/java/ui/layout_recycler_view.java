/*
 * Keeps the recyler_view RecyclerView, found once through a ViewFinder, in a public field for
 * callers to set up.
 */
package ui;

import android.support.v7.widget.RecyclerView;

import com.lorrilio.smartbook.R;

public class layout_recycler_view {
    public layout_recycler_view(ViewFinder vf){
        this.recyler_view = (RecyclerView) vf.findViewById(R.id.recyler_view);
    }
    public RecyclerView recyler_view;
}
