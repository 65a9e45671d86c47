/*
 * Tests the live material screen without a real camera. Frames are handed to send() as JPEG bytes
 * drawn with AWT on the test JVM, and the recognition request goes to a local stub server that
 * Support starts and routes https traffic to. The camera tests grant the permission and call the
 * surface callback directly with a null texture, reaching the camera-opening path with and without
 * a back camera.
 */
package pl.zenmerex.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zenmerex.demo.Support.await;
import static pl.zenmerex.demo.Support.click;
import static pl.zenmerex.demo.Support.idle;
import static pl.zenmerex.demo.Support.launch;
import static pl.zenmerex.demo.Support.open;
import static pl.zenmerex.demo.Support.screen;
import static pl.zenmerex.demo.Support.type;

import android.Manifest;
import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class MaterialLiveTest {
    /**
     * A single-colour 64×48 JPEG: valid JPEG bytes of a known colour are enough here, not a real
     * photo.
     */
    private static byte[] jpeg(Color colour) throws Exception {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics(); g.setColor(colour); g.fillRect(0, 0, 64, 48); g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static MaterialLiveActivity openFrom(MainActivity main) {
        click(main, "Rozpoznawanie materiału");
        return open(main, MaterialLiveActivity.class).setup().get();
    }

    @Test public void frameIsRecognisedByTheConfiguredService() throws Exception {
        // Starting the stub sets the port property that launch()'s https handler reads, so it must
        // run before the screen sends; try-with-resources stops it and clears the property.
        try (Support.Stub service = new Support.Stub("MaterialServer")) {
            MainActivity main = launch();
            // Only the path of this address reaches the stub, because the handler keeps the file
            // part and replaces scheme, host and port; hence "/identify" in the request line
            // below.
            type(main, 1, "https://ai.zenmerex.example/identify");
            click(main, "Zapisz adres AI");
            MaterialLiveActivity live = openFrom(main);
            live.send(jpeg(new Color(165, 72, 52)));
            assertEquals("POST /identify 200", service.request());
            // The answer arrives on another thread; await keeps running the main looper until the
            // confidence line appears or about five seconds pass.
            await(() -> screen(live).contains("Pewność"));
            // (?s) lets .* cross line breaks, because screen() joins every text with newlines.
            assertTrue(screen(live), screen(live).matches("(?s).*Cegła · jasność \\d+%\nPewność: \\d+% · analiza na żywo.*"));
        }
    }

    @Test public void withoutAnAddressItAsksForConfiguration() throws Exception {
        // Robolectric starts each test with empty preferences, so no address is stored here.
        MaterialLiveActivity live = openFrom(launch());
        live.send(jpeg(Color.GRAY));
        await(() -> screen(live).contains("Brak konfiguracji AI"));
        assertTrue(screen(live), screen(live).contains("Brak konfiguracji AI"));
    }

    @Test public void withoutABackCameraItSaysTheCameraCannotStart() {
        // The permission lets the screen get past its check to the camera lookup, which finds no
        // camera in a fresh camera manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MaterialLiveActivity live = openFrom(launch());
        live.onSurfaceTextureAvailable(null, 640, 480);
        assertTrue(screen(live), screen(live).contains("Nie można uruchomić aparatu: Brak tylnej kamery"));
    }

    @Test public void leavingBeforeTheCameraOpensLeavesNoCameraHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // One camera, id "0", facing back, so opening can begin.
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
        MainActivity main = launch();
        click(main, "Rozpoznawanie materiału");
        ActivityController<MaterialLiveActivity> screen = open(main, MaterialLiveActivity.class).setup();
        screen.get().onSurfaceTextureAvailable(null, 640, 480);
        // Pauses right after the open call and before looper tasks run, so any open callback
        // arrives after the screen has left the foreground.
        screen.pause();
        // Runs what is queued on the main looper now, without moving the clock.
        idle(0);
        assertNull(screen.get().camera);
    }
}
