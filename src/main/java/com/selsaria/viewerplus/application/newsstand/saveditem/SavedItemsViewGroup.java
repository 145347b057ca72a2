/*
 * Builds one reusable row of saved material for an issue: a bold magazine name, a label line and a
 * vertical list of tappable entries. Each of the four set methods starts with setHeader, which
 * also empties the entry list, so a recycled row never keeps the previous issue's entries. Each
 * entry is a plain TextView made in addEntry, and its click listener holds an issue id and a
 * reader page position. A tap runs openIssue, which resolves the catalog item under the current
 * app id, waits for the issue fetch and then starts the reader.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsController;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.BookmarkType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.enums.NoteContentType;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IBookmark;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.IHighlightedItem;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IArticle;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.utils.VPUtilities;

import java.util.List;

/**
 * Row of the saved-items screens for one issue: magazine name and issue label, then one line per
 * saved entry (binded page or article, bookmark, highlight, note). Tapping a page entry opens the
 * issue in the reader at that page; other entries open the issue.
 */
public class SavedItemsViewGroup extends LinearLayout {

	private static final Logger log = LoggerFactory.getLogger(SavedItemsViewGroup.class);

	private TextView magazineNameView;
	private TextView labelView;
	/**
	 * Holds only the entry lines; the two header views stay in place while this layout is rebuilt
	 * on every bind.
	 */
	private LinearLayout entriesLayout;

	public SavedItemsViewGroup(Context context) {
		super(context);
		setOrientation(VERTICAL);
		int padding = VPUtilities.dpToPx(context, 10);
		setPadding(padding, padding, padding, padding);

		magazineNameView = new TextView(context);
		magazineNameView.setTypeface(Typeface.DEFAULT_BOLD);
		magazineNameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		addView(magazineNameView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		labelView = new TextView(context);
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		entriesLayout = new LinearLayout(context);
		entriesLayout.setOrientation(VERTICAL);
		addView(entriesLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	private void setHeader(String magazineName, String label) {
		magazineNameView.setText(magazineName);
		labelView.setText(label);
		// Without this clear, rebinding a recycled row would add the new entries after the old
		// ones.
		entriesLayout.removeAllViews();
	}

	/**
	 * Pages and articles added to the binder.
	 */
	public void setBindedItems(String magazineName, String label, List<IPage> pages, List<IArticle> articles) {
		setHeader(magazineName, label);
		// Pages are listed before articles, and both lists must be non-null. Article entries pass
		// -1, so they open the issue without a starting page.
		for (IPage page : pages) {
			addPageEntry(page);
		}
		for (IArticle article : articles) {
			addEntry(article.getTitle(), article.getIssueId(), -1);
		}
	}

	/**
	 * Page and article bookmarks.
	 */
	public void setBookmarkItems(String magazineName, String label, List<IBookmark> bookmarks) {
		setHeader(magazineName, label);
		for (IBookmark bookmark : bookmarks) {
			// The bookmarked object is the page or the article the bookmark type names.
			Object bookmarked = bookmark.getObject(getContext());
			// The cast needs a PAGE bookmark to resolve to an IPage. For other types, anything
			// that is not an IArticle gets no entry.
			if (bookmark.getType() == BookmarkType.PAGE) {
				addPageEntry((IPage) bookmarked);
			} else if (bookmarked instanceof IArticle) {
				IArticle article = (IArticle) bookmarked;
				addEntry(article.getTitle(), article.getIssueId(), -1);
			}
		}
	}

	/**
	 * Highlighted entries of the issue; issueId is the issue they belong to.
	 */
	public void setHighlightsItems(String magazineName, String label, Long issueId, List<IHighlightedItem> highlights) {
		setHeader(magazineName, label);
		for (IHighlightedItem highlight : highlights) {
			addEntry(highlight.getTitle(), issueId, -1);
		}
	}

	/**
	 * Notes of the issue; voice notes are shown by name and text overlays are left out.
	 */
	public void setNotesItems(String magazineName, String label, List<INote> notes) {
		setHeader(magazineName, label);
		for (INote note : notes) {
			// Text overlays get no entry at all, so a list of only overlays leaves the row with
			// just its header.
			if (note.getNoteContentType() == NoteContentType.TEXTOVERLAY) {
				continue;
			}
			String text;
			if (note.getNoteContentType() == NoteContentType.AUDIO) {
				// Audio notes have no readable text, so they are listed under the vocal-note
				// string instead of their data.
				text = getResources().getString(R.string.vocal_note);
			} else {
				text = note.getData();
			}
			addEntry(text, note.getIssueId(), -1);
		}
	}

	/**
	 * Example: a page at position 3 with label iii shows the page string followed by " iii" and
	 * opens the reader at position 2.
	 */
	private void addPageEntry(IPage page) {
		// Reader positions are 0-based, page positions 1-based.
		addEntry(getResources().getString(R.string.page) + " " + page.getLabel(), page.getIssueId(), page.getPosition() - 1);
	}

	/**
	 * The issue id and page position are final, so each entry's listener keeps its own values
	 * after the loop moves on.
	 */
	private void addEntry(String text, final Long issueId, final int pagePosition) {
		TextView entry = new TextView(getContext());
		int padding = VPUtilities.dpToPx(getContext(), 6);
		entry.setPadding(padding, padding, padding, padding);
		entry.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		entry.setText(text);
		entry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openIssue(issueId, pagePosition);
			}
		});
		entriesLayout.addView(entry, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Loads the issue and opens it in the reader, at pagePosition when it is not negative.
	 */
	private void openIssue(Long issueId, final int pagePosition) {
		// The app id is read when the entry is tapped, not when the row was bound, and the
		// callback reuses it for the reader intent.
		final String appId = VPApplication.getInstance().getCatalogManager().getCurrentAppId();
		ICatalogItem item = VPApplication.getInstance().getCatalogManager().getCatalog().getIssue(appId, issueId, true);
		log.debug("open issue " + issueId + " at " + pagePosition);
		// The reader starts only after the fetch reports completion, and the intent uses the id of
		// the fetched issue's catalog item.
		VPApplication.getInstance().getIssueManager().fetchIssue(appId, item, new IssueFetchCompleteListener() {
			@Override
			public void onFetchComplete(IIssue issue) {
				Intent readerIntent = IssueActionsController.createReaderIntent(getContext(), appId,
						issue.getCatalogItem().getId());
				// Article, bookmark, highlight and note entries pass -1, which skips the extra; a
				// page entry at position 1 sends 0.
				if (pagePosition >= 0) {
					readerIntent.putExtra("pagePosition", pagePosition);
				}
				// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that
				// is not an Activity, so the flag is added only in that case.
				if (!(getContext() instanceof Activity)) {
					readerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				getContext().startActivity(readerIntent);
			}
		});
	}
}
