/*
 * Polls each controller slot once a second for 100 passes, printing the right thumb stick's X and
 * Y for every slot whose read succeeds.
 */
import com.talmelor.j360.J360;
import com.talmelor.j360.XInputState;

public class controller_input
{
	public static void main(String... args) throws InterruptedException
	{
		// One state object serves all slots and passes, and a successful read fills it before
		// anything is printed.
		final XInputState state = new XInputState();
		for (int pass = 0; pass < 100; pass++)
		{
			for (int pad = 0; pad < J360.XUSER_MAX_COUNT; ++pad)
			{
				if (J360.XInputGetState(pad, state) == J360.ERROR_SUCCESS)
				{
					System.out.printf("C%1d's right trigger is at %d\n", pad + 1, state.Gamepad.sThumbRX);
					System.out.printf("C%1d's right trigger is at %d\n", pad + 1, state.Gamepad.sThumbRY);
				}
			}
			System.out.println();
			Thread.sleep(1000);
		}
	}
}
