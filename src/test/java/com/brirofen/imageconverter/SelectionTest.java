/*
 * Checks how the fragment gathers, reorders and drops image uris: from the picker, from a folder
 * chosen as a document tree, in the drag editor and by clearing. Each test makes real image files,
 * then drives the screen by clicks, by answers to the started intents or by the editor's touch
 * callback. It then checks fragment.imagesUri and whether button2 and button5 are enabled.
 */
package com.brirofen.imageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brirofen.imageconverter.host.StorageProvider;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Choosing, editing and clearing the images on Android 11 and above (content URIs). */
public class SelectionTest extends AppTestBase {

    @Test
    public void picksImagesAndSkipsDuplicates() throws Exception {
        // A media uri's last segment is the file's absolute path, so both uris point at the files
        // just written.
        Uri a = StorageProvider.mediaUri(image(pictures, "a.jpg", 10, 10, 0));
        Uri b = StorageProvider.mediaUri(image(pictures, "b.jpg", 10, 10, 0));

        click(R.id.button1);
        // The first pick hands back only a, in the data field, so a is already listed before the
        // second pick.
        Intent request = answer(new Intent().setData(a));
        assertEquals(MediaStore.ACTION_PICK_IMAGES, request.getAction());
        assertFalse(sourceLabel().equals(activity.getString(R.string.source_files)));

        // The second answer carries a and b as ClipData; a is already there, so the list must end
        // up as a then b, with no second a.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(clip);
        click(R.id.button1);
        answer(picked);

        assertEquals(Arrays.asList(a.toString(), b.toString()), fragment.imagesUri);
        // The label shows how many images are listed, here two.
        assertTrue(sourceLabel().contains("2"));
        assertTrue(activity.findViewById(R.id.button2).isEnabled());
        assertTrue(activity.findViewById(R.id.button5).isEnabled());
    }

    @Test
    public void addsTheImagesOfAChosenFolder() throws Exception {
        // The folder mixes a lower-case and an upper-case extension with a text file; only the two
        // images may be added.
        File folder = new File(storage, "holiday");
        File a = image(folder, "a.jpg", 10, 10, 0);
        File b = image(folder, "b.PNG", 10, 10, 0);
        new File(folder, "notes.txt").createNewFile();

        click(R.id.button4);
        // The tree's document id is the folder's absolute path, and the provider lists that
        // folder's files as the tree's children.
        Intent request = answer(new Intent().setData(StorageProvider.treeUri(folder)));

        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        assertEquals(2, fragment.imagesUri.size());
        for (String uri : fragment.imagesUri) {
            // Each entry ends with an encoded path because the path is used as the document id,
            // and encoding turns its slashes into escapes.
            assertTrue(uri, uri.endsWith(Uri.encode(a.getPath())) || uri.endsWith(Uri.encode(b.getPath())));
        }
    }

    @Test
    public void editsTheListThenRemovesAll() throws Exception {
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg"}) {
            // Adding straight into the fragment skips the picker, giving the list a, b, c.
            fragment.addStringtoArrary(StorageProvider.mediaUri(image(pictures, name, 10, 10, 0)).toString());
        }

        edit(ItemDragActivityAfterQ.class, (editor, list) -> {
            assertEquals("a.jpg", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
            // Moving row 0 onto row 2 must give b, c, a rather than a swap, which would leave c
            // first.
            editor.mTouchCallback.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2));
        });
        assertTrue(fragment.imagesUri.get(0).endsWith("b.jpg") && fragment.imagesUri.get(2).endsWith("a.jpg"));

        edit(ItemDragActivityAfterQ.class, (editor, list) -> {
            // All three holders are taken before any swipe, because each removal shifts the later
            // rows' adapter positions.
            RecyclerView.ViewHolder[] rows = {list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1), list.findViewHolderForAdapterPosition(2)};
            for (RecyclerView.ViewHolder row : rows) {
                editor.mTouchCallback.onSwiped(row, ItemTouchHelper.LEFT);
            }
        });
        assertTrue(fragment.imagesUri.isEmpty());
        // An empty list turns both buttons off again.
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());
    }

    @Test
    public void clearsTheSelection() throws Exception {
        fragment.addStringtoArrary(StorageProvider.mediaUri(image(pictures, "a.jpg", 10, 10, 0)).toString());

        // One click on button5 must empty the list and turn both buttons off.
        click(R.id.button5);

        assertTrue(fragment.imagesUri.isEmpty());
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());
    }
}
