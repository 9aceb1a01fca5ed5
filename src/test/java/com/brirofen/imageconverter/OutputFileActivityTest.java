/*
 * Drives OutputFileActivity over files made with set sizes and modification times in Download and
 * Download/imageconverter. Tests read the list's FileInfo names and tap a row either to enter a
 * folder or to bring up the action menu. They then check the started intents, the delete
 * confirmation, the rename dialog and the list after each change.
 */
package com.brirofen.imageconverter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brirofen.imageconverter.adapter.FileInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The output files screen, opened from MainActivity's menu, on Android 11 and above. */
public class OutputFileActivityTest extends AppTestBase {
    File output;

    @Before
    public void outputFolder() {
        output = new File(download, "imageconverter");
    }

    /**
     * A fixed base time in milliseconds; offsets from it set the newest-first order exactly.
     */
    static final long T = 1700000000000L;
    OutputFileActivity screen;
    ListView list;

    static File file(File folder, String name, int bytes, long time) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        // The time is set after writing, since the write itself changes it.
        file.setLastModified(time);
        return file;
    }

    void open() {
        shadowOf(activity).clickMenuItem(R.id.action_output_files);
        // The screen is built from the intent that the menu click started.
        screen = Robolectric.buildActivity(OutputFileActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.lvOutputFiles);
    }

    List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileInfo) list.getAdapter().getItem(i)).fileName);
        }
        return names;
    }

    /** Taps a file, then the action at that index of the menu: open, delete, rename, share. */
    void act(String name, int action) {
        // performItemClick needs the row index, so the name is found in the list's current order.
        shadowOf(list).performItemClick(names().indexOf(name));
        AlertDialog actions = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(actions.getListView()).performItemClick(action);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void listsOutputsAndDownloadedImagesNewestFirst() throws Exception {
        file(output, "old.jpg", 10, T + 1000);
        file(output, "new.png", 10, T + 4000);
        file(output, "empty.jpg", 0, T + 5000);
        file(new File(output, "sub"), "inner.jpg", 10, T);
        // The folder's time is set after its file is made, because adding the file updates it.
        new File(output, "sub").setLastModified(T + 2000);
        file(download, "photo.jpg", 10, T + 3000);
        file(download, "notes.txt", 10, T + 6000);
        file(download, "blank.png", 0, T + 6000);

        open();

        // Newest first: new.png (T+4000), photo.jpg (T+3000), sub (T+2000), old.jpg (T+1000).
        // Empty files and notes.txt are left out, and inner.jpg shows only once sub is opened.
        assertEquals(Arrays.asList("new.png", "photo.jpg", "sub", "old.jpg"), names());
        // Row 2 is sub, which FileChooserAdapter shows with a trailing slash.
        assertEquals("sub/", ((TextView) list.getAdapter().getView(2, null, list)).getText().toString());
        shadowOf(list).performItemClick(2);
        // Inside sub, images directly in Download still show, and photo.jpg comes before inner.jpg
        // by time.
        assertEquals(Arrays.asList("photo.jpg", "inner.jpg"), names());
    }

    @Test
    public void aFolderThatCannotBeListedShowsAnEmptyList() throws Exception {
        File sub = new File(output, "sub");
        // file() makes the folder; removing inner.jpg leaves it empty so it can be deleted later.
        file(sub, "inner.jpg", 10, T).delete();
        open();
        // The folder is deleted after the screen listed it, so its row is there but listing its
        // contents fails.
        sub.delete();

        shadowOf(list).performItemClick(names().indexOf("sub"));

        assertEquals(0, list.getCount());
    }

    @Test
    public void opensAndSharesThroughTheFileProvider() throws Exception {
        file(output, "a.jpg", 10, T + 1000);
        open();

        // Menu index 0 opens the file.
        act("a.jpg", 0);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.brirofen.imageconverter.fileprovider", view.getData().getAuthority());
        // Files leave the screen as FileProvider content URIs with read access granted.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        act("a.jpg", 3);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The chooser wraps an ACTION_SEND whose stream is the same URI the view intent used.
        assertEquals(view.getData(), send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void deletesAfterConfirming() throws Exception {
        File a = file(output, "a.jpg", 10, T + 1000);
        file(output, "b.jpg", 10, T + 2000);
        open();

        // Index 1 asks for confirmation in a platform AlertDialog, unlike the AppCompat menu
        // dialog, and its positive button deletes.
        act("a.jpg", 1);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertFalse(a.exists());
        // The list refreshes after the delete, leaving only b.jpg.
        assertEquals(Arrays.asList("b.jpg"), names());
        assertEquals("文件已被删除", toast());
    }

    @Test
    public void renamesAddingJpgWhenTheNameHasNoExtension() throws Exception {
        file(output, "a.png", 10, T + 1000);
        open();

        // "photo" has no extension, so ".jpg" is added; "b.webp" keeps its own.
        rename("a.png", "photo");
        assertEquals(Arrays.asList("photo.jpg"), names());
        rename("photo.jpg", "b.webp");
        assertEquals(Arrays.asList("b.webp"), names());
        assertTrue(new File(output, "b.webp").exists());
    }

    void rename(String name, String newName) {
        // Action 2 opens a MaterialDialog with a text field; the positive button applies the name
        // typed into it.
        act(name, 2);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(newName);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void upButtonClosesTheScreen() {
        open();
        // Up finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
    }
}
