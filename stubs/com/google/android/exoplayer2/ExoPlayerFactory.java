package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * STAND-IN for the factory of older ExoPlayer releases, absent from every served ExoPlayer:
 * hands on to ExoPlayer 2.14.2's {@link SimpleExoPlayer.Builder}.
 */
public final class ExoPlayerFactory {

	public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
		return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
	}

	private ExoPlayerFactory() {
	}
}
