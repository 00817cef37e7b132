/*
 * Thin wrapper over WeatherService.getWeather that turns any exception into an empty string.
 */
package com.beldenia.diary.utils.weather;

import com.beldenia.weather.WeatherService;
import com.quavatra.base.BaseApplication;

/**
 * 天气: the weather of a city as one line for display.
 */
public class WeatherManager {

    /**
     * Blocks until the weather service answers, so it runs off the UI thread. The city is the
     * location's city as given (e.g. 杭州市). Returns "" when there is no answer.
     */
    public static String getWeatherByHttp(String city) {
        try {
            return WeatherService.getWeather(BaseApplication.applicationContext, city);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
