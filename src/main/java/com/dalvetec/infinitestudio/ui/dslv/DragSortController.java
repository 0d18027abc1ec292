/*
 * Turns touches on a DragSortListView into gestures: drag-to-sort, swipe or tap removal,
 * horizontal expand swipes, taps, double taps and dropping onto a trash view. onTouch passes each
 * event to a GestureDetector whose callbacks are this class's own onDown, onScroll, onLongPress
 * and tap methods. While a removal drag runs in FLING_REMOVE mode, it also passes each event to a
 * second detector whose only handler is mFlingRemoveListener. onDown records which row was hit and
 * resets the per-gesture flags; onScroll then chooses between a sort drag, a removal drag or
 * expand progress; ACTION_UP and ACTION_CANCEL in onTouch clear the flags again. Hit positions are
 * kept with header rows included and are shifted by the header count before most list or listener
 * calls.
 */
package com.dalvetec.infinitestudio.ui.dslv;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.SimpleFloatViewManager;

public class DragSortController extends SimpleFloatViewManager implements View.OnTouchListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
	
	/**
	 * Values for mRemoveMode: FLING_REMOVE feeds the fling detector during a removal drag,
	 * CLICK_REMOVE makes a tap remove the row whose click-remove view was hit.
	 */
	public static final int FLING_REMOVE = 1, CLICK_REMOVE = 0;
	
	/**
	 * Result of a failed hit test and the reset value of every hit position.
	 */
	public static final int MISS = -1;
	
	/**
	 * Values for mDragInitMode, choosing whether a sort drag starts in onDown, in onScroll after
	 * vertical slop, or in onLongPress; ON_DOWN also turns off the swipe and expand checks in
	 * onScroll.
	 */
	public static final int ON_DOWN = 0, ON_DRAG = 1, ON_LONG_PRESS = 2;
	
	private DragSortListView mDslv;
	
	/**
	 * Both detectors are built on the first touch, so a double-tap listener set after that first
	 * touch is never attached.
	 */
	private GestureDetector mDetector;
	
	private GestureDetector mFlingRemoveDetector;
	
	/**
	 * An id of 0 makes the whole row count as the handle in viewIdHitPosition.
	 */
	private int mDragHandleId, mFlingHandleId, mClickRemoveId;
	
	private int mDragInitMode = 0;
	
	private boolean mSortEnabled = true;
	
	private boolean mRemoveEnabled = false;
	
	private boolean mIsRemoving = false;
	
	private boolean mExpandEnabled = false;
	
	private boolean mIsExpanding = false;
	
	private int mRemoveMode;
	
	/**
	 * Row of the last down, headers included, or MISS if the drag handle was not hit.
	 */
	private int mHitPos = MISS;
	
	private int mFlingHitPos = MISS;
	
	private int mClickRemoveHitPos = MISS;
	
	private int[] mTempLoc = new int[2];
	
	/**
	 * Left and top of the row found by the last successful hit test, subtracted from touch
	 * coordinates to get the finger's offset inside the row.
	 */
	private int mItemX, mItemY;
	
	/**
	 * Coordinates of the last ACTION_DOWN, used for the long-press drag offset.
	 */
	private int mCurrX, mCurrY;
	
	private boolean mDragging = false;
	
	/**
	 * Cleared once a fling-handle touch moves vertically past slop, so the rest of that gesture
	 * starts nothing.
	 */
	private boolean mCanDrag;
	
	/**
	 * Float view x during a removal drag, compared with fractions of the list width on release and
	 * on fling.
	 */
	private int mPositionX;
	
	private int mTouchSlop;
	
	/**
	 * 12dp in pixels; the horizontal distance a swipe on the drag handle must exceed to expand or
	 * remove.
	 */
	private int mExpandSlop;

	/**
	 * Set in onSingleTapUp so onSingleTapConfirmed does not handle the same tap a second time.
	 */
	private boolean mTapped = false;
	
	/**
	 * Minimum horizontal fling speed for removal, in pixels per second as GestureDetector reports
	 * velocity.
	 */
	private float mFlingSpeed = 500f;
	
	private ClickListener clickListener;
	
	private DoubleClickListener doubleTapListener;
	
	private DragListener dragListener;
	
	private int startExpand;
	
	private View trashView;
	/**
	 * True while the raw finger point lies inside trashView during a drag; reset on every down.
	 */
	private boolean trashing;
	private TrashListener trashListener;
	
	private ExpandListener expandListener;
	
	public DragSortController(DragSortListView dslv) {
		// Defaults: the whole row is the handle, drags start on down, removal is by fling, and no
		// click-remove or fling handle view is set.
		this(dslv, 0, ON_DOWN, FLING_REMOVE);
	}
	
	public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode) {
		this(dslv, dragHandleId, dragInitMode, removeMode, 0);
	}
	
	public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode, int clickRemoveId) {
		this(dslv, dragHandleId, dragInitMode, removeMode, clickRemoveId, 0);
	}
	
	public DragSortController(DragSortListView dslv, int dragHandleId, int dragInitMode, int removeMode, int clickRemoveId, int flingHandleId) {
		super(dslv);
		mDslv = dslv;
		mTouchSlop = ViewConfiguration.get(dslv.getContext()).getScaledTouchSlop();
		mExpandSlop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, dslv.getResources().getDisplayMetrics());
		mDragHandleId = dragHandleId;
		mClickRemoveId = clickRemoveId;
		mFlingHandleId = flingHandleId;
		setRemoveMode(removeMode);
		setDragInitMode(dragInitMode);
	}
	
	public int getDragInitMode() {
		return mDragInitMode;
	}
	
	public void setDragInitMode(int mode) {
		mDragInitMode = mode;
	}
	
	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}
	
	public boolean isSortEnabled() {
		return mSortEnabled;
	}
	
	public void setRemoveMode(int mode) {
		mRemoveMode = mode;
	}
	
	public int getRemoveMode() {
		return mRemoveMode;
	}
	
	public void setRemoveEnabled(boolean enabled) {
		mRemoveEnabled = enabled;
	}
	
	public boolean isRemoveEnabled() {
		return mRemoveEnabled;
	}
	
	public void setExpandEnabled(boolean enabled) {
		mExpandEnabled = enabled;
	}
	
	public void setDragHandleId(int id) {
		mDragHandleId = id;
	}
	
	public void setFlingHandleId(int id) {
		mFlingHandleId = id;
	}
	
	public void setClickRemoveId(int id) {
		mClickRemoveId = id;
	}
	
	public boolean startDrag(int position, int deltaX, int deltaY) {
		// No drag starts while an expand swipe is in progress; position includes headers and is
		// shifted before the list sees it.
		if (mIsExpanding) return false;
		int flags = 0;
		// drag flags used while sorting
		if (mSortEnabled && !mIsRemoving) flags |= 12;
		// drag flags used while removing
		if (mRemoveEnabled && mIsRemoving) flags |= 1 | 2;
		mDragging = mDslv.startDrag(position - mDslv.getHeaderViewsCount(), flags, deltaX, deltaY);
		// onDragStart fires only when the list accepted the drag.
		if(mDragging && dragListener != null) dragListener.onDragStart(position - mDslv.getHeaderViewsCount());
		return mDragging;
	}
	
	public boolean onTouch(View v, MotionEvent ev) {
		if (ev == null)	return false;
		if (mDetector == null) {
			mDetector = new GestureDetector(mDslv.getContext(), this);
			if (doubleTapListener != null) mDetector.setOnDoubleTapListener(this);
		}
		if (mFlingRemoveDetector == null) {
			mFlingRemoveDetector = new GestureDetector(mDslv.getContext(), mFlingRemoveListener);
			mFlingRemoveDetector.setIsLongpressEnabled(false);
		}
		// Returns before the detectors see the event, so onDown never runs while the list refuses
		// drags.
		if (!mDslv.isDragEnabled() || mDslv.listViewIntercepted()) return false;
		// Any exception from the gesture callbacks is dropped, so the action switch below still
		// runs.
		try {
			mDetector.onTouchEvent(ev);
		} catch (Exception ex) {}
		// Flings count only during a removal drag in fling mode.
		if (mRemoveEnabled && mDragging && mRemoveMode == FLING_REMOVE) mFlingRemoveDetector.onTouchEvent(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			trashing = false;
			mCurrX = (int) ev.getX();
			mCurrY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (mRemoveEnabled && mIsRemoving) {
				// Absolute float offset; a release past half the width removes, e.g. width 1000
				// and float x -600 gives 600 > 500.
				int x = mPositionX >= 0 ? mPositionX : -mPositionX;
				if (x > mDslv.getWidth() / 2) mDslv.stopDragWithVelocity(true, 0);
			}
			if (mExpandEnabled && mIsExpanding && expandListener != null) expandListener.onExpandFinished();
			if(mDragging && dragListener != null) dragListener.onDragEnd();
			// The trash target is the row hit at the last down.
			if (mDragging && trashing && trashListener != null) trashListener.onTrash(mHitPos - mDslv.getHeaderViewsCount());
		// ACTION_UP falls through here so both end actions reset the flags; onTouch returns false,
		// so the list still receives every event.
		case MotionEvent.ACTION_CANCEL:
			mIsRemoving = false;
			mIsExpanding = false;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if(mDragging && !mIsRemoving && !mIsExpanding) {
				RectF trashRect = null;
				if(trashView != null) {
					int[] location = new int[2];
					trashView.getLocationOnScreen(location);
					// Trash bounds are rebuilt on each move in screen coordinates to match the raw
					// touch point.
					trashRect = new RectF(location[0], location[1], location[0] + trashView.getWidth(), location[1] + trashView.getHeight());
				}
				if(trashRect != null && trashRect.contains(ev.getRawX(), ev.getRawY())) {
					if(!trashing && trashListener != null) trashListener.onTrashEnter();
					trashing = true;
				} else {
					if(trashing && trashListener != null) trashListener.onTrashExit();
					trashing = false;
					// Fires on every move whose view-relative x lies outside the list, not once
					// per exit.
					if(dragListener != null && (ev.getX() < 0 || ev.getX() > mDslv.getWidth())) dragListener.onDragOut(mHitPos - mDslv.getHeaderViewsCount());
				}
			}
		}
		return false;
	}
	
	@Override
	public void onDragFloatView(View floatView, Point floatPoint, Point touchPoint) {
		// Only removal drags track the float position; sort drags leave mPositionX at its onDown
		// value.
		if (mRemoveEnabled && mIsRemoving) mPositionX = floatPoint.x;
	}
	
	public int startDragPosition(MotionEvent ev) {
		return dragHandleHitPosition(ev);
	}
	
	public int startFlingPosition(MotionEvent ev) {
		return mRemoveMode == FLING_REMOVE ? flingHandleHitPosition(ev) : MISS;
	}
	
	public int dragHandleHitPosition(MotionEvent ev) {
		return viewIdHitPosition(ev, mDragHandleId);
	}
	
	public int flingHandleHitPosition(MotionEvent ev) {
		return viewIdHitPosition(ev, mFlingHandleId);
	}
	
	public int viewIdHitPosition(MotionEvent ev, int id) {
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		int touchPos = mDslv.pointToPosition(x, y);
		int numHeaders = mDslv.getHeaderViewsCount();
		int numFooters = mDslv.getFooterViewsCount();
		int count = mDslv.getCount();
		// Accepts only item rows, e.g. 1 header, 1 footer and count 10 allow positions 1 to 8.
		if (touchPos != DragSortListView.INVALID_POSITION && touchPos >= numHeaders && touchPos < (count - numFooters)) {
			// Child index is relative to the first visible row.
			View item = mDslv.getChildAt(touchPos - mDslv.getFirstVisiblePosition());
			int rawX =  (int) ev.getRawX();
			int rawY =  (int) ev.getRawY();
			View dragView = id == 0 ? item : (View) item.findViewById(id);
			if (dragView != null) {
				dragView.getLocationOnScreen(mTempLoc);
				// The raw point must lie strictly inside the handle's screen rectangle; on success
				// the row origin is saved as a side effect.
				if (rawX >mTempLoc[0] && rawY> mTempLoc[1] && rawX < mTempLoc[0] + dragView.getWidth() && rawY < mTempLoc[1] + dragView.getHeight()) {
					mItemX = item.getLeft();
					mItemY = item.getTop();
					return touchPos;
				}
			}
		}
		return MISS;
	}
	
	public boolean onDown(MotionEvent e) {
		// Recorded before mHitPos so a later tap can remove the row whose click-remove view was
		// hit.
		if (mRemoveEnabled && mRemoveMode == CLICK_REMOVE) mClickRemoveHitPos = viewIdHitPosition(e, mClickRemoveId);
		mHitPos = startDragPosition(e);
		if (mHitPos != MISS && mDragInitMode == ON_DOWN) {
			int deltaX = (int) e.getX() - mItemX;
			int deltaY = (int) e.getY() - mItemY;
			// Runs before the flag resets below, so startDrag sees the flags left by the previous
			// gesture's end.
			startDrag(mHitPos, deltaX, deltaY);
		}
		mTapped = false;
		mIsExpanding = false;
		mIsRemoving = false;
		mCanDrag = true;
		mPositionX = 0;
		mFlingHitPos = startFlingPosition(e);
		// Returning true keeps the detector following this gesture.
		return true;
	}
	
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (e1 == null || e2 == null) {
			return false;
		}
		// e1 is the down event, so every distance here is the total since the down, not the step
		// since the last scroll.
		int x1 = (int) e1.getX();
		int y1 = (int) e1.getY();
		int x2 = (int) e2.getX();
		int y2 = (int) e2.getY();
		int deltaX = x2 - mItemX;
		int deltaY = y2 - mItemY;
		// Nothing happens once a drag runs or when the down hit neither handle.
		if (mCanDrag && !mDragging && (mHitPos != MISS || mFlingHitPos != MISS)) {
			if (mHitPos != MISS) {
				// For example, slop 8 with y moving from 100 to 112 gives 12 > 8 and starts a sort
				// drag.
				if ((mDragInitMode == ON_DRAG) && Math.abs(y2 - y1) > mTouchSlop && mSortEnabled) startDrag(mHitPos, deltaX, deltaY);
				else {
					// A mostly horizontal swipe on the drag handle removes when expand is off, or
					// when the expand listener reports expanded and willExpand for this distance.
					if (mDragInitMode != ON_DOWN && Math.abs(y2 - y1) < mTouchSlop) {
						int diff = x2 - x1;
						if (Math.abs(diff) > mExpandSlop && mRemoveEnabled && !mIsExpanding) {
							if ((expandListener != null && expandListener.isExpanded() && expandListener.willExpand(diff)) || !mExpandEnabled) {
								mIsRemoving = true;
								startDrag(mFlingHitPos, deltaX, deltaY);
								return false;
							}
						}
					}
					// Runs only with expand enabled, vertical movement within slop and horizontal
					// movement past mExpandSlop.
					if (mDragInitMode != ON_DOWN && mExpandEnabled && Math.abs(y2 - y1) < mTouchSlop && Math.abs(x2 - x1) > mExpandSlop) {
						// The first qualifying move reports the start and this row; later moves
						// report the total distance again through onExpand.
						if (expandListener != null) {
							if (!mIsExpanding) {
								expandListener.onExpandStarted(x2 - x1, mHitPos);
								startExpand = x1;
							} else {
								int diff = x2 - x1;
								startExpand -= diff;
								expandListener.onExpand(diff);
							}
						}
						mIsExpanding = true;
					}
				}
			} else if (mFlingHitPos != MISS) {
				// The fling handle uses touch slop, not expand slop, as its horizontal threshold,
				// e.g. slop 8 and a 10 pixel sideways move qualifies.
				if (Math.abs(y2 - y1) < mTouchSlop) {
					int diff = x2 - x1;
					if (Math.abs(diff) > mTouchSlop && mRemoveEnabled && !mIsExpanding) {
						if ((expandListener != null && expandListener.isExpanded() && expandListener.willExpand(diff)) || !mExpandEnabled) {
							mIsRemoving = true;
							startDrag(mFlingHitPos, deltaX, deltaY);
							return false;
						}
					}
				}
				if (mDragInitMode != ON_DOWN && Math.abs(y2 - y1) < mTouchSlop) {
					int diff = x2 - x1;
					if (Math.abs(diff) > mExpandSlop && mExpandEnabled) {
						if (expandListener != null) {
							if (!mIsExpanding) {
								// mHitPos is MISS in this branch, so the listener receives MISS as
								// the item.
								expandListener.onExpandStarted(x2 - x1, mHitPos);
								startExpand = x1;
							} else {
								startExpand -= diff;
								expandListener.onExpand(diff);
							}
						}
						mIsExpanding = true;
						return false;
					}
				}
				// Vertical movement past slop ends swipe and expand handling until the next down.
				if (Math.abs(y2 - y1) > mTouchSlop) mCanDrag = false;
			}
		}
		return false;
	}
	
	public void onShowPress(MotionEvent e) {}
	
	public void onLongPress(MotionEvent e) {
		if (mHitPos != MISS && mDragInitMode == ON_LONG_PRESS) {
			mDslv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			// The offset comes from the down point, since a long press has no later move.
			startDrag(mHitPos, mCurrX - mItemX, mCurrY - mItemY);
		}
	}
	
	/**
	 * Flings are handled only by mFlingRemoveListener.
	 */
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}
	
	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Runs only when onSingleTapUp deferred the tap because confirmTap returned true.
		if (!mTapped) return handleTap();
		return false;
	}
	
	public boolean onSingleTapUp(MotionEvent e) {
		if (doubleTapListener != null) {
			// Returning here leaves the tap to onSingleTapConfirmed, which the detector calls only
			// if no second tap follows.
			if (doubleTapListener.confirmTap(mHitPos)) return false;
		}
		mTapped = true;
		return handleTap();
	}
	
	private boolean handleTap() {
		// In click-remove mode every tap is consumed, but only a hit on the click-remove view
		// removes a row.
		if (mRemoveEnabled && mRemoveMode == CLICK_REMOVE) {
			if (mClickRemoveHitPos != MISS) mDslv.removeItem(mClickRemoveHitPos - mDslv.getHeaderViewsCount());
			return true;
		} else if (clickListener != null && mHitPos != MISS) {
			clickListener.onClick(mHitPos - mDslv.getHeaderViewsCount());
			return true;
		}
		return false;
	}
	
	public boolean onDoubleTap(MotionEvent e) {
		// The second tap must hit the same row's drag handle as the first.
		if (doubleTapListener != null && mHitPos != MISS && mHitPos == startDragPosition(e)) {
			doubleTapListener.onClick(mHitPos - mDslv.getHeaderViewsCount());
			return true;
		}
		return false;
	}
	
	private GestureDetector.OnGestureListener mFlingRemoveListener = new GestureDetector.SimpleOnGestureListener() {
		
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (mRemoveEnabled && mIsRemoving) {
				int w = mDslv.getWidth();
				// Example: width 1000 gives minPos 200; a rightward fling removes at mPositionX
				// -150 but not at -250.
				int minPos = w / 5;
				if (velocityX > mFlingSpeed) {
					if (mPositionX > -minPos) mDslv.stopDragWithVelocity(true, velocityX);
				} else if (velocityX < -mFlingSpeed) {
					if (mPositionX < minPos) mDslv.stopDragWithVelocity(true, velocityX);
				}
				// Any fling during a removal drag ends the removing state, whether or not it
				// removed.
				mIsRemoving = false;
			}
			return false;
		}
	};
	
	public void setClickListener(ClickListener listener) {
		clickListener = listener;
	}
	
	public void setDoubleTapListener(DoubleClickListener listener) {
		doubleTapListener = listener;
	}
	
	public void setDragListener(DragListener listener) {
		dragListener = listener;
	}
	
	public void setTrashView(View trashView) {
		this.trashView = trashView;
	}
	
	public void setTrashListener(TrashListener trashListener) {
		this.trashListener = trashListener;
	}
	
	public void setExpandListener(ExpandListener expandListener) {
		this.expandListener = expandListener;
	}
	
	/**
	 * Unlike onLongPress, checks neither the drag mode nor a hit, and uses mHitPos as left by the
	 * last down.
	 */
	public void handleLongPress() {
		mDslv.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		startDrag(mHitPos, mCurrX - mItemX, mCurrY - mItemY);
	}
	
	/**
	 * Lets a separate view drive expand swipes using this controller's shared state. Its onDown
	 * clears mHitPos, so a swipe there names no row; mFlingHitPos keeps the list's last down.
	 */
	public void bindExpandListener(final View v) {
		final GestureDetector mExpandDetector = new GestureDetector(v.getContext(), new GestureDetector.OnGestureListener() {
			
			public boolean onDown(MotionEvent e) {
				mHitPos = MISS;
				mIsExpanding = false;
				mIsRemoving = false;
				mCanDrag = true;
				mPositionX = 0;
				return true;
			}
			
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (e1 == null || e2 == null) return false;
				int x1 = (int) e1.getX();
				int y1 = (int) e1.getY();
				int x2 = (int) e2.getX();
				int y2 = (int) e2.getY();
				if (mCanDrag && !mDragging) {
					if (mDragInitMode != ON_DOWN && Math.abs(y2 - y1) < mTouchSlop) {
						int diff = x2 - x1;
						if (Math.abs(diff) > mExpandSlop && mExpandEnabled) {
							if (expandListener != null) {
								if (!mIsExpanding) {
									expandListener.onExpandStarted(x2 - x1, mHitPos);
									startExpand = x1;
								} else {
									int diff2 = x2 - x1;
									startExpand -= diff2;
									expandListener.onExpand(diff2);
								}
							}
							mIsExpanding = true;
							return false;
						}
					}
					if (mFlingHitPos != MISS) {
						if (mDragInitMode != ON_DOWN && Math.abs(y2 - y1) < mTouchSlop) {
							int diff = x2 - x1;
							if (Math.abs(diff) > mExpandSlop && mExpandEnabled) {
								if (expandListener != null) {
									if (!mIsExpanding) {
										expandListener.onExpandStarted(x2 - x1, mHitPos);
										startExpand = x1;
									} else {
										int diff2 = x2 - x1;
										startExpand -= diff2;
										expandListener.onExpand(diff2);
									}
								}
								mIsExpanding = true;
								return false;
							}
						}
						// Vertical movement past slop ends expand handling until this view's next
						// down.
						if (Math.abs(y2 - y1) > mTouchSlop) mCanDrag = false;
					}
				}
				return false;
			}
			
			public void onShowPress(MotionEvent e) {}
			
			public boolean onSingleTapUp(MotionEvent e) {
				// A tap that ended an expand swipe is not forwarded as a click.
				if (!mIsExpanding) v.performClick();
				return true;
			}
			
			public void onLongPress(MotionEvent e) {
				v.performLongClick();
			}
			
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				return false;
			}
		});
		v.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent ev) {
				int action = ev.getAction() & MotionEvent.ACTION_MASK;
				mExpandDetector.onTouchEvent(ev);
				switch (action) {
				case MotionEvent.ACTION_DOWN:
					mCurrX = (int) ev.getX();
					mCurrY = (int) ev.getY();
					break;
				case MotionEvent.ACTION_UP:
					if (mExpandEnabled && mIsExpanding && expandListener != null) expandListener.onExpandFinished();
				case MotionEvent.ACTION_CANCEL:
					mIsRemoving = false;
					mIsExpanding = false;
					mDragging = false;
					break;
				}
				// Returning true makes the bound view consume all its touches; ACTION_UP falls
				// through to CANCEL to clear the shared flags.
				return true;
			}
		});
	}
	
	public static interface ClickListener {
		
		public void onClick(int position);
	}
	
	public static interface DoubleClickListener {
		
		/**
		 * Returning true defers the single tap until the double-tap timeout passes.
		 */
		public boolean confirmTap(int position);
		public void onClick(int position);
	}
	
	public static interface DragListener {
		
		public void onDragStart(int item);
		public void onDragEnd();
		public void onDragOut(int item);
	}
	
	public static interface TrashListener {
		
		public void onTrash(int item);
		public void onTrashEnter();
		public void onTrashExit();
	}
	
	public static interface ExpandListener {
		
		/**
		 * Receives the total horizontal distance and mHitPos as stored, with headers included,
		 * unlike the other listeners' positions.
		 */
		public void onExpandStarted(int x, int item);
		public void onExpand(int deltaX);
		public void onExpandFinished();
		/**
		 * isExpanded and willExpand decide whether a horizontal swipe may remove a row when expand
		 * is enabled.
		 */
		public boolean isExpanded();
		public boolean willExpand(int deltaX);
	}
}
