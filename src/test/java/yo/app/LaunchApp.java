package yo.app;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import yo.lib.model.location.Location;
import yo.test.App;
import yo.test.Loop;

/**
 * Starts the app the way a launcher does (the manifest's LAUNCHER activity, through the package
 * manager) inside Robolectric, with the stand-in weather server in process, prints what the
 * screen shows (the HUD's texts, among them the location's name and temperature, and the Android
 * views' texts) and saves a screenshot. Not matched by surefire's default includes, so
 * `mvn verify` does not run it. Run: build/run-app.sh [out.png], or
 * mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * This runs the test outside Maven's runner. The exit code is 0 only on success, so a calling
     * script can check it.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(LaunchApp.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println(r.wasSuccessful() ? "LaunchApp: OK" : "LaunchApp: FAILED");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        App app = App.start();
        Location location = app.controller.getModel().getLocation();
        // Nothing is printed or drawn until the current weather has loaded and the HUD shows the
        // location's title.
        Loop.until(() -> location.weather.current.have() && app.hudTexts().contains(location.getInfo().formatTitle()));
        System.out.println("launched " + app.activity.getClass().getName() + ", weather server " + app.server.getUrl());
        System.out.println("HUD top panel: " + App.texts(app.controller.getView().screen.getTopPanel()));
        System.out.println("HUD: " + app.hudTexts());
        System.out.println("Android views:");
        dump(app.activity.getWindow().getDecorView());
        // The latest dialog may already be dismissed, so only one that is still showing gets
        // dumped.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            dump(dialog.getWindow().getDecorView());
        }
        // The output path comes from the "screenshot" system property, and target/launch.png is
        // used when it is unset.
        File png = new File(System.getProperty("screenshot", "target/launch.png"));
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + capture(app.activity.getWindow().getDecorView(), png) + " colours)");
        app.stop();
    }

    private static void dump(View v) {
        // Invisible and gone views are skipped, together with their whole subtrees.
        if (v.getVisibility() != View.VISIBLE) return;
        // Views with empty text are left out of the listing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i));
        }
    }

    /** Draws the view into a PNG; returns the number of colours in it (1: blank). */
    private static int capture(View view, File png) throws Exception {
        // The bitmap takes the view's laid-out size. A view that was never laid out has zero size,
        // which createBitmap refuses.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // getAbsoluteFile gives a bare file name a parent directory to create.
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Set<Integer> colours = new HashSet<>();
        // Every second pixel in each direction is sampled, a quarter of the image. At 360x640 dp
        // on xhdpi that is 360 x 640 samples of 720 x 1280 pixels.
        for (int y = 0; y < bitmap.getHeight(); y += 2) {
            for (int x = 0; x < bitmap.getWidth(); x += 2) colours.add(bitmap.getPixel(x, y));
        }
        return colours.size();
    }
}
