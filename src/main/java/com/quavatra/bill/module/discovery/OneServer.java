/*
 * Fetches daily content and stores it where the pages read it. getOne asks getOneIds for the
 * latest id, fetches that entry's text and picture address, and saves them as today values through
 * RhythmUtil. download and downloadHistory stream a dated zip archive and unpack it under the
 * album path, skipping any entry that isInsideAlbum rejects. download also records the archive's
 * text and a file address for its picture as today values. Results are string codes: "0" for
 * success, "-1" for failure or error, and "-2" for no network in getOne.
 */
package com.quavatra.bill.module.discovery;

import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.bill.AppContext;
import com.quavatra.starts.utils.NetManager;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OneServer {
    /**
     * ONE_URL is the fixed fallback used when no id can be obtained; ONE_URL1 is completed as base
     * + id + "/0".
     */
    private static String ONE_IDS_URL = "http://v3.wufazhuce.com:8000/api/onelist/idlist/";
    private static String ONE_URL = "http://v3.wufazhuce.com:8000/api/onelist/4223/0";
    private static String ONE_URL1 = "http://v3.wufazhuce.com:8000/api/onelist/";
    /**
     * Archives are fetched from this base followed by a yyyyMMdd date and ".zip".
     */
    private static final String zipUrl = "https://file.dailyapp.example/";

    /**
     * Returns the first id in the "data" array as a string, or "0" when that array is empty. It
     * returns "-1" for a non-200 status, a body without "data", or any exception such as a timeout
     * or bad JSON.
     */
    private static String getOneIds() {
        DefaultHttpClient client = new DefaultHttpClient();
        try {
            HttpGet getRequest = new HttpGet(ONE_IDS_URL);
            // Connect and read timeouts are 12000 ms each.
            client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 12000);
            client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 12000);
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
            HttpResponse response = client.execute(getRequest);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String strResult = EntityUtils.toString(response.getEntity());
                JSONObject object = new JSONObject(strResult);
                if (object.has("data")) {
                    JSONArray jsonArray = object.getJSONArray("data");
                    if (jsonArray.length() > 0) {
                        return jsonArray.getString(0);
                    }
                    return "0";
                }
            }
            return "-1";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            // Releases the connection, read or not.
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Without a network it returns "-2" and makes no request. The id lookup uses its own client,
     * so this client only carries the content request.
     */
    public static String getOne() {
        boolean network = NetManager.isNetworkAvailable(AppContext.applicationContext);
        if (network) {
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                String id = getOneIds();
                String url;
                // Both failure codes of getOneIds, "-1" and "0", select the fixed fallback URL; an
                // id of "123" would instead give ONE_URL1 + "123/0".
                if ("-1".equals(id) || "0".equals(id)) {
                    url = ONE_URL;
                } else {
                    url = ONE_URL1 + id + "/0";
                }
                HttpGet getRequest = new HttpGet(url);
                client.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 12000);
                client.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, 12000);
                client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
                HttpResponse response = client.execute(getRequest);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String strResult = EntityUtils.toString(response.getEntity());
                    JSONObject object = new JSONObject(strResult);
                    if (object.has("data")) {
                        JSONObject data = object.getJSONObject("data");
                        if (data.has("content_list")) {
                            JSONArray jsonArray = data.getJSONArray("content_list");
                            // Only the first item of content_list is read; an empty list throws,
                            // and that is reported as "-1".
                            String forward = jsonArray.getJSONObject(0).getString("forward");
                            String img_url = jsonArray.getJSONObject(0).getString("img_url");
                            RhythmUtil.saveTodayValue("forward", forward);
                            RhythmUtil.saveTodayValue("img_url", img_url);
                        }
                        // "0" is returned whenever "data" is present, even if content_list is
                        // missing and nothing was saved.
                        return "0";
                    }
                }
                return "-1";
            } catch (Exception e) {
                e.printStackTrace();
                return "-1";
            } finally {
                client.getConnectionManager().shutdown();
            }
        } else {
            return "-2";
        }
    }

    /**
     * Streams today's archive, or the one four days ahead when add is true, and unpacks it under
     * the album path in the archive's own entry order. Entries are copied in 1024-byte chunks. Any
     * exception, including a missing archive or a path check that cannot resolve, stops the loop
     * and returns "-1", and entries already written stay on disk.
     */
    public static String download(boolean add) {
        int BUFFER_SIZE = 1024;
        byte data[] = new byte[BUFFER_SIZE];
        int count = 0;
        ZipInputStream in = null;
        FileOutputStream fileOutputStream = null;
        try {
            String downloadUrl = zipUrl + getDate(add) + ".zip";
            URL url = new URL(downloadUrl);
            URLConnection urlConnection = url.openConnection();
            in = new ZipInputStream(urlConnection.getInputStream());

            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (ze.isDirectory()) {
                    // Directory names end in "/", which is dropped before the path is built, so
                    // "pics/" becomes "pics".
                    entryName = entryName.substring(0, entryName.length()-1);
                    File decompressDirFile = new File(CommonData.ALBUM_PATH + entryName);
                    // Entries whose canonical path would land outside the album folder, such as
                    // names containing "..", are skipped without being read.
                    if (!isInsideAlbum(decompressDirFile)) {
                        in.closeEntry();
                        continue;
                    }
                    decompressDirFile.mkdirs();
                } else {
                    String fileName = CommonData.ALBUM_PATH + entryName;
                    File fileEntryFile = new File(fileName);
                    if (!isInsideAlbum(fileEntryFile)) {
                        in.closeEntry();
                        continue;
                    }
                    // createNewFile does nothing if the file already exists; the output stream
                    // then truncates and overwrites it.
                    fileEntryFile.createNewFile();
                    fileOutputStream = new FileOutputStream(fileEntryFile);

                    while ((count = in.read(data)) > 0) {
                        fileOutputStream.write(data, 0, count);
                    }

                    if (fileName.endsWith(".txt")) {
                        InputStreamReader isr = new InputStreamReader(new FileInputStream(fileEntryFile), "gbk");
                        BufferedReader br = new BufferedReader(isr);
                        String line = "";
                        String content = "";
                        while ((line = br.readLine()) != null) {
                            content += line;
                        }
                        br.close();
                        RhythmUtil.saveTodayValue("forward", content);
                    } else {
                        RhythmUtil.saveTodayValue("img_url", "file://" + fileName);
                    }
                    fileOutputStream.close();
                }
                in.closeEntry();
            }
            in.close();
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            // On an error path the archive, its connection and the file being written are
            // closed too; closing a closed stream does nothing.
            closeQuietly(in);
            closeQuietly(fileOutputStream);
        }
    }

    /**
     * Same unpacking as download, but for an explicit yyyyMMdd date, and nothing is saved as today
     * values. Callers then look for the date's .jpg and .txt directly in the album folder, so only
     * an archive holding those names at its root satisfies them.
     */
    public static String downloadHistory(String date) {
        int BUFFER_SIZE = 1024;
        byte data[] = new byte[BUFFER_SIZE];
        int count = 0;
        ZipInputStream in = null;
        FileOutputStream fileOutputStream = null;
        try {
            String downloadUrl = zipUrl + date + ".zip";
            URL url = new URL(downloadUrl);
            URLConnection urlConnection = url.openConnection();
            in = new ZipInputStream(urlConnection.getInputStream());

            ZipEntry ze;
            while ((ze = in.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (ze.isDirectory()) {
                    entryName = entryName.substring(0, entryName.length()-1);
                    File decompressDirFile = new File(CommonData.ALBUM_PATH + entryName);
                    if (!isInsideAlbum(decompressDirFile)) {
                        in.closeEntry();
                        continue;
                    }
                    decompressDirFile.mkdirs();
                } else {
                    String fileName = CommonData.ALBUM_PATH + entryName;
                    File fileEntryFile = new File(fileName);
                    if (!isInsideAlbum(fileEntryFile)) {
                        in.closeEntry();
                        continue;
                    }
                    fileEntryFile.createNewFile();
                    fileOutputStream = new FileOutputStream(fileEntryFile);

                    while ((count = in.read(data)) > 0) {
                        fileOutputStream.write(data, 0, count);
                    }
                    fileOutputStream.close();
                }
                in.closeEntry();
            }
            in.close();
            return "0";
        } catch (Exception e) {
            e.printStackTrace();
            return "-1";
        } finally {
            // On an error path the archive, its connection and the file being written are
            // closed too; closing a closed stream does nothing.
            closeQuietly(in);
            closeQuietly(fileOutputStream);
        }
    }

    /**
     * Closes a possibly null stream and logs a close failure instead of throwing it.
     */
    private static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Canonical paths resolve ".." and links before the comparison. The target must equal the base
     * or start with the base plus a separator: with base /a/album, /a/album/x.jpg passes but
     * /a/album2/x.jpg fails, although both begin with "/a/album". Canonicalization errors
     * propagate as IOException.
     */
    private static boolean isInsideAlbum(File file) throws IOException {
        String base = new File(CommonData.ALBUM_PATH).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * Formats the current time as yyyyMMdd in the device's default time zone. When add is true it
     * moves ahead four days, 4*24*3600*1000 = 345600000 ms. On error it returns a fixed fallback
     * string.
     */
    public static String getDate(boolean add) {
        try {
            SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd");
            if (add) {
                return simple.format(System.currentTimeMillis() + 4 * 24 * 3600 * 1000L);
            } else {
                return simple.format(System.currentTimeMillis());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "20170703";
        }
    }
}
