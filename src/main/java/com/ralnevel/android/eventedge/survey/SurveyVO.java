package com.ralnevel.android.eventedge.survey;

/**
 * One survey as the survey start screen and the connected-survey list show it (a row of
 * event_survey_masters with its question count and whether the user has completed it).
 */
public class SurveyVO {

	private String survey_id;
	private String survey_title;
	private String survey_description;
	private String special_instructions;
	/** Number of questions, as the query's count column gives it. */
	private String noofque;
	private int featuredId;
	private boolean attended;
	private String created;
	private String modified;
	private String completedOn;
	/** Position of the survey in the list that shows it. */
	private int position;

	public String getSurvey_id() {
		return survey_id;
	}

	public void setSurvey_id(String survey_id) {
		this.survey_id = survey_id;
	}

	public String getSurvey_title() {
		return survey_title;
	}

	public void setSurvey_title(String survey_title) {
		this.survey_title = survey_title;
	}

	public String getSurvey_description() {
		return survey_description;
	}

	public void setSurvey_description(String survey_description) {
		this.survey_description = survey_description;
	}

	public String getSpecial_instructions() {
		return special_instructions;
	}

	public void setSpecial_instructions(String special_instructions) {
		this.special_instructions = special_instructions;
	}

	public String getNoofque() {
		return noofque;
	}

	public void setNoofque(String noofque) {
		this.noofque = noofque;
	}

	public int getFeaturedId() {
		return featuredId;
	}

	public void setFeaturedId(int featuredId) {
		this.featuredId = featuredId;
	}

	public boolean isAttended() {
		return attended;
	}

	public void setAttended(boolean attended) {
		this.attended = attended;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setModified(String modified) {
		this.modified = modified;
	}

	public void setCompletedOn(String completedOn) {
		this.completedOn = completedOn;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
