// Stands in for the cloud backend SDK (com.avos.avoscloud): one row of a class, kept in the in-process store
// (AVStore). A save writes only the fields put or incremented since the last save; a new object gets
// objectId, createdAt and updatedAt. Values that are AVObjects are kept as pointers (class name + objectId).
// Unsaved AVFiles and AVObjects among the values are saved first. Background calls do their work at once and
// call back on the main thread. Saving or deleting an objectId that the store does not hold fails with 101.
package com.avos.avoscloud;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AVObject implements Parcelable {

    /** A pending "add this amount on the server". */
    private static final class Increment {
        final Number amount;

        Increment(Number amount) {
            this.amount = amount;
        }
    }

    private final String className;
    private String objectId;
    private Date createdAt;
    private Date updatedAt;
    private boolean fetchWhenSave;
    final Map<String, Object> data = new HashMap<String, Object>();
    private final Map<String, Object> changes = new LinkedHashMap<String, Object>();

    public AVObject(String className) {
        this.className = className;
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject o = AVUser.CLASS_NAME.equals(className) ? new AVUser() : new AVObject(className);
        o.objectId = objectId;
        return o;
    }

    /** The client copy of a stored row. */
    static AVObject fromRecord(AVStore.Record r) {
        AVObject o = createWithoutData(r.className, r.objectId);
        o.fill(r, true);
        return o;
    }

    private void fill(AVStore.Record r, boolean all) {
        objectId = r.objectId;
        createdAt = r.createdAt;
        updatedAt = r.updatedAt;
        if (all) {
            data.clear();
            for (Map.Entry<String, Object> e : r.fields.entrySet()) {
                data.put(e.getKey(), AVStore.fromStored(e.getValue()));
            }
        }
    }

    String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }

    // ---- fields ----

    public void put(String key, Object value) {
        data.put(key, value);
        changes.put(key, value);
    }

    public void increment(String key) {
        data.put(key, add(data.get(key), 1));
        Object pending = changes.get(key);
        if (pending instanceof Increment) {
            changes.put(key, new Increment(add(((Increment) pending).amount, 1)));
        } else if (changes.containsKey(key)) {
            changes.put(key, data.get(key));
        } else {
            changes.put(key, new Increment(1));
        }
    }

    private static Number add(Object a, Number b) {
        Number n = a instanceof Number ? (Number) a : 0;
        if (n instanceof Double || n instanceof Float || b instanceof Double || b instanceof Float) {
            return n.doubleValue() + b.doubleValue();
        }
        long sum = n.longValue() + b.longValue();
        return sum == (int) sum ? (Number) (int) sum : (Number) sum;
    }

    private Object get(String key) {
        if ("objectId".equals(key)) {
            return objectId;
        }
        if ("createdAt".equals(key)) {
            return createdAt;
        }
        if ("updatedAt".equals(key)) {
            return updatedAt;
        }
        return data.get(key);
    }

    public String getString(String key) {
        Object v = get(key);
        return v instanceof String ? (String) v : null;
    }

    public int getInt(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0L;
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> T getAVObject(String key) {
        Object v = get(key);
        return v instanceof AVObject ? (T) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    // ---- save ----

    public void save() throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            saveLocked();
        }
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            save();
        } catch (AVException e) {
            error = e;
        }
        deliver(callback, error);
    }

    public static void saveAll(List<? extends AVObject> objects) throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            for (AVObject o : objects) {
                o.saveLocked();
            }
        }
    }

    public static void saveAllInBackground(List<? extends AVObject> objects, SaveCallback callback) {
        AVException error = null;
        try {
            saveAll(objects);
        } catch (AVException e) {
            error = e;
        }
        deliver(callback, error);
    }

    void saveLocked() throws AVException {
        for (Object v : changes.values()) {
            saveChildren(v);
        }
        AVStore.Record r;
        if (objectId == null) {
            r = AVStore.create(className);
        } else {
            r = AVStore.get(className, objectId);
            if (r == null) {
                throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
            }
            r.updatedAt = AVStore.now();
        }
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Increment) {
                r.fields.put(e.getKey(), add(r.fields.get(e.getKey()), ((Increment) v).amount));
                data.put(e.getKey(), r.fields.get(e.getKey()));
            } else {
                r.fields.put(e.getKey(), AVStore.toStored(v));
            }
        }
        changes.clear();
        fill(r, fetchWhenSave);
    }

    private void saveChildren(Object v) throws AVException {
        if (v instanceof AVFile) {
            ((AVFile) v).saveLocked();
        } else if (v instanceof AVObject && v != this && ((AVObject) v).objectId == null) {
            ((AVObject) v).saveLocked();
        } else if (v instanceof Collection) {
            for (Object item : (Collection<?>) v) {
                saveChildren(item);
            }
        }
    }

    // ---- delete ----

    private void delete() throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            deleteLocked();
        }
    }

    private void deleteLocked() throws AVException {
        if (objectId == null) {
            throw new AVException(AVException.MISSING_OBJECT_ID, "Missing objectId.");
        }
        if (!AVStore.remove(className, objectId)) {
            throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
        }
    }

    public void deleteInBackground(final DeleteCallback callback) {
        AVException error = null;
        try {
            delete();
        } catch (AVException e) {
            error = e;
        }
        final AVException err = error;
        if (callback != null) {
            AVStore.post(() -> callback.done(err));
        }
    }

    /**
     * The SDK holds such a delete until the server can be reached; this stub deletes at once, and
     * with no callback any failure is dropped.
     */
    public void deleteEventually() {
        deleteInBackground(null);
    }

    public static void deleteAll(Collection<? extends AVObject> objects) throws AVException {
        AVStore.checkFail();
        synchronized (AVStore.LOCK) {
            for (AVObject o : objects) {
                o.deleteLocked();
            }
        }
    }

    static void deliver(final SaveCallback callback, final AVException error) {
        if (callback != null) {
            AVStore.post(() -> callback.done(error));
        }
    }

    // ---- Parcelable: in this process the store is shared, so a parcel carries class name and objectId ----

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(className);
        dest.writeString(objectId);
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        @Override
        public AVObject createFromParcel(Parcel source) {
            // Only the class name and objectId cross the parcel, whereas the SDK's parcel carries
            // the object's fields. So the copy holds the store's saved row and loses the sender's
            // unsaved puts, and an id the store lacks comes back as a bare pointer.
            String cls = source.readString();
            String id = source.readString();
            synchronized (AVStore.LOCK) {
                AVStore.Record r = AVStore.get(cls, id);
                return r != null ? fromRecord(r) : createWithoutData(cls, id);
            }
        }

        @Override
        public AVObject[] newArray(int size) {
            return new AVObject[size];
        }
    };
}
