package com.ralnevel.android.eventedge.gamification.quiz;

/**
 * One answer option of a quiz question (a row of event_survey_answers). parameter_1 is "1" on the
 * correct answer.
 */
public class AnswersVO {

	private String survey_answer_id;
	private String label;
	private String parameter_1;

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

	public String getParameter_1() {
		return parameter_1;
	}

	public void setParameter_1(String parameter_1) {
		this.parameter_1 = parameter_1;
	}
}
