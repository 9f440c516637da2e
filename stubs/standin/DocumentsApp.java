// Stand-in for the app that holds the user's documents (what the system picker hands out): a
// provider of another package serving the files of one folder as content://AUTHORITY/document/NAME.
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class DocumentsApp extends ContentProvider {
    public static final String AUTHORITY = "com.example.documents";
    public static final String PACKAGE = "com.example.documents";

    /** The folder that holds the documents. */
    public File folder() {
        return getContext().getDir("documents-app", 0);
    }

    public static Uri documentUri(String name) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath("document").appendPath(name).build();
    }

    private File fileOf(Uri uri) {
        return new File(folder(), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection and sort order are ignored: every query answers these three
        // columns, with one row if the named file exists and none otherwise.
        File file = fileOf(uri);
        String[] columns = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_MIME_TYPE};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (file.isFile()) cursor.addRow(new Object[]{file.getName(), file.length(), getType(uri)});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        if (name.endsWith(".csv")) return "text/csv";
        if (name.endsWith(".txt")) return "text/plain";
        if (name.endsWith(".xlsx")) return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
