package tmpcheck;
import com.valnovex.host.*;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the content server stand-in and the app in its host, waits
 * until the newsstand lists the server's issues, prints the visible texts and saves target/phone.png.
 * Not a test of the build (surefire's default patterns skip it):
 * mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCheckTest {

    @Test
    public void start() {
        Activity newsstand = AppHost.startToNewsstand();
        List<String> labels = new ArrayList<String>();
        for (SampleContent.Issue issue : ContentServer.start().content.issues) {
            labels.add(issue.label);
        }
        boolean shown = AppHost.waitForTexts(newsstand, labels.toArray(new String[0]));
        System.out.println("=== " + newsstand.getClass().getName() + (shown ? "" : " (not every sample issue is shown)"));
        for (String text : AppHost.texts(newsstand)) {
            System.out.println(text);
        }
        System.out.println("=== served " + ContentServer.start().log);
        System.out.println("=== screenshot " + AppHost.screenshot(newsstand, "target/phone.png"));
    }
}
