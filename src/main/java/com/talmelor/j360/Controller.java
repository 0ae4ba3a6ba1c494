package com.talmelor.j360;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An Xbox controller.
 */
public enum Controller
{
	/** The first controller. */
	C1(0),
	/** The second controller. */
	C2(1),
	/** The third controller. */
	C3(2),
	/** The fourth controller. */
	C4(3),
	;

	/**
	 * Convenience index defintion. It corresponds to the {@code int} that must be
	 * passed as the first argument of {@link J360#XInputGetState(int, XInputState)}.
	 */
	public final int index;

	/**
	 * Read by addConnectionListener while the subsystem is stopped, and written by init and
	 * fireOnChange.
	 */
	private boolean isConnected = false;

	/**
	 * An unchanged packet number means the pad state is unchanged since the last processed read.
	 */
	private volatile int previousPacketNumber;

	/**
	 * While this is above zero, every successful read is processed even when the packet number has
	 * not changed. Repeat countdowns and accumulation advance once per processed read.
	 */
	volatile int repeaters = 0; // Number of things in this controller that are firing repeated events.

	// The numbers for each button are bitmasks for the wButtons field in XINPUT_GAMEPAD.
	/** The button X. */
	public final ControllerButton buttonX             = new ControllerButton (this, J360.XINPUT_GAMEPAD_X);
	/** The button Y. */
	public final ControllerButton buttonY             = new ControllerButton (this, J360.XINPUT_GAMEPAD_Y);
	/** The button A. */
	public final ControllerButton buttonA             = new ControllerButton (this, J360.XINPUT_GAMEPAD_A);
	/** The button B. */
	public final ControllerButton buttonB             = new ControllerButton (this, J360.XINPUT_GAMEPAD_B);
	/** The button is the left shoulder button. */
	public final ControllerButton buttonLeftShoulder  = new ControllerButton (this, J360.XINPUT_GAMEPAD_LEFT_SHOULDER);
	/** The button is the right shoulder button. */
	public final ControllerButton buttonRightShoulder = new ControllerButton (this, J360.XINPUT_GAMEPAD_RIGHT_SHOULDER);
	/** The button is the left button usually pressed with the thumb. */
	public final ControllerButton buttonLeftThumb     = new ControllerButton (this, J360.XINPUT_GAMEPAD_LEFT_THUMB);
	/** The button is the right button usually pressed with the thumb. */
	public final ControllerButton buttonRightThumb    = new ControllerButton (this, J360.XINPUT_GAMEPAD_RIGHT_THUMB);
	/** The controller's <i>Start</i> button. */
	public final ControllerButton buttonStart         = new ControllerButton (this, J360.XINPUT_GAMEPAD_START);
	/** The controller's <i>Back</i> button. */
	public final ControllerButton buttonBack          = new ControllerButton (this, J360.XINPUT_GAMEPAD_BACK);
	/** The button is the <i>up</i> button on the button pad. */
	public final ControllerButton hatUp               = new ControllerButton (this, J360.XINPUT_GAMEPAD_DPAD_UP);
	/** The button is the <i>right</i> button on the button pad. */
	public final ControllerButton hatRight            = new ControllerButton (this, J360.XINPUT_GAMEPAD_DPAD_RIGHT);
	/** The button is the <i>down</i> button on the button pad. */
	public final ControllerButton hatDown             = new ControllerButton (this, J360.XINPUT_GAMEPAD_DPAD_DOWN);
	/** The button is the <i>left</i> button on the button pad. */
	public final ControllerButton hatLeft             = new ControllerButton (this, J360.XINPUT_GAMEPAD_DPAD_LEFT);

	// These are semantically numbers but are represented as controller values not buttons so they can map to a progress bar.
	/** The value for the left trigger in the range {@code 0..255}. */
	public final ControllerValue triggerLeft    = new TriggerValue (this);
	/** The value for the right trigger in the range {@code 0..255}. */
	public final ControllerValue triggerRight   = new TriggerValue (this);

	/** The value for the X axis of the left thumb stick in the range {@code -32768..32767}. */
	public final ControllerValue leftThumbX     = new StickValue (this, 4000);
	/** The value for the Y axis of the left thumb stick in the range {@code -32768..32767}. */
	public final ControllerValue leftThumbY     = new StickValue (this, 4000);
	/** The value for the X axis of the right thumb stick in the range {@code -32768..32767}. */
	public final ControllerValue rightThumbX    = new StickValue (this, 4000);
	/** The value for the Y axis of the right thumb stick in the range {@code -32768..32767}. */
	public final ControllerValue rightThumbY    = new StickValue (this, 4000);

