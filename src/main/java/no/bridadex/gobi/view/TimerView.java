package no.bridadex.gobi.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Base for views driven by a countdown. The animator sets "progress" from 0 to 1, and listeners
 * hear of a finish or a cancel.
 */
public abstract class TimerView extends View
{
	public interface TimerListener
	{
		public void onFinished();

		public void onCancelled();
	}

	private boolean cancelled;
	private boolean paused;
	private long pausedPlayTime;
	protected ValueAnimator animator;
	protected Set<TimerListener> timerListeners = new LinkedHashSet<>();

	private final Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter()
	{
		@Override
		public void onAnimationEnd(Animator animation)
		{
			// cancel() also ends the animator, and the cancelled and paused flags keep that from
			// counting as a finish.
			if (!cancelled && !paused) {
				notifyFinished();
			}
		}
	};

	public TimerView(Context context)
	{
		super(context);
		init();
	}

	/**
	 * Constructor that is called when inflating a view from XML. This is called
	 * when a view is being constructed from an XML file, supplying attributes.
	 *
	 * @param context The Context the view is running in, through which it can
	 *                access the current theme, resources, etc.
	 * @param attrs   The attributes of the XML tag that is inflating the view.
	 */
	public TimerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	private void init()
	{
		// Sets ValueAnimator's global duration scale to 1 by reflection, so the countdown lasts
		// its real duration even when the system animation scale differs. Any failure is only
		// logged.
		try {
			Timber.d("Setting duration scale to 1");
			final Method setDurationScale =
					ValueAnimator.class.getDeclaredMethod("setDurationScale", float.class);
			setDurationScale.invoke(null, 1.0f);
		}
		catch (NoSuchMethodException e) {
			Timber.e(e, "Did not find setDurationScale");
		}
		catch (IllegalAccessException e) {
			Timber.e(e, "Illegal access to setDurationScale");
		}
		catch (InvocationTargetException e) {
			Timber.e(e, "Wtf, incovation target exception on static method?");
		}
	}

	private void notifyFinished()
	{
		for (final TimerListener listener : timerListeners) {
			listener.onFinished();
		}
	}

	private void notifyCancelled()
	{
		for (final TimerListener listener : timerListeners) {
			listener.onCancelled();
		}
	}

	/**
	 * Starts a countdown that lasts the specified amount of time
	 *
	 * @param duration in milliseconds
	 */
	public void startCountDown(long duration)
	{
		if (animator != null) {
			// Marking cancelled first stops the old timer's end callback from reporting a finish.
			// No cancel is reported here.
			cancelled = true;
			animator.cancel();
		}

		// The "progress" property resolves to setProgress on this view on every frame.
		animator = ObjectAnimator.ofFloat(this, "progress", 0, 1f);
		animator.setInterpolator(new LinearInterpolator());
		animator.addListener(animatorListener);
		animator.setDuration(duration);
		paused = false;
		cancelled = false;
		animator.start();
	}

	public abstract void setProgress(float progress);

	public float getProgress()
	{
		if (animator == null) {
			return 0f;
		}

		// Returns the elapsed play time in milliseconds, not the 0 to 1 value passed to
		// setProgress.
		return animator.getCurrentPlayTime();
	}

	public void pauseCountDown()
	{
		if (animator != null) {
			// Animator pause and resume exist from API 19. Older versions cancel the animator and
			// keep the play time to seek back to.
			if (Build.VERSION.SDK_INT >= 19) {
				animator.pause();
			} else {
				pausedPlayTime = animator.getCurrentPlayTime();
				paused = true;
				animator.cancel();
			}
		}
	}

	public void resumeCountDown()
	{
		if (animator != null) {
			if (Build.VERSION.SDK_INT >= 19) {
				animator.resume();
			} else if (paused) {
				if (animator.getValues() == null) {
					Timber.e(new NullPointerException("getValues returned null"),
					      "mTimeAnimator values are null, aborting resume");
					return;
				}
				// The animator is started again, then moved to the saved time, so the countdown
				// continues where it stopped.
				paused = false;
				animator.start();
				animator.setCurrentPlayTime(pausedPlayTime);
			}
		}
	}

	public void cancelCountDown()
	{
		if (animator != null) {
			cancelled = true;
			animator.cancel();
			notifyCancelled();
		} else {
			// With no countdown ever started, only the drawn progress is reset, and no listener is
			// told.
			setProgress(0f);
		}
	}

	public void addTimerListener(TimerListener timerListener)
	{
		timerListeners.add(timerListener);
	}

	public void removeTimerListener(TimerListener timerListener)
	{
		timerListeners.remove(timerListener);
	}
}
