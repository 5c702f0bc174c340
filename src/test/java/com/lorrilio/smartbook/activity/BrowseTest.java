package com.lorrilio.smartbook.activity;

import static org.junit.Assert.assertEquals;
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

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		new TestContent(app, tmp.newFolder("storage"), TestContent.SCHOOL);
		TestContent.profile("Budi");
	}

	/** The texts of a list's rows, by a view id in each row. */
	private static String rowText(RecyclerView list, int position, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/** Taps a row as the user does; returns the activity it starts. */
	private Intent tap(RecyclerView list, int position) {
		View row = list.getChildAt(position);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void subjectChapterAndSubChapterListTheirChildren() {
		Intent intent = new Intent(app, SubjectActivity.class).putExtra("id_matapelajaran", 1).putExtra("nama_matapelajaran", "Matematika").putExtra("id_kelas", 1);
		SubjectActivity subject = Robolectric.buildActivity(SubjectActivity.class, intent).setup().get();
		RecyclerView chapters = subject.findViewById(R.id.recyler_view);
		assertEquals("Bilangan", rowText(chapters, 0, R.id.lbl_cardview));
		assertEquals("Bangun Datar", rowText(chapters, 1, R.id.lbl_cardview));

		intent = tap(chapters, 0);
		assertEquals(BabActivity.class.getName(), intent.getComponent().getClassName());
		BabActivity chapter = Robolectric.buildActivity(BabActivity.class, intent).setup().get();
		RecyclerView subChapters = chapter.findViewById(R.id.recyler_view);
		assertEquals("Penjumlahan", rowText(subChapters, 0, R.id.lbl_cardview));
		assertEquals("Pengurangan", rowText(subChapters, 1, R.id.lbl_cardview));

		intent = tap(subChapters, 0);
		assertEquals(SubBabActivity.class.getName(), intent.getComponent().getClassName());
		SubBabActivity subChapter = Robolectric.buildActivity(SubBabActivity.class, intent).setup().get();
		RecyclerView videos = subChapter.findViewById(R.id.recyler_view);
		assertEquals("Menjumlah", rowText(videos, 0, R.id.lbl_nama_video));
		assertEquals("Latihan Jumlah", rowText(videos, 1, R.id.lbl_nama_video));
		intent = tap(videos, 1);
		assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("id_video", -1));
	}

	@Test
	public void homeShowsTheProfileAndTheClassSubjectsWithTheirProgress() {
		Main.updateSeen(Main.TYPE_VIDEO, 1);
		KelasActivity home = Robolectric.buildActivity(KelasActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Budi", ((TextView) home.findViewById(R.id.lbl_nama_user)).getText().toString());
		RecyclerView subjects = home.findViewById(R.id.recyler_view);
		assertEquals(2, subjects.getAdapter().getItemCount());
		assertEquals("Matematika", rowText(subjects, 0, R.id.lbl_cardview));
		assertEquals("IPA", rowText(subjects, 1, R.id.lbl_cardview));
		// one of two videos and two question groups seen
		assertEquals("25", rowText(subjects, 0, R.id.lbl_progress));
	}
}
