package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * STAND-IN for the media source of older ExoPlayer releases, absent from every served ExoPlayer:
 * hands on to ExoPlayer 2.14.2's {@link ProgressiveMediaSource.Factory}.
 */
public final class ExtractorMediaSource {

	public static final class Factory {

		private final ProgressiveMediaSource.Factory factory;

		public Factory(DataSource.Factory dataSourceFactory) {
			factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
		}

		public MediaSource createMediaSource(Uri uri) {
			return factory.createMediaSource(MediaItem.fromUri(uri));
		}
	}

	private ExtractorMediaSource() {
	}
}
