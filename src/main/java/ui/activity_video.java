/*
 * Binds an ExoPlayer PlayerView and a FrameLayout by id through a ViewFinder when constructed.
 */
package ui;

import android.widget.FrameLayout;

import com.lorrilio.smartbook.R;
import com.google.android.exoplayer2.ui.PlayerView;

public class activity_video {

    public PlayerView player_view;
    public FrameLayout root;

    public activity_video(ViewFinder finder) {
        player_view = (PlayerView) finder.findViewById(R.id.player_view);
        root = (FrameLayout) finder.findViewById(R.id.root);
    }
}
