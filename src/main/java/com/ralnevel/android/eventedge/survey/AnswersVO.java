/*
 * Plain holder for one answer option, filled through setters with no checks on the values.
 */
package com.ralnevel.android.eventedge.survey;

/**
 * One answer option of a survey question (a row of event_survey_answers).
 */
public class AnswersVO {

	/**
	 * The id is kept as a String, as the row gives it.
	 */
	private String survey_answer_id;
	private String label;
	private String value;
	/**
	 * The order is stored as a String, as given, with no parsing to a number.
	 */
	private String order;
	private String parameter_1;
	private String parameter_2;

	public String getSurvey_answer_id() {
		return survey_answer_id;
	}

	public void setSurvey_answer_id(String survey_answer_id) {
		this.survey_answer_id = survey_answer_id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setOrder(String order) {
		this.order = order;
	}

	public void setParameter_1(String parameter_1) {
		this.parameter_1 = parameter_1;
	}

	public void setParameter_2(String parameter_2) {
		this.parameter_2 = parameter_2;
	}
}
