/*
 * Drives an ExpandableListView whose groups are header strings and whose children are the
 * SubBabItem lists stored in a map under those strings. A group row's box shows checked only when
 * every child is checked. Clicking it copies its new state to all children and refreshes, and each
 * child box is then redrawn from its item's checked flag. The map is handed back through
 * getMapListDataChild, so the caller can read the flags set here.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.item.SubBabItem;

import java.util.ArrayList;
import java.util.HashMap;

import ui.ViewFinder;
import ui.layout_item_kel_soal_header;
import ui.layout_item_subbab_simulasi;

/**
 * Chapters with their sub-chapters to check for a simulation. A chapter's box checks or clears
 * all its sub-chapters.
 */
public class MateriSimulasiAdapter extends BaseExpandableListAdapter {

    private final Activity activity;
    private final ArrayList<String> listDataHeader;
    private final HashMap<String, ArrayList<SubBabItem>> mapListDataChild;

    public MateriSimulasiAdapter(Activity activity, ArrayList<String> listDataHeader, HashMap<String, ArrayList<SubBabItem>> mapListDataChild) {
        this.activity = activity;
        this.listDataHeader = listDataHeader;
        this.mapListDataChild = mapListDataChild;
    }

    public HashMap<String, ArrayList<SubBabItem>> getMapListDataChild() {
        return mapListDataChild;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header needs an entry in the map; a missing key makes get return null and this
        // call throw.
        return mapListDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mapListDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are only positions; with hasStableIds false the list does not rely on them
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are the sub-chapter ids, not positions.
        return ((SubBabItem) getChild(groupPosition, childPosition)).id_subbab;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_item_kel_soal_header, parent, false);
        layout_item_kel_soal_header ui = new layout_item_kel_soal_header(new ViewFinder(convertView));
        final ArrayList<SubBabItem> children = mapListDataChild.get(listDataHeader.get(groupPosition));
        ui.lbl_kel_soal_header.setText(listDataHeader.get(groupPosition));
        // Example: children checked {true, false} give false, while a group with no children stays
        // true and shows a checked box.
        boolean all = true;
        for (SubBabItem child : children) all &= child.checked;
        // setChecked fires any change listener still attached to a reused box, so it is cleared
        // first; the group's reaction is tied to clicks, which setChecked does not trigger.
        ui.chk_bab.setOnCheckedChangeListener(null);
        ui.chk_bab.setChecked(all);
        ui.chk_bab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time onClick runs the box has already toggled, so isChecked gives the new
                // state.
                boolean checked = ((android.widget.CheckBox) v).isChecked();
                // children was captured at this bind, and each bind replaces the click listener,
                // so a recycled row always acts on its current group.
                for (SubBabItem child : children) child.checked = checked;
                notifyDataSetChanged();
            }
        });
        // Turns the row's own indicator image half a turn while the group is open.
        ui.imgview_group_indicator.setRotation(isExpanded ? 180 : 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_item_subbab_simulasi, parent, false);
        SubBabItem item = (SubBabItem) getChild(groupPosition, childPosition);
        // The item keeps the views of the row it was last bound to; with recycling, that row may
        // later show another item.
        item.ui = new layout_item_subbab_simulasi(new ViewFinder(convertView));
        item.ui.chk_subbab_simulasi.setText(item.nama_subbab);
        // State is re-read from the item on every bind, which is how a group click followed by
        // notifyDataSetChanged reaches each child box.
        item.ui.chk_subbab_simulasi.setChecked(item.checked);
        item.ui.chk_subbab_simulasi.setOnClickListener(new SubBabCheckedListener(item));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
