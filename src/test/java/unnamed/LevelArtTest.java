package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The level art has every animation the renderer asks for. */
public class LevelArtTest {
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
