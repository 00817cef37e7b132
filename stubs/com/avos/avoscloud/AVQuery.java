// Stands in for the cloud backend SDK (com.avos.avoscloud): a query over one class of the in-process store.
// Conditions are ANDed (AVQuery.or joins whole queries); an AVObject value matches a pointer with its objectId;
// numbers compare by value, dates by time; on a list field whereEqualTo means "contains". orderBy* sets the
// order (ties keep creation order). As on the server, a find returns at
// most limit rows: 100 when not set, never more than 1000. include(key) (or "a.b") fills pointers with their rows.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AVQuery<T extends AVObject> {

    private interface Condition {
        boolean test(Object stored);
    }

    private final String className;
    private final List<String> keys = new ArrayList<String>();
    private final List<Condition> conditions = new ArrayList<Condition>();
    private List<AVQuery<T>> orQueries;
    private final List<String> orderKeys = new ArrayList<String>();
    private final List<Boolean> orderAscending = new ArrayList<Boolean>();
    private final Set<String> includes = new LinkedHashSet<String>();
    private int limit = -1;
    private int skip;

    public AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> q = new AVQuery<T>(queries.get(0).className);
        q.orQueries = new ArrayList<AVQuery<T>>(queries);
        return q;
    }

    private AVQuery<T> where(String key, Condition c) {
        keys.add(key);
        conditions.add(c);
        return this;
    }

    public AVQuery<T> whereEqualTo(String key, final Object value) {
        return where(key, v -> {
            if (v instanceof List && !(value instanceof List)) {
                for (Object item : (List<?>) v) {
                    if (same(item, value)) {
                        return true;
                    }
                }
                return false;
            }
            return same(v, value);
        });
    }

    public AVQuery<T> whereNotEqualTo(String key, final Object value) {
        return where(key, v -> !same(v, value));
    }

    public AVQuery<T> whereLessThan(String key, final Object value) {
        return where(key, v -> ordered(v, value) < 0);
    }

    public AVQuery<T> whereGreaterThan(String key, final Object value) {
        return where(key, v -> ordered(v, value) > 0);
    }

    public AVQuery<T> orderByAscending(String key) {
        return orderBy(key, true);
    }

    public AVQuery<T> orderByDescending(String key) {
        return orderBy(key, false);
    }

    private AVQuery<T> orderBy(String key, boolean ascending) {
        orderKeys.clear();
        orderAscending.clear();
        orderKeys.add(key);
        orderAscending.add(ascending);
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    // ---- matching ----

    private static final int NOT_COMPARABLE = Integer.MIN_VALUE;

    private static Object valueOf(AVStore.Record r, String key) {
        if ("objectId".equals(key)) {
            return r.objectId;
        }
        if ("createdAt".equals(key)) {
            return r.createdAt;
        }
        if ("updatedAt".equals(key)) {
            return r.updatedAt;
        }
        return r.fields.get(key);
    }

    private boolean matches(AVStore.Record r) {
        for (int i = 0; i < conditions.size(); i++) {
            if (!conditions.get(i).test(valueOf(r, keys.get(i)))) {
                return false;
            }
        }
        if (orQueries == null) {
            return true;
        }
        for (AVQuery<T> q : orQueries) {
            if (q.matches(r)) {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object stored, Object value) {
        if (value instanceof AVObject) {
            AVObject o = (AVObject) value;
            return stored instanceof AVStore.Ref && o.getObjectId() != null
                    && o.getObjectId().equals(((AVStore.Ref) stored).objectId)
                    && o.getClassName().equals(((AVStore.Ref) stored).className);
        }
        if (stored == null || value == null) {
            return stored == value;
        }
        if (stored instanceof Number && value instanceof Number || stored instanceof Date && value instanceof Date) {
            return compare(stored, value) == 0;
        }
        return stored.equals(value);
    }

    /** Negative, zero or positive; NOT_COMPARABLE (negative too) when either is null or the kinds differ. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Date && b instanceof Date || a instanceof String && b instanceof String
                || a instanceof Boolean && b instanceof Boolean) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return NOT_COMPARABLE;
    }

    /** For a range condition: the comparison, or NaN (failing every test) when the two cannot be compared. */
    private static double ordered(Object stored, Object value) {
        int c = compare(stored, value);
        return c == NOT_COMPARABLE ? Double.NaN : c;
    }

    /** For ordering: missing values first, then by value. */
    private static int orderCompare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int c = compare(a, b);
        return c == NOT_COMPARABLE ? 0 : c;
    }

    private List<AVStore.Record> matching() {
        List<AVStore.Record> rows = new ArrayList<AVStore.Record>();
        for (AVStore.Record r : AVStore.all(className)) {
            if (matches(r)) {
                rows.add(r);
            }
        }
        Collections.sort(rows, new Comparator<AVStore.Record>() {
            @Override
            public int compare(AVStore.Record x, AVStore.Record y) {
                for (int i = 0; i < orderKeys.size(); i++) {
                    int c = orderCompare(valueOf(x, orderKeys.get(i)), valueOf(y, orderKeys.get(i)));
                    if (c != 0) {
                        return orderAscending.get(i) ? c : -c;
                    }
                }
                return 0;
            }
        });
        return rows;
    }

    @SuppressWarnings("unchecked")
    private T toObject(AVStore.Record r) {
        AVObject o = AVObject.fromRecord(r);
        for (String path : includes) {
            fillPointers(o, path.split("\\."), 0);
        }
        return (T) o;
    }

    private static void fillPointers(AVObject o, String[] path, int depth) {
        Object v = o.data.get(path[depth]);
        if (v instanceof AVObject) {
            o.data.put(path[depth], filled((AVObject) v, path, depth));
        } else if (v instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (List<?>) v) {
                list.add(item instanceof AVObject ? filled((AVObject) item, path, depth) : item);
            }
            o.data.put(path[depth], list);
        }
    }

    private static AVObject filled(AVObject pointer, String[] path, int depth) {
        AVStore.Record r = AVStore.get(pointer.getClassName(), pointer.getObjectId());
        if (r == null) {
            return pointer;
        }
        AVObject full = AVObject.fromRecord(r);
        if (depth + 1 < path.length) {
            fillPointers(full, path, depth + 1);
        }
        return full;
    }

    // ---- calls ----

    public List<T> find() throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            List<AVStore.Record> rows = matching();
            int max = limit < 0 ? 100 : Math.min(limit, 1000);
            List<T> result = new ArrayList<T>();
            for (int i = skip; i < rows.size() && result.size() < max; i++) {
                result.add(toObject(rows.get(i)));
            }
            return result;
        }
    }

    /**
     * Unlike the SDK, which queries off the main thread, the find runs here on the calling thread
     * and only the callback is posted; countInBackground does the same.
     */
    public void findInBackground(final FindCallback<T> callback) {
        List<T> list = null;
        AVException error = null;
        try {
            list = find();
        } catch (AVException e) {
            error = e;
        }
        final List<T> result = list;
        final AVException err = error;
        AVStore.post(() -> callback.done(result, err));
    }

    private int count() throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            return matching().size();
        }
    }

    public void countInBackground(final CountCallback callback) {
        int n = 0;
        AVException error = null;
        try {
            n = count();
        } catch (AVException e) {
            error = e;
        }
        final int result = n;
        final AVException err = error;
        AVStore.post(() -> callback.done(result, err));
    }
}
