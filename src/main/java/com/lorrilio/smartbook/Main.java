/*
 * Holds the app-wide static state the screens share: the local DBManager database of profiles and
 * completion records, the opened content package in data, and the current profile id. Startup runs
 * initLocalDB, then initCurrentDB. initCurrentDB scans the storage roots for a package, and when
 * one passes, checkHomeActivity picks or creates the profile and routes to the class list or to
 * the profile screen. Completion is kept per profile in TCompleted and read back by
 * isCompletedSeen. setProgress and countDone combine it with queries on the content package to
 * count done videos and question groups. The content accessors use data directly, so they need a
 * package to be open.
 */
package com.lorrilio.smartbook;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.provider.DocumentFile;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorrilio.smartbook.activity.KelasActivity;
import com.lorrilio.smartbook.activity.OTGActivity;
import com.lorrilio.smartbook.activity.ProfileActivity;
import com.lorrilio.smartbook.adapter.RecyclerViewItem;
import com.lorrilio.smartbook.database.DBManager;
import com.lorrilio.smartbook.ui.ImprovedHtmlTagHandler;
import com.lorrilio.smartbook.util.AndroidUtil;
import com.lorrilio.smartbook.util.EncryptedImageFile;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * The app's shared state and helpers: the local database, the open content package
 * ({@link SmartData}), the current profile, and what the screens share.
 */
public class Main {

    /** Skips the licence check; stays false. */
    public static final boolean DEBUG = false;

    /**
     * getAppVersion joins these as major.minor.build.patch followed by PATCH_TEXT; with the values
     * here that gives 1.0.0.7.
     */
    public static final int MAJOR_VERSION = 1;
    public static final int MINOR_VERSION = 0;
    public static final int BUILD_VERSION = 0;
    public static final int PATCH_VERSION = 7;
    public static final String PATCH_TEXT = "";

    /**
     * Completion types in the local database, as the screens read them (1, 3 and 5 are subjects,
     * chapters and sub-chapters).
     */
    public static final int TYPE_KELSOAL_KELAS = 2, TYPE_KELSOAL_MATA_PELAJARAN = 4, TYPE_KELSOAL_BAB = 6,
            TYPE_VIDEO = 7, TYPE_KELSOAL_SUBBAB = 8;

    /** jenis_kelompoksoal of the question groups. */
    public static final int JENIS_LATIHAN = 1, JENIS_QUIZ = 2, JENIS_SIMULASI = 3;

    /**
     * The opened content package. It is null until initCurrentDB finds one that passes, and null
     * again after checkCurrentDB or showExitAppWithoutConfirm drop it.
     */
    public static SmartData data;

    /**
     * TProfile row id of the active profile, -1 until checkHomeActivity sets it. Every TCompleted
     * read and write is keyed by it.
     */
    public static int CURRENT_ID_PROFILE = -1;

    /** TKelas.batas_akses and jenis_penilaian of the profile's class. */
    public static int batasAkses;
    public static int jenisPenilaian;

    /**
     * Null until initLocalDB runs, so getLocalDB and every completion method need initLocalDB to
     * have run first.
     */
    private static DBManager localDB;

    // ---------------------------------------------------------------- local database

    public static void initLocalDB(Context context) {
        localDB = new DBManager(context);
    }

    public static SQLiteDatabase getLocalDB() {
        return localDB.getDbSQL();
    }

    /** Deletes the local database and builds it anew; then starts <code>next</code>, if given. */
    public static void resetLocalDB(Context context, Intent next) {
        // The database is closed before it is deleted. The null check lets a call made before any
        // init simply create it.
        if (localDB != null) {
            localDB.close();
            localDB.deleteDatabase(context);
            localDB = null;
        }
        // Reopened before the next screen starts, so that screen finds a database to use.
        initLocalDB(context);
        if (next != null) context.startActivity(next);
    }

    // ---------------------------------------------------------------- content package

