package com.talmelor.j360;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.AbstractButton;

/**
 * One button bit of one controller. It fires listeners on press and release transitions, can
 * optionally repeat while held, and can forward events to a Swing button.
 */
public class ControllerButton
{
	private final Set <ButtonListener> pressedListeners  = new LinkedHashSet <>();
	private final Set <ButtonListener> releasedListeners = new LinkedHashSet <>();

	/**
	 * The bit of wButtons tested for this button.
	 */
	private final int buttonMask;

	private volatile boolean pressed = false;

	private AbstractButton button = null;

	private volatile boolean mouseMode = false;

	private volatile boolean repeating = false;
	/**
	 * Ticks left before the next repeat. It is only set on a fresh press in fireOnChange and only
	 * used while the button stays pressed.
	 */
	private int countdown;

	private final Controller myController;

	/**
	 * Counted in processed reads (ticks), not milliseconds.
	 */
	private volatile int delayBeforeRepeating
		= DelayInterval.MEDIUM.interval;

	private volatile int repeatInterval
		= RepeatInterval.MEDIUM.interval;

	/**
	 * When repeating is set to {@code true} button listeners messages are resent on a regular
	 * schedule even if nothing about the button is changing.
	 * @param repeating {@code true} for repeating button messages.
	 * @see #setDelayBeforeRepeating(com.talmelor.j360.DelayInterval) 
	 * @see #setRepeatInterval(com.talmelor.j360.RepeatInterval)
	 */
	public void setRepeating(boolean repeating) {
		// The controller's repeaters count changes only on a real transition, so setting the same
		// value twice does not count twice.
		if (repeating && !this.repeating) myController.repeaters ++;
		if (!repeating && this.repeating) myController.repeaters --;
		this.repeating = repeating;
	}

	/**
	 * For more information about mouse mode please see {@link #setMouseMode(boolean) setMouseMode}
	 * @return {@code true} if the AbstractButton set with {@link #setButton(AbstractButton) setButton}
	 *         is driven in mouse mode or {@code false} otherwise.
	 * @see #setMouseMode(boolean) 
	 */
	public boolean isMouseMode( ) {
		return mouseMode;
	}

	/**
	 * The AbstractButton set with {@link #setButton(AbstractButton) setButton} may be driven in one of two ways.
	 * <p>
	 * When mouse mode is off, which is the default behavior, pressing this controller button calls
	 * {@link AbstractButton#doClick()} on the AbstractButton on the Swing event dispatching thread.
	 * Releasing the controller button does nothing to the AbstractButton.
	 * <p>
	 * When mouse mode is on, pressing and releasing this controller button dispatch a
	 * {@link KeyEvent#KEY_PRESSED KEY_PRESSED} and a {@link KeyEvent#KEY_RELEASED KEY_RELEASED} event
	 * for the {@link KeyEvent#VK_SPACE VK_SPACE} key to the AbstractButton, as if the AbstractButton
	 * had the focus and the <i>Space</i> key was pressed and released.
	 * @param mouseMode {@code true} for setting {@link #isMouseMode() mouse mode} 
	 *         and {@code false} otherwise.
	 */
	public void setMouseMode(boolean mouseMode) {
		this.mouseMode = mouseMode;
	}

	/**
	 * The {@code myController} keeps count of the buttons and values that send repeating events.
	 * The {@code buttonMask} identifies the bit in the controller state that identifies the button.
	 */
	ControllerButton(Controller myController, int buttonMask) {
		// The mask is the bit tested against wButtons. The controller holds the count of repeating
		// parts.
		this.buttonMask = buttonMask;
		this.myController = myController;
	}

