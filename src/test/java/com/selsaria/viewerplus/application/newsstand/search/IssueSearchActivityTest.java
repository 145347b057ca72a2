/*
 * Opens the issue search from the newsstand menu and types two queries. "gard" drops Harbour
 * Weekly April and keeps Garden Notes Spring, and "march" shows the March issue without Garden
 * Notes. The lower-case queries match capitalised labels. Finally the March card's own download
 * button starts a download, checked on disk through isIssueDownloaded(101L).
 */
package com.selsaria.viewerplus.application.newsstand.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.application.newsstand.issue.IssueActionsTest;
import com.selsaria.viewerplus.application.newsstand.issue.view.IssueCardView;
import com.selsaria.viewerplus.core.VPApplication;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The newsstand menu opens the issue search, which narrows the catalog's issues by label; its cards act. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueSearchActivityTest {

    @Test
    public void searchTheIssuesByLabel() throws Exception {
        // The statics are reset so the app starts as a new process even after other test classes
        // in the same run.
        IssueActionsTest.newProcess();
        Activity newsstand = AppHost.startToNewsstand();
        assertTrue(AppHost.waitForTexts(newsstand, "Garden Notes Spring"));
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_search_issues));
        Activity search = AppHost.follow();
        assertTrue(search instanceof IssueSearchActivity);
        ((EditText) search.findViewById(R.id.search_edittext)).setText("gard");
        // The list narrows after the text changes, so the test waits for April to disappear before
        // checking what is left.
        assertTrue(AppHost.waitUntil(() -> !AppHost.texts(search).contains("Harbour Weekly April")));
        assertTrue(AppHost.texts(search).contains("Garden Notes Spring"));

        ((EditText) search.findViewById(R.id.search_edittext)).setText("march");
        assertTrue(AppHost.waitForTexts(search, "Harbour Weekly March"));
        assertFalse(AppHost.texts(search).contains("Garden Notes Spring"));
        AppHost.screenshot(search, "target/i5-search.png");
        IssueCardView card = AppHost.find(search.getWindow().getDecorView(), IssueCardView.class, "Harbour Weekly March");
        // The download starts from the search card itself, without going through the main issue
        // view.
        card.findViewById(R.id.download_button).performClick();
        assertTrue(AppHost.waitUntil(() -> VPApplication.getInstance().getFileManager().isIssueDownloaded(101L)));
    }
}
