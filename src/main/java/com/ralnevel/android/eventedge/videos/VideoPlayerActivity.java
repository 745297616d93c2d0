/*
 * Plays the video whose address comes in the "videoURL" intent extra, in a VideoView with playback
 * controls that fills the screen; without that extra only a message is shown.
 */
package com.ralnevel.android.eventedge.videos;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.ralnevel.android.eventedge.BaseFragmentActivity;
import com.ralnevel.android.eventedge.world_food2017.R;

public class VideoPlayerActivity extends BaseFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		VideoView videoView = new VideoView(this);
		videoView.setMediaController(new MediaController(this));

		if (getIntent().getStringExtra("videoURL") != null)
			videoView
					.setVideoURI(Uri.parse(getIntent().getStringExtra("videoURL")));
		else {
            Toast.makeText(this, getString(R.string.unable_to_play_video), Toast.LENGTH_LONG).show();
		}

		// Playback is started before the view is attached; the view then becomes the whole
		// content, with no layout file.
		videoView.requestFocus();
		videoView.start();

		setContentView(videoView);

	}
}