	/**
	 * You can connect an action to a button pressed event by implementing {@link ButtonListener}.
	 * <p>
	 * {@code addButtonPressedListener} and {@link #addButtonReleasedListener(ButtonListener)}
	 * each add a {@link ButtonListener} to an internal list of listeners.
	 * {@code addButtonPressedListener} listeners will be called with a value of {@code true} only when
	 * the button is pressed and {@code addButtonReleasedListener} listeners will be called with a value
	 * of {@code false} only when the button is released.
	 * <p>
	 * The following example will print the
	 * message "J360's A button has been pressed" when the A button is pressed
	 * and the message "J360's A button has been released", when the button is released:
	 * <blockquote><pre>
	 *   Controller.C1.buttonA.addButtonPressedListener( (flag) -> { if (flag) System.out.println("J360's A button has been pressed"); } );
	 *   Controller.C1.buttonA.addButtonReleasedListener((flag) -> { if (!flag) System.out.println("J360's A button has been released"); });
	 * </pre></blockquote>
	 * Of course any actions that you take are executed on a j360 thread and have not
	 * synchronized with the Swing event dispatching thread (EDT). If you
	 * interact with the Swing UI it is best to implement {@link ButtonListenerEDT}
	 * rather than {@link ButtonListener}.
	 * <p>
	 * {@link ButtonListener#button(boolean)} is called on a j360 thread
	 * and <b>* not *</b> on the Swing's
	 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/dispatch.html" target="_blank">
	 * event dispatching thread</a>.
	 * <p>
	 * To avoid synchronizing your code with Swing, if this action connects to the Swing UI,
	 * you should implement {@link ButtonListenerEDT} instead:
	 * <blockquote><pre>
	 *   Controller.C1.buttonA.addButtonPressedListener( (ButtonListenerEDT) (flag) -> {
	 *     { if (flag) theTextField.setText("J360's A button has been pressed"); }
	 *   } );
	 * </pre></blockquote>
	 * The {@link ButtonListenerEDT#button(boolean)} method has exactly the same signature of
	 * {@link ButtonListener#button(boolean)} and executes in exactly the same way except
	 * that it is called on the Swing event dispatching thread
	 * and so can change the Swing UI without collisions with the Swing thread.
	 *
	 * @param listener A {@link ButtonListener} or a subclass of it.
	 * @see ButtonListener#button(boolean)
	 * @see ButtonListenerEDT#button(boolean)
	 * @see #addButtonReleasedListener(com.talmelor.j360.ButtonListener)
	 * @apiNote This method directly affects, and is affected by, other j360 threads.
	 *          When you add a new listener the other j360 threads are paused and this makes the
	 *          listener decoration fast at the cost of marginal degradation of other j360 processing.
	 *          The other j360 threads are only resumed <i>after</i> the listener has been added
	 *          to avoid a race condition.
	 */
	public void addButtonPressedListener(ButtonListener listener) {
		J360.SYSTEM.stop();
		pressedListeners.add(listener);
		J360.SYSTEM.start();
	}

	/**
	 * Removes the {@link ButtonListener} from the internal list of listeners that are
	 * called when the button is pressed.
	 * For button listener decorators:
	 * <blockquote><pre>
	 *   final ButtonListener bl = ...
	 *   ...
	 *   Controller.C1.buttonA.addButtonPressedListener(bl);
	 *   ...
	 *   Controller.C1.buttonA.removeButtonPressedListener(bl);
	 * </pre></blockquote>
	 * @see #addButtonPressedListener(com.talmelor.j360.ButtonListener)
	 */
	public void removeButtonPressedListener(ButtonListener listener) {
		J360.SYSTEM.stop();
		pressedListeners.remove(listener);
		J360.SYSTEM.start();
	}

	/**
	 * You can connect an action to a button released event by implementing {@link ButtonListener}.
	 * <p>
	 * {@code addButtonReleasedListener} and {@link #addButtonPressedListener(ButtonListener)}
	 * each add a {@link ButtonListener} to an internal list of listeners.
	 * {@code addButtonReleasedListener} listeners will be called with a value of {@code false} only when
	 * the button is released and {@code addButtonPressedListener} listeners will be called with a value
	 * of {@code true} only when the button is pressed.
	 * <p>
	 * The following example will print the
	 * message "J360's A button has been pressed" when the A button is pressed
	 * and the message "J360's A button has been released", when the button is released:
	 * <blockquote><pre>
	 *   Controller.C1.buttonA.addButtonPressedListener( (flag) -> { if (flag) System.out.println("J360's A button has been pressed"); } );
	 *   Controller.C1.buttonA.addButtonReleasedListener((flag) -> { if (!flag) System.out.println("J360's A button has been released"); });
	 * </pre></blockquote>
	 * Of course any actions that you take are executed on a j360 thread and have not
	 * synchronized with the Swing event dispatching thread (EDT). If you
	 * interact with the Swing UI it is best to implement {@link ButtonListenerEDT}
	 * rather than {@link ButtonListener}.
	 * <p>
	 * {@link ButtonListener#button(boolean)} is called on a j360 thread
	 * and <b>* not *</b> on the Swing's
	 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/dispatch.html" target="_blank">
	 * event dispatching thread</a>.
	 * <p>
	 * To avoid synchronizing your code with Swing, if this action connects to the Swing UI,
	 * you should implement {@link ButtonListenerEDT} instead:
	 * <blockquote><pre>
	 *   Controller.C1.buttonA.addButtonReleasedListener( (ButtonListenerEDT) (flag) -> {
	 *     { if (!flag) theTextField.setText("J360's A button has been released"); }
	 *   } );
	 * </pre></blockquote>
	 * The {@link ButtonListenerEDT#button(boolean)} method has exactly the same signature of
	 * {@link ButtonListener#button(boolean)} and executes in exactly the same way except
	 * that it is called on the Swing event dispatching thread
	 * and so can change the Swing UI without collisions with the Swing thread.
	 *
	 * @param listener A {@link ButtonListener} or a subclass of it.
	 * @see ButtonListener#button(boolean)
	 * @see ButtonListenerEDT#button(boolean)
	 * @see #addButtonPressedListener(com.talmelor.j360.ButtonListener)
	 * @apiNote This method directly affects, and is affected by, other j360 threads.
	 *          When you add a new listener the other j360 threads are paused and this makes the
	 *          listener decoration fast at the cost of marginal degradation of other j360 processing.
	 *          The other j360 threads are only resumed <i>after</i> the listener has been added
	 *          to avoid a race condition.
	 */
	public void addButtonReleasedListener(ButtonListener listener) {
		J360.SYSTEM.stop();
		releasedListeners.add(listener);
		J360.SYSTEM.start();
	}

