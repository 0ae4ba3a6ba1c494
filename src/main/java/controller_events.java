/*
 * Prints controller C1's events to standard output: its connection, presses and releases of button
 * A, and right-trigger changes, which setLogMinMax maps onto 0..100 so that they read as
 * percentages.
 */
import com.talmelor.j360.Controller;

public class controller_events
{
	public static void main(String... args)
	{
		// Listeners run on the j360 scanner thread, which keeps the program running.
		Controller.C1.addConnectionListener((controller, connected) -> System.out.println(controller + " is connected"));
		Controller.C1.buttonA.addButtonPressedListener(pressed -> System.out.println("A is pressed"));
		Controller.C1.buttonA.addButtonReleasedListener(pressed -> System.out.println("A is released"));
		Controller.C1.triggerRight.setLogMinMax(0, 100);
		Controller.C1.triggerRight.addValueChangedListener(value -> System.out.println("The right trigger is at " + value + "%"));
	}
}
