package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;

/** The real MIDlet: its canvas comes up and its loop reaches the start menu on its own. */
public class GameMIDletTest {
    @Test
    public void startsAndReachesTheStartMenu() throws Exception {
        Device.start("unnamed.GameMIDlet");
        for (int i = 0; i < 200 && AppState.state != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, AppState.state);
        assertEquals(2, AppState.menu);
        assertTrue(Display.getDisplay(AppProperties.midlet).getCurrent() instanceof GameCanvas);
    }
}
