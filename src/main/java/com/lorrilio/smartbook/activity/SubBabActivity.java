/*
 * Shows one subbab as a tabbed screen with a video list page and, when the subbab has exams, a
 * page of question groups. onCreate reads ids and names from the launching Intent, builds the
 * pager adapter, then labels or removes tabs and loads background images. The adapter hands the
 * subbab id and name to each fragment through a Bundle. Each fragment builds its view once in
 * onCreateView and refills a list shared with its adapter in onResume, so completion flags changed
 * on other screens show on return.
 */
package com.lorrilio.smartbook.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.lorrilio.smartbook.adapter.AppBarStateChangeListener;
import com.lorrilio.smartbook.adapter.KelSoalAdapter;
import com.lorrilio.smartbook.adapter.RecyclerTouchListener;
import com.lorrilio.smartbook.adapter.RecyclerViewItem;
import com.lorrilio.smartbook.adapter.VideoAdapter;
import com.lorrilio.smartbook.item.KelSoalItem;
import com.lorrilio.smartbook.util.AndroidUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import ui.ViewFinder;
import ui.activity_tab;
import ui.layout_frag_ujian;
import ui.layout_recycler_view;

public class SubBabActivity extends AppCompatActivity {

    /**
     * These constants serve both as TabLayout indexes and as pager positions in getItem, so the
     * tab order and the page order must match.
     */
    private static final int TAB_CONTENT = 0;
    private static final int TAB_EXAM = 1;

    private activity_tab ui;

