/*
 * Feeds a ListView with one row per note of the list given to the constructor, reusing recycled
 * rows through a ViewHolder kept in the row's default tag. Each row's icon and title come from the
 * note's content type and display mode. The page label and the keyed tags come from the note's
 * type, and page notes are resolved through the application's current issue. Text overlay notes
 * get a row whose three views are all hidden. The tags for issue id, page position and article id
 * carry the note's target for code that reads them back from the row.
 */
package com.selsaria.viewerplus.application.multi_index.indexes.notes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteDisplayMode;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.viewer.PageView;

import java.util.List;

public class VPNotesIndexAdapter2 extends BaseAdapter {
	
	private static final Logger log = LoggerFactory.getLogger(PageView.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);
	
	private List<INote> data;
	
	private static final int ROW_BACKGROUND_COLOR = 0xFFF3F4F6;
	
	/**
	 * Keeps a reference to the caller's list, so getCount reads its size live.
	 */
	public VPNotesIndexAdapter2(List<INote> data) {
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		NoteDisplayMode displayMode;
		
		ViewHolder holder = null;
		
		// Only a newly inflated row gets a holder and the background colour; a recycled row keeps
		// both from its first binding.
		if (convertView == null) {
			
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			convertView = li.inflate(R.layout.indexes_general_list_item, parent, false);
			
			holder = new ViewHolder();
			
			holder.expandCellButton = (ImageButton) convertView.findViewById(R.id.expand_button);
			holder.title = (TextView) convertView.findViewById(R.id.title_label);
			holder.pageNumber = (TextView) convertView.findViewById(R.id.page_label);
		
			convertView.setTag(holder);
			convertView.setBackgroundColor(ROW_BACKGROUND_COLOR);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// a recycled row may have been hidden by a text overlay note
		holder.expandCellButton.setVisibility(View.VISIBLE);
		holder.title.setVisibility(View.VISIBLE);
		holder.pageNumber.setVisibility(View.VISIBLE);
		
		INote note = data.get(position);
		
		// For text, audio and hyperlink notes, the FLOAT display mode picks the floating icon and
		// any other mode picks the punctual one. UNKNOWN and any unlisted value are handled the
		// same way: the note's data becomes the title and the icon is cleared, so a recycled row
		// does not keep the previous note's icon.
		switch (note.getNoteContentType()) {
		
			case TEXT:
				
				holder.title.setText(note.getData());
				
				displayMode = note.getDisplayMode();
				if (displayMode.equals(NoteDisplayMode.FLOAT)) 	holder.expandCellButton.setImageResource(R.drawable.icon_index_cell_note);
				else											holder.expandCellButton.setImageResource(R.drawable.icon_index_cell_note_punctual);
					
				break;
				
			case AUDIO:
				
				holder.title.setText(parent.getContext().getResources().getString(R.string.vocal_note));

				displayMode = note.getDisplayMode();
				if (displayMode.equals(NoteDisplayMode.FLOAT)) 	holder.expandCellButton.setImageResource(R.drawable.icon_index_cell_vocal_note);
				else											holder.expandCellButton.setImageResource(R.drawable.icon_index_cell_vocal_note_punctual);
				
				break;
				
			case HYPERLINK:
				
				holder.title.setText(note.getData());
				
				displayMode = note.getDisplayMode();
				if (displayMode.equals(NoteDisplayMode.FLOAT)) 	holder.expandCellButton.setImageResource(R.drawable.icon_index_cell_hyperlink);
				else											holder.expandCellButton.setImageResource(R.drawable.icon_index_cell_hyperlink_punctual);
				
				break;
			
			case TEXTOVERLAY:
				
				// All three views are hidden; the title text and icon are left as a recycled row
				// had them, only invisible.
				holder.expandCellButton.setVisibility(View.GONE);
				holder.title.setVisibility(View.GONE);
				holder.pageNumber.setVisibility(View.GONE);
				
				break;
				
			case UNKNOWN:
				
				holder.title.setText(note.getData());
				holder.expandCellButton.setImageDrawable(null);
				break;
			
			default:
				holder.title.setText(note.getData());
				holder.expandCellButton.setImageDrawable(null);
			
		}

		// Used below as a page id for PAGE notes and as an article id for ARTICLE notes.
		long objectId = data.get(position).getObjectId();
		
		long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
		// Every row gets the current issue's catalog id, whatever the note's type.
		convertView.setTag(R.id.TAG_ISSUE_ID, issueId);
		
		if (note.getNoteType().equals(NoteType.PAGE)) {

			IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, objectId);
			
			holder.pageNumber.setText(page.getLabel());
			
			// The page position minus one, e.g. a page at position 3 gives tag 2.
			convertView.setTag(R.id.TAG_PAGE_POSITION, page.getPosition() - 1);
			 
		} else if (note.getNoteType().equals(NoteType.ARTICLE)) {
			
			holder.pageNumber.setText("");
			// Cleared explicitly because a recycled row may still carry the page position set for
			// a page note.
			convertView.setTag(R.id.TAG_PAGE_POSITION, null);
			convertView.setTag(R.id.TAG_ARTICLE_ID, objectId);
			
		}
		
		return convertView;
	}
	
	/**
	 * Caches the three child views so that binding a recycled row needs no findViewById calls.
	 */
	private static class ViewHolder {
		ImageButton	expandCellButton;
		TextView title;
		TextView pageNumber;
	}
}
