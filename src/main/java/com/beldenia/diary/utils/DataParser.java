/*
 * Extracts the picture addresses from diary text by matching its img tags with a regular
 * expression.
 */
package com.beldenia.diary.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataParser {

    /**
     * Matches only the exact form with one space, double quotes and a closing slash; group 1 is
     * the address and may be empty. A text with two such tags yields their two addresses in order.
     */
    public static final Pattern IMG_TAG = Pattern.compile("<img src=\"([^\"]*)\"/>");

    /**
     * The picture addresses of a diary text ({@code <img src="..."/>} tags), in order; empty
     * when it has none.
     */
    public static List<String> pickPicList(String content) {
        List<String> list = new ArrayList<String>();
        if (content == null) {
            return list;
        }
        Matcher matcher = IMG_TAG.matcher(content);
        while (matcher.find()) {
            list.add(matcher.group(1));
        }
        return list;
    }
}
