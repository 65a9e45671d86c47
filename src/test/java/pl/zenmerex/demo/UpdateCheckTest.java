/*
 * Tests the launch-time release check against an update stub server fed a release.properties file
 * written for each test. The version code in that file decides whether the release counts as newer
 * than the app, and the mandatory flag sets the dialog's buttons and cancelability. check() waits
 * for the request line and then for any dialog, so each test asserts on the dialog, or its
 * absence, only after the app has read the answer.
 */
package pl.zenmerex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zenmerex.demo.Support.await;
import static pl.zenmerex.demo.Support.idle;
import static pl.zenmerex.demo.Support.launch;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Support.Stub server(int versionCode, boolean mandatory) throws Exception {
        Path release = folder.getRoot().toPath().resolve("release.properties");
        // versionName is the code plus ".0", so release 2 gives a title ending in "2.0"; the notes
        // become the start of the dialog message.
        Files.writeString(release, "versionCode=" + versionCode + "\nversionName=" + versionCode + ".0\nnotes=Nowy kompas\nmandatory=" + mandatory + "\nfile=zenmerex.apk\n", StandardCharsets.UTF_8);
        return new Support.Stub("UpdateServer", release.toString());
    }

    /** Lets the check start, waits until the stand-in has answered it, and returns the dialog shown, if any. */
    private static AlertDialog check(Support.Stub server) throws Exception {
        // Moves the main looper clock 3 s forward so a check that waits after launch can start.
        idle(3000);
        // Confirms the stub received and answered the request before any dialog is awaited; no
        // line within 10 s fails the test here.
        assertEquals("GET /api/updates/latest 200", server.request());
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Null when no dialog came within await's roughly five seconds, which the no-dialog tests
        // assert.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void newerReleaseOffersItsDownload() throws Exception {
        try (Support.Stub server = server(2, false)) {
            MainActivity main = launch();
            AlertDialog dialog = check(server);
            assertNotNull(dialog);
            assertEquals("Nowa wersja ZENMEREX: 2.0", shadowOf(dialog).getTitle().toString());
            assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Nowy kompas"));
            // idle(10) below lets the click's handling run before the started intent is read.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(10);
            Intent download = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // The download is expected as a view intent for the latest-download path.
            assertEquals("https://updates.example/api/updates/download/latest", download.getDataString());
        }
    }

    @Test public void postponedReleaseIsNotOfferedAgain() throws Exception {
        try (Support.Stub server = server(2, false)) {
            MainActivity main = launch();
            // The negative button postpones this release.
            check(server).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            idle(10);
            // Clears the recorded dialog, so check() can only return one shown by the second
            // check.
            ShadowAlertDialog.reset();
            // A fresh checker on the same launcher while the server still offers the same release;
            // a postponed release must not be offered again.
            new UpdateChecker(main).checkOnLaunch();
            assertNull(check(server));
        }
    }

    @Test public void mandatoryReleaseCanNeitherBePostponedNorCancelled() throws Exception {
        try (Support.Stub server = server(3, true)) {
            launch();
            AlertDialog dialog = check(server);
            assertEquals("Nowa wersja ZENMEREX: 3.0", shadowOf(dialog).getTitle().toString());
            // A mandatory release hides the postpone button rather than removing it, and the
            // dialog cannot be dismissed.
            assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            assertFalse(shadowOf(dialog).isCancelable());
        }
    }

    @Test public void releaseNotNewerThanTheAppShowsNothing() throws Exception {
        try (Support.Stub server = server(1, false)) {
            launch();
            // Release 1 is not newer than the app under test, so no dialog appears although the
            // request succeeded.
            assertNull(check(server));
        }
    }
}
