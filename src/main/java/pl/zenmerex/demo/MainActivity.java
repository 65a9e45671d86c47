/*
 * The launcher: checks for a newer release at start, opens the scanning, field-tool and material
 * screens, runs the background scan queue, stores the material service address, and shows in one
 * status line what the screens and the queue hand back.
 */
package pl.zenmerex.demo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the scanner's listener, so background-queue progress, results and errors land in the
 * same status line as the results of the screens this activity starts.
 */
public class MainActivity extends Activity implements BackgroundOfferScanner.Listener {
    /**
     * Request codes passed to startActivityForResult; onActivityResult does not read them and
     * tells the two results apart by the extra the returned intent carries.
     */
    static final int PORTAL_SCAN = 1, ASARI_SYNC = 2;
    /**
     * queued numbers the background jobs for this activity's lifetime and only labels them "#1",
     * "#2" and so on; it is never reset, so labels keep rising.
     */
    private EditText address, endpoint; private TextView status; private BackgroundOfferScanner scanner; private int queued = 0;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(20,20,20,20);
        // The first EditText added; tests reach it as field 0 and the endpoint field below as
        // field 1, so reordering the fields changes those indices.
        address = new EditText(this); address.setHint("Adres ogłoszenia (https://…)"); root.addView(address);
        button(root, "Skanuj ogłoszenie", v -> startActivityForResult(new Intent(this, PortalScannerActivity.class).putExtra("url", url()), PORTAL_SCAN));
        // The pre-increment gives the first job the id "#1". The address goes over as typed and
        // trimmed; the scanner rejects a bad address and reports it through error().
        button(root, "Skanuj w tle", v -> scanner.enqueue("#" + (++queued), url()));
        button(root, "ASARI AutoSync", v -> startActivityForResult(new Intent(this, AsariReaderActivity.class).putExtra("url", url()), ASARI_SYNC));
        button(root, "Kompas", v -> startActivity(new Intent(this, FieldToolsActivity.class).putExtra(FieldToolsActivity.EXTRA_TOOL, "compass")));
        // No EXTRA_TOOL here, and the tests expect the level screen for that case.
        button(root, "Poziomica", v -> startActivity(new Intent(this, FieldToolsActivity.class)));
        button(root, "Rozpoznawanie materiału", v -> startActivity(new Intent(this, MaterialLiveActivity.class)));
        // Reads the saved address back into the field on every creation, or an empty one when
        // nothing is stored; the file and key match the ones written by the save button.
        endpoint = new EditText(this); endpoint.setHint("Adres HTTPS usługi AI"); endpoint.setText(getSharedPreferences("zenmerex",MODE_PRIVATE).getString("materialEndpoint","")); root.addView(endpoint);
        // Trims before storing, so surrounding spaces are dropped; apply() writes in the
        // background while the in-memory preferences change at once.
        button(root, "Zapisz adres AI", v -> { getSharedPreferences("zenmerex",MODE_PRIVATE).edit().putString("materialEndpoint", endpoint.getText().toString().trim()).apply(); status.setText("Zapisano adres usługi AI."); });
        status = new TextView(this); status.setPadding(0,20,0,0); root.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.addView(root); setContentView(scroll);
        // Built after setContentView; the tests find the scanner's WebView inside this activity's
        // window.
        scanner = new BackgroundOfferScanner(this, this);
        // Runs the release check each time the activity is created.
        new UpdateChecker(this).checkOnLaunch();
    }

    private void button(LinearLayout root, String text, View.OnClickListener click) { Button x = new Button(this); x.setText(text); x.setOnClickListener(click); root.addView(x); }
    /**
     * Read at click time, so each button uses whatever is typed at that moment.
     */
    private String url() { return address.getText().toString().trim(); }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Any result other than RESULT_OK, or one with no intent, such as a screen left with its
        // back button, ends here with the same message.
        if (result != RESULT_OK || data == null) { status.setText("Zamknięto bez wyniku."); return; }
        try {
            // A portal scan returns its snapshot under "scan_json"; the line shows its title and
            // the length of "images", so two image URLs give "zdjęcia: 2". If "images" is absent,
            // optJSONArray returns null and the catch below reports the result as unreadable.
            if (data.hasExtra("scan_json")) { JSONObject o = new JSONObject(data.getStringExtra("scan_json")); status.setText("Zeskanowano: " + o.optString("title") + " · zdjęcia: " + o.optJSONArray("images").length()); }
            else if (data.hasExtra("offers_json")) status.setText("ASARI: zapisano ofert: " + new JSONArray(data.getStringExtra("offers_json")).length());
        } catch (Exception e) { status.setText("Nie można odczytać wyniku: " + e.getMessage()); }
    }

    /**
     * Called with the id given to enqueue; each call overwrites the status line.
     */
    @Override public void progress(String id, int percent) { status.setText("Skanowanie w tle " + id + ": " + percent + "%"); }
    /**
     * The payload is the snapshot JSON and only its title is shown; a payload that is not a JSON
     * object lands in the catch.
     */
    @Override public void complete(String id, String payload) {
        try { status.setText("Skan w tle " + id + " gotowy: " + new JSONObject(payload).optString("title")); } catch (Exception e) { status.setText("Nie można odczytać wyniku: " + e.getMessage()); }
    }
    @Override public void error(String id, String message) { status.setText("Skan w tle " + id + ": " + message); }

    /**
     * Releases the scanner before the activity itself is torn down.
     */
    @Override protected void onDestroy() { scanner.destroy(); super.onDestroy(); }
}
