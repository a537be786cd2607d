/*
 * Adds swipe-to-reveal action buttons to RecyclerView rows through ItemTouchHelper. While a row is
 * dragged, onChildDraw asks the subclass for that row's buttons once, caches them by position,
 * paints them under the row and limits the row's travel to the buttons' total width. onSwiped
 * records the open row in swipedPos, loads its buttons for tap handling and queues the previously
 * open row so it is rebound closed. A touch listener on the RecyclerView sends taps inside the
 * open row to the buttons through a GestureDetector and closes the row on touches elsewhere.
 */
package it.torrilia.evotracker_gps.gestione_attivita;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import it.torrilia.evotracker_gps.R;
import it.torrilia.evotracker_gps.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;

/**
 * Subclasses supply each row's buttons through instantiateUnderlayButton; the constructor attaches
 * the callback itself.
 */
abstract class SwipeController extends ItemTouchHelper.Callback {
    //region Variabili globali
    Handler mHandler;
    /**
     * Static, so it holds the context of the most recently constructed controller;
     * UnderlayButton.onDraw reads it to convert dp and load icons.
     */
    static Context mContext;
    /**
     * Adapter position of the row left open by the last swipe, or -1 when none; the touch listener
     * ignores events while it is negative.
     */
    private int swipedPos = -1;
    /**
     * Returned by getSwipeThreshold; it starts at half the row width and onSwiped recomputes it
     * from the open row's button count.
     */
    private float swipeThreshold = 0.5f;
    public static final int BUTTON_WIDTH_LEFT = 170; // Larghezza in px dei bottoni a comparsa quando si fa lo swipe a sinistra
    public static final int BUTTON_WIDTH_RIGHT = 170; // Larghezza in px dei bottoni a comparsa quando si fa lo swipe a destra
    private final RecyclerView recyclerView;
    /**
     * Buttons of the open row, set in onSwiped; the single-tap handler tests taps against these.
     */
    private List<UnderlayButton> buttons;
    private final GestureDetector gestureDetector;
    /**
     * Buttons per adapter position, filled lazily in onChildDraw so instantiateUnderlayButton runs
     * once per row until onSwiped clears the map.
     */
    private final Map<Integer, List<UnderlayButton>> buttonsBuffer;
    /**
     * Positions waiting to be rebound by recoverSwipedItem; the overridden add rejects duplicates,
     * so each row is notified once per drain.
     */
    private final Queue<Integer> recoverQueue;
    //endregion
    public SwipeController(Context context, Handler h, RecyclerView recyclerView) {
        mContext=context;
        mHandler=h;
        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Stops at the first button whose last drawn region contains the tap.
                for (UnderlayButton button : buttons) {
                    if (button.onClick(e.getX(), e.getY()))
                        break;
                }
                return true;
            }
        };
        gestureDetector = new GestureDetector(context, gestureListener);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent e) {
                try {
                    // With no open row the event passes straight on to the RecyclerView.
                    if (swipedPos < 0) return false;
                    Point point = new Point((int) e.getRawX(), (int) e.getRawY());
                    RecyclerView.ViewHolder swipedViewHolder = recyclerView.findViewHolderForAdapterPosition(swipedPos);
                    if (swipedViewHolder != null) {
                        View swipedItem = swipedViewHolder.itemView;
                        Rect rect = new Rect();
                        swipedItem.getGlobalVisibleRect(rect);

                        int action = e.getAction();
                        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {

                            // Only the vertical band of the open row counts, and any touch above
                            // or below it closes the row; raw coordinates are used because
                            // getGlobalVisibleRect gives screen coordinates.
                            if (rect.top < point.y && rect.bottom > point.y) {
                                gestureDetector.onTouchEvent(e);
                            } else {
                                recoverQueue.add(swipedPos);
                                swipedPos = -1;
                                recoverSwipedItem();
                            }
                        }
                    }
                    // Returning false lets the RecyclerView and ItemTouchHelper still receive
                    // every event.
                    return false;
                } catch (Exception ex) {
                    Utils.gestioneEccezioni(context,ex);
                    Utils.toastShort(context,h,context.getResources().getString(R.string.txt_alert_toast_eccezione));
                    return false;
                }
            }
        });
        buttonsBuffer = new HashMap<>();
        recoverQueue = new LinkedList<Integer>() {
            @Override
            public boolean add(Integer o) {
                if (contains(o))
                    return false;
                else
                    return super.add(o);
            }
        };
        // Attached only after the buffer and queue exist, since the callbacks ItemTouchHelper
        // triggers use both.
        attachSwipe();
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions; swiping is allowed both left and right.
        return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // Rows are never reordered.
        return false;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAbsoluteAdapterPosition();
        View itemView = viewHolder.itemView;
        List<UnderlayButton> buttons=new ArrayList<>();
        List<UnderlayButton> leftButtons=new ArrayList<>();


        // A negative position means the holder is no longer bound to an adapter item; swipedPos
        // goes negative too, and returning before super means the row is neither painted over nor
        // translated.
        if (pos < 0){
            swipedPos = pos;
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX < 0) {

                if (!buttonsBuffer.containsKey(pos)) {
                    instantiateUnderlayButton(viewHolder, buttons);
                    buttonsBuffer.put(pos, buttons);
                } else {
                    buttons = buttonsBuffer.get(pos);
                }

                if (buttons != null) {
                    // Only the first three buttons show on a left swipe and a fourth, if present,
                    // is kept for the right swipe; the sublist is copied, so the buffer keeps the
                    // full list.
                    if(buttons.size()>3) {
                        leftButtons.add(buttons.get(3));
                        buttons = new ArrayList<>(buttons.subList(0, 3));
                    }

                    // Maps finger travel onto the buttons' total width: a full swipe of a 1080 px
                    // row with 3 buttons gives -1080*3*170/1080 = -510 px, so the row stops with
                    // 510 px of buttons showing.
                    dX = dX * buttons.size() * BUTTON_WIDTH_LEFT / itemView.getWidth();
                    drawButtons(c, itemView, buttons, pos, dX);
                }
            } else {

                if (!buttonsBuffer.containsKey(pos)) {
                    instantiateUnderlayButton(viewHolder, buttons);
                    buttonsBuffer.put(pos, buttons);
                } else {
                    buttons = buttonsBuffer.get(pos);
                }

                if (buttons != null) {
                    if(buttons.size()>3) {
                        // A right swipe shows only the fourth button, if any.
                        leftButtons.add(buttons.get(3));
                    }

                    // Without a fourth button leftButtons is empty, dX becomes 0 and the row does
                    // not move right; with one, a full 1080 px swipe becomes 170 px.
                    dX = dX * leftButtons.size() * BUTTON_WIDTH_LEFT / itemView.getWidth();
                    drawButtons(c, itemView, leftButtons, pos, dX);
                }
            }
        }
        // Translates the row by the scaled dX, so it sits beside the painted buttons.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Opening a different row queues the old one to be closed; on the first swipe the queued
        // value is -1, which recoverSwipedItem skips.
        int pos = viewHolder.getAbsoluteAdapterPosition();
        if (swipedPos != pos) recoverQueue.add(swipedPos);
        swipedPos = pos;

        if (buttonsBuffer.containsKey(swipedPos))
            buttons = buttonsBuffer.get(swipedPos);
        else
            buttons.clear();

        // Clearing the cache makes every row rebuild its buttons on its next draw.
        buttonsBuffer.clear();
        if (i == 4) { //swiped to left
            // Half the revealed width as a fraction of the row width. For example, 3 buttons give 0.5*3*170 = 255 px, divided by the width.
            swipeThreshold = (0.5f * (float)buttons.size()) * (float)BUTTON_WIDTH_LEFT / (float)viewHolder.itemView.getWidth();
        } else if (i == 8) { //swiped to right
            // i is the direction flag, 8 being ItemTouchHelper.RIGHT and 4 LEFT; both use the same
            // formula with the full button count.
            swipeThreshold = (0.5f * (float)buttons.size()) * (float)BUTTON_WIDTH_LEFT / (float)viewHolder.itemView.getWidth();
        }
        // Rebinding the queued rows resets their translation; the newly swiped row is not queued,
        // so it stays open.
        recoverSwipedItem();
    }


    /**
     * Empties the queue, calling notifyItemChanged for each non-negative position;
     * Objects.requireNonNull throws if the RecyclerView has no adapter.
     */
    private synchronized void recoverSwipedItem() {
        while (!recoverQueue.isEmpty()) {
            int pos = recoverQueue.poll();
            if (pos > -1) {
                Objects.requireNonNull(recyclerView.getAdapter()).notifyItemChanged(pos);
            }
        }
    }

    /**
     * Splits |dX| evenly among the buttons. Leftward they are laid out from the row's right edge,
     * first button outermost: dX=-510 with 3 buttons gives right-170..right, right-340..right-170
     * and right-510..right-340. Rightward each button spans 0 to the width, which fits the single
     * button a right swipe passes.
     */
    private void drawButtons(Canvas c, View itemView, List<UnderlayButton> buffer, int pos, float dX) {
        float buttonWidthWithoutPadding = dX < 0 ? -dX / (float) buffer.size() : dX / (float) buffer.size();
        float right;
        if (dX < 0)
            right = itemView.getRight();
        else
            right = buttonWidthWithoutPadding;

        for (UnderlayButton button : buffer) {
            float left;
            if (dX < 0)
                left = right - buttonWidthWithoutPadding;
            else
                left = 0;


            // Each rectangle spans the row's full height; onDraw stores it as the button's tap
            // region along with the row position.
            button.onDraw(c, new RectF(left, itemView.getTop(), right, itemView.getBottom()), pos);

            // The next button's right edge is this one's left edge.
            right = left;
        }
    }

    /**
     * Each call creates a new ItemTouchHelper bound to this callback and attaches it to the
     * RecyclerView.
     */
    public void attachSwipe() {
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(this);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Implementations append the row's buttons to underlayButtons; on a left swipe the first three
     * are shown, a fourth shows on a right swipe.
     */
    public abstract void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons);

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // A fling at a tenth of the default speed already counts as a swipe.
        return 0.1f * defaultValue;
    }

    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        // Raises fivefold the fling speed ItemTouchHelper takes into account for a swipe.
        return 5.0f * defaultValue;
    }

    public interface UnderlayButtonClickListener {
        /**
         * Receives the adapter position the button was last drawn for.
         */
        void onClick(int pos);
    }

    /**
     * A coloured rectangle with a centred label and icon; it becomes clickable only once drawn,
     * since drawing sets its region and row.
     */
    public static class UnderlayButton {
        private final String text;
        private final int imageResId;
        private final int color;
        private final UnderlayButtonClickListener clickListener;
        private RectF clickRegion;
        private int pos;

        public UnderlayButton(String text, int imageResId, int color, UnderlayButtonClickListener clickListener) {
            this.text = text;
            this.imageResId = imageResId;
            this.color = color;
            this.clickListener = clickListener;
        }

        /**
         * True when the tap lies in the last drawn rectangle, after calling the listener with the
         * row stored by onDraw.
         */
        public boolean onClick(float x, float y) {
            if (clickRegion != null && clickRegion.contains(x, y)) {
                clickListener.onClick(pos);
                return true;
            }

            return false;
        }

        @SuppressLint("UseCompatLoadingForDrawables")
        public void onDraw(Canvas c, RectF rect, int pos) {
            Paint paint = new Paint();
            paint.setColor(color);
            c.drawRect(rect, paint);

            //region Stampo la label del pulsante
            paint.setColor(Color.WHITE);
            // The text size is in pixels, unlike the icon size, which is in dp.
            paint.setTextSize(30);

            Rect r = new Rect();
            float cHeight = rect.height();
            float cWidth = rect.width();
            paint.setTextAlign(Paint.Align.LEFT);
            paint.getTextBounds(text, 0, text.length(), r);
            // Centres the text: in a 170 px wide cell a 100 px wide label starts at 85-50 = 35 px;
            // y is the baseline, half the text height below the middle.
            float x = cWidth / 2f - r.width() / 2f;
            float y = cHeight / 2f + r.height() / 2f;
            c.drawText(text, rect.left + x, rect.top + y, paint);
            //endregion

            //region Stampo l'icona all'interno del pulsante
            
            float cx = cWidth / 2f;
            float cy = cHeight / 2f;
            // The icon is 30 dp square, centred on the same point as the label, and sized with the
            // static context.
            float iconSizePixel= Utils.dpToPx(SwipeController.mContext, 30);
            float iconLeft=cx-(iconSizePixel/2);
            float iconTop=cy-(iconSizePixel/2);

            Drawable icon = ContextCompat.getDrawable(SwipeController.mContext,imageResId);
            // Bounds are offset by the cell's top-left corner because cx and cy are relative to
            // the cell.
            icon.setBounds((int)(rect.left+iconLeft), (int)(rect.top+iconTop),(int)(rect.left+iconLeft+iconSizePixel), (int)(rect.top+iconTop+iconSizePixel));
            icon.draw(c);
            //endregion

            clickRegion = rect;
            this.pos = pos;
        }
    }

}
