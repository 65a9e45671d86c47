/*
 * Shows a dimmed, centred floating panel that runs either a compass or a two-axis spirit level,
 * chosen once in onCreate from the EXTRA_TOOL intent extra. onCreate builds the whole view tree in
 * code. onResume registers the sensor listeners and onPause removes them, and the active flag
 * makes onSensorChanged ignore events outside that window. Sensor events update shared state (a
 * smoothed gravity vector, the latest magnetic vector, heading, pitch and roll). updateDisplay
 * turns that state into text and invalidates the inner IndicatorView, whose onDraw reads the same
 * fields. A check posted to the main looper reports when no reading arrives within four seconds.
 */
package pl.zenmerex.demo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

public final class FieldToolsActivity extends Activity implements SensorEventListener {
    /**
     * Only the exact value "compass" selects the compass; any other value or a missing extra gives
     * the level.
     */
    public static final String EXTRA_TOOL = "zenmerex_field_tool";
    private static final int BG = Color.rgb(250, 252, 255);
    private static final int PANEL = Color.rgb(255, 255, 255);
    private static final int ACCENT = Color.rgb(17, 17, 17);
    private static final int TEXT = Color.rgb(17, 17, 17);
    private static final int MUTED = Color.rgb(106, 106, 106);
    private static final int POSITIVE = Color.rgb(17, 17, 17);
    /**
     * Set in onCreate before createScreen, because it picks the texts built there, the sensors
     * connectSensors registers, and the branch taken by updateDisplay and onDraw.
     */
    private boolean compass;
    /**
     * True only from a successful registration in connectSensors until onPause, so events
     * delivered after unregistering change nothing.
     */
    private boolean active;
    /**
     * Results of the last registration attempts, not hardware presence; availability() reports
     * them to the user.
     */
    private boolean accelOk;
    private boolean magOk;
    private boolean rotOk;
    private TextView statusView;
    private TextView valueView;
    private TextView detailView;
    private IndicatorView indicatorView;
    private SensorManager sensors;
    private Sensor gravitySensor;
    private Sensor accelSensor;
    private Sensor magnetSensor;
    private Sensor rotationSensor;
    /**
     * Low-pass filtered gravity vector in device axes, valid once hasGravity is set; it also feeds
     * getRotationMatrix for the fallback heading.
     */
    private float[] gravity = new float[3];
    private float[] magnetic = new float[3];
    private boolean hasGravity;
    private boolean hasMagnetic;
    private boolean receivedRotation;
    /**
     * NaN means no value yet; updateDisplay and onDraw test for it to show placeholders or a
     * neutral drawing, and connectSensors resets all three on every resume.
     */
    private float heading = Float.NaN;
    private float pitch = Float.NaN;
    private float roll = Float.NaN;
    /**
     * Number of events accepted since the last connect; while it is zero, noEventsCheck may fire
     * and updateDisplay leaves the status line alone.
     */
    private int events;
    /**
     * Uptime of the last display refresh, used to throttle updateDisplay in onSensorChanged.
     */
    private long lastDisplayMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 4000 ms after each connect; it overwrites the status only if registration succeeded
     * and still no event was counted.
     */
    private final Runnable noEventsCheck = new Runnable() {
        @Override public void run() {
            if (active && events == 0) {
                statusView.setText("Brak odczytów po 4 sekundach. " + availability());
            }
        }
    };

