/*
 * Tests the three WebView flows: the foreground portal scan, the background queue on the launcher,
 * and the AutoSync offer reader. Robolectric's WebView runs no page, so each test plays the page
 * itself. It fires onPageFinished through the shadow's client, reads the last script the app
 * evaluated and answers it through the recorded callback, while idle() moves the main looper clock
 * through the app's delays. The assertions fix the timing, progress figures, script order and
 * results each flow must follow, and results reach the launcher through returnTo.
 */
package pl.zenmerex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zenmerex.demo.Support.click;
import static pl.zenmerex.demo.Support.idle;
import static pl.zenmerex.demo.Support.launch;
import static pl.zenmerex.demo.Support.open;
import static pl.zenmerex.demo.Support.returnTo;
import static pl.zenmerex.demo.Support.screen;
import static pl.zenmerex.demo.Support.type;
import static pl.zenmerex.demo.Support.views;
import static pl.zenmerex.demo.Support.web;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The WebView loads and runs nothing here: each test plays the page, answering each script as it would. */
@RunWith(RobolectricTestRunner.class)
public class WebScanTest {
    /**
     * A page snapshot as the capture script returns it; its title and two-entry image list are
     * what the launcher later shows.
     */
    private static final String SNAPSHOT = "{\"title\":\"Dom z ogrodem\",\"description\":\"5 pokoi\",\"image\":\"https://img.otodom.pl/1.jpg\",\"url\":\"https://www.otodom.pl/pl/oferta/dom\",\"text\":\"Dom\",\"images\":[\"https://img.otodom.pl/1.jpg\",\"https://img.otodom.pl/2.jpg\"],\"contacts\":[\"tel:+48600100200\"],\"fields\":[\"Powierzchnia\",\"140 m²\"],\"jsonld\":[]}";

    /**
     * Only the most recent script is kept, so each answer must come before the app evaluates the
     * next one.
     */
    private static String script(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }

    /** What the page's script returns, handed back JSON-encoded as evaluateJavascript does. */
    private static void answer(WebView web, String value) { shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(value); }

