/*
 * Gives each subclass one SQLite table in its own database file, created on first open with an
 * autoincrement _id ahead of the subclass's columns. Query, update and delete use the caller's
 * selection, narrowed to one row when the URI ends in an id.
 */
package app.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * A provider of one SQLite table, named after its contract, at {@code content://<authority>/<table>}
 * and of its rows at {@code .../<_id>}.
 */
abstract class TableProvider extends ContentProvider {
    /**
     * The contract class's simple name, used as both the table name and the database file's base
     * name.
     */
    private final String mTable;
    private final String mColumns;
    private SQLiteOpenHelper mHelper;

    TableProvider(Class<?> contract, String columns) {
        mTable = contract.getSimpleName();
        mColumns = columns;
    }

    @Override
    public boolean onCreate() {
        // Each provider has its own file, e.g. FeedsContract.db. The helper creates the table only
        // on the first getReadableDatabase or getWritableDatabase call.
        mHelper = new SQLiteOpenHelper(getContext(), mTable + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // _id comes first, so a subclass's column list must not declare it again.
                db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + mColumns + ")");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * With more than one path segment, as in .../FeedsContract/5, the selection is ANDed with _id
     * = ?; e.g. feed_id = 7 becomes (feed_id = 7) AND (_id = ?). A null or empty selection gives
     * _id = ? alone.
     */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ?
                DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    /**
     * The last path segment goes after the caller's arguments, matching the ? that where appends
     * last.
     */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.appendSelectionArgs(selectionArgs,
                new String[]{uri.getLastPathSegment()}) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return mHelper.getReadableDatabase().query(mTable, projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws on a failed insert instead of returning -1; the new row id is
        // appended to the given URI.
        return ContentUris.withAppendedId(uri,
                mHelper.getWritableDatabase().insertOrThrow(mTable, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(mTable, values, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(mTable, where(uri, selection),
                whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
