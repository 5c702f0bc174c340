/*
 * Binds the same app bar, toolbar, tab, pager and floating-button widgets as activity_kelas, by id
 * through a ViewFinder. It leaves out imgview_foto_profil, lbl_kelas_user and lbl_nama_user.
 */
package ui;

import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabItem;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.lorrilio.smartbook.R;

public class activity_tab {

    public AppBarLayout appbar;
    public CollapsingToolbarLayout collapsingToolbarLayout;
    public FloatingActionButton fab_report;
    public ImageView img_tab;
    public CoordinatorLayout layout_main;
    public TabLayout tab_layout;
    public TabItem tab_materi;
    public TabItem tab_ujian;
    public Toolbar toolbar;
    public ViewPager view_pager;

    /**
     * Ids such as toolbar, view_pager and layout_main are also used by other bindings.
     * findViewById returns the first match under the finder's root, so the finder should wrap the
     * intended hierarchy.
     */
    public activity_tab(ViewFinder finder) {
        appbar = (AppBarLayout) finder.findViewById(R.id.appbar);
        collapsingToolbarLayout = (CollapsingToolbarLayout) finder.findViewById(R.id.collapsingToolbarLayout);
        fab_report = (FloatingActionButton) finder.findViewById(R.id.fab_report);
        img_tab = (ImageView) finder.findViewById(R.id.img_tab);
        layout_main = (CoordinatorLayout) finder.findViewById(R.id.layout_main);
        tab_layout = (TabLayout) finder.findViewById(R.id.tab_layout);
        // tab_materi and tab_ujian are cast to TabItem, and a null lookup result is stored without
        // error.
        tab_materi = (TabItem) finder.findViewById(R.id.tab_materi);
        tab_ujian = (TabItem) finder.findViewById(R.id.tab_ujian);
        toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
        view_pager = (ViewPager) finder.findViewById(R.id.view_pager);
    }
}
