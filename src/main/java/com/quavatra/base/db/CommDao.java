/*
 * Opens one SQLite file through an ORMLite helper and hands out a DAO per model class. getDao is
 * the single entry: it rebuilds the helper when the Application instance changes and makes sure
 * the class's tables exist. Each public method then runs one DAO call inside a catch. The helper's
 * onCreate and onUpgrade do nothing; tables come from createTable instead.
 */
package com.quavatra.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavatra.base.BaseApplication;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static access to the local database. Each model class gets its table the first time it is used
 * (with the tables of the models its foreign fields point to). No method throws: a failure is
 * printed and queries then return null.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class CommDao {

    private static final String DATABASE_NAME = "quavatra.db";

    private static DatabaseHelper helper;
    private static Context helperContext;
    // Classes whose tables were checked against the current helper; cleared with the helper so
    // that a new database is checked again.
    private static Set<Class> createdTables = new HashSet<Class>();

    private static class DatabaseHelper extends OrmLiteSqliteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 with an empty onUpgrade, so columns added to a model later aren't added to
            // an existing table by this helper.
            super(context, DATABASE_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        }
    }

    /**
     * The database belongs to the running Application: a new one gets a new helper.
     */
    private static synchronized Dao getDao(Class c) throws SQLException {
        // The method is synchronized so two threads can't build two helpers or fill createdTables
        // at the same time.
        Context context = BaseApplication.applicationContext;
        if (helper == null || helperContext != context) {
            // DAOs cached for the old connection source would still point at the old helper, so
            // the cache is emptied first.
            DaoManager.clearCache();
            createdTables.clear();
            helper = new DatabaseHelper(context);
            helperContext = context;
        }
        createTable(c);
        return DaoManager.createDao(helper.getConnectionSource(), c);
    }

    private static void createTable(Class c) throws SQLException {
        // add returns false for a class already seen, which also ends the recursion when two
        // models point at each other.
        if (!createdTables.add(c)) {
            return;
        }
        TableUtils.createTableIfNotExists(helper.getConnectionSource(), c);
        // Only fields declared in this class are scanned, not inherited ones.
        for (Field field : c.getDeclaredFields()) {
            DatabaseField df = field.getAnnotation(DatabaseField.class);
            if (df != null && df.foreign()) {
                createTable(field.getType());
            }
        }
    }

    public static QueryBuilder queryWhere(Class<? extends BaseOrmModel> c) {
        try {
            return getDao(c).queryBuilder();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static DeleteBuilder<BaseOrmModel, Integer> deleteBuilder(Class<? extends BaseOrmModel> c) {
        try {
            return getDao(c).deleteBuilder();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static List queryAll(Class<? extends BaseOrmModel> c) {
        try {
            return getDao(c).queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The rows whose columns equal every value of the map.
     */
    public static <T extends BaseOrmModel> List<T> query(Map<String, Object> keyValues, Class<T> c) {
        try {
            // The map's values go in as query arguments, not into the SQL text.
            return getDao(c).queryForFieldValuesArgs(keyValues);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static long queryCount(Class<? extends BaseOrmModel> c) {
        try {
            return getDao(c).countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed count also returns 0, so the caller can't tell it from an empty table.
            return 0;
        }
    }

    /**
     * Updates the row with the model's _id, or inserts the model when there is none.
     */
    public static void createOrUpdateModel(BaseOrmModel model) {
        try {
            // createOrUpdate goes by _id: 0 or an id not in the table inserts, and a known id
            // updates.
            getDao(model.getClass()).createOrUpdate(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the first row whose columns equal every value of the map (the model takes its _id),
     * or inserts the model when no row matches. An empty map saves by _id.
     */
    public static void createOrUpdateModel(BaseOrmModel model, Map<String, Object> keyValues) {
        if (keyValues == null || keyValues.isEmpty()) {
            createOrUpdateModel(model);
            return;
        }
        try {
            Dao dao = getDao(model.getClass());
            // Only the first match is updated; any further rows with the same key values stay as
            // they are. For example, keys {objectId: x} make a downloaded record replace the local
            // row with that objectId instead of adding a copy.
            List<BaseOrmModel> rows = dao.queryForFieldValuesArgs(keyValues);
            if (rows.size() > 0) {
                // Copying the _id makes update write over that row; otherwise the model's own _id,
                // possibly 0, would pick the row.
                model._id = rows.get(0)._id;
                dao.update(model);
            } else {
                dao.create(model);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void createOrUpdateByKeys(BaseOrmModel model, Map<String, Object> keyValues) {
        createOrUpdateModel(model, keyValues);
    }

    public static void createOrUpdateAll(List<? extends BaseOrmModel> list, Map<String, Object> keyValues) {
        // The one map is applied to every model in turn, so each model's row is chosen by those
        // key values rather than by the model's own fields.
        for (BaseOrmModel model : list) {
            createOrUpdateModel(model, keyValues);
        }
    }

    public static void deleteModel(BaseOrmModel model) {
        try {
            getDao(model.getClass()).delete(model);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static void deleteClass(Class<? extends BaseOrmModel> c) {
        try {
            // Removes every row of the class's table; the table itself stays.
            getDao(c).deleteBuilder().delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
