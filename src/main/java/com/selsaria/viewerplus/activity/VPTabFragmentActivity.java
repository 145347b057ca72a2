/*
 * Shows swipeable fragments under a sliding tab strip, driven by two parallel intent extras:
 * string resource ids for tab titles and fully qualified fragment class names. launch packs the
 * arrays into the intent, and onCreate unpacks them and checks that their lengths match. onCreate
 * then inflates the layout and links the pager and its adapter to the tab strip. The adapter asks
 * the activity for count, titles and fragments through protected hooks that subclasses may
 * override, along with the layout and tab styling. Fragments are built by reflection whenever
 * getItem is called.
 */
package com.selsaria.viewerplus.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPActivity;
import com.selsaria.viewerplus.graphic.FragmentPagerAdapter;
import com.selsaria.viewerplus.graphic.SlidingTabLayout;

public class VPTabFragmentActivity extends VPActivity {

    Logger log = LoggerFactory.getLogger(VPTabFragmentActivity.class);
    private static final String EXTRA_TAB_NAMES = "tab_names_resources";
    private static final String EXTRA_TAB_FRAGMENTS = "fragment_class_names";
    int[] mRes;
    String[] fragmentClassNames;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;

    private SlidingTabLayout mSlidingTabLayout;

    /**
     * Index i of resourceNames titles the tab that shows fragmentClassNames[i].
     */
    public static void launch(final Context context, int[] resourceNames, String[] fragmentClassNames) {
        Intent i = new Intent(context, VPTabFragmentActivity.class);
        i.putExtra(EXTRA_TAB_NAMES, resourceNames);
        i.putExtra(EXTRA_TAB_FRAGMENTS, fragmentClassNames);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Without extras the length check is skipped and both arrays stay null.
        if (extras != null) {
            mRes = extras.getIntArray(EXTRA_TAB_NAMES);
            fragmentClassNames = extras.getStringArray(EXTRA_TAB_FRAGMENTS);

            // A length mismatch throws before any layout is inflated.
            if (mRes.length != fragmentClassNames.length) {
                throw new IllegalStateException("Resource names array and fragmentClassNames array must be the same size");
            }
        }
        setContentView(getLayoutResource());

        mSlidingTabLayout = (SlidingTabLayout)findViewById(R.id.sliding_tabs);
        // The hook runs before the pager is found and linked, so subclasses style the tab strip
        // first.
        onConfigureSlidingTabs(mSlidingTabLayout);
        mPager = (ViewPager) findViewById(R.id.sliding_pager);

        mPagerAdapter = new MyFragmentAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        // Linked last, once the pager already has its adapter.
        mSlidingTabLayout.setViewPager(mPager);
    }

    protected void onConfigureSlidingTabs(SlidingTabLayout slidingTabLayout) {

    }


    /**
     * Reads the array from the intent extras, so it assumes onCreate found them.
     */
    protected int getTabsCount() {
        return mRes.length;
    }

    /**
     * May return null when the named class cannot be loaded or instantiated; see
     * instantiateByClassName.
     */
    protected Fragment getFragmentAt(int position) {
        return instantiateByClassName(fragmentClassNames[position]);
    }

    protected CharSequence getTabTitle(int position) {

        return getResources().getString(mRes[position]);
    }

    protected int getLayoutResource() {
        return R.layout.activity_tabs_fragments;
    }


    /**
     * The class needs an accessible no-argument constructor. The three caught exceptions are
     * printed and yield null, while a class that is not an android.app.Fragment makes the cast
     * throw ClassCastException, which is not caught.
     */
    private static Fragment instantiateByClassName(String className) {
        Fragment fragment = null;

        try {
            Class<?> clazz = Class.forName(className);
            fragment = (Fragment) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return fragment;
    }

    /**
     * A non-static inner class, so each call reaches the enclosing activity's overridable hooks.
     */
    private final class MyFragmentAdapter extends FragmentPagerAdapter {

        public MyFragmentAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

        }

        @Override
        public Fragment getItem(int position) {
            return getFragmentAt(position);
        }

        @Override
        public int getCount() {
            return getTabsCount();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return getTabTitle(position);
        }

    }
}
