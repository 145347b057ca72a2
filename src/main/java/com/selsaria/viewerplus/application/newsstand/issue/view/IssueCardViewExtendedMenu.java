/*
 * Variant of the issue card whose options menu is built from another menu resource, with its
 * delete and interrupt entries adjusted to the last applied issue state; taps on its cover are
 * ignored. The single interrupt entry changes its title and its action by state: cancel while
 * downloading, interrupt while readable, resume when incomplete. Because the menu is rebuilt on
 * each options click, it reflects mCurrentIssueState at that moment.
 */
package com.selsaria.viewerplus.application.newsstand.issue.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueState;

public class IssueCardViewExtendedMenu extends IssueCardView {

    /**
     * Alternative titles for the one interrupt_download entry; the state picks which one is shown.
     */
    private static final int BUTTON_CANCEL_RES = R.string.cancel_button;
    private static final int BUTTON_INTERRUPT_RES = R.string.interrupt_button;
    private static final int BUTTON_RESUME_RES = R.string.resume_button;

    public IssueCardViewExtendedMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IssueCardViewExtendedMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCardViewExtendedMenu(Context context) {
        super(context);
    }

    @Override
    protected PopupMenu onCreateIssueOptionsMenu(View v) {
        final PopupMenu popupMenu = new PopupMenu(getContext(), issueOptionsButton);
        popupMenu.getMenuInflater()
                .inflate(R.menu.issue_grid_options_menu, popupMenu.getMenu());

        MenuItem deleteMenuItem = null;
        MenuItem interruptMenuItem = null;

        // Finds the two adjustable entries by id among the menu's top-level items.
        for (int i = 0; i < popupMenu.getMenu().size(); i++) {
            MenuItem item = popupMenu.getMenu().getItem(i);
            if (item.getItemId() == R.id.delete_issue) {
                deleteMenuItem = item;
            } else if (item.getItemId() == R.id.interrupt_download) {
                interruptMenuItem = item;
            }
        }

        // If either entry is missing from the menu resource, no state adjustment is made and both
        // keep their resource defaults.
        if (interruptMenuItem != null && deleteMenuItem != null) {

            switch (mCurrentIssueState) {
                case DELETING:
                    interruptMenuItem.setVisible(false);
                    deleteMenuItem.setVisible(true);
                    deleteMenuItem.setEnabled(false);
                    break;
                case NEED_UPDATE:
                case DOWNLOADED:
                    interruptMenuItem.setVisible(false);
                    deleteMenuItem.setVisible(true);
                    deleteMenuItem.setEnabled(true);
                    break;
                // During a download, deleting is shown but disabled, and the interrupt entry acts
                // as cancel.
                case DOWNLOADING:
                    deleteMenuItem.setVisible(true);
                    deleteMenuItem.setEnabled(false);

                    interruptMenuItem.setVisible(true);
                    interruptMenuItem.setTitle(BUTTON_CANCEL_RES);
                    break;
                case FREE:
                    deleteMenuItem.setVisible(false);
                    interruptMenuItem.setVisible(false);
                    break;
                // An incomplete issue can be deleted, and the interrupt entry becomes resume.
                case INCOMPLETE:
                    deleteMenuItem.setVisible(true);
                    deleteMenuItem.setEnabled(true);

                    interruptMenuItem.setVisible(true);
                    interruptMenuItem.setTitle(BUTTON_RESUME_RES);
                    break;
                case NOT_PURCHASED:
                    deleteMenuItem.setVisible(false);
                    interruptMenuItem.setVisible(false);
                    break;
                case PURCHASED:
                    deleteMenuItem.setVisible(false);
                    interruptMenuItem.setVisible(false);
                    break;
                // A partly downloaded issue that is still readable cannot be deleted yet; the
                // entry interrupts the download.
                case READABLE:
                    deleteMenuItem.setVisible(true);
                    deleteMenuItem.setEnabled(false);

                    interruptMenuItem.setVisible(true);
                    interruptMenuItem.setTitle(BUTTON_INTERRUPT_RES);
                    break;
                // MANAGED, which the base class groups with PURCHASED, is not listed and lands
                // here; both entries end up hidden, as for PURCHASED.
                default:
                    deleteMenuItem.setVisible(false);
                    interruptMenuItem.setVisible(false);
                    break;
            }
        }

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int itemId = item.getItemId();
                // The summary and delete choices are consumed by returning true.
                if (itemId == R.id.show_summary_option) {
                    showSummary();
                    return true;
                } else if (itemId == R.id.delete_issue) {
                    getActions().deleteIssue(IssueCardViewExtendedMenu.this,
                            getCatalogKey().getAppId(), getItem());
                    return true;
                } else if (itemId == R.id.interrupt_download) {
                    if (mCurrentIssueState == IssueState.READABLE) {
                        getActions().interruptDownload(IssueCardViewExtendedMenu.this,
                                getCatalogKey().getAppId(), getItem());
                    } else if (mCurrentIssueState == IssueState.INCOMPLETE) {
                        getActions().resumeDownload(IssueCardViewExtendedMenu.this,
                                getCatalogKey().getAppId(), getItem());
                    } else if (mCurrentIssueState == IssueState.DOWNLOADING) {
                        getActions().interruptDownload(IssueCardViewExtendedMenu.this,
                                getCatalogKey().getAppId(), getItem());
                    }
                    return false;
                }

                return false;

            }
        });
        return popupMenu;
    }

    @Override
    protected void onClickCover(View v) {
        // clicks on the cover are ignored here
    }

    /**
     * Asks the actions object to show the summary for this item under the catalog's app id.
     */
    protected void showSummary() {
        getActions().showSummary(this, getCatalogKey().getAppId(), getItem());
    }

}
