/*
 * Builds a chapter screen from the intent's chapter id, chapter name and class id. The user's
 * class name comes from the local profile table, and the tab labels come from the class row of the
 * current database. A pager holds one or two fragments, and the chapter and class images fill the
 * header and the page background. The activity fields idBab, idKelas and namaBab reach the
 * fragments only through the argument bundle built in ViewPagerAdapter.getItem. Main.batasAkses
 * and the exam-exists flag together decide which tab is removed and which fragment each pager
 * position gives, so the tab row and the page count stay equal. Each fragment reloads its rows
 * from the database in onResume and refreshes the adapter it already holds.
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
import android.support.v7.widget.RecyclerView;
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
import com.lorrilio.smartbook.adapter.RecyclerViewAdapter;
import com.lorrilio.smartbook.adapter.RecyclerViewItem;
import com.lorrilio.smartbook.item.KelSoalItem;
import com.lorrilio.smartbook.util.AndroidUtil;
import com.orhanobut.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import ui.ViewFinder;
import ui.activity_tab;
import ui.layout_frag_ujian;
import ui.layout_recycler_view;

/**
 * Chapter screen with a sub-chapter tab and, when the chapter has exams, an exam tab. The tab row
 * and the pager are kept in step by hand, so any change to tab removal must match ViewPagerAdapter.
 */
public class BabActivity extends AppCompatActivity {

    /**
     * These values serve both as tab indices in tab_layout and as pager positions in getItem. Once
     * tab 0 is removed, the tab at index 0 is the exam tab.
     */
    private static final int TAB_CONTENT    = 0;
    private static final int TAB_EXAM       = 1;

    /**
     * Bound in onCreate right after setContentView, because ViewFinder looks the views up in the
     * activity's inflated layout.
     */
    private activity_tab ui;

    /**
     * Set to -1 when the intent has no id_bab extra, and still used as given in the queries, the
     * image lookups and the fragment arguments.
     */
    private int idBab;
    private String namaBab;

