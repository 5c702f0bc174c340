/*
 * Click listener for a CheckedTextView: it flips the view's check mark and copies the new state
 * into the bound item's checked field, keeping view and data in step.
 */
package com.lorrilio.smartbook.adapter;

import android.view.View;
import android.widget.CheckedTextView;

import com.lorrilio.smartbook.item.SubBabItem;

public class SubBabCheckedListener implements View.OnClickListener {

    private SubBabItem subBabItem;

    public SubBabCheckedListener(SubBabItem subBabItem) {
        this.subBabItem = subBabItem;
    }

    @Override
    public void onClick(View v) {
        // Attaching this listener to any view other than a CheckedTextView makes the cast throw
        // ClassCastException on click.
        CheckedTextView ctv = (CheckedTextView) v;
        ctv.toggle();
        subBabItem.checked = ctv.isChecked();
    }

}
