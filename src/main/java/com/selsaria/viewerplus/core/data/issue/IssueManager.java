package com.selsaria.viewerplus.core.data.issue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssue;
import com.selsaria.viewerplus.core.data.issue.interfaces.IIssueManager;
import com.selsaria.viewerplus.core.data.issue.interfaces.IssueFetchCompleteListener;
import com.selsaria.viewerplus.core.data.sources.catalog.wrapper.interfaces.ICatalogItem;
import com.selsaria.viewerplus.core.data.sources.issue.IssueDataSource;

/**
 * Holds one Issue for the whole application; fetchIssue makes an issue the current one.
 */
public class IssueManager implements IIssueManager {

    private static final Logger log = LoggerFactory.getLogger(IssueManager.class);

    protected Context mContext;
    private final Issue mIssue = new Issue();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile int mGeneration;

    public IssueManager(Context context) {
        mContext = context;
    }

    @Override
    public IIssue getIssue() {
        return mIssue;
    }

    /**
     * Reads the descriptor of the item on a worker thread (so the contents getters answer from
     * memory), then sets the item as current and calls the listener on the main thread.
     */
    @Override
    public void fetchIssue(final String appId, final ICatalogItem item, final IssueFetchCompleteListener listener) {
        log.debug("fetchIssue(%s, %s)", appId, item);
        final int generation = mGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IssueDataSource.getInstance().getPages(item.getId());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mGeneration) {
                            return;
                        }
                        mIssue.setCatalogItem(item);
                        listener.onFetchComplete(mIssue);
                    }
                });
            }
        }, "fetchIssue").start();
    }

    @Override
    public void clear() {
        log.debug("clear");
        mGeneration++;
        mIssue.setCatalogItem(null);
        IssueDataSource.getInstance().clear();
    }
}
