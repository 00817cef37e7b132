// Stands in for the cloud backend SDK (com.avos.avoscloud): the in-process "server".
// One static store per process, shared by AVObject, AVQuery, AVUser and AVFile; AVOSCloud.reset() empties it.
package com.avos.avoscloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class AVStore {

    static final Object LOCK = new Object();

    /** A stored pointer to another object: class name and objectId only. */
    static final class Ref {
        final String className;
        final String objectId;

        Ref(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }
    }

    /** One stored row. */
    static final class Record {
        final String className;
        final String objectId;
        final Date createdAt;
        Date updatedAt;
        final Map<String, Object> fields = new HashMap<String, Object>();

        Record(String className, String objectId, Date createdAt) {
            this.className = className;
            this.objectId = objectId;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }
    }

    /** Rows by class name, then by objectId, in creation order. */
    private static final Map<String, Map<String, Record>> classes = new HashMap<String, Map<String, Record>>();
    private static final ArrayDeque<AVException> failures = new ArrayDeque<AVException>();
    private static long lastTime;
    private static final String processToken = UUID.randomUUID().toString().substring(0, 8);
    static Context context;
    static AVUser currentUser;

    private AVStore() {
    }

    static void reset() {
        synchronized (LOCK) {
            classes.clear();
            failures.clear();
            currentUser = null;
            File[] files = fileDir().listFiles();
            if (files != null) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
    }

    static void failNext(AVException e) {
        synchronized (LOCK) {
            failures.add(e);
        }
    }

    /** Called once by every public call that would reach the server: throws a queued failure, if any. */
    static void checkFail() throws AVException {
        AVException e;
        synchronized (LOCK) {
            e = failures.poll();
        }
        if (e != null) {
            throw e;
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** Server time, strictly increasing so that createdAt/updatedAt order the rows as they were written. */
    static Date now() {
        long t = Math.max(System.currentTimeMillis(), lastTime + 1);
        lastTime = t;
        return new Date(t);
    }

    static Record create(String className) {
        Record r = new Record(className, newId(), now());
        Map<String, Record> rows = classes.get(className);
        if (rows == null) {
            rows = new LinkedHashMap<String, Record>();
            classes.put(className, rows);
        }
        rows.put(r.objectId, r);
        return r;
    }

    static Record get(String className, String objectId) {
        Map<String, Record> rows = classes.get(className);
        return rows == null || objectId == null ? null : rows.get(objectId);
    }

    static boolean remove(String className, String objectId) {
        Map<String, Record> rows = classes.get(className);
        return rows != null && objectId != null && rows.remove(objectId) != null;
    }

    static List<Record> all(String className) {
        Map<String, Record> rows = classes.get(className);
        return rows == null ? new ArrayList<Record>() : new ArrayList<Record>(rows.values());
    }

    /** A value as the server keeps it: objects become pointers, lists and maps are copied. */
    static Object toStored(Object v) {
        if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            return new Ref(o.getClassName(), o.getObjectId());
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object item : (List<?>) v) {
                out.add(toStored(item));
            }
            return out;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(String.valueOf(e.getKey()), toStored(e.getValue()));
            }
            return out;
        }
        return v;
    }

    /** A stored value as a client sees it: pointers become objects without data. */
    static Object fromStored(Object v) {
        if (v instanceof Ref) {
            Ref ref = (Ref) v;
            return AVObject.createWithoutData(ref.className, ref.objectId);
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<Object>();
            for (Object item : (List<?>) v) {
                out.add(fromStored(item));
            }
            return out;
        }
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                out.put(String.valueOf(e.getKey()), fromStored(e.getValue()));
            }
            return out;
        }
        return v;
    }

    /** Where AVFile keeps its bytes: the app's files dir once AVOSCloud.initialize has run, else the temp dir. */
    static File fileDir() {
        File dir = context != null ? new File(context.getFilesDir(), "avoscloud_files")
                : new File(System.getProperty("java.io.tmpdir"), "avoscloud_files_" + processToken);
        dir.mkdirs();
        return dir;
    }

    /** Callbacks arrive on the main thread, after the call has returned. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
