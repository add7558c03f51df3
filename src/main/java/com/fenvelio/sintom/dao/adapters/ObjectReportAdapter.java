/*
 * Renders one row per object report. getView resolves the report's object, status title, report
 * type and author through the Repository and several datasources, and fills a grid with the
 * report's cached images. It then decides whether to show the incident-report answers, the
 * customer text and the internal text. Each lookup that returns null hides its label rather than
 * failing the row. The adapter requires its Context to be a MainActivity, because both the
 * repository and the internal-report configuration are fetched by casting to it. Tapping an image
 * opens ImageViewActivity with the image path.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.ImageViewActivity;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.dao.Contact;
import com.fenvelio.sintom.dao.IncidentReportListReportAnswer;
import com.fenvelio.sintom.dao.ObjectReport;
import com.fenvelio.sintom.dao.ObjectReportImage;
import com.fenvelio.sintom.dao.ReportStatusDefinition;
import com.fenvelio.sintom.dao.RoundType;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.datasources.ContactDatasource;
import com.fenvelio.sintom.dao.datasources.IncidentReportListReportAnswerDatasource;
import com.fenvelio.sintom.dao.datasources.ObjectReportImageDatasource;
import com.fenvelio.sintom.dao.datasources.ReportStatusDefinitionDatasource;
import com.fenvelio.sintom.dao.datasources.RoundTypeDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.controls.ExpandGridView;
import com.fenvelio.sintom.lib.controls.NoScrollListView;
import com.fenvelio.sintom.tools.Helper;

import java.io.File;
import java.util.List;

public class ObjectReportAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * May be null, in which case getCount returns 0, getItem returns null and getItemId returns 0.
     */
    private List<ObjectReport> objectReports;
    private final int mRowResourceId;

    public ObjectReportAdapter(Context context, int rowResourceId, List<ObjectReport> objectReports) {
        mContext = context;
        this.objectReports = objectReports;
        mRowResourceId = rowResourceId;
    }

    @Override
    public int getCount() {
        if(objectReports != null) {
            return objectReports.size();
        }else{
            return 0;
        }
    }

    @Override
    public ObjectReport getItem(int position) {
        if(objectReports != null) {
            return objectReports.get(position);
        }else{
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if(objectReports != null) {
            return objectReports.get(position).getId();
        }else{
            return 0;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // inflate the layout
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is ignored, so every visibility set
        // below applies to a fresh layout and nothing carries over from another report.
        View objectReportRowView = inflater.inflate(mRowResourceId, parent, false);

        TextView lblReportId = objectReportRowView.findViewById(R.id.cr_report_id);
        TextView lblObject = objectReportRowView.findViewById(R.id.cr_object);
        TextView lblReportDate = objectReportRowView.findViewById(R.id.cr_report_date);
        TextView lblReportType = objectReportRowView.findViewById(R.id.cr_report_type);
        TextView lblStatus = objectReportRowView.findViewById(R.id.cr_report_status);
        TextView lblSurveillant = objectReportRowView.findViewById(R.id.cr_report_surveillant);
        TextView lblCustomerReport = objectReportRowView.findViewById(R.id.cr_report_customer);
        TextView lblInternalReport = objectReportRowView.findViewById(R.id.cr_report_internal);
        TextView lblNoCustomer = objectReportRowView.findViewById(R.id.lbl_no_customer_report);
        TextView lblNoInternal = objectReportRowView.findViewById(R.id.lbl_no_internal_report);

        ObjectReport objectReport = getItem(position);
        if(objectReport != null) {
            // getRId is shown as the report number, and the same value keys the image and
            // incident-answer lookups further down.
            lblReportId.setText(Long.toString(objectReport.getRId()));

            // Converts the stored database date to "dd-MM-yyyy HH:mm:ss" for display.
            lblReportDate.setText(Helper.databaseDateToString("dd-MM-yyyy HH:mm:ss", objectReport.getReportDate()));

            // The fully qualified type name is needed because a bare Object would mean
            // java.lang.Object.
            com.fenvelio.sintom.dao.Object object = getRepository().getObjectByRid(objectReport.getObjectId());
            if(object != null) {
                lblObject.setText(object.getObjectNumber() + " - " + object.getObjectName());
                lblObject.setVisibility(View.VISIBLE);
            }else{
                lblObject.setVisibility(View.GONE);
            }

            ReportStatusDefinitionDatasource reportStatusDefinitionDatasource = new ReportStatusDefinitionDatasource(getRepository().getDatabase());
            // The status title comes from the definition matching the report's status value; an
            // unknown status hides the label.
            ReportStatusDefinition reportStatusDefinition = reportStatusDefinitionDatasource.getByStatus(objectReport.getStatus());
            if(reportStatusDefinition != null) {
                lblStatus.setText(reportStatusDefinition.getTitle());
                lblStatus.setVisibility(View.VISIBLE);
            } else {
                lblStatus.setVisibility(View.GONE);
            }

            RoundTypeDatasource rtds = new RoundTypeDatasource(getRepository().getDatabase());
            RoundType reportType = rtds.getReportType(objectReport.getReportType());
            if(reportType != null) {
                lblReportType.setText(reportType.getName());
                lblReportType.setVisibility(View.VISIBLE);
            }else{
                lblReportType.setVisibility(View.GONE);
            }

            ContactDatasource cds = new ContactDatasource(getRepository().getDatabase());
            Contact contact = cds.getContactByUserId(objectReport.getUserId());
            if(contact != null){
                // Contact.toString supplies the surveillant's display text.
                lblSurveillant.setText(contact.toString());
                lblSurveillant.setVisibility(View.VISIBLE);
            }else{
                lblSurveillant.setVisibility(View.GONE);
            }

            // Images
            ObjectReportImageDatasource irds = new ObjectReportImageDatasource(getRepository().getDatabase());
            // Fetches the report's images with 1 as the second argument. Only files already
            // present in the local reports cache folder are added to the grid, so images not on
            // disk simply don't appear.
            List<ObjectReportImage> reportImages = irds.getObjectReportImagesForReport(objectReport.getRId(), 1);
            EncryptedImageAdapter adapter = new EncryptedImageAdapter(mContext, R.layout.lv_image_item);

            if(reportImages != null) {
                // The reports cache folder is created when it does not exist yet, before each file
                // path is checked.
                String path = Helper.imagePath(mContext, "sintomcache/") + "reports/";
                File temp = new File(path);
                if(!temp.exists()) {
                    temp.mkdirs();
                }

                for(int i=0; i < reportImages.size(); i++) {
                    String imagePath = path + reportImages.get(i).getImageFilename();
                    temp = new File(imagePath);
                    if(temp.exists()) {
                        adapter.append(imagePath);
                    }
                }
            }
            ExpandGridView gridReportImages = objectReportRowView.findViewById(R.id.grid_report_images);
            gridReportImages.setAdapter(adapter);
            gridReportImages.setEmptyView(objectReportRowView.findViewById(R.id.empty_report_images));
            // The position parameter here is the tapped grid cell, shadowing getView's row
            // position. A preview opens only for items whose image path is non-empty.
            gridReportImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if(parent.getAdapter() instanceof  EncryptedImageAdapter) {
                        EncryptedImageAdapter encryptedImageAdapter = (EncryptedImageAdapter)parent.getAdapter();
                        EncryptedImageAdapter.ImageListHelper imageListHelper = (EncryptedImageAdapter.ImageListHelper)encryptedImageAdapter.getItem(position);
                        if(imageListHelper.getImage() != null && !imageListHelper.getImage().isEmpty()) {
                            previewImage(imageListHelper.getImage());
                        }
                    }
                }
            });
            gridReportImages.setExpanded(true);

            // Incident Report
            Setting setting = getRepository().getSetting("SETTING_INCIDENT_RAPPORT");
            // The incident section needs the SETTING_INCIDENT_RAPPORT setting to equal "1"
            // exactly. It also needs either an incident report list for this report type or at
            // least one stored answer for the report. With the setting on and neither present, it
            // stays hidden.
            View vwIncidentReport = objectReportRowView.findViewById(R.id.vw_incident_report);
            if(setting != null && setting.getValue().equals("1")) {

                IncidentReportListReportAnswerDatasource irlras = new IncidentReportListReportAnswerDatasource(getRepository().getDatabase());
                List<IncidentReportListReportAnswer> incidentReportListReportAnswerList = irlras.getByReportId(objectReport.getRId());

                if(getRepository().getIncidentReportListForReportWithType(objectReport.getReportType()) != null || (incidentReportListReportAnswerList != null && incidentReportListReportAnswerList.size() > 0)) {
                    vwIncidentReport.setVisibility(View.VISIBLE);

                    NoScrollListView lvIncidentReport = objectReportRowView.findViewById(R.id.listview_report_incident_report);
                    // The answer list is passed even when it is null or empty, which happens when
                    // only the report type's list qualified; the empty view is set for that case.
                    ObjectReportIncidentReportAdapter objectReportIncidentReportAdapter = new ObjectReportIncidentReportAdapter(mContext, R.layout.lv_object_report_incident_report, incidentReportListReportAnswerList);
                    lvIncidentReport.setAdapter(objectReportIncidentReportAdapter);
                    lvIncidentReport.setEmptyView(objectReportRowView.findViewById(R.id.empty_report_incident_report));
                }else {
                    vwIncidentReport.setVisibility(View.GONE);
                }
            }else{
                vwIncidentReport.setVisibility(View.GONE);
            }

            View vwCustomer = objectReportRowView.findViewById(R.id.vw_customer_report);
            // Customer text is rendered from HTML, and phone numbers in it then become tappable
            // links. An empty text hides the section and shows the no-customer label instead.
            if(!objectReport.getReportCustomer().isEmpty()) {
                vwCustomer.setVisibility(View.VISIBLE);

                lblNoCustomer.setVisibility(View.GONE);

                lblCustomerReport.setText(Html.fromHtml(objectReport.getReportCustomer()));
                Linkify.addLinks(lblCustomerReport, Linkify.PHONE_NUMBERS);
            }else{
                vwCustomer.setVisibility(View.GONE);
                lblNoCustomer.setVisibility(View.VISIBLE);
            }

            View vwInternal = objectReportRowView.findViewById(R.id.vw_internal_report);
            // Internal text is shown only when MainActivity's config reports a user report history
            // value of 2. For any other value, the internal section, its no-report label and its
            // spacer are all hidden. With value 2, an empty internal text shows the no-internal
            // label instead.
            if(((MainActivity)mContext).getConfig().getUserReportHistoryEnabled() == 2) {

                if(!objectReport.getReportInternal().isEmpty()) {
                    vwInternal.setVisibility(View.VISIBLE);

                    lblNoInternal.setVisibility(View.GONE);

                    lblInternalReport.setText(Html.fromHtml(objectReport.getReportInternal()));
                    Linkify.addLinks(lblInternalReport, Linkify.PHONE_NUMBERS);
                }else{
                    lblNoInternal.setVisibility(View.VISIBLE);

                    vwInternal.setVisibility(View.GONE);
                }

            }else{
                lblNoInternal.setVisibility(View.GONE);

                vwInternal.setVisibility(View.GONE);

                objectReportRowView.findViewById(R.id.vw_spacer_internal_report).setVisibility(View.GONE);
            }
        }

        return objectReportRowView;
    }

    /**
     * Passes only the file path to ImageViewActivity under the "image" key and starts it from the
     * adapter's Context.
     */
    private void previewImage(String imagePath) {
        Intent intentImage = new Intent(mContext, ImageViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("image", imagePath);
        intentImage.putExtras(bundle);
        mContext.startActivity(intentImage);
    }

    /**
     * Casts the Context to MainActivity on every call, so an adapter built with any other Context
     * throws ClassCastException as soon as a row is rendered.
     */
    private Repository getRepository(){
        return ((MainActivity)mContext).getRepository();
    }
}
