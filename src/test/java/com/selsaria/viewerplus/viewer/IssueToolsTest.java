/*
 * Opens the reader's issue tools menu, which must list exactly one tool, Tide calculator, and
 * picks it through the popup's click listener. The web view activity that follows must carry the
 * tool's title and load a file URL. That file must hold the calculator's HTML text.
 */
package com.selsaria.viewerplus.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.PopupMenu;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPWebViewActivity;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The issue's tools (tools.json); an HTML tool opens in the web view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IssueToolsTest {

    @Test
    public void htmlToolOpensInTheWebView() throws Exception {
        ReaderActivity reader = ReaderTest.openReader();
        reader.findViewById(R.id.toggle_toolbars_button).performClick();
        reader.findViewById(R.id.issueToolsButton).performClick();
        // Lets the click's queued work run so the popup menu exists before it is fetched.
        AppHost.idle();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(1, menu.getMenu().size());
        MenuItem tool = menu.getMenu().getItem(0);
        assertEquals("Tide calculator", tool.getTitle().toString());
        // Invokes the menu's click listener with the item, as a tap on it would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(tool);

        Activity web = AppHost.follow();
        assertTrue(web instanceof VPWebViewActivity);
        assertEquals("Tide calculator", web.getActionBar().getTitle().toString());
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///"));
        String html = new String(Files.readAllBytes(new File(url.substring("file://".length())).toPath()), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("High tide: 06:12"));
    }
}
