/*
 * Keeps employee rows in a one-table SQLite database. saveEmployee copies the COLUMNS fields of a
 * JSON object into a row, and getEmployee reads them back by EmpCode. The helper opens the
 * database on first use and creates the table through onCreate.
 */
package com.telmelia.mepl.pressshopproduction.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * The device's copy of the logged-in employee (the GetEmpInfo row), read by the menus and the
 * profile.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "PressShopProduction.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_EMPLOYEE = "Employee";
    /**
     * One list serves both the columns written and the query projection, so the cursor's columns
     * come in this order.
     */
    private static final String[] COLUMNS = {"EmpCode", "EmpName", "DeptName", "DesgName", "WorkEmail",
            "WorkMobile", "PersonalMobile", "ReportsToName", "EmpImage"};

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_EMPLOYEE + " (EmpCode TEXT PRIMARY KEY, EmpName TEXT, DeptName TEXT,"
                + " DesgName TEXT, WorkEmail TEXT, WorkMobile TEXT, PersonalMobile TEXT, ReportsToName TEXT,"
                + " EmpImage TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards the stored rows and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_EMPLOYEE);
        onCreate(db);
    }

    /** Stores (or replaces) the employee row. */
    public void saveEmployee(JSONObject pJsnEmployee) {
        ContentValues values = new ContentValues();
        for (String column : COLUMNS) {
            // optString gives "" for an absent key, so a missing field is stored as empty text,
            // not NULL.
            values.put(column, pJsnEmployee.optString(column));
        }
        // With CONFLICT_REPLACE, a second save with the same EmpCode replaces the row instead of
        // failing.
        getWritableDatabase().insertWithOnConflict(TABLE_EMPLOYEE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The caller owns the returned cursor and closes it; it is empty when no row has that code.
     */
    public Cursor getEmployee(String pStrEmpCode) {
        return getReadableDatabase().query(TABLE_EMPLOYEE, COLUMNS, "EmpCode = ?", new String[]{pStrEmpCode},
                null, null, null);
    }
}
