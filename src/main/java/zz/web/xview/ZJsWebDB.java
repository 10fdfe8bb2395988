/*
 * Gives page JavaScript a small SQL database API over SQLite files kept in the app's cache
 * directory. zOpen checks that a named database can be opened and returns a descriptor object.
 * zSql and zSelect read the name back from that descriptor, open the database through zOpenDB, do
 * their work and close it again, so no connection is held between calls. zOpenDB maps the name to
 * a file: one reserved name selects the default file given to the constructor, and zIsInsideDir
 * keeps every other name inside the cache subdirectory.
 */
package zz.web.xview;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


@SuppressWarnings("unused")
public class ZJsWebDB{

    private final Context mContext;
    /**
     * May be null; in that case "usesystem" is treated as an ordinary file name in the cache
     * subdirectory. ZWebView passes in the z_web_sql file that it polls.
     */
    private final File mDBFileDefault;
    public ZJsWebDB(Context context,File dbdefault){
        this.mContext = context;
        this.mDBFileDefault = dbdefault;
    }


    private static final String ZKEY_NAME = "name";
    private static final String ZKEY_VERSION = "version";
    private static final String ZVALUE_VERSION = "1.0";
    /**
     * The version and desc arguments are not used, and a returned descriptor always carries
     * version 1.0, e.g. zOpen("notes", ...) gives {"name":"notes","version":"1.0"}. The database
     * is opened, which creates the file if needed, and then closed at once. Null comes back when
     * zOpenDB refuses the name (empty, or outside the cache subdirectory) or a JSON put fails.
     */
    @JavascriptInterface
    public JSONObject zOpen(String dbname,String version,String desc){
        JSONObject jodb;
        final SQLiteDatabase db = zOpenDB(dbname);
        if(db == null)
            jodb = null;
        else{
            db.close();
            try {
                jodb = new JSONObject();
                jodb.put(ZKEY_NAME, dbname);
                jodb.put(ZKEY_VERSION, ZVALUE_VERSION);
            }catch (JSONException e){
                e.printStackTrace();
                jodb = null;
            }
        }
        return jodb;
    }

    /**
     * Runs all statements in one transaction. If any execSQL throws, setTransactionSuccessful is
     * never reached and endTransaction rolls back the earlier statements: ["CREATE TABLE t(a)",
     * "INSERT INTO u VALUES(1)"] returns -1 and t is not created. A null descriptor, a null or
     * empty array, or a name that zOpenDB refuses leaves r at -2.
     */
    @JavascriptInterface
    public int zSql(JSONObject jdb,String[] sqls){
        int r = -2;
        if((jdb!=null)&&(sqls!=null)&&(sqls.length > 0)){
            final String dbname = jdb.optString(ZKEY_NAME);
            final SQLiteDatabase db = zOpenDB(dbname);
            if(db != null){
                db.beginTransaction();
                try {
                    final int csqls = sqls.length;
                    for (int i = 0; i < csqls; i++){
                        db.execSQL(sqls[i]);
                    }
                    db.setTransactionSuccessful();
                    r = 0;
                }catch (Exception e){
                    //xx: 0=Success;-1=fail;-2=parameter fail;
                    r = -1;
                    e.printStackTrace();
                }
                // Runs on both paths, after the catch. It must come before close so the
                // transaction is committed or rolled back first.
                db.endTransaction();
                db.close();
            }
        }
        return r;
    }


