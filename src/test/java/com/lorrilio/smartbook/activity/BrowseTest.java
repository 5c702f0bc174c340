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
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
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
