/*
 * Builds a search screen by inflating the search layout into the base activity's middle area,
 * configuring the search view and placing a UniversalSearchListFragment that starts with empty
 * search text. Each keystroke reported to onSearch restarts a 400 ms timer. When the timer fires,
 * it sends MSG_SEARCH to the handler, which reloads the fragment with the search view's current
 * text. The onCreate order matters: init inflates the view that findAllvViews reads, and setValues
 * adds the fragment under the tag that later reloads look up.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;

import java.util.Timer;
import java.util.TimerTask;

public class UniversalSearchActivity extends BaseActivity implements
		CustomSearchView.SearchViewListener {

	private static final int MSG_SEARCH = 1;
	private CustomSearchView searchView;
	private View view;
	/**
	 * Created during construction, so handleMessage runs on the thread that builds the activity;
	 * this lets timer-thread callbacks reach the views and fragment safely.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SEARCH:
				// The timer can fire after closing has started, so the reload is skipped once the
				// activity is finishing.
				if (!isFinishing())
					reLoadUniversalSearchListFragment(searchView.getText()
							.toString());
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Holds the pending debounce timer; it is replaced on every keystroke and cancelled in
	 * onPause.
	 */
	private Timer timer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
		findAllvViews();
		setListeners();
		setValues();

	}

	private void init() {

		// Sets the view field that findAllvViews searches, so this must run first.
		view=inflater.inflate(R.layout.universal_search_main,
				getMiddleContent());

		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setModuleName(R.string.module_universal_search_title);

	}

	private void findAllvViews() {
		searchView = (CustomSearchView)view. findViewById(R.id.customSearchView);
	}

	private void setListeners() {
		searchView.setHint(getString(R.string.module_universal_search_title));
		searchView.setSortEnable(false);
		searchView.setSearchListener(this);

	}

	private void setValues() {
		searchView.getSearchBox().requestFocus();
		Bundle b = new Bundle();
		b.putString("searchText", "");
		UniversalSearchListFragment fragment = new UniversalSearchListFragment();
		fragment.setArguments(b);
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// This tag is the only way reLoadUniversalSearchListFragment finds the fragment again.
		ft.replace(R.id.content, fragment,
				UniversalSearchListFragment.TAG);
	
		ft.commit();

	}

	private void reLoadUniversalSearchListFragment(String s) {
		// Whitespace-only text such as "  " trims to length 0, so it empties the list instead of
		// running a query.
		if (s.trim().length() > 0) {
			Bundle b = new Bundle();
			b.putString("searchText", s);
			((UniversalSearchListFragment) getSupportFragmentManager()
					.findFragmentByTag(UniversalSearchListFragment.TAG)).load(true,
					b);
		} else {
			((UniversalSearchListFragment) getSupportFragmentManager()
					.findFragmentByTag(UniversalSearchListFragment.TAG))
					.setEmptyAdapter();
		}

	}

	@Override
	public void onLeftActionButton1Click() {

		hideKeyBoard(searchView.getWindowToken());

		// Give the keyboard time to hide before closing the screen
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				handler.post(new Runnable() {

					@Override
					public void run() {
					 finish();
						
					}
					
				});
			}
		}).start();

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	protected int getEnterAnimation() {
		return R.anim.slide_in_left;
	}

	@Override
	protected int getExitAnimation() {
		return R.anim.slide_out_right;
	}

	@Override
	public void onSearch(CharSequence s, int sortingPosition) {

		// Debounce typing: search only after a short pause
		if (timer != null) {
			timer.cancel();
		}

		// A cancelled Timer cannot be scheduled again, so a new one is made each time; typing "a"
		// then "b" within 400 ms cancels the first, and only one search runs, 400 ms after "b".
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(MSG_SEARCH);
			}
		}, 400);

	}

	@Override
	public void onSeachClear() {

	}

	@Override
	public void onSort(AdapterView<?> apdaterView, View selectedView,
			int position, long id) {

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Stops a pending search from firing while the screen is paused.
		if (timer != null) {
			timer.cancel();
		}

	}

}
