/*
 * Checks after launch whether the server offers a newer build and, if so, shows a dialog that
 * opens the download link in a browser. checkOnLaunch waits on the main thread, fetch then queries
 * the JSON endpoint on a worker thread, and showUpdate builds the dialog back on the UI thread.
 * The showing flag stops a second dialog from opening. SharedPreferences keep a per-version
 * "remind later" choice that fetch honours for 24 hours.
 */
package pl.zenmerex.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sprawdza po starcie, czy serwer udostępnia nowszą wersję aplikacji, i proponuje
 * jej pobranie przez przeglądarkę.
 */
public final class UpdateChecker {
    private static final String TAG = "ZenmeRexUpdates";
    private static final String CHECK_URL = "https://updates.example/api/updates/latest";
    private static final String DOWNLOAD_URL = "https://updates.example/api/updates/download/latest";
    private static final int TIMEOUT_MS = 7000;
    private final Activity activity;
    /**
     * Read and written only on the UI thread, in showUpdate and the dialog callbacks. Cleared by
     * either button or by dismissal.
     */
    private boolean showing;

    public UpdateChecker(Activity activity) { this.activity = activity; }

    public void checkOnLaunch() {
        // Waits 2800 ms, then skips the check if the activity is finishing. The network call goes
        // to its own thread because it must not block the main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!activity.isFinishing()) new Thread(this::fetch, "ZenmeRex-Release-Check").start();
        }, 2800);
    }

    private void fetch() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(CHECK_URL).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Redirects are not followed, so a 3xx reply fails the 200 check below and ends the
            // check silently.
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200) return;
            StringBuilder response = new StringBuilder();
            boolean tooLarge = false;
            try (InputStream inputStream = connection.getInputStream(); BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                char[] buffer = new char[1024];
                int count;
                // Stops at end of stream. Once more than 12000 chars have accumulated, it sets the
                // flag and leaves the loop early.
                while ((count = reader.read(buffer)) > 0) {
                    response.append(buffer, 0, count);
                    if (response.length() > 12000) { tooLarge = true; break; }
                }
            }
            // Zbyt duża odpowiedź jest pomijana bez parsowania.
            if (tooLarge) return;
            JSONObject payload = new JSONObject(response.toString());
            // Both flags must be true. Missing keys default to false, which ends the check.
            if (!payload.optBoolean("ok", false) || !payload.optBoolean("available", false)) return;
            int currentCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            int remoteCode = payload.optInt("versionCode", 0);
            // With installed code 15, remote 16 continues, while remote 15 or a missing value (0)
            // stops here.
            if (remoteCode <= currentCode || remoteCode <= 0) return;
            String version = payload.optString("versionName", "nowa wersja");
            String notes = payload.optString("notes", "Aktualizacja zawiera poprawki ZENMEREX.");
            boolean mandatory = payload.optBoolean("mandatory", false);
            SharedPreferences preferences = activity.getSharedPreferences("ha_update_notice_v193", Context.MODE_PRIVATE);
            // A non-mandatory update is skipped if the same versionCode was postponed less than
            // 86,400,000 ms (24 h) ago. If 16 was postponed at T, a check at T+3h for 16 returns
            // here, while 17 or a mandatory 16 still shows.
            if (!mandatory && preferences.getInt("laterVersion", 0) == remoteCode && System.currentTimeMillis() - preferences.getLong("laterAt", 0L) < 86_400_000L) return;
            activity.runOnUiThread(() -> showUpdate(version, notes, remoteCode, mandatory));
        } catch (Exception exception) {
            Log.w(TAG, "Nie można sprawdzić aktualizacji: " + exception.getClass().getSimpleName());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void showUpdate(String version, String notes, int versionCode, boolean mandatory) {
        // Ignores the call if a dialog is already open or the activity is going away, which can
        // happen after the worker thread finishes late.
        if (showing || activity.isFinishing() || activity.isDestroyed()) return;
        showing = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("Nowa wersja ZENMEREX: " + version)
                .setMessage(notes + "\n\nAktualizacja zostanie pobrana przez przeglądarkę. Android poprosi o potwierdzenie instalacji.")
                .setPositiveButton("Pobierz aktualizację", (dialog, which) -> {
                    showing = false;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        activity.startActivity(intent);
                    } catch (Exception exception) { Log.e(TAG, "Nie można otworzyć pobierania", exception); }
                })
                .setOnDismissListener(dialog -> showing = false);
        // Optional updates get a "later" button that stores the version and time checked in fetch.
        // Mandatory ones are made non-cancelable instead, so back presses and outside taps do not
        // close them.
        if (!mandatory) builder.setNegativeButton("Przypomnij później", (dialog, which) -> {
            activity.getSharedPreferences("ha_update_notice_v193", Context.MODE_PRIVATE).edit().putInt("laterVersion", versionCode).putLong("laterAt", System.currentTimeMillis()).apply();
            showing = false;
        }); else builder.setCancelable(false);
        builder.show();
    }
}
