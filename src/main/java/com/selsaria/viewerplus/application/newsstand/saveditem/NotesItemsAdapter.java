/*
 * Lists catalog items as saved-notes rows, each row showing the item's magazine name, its label
 * and the notes the catalog holds for that item's id. Rows are SavedItemsViewGroup instances,
 * reused when the list hands one back.
 */
package com.selsaria.viewerplus.application.newsstand.saveditem;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.sources.applicationutils.wrapper.interfaces.INote;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;

import java.util.List;

public class NotesItemsAdapter extends ArrayAdapter<ICatalogItem> {

    private final static Logger log = LoggerFactory.getLogger(NotesItemsAdapter.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);
    private static final VPApplication mApplication = VPApplication.getInstance();

    public NotesItemsAdapter(Context context, int resource, List<ICatalogItem> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SavedItemsViewGroup mainLinearLayout;

        // A reused view is cast straight to SavedItemsViewGroup, so every view the list passes
        // back here must be one this adapter created.
        if (convertView == null) {
            mainLinearLayout = new SavedItemsViewGroup(parent.getContext());
        } else {
            mainLinearLayout = (SavedItemsViewGroup) convertView;
        }

        // Notes are read from the catalog again on every getView call, so a row shows the
        // catalog's current notes for that item id each time it is bound.
        List<INote> items = mApplication.getCatalogManager().getCatalog().getIssueNotes(getItem(position).getId());
        for(INote note : items) {
            log.verb("Note: " + note.getData() + " - issueId:" + note.getIssueId() + " - type: " + note.getNoteType());
        }
        mainLinearLayout.setNotesItems(getItem(position).getMagazineName(), getItem(position).getLabel(), items);

        return mainLinearLayout;
    }
}
