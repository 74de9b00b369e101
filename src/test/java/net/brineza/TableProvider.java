package net.brineza;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowContentResolver;

/**
 * A content provider, as the device's media and contacts providers are, answering each query from
 * the rows a test put for that URI and those selection arguments.
 */
public class TableProvider extends ContentProvider {
    private final Map<String, Object[][]> tables = new HashMap<>();

    public static TableProvider register(String authority) {
        TableProvider provider = new TableProvider();
        ShadowContentResolver.registerProviderInternal(authority, provider);
        return provider;
    }

    /** The first row holds the column names. */
    public TableProvider put(Uri uri, String[] selectionArgs, Object[]... table) {
        tables.put(uri + Arrays.toString(selectionArgs), table);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Object[][] table = tables.get(uri + Arrays.toString(selectionArgs));
        if (table == null)
            return new MatrixCursor(projection == null ? new String[0] : projection);
        MatrixCursor cursor = new MatrixCursor(Arrays.copyOf(table[0], table[0].length, String[].class));
        for (int i = 1; i < table.length; i++)
            cursor.addRow(table[i]);
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