    /**
     * These fields are set in onCreate before the adapter exists, and both the app bar listener
     * and the adapter's getItem read them afterwards.
     */
    private String namaSubBab;
    private String namaBab;
    private int idSubBab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        ui = new activity_tab(new ViewFinder(this));
        setSupportActionBar(ui.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // A missing extra leaves -1, and that value goes as is into the exam check, the queries
        // and the image lookups.
        idSubBab = intent.getIntExtra("id_subbab", -1);
        namaSubBab = intent.getStringExtra("nama_subbab");
        namaBab = intent.getStringExtra("nama_bab");
        int idBab = intent.getIntExtra("id_bab", -1);
        int idSubject = intent.getIntExtra("id_matapelajaran", -1);
        int idKelas = intent.getIntExtra("id_kelas", -1);

        // The title stays the same in both states; only a fully collapsed bar shows namaBab as the
        // subtitle, and any other state clears it.
        ui.appbar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.COLLAPSED) {
                    ui.toolbar.setTitle(namaSubBab);
                    ui.toolbar.setSubtitle(namaBab);
                } else {
                    ui.toolbar.setTitle(namaSubBab);
                    ui.toolbar.setSubtitle(null);
                }
            }
        });

        // This one value drives both the adapter's page count and the tab removal below, so the
        // pages and tabs stay in step.
        boolean ujianExists = Main.isUjianExists("id_subbab", idSubBab);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), ujianExists);
        ui.view_pager.setAdapter(adapter);
        // The two listeners link the pager and the tabs in both directions. The tabs are not
        // generated from the adapter here, so their text and count are set by hand below.
        ui.view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(ui.tab_layout));
        ui.tab_layout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(ui.view_pager));

        AndroidUtil.setMarginTabItem(ui.tab_layout, 40, 15, 40, 15);

        String lbl_content = "";
        String lbl_exam = "";
        Cursor cursor = null;
        try {
            // Per-kelas label overrides; only the first matching row is read.
            cursor = Main.getCurrentDB().query("TKelas", new String[]{"penamaan_video", "penamaan_subbab_ujian"}, "id_kelas=?", new String[]{String.valueOf(idKelas)}, null, null, null);
            if (cursor.moveToFirst()) {
                lbl_content = cursor.getString(0);
                lbl_exam = cursor.getString(1);
            }
        } catch (Exception ex) {
            Logger.e(ex, "Failed run SQL");
        } finally {
            if (cursor != null) cursor.close();
        }

        // Empty or null labels, including those left by a failed query, fall back to the app's
        // default strings.
        if (lbl_content == null || lbl_content.length() == 0)
            lbl_content = getString(R.string.lbl_video);
        if (lbl_exam == null || lbl_exam.length() == 0)
            lbl_exam = getString(R.string.lbl_latihan);

        // Limited access shows the exam page on the one tab left, so that tab is named for exams.
        ui.tab_layout.getTabAt(TAB_CONTENT).setText(Main.batasAkses == 1 ? lbl_exam : lbl_content);
        // Text is set on TAB_EXAM before TAB_CONTENT is removed, because the removal shifts the
        // exam tab to index 0. For example, with ujianExists false and batasAkses 1, tab 1 is
        // removed and the single tab keeps the exam label, while getItem still builds an
        // ExamFragment.
        if (ujianExists) {
            ui.tab_layout.getTabAt(TAB_EXAM).setText(lbl_exam);
            if (Main.batasAkses == 1)
                ui.tab_layout.removeTabAt(TAB_CONTENT);
        } else {
            ui.tab_layout.removeTabAt(TAB_EXAM);
        }

        // The report button is hidden on this screen.
        ui.fab_report.setVisibility(View.GONE);

        Drawable wallpaper = null;
        try {
            String suffix;
            // Landscape asks for the landscape image first; if it is missing, the portrait image
            // is tried.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                suffix = SmartData.SUFFIX_IMG_WALLPAPER_LANDSCAPE;
            else
                suffix = SmartData.SUFFIX_IMG_WALLPAPER;
            wallpaper = Main.getImageFile(this, SmartData.PREFIX_SUBBAB, idSubBab, suffix);

            if (wallpaper == null && suffix.equals(SmartData.SUFFIX_IMG_WALLPAPER_LANDSCAPE))
                wallpaper = Main.getImageFile(this, SmartData.PREFIX_SUBBAB, idSubBab, SmartData.SUFFIX_IMG_WALLPAPER);
            // A null wallpaper here clears the header background. If an exception occurs,
            // wallpaper stays null, and that null still reaches the toolbar coloring at the end.
            ui.img_tab.setBackground(wallpaper);
        } catch (Exception ex) {
            Logger.e(ex, "Failed load wallpaper subbab");
        }

        try {
            // The lookup moves from subbab to bab to subject to kelas, and the first image found
            // wins. If none is found, the pager keeps its layout background.
            Drawable bgContentTab = Main.getImageFile(this, SmartData.PREFIX_SUBBAB, idSubBab, SmartData.SUFFIX_IMG_CONTENT);
            if (bgContentTab == null)
                bgContentTab = Main.getImageFile(this, SmartData.PREFIX_BAB, idBab, SmartData.SUFFIX_IMG_CONTENT);
            if (bgContentTab == null)
                bgContentTab = Main.getImageFile(this, SmartData.PREFIX_MATA_PELAJARAN, idSubject, SmartData.SUFFIX_IMG_CONTENT);
            if (bgContentTab == null)
                bgContentTab = Main.getImageFile(this, SmartData.PREFIX_KELAS, idKelas, SmartData.SUFFIX_IMG_CONTENT);
            if (bgContentTab != null)
                ui.view_pager.setBackground(bgContentTab);
        } catch (Exception ex) {
            Logger.e(ex, "Failed load content wallpaper subbab");
        }

        // The header wallpaper, possibly null, is passed on so the collapsing toolbar can be
        // colored from it.
        AndroidUtil.setColorCollapsingToolbarLayout(this, wallpaper, ui.collapsingToolbarLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The combined flags clear the whole task, so KelasActivity starts as the only screen and
        // Back does not return here.
        if (id == R.id.action_home) {
            Intent intent = new Intent(this, KelasActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;
        } else if (id == android.R.id.home) {
            // The up arrow just finishes this activity and returns to the previous one.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * It is an inner class, not a static one, so getItem can read the activity's idSubBab and
     * namaSubBab fields.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        private boolean ujianExists;

        public ViewPagerAdapter(FragmentManager fm, boolean ujianExists) {
            super(fm);
            this.ujianExists = ujianExists;
        }

        @Override
        public Fragment getItem(int position) {
            // With limited access only the exam tab is shown
            if (Main.batasAkses == 1)
                position = TAB_EXAM;

            // The fragment stays null only for positions other than 0 and 1, which getCount never
            // allows.
            Fragment fragment = null;

            switch (position) {
                case TAB_CONTENT:
                    fragment = new MateriFragment();
                    break;

                case TAB_EXAM:
                    fragment = new ExamFragment();
                    break;
            }

            if (fragment != null) {
                // The id and name go in as arguments, not constructor fields, so a fragment the
                // FragmentManager recreates still receives them.
                Bundle bundle = new Bundle();
                bundle.putInt("id_subbab", idSubBab);
                bundle.putString("nama_subbab", namaSubBab);
                fragment.setArguments(bundle);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // One page without exams or with limited access, two otherwise.
            return ujianExists && Main.batasAkses != 1 ? 2 : 1;
        }
    }

    /**
     * Lists the subbab's question groups, grouped under headers by type name, with every group
     * expanded.
     */
    public static class ExamFragment extends Fragment {

        private layout_frag_ujian ui_exam;

        private int idSubBab;

        /**
         * The header list keeps the order in which types first appear, and the map holds each
         * header's children. Both objects are shared with KelSoalAdapter by reference.
         */
        ArrayList<String> listHeaderLog = new ArrayList<>();
        HashMap<String, ArrayList<KelSoalItem>> mapChildLog = new HashMap<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_frag_ujian, container, false);
            ui_exam = new layout_frag_ujian(new ViewFinder(view));

            Bundle bundle = getArguments();
            idSubBab = bundle.getInt("id_subbab");
            final String namaSubBab = bundle.getString("nama_subbab");

            // The adapter gets the same list and map objects, so onResume only has to refill them
            // and notify.
            KelSoalAdapter adapter = new KelSoalAdapter(getActivity(), SmartData.PREFIX_SUBBAB, idSubBab, listHeaderLog, mapChildLog);
            ui_exam.lst_kel_soal.setAdapter(adapter);

            ui_exam.lst_kel_soal.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
                    KelSoalAdapter adapter = (KelSoalAdapter) expandableListView.getExpandableListAdapter();
                    KelSoalItem child = (KelSoalItem) adapter.getChild(groupPosition, childPosition);
                    String groupName = (String) adapter.getGroup(groupPosition);

                    Intent intent;
                    // Headers come from Main.getTypeKelSoal, and a header equal to the
                    // lbl_simulasi string opens InfoSimulasiActivity instead of QuestionActivity.
                    if (groupName.equals(getString(R.string.lbl_simulasi)))
                        intent = new Intent(getActivity(), InfoSimulasiActivity.class);
                    else
                        intent = new Intent(getActivity(), QuestionActivity.class);

                    intent.putExtra("id_kelompoksoal", child.id);
                    intent.putExtra("nama_kelompoksoal", child.nama);
					intent.putExtra("subtitle", namaSubBab);
                    startActivity(intent);
                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Clearing first stops each return to the fragment from adding duplicate rows.
            listHeaderLog.clear();
            mapChildLog.clear();

            Cursor cursor = null;
            try {
                // Ordering by jenis_kelompoksoal first keeps rows of one type together, so headers
                // appear in type order and the children follow order_no within each type.
                cursor = Main.getCurrentDB().query("TKelompokSoal", new String[]{"jenis_kelompoksoal", "id_kelompoksoal", "nama_kelompoksoal"}, "id_subbab=?", new String[]{String.valueOf(idSubBab)}, null, null, "jenis_kelompoksoal, order_no, nama_kelompoksoal");
                if (cursor.moveToFirst()) {
                    do {
                        int typeKelSoal = cursor.getInt(0);
                        int idKelSoal = cursor.getInt(1);
                        String namaKelSoal = cursor.getString(2);

                        String jenisKelSoal = Main.getTypeKelSoal(getActivity(), typeKelSoal);
                        // Rows are grouped by display name, not by type number. For example, rows
                        // with types 1, 1, 2 give header A with two children and header B with
                        // one, and two types that map to the same name merge into one header.
                        ArrayList<KelSoalItem> listChild = mapChildLog.get(jenisKelSoal);
                        if (listChild == null) {
                            listHeaderLog.add(jenisKelSoal);
                            listChild = new ArrayList<>();
                            mapChildLog.put(jenisKelSoal, listChild);
                        }

                        // The completion flag is read anew for each group on every resume.
                        KelSoalItem kelSoalItem = new KelSoalItem(typeKelSoal, idKelSoal, namaKelSoal, Main.isCompletedSeen(Main.TYPE_KELSOAL_SUBBAB, idKelSoal));
                        listChild.add(kelSoalItem);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Logger.e(ex, "Failed run SQL");
            } finally {
                if (cursor != null) cursor.close();
            }

            // The adapter is notified before expanding, so the group count covers the new data;
            // every group is then reopened after each reload.
            KelSoalAdapter adapter = (KelSoalAdapter) ui_exam.lst_kel_soal.getExpandableListAdapter();
            adapter.notifyDataSetChanged();
            for (int i = 0; i < adapter.getGroupCount(); i++) {
                ui_exam.lst_kel_soal.expandGroup(i);
            }
        }
    }

    /**
     * Lists the subbab's videos and opens VideoActivity for the tapped row.
     */
    public static class MateriFragment extends Fragment {

        private layout_recycler_view ui_content;

        private int idSubBab;

        /**
         * This list is shared by reference with VideoAdapter and refilled in onResume.
         */
        private ArrayList<RecyclerViewItem> listVideo = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_recycler_view, container, false);
            ui_content = new layout_recycler_view(new ViewFinder(view));

            Bundle bundle = getArguments();
            idSubBab = bundle.getInt("id_subbab");

            ui_content.recyler_view.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            ui_content.recyler_view.setLayoutManager(layoutManager);
            ui_content.recyler_view.setItemAnimator(new DefaultItemAnimator());
            ui_content.recyler_view.setAdapter(new VideoAdapter(getActivity(), listVideo));

            // The touch listener's position is used as an index into listVideo, the same list the
            // adapter draws, so the two stay aligned.
            ui_content.recyler_view.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), ui_content.recyler_view, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, int position) {
                    RecyclerViewItem item = listVideo.get(position);
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("id_video", item.id);
                    intent.putExtra("nama_video", item.nama);
                    // The key is passed through to VideoActivity unchanged.
                    intent.putExtra("key_encrypt", item.keyEncrypt);
                    startActivity(intent);
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Cleared before reloading so rows are not duplicated on each resume.
            listVideo.clear();

            Cursor cursor = null;
            try {
                // Videos are shown by order_no, and ties are broken by kode_video.
                cursor = Main.getCurrentDB().query("TVideo", new String[]{"id_video", "kode_video", "nama_video", "key_encrypt", "durasi_video"}, "id_subbab=?", new String[]{String.valueOf(idSubBab)}, null, null, "order_no, kode_video");
                if (cursor.moveToFirst()) {
                    do {
                        int idVideo = cursor.getInt(0);
                        // The constructor takes the id, kode_video and nama_video, and the other
                        // fields are filled in just after.
                        RecyclerViewItem videoItem = new RecyclerViewItem(idVideo, cursor.getString(1), cursor.getString(2));

                        videoItem.keyEncrypt = cursor.getString(3);
                        videoItem.durasiVideo = cursor.getString(4);
                        // The completed flag is looked up per video each time the list reloads.
                        videoItem.completed = Main.isCompletedSeen(Main.TYPE_VIDEO, idVideo);
                        listVideo.add(videoItem);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                Logger.e(ex, "Failed run SQL");
            } finally {
                if (cursor != null) cursor.close();
            }

            // The adapter holds the same list, so notifying it is enough to show the reloaded
            // rows.
            ui_content.recyler_view.getAdapter().notifyDataSetChanged();
        }
    }
}
