/*
 * Starts the real MIDlet in MicroEmulator's headless mode once per test and drives its
 * TrafficCanvas by feeding key codes straight into keyPressed, keyRepeated and commandAction. Game
 * actions are turned into key codes through the canvas itself, so the tests don't depend on the
 * emulated device's key map. Results are read from the canvas's public fields and from pixels
 * sampled after painting it into an off-screen image. The running light cycle is advanced by
 * calling LightCycleTask.run directly, so those checks do not wait on the timer. The one piece of
 * shared state outside the MIDlet is the locale system property, which is reset after every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode and drives its canvas as a user does. What
 * the canvas shows is read by painting it into an image.
 */
public class AmpelsuriumTest {

    /**
     * Plain 24-bit RGB values, because pixels() strips the alpha byte; a sampled pixel must match
     * one of these exactly to count.
     */
    private static final int RED = 0xff0000, AMBER = 0xffff00, GREEN = 0x00ff00, BLACK = 0x000000,
            WHITE = 0xffffff;

    @After
    public void clearLocale() {
        // The help test sets a German locale; removing the property keeps the next test's MIDlet
        // from starting with it.
        System.getProperties().remove("microedition.locale");
    }

    /**
     * Polls every 10 ms, up to 500 times (about 5 s), because the display switch can happen on
     * another thread. If the wanted type never appears, the assertion fails instead of returning
     * the wrong screen.
     */
    private static Displayable shown(Class type) throws InterruptedException {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        for (int i = 0; i < 500 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        assertTrue(type.isInstance(display.getCurrent()));
        return display.getCurrent();
    }

    private static TrafficCanvas start() throws InterruptedException {
        // Each call launches a fresh ampelsurium MIDlet, so every test begins at the start screen
        // with default durations.
        Headless.main(new String[] {"--appclassloader", "system", "ampelsurium"});
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof ampelsurium);
        return (TrafficCanvas) shown(TrafficCanvas.class);
    }

    private static TrafficCanvas editor() throws InterruptedException {
        TrafficCanvas canvas = start();
        // Any key leaves the start screen; the pound key is used here because it is not one of the
        // editor's own keys.
        canvas.keyPressed(Canvas.KEY_POUND);
        return canvas;
    }

