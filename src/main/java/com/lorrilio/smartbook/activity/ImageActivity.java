/*
 * Shows a question's explanation as swipeable image pages, one page per explanation file found for
 * the question id passed in the intent. onCreate probes file names built from SmartData's prefix,
 * the id, the explanation suffix, an optional page number and the encrypted-image extension,
 * either on disk or through Main's resource URI lookup. It stops at the first name that is
 * missing. The page count it finds goes to ViewPagerAdapter, which rebuilds the same name for each
 * position and hands it to an ImageFragment that loads and shows the image, while the dot tabs
 * follow the pager.
 */
package com.lorrilio.smartbook.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;

import java.io.File;

import ui.ViewFinder;
import ui.activity_image;
import ui.layout_frag_image;

public class ImageActivity extends AppCompatActivity {

    private activity_image ui;
    private int idSoal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_image);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(getString(R.string.lbl_pembahasan));
        ui = new activity_image(new ViewFinder(this));
        Intent intent = getIntent();
        // Without the extra the id is -1, and -1 is then used as it stands in every probed name.
        this.idSoal = intent.getIntExtra("id_soal", -1);
        int tabCount = 0;
        boolean isFromFile = Main.isResourcesFromFile();
        // Count consecutive explanation pages (q<id>-p.enc, q<id>-p1.enc, ...) that exist
        while (true) {
            String name = SmartData.PREFIX_SOAL + this.idSoal + SmartData.SUFFIX_PEMBAHASAN;
            // Page 0 has no number and page n gets n, so the loop probes the base name, then the
            // names with "1", "2" and so on; a tabCount of 2 means the base name and "1" were both
            // found.
            if (tabCount > 0) name = name + String.valueOf(tabCount);
            name = name + SmartData.EXT_ENCRYPTED_IMAGE;
            // The source is chosen once before the loop, and the loop stops at the first miss, so
            // a page that follows a gap is never counted.
            if (isFromFile) {
                File file = new File(Main.getPathDirResources(), name);
                if (!file.exists())
                    break;
            } else {
                if (Main.getUriDataResource(name) == null) break;
            }
            tabCount++;
        }
        // tabCount can be 0, and then the pager has no pages.
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager(), tabCount);
        ui.view_pager.setAdapter(viewPagerAdapter);
        // With autoRefresh set to true, the dots are rebuilt whenever the adapter's contents
        // change.
        ui.tab_dots.setupWithViewPager(ui.view_pager, true);
        ui.view_pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(ui.tab_dots));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment is static so the framework can recreate it without the activity. It reads the
     * "path_image" argument, which holds a resource name rather than a full path, and resolves
     * that name through Main.getImageFromPath. If loading throws anything, it shows a snackbar and
     * still returns the inflated view, leaving the image empty.
     */
    public static class ImageFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.layout_frag_image, parent, false);
            layout_frag_image ui = new layout_frag_image(new ViewFinder(view));
            String path = getArguments().getString("path_image");
            try {
                Drawable drawable = Main.getImageFromPath(getActivity(), path);
                ui.img_view.setImageDrawable(drawable);
            } catch (Exception e) {
                Main.showSnackBar(ui.layout_main, "Gagal load pembahasan");
            }
            return view;
        }
    }

    /**
     * The adapter is an inner class so getItem can read the activity's idSoal, and its page count
     * is fixed when it is constructed.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter {

        private int tabCount;

        public ViewPagerAdapter(FragmentManager fm, int tabCount) {
            super(fm);
            this.tabCount = tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ImageFragment();
            String name = SmartData.PREFIX_SOAL + idSoal + SmartData.SUFFIX_PEMBAHASAN;
            // This must follow the same naming rule as the counting loop in onCreate, or the pages
            // will point at files that were never checked.
            if (position > 0) name = name + String.valueOf(position);
            name = name + SmartData.EXT_ENCRYPTED_IMAGE;
            Bundle bundle = new Bundle();
            bundle.putString("path_image", name);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return tabCount;
        }
    }
}
