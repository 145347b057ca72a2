package com.selsaria.viewerplus.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.selsaria.viewerplus.core.data.receivers.ExtraPageLinkReceiver;
import com.selsaria.viewerplus.core.data.receivers.GotoPageReceiver;
import com.selsaria.viewerplus.core.data.receivers.StartLinkPageReceiver;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IExtra;
import com.selsaria.viewerplus.core.data.sources.issue.wrapper.interfaces.IPage;
import com.selsaria.viewerplus.core.tracker.VPTrackerInterface2.EventState;
import com.selsaria.viewerplus.ui.extras.video.VPVideoPlayerActivity;

import java.io.File;

/**
 * Carries out what a tap on an extra of a page asks for: a page link jumps to its page (recording
 * the page it came from, so the reader can offer the way back), web links open in the web view,
 * video and audio play in the video player, attachments open in another app.
 */
public class ExtraActionController {

    private static final Logger log = LoggerFactory.getLogger(ExtraActionController.class);

    public ExtraActionController() {
    }

    public void onExtraClicked(Context context, IPage page, IExtra extra) {
        String type = extra.getExtraType();
        String target = getTarget(page, extra);
        log.debug("extra clicked: " + type + " -> " + target);
        if (type == null || target == null) {
            return;
        }

        String appId = VPApplication.getInstance().getVPConfiguration().getAppId();

        if (type.equals("pageLink")) {
            int pagePosition;
            try {
                pagePosition = Integer.parseInt(extra.getUrl().trim());
            } catch (NumberFormatException e) {
                log.warn("bad page link: " + extra.getUrl());
                return;
            }
            StartLinkPageReceiver.sendBroadcast(context, appId, page.getIssueId(), page.getId(), page.getPosition());
            GotoPageReceiver.sendBroadcast(context, appId, page.getIssueId(), null, pagePosition);
            ExtraPageLinkReceiver.sendBroadcast(context);
        } else if (type.equals("link") || type.equals("html")) {
            Intent i = new Intent(context, VPWebViewActivity.class);
            i.putExtra("url", target);
            i.putExtra("label", extra.getTitle());
            context.startActivity(i);
        } else if (type.equals("video") || type.equals("audio")) {
            Intent i = new Intent(context, VPVideoPlayerActivity.class);
            i.putExtra(VPVideoPlayerActivity.EXTRA_VIDEO_URL, target);
            context.startActivity(i);
        } else if (type.equals("fileAttachment")) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            // An embedded attachment is a file of this app: the other app gets a content uri of the
            // file provider, with leave to read it, as a file uri may not leave the app.
            if (extra.isEmbedded()) {
                i.setData(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(i.getData().getPath())));
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            try {
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                log.warn("no app opens " + target);
                return;
            }
        } else {
            log.info("extra type not handled: " + type);
            return;
        }

        ICatalogItem catalogItem = VPApplication.getInstance().getIssueManager().getIssue().getCatalogItem();
        if (catalogItem != null) {
            VPApplication.getInstance().getVPTracker2().trackExtraContentView(catalogItem, extra, EventState.PUNCTUAL);
        }
    }

    /**
     * The URL of the extra; an embedded extra is a file of the issue extras.
     */
    private String getTarget(IPage page, IExtra extra) {
        String url = extra.getUrl();
        if (url == null || "pageLink".equals(extra.getExtraType())) {
            return url;
        }
        if (extra.isEmbedded()) {
            File dir = VPApplication.getInstance().getFileManager().getIssueExtrasDir(page.getIssueId());
            return Uri.fromFile(new File(dir, url)).toString();
        }
        return url;
    }
}
