/*
 * Reads lookup and reference tables from the app's SQLite database and turns rows into strings,
 * string arrays, maps or KeyValueItem lists for screens and plate checks. One shared instance is
 * created by init and fetched by getInstance, and open must run before any query, because every
 * query method uses the database field that open fills from DatabaseHelper. Tables keep their data
 * in generic columns named col_N plus _id, and the nested classes map readable constant names onto
 * those columns. Most filters are built by buildWhere from {column, value[, operator]} arrays,
 * while the plate checks and findBezirk bind their values as query parameters. Several queries
 * also depend on stored settings read through Tools or the "gps" SharedPreferences.
 */
package de.dallatix.gps.mde.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import de.dallatix.gps.mde.R;
import de.dallatix.gps.mde.tools.Tools;
import de.dallatix.gps.mde.tools.helper.KeyValueItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.acra.ACRA;

public class BaseDataResolver
{
    public static final String TABLE_KFZARTEN = "KFZArten";
    public static final String TABLE_FABRIKATE = "Fabrikate";
    public static final String TABLE_FARBEN = "Farben";
    public static final String TABLE_RAYONE = "Rayone";
    public static final String TABLE_BLACKLIST = "BlackList";
    public static final String TABLE_HOTLIST = "HotList";
    public static final String TABLE_LAENDER = "Laender";
    public static final String TABLE_BEZIRKE = "Bezirke";
    public static final String TABLE_STRASSENARTEN = "StrassenArten";
    public static final String TABLE_WACHORGANE = "Wachorgane";
    public static final String TABLE_TATBESTAENDE = "TatBestaende";
    public static final String TABLE_STRASSEN = "Strassen";
    public static final String TABLE_LUECKENTEXTE = "LueckenTexte";
    public static final String TABLE_BEMERKUNGS_TEXTE = "BemerkungsTexte";
    public static final String TABLE_EINSATZ_ORTE = "EinsatzOrte";
    public static final String TABLE_PARKPLAETZE = "Parkplaetze";
    public static final String TABLE_WHITELIST_KPZ = "WhiteListKPZ";
    public static final String TABLE_WHITELIST_STVO = "WhiteList";
    public static final String TABLE_CHECKPOINT = "ow_CheckPoint_Standorte";
    public static final String TABLE_OW_AUSWEISARTEN = "ow_Ausweisarten";
    public static final String TABLE_OW_AUSWEISAUSSTELLER = "ow_AusstellendeBehoerde";
    public static final String TABLE_WIDMUNG = "Widmung";
    /**
     * Collects all 22 table name constants declared above in one array, so code that must visit
     * every table can loop over it instead of naming each one.
     */
    public static final String[] TABLES = new String[]{
            TABLE_BEZIRKE,
            TABLE_BLACKLIST,
            TABLE_FABRIKATE,
            TABLE_FARBEN,
            TABLE_HOTLIST,
            TABLE_KFZARTEN,
            TABLE_LAENDER,
            TABLE_LUECKENTEXTE,
            TABLE_RAYONE,
            TABLE_STRASSEN,
            TABLE_STRASSENARTEN,
            TABLE_TATBESTAENDE,
            TABLE_WACHORGANE,
            TABLE_WHITELIST_KPZ,
            TABLE_WHITELIST_STVO,
            TABLE_OW_AUSWEISARTEN,
            TABLE_OW_AUSWEISAUSSTELLER,
            TABLE_CHECKPOINT,
            TABLE_BEMERKUNGS_TEXTE,
            TABLE_WIDMUNG,
            TABLE_EINSATZ_ORTE,
            TABLE_PARKPLAETZE
    };

    private static final boolean D = false;


    /**
     * Holds the shared resolver; getInstance returns null until init has run, and each init call
     * replaces it with a new object for the given context.
     */
    private static BaseDataResolver instance = null;
    public static void init(Context context){
        instance = new BaseDataResolver(context);
    }

    public static BaseDataResolver getInstance(){
        return instance;
    }

    protected SQLiteDatabase database = null;
    protected Context context;

    public BaseDataResolver(Context context)
    {
        this.context = context;
    }

    /**
     * Must be called before any query method, since database stays null until here; it takes the
     * writable database from the DatabaseHelper singleton and keeps it in the field that the other
     * methods share.
     */
    public SQLiteDatabase open() throws SQLException
    {
        database = DatabaseHelper.getInstance(context).getWritableDatabase();
        return database;
    }

