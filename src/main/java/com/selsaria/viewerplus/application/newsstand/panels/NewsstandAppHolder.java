/*
 * Binds a configured panel item, an app entry rather than a catalog issue, into the small
 * thumbnail layout. The icon is decoded synchronously from a PNG in the application's resources
 * directory, the tag and progress views are hidden, and the localized label is shown. Tapping the
 * icon opens a store link for the package name stored in the item's action parameters under
 * "androidPackageName".
 */
package com.selsaria.viewerplus.application.newsstand.panels;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.selsaria.logger.LogcatWrapper;
import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.configuration.panels.pojo.VPPanelItem;
import com.selsaria.viewerplus.core.utils.VPActionsUtils;

import java.io.File;

public class NewsstandAppHolder extends RecyclerView.ViewHolder {

    private static final Logger log = LoggerFactory
            .getLogger(NewsstandAppHolder.class,
                    LogcatWrapper.LogcatWrapperMode.FORCE_DISABLED);

    VPPanelItem item;

    private ImageLoader imageLoader = ImageLoader.getInstance();

    private View view;

    VPConfiguration vpConf;

    public ImageView cover;
    public TextView label;
    public TextView issueTag;
    public View progress;

    public NewsstandAppHolder(View view) {
        super(view);
        this.view = view;
        this.vpConf = VPApplication.getInstance().getVPConfiguration();
        /* get references to lateral cover miniatures */
        cover = (ImageView) view.findViewById(R.id.cover);
        label = (TextView) view.findViewById(R.id.label);
        issueTag = (TextView) view.findViewById(R.id.cover_tag);
        progress = view.findViewById(R.id.cover_progress_bar);
    }

    public void setItem(VPPanelItem item) {
        this.item = item;
        // The path is the resources directory, a separator, the image name and ".png"; for
        // example, image name "app1" gives ".../app1.png". decodeFile returns null for a missing
        // or unreadable file, and setImageBitmap(null) then leaves the cover empty.
        Bitmap bmp = BitmapFactory.decodeFile(VPApplication.getInstance().getFileManager().getResourcesDir() + File.separator + item.getImageName() + ".png");
        cover.setImageBitmap(bmp);
        cover.setBackgroundResource(R.drawable.transparent_bg_resource);
        // These views only matter for issues, so they are hidden for app entries.
        issueTag.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);

        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        this.label.setText(item.getLocalizedLabel());

        // The listener reads the item field at click time, so a rebound holder opens the link of
        // its current item. The cast assumes the parameter is stored as a String.
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VPActionsUtils.actionStoreLink(v.getContext(), (String) NewsstandAppHolder.this.item.getActionParameters().get("androidPackageName"));
            }
        });

    }


    public VPPanelItem getItem() {
        return this.item;
    }


    public View getView() {
        return this.view;
    }

}
