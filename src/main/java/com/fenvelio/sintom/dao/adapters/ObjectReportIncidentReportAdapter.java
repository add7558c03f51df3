/*
 * Builds one list row per incident report answer: a dated title plus a table of
 * question-and-answer pairs loaded from the database for that report. Each getView call inflates a
 * fresh row and queries the answers by report id and day report id. It then turns each stored
 * answer into display text, decoding it as JSON when it parses and using it unchanged otherwise.
 * The list given to the constructor is held by reference, and a null list reads as empty.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.IncidentReportListAnswer;
import com.fenvelio.sintom.dao.IncidentReportListReportAnswer;
import com.fenvelio.sintom.dao.datasources.IncidentReportListAnswerDatasource;
import com.fenvelio.sintom.lib.controls.SintomTextView;
import com.fenvelio.sintom.tools.Helper;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectReportIncidentReportAdapter extends BaseAdapter {
    private final Context mContext;
    private final int mRowResourceId;
    private List<IncidentReportListReportAnswer> incidentReports;


    @Override
    public int getCount() {
        return incidentReports != null ? incidentReports.size() : 0;
    }

    @Override
    public IncidentReportListReportAnswer getItem(int position) {
        return incidentReports != null ? incidentReports.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return incidentReports != null ? incidentReports.get(position).getId() : 0;
    }

    public ObjectReportIncidentReportAdapter(Context context, int rowResourceId, List<IncidentReportListReportAnswer> incidentReports) {
        this.mContext = context;
        this.mRowResourceId = rowResourceId;
        this.incidentReports = incidentReports;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so the answer table
        // starts empty each time and the rows added below are not added twice.
        View rowView = inflater.inflate(mRowResourceId, parent, false);

        TextView lblName = rowView.findViewById(R.id.lbl_report_ir_name);

        IncidentReportListReportAnswer incidentReportAnswer = getItem(position);

        // Set name
        String name = "IR - " + Helper.databaseDateToString("dd-MM-yyyy HH:mm:ss", incidentReportAnswer.getReportDate());
        lblName.setText(name);

        TableLayout answers = rowView.findViewById(R.id.tbl_incident_report_answers);

        // Fill the incidents rows with incidentanswers
        IncidentReportListAnswerDatasource irlaDs = new IncidentReportListAnswerDatasource(((MainActivity) mContext).getRepository().getDatabase());
        List<IncidentReportListAnswer> incidentReportAnswers = irlaDs.getAllByReportAndDayreportId(incidentReportAnswer.getReportId(), incidentReportAnswer.getDayReportId());

        // A null or empty result shows a single row with the no-incident-report text in place of
        // the answer table.
        if (incidentReportAnswers != null && incidentReportAnswers.size() > 0) {

            for (int i = 0; i < incidentReportAnswers.size(); i++) {
                // Add the textviews
                TableRow row = new TableRow(mContext);
                TextView question = new TextView(mContext);
                question.setSingleLine(true);
                SintomTextView answer = new SintomTextView(mContext);
                answer.setPadding(10, 0, 0, 0);
                answer.setSingleLine(false);

                question.setText(incidentReportAnswers.get(i).getQuestion());
                String answerText = "";
                // Check if the value is json. If so decode it.
                try {
                    // For example {"answer":"Yes","subAnswer":"Door"} becomes "Yes - Door". A JSON
                    // object with only subAnswer gives " - Door", and one with neither key gives
                    // an empty string. Text that is not a JSON object throws JSONException and is
                    // shown unchanged.
                    JSONObject jsonObject = new JSONObject(incidentReportAnswers.get(i).getAnswer());
                    if (jsonObject.has("answer")) {
                        answerText = jsonObject.getString("answer");
                    }
                    if (jsonObject.has("subAnswer")) {
                        answerText += " - " + jsonObject.getString("subAnswer");
                    }
                } catch (JSONException e) {
                    answerText = incidentReportAnswers.get(i).getAnswer();
                }
                // The answer text is rendered as HTML, so tags in the stored answer are applied as
                // formatting instead of appearing literally.
                answer.setText(Html.fromHtml(answerText));

                row.addView(question);
                row.addView(answer);
                answers.addView(row);
            }
        } else {
            TableRow row = new TableRow(mContext);
            TextView question = new TextView(mContext);
            question.setText(R.string.txt_report_no_incident_report);
            row.addView(question);
            answers.addView(row);
        }

        return rowView;
    }
}
