/*
 * Checks MainActivity right after start: the convert screen's banner and controls, hiding and
 * showing the banner, and the menu. The menu checks include the settings defaults and that
 * OfflineFragment.getPreference reads edited settings back.
 */
package com.brirofen.imageconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {
    @Test
    public void startShowsTheConvertScreen() {
        ViewGroup adContainer = activity.findViewById(R.id.ad_view_container_offline);
        // The banner's AdView is the container's first child.
        assertTrue(adContainer.getChildAt(0) instanceof AdView);
        assertEquals("Choose images", ((Button) activity.findViewById(R.id.button1)).getText().toString());
        assertTrue(activity.findViewById(R.id.button3).isShown());
        assertTrue(activity.findViewById(R.id.button4).isEnabled());
        // With nothing chosen, button2 (Edit) and button5 start disabled, while the folder button4
        // is enabled.
        assertFalse(activity.findViewById(R.id.button2).isEnabled());
        assertFalse(activity.findViewById(R.id.button5).isEnabled());
        // Five formats; other tests use positions 1 to 4 for PNG, WebP, HEIC and AVIF.
        assertEquals(5, ((Spinner) activity.findViewById(R.id.spinner1)).getCount());
        assertTrue(activity.findViewById(R.id.textView1).isShown());
    }

    @Test
    public void hidesAndShowsTheBanner() {
        View adContainer = activity.findViewById(R.id.ad_view_container_offline);
        fragment.hideBanner();
        assertEquals(View.GONE, adContainer.getVisibility());
        fragment.showBanner();
        assertEquals(View.VISIBLE, adContainer.getVisibility());
    }

    @Test
    public void menuOpensTheOutputFilesAndTheSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_output_files);
        assertEquals(OutputFileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Building SettingsActivity from the started intent loads the preference XML, giving the
        // defaults: naming "0", overwrite on, open after conversion off.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListPreference naming = (ListPreference) settings.findPreference("settings_list");
        assertEquals("0", naming.getValue());
        assertTrue(((SwitchPreference) settings.findPreference("settings_switch")).isChecked());
        assertFalse(((SwitchPreference) settings.findPreference("settings_switch2")).isChecked());

        ((EditTextPreference) settings.findPreference("settings_text")).setText("/Download/pics/");
        // Preference setters save to the default SharedPreferences, which getPreference then
        // reads; "/Download/pics/" maps to the Download folder plus "/pics/".
        naming.setValue("2");
        fragment.getPreference();
        assertEquals(download + "/pics/", fragment.finalOutputFolder);
        assertEquals("2", fragment.settingList1);
    }
}
