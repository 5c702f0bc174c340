/*
 * Shows the signed-in user's class as two swipeable tabs: the class's subjects and its question
 * sets grouped by type. onCreate reads the profile row for the class id and name, loads the
 * class's access level into Main.batasAkses, then builds the pager. The adapter and the tab setup
 * both read Main.batasAkses, so it must be loaded before the adapter is attached. Each fragment
 * reloads its list from the database on every resume. When started with "check_updates", an
 * AsyncTask starts the network client and waits for ClientNetworkService; finishConnectClient then
 * offers an update dialog and stops the service.
 */
package com.lorrilio.smartbook.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.AlertDialog;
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
import com.lorrilio.smartbook.adapter.KelSoalAdapter;
import com.lorrilio.smartbook.adapter.RecyclerTouchListener;
import com.lorrilio.smartbook.adapter.RecyclerViewAdapter;
import com.lorrilio.smartbook.adapter.RecyclerViewItem;
import com.lorrilio.smartbook.item.KelSoalItem;
import com.lorrilio.smartbook.network.ClientNetwork;
import com.lorrilio.smartbook.network.ClientNetworkService;
import com.lorrilio.smartbook.util.AndroidUtil;
import com.orhanobut.logger.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import ui.ViewFinder;
import ui.activity_kelas;
import ui.layout_frag_ujian;
import ui.layout_recycler_view;

public class KelasActivity extends AppCompatActivity {

    /**
     * These values serve as pager positions and as tab indexes in the tab layout, before any tab
     * is removed in onCreate.
     */
    private static final int TAB_CONTENT = 0;
    private static final int TAB_EXAM = 1;

    /**
     * An inner, non-static class, so each fragment it creates gets the activity's idKelas and
     * namaKelas as they are when getItem runs, which is after onCreate has loaded them.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        /**
         * Fixed at construction; getCount uses it to decide whether a second page exists.
         */
        private boolean ujianExists;

        public ViewPagerAdapter(FragmentManager fm, boolean ujianExists) {
            super(fm);
            this.ujianExists = ujianExists;
        }

        /**
         * With access level 4, every position maps to the exam page, so the single page that
         * getCount allows is an ExamFragment.
         */
        @Override
        public Fragment getItem(int position) {

            // access level 4 shows only the exam tab
            if (Main.batasAkses == 4)
                position = TAB_EXAM;

            // Stays null only for a position other than 0 or 1, which getCount never produces.
            Fragment fragment = null;
            switch (position) {
                case TAB_CONTENT:
                    fragment = new MateriFragment();
                    break;

                case TAB_EXAM:
                    fragment = new ExamFragment();
                    break;

            }

            if (null != fragment) {

                // The values go through arguments rather than fields, so a fragment the
                // FragmentManager recreates still gets them. Both fragments read "id_kelas"; only
                // ExamFragment reads "nama_kelas".
                Bundle args = new Bundle();
                args.putInt("id_kelas", idKelas);
                args.putString("nama_kelas", namaKelas);
                fragment.setArguments(args);
            }

            return fragment;
        }

