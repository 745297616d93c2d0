package com.ralnevel.android.eventedge.dashboard;

/**
 * One banner of the dashboard's bottom bar (a row of event_deep_linking). main_type says what a
 * tap does: 0 nothing, 1 open link in a web view, otherwise open row raw_id of module feature_id.
 */
public class BottomBarVO {

	public int adbar_id;
	public int raw_id;
	public int feature_id;
	public String img;
	public String start_time;
	public String end_time;
	public String link;
	public int main_type;
	public String row_type;
}