    /**
     * Reports the page as loaded at the URL last passed to loadUrl, as the real client callback
     * would.
     */
    private static void pageFinished(WebView web) { shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl()); }

    /**
     * Field 0 is the address field; the scanner screen is built from the intent the click
     * recorded.
     */
    private static PortalScannerActivity portal(MainActivity main, String url) {
        type(main, 0, url);
        click(main, "Skanuj ogłoszenie");
        return open(main, PortalScannerActivity.class).setup().get();
    }

    @Test public void portalScanScrollsSevenRoundsAndReturnsTheSnapshot() {
        MainActivity main = launch();
        PortalScannerActivity scanner = portal(main, "https://www.otodom.pl/pl/oferta/dom");
        WebView web = web(scanner);
        assertEquals("https://www.otodom.pl/pl/oferta/dom", shadowOf(web).getLastLoadedUrl());
        pageFinished(web);
        // Each round starts 2200 ms after the previous step and scrolls to round × innerHeight;
        // the answer "4000" plays the page's reply to that scroll.
        for (int round = 1; round <= 7; round++) {
            idle(2200);
            assertTrue(script(web), script(web).contains("innerHeight*" + round + ")"));
            assertTrue(screen(scanner).contains("analizuję sekcję " + round + " z 7"));
            answer(web, "4000");
        }
        // 950 ms after the seventh round the snapshot script runs instead of another scroll.
        idle(950);
        assertFalse(script(web).contains("scrollTo"));
        // quote() wraps the snapshot as the JSON string evaluateJavascript hands over for a string
        // result.
        answer(web, JSONObject.quote(SNAPSHOT));
        assertTrue(scanner.isFinishing());
        assertEquals(SNAPSHOT, shadowOf(scanner).getResultIntent().getStringExtra("scan_json"));
        // The result reaches the launcher only through returnTo, and the launcher then shows the
        // title and the two image URLs.
        returnTo(main, scanner);
        assertTrue(screen(main), screen(main).contains("Zeskanowano: Dom z ogrodem · zdjęcia: 2"));
    }

    @Test public void manualRescanReadsAtOnceAndKeepsTheScreenOnAPageError() {
        MainActivity main = launch();
        PortalScannerActivity scanner = portal(main, "https://gratka.pl/nieruchomosci/mieszkanie");
        WebView web = web(scanner);
        pageFinished(web);
        click(scanner, "Skanuj ponownie ręcznie");
        // A snapshot holding "error" shows its message and keeps the screen open for another try.
        answer(web, JSONObject.quote("{\"error\":\"TypeError: body is null\"}"));
        assertFalse(scanner.isFinishing());
        assertTrue(screen(scanner).contains("Błąd skanowania: TypeError: body is null"));
        // Compared by identity: if nothing is evaluated during the next 5 s, the same String
        // object is still the last one, so the automatic scroll schedule stopped after the manual
        // read.
        String last = script(web);
        idle(5000);
        assertTrue("the automatic run was abandoned", last == script(web));
        click(scanner, "Skanuj ponownie ręcznie");
        answer(web, JSONObject.quote(SNAPSHOT));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    }

    @Test public void portalScanClosesWithoutResultOnBadAddressOrBack() {
        MainActivity main = launch();
        // An http address, a host outside the accepted portals, and a host that only begins with
        // an accepted domain under another one; each must close the screen at once with
        // RESULT_CANCELED.
        for (String bad : new String[] {"http://www.otodom.pl/pl/oferta/dom", "https://www.example.com/oferta", "https://otodom.pl.example.com/x"}) {
            PortalScannerActivity scanner = portal(main, bad);
            assertTrue(bad, scanner.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        }
        PortalScannerActivity scanner = portal(main, "https://www.morizon.pl/oferta/1");
        // Leaving by this button gives no result intent, so the launcher shows its
        // closed-without-result message.
        click(scanner, "Wróć bez zapisywania");
        assertTrue(scanner.isFinishing());
        returnTo(main, scanner);
        assertTrue(screen(main).contains("Zamknięto bez wyniku."));
    }

    /**
     * Queues the typed address as the next background job; the launcher numbers jobs #1, #2 and so
     * on.
     */
    private static void enqueue(MainActivity main, String url) {
        type(main, 0, url);
        click(main, "Skanuj w tle");
    }

    @Test public void backgroundQueueScansOnePageAtATime() {
        MainActivity main = launch();
        enqueue(main, "https://www.olx.pl/d/oferta/mieszkanie-1");
        enqueue(main, "https://www.olx.pl/d/oferta/mieszkanie-2");
        // Only one WebView is attached while two jobs are queued, because the second waits for the
        // first to finish.
        assertEquals(1, views(main.getWindow().getDecorView(), WebView.class).size());
        WebView web = web(main);
        assertEquals("https://www.olx.pl/d/oferta/mieszkanie-1", shadowOf(web).getLastLoadedUrl());
        // 3% when the page starts loading, 20% once it has loaded.
        assertTrue(screen(main).contains("Skanowanie w tle #1: 3%"));
        pageFinished(web);
        assertTrue(screen(main).contains("Skanowanie w tle #1: 20%"));
        for (int pass = 1; pass <= 6; pass++) {
            idle(2200);
            // Each pass adds 11 points to 22, so passes 1 to 6 give 33, 44, 55, 66, 77 and 88%,
            // then 94% for the snapshot read 750 ms later.
            assertTrue(screen(main), screen(main).contains("Skanowanie w tle #1: " + (22 + pass * 11) + "%"));
            answer(web, "1");
        }
        idle(750);
        assertTrue(screen(main).contains("Skanowanie w tle #1: 94%"));
        answer(web, JSONObject.quote(SNAPSHOT));
        assertTrue(screen(main), screen(main).contains("Skan w tle #1 gotowy: Dom z ogrodem"));
        // After 150 ms the next job starts, again in a single WebView; it is looked up again
        // because it may be a new view.
        idle(150);
        assertEquals(1, views(main.getWindow().getDecorView(), WebView.class).size());
        assertEquals("https://www.olx.pl/d/oferta/mieszkanie-2", shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(screen(main).contains("Skanowanie w tle #2: 3%"));
    }

    @Test public void backgroundQueueReportsBadAddressPageErrorAndTimeout() {
        MainActivity main = launch();
        enqueue(main, "http://www.olx.pl/d/oferta/mieszkanie-1");
        // A non-https address fails at once, without loading a page.
        assertTrue(screen(main), screen(main).contains("Skan w tle #1: Nieobsługiwany adres ogłoszenia HTTPS"));
        enqueue(main, "https://www.adresowo.pl/o/1");
        WebView web = web(main);
        // A main-frame load error ends job #2 with the open-failure message; the error object is
        // not needed, so null is passed.
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame("https://www.adresowo.pl/o/1"), null);
        assertTrue(screen(main), screen(main).contains("Skan w tle #2: Nie udało się otworzyć strony"));
        enqueue(main, "https://www.domiporta.pl/o/2");
        // Job #3 never gets onPageFinished: at 34 s it still shows 3%, and by 35 s it has timed
        // out, so the read time-out lies between the two.
        idle(34000);
        assertTrue(screen(main), screen(main).contains("Skanowanie w tle #3: 3%"));
        idle(1000);
        assertTrue(screen(main), screen(main).contains("Skan w tle #3: Przekroczono czas odczytu strony"));
    }

    /**
     * A minimal request marked as main frame, GET, with no redirect, gesture or headers.
     */
    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * One offer as the capture script returns it, JSON-quoted; both calls share the external_id,
     * so the reader sees the same offer twice.
     */
    private static String offer(String description, String city, JSONObject fields) throws Exception {
        return JSONObject.quote(new JSONObject().put("external_id", "12/3456/OMS").put("title", "Mieszkanie 3 pokoje").put("city", city)
                .put("price", 500000).put("description", description).put("custom_fields", fields).toString());
    }

    @Test public void asariAutoSyncMergesRepeatsAndFollowsLinksOneAtATime() throws Exception {
        MainActivity main = launch();
        type(main, 0, "https://biuro.asari.pro/oferty");
        click(main, "ASARI AutoSync");
        AsariReaderActivity asari = open(main, AsariReaderActivity.class).setup().get();
        WebView web = web(asari);
        click(asari, "Start AutoSync");
        // "null" is the capture result on the list page, which has no offer number, so the reader
        // turns to collecting links.
        answer(web, "null");
        assertTrue("a list page without an offer number is crawled", script(web).contains("a[href]"));
        // Four links: two offer pages, a foreign host that only contains the accepted domain, and
        // the start list page itself.
        answer(web, JSONObject.quote("[\"https://biuro.asari.pro/oferta/1\",\"https://asari.pro.example.com/x\",\"https://biuro.asari.pro/oferty\",\"https://biuro.asari.pro/oferta/2\"]"));
        idle(2500);
        assertEquals("https://biuro.asari.pro/oferta/1", shadowOf(web).getLastLoadedUrl());
        assertTrue(screen(asari), screen(asari).contains("ASARI AutoSync: 0 ofert • 1 stron • kolejka 2"));
        pageFinished(web);
        // Capture runs 1800 ms after the page finished; its answer is followed by that page's link
        // list, here empty.
        idle(1800);
        answer(web, offer("Krótki opis", "Kraków", new JSONObject().put("Piętro", "2")));
        answer(web, JSONObject.quote("[]"));
        idle(2500);
        assertEquals("https://biuro.asari.pro/oferta/2", shadowOf(web).getLastLoadedUrl());
        // Paused before the page finishes: the load still completes, but for 5 s nothing new is
        // evaluated, so the last script remains the earlier link query.
        click(asari, "Pauza");
        pageFinished(web);
        idle(5000);
        assertTrue("paused: no capture", script(web).contains("a[href]"));
        click(asari, "Wznów");
        // On resume, the page that loaded during the pause is captured at once, without waiting
        // for another onPageFinished.
        assertTrue("the page loaded while paused is read on resume", script(web).contains("external_id"));
        // Same external_id, a longer description, an empty city and a different custom field, to
        // exercise the merge.
        answer(web, offer("Dłuższy opis mieszkania z balkonem", "", new JSONObject().put("Winda", "tak")));
        answer(web, JSONObject.quote("[]"));
        idle(2500);
        // Once no links remain, the reader reports it has been through them all; the count is one
        // because both captures merged.
        assertTrue(screen(asari), screen(asari).contains("Przejrzano dostępne linki. Zebrano 1 ofert."));
        click(asari, "Zakończ i zapisz");
        JSONArray offers = new JSONArray(shadowOf(asari).getResultIntent().getStringExtra("offers_json"));
        assertEquals(1, offers.length());
        JSONObject merged = offers.getJSONObject(0);
        // The merged offer keeps the longer description, the non-empty city from the first
        // capture, and the custom fields from both.
        assertEquals("Dłuższy opis mieszkania z balkonem", merged.getString("description"));
        assertEquals("Kraków", merged.getString("city"));
        assertEquals("tak", merged.getJSONObject("custom_fields").getString("Winda"));
        assertEquals("2", merged.getJSONObject("custom_fields").getString("Piętro"));
        returnTo(main, asari);
        assertTrue(screen(main), screen(main).contains("ASARI: zapisano ofert: 1"));
    }

    @Test public void asariRejectsAddressesOutsideAsari() {
        MainActivity main = launch();
        type(main, 0, "https://asari.pro.example.com/oferty");
        click(main, "ASARI AutoSync");
        AsariReaderActivity asari = open(main, AsariReaderActivity.class).setup().get();
        // A host that only contains the accepted domain is refused with a toast, and the screen
        // closes at once.
        assertEquals("Niepoprawny adres ASARI.", ShadowToast.getTextOfLatestToast());
        assertTrue(asari.isFinishing());
    }
}
