/*
 * Shows help pages in a ViewPager, with a row of bullet images marking the current page. Three
 * parallel typed arrays from resources supply each page's image, HTML title and HTML description.
 * The adapter builds a HelpStepView for each position. A page-change listener moves the selected
 * bullet, and a configuration change rebuilds the bullets and restores the page position. The
 * typed arrays live from onCreate to onDestroy, where they are recycled.
 */
package com.selsaria.viewerplus.application.viewer.help;

import android.app.ActionBar;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.core.VPAppSection;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.tracker.VPTrackerSectionInterface;

public class HelpActivity extends VPActivity implements VPTrackerSectionInterface
{
    private static final Logger log = LoggerFactory.getLogger(HelpActivity.class, LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    /**
     * Created once in onCreate and reused after configuration changes.
     */
    HelpAdapter adapter;
    /**
     * Images, titles and descriptions are indexed by the same page position. The page count comes
     * from the image array, so the title and description arrays need at least that many entries.
     */
    TypedArray mIcons;
    TypedArray mTitles;
    TypedArray mDesc;
    ViewPager pager;
    /**
     * Holds only the last bullet created. The bullets themselves are found again through
     * containerBullet.
     */
    ImageView bullet;
    LinearLayout containerBullet;

    VPConfiguration vpConf;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        vpConf = VPApplication.getInstance().getVPConfiguration();

        containerBullet = (LinearLayout)findViewById(R.id.bullet_container);
        pager = (ViewPager) findViewById(R.id.help_view_pager);
        Resources res = getResources();

        mIcons = res.obtainTypedArray(R.array.help_step_images);
        mTitles = res.obtainTypedArray(R.array.help_step_titles);
        mDesc = res.obtainTypedArray(R.array.help_step_desc);

        adapter = new HelpAdapter();

        // Cleared first so that only the generated bullets remain in the container, one per page.
        // The first bullet starts selected.
        containerBullet.removeAllViews();

        for( int i = 0; i < adapter.getCount(); i++)
        {
            bullet = new ImageView(this);
            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParam.setMargins(0, 0, 5, 0);
            bullet.setLayoutParams(imageParam);
            bullet.setImageResource(i == 0 ? R.drawable.bullet_selected : R.drawable.bullet_unselected);

            containerBullet.addView(bullet);
        }

        pager.setAdapter(adapter);

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageSelected(int pos)
            {
                log.debug("containerBullet.getChildCount(): " + containerBullet.getChildCount());

                // Every child of the container is reset, so only the bullet at the selected index
                // shows as selected. For example, selecting page 2 of 4 marks child 2 and unmarks
                // 0, 1 and 3.
                for(int i =0; i < containerBullet.getChildCount(); i++)
                {
                    View v = containerBullet.getChildAt(i);
                    if(v instanceof ImageView)
                        ((ImageView)v).setImageResource(i == pos ? R.drawable.bullet_selected : R.drawable.bullet_unselected);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });



        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The typed arrays are recycled only here, so the adapter cannot read them after
        // onDestroy.
        mIcons.recycle();
        mTitles.recycle();
        mDesc.recycle();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // The section is tracked only when the current issue has a catalog item.
        ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
        if(catalogItem != null)
            VPApplication.getInstance().getVPTracker2().trackAppSectionOpen(VPAppSection.VIEWER_HELP, catalogItem);
    }

    /**
     * Takes a View so it matches the click-handler signature; the argument is unused.
     */
    public void finish(View v)
    {
        super.finish();
    }


    /**
     * Every menu item, not only home, acts as the back button.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        onBackPressed();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // The page is read before super is called, so it can be restored after the adapter is set
        // again.
        int position = pager.getCurrentItem();
        super.onConfigurationChanged(newConfig);

        containerBullet = (LinearLayout)findViewById(R.id.bullet_container);

        containerBullet.removeAllViews();

        // Repeats the bullet setup from onCreate, with the first bullet marked selected.
        for( int i = 0; i < adapter.getCount(); i++)
        {
            bullet = new ImageView(this);
            LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageParam.setMargins(0, 0, 5, 0);
            bullet.setLayoutParams(imageParam);
            bullet.setImageResource(i == 0 ? R.drawable.bullet_selected : R.drawable.bullet_unselected);

            containerBullet.addView(bullet);
        }

        pager.setAdapter(adapter);
        pager.setCurrentItem(position);
    }

    @Override
    public VPAppSection getSectionName() {
        // Returns null rather than a section. The tracking in onResume names VIEWER_HELP directly.
        return null;
    }



    /**
     * Adapter for the help steps
     *
     */
    private class HelpAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Page count equals the number of entries in the image array.
            return mIcons.length();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            log.debug("Position: " + position);

            // Each page is a new HelpStepView. It is added to the container and also returned as
            // the page key, which is why isViewFromObject compares by identity.
            HelpStepView v = new HelpStepView(HelpActivity.this);

            v.setImage(mIcons.getDrawable(position));

            // Titles and descriptions are resource strings parsed as HTML, so markup in them is
            // rendered as styled text.
            v.setLabel( Html.fromHtml(mTitles.getString(position)), Html.fromHtml(mDesc.getString(position)));
            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned for this position.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

}
