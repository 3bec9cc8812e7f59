// Stand-in (stubs/) for the RemotePreferences library's provider: serves the named
// SharedPreferences files through a ContentProvider and asks checkAccess before every read and
// write. Uris are content://AUTHORITY/PREF_NAME/KEY; a read gives one row (key, type, value).
package com.crossbowffs.remotepreferences;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public abstract class RemotePreferenceProvider extends ContentProvider {
    static final String KEY = "key";
    static final String TYPE = "type";
    static final String VALUE = "value";
    static final int TYPE_NULL = 0;
    static final int TYPE_STRING = 1;
    static final int TYPE_INT = 2;
    static final int TYPE_LONG = 3;
    static final int TYPE_FLOAT = 4;
    static final int TYPE_BOOLEAN = 5;

    private final String mAuthority;
    private final List<String> mPrefNames;

    public RemotePreferenceProvider(String authority, String[] prefNames) {
        mAuthority = authority;
        mPrefNames = Arrays.asList(prefNames);
    }

    protected boolean checkAccess(String prefName, String prefKey, boolean write) {
        return true;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private SharedPreferences open(Uri uri, String key, boolean write) {
        String prefName = uri.getPathSegments().get(0);
        if (!mAuthority.equals(uri.getAuthority()) || !mPrefNames.contains(prefName)) {
            throw new IllegalArgumentException("Unknown preferences: " + uri);
        }
        if (!checkAccess(prefName, key, write)) {
            throw new SecurityException("No " + (write ? "write" : "read") + " access to " + prefName + "/" + key);
        }
        return getContext().getSharedPreferences(prefName, 0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String key = uri.getPathSegments().get(1);
        Object value = open(uri, key, false).getAll().get(key);
        int type = value == null ? TYPE_NULL : value instanceof String ? TYPE_STRING : value instanceof Integer ? TYPE_INT
                : value instanceof Long ? TYPE_LONG : value instanceof Float ? TYPE_FLOAT : TYPE_BOOLEAN;
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY, TYPE, VALUE});
        cursor.addRow(new Object[]{key, type, value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value});
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String key = values.getAsString(KEY);
        SharedPreferences.Editor editor = open(uri, key, true).edit();
        switch (values.getAsInteger(TYPE)) {
            case TYPE_STRING:
                editor.putString(key, values.getAsString(VALUE));
                break;
            case TYPE_INT:
                editor.putInt(key, values.getAsInteger(VALUE));
                break;
            case TYPE_LONG:
                editor.putLong(key, values.getAsLong(VALUE));
                break;
            case TYPE_FLOAT:
                editor.putFloat(key, values.getAsFloat(VALUE));
                break;
            case TYPE_BOOLEAN:
                editor.putBoolean(key, values.getAsBoolean(VALUE));
                break;
            default:
                editor.remove(key);
        }
        editor.commit();
        return uri.buildUpon().appendPath(key).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        insert(uri, values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String key = uri.getPathSegments().get(1);
        open(uri, key, true).edit().remove(key).commit();
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
