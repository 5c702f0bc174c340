/*
 * Checks a server for app and content updates, downloads resource files when the user agrees, and
 * puts them in place before closing itself. onCreate calls startCheckUpdates, which runs
 * ConnectClientTask in the background to start the network client and wait for
 * ClientNetworkService. finishConnectClient then either asks the user to update the app, finishes,
 * or offers a resource download. Accepting goes through checkConnectionWifi to updateVersion,
 * whose UpdateVersionTask sends the project code, version and checksum. finishUpdateVersion checks
 * the files in the update folder against server checksums, moves them into place, reopens the
 * database, or starts the download again when a check fails. Download progress arrives as local
 * broadcasts handled by downloadReceiver, and the two task fields stop overlapping runs.
 */
package com.lorrilio.smartbook.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.lorrilio.packet.NetworkResponse;
import com.lorrilio.packet.SmartBookPacket;
import com.lorrilio.packet.ServerService;
import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.lorrilio.smartbook.network.ClientNetwork;
import com.lorrilio.smartbook.network.ClientNetworkService;
import com.lorrilio.smartbook.util.ChecksumUtil;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import ui.ViewFinder;
import ui.activity_update;

public class UpdateActivity extends AppCompatActivity {
    /**
     * Action for local broadcasts that report download progress. The receiver is registered for it
     * in onCreate and unregistered in onDestroy.
     */
    public static final String EVENT_DOWNLOAD_RESOURCES = "event_download_resources";

    /**
     * Values of the "tipe_download" extra. 1 starts a new download and carries its total length; 2
     * carries the number of bytes received so far.
     */
    public static final int BROADCAST_SET_LENGTH_DOWNLOAD       = 1;
    public static final int BROADCAST_UPDATE_LENGTH_DOWNLOAD    = 2;

    private static final int REQ_DOC_TREE           = 1;

    private activity_update ui;
    /**
     * Read from the "from_menu_activity" extra. When it is true, finishUpdateActivity(true) only
     * finishes and does not start MenuActivity.
     */
    private boolean fromMenuActivity;

    /**
     * Non-null while the matching background task runs. connectServer and updateVersion return
     * early while it is set, and each finish method clears it first so a later run can start.
     */
    private ConnectClientTask mConnectClientTask    = null;
    private UpdateVersionTask mUpdateVersionTask    = null;

    private String appPackageName;

    /**
     * Armed by the first back press and cleared by a handler callback 2000 ms later.
     */
    private boolean doubleBackToExitPressedOnce     = false;
    private final Handler handler                   = new Handler(Looper.getMainLooper());

    /**
     * Set to false in onCreate and startCheckUpdates; while it is false, onBackPressed does
     * nothing at all.
     */
    private boolean allowBackPressed;

