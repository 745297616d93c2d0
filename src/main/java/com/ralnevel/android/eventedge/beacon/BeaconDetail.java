package com.ralnevel.android.eventedge.beacon;

/**
 * The messages of a beacon and where it leads: nav_type 0 on enter, 1 on exit, 2 both; featureId
 * and rowId name the module and record its dialog opens.
 */
public class BeaconDetail {

	public int id;
	public String enterMessage;
	public String exitMessage;
	public int nav_type;
	public int featureId;
	public int rowId;
}
