/*
 * Builds the rows of a single-level list of an issue's multimedia extras, one row per entry of the
 * list given to the constructor. getRow inflates a fresh row on each call and indents it by the
 * inherited level. It picks the icon and subtitle from the extra's type and restricted flag. It
 * then resolves the extra's page through the application's current issue, to show the page label
 * and tag the row with a zero-based page position. getChildCount reports the list size, and the
 * background ignores level, so every row has the same colour.
 */
package com.selsaria.viewerplus.application.multi_index.indexes.multimedia;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;

import java.util.List;

public class VPMultimediaSingleLevelIndexAdapter extends AbstractExpandableListViewAdapter {
	
	
private static final Logger log = LoggerFactory.getLogger(VPMultimediaSingleLevelIndexAdapter.class);
	
	private List<IExtra> data;
	
	// the row background color
	private static final int ROW_BACKGROUND_COLOR = 0xFFF3F4F6;
		
	/**
	 * Delegates with level 0, so rows get whatever indent the base class computes for level 0.
	 */
	public VPMultimediaSingleLevelIndexAdapter(List<IExtra> data) {
		this(data, 0);
	}
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so getChildCount follows later
	 * changes to it; level is an inherited field that getRow reads for the row's indent.
	 */
	private VPMultimediaSingleLevelIndexAdapter(List<IExtra> data, int level) {
		this.data = data;
		this.level = level;

	}

	@Override
	public View getRow(LinearLayout parent, int position) {
		
		LayoutInflater li = LayoutInflater.from(parent.getContext());
		// A new view is inflated on every call; no row is recycled.
		View row = li.inflate(R.layout.indexes_multimedia_list_item, null);
		
		row.setPadding(getRowIndentForLevel(parent.getContext(), level), 0, 0, 0);
		row.setBackgroundColor(getRowBackgroundColorForLevel(level));
		
		ImageButton	expandCellButton = (ImageButton) row.findViewById(R.id.expand_button);
		TextView subtitleTextView = (TextView) row.findViewById(R.id.subtitle_label);
		
		setupCellForExtraType(this.data.get(position).getExtraType(), expandCellButton, subtitleTextView, this.data.get(position).isRestricted());
		
		TextView title = (TextView) row.findViewById(R.id.title_label);
		title.setText(this.data.get(position).getTitle());

		// The page is looked up through the issue the issue manager currently holds, so the
		// extra's page id must belong to that issue; getPageForId is given that issue's catalog
		// id.
		long issueId = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem().getId();
		IPage page = VPApplication.getInstance().getIssueManager().getIssue().getPageForId(issueId, this.data.get(position).getPageId());

		// The tag is the page position minus one, e.g. a page at position 5 is tagged 4; when the
		// layout has an inner tag_view, it gets the same value, so either view can supply it.
		row.setTag(R.id.TAG_PAGE_POSITION, page.getPosition() - 1);
		View tagView = row.findViewById(R.id.tag_view);
		if (tagView!=null) {
			tagView.setTag(R.id.TAG_PAGE_POSITION, page.getPosition() - 1);
		}

		TextView pageNumber = (TextView) row.findViewById(R.id.page_label);
		// Concatenating with an empty string turns the label into a String whatever type it
		// returns.
		pageNumber.setText(page.getLabel()+"");
		
		return row;
	}
	
	
	@Override
	public int getChildCount() {
		return data.size();
	}

	// same background color for every level
	@Override
	protected int getRowBackgroundColorForLevel(int level) {
		return ROW_BACKGROUND_COLOR;
	}
	
	/**
	 * Chooses the icon and subtitle by an exact, case-sensitive match on the type string; a null
	 * type throws at the first equals call. Video, audio, attachment, digitest and unmatched types
	 * have a separate icon when restricted, while html and gallery use one icon regardless of
	 * isRestricted. Any unmatched type gets the generic multimedia icon and an empty subtitle.
	 */
	private void setupCellForExtraType(String extraType, ImageButton extraIcon, TextView cellSubtitle, boolean isRestricted) {
		
		log.debug("EXTRA TYPE: " + extraType);
			
		int iconId;
		String cellSubtitleString;
		
		if (extraType.equals("video")) { 					// video
			
			cellSubtitleString = extraIcon.getContext().getString(R.string.extra_type_video);
			
			if (isRestricted)		iconId = R.drawable.icon_extra_small_video_restricted;
			else					iconId = R.drawable.icon_extra_small_video;
			
		} else if (extraType.equals("audio")) { 			// audio
			
			cellSubtitleString = extraIcon.getContext().getString(R.string.extra_type_audio);
			
			if (isRestricted)		iconId = R.drawable.icon_extra_small_audio_restricted;
			else					iconId = R.drawable.icon_extra_small_audio;
			
		} else if (extraType.equals("fileAttachment")) {	// download
			
			cellSubtitleString = extraIcon.getContext().getString(R.string.extra_type_attachment);
			
			if (isRestricted)		iconId = R.drawable.icon_extra_small_download_restricted;
			else					iconId = R.drawable.icon_extra_small_download;
			
		} else if (extraType.equals("digitest")) {			// digitest
			
			// The only subtitle given as a literal rather than read from a string resource.
			cellSubtitleString = "Digitest";
			
			if (isRestricted)		iconId = R.drawable.icon_extra_small_esercizio_restricted;
			else					iconId = R.drawable.icon_extra_small_esercizio;
			
		} else if (extraType.equals("html")) { 				// link
			
			iconId = R.drawable.icon_extra_small_link;
			cellSubtitleString = extraIcon.getContext().getString(R.string.extra_type_link);
			
		} else if (extraType.equals("gallery")) { 			// gallery
			
			iconId = R.drawable.icon_extra_small_gallery;
			cellSubtitleString = extraIcon.getContext().getString(R.string.extra_type_gallery);
			
		} else {											// unevaluated extra		
			
			cellSubtitleString = "";
			
			if (isRestricted)		iconId = R.drawable.icon_extra_small_contenutomultimediale_restricted;
			else					iconId = R.drawable.icon_extra_small_contenutomultimediale;
			
		}
			
		extraIcon.setImageResource(iconId);
		cellSubtitle.setText(cellSubtitleString);
			
		}
}
