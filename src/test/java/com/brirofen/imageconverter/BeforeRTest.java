/*
 * Exercises the convert screen pinned to SDK 28, where entries are file paths and MainActivity
 * asks for storage access. Images are chosen either by answering the selector with a
 * "select_result" path list or through the folder chooser. Tests then check the selection, the
 * editor's rows, the files written under <storage>/imageconverter, and the refusals for missing
 * permissions and for AVIF.
 */
package com.brirofen.imageconverter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The convert screen below Android 11: file paths, storage permissions, files out. */
@Config(sdk = 28)
public class BeforeRTest extends AppTestBase {
    File output;

    @Before
    public void outputFolder() {
        // On this SDK output goes to imageconverter at the storage root, where the newer tests use
        // Download.
        output = new File(storage, "imageconverter");
    }

    void pick(File... files) {
        ArrayList<String> paths = new ArrayList<>();
        for (File file : files) {
            paths.add(file.getPath());
        }
        click(R.id.button1);
        Intent request = answer(new Intent().putStringArrayListExtra("select_result", paths));
        // The answered request is checked to be ACTION_PICK, the way Choose asks for paths here.
        assertEquals(Intent.ACTION_PICK, request.getAction());
    }

    @Test
    public void asksForStorageAndNeedsItToChoose() {
        // onCreate asked for both permissions in this order; none is granted here, so Choose and
        // the folder button each toast the same message.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        String message = activity.getString(R.string.message_no_file_access_permissions);

        click(R.id.button1);
        assertEquals(message, toast());
        click(R.id.button4);
        assertEquals(message, toast());
    }

    @Test
    public void selectorResultReplacesTheSelection() throws Exception {
        grantStoragePermissions();
        File a = image(storage, "a.jpg", 10, 10, 0);
        File b = image(storage, "b.jpg", 10, 10, 0);
        pick(a, b);
        // A second result replaces the list instead of adding to it, so only b is left, and having
        // a selection enables button5.
        pick(b);

        assertEquals(Arrays.asList(b.getPath()), fragment.imagesUri);
        assertTrue(activity.findViewById(R.id.button5).isEnabled());

        // The path editor opens, not the URI one, and its single row shows the file name only.
        edit(ItemDragActivity.class, (editor, list) ->
                assertEquals("b.jpg", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString()));
    }

    @Test
    public void addsTheImagesOfTheChosenFolder() throws Exception {
        grantStoragePermissions();
        File folder = new File(storage, "holiday");
        File a = image(folder, "a.jpg", 10, 10, 0);
        new File(folder, "notes.txt").createNewFile();

        click(R.id.button4);
        FolderChooserDialog chooser = null;
        // button4 shows the folder chooser, which is found among the fragments the activity holds.
        for (Fragment shown : activity.getSupportFragmentManager().getFragments()) {
            if (shown instanceof FolderChooserDialog) {
                chooser = (FolderChooserDialog) shown;
            }
        }
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        // Selecting the "holiday" row and pressing the positive button reports that folder to
        // MainActivity.onFolderSelection; notes.txt matches no image extension and stays out.
        chooser.onSelection(dialog, null, dialog.getItems().indexOf("holiday"), "holiday");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList(a.getPath()), fragment.imagesUri);
    }

    @Test
    public void convertsPathsIntoTheOutputFolderWithHeicScaledTo3840() throws Exception {
        grantStoragePermissions();
        // Rotated 90 degrees, 5000x2000 becomes 2000x5000; scaling the long side down to 3840
        // makes the width 2000 * 3840 / 5000 = 1536.
        pick(image(storage, "big.jpg", 5000, 2000, ExifInterface.ORIENTATION_ROTATE_90));
        // Position 3 is HEIC, as the .heic output name below shows.
        format(3);

        convert();

        BitmapFactory.Options out = size(new File(output, "big.heic"));
        assertEquals(1536, out.outWidth);
        assertEquals(3840, out.outHeight);
        assertTrue(toast(), toast().contains(new File(output, "big.heic").getPath()));
    }

    @Test
    public void rotatedImageIsNotEnlargedByALimitOnlyItsSourceWidthPasses() throws Exception {
        grantStoragePermissions();
        // Rotated, 400x40 is 40x400; a max width of 100 caps only the source's 400, while the
        // rotated width 40 already fits, so the output stays 40x400.
        pick(image(storage, "thin.jpg", 400, 40, ExifInterface.ORIENTATION_ROTATE_90));
        type(R.id.editText3, "100");

        convert();

        BitmapFactory.Options out = size(new File(output, "thin.jpg"));
        assertEquals(40, out.outWidth);
        assertEquals(400, out.outHeight);
    }

    @Test
    public void namesKeepInnerDotsAndPngOverTheMaxFileSizeIsWrittenWhole() throws Exception {
        grantStoragePermissions();
        pick(image(storage, "a.b.jpg", 100, 100, 0), image(storage, "a.c.jpg", 100, 100, 0));
        format(1);
        // Position 1 is PNG; a max file size of "1" can't be met, yet both files are written, and
        // the inner dots keep "a.b" and "a.c" apart.
        type(R.id.editText2, "1");

        convert();

        assertEquals("image/png", size(new File(output, "a.b.png")).outMimeType);
        assertEquals("image/png", size(new File(output, "a.c.png")).outMimeType);
    }

    @Test
    public void withoutOverwriteTheBatchStopsAtAnExistingOutput() throws Exception {
        grantStoragePermissions();
        pick(image(storage, "a.jpg", 40, 30, 0), image(storage, "b.jpg", 40, 30, 0));
        output.mkdirs();
        File existing = new File(output, "a.jpg");
        existing.createNewFile();
        // settings_switch off means no overwrite: the run stops at a.jpg, leaving the empty file
        // as it was and b.jpg unwritten.
        setting("settings_switch", false);

        convert();

        assertEquals(0, existing.length());
        assertFalse(new File(output, "b.jpg").exists());

        // With overwrite on, the same batch replaces a.jpg and goes on to b.jpg.
        setting("settings_switch", true);
        convert();
        assertTrue(existing.length() > 0 && new File(output, "b.jpg").exists());
    }

    @Test
    public void avifNeedsAndroid14() throws Exception {
        grantStoragePermissions();
        pick(image(storage, "a.jpg", 10, 10, 0));
        format(4);

        // Position 4 is AVIF; Convert refuses at once on SDK 28, so no wait is needed.
        click(R.id.button3);

        assertEquals("AVIF can only be converted on Android 14 or newer.", toast());
    }
}
