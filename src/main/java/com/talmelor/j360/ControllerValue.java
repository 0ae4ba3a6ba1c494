package com.talmelor.j360;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.BoundedRangeModel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSlider;

/**
 * {@code ControllerValue} is the parent of {@link StickValue} and {@link TriggerValue} and is made public
 * so that you can use some common methods without having to cast to either type.
 * For example, if you are going to execute the same method on each of the four analog joysticks you can
 * loop through a set of four controller values executing just method calls defined on {@code ControllerValue}.
 */
public abstract class ControllerValue
{
	private final Set <ValueListener> listeners = new LinkedHashSet<>();

	/**
	 * This is the last value delivered: dead-zone scaled and, when accumulating, the running total
	 * within physMin..physMax.
	 */
	private int physValue = 0;

	private int deadZone;

	private BoundedRangeModel model;
	private final int physMin;
	private final int physMax;

	private volatile boolean accumulating;

	private final Controller myController;

	/**
	 * These are floats so that logValue does its scaling in floating point, not integer division.
	 */
	private float logMin;
	private float logMax;

	private volatile AccumulationSpeed accum
		= AccumulationSpeed.MEDIUM;

	/* package */ ControllerValue(Controller myController, int physicalMinimum, int physicalMaximum, int deadZone) {
		this.myController = myController;
		physMin = physicalMinimum;
		physMax = physicalMaximum;
		logMin = physicalMinimum;
		logMax = physicalMaximum;
		this.deadZone = deadZone;
	}

	/**
	 * You can connect an action to the controller value's value changed
	 * event by implementing {@link ValueListener}.
	 * <p>
	 * {@code addValueChangedListener} adds your {@link ValueListener} to an internal list of
	 * listeners to be called when the controller value changes.
	 * The {@link ValueListener#value(int)} method takes a single {@code int} argument which
	 * is the controller value mapped to the range set with {@link #setLogMinMax(int, int)}.
	 * <p>
	 * The following example will output the value of the controller's
	 * right thumb Y stick whenever its value changes:
	 * <blockquote><pre>
	 *  Controller.C1.rightThumbY.addValueChangedListener( (value) -&gt; System.out.println(value) );
	 * </pre></blockquote>
	 * When a slider, scroll bar or progress bar is connected, the controller value is also
	 * mapped to the minimum and maximum of its {@link BoundedRangeModel} and passed to
	 * {@link BoundedRangeModel#setValue(int)}.
	 * @param listener A {@link ValueListener} to add, typically as a lambda.
	 * @see ValueListener#value(int)
	 * @see #removeValueChangedListener(com.talmelor.j360.ValueListener)
	 */
	public void addValueChangedListener(ValueListener listener) {
		J360.SYSTEM.stop();
		listeners.add(listener);
		J360.SYSTEM.start();
	}

	/**
	 * Removes the {@link ValueListener} from the internal list of listeners that are
	 * called when the value changes. For value listener decorators:
	 * <blockquote><pre>
	 *   final ValueListener myPrintOutListener = ...
	 *   ...
	 *   Controller.C1.rightThumbY.addValueChangedListener(myPrintOutListener);
	 *   ...
	 *   Controller.C1.rightThumbY.removeValueChangedListener(myPrintOutListener);
	 * </pre></blockquote>
	 * @see #addValueChangedListener(com.talmelor.j360.ValueListener)
	 */
	public void removeValueChangedListener(ValueListener listener) {
		J360.SYSTEM.stop();
		listeners.remove(listener);
		J360.SYSTEM.start();
	}

	/**
	 * {@code setAccumulating} determines whether the {@link ControllerValue} value
	 * is accumulating or absolute.
	 * By default the value of a {@code ControllerValue} is calculated based on the -32768 to 32767
	 * value of the controller's joystick or the 0 to 255 value of the controller's trigger. The
	 * {@code ControllerValue} is for example, applied to the value of a slider or progress bar and
	 * the {@code ControllerValue} value listener returns the mapped value of the slider.
	 * Now, through {@code setAccumulating(boolean)} you can set the value
	 * to accumulate forwards when the joystick is pushed forward and backwards when
	 * the joystick is pushed back and to stay unchanged when the
	 * joystick is inside the dead zone. You can change the rate of the accumulation
	 * using {@link #setAccumulationSpeed(com.talmelor.j360.AccumulationSpeed)}.
	 * @param accumulating {@code true} to have the controller value accumulate, {@code false}
	 *        otherwise.
	 */
	public void setAccumulating(boolean accumulating) {
		// The controller's repeaters count changes only on a real state change, so repeating the
		// same call does not count this value twice.
		if (accumulating && !this.accumulating) myController.repeaters += 1;
		if (!accumulating && this.accumulating) myController.repeaters -= 1;
		this.accumulating = accumulating;
	}

