package lantevik.com.popwatchface;

import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * The start: does what the watch's system does. It starts each face on a watch-sized screen at
 * the present time, draws it interactive and in ambient mode into target/watchfaces, and opens the
 * settings screen as the face picker does, printing each page's label. Run it with
 * mvn -q test -Dtest=WatchFaceStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceStart {

    @Test
    public void start() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        File pictures = new File("target/watchfaces").getAbsoluteFile();
        for (Class<? extends CanvasWatchFaceService> face : List.of(AnalogWatchFaceService.class,
                AnalogWatchFaceAutumnService.class, AnalogWatchFaceCandyService.class,
                AnalogWatchFaceDarkService.class, AnalogWatchFaceRetroService.class)) {
            Watch watch = new Watch(face, false);
            watch.save(new File(pictures, face.getSimpleName() + ".png"));
            watch.engine.onAmbientModeChanged(true);
            watch.save(new File(pictures, face.getSimpleName() + "-ambient.png"));
            watch.engine.onDestroy();
        }
        System.out.println("Watch faces drawn in " + pictures);

        ConfigActivity settings = Robolectric.setupActivity(ConfigActivity.class);
        for (int page = 0; page < 6; page++) {
            TextView label = settings.findViewById(R.id.name);
            System.out.println("Settings page " + page + ": " + label.getText());
            Watch.swipeLeft(settings.findViewById(R.id.pager));
        }
    }
}
