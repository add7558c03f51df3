/*
 * Shows a list of relation documents, one row per document with its name and creation date. Rows
 * are inflated fresh in getView, and setItems swaps the backing list by reference.
 */
package com.fenvelio.sintom.dao.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.dao.RelationDocument;
import com.fenvelio.sintom.tools.Helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RelationDocumentAdapter extends BaseAdapter {
    private final Context mContext;
    private final int mRowResourceId;
    /**
     * The initial empty list is replaced by the constructor argument, so getCount and getItem work
     * on whatever list the caller passed in.
     */
    private List<RelationDocument> mDocumentList = new ArrayList<>();

    public RelationDocumentAdapter(Context context, int rowResourceId, List<RelationDocument> documentList) {
        this.mContext = context;
        this.mDocumentList = documentList;
        this.mRowResourceId = rowResourceId;
    }

    @Override
    public int getCount() {
        return mDocumentList.size();
    }

    @Override
    public RelationDocument getItem(int position) {
        return mDocumentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mDocumentList != null ? mDocumentList.get(position).getDid() : 0;
    }

    /**
     * Only replaces the list reference; the list view shows the new items after
     * notifyDataSetChanged is called on this adapter.
     */
    public void setItems(ArrayList<RelationDocument> documentList) {
        this.mDocumentList = documentList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(mRowResourceId, parent, false);
        TextView documentName = rowView.findViewById(R.id.document_name);
        TextView documentDate = rowView.findViewById(R.id.document_date);

        RelationDocument relationDocument = getItem(position);

        if (relationDocument != null) {
            documentName.setText(relationDocument.getName());

            // The creation date is parsed with the yyyy-MM-dd HH:mm:ss pattern and shown day
            // first; when parsing yields null, the date view is set to GONE so it takes no space
            // in the row.
            Date date = Helper.strToDate("yyyy-MM-dd HH:mm:ss", relationDocument.getCreationDate());

            if (date != null) {
                documentDate.setText(Helper.dateToString("dd-MM-yyyy HH:mm:ss", date));
            } else {
                rowView.findViewById(R.id.document_date).setVisibility(View.GONE);
            }
        }
        return rowView;
    }
}