	/**
	 * The speed at which the controller value accumulates is set using
	 * {@link #setAccumulationSpeed(com.talmelor.j360.AccumulationSpeed)}.
	 * The static elements of {@link AccumulationSpeed} are:
	 * <ul>
	 * <li>{@link AccumulationSpeed#SNAILSPACE}, that is, 1/64.</li>
	 * <li>{@link AccumulationSpeed#VERYSLOW}, that is, 1/32.</li>
	 * <li>{@link AccumulationSpeed#SLOW}, that is, 1/16.</li>
	 * <li>{@link AccumulationSpeed#MEDIUM}, that is, 1/8; this is the initial speed.</li>
	 * <li>{@link AccumulationSpeed#FAST}, that is, 1/4.</li>
	 * <li>{@link AccumulationSpeed#VERYFAST}, that is, 1/2.</li>
	 * <li>{@link AccumulationSpeed#WARPDRIVE}, that is, 1/1.</li>
	 * </ul>
	 * @param speed the speed for accumulation. A static elements of
	 *        {@link AccumulationSpeed} is your only choice. 
	 */
	public void setAccumulationSpeed(AccumulationSpeed speed) {
		accum = speed;
	}

	/*package*/ void init(int physValue) {
		// Stores the dead-zone scaled reading without calling any listener. An accumulating value
		// keeps its running total.
		if (!accumulating) this.physValue = deadZoneScaled(physValue);
	}

	/*package*/ void fireOnChange(int physValue) {
		fireWhenReady(physValue, false);
	}

	/*package*/ void fireRefresh() {
		// The recorded value is already scaled and accumulated, so it is fired as it is.
		fire(physValue);
	}

	/*package*/ void fireAlways(int physValue) {
		fireWhenReady(physValue, true);
	}

	/**
	 * Dead-zone step for a stick with deadZone 4000 and range -32768..32767: readings from -3999
	 * to 3999 become 0. A reading of exactly 4000 scales to 32767 * 0 / 28767 = 0, and 32767 stays
	 * 32767. On the negative side, -32768 * (-28768) / (-28768) gives -32768. The largest product,
	 * 32767 * 28767, still fits in an int.
	 */
	private int deadZoneScaled(int physValue) {
		// Physical value that is inside the dead zone is zero.
		if (physValue > -deadZone && physValue < deadZone) physValue = 0;
		// Physical value that is outside the dead zone is scaled to the corresponding range above the dead zone.
		else physValue
			= physValue >= 0?
				physMax * (physValue - deadZone) / (physMax - deadZone) :
				physMin * (physValue + deadZone) / (physMin + deadZone);
		return physValue;
	}

	private void fireWhenReady(int physValue, boolean regardless) {
		physValue = deadZoneScaled(physValue);
		int newValue = physValue;
		if (accumulating) {
			// While accumulating, a stick inside the dead zone returns here even when regardless
			// is true, so nothing fires and the accumulated value is held.
			if (physValue == 0) return;
			// Each processed read adds the deflection divided by the speed. For example, a full
			// push of 32767 at MEDIUM (8) adds 4095. Integer division truncates toward zero, so a
			// deflection smaller than the divisor adds nothing.
			newValue = this.physValue + physValue / accum.speed;
			// The accumulated value is clamped to the physical range. Once it is pinned at an end,
			// further pushes that way leave it unchanged, so nothing fires.
			newValue = Math.min(Math.max(newValue, physMin), physMax);
		}
		// Outside accumulation, listeners fire only when the scaled value differs from the last
		// one recorded, unless the caller forces a fire.
		if (this.physValue != newValue || regardless) {
			this.physValue = newValue;
			fire(this.physValue);
		}
	}

	private void fire(int value) {
		// The logical value is computed once, so every listener receives the same number,
		// including listeners queued for later on the EDT.
		final int logValue = logValue(value);
		final Iterator <ValueListener> li = listeners.iterator();
		while (li.hasNext()) {
			final ValueListener vl = li.next();
			if (vl instanceof ValueListenerEDT) {
				EventQueue.invokeLater(() -> vl.value(logValue));
			}
			else {
				vl.value(logValue);
			}
		}
		final BoundedRangeModel model = this.model;
		if (model != null) {
			// The model's minimum and maximum are read when the queued task runs on the EDT. For a
			// 0..100 model, a centred stick (0) gives 0 + 100 * 32768 / 65535, which rounds to 50.
			EventQueue.invokeLater(() -> {
				final float modMin = model.getMinimum();
				final float modMax = model.getMaximum();
				model.setValue(Math.round(modMin + (modMax - modMin) * (value - physMin) / (physMax - physMin)));
			});
		}
	}

