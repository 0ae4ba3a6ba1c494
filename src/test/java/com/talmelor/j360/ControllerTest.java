/*
 * Tests Controller, ControllerButton and ControllerValue through J360's scanner: each check writes
 * pad lines with c1 and waits for the listeners or Swing controls to react. The last two tests
 * instead call fireOnChange on objects built on C4, read by read. Listeners report into the events
 * queue, which expect drains in order with a five-second limit per item, while expectNothing
 * demands 300 ms of silence. Tests undo what they change on C1, such as listeners, dead zones,
 * ranges, repeat settings and linked Swing controls, because every test shares it.
 */
package com.talmelor.j360;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The jobs of Controller, ControllerButton and ControllerValue, driven through J360's scanner by
 * writing pad states to the XINPUT_PADS file. C1 (pad 0) stays connected throughout.
 */
class ControllerTest {

    /**
     * Packet number of the last pad 0 line. It is static, so it keeps growing across test
     * instances and each write carries a number one higher than the one before.
     */
    private static int packet;

    /**
     * Listeners add to it from the scanner thread or the EDT while the test thread polls it, so it
     * is a concurrent queue. JUnit makes a new instance for each test, so leftovers never cross
     * tests.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * Writes C1's gamepad ("buttons lt rt lx ly rx ry") with a new packet number, and the lines
     * of other pads.
     */
    private static void c1(String gamepad, String... others) throws IOException {
        // Pad 0's line comes first, followed by the given lines. For example, with packet at 4,
        // c1("0 0 0 0 0 0 0") writes "0 5 0 0 0 0 0 0 0".
        Pads.write(Stream.concat(Stream.of("0 " + ++packet + " " + gamepad), Stream.of(others)).toArray(String[]::new));
    }

    @BeforeAll
    static void connectC1() throws Exception {
        c1("0 0 0 0 0 0 0");
        BlockingQueue<Boolean> connected = new LinkedBlockingQueue<>();
        ControllerListener listener = (controller, isConnected) -> connected.add(isConnected);
        Controller.C1.addConnectionListener(listener);
        // Waits up to five seconds for C1 to report true, so every test starts with pad 0 read as
        // connected.
        assertEquals(true, connected.poll(5, TimeUnit.SECONDS));
        Controller.C1.removeConnectionListener(listener);
    }

    @BeforeEach
    void neutral() throws Exception {
        c1("0 0 0 0 0 0 0");
        // Gives the scanner time to read the neutral state, so a button or value left active by
        // the last test does not fire into this test's listeners.
        Thread.sleep(200);
    }

    private void expect(Object... expected) throws InterruptedException {
        for (Object e : expected) {
            // Events must arrive in the given order. A null after five seconds fails the
            // assertion, which shows up as a missing event.
            assertEquals(e, events.poll(5, TimeUnit.SECONDS));
        }
    }

    private void expectNothing() throws InterruptedException {
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Checks the condition every 20 ms on the test thread and fails with "timed out" after
        // five seconds.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void connectionAndDisconnectionListeners() throws Exception {
        ControllerListener plain = (c, connected) -> events.add(c + " " + connected);
        ControllerListenerEDT edt = (c, connected) -> events.add("EDT " + c + " " + connected + " " + EventQueue.isDispatchThread());
        Controller.C2.addConnectionListener(plain);
        Controller.C2.addDisconnectionListener(plain);
        // The pad 1 line connects C2.
        c1("0 0 0 0 0 0 0", "1 1 0 0 0 0 0 0 0");
        expect("C2 true");
        // These are added while C2 is connected, and the EDT connection listener fires at once
        // with true on the dispatch thread, before any new write.
        Controller.C2.addConnectionListener(edt);
        Controller.C2.addDisconnectionListener(edt);
        expect("EDT C2 true true");
        c1("0 0 0 0 0 0 0");
        // On disconnection the plain listener reports before the EDT one, which runs on the
        // dispatch thread.
        expect("C2 false", "EDT C2 false true");
        // From here on, plain hears only disconnections and edt only connections.
        Controller.C2.removeConnectionListener(plain);
        Controller.C2.removeDisconnectionListener(edt);
        c1("0 0 0 0 0 0 0", "1 2 0 0 0 0 0 0 0");
        expect("EDT C2 true true");
        c1("0 0 0 0 0 0 0");
        expect("C2 false");
        expectNothing();
        Controller.C2.removeConnectionListener(edt);
        Controller.C2.removeDisconnectionListener(plain);
    }

