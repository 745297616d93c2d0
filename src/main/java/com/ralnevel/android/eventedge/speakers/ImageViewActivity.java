/*
 * Shows a single image, with optional caption text, by hosting a PhotoStreamImageFragment in the
 * middle area of the base layout. Callers build the launch Intent with getIntent, which stores the
 * file name and text as extras; onCreate reads them back and passes both to the fragment.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.photostream.PhotoStreamImageFragment;
import com.ralnevel.android.eventedge.world_food2017.R;

public class ImageViewActivity extends BaseActivity
{
	private static final String ARG_IMAGE_NAME = "arg_image_name";
	private static final String ARG_IMAGE_TEXT = "arg_image_text";
	
	public static Intent getIntent(Context context, String filename, String text)
	{
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putExtra(ARG_IMAGE_NAME, filename);
		intent.putExtra(ARG_IMAGE_TEXT, text);
		return intent;
	}
	
	public static Intent getIntent(Context context, String filename)
	{
		// The text extra is stored as null, so the fragment receives a null caption.
		return getIntent(context, filename, null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setModuleName(getString(R.string.module_detail));
		setBackButton();
		
		String filename = getIntent().getStringExtra(ARG_IMAGE_NAME);
		String text = getIntent().getStringExtra(ARG_IMAGE_TEXT);
		
		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores the existing one, and adding again would stack a second copy.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction().add(R.id.middlelayout,
					PhotoStreamImageFragment.newInstance(filename, text)).commit();
		}
	}

	/**
	 * The action-button callbacks from BaseActivity are left empty, so these buttons do nothing on
	 * this screen.
	 */
	@Override public void onLeftActionButton1Click()
	{
	}

	@Override public void onLeftActionButton2Click()
	{
	}

	@Override public void onRightActionButton1Click()
	{
	}

	@Override public void onRightActionButton2Click()
	{
	}
}
