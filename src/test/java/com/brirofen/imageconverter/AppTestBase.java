/*
 * Shared Robolectric setup and helpers for the app's screen tests. Before each test it installs
 * StorageProvider, records the storage, Download and Pictures folders, starts MainActivity through
 * its lifecycle, and keeps the activity and its OfflineFragment. The helpers drive views by id,
 * set preferences, answer started activities, run the list editor, wait out a conversion, and make
 * JPEGs of a chosen size and EXIF orientation. Native graphics mode gives encoded and decoded
 * bitmaps real pixels and sizes.
 */
package com.brirofen.imageconverter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brirofen.imageconverter.host.StorageProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.function.BiConsumer;

/** Starts MainActivity as the launcher does, with the phone's storage stood in for. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    MainActivity activity;
    OfflineFragment fragment;
    File storage;
    File download;
    File pictures;

    @Before
    public void startApp() {
        StorageProvider.install();
        storage = Environment.getExternalStorageDirectory();
        download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // setup runs create through resume, so the fragment that MainActivity commits with
        // commitNow can be found under android.R.id.content.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (OfflineFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    void grantStoragePermissions() {
        // Without this grant the storage buttons only show the no-permission toast, as BeforeRTest
        // checks.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs what the click posted to the main thread, so toasts and started activities
        // are there for the next assertion.
        shadowOf(getMainLooper()).idle();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void format(int position) {
        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(position);
    }

    /**
     * commit writes at once, before the screen reads the value; any value that is not a Boolean is
     * cast to String.
     */
    void setting(String key, Object value) {
        if (value instanceof Boolean) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(key, (Boolean) value).commit();
        } else {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, (String) value).commit();
        }
    }

    /** Answers the activity that the screen started last for a result. */
    Intent answer(Intent data) {
        // getNextStartedActivity takes the intent off the started queue, so a second call answers
        // a different request.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        shadowOf(getMainLooper()).idle();
        return request;
    }

    /** Opens the list editor with Edit, lets it work on its rows and closes it with up. */
    void edit(Class<? extends ItemDragActivity> editorClass, BiConsumer<ItemDragActivity, RecyclerView> work) {
        click(R.id.button2);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(editorClass.getName(), request.getComponent().getClassName());
        // The editor is built from the intent the screen sent, so it reads the extras the screen
        // put in.
        ItemDragActivity editor = Robolectric.buildActivity(editorClass, request).setup().get();
        shadowOf(getMainLooper()).idle();
        work.accept(editor, (RecyclerView) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0));
        // Up reaches finish, which sets the result that the next line hands back to the main
        // screen.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        shadowOf(activity).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    String sourceLabel() {
        return ((TextView) activity.findViewById(R.id.textView1)).getText().toString();
    }

    /** Clicks Convert and waits until the conversion has ended. */
    void convert() throws InterruptedException {
        click(R.id.button3);
        // At most 600 polls of 50 ms, about 30 seconds. The loop ends as soon as the progress
        // dialog is gone or was never made, and each pass idles the main looper so work posted
        // back from the conversion runs.
        for (int i = 0; i < 600 && fragment.progressDialog != null && fragment.progressDialog.isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static BitmapFactory.Options size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds only: decodeFile fills outWidth, outHeight and outMimeType without keeping the
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return options;
    }

    /** A JPEG of noisy pixels, with an EXIF orientation when it is not 0. */
    static File image(File folder, String name, int width, int height, int orientation) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed makes every file of a given size the same from run to run.
        Random random = new Random(1);
        // Every fourth pixel in each direction gets a random red value, giving the JPEG detail to
        // encode, which the max file size test needs in order to start above its limit.
        for (int y = 0; y < height; y += 4) {
            for (int x = 0; x < width; x += 4) {
                bitmap.setPixel(x, y, Color.rgb(random.nextInt(256), x % 256, y % 256));
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The tag is written into the saved file afterwards; 0 adds none.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }
}
