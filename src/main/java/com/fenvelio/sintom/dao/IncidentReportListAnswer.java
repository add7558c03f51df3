/*
 * Holds one answer to a list question and decides whether it passes that question's rules.
 * Attaching a list item through setListItem reads the item's JSON options, which can hide the
 * answer or force the item to required; after that, the id, custom id and question getters read
 * from the item. isValidated works through a fixed order of early exits: automatic, hidden, field
 * type lookup through the Repository, photo, shift transfer, required-but-empty, then checkbox.
 * Only after those does it hand off to a type-specific private validator, and on most paths it
 * records the outcome in isValid. getAsJson turns the answer into a JSON payload with URL-encoded
 * answer text, and a lazily built map carries extra per-view values.
 */
package com.fenvelio.sintom.dao;

import android.os.Build;

import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.tools.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description: This class contains the answers to questions in an IncidentReportList. It is used
 * to validate answers.
 */
public class IncidentReportListAnswer implements Serializable {
    public static final String TAG = "IncidentReportAnswer";
    private long id;
    private long rId;
    private long listId;
    private long listItemId;
    /**
     * Once set, this item overrides listItemId, customId and question in their getters.
     * isValidated and getAsJson dereference it, so it must be set before either is called.
     */
    private IncidentReportListItem listItem;
    private long customId;
    private long reportId;
    private long userId;
    private String question;
    /**
     * Starts as an empty string rather than null because isValidated calls isEmpty on it without a
     * null check.
     */
    private String answer = "";
    /**
     * For a CHECKBOX question, isValidated treats 1 as checked. A value of 0 together with an
     * empty answer makes it fill in the answer "Nee".
     */
    private long answerId = 0;
    private long roundId;
    private long listDayreportId;
    private String shiftGuid;
    private boolean isVisible = true; // Indicates if the question should be visible in the UI
    private boolean isValid = true; // Indicates if the answer's validation requirements have been met
    private boolean useRequiredWhenEmpty = false;
    private long overruleVisibility = 0;

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public void setListItemId(long listItemId) {
        this.listItemId = listItemId;
    }

    /**
     * Prefers the linked item's rid over the stored listItemId, so setListItemId has no visible
     * effect once a list item is set.
     */
    public long getListItemId() {
        if (this.listItem != null) {
            return this.listItem.getRid();
        }
        return this.listItemId;
    }

    public void setCustomId(long customId) {
        this.customId = customId;
    }

    /**
     * Same precedence as getListItemId: the linked item's custom id wins over the stored field.
     */
    public long getCustomId() {
        if (this.listItem != null) {
            return this.listItem.getCustomId();
        }
        return customId;
    }

    public IncidentReportListItem getListItem() {

        return listItem;
    }

