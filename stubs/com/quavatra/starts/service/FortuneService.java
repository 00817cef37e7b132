// Stands in for the horoscope content service (a sign's fortune for a period, a couple's match), which no
// package serves. It answers from a small JSON data file named by the system property "fortune.data.file"
// or by the key "data_file" of the SharedPreferences "fortune_service", and fails when neither names one.
// File shape: {"fortune": {"<sign key>": ["<period 0>", ... "<period 5>"]}, "match": {"<key1>_<key2>": "..."}}
package com.quavatra.starts.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FortuneService {

    /** Called on the main thread with the text, or with the exception when there is no answer. */
    public interface Callback {
        void onResult(String text, Exception e);
    }

    public static void getFortune(Context context, String starKey, int period, Callback callback) {
        String text = null;
        Exception error = null;
        try {
            JSONArray periods = load(context).getJSONObject("fortune").getJSONArray(starKey);
            text = periods.getString(period);
        } catch (Exception e) {
            error = e;
        }
        answer(callback, text, error);
    }

    public static void getMatch(Context context, String starKey1, String starKey2, Callback callback) {
        String text = null;
        Exception error = null;
        try {
            JSONObject match = load(context).getJSONObject("match");
            String key = starKey1 + "_" + starKey2;
            text = match.has(key) ? match.getString(key) : match.getString(starKey2 + "_" + starKey1);
        } catch (Exception e) {
            error = e;
        }
        answer(callback, text, error);
    }

    private static JSONObject load(Context context) throws Exception {
        String path = System.getProperty("fortune.data.file");
        if (path == null || path.isEmpty()) {
            path = context.getSharedPreferences("fortune_service", Context.MODE_PRIVATE).getString("data_file", null);
        }
        if (path == null || path.isEmpty()) {
            throw new FileNotFoundException("no fortune data file is set");
        }
        return new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    private static void answer(final Callback callback, final String text, final Exception e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(text, e);
            }
        });
    }
}
