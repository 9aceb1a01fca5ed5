package com.brirofen.imageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Test
    public void startShowsTheConvertScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewGroup adContainer = activity.findViewById(R.id.ad_view_container_offline);
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
        assertEquals("Choose images", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        assertTrue(activity.findViewById(R.id.button3).isShown());
        assertTrue(activity.findViewById(R.id.button4).isEnabled());
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());
        assertEquals(5, ((Spinner) activity.findViewById(R.id.spinner1)).getCount());
        assertTrue(((TextView) activity.findViewById(R.id.textView1)).isShown());
    }
}
