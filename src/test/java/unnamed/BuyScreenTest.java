/*
 * Checks the text that mode 1 of BuyScreen shows for different sets of the JAD's Buy-Code,
 * Buy-Number, Buy-Price and Buy-Message properties. The emulator starts once for the class. Each
 * case rewrites the shared JAD attributes, builds a fresh BuyScreen and reads the text of the
 * first item of its form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.jar.Attributes;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

import com.trantorgames.JewelTowersDeluxe;

/** Mode 1 of the buy screen against the JAD's Buy-* properties; MicroEmulator has no messaging. */
public class BuyScreenTest {
    private static Attributes jad;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        jad = ((JadProperties) Emulator.field(Common.class, MIDletBridge.getMicroEmulator(), "jad")).getMainAttributes();
    }

    /**
     * Every call sets or removes all four properties, so no value from an earlier case carries
     * into the next one. A null removes the attribute rather than storing an empty value.
     */
    private static String shownText(String code, String number, String price, String message) throws Exception {
        String[][] properties = {{"Buy-Code", code}, {"Buy-Number", number}, {"Buy-Price", price}, {"Buy-Message", message}};
        for (String[] property : properties) {
            if (property[1] == null) {
                jad.remove(new Attributes.Name(property[0]));
            } else {
                jad.putValue(property[0], property[1]);
            }
        }
        new BuyScreen(JewelTowersDeluxe.getInstance()).showMode(1);
        return ((StringItem) ((Form) Emulator.field(BuyScreen.class, null, "form")).get(0)).getText();
    }

    @Test
    public void sendByHandTextNeedsCodeNumberAndPriceOrMessage() throws Exception {
        String demo = "This is a demo version to continue the game, please buy the full version!";
        // An empty number, or a missing price with an empty message, gives the demo text. A
        // non-null message takes the place of the "Cost of order:" price suffix.
        assertEquals(demo, shownText(null, null, null, null));
        assertEquals(demo, shownText("C1", "", "2 EUR", null));
        assertEquals(demo, shownText("C1", "555", null, ""));
        assertEquals("To purchase the full game send an SMS with the code C1 to number 555. Cost of order:2 EUR",
                shownText("C1", "555", "2 EUR", null));
        assertEquals("To purchase the full game send an SMS with the code C1 to number 555. Thanks",
                shownText("C1", "555", "2 EUR", "Thanks"));
    }
}
