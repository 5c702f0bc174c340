/*
 * Serves the header list and child map handed in by the caller, reading both live on every call,
 * so the caller can refill them in place and then call notifyDataSetChanged. Each header string
 * keys its child list in the map, so every header needs a map entry for the counts and lookups to
 * work. The background image is loaded once, in the constructor, and shared by all cards. Row
 * views keep their view holder in the tag, which lets recycled rows skip the view lookups.
 */
package com.lorrilio.smartbook.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.lorrilio.smartbook.item.KelSoalItem;

import java.util.ArrayList;
import java.util.HashMap;

import ui.ViewFinder;
import ui.layout_item_kel_soal_header;
import ui.layout_item_ujian;

/**
 * Question groups by type: a header per type, a card per group with its done mark. The cards
 * show the background image (<code>-bu</code>) of the item whose groups they are.
 */
public class KelSoalAdapter extends BaseExpandableListAdapter {

    private final Activity activity;
    private final ArrayList<String> listHeader;
    private final HashMap<String, ArrayList<KelSoalItem>> mapChild;
    private final Drawable background;

    /**
     * prefix and id are used only to load the background once; the lists are kept by reference,
     * not copied.
     */
    public KelSoalAdapter(Activity activity, String prefix, int id, ArrayList<String> listHeader, HashMap<String, ArrayList<KelSoalItem>> mapChild) {
        this.activity = activity;
        this.listHeader = listHeader;
        this.mapChild = mapChild;
        // Null when no image exists, and the cards then keep the background from their layout.
        this.background = Main.getImageFile(activity, prefix, id, SmartData.SUFFIX_IMG_BACKGROUND_UJIAN);
    }

    @Override
    public int getGroupCount() {
        return listHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The header at this position must map to a non-null list, or this lookup throws.
        return mapChild.get(listHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return listHeader.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mapChild.get(listHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are simply positions. Because hasStableIds returns false, the list does not
        // rely on any ids across reloads.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // A child's id is its question group's database id, taken from the item.
        return ((KelSoalItem) getChild(groupPosition, childPosition)).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The tag check rejects a recycled view whose tag is not a header holder. A freshly
        // inflated view stores its holder as the tag, so later binds reuse the holder.
        if (convertView == null || !(convertView.getTag() instanceof layout_item_kel_soal_header)) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_item_kel_soal_header, parent, false);
            convertView.setTag(new layout_item_kel_soal_header(new ViewFinder(convertView)));
        }
        layout_item_kel_soal_header ui = (layout_item_kel_soal_header) convertView.getTag();
        ui.lbl_kel_soal_header.setText(listHeader.get(groupPosition));
        // The header layout's checkbox is hidden for every group.
        ui.chk_bab.setVisibility(View.GONE);
        // The indicator is turned 180 degrees while the group is expanded and reset otherwise,
        // since recycled headers carry the old rotation.
        ui.imgview_group_indicator.setRotation(isExpanded ? 180 : 0);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null || !(convertView.getTag() instanceof layout_item_ujian)) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.layout_item_ujian, parent, false);
            convertView.setTag(new layout_item_ujian(new ViewFinder(convertView)));
        }
        layout_item_ujian ui = (layout_item_ujian) convertView.getTag();
        KelSoalItem item = (KelSoalItem) getChild(groupPosition, childPosition);
        ui.lbl_cardview_ujian.setText(item.nama);
        // The same Drawable instance is set on every card. When it is null, nothing is set, so the
        // card keeps the background it already has.
        if (background != null) ui.layout_cardview_ujian.setBackground(background);
        // The check icon and its backing circle always switch together. INVISIBLE keeps their
        // space, so a card's layout does not shift when it becomes done.
        ui.imgview_check_circle.setVisibility(item.completed ? View.VISIBLE : View.INVISIBLE);
        ui.imgview_bg_check_circle.setVisibility(item.completed ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for the fragment's child-click listener to receive taps.
        return true;
    }
}
