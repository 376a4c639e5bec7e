package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** Every level file loads with all its sprites and draws, as the app's states 0 and 5 do. */
public class LevelLoadTest {
    private static void loadMenu(int menu) {
        for (int c = 1; c <= 16; c++) {
            MenuScreen.handleCommand(menu, c, 0);
            if (c == 4) {
                RecordStore.setFonts(MenuScreen.getDisplayState());
            }
        }
        assertEquals("menu " + menu, 0, AppState.errorState);
    }

    @Test
    public void everyLevelLoadsAndDraws() {
        Device.start();
        MenuScreen.init();
        LevelRenderer.loadLevelData();
        loadMenu(3);
        GameGraphics g = new GameGraphics(Image.createImage(240, 400).getGraphics());
        for (int n = 0; n < 30; n++) {
            GameState.setLevel(n, false);
            LevelRenderer.releaseResources();
            assertTrue("level " + n, GameState.loadLevel());
            for (int s = 18; s <= 31; s++) {
                LevelRenderer.loadForState(s);
                assertTrue("level " + n + " state " + s, AppState.state != 1);
            }
            LevelRenderer.markRedraw();
            // a dozen frames run the animated water, the force fields and the HUD through their frames
            for (int f = 0; f < 12; f++) {
                LevelRenderer.tick();
                LevelRenderer.updateViewBounds();
                LevelRenderer.render(g, f == 11);
            }
        }
        // menu 1 loads the menus' own character, enemy and pickup art (commands 5 to 15)
        loadMenu(1);
    }

    /** Every set has the animations the renderer can ask for (a missing one draws nothing). */
    @Test
    public void setsHaveEveryAnimation() {
        Device.start();
        String[] sets = {"4 elf valkyrie warrior wizard qelf qvalkyrie qwarrior qwizard ghost grunt lobber demon"
                + " death thief qghost qgrunt qdemon qlobber qdk", "7 qdragon generators qgenerators",
                "15 levelfixtures qobjectsd qobjectsc", "39 pickups qpickups", "18 qforcefield",
                "3 arrow sword axe qaxe fireball rock projectilehit qbomb qexplosion qgroundattack"};
        for (int i = 0; i < sets.length; i++) {
            String[] names = sets[i].split(" ");
            for (int k = 1; k < names.length; k++) {
                SpriteSet set = SpriteSet.load(names[k], -1);
                for (int a = Integer.parseInt(names[0]) - 1; a >= 0; a--) {
                    assertTrue(names[k] + " " + a, set.getFrameCount(a) > 1);
                }
            }
        }
    }
}
