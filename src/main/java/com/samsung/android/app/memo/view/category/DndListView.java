/*
 * Reorders the rows of a ListView in two ways. In the first, a touch drag lifts a bitmap copy of
 * the touched row, which dispatchDraw paints over the list, and neighbouring rows slide one slot
 * at a time with MoveAnimation until the drop reports onOrderChanged. In the second, a platform
 * drag started after a long-click feeds DragEvents to onDrag, which forwards source and
 * destination rows to OnDndDragAndDropListener. Both paths share item size, scroll bounds and
 * pointer coordinates, and both auto-scroll near the top and bottom edges. The view registers
 * itself as its own scroll and recycler listener and passes each event on to any outside listener.
 */
package com.samsung.android.app.memo.view.category;

import android.content.ClipData;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.samsung.android.app.common.util.Utils;
import com.samsung.android.app.memo.R;
import com.samsung.android.app.memo.control.core.sync.Logger;
import com.samsung.android.app.memo.view.category.animation.AnimateDrawable;
import com.samsung.android.app.memo.view.category.animation.MoveAnimation;

public class DndListView extends ListView implements AdapterView.OnItemLongClickListener, AbsListView.OnScrollListener, AbsListView.RecyclerListener, View.OnDragListener {
    private static final String TAG = "LibraryListView";
    private final Context mDndContext;
    /**
     * Row recorded by the long-click for a platform drag; -1 means no drag came from this list,
     * which onDrag uses to tell own rows from external drops, and DRAG_ENDED resets it.
     */
    private int mDragSrcPos = -1;
    /**
     * Row under the platform drag pointer, or -1 after the pointer exits or moves past the last
     * row; this is the destination passed to dragDrop.
     */
    private int mDragDestPos;
    /**
     * Static, so every instance shares it: the row lifted by the touch drag, set back to -1 when
     * the drop animation ends.
     */
    private static int mSrcDragPos = 0;
    /**
     * Slot the touch-dragged item currently occupies; doAnimationForUpdate moves it one row per
     * step.
     */
    private int mDragPos;
    /**
     * Visible range seen at the previous scroll, compared in reverseScroll to tell which way the
     * list moved.
     */
    private int mFirstPos;
    private int mLastPos;
    /**
     * Y thresholds half an item height inside the bottom and top edges; a pointer beyond them
     * triggers auto-scroll.
     */
    private int mLowerBound;
    private int mUpperBound;
    /**
     * While true, onTouchEvent consumes nothing and returns false; it is set at drop and cleared
     * 100 ms after the drop animation ends.
     */
    private boolean mProcessingAnimation;
    /**
     * Touch point relative to the lifted row's top-left, so the floating image keeps the same grip
     * as it follows the finger.
     */
    private int mOffsetXInDraggingItem;
    private int mOffsetYInDraggingItem;
    private int mItemWidth;
    private int mItemHeight;
    private int mDragX;
    private int mDragY;
    /**
     * Must already be true when ACTION_DOWN arrives, because onTouchEvent only sets up a touch
     * drag in its dragging branch; callers set it through setDragging.
     */
    private boolean mDragging;
    private OnMoveCompletedListener mOnMoveCompletedListener;
    /**
     * Floating snapshot painted above the children; null when no touch drag or drop animation is
     * active.
     */
    private AnimateDrawable mDragDrawable;
    private OnScrollListener mOnScrollListener;
    private RecyclerListener mRecyclerListener;
    private OnDndDragListener mDragListener;
    private OnDndDragAndDropListener mDragAndDropListener;
    private boolean mChangeOrderMode = false;
    private boolean mIsChangedItemInChangeOrder = false;

    protected static final int ANIMATION_TYPE_CREATE_FOLDER = 0;
    protected static final int ANIMATION_TYPE_PASTE = 1;
    protected static final int ANIMATION_TYPE_MULTI_DELETE = 2;


    /**
     * Callbacks for the platform drag path; dragLocation receives the previous destination row,
     * the new one (or -1 past the end) and the pointer coordinates.
     */
    public interface OnDndDragAndDropListener {
        void dragStarted(int position);

        void dragDrop(int source, int dest);

        void dragDragEnded();

        void dragDragExited();

        void dragEntered();

        void dragLocation(int determine, int current, int dragX, int dragY);
    }

    public void setOnDndDragAndDropListener(OnDndDragAndDropListener listener) {
        mDragAndDropListener = listener;

    }

