/*
 * Binds a RelativeLayout, a TabLayout and a ViewPager by id through a ViewFinder. The lookups run
 * only in the constructor, so the fields reflect the hierarchy as it was then.
 */
package ui;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.RelativeLayout;

import com.lorrilio.smartbook.R;

public class activity_image {

    public RelativeLayout layout_main;
    public TabLayout tab_dots;
    public ViewPager view_pager;

    public activity_image(ViewFinder finder) {
        layout_main = (RelativeLayout) finder.findViewById(R.id.layout_main);
        tab_dots = (TabLayout) finder.findViewById(R.id.tab_dots);
        view_pager = (ViewPager) finder.findViewById(R.id.view_pager);
    }
}