	/**
	 * You can set the value of a {@link JSlider} to the controller value by
	 * calling {@code setSlider(JSlider)}. The range of the controller
	 * value will be mapped to the range of the slider's {@link JSlider#getModel() model}.
	 * Whenever the controller value changes the slider value will
	 * be set on the Swing event dispatching thread.
	 * <p>
	 * The model is read when {@code setSlider} is called. If you replace the slider's model
	 * afterwards, call {@code setSlider} again so that the new model is used. Call
	 * {@link #setNoSwingControl()} to stop updating the slider.
	 * <p>
	 * Calling {@code setSlider} immediately applies the current controller value to the slider
	 * and also calls every {@link ValueListener} with the current value.
	 * @param jSlider {@link JSlider} to tie to the the controller
	 *        value.
	 */
	public void setSlider(JSlider jSlider) {
		J360.SYSTEM.stop();
		setModel(jSlider.getModel());
		J360.SYSTEM.start();
	}

	/**
	 * You can set the value of a {@link JScrollBar} to the controller value by
	 * calling {@code setScrollBar(JScrollBar)}. The range of the controller
	 * value will be mapped to the range of the scroll bar.
	 * @see #setSlider(javax.swing.JSlider)
	 */
	public void setScrollBar(JScrollBar jScrollBar) {
		J360.SYSTEM.stop();
		setModel(jScrollBar.getModel());
		J360.SYSTEM.start();
	}

	/**
	 * You can set the value of a {@link JProgressBar} to the controller value by
	 * calling {@code setProgressBar(JProgressBar)}. The range of the controller
	 * value will be mapped to the range of the progress bar.
	 * @see #setSlider(javax.swing.JSlider)
	 */
	public void setProgressBar(JProgressBar jProgressBar) {
		J360.SYSTEM.stop();
		setModel(jProgressBar.getModel());
		J360.SYSTEM.start();
	}

	// JSlider, JScrollBar and JProgressBar all share a BoundedRangeModel.
	private void setModel(BoundedRangeModel model) {
		// Called with the subsystem stopped. The refresh pushes the current value into the new
		// model and to every value listener straight away.
		this.model = model;
		fireRefresh();
	}

	/**
	 * Stops updating any slider, scroll bar or progress bar previously set.
	 * @see #setSlider(javax.swing.JSlider)
	 */
	public void setNoSwingControl() {
		J360.SYSTEM.stop();
		model = null;
		J360.SYSTEM.start();
	}

	/**
	 * <p>The range of the values passed to value listeners is set by {@code setLogMinMax} which takes two {@code int}
	 * values: a minimum and a maximum value. The physical range of the control is mapped linearly
	 * onto the range from {@code logMin} to {@code logMax}.
	 * For example, to use the left thumb to output values in the range of -1 to 1:<br/>
	 * <br/><blockquote><pre>Controller.C1.leftThumbX.setLogMinMax(-1, 1);</pre></blockquote><br/>
	 * If both values are equal a warning dialog is shown and the current range is left unchanged.
	 * @param logMin the minimum value that you will find when you read the {@link ValueListener#value(int)}
	 * @param logMax the maximum value that you will find when you read the {@link ValueListener#value(int)}
	 */
	public void setLogMinMax(int logMin, int logMax) {
		// This check runs before the subsystem is stopped, so the j360 threads keep running while
		// the modal dialog blocks the caller.
		if (logMin == logMax) {
			String message = String.format(
				"Call to setLogMinMax with both values at %d.\n" +
				"Leaving the current minimum and maximum unchanged:\n" +
				"minimum = %d, maximum = %d",
				logMin,
				(int) this.logMin,
				(int) this.logMax
			);
			JOptionPane.showMessageDialog(null, message, "J360Controller", JOptionPane.WARNING_MESSAGE);
			return;
		}
		J360.SYSTEM.stop();
		this.logMin = logMin;
		this.logMax = logMax;
		J360.SYSTEM.start();
	}

	/**
	 * Maps the scaled physical value linearly onto logMin..logMax in float and rounds it. With
	 * setLogMinMax(-1, 1) on a stick, -32768 gives -1, 0 gives -1 + 2 * 32768 / 65535 (about
	 * 0.00003), which rounds to 0, and 32767 gives 1.
	 */
	private int logValue(int physValue) {
		return Math.round(logMin + (logMax - logMin) * (physValue - physMin) / (physMax - physMin));
	}

	/**
	 * @return the dead zone.
	 * @see #setDeadZone(int).
	 */
	public int getDeadZone() {
		return deadZone;
	}

	/**
	 * Sets the dead zone.
	 * @param deadZone physical values strictly between {@code -deadZone} and {@code deadZone}
	 *        are treated as zero. Physical values outside the dead zone are rescaled so that
	 *        their range starts at the edge of the dead zone.
	 * @see #getDeadZone() 
	 * @see ValueListener#value(int) 
	 */
	public void setDeadZone(int deadZone) {
		// Stopped around the write because fireWhenReady reads deadZone on a j360 thread.
		J360.SYSTEM.stop();
		this.deadZone = deadZone;
		J360.SYSTEM.start();
	}
}
