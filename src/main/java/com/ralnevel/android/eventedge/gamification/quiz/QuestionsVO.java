/*
 * Holds one survey question's settings, its answer options and the user's reply in the public
 * response field, and checks that reply against the question's required flag and its minimum and
 * maximum limits. isResponseValid returns null when the reply is acceptable, or else a localized
 * error message built from string resources. getResponse turns the same reply into a JSON object.
 * Both read response, so it must be set before either is called.
 */
package com.ralnevel.android.eventedge.gamification.quiz;

import android.content.Context;

import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionsVO {
	
	private String type_code;
	private String type_name;
	private String type_description;
	private String survey_question_id;
	private String question;
	private String question_instructions;
	private String default_value;
	private int page;
	private int order;
	private int visible;
	private int requiered;
	private int minimum_value;
	private int maximum_value;
	private ArrayList<AnswersVO> answers;
	/**
	 * Starts as an empty string, so the trim and split calls in validation work before any reply
	 * is entered.
	 */
	public String response = "";
	
	public String getType_code() {
		return type_code;
	}
	public void setType_code(String type_code) {
		this.type_code = type_code;
	}
	public String getSurvey_question_id() {
		return survey_question_id;
	}
	public void setSurvey_question_id(String survey_question_id) {
		this.survey_question_id = survey_question_id;
	}
	public String getQuestion() {
		return question;
	}
	public void setQuestion(String question) {
		this.question = question;
	}
	public String getQuestion_instructions() {
		return question_instructions;
	}
	public void setQuestion_instructions(String question_instructions) {
		this.question_instructions = question_instructions;
	}
	public String getDefault_value() {
		return default_value;
	}
	public void setDefault_value(String default_value) {
		this.default_value = default_value;
	}
	public int getPage() {
		return page;
	}
	public void setPage(int page) {
		this.page = page;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public int getVisible() {
		return visible;
	}
	public void setVisible(int visible) {
		this.visible = visible;
	}
	public int getRequiered() {
		return requiered;
	}
	public void setRequiered(int requiered) {
		this.requiered = requiered;
	}
	public int getMinimum_value() {
		return minimum_value;
	}
	public void setMinimum_value(int minimum_value) {
		this.minimum_value = minimum_value;
	}
	public int getMaximum_value() {
		return maximum_value;
	}
	public void setMaximum_value(int maximum_value) {
		this.maximum_value = maximum_value;
	}
	public String getType_name() {
		return type_name;
	}
	public void setType_name(String type_name) {
		this.type_name = type_name;
	}
	public String getType_description() {
		return type_description;
	}
	public void setType_description(String type_description) {
		this.type_description = type_description;
	}
	public ArrayList<AnswersVO> getAnswers() {
		return answers;
	}
	public void setAnswers(ArrayList<AnswersVO> answers) {
		this.answers = answers;
	}
	
	/**
	 * A blank reply to a question whose requiered value is 1 gives the compulsory message. A blank
	 * reply with requiered equal to 0 passes as null. Every other case, including a blank reply
	 * with any other requiered value, goes on to the limit checks.
	 */
	public String isResponseValid(Context context){
		if(getRequiered() == 1 && response.trim().length() <= 0){
			return context.getString(R.string.question_compulsory);
		}else if(!(getRequiered() == 0 && response.trim().length() == 0)){
			return validateResponse(context);
		}else{
			return null;
		}
	}
	
	private String validateResponse(Context context){
		String msg = null;
		// Limits count characters of the untrimmed reply, and a maximum of 0 means no upper limit.
		// With minimum 3 and maximum 10, "hello world" has 11 characters, so the exceed message
		// names 10.
		if(type_code.equals("multi_line_text") || type_code.equals("single_line_text")){
			if(response.length() >= minimum_value){
				if(maximum_value !=0 && response.length() > maximum_value){
					msg = context.getString(R.string.question_res_exceed_limit, maximum_value);
				}
			}else{
				msg = context.getString(R.string.question_min_char_limit, minimum_value);
			}
		}else if(type_code.equals("multiple_choice")){
			// Options are counted by splitting on commas: "a,b,c" gives 3, and an empty reply
			// still counts as 1.
			int count = response.split(",").length;
			if(count >= minimum_value){
				if(maximum_value != 0 && count > maximum_value){
					msg = context.getString(R.string.question_select_max_limit, maximum_value);
				}
			}else{
				msg = context.getString(R.string.question_select_min_option, minimum_value);
			}
		}
		// Type codes other than the three checked above get no limit checks and return null.
		return msg;
	}
	
	
	/**
	 * Gives an object with the keys question and value. A JSONException is only printed, so the
	 * object may come back with keys missing.
	 */
	public JSONObject getResponse(){
		JSONObject resObj= new JSONObject(); 
		try {
			resObj.put("question", survey_question_id);
			resObj.put("value", response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resObj;
	}
}
