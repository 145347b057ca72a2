/*
 * Pages panel items four to a page in a ViewPager. Each page inflates a four-slot template and
 * fills each slot with an icon decoded from the resources directory and a localized label. Slots
 * without an item are hidden. getCount rounds size/4 up, and getVPPanelItem returns null past the
 * end, so the last page may be partial. Tapping an icon opens the store link for the item's
 * package name.
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.MainIssueView;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;

import java.io.File;
import java.util.List;

public class SmartphoneAppViewPagerAdapter extends PagerAdapter {

    public static final String MODE_ICON = "icon";

    private static final Logger log = LoggerFactory
            .getLogger(SmartphoneAppViewPagerAdapter.class,
                    LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    private List<VPPanelItem> items;

    public SmartphoneAppViewPagerAdapter(Context context,
                                         List<VPPanelItem> items) {
        this.items = items;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        log.info("instantiateItem, position:" + position);

        VPPanelItem first;
        VPPanelItem second;
        VPPanelItem third;
        VPPanelItem fourth;

        // Item indexes for this page; for example, page 2 covers items 8, 9, 10 and 11.
        int fst = position * 4;
        int snd = position * 4 + 1;
        int trd = position * 4 + 2;
        int fth = position * 4 + 3;

        log.info("Position " + position + " - fst:" + fst + " snd:" + snd
                + " trd:" + trd + " fth:" + fth);

        first = getVPPanelItem(fst);
        second = getVPPanelItem(snd);
        third = getVPPanelItem(trd);
        fourth = getVPPanelItem(fth);

        LayoutInflater li = LayoutInflater.from(container.getContext());
        // Inflated without a parent; the container supplies the layout when the view is added
        // below.
        View v = li.inflate(R.layout.template_smartphone_icons_container, null);

        ImageView cover1 = (ImageView) v.findViewById(R.id.cover_1);
        ImageView cover2 = (ImageView) v.findViewById(R.id.cover_2);
        ImageView cover3 = (ImageView) v.findViewById(R.id.cover_3);
        ImageView cover4 = (ImageView) v.findViewById(R.id.cover_4);

        TextView tv1 = (TextView) v.findViewById(R.id.label_1);
        TextView tv2 = (TextView) v.findViewById(R.id.label_2);
        TextView tv3 = (TextView) v.findViewById(R.id.label_3);
        TextView tv4 = (TextView) v.findViewById(R.id.label_4);

        // A null item means the index is past the end of the list. For example, with 6 items, page
        // 1 fills slots 4 and 5 and hides slots 6 and 7.
        if (first != null) {
            this.setItem(first, cover1, tv1);
        } else {
            setVisibility(View.GONE, cover1, tv1);
        }
        if (second != null) {
            this.setItem(second, cover2, tv2);
        } else {
            setVisibility(View.GONE, cover2, tv2);
        }
        if (third != null) {
            this.setItem(third, cover3, tv3);
        } else {
            setVisibility(View.GONE, cover3, tv3);
        }
        if (fourth != null) {
            this.setItem(fourth, cover4, tv4);
        } else {
            setVisibility(View.GONE, cover4, tv4);
        }

        // The view is added here and returned as the page key, which isViewFromObject compares by
        // identity and destroyItem removes.
        container.addView(v);

        return v;
    }

    /**
     * The click listener captures this item and casts its "androidPackageName" parameter to
     * String. If the PNG cannot be decoded, decodeFile returns null and the cover shows no image.
     */
    private void setItem(final VPPanelItem item, final ImageView cover, TextView label) {
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPActionsUtils.actionStoreLink(cover.getContext(), (String)item.getActionParameters().get("androidPackageName"));
            }
        });

        String bmpFile = VPApplication.getInstance().getFileManager()
                .getResourcesDir()
                + File.separator + item.getImageName() + ".png";
        Bitmap bmp = BitmapFactory.decodeFile(bmpFile);
        cover.setImageBitmap(bmp);
        label.setText(item.getLocalizedLabel());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the page view returned by instantiateItem.
        container.removeView((View) object);
    }

    private void setVisibility(int visibility, View... views) {
        for (int i = 0; i < views.length; i++) {
            views[i].setVisibility(visibility);

        }
    }

    @Override
    public int getCount() {
        // Returns the number of pages, rounded up. For example, 4 items give 1 page. 5 items give
        // 5/4.0 = 1.25; the whole part is 1 and the fraction is above 0, so the result is 2. The
        // one-item branch returns the same value the general formula would.
        if (items == null || items.size() == 0) {
            return 0;
        } else if (items.size() == 1) {
            return 1;
        } else {
            float size = items.size() / 4.0f;
            int sizeint = items.size() / 4;
            return sizeint + ((size - sizeint > 0) ? 1 : 0);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    protected MainIssueView instantiateMainIssueItem(Context context) {
        return new MainIssueView(context);
    }

    /**
     * Returns null for a null or empty list and for any index outside 0..size-1, which is how
     * instantiateItem finds empty slots.
     */
    public VPPanelItem getVPPanelItem(int pos) {
        if (items == null || items.size() <= 0 || pos >= items.size()
                || pos < 0) {
            return null;
        }
        return items.get(pos);
    }
}
