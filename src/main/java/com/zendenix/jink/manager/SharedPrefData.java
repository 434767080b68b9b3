/*
 * Wraps one SharedPreferences instance opened in the constructor. Each write method builds a fresh
 * editor, puts one value and calls commit(). Each read method without a default delegates to its
 * two-argument overload with null, 0, 0L or false.
 */
package com.zendenix.jink.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendenix.jink.model.Const;

/**
 * The app's key/value settings, kept in one private SharedPreferences file. Writes are committed
 * at once and return whether they were stored.
 */
class SharedPrefData {

    /**
     * Handed out raw by getSharedPrefs for reads or edits that the helpers here do not wrap.
     */
    private SharedPreferences mSharedPrefs;

    public SharedPrefData(Context context) {
        mSharedPrefs = context.getSharedPreferences(Const.KEY_JINK_PREFERENCE, Context.MODE_PRIVATE);
    }

    public SharedPreferences getSharedPrefs() {
        return mSharedPrefs;
    }

    public boolean writeString(String key, String value) {
        // commit() writes synchronously on the calling thread and returns false when the write
        // fails, so every write blocks until it is stored.
        return mSharedPrefs.edit().putString(key, value).commit();
    }

    public boolean writeInteger(String key, int value) {
        return mSharedPrefs.edit().putInt(key, value).commit();
    }

    public boolean writeLong(String key, long value) {
        return mSharedPrefs.edit().putLong(key, value).commit();
    }

    public boolean writeBoolean(String key, boolean value) {
        return mSharedPrefs.edit().putBoolean(key, value).commit();
    }

    public String readString(String key) {
        return readString(key, null);
    }

    public String readString(String key, String defVal) {
        return mSharedPrefs.getString(key, defVal);
    }

    public int readInt(String key) {
        return readInt(key, 0);
    }

    public int readInt(String key, int defVal) {
        // Like the other getters, this throws ClassCastException if the key holds a value of
        // another type.
        return mSharedPrefs.getInt(key, defVal);
    }

    public long readLong(String key) {
        return readLong(key, 0L);
    }

    public long readLong(String key, long defVal) {
        return mSharedPrefs.getLong(key, defVal);
    }

    public boolean readBoolean(String key) {
        return readBoolean(key, false);
    }

    public boolean readBoolean(String key, boolean defVal) {
        return mSharedPrefs.getBoolean(key, defVal);
    }

    public void deleteKey(String key) {
        // Later reads of the key return their default. The commit result is not passed back.
        mSharedPrefs.edit().remove(key).commit();
    }
}