    @Test
    void pressedAndReleasedListenersOfEveryButton() throws Exception {
        Controller c = Controller.C1;
        ControllerButton[] buttons = {c.buttonA, c.buttonB, c.buttonX, c.buttonY, c.buttonLeftShoulder,
            c.buttonRightShoulder, c.buttonLeftThumb, c.buttonRightThumb, c.buttonStart, c.buttonBack,
            c.hatUp, c.hatDown, c.hatLeft, c.hatRight};
        // These are J360's button masks in the order of buttons, for example 0x1000 for A and 0x1
        // for hat up.
        int[] masks = {0x1000, 0x2000, 0x4000, 0x8000, 0x100, 0x200, 0x40, 0x80, 0x10, 0x20, 0x1, 0x2, 0x4, 0x8};
        ButtonListener[] pressed = new ButtonListener[buttons.length];
        ButtonListenerEDT[] released = new ButtonListenerEDT[buttons.length];
        for (int i = 0; i < buttons.length; i++) {
            final int button = i;
            pressed[i] = flag -> events.add(button + " " + flag + " " + EventQueue.isDispatchThread());
            released[i] = flag -> events.add(button + " " + flag + " " + EventQueue.isDispatchThread());
            buttons[i].addButtonPressedListener(pressed[i]);
            buttons[i].addButtonReleasedListener(released[i]);
        }
        for (int i = 0; i < buttons.length; i++) {
            // One button at a time. The press reaches the ButtonListener with flag true, off the
            // EDT.
            c1(masks[i] + " 0 0 0 0 0 0");
            expect(i + " true false");
            c1("0 0 0 0 0 0 0");
            // The release reaches the ButtonListenerEDT with flag false, on the dispatch thread.
            expect(i + " false true");
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].removeButtonPressedListener(pressed[i]);
            buttons[i].removeButtonReleasedListener(released[i]);
        }
        // 0xF3FF sets all fourteen masks at once. With every listener removed, neither the press
        // nor the release may fire.
        c1("0xF3FF 0 0 0 0 0 0");
        c1("0 0 0 0 0 0 0");
        expectNothing();
    }

    @Test
    void heldButtonRepeatsUntilRepeatingIsOff() throws Exception {
        ControllerButton b = Controller.C1.buttonB;
        AtomicInteger presses = new AtomicInteger();
        ButtonListener listener = flag -> presses.incrementAndGet();
        b.addButtonPressedListener(listener);
        b.setDelayBeforeRepeating(DelayInterval.SHORT);
        b.setRepeatInterval(RepeatInterval.SHORT);
        b.setRepeating(true);
        try {
            c1("0x2000 0 0 0 0 0 0");
            // B stays held with no release written, so four presses mean the first press plus at
            // least three repeats.
            waitFor(() -> presses.get() >= 4);
        } finally {
            // Turned off in finally, so a timeout cannot leave B repeating into later tests.
            b.setRepeating(false);
        }
        Thread.sleep(100);
        int count = presses.get();
        Thread.sleep(300);
        // B is still held, yet the count stays the same for 300 ms after a 100 ms settle. This
        // shows that setRepeating(false) stops repeats without a release.
        assertEquals(count, presses.get());
        b.removeButtonPressedListener(listener);
        b.setDelayBeforeRepeating(DelayInterval.MEDIUM);
        b.setRepeatInterval(RepeatInterval.MEDIUM);
    }

    @Test
    void controllerButtonClicksSwingButton() throws Exception {
        JButton swing = new JButton("X");
        swing.addActionListener(e -> events.add("action"));
        JFrame frame = new JFrame();
        EventQueue.invokeAndWait(() -> {
            frame.add(swing);
            frame.pack();
            frame.setVisible(true);
            swing.requestFocusInWindow();
        });
        ControllerButton x = Controller.C1.buttonX;
        // Linked by default, a press clicks the Swing button once and fires one action, and the
        // release fires nothing.
        x.setButton(swing);
        try {
            c1("0x4000 0 0 0 0 0 0");
            expect("action");
            c1("0 0 0 0 0 0 0");
            expectNothing();
            waitFor(swing::isFocusOwner);
            // In mouse mode, the press only arms the button model: it is pressed, but no action
            // fires yet. The release then fires the action.
            x.setMouseMode(true);
            c1("0x4000 0 0 0 0 0 0");
            waitFor(() -> swing.getModel().isPressed());
            expectNothing();
            c1("0 0 0 0 0 0 0");
            expect("action");
        } finally {
            x.setMouseMode(false);
            // setButton(null) unlinks the Swing button before the frame is disposed on the EDT.
            x.setButton(null);
            EventQueue.invokeAndWait(frame::dispose);
        }
    }

    @Test
    void valueListenersApplyDeadZoneAndLogicalRange() throws Exception {
        ControllerValue v = Controller.C1.rightThumbX;
        // 4000 is right thumb X's dead zone before this test changes it.
        assertEquals(4000, v.getDeadZone());
        ValueListenerEDT listener = value -> events.add(value + " " + EventQueue.isDispatchThread());
        // Maps the full stick range onto -100..100.
        v.setLogMinMax(-100, 100);
        v.addValueChangedListener(listener);
        try {
            // 20000 leaves the dead zone of 4000 as 32767 * 16000 / 28767 = 18224, which is 56 on -100..100.
            c1("0 0 0 0 0 20000 0");
            expect("56 true");
            // 3999 lies inside the dead zone of 4000, so it reads 0.
            c1("0 0 0 0 0 3999 0");
            expect("0 true");
            v.setDeadZone(10000);
            assertEquals(10000, v.getDeadZone());
            c1("0 0 0 0 0 20000 0");
            // With a dead zone of 10000, 20000 gives 32767 * 10000 / 22767 = 14392, which is 44 on
            // -100..100.
            expect("44 true");
        } finally {
            v.removeValueChangedListener(listener);
            v.setDeadZone(4000);
            // Restores the raw short range.
            v.setLogMinMax(-32768, 32767);
        }
    }

    @Test
    void equalLogicalLimitsWarnAndKeepTheRange() throws Exception {
        ControllerValue v = Controller.C1.rightThumbY;
        // setLogMinMax(7, 7) shows a warning dialog. Calling it on another thread lets the test
        // find the dialog and close it, after which the call has to finish.
        Thread caller = new Thread(() -> v.setLogMinMax(7, 7));
        caller.start();
        JDialog[] dialog = new JDialog[1];
        // Any showing JDialog is taken to be the warning.
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    dialog[0] = (JDialog) w;
                }
            }
            return dialog[0] != null;
        });
        // The JOptionPane is the dialog's first content component. Its message names the rejected
        // limits and the range that was kept.
        String message = (String) ((JOptionPane) dialog[0].getContentPane().getComponent(0)).getMessage();
        assertTrue(message.contains("both values at 7"), message);
        assertTrue(message.contains("minimum = -32768, maximum = 32767"), message);
        EventQueue.invokeAndWait(dialog[0]::dispose);
        caller.join(5000);
        assertFalse(caller.isAlive());
        ValueListener listener = events::add;
        v.addValueChangedListener(listener);
        // A full deflection still reads 32767, which shows the range stayed at -32768..32767.
        c1("0 0 0 0 0 0 32767");
        expect(32767);
        v.removeValueChangedListener(listener);
    }

    @Test
    void accumulationAddsDeflectionOverSpeedAndHoldsInDeadZone() throws Exception {
        ControllerValue v = Controller.C1.leftThumbX;
        ValueListener listener = events::add;
        v.setAccumulationSpeed(AccumulationSpeed.SLOW);
        v.setAccumulating(true);
        v.addValueChangedListener(listener);
        try {
            c1("0 0 0 32767 0 0 0");
            // SLOW with full deflection adds 2047 per step: 2047, 4094, and so on up to 32752. The
            // total then caps at 32767 and stays there.
            for (int total = 2047; total < 32767; total += 2047) {
                expect(total);
            }
            expect(32767);
            expectNothing();
            // Inside the dead zone the total holds and nothing fires.
            c1("0 0 0 0 0 0 0");
            expectNothing();
            c1("0 0 0 -32768 0 0 0");
            // Full negative deflection subtracts 2048 per step, so 32767 drops to 30719.
            expect(32767 - 2048);
            c1("0 0 0 0 0 0 0");
            Object total = 32767 - 2048;
            // Steps may still fire before the neutral write is read, so this drains events until
            // 300 ms pass in silence and keeps the last one as the held total.
            for (Object next; (next = events.poll(300, TimeUnit.MILLISECONDS)) != null; total = next) {
            }
            // A Swing control set while the total is held receives the total, which is kept.
            v.setSlider(new JSlider());
            expect(total);
            c1("0 0 0 -32768 0 0 0");
            // The next step continues from the held total.
            expect((Integer) total - 2048);
        } finally {
            // Unlinks the JSlider that was set above.
            v.setNoSwingControl();
            v.setAccumulating(false);
            v.removeValueChangedListener(listener);
        }
    }

    @Test
    void swingControlsFollowValues() throws Exception {
        Controller c = Controller.C1;
        JSlider slider = new JSlider(0, 100, 0);
        JProgressBar progress = new JProgressBar(0, 1000);
        JScrollBar scroll = new JScrollBar(JScrollBar.VERTICAL, 0, 0, -10, 10);
        // The right trigger is at its maximum, 255, before any control is linked.
        c1("0 0 255 0 0 0 0");
        Thread.sleep(200);
        c.triggerRight.setSlider(slider);
        // Linking pushes the current value at once: 255 fills the slider's 0..100, giving 100.
        waitFor(() -> slider.getValue() == 100);
        c.triggerLeft.setProgressBar(progress);
        c.rightThumbY.setScrollBar(scroll);
        c1("0 51 51 0 0 0 32767");
        // 51 of 255 is 20 percent, which is 20 on the slider and 200 on the 0..1000 progress bar.
        // Stick Y at 32767 puts the scroll bar at its maximum, 10.
        waitFor(() -> slider.getValue() == 20 && progress.getValue() == 200 && scroll.getValue() == 10);
        c.triggerRight.setNoSwingControl();
        c.triggerLeft.setNoSwingControl();
        c.rightThumbY.setNoSwingControl();
        c1("0 255 255 0 0 0 -32768");
        Thread.sleep(300);
        // Flushes updates already queued on the EDT, so any late write would show in the checks
        // below.
        EventQueue.invokeAndWait(() -> { });
        assertEquals(20, slider.getValue());
        assertEquals(200, progress.getValue());
        assertEquals(10, scroll.getValue());
        // The update queued by setSlider still runs after setNoSwingControl.
        CountDownLatch edtHeld = new CountDownLatch(1);
        // This task blocks the EDT until the latch opens, so the update that setSlider queues
        // cannot run before setNoSwingControl. Once released, it still sets the trigger's 255,
        // which is 100.
        EventQueue.invokeLater(() -> assertDoesNotThrow(() -> edtHeld.await()));
        c.triggerRight.setSlider(slider);
        c.triggerRight.setNoSwingControl();
        edtHeld.countDown();
        EventQueue.invokeAndWait(() -> { });
        assertEquals(100, slider.getValue());
    }

    @Test
    void refreshFiresEveryListenerWithTheCurrentState() throws Exception {
        Controller c = Controller.C1;
        // A is held and right stick X is at 20000.
        c1("0x1000 0 0 0 0 20000 0");
        ButtonListener button = flag -> events.add("button " + flag);
        ValueListener value = events::add;
        c.buttonA.addButtonPressedListener(button);
        c.buttonB.addButtonReleasedListener(button);
        c.rightThumbX.addValueChangedListener(value);
        try {
            // A refresh calls listeners with the current state even without a change: A's pressed
            // listener gets true, B's released listener gets false, and the stick gets 18224
            // (20000 past the dead zone of 4000).
            c.fireRefresh();
            expect("button true", "button false", 18224);
            // A second refresh fires the same three events again.
            c.fireRefresh();
            expect("button true", "button false", 18224);
        } finally {
            c.buttonA.removeButtonPressedListener(button);
            c.buttonB.removeButtonReleasedListener(button);
            c.rightThumbX.removeValueChangedListener(value);
        }
    }

    /**
     * The dead-zone and range rules on a stick that no scanner feeds, read by read.
     */
    @Test
    void deadZoneEdgesAndChangeDetection() throws Exception {
        // A dead zone of 4000 on C4. Only the fireOnChange calls below drive this stick.
        ControllerValue stick = new StickValue(Controller.C4, 4000);
        stick.addValueChangedListener(events::add);
        stick.fireOnChange(3999);
        // 3999 is inside the dead zone and the stick starts at 0, so nothing changes and nothing
        // fires.
        expectNothing();
        stick.fireOnChange(32767);
        stick.fireOnChange(4000);
        stick.fireOnChange(-32768);
        stick.fireOnChange(-4001);
        // 32767 and -32768 keep their ends, 4000 is still inside the zone and reads 0, and -4001,
        // one past the zone, reads -1.
        expect(32767, 0, -32768, -1);
        stick.setLogMinMax(-1, 1);
        stick.fireOnChange(32767);
        stick.fireOnChange(-3999);
        // On -1..1, 32767 gives 1. Then -3999, inside the zone, gives 0, which is a change from 1,
        // so it fires.
        expect(1, 0);
    }

    /**
     * Repeats counted in processed reads, on a button that no scanner feeds.
     */
    @Test
    void repeatCountsDelayThenInterval() throws Exception {
        // A button with mask 0x1000 on C4, fed one read at a time.
        ControllerButton b = new ControllerButton(Controller.C4, 0x1000);
        AtomicInteger presses = new AtomicInteger();
        b.addButtonPressedListener(flag -> presses.incrementAndGet());
        b.setDelayBeforeRepeating(DelayInterval.SHORT);
        b.setRepeatInterval(RepeatInterval.LONG);
        b.setRepeating(true);
        // With a SHORT delay and a LONG interval, the press fires on read 0, the first repeat on
        // read 5 and the next on read 9, four reads later.
        int[] expected = {1, 1, 1, 1, 1, 2, 2, 2, 2, 3};
        for (int read = 0; read < expected.length; read++) {
            b.fireOnChange(0x1000);
            assertEquals(expected[read], presses.get(), "read " + read);
        }
        b.fireOnChange(0);
        b.setDelayBeforeRepeating(DelayInterval.NONE);
        b.setRepeatInterval(RepeatInterval.MEDIUM);
        // With NONE and MEDIUM, the first held read presses (4), the second adds nothing, and the
        // third repeats (5).
        b.fireOnChange(0x1000);
        b.fireOnChange(0x1000);
        assertEquals(4, presses.get());
        b.fireOnChange(0x1000);
        assertEquals(5, presses.get());
        b.setRepeating(false);
        b.fireOnChange(0x1000);
        b.fireOnChange(0x1000);
        // With repeating off, a held button adds no presses.
        assertEquals(5, presses.get());
    }
}