	/**
	 * Listeners are called in insertion order. Adding the same listener twice has no effect.
	 */
	private final Set <ControllerListener> connectionListeners    = new LinkedHashSet <>();
	private final Set <ControllerListener> disconnectionListeners = new LinkedHashSet <>();

	static {
		// This starts the subsystem so it can listen for controllers being plugged in and unplugged.
		J360.SYSTEM.start();
 	}

	/**
	 * The index matches the enum order C1..C4 (0..3).
	 */
	Controller(int index) {
 		this.index = index;
	}

	/**
	 * You can connect an action to a controller connection event by implementing {@link ControllerListener}.
	 * <p>
	 * {@code addConnectionListener} adds your {@link ControllerListener} to an internal list of
	 * listeners to be called when this controller is connected.
	 * If the controller is already connected when you add your listener it is be called immediately.
	 * The {@link ControllerListener#controller(Controller, boolean)} method takes a second {@code boolean}
	 * argument which is always {@code true} when the method is called following {@code addConnectionListener}
	 * and the controller is already connected.
	 * <p>
	 * The following example will execute {@code someCodeWhenMyControllerIs1IsConnected} when the first
	 * Xbox controller is connected:
	 * <blockquote><pre>
	 *   Controller.C1.addConnectionListener(
	 *     (controller, isConnected) -> { someCodeWhenMyControllerIs1IsConnected(); }
	 *   );
	 * </pre></blockquote>
	 * You can also run some code if and only if it will be useful to know if the controller is already connected.
	 * <blockquote><pre>
	 *   Controller.C1.addConnectionListener(
	 *     (controller, isConnected) -> {
	 *       if (isConnected)
	 *         someCodeToRunIfThisControllerIs1AndItIsConnected();
	 *       else
	 *         someCodeToRunIfThisControllerIs1AndItIsNotConnected();
	 *     }
	 *   );
	 * </pre></blockquote>
	 * <p>
	 * The {@link ControllerListener#controller(Controller, boolean)} method
	 * is called on a j360 thread and <b>* not *</b> on the Swing's
	 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/dispatch.html" target="_blank">
	 * event dispatching thread</a>.
	 * <p>
	 * To avoid synchronizing your code with Swing, if this action connects to the Swing UI,
	 * you should implement {@link ControllerListenerEDT} instead:
	 * <blockquote><pre>
	 *   Controller.C1.addConnectionListener(
	 *     (ControllerListenerEDT)
	 *     (controller, isConnected) -> { connectionMessage.setText("Controller 1 connected"); }
	 *   );
	 * </pre></blockquote>
	 * The {@link ControllerListenerEDT#controller(Controller, boolean)} method has exactly the same signature
	 * of {@link ControllerListener#controller(Controller, boolean)} and executes in exactly the same way except
	 * that it is called on the Swing event dispatching thread and so can change the Swing UI without collisions
	 * with the Swing thread.
	 * 
	 * @param listener A {@link ControllerListener} or a subclass of it.
	 * @apiNote This method directly affects, and is affected by, other j360 threads.
	 *          When you add a new listener the other j360 threads are paused and this makes the
	 *          listener decoration fast at the cost of marginal degradation of other j360 processing.
	 *          The other j360 threads are only resumed <i>after</i> the listener has been added
	 *          to avoid a race condition.
	 * @see ControllerListener#controller(Controller, boolean)
	 * @see ControllerListenerEDT#controller(Controller, boolean)
	 */
	public void addConnectionListener(ControllerListener listener) {
		// Listener sets are iterated by fire on a j360 thread, so they are only changed while the
		// subsystem is stopped and restarted afterwards.
		J360.SYSTEM.stop();
		connectionListeners.add(listener);
		// The immediate call happens while the j360 threads are paused. A plain listener therefore
		// runs on the caller's thread, and a connection already in place never fires it a second
		// time.
		if (isConnected) // If I'm already connected fire the listener immediately.
			if (listener instanceof ControllerListenerEDT)
				EventQueue.invokeLater(() -> listener.controller(Controller.this, true));
			else
				listener.controller(this, true);
		J360.SYSTEM.start();
	}

	/**
	 * Removes the {@link ControllerListener} from the internal list of connection listeners that are
	 * called when controller is connected.
	 * For controller listener decorators:
	 * <blockquote><pre>
	 *   final ControllerListener cl = ...
	 *   ...
	 *   Controller.C1.addConnectionListener(cl);
	 *   ...
	 *   Controller.C1.removeConnectionListener(cl);
	 * </pre></blockquote>
	 * @see #addConnectionListener(com.talmelor.j360.ControllerListener)
	 */
	public void removeConnectionListener(ControllerListener listener) {
		J360.SYSTEM.stop();
		connectionListeners.remove(listener);
		J360.SYSTEM.start();
	}

