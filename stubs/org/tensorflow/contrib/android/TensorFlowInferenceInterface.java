// Replacement for TensorFlow's Android inference class, whose native library loads on no desktop JVM:
// it hands the real work to TensorFlow for Java.
package org.tensorflow.contrib.android;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import org.tensorflow.Graph;
import org.tensorflow.Result;
import org.tensorflow.Session;
import org.tensorflow.ndarray.Shape;
import org.tensorflow.ndarray.buffer.DataBuffers;
import org.tensorflow.proto.GraphDef;
import org.tensorflow.types.TFloat32;
import org.tensorflow.types.TInt64;

public class TensorFlowInferenceInterface {
    private final Session session;
    private Session.Runner runner;
    private Result result;

    public TensorFlowInferenceInterface(AssetManager assetManager, String model) {
        Graph graph = new Graph();
        // Every path is opened as an asset here; the Android class reads a path without this
        // prefix from the file system.
        try (InputStream in = assetManager.open(model.replace("file:///android_asset/", ""))) {
            graph.importGraphDef(GraphDef.parseFrom(in));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load model from '" + model + "'", e);
        }
        session = new Session(graph);
        runner = session.runner();
    }

    public void feed(String inputName, float[] src, long... dims) {
        runner.feed(inputName, TFloat32.tensorOf(Shape.of(dims), DataBuffers.of(src)));
    }

    public void feed(String inputName, long[] src, long... dims) {
        runner.feed(inputName, TInt64.tensorOf(Shape.of(dims), DataBuffers.of(src)));
    }

    /**
     * enableStats is ignored here, unlike the Android class.
     */
    public void run(String[] outputNames, boolean enableStats) {
        for (String outputName : outputNames) {
            runner.fetch(outputName);
        }
        result = runner.run();
        runner = session.runner();
    }

    public void fetch(String outputName, float[] dst) {
        ((TFloat32) result.get(outputName).get()).copyTo(DataBuffers.of(dst));
    }
}