    private static final String ZKEY_ROWS = "rows";
    /**
     * Returns the whole result as the JSON string {"rows":[...]}, one object per row, keyed by
     * column name in column order; SELECT 1 AS a, 'x' AS b gives {"rows":[{"a":1,"b":"x"}]}.
     * Returns null for a null or empty sql, a refused name, or a query that throws.
     */
    @JavascriptInterface
    public String zSelect(JSONObject jdb, String sql){
        final String jsetrows;
        if((jdb!=null)&&(sql != null)&&(sql.length() > 0)){
            final String dbname = jdb.optString(ZKEY_NAME);
            final SQLiteDatabase db = zOpenDB(dbname);
            if(db == null)
                jsetrows = null;
            else{
                Cursor csr;
                try {
                    csr = db.rawQuery(sql, null);
                }catch (Exception e){
                    e.printStackTrace();
                    db.close();
                    return null;
                }
                if(csr == null) { //需要确认默认的异常返回是否是 null
                    db.close();
                    jsetrows = null;
                }else{
                    final int cols = csr.getColumnCount();
                    // Calling getCount makes the cursor run the query, and the row count presizes
                    // the list.
                    final List<Map<String,Object>> items = new ArrayList<Map<String,Object>>(csr.getCount());
                    Map<String,Object> row;
                    while(csr.moveToNext()){
                        row = new LinkedHashMap<String,Object>();
                        for(int i = 0;i<cols;i++){
                            // Integers become Long and floats become Double. Any other type,
                            // including SQL NULL and blobs, is stored as null. Two columns with
                            // the same name share one key, and the later value wins.
                            switch (csr.getType(i)){
                                case Cursor.FIELD_TYPE_INTEGER:
                                    row.put(csr.getColumnName(i),csr.getLong(i)); break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    row.put(csr.getColumnName(i),csr.getDouble(i)); break;
                                case Cursor.FIELD_TYPE_STRING:
                                    row.put(csr.getColumnName(i),csr.getString(i)); break;
                                default:
                                    row.put(csr.getColumnName(i),null); break;
                            }
                        }
                        items.add(row);
                    }
                    csr.close();
                    db.close();
                    final JSONArray jrows = new JSONArray(items);
                    final JSONObject jo = new JSONObject();
                    try {
                        jo.put(ZKEY_ROWS, jrows);
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                    jsetrows = jo.toString();
                }
            }
        }else
            jsetrows = null;
        return jsetrows;
    }

    private static final String ZDB_DIR = "zwebsql";
    /**
     * Returns an open database that the caller must close, or null when the name is null or empty
     * or the resolved path fails zIsInsideDir. For "usesystem" with a default file set, that file
     * is opened. Any other name becomes cacheDir/zwebsql/<name>, and the directory is created on
     * first use.
     */
    private SQLiteDatabase zOpenDB(String dbname){
        SQLiteDatabase sqdb = null;
        if((dbname != null)&&(dbname.length() > 0)) {
            if((mDBFileDefault != null)&&(dbname.equals(ZDBNAME_USESYSTEM))){
                final String dbpath = mDBFileDefault.getPath();
                sqdb = SQLiteDatabase.openOrCreateDatabase(dbpath,null);
            }else {
                final File cdir = new File(mContext.getCacheDir() + "/" + ZDB_DIR);
                if (!cdir.exists())
                    cdir.mkdirs();
                if (cdir.exists()) {
                    final String dbpath = cdir.getPath() + "/" + dbname;
                    if (zIsInsideDir(cdir, new File(dbpath)))
                        sqdb = SQLiteDatabase.openOrCreateDatabase(dbpath, null);
                }
            }
        }
        return sqdb;
    }

    /**
     * Compares canonical paths so that . and .. segments and symbolic links are resolved first.
     * Appending the separator means neither a sibling such as zwebsqlX nor dir itself counts as
     * inside: with dir /c/zwebsql, the name ../x resolves to /c/x and is refused. An IOException
     * also yields false.
     */
    private static boolean zIsInsideDir(File dir, File f){
        try {
            final String base = dir.getCanonicalPath() + File.separator;
            return f.getCanonicalPath().startsWith(base);
        }catch (IOException e){
            e.printStackTrace();
            return false;
        }
    }

    //notice : this dbname selects the default database file instead of one in the cache dir
    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    private static final String ZDBNAME_USESYSTEM = "usesystem";
}
