/*
 * These tests run UpdateActivity against a TCPServer on loopback that hosts an UpdateServer over a
 * temporary folder of files. setUp points the app at that server through the
 * smartbook.update.server system property and starts ClientNetworkService. tearDown disconnects
 * the server and clears the property, so no later test inherits either one. The update work runs
 * off the main thread and posts results back to the main looper, so tests wait with idleUntil
 * instead of a single idle.
 */
package com.lorrilio.smartbook.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lorrilio.gamedev.engine.network.PacketManager;
import com.lorrilio.gamedev.engine.network.tcp.TCPServer;
import com.lorrilio.packet.ServerService;
import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.TestContent;
import com.lorrilio.smartbook.network.ClientNetworkService;
import com.lorrilio.updateserver.UpdateServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The update job against the update server's stand-in on loopback, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private TestContent content;
	private TCPServer server;
	private File served;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The installed project is SB at version 1, one below the version the server offers.
		content = new TestContent(app, tmp.newFolder("storage"),
				"CREATE TABLE TProject (kode_project TEXT, versi_project INTEGER, checksum TEXT, penamaan_kelas TEXT)",
				"INSERT INTO TProject VALUES ('SB', 1, 'c1', NULL)");
		// The Wi-Fi-only download setting is turned off before the update job runs.
		Main.getLocalDB().execSQL("UPDATE TApplicationVersion SET download_via_wifi = 0");
		// old.enc exists before the update, so its deletion can be seen afterwards.
		write(new File(content.dir, "data/old.enc"), "old");

		served = tmp.newFolder("served");
		// The offer names the same project at version 2 and lists old.enc as a file to delete.
		write(new File(served, "update.properties"), "kode_project=SB\nversi_project=2\ndeleted=old.enc\n");
		write(new File(served, "SmartBook.db"), "new database");
		write(new File(served, "m1.mnc"), "video bytes");
		// Port 0 lets the system choose a free port; the real port is then taken from the text
		// after the last colon of getDetail().
		server = new TCPServer(new PacketManager(), new InetSocketAddress("127.0.0.1", 0));
		server.registerService(new UpdateServer(served), ServerService.class);
		server.startNetwork();
		String detail = server.getDetail();
		// The property is set before the service starts, so the service connects to this server.
		System.setProperty("smartbook.update.server", "127.0.0.1:" + detail.substring(detail.lastIndexOf(':') + 1));
		// startCommand(0, 0) runs the service's onStartCommand after onCreate.
		Robolectric.buildService(ClientNetworkService.class).create().startCommand(0, 0);
	}

	@After
	public void tearDown() throws IOException {
		server.disconnect();
		System.clearProperty("smartbook.update.server");
	}

	/**
	 * The file is created or overwritten with the text's UTF-8 bytes.
	 */
	private static void write(File f, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	/** Runs the main looper until the condition holds (background tasks post back to it). */
	private static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		// The loop waits up to 300 rounds of 50 ms, about 15 seconds, and the final assert fails
		// if the condition never held.
		for (int i = 0; i < 300 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.call());
	}

	@Test
	public void anAcceptedUpdateArrivesIsCheckedAndStandsInPlace() throws Exception {
		final ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		TextView title = offer.findViewById(android.support.v7.appcompat.R.id.alertTitle);
		// The offer dialog's title is formatted with the version the server announces.
		assertEquals(String.format(app.getString(R.string.lbl_update_available), "2"), title.getText().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The activity finishes once the files are in place, and then the database and video match
		// the served bytes and old.enc is gone.
		idleUntil(() -> controller.get().isFinishing());
		assertArrayEquals("new database".getBytes("UTF-8"), Files.readAllBytes(new File(content.dir, "SmartBook.db").toPath()));
		assertArrayEquals("video bytes".getBytes("UTF-8"), Files.readAllBytes(new File(content.dir, "data/m1.mnc").toPath()));
		assertFalse(new File(content.dir, "data/old.enc").exists());
	}

	@Test
	public void withoutAServerTheConnectionErrorShows() throws Exception {
		// The server is stopped before the activity is built, so the connection attempt fails.
		server.disconnect();
		final ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		idleUntil(() -> controller.get().isFinishing());
		UpdateActivity activity = controller.get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_error).getVisibility());
		TextView snack = activity.findViewById(android.support.design.R.id.snackbar_text);
		assertNotNull(snack);
		assertEquals(app.getString(R.string.error_connection), snack.getText().toString());
	}

	@Test
	public void aNeededAppUpdateWaitsForTheUserThenOpensTheStore() throws Exception {
		// The properties are rewritten before the activity starts, with a minimum app version
		// above this build.
		write(new File(served, "update.properties"), "kode_project=SB\nversi_project=2\nmin_app_version=99.0.0.0\n");
		final ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class).setup();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		// While the app update dialog is waiting, the screen does not finish.
		assertFalse(controller.get().isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting the dialog starts an ACTION_VIEW intent and finishes the screen.
		assertEquals(android.content.Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
		assertTrue(controller.get().isFinishing());

		// once gone, the screen hears no more download reports
		controller.destroy();
		// sendBroadcastSync delivers the broadcast at once, so if a receiver were still registered
		// the progress bar would move without any idle.
		android.content.Intent report = new android.content.Intent(UpdateActivity.EVENT_DOWNLOAD_RESOURCES).putExtra("tipe_download", UpdateActivity.BROADCAST_UPDATE_LENGTH_DOWNLOAD).putExtra("current_length_download", 1L);
		android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(report);
		assertEquals(0, ((android.widget.ProgressBar) controller.get().findViewById(R.id.progress_bar_loading)).getProgress());
	}

	@Test
	public void aRepeatedStartKeepsTheServiceWhichHasNoServerServiceWithoutANetwork() {
		// getInstance returns the service created in setUp.
		ClientNetworkService service = ClientNetworkService.getInstance();
		// A second start with a null intent and start id 2 leaves the service running.
		service.onStartCommand(null, 0, 2);
		assertFalse(shadowOf(service).isStoppedBySelf());
		// No client service is current here.
		assertEquals(null, ClientNetworkService.getCurrentClientService());
	}
}
