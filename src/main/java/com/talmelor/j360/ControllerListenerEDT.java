package com.talmelor.j360;

/**
 * You can add an action to a controller connect or disconnect event by implementing {@link ControllerListener}. However that
 * action will run on a non Swing thread (it is not run on
 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/dispatch.html" target="_blank">
 * the Swing event dispatching thread</a>).
 * <p>
 * Your controller actions might interact with the Swing UI by calling Swing's
 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/session.html" target="_blank">
 * non thread safe methods</a>. To avoid collisions in the Swing UI
 * you should implement {@code ControllerListenerEDT} rather than {@link ControllerListener}.
 * <p>
 * The method names and parameters for this interface are exactly the same as those for {@code ControllerListener}.
 * The difference is that when implementing {@code ControllerListenerEDT}, the method will be:
 * <blockquote><pre>
 *  controller(Controller, boolean)
 * </pre></blockquote>
 * is called on the Swing event dispatching thread. Multiple calls are scheduled on the dispatchers event queue.
 * 
 * @see ControllerListener
 * @see #controller(Controller, boolean)
 */
public interface ControllerListenerEDT extends ControllerListener
{
	/**
	 * The
	 * <blockquote><pre>
	 * void controller(Controller controller, boolean connected)
	 * </pre></blockquote>
	 * method is called on the Swing event dispatching thread instead of a j360 thread.
	 */
	// Same method as in ControllerListener.
}
