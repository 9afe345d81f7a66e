package unnamed;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import com.trantorgames.JewelTowersDeluxe;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless device, with the system class
 * loader so the test reads the same GameCore, and drives the real canvas handlers.
 */
public final class Emulator {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;

    /**
     * Set once, so every test shares this game and whatever state earlier tests left it in.
     */
    private static GameScreen game;

    private Emulator() {
    }

    /** Starts the MIDlet as the JAD describes it and waits for the first panel. */
    public static synchronized GameScreen start() {
        // Only the first call launches; synchronized keeps two tests from launching at once.
        if (game == null) {
            Headless.main(new String[]{"--usesystemclassloader", "com.trantorgames.JewelTowersDeluxe", "--propertiesjad", "game.jad"});
            waitFor("the first panel", () -> GameCore.getInstance() != null && GameCore.getInstance().panel != null
                    && GameCore.getInstance().currentState == 2);
            game = (GameScreen) GameCore.getInstance();
        }
        return game;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        // Polls every 20 ms for up to 20 seconds.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    /** Waits a few frames of the run loop. */
    public static void frames(int count) {
        // Assumes a frame takes about 60 ms; press waits 3 frames, 180 ms.
        sleep(60L * count);
    }

    /** A key pressed and released between two frames. */
    public static void press(int keyCode) {
        onEventThread(() -> {
            // Both calls run in one event-thread call, so the game sees the key pressed and
            // released between two frames.
            game.gameCanvas.keyPressed(keyCode);
            game.gameCanvas.keyReleased(keyCode);
        });
        frames(3);
    }

    public static void tap(int x, int y) {
        onEventThread(() -> game.gameCanvas.pointerPressed(x, y));
        frames(2);
        onEventThread(() -> game.gameCanvas.pointerReleased(x, y));
        frames(2);
    }

    /** A press at one point, a drag to another over a few frames, and a release there. */
    public static void drag(int x, int y, int toX, int toY) {
        onEventThread(() -> game.gameCanvas.pointerPressed(x, y));
        frames(2);
        onEventThread(() -> game.gameCanvas.pointerDragged(toX, toY));
        frames(3);
        onEventThread(() -> game.gameCanvas.pointerReleased(toX, toY));
        frames(2);
    }

    /** Paints the canvas into an image and returns its pixels. */
    public static int[] paint() {
        GameCore game = GameCore.getInstance();
        Image image = Image.createImage(game.screenWidth, game.screenHeight);
        // Painted on the event thread, into an image the size of the screen.
        onEventThread(() -> game.gameCanvas.paint(image.getGraphics()));
        int[] rgb = new int[game.screenWidth * game.screenHeight];
        image.getRGB(rgb, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight);
        return rgb;
    }

    /** Runs an input or paint call on the display's event thread, as the device does, and waits. */
    public static void onEventThread(Runnable call) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(JewelTowersDeluxe.getInstance()).callSerially(() -> {
            call.run();
            done.countDown();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Reads a private field of the owner (null for a static field) declared by type. */
    public static Object field(Class<?> type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by type itself, not inherited ones.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller; the wait itself just ends early.
            Thread.currentThread().interrupt();
        }
    }
}
