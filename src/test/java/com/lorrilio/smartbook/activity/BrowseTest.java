/*
 * Drives the browse screens under Robolectric over TestContent.SCHOOL. Each test starts with fresh
 * content in a temporary storage folder, a profile named Budi in class 1 and an access limit of 0.
 * Activities are built with the same extras the app passes, and the tests follow the intents they
 * start through taps and clicks. The helpers idle the main looper before reading views so posted
 * work has run, rebind rows to other items to mimic recycling, and send real touch events so taps
 * go through the lists' own touch handling.
 */
package com.lorrilio.smartbook.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.TestContent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The browse screens behind the licence check, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * JUnit deletes this folder after each test, so each test starts from new files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new TestContent(app, tmp.newFolder("storage"), TestContent.SCHOOL);
		TestContent.profile("Budi");
		// batasAkses is static and some tests change it, so it is reset before each test.
		Main.batasAkses = 0;
	}

	/** Opens the school with one more statement run on its database. */
	private void school(String sql) throws Exception {
		// Works on a copy, so SCHOOL stays unchanged for other tests.
		String[] schema = java.util.Arrays.copyOf(TestContent.SCHOOL, TestContent.SCHOOL.length + 1);
		schema[schema.length - 1] = sql;
		// TemporaryFolder.newFolder throws if the folder already exists, so school can run once
		// per test; its content replaces the one installed in setUp.
		new TestContent(app, tmp.newFolder("school"), schema);
	}

	/** The pager has as many pages as tabs, the first tab named so. */
	private static void assertPages(android.app.Activity screen, int pages, String firstTab) {
		// Lets pending main-thread work run first, so the pager and tabs are filled before they
		// are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(pages, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.view_pager)).getAdapter().getCount());
		android.support.design.widget.TabLayout tabs = screen.findViewById(R.id.tab_layout);
		assertEquals(pages, tabs.getTabCount());
		assertEquals(firstTab, tabs.getTabAt(0).getText().toString());
	}

	@Test
	public void limitedAccessShowsTheExamPageAloneUnderItsTab() throws Exception {
		// Every class gets batas_akses 4.
		school("UPDATE TKelas SET batas_akses = 4");
		// the class has exams: the exam tab and page alone
		assertPages(Robolectric.buildActivity(KelasActivity.class).setup().get(), 1, app.getString(R.string.lbl_simulasi));
		Main.batasAkses = 1;
		Intent open = new Intent(app, SubBabActivity.class).putExtra("id_subbab", 1).putExtra("nama_subbab", "Penjumlahan").putExtra("id_bab", 1);
		// In the sub-chapter screen the single page is titled with the practice label.
		assertPages(Robolectric.buildActivity(SubBabActivity.class, open).setup().get(), 1, app.getString(R.string.lbl_latihan));
		// the subject has no exams: its one page is still the exam page, named so
		Main.batasAkses = 3;
		open = new Intent(app, SubjectActivity.class).putExtra("id_matapelajaran", 1).putExtra("nama_matapelajaran", "Matematika").putExtra("id_kelas", 1);
		assertPages(Robolectric.buildActivity(SubjectActivity.class, open).setup().get(), 1, app.getString(R.string.lbl_tab_ujian));
	}

	@Test
	public void aClassWithoutGroupIsListedToo() throws Exception {
		school("INSERT INTO TKelas (id_kelas, kode_kelas, nama_kelas, order_no) VALUES (3, 'K0', 'Umum', 1)");
		PickKelasActivity pick = Robolectric.buildActivity(PickKelasActivity.class).setup().get();
		// The base school gives four rows, two headers and two classes; the class without a group
		// makes five.
		assertEquals(5, ((android.widget.ListView) pick.findViewById(R.id.lst_pick_kelas)).getAdapter().getCount());
	}

	/** The texts of a list's rows, by a view id in each row. */
	private static String rowText(RecyclerView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Binds the row at <code>position</code> to another item, as a recycled row is. */
	@SuppressWarnings("unchecked")
	private static void rebind(RecyclerView list, int position, int item) {
		// Binds the holder of an attached row to a different adapter position; the adapter is
		// raw-typed, hence the unchecked suppression.
		list.getAdapter().onBindViewHolder(list.getChildViewHolder(row(list, position)), item);
	}

	private static View row(RecyclerView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// position indexes the attached children, which matches the adapter position only while
		// the list is at its top, as it is in these tests.
		return list.getChildAt(position);
	}

	/** Taps a row as the user does; returns the activity it starts. */
	private Intent tap(RecyclerView list, int position) {
		View row = list.getChildAt(position);
		// The row's centre, in the list's coordinates.
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point, well short of a long press, so the list sees
		// a single tap.
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		// Robolectric returns null when the tap started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void subjectChapterAndSubChapterListTheirChildren() {
		Intent intent = new Intent(app, SubjectActivity.class).putExtra("id_matapelajaran", 1).putExtra("nama_matapelajaran", "Matematika").putExtra("id_kelas", 1);
		SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
		RecyclerView chapters = subject.findViewById(R.id.recyler_view);
		// Both chapters of subject 1 are listed.
		assertEquals("Bilangan", rowText(chapters, 0, R.id.lbl_cardview));
		assertEquals("Bangun Datar", rowText(chapters, 1, R.id.lbl_cardview));
		// a card shown with its name, recycled for a chapter that has its picture, shows no name
		TestContent.image("b2-b.enc");
		// Row 0, showing Bilangan, is rebound to the second chapter once that chapter's picture
		// exists.
		rebind(chapters, 0, 1);
		assertEquals("", rowText(chapters, 0, R.id.lbl_cardview));

		intent = tap(chapters, 0);
		assertEquals(BabActivity.class.getName(), intent.getComponent().getClassName());
		// the chapter has no content wallpaper of its own: the subject's is taken
		TestContent.image("s1-c.enc");
		BabActivity chapter = Robolectric.buildActivity(BabActivity.class, intent).setup().get();
		assertTrue(chapter.findViewById(R.id.view_pager).getBackground() instanceof android.graphics.drawable.BitmapDrawable);
		RecyclerView subChapters = chapter.findViewById(R.id.recyler_view);
		assertEquals("Penjumlahan", rowText(subChapters, 0, R.id.lbl_cardview));
		assertEquals("Pengurangan", rowText(subChapters, 1, R.id.lbl_cardview));

		intent = tap(subChapters, 0);
		assertEquals(SubBabActivity.class.getName(), intent.getComponent().getClassName());
		// The subject id is passed down to the sub-chapter screen by the chapter screen.
		assertEquals(1, intent.getIntExtra("id_matapelajaran", -1));
		SubBabActivity subChapter = Robolectric.buildActivity(SubBabActivity.class, intent).setup().get();
		RecyclerView videos = subChapter.findViewById(R.id.recyler_view);
		assertEquals("Menjumlah", rowText(videos, 0, R.id.lbl_nama_video));
		assertEquals("Latihan Jumlah", rowText(videos, 1, R.id.lbl_nama_video));
		// Tapping the second video passes its id, 2.
		intent = tap(videos, 1);
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("id_video", -1));
	}

	@Test
	public void aNewProfileIsAskedForNameAndClassThenOpensHome() {
		// With no profile left, checkHomeActivity is expected to send the user to ProfileActivity.
		Main.getLocalDB().delete("TProfile", null, null);
		Main.checkHomeActivity(app);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
		// With an empty name, login is refused and a snackbar shows the prompt.
		profile.findViewById(R.id.btn_masuk).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TextView snack = profile.findViewById(android.support.design.R.id.snackbar_text);
		assertEquals(app.getString(R.string.msg_masukkan_nama), snack.getText().toString());

		((TextView) profile.findViewById(R.id.txt_username)).setText("Ani");
		profile.findViewById(R.id.txt_kelas).performClick();
		// The class field opens PickKelasActivity for a result; that same intent builds the picker
		// and later carries the result back.
		Intent pickIntent = shadowOf(profile).getNextStartedActivityForResult().intent;
		PickKelasActivity pick = Robolectric.buildActivity(PickKelasActivity.class, pickIntent).setup().get();
		android.widget.ListView classes = pick.findViewById(R.id.lst_pick_kelas);
		// Rows are the SD header, Kelas 1, the SMP header and Kelas 7, so position 0 is disabled
		// and position 3 is Kelas 7 with id 2.
		assertEquals(4, classes.getAdapter().getCount());
		assertFalse(classes.getAdapter().isEnabled(0));
		classes.performItemClick(null, 3, 3);
		Intent picked = shadowOf(pick).getResultIntent();
		assertEquals(2, picked.getIntExtra("id_kelas", -1));
		assertEquals("SMP / Kelas 7", picked.getStringExtra("nama_kelas"));

		// The picked class is delivered to the profile screen before login is tried again.
		shadowOf(profile).receiveResult(pickIntent, android.app.Activity.RESULT_OK, picked);
		profile.findViewById(R.id.btn_masuk).performClick();
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(KelasActivity.class.getName(), intent.getComponent().getClassName());
		// The current profile's row now holds the new name and class.
		android.database.Cursor c = Main.getLocalDB().rawQuery("SELECT nama_user, id_kelas_user FROM TProfile WHERE id_profile = ?", new String[]{String.valueOf(Main.CURRENT_ID_PROFILE)});
		assertTrue(c.moveToFirst());
		assertEquals("Ani", c.getString(0));
		assertEquals(2, c.getInt(1));
		c.close();
	}

	@Test
	public void aVideoIsDecryptedPlayedAndThenShownAsSeen() throws Exception {
		// 18 bytes of plain text.
		byte[] clear = "not really a video".getBytes("UTF-8");
		javax.crypto.Cipher aes = javax.crypto.Cipher.getInstance("AES/CTR/NoPadding");
		// AES in CTR mode with an all-zero starting counter; the data sources under test are
		// expected to reverse it with the same key.
		aes.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec("0123456789abcdef".getBytes("UTF-8"), "AES"), new javax.crypto.spec.IvParameterSpec(new byte[16]));
		// Written as m2.mnc, the file the second video plays from, as the URI check below
		// confirms.
		java.nio.file.Files.write(new java.io.File(Main.getPathDirResources(), "m2.mnc").toPath(), aes.doFinal(clear));

		Intent open = new Intent(app, SubBabActivity.class).putExtra("id_subbab", 1).putExtra("nama_subbab", "Penjumlahan").putExtra("id_bab", 1);
		RecyclerView videos = Robolectric.buildActivity(SubBabActivity.class, open).setup().get().findViewById(R.id.recyler_view);
		// Video 2 has not been seen yet, so its mark is hidden.
		assertEquals(View.INVISIBLE, row(videos, 1).findViewById(R.id.imgview_check_circle_video).getVisibility());
		// a row that showed a thumbnail, recycled for a video without one, shows none
		TestContent.image("m1-b.enc");
		// Row 0 is rebound to its own video once that video's thumbnail exists.
		rebind(videos, 0, 0);
		assertTrue(((android.widget.ImageView) row(videos, 0).findViewById(R.id.img_thumbnail)).getDrawable() instanceof android.support.v4.graphics.drawable.RoundedBitmapDrawable);
		rebind(videos, 0, 1);
		assertFalse(((android.widget.ImageView) row(videos, 0).findViewById(R.id.img_thumbnail)).getDrawable() instanceof android.support.v4.graphics.drawable.RoundedBitmapDrawable);
		Intent intent = tap(videos, 1);
		VideoActivity video = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		com.google.android.exoplayer2.Player player = ((com.google.android.exoplayer2.ui.PlayerView) video.findViewById(R.id.player_view)).getPlayer();
		// The player is given the encrypted file itself; decryption is left to the data source.
		assertEquals(android.net.Uri.fromFile(new java.io.File(Main.getPathDirResources(), "m2.mnc")), player.getCurrentMediaItem().playbackProperties.uri);

		com.lorrilio.smartbook.util.EncryptedFileDataSource source = new com.lorrilio.smartbook.util.EncryptedFileDataSource(app, "0123456789abcdef");
		source.open(new com.google.android.exoplayer2.upstream.DataSpec(player.getCurrentMediaItem().playbackProperties.uri));
		byte[] read = new byte[clear.length];
		// A single read returns all 18 decrypted bytes.
		assertEquals(clear.length, source.read(read, 0, read.length));
		assertArrayEquals(clear, read);
		// a seek: opened at byte 4, the rest of the video, then a clean end
		source.close();
		// Opening at position 4 with unbounded length reports 14 bytes, 18 minus 4; CTR mode lets
		// decryption start mid-file because each block's keystream depends only on its offset.
		assertEquals(clear.length - 4, source.open(new com.google.android.exoplayer2.upstream.DataSpec(player.getCurrentMediaItem().playbackProperties.uri, 4, -1)));
		assertEquals(clear.length - 4, source.read(read, 0, read.length));
		// After the remaining bytes, the next read signals end of input instead of failing.
		assertEquals(com.google.android.exoplayer2.C.RESULT_END_OF_INPUT, source.read(read, 0, read.length));
		com.lorrilio.smartbook.util.CustomDataSource custom = new com.lorrilio.smartbook.util.CustomDataSource(app, "0123456789abcdef");
		// CustomDataSource gives the same 14 bytes from offset 4.
		assertEquals(clear.length - 4, custom.open(new com.google.android.exoplayer2.upstream.DataSpec(player.getCurrentMediaItem().playbackProperties.uri, 4, -1)));
		assertEquals(clear.length - 4, custom.read(read, 0, read.length));
		custom.close();
		try {
			// Opening a file that does not exist must throw IOException.
			custom.open(new com.google.android.exoplayer2.upstream.DataSpec(android.net.Uri.fromFile(new java.io.File(Main.getPathDirResources(), "m9.mnc"))));
			org.junit.Assert.fail();
		} catch (java.io.IOException expected) {
		}

		// A fresh screen re-reads the seen state: playing video 2 marked it, and video 1 is still
		// unseen.
		videos = Robolectric.buildActivity(SubBabActivity.class, open).setup().get().findViewById(R.id.recyler_view);
		assertEquals(View.VISIBLE, row(videos, 1).findViewById(R.id.imgview_check_circle_video).getVisibility());
		assertEquals(View.INVISIBLE, row(videos, 0).findViewById(R.id.imgview_check_circle_video).getVisibility());
	}

	@Test
	public void homeExamsByTypeAndItsButtonsOpenTheirScreens() {
		KelasActivity home = Robolectric.buildActivity(KelasActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		android.widget.ExpandableListView exams = home.findViewById(R.id.lst_kel_soal);
		android.widget.ExpandableListAdapter groups = exams.getExpandableListAdapter();
		// Two exam groups, quiz and then simulation.
		assertEquals(2, groups.getGroupCount());
		assertEquals(app.getString(R.string.lbl_quiz), groups.getGroup(0));
		assertEquals(app.getString(R.string.lbl_simulasi), groups.getGroup(1));
		// Flat positions count headers and children: 0 is the quiz header, 1 its exam (group 3), 2
		// the simulation header, 3 its exam.
		exams.performItemClick(null, 1, 0);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(QuestionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(3, intent.getIntExtra("id_kelompoksoal", -1));
		exams.performItemClick(null, 3, 0);
		assertEquals(InfoSimulasiActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.fab_report).performClick();
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ReportActivity.class.getName(), intent.getComponent().getClassName());
		// The report button opens ReportActivity with type 2.
		assertEquals(2, intent.getIntExtra("type", -1));
		shadowOf(home).clickMenuItem(R.id.action_settings);
		assertEquals(MenuActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void homeShowsTheProfileAndTheClassSubjectsWithTheirProgress() {
		// Marks video 1 as seen for the current profile before the home screen reads progress.
		Main.updateSeen(Main.TYPE_VIDEO, 1);
		KelasActivity home = Robolectric.buildActivity(KelasActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Budi", ((TextView) home.findViewById(R.id.lbl_nama_user)).getText().toString());
		RecyclerView subjects = home.findViewById(R.id.recyler_view);
		assertEquals(2, subjects.getAdapter().getItemCount());
		assertEquals("Matematika", rowText(subjects, 0, R.id.lbl_cardview));
		// Matematika's progress counts four items, two videos and two question groups, so one seen
		// gives 25 percent.
		assertEquals("IPA", rowText(subjects, 1, R.id.lbl_cardview));
		// one of two videos and two question groups seen
		assertEquals("25", rowText(subjects, 0, R.id.lbl_progress));
	}
}
