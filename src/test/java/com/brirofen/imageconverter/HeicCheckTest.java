/*
 * On SDK 27, converting one added path to HEIC only toasts the Android 9 message; no file need
 * exist, because the refusal comes before any reading.
 */
package com.brirofen.imageconverter;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Below Android 9 HEIC is refused before anything is converted. */
@Config(sdk = 27)
public class HeicCheckTest extends AppTestBase {
    @Test
    public void heicNeedsAndroid9() {
        fragment.addStringtoArrary(storage + "/a.jpg");
        format(3);

        click(R.id.button3);

        assertEquals("HEIC can only be converted on Android 9 or newer.", toast());
    }
}