    /**
     * The transparent window background lets the rounded sheet from createScreen show its corners
     * over the dimmed content.
     */
    @Override protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        compass = "compass".equals(getIntent().getStringExtra(EXTRA_TOOL));
        sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.dimAmount = 0.30f;
        // The panel keeps 11 dp per side and is capped at 680 dp, e.g. a 1080 px wide screen at
        // density 3 gives min(1080 - 66, 2040) = 1014 px.
        attrs.width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(22), dp(680));
        attrs.height = Math.min(getResources().getDisplayMetrics().heightPixels - dp(86), dp(850));
        attrs.gravity = Gravity.CENTER;
        getWindow().setAttributes(attrs);
        // Blur behind is requested only from API 31; the dim set above applies on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            getWindow().getAttributes().setBlurBehindRadius(dp(12));
        }
        createScreen();
    }

    /**
     * Rounds density-independent pixels to device pixels, e.g. 12 dp at density 2.75 gives
     * round(33.0) = 33.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A stroke value of 0 means no border; any other colour draws a 1 dp outline.
     */
    private GradientDrawable background(int color, float radius, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke);
        return d;
    }

    private TextView label(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Builds a back button, headings, a card holding the live label, indicator, value, detail and
     * status texts, and a hint below the card. It must run after compass is set, and it assigns
     * the view fields that updateDisplay and the sensor code rely on.
     */
    private void createScreen() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        GradientDrawable sheet = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {
                Color.WHITE,
                Color.rgb(250, 251, 253),
                Color.rgb(241, 244, 247)});
        sheet.setCornerRadius(dp(25));
        sheet.setStroke(dp(1), Color.rgb(217, 223, 230));
        scroll.setBackground(sheet);
        // Clipping to the outline keeps children from painting past the sheet's rounded corners.
        scroll.setClipToOutline(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(18), dp(18), dp(18), dp(28));
        scroll.addView(root);

        TextView back = label("←  Wróć do prezentacji", 16, TEXT, true);
        back.setGravity(Gravity.CENTER);
        back.setMinHeight(dp(54));
        back.setBackground(background(Color.WHITE, 15, Color.rgb(217, 223, 230)));
        back.setOnClickListener(v -> finish());
        root.addView(back);

        TextView kicker = label("PREZENTACJE · NARZĘDZIA TERENOWE", 12, ACCENT, true);
        LinearLayout.LayoutParams kickerParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        kickerParams.topMargin = dp(25);
        root.addView(kicker, kickerParams);
        TextView subtitle = label("NATYWNY ANDROID · V184", 12, POSITIVE, true);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.topMargin = dp(9);
        root.addView(subtitle, subtitleParams);
        TextView title = label(compass ? "🧭  Kompas" : "⚖️  Poziomica", 27, TEXT, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = dp(9);
        titleParams.bottomMargin = dp(18);
        root.addView(title, titleParams);

        LinearLayout module = new LinearLayout(this);
        module.setOrientation(LinearLayout.VERTICAL);
        module.setPadding(dp(15), dp(19), dp(15), dp(20));
        module.setBackground(background(PANEL, 23, Color.rgb(217, 223, 230)));
        root.addView(module, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView live = label(compass ? "KOMPAS MAGNETYCZNY · NA ŻYWO" : "POZIOMICA 2D · NA ŻYWO", 12, ACCENT, true);
        live.setLetterSpacing(.10f);
        module.addView(live);

        // IndicatorView's onMeasure makes its height equal its width, so the dial is a square as
        // wide as the card's content.
        indicatorView = new IndicatorView(this);
        LinearLayout.LayoutParams indicatorParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        indicatorParams.topMargin = dp(17);
        module.addView(indicatorView, indicatorParams);

        valueView = label(compass ? "—°" : "—", 34, TEXT, true);
        valueView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        valueParams.topMargin = dp(8);
        module.addView(valueView, valueParams);
        detailView = label("Uruchamianie pomiarów…", 14, MUTED, false);
        detailView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        detailParams.topMargin = dp(3);
        module.addView(detailView, detailParams);
        statusView = label("Sprawdzanie czujników Androida…", 13, MUTED, false);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = dp(21);
        module.addView(statusView, statusParams);
        // The hint is added to root rather than the card, so it sits below the card.
        TextView hint = label(compass
            ? "Jeżeli kierunek jest niedokładny, porusz telefonem ruchem ósemki. Unikaj magnesów i metalowych elementów."
            : "Połóż telefon ekranem do góry na sprawdzanej powierzchni. Wyrównanie poniżej 2° oznacza prawidłowy poziom.", 14, MUTED, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        hintParams.topMargin = dp(22);
        root.addView(hint, hintParams);

        setContentView(scroll);
        // heading, pitch and roll are still NaN here, so this shows the placeholder texts.
        updateDisplay();
    }

    @Override protected void onResume() {
        super.onResume();
        // Every resume re-registers and resets the readings, so the state starts fresh after each
        // pause.
        connectSensors();
    }

    @Override protected void onPause() {
        // The pending check is removed and active cleared before unregistering, so nothing
        // rewrites the status after the pause.
        handler.removeCallbacks(noEventsCheck);
        active = false;
        if (sensors != null) sensors.unregisterListener(this);
        super.onPause();
    }

    /**
     * Unregistering first keeps a repeated call from leaving duplicate registrations. The gravity
     * sensor is preferred, and the raw accelerometer is used only when gravity is absent or fails
     * to register. The magnetometer and rotation vector are registered only in compass mode.
     */
    private void connectSensors() {
        if (sensors == null) {
            statusView.setText("System nie udostępnia usługi SensorManager.");
            return;
        }
        sensors.unregisterListener(this);
        // Clearing the old values stops readings from before a pause being smoothed into new ones.
        heading = pitch = roll = Float.NaN;
        hasGravity = hasMagnetic = receivedRotation = false;
        events = 0;
        lastDisplayMs = 0L;
        gravitySensor = sensors.getDefaultSensor(Sensor.TYPE_GRAVITY);
        accelSensor = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetSensor = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        rotationSensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        accelOk = false;
        if (gravitySensor != null) accelOk = sensors.registerListener(this, gravitySensor, SensorManager.SENSOR_DELAY_GAME);
        if (!accelOk && accelSensor != null) accelOk = sensors.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
        magOk = compass && magnetSensor != null && sensors.registerListener(this, magnetSensor, SensorManager.SENSOR_DELAY_GAME);
        rotOk = compass && rotationSensor != null && sensors.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
        // In level mode magOk and rotOk are always false, so active equals accelOk.
        active = accelOk || magOk || rotOk;
        if (!active) {
            statusView.setText("Nie udało się zarejestrować czujników. " + availability());
        } else if (compass && !rotOk && !(accelOk && magOk)) {
            statusView.setText("Kompas wymaga wektora obrotu albo akcelerometru i magnetometru. " + availability());
        } else {
            statusView.setText("Czujniki zarejestrowane. Oczekiwanie na pierwszy pomiar…");
        }
        updateDisplay();
        // Removing before posting keeps at most one pending check.
        handler.removeCallbacks(noEventsCheck);
        handler.postDelayed(noEventsCheck, 4000L);
    }

    private String availability() {
        StringBuilder s = new StringBuilder();
        s.append("Grawitacja/akcelerometr: ").append(accelOk ? "TAK" : "NIE");
        s.append(" · Magnetometr: ").append(magOk ? "TAK" : "NIE");
        s.append(" · Wektor obrotu: ").append(rotOk ? "TAK" : "NIE");
        return s.toString();
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    /**
     * Rejects NaN and infinite input and maps the rest into [0, 360). The first reading is taken
     * as is, and later ones move the heading by 25% of the shortest signed difference. Example:
     * heading 350 and measured 10 give diff ((10 - 350 + 540) % 360) - 180 = 20, so the new
     * heading is normalize(355) = 355.
     */
    private void acceptHeading(float measured) {
        if (Float.isNaN(measured) || Float.isInfinite(measured)) return;
        measured = normalize(measured);
        if (Float.isNaN(heading)) {
            heading = measured;
            return;
        }
        // Shortest signed angular difference, then smoothed toward the new reading
        float diff = ((measured - heading + 540f) % 360f) - 180f;
        heading = normalize(heading + diff * 0.25f);
    }

    @Override public void onSensorChanged(SensorEvent event) {
        if (!active || event == null || event.values == null) return;
        int type = event.sensor.getType();
        if ((type == Sensor.TYPE_GRAVITY || type == Sensor.TYPE_ACCELEROMETER) && event.values.length >= 3) {
            for (int i = 0; i < 3; i++) {
                // Exponential smoothing: each sample contributes 20%, and the first one is taken
                // unfiltered, e.g. a stored 0 and a new 9.8 give 1.96.
                gravity[i] = hasGravity
                    ? gravity[i] * 0.80f + event.values[i] * 0.20f
                    : event.values[i];
            }
            hasGravity = true;
            float x = gravity[0];
            float y = gravity[1];
            float z = gravity[2];
            // A phone lying flat, face up, reads about (0, 0, 9.8), which gives roll 0 and pitch
            // 0. Gravity (-1.7, 0, 9.65) gives roll atan2(1.7, 9.65) ≈ 10°.
            roll = (float) Math.toDegrees(Math.atan2(-x, Math.sqrt(y * y + z * z)));
            pitch = (float) Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD && event.values.length >= 3) {
            // The magnetic vector is copied without smoothing, so the latest sample is always
            // used.
            System.arraycopy(event.values, 0, magnetic, 0, 3);
            hasMagnetic = true;
        }
        // After the first rotation-vector event, receivedRotation stays true until the next
        // connect and turns off the gravity-plus-magnetometer fallback below.
        if (compass && type == Sensor.TYPE_ROTATION_VECTOR) {
            float[] rotation = new float[9];
            float[] orientation = new float[3];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            // orientation[0] is the azimuth in radians from -π to π; acceptHeading normalizes it
            // after conversion to degrees.
            SensorManager.getOrientation(rotation, orientation);
            acceptHeading((float) Math.toDegrees(orientation[0]));
            receivedRotation = true;
        }
        if (compass && !receivedRotation && hasGravity && hasMagnetic) {
            float[] rotation = new float[9];
            float[] inclination = new float[9];
            float[] orientation = new float[3];
            // getRotationMatrix returns false when it cannot build a matrix from the inputs, and
            // in that case the heading keeps its previous value.
            if (SensorManager.getRotationMatrix(rotation, inclination, gravity, magnetic)) {
                SensorManager.getOrientation(rotation, orientation);
                acceptHeading((float) Math.toDegrees(orientation[0]));
            }
        }
        // Every event that passes the active check is counted, including ones that yield no new
        // value.
        events++;
        long now = SystemClock.uptimeMillis();
        // This allows at most about 15 refreshes per second (1000 / 65 ≈ 15.4).
        if (now - lastDisplayMs >= 65L) {
            lastDisplayMs = now;
            updateDisplay();
        }
    }

    /**
     * Eight 45° sectors centred on the compass points, e.g. 100° gives round(2.22) = 2 (east).
     * 350° gives round(7.78) = 8, and & 7 wraps it to 0 (north).
     */
    private String direction(float angle) {
        String[] names = { "Północ", "Północny wschód", "Wschód", "Południowy wschód",
                          "Południe", "Południowy zachód", "Zachód", "Północny zachód" };
        return names[Math.round(angle / 45f) & 7];
    }

    /**
     * Returns early until createScreen has assigned the views. Level values use the Polish locale,
     * so decimals print with a comma.
     */
    private void updateDisplay() {
        if (valueView == null) return;
        if (compass) {
            if (Float.isNaN(heading)) {
                valueView.setText("—°");
                detailView.setText("Czekam na kierunek północy");
            } else {
                valueView.setText(Math.round(heading) + "°");
                detailView.setText(direction(heading));
            }
        } else {
            if (Float.isNaN(pitch) || Float.isNaN(roll)) {
                valueView.setText("—");
                detailView.setText("Czekam na akcelerometr");
            } else {
                valueView.setText(String.format(Locale.forLanguageTag("pl-PL"),
                    "X: %.1f°   Y: %.1f°", roll, pitch));
                double tilt = Math.hypot(roll, pitch);
                // Level means the combined tilt is under 2°, e.g. roll 1.2 and pitch 1.5 give
                // hypot ≈ 1.92.
                detailView.setText(tilt < 2.0 ? "✓ Powierzchnia wypoziomowana" : "Koryguj nachylenie telefonu");
            }
        }
        // The status is rewritten only after the first event, so the connection messages stay
        // visible until then. In level mode only pitch is checked because pitch and roll are set
        // together.
        if (events > 0) {
            boolean haveData = compass ? !Float.isNaN(heading) : !Float.isNaN(pitch);
            statusView.setText(haveData
                ? "● Odczyt na żywo · zdarzenia: " + events + (compass ? (receivedRotation ? " · czujnik obrotu" : " · magnetometr") : " · akcelerometr/grawitacja")
                : "Odebrano " + events + " pomiarów, ale brak danych kierunku. " + availability());
            statusView.setTextColor(haveData ? POSITIVE : MUTED);
        }
        // IndicatorView draws from the shared fields, so invalidating it is enough to show the new
        // state.
        if (indicatorView != null) indicatorView.invalidate();
    }

    /**
     * Java's % keeps the sign of the dividend, so adding 360 and taking % again maps negatives
     * into range, e.g. -30 gives 330 and 720 gives 0.
     */
    private float normalize(float angle) {
        return (angle % 360f + 360f) % 360f;
    }

    /**
     * An inner class that draws from the activity's heading, pitch, roll and compass fields; it
     * holds no state of its own apart from its Paint.
     */
    private final class IndicatorView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        IndicatorView(Context context) { super(context); }

        /**
         * The height spec is ignored and the view is always as tall as it is wide.
         */
        @Override protected void onMeasure(int widthSpec, int heightSpec) {
            int size = MeasureSpec.getSize(widthSpec);
            setMeasuredDimension(size, size);
        }

        private void fill(Canvas canvas, int color, float cx, float cy, float radius) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawCircle(cx, cy, radius, paint);
        }

        /**
         * The style is reset to FILL afterwards so later fills on the shared paint are not drawn
         * as outlines.
         */
        private void line(Canvas canvas, int color, float width, float x1, float y1, float x2, float y2) {
            paint.setColor(color);
            paint.setStrokeWidth(width);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(x1, y1, x2, y2, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        private void text(Canvas canvas, String value, int color, float size, boolean bold, float x, float y) {
            paint.setColor(color);
            paint.setTextSize(size);
            paint.setTypeface(bold ? Typeface.create(Typeface.DEFAULT, Typeface.BOLD) : Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(value, x, y, paint);
        }

        private float clamp(float value, float limit) {
            return Math.max(-limit, Math.min(limit, value));
        }

        /**
         * The radius is 44% of the shorter side, e.g. 352 px for an 800 px view, which leaves
         * margin for the ring stroke and the arrow tip.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = getWidth();
            float height = getHeight();
            float cx = width / 2f;
            float cy = height / 2f;
            float radius = Math.min(width, height) * 0.44f;
            int gridWhite = Color.rgb(252, 252, 250);
            fill(canvas, gridWhite, cx, cy, radius);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.rgb(17, 17, 17));
            paint.setStrokeWidth(dp(2));
            canvas.drawCircle(cx, cy, radius, paint);
            paint.setStyle(Paint.Style.FILL);

            if (compass) {
                canvas.save();
                // The dial turns by -heading while the arrow stays fixed at the top. At heading 90
                // the dial turns 90° counter-clockwise, so E sits under the arrow.
                canvas.rotate(Float.isNaN(heading) ? 0f : -heading, cx, cy);
                // 72 ticks, one every 5°. Every 18th tick (90°) is major and longest, and every
                // 3rd (15°) is medium.
                for (int i = 0; i < 72; i++) {
                    double angle = Math.PI * i / 36.0;
                    boolean major = i % 18 == 0;
                    float outer = radius * 0.92f;
                    float inner = radius * (major ? 0.75f : (i % 3 == 0 ? 0.82f : 0.87f));
                    // sin for x and minus cos for y make angle 0 point up and grow clockwise on
                    // screen.
                    float x1 = cx + (float) Math.sin(angle) * inner;
                    float y1 = cy - (float) Math.cos(angle) * inner;
                    float x2 = cx + (float) Math.sin(angle) * outer;
                    float y2 = cy - (float) Math.cos(angle) * outer;
                    line(canvas, major ? ACCENT : Color.rgb(142, 142, 142), major ? dp(2) : dp(1), x1, y1, x2, y2);
                }
                text(canvas, "N", POSITIVE, radius * 0.19f, true, cx, cy - radius * 0.54f);
                text(canvas, "E", TEXT, radius * 0.17f, true, cx + radius * 0.58f, cy + radius * 0.06f);
                text(canvas, "S", TEXT, radius * 0.17f, true, cx, cy + radius * 0.65f);
                text(canvas, "W", TEXT, radius * 0.17f, true, cx - radius * 0.58f, cy + radius * 0.06f);
                canvas.restore();
                // Drawn after restore, so the arrow does not rotate; its tip touches the ring and
                // its base sits at 81% of the radius.
                Path arrow = new Path();
                arrow.moveTo(cx, cy - radius * 1.00f);
                arrow.lineTo(cx - dp(11), cy - radius * 0.81f);
                arrow.lineTo(cx + dp(11), cy - radius * 0.81f);
                arrow.close();
                paint.setColor(Color.rgb(17, 17, 17));
                canvas.drawPath(arrow, paint);
                fill(canvas, ACCENT, cx, cy, dp(7));
                fill(canvas, TEXT, cx, cy, dp(3));
            } else {
                paint.setColor(Color.rgb(17, 17, 17));
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(1));
                canvas.drawCircle(cx, cy, radius * 0.62f, paint);
                canvas.drawCircle(cx, cy, radius * 0.34f, paint);
                paint.setStyle(Paint.Style.FILL);
                line(canvas, Color.rgb(142, 142, 142), dp(1), cx - radius, cy, cx + radius, cy);
                line(canvas, Color.rgb(142, 142, 142), dp(1), cx, cy - radius, cx, cy + radius);
                // A 27° tilt maps to the full radius, clamped to 82% so the bubble stays inside
                // the ring, e.g. roll 5.4 gives 0.2 × radius to the right.
                float dx = Float.isNaN(roll) ? 0f : clamp((roll / 27f) * radius, radius * 0.82f);
                float dy = Float.isNaN(pitch) ? 0f : clamp((pitch / 27f) * radius, radius * 0.82f);
                // Uses the same 2° threshold as updateDisplay, so the drawing and the text agree.
                boolean level = !Float.isNaN(roll) && !Float.isNaN(pitch) && Math.hypot(roll, pitch) < 2.0;
                int bubbleRing = Color.rgb(235, 235, 232);
                fill(canvas, bubbleRing, cx + dx, cy + dy, dp(23));
                fill(canvas, level ? POSITIVE : ACCENT, cx + dx, cy + dy, dp(17));
                paint.setColor(TEXT);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(2));
                canvas.drawCircle(cx + dx, cy + dy, dp(17), paint);
                paint.setStyle(Paint.Style.FILL);
                // A small white dot offset up and left of the bubble's centre.
                fill(canvas, Color.WHITE, cx + dx - dp(5), cy + dy - dp(5), dp(4));
            }
        }
    }
}