    /**
     * Stays null when the profile query finds no row or fails. The collapsed toolbar then shows no
     * subtitle.
     */
    private String userKelas;
    private int idKelas;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);
        ui = new activity_tab(new ViewFinder(this));

        // Empty defaults are kept when the class query finds no row or throws, and the empty
        // values fall back to string resources further down.
        String headerBab = "";
        String headerUjian = "";

        setSupportActionBar(ui.toolbar);
        // Must run after setSupportActionBar, since the support action bar comes from the toolbar
        // set just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        idBab = intent.getIntExtra("id_bab", -1);
        namaBab = intent.getStringExtra("nama_bab");
        idKelas = intent.getIntExtra("id_kelas", -1);

        Cursor cursor = null;
        try {
            // The profile comes from the local database, while the class settings below come from
            // Main.getCurrentDB(). Only the first matching row is read.
            cursor = Main.getLocalDB().query("TProfile", new String[] { "nama_kelas_user" }, "id_profile=?", new String[] { String.valueOf(Main.CURRENT_ID_PROFILE) }, null, null, null);
            if (cursor.moveToFirst()) {
                userKelas = cursor.getString(0);
            }
        } catch (Exception e) {
            // A failed lookup is only logged, so the screen is still built, just without a
            // subtitle.
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


        // The title is always the chapter name. The user's class is shown as a subtitle only while
        // the app bar is collapsed.
        ui.appbar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.COLLAPSED) {

                    ui.toolbar.setTitle(namaBab);
                    ui.toolbar.setSubtitle(userKelas);

                } else {

                    ui.toolbar.setTitle(namaBab);
                    ui.toolbar.setSubtitle(null);

                }
            }
        });

        // The same flag goes to the adapter and to the tab removal below. If either used a
        // different value, the tab count and the page count would no longer match.
        boolean ujianExist = Main.isUjianExists("id_bab", idBab);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), ujianExist);
        ui.view_pager.setAdapter(adapter);
        // Together with the next line, this links both ways: a swipe selects the tab, and a tab
        // click moves the pager.
        ui.view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(ui.tab_layout));
        ui.tab_layout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(ui.view_pager));

        try {

            // The cursor variable from the profile query is reused. That cursor was already closed
            // in its finally block.
            cursor = Main.getCurrentDB().query("TKelas",
                     new String[] { "penamaan_subbab", "penamaan_bab_ujian" },
                     "id_kelas=?",
                    new String[] { String.valueOf(idKelas) },
                     null, null, null);

            if (cursor.moveToFirst()) {
                headerBab = cursor.getString(0);
                headerUjian = cursor.getString(1);
            }

        }
        catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // getString gives null for a NULL column, so both the null case and the empty case use the
        // resource label.
        if(headerBab == null || headerBab.length() == 0)
        {
            headerBab = getString(R.string.lbl_bab);
        }

        if(headerUjian == null || headerUjian.length() == 0)
        {
            headerUjian = getString(R.string.lbl_tab_ujian);
        }

        // Label the tabs before any removal, because removing tab 0 shifts the exam tab to index
        // 0.
        // Access level 3 shows the exam page on the one tab left, so that tab is named for exams.
        ui.tab_layout.getTabAt(TAB_CONTENT).setText(Main.batasAkses == 3 ? headerUjian : headerBab);

        // Traced cases: with exams and level 3, tab 0 is removed and the exam tab remains. With
        // exams and any other level, both tabs stay. Without exams, tab 1 is removed; at level 3
        // the tab left is still labelled with the exam header, and getItem(0) gives ExamFragment.
        if(ujianExist)
        {
            ui.tab_layout.getTabAt(TAB_EXAM).setText(headerUjian);

            if(Main.batasAkses == 3)
            {
                ui.tab_layout.removeTabAt(TAB_CONTENT);
            }
        }
        else
        {
            ui.tab_layout.removeTabAt(TAB_EXAM);
        }

        AndroidUtil.setMarginTabItem(ui.tab_layout, 40, 15, 40, 15);

        ui.fab_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BabActivity.this, ReportActivity.class);
                // The report screen gets type 4 together with this chapter's id and name.
                intent.putExtra("type", 4);
                intent.putExtra("id", idBab);
                intent.putExtra("nama", namaBab);
                startActivity(intent);
            }
        });

        Drawable drawableBackground = null;

        try {
            // A landscape device first tries the landscape wallpaper and then falls back to the
            // portrait one. A portrait device has no fallback.
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            String chapterBackgroundSuffix = landscape ? SmartData.SUFFIX_IMG_WALLPAPER_LANDSCAPE : SmartData.SUFFIX_IMG_WALLPAPER;

            drawableBackground = Main.getImageFile(BabActivity.this, SmartData.PREFIX_BAB, idBab, chapterBackgroundSuffix);
            if(landscape && drawableBackground == null)
                drawableBackground = Main.getImageFile(BabActivity.this, SmartData.PREFIX_BAB, idBab, SmartData.SUFFIX_IMG_WALLPAPER);

            // When no image is found, null is passed here, which leaves the header image without a
            // background.
            ui.img_tab.setBackground(drawableBackground);

        } catch (Exception e) {
            Logger.e(e, "Failed load wallpaper chapter");
        }

        try {
            // The content wallpaper falls back from the chapter image to the subject image, then
            // to the class image. It is applied only when one is found.
            Drawable drawableContent = Main.getImageFile(BabActivity.this, SmartData.PREFIX_BAB, idBab, SmartData.SUFFIX_IMG_CONTENT);
            if(drawableContent == null)
                drawableContent = Main.getImageFile(BabActivity.this, SmartData.PREFIX_MATA_PELAJARAN, getIntent().getIntExtra("id_matapelajaran", -1), SmartData.SUFFIX_IMG_CONTENT);
            if(drawableContent == null)
                drawableContent = Main.getImageFile(BabActivity.this, SmartData.PREFIX_KELAS, idKelas, SmartData.SUFFIX_IMG_CONTENT);

            if(drawableContent != null)
                ui.view_pager.setBackground(drawableContent);

        } catch (Exception e) {
            Logger.e(e, "Failed load content wallpaper chapter");
        }

        // Runs after both image blocks, with drawableBackground still null if loading failed or no
        // image exists.
        AndroidUtil.setColorCollapsingToolbarLayout(this, drawableBackground, ui.collapsingToolbarLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_home, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                // The up arrow only finishes this activity, returning to whatever screen is below
                // it on the stack.
                finish();
                return true;

            case R.id.action_home:
                Intent intent = new Intent(this, KelasActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so KelasActivity
                // starts as the only activity of a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sub-chapter list for one chapter. It opens SubBabActivity with the sub-chapter plus the
     * chapter, subject and class context.
     */
    public static class MateriFragment extends Fragment  {

        private layout_recycler_view ui_content;
        private int idBab;
        private String namaBab;

        private int idKelas;

        /**
         * The adapter gets this same list object. onResume clears and refills it in place, so
         * assigning a new list would leave the adapter showing stale rows.
         */
        private ArrayList<RecyclerViewItem> listBab = new ArrayList<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_recycler_view, container, false);
            ui_content = new layout_recycler_view(new ViewFinder(view));

            // Arguments are set only in ViewPagerAdapter.getItem. If the fragment is created
            // without them, mBundle is null and the reads below fail.
            Bundle mBundle = this.getArguments();
            this.idBab = mBundle.getInt("id_bab");
            this.idKelas = mBundle.getInt("id_kelas");
            this.namaBab = mBundle.getString("nama_bab");

            ui_content.recyler_view.setHasFixedSize(true);

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
            ui_content.recyler_view.setLayoutManager(layoutManager);
            ui_content.recyler_view.setItemAnimator(new DefaultItemAnimator());

            RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity(), SmartData.PREFIX_SUBBAB, listBab);
            ui_content.recyler_view.setAdapter(adapter);

            ui_content.recyler_view.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), ui_content.recyler_view, new RecyclerTouchListener.ClickListener() {

                @Override
                public void onClick(View view, int position) {

                    // Positions match listBab because the adapter renders this same list in order.
                    RecyclerViewItem item = listBab.get(position);
                    Intent intent = new Intent(getActivity(), SubBabActivity.class);
                    intent.putExtra("id_subbab", item.id);
                    intent.putExtra("nama_subbab", item.nama);
                    intent.putExtra("nama_bab", namaBab);
                    intent.putExtra("id_bab", idBab);
                    intent.putExtra("id_kelas", idKelas);
                    // The subject id is read from the host activity's intent, with -1 when it is
                    // absent, and passed on so that SubBabActivity can use it for its image
                    // fallbacks.
                    intent.putExtra("id_matapelajaran", getActivity().getIntent().getIntExtra("id_matapelajaran", -1));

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

            // Rebuilt on every resume so completion and progress reflect sub-chapters viewed since the
            // last visit.
            listBab.clear();

            Cursor cursor = null;
            try {
                // Sub-chapters are ordered by order_no, with kode_subbab breaking ties.
                cursor = Main.getCurrentDB().query("TSubBab",
                        new String[] { "id_subbab", "kode_subbab", "nama_subbab" },
                        "id_bab=?",
                        new String[] { String.valueOf(idBab) },
                        null, null, "order_no, kode_subbab");
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(0);
                        String kode = cursor.getString(1);
                        String nama = cursor.getString(2);

                        RecyclerViewItem item = new RecyclerViewItem(id, kode, nama);
                        // Completion and progress are looked up with different type codes, 5 and
                        // 4, which are passed to Main exactly as given.
                        item.completed = Main.isCompletedSeen(5, id);
                        item.persenProgress = Main.getProgress(4, id);
                        listBab.add(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Logger.e(e, "Failed run SQL");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Called even when the query failed, so the list then shows empty instead of keeping
            // the previous rows.
            ui_content.recyler_view.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Exam groups for one chapter, shown as an expandable list grouped by type label and fully
     * expanded.
     */
    public static class ExamFragment extends Fragment {

        private layout_frag_ujian ui_exam;
        /**
         * Read from the arguments in onCreateView and used by every onResume query.
         */
        private int idBab;

        //nama grup
        ArrayList<String> listHeaderLog = new ArrayList<>();

        //nama child & id
        HashMap<String, ArrayList<KelSoalItem>> mapChildLog = new HashMap<>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_frag_ujian, container, false);
            ui_exam = new layout_frag_ujian(new ViewFinder(view));

            Bundle mBundle = this.getArguments();
            idBab = mBundle.getInt("id_bab");
            final String namaBab = mBundle.getString("nama_bab");

            // The adapter keeps both containers, and onResume clears and refills them in place.
            KelSoalAdapter adapter = new KelSoalAdapter(getActivity(), SmartData.PREFIX_BAB, idBab, listHeaderLog, mapChildLog);
            ui_exam.lst_kel_soal.setAdapter(adapter);

            ui_exam.lst_kel_soal.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                    KelSoalAdapter adapter = (KelSoalAdapter)parent.getExpandableListAdapter();
                    KelSoalItem soalItem = (KelSoalItem) adapter.getChild(groupPosition, childPosition);
                    String group = (String)adapter.getGroup(groupPosition);

                    // A child counts as a simulation only when its group label equals the
                    // localized lbl_simulasi string. Simulations open InfoSimulasiActivity, and
                    // all other children open QuestionActivity.
                    boolean simulasi = group.equals(getString(R.string.lbl_simulasi));

                    Intent intent = new Intent(getActivity(), simulasi ? InfoSimulasiActivity.class : QuestionActivity.class);
                    intent.putExtra("id_kelompoksoal", soalItem.id);
                    intent.putExtra("nama_kelompoksoal", soalItem.nama);
                    intent.putExtra("subtitle", namaBab);

                    startActivity(intent);

                    // Returning false reports the click as not consumed.
                    return false;
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();

            listHeaderLog.clear();
            mapChildLog.clear();

            Cursor cursor = null;
            try {

                cursor = Main.getCurrentDB().query("TKelompokSoal",
                        new String[] { "jenis_kelompoksoal", "id_kelompoksoal", "nama_kelompoksoal" },
                        "id_bab=?",
                        new String[] { String.valueOf(idBab) },
                        null, null, "jenis_kelompoksoal, order_no, nama_kelompoksoal");

                if (cursor.moveToFirst()) {
                    do {
                        int jenis = cursor.getInt(0);
                        int id = cursor.getInt(1);
                        String nama = cursor.getString(2);

                        String groupName = Main.getTypeKelSoal(getActivity(), jenis);
                        // Groups are keyed by label, not by jenis, so two types with the same
                        // label merge into one group.
                        ArrayList<KelSoalItem> list = mapChildLog.get(groupName);
                        if(list == null)
                        {
                            listHeaderLog.add(groupName);

                            list = new ArrayList<>();
                            mapChildLog.put(groupName, list);
                        }

                        // Each item carries its completion state, looked up with TYPE_KELSOAL_BAB
                        // and the exam group id.
                        KelSoalItem item = new KelSoalItem(jenis, id, nama, Main.isCompletedSeen(Main.TYPE_KELSOAL_BAB, id));
                        list.add(item);

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {
                Logger.e(e, "Failed run SQL");
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            KelSoalAdapter adapter = (KelSoalAdapter)ui_exam.lst_kel_soal.getExpandableListAdapter();
            adapter.notifyDataSetChanged();

            // Runs after the notify, so every group, including ones added on this resume, is shown
            // expanded.
            for(int i = 0; i < adapter.getGroupCount(); i++) {
                ui_exam.lst_kel_soal.expandGroup(i);
            }
        }
    }

    /**
     * This is a non-static inner class so getItem can read the activity's chapter and class
     * fields.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed at construction, so getCount keeps the value that onCreate used for the tab
         * removal.
         */
        private boolean ujianExist;

        public ViewPagerAdapter(FragmentManager manager, boolean ujianExist) {
            super(manager);
            this.ujianExist = ujianExist;
        }

        @Override
        public Fragment getItem(int position) {
            // Stays null only for positions other than 0 and 1, which the pager never requests
            // because getCount returns at most 2.
            Fragment fragment = null;

            // When batasAkses is 3, every position yields ExamFragment, matching the removed
            // sub-chapter tab.
            if(Main.batasAkses == 3)
            {
                // Maps position 0 to the exam page, because at this level the only tab left is
                // labelled for exams.
                position = TAB_EXAM;
            }

            switch (position) {
                case TAB_CONTENT: fragment = new MateriFragment(); break;
                case TAB_EXAM: fragment = new ExamFragment(); break;
            }

            if(fragment != null)
            {
                // These keys match the ones both fragments read in onCreateView. The values come
                // from the enclosing activity's fields, as they are at the time the pager asks for
                // the page.
                Bundle bundle = new Bundle();
                bundle.putInt("id_bab", idBab);
                bundle.putInt("id_kelas", idKelas);
                bundle.putString("nama_bab", namaBab);

                fragment.setArguments(bundle);
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages only when exams exist and access level 3 leaves both tabs, matching the tab
            // removal in onCreate.
            return ujianExist && Main.batasAkses != 3 ? 2 : 1;
        }
    }
}
