/*
 * Checks that each of two newsstand home fragments, chosen through a meta-data entry in the
 * application info, shows entries from the sample catalog. Each test writes the fragment class
 * name into the package manager's mutable meta-data before starting the newsstand, waits for the
 * expected texts and saves a screenshot. The After method removes the entry so no test inherits
 * another's fragment choice.
 */
package com.selsaria.viewerplus.application.newsstand;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.graphic.HorizontalListView;
import com.valnovex.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The kiosk and the panels home screens, named by the manifest's meta-data, show the sample catalog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp")
public class HomeFragmentsTest {

    /**
     * Meta-data key whose string value is the class name of the home fragment to load.
     */
    private static final String KEY = "it.viewerplus.metadata.NEWSSTAND_FRAGMENT_CLASS";

    @After
    public void restore() {
        // Runs after every test, pass or fail, so a later test starts without a forced fragment.
        metaData().remove(KEY);
    }

    @Test
    public void kioskShowsTheCatalog() {
        // Set before starting, so the newsstand built by startToNewsstand reads it.
        metaData().putString(KEY, FragmentKiosk.class.getName());
        Activity newsstand = AppHost.startToNewsstand();
        // The failure message lists every text currently shown, to tell which expected label is
        // missing.
        assertTrue(AppHost.texts(newsstand).toString(),
                AppHost.waitForTexts(newsstand, "Harbour Weekly April", "Garden Notes Spring", "Valnovex Press", "All categories", "Magazines"));
        AppHost.screenshot(newsstand, "target/kiosk.png");
    }

    @Test
    public void panelsFromTheConfigurationShowTheirMagazines() {
        metaData().putString(KEY, FragmentNewsstandPanels.class.getName());
        Activity newsstand = AppHost.startToNewsstand();
        assertTrue(AppHost.texts(newsstand).toString(),
                AppHost.waitForTexts(newsstand, "Harbour Weekly", "Garden Notes", "Harbour Weekly April", "Harbour Weekly March"));
        // Before a category is picked the Garden Notes issue must be absent; selecting the second
        // category bar entry (index 1) then brings it in.
        assertTrue(!AppHost.texts(newsstand).contains("Garden Notes Spring"));
        ((HorizontalListView) newsstand.findViewById(R.id.category_bar)).setSelection(1);
        assertTrue(AppHost.texts(newsstand).toString(), AppHost.waitForTexts(newsstand, "Garden Notes Spring"));
        AppHost.screenshot(newsstand, "target/panels.png");
    }

    /** The application meta-data VPClassLoader reads. */
    private static Bundle metaData() {
        // Robolectric's package manager shadow exposes its stored PackageInfo; changing its
        // applicationInfo.metaData changes what later reads of the meta-data return.
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
    }
}
