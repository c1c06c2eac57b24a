/*
 * Adds pull-to-refresh to an elastic overscroll list. When a pull is released past
 * refreshDistance, the list marks itself refreshing, calls the listener and holds the elastic
 * offset at that distance. While refreshing, touches are swallowed and snap-backs skipped, so the
 * list stays pulled until init() ends the refresh and releases the elastic.
 */
package no.bridadex.gobi.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import no.bridadex.gobi.R;

public class RefreshableRecyclerView extends ElasticRecyclerView
{
	public interface OnRefreshListener
	{
		public void onRefresh(RefreshableRecyclerView recyclerView);
	}

	private OnRefreshListener onRefreshListener;

	private int refreshDistance;

	private boolean refreshing = false;

	private boolean refreshable = true;

	public RefreshableRecyclerView(Context context)
	{
		super(context);
		initAttributes(context, null, 0);
	}

	public RefreshableRecyclerView(Context context,
	                               AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public RefreshableRecyclerView(Context context,
	                               AttributeSet attrs,
	                               int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context,
	                            AttributeSet attributeSet,
	                            int defStyleAttr)
	{
		// The default is 112dp in pixels, truncated after adding 0.5, so at density 2 it becomes
		// 224 px; the attribute at index 0 overrides it.
		refreshDistance = (int) (112 * getResources().getDisplayMetrics().density + 0.5f);
		if (attributeSet != null) {
			final TypedArray a;
			a = context.getTheme().obtainStyledAttributes(
					attributeSet,
					R.styleable.RefreshableRecyclerView,
					defStyleAttr,
					0);

			try {
				refreshDistance = a.getDimensionPixelOffset(0, refreshDistance);
			} finally {
				a.recycle();
			}
		}
	}

	private void triggerRefresh()
	{
		// The flag is set before the callback, so isRefreshing is already true inside it; with no
		// listener the refresh is undone at once and the elastic is released.
		refreshing = true;

		if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		} else {
			refreshing = false;
			releaseElastic();
		}
	}

	@Override
	protected void settleElastic(double offset, final double maxOffset, Runnable onDone)
	{
		if (!refreshable) {
			super.settleElastic(offset, maxOffset, onDone);
			return;
		}

		// A refresh starts only when the release lies beyond the threshold and the base target
		// does not already reach past it; the settle then aims at refreshDistance and drops
		// onDone.
		if (offset > refreshDistance && maxOffset <= refreshDistance) {
			// settle to refreshing view
			triggerRefresh();
			super.settleElastic(
					offset,
					refreshDistance,
					null);
		} else {
			super.settleElastic(
					offset,
					maxOffset,
					onDone);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
		// Every touch is consumed while refreshing, so the pulled list can be neither scrolled nor
		// pulled again until init() runs.
		if (refreshing) {
			return true;
		}
		return super.onTouchEvent(e);
	}

	@Override
	protected void snapBack(double maxOffset)
	{
		if (isRefreshing()) {
			return;
		}
		super.snapBack(maxOffset);
	}

	public void init()
	{
		// Ends a refresh; a call while not refreshing leaves the elastic alone.
		if (!refreshing) {
			return;
		}

		refreshing = false;
		releaseElastic();
	}

	public boolean isRefreshing()
	{
		return refreshing;
	}

	public void setOnRefreshListener(OnRefreshListener listener)
	{
		onRefreshListener = listener;
	}

	public void setRefreshable(boolean enabled)
	{
		refreshable = enabled;
	}

	public int getRefreshDistance()
	{
		return refreshDistance;
	}

	public void setRefreshDistance(int refreshDistance)
	{
		this.refreshDistance = refreshDistance;
	}
}
