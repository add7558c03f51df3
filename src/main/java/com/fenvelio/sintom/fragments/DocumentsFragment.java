/*
 * Lists the documents of one object in four sections: relation documents and location documents,
 * each for two tabs. onCreateView takes the object id from saved state or the arguments.
 * updateDisplay then loads the object through the repository obtained in onAttach and titles each
 * section with a configured tab name or a fallback. It hides every section whose query is empty,
 * and hides the "no documents" notice when any section has items. Tapping an item downloads and
 * opens that document through DownloadManager.
 */
package com.fenvelio.sintom.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvelio.sintom.R;
import com.fenvelio.sintom.activities.MainActivity;
import com.fenvelio.sintom.bus.Bus;
import com.fenvelio.sintom.dao.RelationDocument;
import com.fenvelio.sintom.dao.Setting;
import com.fenvelio.sintom.dao.adapters.RelationDocumentAdapter;
import com.fenvelio.sintom.dao.datasources.RelationDocumentDatasource;
import com.fenvelio.sintom.db.Repository;
import com.fenvelio.sintom.lib.controls.NoScrollListView;
import com.fenvelio.sintom.lib.downloadManager.DownloadManager;
import com.fenvelio.sintom.tools.Log;

import java.lang.ref.WeakReference;
import java.util.List;

public class DocumentsFragment extends SintomFragment {

