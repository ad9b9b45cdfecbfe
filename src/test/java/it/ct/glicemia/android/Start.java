package it.ct.glicemia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import it.ct.standin.HostPhone;

/**
 * The start (README): Robolectric, the app's host here, creates the application and its launcher
 * ActivityMisurazioneChart from the manifest; the app loads its default data, and the chart screen
 * is drawn into target/glicemia.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        HostPhone.setUp(RuntimeEnvironment.getApplication());
        ActivityMisurazioneChart chart = Robolectric.buildActivity(ActivityMisurazioneChart.class).setup().visible().get();
        // Runs the work posted while the activity started, so the loaded data is on screen before
        // the capture.
        ShadowLooper.idleMainLooper();
        View view = chart.getWindow().getDecorView();
        // Fixed 480x800 exact measure and layout, so the picture does not depend on the test
        // display. The bitmap below must use the same size.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under mvn is the module, where
        // target/ already exists.
        File png = new File("target/glicemia.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of the chart screen: " + png.getAbsolutePath());
    }
}
