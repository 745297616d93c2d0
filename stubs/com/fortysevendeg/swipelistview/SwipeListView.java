// Stand-in for SwipeListView (com.fortysevendeg.swipelistview; snapshots only, never released).
// A ListView whose rows slide sideways: a horizontal drag moves the row's front view (the last
// child of the row, drawn over the others), past a quarter of the width it opens to the offset,
// else it springs back. A tap on a closed row is a front-view click, on an open row a back-view
// click. The listener hears every step.
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeListView extends ListView {

    public static final int SWIPE_MODE_DEFAULT = -1;
    public static final int SWIPE_MODE_NONE = 0;
    public static final int SWIPE_MODE_BOTH = 1;
    public static final int SWIPE_MODE_RIGHT = 2;
    public static final int SWIPE_MODE_LEFT = 3;

    public static final int SWIPE_ACTION_REVEAL = 0;
    public static final int SWIPE_ACTION_DISMISS = 1;
    public static final int SWIPE_ACTION_CHOICE = 2;
    public static final int SWIPE_ACTION_NONE = 3;

    private BaseSwipeListViewListener mListener;
    private int mSwipeMode = SWIPE_MODE_BOTH;
    /**
     * The swipe actions are only passed on to onStartOpen, and every swipe here reveals the back
     * view; the library instead dismisses the row or toggles its checked state when that side's
     * action is SWIPE_ACTION_DISMISS or SWIPE_ACTION_CHOICE.
     */
    private int mSwipeActionLeft = SWIPE_ACTION_REVEAL;
    private int mSwipeActionRight = SWIPE_ACTION_REVEAL;
    private float mOffsetLeft;
    private float mOffsetRight;
    private long mAnimationTime = 200;
    private final int mTouchSlop;

    private float mDownX;
    private float mDownY;
    private int mDownPosition = INVALID_POSITION;
    private boolean mSwiping;
    private int mOpenPosition = INVALID_POSITION;
    private boolean mOpenToRight;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            closeOpenedRowQuietly();
            if (mListener != null) {
                mListener.onListChanged();
            }
        }
    };
    private ListAdapter mObservedAdapter;

    public SwipeListView(Context context) {
        this(context, null);
    }

    public SwipeListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (mListener == null) {
                    return;
                }
                if (position == mOpenPosition) {
                    mListener.onClickBackView(position);
                } else {
                    mListener.onClickFrontView(position);
                }
            }
        });
    }

    public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
        mListener = listener;
    }

    public void setSwipeMode(int swipeMode) {
        mSwipeMode = swipeMode;
    }

    public void setSwipeActionLeft(int action) {
        mSwipeActionLeft = action;
    }

    public void setSwipeActionRight(int action) {
        mSwipeActionRight = action;
    }

    /** Width left visible of the front view when a row is open to the left. */
    public void setOffsetLeft(float offsetLeft) {
        mOffsetLeft = offsetLeft;
    }

    /** Width left visible of the front view when a row is open to the right. */
    public void setOffsetRight(float offsetRight) {
        mOffsetRight = offsetRight;
    }

    public void setAnimationTime(long animationTime) {
        mAnimationTime = animationTime > 0 ? animationTime : 200;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mObservedAdapter != null) {
            mObservedAdapter.unregisterDataSetObserver(mObserver);
        }
        mObservedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        mOpenPosition = INVALID_POSITION;
        super.setAdapter(adapter);
    }

    private View rowAt(int position) {
        return getChildAt(position - getFirstVisiblePosition());
    }

    private static View frontOf(View row) {
        if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0) {
            ViewGroup group = (ViewGroup) row;
            return group.getChildAt(group.getChildCount() - 1);
        }
        return row;
    }

    private float openTranslation(boolean toRight) {
        float width = getWidth();
        return toRight ? Math.max(0, width - mOffsetRight) : -Math.max(0, width - mOffsetLeft);
    }

    /** Opens the row at position as if swiped. */
    public void openAnimate(int position) {
        boolean toRight = mSwipeMode != SWIPE_MODE_LEFT;
        View row = rowAt(position);
        if (row == null) {
            return;
        }
        if (mListener != null) {
            mListener.onStartOpen(position, toRight ? mSwipeActionRight : mSwipeActionLeft, toRight);
        }
        open(position, frontOf(row), toRight);
    }

    private void open(final int position, View front, final boolean toRight) {
        // Only one row stays open here, because opening another closes the first; the library
        // keeps an open flag for each row, so several rows can be open at once.
        if (mOpenPosition != INVALID_POSITION && mOpenPosition != position) {
            closeAnimate(mOpenPosition);
        }
        mOpenPosition = position;
        mOpenToRight = toRight;
        front.animate().translationX(openTranslation(toRight)).setDuration(mAnimationTime)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onOpened(position, toRight);
                        }
                    }
                }).start();
    }

    /** Slides the row at position back; the listener hears onStartClose and then onClosed. */
    public void closeAnimate(final int position) {
        View row = rowAt(position);
        final boolean fromRight = position == mOpenPosition ? mOpenToRight : true;
        if (mListener != null) {
            mListener.onStartClose(position, fromRight);
        }
        if (position == mOpenPosition) {
            mOpenPosition = INVALID_POSITION;
        }
        if (row == null) {
            if (mListener != null) {
                mListener.onClosed(position, fromRight);
            }
            return;
        }
        frontOf(row).animate().translationX(0).setDuration(mAnimationTime).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onClosed(position, fromRight);
                }
            }
        }).start();
    }

    /** Tells the listener the row at position is to be removed; the adapter does the removal. */
    public void dismiss(int position) {
        // The library animates the row away first and reports the dismissal when that animation
        // ends; this stub snaps the front view back and fires onDismiss at once.
        View row = rowAt(position);
        if (row != null) {
            frontOf(row).setTranslationX(0);
        }
        if (position == mOpenPosition) {
            mOpenPosition = INVALID_POSITION;
        }
        if (mListener != null) {
            mListener.onDismiss(new int[]{position});
        }
    }

    private void closeOpenedRowQuietly() {
        for (int i = 0; i < getChildCount(); i++) {
            frontOf(getChildAt(i)).setTranslationX(0);
        }
        mOpenPosition = INVALID_POSITION;
    }

    private boolean swipeAllowed(float dx) {
        switch (mSwipeMode) {
            case SWIPE_MODE_NONE:
                return false;
            case SWIPE_MODE_LEFT:
                return dx < 0 || mOpenPosition == mDownPosition;
            case SWIPE_MODE_RIGHT:
                return dx > 0 || mOpenPosition == mDownPosition;
            default:
                return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            mDownPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
            mSwiping = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && startsSwipe(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private boolean startsSwipe(MotionEvent ev) {
        if (mSwiping) {
            return true;
        }
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (mDownPosition != INVALID_POSITION && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)
                && swipeAllowed(dx)) {
            mSwiping = true;
            boolean toRight = dx > 0;
            if (mListener != null && mOpenPosition != mDownPosition) {
                mListener.onStartOpen(mDownPosition, toRight ? mSwipeActionRight : mSwipeActionLeft, toRight);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
                mSwiping = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startsSwipe(ev)) {
                    View row = rowAt(mDownPosition);
                    if (row != null) {
                        float base = mDownPosition == mOpenPosition ? openTranslation(mOpenToRight) : 0;
                        float x = base + ev.getX() - mDownX;
                        frontOf(row).setTranslationX(x);
                        if (mListener != null) {
                            mListener.onMove(mDownPosition, x);
                        }
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mSwiping) {
                    mSwiping = false;
                    View row = rowAt(mDownPosition);
                    if (row != null) {
                        float x = frontOf(row).getTranslationX();
                        // Only the distance dragged decides here; the library also opens or closes
                        // a row on a fast enough fling, which this stub does not track.
                        if (Math.abs(x) > getWidth() / 4f && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                            open(mDownPosition, frontOf(row), x > 0);
                        } else {
                            closeAnimate(mDownPosition);
                        }
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
