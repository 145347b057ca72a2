package com.selsaria.viewerplus.ui.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;
import com.selsaria.viewerplus.core.data.receivers.AdvertisingReceiver;
import com.valnovex.host.AppHost;
import com.valnovex.host.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** Banners fetched from the content server and shown where the layouts place them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h600dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BannerTest {

    @Test
    public void refreshFetchesBannersAndTheCatalogBottomShowsOne() {
        Activity newsstand = AppHost.startToNewsstand();
        AppHost.waitForTexts(newsstand, "Garden Notes Spring");
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        assertTrue(AppHost.waitUntil(() -> ContentServer.start().log.contains("GET /advertising/valnovex/descriptor")));
        final BannerView[] banner = new BannerView[1];
        boolean shown = AppHost.waitUntil(() -> {
            banner[0] = (BannerView) newsstand.findViewById(R.id.catalog_bottom_banner);
            return banner[0] != null && banner[0].isShown() && banner[0].getBitmap() != null;
        });
        AppHost.screenshot(newsstand, "target/banner.png");
        assertTrue(shown);

        // the next start shows the splash page banner
        Activity splash = AppHost.launch("com.selsaria.viewerplus.FAFASplashScreenActivity");
        BannerView splashBanner = (BannerView) splash.findViewById(R.id.splash_banner);
        // (the banner sets take turns: the current one's file may still be downloading)
        assertTrue(AppHost.waitUntil(() -> splashBanner.isShown() && splashBanner.getBitmap() != null));
        AppHost.screenshot(splash, "target/splash-banner.png");
    }

    @Test
    public void aBannerLoadedAgainKeepsItsWholeDuration() {
        refreshAndWaitForAllBanners();
        Activity splash = AppHost.launch("com.selsaria.viewerplus.FAFASplashScreenActivity");
        BannerView banner = (BannerView) splash.findViewById(R.id.splash_banner);
        assertTrue(AppHost.waitUntil(() -> banner.isShown() && banner.getBitmap() != null));
        // the sample's splash banner lasts 4 s; 3 s on, the banner set changes and the banner is loaded again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AdvertisingReceiver.sendBroadcastSetChangedNotification();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(banner.isShown());
    }

    @Test
    public void tapOpensTheWebPageOfTheBannerAction() {
        BannerView banner = refreshAndWaitForBanner();
        banner.performClick();
        Activity page = AppHost.follow();
        assertEquals("com.selsaria.viewerplus.core.VPWebViewActivity", page.getClass().getName());
        assertEquals("http://127.0.0.1:18080/faq.html", page.getIntent().getStringExtra("url"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void tapOpensTheAppSectionOfTheBannerAction() {
        BannerView banner = refreshAndWaitForBanner();
        banner.performClick();
        Activity section = AppHost.follow();
        assertEquals("com.selsaria.viewerplus.application.settings.user.VPSubscriptionActivity", section.getClass().getName());
    }

    @Test
    public void setsTakeTurnsByWeightAndTheEndedSetIsNeverShown() {
        final Activity newsstand = refreshAndWaitForAllBanners();
        assertTrue(ContentServer.start().log.stream().anyMatch(r -> r.startsWith("GET /advertising/valnovex/autumn/")));
        // spring (weight 1) and summer (weight 2) share a cycle of 3 s of the wall clock: spring
        // its first second, summer the next two; autumn (weight 4) ended in 2019 and takes no turn
        BannerView bottom = (BannerView) newsstand.findViewById(R.id.catalog_bottom_banner);
        assertEquals("spring", pickedAt(100, 900));
        assertEquals(0xfff4a261, bottom.getBitmap().getPixel(1, 1));
        assertEquals("summer", pickedAt(1100, 1900));
        assertEquals(0xff2a9d8f, bottom.getBitmap().getPixel(1, 1));
        assertEquals("summer", pickedAt(2100, 2900));
        assertEquals("spring", pickedAt(100, 900));
    }

    /** The set the app's rotation timer (due within a cycle) picks when it fires between from and to ms of the 3 s cycle. */
    private static String pickedAt(final long from, final long to) {
        assertTrue(AppHost.waitUntil(() -> {
            long start = System.currentTimeMillis();
            if (start % 3000 < from || start % 3000 >= to) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return start % 3000 + System.currentTimeMillis() - start < to;
        }));
        return VPApplication.getInstance().getAdvertisingManager().getCurrentBannerSetName();
    }

    /** Refreshes the newsstand; the fetch has downloaded the banners of every set, autumn's too, when the catalog is fetched again. */
    private static Activity refreshAndWaitForAllBanners() {
        final Activity newsstand = AppHost.startToNewsstand();
        AppHost.waitForTexts(newsstand, "Garden Notes Spring");
        final List<String> log = ContentServer.start().log;
        final int catalogs = Collections.frequency(log, "GET /catalog/valnovex");
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        assertTrue(AppHost.waitUntil(() -> Collections.frequency(log, "GET /catalog/valnovex") > catalogs));
        return newsstand;
    }

    private static BannerView refreshAndWaitForBanner() {
        final Activity newsstand = AppHost.startToNewsstand();
        assertTrue(shadowOf(newsstand).clickMenuItem(R.id.action_refresh_newsstand));
        assertTrue(AppHost.waitUntil(() -> {
            View banner = newsstand.findViewById(R.id.catalog_bottom_banner);
            return banner != null && banner.isShown() && ((BannerView) banner).getBitmap() != null;
        }));
        return (BannerView) newsstand.findViewById(R.id.catalog_bottom_banner);
    }
}
