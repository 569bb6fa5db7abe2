/*
 * Keeps the app's SQLite database, with a phones table of numbers filed under a state plus a style
 * text, and a recordings table of saved files. Each public method opens the database through
 * SQLiteOpenHelper, runs one insert, query or delete, and closes any cursor it used before
 * returning. The by-number lookups all go through getPhoneColumnByNumber, which reads one column
 * of the first matching row. Callers pass the state: the tests and services use 1 and 2, and 0
 * stands for no row.
 */
package com.telvemex.soundrecorder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's database: the phones table holds the prohibited (state 1) and allowed (state 2)
 * numbers with their style, the recordings table the recordings RecordingService saved.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "saved_recordings.db";
    /**
     * There is one schema version and onUpgrade is empty, so the tables created in onCreate are
     * the only schema the code knows.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String PHONES = "phones";
    private static final String RECORDINGS = "recordings";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The state is an INTEGER and the style a TEXT. Recording lengths are in milliseconds, as
        // RecordingService computes them from the samples it wrote.
        db.execSQL("CREATE TABLE " + PHONES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, state INTEGER, style TEXT)");
        db.execSQL("CREATE TABLE " + RECORDINGS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, path TEXT, length INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Nothing checks for duplicates, so the same number can be inserted again. The by-number
     * lookups then see only the row with the lowest _id.
     */
    public void addPhoneItem(String number, int state, String style) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("state", state);
        values.put("style", style);
        getWritableDatabase().insert(PHONES, null, values);
    }

    public void addPhoneItem(String number, int state) {
        addPhoneItem(number, state, "");
    }

    /**
     * Rows come back in insertion order (ascending _id), and only those whose state equals the
     * argument are included.
     */
    public ArrayList<PhoneItem> getPhoneList(int state) {
        ArrayList<PhoneItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(PHONES, new String[]{"_id", "number", "style"},
                "state = ?", new String[]{String.valueOf(state)}, null, null, "_id");
        while (cursor.moveToNext()) {
            list.add(new PhoneItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
        }
        cursor.close();
        return list;
    }

    public boolean getHavePhoneItemByNumber(String number) {
        return getPhoneStateByNumber(number) != 0;
    }

    /**
     * The list the number is in: 1 prohibited, 2 allowed, 0 in none.
     */
    public int getPhoneStateByNumber(String number) {
        // The INTEGER column is read as text and parsed back; for example, a stored 2 comes back
        // as "2" and parses to 2.
        String state = getPhoneColumnByNumber("state", number);
        return state == null ? 0 : Integer.parseInt(state);
    }

    public String getPhoneStyleByNumber(String number) {
        String style = getPhoneColumnByNumber("style", number);
        // A number with no row and a row whose style is empty both give "", so callers can't tell
        // them apart here.
        return style == null ? "" : style;
    }

    private String getPhoneColumnByNumber(String column, String number) {
        // PhoneService passes the number telephony gives, which may be null: in no list
        if (number == null) {
            return null;
        }
        // Ordering by _id makes the first cursor row the oldest entry for the number.
        Cursor cursor = getReadableDatabase().query(PHONES, new String[]{column},
                "number = ?", new String[]{number}, null, null, "_id");
        String value = cursor.moveToFirst() ? cursor.getString(0) : null;
        cursor.close();
        return value;
    }

    public int removePhoneItemWithId(int id) {
        // Returns the count of deleted rows: 1 when the id existed, or 0 when it was already gone,
        // since _id is unique.
        return getWritableDatabase().delete(PHONES, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void addRecording(String name, String path, long length) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("length", length);
        getWritableDatabase().insert(RECORDINGS, null, values);
    }

    /**
     * Oldest recording first. FileViewerFragment shows them in this order.
     */
    public ArrayList<RecordingItem> getRecordings() {
        ArrayList<RecordingItem> list = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(RECORDINGS, new String[]{"name", "path", "length"},
                null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            list.add(new RecordingItem(cursor.getString(0), cursor.getString(1), cursor.getLong(2)));
        }
        cursor.close();
        return list;
    }
}
