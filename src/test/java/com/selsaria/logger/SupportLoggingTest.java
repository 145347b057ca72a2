/*
 * Checks that turning on support logging in the global configuration makes the tray's Contact us
 * action attach a zip of the log files to its mail. The test starts the newsstand, switches the
 * shared global section's supportLogging entry on, and writes two log files into the app cache
 * directory. It then clicks the Contact us text, found by a walk of the view tree, and reads back
 * the chooser intent the click started. The configuration map is shared by the whole process, so
 * the earlier value is put back in a finally block whether the checks pass or fail.
 */
package com.selsaria.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selsaria.viewerplus.application.newsstand.TrayTest;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.configuration.VPConfiguration;
import com.selsaria.viewerplus.core.utils.VPUtilities;
import com.valnovex.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * With global.supportLogging on, the contact mail (tray "Contact us") carries the zip of
 * the log files. The host has no logcat, so the test writes the files logcat would write.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
public class SupportLoggingTest {

    @Test
    public void contactMailCarriesTheZippedLogFiles() throws Exception {
        // The newsstand's decor view is the tree searched for the Contact us text.
        Activity newsstand = AppHost.startToNewsstand();
        VPConfiguration conf = VPApplication.getInstance().getVPConfiguration();
        Map<String, Object> global = TrayTest.configuration("global");
        // put returns the earlier value, or null if there was none, and the finally block puts it
        // back so later tests in the same process see the setting as before.
        Object before = global.put("supportLogging", "true");
        try {
            // The log path is the cache directory plus a name computed by VPUtilities.md5 from the
            // configuration's app id; the zip attachment is expected to carry this same path with
            // .vpl added.
            sendContactMail(newsstand, new File(VPApplication.getInstance().getFileManager().getCacheDir(), VPUtilities.md5(conf.getAppId())));
        } finally {
            global.put("supportLogging", before);
        }
    }

    private static void sendContactMail(Activity newsstand, File log) throws Exception {
        // Writes the current log and its rotated .1 file, one line each; Files.write creates or
        // truncates them, so leftovers from an earlier run can't add entries.
        Files.write(log.toPath(), "12-16 21:00:00.000 D/CatalogManager( 1): fetch\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(log.getPath() + ".1").toPath(), "12-16 20:59:00.000 D/CatalogManager( 1): start\n".getBytes(StandardCharsets.UTF_8));

        // clickText returns false when no view shows the text or none of its ancestors has a click
        // listener, which fails the test here rather than later on a null chooser.
        assertTrue(clickText(newsstand.getWindow().getDecorView(), "Contact us"));
        // Robolectric records started activities on the application shadow; the next one is the
        // chooser, which wraps the actual mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> attachments = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two attachments are expected; the second, at index 1, must be the zip, while the first
        // is not checked here.
        assertEquals(2, attachments.size());
        assertEquals(log.getPath() + ".vpl", attachments.get(1).getPath());
        List<String> entries = new ArrayList<String>();
        // Opens the zip by its file path and collects every entry name; try-with-resources closes
        // the stream even if reading fails.
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(attachments.get(1).getPath()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                entries.add(e.getName());
            }
        }
        // Exactly two entries, one per log file written above, named by their bare file names
        // without directories.
        assertEquals(2, entries.size());
        assertTrue(entries.contains(log.getName()) && entries.contains(log.getName() + ".1"));
    }

    /**
     * Depth-first search for a TextView whose text equals the given text; on a match it climbs the
     * parents to the first view with a click listener and returns that view's performClick result.
     * A match with no clickable ancestor yields false and the caller goes on with the next
     * sibling.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The climb stops at the root, whose parent is a ViewParent that is not a View.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
