/*
 * Runs the same checks against each of the five face services. The parameterized runner builds one
 * test instance per row of faces(), carrying that face's digit colour, ring colour and sweep
 * period. Each test sets the clock and builds a Watch, then drives the engine through ambient,
 * visibility, tick and broadcast calls and reads the last frame's pixels, bitmaps, texts and arcs.
 * assertNextTickAligned measures the redraw timer by advancing the main looper one millisecond at
 * a time. hourDigit and assertNear are shared with the Pop face tests.
 */
package lantevik.com.popwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.wearable.watchface.CanvasWatchFaceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/** What every face does: its drawing, ambient mode, redraw timing and battery level. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFacesTest {
    /**
     * The grey of ambient digits, the same for every face.
     */
    static final int BLACK_AND_WHITE = 0xff9e9e9e;
    /**
     * The separator colour at (70, 200), the same for every face in both interactive and ordinary
     * ambient frames.
     */
    static final int SEPARATOR = 0xff26324a;

    @Parameters(name = "{0}")
    public static List<Object[]> faces() {
        // Each row holds the test label, the service, digit 0's colour, the ring colour at 6
        // o'clock and the redraw period in ms with sweep on. Only Pop uses 150 ms; the others use
        // 100 ms.
        return Arrays.asList(new Object[][]{
                {"Pop", AnalogWatchFaceService.class, 0xff7f3378, 0xffca3a95, 150},
                {"Autumn", AnalogWatchFaceAutumnService.class, 0xffc76f53, 0xfff3945c, 100},
                {"Candy", AnalogWatchFaceCandyService.class, 0xff8f9d67, 0xffdc983f, 100},
                {"Dark", AnalogWatchFaceDarkService.class, 0xff543f5d, 0xff5e4e66, 100},
                {"Retro", AnalogWatchFaceRetroService.class, 0xff94475f, 0xff5e4e66, 100}});
    }

    final Class<? extends CanvasWatchFaceService> face;
    /** The colour of the face's digit 0, and of its seconds ring at 6 o'clock. */
    final int digitColour;
    final int ringColour;
    /**
     * With sweep off, every face ticks once a second instead.
     */
    final long sweepPeriod;
    final Context context = RuntimeEnvironment.getApplication();
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * The name only labels the test and is not kept.
     */
    public WatchFacesTest(String name, Class<? extends CanvasWatchFaceService> face, int digitColour,
                          int ringColour, int sweepPeriod) {
        this.face = face;
        this.digitColour = digitColour;
        this.ringColour = ringColour;
        this.sweepPeriod = sweepPeriod;
    }

    /** A point inside the second hour digit, which every frame draws. */
    static int hourDigit(Watch watch) {
        return watch.pixel(150, 130);
    }

    static void assertNear(int expected, int actual) {
        // Sums the absolute red, green and blue differences and ignores alpha. For example,
        // #ff2ac600 against #ff3adc00 gives 16 + 22 + 0 = 38, which is under 60 and passes.
        int distance = Math.abs(Color.red(expected) - Color.red(actual))
                + Math.abs(Color.green(expected) - Color.green(actual))
                + Math.abs(Color.blue(expected) - Color.blue(actual));
        assertTrue(String.format("#%08x is not near #%08x", actual, expected), distance < 60);
    }

    @Test
    public void drawsTheTimeInItsOwnColours() {
        // At 10:10 the hour and minute match, giving digit bitmaps a, b, a, b, and the sampled
        // second hour digit is a 0.
        Watch.setTime(10, 10, 45);
        Watch watch = new Watch(face, false);

        assertEquals(digitColour, hourDigit(watch));
        assertEquals(SEPARATOR, watch.pixel(70, 200));
        List<Bitmap> digits = watch.digits();
        assertEquals(4, digits.size());
        assertSame(digits.get(0), digits.get(2));
        assertSame(digits.get(1), digits.get(3));
        assertNotSame(digits.get(0), digits.get(1));
        // Each arc starts at 270 degrees, the top in Canvas angles. At 45 s the sweep is 270
        // degrees, and the 6-degree margin (one second's worth) allows for the fraction of the
        // current second.
        for (float[] arc : watch.arcs) {
            assertEquals(270, arc[0], 0);
            assertTrue(arc[1] >= 270 && arc[1] < 276);
        }
        assertNear(ringColour, watch.pixel(160, 309));
        // The date text must end with the day and month, as SimpleDateFormat prints them in the
        // default locale.
        String dayAndMonth = new SimpleDateFormat("dd MMM").format(new Date());
        assertTrue(watch.texts.stream().anyMatch(text -> text.endsWith(dayAndMonth)));
    }

    @Test
    public void ambientModeDrawsBlackAndWhiteDigitsOnly() {
        Watch.setTime(10, 10, 30);
        // A sticky broadcast also reaches a receiver registered later, so the face knows the level
        // of 42 from the start.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        Watch watch = new Watch(face, false);
        watch.engine.onAmbientModeChanged(true);

        assertEquals(BLACK_AND_WHITE, hourDigit(watch));
        assertEquals(SEPARATOR, watch.pixel(70, 200));
        assertTrue(watch.arcs.isEmpty());
        // An ambient frame draws no ring and no text except the a.m or p.m label. A frame with no
        // text also passes.
        assertTrue(watch.texts.stream().allMatch(text -> text.equals("a.m") || text.equals("p.m")));

        watch.engine.onAmbientModeChanged(false);
        assertEquals(digitColour, hourDigit(watch));
        assertFalse(watch.arcs.isEmpty());
        assertTrue(watch.texts.contains("Bat : 42%"));
    }

    @Test
    public void redrawsOnTheTimerOnlyWhileVisibleAndInteractive() {
        Watch watch = new Watch(face, false);
        // The helper's visibility call makes the face tick again. The next tick must then follow
        // 1000 ms with sweep off, and sweepPeriod with sweep on.
        settings.edit().putString(ConfigActivity.SWEEP_ENABLED, ConfigActivity.NON).commit();
        assertNextTickAligned(watch, 1000);
        settings.edit().putString(ConfigActivity.SWEEP_ENABLED, ConfigActivity.OUI).commit();
        assertNextTickAligned(watch, sweepPeriod);

        // While hidden, three seconds pass without a frame.
        watch.engine.onVisibilityChanged(false);
        int frames = watch.frames;
        watch.pass(Duration.ofSeconds(3));
        assertEquals(frames, watch.frames);

        watch.engine.onVisibilityChanged(true);
        // In ambient mode the timer draws nothing, and each onTimeTick draws exactly one frame.
        watch.engine.onAmbientModeChanged(true);
        frames = watch.frames;
        watch.pass(Duration.ofSeconds(3));
        assertEquals(frames, watch.frames);
        watch.engine.onTimeTick();
        assertEquals(frames + 1, watch.frames);

        // Back in interactive mode, one second at 100 or 150 ms per tick must add more than one
        // frame beyond the tick's.
        watch.engine.onAmbientModeChanged(false);
        watch.pass(Duration.ofSeconds(1));
        assertTrue(watch.frames > frames + 2);
    }

    /**
     * Makes the face tick now, and checks that its next tick falls on the next whole period of
     * the clock that the face read while ticking.
     */
    static void assertNextTickAligned(Watch watch, long period) {
        // The visibility call starts a tick. before and after bracket whatever clock time the face
        // read while idle() ran.
        watch.engine.onVisibilityChanged(true);
        long before = System.currentTimeMillis();
        watch.idle();
        long after = System.currentTimeMillis();
        int frames = watch.frames;
        long delay = 0;
        // Advances the clock 1 ms at a time until a new frame appears, giving up after two
        // periods; delay ends as the wait in ms.
        while (watch.frames == frames && delay < 2 * period) {
            watch.pass(Duration.ofMillis(1));
            delay++;
        }
        boolean aligned = false;
        // The tick is aligned if the wait equals the rest of the period from some instant in the
        // bracket. For example, a period of 1000 and a time ending in 234 ms needs 766 ms. A time
        // exactly on a boundary needs a full period.
        for (long now = before; now <= after; now++) {
            aligned |= delay == period - now % period;
        }
        assertTrue("next tick after " + delay + " ms", aligned);
    }

    @Test
    public void followsTimeZoneChangesWhileVisible() {
        settings.edit().putString(ConfigActivity.AMPM_ENABLED, ConfigActivity.OUI).commit();
        // With 24 hours chosen, the clock is set to 10:10 UTC.
        Calendar tenPastTenUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        tenPastTenUtc.set(2026, Calendar.DECEMBER, 17, 10, 10, 0);
        SystemClock.setCurrentTimeMillis(tenPastTenUtc.getTimeInMillis());
        Watch watch = new Watch(face, false);

        // The face reads the new zone from the broadcast's "time-zone" extra, once idle() has run
        // its receiver. Under UTC the digits are 1, 0, 1, 0.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "UTC"));
        watch.idle();
        watch.engine.onTimeTick();
        List<Bitmap> digits = watch.digits();
        assertNotSame(digits.get(0), digits.get(1));

        // Etc/GMT-1 is one hour ahead of UTC, so the display reads 11:10 and the first three digit
        // bitmaps match.
        context.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Etc/GMT-1"));
        watch.idle();
        watch.engine.onTimeTick();
        digits = watch.digits();
        assertSame(digits.get(0), digits.get(1));
        assertSame(digits.get(0), digits.get(2));
    }

    @Test
    public void showsTheBatteryLevelOnceABroadcastArrived() {
        Watch watch = new Watch(face, false);
        // Without any battery broadcast, no battery text is drawn.
        assertTrue(watch.texts.stream().noneMatch(text -> text.startsWith("Bat")));

        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        watch.idle();
        watch.engine.onTimeTick();
        assertTrue(watch.texts.contains("Bat : 57%"));

        // NON under BATLVL_ENABLED hides the level from the next frame on.
        settings.edit().putString(ConfigActivity.BATLVL_ENABLED, ConfigActivity.NON).commit();
        watch.engine.onTimeTick();
        assertTrue(watch.texts.stream().noneMatch(text -> text.startsWith("Bat")));
    }
}
