// Stand-in for the phone's storage providers, which Robolectric (the host here) lacks: MediaStore
// ("media": inserts into Downloads, picked images' uris, media scans) and the document tree
// ("com.android.externalstorage.documents"), on real files. The start and the tests install it
// with install(). A media uri's last segment is the file's absolute path; a document id is the
// path itself. An insert of a name that exists reuses that file.
package com.brirofen.imageconverter.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class StorageProvider extends ContentProvider {
    public static final String DOCUMENTS = "com.android.externalstorage.documents";

    /**
     * Lays out the storage as on the phone, the public folders (Download, Pictures, ...) inside the
     * external storage folder and Download present, and registers the providers.
     */
    public static void install() {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        Robolectric.setupContentProvider(StorageProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(StorageProvider.class, DOCUMENTS);
    }

    /** The uri that the phone's image picker or a media scan gives for a file. */
    public static Uri mediaUri(File file) {
        return MediaStore.Files.getContentUri("external").buildUpon().appendPath(file.getAbsolutePath()).build();
    }

    /** The uri of a folder chosen with ACTION_OPEN_DOCUMENT_TREE. */
    public static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(DOCUMENTS, folder.getAbsolutePath());
    }

    static File file(Uri uri) {
        return new File(DOCUMENTS.equals(uri.getAuthority()) ? DocumentsContract.getDocumentId(uri) : uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Creates DISPLAY_NAME in the public folder that RELATIVE_PATH names, e.g. "Download/sub". */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String[] folders = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).split("/", 2);
        File folder = Environment.getExternalStoragePublicDirectory(folders[0]);
        if (folders.length > 1) {
            folder = new File(folder, folders[1]);
        }
        File file = new File(folder, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        try {
            folder.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return mediaUri(file);
    }

    /** One row for the uri's file, or one a child for a document tree's children uri. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = uri.getPath().endsWith("/children") ? file(uri).listFiles() : new File[]{file(uri)};
        for (File file : files) {
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                switch (column) {
                    case DocumentsContract.Document.COLUMN_DOCUMENT_ID:
                        row.add(file.getAbsolutePath());
                        break;
                    case OpenableColumns.DISPLAY_NAME:
                        row.add(file.getName());
                        break;
                    case OpenableColumns.SIZE:
                        row.add(file.length());
                        break;
                    case DocumentsContract.Document.COLUMN_MIME_TYPE:
                        row.add(file.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : getType(Uri.fromFile(file)));
                        break;
                    default:
                        row.add(null);
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String type = URLConnection.guessContentTypeFromName(uri.getLastPathSegment());
        return type != null ? type : "application/octet-stream";
    }

    /** Mode "w" truncates, as on the phone. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode("w".equals(mode) ? "wt" : mode));
    }

    /** MediaScannerConnection asks for "scan_file" with a path and gets the file's uri back. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        result.putParcelable(Intent.EXTRA_STREAM, mediaUri(new File(arg)));
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
