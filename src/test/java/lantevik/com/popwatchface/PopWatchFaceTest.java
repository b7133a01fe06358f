/*
 * Checks what only the default face does, drawing it on the Watch harness and reading pixels,
 * bitmaps and texts from its last frame. Preferences committed before the Watch is built, or
 * before an onTimeTick call, are what the next frame uses; onTimeTick forces one redraw. The last
 * test builds a changed data event by hand and hands it to the engine, which must implement
 * DataApi.DataListener. That test shows that committing a theme and ticking alone keeps the old
 * theme, while a "/theme" item redraws once in the new one.
 */
package lantevik.com.popwatchface;

import static lantevik.com.popwatchface.WatchFacesTest.assertNear;
import static lantevik.com.popwatchface.WatchFacesTest.hourDigit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemAsset;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The Pop face's own rules: its themes, hour display, low-bit ambient and the "/theme" item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopWatchFaceTest {
    /** Digit 0's colour in the party and green themes, and digit 1's in green. */
    static final int PARTY = 0xff7f3378;
    static final int GREEN = 0xff3adc00;
    static final int GREEN_ONE = 0xff4adf14;
    /**
     * Opaque black and white, which a low-bit ambient frame uses for its background and digits.
     */
    static final int BACKGROUND = 0xff000000;
    static final int WHITE = 0xffffffff;

    final SharedPreferences settings =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void themeChoosesTheDigitsAndTheRingColours() {
        settings.edit().putInt(ConfigActivity.POP_THEME, ConfigActivity.THEME_GREEN).commit();
        // At 13:05:45 the default 12-hour clock shows 01:05 p.m, so hourDigit samples a 1, drawn
        // in GREEN_ONE.
        Watch.setTime(13, 5, 45);
        Watch watch = new Watch(AnalogWatchFaceService.class, false);

        assertEquals(GREEN_ONE, hourDigit(watch));
        // This point lies on the seconds ring at 6 o'clock, which 45 seconds of sweep already
        // covers; assertNear allows for antialiased edges.
        assertNear(0xff2ac600, watch.pixel(160, 309));
        assertTrue(watch.texts.contains("p.m"));
    }

    /** Checks that the hour shows as the same two digits as the minute, with the given label. */
    static void assertHourLikeMinute(Watch watch, String label) {
        // At 00:12 and 12:12 the hour reads 12, and at 13:01 the display reads 01:01. In each case
        // the digit bitmaps repeat in the pattern a, b, a, b, which relies on the face reusing one
        // bitmap per digit value.
        List<Bitmap> digits = watch.digits();
        assertNotSame(digits.get(0), digits.get(1));
        assertSame(digits.get(0), digits.get(2));
        assertSame(digits.get(1), digits.get(3));
        assertTrue(watch.texts.contains(label));
    }

    @Test
    public void twelveHourClockUnlessTwentyFourHoursAreChosen() {
        Watch.setTime(0, 12, 0);
        Watch watch = new Watch(AnalogWatchFaceService.class, false);
        assertHourLikeMinute(watch, "a.m");
        Watch.setTime(12, 12, 0);
        watch.engine.onTimeTick();
        assertHourLikeMinute(watch, "p.m");
        Watch.setTime(13, 1, 0);
        watch.engine.onTimeTick();
        assertHourLikeMinute(watch, "p.m");

        // OUI under AMPM_ENABLED selects 24 hours, as the Hours/24H page in the config test shows.
        // 13:01 then reads 1, 3, 0, 1, so the first and fourth bitmaps match, the second differs
        // and no p.m is drawn.
        settings.edit().putString(ConfigActivity.AMPM_ENABLED, ConfigActivity.OUI).commit();
        watch.engine.onTimeTick();
        List<Bitmap> digits = watch.digits();
        assertSame(digits.get(0), digits.get(3));
        assertNotSame(digits.get(1), digits.get(3));
        assertFalse(watch.texts.contains("p.m"));
    }

    @Test
    public void leadingHourZeroOnlyWithItsSetting() {
        // At 9:25 with the leading zero off, the face draws 9, 2 and 5 as three digits; with it
        // on, it draws 0, 9, 2 and 5.
        settings.edit().putString(ConfigActivity.LEADING_ZERO_ENABLED, ConfigActivity.NON).commit();
        Watch.setTime(9, 25, 0);
        Watch watch = new Watch(AnalogWatchFaceService.class, false);
        assertEquals(3, watch.digits().size());

        settings.edit().putString(ConfigActivity.LEADING_ZERO_ENABLED, ConfigActivity.OUI).commit();
        watch.engine.onTimeTick();
        assertEquals(4, watch.digits().size());
    }

    @Test
    public void lowBitAmbientDrawsWhiteDigitsWithoutTheSeparator() {
        Watch.setTime(10, 10, 0);
        // The true argument sets the low-bit ambient property, unlike the ordinary ambient checks
        // in WatchFacesTest.
        Watch watch = new Watch(AnalogWatchFaceService.class, true);
        watch.engine.onAmbientModeChanged(true);
        // Low-bit ambient draws pure white digits, not the grey of ordinary ambient, and leaves
        // the separator's spot black.
        assertEquals(WHITE, hourDigit(watch));
        assertEquals(BACKGROUND, watch.pixel(70, 200));

        watch.engine.onAmbientModeChanged(false);
        assertEquals(PARTY, hourDigit(watch));
        assertEquals(WatchFacesTest.SEPARATOR, watch.pixel(70, 200));
    }

    @Test
    public void themeDataItemRedrawsInTheNewTheme() {
        Watch.setTime(10, 10, 0);
        Watch watch = new Watch(AnalogWatchFaceService.class, false);
        // A committed theme followed by a tick still draws in the party colours.
        settings.edit().putInt(ConfigActivity.POP_THEME, ConfigActivity.THEME_GREEN).commit();
        watch.engine.onTimeTick();
        assertEquals(PARTY, hourDigit(watch));

        // From here, an item on another path must draw no frame, while the "/theme" item draws
        // exactly one frame in green. At 10:10 the sampled digit is a 0, so the expected colour is
        // GREEN.
        int frames = watch.frames;
        deliver(watch, "/other");
        assertEquals(frames, watch.frames);
        deliver(watch, "/theme");
        assertEquals(frames + 1, watch.frames);
        assertEquals(GREEN, hourDigit(watch));
    }

    /** Hands the face's engine a changed data item, as the Play Services app does on a watch. */
    static void deliver(Watch watch, String path) {
        // The map always carries the green theme, so only the path decides whether the engine
        // reacts.
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putInt(ConfigActivity.THEME_KEY, ConfigActivity.THEME_GREEN);
        PutDataRequest data = request.asPutDataRequest();
        // The item forwards the request's URI and bytes; setData ignores its argument and freeze
        // returns the same object.
        DataItem item = new DataItem() {
            public Uri getUri() {
                return data.getUri();
            }

            public byte[] getData() {
                return data.getData();
            }

            public DataItem setData(byte[] bytes) {
                return this;
            }

            public Map<String, DataItemAsset> getAssets() {
                return Collections.emptyMap();
            }

            public DataItem freeze() {
                return this;
            }

            public boolean isDataValid() {
                return true;
            }
        };
        DataEvent event = new DataEvent() {
            public int getType() {
                return DataEvent.TYPE_CHANGED;
            }

            public DataItem getDataItem() {
                return item;
            }

            public DataEvent freeze() {
                return this;
            }

            public boolean isDataValid() {
                return true;
            }
        };
        ((DataApi.DataListener) watch.engine).onDataChanged(new DataEventBuffer(DataHolder.empty(0)) {
            // Only iteration yields the event; the count and indexed access still come from the
            // empty holder.
            @Override
            public Iterator<DataEvent> iterator() {
                return Collections.singletonList(event).iterator();
            }
        });
    }
}