    /**
     * Looks for the content package on the device's storage; opens home when one passes its
     * checks, else OTGActivity with the status (extra <code>result</code>).
     */
    public static void initCurrentDB(Context context) {
        // Holds the last result other than not-found. A package that is present but fails its
        // checks is therefore reported over plain absence: results NOT_FOUND, X, NOT_FOUND end as
        // X.
        int status = SmartData.SMARTBOOK_NOT_FOUND;
        for (File dir : storageDirs(context)) {
            SmartData sd = new SmartData();
            // Each directory gets a fresh SmartData. Only the one that passes is stored in data.
            int result = sd.initData(context, dir, context.getPackageName());
            if (result == SmartData.SMARTBOOK_LICENSE_OK) {
                data = sd;
                checkHomeActivity(context);
                return;
            }
            if (result != SmartData.SMARTBOOK_NOT_FOUND) status = result;
        }
        Intent intent = new Intent(context, OTGActivity.class);
        intent.putExtra("result", status);
        // NEW_TASK lets a non-activity context start it. CLEAR_TASK removes the screens behind it,
        // so back does not return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Lists the primary external storage first, then the root of each volume the app has a files
     * directory on, skipping roots already listed.
     */
    private static java.util.List<File> storageDirs(Context context) {
        java.util.List<File> dirs = new java.util.ArrayList<>();
        dirs.add(Environment.getExternalStorageDirectory());
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File appDir : appDirs) {
                // the root of that volume: <root>/Android/data/<package>/files
                int end = appDir == null ? -1 : appDir.getPath().indexOf("/Android/");
                // end > 0 rejects both a null entry and a path lacking the marker. For example,
                // /storage/sdcard1/Android/data/pkg/files gives /storage/sdcard1.
                File root = end > 0 ? new File(appDir.getPath().substring(0, end)) : null;
                if (root != null && !dirs.contains(root)) dirs.add(root);
            }
        }
        return dirs;
    }

    /** Home again while the package is still there; otherwise looks for it anew. */
    public static void checkCurrentDB(Context context) {
        if (data != null && data.isResourcesStillExist()) {
            checkHomeActivity(context);
            return;
        }
        // The stale package is closed before it is dropped, then the search starts over as at
        // startup.
        closeSmartDataDB();
        data = null;
        initCurrentDB(context);
    }

    /**
     * Takes the profile of the current project (made on first use): ProfileActivity while it
     * has no name or class, else home with an update check.
     */
    public static void checkHomeActivity(Context context) {
        // Stays null when TProject has no row or the query fails. A failure is only logged, and
        // the profile lookup still runs.
        String kodeProject = null;
        Cursor cur = null;
        try {
            cur = getCurrentDB().rawQuery("SELECT kode_project FROM TProject", null);
            if (cur.moveToFirst()) kodeProject = cur.getString(0);
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cur != null) cur.close();
        }

        boolean complete = false;
        cur = null;
        try {
            // Ordering by id_profile makes the oldest profile of the project the one taken when
            // several match.
            cur = getLocalDB().query("TProfile", new String[]{"id_profile", "nama_user", "id_kelas_user"},
                    "kode_project=?", new String[]{String.valueOf(kodeProject)}, null, null, "id_profile");
            if (cur.moveToFirst()) {
                CURRENT_ID_PROFILE = cur.getInt(0);
                String nama = cur.getString(1);
                // A profile counts as complete only with a non-empty name and a class id above 0.
                complete = nama != null && nama.length() > 0 && cur.getInt(2) > 0;
            } else {
                ContentValues cv = new ContentValues();
                cv.put("kode_project", kodeProject);
                // insert returns the new row id, or -1 on failure, and that becomes the current
                // profile. The new row has no name, so complete stays false and the user is sent
                // to fill it in.
                CURRENT_ID_PROFILE = (int) getLocalDB().insert("TProfile", null, cv);
            }
        } finally {
            if (cur != null) cur.close();
        }

        Intent intent;
        // Only a complete profile reaches KelasActivity, and only that path sets check_updates.
        if (complete) {
            intent = new Intent(context, KelasActivity.class);
            intent.putExtra("check_updates", true);
        } else {
            intent = new Intent(context, ProfileActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static SQLiteDatabase getCurrentDB() {
        // Null while no package is open. isUjianExists and countDone then catch the failure, log
        // it and report false or zero counts.
        return data == null ? null : data.getDb();
    }

    public static void closeSmartDataDB() {
        if (data != null) data.close();
    }

    /**
     * This and the accessors below pass straight to data, so they need an open package.
     */
    public static boolean isResourcesFromFile() {
        return data.isResourcesFromFile();
    }

    public static String getPathDirSmartBook() {
        return data.getPathDirSmartBook();
    }

    public static String getPathDirResources() {
        return data.getPathDirResources();
    }

    public static DocumentFile getDocDirSmartBook() {
        return data.getDocDirSmartBook();
    }

    public static DocumentFile getDocDirResources() {
        return data.getDocDirResources();
    }

    public static DocumentFile getDocDataResource(String resourceName) {
        return data.getDocDataResource(resourceName);
    }

    public static Uri getUriDataResource(String resourceName) {
        return data.getUriDataResource(resourceName);
    }

    public static void deleteDataResource(String resourceName) {
        data.deleteDataResource(resourceName);
    }

    /** The Uri of a file under <code>data/</code>, or null when it is not there. */
    public static Uri getResource(Context context, String resourceName) {
        // A package read from plain files is checked on disk here; otherwise the package resolves
        // the name itself.
        if (isResourcesFromFile()) {
            File file = new File(getPathDirResources(), resourceName);
            return file.isFile() ? Uri.fromFile(file) : null;
        }
        return getUriDataResource(resourceName);
    }

    /** The decrypted image <code>data/&lt;prefix&gt;&lt;id&gt;&lt;suffix&gt;.enc</code>, or null. */
    public static Drawable getImageFile(Context context, String prefix, int id, String suffix) {
        // The name is the parts joined in order plus the encrypted-image extension, e.g. prefix
        // img_, id 12 and suffix _a give img_12_a followed by EXT_ENCRYPTED_IMAGE.
        Uri uri = getResource(context, prefix + id + suffix + SmartData.EXT_ENCRYPTED_IMAGE);
        return uri == null ? null : getImageFromPath(context, uri.toString());
    }

    /** Decrypts an <code>.enc</code> image given by Uri or by its name under <code>data/</code>; null when it can't. */
    public static Drawable getImageFromPath(Context context, String path) {
        try {
            Uri uri = Uri.parse(path);
            if (uri.getScheme() == null) {
                // a resource name under data/
                uri = getResource(context, path);
                if (uri == null) return null;
            }
            File file;
            // A file Uri is read in place. Any other scheme is first copied to the fixed cache
            // file image.enc, which each such call overwrites.
            if ("file".equals(uri.getScheme())) {
                file = new File(uri.getPath());
            } else {
                file = new File(context.getCacheDir(), "image.enc");
                InputStream in = context.getContentResolver().openInputStream(uri);
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    // Copying stops at the first read that returns 0 or -1.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } finally {
                    in.close();
                    out.close();
                }
            }
            if (!file.isFile()) return null;
            EncryptedImageFile image = new EncryptedImageFile(file, false);
            return new BitmapDrawable(context.getResources(), AndroidUtil.getBitmapFromByteArray(image.byteImage));
        } catch (Exception e) {
            Logger.e(e, "Failed load image " + path);
            return null;
        }
    }

    public static Spanned getHtmlText(String html) {
        // A null text renders as empty, and tags Html does not know go to ImprovedHtmlTagHandler.
        return Html.fromHtml(html == null ? "" : html, null, new ImprovedHtmlTagHandler());
    }

    // ---------------------------------------------------------------- exams, completion, progress

    /** The label of a question-group type. */
    public static String getTypeKelSoal(Context context, int jenis) {
        switch (jenis) {
            case JENIS_LATIHAN: return context.getString(R.string.lbl_latihan);
            case JENIS_QUIZ: return context.getString(R.string.lbl_quiz);
            case JENIS_SIMULASI: return context.getString(R.string.lbl_simulasi);
            // Any other value, 0 included, gets the generic label.
            default: return context.getString(R.string.lbl_soal);
        }
    }

    /** Whether any question group belongs to the item (<code>field</code> = its id column). */
    public static boolean isUjianExists(String field, int id) {
        Cursor cur = null;
        try {
            // field is joined into the SQL text, so it has to be a TKelompokSoal column name. The
            // limit of 1 stops at the first match.
            cur = getCurrentDB().query("TKelompokSoal", new String[]{"id_kelompoksoal"}, field + "=?",
                    new String[]{String.valueOf(id)}, null, null, null, "1");
            return cur.moveToFirst();
        } catch (Exception e) {
            Logger.e(e, "Failed run SQL");
            return false;
        } finally {
            if (cur != null) cur.close();
        }
    }

    public static boolean isCompletedSeen(int type, int id) {
        Cursor cur = null;
        try {
            // Matches on item type, item id and the current profile. The same id can therefore be
            // done under one type and not under another, and each profile keeps its own records.
            cur = getLocalDB().query("TCompleted", new String[]{"id"}, "type=? AND id=? AND id_profile=?",
                    new String[]{String.valueOf(type), String.valueOf(id), String.valueOf(CURRENT_ID_PROFILE)}, null, null, null);
            return cur.moveToFirst();
        } finally {
            if (cur != null) cur.close();
        }
    }

    /** Marks an item done for the current profile. */
    public static void updateSeen(int type, int id) {
        // Checked first so an item is recorded at most once per type and profile.
        if (isCompletedSeen(type, id)) return;
        ContentValues cv = new ContentValues();
        cv.put("id", id);
        cv.put("type", type);
        cv.put("id_profile", CURRENT_ID_PROFILE);
        getLocalDB().insert("TCompleted", null, cv);
    }

    /** Marks a question group done, under the type of the level it belongs to. */
    public static void updateSeenUjian(int idKelompokSoal) {
        Cursor cur = null;
        try {
            cur = getCurrentDB().query("TKelompokSoal", new String[]{"id_kelas", "id_matapelajaran", "id_bab", "id_subbab"},
                    "id_kelompoksoal=?", new String[]{String.valueOf(idKelompokSoal)}, null, null, null);
            // An unknown group id records nothing.
            if (!cur.moveToFirst()) return;
            // The level columns start at index 0 here, as selected above.
            updateSeen(typeKelSoal(cur, 0), idKelompokSoal);
        } finally {
            if (cur != null) cur.close();
        }
    }

    /**
     * The completion type of a question group, from its level columns id_kelas, id_matapelajaran,
     * id_bab and id_subbab, which the cursor holds from <code>first</code> on.
     */
    private static int typeKelSoal(Cursor cur, int first) {
        // The deepest level that is set wins. A group with id_subbab gets TYPE_KELSOAL_SUBBAB even
        // when id_bab is also set, and one with none of the three lower levels gets
        // TYPE_KELSOAL_KELAS.
        return !cur.isNull(first + 3) ? TYPE_KELSOAL_SUBBAB : !cur.isNull(first + 2) ? TYPE_KELSOAL_BAB
                : !cur.isNull(first + 1) ? TYPE_KELSOAL_MATA_PELAJARAN : TYPE_KELSOAL_KELAS;
    }

    /** Percent done of a subject (type 2), chapter (3) or sub-chapter (4). */
    public static int getProgress(int type, int id) {
        // A throwaway item gathers the counts; only its percentage is returned.
        RecyclerViewItem item = new RecyclerViewItem(id, null, null);
        setProgress(item, type, id);
        return item.persenProgress;
    }

    /**
     * Counts the videos, practice, quiz and simulation groups under a subject (type 2), chapter
     * (3) or sub-chapter (4), the done ones among them, and the percent done.
     */
    public static void setProgress(RecyclerViewItem item, int type, int id) {
        // Builds the sub-chapters in scope: all of the subject's chapters for type 2, the
        // chapter's own for type 3. For any other type, SELECT ? yields the id itself as the only
        // sub-chapter.
        String subbabs = type == 2 ? "SELECT s.id_subbab FROM TSubBab s JOIN TBab b ON s.id_bab=b.id_bab WHERE b.id_matapelajaran=?"
                : type == 3 ? "SELECT id_subbab FROM TSubBab WHERE id_bab=?" : "SELECT ?";
        String[] args = {String.valueOf(id)};
        // Videos hang only off sub-chapters and are checked under TYPE_VIDEO.
        int[] videos = countDone("SELECT id_video FROM TVideo WHERE id_subbab IN (" + subbabs + ")", args, TYPE_VIDEO);
        item.totalVideo = videos[0];
        item.videoCompleted = videos[1];
        // Groups can sit at any level. Besides groups on the sub-chapters in scope, this also
        // takes groups on the subject and its chapters for type 2, or on the chapter for type 3.
        String groups = "SELECT id_kelompoksoal, id_kelas, id_matapelajaran, id_bab, id_subbab FROM TKelompokSoal WHERE jenis_kelompoksoal=? AND (id_subbab IN (" + subbabs + ")"
                + (type == 2 ? " OR id_matapelajaran=? OR id_bab IN (SELECT id_bab FROM TBab WHERE id_matapelajaran=?))"
                : type == 3 ? " OR id_bab=?)" : ")");
        int[][] done = new int[3][];
        for (int jenis = JENIS_LATIHAN; jenis <= JENIS_SIMULASI; jenis++) {
            // One argument for each ? in the query: jenis first, then the id for every remaining
            // placeholder. Type 2 has three of those, so jenis 1 and id 5 give {1,5,5,5}, type 3
            // gives {1,5,5}, and others give {1,5}.
            String[] groupArgs = type == 2 ? new String[]{String.valueOf(jenis), args[0], args[0], args[0]}
                    : type == 3 ? new String[]{String.valueOf(jenis), args[0], args[0]} : new String[]{String.valueOf(jenis), args[0]};
            // Type 0 makes countDone take each group's completion type from its level columns,
            // which start at column 1 of this query.
            done[jenis - 1] = countDone(groups, groupArgs, 0);
        }
        item.totalLatihan = done[0][0];
        item.latihanCompleted = done[0][1];
        item.totalQuiz = done[1][0];
        item.quizCompleted = done[1][1];
        item.totalSimulasi = done[2][0];
        item.simulasiCompleted = done[2][1];
        int total = item.totalVideo + item.totalLatihan + item.totalQuiz + item.totalSimulasi;
        int completed = item.videoCompleted + item.latihanCompleted + item.quizCompleted + item.simulasiCompleted;
        // Integer division rounds down, so 7 done of 9 gives 700/9 = 77. An empty scope gives 0
        // rather than a division by zero.
        item.persenProgress = total == 0 ? 0 : completed * 100 / total;
    }

    /** {count, done} of the ids the query gives; type 0 takes a group's type from its level columns. */
    private static int[] countDone(String sql, String[] args, int type) {
        int[] result = new int[2];
        Cursor cur = null;
        try {
            cur = getCurrentDB().rawQuery(sql, args);
            while (cur.moveToNext()) {
                int itemType = type != 0 ? type : typeKelSoal(cur, 1);
                result[0]++;
                if (isCompletedSeen(itemType, cur.getInt(0))) result[1]++;
            }
        } catch (Exception e) {
            // A failed query is logged and returns the counts gathered before it failed.
            Logger.e(e, "Failed run SQL");
        } finally {
            if (cur != null) cur.close();
        }
        return result;
    }

    // ---------------------------------------------------------------- user interface

    public static double round(double value, int places) {
        // new BigDecimal(double) keeps the exact binary value, so 2.675, stored slightly below
        // itself, rounds to 2.67 at two places, not 2.68.
        return new BigDecimal(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token to close the keyboard from.
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    /** Closes the content package and leaves the app. */
    public static void showExitAppWithoutConfirm(Activity activity) {
        // The package is closed and dropped before the activities finish, so the next
        // checkCurrentDB searches for it anew.
        closeSmartDataDB();
        data = null;
        activity.finishAffinity();
    }

    public static String getAppVersion() {
        return MAJOR_VERSION + "." + MINOR_VERSION + "." + BUILD_VERSION + "." + PATCH_VERSION + PATCH_TEXT;
    }
}