        /**
         * Worked cases: exam exists with level 2 gives 2 pages; exam exists with level 4 gives 1
         * exam page; no exam gives 1 page, the subject list unless the level is 4.
         */
        @Override
        public int getCount() {
            // One page per tab left: access level 4 keeps only the exam tab.
            return (ujianExists && Main.batasAkses != 4 ? 2 : 1);
        }
    }

    /**
     * Lists the subjects of one class. listSubject is created once and shared by reference with
     * the RecyclerViewAdapter, so onResume refills that same list instead of replacing it.
     */
    public static class MateriFragment extends Fragment {
        private layout_recycler_view ui_content;
        private ArrayList<RecyclerViewItem> listSubject;
        private int idKelas;

        public MateriFragment() {
            listSubject = new ArrayList<>();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.layout_recycler_view, container, false);
            ui_content = new layout_recycler_view(new ViewFinder(v));

            // Requires the arguments set by ViewPagerAdapter.getItem; without them args is null
            // and reading "id_kelas" throws.
            Bundle args = getArguments();
            idKelas = args.getInt("id_kelas");

            ui_content.recyler_view.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            ui_content.recyler_view.setLayoutManager(mLayoutManager);
            ui_content.recyler_view.setItemAnimator(new DefaultItemAnimator());
            ui_content.recyler_view.setAdapter(new RecyclerViewAdapter(getActivity(), SmartData.PREFIX_MATA_PELAJARAN, listSubject));
            // position indexes listSubject, the same list the adapter displays, so the tapped row
            // and the launched subject always match.
            ui_content.recyler_view.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), ui_content.recyler_view, new RecyclerTouchListener.ClickListener() {
                @Override
                public void onClick(View view, final int position) {
                    RecyclerViewItem item = listSubject.get(position);
                    Intent intent = new Intent(getActivity(), SubjectActivity.class);
                    intent.putExtra("id_matapelajaran", item.id);
                    intent.putExtra("nama_matapelajaran", item.nama);
                    intent.putExtra("id_kelas", idKelas);
                    startActivity(intent);
                }

                @Override
                public void onLongClick(View view, int position) {
                }
            }));

            return v;
        }

        /**
         * Runs on every resume, so returning from SubjectActivity shows fresh completion and
         * progress values. The list is cleared first so rows are not duplicated.
         */
        @Override
        public void onResume() {
            super.onResume();

            listSubject.clear();
            Cursor cur = null;
            try {
                // The fourth column is a correlated subquery that counts the TBab rows of each
                // subject. Rows are limited to this class and sorted by order_no, then by code.
                cur = Main.getCurrentDB().query("TMataPelajaran", new String[]{ "id_matapelajaran", "kode_matapelajaran", "nama_matapelajaran",
                        "(SELECT COUNT(*) FROM TBab WHERE TBab.id_matapelajaran = TMataPelajaran.id_matapelajaran)"}, "id_kelas=?", new String[]{String.valueOf(idKelas)}, null, null, "order_no, kode_matapelajaran");
                if (cur.moveToFirst()) {
                    do {
                        int idMataPelajaran = cur.getInt(0);
                        RecyclerViewItem item = new RecyclerViewItem(idMataPelajaran, cur.getString(1), cur.getString(2));
                        item.jlhBab = cur.getInt(3);

                        item.completed = Main.isCompletedSeen(1, idMataPelajaran);
                        item.persenProgress = Main.getProgress(2, idMataPelajaran);

                        listSubject.add(item);
                    }
                    while (cur.moveToNext());
                }
            }
            catch (Exception e) {
                // If the query fails partway, the rows read so far stay in the list, and the
                // adapter is still refreshed below.
                Logger.e(e, "Failed run SQL");
            }
            finally {
                // The cursor is closed in finally, so it is released on both the normal path and
                // the exception path.
                if (null != cur) cur.close();
            }

            ui_content.recyler_view.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Lists the class's question sets under expandable headers. listHeaderLog keeps the headers in
     * order of first appearance, and mapChildLog maps each header label to its items.
     * KelSoalAdapter holds both by reference.
     */
    public static class ExamFragment extends Fragment {
        ArrayList<String> listHeaderLog = new ArrayList<>();
        HashMap<String, ArrayList<KelSoalItem>> mapChildLog = new HashMap<>();
        private layout_frag_ujian ui_exam;
        private int idKelas;

        public ExamFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.layout_frag_ujian, container, false);
            ui_exam = new layout_frag_ujian(new ViewFinder(v));

            Bundle args = getArguments();
            idKelas = args.getInt("id_kelas");
            final String namaKelas = args.getString("nama_kelas");

            KelSoalAdapter adapter = new KelSoalAdapter(getActivity(), SmartData.PREFIX_KELAS, idKelas, listHeaderLog, mapChildLog);
            ui_exam.lst_kel_soal.setAdapter(adapter);
            // The activity to open is chosen by comparing the group's label with the lbl_simulasi
            // string: a match opens InfoSimulasiActivity, anything else opens QuestionActivity.
            ui_exam.lst_kel_soal.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {

                    KelSoalAdapter expAdapter = ((KelSoalAdapter) parent.getExpandableListAdapter());
                    KelSoalItem item = (KelSoalItem) expAdapter.getChild(groupPosition, childPosition);

                    String typeKelSoal = (String) expAdapter.getGroup(groupPosition);
                    boolean isSimulasi = typeKelSoal.equals(getString(R.string.lbl_simulasi));

                    Intent intent = new Intent(getActivity(), (isSimulasi ? InfoSimulasiActivity.class : QuestionActivity.class));
                    intent.putExtra("id_kelompoksoal", item.id);
                    intent.putExtra("nama_kelompoksoal", item.nama);
                    // namaKelas is captured as a final local when the view is created and becomes
                    // the subtitle on the next screen.
                    intent.putExtra("subtitle", namaKelas);
                    startActivity(intent);

                    return false;
                }
            });

            return v;
        }

        @Override
        public void onResume() {
            super.onResume();

            // Both collections are cleared before the refill so that repeated resumes do not
            // duplicate groups or items.
            listHeaderLog.clear();
            mapChildLog.clear();
            Cursor cur = null;
            try {
                // Rows are sorted by jenis_kelompoksoal first, so items of one type arrive
                // together and headers follow type order. Example: rows of types 1, 1, 2 give two
                // headers, holding 2 items and 1 item.
                cur = Main.getCurrentDB().query("TKelompokSoal", new String[]{ "jenis_kelompoksoal", "id_kelompoksoal", "nama_kelompoksoal" }, "id_kelas=?", new String[]{String.valueOf(idKelas)}, null, null, "jenis_kelompoksoal, order_no, nama_kelompoksoal");
                if (cur.moveToFirst()) {
                    do {
                        int jenisKelSoal = cur.getInt(0);
                        int idKelSoal = cur.getInt(1);
                        String namaKelSoal = cur.getString(2);

                        // Items are grouped by the label string, not by the number, so two type
                        // numbers that yield the same label share one group.
                        String typeKelSoal = Main.getTypeKelSoal(getActivity(), jenisKelSoal);
                        ArrayList<KelSoalItem> listChild = mapChildLog.get(typeKelSoal);
                        if (null == listChild) {
                            listHeaderLog.add(typeKelSoal);
                            listChild = new ArrayList<>();
                            mapChildLog.put(typeKelSoal, listChild);
                        }

                        // Each item also carries its completion flag, looked up by the set's id.
                        listChild.add(new KelSoalItem(jenisKelSoal, idKelSoal, namaKelSoal, Main.isCompletedSeen(Main.TYPE_KELSOAL_KELAS, idKelSoal)));
                    }
                    while (cur.moveToNext());
                }
            }
            catch (Exception e) {
                Logger.e(e, "Failed run SQL");
            }
            finally {
                if (null != cur) cur.close();
            }

            // After the refill, every group is expanded so that all question sets are visible
            // without tapping a header.
            final KelSoalAdapter expListAdapter = (KelSoalAdapter) ui_exam.lst_kel_soal.getExpandableListAdapter();
            expListAdapter.notifyDataSetChanged();
            for (int i = 0; i < expListAdapter.getGroupCount(); i++)
                ui_exam.lst_kel_soal.expandGroup(i);
        }
    }

    //controls
    private activity_kelas ui;

    //vars
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Bound to the main looper; the double-back reset runs on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int idKelas;
    private String namaKelas;
    /**
     * Non-null while an update check is running. connectServer uses it to refuse a second task,
     * and finishConnectClient clears it.
     */
    private ConnectClientTask mConnectClientTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kelas);

        ui = new activity_kelas(new ViewFinder(this));
        ui.toolbar.setTitle("");
        setSupportActionBar(ui.toolbar);

        // onPostExecute is posted to the main thread, so the result cannot arrive before onCreate
        // returns, even though the task starts before the database reads below.
        boolean isCheckUpdate = getIntent().getBooleanExtra("check_updates", false);
        if (isCheckUpdate)
            connectServer();

        Drawable backgroundTabContent = null;

        String namaUser = "";
        Cursor cur = null;
        try {
            // If no profile row is found or the query fails, idKelas stays 0 and namaKelas stays
            // null, and the queries below use those values.
            cur = Main.getLocalDB().query("TProfile", new String[]{"nama_user", "id_kelas_user", "nama_kelas_user"}, "id_profile=?", new String[]{String.valueOf(Main.CURRENT_ID_PROFILE)}, null, null, null);
            if (cur.moveToFirst()) {
                namaUser = cur.getString(0);
                idKelas = cur.getInt(1);
                namaKelas = cur.getString(2);
            }
        }
        catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        }
        finally {
            if (null != cur) cur.close();
        }

        // Reset before the read so a level left by an earlier class does not carry over when the
        // row is missing or the query fails.
        Main.batasAkses = 0;
        cur = null;
        try {
            // SQLiteDatabase.query joins the column strings with commas, so this single string
            // still yields two result columns, and getInt(1) reads jenis_penilaian.
            cur = Main.getCurrentDB().query("TKelas", new String[]{"batas_akses , jenis_penilaian"}, "id_kelas=?", new String[]{String.valueOf(idKelas)}, null, null, null);
            if (cur.moveToFirst()) {
                Main.batasAkses = cur.getInt(0);
                Main.jenisPenilaian = cur.getInt(1);
            }
        }
        catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        }
        finally {
            if (null != cur) cur.close();
        }

        ui.lbl_nama_user.setText(namaUser);
        ui.lbl_kelas_user.setText(namaKelas);

        ui.imgview_foto_profil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(KelasActivity.this, ProfileActivity.class);
                intent.putExtra("initial_settings", false);
                startActivity(intent);
            }
        });

        // Decides both the adapter's page count and which tab is removed below.
        boolean isUjianExists = Main.isUjianExists("id_kelas", idKelas);

        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager(), isUjianExists);
        ui.view_pager.setAdapter(adapter);
        // These two listeners keep the pager and the tab strip in step in both directions: swiping
        // selects the tab, and tapping a tab moves the pager.
        ui.view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(ui.tab_layout));
        ui.tab_layout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(ui.view_pager));

        String penamaanMataPelajaran = "";
        String penamaanKelasUjian = "";
        cur = null;
        try {
            cur = Main.getCurrentDB().query("TKelas", new String[]{ "penamaan_matapelajaran", "penamaan_kelas_ujian" }, "id_kelas=?", new String[]{String.valueOf(idKelas)}, null, null, null);
            if (cur.moveToFirst()) {
                penamaanMataPelajaran = cur.getString(0);
                penamaanKelasUjian = cur.getString(1);
            }
        }
        catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        }
        finally {
            if (null != cur) cur.close();
        }

        // A null or empty label in the class row falls back to the default string resource. The
        // same applies to the exam label below.
        if (null == penamaanMataPelajaran || penamaanMataPelajaran.length() == 0)
            penamaanMataPelajaran = getString(R.string.lbl_buku);

        if (null == penamaanKelasUjian || penamaanKelasUjian.length() == 0)
            penamaanKelasUjian = getString(R.string.lbl_simulasi);

        // Labels are set before any removal. After TAB_CONTENT is removed, the exam tab moves to
        // index 0.
        // Access level 4 shows the exam page on the one tab left, so that tab is named for exams.
        ui.tab_layout.getTabAt(TAB_CONTENT).setText(Main.batasAkses == 4 ? penamaanKelasUjian : penamaanMataPelajaran);
        // Outcomes: exam with level 4 leaves one tab, the former exam tab; exam otherwise keeps
        // both tabs; no exam removes tab 1 and keeps tab 0. This matches the page counts from
        // getCount.
        if (isUjianExists) {
            ui.tab_layout.getTabAt(TAB_EXAM).setText(penamaanKelasUjian);
            if (Main.batasAkses == 4)
                ui.tab_layout.removeTabAt(TAB_CONTENT);
        }
        else
            ui.tab_layout.removeTabAt(TAB_EXAM);

        AndroidUtil.setMarginTabItem(ui.tab_layout, 40, 15, 40, 15);

        ui.fab_report.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Opens the report screen for this class, passing its id and name.
                Intent intent = new Intent(KelasActivity.this, ReportActivity.class);
                intent.putExtra("type", 2);
                intent.putExtra("id", idKelas);
                intent.putExtra("nama", namaKelas);
                startActivity(intent);
            }
        });

        // In landscape, the landscape wallpaper is tried first and then the portrait one. The
        // result may still be null, and the toolbar colouring at the end receives it either way.
        try {
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            String extName = (isLandscape ? SmartData.SUFFIX_IMG_WALLPAPER_LANDSCAPE : SmartData.SUFFIX_IMG_WALLPAPER);

            backgroundTabContent = Main.getImageFile(this, SmartData.PREFIX_KELAS, idKelas, extName);
            if (isLandscape && null == backgroundTabContent)
                backgroundTabContent = Main.getImageFile(this, SmartData.PREFIX_KELAS, idKelas, SmartData.SUFFIX_IMG_WALLPAPER);

            ui.img_tab.setBackground(backgroundTabContent);
        }
        catch (Exception e) {
            Logger.e(e, "Failed load wallpaper kelas");
        }

        try {
            // The pager's background is replaced only when a content image exists; otherwise the
            // layout's own background stays.
            Drawable backgroundContent = Main.getImageFile(this, SmartData.PREFIX_KELAS, idKelas, SmartData.SUFFIX_IMG_CONTENT);
            if (null != backgroundContent)
                ui.view_pager.setBackground(backgroundContent);
        }
        catch (Exception e) {
            Logger.e(e, "Failed load content wallpaper kelas");
        }

        AndroidUtil.setColorCollapsingToolbarLayout(this, backgroundTabContent, ui.collapsingToolbarLayout);
    }

    /**
     * Reloads the profile photo on every resume, so a change made in ProfileActivity shows up on
     * return. A failure while decoding the blob is swallowed, leaving bitmap null, which shows the
     * default icon.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Bitmap bitmap = null;

        Cursor cur = null;
        try {
            cur = Main.getLocalDB().query("TProfile", new String[]{"foto_user"}, "id_profile=?", new String[]{String.valueOf(Main.CURRENT_ID_PROFILE)}, null, null, null);
            if (cur.moveToFirst())
                try {
                    byte[] btPicture = cur.getBlob(0);
                    bitmap = AndroidUtil.getBitmapFromByteArray(btPicture);
                    if (null != bitmap) bitmap = AndroidUtil.getCircledShape(bitmap);
                }
                catch (Exception e) {
                }
        }
        catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        }
        finally {
            if (null != cur) cur.close();
        }

        if (null == bitmap)
            ui.imgview_foto_profil.setImageDrawable(getResources().getDrawable(R.drawable.baseline_account_circle_white_36));
        else
            ui.imgview_foto_profil.setImageBitmap(bitmap);
    }

    /**
     * The first press sets the flag and shows a snackbar. A second press within 2000 ms exits.
     * Example: presses at 0 s and 1.5 s exit the app; presses at 0 s and 2.5 s show the snackbar
     * again.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            Main.showExitAppWithoutConfirm(this);
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Main.showSnackBar(ui.layout_main, getString(R.string.msg_backpress));

        // Clears the flag after 2000 ms, which ends the window for the second press.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, MenuActivity.class);
            startActivity(intent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {

        // Cancelling leads to onCancelled, which stops the client and the service.
        if (null != mConnectClientTask)
            mConnectClientTask.cancel(true);

        super.onDestroy();
    }


    /**
     * Allows at most one update check at a time; mConnectClientTask stays set until
     * finishConnectClient runs.
     */
    private void connectServer() {

        if (null != mConnectClientTask)
            return;

        mConnectClientTask = new ConnectClientTask(this);
        mConnectClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A static nested class, so it holds no implicit reference to the activity. The ClientNetwork
     * is built on the calling thread, in the constructor.
     */
    private static class ConnectClientTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<KelasActivity> activityReference;
        private final ClientNetwork cn;

        // only retain a weak reference to the activity
        private ConnectClientTask(KelasActivity context) {
            activityReference = new WeakReference<>(context);
            cn = new ClientNetwork(context);
        }

        /**
         * Returns an error message when startClient fails or the activity is gone. Otherwise it
         * starts the service and polls for its instance every 500 ms. trials runs from 0 to 20, so
         * there are up to 21 checks and about 10.5 s of sleeping. Both success and timeout return
         * null, and finishConnectClient tells them apart by checking getInstance.
         */
        @Override
        protected String doInBackground(Void... params) {

            KelasActivity activity = activityReference.get();
            if (null == activity)
                return "Connection Failed";

            String errMsg = cn.startClient();
            if (null == errMsg) {

                ClientNetworkService.startClientNetworkService(activity);
                int trials = 0;

                do {

                    ClientNetworkService cns = ClientNetworkService.getInstance();
                    if (null != cns)
                        return errMsg;

                    // An interrupt from cancel(true) ends the polling; onCancelled then stops the client.
                    try {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e) {
                        break;
                    }

                    trials++;
                }
                while (trials <= 20);
            }

            return errMsg;
        }

        /**
         * Runs on the main thread. If the activity has been collected, nothing will take over the
         * client, so the client and the service are stopped here.
         */
        @Override
        protected void onPostExecute(String errMsg) {

            KelasActivity activity = activityReference.get();
            if (null == activity) {
                // nobody takes the started client any more
                cn.stopClient();
                ClientNetworkService.stopClientNetworkService();
                return;
            }

            activity.finishConnectClient(false, cn, errMsg);
        }

        /**
         * Called instead of onPostExecute after cancel(true). It passes isCancelled so that
         * finishConnectClient stops the client and the service.
         */
        @Override
        protected void onCancelled() {

            KelasActivity activity = activityReference.get();
            if (null == activity) {
                cn.stopClient();
                ClientNetworkService.stopClientNetworkService();
                return;
            }

            activity.finishConnectClient(true, cn, null);
        }
    }

    /**
     * Clears the task field first so that a later connectServer can start again. Cancel or error
     * stops both the client and the service. A service that never appeared stops only the client.
     * Otherwise the client is handed to the service for the version check.
     */
    private void finishConnectClient(boolean isCancelled, ClientNetwork cn, String errMsg) {

        mConnectClientTask = null;

        if (isCancelled || null != errMsg) {
            if (null != cn) cn.stopClient();

            ClientNetworkService.stopClientNetworkService();
            return;
        }

        ClientNetworkService cns = ClientNetworkService.getInstance();
        if (null == cns) {
            if (null != cn) cn.stopClient();

            return;
        }

        cns.setClientNetwork(cn);

        final String newVersion = cn.isUpdateAvailable();
        final boolean betaVersion = cn.isBetaVersion();
        String ignoreVersion = null;

        Cursor cur = null;
        try {
            // Reads ignore_version from the first TApplicationVersion row; it stays null if there
            // is no row or the query fails.
            cur = Main.getLocalDB().query("TApplicationVersion", new String[]{"ignore_version"}, null, null, null, null, null);
            if (cur.moveToFirst())
                ignoreVersion = cur.getString(0);
        }
        catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        }
        finally {
            if (null != cur) cur.close();
        }

        // The dialog appears only when an update is reported, its version differs from the stored
        // ignored one, and it is not a beta.
        if (null != newVersion && !newVersion.equals(ignoreVersion) && !betaVersion) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(String.format(getString(R.string.lbl_update_available), newVersion));
            builder.setMessage(getString(R.string.lbl_confirm_update_now));

            builder.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    Intent intent = new Intent(KelasActivity.this, UpdateActivity.class);
                    startActivity(intent);
                }
            });

            builder.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNeutralButton(getString(R.string.lbl_ignore_version), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // The update has no where clause, so every TApplicationVersion row stores this
                    // version. The next check then skips the dialog for it.
                    ContentValues values = new ContentValues();
                    values.put("ignore_version", newVersion);
                    Main.getLocalDB().update("TApplicationVersion", values, null, null);

                    dialog.dismiss();
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }

        // Runs whether or not the dialog was shown; none of the dialog's buttons use the service.
        ClientNetworkService.stopClientNetworkService();
    }
}
