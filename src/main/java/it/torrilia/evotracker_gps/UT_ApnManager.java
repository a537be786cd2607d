/*
 * Reads and changes the device APN list through the telephony carriers content provider, keeping
 * only the Context used to reach its ContentResolver. Reading the full list, reading the preferred
 * APN's id and name, inserting an APN and choosing the preferred one each run a query or update.
 * Each turns a failure into a debug log line and a fallback value: an empty list, -1, false, 0 or
 * an empty string. printAllData and getAllColumnNames format cursor contents for the debug log.
 */
package it.torrilia.evotracker_gps;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import it.torrilia.type.APN;

import java.util.ArrayList;

public class UT_ApnManager {
    /**
     * Table holding every configured APN; the preferapn path below addresses the currently
     * preferred entry.
     */
    public static final Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
    public static final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    private final String TAG = "apn_manager";
    private final Context context;

    public UT_ApnManager(Context context) {
        this.context = context;
    }

    @SuppressWarnings("unused")
    private void EnumerateAPNs() {
        Cursor c = context.getContentResolver().query(APN_TABLE_URI, null, null, null, null);
        if (c != null) {
            Log.d(TAG, "All APNs:\n");
            try {
                printAllData(c);
            } catch (Exception ex) {
                Log.d(TAG, ex.getMessage());
            }
            c.close();
        }
    }

    /**
     * Builds one id/apn pair per row. Any Throwable, including one part way through the rows, is
     * swallowed, so the caller gets whatever rows were added before it, possibly none.
     */
    public ArrayList<APN> GetApnArray() {
        ArrayList<APN> apnList = new ArrayList<>();
        try {
            Cursor c = context.getContentResolver().query(APN_TABLE_URI, null, null, null, null);
            if (c != null) {
                try {
                    c.moveToFirst();
                    do {
                        short id = c.getShort(c.getColumnIndex("_id"));
                        String apn = c.getString(c.getColumnIndex("apn"));
                        apnList.add(new APN(id, apn));
                    } while (c.moveToNext());
                } finally {
                    c.close();
                }
            }
        } catch (Throwable ignored) {
        }
        return apnList;
    }

    /**
     * Inserts an APN with fixed mcc and mnc values and numeric set to their concatenation. Returns
     * the new row's _id, or -1 when the insert gives back no URI or any step throws.
     */
    public int InsertAPN(String apnName, String apn) {
        int newId = -1;
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("name", apnName);
        cv.put("apn", apn);
        cv.put("mcc", "310");
        cv.put("mnc", "260");
        cv.put("numeric", "310260");

        Cursor cc = null;
        try {
            Uri newRow = cr.insert(APN_TABLE_URI, cv);
            if (newRow != null) {
                cc = cr.query(newRow, null, null, null, null);
                Log.d(TAG, "Newly added APN:");
                printAllData(cc);

                // printAllData leaves the cursor past its last row, so it has to be moved back to
                // the first row before the id is read.
                int idx = cc.getColumnIndex("_id");
                cc.moveToFirst();
                newId = cc.getShort(idx);
                Log.d(TAG, "New ID: " + newId + ": Inserting new APN succeeded!");
            }
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage());
        }
        if (cc != null)
            cc.close();
        return newId;
    }


    /**
     * Writes apn_id to the preferred-APN URI and returns true once a follow-up query for that _id
     * yields a cursor; the rows of that cursor are not examined.
     */
    public boolean SetDefaultAPN(int id) {
        boolean res = false;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("apn_id", id);
        try {
            resolver.update(PREFERRED_APN_URI, values, null, null);
            Cursor c = resolver.query(PREFERRED_APN_URI, new String[]{"name", "apn"}, "_id=" + id, null, null);
            if (c != null) {
                res = true;
                c.close();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return res;
    }

    /**
     * Returns the _id of the preferred APN row with current=1, or 0 when no row matches or the
     * query throws.
     */
    public int GetDefaultAPN() {
        int res = 0;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        try {
            Cursor c = resolver.query(Uri.parse("content://telephony/carriers/preferapn"), new String[]{"_id"}, "current=1", null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        res = c.getInt(0);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return res;
    }

    /**
     * Same lookup as GetDefaultAPN, but it reads the apn column and returns an empty string when
     * nothing is found.
     */
    public String GetDefaultAPNName() {
        String res = "";
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        try {
            Cursor c = resolver.query(Uri.parse("content://telephony/carriers/preferapn"), new String[]{"apn"}, "current=1", null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        res = c.getString(0);
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return res;
    }

    /**
     * Puts a colon and a tab after each name on one line below a fixed header; for example,
     * columns _id and apn give "_id:" tab "apn:" tab, then a newline.
     */
    private String getAllColumnNames(String[] columnNames) {
        String allColNamesStr = "Column Names:\n";
        int colCnt = columnNames.length;
        for (int i = 0; i < colCnt; i++) {
            allColNamesStr += columnNames[i] + ":" + "\t";
        }
        allColNamesStr += "\n";
        return allColNamesStr;
    }

    /**
     * Logs the header and then one colon-and-tab separated line per row, and returns the same
     * text. Returns null for a null cursor and an empty string when there are no rows. Walking
     * every row leaves the cursor past its end.
     */
    private String printAllData(Cursor c) {
        if (c == null) {
            return null;
        }

        String fullData = "";
        int colCnt = c.getColumnCount();
        Log.d(TAG, "Total # of records: " + colCnt);
        if (c.moveToFirst()) {
            String[] columnNames = c.getColumnNames();
            Log.d(TAG, getAllColumnNames(columnNames));
            fullData += getAllColumnNames(columnNames);
            do {
                String result = "";
                int len = columnNames.length;
                for (int i = 0; i < len; i++) {
                    result += c.getString(c.getColumnIndex(columnNames[i])) + ":" + "\t";
                }
                result += "\n";
                Log.d(TAG, result);
                fullData += result;
            } while (c.moveToNext());

            Log.d(TAG, "End Of Records");
        }
        return fullData;
    }
}
