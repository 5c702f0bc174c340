/*
 * These tests drive the question screens end to end under Robolectric, against content that
 * TestContent writes into a temporary folder. Each test opens QuestionActivity with a question-set
 * id in its intent, or walks through the simulation setup screens that lead to it. It then clicks
 * answers and navigation buttons and finishes through a confirmation AlertDialog, whose positive
 * button opens a result dialog. The scoring mode is the static Main.jenisPenilaian, which is
 * shared across tests, so setUp resets it and a test that needs another mode sets it before
 * building the activity.
 */
package com.lorrilio.smartbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.app.AlertDialog;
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
import org.robolectric.shadows.ShadowDialog;

/** Practice, quiz and simulation question sets behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTest {

	/**
	 * A new folder is made for each test, so content written by one test is never read by the
	 * next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The constructor is called only for what it sets up in the folder; the instance itself is
		// not kept.
		new TestContent(app, tmp.newFolder("storage"), TestContent.SCHOOL);
		// A profile is registered through TestContent before any activity is built.
		TestContent.profile("Budi");
		// The field is static and outlives a test, so without this reset a mode set by one test
		// would carry over into the next.
		Main.jenisPenilaian = 0;
	}

	/**
	 * The view is cast to TextView, so an id that names another kind of view fails with
	 * ClassCastException, and an id missing from the layout fails with NullPointerException.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The main looper is idled first so that dialogs shown from posted work exist; then the newest
	 * dialog recorded by ShadowDialog is returned. The cast to android.app.AlertDialog fails if
	 * that dialog is of another type.
	 */
	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void anOlympiadQuizFinishedUnansweredShowsItsOwnResult() {
		// Mode 2 produces the olympiad result header that is asserted below.
		Main.jenisPenilaian = 2;
		Intent intent = new Intent(app, QuestionActivity.class).putExtra("id_kelompoksoal", 1).putExtra("nama_kelompoksoal", "Kuis");
		QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
		// Finishing with nothing answered gives the unfinished-set confirmation, formatted with
		// "2", the number of unanswered questions in set 1.
		question.findViewById(R.id.btn_selesai).performClick();
		AlertDialog confirm = dialog();
		assertEquals(String.format(app.getString(R.string.msg_confirm_unfinished_question), "2"), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog result = dialog();
		assertEquals(app.getString(R.string.header_result_olimpiade), ((TextView) result.findViewById(R.id.lbl_header_result_non_un)).getText().toString());
		// The unanswered row reads unanswered over total, and both are 2 here.
		assertEquals("2/2", ((TextView) result.findViewById(R.id.lbl_info_tidak_jawab)).getText().toString());
	}

	@Test
	public void eachPanelRowShowsThatPanelsScore() throws Exception {
		// The shared SCHOOL array is copied with one extra slot, so the appended statement changes
		// this test's content only.
		String[] schema = java.util.Arrays.copyOf(TestContent.SCHOOL, TestContent.SCHOOL.length + 1);
		// The panel setting holds two lines, and they become the two rows of the per-panel result
		// list read below.
		schema[schema.length - 1] = "UPDATE TKelompokSoal SET pengaturan_stan = 'TWK=1,0,5\nTIU=1,2,3' WHERE id_kelompoksoal = 1";
		// The content is rebuilt in its own folder from the extended schema, and this test then
		// runs against it.
		new TestContent(app, tmp.newFolder("panels"), schema);
		// Mode 4 gives a result dialog that contains the per-panel ListView result_stan.
		Main.jenisPenilaian = 4;
		Intent intent = new Intent(app, QuestionActivity.class).putExtra("id_kelompoksoal", 1).putExtra("nama_kelompoksoal", "Panel");
		QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
		// Answer A is chosen on both questions before finishing.
		question.findViewById(R.id.rdb_answer_a).performClick();
		question.findViewById(R.id.btn_next).performClick();
		question.findViewById(R.id.rdb_answer_a).performClick();
		question.findViewById(R.id.btn_selesai).performClick();
		// The first dialog() call returns the confirmation dialog; clicking its positive button
		// shows the result dialog, which the next dialog() call picks up.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		android.widget.ListView panels = dialog().findViewById(R.id.result_stan);
		// one right under type 0 (+5), one wrong under type 2 (-1)
		assertEquals("5", ((TextView) panels.getAdapter().getView(0, null, panels).findViewById(R.id.lbl_nilai)).getText().toString());
		// Each row is built directly from the adapter, so no layout pass is needed.
		assertEquals("-1", ((TextView) panels.getAdapter().getView(1, null, panels).findViewById(R.id.lbl_nilai)).getText().toString());
	}

	@Test
	public void aSimulationIsSetUpWithinItsLimitsAndRunsOnThePickedSubChapters() {
		// Set 4 is opened through InfoSimulasiActivity, whose next button leads to sub-chapter
		// selection.
		Intent intent = new Intent(app, InfoSimulasiActivity.class).putExtra("id_kelompoksoal", 4).putExtra("nama_kelompoksoal", "Simulasi");
		Robolectric.buildActivity(InfoSimulasiActivity.class, intent).setup().get().findViewById(R.id.btn_next_pick_materi_simulasi).performClick();
		// The recorded intent is reused to build MateriSimulasiActivity, so the extras passed on
		// by the info screen reach it.
		intent = shadowOf(app).getNextStartedActivity();
		MateriSimulasiActivity materi = Robolectric.buildActivity(MateriSimulasiActivity.class, intent).setup().get();
		android.widget.ExpandableListView list = materi.findViewById(R.id.lst_materi_simulasi);
		android.widget.ExpandableListAdapter chapters = list.getExpandableListAdapter();
		// The first group is the chapter "Bilangan", with two sub-chapters under it.
		assertEquals("Bilangan", chapters.getGroup(0));
		assertEquals(2, chapters.getChildrenCount(0));

		((TextView) materi.findViewById(R.id.lbl_jlh_soal_simulasi)).setText("5");
		((TextView) materi.findViewById(R.id.lbl_jlh_menit_simulasi)).setText("5");
		// Five questions is more than this set allows, so the start is refused with the over-limit
		// snackbar and no screen is started.
		materi.findViewById(R.id.btn_mulai_simulasi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.msg_overlimit_jlh_soal), text(materi, android.support.design.R.id.snackbar_text));

		((TextView) materi.findViewById(R.id.lbl_jlh_soal_simulasi)).setText("2");
		// Two questions passes the count check, but with no sub-chapter checked the start is
		// refused again with a different message.
		materi.findViewById(R.id.btn_mulai_simulasi).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.msg_checklist_subbab), text(materi, android.support.design.R.id.snackbar_text));

		// The child view is built first so that the item's ui holder refers to an inflated
		// checkbox before that checkbox is clicked.
		chapters.getChildView(0, 0, false, null, list);
		((com.lorrilio.smartbook.item.SubBabItem) chapters.getChild(0, 0)).ui.chk_subbab_simulasi.performClick();
		// With a sub-chapter checked, the start succeeds and the intent carries the simulation
		// flag and the selected sub-chapter ids as a string.
		materi.findViewById(R.id.btn_mulai_simulasi).performClick();
		intent = shadowOf(app).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("is_simulasi", false));
		assertEquals("1", intent.getStringExtra("ids_subbab_selected"));
		// The simulation runs the questions of sub-chapter 1 in order, one per step of the next
		// button.
		QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
		assertEquals("1. 1 + 1 = ?", text(question, R.id.lbl_question));
		question.findViewById(R.id.btn_next).performClick();
		assertEquals("2. 2 + 2 = ?", text(question, R.id.lbl_question));
	}

	@Test
	public void aPracticeIsAnsweredFinishedScoredMarkedDoneAndReviewed() throws Exception {
		// A 64-byte file is written under the name that question 2's audio refers to, so the file
		// exists when the player is given it.
		java.nio.file.Files.write(new java.io.File(Main.getPathDirResources(), "qsba1-a1.mnc").toPath(), new byte[64]);
		Intent intent = new Intent(app, QuestionActivity.class).putExtra("id_kelompoksoal", 1).putExtra("nama_kelompoksoal", "Latihan 1");
		QuestionActivity question = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
		assertEquals("1. 1 + 1 = ?", text(question, R.id.lbl_question));
		assertEquals("2", text(question, R.id.rdb_answer_a));
		question.findViewById(R.id.rdb_answer_a).performClick();
		// Question 1 has no audio, so its player control stays hidden.
		assertEquals(View.GONE, question.findViewById(R.id.audio_player_control).getVisibility());
		question.findViewById(R.id.btn_next).performClick();
		assertEquals("2. 2 + 2 = ?", text(question, R.id.lbl_question));
		// question 2 has audio: its control shows and the player takes data/qsba1-a1.mnc
		assertEquals(View.VISIBLE, question.findViewById(R.id.audio_player_control).getVisibility());
		com.google.android.exoplayer2.Player player = ((com.google.android.exoplayer2.ui.PlayerControlView) question.findViewById(R.id.audio_player_control)).getPlayer();
		assertEquals(android.net.Uri.fromFile(new java.io.File(Main.getPathDirResources(), "qsba1-a1.mnc")), player.getCurrentMediaItem().playbackProperties.uri);
		// Answer B on question 2 is the wrong answer; the review below shows C as the correct one.
		question.findViewById(R.id.rdb_answer_b).performClick();
		question.findViewById(R.id.btn_prev).performClick();
		assertEquals("1. 1 + 1 = ?", text(question, R.id.lbl_question));

		// The set is not yet marked completed before it is finished.
		assertFalse(Main.isCompletedSeen(Main.TYPE_KELSOAL_SUBBAB, 1));
		question.findViewById(R.id.btn_selesai).performClick();
		AlertDialog confirm = dialog();
		// With every question answered, the plain confirmation text is shown instead of the
		// unfinished-count text.
		assertEquals(app.getString(R.string.msg_confirm_selesai), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog result = dialog();
		// One right answer out of two gives "50/100".
		assertEquals(String.format(app.getString(R.string.lbl_poin_nilai), "50/100"), ((TextView) result.findViewById(R.id.lbl_poin_nilai)).getText().toString());
		// Finishing the practice marks the sub-chapter set as completed.
		assertTrue(Main.isCompletedSeen(Main.TYPE_KELSOAL_SUBBAB, 1));

		// review, then the explanation images of question 1
		result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's startActivity call be recorded before the intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PembahasanActivity.class.getName(), intent.getComponent().getClassName());
		PembahasanActivity review = Robolectric.buildActivity(PembahasanActivity.class, intent).setup().get();
		// The four numbers 2, 1, 1, 0 match two questions, one answered right, one wrong and none
		// left blank.
		assertEquals(String.format(app.getString(R.string.lbl_result_total), 2, 1, 1, 0), text(review, R.id.lbl_keterangan_ujian));
		android.widget.ListView rows = review.findViewById(R.id.list_pemabahasan);
		View second = rows.getAdapter().getView(1, null, rows);
		// The row for question 2 shows the correct answer C, followed by the wrong choice B.
		assertEquals("C\n" + String.format(app.getString(R.string.lbl_result_salah), "B"), ((TextView) second.findViewById(R.id.lbl_jawaban)).getText().toString());
		View first = rows.getAdapter().getView(0, null, rows);
		// The button on the first review row opens ImageActivity, as the next assertion checks.
		first.findViewById(R.id.btn_video_soal).performClick();
		intent = shadowOf(app).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());

		// Two images for question 1 are created before ImageActivity is built, so its pager finds
		// two pages.
		TestContent.image("q1-p.enc");
		TestContent.image("q1-p1.enc");
		ImageActivity images = Robolectric.buildActivity(ImageActivity.class, intent).setup().get();
		// Idling lets image work that was posted to the main looper finish before the pager and
		// the image are checked.
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v4.view.ViewPager pages = images.findViewById(R.id.view_pager);
		assertEquals(2, pages.getAdapter().getCount());
		assertNotNull(((android.widget.ImageView) images.findViewById(R.id.img_view)).getDrawable());
	}
}
