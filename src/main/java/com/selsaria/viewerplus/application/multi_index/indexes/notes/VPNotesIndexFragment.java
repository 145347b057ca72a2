/*
 * Shows the notes of the issue the issue manager currently holds as a plain ListView, fetched from
 * the catalog by that issue's catalog id and bound to VPNotesIndexAdapter2.
 */
package com.selsaria.viewerplus.application.multi_index.indexes.notes;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;

import java.util.List;

public class VPNotesIndexFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		VPApplication vpApp = VPApplication.getInstance();
		long issueId = vpApp.getIssueManager().getIssue().getCatalogItem().getId();
		List<INote> notes = vpApp.getCatalogManager().getCatalog().getIssueNotes(issueId);


		ListView listView = new ListView(getActivity()); 

		listView.setAdapter(new VPNotesIndexAdapter2(notes));
		listView.setDivider(null);
		// setDivider(null) also resets the divider height to zero, so the height has to be set
		// afterwards; this leaves a 2-pixel gap between rows with no line drawn.
		listView.setDividerHeight(2);
		
		return listView;
	}
}
