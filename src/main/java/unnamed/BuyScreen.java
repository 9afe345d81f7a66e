/*
 * Builds and shows a MIDlet's trial-version purchase screen and reacts to its commands. The
 * constructor stores the MIDlet in a static field, so it must run before showMode. Mode 1 builds
 * an SMS purchase text from the Buy-* application properties. Mode 3 shows a prompt whose Buy
 * command opens a store page. Mode 2 opens a web store page at once and ends the application, and
 * any other value shows an empty error form. commandAction ends the MIDlet on Exit, and in mode 3
 * it opens the store page first.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class BuyScreen implements CommandListener {
    private static Form form;
    public static int mode;
    private static Command exitCommand = new Command("Exit", Command.EXIT, 1);
    private static Command buyCommand = new Command("Buy", Command.OK, 1);
    private static String smsTemplate = "To purchase the full game send an SMS with the code #BUY_CODE# to number #BUY_NUMBER#. #BUY_MESSAGE#";
    private static String priceTemplate = "Cost of order:#BUY_PRICE#";
    private static String waitText = "Wait for sending SMS.";
    private static String sentText = "SMS successfully sent!";
    private static String errorText = "Error sending SMS.";
    private static String fullVersionText = "To purchase the full version via SMS please just click \"Buy\". #BUY_MESSAGE#";
    private static String buyNumber;
    private static String buyCode;
    /**
     * 2 means the messaging class loaded and the required Buy-* properties are present, and only
     * in that case is Buy offered. 1 means the class could not be loaded, so the full SMS
     * instructions are shown for sending by hand. 0 means the properties are missing, so the demo
     * text is shown.
     */
    private static int buyStatus = 2;
    private static String demoText = "This is a demo version to continue the game, please buy the full version!";
    private static String pressBuyText = "Press \"Buy\" button to open game purchase page.";
    private static String shownText;
    private static MIDlet midlet;
    private static String wapStoreUrl = "http://wap.shop.example/games/";
    private static String oviStoreUrl = "http://store.ovi.com/publisher/SamplePublisher/";
    private static String wapPlaceholder = "${msgenowap}";

    private BuyScreen() {
    }

    public BuyScreen(MIDlet midlet) {
        BuyScreen.midlet = midlet;
    }

    public void showMode(int mode) {
        BuyScreen.mode = mode;
        if (BuyScreen.mode == 1 || BuyScreen.mode == 3) {
            form = new Form("JewelTowersDeluxe - Demo");
            form.setTicker(new Ticker("This is a trial-version of JewelTowersDeluxe"));
        }

        if (BuyScreen.mode == 1) {
            try {
                // This only probes whether the wireless messaging API exists. If loading the class
                // throws, buyStatus drops to 1 and the form gets no Buy command.
                Class.forName("javax.wireless.messaging.Message");
            } catch (Exception e) {
                buyStatus = 1;
            }

            String code = null;
            String number = null;
            String price = null;
            String message = null;

            try {
                code = midlet.getAppProperty("Buy-Code");
                number = midlet.getAppProperty("Buy-Number");
                price = midlet.getAppProperty("Buy-Price");
                message = midlet.getAppProperty("Buy-Message");
            } catch (Exception e) {
            }

            // Code and number are required, plus a non-empty price or a non-empty message. In the
            // text below, a non-null Buy-Message is used in place of the price line, even an empty
            // one. Example: with no message and price 3, the text ends in "Cost of order:3".
            if (code != null && code.length() > 0 && number != null && number.length() > 0 && (price != null && price.length() > 0 || message != null && message.length() > 0)) {
                if (buyStatus == 2) {
                    shownText = replacePlaceholder(fullVersionText, "#BUY_MESSAGE#", message != null ? message : replacePlaceholder(priceTemplate, "#BUY_PRICE#", price));
                    BuyScreen.buyCode = code;
                    BuyScreen.buyNumber = number;
                } else {
                    // The static template is rewritten in place. A later mode-1 call therefore
                    // finds no placeholders left and keeps the first number and code.
                    smsTemplate = replacePlaceholder(smsTemplate, "#BUY_NUMBER#", number);
                    smsTemplate = replacePlaceholder(smsTemplate, "#BUY_CODE#", code);
                    shownText = replacePlaceholder(smsTemplate, "#BUY_MESSAGE#", message != null ? message : replacePlaceholder(priceTemplate, "#BUY_PRICE#", price));
                }
            } else {
                buyStatus = 0;
                shownText = demoText;
            }

            form.append(shownText);
            if (buyStatus == 2) {
                form.addCommand(buyCommand);
            }
        } else if (BuyScreen.mode == 3) {
            shownText = pressBuyText;
            form.append(shownText);
            form.addCommand(buyCommand);
        } else if (BuyScreen.mode == 2) {
            try {
                // A failed request is ignored and the application ends either way. The return
                // skips the form setup below, because no form is built in this mode.
                midlet.platformRequest(wapStoreUrl);
            } catch (Exception e) {
            }

            midlet.notifyDestroyed();
            return;
        } else {
            form = new Form("Error!");
        }

        form.addCommand(exitCommand);
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    public void commandAction(Command com, Displayable disp) {
        // Only events from this screen's form are handled. The form is emptied and Exit is removed
        // before the command is checked.
        if (disp.equals(form)) {
            this.clearForm();
            form.removeCommand(exitCommand);
            if (com.equals(exitCommand)) {
                midlet.notifyDestroyed();
            } else if (BuyScreen.mode == 3) {
                try {
                    midlet.platformRequest(oviStoreUrl);
                } catch (Exception e) {
                }
                midlet.notifyDestroyed();
            }
        }

    }

    /**
     * Only the first occurrence is replaced, and a missing placeholder returns the source
     * unchanged. Example: ("Cost of order:#BUY_PRICE#", "#BUY_PRICE#", "5") gives "Cost of
     * order:5". A null value becomes the text "null" through string concatenation.
     */
    private static String replacePlaceholder(String source, String placeholder, String value) {
        int pos;
        if ((pos = source.indexOf(placeholder)) != -1) {
            source = source.substring(0, pos) + value + source.substring(pos + placeholder.length());
        }

        return source;
    }

    private void clearForm() {
        int size = form.size();

        for (int i = 0; i < size; ++i) {
            form.delete(i);
        }

    }
}
