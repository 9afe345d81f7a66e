/*
 * Drives the running game with key presses to the buy row and checks that it opens the buy screen
 * in buy mode 3. It then fires the screen's buy command and expects a request for the purchase
 * page, followed by the MIDlet closing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.trantorgames.JewelTowersDeluxe;

public class BuyTest {

    @Test
    public void buyRowOpensTheBuyScreenWhoseBuyRequestsThePurchasePage() throws Exception {
        Vector<String> requests = new Vector<>();
        // The listener is added before the emulator starts, so no message text is lost. Each text
        // is kept for the check on the purchase page request.
        Message.addListener((level, title, text, throwable) -> requests.add(text));
        GameScreen game = Emulator.start();
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT_LEFT);
        JewelTowersDeluxe midlet = JewelTowersDeluxe.getInstance();
        Emulator.waitFor("the buy screen", () -> Display.getDisplay(midlet).getCurrent() instanceof Form);
        assertEquals(3, game.buyMode);
        Form form = (Form) Display.getDisplay(midlet).getCurrent();
        assertTrue(((StringItem) form.get(0)).getText().contains("purchase page"));

        // A new BuyScreen delivers the command, using the static buyCommand field and the form
        // that is on screen.
        new BuyScreen(midlet).commandAction((Command) Emulator.field(BuyScreen.class, null, "buyCommand"), form);
        Emulator.waitFor("the purchase page request", () -> !requests.isEmpty());
        assertTrue(requests.get(0).endsWith((String) Emulator.field(BuyScreen.class, null, "oviStoreUrl")));
        Emulator.waitFor("the MIDlet to close", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
