package com.talmelor.j360;

/**
 * This is the interface used to connect an action to a controller button.
 * <p>
 * When the button is pressed, {@link #button(boolean)} will be called with a value of {@code true}.
 * When the button is released, {@link #button(boolean)} will be called with a value of {@code false}.
 * <p>
 * The {@link #button(boolean)} method IS NOT called on a Swing event dispatching thread (EDT).
 * If your action needs to interact with the Swing UI you should use a {@link ButtonListenerEDT} instead.
 * The {@link ButtonListenerEDT} interface extends this one and performs the same function but actions
 * are called on the Swing EDT.
 * 
 * @see #button(boolean)
 * @see ButtonListenerEDT
 */
public interface ButtonListener
{
	/**
	 * This is the method that is called when your controller button is pressed or released.
	 * It takes a single {@code boolean} argument with the following meaning:
	 * | {@code true} : The button has been pressed.
	 * | {@code false} : The button has been released.
	 * @param flag {@code true} if the button has been pressed; {@code false} otherwise.
	 */
	void button(boolean flag);
}