	private static final String TAG = "Documents";
	private NoScrollListView mListViewRelationDocument1;
	private NoScrollListView mListViewRelationDocument2;
	private NoScrollListView mListViewLocationDocument1;
	private NoScrollListView mListViewLocationDocument2;
	/**
	 * Stays 0 when neither saved state nor the arguments supply an id; the repository lookup then
	 * decides whether anything shows.
	 */
	private long mObjectId;
	private MainActivity mMainActivity;
	private Repository mRepository = null;
	private com.fenvelio.sintom.dao.Object mObject = null;
	private Bus mBus = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setType(18);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.documents_fragment, container, false);

		mListViewRelationDocument1 = view.findViewById(R.id.listview_relation_document1);
		mListViewLocationDocument1 = view.findViewById(R.id.listview_location_document1);
		mListViewRelationDocument2 = view.findViewById(R.id.listview_relation_document2);
		mListViewLocationDocument2 = view.findViewById(R.id.listview_location_document2);

		mObjectId = 0;

		// A saved id takes precedence over the one in the arguments.
		if (savedInstanceState != null && savedInstanceState.containsKey("object_id")) {
			mObjectId = savedInstanceState.getLong("object_id");
		}
		else {
			final Bundle bundle = getArguments();
			if (bundle.containsKey("object_id"))
				mObjectId = bundle.getLong("object_id");
		}

		// updateDisplay relies on mRepository and mMainActivity, which onAttach sets before
		// onCreateView runs.
		return updateDisplay(view);
	}

	@Override
	public void onAttach(@NonNull Context activity) {
		super.onAttach(activity);
		
		Log.i(TAG, "Attach");

		if (activity instanceof Activity) {
			mMainActivity = (MainActivity) activity;
			
			// Both are set only once, so a second attach keeps the first repository and does not
			// register on the bus twice.
			if (mRepository == null) {
				mRepository = mMainActivity.getRepository();
			}
			
			if (mBus == null) {
				mBus = mMainActivity.getMessageBus();
				mBus.register(this);
			}
		}
	}

	public com.fenvelio.sintom.dao.Object getCurrentObject() {
		return mObject;
	}

	private View updateDisplay(final View view) {
		Log.i(TAG, "Display object: " + mObjectId);
		
        // Each section title uses the configured tab name, or "Tab 1" or "Tab 2" when the setting
        // is absent.
        final Setting setting1 = mRepository.getSetting("SETTING_RELATION_TAB_1_NAME");
        final Setting setting2 = mRepository.getSetting("SETTING_RELATION_TAB_2_NAME");
        final Setting setting3 = mRepository.getSetting("SETTING_LOCATION_TAB_1_NAME");
        final Setting setting4 = mRepository.getSetting("SETTING_LOCATION_TAB_2_NAME");

        final TextView relationTxt1 = view.findViewById(R.id.txtRelationDocuments1);
        final String name1 = (setting1 != null) ? setting1.getValue() :  "Tab 1";
        relationTxt1.setText(mMainActivity.getString(R.string.txtRelationDocuments, name1));

        final TextView relationTxt2 = view.findViewById(R.id.txtRelationDocuments2);
        final String name2 = (setting2 != null) ? setting2.getValue() :  "Tab 2";
        relationTxt2.setText(mMainActivity.getString(R.string.txtRelationDocuments, name2));

        final TextView locationTxt1 = view.findViewById(R.id.txtLocationDocuments1);
        final String name3 = (setting3 != null) ? setting3.getValue() :  "Tab 1";
        locationTxt1.setText(mMainActivity.getString(R.string.txtLocationDocuments, name3));

        final TextView locationTxt2 = view.findViewById(R.id.txtLocationDocuments2);
        final String name4 = (setting4 != null) ? setting4.getValue() :  "Tab 2";
        locationTxt2.setText(mMainActivity.getString(R.string.txtLocationDocuments, name4));

		// Without an object, the titles are set but every section stays visible with an empty
		// list, and the no-documents notice stays shown.
		mObject = mRepository.getObject(mObjectId);
		if (mObject == null)
			return view;

		boolean hasDocuments = false;

		final long relationId = mObject.getRelationId();
		final long locationId = mObject.getLocationId();
		
		final RelationDocumentDatasource datasource = new RelationDocumentDatasource(mRepository.getDatabase());
		
		// Relation sections pass location 0, and location sections pass the object's location id.
		// The third argument is 1 or 2, pairing each query with the tab names above.
		List<RelationDocument> documents = datasource.getRelationLocationDocuments(relationId, 0, 1);
		if (documents == null || documents.isEmpty()) {
			view.findViewById(R.id.vwRelationDocuments1).setVisibility(View.GONE);
		}
		else {
		    final RelationDocumentAdapter relationAdapter = new RelationDocumentAdapter(getActivity(), R.layout.lv_document_item, documents);
		    mListViewRelationDocument1.setAdapter(relationAdapter);
			
		    // The item id from RelationDocumentAdapter is narrowed to int and used as the document
		    // id.
		    mListViewRelationDocument1.setOnItemClickListener( (parent, itemview, position, id) -> downloadAndOpen((int) id) );

		    hasDocuments = true;			
		}
		
		documents = datasource.getRelationLocationDocuments(relationId, 0, 2);
		if (documents == null || documents.isEmpty()) {
			view.findViewById(R.id.vwRelationDocuments2).setVisibility(View.GONE);
		}
		else {
		    final RelationDocumentAdapter relationAdapter = new RelationDocumentAdapter(getActivity(), R.layout.lv_document_item, documents);
		    mListViewRelationDocument2.setAdapter(relationAdapter);
			
		    mListViewRelationDocument2.setOnItemClickListener( (parent, itemview, position, id) -> downloadAndOpen((int) id) );

		    hasDocuments = true;		    
		}	

		documents = datasource.getRelationLocationDocuments(relationId, locationId, 1);
		if (documents == null || documents.isEmpty()) {
			view.findViewById(R.id.vwLocationDocuments1).setVisibility(View.GONE);
		}
		else {
		    final RelationDocumentAdapter locationAdapter = new RelationDocumentAdapter(getActivity(), R.layout.lv_document_item, documents);
		    mListViewLocationDocument1.setAdapter(locationAdapter);
			
		    mListViewLocationDocument1.setOnItemClickListener( (parent, itemview, position, id) -> downloadAndOpen((int) id) );
		    
		    hasDocuments = true;		    
		}

		documents = datasource.getRelationLocationDocuments(relationId, locationId, 2);
		if (documents == null || documents.isEmpty()) {
			view.findViewById(R.id.vwLocationDocuments2).setVisibility(View.GONE);
		}
		else {
		    final RelationDocumentAdapter locationAdapter = new RelationDocumentAdapter(getActivity(), R.layout.lv_document_item, documents);
		    mListViewLocationDocument2.setAdapter(locationAdapter);
			
		    mListViewLocationDocument2.setOnItemClickListener( (parent, itemview, position, id) -> downloadAndOpen((int) id) );
			
		    hasDocuments = true;		    
		}

		// The notice is hidden as soon as any one of the four sections has documents.
		if (hasDocuments) {
			view.findViewById(R.id.no_documents_found).setVisibility(View.GONE);
		}

		return view;
	}

	private void downloadAndOpen(final int documentId) {
		// Each tap builds its own DownloadManager, holding the activity only through a weak
		// reference.
		final DownloadManager downloadManager = new DownloadManager(new WeakReference<>(mMainActivity));
		downloadManager.downloadAndOpenDocument(documentId);
	}
	
	@Override
	public int getType() {
		return 18;
	}
}