    public DndListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDndContext = context;
        init();

        // Registration goes through super because the overridden setters in this class only store
        // the outside listener for forwarding.
        super.setOnScrollListener(this);
        super.setRecyclerListener(this);
    }

    private void init() {
        mProcessingAnimation = false;
        setOnDragListener(this);
    }

    /**
     * One auto-scroll step; while doScroll reports movement and the drag continues, it reposts
     * itself through scroll(), giving a repeating scroll loop.
     */
    private final Runnable mScrollRunnable = new Runnable() {

        @Override
        public void run() {
            if (doScroll()) {
                if (mDragging) {
                    scroll();
                }
            }

        }
    };

    /**
     * Leaves event handling to ListView until a touch drag is armed. Once armed, down lifts the
     * row, move tracks it and shifts neighbours, and up or cancel starts the drop animation.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean result = false;

        if (!mProcessingAnimation) {
            if (!mDragging) {
                result = super.onTouchEvent(ev);
            } else {
                switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (mDragListener != null) {
                        mDragListener.startDrag();
                    }

                    int touchX = (int) ev.getX();
                    int touchY = (int) ev.getY();
                    int position = pointToPosition(touchX, touchY);
                    // pointToPosition gives -1 when no row is under the touch; the event is then
                    // not consumed and nothing is lifted.
                    if (position > -1) {
                        // Child index is the adapter position minus the first visible position.
                        final View srcView = getChildAt(position - getFirstVisiblePosition());

                        setItemSize(srcView.getWidth(), srcView.getHeight());
                        setDragging(true);
                        setDragX(touchX);
                        setDragY(touchY);
                        setFirstPos(getFirstVisiblePosition());
                        setLastPos(getLastVisiblePosition());
                        setOffsetInDraggingItem(touchX - srcView.getLeft(), touchY - srcView.getTop());
                        // The drawing cache is copied with createBitmap so the snapshot remains
                        // usable after the cache is disabled on the next line.
                        srcView.setDrawingCacheEnabled(true);
                        srcView.buildDrawingCache(true);
                        Bitmap excludedBitmap = Bitmap.createBitmap(srcView.getDrawingCache());
                        srcView.setDrawingCacheEnabled(false);
                        doAnimationForDrag(excludedBitmap, touchX, touchY);
                        // The real row is hidden while its floating copy stands in for it.
                        srcView.setVisibility(INVISIBLE);
                        setSrcDragPos(position);
                        setDragPos(position);
                        // Bounds depend on mItemHeight, so this must follow setItemSize.
                        adjustScrollBounds();
                        result = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchX = (int) ev.getX();
                    touchY = (int) ev.getY();
                    mDragX = touchX;
                    mDragY = touchY;
                    dragDrawable(touchY);
                    // Works out which slot the centre of the floating image is over, then shifts
                    // rows until mDragPos matches it.
                    int itemUnderTouch = getItemForPosition(touchX, touchY);
                    doAnimationForUpdate(itemUnderTouch);
                    result = true;
                    // Beyond either bound the scroll loop starts; it keeps running on its own as
                    // long as doScroll keeps moving the list.
                    if (mDragY < mUpperBound || mDragY > mLowerBound) {
                        scroll();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Set before the drop animation so no touch can start a new drag while rows
                    // settle.
                    mProcessingAnimation = true;
                    mDragging = false;
                    doAnimationForDrop();
                    if (mDragListener != null) {
                        mDragListener.endDrag();
                    }
                    result = true;
                    break;
                default:
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public boolean getProcessingAnimation() {
        return mProcessingAnimation;
    }

    public void setProcessingAnimation(boolean proc) {
        mProcessingAnimation = proc;
    }

    /**
     * Static setter, so it changes the lifted row for all instances at once.
     */
    public static void setSrcDragPos(int pos) {
        mSrcDragPos = pos;
    }

    public void setDragPos(int pos) {
        mDragPos = pos;
    }

    public void setDragging(boolean draging) {
        mDragging = draging;
    }

    public void setFirstPos(int pos) {
        mFirstPos = pos;
    }

    public void setLastPos(int pos) {
        mLastPos = pos;
    }

    public void setDragX(int x) {
        mDragX = x;
    }

    public void setDragY(int y) {
        mDragY = y;
    }

    public void setOffsetInDraggingItem(int offsetX, int offsetY) {
        mOffsetXInDraggingItem = offsetX;
        mOffsetYInDraggingItem = offsetY;
    }

    public void setItemSize(int width, int height) {
        mItemWidth = width;
        mItemHeight = height;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long arg3) {
        Logger.d(TAG, "onItemLongClick");
        if (mDragAndDropListener != null) {
            mDragAndDropListener.dragStarted(position);
        }

        view.setPressed(false);
        mDragDestPos = position;
        mDragSrcPos = position;
        return true;
    }

    private void dragDrawable(int touchY) {
        // Left edge is pinned to 0, so only vertical movement is followed. With touchY 300, grip
        // offset 20 and item height 80, the image spans 280 to 360. The pivot is moved so any
        // scaling stays centred on the image.
        final Rect rect = new Rect(0, touchY - mOffsetYInDraggingItem, 0 + mItemWidth, touchY - mOffsetYInDraggingItem + mItemHeight);

        if (mDragDrawable != null && mDragDrawable.getProxy() != null) {
            mDragDrawable.getProxy().setBounds(rect);
            ((MoveAnimation) mDragDrawable.getAnimation()).setPivot(rect.centerX(), rect.centerY());

            invalidate();
        }
    }

    /**
     * Places the snapshot exactly over the source row, then runs a 100 ms MoveAnimation with no
     * translation and a scale setting. When it ends, the scale is reset and the animation
     * restarted; fillAfter keeps the final state in place.
     */
    private void doAnimationForDrag(final Bitmap excludedBitmap, final int x, final int y) {
        final Rect startRect = new Rect(x - mOffsetXInDraggingItem, y - mOffsetYInDraggingItem, x - mOffsetXInDraggingItem + mItemWidth, y
                - mOffsetYInDraggingItem + mItemHeight);

        mDragDrawable = new AnimateDrawable(new BitmapDrawable(excludedBitmap));
        mDragDrawable.getProxy().setBounds(startRect);
        final MoveAnimation dragAnimation = new MoveAnimation(0, 0, 0, 0);
        dragAnimation.setScale(1, 1, 1, 1.1f);
        dragAnimation.setPivot(startRect.centerX(), startRect.centerY());
        dragAnimation.setDuration(100);
        dragAnimation.setFillAfter(true);

        dragAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dragAnimation.setScale(1, 1, 1, 1);
                dragAnimation.startNow();

                invalidate(startRect);
            }
        });
        mDragDrawable.setAnimation(dragAnimation);
        dragAnimation.startNow();

        invalidate(startRect);

    }

    /**
     * Slides the floating image vertically from where it is to the computed top of slot mDragPos
     * over 300 ms. When the slide ends, the image is dropped and the move is reported only if the
     * slot is in range and differs from the source; otherwise row animations are cleared and all
     * rows are shown again.
     */
    private void doAnimationForDrop() {
        if (mDragDrawable != null) {
            int dropPosition = mDragPos;
            int y = getTop(dropPosition) - mDragDrawable.getProxy().getBounds().top;
            int x = 0;

            final Rect startRect = mDragDrawable.getProxy().getBounds();

            final MoveAnimation dropAnimation = new MoveAnimation(0, x, 0, y);
            dropAnimation.setDuration(300);
            dropAnimation.setFillAfter(false);
            dropAnimation.setScale(1, 1, 1, 1);
            dropAnimation.setPivot(startRect.centerX(), startRect.centerY());

            dropAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    mDragDrawable = null;
                    if ((mOnMoveCompletedListener != null) && (mDragPos >= 0) && (mDragPos < getCount()) && (mSrcDragPos != mDragPos)) {
                        mOnMoveCompletedListener.onOrderChanged(mSrcDragPos, mDragPos);
                    } else {
                        clearChildViewsAnimation();
                    }
                    mSrcDragPos = -1;
                    endProcessingAnimation();
                }
            });
            mDragDrawable.setAnimation(dropAnimation);
            dropAnimation.startNow();

            invalidate();
        } else {
            // With no image to animate, touch input is unblocked straight away.
            endProcessingAnimation();
        }
    }

    /**
     * Waits 100 ms before accepting touches again. The Handler is bound to the calling thread's
     * looper, here the UI thread.
     */
    private void endProcessingAnimation() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                mProcessingAnimation = false;
            }
        }, 100);
    }

    /**
     * Estimates a row's top from the first child's top, assuming every row is mItemHeight tall,
     * plus one divider per row. With first visible 10, position 12, first child top -15, height 80
     * and divider 2, the result is -15 + 160 + 4 = 149. Positions off screen give extrapolated
     * values.
     */
    private int getTop(int position) {
        final View firstView = getChildAt(0);
        int itemIndex = position - getFirstVisiblePosition();
        // The cast applies to the dimension before the multiplication, so a fractional divider
        // height is truncated once.
        int seperatorLineHeight = (int) mDndContext.getResources().getDimension(R.dimen.listview_divider_height) * (position - getFirstVisiblePosition());

        return firstView.getTop() + mItemHeight * itemIndex + seperatorLineHeight;
    }

    /**
     * Tests the centre of the floating image rather than the finger: with y 300, grip offset 20
     * and height 80, it checks y 320 against each child's hit rectangle. If no child contains it,
     * the current slot is kept.
     */
    private int getItemForPosition(int x, int y) {
        final int adjustedX = x;
        final int adjustedY = y - mOffsetYInDraggingItem + mItemHeight / 2;

        Rect frame = new Rect();
        View child;
        int i;
        int childCount = getChildCount();

        for (i = 0; i < childCount; i++) {
            child = getChildAt(i);
            child.getHitRect(frame);
            if (frame.contains(adjustedX, adjustedY)) {
                break;
            }
        }
        int itemIndex = 0;

        if (i >= getChildCount()) {
            itemIndex = mDragPos;
        } else {
            itemIndex = getFirstVisiblePosition() + i;
        }

        return itemIndex;
    }

    /**
     * Moves mDragPos toward the target one slot at a time, animating one neighbouring row per
     * step, so crossing several rows in a single move still animates each one. The starting slot
     * is captured first so every step is classed by the same overall direction.
     */
    private void doAnimationForUpdate(int itemPosition) {
        int DragSrcPos_ = mDragPos;
        if (mDragPos < itemPosition) {
            while (mDragPos < itemPosition) {
                if (itemPosition < getCount()) {
                    mDragPos++;
                    doAnimationForMove(DragSrcPos_, itemPosition);
                }
            }
        }

        if (mDragPos > itemPosition) {
            while (mDragPos > itemPosition) {
                mDragPos--;
                doAnimationForMove(DragSrcPos_, itemPosition);
            }
        }
    }

    /**
     * Chooses which neighbour to animate. Moving down while still at or above the source, the row
     * above slides back from one row lower to its place. Moving down below the source, the row at
     * the slot slides up one row. Moving up while at or below the source, the row below slides
     * back from one row higher. Otherwise, the row at the slot slides down one row. A running
     * animation is reversed instead of replaced, so quick back-and-forth motion does not jump.
     */
    private void doAnimationForMove(int DragSrcPos_, int dragDestPos_) {
        Animation animation;

        if ((mSrcDragPos >= mDragPos) && (DragSrcPos_ < dragDestPos_)) {
            if (!reverseAnimation(mDragPos - 1)) {
                animation = createAnimation(0, 0, getTop(mDragPos) - getTop(mDragPos - 1), 0);

                startAnimationByPosition(mDragPos - 1, animation);
            }
        } else if ((mSrcDragPos < mDragPos) && (DragSrcPos_ < dragDestPos_)) {
            if (!reverseAnimation(mDragPos)) {
                animation = createAnimation(0, 0, 0, getTop(mDragPos - 1) - getTop(mDragPos));
                startAnimationByPosition(mDragPos, animation);
            }
        } else if ((mSrcDragPos <= mDragPos) && (DragSrcPos_ > dragDestPos_)) {
            if (!reverseAnimation(mDragPos + 1)) {
                animation = createAnimation(0, 0, getTop(mDragPos) - getTop(mDragPos + 1), 0);

                startAnimationByPosition(mDragPos + 1, animation);
            }
        } else {
            animation = createAnimation(0, 0, 0, getTop(mDragPos + 1) - getTop(mDragPos));
            startAnimationByPosition(mDragPos, animation);
        }
    }

    /**
     * Rows not currently laid out have no child view and are skipped.
     */
    private void startAnimationByPosition(int pos, Animation animation) {
        View view = getChildAt(pos - getFirstVisiblePosition());
        if (view != null) {
            view.startAnimation(animation);
        }
    }

    /**
     * Returns true only when the row is on screen and its animation has started but not ended; the
     * cast requires that animation to be a MoveAnimation.
     */
    private boolean reverseAnimation(int position) {
        boolean ret = false;

        if (getChildAt(position - getFirstVisiblePosition()) != null) {
            Animation currentAnimation = getChildAt(position - getFirstVisiblePosition()).getAnimation();

            if ((currentAnimation != null) && (currentAnimation.hasStarted()) && (!currentAnimation.hasEnded())) {
                ((MoveAnimation) currentAnimation).reverseAnimation();
                ret = true;
            }
        }

        return ret;
    }

    public void setOnMoveCompletedListener(OnMoveCompletedListener moveCompletedListener) {
        Logger.d(TAG, "setOnMoveCompletedListener");
        mOnMoveCompletedListener = moveCompletedListener;
    }

    /**
     * Stores the caller's listener instead of replacing this view's own registration; onScroll and
     * onScrollStateChanged forward to it.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    /**
     * Paints the floating image after the children so it sits on top. While its animation runs,
     * the view keeps invalidating itself, because nothing else requests new frames.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mDragDrawable != null) {
            mDragDrawable.draw(canvas);

            if ((mDragDrawable != null) && (mDragDrawable.hasStarted()) && (!mDragDrawable.hasEnded())) {
                invalidate();
            }
        }
    }

    /**
     * Receives the source row and the final slot after the drop animation, and only when the two
     * differ and the slot is within the adapter count.
     */
    public interface OnMoveCompletedListener {
        void onOrderChanged(int fromPosition, int toPosition);
    }

    /**
     * Restores only the children currently attached, making each visible and removing any offset
     * animation.
     */
    private void clearChildViewsAnimation() {
        final int childCount = getChildCount();
        for (int childIndex = 0; childIndex < childCount; childIndex++) {
            final View child = getChildAt(childIndex);
            child.setVisibility(VISIBLE);
            child.clearAnimation();
        }
    }

    private Animation createAnimation(int fromX, int toX, int fromY, int toY) {
        return new MoveAnimation(fromX, toX, fromY, toY);
    }

    /**
     * Removing first keeps at most one scroll step pending.
     */
    private void scroll() {
        removeCallbacks(mScrollRunnable);
        post(mScrollRunnable);
    }

    /**
     * Scrolls 12 px when the pointer is more than a quarter item height past a bound and 4 px
     * otherwise. With view height 800 and item height 80, the lower bound is 760, so y 790 (above
     * 780) scrolls 12 px. Returns false without scrolling once the end row is fully inside the
     * padding.
     */
    private boolean doScroll() {
        int firstVisiblePosition = getFirstVisiblePosition();
        int lastVisiblePosition = getLastVisiblePosition();
        int count = getCount();
        int paddingBottom = getListPaddingBottom();
        boolean ret = false;
        int scrollDistance = 0;
        if (mDragY > mLowerBound) {
            if (lastVisiblePosition == count - 1) {
                final View view = getChildAt(lastVisiblePosition - firstVisiblePosition);

                if (view.getBottom() <= getHeight() - paddingBottom) {
                    return false;
                }
            }

            if (mDragY > mLowerBound + mItemHeight / 4) {
                scrollDistance = 12;
            } else {
                scrollDistance = 4;
            }
            smoothScrollBy(scrollDistance, 16);
            ret = true;
        } else if (mDragY < mUpperBound) {
            if (getFirstVisiblePosition() == 0) {
                if (getChildAt(0).getTop() >= getListPaddingTop()) {
                    return false;
                }
            }

            if (mDragY < mUpperBound - mItemHeight / 4) {
                scrollDistance = -12;
            } else {
                scrollDistance = -4;
            }

            smoothScrollBy(scrollDistance, 16);
            ret = true;
        }
        // Recycled views may now hold the lifted row, so only that position is kept hidden and its
        // animation cleared; every other visible row is shown.
        for (int i = 0; i <= lastVisiblePosition - firstVisiblePosition; i++) {
            View v = getChildAt(i);
            if (mSrcDragPos == i + firstVisiblePosition) {
                v.clearAnimation();
                v.setVisibility(View.INVISIBLE);
            } else {
                v.setVisibility(View.VISIBLE);
            }
        }
        return ret;
    }

    /**
     * With item height 80 and view height 800, the bounds are 40 and 760.
     */
    private void adjustScrollBounds() {
        mUpperBound = mItemHeight / 2;
        mLowerBound = getHeight() - mItemHeight / 2;
    }

    /**
     * During a touch drag, rows newly scrolled into view are given their offsets before the event
     * is forwarded.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mDragging) {
            reverseScroll(firstVisibleItem, firstVisibleItem + visibleItemCount - 1);
        }

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * Gives a row revealed at an edge an instant (0 ms) one-row offset: at the top when the item
     * was dragged down and the list scrolled up, or at the bottom in the opposite case. It then
     * re-checks the slot, because content moved under a pointer that stayed still.
     */
    private void reverseScroll(int firstVisibleItem, int lastVisibleItem) {
        int oldFirstPos = mFirstPos;
        mFirstPos = firstVisibleItem;
        int oldLastPos = mLastPos;
        mLastPos = lastVisibleItem;

        int itemUnderDragY = getItemForPosition(mDragX, mDragY);
        Animation animation;

        if ((mSrcDragPos < mDragPos) && (firstVisibleItem < oldFirstPos)) {
            animation = createAnimation(0, 0, 0, -mItemHeight);
            animation.setDuration(0);
            startAnimationByPosition(firstVisibleItem, animation);
        } else if ((mSrcDragPos > mDragPos) && (lastVisibleItem > oldLastPos)) {
            animation = createAnimation(0, 0, 0, mItemHeight);
            animation.setDuration(0);
            startAnimationByPosition(lastVisibleItem, animation);
        }

        if (mDragPos != itemUnderDragY) {
            doAnimationForUpdate(itemUnderDragY);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    /**
     * A null adapter is ignored and the previous adapter stays. The observer resets row animations
     * and visibility whenever the data changes or is invalidated, so leftover drag offsets do not
     * persist on rebound rows.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter != null) {
            super.setAdapter(adapter);
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    clearChildViewsAnimation();
                    super.onChanged();
                }

                @Override
                public void onInvalidated() {
                    clearChildViewsAnimation();
                    super.onInvalidated();
                }
            });
        }
    }

    /**
     * While auto-scrolling in the same direction the item was dragged, a row leaving the screen
     * loses its offset and is made visible before it is reused.
     */
    private void clearReverseScrollViewAnimation(View scrap) {
        if ((((mSrcDragPos < mDragPos) && (mLowerBound < mDragY)) || ((mSrcDragPos > mDragPos) && (mUpperBound > mDragY)))) {
            scrap.clearAnimation();
            scrap.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears drag offsets on the outgoing row before handing it to the outside recycler listener.
     */
    @Override
    public void onMovedToScrapHeap(View view) {
        clearReverseScrollViewAnimation(view);

        if (mRecyclerListener != null) {
            mRecyclerListener.onMovedToScrapHeap(view);
        }
    }

    public void setDragListener(OnDndDragListener dragListener) {
        Logger.d(TAG, "setDragListener");
        mDragListener = dragListener;
    }

    /**
     * Notified when a touch drag starts on ACTION_DOWN and when it ends on up or cancel.
     */
    public interface OnDndDragListener {
        public void startDrag();
        public void endDrag();
    }

    @Override
    public void setRecyclerListener(RecyclerListener listener) {
        Logger.d(TAG, "setRecyclerListener");
        mRecyclerListener = listener;
    }

    /**
     * Switching the mode off also clears the changed-item flag.
     */
    public void setChangeOrderMode(boolean mode) {
        if (mode == false) {
            mIsChangedItemInChangeOrder = false;
        }
        mChangeOrderMode = mode;
    }

    private boolean getChangeorderMode() {
        return mChangeOrderMode;
    }

    public void setIsChagnedItemInChangeOrder(boolean set) {
        mIsChangedItemInChangeOrder = set;
    }

    public boolean getIsChagnedItemInChangeOrder() {
        return mIsChangedItemInChangeOrder;
    }

    /**
     * Handles platform drag events. Drags of this list's own rows are recognised by mDragSrcPos
     * set in the long-click. An external drop returns false: a null clip stops at once, and image
     * or video content also shows a toast. Other events return true so the view keeps receiving
     * the drag.
     */
    @Override
    public boolean onDrag(View v, DragEvent ev) {

        boolean result = true;

        Logger.d(TAG, "onDrag");

        switch (ev.getAction()) {
        case DragEvent.ACTION_DRAG_STARTED:

            if (mDragSrcPos >= 0) { // DragMyFile
                dragStart();
            }

            break;

        case DragEvent.ACTION_DRAG_ENTERED:
            break;

        case DragEvent.ACTION_DRAG_LOCATION:
            if (mDragSrcPos >= 0) { // DragMyFile
                dragLocation(ev);
            }

            break;
        case DragEvent.ACTION_DRAG_EXITED:
            if (mDragSrcPos >= 0) { // DragMyFile
                dragExited();
            }

            break;

        case DragEvent.ACTION_DROP:

            if (mDragSrcPos >= 0) { // DragMyFile
                dragDrop();

            } else { // Drag external file
                ClipData clip = ev.getClipData();

                if (clip == null) {
                    return false;
                }

                if ((clip.getDescription().hasMimeType("image/*")) || (clip.getDescription().hasMimeType("video/*"))) {
                    Utils.showToast(getContext(), R.string.drop_not_supported);
                }
                result = false;
            }
            break;

        case DragEvent.ACTION_DRAG_ENDED:
            mDragSrcPos = -1;
            break;

        default:
            break;

        }

        return result;
    }

	/**
	 * Takes the item size from the first child, again assuming uniform rows, before computing
	 * scroll bounds.
	 */
	private void dragStart() {
		Logger.d(TAG, "dragStart");
		final View firstView = getChildAt(0);
		if (firstView != null){
		    setItemSize(firstView.getWidth(), firstView.getHeight());
		}

		if (mDragAndDropListener != null) {
			mDragAndDropListener.dragStarted(mDragSrcPos);
		}

		adjustScrollBounds();
	}

	/**
	 * A drop after leaving the list passes -1 as its destination.
	 */
	private void dragExited() {
		Logger.d(TAG, "dragExited");
		mDragDestPos = -1;
		if (mDragAndDropListener != null) {
			mDragAndDropListener.dragDragExited();
		}
	}

	/**
	 * Passes whatever destination was last recorded, which may be -1.
	 */
	private void dragDrop() {

		if (mDragAndDropListener != null) {
			mDragAndDropListener.dragDrop(mDragSrcPos, mDragDestPos);
		}
	}

	/**
	 * Auto-scrolls 16 px, or 32 px beyond a quarter item height, using the coordinates from the
	 * previous event, since they are updated only afterwards. With item height 80 the upper bound
	 * is 40, so y 10 (below 20) scrolls 32 px up. It then reports the row under the pointer, but
	 * only when that row changes.
	 */
	private void dragLocation(DragEvent ev) {
		if ((canScrollVertically(-1)) && (mDragY < mUpperBound)) {
			// The view's own scroll offset is reset before the list scrolls by rows.
			if (getScrollY() != 0) {
				setScrollY(0);
			}
			int scrollDistance = 16;
			if (mDragY < mUpperBound - mItemHeight / 4) {
				scrollDistance = 32;
			}
			smoothScrollBy(-scrollDistance, 16);

		} else if ((canScrollVertically(1)) && (mDragY > mLowerBound)) {

			int scrollDistance = 16;

			if (mDragY > mLowerBound + mItemHeight / 4) {
				scrollDistance = 32;
			}

			smoothScrollBy(scrollDistance, 16);
		}

		mDragX = (int) ev.getX();
		mDragY = (int) ev.getY();

		int current = pointToPosition(mDragX, mDragY);

		if (current != AbsListView.INVALID_POSITION) {
			if ((mDragDestPos != current) && mDragAndDropListener != null) {
				mDragAndDropListener.dragLocation(mDragDestPos, current, mDragX, mDragY);
			}
			mDragDestPos = current;
		} else {

			// Off any row, the destination becomes -1 only if the pointer is below the last
			// visible row or to its right within its height; elsewhere, such as over a divider,
			// the last row is kept.
			View lastView = getChildAt(getLastVisiblePosition() - getFirstVisiblePosition());

			Rect lastViewRect = new Rect();
			lastView.getHitRect(lastViewRect);

			if ((mDragY > lastViewRect.bottom) || (mDragX > lastViewRect.right && mDragY > lastViewRect.top && mDragY < lastViewRect.bottom)) {
				if (mDragAndDropListener != null) {
					mDragAndDropListener.dragLocation(mDragDestPos, -1, mDragX, mDragY);
				}
				mDragDestPos = -1;
			}

		}
	}

    public AnimateDrawable getDragDrawable() {
        return mDragDrawable;
    }
}
