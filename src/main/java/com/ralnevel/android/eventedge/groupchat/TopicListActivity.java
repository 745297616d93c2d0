/*
 * Lists the topics of one group, whose JSON arrives under "arg_data", inside the base activity's
 * middle content. onCreate builds the search bar and the "add" action, reads the group name and
 * id, and adds a TopicListFragment that receives the same extras. Search and clear calls go
 * straight to that fragment. Tapping add opens TopicAddActivity with the group JSON, and any OK
 * result reloads the list from the top.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomSearchView;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TopicListActivity extends BaseActivity implements
        CustomSearchView.SearchViewListener {
	/**
	 * Extras key holding the group JSON; the code below also uses the literal string.
	 */
	public static final String ARG_DATA = "arg_data";

	private CustomSearchView searchView;
	private TopicListFragment topicListFragment;
	private View view;

	private String groupId;
	JSONObject group;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		view = inflater.inflate(R.layout.topic_list, getMiddleContent());

		setHomeButton();
		setBackButton();
		startFlipping();

		searchView = (CustomSearchView) view.findViewById(R.id.customSearchView);
		searchView.setHint(getString(R.string.search_hint, getString(R.string.topic)));
		searchView.setSortEnable(false);
		searchView.setIncrementalSearch(false);
		searchView.setSearchListener(this);

		// Resolves the themed add icon to a drawable id; getResourceId yields -1 if the attribute
		// is unresolved. The TypedArray must be recycled after reading.
		final TypedArray a = getTheme().obtainStyledAttributes(new int[]{R.attr.ic_action_add_new});
		final int actionButtonResId = a.getResourceId(0, -1);
		a.recycle();
		txtRightText.setCompoundDrawablesWithIntrinsicBounds(new PressedEffectStateListDrawable(getResources().getDrawable(actionButtonResId), Color.GRAY),
                null, null, null);
		setRightActionTextVisible(true);

		Bundle extras = getIntent().getExtras();

		try {
			group = new JSONObject(extras.getString("arg_data"));

			if (group != null)
				setModuleName(group.optString("group_name"));
			else
				setModuleName(getString(R.string.topic_list));

            groupId = group.optString("group_id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		txtRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TopicListActivity.this, TopicAddActivity.class);
				// Forwards the same group JSON so the new topic is created in this group; request
				// code 0.
				intent.putExtra("arg_data", group.toString());
				startActivityForResult(intent, 0);
			}
		});

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		topicListFragment = new TopicListFragment();

		if (extras != null) {
			if (extras.containsKey("arg_data")) {
				// The fragment gets the whole extras bundle, so it sees the same "arg_data" group
				// JSON.
				topicListFragment.setArguments(extras);
			}
		}
		// After a recreation the manager has restored the list; that one is kept.
		if (savedInstanceState == null)
			ft.add(R.id.topic_content, topicListFragment).commit();
		else
			topicListFragment = (TopicListFragment) getSupportFragmentManager().findFragmentById(R.id.topic_content);

		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put("group_id", String.valueOf(groupId));
		FlurryAgent.logEvent("TopicNum", parameters);
		AnalyticsUtil.logEvent("TopicNum", parameters);
	}

	@Override
	protected void onResume() {

		super.onResume();

	}

	public void doFinish() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result, which in practice comes from the add-topic screen, reloads the list from
		// the top.
		if (RESULT_OK == resultCode) {
			topicListFragment.refreshFromTop(Constants.Load.New);
		}

	}

	@Override
	public void onRightActionButton1Click() {

	}

	@Override
	public void onRightActionButton2Click() {

	}

	@Override
	public void onLeftActionButton1Click() {

	}

	@Override
	public void onLeftActionButton2Click() {

	}

	public void setErrorView() {
		// inflate returned the middle-content container, so this replaces the whole screen body
		// with an ErrorView.
		if (view != null) {
			ViewGroup vg = (ViewGroup) view;
			vg.removeAllViews();
			vg.addView(new ErrorView(this));
		}
	}

	@Override
	public void onSearch(CharSequence text, int sortingPosition) {
		// The query is passed untrimmed; clearing passes an empty string to reset the list.
		topicListFragment.search(text.toString());
	}

	@Override
	public void onSort(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onSeachClear() {
		topicListFragment.search("");
	}
}
