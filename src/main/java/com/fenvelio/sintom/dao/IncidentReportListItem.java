/*
 * Carries one question's definition as plain fields with getters and setters.
 * IncidentReportListAnswer reads these fields to decide visibility, the required state and which
 * validator applies.
 */
package com.fenvelio.sintom.dao;

import java.io.Serializable;

/**
 * @Description: This class represents a question in an IncidentReportList, including information
 * about the field type, required settings, order, and a default answer, if applicable.
 */

public class IncidentReportListItem implements Serializable {
    private long id;
    /**
     * Returned by IncidentReportListAnswer.getListItemId and sent as list_item_id.
     */
    private long rid;
    private long customId;
    private long listId;
    private String question;
    /**
     * Looked up through the Repository to get the field type that selects the validator.
     */
    private long fieldTypeId;
    /**
     * JSON text parsed by IncidentReportListAnswer. It must not be null there, and an empty string
     * means no options.
     */
    private String fieldTypeOptions;
    /**
     * 1 means required. IncidentReportListAnswer.setListItem may raise it to 1 when the options
     * contain use_required_when_empty=1.
     */
    private int required;
    /**
     * 1 makes IncidentReportListAnswer.isValidated pass the answer without any checks.
     */
    private int automatic;
    private int order;
    private String defaultAnswer;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRid() {
        return rid;
    }

    public void setRid(long rid) {
        this.rid = rid;
    }

    public long getCustomId() {
        return customId;
    }

    public void setCustomId(long customId) {
        this.customId = customId;
    }

    public long getListId() {
        return listId;
    }

    public void setListId(long listId) {
        this.listId = listId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public long getFieldTypeId() {
        return fieldTypeId;
    }

    public void setFieldTypeId(long fieldTypeId) {
        this.fieldTypeId = fieldTypeId;
    }

    public String getFieldTypeOptions() {
        return fieldTypeOptions;
    }

    public void setFieldTypeOptions(String fieldTypeOptions) {
        this.fieldTypeOptions = fieldTypeOptions;
    }

    public int getRequired() { return required; }

    public void setRequired(int required) { this.required = required; }

    public int getAutomatic() {
        return automatic;
    }

    public void setAutomatic(int automatic) {
        this.automatic = automatic;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getDefaultAnswer() {
        return defaultAnswer;
    }

    public void setDefaultAnswer(String defaultAnswer) {
        this.defaultAnswer = defaultAnswer;
    }
}