    /**
     * Closes only when open has set a database and it is still open, so calling it twice or before
     * open does nothing.
     */
    public void close()
    {
        if (database != null)
        {
            if (database.isOpen())
            {
                database.close();
            }
        }
    }


    /**
     * Returns every value of one column with no filter, sorted by that same column; an empty table
     * gives an empty array.
     */
    public String[] getData(String table, String column)
    {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = database.query(table, new String[]{column}, null, null, null, null, column);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new String[list.size()]);
    }

    /**
     * Groups rows by groupField and sorts by the first requested field; each row becomes its
     * columns joined by single spaces, so fields {"a","b"} with values "X" and "Y" give "X Y".
     */
    public String[] getGroupedData(String table, String groupField, String... fields)
    {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = database.query(table, fields, null, null, groupField, null, fields[0]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String cursorValue = "";
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                cursorValue = cursorValue + cursor.getString(i) + " ";
            }
            // Drops the trailing space added after the last column; the loop always runs at least
            // once for a query with one or more fields, so the string is never empty here.
            cursorValue = cursorValue.substring(0, cursorValue.length() - 1);
            list.add(cursorValue);
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new String[list.size()]);
    }

    /**
     * Like getGroupedData without grouping, but rows whose first field is an empty string are left
     * out; under SQL rules a NULL first field also fails the != '' test and is left out.
     */
    public String[] getData(String table, String... fields)
    {
        ArrayList<String> list = new ArrayList<String>();
        // fields[0] is used both as the filter column and the sort column, so the caller must pass
        // at least one field.
        Cursor cursor = database.query(table, fields, fields[0] + " != ''", null, null, null, fields[0]);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String cursorValue = "";
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                cursorValue = cursorValue + cursor.getString(i) + " ";
            }
            cursorValue = cursorValue.substring(0, cursorValue.length() - 1);
            list.add(cursorValue);
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new String[list.size()]);
    }


    /**
     * Same filter and space-joined output as getData(table, fields...), but the ORDER BY clause is
     * taken verbatim from sorting instead of from the first field.
     */
    public String[] getSortedData(String table, String sorting, String... show)
    {
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = database.query(table, show, show[0] + " != ''", null, null, null, sorting);

        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            String tmp = "";
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                tmp = tmp + cursor.getString(i) + " ";
            }
            tmp = tmp.substring(0, tmp.length() - 1);
            list.add(tmp);
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new String[list.size()]);
    }


    /**
     * Shorthand that sorts the single result column by itself.
     */
    public String[] getData(String table, String field, String[]... where)
    {
        return getData(table, field, field, where);
    }

    /**
     * Returns one column of the rows matching the where pairs, with rows whose field is empty
     * excluded by the extra AND clause.
     */
    public String[] getData(String table, String field, String sorting, String[]... where)
    {

        String sqlWhere = buildWhere(where);

        sqlWhere = sqlWhere + " AND " + field + " != ''";
        ArrayList<String> list = new ArrayList<String>();
        Cursor cursor = database.query(table, new String[]{field}, sqlWhere, null, null, null, sorting);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            list.add(cursor.getString(0));
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new String[list.size()]);
    }

    /**
     * Looks up one row by numeric _id and joins the requested columns with spaces; returns "" when
     * no row has that id.
     */
    public String getData(String table, int id, String... show)
    {
        Cursor cursor = database.query(table, show, "_id = " + id, null, null, null, show[0]);
        cursor.moveToFirst();
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return "";
        }
        String cursorValue = "";
        for (int i = 0; i < cursor.getColumnCount(); i++)
        {
            cursorValue = cursorValue + cursor.getString(i) + " ";
        }
        cursorValue = cursorValue.substring(0, cursorValue.length() - 1);
        cursor.close();
        return cursorValue;
    }


    /**
     * Returns the _id of the first row matching all where pairs, or -1 when nothing matches or any
     * pair carries a null value, since buildWhere returns null for that case.
     */
    public int getIntID(String table, String[]... where)
    {
        String sqlWhere = buildWhere(where);
        if (sqlWhere == null)
        {
            return -1;
        }
        Cursor cursor = database.query(table, new String[]{"_id"}, sqlWhere, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return -1;
        }
        int data = cursor.getInt(0);
        cursor.close();
        return data;
    }


    /**
     * String variant of getIntID: null instead of -1 for no match or a null value in a where pair.
     */
    public String getStringID(String table, String[]... where)
    {
        String sqlWhere = buildWhere(where);
        if (sqlWhere == null)
        {
            return null;
        }
        Cursor cursor = database.query(table, new String[]{"_id"}, sqlWhere, null, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0)
        {
            cursor.close();
            return null;
        }

        String data = cursor.getString(0);
        cursor.close();
        return data;
    }


    /**
     * Converts only the first row of the cursor into a column-name to value map; an empty cursor
     * gives an empty map, and the caller keeps ownership of the cursor and must close it.
     */
    public HashMap<String, String> getRow(Cursor cursor)
    {
        HashMap<String, String> data = new HashMap<String, String>();
        cursor.moveToFirst();
        if (cursor.getCount() > 0)
        {
            // create a map
            for (int i = 0; i < cursor.getColumnCount(); i++)
            {
                try
                {
                    String value = "";
                    // Integer columns go through getInt so they come out as plain digits; every
                    // other type, including NULL, is read with getString.
                    if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER)
                    {
                        value = String.valueOf(cursor.getInt(i));
                    } else
                    {
                        value = cursor.getString(i);
                    }
                    data.put(cursor.getColumnName(i), value);
                } catch (Exception e)
                {
                    // A column that fails to read is reported silently through ACRA and skipped,
                    // so the map can lack that key while the other columns are still filled.
                    ACRA.getErrorReporter().handleSilentException(e);

                    e.printStackTrace();
                }
            }
        }
        return data;
    }


    /**
     * Runs a SELECT of all columns with a raw WHERE clause, hands the cursor to getRow and closes
     * it afterwards.
     */
    public HashMap<String, String> getRowQuery(String table, String sqlWhere)
    {
        Cursor cursor = database.query(table, null, sqlWhere, null, null, null, null);
        HashMap<String, String> data = getRow(cursor);
        cursor.close();
        return data;
    }


    /**
     * Builds the WHERE clause from column/value pairs, so getRow(TABLE_LAENDER, new
     * String[][]{{"_id","3"}}) queries with "_id = '3'".
     */
    public HashMap<String, String> getRow(String table, String[]... where)
    {
        String sqlWhere = buildWhere(where);
        return getRowQuery(table, sqlWhere);
    }


    /**
     * Both _id overloads route through the pair-based getRow, so the id is compared as a quoted
     * string.
     */
    public HashMap<String, String> getRow(String table, int id)
    {
        return getRow(table, new String[][]{{"_id", String.valueOf(id)}});
    }


    public HashMap<String, String> getRow(String table, String id)
    {
        return getRow(table, new String[][]{{"_id", id}});
    }

    /**
     * Returns an open cursor that the caller must close.
     */
    public Cursor getRawQueryResults(String query)
    {
        Cursor cursor = database.rawQuery(query, null);
        return cursor;
    }


    /**
     * Reads the key column as an int and the value column as text, sorted by the value column; a
     * non-numeric key is read through Cursor.getInt.
     */
    public KeyValueItem[] getKeyValueItems(String table, String key, String value)
    {
        ArrayList<KeyValueItem> list = new ArrayList<KeyValueItem>();
        Cursor cursor = database.query(table, new String[]{key, value}, null, null, null, null, value);
        cursor.moveToFirst();

        int colKey = cursor.getColumnIndex(key);
        int colValue = cursor.getColumnIndex(value);

        while (!cursor.isAfterLast())
        {
            list.add(new KeyValueItem(cursor.getInt(colKey), cursor.getString(colValue)));
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new KeyValueItem[list.size()]);
    }

    /*
     *  Diese Funktion ist für Spezialfälle (OW, Parkplätze)
     * */
    public KeyValueItem[] getTatbesteande(int filter)
    {
        // Filter 0 and 1 show VSTV2 with TextPDA, filter 2 shows Nr with NrText, and the parking
        // mode setting overrides all of them with VSTV2 and TextPDA.
        ArrayList<KeyValueItem> list = new ArrayList<KeyValueItem>();
        // Column layout used when reading the cursor below: 0 is the _id key, 1 the number shown
        // first, 2 the text, 3 the paragraph, 4 the extra value for KeyValueItem.
        String[] fields = new String[5];
        fields[0] = Tatbestaende.VSTV;

        if (filter == 0)
        {
            fields[1] = Tatbestaende.VSTV2;
            fields[2] = Tatbestaende.TextPDA;
        } else if (filter == 1)
        {
            fields[1] = Tatbestaende.VSTV2;
            fields[2] = Tatbestaende.TextPDA;
        } else if (filter == 2)
        {
            fields[1] = Tatbestaende.Nr;
            fields[2] = Tatbestaende.NrText;
        }

        if (Tools.getSetting("mode_parkplatz", false))
        {
            fields[1] = Tatbestaende.VSTV2;
            fields[2] = Tatbestaende.TextPDA;
        }

        fields[3] = Tatbestaende.Paragraph;

        // Column 4 is ParkplatzId only when the Parkplaetze table exists and has rows; otherwise
        // _id is selected again so the query still has five columns.
        if (hasData(TABLE_PARKPLAETZE))
        {
            fields[4] = Tatbestaende.ParkplatzId;
        } else
        {
            fields[4] = Tatbestaende.VSTV;
        }

        // Filter 0 and 2 keep rows with RV = 'J', filter 1 keeps RV = 'N', and any other value
        // keeps rows where RV is an empty string.
        String func = "";
        if (filter == 0)
        {
            func = Tatbestaende.RV;
            func = func + " = 'J" + "'";
        } else if (filter == 1)
        {
            func = Tatbestaende.RV;
            func = func + " = 'N" + "'";

        } else if (filter == 2)
        {
            func = Tatbestaende.RV;
            func = func + " = 'J" + "'";
        } else
        {
            func = Tatbestaende.RV;
            func = func + " = '" + "'";
        }
        // Filter 2 groups by Nr, so only one row per Nr value is returned.
        String groupby = null;
        if (filter == 2)
        {
            groupby = Tatbestaende.Nr;
        }

        String paragr = fields[1];
        // Rows are ordered first by the Sort column cast to an integer, then either by the text
        // column ignoring case or, when the setting equals "numerisch", by column 1 cast to an
        // integer.
        String sort = Tools.getSetting("ui_tatbestand_sort", context.getString(R.string.ui_tatbestand_sort));
        String sortText = fields[2] + " COLLATE NOCASE";
        String sortParagraph = sortText;
        if ("numerisch".equals(sort))
        {
            sortParagraph = "CAST(" + fields[1] + " AS INTEGER)";
        }

        String sortMain = "CAST(" + Tatbestaende.Sort + " AS INTEGER) ASC";

        String ordner = sortMain + ", " + sortParagraph;
        boolean paragraphView = Tools.getBooleanSetting("ui_paragraph", R.bool.ui_paragraph);

        Cursor cursor = database.query(TABLE_TATBESTAENDE, fields, func, null, groupby, null, ordner);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            // The displayed label is column 1 passed through Tools.padLeft with "0" and width 3,
            // then a space and the text; with the paragraph view setting on, the paragraph follows
            // on a new line.
            String vstv = Tools.padLeft(cursor.getString(1), "0", 3);
            String text = vstv + " " + cursor.getString(2);
            if (paragraphView)
            {
                text = text + "\n" + cursor.getString(3);
            }
            list.add(new KeyValueItem(cursor.getInt(0), text, cursor.getInt(4)));
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new KeyValueItem[list.size()]);
    }


    /**
     * Returns _id and TextPDA pairs for the rows matching the where pairs, sorted by TextPDA.
     */
    public KeyValueItem[] getFilterdTatbesteande(String[]... where)
    {
        ArrayList<KeyValueItem> list = new ArrayList<KeyValueItem>();
        String[] fields = new String[]{Tatbestaende.VSTV, Tatbestaende.TextPDA};

        String sqlWhere = buildWhere(where);
        Cursor cursor = database.query(TABLE_TATBESTAENDE, fields, sqlWhere, null, null, null, fields[1]);
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            list.add(new KeyValueItem(cursor.getInt(0), cursor.getString(1)));
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new KeyValueItem[list.size()]);
    }


    /**
     * Gives the Tatbestaende column that matches a filter mode: VSTV2 whenever parking mode is
     * set, otherwise Nr for 0 and 2, VSTV for 1 and null for any other value.
     */
    public static String getTatbesteandeFilter(int filter)
    {
        boolean parkplatz = Tools.getSetting("mode_parkplatz", false);
        if (parkplatz)
        {
            return Tatbestaende.VSTV2;
        }
        if (filter == 0)
        {
            return Tatbestaende.Nr;
        } else if (filter == 1)
        {
            return Tatbestaende.VSTV;
        } else if (filter == 2)
        {
            return Tatbestaende.Nr;
        } else
        {
            return null;
        }

    }


    /**
     * True when at least one row has value in column key, compared through buildWhere as a quoted
     * string.
     */
    public boolean hasEntry(String table, String key, String value)
    {
        String sqlWhere = buildWhere(new String[][]{{key, value}});
        Cursor cursor = database.query(table, null, sqlWhere, null, null, null, null);
        boolean hasData = cursor.getCount() > 0;
        cursor.close();
        return hasData;
    }

    /**
     * Checks for the table first, because a COUNT query on a missing table would throw instead of
     * returning zero.
     */
    public boolean hasData(String table){
        if(!isTableExists(table)){
            return false;
        }
        Cursor c = this.database.rawQuery( "SELECT count(*) FROM " + table, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count > 0;
    }

    /**
     * Looks the name up in sqlite_master, so it finds tables and any other schema object whose
     * tbl_name matches.
     */
    public boolean isTableExists(String table){
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table + "'";
        Cursor cursor = this.database.rawQuery( sql, null);
        if(cursor!=null)
        {
            if(cursor.getCount()>0)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Fetches at most one row and asks the result's column list for the field; column names come
     * from the statement, so this also works on an empty table.
     */
    public boolean isFieldExists(String table, String field){
        String sql = String.format("SELECT * FROM " + table + " LIMIT 0,1");
        Cursor cursor = this.database.rawQuery( sql, null);
        if(cursor!=null)
        {
            if(cursor.getColumnIndex(field)!=-1)
            {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    /**
     * Returns every col_0 text of the BlackList rows whose plate matches, or null when none match,
     * so callers can tell "no entry" apart from an array.
     */
    public String[] checkBlackList(String kennzeichen){
        // The stored plate is lowercased with hyphens and spaces removed, and the argument is
        // prepared by Tools.cleanToLower and bound as a parameter, so differently written forms of
        // the same plate can match.
        Cursor c  = this.database.rawQuery("SELECT _id, col_0 FROM " + BaseDataResolver.TABLE_BLACKLIST + " WHERE lower(replace(replace(_id, '-', ''), ' ', '')) = ?", new String[]{Tools.cleanToLower(kennzeichen)});
        c.moveToFirst();
         if(c.getCount() == 0){
            c.close();
            return null;
        }
        else{
            ArrayList<String> bemerkungstexte = new ArrayList<>();
            while(!c.isAfterLast()){
                bemerkungstexte.add(c.getString(c.getColumnIndex("col_0")));
                c.moveToNext();
            }
            c.close();
            return bemerkungstexte.toArray(new String[0]);
        }
    }

    /**
     * Same plate matching as checkBlackList but only reports whether a HotList row exists.
     */
    public boolean checkHotList(String kennzeichen){
        Cursor c  = this.database.rawQuery("SELECT _id FROM " + BaseDataResolver.TABLE_HOTLIST + " WHERE lower(replace(replace(_id, '-', ''), ' ', '')) = ?", new String[]{Tools.cleanToLower(kennzeichen)});
        c.moveToFirst();
        if(c.getCount() == 0){
            c.close();
            return false;
        }
        else{
            c.close();
            return true;
        }
    }


    /**
     * whityType 0 reads the WhiteList table and any other value reads WhiteListKPZ; returns null
     * when no row matches and an empty array when rows match but none is currently valid.
     */
    public String[] checkWhiteList(String kennzeichen, int whityType){
        ArrayList<String> warnings = new ArrayList<String>();
        String table = whityType == 0 ? TABLE_WHITELIST_STVO : TABLE_WHITELIST_KPZ;

        // Dates are parsed with the two-digit-year pattern in the default time zone, so each
        // parsed value is midnight at the start of that day.
        final Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy");

        Cursor c  = this.database.rawQuery("SELECT _id, col_0, col_1, col_2, col_3 FROM " + table + " WHERE lower(replace(replace(_id, '-', ''), ' ', '')) = ?", new String[]{Tools.cleanToLower(kennzeichen)});
        c.moveToFirst();
        if(c.getCount() == 0){
            c.close();
            return null;
        } else{
            while(!c.isAfterLast()){
                try {
                    StringBuilder sb = new StringBuilder();
                    // Column 1 is col_0, the start date, and column 2 is col_1, the end date; a
                    // row whose dates fail to parse is reported through ACRA and skipped.
                    final Date from = sdf.parse(c.getString(1));
                    final Date to = sdf.parse(c.getString(2));

                    boolean active = false;
                    // Any moment after midnight of the start day up to midnight of the end day
                    // counts as valid.
                    if(currentTime.after(from)  && currentTime.before(to)){
                        active = true;
                    }

                    // The end date parses to midnight at the start of its day, so the strict
                    // before test misses the end day itself; comparing the formatted days makes
                    // the whole end day valid.
                    if(currentTime.equals(from) || sdf.format(currentTime).equals(sdf.format(to))){
                        active = true;
                    }

                    if(active){
                        sb.append("Ausnahmegenehmigung");

                        // Known col_3 group codes are replaced by fixed labels; any other
                        // non-empty code is appended as it stands.
                        int membergroupColumn = c.getColumnIndex("col_3");
                        if(membergroupColumn != -1){
                            String group = c.getString(membergroupColumn);
                            if(!TextUtils.isEmpty(group)){
                                sb.append(" für ");
                                switch(group){
                                    case "15":
                                        sb.append("Bewohner, Anrainer");
                                        break;
                                    case "16":
                                        sb.append("Unternehmen");
                                        break;
                                    case "16a":
                                        sb.append("Ärzte");
                                        break;
                                    case "17":
                                        sb.append("Dienstnehmer");
                                        break;
                                    case "22":
                                        sb.append("Jedermann/Frau");
                                        break;
                                    case "25":
                                        sb.append("PlugIn Hybridfahrzeuge");
                                        break;
                                    default:
                                        sb.append(group);
                                }
                            }
                        }

                        sb.append(" gültig bis ");
                        sb.append(c.getString(2));

                        int zoneColumn = c.getColumnIndex("col_2");
                        if(zoneColumn != -1) {
                            String zoneText = c.getString(c.getColumnIndex("col_2"));
                            if(!TextUtils.isEmpty(zoneText)) {
                                sb.append(" (Zone: " + zoneText + ")");
                            }
                        }
                        // Each valid entry is inserted at the front, so the returned array lists
                        // matches in reverse cursor order.
                        warnings.add(0, sb.toString());
                    }
                } catch (ParseException e) {
                    ACRA.getErrorReporter().handleSilentException(e);

                    e.printStackTrace();
                }
                c.moveToNext();
            }
            c.close();
            return warnings.toArray(new String[0]);
        }
    }

    /**
     * Reads two stored numbers from the "gps" preferences and pairs each with its Wachorgane name,
     * looked up by _id, as "number - name", with an empty name when no row matches.
     */
    public String[] getOrdnungswachenForSpinner(){
        SharedPreferences sp = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
        String dienstnummer1 = sp.getString("dienstnummer_ow_1", null);
        String dienstnummer2 = sp.getString("dienstnummer_ow_2", null);
        String[] names1 = getData(TABLE_WACHORGANE, Wachorgane.Name, new String[][]{{Basetable.ID, dienstnummer1}});
        String[] names2 = getData(TABLE_WACHORGANE, Wachorgane.Name, new String[][]{{Basetable.ID, dienstnummer2}});
        // When both numbers are equal only one entry is returned, so the spinner does not list the
        // same person twice.
        if(TextUtils.equals(dienstnummer1, dienstnummer2)){
            return new String[]{dienstnummer1 + " - " + (names1.length > 0 ? names1[0] : "")};
        }
        return new String[]{dienstnummer1 + " - " + (names1.length > 0 ? names1[0] : ""), dienstnummer2 + " - " + (names2.length > 0 ? names2[0] : "")};
    }

    public String[] getFilteredBemerkungstexte(int vstv, int feld, int sorting, boolean useFallback)
    {
        // entries for the given field or without a field assignment
        String feldWhere = "(" + Bemerkungstexte.Feld + " = " + feld + " OR ifnull(" + Bemerkungstexte.Feld + ", '') = '' OR " + Bemerkungstexte.Feld + " = '0')";
        ArrayList<String> list = new ArrayList<String>();
        String[] fields = new String[]{Basetable.ID, Bemerkungstexte.Bemerkung};
        String order = fields[1] + " COLLATE NOCASE";
        // Sorting 0 orders by _id; any other value orders by the text ignoring case.
        if (sorting == 0)
        {
            order = fields[0];
        }
        // The first query counts all texts for this VSTV regardless of field; it only decides
        // whether the fallback below may run.
        Cursor cursorOnlyVstv = database.query(TABLE_BEMERKUNGS_TEXTE, fields, Bemerkungstexte.VSTV + " = " + vstv, null, null, null, order);
        Cursor cursor = database.query(TABLE_BEMERKUNGS_TEXTE, fields, Bemerkungstexte.VSTV + " = " + vstv + " AND " + feldWhere, null, null, null, order);
        Log.i("Bemerkungstexte", "for col_1 = " + vstv + " > cursorOnlyVstv: " + cursorOnlyVstv.getCount() + ", cursor: " + cursor.getCount());
        // The general texts are used only when this VSTV has no texts at all, not merely none for
        // this field, and only when useFallback is true.
        if (cursor.getCount() == 0 && cursorOnlyVstv.getCount() == 0 && useFallback)
        {
            cursor.close();
            // fall back to entries without a VStV assignment
            cursor = database.query(TABLE_BEMERKUNGS_TEXTE, fields, "(ifnull(" + Bemerkungstexte.VSTV + ", '') = '' OR " + Bemerkungstexte.VSTV + " = '0') AND " + feldWhere, null, null, null, order);
        }
        cursorOnlyVstv.close();
        cursor.moveToFirst();
        while (!cursor.isAfterLast())
        {
            // Each entry is the _id and the text joined by one space.
            list.add(cursor.getInt(0) + " " + cursor.getString(1));
            cursor.moveToNext();
        }
        cursor.close();
        return list.toArray(new String[list.size()]);
    }

    /**
     * Tabelle mit Kürzeln sowie Dienstnummern, Namen & Passwörter der einzelnen Wachorgane.
     *
     */
    public static class Wachorgane extends Basetable{
        /**
         * Dienstnummer and NameAusdruck both map to col_1, so they read the same column.
         */
        public static final String Name = "col_0";
        public static final String Dienstnummer = "col_1";
        public static final String Password = "col_2";
        public static final String DienstnummerStvO = "col_3";
        public static final String NameAusdruck = "col_1";
    }

    /**
     * Allgemeine Tabelle für Postleitzahl bzw. Kennzeichenorte.
     *
     */
    public static class Bezirke extends Basetable{
        public static final String Land = "col_0";
        public static final String Kurz = "col_1";
        public static final String Name = "col_2";
        public static final String Favorite = "col_3";
    }


    public static class Bemerkungstexte extends Basetable{
        public static final String VSTV = "col_1";
        public static final String Bemerkung = "col_0";
        public static final String Feld = "col_2";
    }

    /**
     * Allgemeine Tabelle für Kennzeichenorte bzw. Deklaration der darin befindlichen Kurzformen.
     *
     */
    public static class Land extends Basetable{
        public static final String Lang = "col_0";
        public static final String Kurz = "col_1";
        public static final String ISO = "col_2";
    }

    /**
     * Stammblätter
     *
     */
    public static class Tatbestaende extends Basetable{
        /**
         * Column names of the Tatbestaende table; VSTV maps to the row id while VSTV2 is col_0,
         * and VonZeit and Anzeige both map to col_10.
         */
        public static final String TextPDA = "col_2";
        public static final String Paragraph = "col_1";
        public static final String Konkretisierungstext = "col_8";
        public static final String Nr = "col_6";
        public static final String NrText = "col_9";
        public static final String RV = "col_5";
        public static final String Beobachtungszeitraum = "col_3";
        public static final String Strafbetrag = "col_4";
        public static final String Anzeige = "col_10";
        
        public static final String LueckentextGruppe = "col_7";
        public static final String ParkplatzId = "col_13";
        public static final String VSTV2 = "col_0";
        public static final String VSTV = "_id"; 

        public static final String VonZeit = "col_10";
        public static final String BisZeit = "col_11";
        public static final String ZeitVonBisDruck = "col_12";
        
        public static final String Sort = "col_14";

        /**
         * Chooses which column of a Tatbestaende row is printed: print_tatbestand_10 wins over
         * print_tatbestand_short, and with neither set TextPDA is used; returns null when the row
         * lacks that column.
         */
        public static String getPrintText(Context context, HashMap<String, String> row){
            SharedPreferences sp = context.getSharedPreferences("gps", Context.MODE_PRIVATE);
            boolean print_tatbestand_setting = sp.getBoolean("print_tatbestand_10", false);
            if(print_tatbestand_setting){
                return row.get(Konkretisierungstext);
            } else if(sp.getBoolean("print_tatbestand_short", false)){
                return row.get(Paragraph);
            } else {
                return row.get(TextPDA);
            }
        }
    }

    public static class Parkplaetze extends Basetable{
        public static final String Bezeichnung = "col_0";
        public static final String Ausdruck = "col_1";
        public static final String Betreiber = "col_2";
        public static final String Strasse = "col_3";
        public static final String PLZ = "col_4";
        public static final String Ort = "col_5";
        public static final String Land = "col_6";
        public static final String Ersatztage = "col_7";
    }

    public static class LueckenTexte extends Basetable{
        public static final String LueckentextGruppe = "col_0";
        public static final String Bezeichung = "col_1";
    }

    public static class Strassen extends Basetable{
        public static final String Strasse = "col_0";
        public static final String Erhalter = "col_1";
        public static final String HNR_von_gerade = "col_2";
        public static final String HNR_bis_gerade = "col_3";
        public static final String HNR_von_ungerade = "col_4";
        public static final String HNR_bis_ungerade = "col_5";
        public static final String Zone = "col_6";

        /**
         * Strafbetrag shares col_1 with Erhalter, so both names read the same column.
         */
        public static final String Strafbetrag = "col_1";
    }
   

    /**
     * Fahrzeugkategorien
     *
     */
    public static class KfzArten extends Basetable{
        public static final String Text = "col_0";
        public static final String KfzCode = "col_1";
        public static final String Sort = "col_2";
    }

    /**
     * Interpretation der Rayone
     *
     */
    public static class Rayon extends Basetable{
        public static final String Name = "col_1";
        public static final String IntID = "col_0";
        public static final String Type = "col_2";
        
    }

    public static class Einsatzort extends Basetable{
        public static final String Text = "col_1";
        public static final String Url = "col_0";
    }

    public static class Checkpoint extends Basetable{
        public static final String Name = "col_0";
        public static final String Adresse = "col_1";
        public static final String GUID = "col_2";
        public static final String Lat  = "col_3";
        public static final String Lng = "col_4";
        public static final String Anmerkung = "col_5";
    }




    /**
     * Basiswert der Tabellen
     *
     */
    public static class Basetable{
        /**
         * Every table keys its rows by _id, and each subclass inherits this constant.
         */
        public static final String ID = "_id"; 
    }
    
    
    /**
     * Joins {column, value[, operator]} arrays with AND, quoting each value, e.g.
     * {{"a","x"},{"b","3",">"}} becomes "a = 'x' AND b > '3'"; no pairs give "".
     */
    private String buildWhere(String[]... where)
    {
        String sqlWhere = "";
        if (where.length > 0)
        {
            for (String[] elm : where)
            {
                // A null value in any pair aborts the whole clause with null, which getIntID and
                // getStringID turn into "not found".
                if(elm[1] == null){
                    return null;
                }
                String operator = "=";
                if (elm.length > 2)
                {
                    operator = elm[2];
                }
                sqlWhere = sqlWhere + elm[0] + " " + operator + " '" + elm[1] + "' AND ";
            }
            // Cuts the final " AND ", which is exactly five characters.
            sqlWhere = sqlWhere.substring(0, sqlWhere.length() - 5);
        }
        return sqlWhere;
    }

    /**
     * Reports whether the Wachorgane table has no rows; the other tables are not counted.
     */
    public boolean isEmpty(){

        String sqlWhere = "SELECT COUNT(*) as count FROM " + TABLE_WACHORGANE;

        Cursor cursor = database.rawQuery(sqlWhere, null);
        cursor.moveToFirst();
        boolean hasData = cursor.getInt(0) > 0;
        cursor.close();
        return !hasData;
    }

    /**
     * Returns the _id of the first Bezirke row matching country and code, or null when either
     * argument is empty or nothing matches.
     */
    public String findBezirk(String land, String bezirkCode) {
        if(TextUtils.isEmpty(land)){
            return null;
        }
        if(TextUtils.isEmpty(bezirkCode)){
            return null;
        }
        Cursor cursor = database.query(TABLE_BEZIRKE, new String[]{BaseDataResolver.Basetable.ID}, BaseDataResolver.Bezirke.Land + " = ? AND " + BaseDataResolver.Bezirke.Kurz + " = ?", new String[]{land, bezirkCode}, null, null, null);
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        String data = cursor.getString(0);
        cursor.close();
        return data;
    }

    /**
     * True only when the column has exactly one distinct value across the table; an empty table
     * gives false, and rows that are all NULL count as one value.
     */
    public boolean isValueEqual(String table, String field){
        Cursor cursor = this.getRawQueryResults("SELECT DISTINCT " + field + " FROM " + table);
        boolean hasData = cursor.getCount() == 1;
        cursor.close();
        return hasData;
    }

    /**
     * Counts only rows of that country whose Kurz column is not empty, so a country whose rows all
     * lack a code gives false.
     */
    public boolean hasBezirkeForCountry(String countryID) {
        Cursor cursor = this.database.rawQuery("SELECT count(*) FROM " + TABLE_BEZIRKE
                + " WHERE " + Bezirke.Land + " = ?"
                + " AND " + Bezirke.Kurz + " != ''", new String[]{String.valueOf(countryID)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count > 0;
    }
    
    public Context getContext(){
        return this.context;
    }
}
