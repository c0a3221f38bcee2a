/*
 * Keeps a local SQLite cache with two tables: t_rmiresult holds one result string per (service,
 * method, params) triple, and t_loginfault holds a login failure count. Callers share one instance
 * from getInstance. Every public method is synchronized, opens the writable database, does its
 * work and closes it in finally. onCreate builds only t_rmiresult, and onUpgrade adds t_loginfault
 * when going from version 1 to 2. The fault-count methods create t_loginfault themselves when
 * touching it throws.
 */
package cn.com.quararix.framework.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 简单本返回缓存数据
 *
 */
public class DatabaseCache extends SQLiteOpenHelper {

    private static final int DB_VERSION = 2;
    private static final String DB_NAME = "quararix";
    private static final int OLD_VERSION = 1;
    private static final int NEW_VERSION = 2;
    /**
     * Created lazily on the first getInstance call; the null check is not synchronized.
     */
    private static DatabaseCache instance = null;

    /**
     * Later calls return the first instance, whatever context they pass.
     */
    public static DatabaseCache getInstance(Context context) {
        if(instance == null) {
            instance = new DatabaseCache(context, DB_NAME);
        }
        return instance;
    }

    public DatabaseCache(Context context, String name) {
        this(context, name, null, DB_VERSION);
    }

    public DatabaseCache(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //rmi返回结果缓存
        db.execSQL("create table t_rmiresult(c_service varchar(200), c_method varchar(200), c_params varchar(200), c_result varchar(2000))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the exact 1 to 2 step adds t_loginfault; any other version pair changes nothing.
        if(oldVersion == OLD_VERSION && newVersion == NEW_VERSION) {
            //登录失败次数
            db.execSQL("create table t_loginfault(c_faultcount int)");
        }
    }

    /**
     * Deletes before inserting, so writing only through this method leaves at most one row per
     * triple.
     */
    public synchronized void updateRMIResult(String service, String method, String params, String result) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete("t_rmiresult", "c_service=? and c_method=? and c_params=?", new String[] {service, method, params});
            ContentValues values = new ContentValues();
            values.put("c_service", service);
            values.put("c_method", method);
            values.put("c_params", params);
            values.put("c_result", result);
            db.insert("t_rmiresult", null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the c_result of the first matching row, or null when no row matches.
     */
    public synchronized String getRMIResult(String service, String method, String params) {
        SQLiteDatabase db = null;
        String result = null;
        try {
            db = getWritableDatabase();
            Cursor cursor = db.rawQuery("select c_result from t_rmiresult where c_service=? and c_method=? and c_params=?", new String[] {service, method, params});
            if(cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            cursor.close();
        } finally {
            try {
                db.close();
            } catch(Exception e) {}
        }
        return result;
    }

    /**
     * The " 1=1 " clause matches every row, so all cached results go; t_loginfault is left alone.
     */
    public synchronized void cleanAll() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.delete("t_rmiresult", " 1=1 ", new String[0]);
        } finally {
            try {
                db.close();
            } catch(Exception e) {}
        }
    }


    /**
     * An empty where clause deletes every row, so after the insert the table holds just this
     * count.
     */
    public synchronized void updateFaultCount(int count) {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            try {
                db.delete("t_loginfault", "", new String[0]);
            } catch(Exception e1) {
                // A database first created at version 2 has no t_loginfault from onCreate, so the
                // table is made here when the delete throws.
                db.execSQL("create table t_loginfault(c_faultcount int)");
            }
            ContentValues values = new ContentValues();
            values.put("c_faultcount", count);
            db.insert("t_loginfault", null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Gives 0 when the table is empty; when the select throws, it creates the table and also gives
     * 0.
     */
    public synchronized int getFaultCount() {
        SQLiteDatabase db = null;
        int result = 0;
        try {
            db = getWritableDatabase();

            try {
                Cursor cursor = db.rawQuery("select c_faultcount from t_loginfault", new String[0]);
                if(cursor.moveToNext()) {
                    result = cursor.getInt(0);
                }
                cursor.close();
            } catch(Exception e) {
                db.execSQL("create table t_loginfault(c_faultcount int)");
            }
        } finally {
            try {
                db.close();
            } catch(Exception e) {}
        }
        return result;
    }
}
