/*
 * Classifies a drawn stroke sequence with a TensorFlow model loaded from assets and reports the
 * likeliest labels to Unity. Callers must call Initialize, then LoadModel, then Infer, because
 * LoadModel needs the stored context and Infer needs the loaded model and labels. Infer copies one
 * input into a batch of eight and fetches logits. It applies softmax to the first batch row only
 * and sends up to five labels whose probability exceeds 0.1.
 */
package com.evlera.quickdraw;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.tensorflow.contrib.android.TensorFlowInferenceInterface;

public class TensorRun {
    private static final int BATCH_SIZE = 8;
    private static final int CLASSES_COUNT = 345;
    private static final String INPUT_NODE1 = "Reshape";
    private static final String INPUT_NODE2 = "Squeeze";
    private static final String OUTPUT_NODE1 = "dense/BiasAdd";
    private static final String OUTPUT_NODE2 = "ArgMax";
    Context mContext;
    private TensorFlowInferenceInterface mInferenceInterface;
    /**
     * Filled by LoadModel in file order, so a class index produced by the model maps to the label
     * on that line of the classes file.
     */
    private String[] mClasses = new String[CLASSES_COUNT];

    public void Initialize(Context context) {
        this.mContext = context;
    }

    public void LoadModel(String modelFromAsset, String classesFromAsset) {
        String classes = classesFromAsset.split("file:///android_asset/")[1];
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(this.mContext.getAssets().open(classes)));
            int i = 0;
            while (true) {
                String line = br.readLine();
                if (line != null) {
                    this.mClasses[i] = line;
                    i++;
                } else {
                    br.close();
                    AssetManager assetManager = this.mContext.getAssets();
                    this.mInferenceInterface = new TensorFlowInferenceInterface(assetManager, modelFromAsset);
                    return;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Problem reading classes file!", e);
        }
    }

    public void Infer(double[] drawVector) {
        Log.e("Infer Log ", drawVector.toString());
        // Each point takes three values, so a 300-element vector gives 100 points.
        long drawVectorLen = drawVector.length / 3;
        float[] input_feed = new float[drawVector.length * BATCH_SIZE];
        // Copy the same stroke data into every batch slot
        for (int k = 0; k < drawVector.length; k++) {
            for (int t = 0; t < BATCH_SIZE; t++) {
                input_feed[(drawVector.length * t) + k] = (float) drawVector[k];
            }
        }
        long[] input_feed2 = new long[BATCH_SIZE];
        for (int i = 0; i < BATCH_SIZE; i++) {
            input_feed2[i] = drawVectorLen;
        }
        // Input shape is [8, points, 3], matching the eight identical copies laid out above.
        this.mInferenceInterface.feed(INPUT_NODE1, input_feed, BATCH_SIZE, drawVectorLen, 3);
        // Tells the model each batch row's sequence length in points.
        this.mInferenceInterface.feed(INPUT_NODE2, input_feed2, BATCH_SIZE);
        float[] preds = new float[BATCH_SIZE * CLASSES_COUNT];
        this.mInferenceInterface.run(new String[]{OUTPUT_NODE1, OUTPUT_NODE2}, false);
        this.mInferenceInterface.fetch(OUTPUT_NODE1, preds);
        double predsSum = 0.0d;
        // Only indices 0 to 344 are read, the first batch row, since every row holds the same
        // input.
        for (int i2 = 0; i2 < CLASSES_COUNT; i2++) {
            predsSum += Math.exp(preds[i2]);
        }
        List<Pair<Integer, Float>> predsList = new ArrayList<>();
        for (int i3 = 0; i3 < CLASSES_COUNT; i3++) {
            predsList.add(new Pair<>(i3, (float) (Math.exp(preds[i3]) / predsSum)));
        }
        // Sorts in descending order of probability so the first five entries are the top
        // candidates.
        Collections.sort(predsList, new Comparator<Pair<Integer, Float>>() {
            public int compare(Pair<Integer, Float> o1, Pair<Integer, Float> o2) {
                return o1.second.floatValue() > o2.second.floatValue() ? -1 : o1.second.floatValue() == o2.second.floatValue() ? 0 : 1;
            }
        });
        String finalResult = "";
        for (int i4 = 0; i4 < 5; i4++) {
            if (predsList.get(i4).second.floatValue() > 0.1d) {
                // finalResult still references the literal until the first append, so this
                // identity check picks out the first label and avoids a leading comma.
                if (finalResult == "") {
                    finalResult = finalResult + this.mClasses[predsList.get(i4).first.intValue()];
                } else {
                    finalResult = finalResult + ", " + this.mClasses[predsList.get(i4).first.intValue()];
                }
            }
        }
        // Sends an empty string when no top-five class exceeds 0.1.
        UnityPlayer.UnitySendMessage("AndroidTensorFlowJavaConnector", "ReceiveInferResult", finalResult);
    }
}
