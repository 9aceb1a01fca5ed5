package com.brirofen.imageconverter;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * The list editor for content URIs (Android 11 and above): each row shows the display name that
 * the ContentResolver gives for its URI.
 */
public class ItemDragActivityAfterQ extends ItemDragActivity {

    @Override
    String getDisplayName(String entry) {
        try (Cursor cursor = getContentResolver().query(Uri.parse(entry), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
        }
        return entry;
    }
}