	/**
	 * You can connect an action to a controller disconnection event by implementing {@link ControllerListener}.
	 * <p>
	 * {@code addDisconnectionListener} adds your {@link ControllerListener} to an internal list of
	 * listeners to be called when controller is disconnected. If the controller was already disconnected
	 * when you add your listener it will <b>not</b> be called immediately. The {@link ControllerListener#controller(Controller, boolean)}
	 * will be called with a value of {@code false} for the {@code boolean} argument when the controller is
	 * disconnected. The following will print "J360's controller 1 is disconnected" if and when my controller is disconnected:
	 * <blockquote><pre>
	 *   Controller.C1.addDisconnectionListener(
	 *     (controller, isConnected) -> { System.out.println("J360's controller 1 is disconnected"); }
	 *   );
	 * </pre></blockquote>
	 * <p>
	 * {@link ControllerListener#controller(Controller, boolean)} is called on a j360 thread
	 * and <b>* not *</b> on the Swing's
	 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/dispatch.html"
	 *    target="_blank">event dispatching thread</a>.
	 * <p>
	 * To avoid synchronizing your code with Swing, if this action connects to the Swing UI,
	 * you should implement {@link ControllerListenerEDT} instead:
	 * <blockquote><pre>
	 *   Controller.C1.addDisconnectionListener(
	 *     (ControllerListenerEDT)
	 *     (controller, isConnected) -> { connectionMessage.setText("Controller 1 is disconnected"); }
	 *   );
	 * </pre></blockquote>
	 * The {@link ControllerListenerEDT#controller(Controller, boolean)}
	 * method has exactly the same signature of {@link ControllerListener#controller(Controller, boolean)}
	 * and executes in exactly the same way except that it is called on the Swing event dispatching thread
	 * and so can change the Swing UI without collisions with the Swing thread.
	 * 
	 * @param listener A {@link ControllerListener} or a subclass of it.
	 * @apiNote This method directly affects, and is affected by, other j360 threads.
	 *          When you add a new listener the other j360 threads are paused and this makes the
	 *          listener decoration fast at the cost of marginal degradation of other j360 processing.
	 *          The other j360 threads are only resumed <i>after</i> the listener has been added
	 *          to avoid a race condition.
	 * @see ControllerListener#controller(Controller, boolean)
	 * @see ControllerListenerEDT#controller(Controller, boolean)
	 */
	public void addDisconnectionListener(ControllerListener listener) {
		J360.SYSTEM.stop();
		// Unlike connection listeners, a disconnection listener is never called at the time it is
		// added.
		disconnectionListeners.add(listener);
		J360.SYSTEM.start();
	}

	/**
	 * Removes the {@link ControllerListener} from the internal list of connection listeners that are
	 * called when controller is disconnected.
	 * For controller listener decorators:
	 * <blockquote><pre>
	 *   final ControllerListener cl = ...
	 *   ...
	 *   Controller.C1.addDisconnectionListener(cl);
	 *   ...
	 *   Controller.C1.removeDisconnectionListener(cl);
	 * </pre></blockquote>
	 * @see #addDisconnectionListener(com.talmelor.j360.ControllerListener)
	 */
	public void removeDisconnectionListener(ControllerListener listener) {
		J360.SYSTEM.stop();
		disconnectionListeners.remove(listener);
		J360.SYSTEM.start();
	}

	/* Package */ void init(boolean readSuccess, XInputState state) {
		// After a failed read nothing is recorded and isConnected stays false, so the first
		// successful read in fireOnChange fires the connection listeners. After a successful read,
		// the state is recorded silently and no connection event follows.
		if (readSuccess) {
			previousPacketNumber = state.dwPacketNumber;
			final XInputGamepad g = state.Gamepad;
			final short b = g.wButtons;
			buttonX            .init(b);
			buttonY            .init(b);
			buttonA            .init(b);
			buttonB            .init(b);
			buttonLeftShoulder .init(b);
			buttonRightShoulder.init(b);
			buttonLeftThumb    .init(b);
			buttonRightThumb   .init(b);
			buttonStart        .init(b);
			buttonBack         .init(b);
			hatUp              .init(b);
			hatDown            .init(b);
			hatLeft            .init(b);
			hatRight           .init(b);
			// Masking with 0xff keeps a trigger reading above 127 positive, so 200 stays 200 and
			// not -56, matching the 0..255 range.
			triggerLeft        .init(g.bLeftTrigger & 0xff);
			triggerRight       .init(g.bRightTrigger & 0xff);
			leftThumbX         .init(g.sThumbLX);
			leftThumbY         .init(g.sThumbLY);
			rightThumbX        .init(g.sThumbRX);
			rightThumbY        .init(g.sThumbRY);
			isConnected = true;
		}
	}

