// Stands in for the weather service (a city's weather now), which no package serves. It answers from a small
// JSON data file named by the system property "weather.data.file" or by the key "data_file" of the
// SharedPreferences "weather_service", and fails when neither names one or the file has no entry for the city.
// File shape: {"<city>": "<weather line>", ...}; the city is looked up as given, then without a trailing 市 or 省.
// Example: {"杭州": "晴 18℃"}.
package com.beldenia.weather;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class WeatherService {

    /** Blocks; returns the weather line of the city or throws when there is none. */
    public static String getWeather(Context context, String city) throws Exception {
        String path = System.getProperty("weather.data.file");
        if ((path == null || path.isEmpty()) && context != null) {
            path = context.getSharedPreferences("weather_service", Context.MODE_PRIVATE).getString("data_file", null);
        }
        if (path == null || path.isEmpty()) {
            throw new FileNotFoundException("no weather data file is set");
        }
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        if (city != null && !data.has(city) && (city.endsWith("市") || city.endsWith("省"))) {
            city = city.substring(0, city.length() - 1);
        }
        return data.getString(city);
    }
}
