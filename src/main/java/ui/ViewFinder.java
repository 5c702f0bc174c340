/*
 * Looks up widgets by id in either an Activity or a View, so each binding class can use the same
 * call for both.
 */
package ui;

import android.app.Activity;
import android.view.View;

public class ViewFinder {
    private View view;
    private Activity activity;
    public ViewFinder(View view) {
        this.view = view;
    }
    public ViewFinder(Activity activity) {
        this.activity = activity;
    }
    public View findViewById(int id) {
        // If an Activity was given, it wins; if only a View was given, the search covers that View
        // and its descendants.
        return activity != null ? activity.findViewById(id) :view.findViewById(id);
    }
}
