/*
 * Drives the settings screen as a user would, through the layout's name label, its circle image
 * and its pager, and checks what each tap writes to the default shared preferences. The helpers
 * read the label, identify the circle's drawable by the resource it came from, tap the circle and
 * swipe to the next page. The tests chain these calls so that each page is checked before and
 * after a tap. A second screen, built over the same preferences, must then show the saved choices.
 */
package lantevik.com.popwatchface;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen: its six pages, what a tap on each saves, and what a reopened screen shows. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Robolectric gives each test a fresh application, so each test starts with no saved values
     * and the screen shows its defaults.
     */
    final SharedPreferences settings =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    static String label(ConfigActivity screen) {
        return ((TextView) screen.findViewById(R.id.name)).getText().toString();
    }

    static void assertPage(ConfigActivity screen, String label, int icon) {
        assertEquals(label, label(screen));
        ImageView image = screen.findViewById(R.id.circle);
        // Compares the resource id that the drawable was loaded from, rather than pixels, so each
        // icon is identified exactly.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    static void tap(ConfigActivity screen) {
        screen.findViewById(R.id.circle).performClick();
    }

    static void nextPage(ConfigActivity screen) {
        Watch.swipeLeft(screen.findViewById(R.id.pager));
    }

    @Test
    public void eachPageSavesItsSettingAndShowsItAgainWhenReopened() {
        ConfigActivity screen = Robolectric.setupActivity(ConfigActivity.class);
        assertPage(screen, "Theme/Party", R.drawable.party);
        tap(screen);
        assertPage(screen, "Theme/Candy", R.drawable.candy);
        // The -1 default makes a theme that was never saved fail, instead of matching a default.
        assertEquals(ConfigActivity.THEME_CANDY, settings.getInt(ConfigActivity.POP_THEME, -1));

        // Each row holds the key, the label before the tap, the label after it and the value the
        // tap saves, in pager order after the theme page. The first labels are what shows with
        // nothing saved: 12H, Date on, Battery on, Sweep off, Leading zero on.
        String[][] pages = {
                {ConfigActivity.AMPM_ENABLED, "Hours/12H", "Hours/24H", ConfigActivity.OUI},
                {ConfigActivity.DATE_ENABLED, "Date/ON", "Date/OFF", ConfigActivity.NON},
                {ConfigActivity.BATLVL_ENABLED, "Battery/ON", "Battery/OFF", ConfigActivity.NON},
                {ConfigActivity.SWEEP_ENABLED, "Sweep/OFF", "Sweep/ON", ConfigActivity.OUI},
                {ConfigActivity.LEADING_ZERO_ENABLED, "Leading zero/ON", "Leading zero/OFF", ConfigActivity.NON}};
        // Each row pairs with the same row of pages: the icon before the tap, then the icon after
        // it.
        int[][] icons = {{R.drawable.ampm, R.drawable.sampm}, {R.drawable.day, R.drawable.sday},
                {R.drawable.bat, R.drawable.sbat}, {R.drawable.ssmooth, R.drawable.smooth},
                {R.drawable.leading_on, R.drawable.leading_off}};
        for (int page = 0; page < pages.length; page++) {
            nextPage(screen);
            assertPage(screen, pages[page][1], icons[page][0]);
            tap(screen);
            assertPage(screen, pages[page][2], icons[page][1]);
            assertEquals(pages[page][3], settings.getString(pages[page][0], null));
        }

        // A new activity over the same preferences must show every page in its after-tap state
        // without any tap.
        ConfigActivity reopened = Robolectric.setupActivity(ConfigActivity.class);
        assertPage(reopened, "Theme/Candy", R.drawable.candy);
        for (int page = 0; page < pages.length; page++) {
            nextPage(reopened);
            assertPage(reopened, pages[page][2], icons[page][1]);
        }
    }

    @Test
    public void tapsAlternateTheSettingAndTheThemesWrapAround() {
        // The value is committed before the screen is built, so that its creation reads LCD. The
        // tap then goes from LCD to Party, which shows that LCD is the last theme in the cycle.
        settings.edit().putInt(ConfigActivity.POP_THEME, ConfigActivity.THEME_LCD).commit();
        ConfigActivity screen = Robolectric.setupActivity(ConfigActivity.class);
        assertPage(screen, "Theme/LCD", R.drawable.lcd);
        tap(screen);
        assertPage(screen, "Theme/Party", R.drawable.party);
        assertEquals(ConfigActivity.THEME_PARTY, settings.getInt(ConfigActivity.POP_THEME, -1));

        String[] keys = {ConfigActivity.AMPM_ENABLED, ConfigActivity.DATE_ENABLED,
                ConfigActivity.BATLVL_ENABLED, ConfigActivity.SWEEP_ENABLED, ConfigActivity.LEADING_ZERO_ENABLED};
        for (String key : keys) {
            nextPage(screen);
            String label = label(screen);
            tap(screen);
            // Whatever the first tap saved, the second tap must bring back the first label and
            // save the other value of OUI and NON.
            String saved = settings.getString(key, null);
            tap(screen);
            assertEquals(label, label(screen));
            assertEquals(saved.equals(ConfigActivity.OUI) ? ConfigActivity.NON : ConfigActivity.OUI,
                    settings.getString(key, null));
        }
    }
}
