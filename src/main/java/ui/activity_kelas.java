/*
 * Binds a collapsing-toolbar screen: an app bar, a toolbar, a tab layout with two TabItems, a
 * ViewPager, a floating action button, two ImageViews and two TextViews. Each is fetched by id
 * through a ViewFinder in the constructor and cast to its field type. The fields are public and
 * not final, so callers read them directly after construction and could also overwrite them.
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
import android.widget.TextView;

import com.lorrilio.smartbook.R;

public class activity_kelas {

    public AppBarLayout appbar;
    public CollapsingToolbarLayout collapsingToolbarLayout;
    public FloatingActionButton fab_report;
    public ImageView img_tab;
    public ImageView imgview_foto_profil;
    public CoordinatorLayout layout_main;
    public TextView lbl_kelas_user;
    public TextView lbl_nama_user;
    public TabLayout tab_layout;
    public TabItem tab_materi;
    public TabItem tab_ujian;
    public Toolbar toolbar;
    public ViewPager view_pager;

    /**
     * The lookups are independent and only read the hierarchy the finder wraps, so their order
     * does not matter. Fields can be added or removed one at a time.
     */
    public activity_kelas(ViewFinder finder) {
        appbar = (AppBarLayout) finder.findViewById(R.id.appbar);
        collapsingToolbarLayout = (CollapsingToolbarLayout) finder.findViewById(R.id.collapsingToolbarLayout);
        fab_report = (FloatingActionButton) finder.findViewById(R.id.fab_report);
        img_tab = (ImageView) finder.findViewById(R.id.img_tab);
        imgview_foto_profil = (ImageView) finder.findViewById(R.id.imgview_foto_profil);
        layout_main = (CoordinatorLayout) finder.findViewById(R.id.layout_main);
        lbl_kelas_user = (TextView) finder.findViewById(R.id.lbl_kelas_user);
        lbl_nama_user = (TextView) finder.findViewById(R.id.lbl_nama_user);
        tab_layout = (TabLayout) finder.findViewById(R.id.tab_layout);
        // The TabItem fields are cast like the rest. If no view with that id exists in the
        // searched hierarchy, the field is stored as null without an error.
        tab_materi = (TabItem) finder.findViewById(R.id.tab_materi);
        tab_ujian = (TabItem) finder.findViewById(R.id.tab_ujian);
        toolbar = (Toolbar) finder.findViewById(R.id.toolbar);
        view_pager = (ViewPager) finder.findViewById(R.id.view_pager);
    }
}
