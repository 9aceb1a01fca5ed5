/*
 * Tests conversion where picks are content URIs from StorageProvider.mediaUri and outputs go to
 * Download/imageconverter or another Download sub folder. Each test picks one JPEG from Pictures,
 * sets fields, format and preferences, and converts. It then decodes the output's bounds or checks
 * its length, its name and the toasts. The tests cover scaling after EXIF rotation, the max file
 * size, PNG, WebP and AVIF, naming modes, opening the output, the folder rule and the field
 * checks.
 */
package com.brirofen.imageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.preference.PreferenceManager;

import com.brirofen.imageconverter.host.StorageProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Convert on Android 11 and above: content URIs in, MediaStore Downloads/<sub folder> out. */
public class ConvertAfterQTest extends AppTestBase {
    File output;

    @Before
    public void outputFolder() {
        output = new File(download, "imageconverter");
    }

    void pick(File file) {
        click(R.id.button1);
        // The pick comes back as one URI in the result's data, where the path-based screen takes a
        // list.
        answer(new Intent().setData(StorageProvider.mediaUri(file)));
    }

    @Test
    public void convertsWithinMaxWidthAndHeightAfterExifRotation() throws Exception {
        // Rotated, 400x200 is 200x400; fitting 100x100 scales by the tighter factor, 100/400,
        // giving 50x100.
        pick(image(pictures, "wide.jpg", 400, 200, ExifInterface.ORIENTATION_ROTATE_90));
        type(R.id.editText3, "100");
        type(R.id.editText4, "100");

        convert();

        BitmapFactory.Options out = size(new File(output, "wide.jpg"));
        assertEquals(50, out.outWidth);
        assertEquals(100, out.outHeight);
        assertEquals("image/jpeg", out.outMimeType);
        assertTrue(toast(), toast().contains(new File(output, "wide.jpg").getPath()));
        // settings_switch2 is off by default, so nothing is opened after this conversion.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A limit only the source's width passes leaves the rotated 200x400 as it is
        type(R.id.editText3, "300");
        // An empty height field sets no height limit, and the rotated width 200 is within 300.
        type(R.id.editText4, "");
        convert();
        out = size(new File(output, "wide.jpg"));
        assertEquals(200, out.outWidth);
        assertEquals(400, out.outHeight);
    }

    @Test
    public void lowersQualityUntilTheMaxFileSizeFits() throws Exception {
        File source = image(pictures, "noise.jpg", 300, 300, 0);
        pick(source);
        convert();
        // A run with no size limit gives the reference length, which must be over 20 KiB for the
        // limited run to prove anything.
        long full = new File(output, "noise.jpg").length();

        // The field takes a unit suffix; the check below reads "20kb" as 20 * 1024 bytes.
        type(R.id.editText2, "20kb");
        convert();

        long limited = new File(output, "noise.jpg").length();
        assertTrue(full + " then " + limited, full > 20 * 1024 && limited <= 20 * 1024 && limited > 0);

        // PNG has no quality to lower: it is written whole
        format(1);
        convert();
        assertTrue(new File(output, "noise.png").length() > 20 * 1024);
    }

    @Test
    public void writesPngAndWebp() throws Exception {
        pick(image(pictures, "a.jpg", 40, 30, 0));
        format(1);
        convert();
        format(2);
        convert();

        assertEquals("image/png", size(new File(output, "a.png")).outMimeType);
        assertEquals("image/webp", size(new File(output, "a.webp")).outMimeType);
    }

    @Test
    public void avifIsScaledDownTo3840AfterExifRotation() throws Exception {
        pick(image(pictures, "big.jpg", 5000, 2000, ExifInterface.ORIENTATION_ROTATE_90));
        // Same numbers as the HEIC case: 5000x2000 rotates to 2000x5000, then 2000 * 3840 / 5000 =
        // 1536 wide.
        format(4);

        convert();

        BitmapFactory.Options out = size(new File(output, "big.avif"));
        assertEquals(1536, out.outWidth);
        assertEquals(3840, out.outHeight);
    }

    @Test
    public void namesOutputsBySettingsList() throws Exception {
        pick(image(pictures, "a.jpg", 40, 30, 0));
        setting("settings_list", "1");
        convert();
        // Only this run's output exists yet: the base name, an underscore, and ten lowercase
        // letters or digits.
        String random = output.list()[0];
        assertTrue(random, random.matches("a_[0-9a-z]{10}\\.jpg"));
        assertTrue(toast(), toast().contains(new File(output, random).getPath()));

        setting("settings_list", "2");
        // Mode 2 writes a second file beside the first, named a_, then eight digits, an underscore
        // and six digits.
        convert();
        List<String> names = new ArrayList<>(Arrays.asList(output.list()));
        names.remove(random);
        assertEquals(1, names.size());
        assertTrue(names.get(0), names.get(0).matches("a_\\d{8}_\\d{6}\\.jpg"));
    }

    @Test
    public void opensTheOutputAfterConversion() throws Exception {
        pick(image(pictures, "a.jpg", 40, 30, 0));
        setting("settings_switch2", true);

        convert();

        Intent view = null;
        // The media scan answers on a background thread
        for (int i = 0; i < 100 && view == null; i++) {
            // Up to 100 tries of 50 ms, about 5 seconds.
            Thread.sleep(50);
            view = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent carries the written file's MediaStore URI, not its path.
        assertEquals(StorageProvider.mediaUri(new File(output, "a.jpg")), view.getData());
    }

    @Test
    public void outputFolderMustBeInDownload() throws Exception {
        pick(image(pictures, "a.jpg", 40, 30, 0));
        setting("settings_text", "/Pictures/mine/");
        // A folder outside /Download/ is refused with a toast and reset to
        // "/Download/imageconverter/", and the output is still written there.
        convert();

        assertTrue(ShadowToast.showedToast("Output folder must be /Download/<enter your sub folder name>/."));
        assertEquals("/Download/imageconverter/", PreferenceManager.getDefaultSharedPreferences(activity).getString("settings_text", ""));
        assertTrue(new File(output, "a.jpg").exists());

        setting("settings_text", "/Download/mine/");
        convert();
        // A Download sub folder is taken as given and created.
        assertTrue(new File(download, "mine/a.jpg").exists());
    }

    @Test
    public void checksTheFieldsBeforeConverting() throws Exception {
        click(R.id.button3);
        // Each step breaks one field and fixes the one before, so each toast comes from a single
        // bad value.
        assertEquals("No file chosen.", toast());

        pick(image(pictures, "a.jpg", 40, 30, 0));
        type(R.id.editText1, "high");
        click(R.id.button3);
        assertEquals("Image quality must be number.", toast());

        type(R.id.editText1, "80");
        // Decimals count as not a number for width and height.
        type(R.id.editText4, "1.5");
        click(R.id.button3);
        assertEquals("Image width or height must be number.", toast());

        type(R.id.editText4, "");
        type(R.id.editText1, "150");
        click(R.id.button3);
        assertEquals("Image quality must be 0 to 100.", toast());

        type(R.id.editText1, "80");
        type(R.id.editText2, "1.5");
        click(R.id.button3);
        assertEquals("Max file size must be number.", toast());
        // None of the refused clicks created the output folder.
        assertFalse(output.exists());
    }
}
