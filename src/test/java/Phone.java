/*
 * Launches the MIDlet in MicroEmulator's headless mode and gives tests a handle on it: the
 * constructors wait until a new instance reaches the title screen, press delivers a key straight
 * to the canvas, and get, set and state reach private fields by reflection. waitFor polls a
 * condition every 10 ms, since the MIDlet changes state on its own thread.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in MicroEmulator's headless phone and reads the game's private state. */
class Phone {

    /**
     * Values compared with the MIDlet's private screenState; the title screen is in GAMING.
     */
    static final int GAMING = 1;
    static final int INFORMATION = 2;
    static final int UPDATING = 3;
    static final int GAMEOVER = 4;
    static final int COUNTDOWN = 10;

    final JewelleryHexaN40 midlet;
    final JewelleryHexaN40.GameScreen screen;

    /** Starts a new phone with the MIDlet and waits for the title screen. */
    Phone() {
        this(startHeadless());
    }

    /** Waits for a MIDlet other than the one before to reach the title screen. */
    Phone(final Object before) {
        waitFor("the MIDlet to start", new Until() {
            boolean done() {
                Object current = MIDletBridge.getCurrentMIDlet();
                // Checking against before keeps a restarted MIDlet from being mistaken for the old
                // one.
                return current != before && current instanceof JewelleryHexaN40;
            }
        });
        midlet = (JewelleryHexaN40) MIDletBridge.getCurrentMIDlet();
        screen = midlet.canvas;
        waitState(GAMING);
    }

    private static Object startHeadless() {
        // Read before launching; memory RMS keeps stores only inside this JVM, and the system
        // class loader lets the casts to JewelleryHexaN40 succeed.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "JewelleryHexaN40"});
        return before;
    }

    int state() {
        return ((Integer) get(midlet, "screenState")).intValue();
    }

    void waitState(final int state) {
        waitFor("screen state " + state, new Until() {
            boolean done() {
                return state() == state;
            }
        });
    }

    /** A condition on the game that a test waits for. */
    abstract static class Until {
        abstract boolean done();
    }

    /** Polls until the condition holds, for at most five seconds. */
    static void waitFor(String what, Until until) {
        for (int i = 0; i < 500 && !until.done(); i++) {
            sleep(10);
        }
        // Checked once more so that a condition met during the last sleep still passes.
        if (!until.done()) {
            fail("waited for " + what);
        }
    }

    void press(int keyCode) {
        // Release follows at once, since some actions, such as the drop, happen on release.
        screen.keyPressed(keyCode);
        screen.keyReleased(keyCode);
    }

    /** On the title screen: opens the main menu, moves down the given rows and runs that option. */
    void mainMenu(int row) {
        press(-5);
        for (int i = 0; i < row; i++) {
            press(-2);
        }
        press(-5);
    }

    /** From the title screen to the first falling piece. */
    void newGame() {
        mainMenu(0);
        waitState(INFORMATION);
        press(-3);
        waitState(UPDATING);
    }

    Object screenField(String name) {
        return get(screen, name);
    }

    static Object get(Object owner, String name) {
        try {
            // getDeclaredField sees only fields of the object's exact class, not inherited ones;
            // any failure is rethrown as IllegalStateException.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object owner, String name, Object value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
