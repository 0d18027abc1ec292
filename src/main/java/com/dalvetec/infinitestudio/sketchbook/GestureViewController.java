/*
 * Turns the raw MotionEvents of one Android View into higher-level callbacks: single-pointer
 * strokes split by tool (stylus, eraser, finger), corner and edge clicks, pulls and slides, two-
 * to five-finger gestures, three-finger horizontal or vertical slides, long press, taps, hover and
 * mouse scroll or pan. The host view forwards its touch, generic-motion and window-focus callbacks
 * to onTouchEvent, onGenericMotionEvent and onWindowFocusChanged. onTouchEvent feeds a
 * GestureDetectorCompat whose callbacks are implemented here, and it passes events the detector
 * leaves unhandled to handleTouchEvent. handleTouchEvent keeps a list of pointers by id and a
 * fingersInUse mode, sending single-pointer events through onOneDown, onOneMove, onOneUp and
 * onOneCancel and multi-finger events to the listener for that finger count. Edge bounds and
 * MOVE_DISTANCE stay zero until onWindowFocusChanged has run, so that call must come before the
 * zones mean anything.
 */
package com.dalvetec.infinitestudio.sketchbook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.utils.UsefulMethods;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both gesture-detector listener interfaces so that one instance can serve as the
 * detector's listener and its double-tap listener, as wired in onTouchEvent. A listener field left
 * null simply turns off the matching gesture.
 */