    private TextView lblInfoLoading;
    /**
     * Bytes received so far and the total size. The total is a double so the percentage division
     * in the receiver is done in floating point.
     */
    private long currentDownload;
    private double maxLengthDownload;

    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra is handled as a new download.
            int tipe = intent.getIntExtra("tipe_download", BROADCAST_SET_LENGTH_DOWNLOAD);
            switch (tipe) {
                case BROADCAST_UPDATE_LENGTH_DOWNLOAD:
                    long panjangDownload = intent.getLongExtra("current_length_download", 0);
                    // Only a larger value is accepted, so repeated or out-of-order reports never
                    // move the bar backwards.
                    if (panjangDownload > currentDownload) {
                        currentDownload = panjangDownload;
                        // Example: 2500 of 10000 bytes gives 2500 / 10000.0 = 0.25, times 100 is
                        // 25, shown as "(25%)". The bar's max is set to 100 in updateVersion to
                        // match.
                        int progress = (int) (currentDownload / maxLengthDownload * 100);
                        ui.progress_bar_loading.setProgress(progress);
                        Logger.d("SET CURRENT " + ui.progress_bar_loading.getProgress());
                        ui.lbl_info_loading.setText(getString(R.string.lbl_updating_sync_resources) + " (" + progress + "%)");
                    }
                    break;
                case BROADCAST_SET_LENGTH_DOWNLOAD:
                    // Resets the count so the next download's progress compares against zero
                    // again.
                    currentDownload = 0;
                    maxLengthDownload = intent.getLongExtra("max_length_download", 0);
                    ui.progress_bar_loading.setProgress(0);
                    Logger.d("SET MAX LENGTH " + maxLengthDownload);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        ui = new activity_update(new ViewFinder(this));
        fromMenuActivity = getIntent().getBooleanExtra("from_menu_activity", false);

        ui.layout_otg.setVisibility(View.GONE);

        allowBackPressed = false;

        lblInfoLoading = ui.layout_progress.findViewById(R.id.lbl_info_loading);

        appPackageName = getPackageName();

        // Must stay paired with the unregister call in onDestroy, or the receiver outlives the
        // activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, new IntentFilter(EVENT_DOWNLOAD_RESOURCES));

        startCheckUpdates();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The first press shows a snackbar and arms the flag; a second press within 2000 ms exits
        // the app without confirmation.
        if(allowBackPressed){
            if (doubleBackToExitPressedOnce) {
                Main.showExitAppWithoutConfirm(this);
                return;
            }
            doubleBackToExitPressedOnce = true;
            Main.showSnackBar(ui.layout_main, getString(R.string.msg_backpress));

            handler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the client service whether the activity closes through finishUpdateActivity or in
        // any other way.
        ClientNetworkService.stopClientNetworkService();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * Single entry point for a check: it hides the OTG layout and blocks back presses, then
     * connects.
     */
    private void startCheckUpdates(){
        ui.layout_otg.setVisibility(View.GONE);
        allowBackPressed = false;
        connectServer();
    }

    private void connectServer(){
        // A connection attempt is already running.
        if(mConnectClientTask != null) return;

        // The indeterminate spinner is shown while connecting; updateVersion swaps it for the
        // percentage bar.
        ui.progress_bar_loading.setVisibility(View.GONE);
        ui.progress_bar_circular.setVisibility(View.VISIBLE);
        ui.lbl_info_loading.setText(getString(R.string.lbl_checking_updates));

        showProgress(true, false);
        mConnectClientTask = new ConnectClientTask(this);
        // Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        // serial executor.
        mConnectClientTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Reads download_via_wifi from the first row of TApplicationVersion. If there is no row or the
     * query fails, the flag stays true. With the flag on, the update is blocked only when a
     * connection exists and it is not Wi-Fi. Example: flag 1 with mobile data active shows the
     * dialog; flag 1 with no network at all still proceeds to updateVersion.
     */
    private void checkConnectionWifi(){
        boolean allowUpdate = true;
        boolean allowDownloadViaWifi = true;

        Cursor cursor = null;
        try {
            cursor = Main.getLocalDB().query("TApplicationVersion", new String[]{"download_via_wifi"},
                    null, null, null, null, null);
            if(cursor.moveToFirst()){
                // 1 means a Wi-Fi connection is required; any other stored value turns the check
                // off.
                allowDownloadViaWifi = cursor.getInt(0) == 1;
            }
        } catch (Exception ex){
            Logger.e(ex, "Failed run SQL");
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        if(allowDownloadViaWifi){
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mWifi = connManager.getActiveNetworkInfo();

            // getActiveNetworkInfo can return null when no network is active.
            boolean isInternet = mWifi != null && mWifi.isConnectedOrConnecting();
            boolean isWifi = isInternet && mWifi.getType() == ConnectivityManager.TYPE_WIFI;

            // Downloading over a non-wifi connection is not allowed
            if (isInternet) {
                if (!isWifi) {
                    allowUpdate = false;
                }
            }
        }

        if(allowUpdate){
            updateVersion();
        } else {
            // Not cancelable, so it closes only through a button. Settings finishes with true,
            // which opens MenuActivity unless the screen was opened from the menu; Cancel just
            // finishes.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.lbl_wifi_required));
            builder.setMessage(getString(R.string.lbl_msg_download_via_wifi));
            builder.setCancelable(false);
            builder.setPositiveButton(getString(R.string.lbl_settings), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finishUpdateActivity(true);
                }
            });
            builder.setNegativeButton(getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    finishUpdateActivity();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Switches to the percentage bar and builds the request from the first row of TProject in the
     * current database. If the table is empty or the query fails, the packet keeps its default
     * fields and is still sent. Also called from finishUpdateVersion to download again after a
     * failed check.
     */
    private void updateVersion(){
        if(mUpdateVersionTask != null) return;

        ui.progress_bar_loading.setVisibility(View.VISIBLE);
        ui.progress_bar_circular.setVisibility(View.GONE);

        ui.lbl_info_loading.setText(getString(R.string.lbl_updating_sync_resources));
        // 100 matches the percentage computed in downloadReceiver.
        ui.progress_bar_loading.setMax(100);

        SmartBookPacket.PConnectClient packetClient = new SmartBookPacket.PConnectClient();

        Cursor cursor = null;
        try {
            cursor = Main.getCurrentDB().rawQuery("SELECT kode_project, versi_project, checksum FROM TProject ", null);
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();

                packetClient.KODE_PROJECT = cursor.getString(0);
                packetClient.VERSION_PROJECT = cursor.getInt(1);
                packetClient.CHECKSUM_PROJECT = cursor.getString(2);
            }
        } catch (Exception ex){
            Logger.e(ex, "Failed run SQL");
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }

        // The packet is handed to the task and read on its background thread.
        mUpdateVersionTask = new UpdateVersionTask(this, packetClient);
        mUpdateVersionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * The market scheme opens the store app; when no app handles it, ActivityNotFoundException
     * falls back to the web page for the same package.
     */
    private void openPlayStore(){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException ex){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        }
    }

    /**
     * Visibility is set at once, then each layout fades to alpha 1 or 0. The end listener sets
     * visibility again after the fade, so a fully faded-out layout ends up GONE.
     */
    private void showProgress(final boolean showProgress, final boolean showError) {
        ui.layout_progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
        ui.layout_error.setVisibility(showError ? View.VISIBLE : View.GONE);

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        ui.layout_progress.animate().setDuration(shortAnimTime).alpha(showProgress ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ui.layout_progress.setVisibility(showProgress ? View.VISIBLE : View.GONE);
            }
        });
        ui.layout_error.animate().setDuration(shortAnimTime).alpha(showError ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ui.layout_error.setVisibility(showError ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * A null message means the connection succeeded. Cancellation and errors both stop the client,
     * show the error layout and finish the activity; a needed app update finishes it once the user
     * answers its dialog.
     */
    private void finishConnectClient(boolean cancelled, ClientNetwork clientNetwork, String message){
        boolean hasError = message != null;
        // Cleared first so connectServer can start a new attempt.
        mConnectClientTask = null;
        if (cancelled || hasError) {
            if(clientNetwork != null) clientNetwork.stopClient();
            showProgress(false, true);

            if(hasError){
                // The prefix is 13 characters. Example: "UPDATE CLIENT 2.1.0" gives " 2.1.0" from
                // substring(13), and trim makes it "2.1.0" for the dialog text.
                if(message.startsWith("UPDATE CLIENT")){
                    String lastVersion = message.substring(13).trim();
                    AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                    builder.setTitle(getString(R.string.lbl_need_update));
                    builder.setMessage(String.format(getString(R.string.lbl_update_client), Main.getAppVersion(), lastVersion));
                    builder.setCancelable(false);
                    builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openPlayStore();
                            finishUpdateActivity();
                        }
                    });

                    // The screen stays until the user answers; Update closes it.
                    builder.create().show();
                    return;
                } else {
                    // Other errors show a snackbar, then fall through to finish the activity.
                    Main.showSnackBar(ui.layout_main, getString(R.string.error_connection));
                }
            }

            finishUpdateActivity();
        } else {
            ClientNetworkService clientService = ClientNetworkService.getInstance();
            // The instance can still be null if the service did not appear during the polling in
            // ConnectClientTask. In that case the error layout is shown and the activity stays
            // open.
            if (clientService == null) {
                if(clientNetwork != null) clientNetwork.stopClient();
                showProgress(false, true);
                return;
            }

            // Stores the connected client on the service before any update question is asked.
            clientService.setClientNetwork(clientNetwork);
            // A non-null version string means an update is available. It goes into the title, and
            // isBetaVersion picks the confirmation text.
            String updateVersion = clientNetwork.isUpdateAvailable();
            if(updateVersion != null){
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateActivity.this);
                builder.setTitle(String.format(getString(R.string.lbl_update_available), updateVersion));
                builder.setMessage(getString(clientNetwork.isBetaVersion() ? R.string.lbl_confirm_update_beta_now : R.string.lbl_confirm_update_now));
                builder.setCancelable(false);
                builder.setPositiveButton(getString(R.string.lbl_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Yes does not download directly; it passes through the Wi-Fi rule first.
                        checkConnectionWifi();
                    }
                });
                builder.setNegativeButton(getString(R.string.lbl_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finishUpdateActivity();
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
            } else {
                // No update available, so the screen closes.
                finishUpdateActivity();
            }
        }
    }

    /**
     * Cancellation or an error logs it, shows the error layout and finishes. On success it reads
     * checksum_db, the "name:checksum" list and the names to delete. It then checks each file in
     * the update folder and moves the verified files into place. If any check, delete or move
     * fails, isUpdateVersion is set and updateVersion runs again instead of finishing.
     */
    private void finishUpdateVersion(boolean cancelled, String message, NetworkResponse responsePacket){
        boolean hasError = message != null;
        mUpdateVersionTask = null;
        boolean isUpdateVersion = false;
        String checksumDBServer = null;
        ArrayList<String> listDeletedNames = null;
        if (cancelled || hasError) {
            Logger.e("ADA ERROR UPDATE " + message);
            showProgress(false, true);
        } else {
            checksumDBServer = responsePacket.getString("checksum_db");
            String[] checksumResources = (String[]) responsePacket.get("checksums_server");
            listDeletedNames = (ArrayList<String>) responsePacket.get("list_deleted_names");

            // Entries are in the form "name:checksum"
            HashMap<String, String> mapChecksumResourcesServer = new HashMap<>();
            for (int i = 0; i < checksumResources.length; i++) {
                String checksumResource = checksumResources[i];
                // Splits at the first colon. Example: "cover.png:9f3a" becomes key "cover.png" and
                // value "9f3a", so a name cannot contain a colon.
                int idx = checksumResource.indexOf(":");
                mapChecksumResourcesServer.put(checksumResource.substring(0, idx), checksumResource.substring(idx + 1, checksumResource.length()));

            }
            try {
                // Two storage modes: plain file paths, or DocumentFile access through the content
                // resolver.
                if(Main.isResourcesFromFile()){
                    File dirSmartBook       = new File(Main.getPathDirSmartBook());
                    File updateDir          = new File(dirSmartBook, SmartData.FOLDER_UPDATE);
                    if(updateDir.isDirectory()){
                        // Verify downloaded files against server checksums, dropping unknown files
                        File[] filesUpdate      = updateDir.listFiles();
                        for(File updateFile : filesUpdate){
                            String nameFile = updateFile.getName();
                            // The database file is compared with checksum_db, other known names
                            // with the server map, and unknown names are deleted. The loop stops
                            // at the first mismatch or failed delete.
                            if(nameFile.equalsIgnoreCase(SmartData.DB_NAME)){
                                String checksumDB = ChecksumUtil.getMD5Checksum(updateFile);
                                if(!checksumDB.equals(checksumDBServer)){
                                    isUpdateVersion = true;
                                    break;
                                }
                            } else {
                                if (mapChecksumResourcesServer.containsKey(nameFile)){
                                    String checksumFileDB = ChecksumUtil.getMD5Checksum(updateFile);
                                    if(!checksumFileDB.equals(mapChecksumResourcesServer.get(nameFile))) {
                                        isUpdateVersion = true;
                                        break;
                                    }
                                } else {
                                    if(!updateFile.delete()) {
                                        isUpdateVersion = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Listed again after the deletions, so only files the server knows are
                        // moved.
                        filesUpdate = updateDir.listFiles();
                        if(!isUpdateVersion){
                            if(filesUpdate.length > 0){
                                File dirResources  = new File(Main.getPathDirResources());
                                for(File updateFile : filesUpdate){
                                    File destFile;
                                    // The database goes to the SmartBook directory and every other
                                    // file to the resources directory. An existing target is
                                    // deleted before the rename.
                                    if(updateFile.getName().equalsIgnoreCase(SmartData.DB_NAME)){
                                        destFile = new File(dirSmartBook, updateFile.getName());
                                    } else {
                                        destFile = new File(dirResources, updateFile.getName());
                                    }
                                    if(destFile.exists()){
                                        if(!destFile.delete()){
                                            isUpdateVersion = true;
                                            break;
                                        }
                                    }
                                    updateFile.renameTo(destFile);
                                }
                            }
                        }
                    }
                    Logger.d("===> PATH DIR UPDATE " + updateDir.exists() + " : " + updateDir.getAbsolutePath());
                } else {
                    DocumentFile docDirSmartBook = Main.getDocDirSmartBook();
                    // Without the document directory nothing can be checked, so the screen just
                    // closes.
                    if(docDirSmartBook == null) {
                        finishUpdateActivity();
                        return;
                    }
                    DocumentFile docDirResources = Main.getDocDirResources();

                    DocumentFile updateFolder = docDirSmartBook.findFile(SmartData.FOLDER_UPDATE);
                    if(updateFolder != null && updateFolder.isDirectory()){
                        DocumentFile[] filesUpdate      = updateFolder .listFiles();
                        for(DocumentFile updateFile : filesUpdate){
                            String nameFile = updateFile.getName();
                            if(nameFile.equalsIgnoreCase(SmartData.DB_NAME)){
                                // Same check as the file-path mode, but the checksum is read from
                                // a content stream.
                                String checksumDB = ChecksumUtil.getMD5Checksum(getContentResolver().openInputStream(updateFile.getUri()));
                                if(!checksumDB.equals(checksumDBServer)){
                                    isUpdateVersion = true;
                                    break;
                                }
                            } else {
                                if (mapChecksumResourcesServer.containsKey(nameFile)){
                                    String checksumFileDB = ChecksumUtil.getMD5Checksum(getContentResolver().openInputStream(updateFile.getUri()));
                                    if(!checksumFileDB.equals(mapChecksumResourcesServer.get(nameFile))) {
                                        isUpdateVersion = true;
                                        break;
                                    }
                                } else {
                                    if(!updateFile.delete()) {
                                        isUpdateVersion = true;
                                        break;
                                    }
                                }
                            }
                        }

                        // Skipped once any mismatch or failed delete has been found, so nothing is
                        // moved and updateVersion runs again.
                        if(!isUpdateVersion){
                            filesUpdate = updateFolder .listFiles();
                            if(filesUpdate.length > 0){
                                Logger.d("ADA UPDATE FILES " + filesUpdate.length);
                                // The database is closed before its file may be overwritten; it is
                                // reopened below.
                                Main.closeSmartDataDB();

                                boolean isSuccessMove = true;
                                for(DocumentFile updateFile : filesUpdate){
                                    String nameFile = updateFile.getName();
                                    DocumentFile destFile;
                                    if(nameFile.equalsIgnoreCase(SmartData.DB_NAME)){
                                        destFile = docDirSmartBook.findFile(SmartData.DB_NAME);
                                    } else {
                                        destFile = Main.getDocDataResource(nameFile);
                                    }
                                    // A missing target is created where it is looked for:
                                    // SmartBook.db in the SmartBook directory, the rest in the
                                    // resources directory.
                                    if(destFile == null || !destFile.exists()){
                                        destFile = (nameFile.equalsIgnoreCase(SmartData.DB_NAME) ? docDirSmartBook : docDirResources).createFile(null , nameFile);
                                    }
                                    // Copies the contents into the target. The first failure stops
                                    // the loop.
                                    if(moveDocumentFile(updateFile, destFile)){
                                        continue;
                                    }
                                    isSuccessMove = false;
                                    break;
                                }

                                Logger.d("SUCCESS MOVE " + isSuccessMove);
                                // The update folder is deleted only when every copy succeeded;
                                // otherwise its files stay where they are.
                                if(isSuccessMove){
                                    Logger.d("DELETE FOLDER " + updateFolder.getUri());
                                    updateFolder.delete();
                                }

                                // Reopen the database after replacing its files
                                Logger.d("REKONEK DB");
                                // A status of 1 installs the reopened data as Main.data. Any other
                                // status exits the app without confirmation.
                                SmartData tData = new SmartData();
                                int connectStatus = tData.initData(UpdateActivity.this, docDirSmartBook.getUri());
                                if(connectStatus == 1){
                                    Main.data = tData;
                                } else {
                                    Logger.d("EXIT APP");
                                    Main.showExitAppWithoutConfirm(UpdateActivity.this);
                                }

                            }
                        }
                    }
                }
            } catch (Exception ex){
                Logger.e(ex, "Error check / move file update");
                // Any exception while checking or moving counts as a failed check.
                isUpdateVersion = true;
            }
            // Download again when the update files could not be verified or moved
            Logger.d("!!!!!!!!!!!!!!!! DISURU UPDATE ULANG " + isUpdateVersion);
            if(isUpdateVersion){
                updateVersion();
                return;
            }

            // Runs only after a successful check: removes each resource the server lists as
            // deleted.
            if(listDeletedNames != null && listDeletedNames.size() > 0){
                for(String namaFil : listDeletedNames){
                    Main.deleteDataResource(namaFil);
                }
            }
        }
        finishUpdateActivity();
    }

    private void finishUpdateActivity(){
        finishUpdateActivity(false);
    }

    /**
     * Always stops the client service and finishes. With true, MenuActivity is started first
     * unless this screen was opened from the menu.
     */
    private void finishUpdateActivity(boolean gotoSettingsApp){
        ClientNetworkService.stopClientNetworkService();
        if(gotoSettingsApp && !fromMenuActivity){
            startActivity(new Intent(UpdateActivity.this, MenuActivity.class));
        }
        finish();
    }

    /**
     * Copies the source's bytes into the target URI in 1024-byte chunks; the source is not deleted
     * here. Returns true only when the copy, flush and close all succeed. The finally block closes
     * both streams again and ignores errors from that.
     */
    private boolean moveDocumentFile(DocumentFile docSource, DocumentFile docDest){
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(docSource.getUri());
            out = getContentResolver().openOutputStream(docDest.getUri());

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
            return true;
        }catch (Exception ex){
            Logger.e(ex, "!!!!!!!!!!!!!! FAILED TO MOVE ");
        } finally {
            if(in != null){
                try {
                    in.close();
                } catch (Exception ex){}
            }
            if(out != null){
                try {
                    out.close();
                } catch (Exception ex){}
            }
        }
        return false;
    }

    /**
     * Holds the activity through a weak reference so the running task does not keep it alive.
     * doInBackground saves the server response in a field and returns null on success, or an error
     * string when the call throws; onPostExecute passes both to finishUpdateVersion on the main
     * thread.
     */
    private static class UpdateVersionTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<UpdateActivity> activityReference;

        private final SmartBookPacket.PConnectClient packet;

        private NetworkResponse responsePacket;

        private UpdateVersionTask(UpdateActivity activity, SmartBookPacket.PConnectClient packet) {
            this.activityReference  = new WeakReference<UpdateActivity>(activity);
            this.packet             = packet;
        }

        @Override
        protected String doInBackground(Void... params) {
            UpdateActivity activity = activityReference.get();

            // With the activity gone, onPostExecute also finds it null and does nothing.
            if(activity == null) return "Connection Failed";

            String result = null;
            try {
                ServerService cnService = ClientNetworkService.getCurrentClientService();
                // The client service is looked up here, on the background thread, each time the
                // task runs.
                responsePacket = cnService.updateVersion(null, packet);
            } catch (Exception e) {
                Logger.e(e, "failed update version");
                result = activity.getString(R.string.error_connection);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            UpdateActivity activity = activityReference.get();
            if(activity == null) return;

            activity.finishUpdateVersion(false, result, responsePacket);
        }

        @Override
        protected void onCancelled() {
            UpdateActivity activity = activityReference.get();
            if(activity == null) return;

            // Cancellation is reported with no message, so finishUpdateVersion takes its error
            // branch through the cancelled flag.
            activity.finishUpdateVersion(true, null, null);
        }
    }

    /**
     * The ClientNetwork is created in the constructor on the caller's thread and connected in
     * doInBackground. A null from startClient means success, and finishConnectClient treats a null
     * message the same way.
     */
    private static class ConnectClientTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<UpdateActivity> activityReference;

        private final ClientNetwork clientNetwork;

        private ConnectClientTask(UpdateActivity activity) {
            this.activityReference  = new WeakReference<UpdateActivity>(activity);
            this.clientNetwork      = new ClientNetwork(activity);
        }

        @Override
        protected String doInBackground(Void... params) {
            UpdateActivity activity = activityReference.get();

            if(activity == null) return "Connection Failed";

            String result = clientNetwork.startClient();
            if(result == null) {
                ClientNetworkService.startClientNetworkService(activity);

                // Wait for the service instance to become available
                int attempt = 0;
                do{
                    ClientNetworkService clientService = ClientNetworkService.getInstance();
                    if(clientService != null){
                        return result;
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception ex){
                    }
                    attempt++;
                } while (attempt <= 20);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            UpdateActivity activity = activityReference.get();
            if(activity == null) return;

            activity.finishConnectClient(false, clientNetwork, result);
        }

        @Override
        protected void onCancelled() {
            UpdateActivity activity = activityReference.get();
            if(activity == null) return;

            // A cancelled connection goes down the same path as an error: the client is stopped
            // and the activity finishes.
            activity.finishConnectClient(true, clientNetwork, null);
        }
    }
}
