/*
 * onCreate only sets the control bar's title from nama_video and makes its navigation icon finish
 * the screen. Playback is built in onStart and released in onStop, so a player exists only while
 * the screen is started. Each start resolves the file name, opens a decrypting data source, and
 * prepares a fresh player on it. Any failure is logged and leaves the screen without a player.
 */
package com.lorrilio.smartbook.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.lorrilio.smartbook.Main;
import com.lorrilio.smartbook.R;
import com.lorrilio.smartbook.SmartData;
import com.lorrilio.smartbook.util.EncryptedFileDataSource;
import com.orhanobut.logger.Logger;

import ui.ViewFinder;
import ui.activity_video;
import ui.exo_playback_control_view;

/**
 * Plays an encrypted video: <code>m&lt;id&gt;.mnc</code>, the explanation <code>q&lt;id&gt;-p.mnc</code>
 * (extra <code>is_pembahasan</code>) or the file named by extra <code>uri_video</code>, decrypted
 * with the extra <code>key_encrypt</code>. A lesson video is marked seen once it plays.
 */
public class VideoActivity extends AppCompatActivity {

    private activity_video ui;
    private SimpleExoPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        ui = new activity_video(new ViewFinder(this));
        exo_playback_control_view control = new exo_playback_control_view(new ViewFinder(this));
        control.toolbar.setTitle(getIntent().getStringExtra("nama_video"));
        control.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A missing id reads as -1, and that value still goes into the built file name.
        int idVideo = getIntent().getIntExtra("id_video", -1);
        boolean pembahasan = getIntent().getBooleanExtra("is_pembahasan", false);
        String name = getIntent().getStringExtra("uri_video");
        // uri_video, when present, replaces both built names. is_pembahasan then only decides
        // whether the view is recorded as seen. For id 7 without is_pembahasan, the name is
        // PREFIX_VIDEO + "7" + EXT_ENCRYPTED_VIDEO.
        if (name == null)
            name = pembahasan ? SmartData.PREFIX_SOAL + idVideo + SmartData.SUFFIX_PEMBAHASAN + SmartData.EXT_ENCRYPTED_VIDEO
                    : SmartData.PREFIX_VIDEO + idVideo + SmartData.EXT_ENCRYPTED_VIDEO;
        Uri uri = Main.getResource(this, name);
        // Returning here leaves player null, so onStop has nothing to release.
        if (uri == null) {
            Logger.e("Video not found: " + name);
            return;
        }
        try {
            final EncryptedFileDataSource dataSource = new EncryptedFileDataSource(this, getIntent().getStringExtra("key_encrypt"));
            // The source is opened here, before ExoPlayer sees it. The factory hands back this one
            // instance on every call, and the media source uses the URI that the opened source
            // reports.
            dataSource.open(new DataSpec(uri));
            MediaSource mediaSource = new ExtractorMediaSource.Factory(new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return dataSource;
                }
            }).createMediaSource(dataSource.getUri());
            // A new player is created on each start, because onStop released the previous one and
            // cleared the field.
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(this));
            ui.player_view.setPlayer(player);
            // Resetting position means playback restarts from the beginning whenever the activity
            // comes back from being stopped.
            player.prepare(mediaSource, true, false);
            player.setPlayWhenReady(true);
            // Recorded only after prepare returns without throwing, and again on every start.
            // Explanation videos are never recorded.
            if (!pembahasan) Main.updateSeen(Main.TYPE_VIDEO, idVideo);
        } catch (Exception e) {
            Logger.e(e, "Failed play video " + name);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check covers starts that returned early or failed before a player was assigned.
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
