/*
 * Gives page JavaScript a key-value store backed by one private SharedPreferences file. Only the
 * methods marked @JavascriptInterface can be called from script; getAll, getStringSet,
 * putStringSet, edit and the listener methods are for Java callers. Every read goes straight to
 * the preferences object. Each put, remove and clear builds its own editor, makes one change and
 * commits it synchronously before returning, so no change is left pending between calls.
 */
package zz.web.xview;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class ZJsLocalStorage{
    public static final String XMLNAME_SHAREDPREFERENCES = "zwebls.xml";



    /**
     * Opened once in the constructor and used by every method. ZWebView builds this class with the
     * view's context and exposes it to the page under the name kv.
     */
    private final SharedPreferences mSharedPreferences;

    public ZJsLocalStorage(Context context){
        mSharedPreferences = context.getSharedPreferences(XMLNAME_SHAREDPREFERENCES, Context.MODE_PRIVATE);
    }

    public Map<String, ?> getAll(){
        return mSharedPreferences.getAll();
    }
    @JavascriptInterface
    public String getString(String key, String defValue){
        return mSharedPreferences.getString(key,defValue);
    }
    public Set<String> getStringSet(String key, Set<String> defValues){
        return mSharedPreferences.getStringSet(key,defValues);
    }
    /**
     * As with SharedPreferences, a key stored under another type makes this throw
     * ClassCastException rather than return defValue; defValue is returned only when the key is
     * absent.
     */
    @JavascriptInterface
    public int getInt(String key, int defValue){
        return mSharedPreferences.getInt(key,defValue);
    }
    @JavascriptInterface
    public long getLong(String key, long defValue){
        return mSharedPreferences.getLong(key,defValue);
    }
    @JavascriptInterface
    public float getFloat(String key, float defValue){
        return mSharedPreferences.getFloat(key,defValue);
    }
    @JavascriptInterface
    public boolean getBoolean(String key, boolean defValue){
        return mSharedPreferences.getBoolean(key,defValue);
    }
    @JavascriptInterface
    public boolean contains(String key){
        return mSharedPreferences.contains(key);
    }
    public SharedPreferences.Editor edit(){
        return mSharedPreferences.edit();
    }
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
    }
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }


    /**
     * The returned editor has already been committed, so any further put on it stays unsaved until
     * that editor is committed again.
     */
    @JavascriptInterface
    public SharedPreferences.Editor putString(String key, String value){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putString(key,value);
        e.commit();
        return e;
    }
    public SharedPreferences.Editor putStringSet(String key, Set<String> values){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putStringSet(key,values);
        e.commit();
        return e;
    }
    @JavascriptInterface
    public SharedPreferences.Editor putInt(String key, int value){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putInt(key,value);
        e.commit();
        return e;
    }
    @JavascriptInterface
    public SharedPreferences.Editor putLong(String key, long value){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putLong(key,value);
        e.commit();
        return e;
    }
    @JavascriptInterface
    public SharedPreferences.Editor putFloat(String key, float value){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putFloat(key, value);
        e.commit();
        return e;
    }
    @JavascriptInterface
    public SharedPreferences.Editor putBoolean(String key, boolean value){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.putBoolean(key, value);
        e.commit();
        return e;
    }
    @JavascriptInterface
    public SharedPreferences.Editor remove(String key){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.remove(key);
        e.commit();
        return e;
    }
    /**
     * Clears every key in zwebls.xml, including keys written by Java through edit(), not just the
     * ones the page set.
     */
    @JavascriptInterface
    public SharedPreferences.Editor clear(){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.clear();
        e.commit();
        return e;
    }
    /**
     * Commits a fresh editor that holds no changes. Every put, remove and clear above has already
     * committed its own edit.
     */
    @JavascriptInterface
    public boolean commit(){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        return e.commit();
    }
    /**
     * Works like commit but runs asynchronously and returns no result. The editor it applies is
     * also empty.
     */
    @JavascriptInterface
    public void apply(){
        SharedPreferences.Editor e = mSharedPreferences.edit();
        e.apply();
    }



}
