package com.talmelor.j360;

/**
 * You can add an action to a button press event by implementing {@link ButtonListener}. However that
 * action will run on a non Swing thread (it is not run on
 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/dispatch.html" target="_blank">
 * the Swing event dispatching thread</a>).
 * <p>
 * If your controller actions interact with the Swing UI by calling Swing's
 * <a href="https://docs.oracle.com/javase/tutorial/uiswing/concurrency/session.html" target="_blank">
 * non-thread safe methods</a> then to avoid collisions in the Swing UI
 * you should implement {@code ButtonListenerEDT} rather than {@link ButtonListener}.
 * <p>
 * The method names and parameters for this interface are exactly the same as those for {@code ButtonListener}.
 * The difference is that when implementing {@code ButtonListenerEDT}, the method will be:
 * <blockquote><pre>
 *  button(boolean)
 * </pre></blockquote>
 * is called on the Swing event dispatching thread.
 * 
 * @see ButtonListener
 * @see #button(boolean)
 */
public interface ButtonListenerEDT extends ButtonListener
{
	/**
	 * The
	 * <blockquote><pre>
	 * void button(boolean flag)
	 * </pre></blockquote>
	 * method is called on the Swing event dispatching thread instead of a j360 thread.
	 */
	// Same method as in ButtonListener.
}
