/*
 * Robolectric tests of the compass and level screen: each test registers shadow sensors, opens the
 * screen through the launcher's button, pushes sensor events straight to the registered listeners
 * and checks the text the screen shows. The sensor types registered decide which source the screen
 * uses, so the same screen is driven through the rotation vector, through gravity plus
 * magnetometer, and with no sensors at all.
 */
package pl.zenmerex.demo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zenmerex.demo.Support.click;
import static pl.zenmerex.demo.Support.idle;
import static pl.zenmerex.demo.Support.launch;
import static pl.zenmerex.demo.Support.open;
import static pl.zenmerex.demo.Support.screen;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class FieldToolsTest {
    /**
     * Shadow of the application's sensor manager, kept from tool() so feed() can deliver events to
     * the listeners the screen registered.
     */
    private ShadowSensorManager sensors;

    /** Opens the tool from the launcher's button on a device with these sensors. */
    private FieldToolsActivity tool(String button, int... types) {
        // Sensors must be added before the launcher starts, because the screen registers its
        // listeners during setup.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        for (int type : types) sensors.addSensor(ShadowSensor.newInstance(type));
        MainActivity main = launch();
        click(main, button);
        return open(main, FieldToolsActivity.class).setup().get();
    }

    private void feed(int type, float... values) {
        Sensor sensor = ((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build());
        // Events are delivered on the test thread; idling the main looper for 100 ms lets anything
        // the screen posts or delays run before the assertion.
        idle(100);
    }

    @Test public void compassReadsTheRotationVector() {
        FieldToolsActivity compass = tool("Kompas", Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD);
        // The phone turned 110° to the left from north points to 250°.
        double half = Math.toRadians(55);
        // A unit quaternion for a 110° turn about the z axis uses half the angle: x = y = 0, z =
        // sin 55°, w = cos 55°; 360 − 110 = 250.
        feed(Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, (float) Math.sin(half), (float) Math.cos(half));
        assertTrue(screen(compass), screen(compass).contains("250°\nZachód\n● Odczyt na żywo · zdarzenia: 1 · czujnik obrotu"));
    }

    @Test public void compassFallsBackToGravityAndMagnetometer() {
        FieldToolsActivity compass = tool("Kompas", Sensor.TYPE_GRAVITY, Sensor.TYPE_MAGNETIC_FIELD);
        feed(Sensor.TYPE_GRAVITY, 0f, 0f, 9.81f);
        // North lies to the phone's right, so its top points west.
        feed(Sensor.TYPE_MAGNETIC_FIELD, 22f, 0f, -40f);
        // Both sensor events are counted, hence two; the source is the magnetometer because no
        // rotation-vector sensor is registered.
        assertTrue(screen(compass), screen(compass).contains("270°\nZachód\n● Odczyt na żywo · zdarzenia: 2 · magnetometr"));
        // Turning the phone to the right across north takes the short way: 270° moves towards 0°, not back through 180°.
        feed(Sensor.TYPE_MAGNETIC_FIELD, 0f, 22f, -40f);
        // 293° lies between 270° and 360°, so the heading moved towards north on the near side
        // rather than down through 180°, and has not yet reached 0°.
        assertTrue(screen(compass), screen(compass).contains("293°\nPółnocny zachód"));
    }

    @Test public void levelShowsTiltAndWhetherItIsLevel() {
        FieldToolsActivity flat = tool("Poziomica", Sensor.TYPE_GRAVITY);
        feed(Sensor.TYPE_GRAVITY, 0.1f, 0.1f, 9.81f);
        // The expected angles match asin(component / |g|): |g| ≈ 9.811 and asin(0.1 / 9.811) ≈
        // 0.58°, shown with a decimal comma; X takes the opposite sign of the x reading.
        assertTrue(screen(flat), screen(flat).contains("X: -0,6°   Y: 0,6°\n✓ Powierzchnia wypoziomowana"));
        FieldToolsActivity tilted = tool("Poziomica", Sensor.TYPE_ACCELEROMETER);
        feed(Sensor.TYPE_ACCELEROMETER, -3f, 2f, 9f);
        // Plain accelerometer instead of gravity: |g| = √94 ≈ 9.695, asin(3 / 9.695) ≈ 18.0° and
        // asin(2 / 9.695) ≈ 11.9°, too far off to count as level.
        assertTrue(screen(tilted), screen(tilted).contains("X: 18,0°   Y: 11,9°\nKoryguj nachylenie telefonu"));
    }

    @Test public void withoutSensorsItSaysSo() {
        FieldToolsActivity level = tool("Poziomica");
        // No sensor is added, so registration fails and the screen says so instead of waiting for
        // events.
        assertTrue(screen(level), screen(level).contains("Nie udało się zarejestrować czujników. Grawitacja/akcelerometr: NIE"));
    }
}
