/*
 * Checks TensorRun under Robolectric against a tiny TensorFlow graph shipped as assets of a
 * temporary APK, reading each result from the message the UnityPlayer stub logs under the tag
 * Unity.
 */
package com.evlera.quickdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.tensorflow.Graph;
import org.tensorflow.Operand;
import org.tensorflow.op.Ops;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

@RunWith(RobolectricTestRunner.class)
public class TensorRunTest {
    private final TensorRun tensorRun = new TensorRun();

    @Before
    public void addAssets() throws Exception {
        // x favours class c0, y favours class c1.
        float[][] weight = new float[3][345];
        weight[0][0] = 1;
        weight[1][1] = 1;
        File apk = File.createTempFile("game", ".apk");
        // Try-with-resources closes the zip before its path is added to the assets, so the archive
        // is complete when read.
        try (Graph graph = new Graph(); ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            Ops tf = Ops.create(graph);
            Operand<TFloat32> points = tf.withName("Reshape").placeholder(TFloat32.class);
            tf.withName("Squeeze").placeholder(TInt64.class);
            // Summing the points over axis 1 leaves three totals, which the 3×345 weight turns
            // into 345 logits: only the first total feeds c0 and only the second feeds c1.
            Operand<TFloat32> logits = tf.withSubScope("dense").withName("BiasAdd")
                    .linalg.matMul(tf.sum(points, tf.constant(1)), tf.constant(weight));
            tf.withName("ArgMax").math.argMax(logits, tf.constant(1));
            zip.putNextEntry(new ZipEntry("assets/model.pb"));
            zip.write(graph.toGraphDef().toByteArray());
            zip.putNextEntry(new ZipEntry("assets/classes.txt"));
            // One name per logit column, so index i reads as ci.
            for (int i = 0; i < 345; i++) {
                zip.write(("c" + i + "\n").getBytes());
            }
        }
        Application application = RuntimeEnvironment.getApplication();
        application.getAssets().addAssetPath(apk.getPath());
        tensorRun.Initialize(application);
        tensorRun.LoadModel("file:///android_asset/model.pb", "file:///android_asset/classes.txt");
    }

    private String infer(double... drawVector) {
        tensorRun.Infer(drawVector);
        // The log keeps every message of the test, so the newest one answers this call.
        List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
        return sent.get(sent.size() - 1).msg;
    }

    @Test
    public void sendsTheLikeliestNames() {
        // Read as triples (4,0,1) and (6,0,0), the totals are 10, 0 and 1, so c0 leads alone; in
        // the next call x and y both total 10.
        assertEquals("AndroidTensorFlowJavaConnector.ReceiveInferResult: c0", infer(4, 0, 1, 6, 0, 0));
        assertEquals("AndroidTensorFlowJavaConnector.ReceiveInferResult: c0, c1", infer(4, 6, 1, 6, 4, 0));
    }

    @Test
    public void drawingWithNoMovementSendsNothing() {
        // Every total is zero, so every logit is zero too.
        assertEquals("AndroidTensorFlowJavaConnector.ReceiveInferResult: ", infer(0, 0, 0, 0, 0, 0));
    }

    @Test
    public void missingClassListFails() {
        // none.txt was never written to the zip.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> tensorRun.LoadModel("file:///android_asset/model.pb", "file:///android_asset/none.txt"));
        assertEquals("Problem reading classes file!", e.getMessage());
    }
}
