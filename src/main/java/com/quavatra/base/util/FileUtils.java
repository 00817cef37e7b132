/*
 * Reads a whole file into one string through the shared instance from getInstance(), decoding GBK
 * line by line; a failure only prints its stack trace.
 */
package com.quavatra.base.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class FileUtils {

    private static FileUtils instance = new FileUtils();

    public static FileUtils getInstance() {
        return instance;
    }

    /**
     * The text of the file, one "\n" after each line, or "" when it cannot be read. The files come
     * from the daily-quote zips, whose text is GBK (see OneServer).
     */
    public String readTxtFile(String absolutePath) {
        StringBuilder content = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(absolutePath), "gbk"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips each line's own ending, so "\r\n" files also come back with
                // "\n", and a last line without an ending still gets one.
                content.append(line).append("\n");
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure partway through returns the lines read before it, not "".
        return content.toString();
    }
}