public class GestureViewController implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * SDK level read once. Hover and button-state code runs only at level 14 and up, and the
     * stylus-specific button constants are used only at 23 and up.
     */
    private int androidVersion = Build.VERSION.SDK_INT;

    /**
     * Default shared preferences of the view's context. init reads PREF_USED_STYLUS from it, and
     * handleTouchEvent writes that key when it sees a stylus pointer.
     */
    private SharedPreferences prefs;

    /**
     * Tool and finger-count listeners. Which one receives an event depends on the pointer's tool
     * type and on fingersInUse.
     */
    private OnStylusListener stylusListener;
    private HoverListener hoverListener;
    private OnEraserListener eraserListener;
    private OnFingerListener fingerListener;
    private OnTwoFingerListener twoFingerListener;
    private OnThreeFingerListener threeFingerListener;
    private OnFourFingerListener fourFingerListener;
    private OnFiveFingerListener fiveFingerListener;
    private OnThreeFingerSlideHorizontalListener threeFingerSlideHorizontalListener;
    private OnThreeFingerSlideVerticalListener threeFingerSlideVerticalListener;


    /**
     * The long-press listener fires only for finger pointers. The long-press-move listener can
     * claim the drag that follows a long press by returning true from onDown.
     */
    private OnLongpressListener longpressListener;
    private OnLongpressMoveListener longpressMoveListener;


    /**
     * Corner click listeners fire in onOneUp when the pointer never moved more than MOVE_DISTANCE
     * from where it went down inside the corner.
     */
    private OnClickListener topLeftCornerClickListener;
    private OnClickListener topRightCornerClickListener;
    private OnClickListener bottomRightCornerClickListener;
    private OnClickListener bottomLeftCornerClickListener;

    /**
     * Corner pull listeners start once the pointer leaves a MOVE_DISTANCE radius around its down
     * point, in any direction.
     */
    private OnPullListener topLeftCornerPullListener;
    private OnPullListener topRightCornerPullListener;
    private OnPullListener bottomRightCornerPullListener;
    private OnPullListener bottomLeftCornerPullListener;


    /**
     * Edge click listeners fire from onLongPress while the matching RequiresLongpress flag is
     * true, and fire from onOneUp only when that flag is false.
     */
    private OnClickListener leftEdgeClickListener;
    private OnClickListener topEdgeClickListener;
    private OnClickListener rightEdgeClickListener;
    private OnClickListener bottomEdgeClickListener;

    /**
     * Edge pull listeners track movement across the edge, which is x for the left and right edges
     * and y for the top and bottom edges, with distance measured inward.
     */
    private OnPullListener leftEdgePullListener;
    private OnPullListener topEdgePullListener;
    private OnPullListener rightEdgePullListener;
    private OnPullListener bottomEdgePullListener;

    /**
     * Edge slide listeners track movement along the edge, which is y for the left and right edges
     * and x for the top and bottom edges.
     */
    private OnSlideListener leftEdgeSlideListener;
    private OnSlideListener topEdgeSlideListener;
    private OnSlideListener rightEdgeSlideListener;
    private OnSlideListener bottomEdgeSlideListener;


    /**
     * The gesture-detector callbacks call these tap listeners. Double taps reach their listener
     * only for finger pointers.
     */
    private OnDoubleTapListener doubleTapListener;
    private OnSingleTapListener singleTapListener;


    /**
     * View whose events are interpreted. Its context supplies the preferences, the display density
     * and the gesture detector.
     */
    private View view;
    private View.OnTouchListener touchListener;
    /**
     * Created lazily on the first onTouchEvent, with this object as both the gesture listener and
     * the double-tap listener.
     */
    private GestureDetectorCompat mDetector;

    /**
     * View size cached in onWindowFocusChanged. It is passed to slide listeners as the length of
     * the edge being slid along.
     */
    private int width;
    private int height;

    /**
     * These are static, so every instance shares one set of bounds, and each onWindowFocusChanged
     * call overwrites them with its own view's size and density. Example: a 1080x1920 view at
     * density 3 gives LEFT_EDGE = TOP_EDGE = 90, RIGHT_EDGE = 990, BOTTOM_EDGE = 1830 and
     * MOVE_DISTANCE = 15.
     */
    public static int MOVE_DISTANCE;
    public static int LEFT_EDGE;
    public static int TOP_EDGE;
    public static int RIGHT_EDGE;
    public static int BOTTOM_EDGE;
    /**
     * Largest gap in milliseconds between the recorded downTime and a multi-finger lift for the
     * lift to count as a tap.
     */
    public static int TAP_TIME = 120;

    /**
     * Position of the current single-pointer down. onOneMove measures dx, dy and dist from it.
     */
    protected float downX;
    protected float downY;
    /**
     * Centroid of all tracked pointers when three, four or five fingers went down. The centroid
     * must move more than dp10 from it before a three-finger slide or a four-finger move begins.
     */
    protected float multiDownX;
    protected float multiDownY;

    /**
     * Ten density-independent pixels converted to screen pixels, the movement that ends a pending
     * multi-finger tap; at density 2 it is 20.
     */
    private float dp10;

    /**
     * Last position delivered through onOneMove.
     */
    protected float prevX;
    protected float prevY;

    /**
     * True between hover enter and hover exit. Any touch event clears it, so hover moves stop
     * until the next enter.
     */
    protected boolean hovering;

    /**
     * Time of the last single-pointer down, or of the last three- or four-finger down, used by the
     * multi-finger tap tests.
     */
    private long downTime;

    /**
     * Only the hover listener is attached to the view here; touch input arrives solely through
     * calls to onTouchEvent.
     */
    public GestureViewController(View view){
        this.view = view;
        init(view.getContext());
    }

    @SuppressLint("NewApi")
    private void init(final Context context){
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: with a display density of 2.75 this gives 27.5 pixels.
        dp10 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, context.getResources().getDisplayMetrics());
        // Read once here; handleTouchEvent checks this field before it writes the preference.
        usedStylus = prefs.getBoolean("PREF_USED_STYLUS", false);
        // OnHoverListener and getButtonState need API 14, so older devices get no hover or
        // stylus-button callbacks.
        if (androidVersion >= 14) {
            view.setOnHoverListener(new View.OnHoverListener() {
                @Override
                @SuppressLint("NewApi")
                public boolean onHover(View v, MotionEvent event) {
                    // The bit tested for each stylus button depends on the API level: the
                    // stylus-specific constants from 23 on, and the secondary and tertiary button
                    // bits before that.
                    final int button1Mask;
                    final int button2Mask;
                    if (androidVersion >= 23) {
                        button1Mask = MotionEvent.BUTTON_STYLUS_PRIMARY;
                        button2Mask = MotionEvent.BUTTON_STYLUS_SECONDARY;
                    } else {
                        button1Mask = MotionEvent.BUTTON_SECONDARY;
                        button2Mask = MotionEvent.BUTTON_TERTIARY;
                    }
                    final int changedButtons;
                    final int buttonState = event.getButtonState();
                    // These are the bits set now but not in the previous event, that is, buttons
                    // just pressed. Example: a previous state of 0 and a current state with the
                    // button1 bit set yields that bit, so button1Pressed and floatClick turn on.
                    // On the next hover event with the same state the change is 0, so the else
                    // branch calls onButton1Click once and clears button1Pressed.
                    changedButtons = ~oldButtonState & buttonState;
                    oldButtonState = buttonState;
                    if ((button1Mask & changedButtons) != 0) {
                        button1Pressed = true;
                        // floatClick stays true only until a touch event arrives, because
                        // handleTouchEvent clears it. A touch between the press and the next hover
                        // event therefore suppresses the click.
                        floatClick = true;
                    } else {
                        if (button1Pressed && floatClick && stylusListener != null) {
                            stylusListener.onButton1Click();
                        }
                        button1Pressed = false;
                    }
                    // Unlike button1, button2 is tested against the current state, so its click
                    // fires on the first hover event in which the bit is clear again.
                    if ((buttonState & button2Mask) != 0) {
                        button2Pressed = true;
                        floatClick = true;
                    } else {
                        if (button2Pressed && floatClick && stylusListener != null) {
                            stylusListener.onButton2Click();
                        }
                        button2Pressed = false;
                    }

                    // The hover position comes from pointer index 0 and is wrapped in a new
                    // Pointer with id 0 on every event.
                    Pointer pointer = new Pointer(0);
                    pointer.update(event, 0);
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_HOVER_ENTER: {
                            hovering = true;
                            if (hoverListener != null) {
                                hoverListener.onEnter(pointer);
                            }
                            break;
                        }
                        case MotionEvent.ACTION_HOVER_MOVE:
                            // Moves are passed on only after an enter, and not once a touch event
                            // has cleared hovering.
                            if (hoverListener != null && hovering) {
                                hoverListener.onMove(pointer);
                            }
                            break;

                        case MotionEvent.ACTION_HOVER_EXIT:
                            hovering = false;
                            if (hoverListener != null) {
                                hoverListener.onExit();
                            }
                            break;
                    }
                    // Returning false leaves the hover event unconsumed, so the view's own hover
                    // handling still runs.
                    return false;
                }
            });
        }
    }

    private boolean floatClick = false;
    /**
     * Snapshot taken with pointer.copy() at ACTION_DOWN. It is replayed into onOneDown at
     * ACTION_UP when the gesture has left single-pointer mode.
     */
    private Pointer downPointer;
    /**
     * Finger count at the last handled pointer-down, set back to 1 at ACTION_DOWN. ACTION_UP and
     * single-pointer moves return early while the current count is below it.
     */
    private int previousPCount = 0;
    /**
     * Gesture mode. Values 2 to 5 are set only when a listener for that finger count exists. The
     * value 1 is set at ACTION_DOWN, and also by a long press when a long-press-move listener is
     * set. reset sets it back to 0.
     */
    private int fingersInUse = 0;

    /**
     * Zone flags for the current single-pointer gesture. The else-if chain in onOneDown sets at
     * most one of them, and reset or onOneCancel clears them.
     */
    private boolean inTopLeftCorner = false; //fingersInUse = 1
    private boolean inTopRightCorner = false; //fingersInUse = 1
    private boolean inBottomRightCorner = false; //fingersInUse = 1
    private boolean inBottomLeftCorner = false; //fingersInUse = 1
    private boolean inLeftEdge = false; //fingersInUse = 1
    private boolean inTopEdge = false; //fingersInUse = 1
    private boolean inRightEdge = false; //fingersInUse = 1
    private boolean inBottomEdge = false; //fingersInUse = 1


    /**
     * Once the centroid has crossed dp10, one of these flags is set, and the other slide cannot
     * start until both flags are cleared.
     */
    protected boolean threeSlideVertical = false; //fingersInUse = 3
    protected boolean threeSlideHorizontal = false; //fingersInUse = 3
    /**
     * Positions of the first two tracked pointers when the second finger went down. A pending
     * two-finger tap is dropped once either finger moves more than dp10 on either axis from these
     * points.
     */
    protected Point downPoint1 = new Point(0, 0); //fingersInUse = 2
    protected Point downPoint2 = new Point(0, 0); //fingersInUse = 2
    /**
     * slide means an edge slide has begun; out means a corner or edge pull has begun. At most one
     * is set per gesture, because each start test requires both to be false.
     */
    private boolean slide = false; //fingersInUse = 1
    private boolean out = false; //fingersInUse = 1

    /**
     * Tracked pointers in the order their ids were first seen. No single entry is ever removed;
     * only ACTION_DOWN and reset clear the list. Entries 0 and 1 serve as the two fingers of a
     * two-finger gesture.
     */
    List<Pointer> pointers = new ArrayList<Pointer>();

    private boolean button1Pressed = false;
    private boolean button2Pressed = false;
    /**
     * Button state of the previous hover or touch event. Both handlers update it, so a change seen
     * by one of them is not seen again by the other.
     */
    private int oldButtonState;

    /**
     * Assigns placeholder listeners. Corner, edge and stylus-button clicks show a short toast
     * naming the spot, and every other callback assigned here is empty. Each assignment replaces
     * whatever listener that field held.
     */
    private void debug(){
        topLeftCornerClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Top Left clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        topRightCornerClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Top Right clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        bottomRightCornerClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Bottom Right clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        bottomLeftCornerClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Bottom Left clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };

        topLeftCornerPullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };
        topRightCornerPullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };
        bottomRightCornerPullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };
        bottomLeftCornerPullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };


        leftEdgeClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Left clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        leftEdgePullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };
        leftEdgeSlideListener = new OnSlideListener(){
            @Override
            public void onSlideStart(){}
            @Override
            public void onSlide(float pos, float max, float dist){}
            @Override
            public void onSlideFinish(){}
        };


        topEdgeClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Top clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        topEdgePullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };
        topEdgeSlideListener = new OnSlideListener(){
            @Override
            public void onSlideStart(){}
            @Override
            public void onSlide(float pos, float max, float dist){}
            @Override
            public void onSlideFinish(){}
        };


        rightEdgeClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Right clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        rightEdgePullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };
        rightEdgeSlideListener = new OnSlideListener(){
            @Override
            public void onSlideStart(){}
            @Override
            public void onSlide(float pos, float max, float dist){}
            @Override
            public void onSlideFinish(){}
        };


        bottomEdgeClickListener = new OnClickListener(){
            public boolean onClick(){
                Toast.makeText(view.getContext(), "Bottom clicked", Toast.LENGTH_SHORT).show();
                return true;
            }
        };
        bottomEdgePullListener = new OnPullListener(){
            @Override
            public void onPullStart(){}
            @Override
            public void onPull(float dist, float x, float y, float qx, float qy){}
            @Override
            public void onPullFinish(){}
        };
        bottomEdgeSlideListener = new OnSlideListener(){
            @Override
            public void onSlideStart(){}
            @Override
            public void onSlide(float pos, float max, float dist){}
            @Override
            public void onSlideFinish(){}
        };


        stylusListener = new OnStylusListener(){
            @Override
            public void onDown(Pointer pointer, boolean button2Pressed){}
            @Override
            public void onMove(Pointer pointer, boolean button2Pressed){}
            @Override
            public void onUp(Pointer pointer, boolean button2Pressed){}
            @Override
            public void onCancel(){}
            @Override
            public void onButton1Click(){
                Toast.makeText(view.getContext(), "Stylus Button 1 Clicked", Toast.LENGTH_SHORT).show();
            }
            @Override
            public void onButton2Click(){
                Toast.makeText(view.getContext(), "Stylus Button 2 Clicked", Toast.LENGTH_SHORT).show();
            }
        };
        eraserListener = new OnEraserListener(){
            @Override
            public void onDown(Pointer pointer){}
            @Override
            public void onMove(Pointer pointer){}
            @Override
            public void onUp(Pointer pointer){}
            @Override
            public void onCancel(){}
        };
        fingerListener = new OnFingerListener(){
            @Override
            public void onDown(Pointer pointer){}
            @Override
            public void onMove(Pointer pointer){}
            @Override
            public void onUp(Pointer pointer){}
            @Override
            public void onCancel(){}
        };
        twoFingerListener = new OnTwoFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers){
                if (pointers.size() < 2){ return;}
            }
            @Override
            public void onMove(List<Pointer> pointers){
                if (pointers.size() < 2){ return;}
            }
            @Override
            public void onUp(List<Pointer> pointers){
                if (pointers.size() < 2){ return;}
            }
            @Override
            public void onCancel(){
                if (pointers.size() < 2){ return;}
            }

            @Override
            public void onClick(List<Pointer> pointers) {

            }
        };
        threeFingerListener = new OnThreeFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers){
                if (pointers.size() < 3){ return;}
            }
            @Override
            public void onMove(List<Pointer> pointers){
                if (pointers.size() < 3){ return;}
            }
            @Override
            public void onUp(List<Pointer> pointers, boolean clicked){
                if (pointers.size() < 3){ return;}
            }
            @Override
            public void onCancel(){
                if (pointers.size() < 3){ return;}
            }
        };
        fourFingerListener = new OnFourFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers){
                if (pointers.size() < 4){ return;}
            }
            @Override
            public void onMove(List<Pointer> pointers){
                if (pointers.size() < 4){ return;}
            }
            @Override
            public void onUp(List<Pointer> pointers, boolean clicked){
                if (pointers.size() < 4){ return;}
            }
            @Override
            public void onCancel(){
                if (pointers.size() < 4){ return;}
            }
        };
        fiveFingerListener = new OnFiveFingerListener(){
            @Override
            public void onDown(List<Pointer> pointers){
                if (pointers.size() < 5){ return;}
            }
            @Override
            public void onMove(List<Pointer> pointers){
                if (pointers.size() < 5){ return;}
            }
            @Override
            public void onUp(List<Pointer> pointers){
                if (pointers.size() < 5){ return;}
            }
            @Override
            public void onCancel(){
                if (pointers.size() < 5){ return;}
            }
        };
    }

    //this gives events from external hardware such as mice
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Check that the event is a scroll coming from a mouse.
        if (mouseScrollListener != null && event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE && event.getAction() == MotionEvent.ACTION_SCROLL) {

            // The Pointer found for the id at index 0 is reused; if there is none, a new Pointer
            // is appended to pointers.
            int id = event.getPointerId(0);
            Pointer pointer = getPointerFromPointerId(id);
            if (pointer == null){
                pointer = new Pointer(id);
                pointers.add(pointer);
            }
            // The vertical scroll axis goes in the first float argument and the horizontal axis in
            // the second. Returning true marks the event as consumed.
            mouseScrollListener.onScroll(pointer, event.getAxisValue(MotionEvent.AXIS_VSCROLL), event.getAxisValue(MotionEvent.AXIS_HSCROLL));
            return true;
        }
        return false;
    }

    /**
     * Recomputes the bounds from the current view size the same way whether focus was gained or
     * lost. A 30 dp band along each side forms the edge zones, and 5 dp is the movement threshold.
     * A view of size 0 at this point gives RIGHT_EDGE and BOTTOM_EDGE equal to minus the band
     * width.
     */
    public void onWindowFocusChanged(boolean inFocus) {
        width = view.getWidth();
        height = view.getHeight();
        float edgeSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, view.getResources().getDisplayMetrics());
        MOVE_DISTANCE = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, view.getResources().getDisplayMetrics());
        // Corners are where two bands overlap; for example, the top-left corner needs x <
        // LEFT_EDGE and y < TOP_EDGE.
        TOP_EDGE = LEFT_EDGE = (int) edgeSize;
        RIGHT_EDGE = (int) (width - edgeSize);
        BOTTOM_EDGE = (int) (height - edgeSize);
    }

    /**
     * Wraps a standard View.OnClickListener as the single-tap listener, replacing any single-tap
     * listener set before, and reports every confirmed single tap as handled.
     */
    public void setOnClickListener(final View.OnClickListener listener){
        setOnSingleTapListener(new OnSingleTapListener() {
            @Override
            public boolean singleTap(MotionEvent e) {
                listener.onClick(view);
                return true;
            }
        });
    }

    /**
     * This listener sees each event first. When it returns true, no gesture processing happens for
     * that event.
     */
    public void setOnTouchListener(View.OnTouchListener listener){
        this.touchListener = listener;
    }

    /**
     * Always returns true, so the view consumes every touch event it forwards here.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (touchListener != null && touchListener.onTouch(view, event)){
            return true;
        }

        if (mDetector == null) {
            mDetector = new GestureDetectorCompat(view.getContext(), this);
            mDetector.setOnDoubleTapListener(this);
        }
        // Stylus events always reach handleTouchEvent, judged by the tool type at index 0. Other
        // events reach it only when the detector returns false. The detector returns true when one
        // of this class's callbacks, such as onScroll or onDoubleTap, reports the event handled,
        // and that event then skips pointer tracking.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS || !mDetector.onTouchEvent(event)) {
               handleTouchEvent(event);
        }
        return true;
    }

    /**
     * Returning false keeps the detector from claiming the down event, so ACTION_DOWN still
     * reaches handleTouchEvent.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    /**
     * Flings are not used. Returning false lets those events reach handleTouchEvent.
     */
    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Only the first pointer's tool type decides whether a double tap counts; double taps from
        // non-finger pointers return false.
        Pointer pointer = new Pointer(0);
        pointer.update(event, 0);
        if (pointer.isFinger() && doubleTapListener != null){
            return doubleTapListener.doubleTap(event);
        }
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        Pointer pointer = new Pointer(0);
        pointer.update(event, 0);
        // Unlike double taps, single taps are forwarded whatever the tool type.
        if (singleTapListener != null){
            return singleTapListener.singleTap(event);
        }
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
        // Forwarded unchanged when a show-press listener is set.
        if (onShowPressListener != null){
            onShowPressListener.onShowPress(event);
        }
    }

    /**
     * longpressMove records whether the long-press-move listener accepted the drag. longpressed
     * marks that a long press happened and was not used up as an edge click. It lets
     * long-press-gated slides and pulls start, and it sends moves to the long-press-move listener.
     */
    private boolean longpressMove = false;
    private boolean longpressed = false;
    /**
     * Checks the edges in the order right, left, bottom, top using the raw event position, so a
     * press in a corner band is judged by the right or left edge first. An edge click that needs a
     * long press fires here and clears longpressed. A slide or pull that needs one returns with
     * longpressed still true, so onOneMove can start it once the pointer moves past MOVE_DISTANCE.
     */
    @Override
    public void onLongPress(MotionEvent event) {
        longpressMove = false;
        longpressed = true;
        if (event.getX() > RIGHT_EDGE){
            if (rightEdgeClickRequiresLongpress && rightEdgeClickListener != null){
                rightEdgeClickListener.onClick();
                longpressed = false;
                return;
            }
            if (rightEdgeSlideRequiresLongpress && rightEdgeSlideListener != null){
                return;
            }
            if (rightEdgePullRequiresLongpress && rightEdgePullListener != null){
                return;
            }
        }
        if (event.getX() < LEFT_EDGE){
            if (leftEdgeClickRequiresLongpress && leftEdgeClickListener != null){
                leftEdgeClickListener.onClick();
                longpressed = false;
                return;
            }
            if (leftEdgeSlideRequiresLongpress && leftEdgeSlideListener != null){
                return;
            }
            if (leftEdgePullRequiresLongpress && leftEdgePullListener != null){
                return;
            }
        }
        if (event.getY() > BOTTOM_EDGE){
            if (bottomEdgeClickRequiresLongpress && bottomEdgeClickListener != null){
                bottomEdgeClickListener.onClick();
                longpressed = false;
                return;
            }
            if (bottomEdgeSlideRequiresLongpress && bottomEdgeSlideListener != null){
                return;
            }
            if (bottomEdgePullRequiresLongpress && bottomEdgePullListener != null){
                return;
            }
        }
        if (event.getY() < TOP_EDGE){
            if (topEdgeClickRequiresLongpress && topEdgeClickListener != null){
                topEdgeClickListener.onClick();
                longpressed = false;
                return;
            }
            if (topEdgeSlideRequiresLongpress && topEdgeSlideListener != null){
                return;
            }
            if (topEdgePullRequiresLongpress && topEdgePullListener != null){
                return;
            }
        }
        // Away from the edges, the long-press-move listener is offered the pointer first, and this
        // puts the controller into single-pointer mode. If that listener returns true, the plain
        // long-press listener is skipped, and later moves and the lift outside any zone go to it
        // instead of the tool listeners.
        Pointer pointer = new Pointer(0);
        pointer.update(event, 0);
        if (longpressMoveListener!= null) {
            fingersInUse = 1;
            longpressMove =longpressMoveListener.onDown(pointer);
        }
        if (pointer.isFinger() && longpressListener != null && !longpressMove){
            longpressListener.longpress(event);
        }
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float dx, float dy) {
        // Only mouse drags are treated as pans. Finger and stylus scrolls return false and flow
        // through handleTouchEvent.
        if (mouseScrollListener != null && event1.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE){
            int id = event1.getPointerId(0);
            Pointer pointer = getPointerFromPointerId(id);
            if (pointer == null){
                pointer = new Pointer(id);
                pointers.add(pointer);
            }
            // A drag with any mouse button held on either event is not a pan, so it returns false
            // and is handled as an ordinary stroke. Below API 14 the button state is not read, and
            // every mouse drag pans.
            boolean ignoreScroll = false;
            if (androidVersion >= 14) {
                ignoreScroll |= (event1.getButtonState() != 0);
                ignoreScroll |= (event2.getButtonState() != 0);
            }
            if (!ignoreScroll){
                // Cancels the single-pointer stroke begun at the down, then passes on the
                // detector's scroll distances, which are the previous position minus the current
                // one.
                onOneCancel(pointer);
                mouseScrollListener.onPan(pointer, dx, dy);
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors PREF_USED_STYLUS as read in init.
     */
    private boolean usedStylus = false;

    /**
     * Upper bound on how many historical samples are replayed per single-pointer move. A value of
     * 0 or less replays only the current position.
     */
    public int historySize = 5;

    /**
     * Core state machine for pointer input. Each pointer index of the event updates its tracked
     * Pointer. Pointer-down and pointer-up are acted on only when every pointer of the event is
     * tracked. The other actions drive single-pointer or multi-finger handling, depending on
     * pointerCount and fingersInUse.
     */
    @SuppressLint("NewApi")
    public void handleTouchEvent(MotionEvent event) {
        // A touch ends any hover and cancels a stylus-button click still pending from the hover
        // handler.
        hovering = false;
        floatClick = false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN){
            // A new gesture starts with an empty list, so pointers left over from an earlier
            // gesture whose end was not seen are not counted.
            pointers.clear();
        }


        // Here button1Pressed is true only on the event in which the secondary button bit first
        // appears. button2Pressed follows the tertiary bit for as long as it is held, and it is
        // passed to the stylus callbacks.
        if (androidVersion >= 14) {
            final int changedButtons;
            final int buttonState = event.getButtonState();
            changedButtons = ~oldButtonState & buttonState;
            oldButtonState = buttonState;
            if ((changedButtons & MotionEvent.BUTTON_SECONDARY) != 0) {
                button1Pressed = true;

            } else {
                button1Pressed = false;
            }
            if ((buttonState & MotionEvent.BUTTON_TERTIARY) != 0) {
                button2Pressed = true;
            } else {
                button2Pressed = false;
            }
        }
        int pointerCount = event.getPointerCount();
        // Index of the last pointer. Multi-finger moves and cancels act only at this index, so
        // they run once per event, after every Pointer has been updated.
        int pointerCount2 = pointerCount - 1;


        for (int index = 0; index < pointerCount; ++index) {
            // Example: a second finger going down at index 1 reports 0x105, which reduces to 5,
            // ACTION_POINTER_DOWN.
            action = action & 255; // keep the action code, drop the pointer index bits

            int id = event.getPointerId(index);
            // Pointers are matched by id rather than by index, because indices shift as fingers
            // lift.
            Pointer pointer = getPointerFromPointerId(id);
            if (pointer == null) {
                pointer = new Pointer(id);
                pointers.add(pointer);
            }

           pointer.update(event, index);
            // Records in the preferences that a stylus has been used.
            if (!usedStylus && pointer.isStylus()){
                prefs.edit().putBoolean("PREF_USED_STYLUS", true).commit();
            }

            // A lone pointer reported as pointer-down or pointer-up is treated as a plain down or
            // up.
            if (pointerCount == 1) {
                if (action == MotionEvent.ACTION_POINTER_DOWN) {
                    action = MotionEvent.ACTION_DOWN;
                } else if (action == MotionEvent.ACTION_POINTER_UP) {
                    action = MotionEvent.ACTION_UP;
                }
            }

            // Values above 4 here include pointer-down (5) and pointer-up (6). They are acted on
            // only when the event's pointer count equals the size of the tracked list. A new
            // finger is appended when its index is reached, so for a second finger at index 1 the
            // test first passes at that index. Lifted fingers stay in the list, so pointer events
            // after a lift have unequal counts and fall to the else branch, where no case matches
            // them.
            if (action > 4 && pointerCount == pointers.size()) {
                if (fingersInUse == 1){
                    // A second finger ends any single-pointer stroke through the tool's cancel
                    // callback before the multi-finger mode starts.
                    onOneCancel(pointer);
                }
                switch(action){
                    case MotionEvent.ACTION_POINTER_DOWN:
                        longpressed = false;
                        switch(pointerCount){
                            case 2:
                                if (twoFingerListener != null) {
                                    fingersInUse = 2;
                                    Pointer pointer1 = pointers.get(0);
                                    Pointer pointer2 = pointers.get(1);
                                    downPoint1 = new Point(pointer1.x, pointer1.y);
                                    downPoint2 = new Point(pointer2.x, pointer2.y);
                                    // The two-finger onDown is held back until a finger moves more
                                    // than dp10, so a short, still touch can be reported as a
                                    // click instead.
                                    twoFingerClick = true;
                                }
                                break;
                            case 3:
                                // Three-finger mode starts if any of its three listeners exists.
                                // The slide flags are cleared so that the first dp10 of centroid
                                // movement decides between a horizontal slide, a vertical slide
                                // and plain three-finger moves.
                                if (threeFingerListener != null || threeFingerSlideHorizontalListener != null || threeFingerSlideVerticalListener != null) {
                                    fingersInUse = 3;
                                    multiDownX = getAverageX(pointers);
                                    multiDownY = getAverageY(pointers);
                                    threeSlideHorizontal = false;
                                    threeSlideVertical = false;
                                    threeFingerClick = true;
                                    if (threeFingerListener != null) {
                                        threeFingerListener.onDown(pointers);
                                        downTime = System.currentTimeMillis();
                                    }
                                }
                                break;
                            case 4:
                                if (fourFingerListener != null){
                                    fingersInUse = 4;
                                    multiDownX = getAverageX(pointers);
                                    multiDownY = getAverageY(pointers);
                                    downTime = System.currentTimeMillis();
                                    fourFingerClick = true;
                                    fourFingerListener.onDown(pointers);
                                }
                                break;
                            case 5:
                                if (fiveFingerListener != null){
                                    fingersInUse = 5;
                                    multiDownX = getAverageX(pointers);
                                    multiDownY = getAverageY(pointers);
                                    fiveFingerListener.onDown(pointers);
                                }
                                break;
                        }
                        // Set even when no listener took the new finger count.
                        previousPCount = pointerCount;
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        longpressed = false;
                        switch(pointerCount){
                            case 2:
                                if (twoFingerListener != null && fingersInUse == 2){
                                    // The two-finger tap test uses downTime as last set, either at
                                    // the first finger's ACTION_DOWN or at an earlier three- or
                                    // four-finger down. Example with TAP_TIME 120: the first
                                    // finger lands at t = 0 and the second soon after. A lift at t
                                    // = 100, with neither finger having moved dp10, gives onClick
                                    // and reset; a lift at t = 150 gives onUp.
                                    if (twoFingerClick && System.currentTimeMillis() - downTime < TAP_TIME){
                                        twoFingerListener.onClick(pointers);
                                        reset();
                                    }else{
                                        twoFingerListener.onUp(pointers);
                                    }
                                }
                                break;
                            case 3:
                                if (fingersInUse == 3){
                                    // An active slide is finished through its own listener.
                                    // Otherwise the three-finger listener learns whether the touch
                                    // was a tap, meaning no slide started and the lift came within
                                    // TAP_TIME of the three-finger down.
                                    if (threeFingerSlideHorizontalListener != null && threeSlideHorizontal){
                                        threeFingerSlideHorizontalListener.onUp();
                                    }else if (threeFingerSlideVerticalListener != null && threeSlideVertical){
                                        threeFingerSlideVerticalListener.onUp();
                                    }else{
                                        if (threeFingerListener != null){
                                            threeFingerListener.onUp(pointers, threeFingerClick && (System.currentTimeMillis() - downTime < TAP_TIME));
                                            threeFingerClick = false;
                                        }
                                    }
                                }
                                break;
                            case 4:
                                if (fourFingerListener != null && fingersInUse == 4){
                                    // A four-finger lift counts as a tap when the centroid stayed
                                    // within dp10 and the lift came within TAP_TIME of the
                                    // four-finger down.
                                    fourFingerListener.onUp(pointers, fourFingerClick && (System.currentTimeMillis() - downTime < TAP_TIME));
                                    fourFingerClick = false;
                                }
                                break;
                            case 5:
                                if (fiveFingerListener != null && fingersInUse == 5){
                                    fiveFingerListener.onUp(pointers);
                                }
                                break;

                        }
                        break;
                }
            }else {
                switch (action) {
                    case 0:
                        // A new gesture: all zone and mode state is cleared before the down is
                        // recorded.
                        reset();

                        floatClick = false;
                        downX = pointer.x;
                        downY = pointer.y;
                        downPointer = pointer.copy();
                        downTime = System.currentTimeMillis();
                        onOneDown(downPointer);
                        fingersInUse = 1;
                        previousPCount = 1;
                        break;
                    case 1:
                        if (pointerCount < previousPCount){return;} // There's some weird stuff, this might not be needed
                        // When the gesture is no longer in single-pointer mode, the recorded down
                        // is sent again first, so the single-pointer listeners get a down before
                        // this up.
                        if (fingersInUse != 1){
                            onOneDown(downPointer);
                        }
                        onOneUp(pointer);
                        // Returns to idle mode and empties the pointer list after the up.
                        reset();
                        break;
                    case 2:
                        // Single-pointer moves are processed only when the one remaining pointer
                        // has id 0.
                        if (pointerCount == 1 && id == 0) {
                            if (pointerCount < previousPCount) {return;} // There's some weird stuff, this might not be needed
                            // Historical samples are thinned to about historySize calls, and the
                            // loop always ends on the current position. Example: 12 samples with
                            // historySize 5 give increment 12 / 5 + 1 = 3, so j runs 0, 3, 6, 9,
                            // 12. Samples 0, 3, 6 and 9 are replayed, and j = 12 uses the current
                            // position, five onOneMove calls in all. With 10 samples j goes 0, 3,
                            // 6, 9, then jumps to 10 instead of 12.
                            if (historySize > 0){
                                int size = event.getHistorySize();
                                int increment = 1;
                                if (size > historySize) {
                                    increment = size / historySize + 1;
                                }
                                for (int j = 0; j < size + 1; j = (j < size && j + increment > size) ? size : j + increment) {
                                    if (j == size) {
                                        pointer.update(event, index);
                                    } else {
                                        pointer.updateFromHistory(event, index, j);
                                    }

                                    // Moves are passed on only in single-pointer mode.
                                    if (fingersInUse == 1){
                                        onOneMove(pointer);
                                    }
                                }
                            }else {
                                pointer.update(event, index);
                                if (fingersInUse == 1) {
                                    onOneMove(pointer);
                                }
                            }

                        } else if (pointerCount > 1 && index == pointerCount2) {

                            // Centroid of every tracked pointer, computed once per event.
                            float middleX = getAverageX(pointers);
                            float middleY = getAverageY(pointers);

                                switch(pointerCount){
                                    case 2:
                                        if (fingersInUse == 2 && twoFingerListener != null) {
                                            Pointer pointer1 = pointers.get(0);
                                            Pointer pointer2 = pointers.get(1);

                                            //THIS IS expensive, TRY and PUT UNDER FALSE TWOFINGER CASE
                                            if (twoFingerClick && (Math.abs(pointer1.x - downPoint1.x) > dp10 || Math.abs(pointer1.y - downPoint1.y) > dp10
                                                    || Math.abs(pointer2.x - downPoint2.x) > dp10 || Math.abs(pointer2.y - downPoint2.y) > dp10)) {
                                                twoFingerClick = false;
                                                twoFingerListener.onDown(pointers);
                                            }

                                            // After the first dp10 of movement, every move event
                                            // goes to onMove; while the click is still pending,
                                            // nothing is sent.
                                            if (!twoFingerClick) {
                                                twoFingerListener.onMove(pointers);
                                            }
                                        }
                                        break;
                                    // Cases 5, 4 and 3 fall through when their mode is not active,
                                    // so five touching fingers can still drive four- or
                                    // three-finger handling if that mode was the one entered.
                                    case 5:
                                        if (fingersInUse == 5 && fiveFingerListener != null) {
                                            fiveFingerListener.onMove(pointers);
                                            break;
                                        }
                                        // otherwise falls through to the four finger handling
                                    case 4:
                                        if (fingersInUse == 4 && fourFingerListener != null) {
                                            // The four-finger onDown waits until the centroid
                                            // moves more than dp10 from multiDownX, multiDownY;
                                            // after that, onMove follows on every event.
                                            if (fourFingerClick && (Math.abs(middleX - multiDownX) > dp10 || Math.abs(middleY - multiDownY) > dp10
                                                    || Math.abs(middleX - multiDownX) > dp10 || Math.abs(middleY - multiDownY) > dp10)) {
                                                fourFingerClick = false;
                                                fourFingerListener.onDown(pointers);
                                            }
                                            if (!fourFingerClick) {
                                                fourFingerListener.onMove(pointers);
                                            }
                                            break;
                                        }
                                        // otherwise falls through to the three finger handling
                                    case 3:
                                        if (fingersInUse == 3){
                                            // Horizontal is tested first, so when the centroid
                                            // passes dp10 on both axes in the same event, the
                                            // horizontal slide wins. Example with dp10 = 20: a
                                            // centroid 25 px right and 5 px down of its start
                                            // begins the horizontal slide, and later vertical
                                            // movement also goes to that slide's onMove.
                                            if (!threeSlideVertical && !threeSlideHorizontal && threeFingerSlideHorizontalListener != null && (Math.abs(middleX - multiDownX) > dp10)){
                                                threeSlideHorizontal = true;
                                                threeFingerClick = false;
                                                threeFingerSlideHorizontalListener.onDown(middleX, middleY);
                                            }
                                            if (!threeSlideHorizontal && !threeSlideVertical && threeFingerSlideVerticalListener != null && (Math.abs(middleY - multiDownY) > dp10)){
                                                threeSlideVertical = true;
                                                threeFingerClick = false;
                                                threeFingerSlideVerticalListener.onDown(middleX, middleY);
                                            }

                                            // With no slide active, three-finger moves go to the
                                            // three-finger listener, however far the centroid
                                            // travels, unless a slide listener claimed them.
                                            if (threeFingerSlideHorizontalListener != null && threeSlideHorizontal){
                                                threeFingerSlideHorizontalListener.onMove(middleX, middleY);
                                            } else if (threeFingerSlideVerticalListener != null && threeSlideVertical){
                                                threeFingerSlideVerticalListener.onMove(middleX, middleY);
                                            } else {
                                                if (threeFingerListener != null) {
                                                    threeFingerListener.onMove(pointers);
                                                }
                                            }
                                        }
                                        break;
                                }

                        }
                        break;
                    // ACTION_CANCEL is handled once, at the last index, by the cancel of whichever
                    // mode is active. In idle or single-pointer mode, or in two-, four- or
                    // five-finger mode without a listener, it cancels the single-pointer stroke of
                    // the last pointer. State is not reset here; the next ACTION_DOWN does that.
                    case 3:
                        if (index == pointerCount2) {
                            if (fingersInUse == 2 && twoFingerListener != null) {
                                twoFingerListener.onCancel();
                            } else if (fingersInUse == 3 && threeSlideHorizontal && threeFingerSlideHorizontalListener != null) {
                                threeFingerSlideHorizontalListener.onCancel();
                            } else if (fingersInUse == 3 && threeSlideVertical && threeFingerSlideVerticalListener != null) {
                                threeFingerSlideVerticalListener.onCancel();
                            } else if (fingersInUse == 3) {
                                if (threeFingerListener != null) {
                                    threeFingerListener.onCancel();
                                }
                            } else if (fingersInUse == 4 && fourFingerListener != null) {
                                fourFingerListener.onCancel();
                            } else if (fingersInUse == 5 && fiveFingerListener != null) {
                                fiveFingerListener.onCancel();
                            } else {
                                onOneCancel(pointer);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Pending-tap flags, set at the pointer-down for their finger count. Movement past dp10 or a
     * started three-finger slide clears them. The three- and four-finger flags are also cleared
     * once their lift is reported, and reset clears twoFingerClick.
     */
    private boolean twoFingerClick;
    private boolean threeFingerClick;
    private boolean fourFingerClick;

    /**
     * Returns to idle: empties the pointer list and clears zone, slide, pull, long-press and
     * two-finger-tap state. threeFingerClick, fourFingerClick, downPointer and the button flags
     * are left as they are; the first two are set again at their own pointer-down.
     */
    private void reset(){
        pointers.clear();
        inTopLeftCorner = false;
        inTopRightCorner = false;
        inBottomRightCorner = false;
        inBottomLeftCorner = false;
        inLeftEdge = false;
        inTopEdge = false;
        inRightEdge = false;
        inBottomEdge = false;
        slide = false;
        threeSlideVertical = false;
        threeSlideHorizontal = false;
        out = false;
        longpressed = false;
        twoFingerClick = false;
        fingersInUse = 0;
    }


    /**
     * Mean x of the given pointers, or 0 for an empty list; for example, x values 100, 200 and 300
     * give 200.
     */
    private float getAverageX(List<Pointer> pointers){
        float xTotal = 0;
        float count = 0;
        for (Pointer e: pointers){
            xTotal += e.x;
            count++;
        }
        if (count > 0) {
            return xTotal / count;
        }
        return 0;
    }

    /**
     * Mean y, computed the same way as getAverageX, with 0 for an empty list.
     */
    private float getAverageY(List<Pointer> pointers){
        float yTotal = 0;
        float count = 0;
        for (Pointer e: pointers){
            yTotal += e.y;
            count++;
        }
        if (count > 0) {
            return yTotal / count;
        }
        return 0;
    }

    /**
     * Linear search by id, locked on both this object and the list. A null result tells the caller
     * to append a new Pointer.
     */
    private synchronized Pointer getPointerFromPointerId(int id){
        synchronized (pointers){
            for (Pointer e: pointers){
                if (e.id == id){
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * The zone down hooks only raise the flag that onOneMove and onOneUp test.
     */
    public void onTopLeftCornerDown(){
        inTopLeftCorner = true;
    }

    /**
     * Empty; onOneMove handles corner and edge movement itself.
     */
    public void onTopLeftCornerMove(float x, float y){
    }

    public void onTopRightCornerDown(){
        inTopRightCorner = true;
    }

    public void onTopRightCornerMove(float x, float y){
    }

    public void onBottomRightCornerDown(){
        inBottomRightCorner = true;
    }

    public void onBottomRightCornerMove(float x, float y){
    }

    public void onBottomLeftCornerDown(){
        inBottomLeftCorner = true;
    }

    public void onBottomLeftCornerMove(float x, float y){
    }


    public void onLeftEdgeDown(){
        inLeftEdge = true;
    }

    public void onLeftEdgeMove(float x, float y){
    }

    public void onTopEdgeDown(){
        inTopEdge = true;
    }

    public void onTopEdgeMove(float x, float y){
    }

    public void onRightEdgeDown(){
        inRightEdge = true;
    }

    public void onRightEdgeMove(float x, float y){
    }

    public void onBottomEdgeDown(){
        inBottomEdge = true;
    }

    public void onBottomEdgeMove(float x, float y){
    }






    /**
     * Picks one target for a new single-pointer gesture. Corners come first, then edges in the
     * order left, top, right, bottom, and only zones with at least one listener count. Any other
     * down starts a stroke with the stylus, eraser or finger listener, chosen by the pointer's
     * tool. Example with a 90 px band: a down at (10, 10) with only a left-edge listener set skips
     * the top-left corner and lands on the left edge.
     */
    public void onOneDown(Pointer pointer){
        // A long press from an earlier contact must not carry over into this gesture.
        longpressed = false;

        float x = pointer.x;
        float y = pointer.y;
        if ((topLeftCornerClickListener != null || topLeftCornerPullListener != null) && x < LEFT_EDGE && y < TOP_EDGE){//check corners
            onTopLeftCornerDown();
        }else if ((topRightCornerClickListener != null || topRightCornerPullListener != null) && x > RIGHT_EDGE && y < TOP_EDGE){
            onTopRightCornerDown();
        }else if ((bottomRightCornerClickListener != null || bottomRightCornerPullListener != null) && x > RIGHT_EDGE && y > BOTTOM_EDGE){
            onBottomRightCornerDown();
        }else if ((bottomLeftCornerClickListener != null || bottomLeftCornerPullListener != null) && x < LEFT_EDGE && y > BOTTOM_EDGE){
            onBottomLeftCornerDown();
        }else {//check edges
            if ((leftEdgeClickListener != null || leftEdgePullListener != null || leftEdgeSlideListener != null) && x < LEFT_EDGE) {
                onLeftEdgeDown();
            } else if ((topEdgeClickListener != null || topEdgePullListener != null || topEdgeSlideListener != null) && y < TOP_EDGE) {
                onTopEdgeDown();
            } else if ((rightEdgeClickListener != null || rightEdgePullListener != null || rightEdgeSlideListener != null) && x > RIGHT_EDGE) {
                onRightEdgeDown();
            } else if ((bottomEdgeClickListener != null || bottomEdgePullListener != null || bottomEdgeSlideListener != null) && y > BOTTOM_EDGE) {
                onBottomEdgeDown();
            }else{
                //if in no corner or edge, draw
                if (pointer.isStylus() && stylusListener != null) {
                    // Stylus is tested before eraser. The finger listener also receives stylus or
                    // eraser pointers whose own listener is not set.
                    stylusListener.onDown(pointer, button2Pressed);
                } else if (pointer.isEraser() && eraserListener != null) {
                    eraserListener.onDown(pointer);
                } else if (fingerListener != null){
                    fingerListener.onDown(pointer);
                }
            }
        }
        downX = x;
        downY = y;
    }


    /**
     * All of these start true, and nothing in this class changes them. Edge slides and pulls can
     * therefore start only after onLongPress has set longpressed, and edge clicks fire from
     * onLongPress rather than from onOneUp.
     */
    private boolean rightEdgeSlideRequiresLongpress = true;
    private boolean leftEdgeSlideRequiresLongpress = true;
    private boolean topEdgeSlideRequiresLongpress = true;
    private boolean bottomEdgeSlideRequiresLongpress = true;

    private boolean rightEdgePullRequiresLongpress = true;
    private boolean leftEdgePullRequiresLongpress = true;
    private boolean topEdgePullRequiresLongpress = true;
    private boolean bottomEdgePullRequiresLongpress = true;

    private boolean rightEdgeClickRequiresLongpress = true;
    private boolean leftEdgeClickRequiresLongpress = true;
    private boolean topEdgeClickRequiresLongpress = true;
    private boolean bottomEdgeClickRequiresLongpress = true;

    /**
     * Continues a single-pointer gesture according to the zone flag chosen at the down. Corners
     * start a pull on movement in any direction past MOVE_DISTANCE. Edges start a slide on
     * movement along the edge or a pull on movement across it, and the slide is tested first. Pull
     * distances subtract MOVE_DISTANCE and clamp at 0: with MOVE_DISTANCE 15, a corner pointer 40
     * px from its down point reports 25. Outside every zone, the move goes to a claimed long-press
     * drag, else to the tool listener.
     */
    public void onOneMove(Pointer pointer){

        float dx = pointer.x - downX;
        float dy = pointer.y - downY;

        float dist = UsefulMethods.dist(downX, downY, pointer.x, pointer.y);
        if (inTopLeftCorner){
            if (dist > MOVE_DISTANCE && !out){
                out = true;
                if (topLeftCornerPullListener != null){
                    topLeftCornerPullListener.onPullStart();
                }
            }
            if (out && topLeftCornerPullListener != null){
                topLeftCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        }else if (inTopRightCorner){
            if (dist > MOVE_DISTANCE && !out){
                out = true;
                if (topRightCornerPullListener != null){
                    topRightCornerPullListener.onPullStart();
                }
            }
            if (out && topRightCornerPullListener != null){
                topRightCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        }else if (inBottomRightCorner){
            if (dist > MOVE_DISTANCE && !out){
                out = true;
                if (bottomRightCornerPullListener != null){
                    bottomRightCornerPullListener.onPullStart();
                }
            }
            if (out && bottomRightCornerPullListener != null){
                bottomRightCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        }else if (inBottomLeftCorner){
            if (dist > MOVE_DISTANCE && !out){
                out = true;
                if (bottomLeftCornerPullListener != null){
                    bottomLeftCornerPullListener.onPullStart();
                }
            }
            if (out && bottomLeftCornerPullListener != null){
                bottomLeftCornerPullListener.onPull(dist - MOVE_DISTANCE < 0 ? 0 : dist - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        } else if (inLeftEdge){
            // Left edge: vertical movement slides and horizontal movement pulls. The slide reports
            // the current y, the view height and the signed y offset from the down point.
            if (!slide && !out && leftEdgeSlideListener != null && Math.abs(dy) > MOVE_DISTANCE && (!leftEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                leftEdgeSlideListener.onSlideStart();
            }
            if (!slide && !out && leftEdgePullListener != null && Math.abs(dx) > MOVE_DISTANCE && (!leftEdgePullRequiresLongpress || longpressed)){
                out = true;
                leftEdgePullListener.onPullStart();
            }

            if (slide){
                leftEdgeSlideListener.onSlide(pointer.y, height, dy);
            }else if (out){
                // The pull distance is the rightward offset; moving left, back toward the edge,
                // gives 0.
                leftEdgePullListener.onPull(dx - MOVE_DISTANCE < 0 ? 0 : dx - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        }else if (inTopEdge){
            // Top edge: horizontal movement slides and downward movement pulls. The slide reports
            // the current x and the view width.
            if (!slide && !out && topEdgeSlideListener != null && Math.abs(dx) > MOVE_DISTANCE && (!topEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                topEdgeSlideListener.onSlideStart();
            }
            if (!slide && !out && topEdgePullListener != null && Math.abs(dy) > MOVE_DISTANCE && (!topEdgePullRequiresLongpress || longpressed)){
                out = true;
                topEdgePullListener.onPullStart();
            }

            if (slide){
                topEdgeSlideListener.onSlide(pointer.x, width, dx);
            }else if (out){
                topEdgePullListener.onPull(dy - MOVE_DISTANCE < 0 ? 0 : dy - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        }else if (inRightEdge){
            if (!slide && !out && rightEdgeSlideListener != null && Math.abs(dy) > MOVE_DISTANCE && (!rightEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                rightEdgeSlideListener.onSlideStart();
            }
            if (!slide && !out && rightEdgePullListener != null && Math.abs(dx) > MOVE_DISTANCE && (!rightEdgePullRequiresLongpress || longpressed)){
                out = true;
                rightEdgePullListener.onPullStart();
            }

            if (slide){
                rightEdgeSlideListener.onSlide(pointer.y, height, dy);
            }else if (out){
                // Right-edge pulls measure leftward movement, so -dx is used; for example, dx =
                // -50 with MOVE_DISTANCE 15 reports 35.
                rightEdgePullListener.onPull(-dx - MOVE_DISTANCE < 0 ? 0 : -dx - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        }else if (inBottomEdge){
            if (!slide && !out && bottomEdgeSlideListener != null && Math.abs(dx) > MOVE_DISTANCE && (!bottomEdgeSlideRequiresLongpress || longpressed)){
                slide = true;
                bottomEdgeSlideListener.onSlideStart();
            }
            if (!slide && !out && bottomEdgePullListener != null && Math.abs(dy) > MOVE_DISTANCE && (!bottomEdgePullRequiresLongpress || longpressed)){
                out = true;
                bottomEdgePullListener.onPullStart();
            }

            if (slide){
                bottomEdgeSlideListener.onSlide(pointer.x, width, dx);
            }else if (out){
                // Bottom-edge pulls measure upward movement, using -dy.
                bottomEdgePullListener.onPull(-dy - MOVE_DISTANCE < 0 ? 0 : -dy - MOVE_DISTANCE, downX, downY, pointer.x, pointer.y);
            }
        }else{
            // A claimed long-press drag takes priority over the tool listeners.
            if (longpressed && longpressMoveListener != null && longpressMove) {
                longpressMoveListener.onMove(pointer);
            } else if (pointer.isStylus() && stylusListener != null) {
                stylusListener.onMove(pointer, button2Pressed);
            } else if (pointer.isEraser() && eraserListener != null) {
                eraserListener.onMove(pointer);
            } else if (fingerListener != null) {
                fingerListener.onMove(pointer);
            }
        }
        prevX = pointer.x;
        prevY = pointer.y;
    }

    /**
     * Ends a single-pointer gesture. A corner reports a click if no pull started, and otherwise
     * the pull's finish. An edge reports a click only when neither slide nor pull started and its
     * click does not need a long press; otherwise it reports the slide or pull finish. Outside
     * every zone, the lift goes to a claimed long-press drag or to the tool listener. Zone flags
     * are not cleared here; the caller's reset does that.
     */
    public void onOneUp(Pointer pointer){
        if (inTopLeftCorner){
            if (!out){
                if (topLeftCornerClickListener != null){
                    topLeftCornerClickListener.onClick();
                }
            }else{
                if (topLeftCornerPullListener != null){
                    topLeftCornerPullListener.onPullFinish();
                }
            }
        }else if (inTopRightCorner){
            if (!out){
                if (topRightCornerClickListener != null){
                    topRightCornerClickListener.onClick();
                }
            }else{
                if (topRightCornerPullListener != null){
                    topRightCornerPullListener.onPullFinish();
                }
            }
        }else if (inBottomRightCorner){
            if (!out){
                if (bottomRightCornerClickListener != null){
                    bottomRightCornerClickListener.onClick();
                }
            }else{
                if (bottomRightCornerPullListener != null){
                    bottomRightCornerPullListener.onPullFinish();
                }
            }
        }else if (inBottomLeftCorner){
            if (!out){
                if (bottomLeftCornerClickListener != null){
                    bottomLeftCornerClickListener.onClick();
                }
            }else{
                if (bottomLeftCornerPullListener != null){
                    bottomLeftCornerPullListener.onPullFinish();
                }
            }
        } else if (inLeftEdge) {
            // With the default flags this click branch never runs, so an edge tap without a long
            // press produces no callback.
            if (!out && !slide && !leftEdgeClickRequiresLongpress) {
                if (leftEdgeClickListener != null) {
                    leftEdgeClickListener.onClick();
                }
            } else if (slide && leftEdgeSlideListener != null){
                leftEdgeSlideListener.onSlideFinish();
            } else if (out && leftEdgePullListener != null){
                leftEdgePullListener.onPullFinish();
            }
        } else if (inTopEdge) {
            if (!out && !slide && !topEdgeClickRequiresLongpress) {
                if (topEdgeClickListener != null) {
                    topEdgeClickListener.onClick();
                }
            } else if (slide && topEdgeSlideListener != null){
                topEdgeSlideListener.onSlideFinish();
            } else if (out && topEdgePullListener != null){
                topEdgePullListener.onPullFinish();
            }
        } else if (inRightEdge) {
            if (!out && !slide && !rightEdgeClickRequiresLongpress) {
                if (rightEdgeClickListener != null) {
                    rightEdgeClickListener.onClick();
                }
            } else if (slide && rightEdgeSlideListener != null){
                rightEdgeSlideListener.onSlideFinish();
            } else if (out && rightEdgePullListener != null){
                rightEdgePullListener.onPullFinish();
            }
        } else if (inBottomEdge) {
            if (!out && !slide && !bottomEdgeClickRequiresLongpress) {
                if (bottomEdgeClickListener != null) {
                    bottomEdgeClickListener.onClick();
                }
            } else if (slide && bottomEdgeSlideListener != null){
                bottomEdgeSlideListener.onSlideFinish();
            } else if (out && bottomEdgePullListener != null){
                bottomEdgePullListener.onPullFinish();
            }
        }
        else if (longpressed && longpressMoveListener != null && longpressMove){
            longpressMoveListener.onUp(pointer);
        }
        else if (pointer.isStylus() && stylusListener != null){
            stylusListener.onUp(pointer, button2Pressed);
        }else if (pointer.isEraser() && eraserListener != null){
            eraserListener.onUp(pointer);
        }else if (fingerListener != null){
            fingerListener.onUp(pointer);
        }
    }





    /**
     * Abandons the current single-pointer gesture. Zone, slide, pull and long-press state is
     * cleared, so later moves go to the tool listeners, and the tool listener for this pointer
     * gets onCancel. A null pointer is ignored. A pull or slide that had started gets no finish
     * callback.
     */
    public void onOneCancel(Pointer pointer){
        if (pointer == null){return;}
        longpressed = false;
        inTopLeftCorner = false;
        inTopRightCorner = false;
        inBottomRightCorner = false;
        inBottomLeftCorner = false;
        inLeftEdge = false;
        inTopEdge = false;
        inRightEdge = false;
        inBottomEdge = false;
        slide = false;
        out = false;


        if (pointer.isStylus() && stylusListener != null){
            stylusListener.onCancel();
        }else if (pointer.isEraser() && eraserListener != null){
            eraserListener.onCancel();
        }else if (fingerListener != null){
            fingerListener.onCancel();
        }
    }




    /**
     * Stylus callbacks. button2Pressed carries the button2 flag as last set by the touch or hover
     * handler.
     */
    public interface OnStylusListener{
        void onDown(Pointer pointer, boolean button2Pressed);
        void onMove(Pointer pointer, boolean button2Pressed);
        void onUp(Pointer pointer, boolean button2Pressed);
        void onCancel();
        void onButton1Click();
        void onButton2Click();
    }

    public interface HoverListener{
        void onEnter(Pointer pointer);
        void onMove(Pointer pointer);
        void onExit();
    }

    public interface OnEraserListener{
        void onDown(Pointer pointer);
        void onMove(Pointer pointer);
        void onUp(Pointer pointer);
        void onCancel();
    }

    public interface OnFingerListener{
        void onDown(Pointer pointer);
        void onMove(Pointer pointer);
        void onUp(Pointer pointer);
        void onCancel();
    }

    /**
     * Two-finger callbacks. onDown comes only after a finger moves past dp10, and for a quick,
     * still touch onClick is sent in place of both onDown and onUp.
     */
    public interface OnTwoFingerListener{
        void onDown(List<Pointer> pointers);
        void onMove(List<Pointer> pointers);
        void onUp(List<Pointer> pointers);
        void onClick(List<Pointer> pointers);
        void onCancel();
    }

    private OnMouseScrollListener mouseScrollListener;
    /**
     * onPan receives the detector's scroll distances from mouse drags; onScroll receives the
     * vertical wheel axis first and the horizontal axis second.
     */
    public interface OnMouseScrollListener {
        void onPan(Pointer pointer, float dx, float dy);
        void onScroll(Pointer pointer, float dx, float dy);
    }

    public interface OnThreeFingerListener{
        void onDown(List<Pointer> pointers);
        void onMove(List<Pointer> pointers);
        /**
         * clicked is true for a lift within TAP_TIME of the down when no slide had started.
         */
        void onUp(List<Pointer> pointers, boolean clicked);
        void onCancel();
    }

    public interface OnFourFingerListener{
        void onDown(List<Pointer> pointers);
        void onMove(List<Pointer> pointers);
        void onUp(List<Pointer> pointers, boolean clicked);
        void onCancel();
    }

    public interface OnFiveFingerListener{
        void onDown(List<Pointer> pointers);
        void onMove(List<Pointer> pointers);
        void onUp(List<Pointer> pointers);
        void onCancel();
    }

    /**
     * Three-finger slides receive the centroid of all tracked pointers. onDown comes once the
     * centroid has moved more than dp10 along this slide's axis.
     */
    public interface OnThreeFingerSlideHorizontalListener{
        void onDown(float x, float y);
        void onMove(float x, float y);
        void onUp();
        void onCancel();
    }

    public interface OnThreeFingerSlideVerticalListener{
        void onDown(float x, float y);
        void onMove(float x, float y);
        void onUp();
        void onCancel();
    }

    public interface OnLongpressListener{
        void longpress(MotionEvent event);
    }

    /**
     * Returning true from onDown claims the drag after a long press outside the edge zones and
     * suppresses the plain long-press callback.
     */
    public interface OnLongpressMoveListener{
        boolean onDown(Pointer pointer);
        void onMove(Pointer pointer);
        void onUp(Pointer pointer);
    }

    public interface OnDoubleTapListener{
        boolean doubleTap(MotionEvent e);
    }

    public interface OnSingleTapListener{
        boolean singleTap(MotionEvent e);
    }


    private OnShowPressListener onShowPressListener;
    public interface OnShowPressListener{
        void onShowPress(MotionEvent e);
    }

    public interface OnClickListener{
        boolean onClick();
    }

    /**
     * dist is the distance beyond MOVE_DISTANCE: straight-line for corners, and along the inward
     * axis for edges. x and y give the down position, and qx and qy the current position.
     */
    public interface OnPullListener{
        void onPullStart();
        void onPull(float dist, float x, float y, float qx, float qy);
        void onPullFinish();
    }

    /**
     * pos is the current coordinate along the edge, max is the view's width or height on that
     * axis, and dist is the signed offset from the down point along it.
     */
    public interface OnSlideListener{
        void onSlideStart();
        void onSlide(float pos, float max, float dist);
        void onSlideFinish();
    }

    /**
     * Each setter replaces the current listener; passing null turns that callback off.
     */
    public void setOnLongpressListener(OnLongpressListener listener){
        longpressListener = listener;
    }
    public void setOnLongpressMoveListener(OnLongpressMoveListener listener){
        longpressMoveListener = listener;
    }
    public void setOnDoubleTapListener(OnDoubleTapListener listener){
        doubleTapListener = listener;
    }
    public void setOnSingleTapListener(OnSingleTapListener listener){
        singleTapListener = listener;
    }

    public void setFingerListener(OnFingerListener listener){
        fingerListener = listener;
    }

    public void setHoverListener(HoverListener listener){
        hoverListener = listener;
    }

    public void setEraserListener(OnEraserListener listener){
        eraserListener = listener;
    }

    public void setStylusListener(OnStylusListener listener){
        stylusListener = listener;
    }

    public void setTwoFingerListener(OnTwoFingerListener listener){
        twoFingerListener = listener;
    }

    public void setThreeFingerListener(OnThreeFingerListener listener){
        threeFingerListener = listener;
    }

    public void setThreeFingerSlideHorizontalListener(OnThreeFingerSlideHorizontalListener listener){
        threeFingerSlideHorizontalListener = listener;
    }

    public void setThreeFingerSlideVerticalListener(OnThreeFingerSlideVerticalListener listener){
        threeFingerSlideVerticalListener = listener;
    }
    public void setFourFingerListener(OnFourFingerListener listener){
        fourFingerListener = listener;
    }

    public void setFiveFingerListener(OnFiveFingerListener listener){
        fiveFingerListener = listener;
    }

    public void setTopLeftCornerClickListener(OnClickListener listener){
        topLeftCornerClickListener = listener;
    }
    public void setTopRightCornerClickListener(OnClickListener listener){
        topRightCornerClickListener = listener;
    }
    public void setBottomRightCornerClickListener(OnClickListener listener){
        bottomRightCornerClickListener = listener;
    }
    public void setBottomLeftClickListener(OnClickListener listener){
        bottomLeftCornerClickListener = listener;
    }

    public void setTopLeftPullListener(OnPullListener listener){
        topLeftCornerPullListener = listener;
    }
    public void setTopRightCornerPullListener(OnPullListener listener){
        topRightCornerPullListener = listener;
    }
    public void setBottomRightPullListener(OnPullListener listener){
        bottomRightCornerPullListener = listener;
    }
    /**
     * Overload of setBottomLeftClickListener that takes an OnPullListener and sets the bottom-left
     * corner pull listener.
     */
    public void setBottomLeftClickListener(OnPullListener listener){
        bottomLeftCornerPullListener = listener;
    }

    public void setLeftEdgeClickListener(OnClickListener listener){
        leftEdgeClickListener = listener;
    }
    public void setTopEdgeClickListener(OnClickListener listener){
        topEdgeClickListener = listener;
    }
    public void setRightEdgeClickListener(OnClickListener listener){
        rightEdgeClickListener = listener;
    }
    public void setBottomEdgeClickListener(OnClickListener listener){
        bottomEdgeClickListener = listener;
    }

    public void setLeftEdgePullListener(OnPullListener listener){
        leftEdgePullListener = listener;
    }
    public void setTopEdgePullListener(OnPullListener listener){
        topEdgePullListener = listener;
    }
    public void setRightEdgePullListener(OnPullListener listener){
        rightEdgePullListener = listener;
    }
    public void setBottomEdgePullListener(OnPullListener listener){
        bottomEdgePullListener = listener;
    }

    public void setLeftEdgeSlideListener(OnSlideListener listener){
        leftEdgeSlideListener = listener;
    }
    public void setTopEdgeSlideListener(OnSlideListener listener){
        topEdgeSlideListener = listener;
    }
    public void setRightEdgeSlideListener(OnSlideListener listener){
        rightEdgeSlideListener = listener;
    }
    public void setBottomEdgeSlideListener(OnSlideListener listener){
        bottomEdgeSlideListener = listener;
    }

    /**
     * Mouse pans and wheel scrolls are reported only while this listener is set.
     */
    public void setMouseScrollListener(OnMouseScrollListener listener){
        this.mouseScrollListener = listener;
    }

    public void setOnShowPressListener(OnShowPressListener listener){
        this.onShowPressListener = listener;
    }
}