	/**
	 * Removes the {@link ButtonListener} from the internal list of listeners that are
	 * called when the button is released.
	 * For button listener decorators:
	 * <blockquote><pre>
	 *   final ButtonListener bl = ...
	 *   ...
	 *   Controller.C1.buttonA.addButtonReleasedListener(bl);
	 *   ...
	 *   Controller.C1.buttonA.removeButtonReleasedListener(bl);
	 * </pre></blockquote>
	 * @see #addButtonReleasedListener(com.talmelor.j360.ButtonListener)
	 */
	public void removeButtonReleasedListener(ButtonListener listener) {
		J360.SYSTEM.stop();
		releasedListeners.remove(listener);
		J360.SYSTEM.start();
	}

	/**
	 * Records the initial state of the button without calling any listeners.
	 * @param allButtons The state of all the buttons on the controller, including the hat.
	 *        See documentation for {@link J360#XInputGetState(int, XInputState)}.
	 * @see J360#XInputGetState(int, XInputState)
	 */
	/*Package*/ void init(int allButtons) {
		// Records the state silently. A bit that is set at startup means a later release fires
		// released listeners without any earlier press event.
		pressed = (allButtons & buttonMask) != 0;
	}

	/**
	 * When {@code fireOnChange(int)} is called, if the button change from pressed to not pressed the
	 * release listeners are fired. The same thing happens when the button changes from not pressed to pressed.
	 * While the button stays pressed and repeating is on, the press listeners are fired again on a schedule.
	 * @param allButtons the state of all the buttons on the controller.
	 * @see J360#XInputGetState(int, XInputState)
	 * @see XInputState
	 */
	/*Package*/ void fireOnChange(int allButtons) {
		if (pressed) { // recorded as pressed..
			// Released listeners run before pressed is cleared, so a listener that reads this
			// object still sees the old state.
			if ((allButtons & buttonMask) == 0) { // And now it is not..
				fire(releasedListeners, false);
				pressed = false;
			}
			else if (repeating) {
				// Repeat timing is counted in processed reads. With the MEDIUM delay of 10, the
				// press fires once, fires again 10 processed reads later, and then every
				// repeatInterval reads while the button is held.
				if (-- countdown == 0) {
					fire(pressedListeners, true);
					countdown = repeatInterval;
				}
			}
		}
		else if ((allButtons & buttonMask) != 0){ // recorded as not press but now pressed
			fire(pressedListeners, true);
			pressed = true; 
			// With a delay of NONE (0), the first repeat waits one repeat interval, because a
			// countdown of 0 would be decremented past zero and never reach it.
			countdown = delayBeforeRepeating == 0? repeatInterval : delayBeforeRepeating;
		}
	}

	/*Package*/ void fireRefresh() {
		// The recorded state is turned back into a mask so that fireAlways takes the same test as
		// a live read.
		fireAlways(pressed? buttonMask : 0);
	}

	/*Package*/ void fireAlways(int allButtons) {
		// This fires without comparing to the recorded state. For example, a refresh while
		// released calls the released listeners again, and the countdown is not reset.
		if ((allButtons & buttonMask) == 0) {
			fire(releasedListeners, false);
			pressed = false;
		}
		else {
			fire(pressedListeners, true);
			pressed = true;
		}
	}

