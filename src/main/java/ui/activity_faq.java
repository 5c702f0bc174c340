/*
 * Holds the single RecyclerView that a ViewFinder finds by id when the object is built.
 */
package ui;

import android.support.v7.widget.RecyclerView;

import com.lorrilio.smartbook.R;

public class activity_faq {

    public RecyclerView recyler_view;

    public activity_faq(ViewFinder finder) {
        recyler_view = (RecyclerView) finder.findViewById(R.id.recyler_view);
    }
}