    /**
     * The item and its options string must not be null, and an empty options string skips parsing.
     * invisible=1 hides this answer, which also clears it. use_required_when_empty=1 sets the flag
     * here and also marks the item object itself as required, so any other answer holding the same
     * item sees required=1 too.
     */
    public void setListItem(IncidentReportListItem listItem) {
        this.listItem = listItem;
        if(!this.listItem.getFieldTypeOptions().isEmpty()) {
            try {
                var json = new JSONObject(this.listItem.getFieldTypeOptions());
                if(json.has("invisible") && json.getInt("invisible") == 1) {
                    setIsVisible(false);
                }

                if(json.has("use_required_when_empty") && json.getInt("use_required_when_empty") == 1) {
                    setUseRequiredWhenEmpty(true);
                    getListItem().setRequired(1);
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    public String getAnswer() {
        return answer;
    }

    /**
     * A new answer counts as valid until isValidated runs again, which clears the result of an
     * earlier failed check.
     */
    public void setAnswer(String answer) {
        this.answer = answer;
        this.isValid = true;
    }

    public long getAnswerId() {
        return answerId;
    }

    public void setAnswerId(long answerId) {
        this.answerId = answerId;
    }

    public boolean getIsVisible() {
        return isVisible;
    }

    /**
     * Hiding clears both answerId and answer, so a hidden question does not keep its old answer.
     * Making it visible again does not restore them.
     */
    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
        if (!isVisible) {
            setAnswerId(0);
            setAnswer("");
        }
    }

    public long getOverruleVisibility() {
        return overruleVisibility;
    }

    public void setOverruleVisibility(long overruleVisibility) {
        this.overruleVisibility = overruleVisibility;
    }

    public void setUseRequiredWhenEmpty(boolean useRequiredWhenEmpty) {
        this.useRequiredWhenEmpty = useRequiredWhenEmpty;
    }

    public boolean getUseRequiredWhenEmpty() {
        return useRequiredWhenEmpty;
    }

    public boolean getIsValid() {
        return isValid;
    }

    /**
     * Returns whether the answer passes its question's rules and, on most paths, stores that
     * result in isValid. The Repository resolves the field type and, for photos, the owning list.
     * Order matters: automatic and hidden questions pass before any lookup, and the
     * required-but-empty check runs before the checkbox and per-type checks.
     */
    public boolean isValidated(Repository repository) {
        /**
         * Skip validation for automatically generated questions
         */
        if (this.listItem.getAutomatic() == 1) {
            isValid = true;
            return true;
        }

        if (!getIsVisible()) {
            isValid = true;
            return true;
        }

        // An unknown field type id fails validation outright, and isValid keeps its earlier value.
        IncidentReportFieldType type = repository.getIncidentReportFieldType(this.listItem.getFieldTypeId());
        if (type == null) {
            return false;
        }

        // A photo question only goes on to the later checks when its list's report flag is 1 or
        // the list cannot be found; otherwise it passes here.
        if (type.getType().equals("PHOTO")) {
            IncidentReportList list = repository.getDatabase().getIncidentReportList(listItem.getListId());
            if (list != null && list.getReport() != 1) {
                return true;
            }
        }

        /**
         * For 'shift transfer' questions, always return true; the required setting is ignored.
         */
        if (type.getType().equals("SHIFTTRANSFER")) {
            return true;
        }

        // Example: required=1 with answer "" fails here for every type that reaches this point,
        // CHECKBOX included.
        if (this.listItem.getRequired() == 1 && this.answer.isEmpty()) {
            isValid = false;
            return false;
        }

        // A required checkbox passes only with answerId 1. An optional unchecked one (answerId 0,
        // empty answer) gets "Nee" written into its answer. That skips the empty-answer exit
        // below, and it is this value that getAsJson later sends.
        if (type.getType() != null && type.getType().equals("CHECKBOX")) {
            if (this.listItem.getRequired() == 1 && this.answerId != 1) {
                isValid = false;
                return false;
            } else if (this.answerId == 0 && this.answer.isEmpty()) {
                this.answer = "Nee";
            }
        }

        // An empty optional answer needs no format checks and is valid.
        if (this.answer.isEmpty()) {
            isValid = true;
            return true;
        }

        // Without parsable options, no per-type validator runs, the answer passes, and isValid is
        // not updated.
        JSONObject fieldTypeOptions = null;
        if (!listItem.getFieldTypeOptions().isEmpty()) {
            try {
                fieldTypeOptions = new JSONObject(listItem.getFieldTypeOptions());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }

        boolean valid = true;
        if (fieldTypeOptions != null) {
            // Types without a case here, such as CHECKBOX or PHOTO, keep valid = true.
            switch (type.getType()) {
                case "INTEGER":
                    valid = validateInteger(this.answer, fieldTypeOptions);
                    break;
                case "TEXT":
                    valid = validateText(this.answer, fieldTypeOptions);
                    break;
                case "CHOICE":
                    valid = validateChoice(this.answer, fieldTypeOptions);
                    break;
                case "DOUBLE_CHOICE":
                    valid = validateDoubleChoice(this.answer, fieldTypeOptions);
                    break;
            }
            isValid = valid;
        }

        return valid;
    }

    /**
     * Example: options {"min":1,"max":10} reject "0" and "12" and accept "7". An answer that is
     * not an integer, such as "7.5", fails instead of throwing, and so does a min or max that is
     * not a number.
     */
    private boolean validateInteger(String answer, JSONObject fieldTypeOptions) {
        try {
            int parsedAnswer = Integer.parseInt(answer);
            if (fieldTypeOptions.has("min")) {
                if (fieldTypeOptions.getInt("min") > parsedAnswer) {
                    return false;
                }
            }
            if (fieldTypeOptions.has("max")) {
                if (fieldTypeOptions.getInt("max") < parsedAnswer) {
                    return false;
                }
            }

            return true;
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }

    }

    /**
     * Example: max_length 5 rejects "hello!" (6 characters). A max_length that is not a number
     * fails validation.
     */
    private boolean validateText(String answer, JSONObject fieldTypeOptions) {
        try {
            if(fieldTypeOptions.has("max_length")) {
                int maxLength = fieldTypeOptions.getInt("max_length");
                if(answer.length() > maxLength)
                    return false;
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Only required questions are checked. Choices come from options.answers if present, otherwise
     * from the options object itself. With no choices anything passes; otherwise the answer must
     * not equal "maak een keuze" in any letter case. A parse error here lets the answer pass.
     */
    private boolean validateChoice(String answer, JSONObject fieldTypeOptions) {
        if (this.getListItem().getRequired() == 1) {
            try {
                JSONObject answersJson = fieldTypeOptions.has("answers") ? fieldTypeOptions.getJSONObject("answers") : fieldTypeOptions;
                if (answersJson.length() == 0) return true;
                return !answer.equalsIgnoreCase("maak een keuze");
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                return true;
            }
        }

        return true;
    }

    /**
     * The answer is itself a JSON object with answer, answerId and subAnswer strings. Example:
     * {"answer":"A","answerId":"3","subAnswer":"maak een keuze"} fails when the choice with id "3"
     * has a sub key, and passes when that choice has none. Unlike validateChoice, a malformed
     * answer or a missing key fails.
     */
    private boolean validateDoubleChoice(String answer, JSONObject fieldTypeOptions) {
        if (this.getListItem().getRequired() == 1) {
            try {
                JSONObject answersJson = fieldTypeOptions.has("answers") ? fieldTypeOptions.getJSONObject("answers") : fieldTypeOptions;
                if (answersJson.length() == 0) return true;
                JSONObject jsonAnswer = new JSONObject(answer);
                if (jsonAnswer.getString("answer").equalsIgnoreCase("maak een keuze")) {
                    return false;
                }

                JSONObject propertyObject = searchJSONObjectForObjectWithPropertyValue(answersJson, "id", jsonAnswer.getString("answerId"));
                if (propertyObject != null && propertyObject.has("sub")) {
                    if (jsonAnswer.getString("subAnswer").equalsIgnoreCase("maak een keuze")) {
                        return false;
                    }
                }

            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                return false;
            }
        }
        return true;
    }

    /**
     * Scans only the direct children of jsonObject and skips values that are not objects. Returns
     * the first child, in key iteration order, whose property read as a string equals value, or
     * null on no match or null input. A numeric id matches too, because optString turns 3 into
     * "3".
     */
    private JSONObject searchJSONObjectForObjectWithPropertyValue(JSONObject jsonObject, String property, String value) {
        if (jsonObject != null) {
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject object = jsonObject.optJSONObject(key);
                if (object != null && object.has(property) && object.optString(property).equals(value)) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * Builds the payload for this answer. The ids come through the item-preferring getters and the
     * question comes straight from the list item, which therefore must be set. The answer text is
     * URL-encoded as UTF-8, so "a b&c" becomes "a+b%26c".
     */
    public JSONObject getAsJson() {
        var json = new JSONObject();
        try {
            json.put("list_id", getListId());
            json.put("list_item_id", getListItemId());
            json.put("custom_id", getCustomId());
            json.put("question", getListItem().getQuestion());

            // From API 33 on, the Charset overload of URLEncoder.encode is used. Older devices use
            // the String overload, whose checked UnsupportedEncodingException cannot occur for
            // UTF-8 and is rethrown unchecked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                json.put("answer", URLEncoder.encode(getAnswer(), StandardCharsets.UTF_8));
            } else {
                json.put("answer", URLEncoder.encode(getAnswer(), "UTF-8"));
            }

            json.put("answer_id", getAnswerId());

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return json;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getrId() {
        return rId;
    }

    public void setrId(long rId) {
        this.rId = rId;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Returns the linked item's question when one is set, ignoring the stored question.
     */
    public String getQuestion() {
        if (this.listItem != null) {
            return listItem.getQuestion();
        }
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public long getRoundId() {
        return roundId;
    }

    public void setRoundId(long roundId) {
        this.roundId = roundId;
    }

    public long getListDayreportId() {
        return listDayreportId;
    }

    public void setListDayreportId(long listDayreportId) {
        this.listDayreportId = listDayreportId;
    }

    public String getShiftGuid() {
        return shiftGuid;
    }

    public void setShiftGuid(String shiftGuid) {
        this.shiftGuid = shiftGuid;
    }

    /**
     * Custom values per section, so you're able to keep track of values that aren't stored
     * in the object itself.
     */
    private Map<String, java.lang.Object> viewProps;

    /**
     * Creates the map on first use, so an answer that never stores a view value carries none.
     * Storing the same name again replaces the earlier value.
     */
    public void setViewProp(String name, java.lang.Object object) {
        if (this.viewProps == null) {
            this.viewProps = new HashMap<>();
        }
        this.viewProps.put(name, object);
    }

    /**
     * Returns null both for a missing name and for a name stored with a null value, so callers
     * cannot tell the two apart.
     */
    public java.lang.Object getViewProp(String name) {
        if (this.viewProps != null && this.viewProps.containsKey(name))
            return this.viewProps.get(name);
        return null;
    }

}