	/**
	 * Fires the listeners of every button and value with their current state.
	 */
	public void fireRefresh() {
		// Fires every button and value from its recorded state whether or not it changed. Buttons
		// fire their pressed or released listeners accordingly.
		buttonX            .fireRefresh();
		buttonY            .fireRefresh();
		buttonA            .fireRefresh();
		buttonB            .fireRefresh();
		buttonLeftShoulder .fireRefresh();
		buttonRightShoulder.fireRefresh();
		buttonLeftThumb    .fireRefresh();
		buttonRightThumb   .fireRefresh();
		buttonStart        .fireRefresh();
		buttonBack         .fireRefresh();
		hatUp              .fireRefresh();
		hatDown            .fireRefresh();
		hatLeft            .fireRefresh();
		hatRight           .fireRefresh();
		triggerLeft        .fireRefresh();
		triggerRight       .fireRefresh();
		leftThumbX         .fireRefresh();
		leftThumbY         .fireRefresh();
		rightThumbX        .fireRefresh();
		rightThumbY        .fireRefresh();
	}

	/* Package */ void fireOnChange(boolean readSuccess, XInputState state) {
		final XInputGamepad g = state.Gamepad;
		// On the disconnected-to-connected transition, connection listeners fire first, then every
		// analog value fires its current reading. Buttons are not fired here; their recorded
		// states are compared on the next processed read. The early return skips change detection
		// for this read.
		if (!isConnected && readSuccess) { // Just changed from disconnected to connected.
			isConnected = true;
			fire(connectionListeners, true); //Fire all the connection listeners.
			triggerLeft   .fireAlways(g.bLeftTrigger & 0xff);
			triggerRight  .fireAlways(g.bRightTrigger & 0xff);
			leftThumbX    .fireAlways(g.sThumbLX);
			leftThumbY    .fireAlways(g.sThumbLY);
			rightThumbX   .fireAlways(g.sThumbRX);
			rightThumbY   .fireAlways(g.sThumbRY);
			// Recording the packet number means the next read with an unchanged packet is skipped
			// unless something is repeating.
			previousPacketNumber = state.dwPacketNumber;
			return;
		}
		else if (isConnected && !readSuccess) { // Just changed from connected to disconnected.
			// On disconnection, button and value listeners are not called, and their recorded
			// states are kept as they were.
			isConnected = false;
			fire(disconnectionListeners, false); // Fire all the disconnection listeners.
			return;
		}

		// If the packet number is the same and it isn't repeating there is no need to update.
		// The package number changing is an indication that the controller state has changed.
		if (readSuccess && (previousPacketNumber != state.dwPacketNumber || repeaters > 0)) {
			previousPacketNumber = state.dwPacketNumber;
			final short b = g.wButtons;
			buttonX            .fireOnChange(b);
			buttonY            .fireOnChange(b);
			buttonA            .fireOnChange(b);
			buttonB            .fireOnChange(b);
			buttonLeftShoulder .fireOnChange(b);
			buttonRightShoulder.fireOnChange(b);
			buttonLeftThumb    .fireOnChange(b);
			buttonRightThumb   .fireOnChange(b);
			buttonStart        .fireOnChange(b);
			buttonBack         .fireOnChange(b);
			hatUp              .fireOnChange(b);
			hatDown            .fireOnChange(b);
			hatLeft            .fireOnChange(b);
			hatRight           .fireOnChange(b);
			triggerLeft        .fireOnChange(g.bLeftTrigger & 0xff);
			triggerRight       .fireOnChange(g.bRightTrigger & 0xff);
			leftThumbX         .fireOnChange(g.sThumbLX);
			leftThumbY         .fireOnChange(g.sThumbLY);
			rightThumbX        .fireOnChange(g.sThumbRX);
			rightThumbY        .fireOnChange(g.sThumbRY);
		}
	}

	/**
	 * EDT listeners are queued and run after this returns, so they do not keep their order
	 * relative to direct listeners. An exception from a direct listener stops the remaining ones.
	 */
	private void fire(Set <ControllerListener> listeners, boolean isConnected) {
		// Fire all the listeners.
		final Iterator <ControllerListener> li = listeners.iterator();
		while (li.hasNext()) {
			final ControllerListener cl = li.next();
			if (cl instanceof ControllerListenerEDT)
				EventQueue.invokeLater(() -> cl.controller(Controller.this, isConnected));
			else
				cl.controller(this, isConnected);
		}
	}
}
