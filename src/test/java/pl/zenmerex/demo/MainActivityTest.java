/*
 * Checks the launcher's wiring: each button is clicked in turn and the intent Robolectric recorded
 * is checked for target class, extras and request code, and the save button is checked through the
 * stored preference. Reading the next started activity also removes it, so each check sees the
 * intent from the click just before it.
 */
package pl.zenmerex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static pl.zenmerex.demo.Support.click;
import static pl.zenmerex.demo.Support.launch;
import static pl.zenmerex.demo.Support.type;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void eachButtonOpensItsScreen() {
        MainActivity main = launch();
        // Theme and icon come from the application info: the test build is expected to use the
        // light test theme and an icon that resolves to a drawable.
        assertEquals(R.style.ZenmeRexTestLight, main.getApplicationInfo().theme);
        assertNotNull(main.getDrawable(main.getApplicationInfo().icon));
        // Field 0 is the listing address, the first EditText the launcher adds.
        type(main, 0, "https://www.otodom.pl/pl/oferta/dom");
        click(main, "Skanuj ogłoszenie");
        IntentForResult portal = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PortalScannerActivity.class.getName(), portal.intent.getComponent().getClassName());
        assertEquals("https://www.otodom.pl/pl/oferta/dom", portal.intent.getStringExtra("url"));
        assertEquals(MainActivity.PORTAL_SCAN, portal.requestCode);
        type(main, 0, "https://biuro.asari.pro/oferty");
        click(main, "ASARI AutoSync");
        IntentForResult asari = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AsariReaderActivity.class.getName(), asari.intent.getComponent().getClassName());
        assertEquals("https://biuro.asari.pro/oferty", asari.intent.getStringExtra("url"));
        click(main, "Kompas");
        Intent compass = shadowOf(main).getNextStartedActivity();
        assertEquals(FieldToolsActivity.class.getName(), compass.getComponent().getClassName());
        assertEquals("compass", compass.getStringExtra(FieldToolsActivity.EXTRA_TOOL));
        click(main, "Poziomica");
        Intent level = shadowOf(main).getNextStartedActivity();
        assertEquals(FieldToolsActivity.class.getName(), level.getComponent().getClassName());
        // The level is opened with no tool extra at all, not with an empty value.
        assertFalse(level.hasExtra(FieldToolsActivity.EXTRA_TOOL));
        click(main, "Rozpoznawanie materiału");
        assertEquals(MaterialLiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Field 1 is the endpoint field; the surrounding spaces check that the saved value is
        // trimmed.
        type(main, 1, " https://ai.zenmerex.example/material ");
        click(main, "Zapisz adres AI");
        // Mode 0 is MODE_PRIVATE, the mode the launcher writes with.
        assertEquals("https://ai.zenmerex.example/material", main.getSharedPreferences("zenmerex", 0).getString("materialEndpoint", ""));
    }
}
