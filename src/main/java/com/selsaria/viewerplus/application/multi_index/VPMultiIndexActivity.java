/*
 * Shows a tabbed index over an issue, with one tab per entry in tabTitleResources and a new
 * fragment per tab built by getFragmentAt. The tab count and the titles both come from that array,
 * so they stay in step. actionGotoPage reads page, article and issue ids from a view's tags. A
 * page is returned to the caller and the screen closes; an article opens the rich text activity
 * and the screen closes. The up button closes the screen without a result.
 */
package com.selsaria.viewerplus.application.multi_index;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.activity.VPTabFragmentActivity;
import com.selsaria.viewerplus.application.multi_index.fragments.VPFragmentGeneralIndex;
import com.selsaria.viewerplus.application.multi_index.indexes.bookmarks.VPBookmarksIndexFragment;
import com.selsaria.viewerplus.application.multi_index.indexes.multimedia.VPMultimediaIndexFragment;
import com.selsaria.viewerplus.application.multi_index.indexes.notes.VPNotesIndexFragment;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.graphic.SlidingTabLayout;

public class VPMultiIndexActivity extends VPTabFragmentActivity {
    Logger log = LoggerFactory.getLogger(VPMultiIndexActivity.class, LogcatWrapper.LogcatWrapperMode.DEFAULT);

    /**
     * Tab order: entry i here must match case i in getFragmentAt, because getTabsCount reads only
     * this array's length.
     */
    int[] tabTitleResources = {
            R.string.multi_index_general,
            R.string.multi_index_multimedia,
            R.string.multi_index_bookmarks,
            R.string.multi_index_notes,};

    @Override
    protected void onConfigureSlidingTabs(SlidingTabLayout slidingTabLayout) {

    }

    @Override
    protected int getTabsCount() {
        return tabTitleResources.length;
    }

    @Override
    protected CharSequence getTabTitle(int position) {
        // Valid positions run from 0 to length-1; any other value throws
        // ArrayIndexOutOfBoundsException.
        return getResources().getString(tabTitleResources[position]);
    }

    @Override
    protected Fragment getFragmentAt(int position) {

        // Each call builds a new instance, and a position with no matching case gets an empty
        // plain Fragment.
        Fragment fragment;
        switch (position) {

            case 0:
                fragment = new VPFragmentGeneralIndex();
                break;

            case 1:
                fragment = new VPMultimediaIndexFragment();
                break;

            case 2:
                fragment = new VPBookmarksIndexFragment();
                break;

            case 3:
                fragment = new VPNotesIndexFragment();
                break;

            default:
                fragment = new Fragment();
                break;
        }

        return fragment;
    }

    public void actionGotoPage(View v){
        // The casts expect the tags to hold an Integer and Longs. A tag of another type throws
        // ClassCastException, and a missing tag gives null.
        Integer pageNumber = (Integer)v.getTag(R.id.TAG_PAGE_POSITION);
        Long articleId = (Long)v.getTag(R.id.TAG_ARTICLE_ID);
        Long issueId = (Long)v.getTag(R.id.TAG_ISSUE_ID);

        log.info("PageNumber: %d ArticleId: %d IssueId: %d", pageNumber, articleId, issueId);

        // A page tag takes priority over an article tag. With neither tag set, nothing happens and
        // the index stays open.
        if(pageNumber != null){

            Intent intent = new Intent();
            // This is the same "pagePosition" extra the general index fragment returns, so the
            // caller reads one key either way.
            intent.putExtra("pagePosition", pageNumber);
            setResult(Activity.RESULT_OK, intent);
            finish();

        }else if(articleId != null){

            // The rich text activity class is looked up at run time from the application's class
            // loader instead of being named here.
            Class<?> clazz = VPApplication.getInstance().getVPClassLoader().getRichTextActivityClass();

            Intent i = new Intent(this, clazz);
            i.putExtra("RICHTEXT_ARTICLE_ID", articleId);
            i.putExtra("RICHTEXT_ISSUE_ID", issueId);
            // the rich text's page result goes on to whoever opened the index
            i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(i);
            // Closing the index lets the rich text activity take its place, and the forwarded
            // result then goes straight to the original caller.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The up arrow enabled here arrives as android.R.id.home in onOptionsItemSelected.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing without setResult leaves the result as RESULT_CANCELED, so the caller
                // gets no page choice.
                finish();
                handled = true;
                break;

            default:
                // Other items are reported as unhandled without asking the superclass.
                handled = false;
        }
        return handled;
    }
}