    private static void press(TrafficCanvas canvas, int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            // The key code is looked up for each press, so a game action maps to whatever key the
            // emulated device assigns it.
            canvas.keyPressed(canvas.getKeyCode(gameAction));
        }
    }

    private static void hold(TrafficCanvas canvas, int gameAction, int times) {
        for (int i = 0; i < times; i++) {
            // A repeat event stands for a held key, which steps the duration by 5 instead of 1;
            // the duration test traces 9 to 14 and back.
            canvas.keyRepeated(canvas.getKeyCode(gameAction));
        }
    }

    /** What a rectangle of the canvas shows, as RGB values. */
    private static int[] pixels(TrafficCanvas canvas, int x, int y, int w, int h) {
        // The whole canvas is repainted into a fresh image on every call, so each sample reflects
        // the canvas state at that moment.
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // getRGB returns ARGB with the alpha byte set; masking it off lets pixels compare
            // equal to the RGB constants.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    private static int color(TrafficCanvas canvas, int x, int y) {
        return pixels(canvas, x, y, 1, 1)[0];
    }

    private static int count(int[] pixels, int color) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            n += pixels[i] == color ? 1 : 0;
        }
        return n;
    }

    /** A point of the big lamp in the middle band, clear of the banner and the countdown. */
    private static int lamp(TrafficCanvas canvas) {
        // Offset left by a third of the lamp size so the sample falls on the lamp and misses the
        // centred countdown digits.
        return color(canvas, canvas.width / 2 - canvas.lightSize / 3, canvas.height / 2);
    }

    /**
     * The lower half of the middle band around the centre: the countdown reaches it only once it
     * is stretched to double height.
     */
    private static int[] countdown(TrafficCanvas canvas) {
        // The rectangle is half a lamp wide, centred, and one font line tall starting at the
        // vertical middle.
        return pixels(canvas, canvas.width / 2 - canvas.lightSize / 4, canvas.height / 2,
                canvas.lightSize / 2, Font.getDefaultFont().getHeight());
    }

    /** The start screen's lamps, top to bottom: R, A or G where lit, - where dark. */
    private static String startLamps(TrafficCanvas canvas) {
        // The three sample points lie at the centre column, 2r above the middle, at the middle and
        // 2r below; with a lightSize of 60, r is 10 and the offsets are -20, 0 and +20. A dark
        // lamp must read exactly 0x404040, and anything unexpected shows as '?'.
        int r = canvas.lightSize / 6;
        String lamps = "";
        int[] colors = {RED, AMBER, GREEN};
        for (int i = 0; i < 3; i++) {
            int c = color(canvas, canvas.width / 2, canvas.height / 2 + (2 * i - 2) * r);
            lamps += c == colors[i] ? "RAG".charAt(i) : c == 0x404040 ? '-' : '?';
        }
        return lamps;
    }

    @Test
    public void startScreenStepsRedAmberGreenOnBlack() throws Exception {
        TrafficCanvas canvas = start();
        int lineHeight = Font.getDefaultFont().getHeight();
        String seen = "";
        // The task draws before it counts tick on, so each new tick shows the step just drawn.
        for (int tick = 2; seen.length() < 7 * 4; tick = tick % 6 + 1) {
            // Waits up to about 3 s for the background task to advance to the wanted tick before
            // sampling.
            for (int i = 0; i < 300 && canvas.tick != tick; i++) {
                Thread.sleep(10);
            }
            seen += startLamps(canvas) + " ";
        }
        assertEquals(BLACK, color(canvas, 0, 0));
        int[] bottomLine = pixels(canvas, 0, canvas.getHeight() - lineHeight, canvas.getWidth(), lineHeight);
        // White pixels in the bottom text line show that some text is drawn there on the black
        // background.
        assertTrue(count(bottomLine, WHITE) > 0);
        assertEquals("R-- R-- -A- --G --G --G R-- ", seen);
    }

    @Test
    public void anyKeyOpensTheEditorWithTheDoubledDuration() throws Exception {
        TrafficCanvas canvas = editor();
        assertEquals(WHITE, color(canvas, 0, 0));
        assertEquals(RED, lamp(canvas));
        assertTrue(count(countdown(canvas), WHITE) > 0);
    }

    @Test
    public void upDownSelectThePhaseClampedTo1To5() throws Exception {
        TrafficCanvas canvas = editor();
        press(canvas, Canvas.UP, 1);
        // UP on phase 1 stays at 1, the lower end of the 1 to 5 range.
        assertEquals(1, canvas.selected);
        // Lamp colours expected for phases 2 to 5 in order; phase 5 leaves the sample point black.
        int[] lamps = {AMBER, GREEN, AMBER, BLACK};
        for (int phase = 2; phase <= 5; phase++) {
            press(canvas, Canvas.DOWN, 1);
            assertEquals(phase, canvas.selected);
            assertEquals(lamps[phase - 2], lamp(canvas));
        }
        press(canvas, Canvas.DOWN, 1);
        assertEquals(5, canvas.selected);
        press(canvas, Canvas.UP, 1);
        assertEquals(4, canvas.selected);
    }

    @Test
    public void arrowsHeldArrowsAndDigitsSetTheDuration() throws Exception {
        TrafficCanvas canvas = editor();
        press(canvas, Canvas.RIGHT, 1);
        // Phase 1 starts at 10, so a single RIGHT gives 11.
        assertEquals(11, canvas.getDuration(1));
        press(canvas, Canvas.LEFT, 2);
        assertEquals(9, canvas.getDuration(1));
        hold(canvas, Canvas.RIGHT, 1);
        assertEquals(14, canvas.getDuration(1));
        hold(canvas, Canvas.LEFT, 1);
        assertEquals(9, canvas.getDuration(1));
        canvas.keyPressed(Canvas.KEY_NUM7);
        assertEquals(7, canvas.getDuration(1));
        // Factor 10 on key 0 is for the full version only.
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(7, canvas.getDuration(1));
    }

    @Test
    public void durationsStayWithin0To30() throws Exception {
        TrafficCanvas canvas = editor();
        // 3 minus a held step of 5 would be -2, so it clamps to 0; a plain LEFT at 0 stays 0.
        canvas.keyPressed(Canvas.KEY_NUM3);
        hold(canvas, Canvas.LEFT, 1);
        assertEquals(0, canvas.getDuration(1));
        press(canvas, Canvas.LEFT, 1);
        assertEquals(0, canvas.getDuration(1));
        canvas.keyPressed(Canvas.KEY_NUM9);
        // 9 plus five held steps of 5 would be 34, which clamps to 30.
        hold(canvas, Canvas.RIGHT, 5);
        assertEquals(30, canvas.getDuration(1));
        press(canvas, Canvas.RIGHT, 1);
        assertEquals(30, canvas.getDuration(1));
    }

    @Test
    public void fireRunsTheCycleOnBlackAndFireAgainEdits() throws Exception {
        TrafficCanvas canvas = editor();
        press(canvas, Canvas.FIRE, 1);
        assertEquals(BLACK, color(canvas, 0, 0));
        assertEquals(RED, lamp(canvas));
        assertTrue(count(countdown(canvas), WHITE) > 0);
        // One synchronous step of the cycle; tick moves from 0 to 1.
        new LightCycleTask(canvas).run();
        assertEquals(1, canvas.tick);
        press(canvas, Canvas.FIRE, 1);
        assertEquals(WHITE, color(canvas, 0, 0));
        press(canvas, Canvas.DOWN, 1);
        assertEquals(2, canvas.selected);
    }

    @Test
    public void cycleCountsDownSkipsZeroPhasesAndWrapsTo1() throws Exception {
        TrafficCanvas canvas = editor();
        canvas.keyPressed(Canvas.KEY_NUM2);
        press(canvas, Canvas.DOWN, 1);
        press(canvas, Canvas.LEFT, 2);
        press(canvas, Canvas.DOWN, 1);
        canvas.keyPressed(Canvas.KEY_NUM1);
        press(canvas, Canvas.UP, 2);
        press(canvas, Canvas.FIRE, 1);
        // Red 2 s, amber 0 s, green 1 s, amber blink 2 s, pause 0 s; one run a second.
        String seen = canvas.selected + ":" + (canvas.getDuration(canvas.selected) - canvas.tick);
        for (int second = 1; second <= 5; second++) {
            new LightCycleTask(canvas).run();
            seen += " " + canvas.selected + ":" + (canvas.getDuration(canvas.selected) - canvas.tick);
        }
        // Phase 1 counts 2, 1; phase 2 (0 s) is skipped to 3:1; phase 4 counts 2, 1; phase 5 (0 s)
        // is skipped and the cycle wraps to 1:2.
        assertEquals("1:2 1:1 3:1 4:2 4:1 1:2", seen);
        assertEquals(RED, lamp(canvas));
        press(canvas, Canvas.FIRE, 1); // stops the cycle's timer
    }

    @Test
    public void editKeysAreIgnoredWhileTheCycleRuns() throws Exception {
        TrafficCanvas canvas = editor();
        press(canvas, Canvas.FIRE, 1);
        press(canvas, Canvas.DOWN, 1);
        press(canvas, Canvas.RIGHT, 1);
        hold(canvas, Canvas.RIGHT, 1);
        canvas.keyPressed(Canvas.KEY_NUM5);
        // Phase and duration keep their editor values, so DOWN, RIGHT, the held RIGHT and the
        // digit all had no effect.
        assertEquals(1, canvas.selected);
        assertEquals(10, canvas.getDuration(1));
        press(canvas, Canvas.FIRE, 1); // stops the cycle's timer
    }

    @Test
    public void fireOnAZeroPhaseShowsAStillLightWithoutTimer() throws Exception {
        TrafficCanvas canvas = editor();
        press(canvas, Canvas.DOWN, 1);
        // Two LEFT presses bring phase 2 down to 0 s.
        press(canvas, Canvas.LEFT, 2);
        press(canvas, Canvas.FIRE, 1);
        assertEquals(BLACK, color(canvas, 0, 0));
        assertEquals(AMBER, lamp(canvas));
        int[] middle = countdown(canvas);
        // Every pixel in the middle band being amber means no countdown digits are drawn over the
        // lamp.
        assertEquals(middle.length, count(middle, AMBER));
        Thread.sleep(1500);
        // After 1.5 s the phase is still 2, so no timer stepped the cycle.
        assertEquals(2, canvas.selected);
        press(canvas, Canvas.FIRE, 1);
        assertEquals(WHITE, color(canvas, 0, 0));
    }

    @Test
    public void infoShowsTheHelpInEnglishOrGerman() throws Exception {
        TrafficCanvas canvas = editor();
        Command info = new Command("INFO", Command.HELP, 1);
        // The command is built here, so only its type and priority reach the canvas; the English
        // help text and its image are expected.
        canvas.commandAction(info, canvas);
        Alert alert = (Alert) shown(Alert.class);
        assertTrue(alert.getString().indexOf("Center: start/stop") >= 0);
        assertNotNull(alert.getImage());

        canvas = editor();
        // The locale is set after the MIDlet has started, so the help text follows the locale in
        // effect when INFO is chosen.
        System.setProperty("microedition.locale", "de-DE");
        canvas.commandAction(info, canvas);
        assertTrue(((Alert) shown(Alert.class)).getString().indexOf("Mitte: Start/Stop") >= 0);
    }

    @Test
    public void exitStopsTheTimerAndEndsTheMidlet() throws Exception {
        TrafficCanvas canvas = editor();
        press(canvas, Canvas.FIRE, 1);
        ampelsurium midlet = (ampelsurium) MIDletBridge.getCurrentMIDlet();
        canvas.commandAction(new Command("EXIT", Command.EXIT, 0), canvas);
        // Once exit is handled, the MIDlet is no longer the current one.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
        int tick = canvas.tick;
        Thread.sleep(1500);
        // An unchanged tick after 1.5 s shows the cycle's timer was cancelled on exit.
        assertEquals(tick, canvas.tick);
    }
}
