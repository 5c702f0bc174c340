/*
 * These tests cover the settings menu, the report, the FAQ, contact, privacy and terms screens,
 * StorageReceiver, and the versioning of the local database, all under Robolectric with content
 * from TestContent. Switch changes are checked by reading the TApplicationVersion table directly
 * through Main.getLocalDB(). Screen launches are checked by popping the next intent recorded by
 * the shadow application. The TestContent instance is kept because the storage test deletes and
 * recreates the data folder inside its directory.
 */
package com.lorrilio.smartbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.TestContent;
import com.lorrilio.smartbook.receiver.StorageReceiver;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Settings, report, FAQ, contact, privacy, terms, storage events and the local database. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * A new folder is made for each test, so a test that deletes or rebuilds content leaves the
	 * others untouched.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private TestContent content;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		content = new TestContent(app, tmp.newFolder("storage"), TestContent.SCHOOL);
		TestContent.profile("Budi");
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The main looper is idled so the RecyclerView lays out its rows. getChildAt indexes attached
	 * children, which matches adapter positions only while the list sits at its top.
	 */
	private static View row(RecyclerView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position);
	}

	/**
	 * Only the first row is read, and the column name is placed into the SQL as given, so callers
	 * pass a plain column name. The cursor is closed before the value is returned.
	 */
	private int localInt(String column) {
		Cursor c = Main.getLocalDB().rawQuery("SELECT " + column + " FROM TApplicationVersion", null);
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		return value;
	}

	@Test
	public void settingsShowTheVersionSaveTheSwitchesAndOpenEachScreen() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// The menu shows the version "1.0".
		assertEquals("1.0", text(menu, R.id.lbl_versi));
		((Switch) menu.findViewById(R.id.switch_download_via_wifi)).setChecked(true);
		((Switch) menu.findViewById(R.id.switch_notifikasi)).setChecked(true);
		// Checking a switch writes to the database at once, with 1 stored for on.
		assertEquals(1, localInt("download_via_wifi"));
		assertEquals(1, localInt("allow_notification"));
		((Switch) menu.findViewById(R.id.switch_notifikasi)).setChecked(false);
		// Unchecking stores 0 again.
		assertEquals(0, localInt("allow_notification"));
		// A second MenuActivity reads the saved value and starts with the switch on.
		assertTrue(Robolectric.buildActivity(MenuActivity.class).setup().get().<Switch>findViewById(R.id.switch_download_via_wifi).isChecked());

		// The two arrays run in parallel: the link at index i must open the screen at index i, so
		// they have to stay the same length and order.
		int[] links = {R.id.lbl_profil, R.id.lbl_update, R.id.lbl_faq, R.id.lbl_kebijakan_privasi, R.id.lbl_syarat_ketentuan, R.id.lbl_hubungi_kami};
		Class<?>[] screens = {ProfileActivity.class, UpdateActivity.class, FaqActivity.class, PrivacyActivity.class, SyaratActivity.class, ContactUsActivity.class};
		for (int i = 0; i < links.length; i++) {
			menu.findViewById(links[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void theReportCountsWhatIsDoneAgainstTotals() {
		// Type 2 with id 1 requests the report for the class named in the extra.
		Intent intent = new Intent(app, ReportActivity.class).putExtra("type", 2).putExtra("id", 1).putExtra("nama", "Kelas 1");
		RecyclerView rows = Robolectric.buildActivity(ReportActivity.class, intent).setup().get().findViewById(R.id.recyler_view);
		// With nothing seen yet, the first subject shows 0% and 0 of its 2 videos.
		assertEquals("0%", ((TextView) row(rows, 0).findViewById(R.id.lbl_persen_progress)).getText().toString());
		assertEquals("0/2", ((TextView) row(rows, 0).findViewById(R.id.lbl_jlh_video)).getText().toString());

		// Progress is marked through Main, and then the report is rebuilt because the first
		// activity already shows the old counts.
		Main.updateSeen(Main.TYPE_VIDEO, 1);
		Main.updateSeenUjian(1);
		rows = Robolectric.buildActivity(ReportActivity.class, intent).setup().get().findViewById(R.id.recyler_view);
		View matematika = row(rows, 0);
		assertEquals("Matematika", ((TextView) matematika.findViewById(R.id.lbl_mata_pelajaran)).getText().toString());
		assertEquals("1/2", ((TextView) matematika.findViewById(R.id.lbl_jlh_video)).getText().toString());
		assertEquals("1/1", ((TextView) matematika.findViewById(R.id.lbl_jlh_latihan)).getText().toString());
		assertEquals("0/1", ((TextView) matematika.findViewById(R.id.lbl_jlh_quiz)).getText().toString());
		// 50% agrees with the rows above: 1 + 1 + 0 done out of 2 + 1 + 1 items gives 2 of 4.
		assertEquals("50%", ((TextView) matematika.findViewById(R.id.lbl_persen_progress)).getText().toString());
	}

	@Test
	public void faqContactPrivacyAndTermsComeFromTheContent() throws Exception {
		RecyclerView faq = Robolectric.buildActivity(FaqActivity.class).setup().get().findViewById(R.id.recyler_view);
		// The content holds two FAQ entries, shown in this order.
		assertEquals(2, faq.getAdapter().getItemCount());
		assertEquals("Apa ini?", ((TextView) row(faq, 0).findViewById(R.id.lbl_faq_question)).getText().toString());
		assertEquals("Pilih kelas", ((TextView) row(faq, 1).findViewById(R.id.lbl_faq_answer)).getText().toString());

		ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
		assertEquals("0211234", text(contact, R.id.lbl_no_telepon));
		contact.findViewById(R.id.layout_phone).performClick();
		// Tapping the phone row starts a dial intent for the stored number, not a direct call.
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0211234", dial.getDataString());
		contact.findViewById(R.id.layout_whatsapp).performClick();
		// The WhatsApp row uses an smsto: URI with its own number.
		assertEquals("smsto:0812345", shadowOf(app).getNextStartedActivity().getDataString());

		assertEquals("Privasi dijaga", text(Robolectric.buildActivity(PrivacyActivity.class).setup().get(), R.id.lbl_privasi));
		assertEquals("Syarat berlaku", text(Robolectric.buildActivity(SyaratActivity.class).setup().get(), R.id.lbl_syarat));

		// The content is rebuilt with an empty TFaq table, and the FAQ list then shows no rows
		// instead of failing.
		new TestContent(app, tmp.newFolder("empty"), "CREATE TABLE TFaq (pertanyaan TEXT, jawaban TEXT, order_no INTEGER)");
		faq = Robolectric.buildActivity(FaqActivity.class).setup().get().findViewById(R.id.recyler_view);
		assertEquals(0, faq.getAdapter().getItemCount());
	}

	@Test
	public void storageEventsGoHomeOrToOtg() {
		// When storage is mounted and content is present, the app goes to KelasActivity.
		new StorageReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED));
		assertEquals(KelasActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// File.delete removes only an empty directory, so the assertion also confirms that the
		// data folder was empty.
		assertTrue(new File(content.dir, "data").delete());
		// With the data folder gone, removal leads to OTGActivity with result 0.
		new StorageReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_REMOVED));
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(OTGActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(0, intent.getIntExtra("result", -1));

		// the storage back: the closed package is looked for anew, not taken as still open
		assertTrue(new File(content.dir, "data").mkdir());
		// Even after the data folder is recreated, the mount still leads to OTGActivity.
		new StorageReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_MOUNTED));
		assertEquals(OTGActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theLocalDatabaseIsUpgradedStepByStepOrResetWhenNewer() {
		// The table is recreated in an older layout without the switch columns, at patch 6, so
		// that initLocalDB has an upgrade to perform.
		Main.getLocalDB().execSQL("DROP TABLE TApplicationVersion");
		Main.getLocalDB().execSQL("CREATE TABLE TApplicationVersion (name VARCHAR PRIMARY KEY, major_version INTEGER, minor_version INTEGER, build_version INTEGER, patch_version INTEGER, patch_text VARCHAR, ignore_version VARCHAR)");
		Main.getLocalDB().execSQL("INSERT INTO TApplicationVersion (name, major_version, minor_version, build_version, patch_version) VALUES ('app', 1, 0, 0, 6)");
		// The upgrade raises the patch to 7 and adds download_via_wifi, which starts at 0.
		Main.initLocalDB(app);
		assertEquals(7, localInt("patch_version"));
		assertEquals(0, localInt("download_via_wifi"));

		// A major version above this build's is treated as newer than the app.
		Main.getLocalDB().execSQL("UPDATE TApplicationVersion SET major_version = 2");
		// The activity is only constructed, with no lifecycle run, to give initLocalDB an activity
		// context that can show its dialog.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).get();
		Main.initLocalDB(splash);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing the negative button leads to the table being rewritten to this build's version,
		// which the assertions read back after idling.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, localInt("major_version"));
		assertEquals(7, localInt("patch_version"));
	}
}
