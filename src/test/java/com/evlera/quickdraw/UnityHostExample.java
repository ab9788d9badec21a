/*
 * Plays TensorRun as the game would, driven by system properties: apk names an archive added to
 * the assets, model and classes go to LoadModel, and strokes holds semicolon-separated drawings.
 * Logs are sent to standard output.
 */
package com.evlera.quickdraw;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Does the game's part: loads the model from the game's package and sends it each drawing. */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        application.getAssets().addAssetPath(System.getProperty("apk"));
        TensorRun tensorRun = new TensorRun();
        tensorRun.Initialize(application);
        tensorRun.LoadModel(System.getProperty("model"), System.getProperty("classes"));
        for (String drawing : System.getProperty("strokes").split(";")) {
            String[] values = drawing.split(",");
            double[] drawVector = new double[values.length];
            for (int i = 0; i < values.length; i++) {
                // Trim allows spaces after commas; a value that is not a number throws
                // NumberFormatException and ends the run.
                drawVector[i] = Double.parseDouble(values[i].trim());
            }
            tensorRun.Infer(drawVector);
        }
    }
}
