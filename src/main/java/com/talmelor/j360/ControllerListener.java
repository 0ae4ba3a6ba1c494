package com.talmelor.j360;

/**
 * This is the interface used to connect an action to a controller connection and disconnection events.
 * <p>
 * When the controller is connected, {@link #controller(Controller, boolean)} will be called
 * with a first argument as the controller and a value of {@code true} for the second argument.
 * When the controller is disconnected, {@link #controller(Controller, boolean)} will be called
 * with a first argument as the controller and a value of {@code false} for the second argument.
 * <p>
 * The {@link #controller(Controller, boolean)} method IS NOT called on a Swing event dispatching thread (EDT).
 * If your action needs to interact with the Swing UI you should use a {@link ControllerListenerEDT} instead.
 * The {@link ControllerListenerEDT} interface extends this one and performs the same function but actions
 * are called on the Swing EDT.
 * 
 * @see #controller(Controller, boolean)
 * @see ControllerListenerEDT
 */
public interface ControllerListener
{
	/**
	 * This is the method that is called when your controller is connected or disconnected.
	 * @param controller the controller that has been connected or disconnected.
	 * @param connected {@code true} if the controller has been connected; {@code false} otherwise.
	 */
	void controller(Controller controller, boolean connected);
}
