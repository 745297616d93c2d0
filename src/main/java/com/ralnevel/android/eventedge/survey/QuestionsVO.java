/*
 * Holds one survey question, its limits and the user's answer text in response. It validates the
 * answer against those limits and turns the answer into JSON. isResponseValid handles the required
 * and empty cases first, then hands every other case to validateResponse. That method applies
 * character limits to text types and option-count limits to multiple_choice. getResponse pairs the
 * question id with the answer for sending.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Context;

import com.ralnevel.android.eventedge.world_food2017.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used for holding questions of different type.
 */
public class QuestionsVO {
    private String survey_question_id;
    private String question;
    private String question_instructions;
    private String default_value;
    private int page;
    private int order;
    private int visible;
    private int requiered;
    /**
     * For text types these limits count characters, and for multiple_choice they count options. A
     * maximum of 0 means there is no upper limit.
     */
    private int minimum_value;
    private int maximum_value;
    private String type_code;
    private String type_name;
    private String type_description;
    private ArrayList<AnswersVO> answers;
    /**
     * The answer text, starting as "". Multiple-choice answers are comma-separated, for example
     * "a,b". Validation reads this field directly.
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

    public void setAnswers(ArrayList<AnswersVO> answersVos) {
        this.answers = answersVos;
    }

    /**
     * Checks whether this response is valid or not
     *
     * @param context Context
     * @return null if valid. Error message will be returned when this response is invalid.
     */
    public String isResponseValid(Context context) {
        String errorMessage;
        // The empty test trims the answer, but the length checks in validateResponse use the
        // untrimmed response. A required answer of "  " fails here, while an optional empty answer
        // is valid without any type checks.
        if (getRequiered() == 1 && response.trim().length() <= 0)
            return context.getString(R.string.question_compulsory);
        else if (getRequiered() == 0 && response.trim().length() == 0)
            errorMessage = null;
        else
            errorMessage = validateResponse(context);
        return errorMessage;
    }


    /**
     * Checks the validity of the response according to its type.
     *
     * @param context Context
     * @return String message. It will return null if this response is valid.
     */
    private String validateResponse(Context context) {
        String errorMsg = null;
        // Example: for "hello" with a minimum of 3 and a maximum of 4, the length 5 passes the
        // minimum but exceeds the maximum, so the exceed-limit message is returned. Any type_code
        // other than the three checked here passes. type_code must be set before a non-empty
        // answer is validated.
        if (type_code.equals("multi_line_text") || type_code.equals("single_line_text")) {
            if (response.length() >= minimum_value) {
                if (maximum_value != 0) {
                    if (response.length() > maximum_value) {
                        errorMsg = context.getString(R.string.question_res_exceed_limit, maximum_value);
                    }
                }
            } else
                errorMsg = context.getString(R.string.question_min_char_limit, minimum_value);
        } else if (type_code.equals("multiple_choice")) {
            // The count is the number of comma-separated parts. For example, "a,b,c" with a
            // maximum of 2 gives 3 and returns the max-limit message.
            int count = response.split(",").length;
            if (count >= minimum_value) {
                if (maximum_value != 0) {
                    if (count > maximum_value) {
                        errorMsg = context.getString(R.string.question_select_max_limit, maximum_value);
                    }
                }
            } else
                errorMsg = context.getString(R.string.question_select_min_option, minimum_value);
        }
        return errorMsg;
    }

    /**
     * @return the question id and its response as a JSONObject
     */
    public JSONObject getResponse() {
        JSONObject json_question = new JSONObject();
        try {
            // If put throws, the error is printed and the JSON object is returned as built so far.
            json_question.put("question", survey_question_id);
            json_question.put("value", response);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_question;
    }
}