	/**
	 * The pressed parameter shadows the field, so the lambdas capture the event's value, not the
	 * field.
	 */
	private void fire(Set <ButtonListener> listeners, boolean pressed) {
		// Fire all the listeners.
		final Iterator <ButtonListener> li = listeners.iterator();
		while (li.hasNext()) {
			final ButtonListener bl = li.next();
			if (bl instanceof ButtonListenerEDT) {
				EventQueue.invokeLater(() -> bl.button(pressed));
			}
			else {
				bl.button(pressed);
			}
		}
		// Forward the event to the assigned Swing button, if any.
		if (button != null) {
			// Without mouse mode a release is not forwarded; only a press queues doClick on the
			// EDT.
			if (!mouseMode) {
				if (pressed) {
					EventQueue.invokeLater(() -> button.doClick());
				}
			}
			else {
				// The key event is built on the j360 thread with the current time and no
				// modifiers, and is dispatched on the EDT. In mouse mode both press and release
				// are forwarded as the Space key.
				final int id = pressed? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED;
				final KeyEvent e
					= new KeyEvent
						(button,
						id,
						System.currentTimeMillis(),
						0,
						KeyEvent.VK_SPACE, ' ',
						KeyEvent.KEY_LOCATION_STANDARD
						);
				EventQueue.invokeLater(() -> button.dispatchEvent(e));
			}
		}
	}

	/**
	 * If you want an {@code AbstractButton} to be triggered when a button is pressed on the controller, you can set the button:
	 * <blockquote><pre>
	 *   Controller.C1.buttonA.setButton(theAbstractButton);
	 * </pre></blockquote>
	 * Now when you push the controller button a number of things happen:
	 * <ol>
	 * <li>All {@link ButtonListener}s of this button are executed.</li>
	 * <li>Unless {@link #setMouseMode(boolean) mouse mode} is on, {@link AbstractButton#doClick()}
	 *     is called on the button that you have registered.</li>
	 * <li>In mouse mode, a key event for {@link KeyEvent#VK_SPACE VK_SPACE} is dispatched to the button
	 *     that you have registered, both when the controller button is pressed and when it is released.</li>
	 * </ol>
	 * @param button the button that will be triggered by the controller button.
	 * @see ButtonListener
	 * @see ButtonListenerEDT
	 */
	public void setButton(AbstractButton button) {
		// Stopped around the write because fire reads this field on a j360 thread.
		J360.SYSTEM.stop();
		this.button = button;
		J360.SYSTEM.start();
	}

	/**
	 * {@code setDelayBeforeRepeating} allows you to fix the interval before key repeat starts
	 * if the key remains pressed and repeating has been turned on by a call to {@link #setRepeating(boolean)}.
	 * The {@link DelayInterval} enum values as follows:
	 * <ul>
	 * <li> {@link DelayInterval#MEDIUM} as the default delay set when the controller starts.</li>
	 * <li> {@link DelayInterval#NONE} as no extra delay; repeating starts after one repeat interval.</li>
	 * <li> {@link DelayInterval#SHORT} as half the {@link DelayInterval#MEDIUM} delay.</li>
	 * <li> {@link DelayInterval#LONG} as twice the {@link DelayInterval#MEDIUM} delay.</li>
	 * </ul>
	 * @param delayBeforeRepeating the number of interrupts that occur between the first keystroke
	 *        being delivered to listeners and auto-repeat commencing.
	 *        You need to provide a suitable {@link DelayInterval} value.
	 * @see #setRepeatInterval(com.talmelor.j360.RepeatInterval) 
	 */
	public void setDelayBeforeRepeating(DelayInterval delayBeforeRepeating) {
		// Read only when a new press starts the countdown, so a change does not affect a button
		// that is already held.
		this.delayBeforeRepeating = delayBeforeRepeating.interval;
	}

	/**
	 * {@code setRepeatInterval} sets the time between repeats.
	 * {@link RepeatInterval#MEDIUM} is the default repeat interval.
	 * @param repeatInterval the number of interrupts that occur between key codes being delivered in an auto-repeat
	 *        if the key remains pressed.
	 *        You need to provide a suitable {@link RepeatInterval} value.
	 * @see #setDelayBeforeRepeating(com.talmelor.j360.DelayInterval)
	 */
	public void setRepeatInterval(RepeatInterval repeatInterval) {
		// Used when the current countdown expires, so a change takes effect after the next repeat
		// of a held button.
		this.repeatInterval = repeatInterval.interval;
	}
}
