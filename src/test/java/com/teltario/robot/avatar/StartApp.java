/*
 * Boots the app under Robolectric the way a launcher would and reports what ends up on screen.
 * main runs the nested Launch class through JUnitCore, so the JUnit runner is what gives Launch a
 * Robolectric application built from the manifest, and the run's outcome becomes the exit code.
 * Launch.start brings up the MQTT broker, the RTC server and the cloud server, seeds a fresh or a
 * bound account, resolves the MAIN/LAUNCHER activity and then follows each activity the current
 * screen starts. The last screen's visible texts are printed and its decor view is drawn into a
 * PNG.
 */
package com.teltario.robot.avatar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltario.arserverapi.CloudTestSupport;
import com.teltario.robotrtcsdk.service.PushIntakeTest;
import com.teltario.standin.rtc.RtcServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README "Start the app"): boots the app under Robolectric as a phone would
 * (the manifest's Application, then the activity of its MAIN/LAUNCHER filter, following the
 * activities it starts), with the cloud and RTC stand-ins and Debian's mosquitto running; prints
 * the texts on the screen and writes a PNG of it. -Dapp.state=fresh (default) or bound (an
 * account with a bound robot); -Dapp.png gives the PNG's path. Not a test: surefire never runs it.
 */
public final class StartApp {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        // Each failure's full trace goes to stderr; the exit code is 0 only when every test in
        // Launch passed, otherwise 1.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode makes root.draw paint real pixels into the bitmap, and the qualifiers
     * fix the screen at 360 by 640 dp, which sets the decor view's width and height used for that
     * bitmap.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Launch {
        @Test
        public void start() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Process broker = PushIntakeTest.startBroker();
            RtcServer rtc = RtcServer.start();
            try {
                CloudTestSupport.start();
                // Any other value of app.state, including none, seeds a fresh state. The RTC
                // server gets the account as addAccount(ticket, cusid), following the order
                // AppState.bound returns (cusid, ticket, robot uid, as its other callers read it).
                if ("bound".equals(System.getProperty("app.state"))) {
                    String[] me = AppState.bound(app, "Robo", true);
                    rtc.addAccount(me[1], me[0]);
                } else {
                    AppState.fresh(app);
                }
                Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
                ResolveInfo launcher = app.getPackageManager().resolveActivity(launch, 0);
                // The component is set explicitly because open loads the activity class by the
                // component's class name.
                launch.setComponent(new ComponentName(app, launcher.activityInfo.name));
                System.out.println("Application: " + app.getClass().getName() + ", launcher: " + launcher.activityInfo.name);
                Activity screen = open(launch);
                // Each started activity becomes the new screen; the walk ends at the first screen
                // that starts nothing or starts an intent without a component. Example: launcher A
                // starts B and B starts nothing, so the screen ends as B.
                for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null; ) {
                    System.out.println("  it starts " + next.getComponent().getClassName());
                    screen = open(next);
                }
                System.out.println("Screen: " + screen.getClass().getName());
                printTexts(screen.getWindow().getDecorView());
                View root = screen.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                // A relative path resolves against the working directory; the parent directory
                // must already exist, since FileOutputStream does not create it.
                File png = new File(System.getProperty("app.png", "target/screen.png")).getAbsoluteFile();
                try (OutputStream out = new FileOutputStream(png)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("PNG: " + png);
            } finally {
                rtc.stop();
                broker.destroy();
            }
        }

        @SuppressWarnings("unchecked")
        private static Activity open(Intent intent) throws Exception {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup takes the activity through create, start, resume and visible, so its view tree
            // is laid out before texts are read or drawn.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // A condition that never holds makes AppState.until run its full course rather than
            // stop early, letting work the new activity posted settle before the caller looks for
            // the next started activity.
            AppState.until(() -> false);
            return activity;
        }

        private static void printTexts(View view) {
            // Views that are not VISIBLE or lie wholly outside the window are skipped along with
            // all their children, so a visible child inside an invisible parent is never printed.
            if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            // Children are visited depth-first in child order, so texts print in the order of the
            // view tree.
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    printTexts(((ViewGroup) view).getChildAt(i));
                }
            }
        }
    }
}
