package pl.zenmerex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zenmerex.demo.Support.click;
import static pl.zenmerex.demo.Support.launch;
import static pl.zenmerex.demo.Support.screen;
import static pl.zenmerex.demo.Support.type;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void eachButtonOpensItsScreen() {
        MainActivity main = launch();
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
        assertFalse(level.hasExtra(FieldToolsActivity.EXTRA_TOOL));
        click(main, "Rozpoznawanie materiału");
        assertEquals(MaterialLiveActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        type(main, 1, " https://ai.zenmerex.example/material ");
        click(main, "Zapisz adres AI");
        assertEquals("https://ai.zenmerex.example/material", main.getSharedPreferences("zenmerex", 0).getString("materialEndpoint", ""));
    }

    @Test public void statusShowsWhatTheScreensReturn() {
        MainActivity main = launch();
        type(main, 0, "https://www.otodom.pl/pl/oferta/dom");
        click(main, "Skanuj ogłoszenie");
        click(main, "ASARI AutoSync");
        Intent scan = new Intent().putExtra("scan_json", "{\"title\":\"Dom z ogrodem\",\"images\":[\"https://a/1.jpg\",\"https://a/2.jpg\"]}");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, scan);
        assertTrue(screen(main), screen(main).contains("Zeskanowano: Dom z ogrodem · zdjęcia: 2"));
        Intent offers = new Intent().putExtra("offers_json", "[{\"external_id\":\"12/3456/OMS\"},{\"external_id\":\"7/88/OLW\"}]");
        Intent asari = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(asari, Activity.RESULT_OK, offers);
        assertTrue(screen(main), screen(main).contains("ASARI: zapisano ofert: 2"));
        shadowOf(main).receiveResult(asari, Activity.RESULT_CANCELED, null);
        assertTrue(screen(main), screen(main).contains("Zamknięto bez wyniku."));
    }
}
