/*
 * Shows a floating text label near a view once the pointer has hovered over it for a short time.
 * init must run first, because every tooltip is inflated with the shared inflater and added to the
 * shared container. setup attaches a hover listener that schedules show 800 ms after the pointer
 * enters the view and cancels it if the pointer leaves first. show places the label centred above
 * the view and keeps it inside the container's bounds. It then fades the label in, fades it out
 * after a pause, and removes it from the container.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.sketchbook.Camera;

public class ToolTips {

    /**
     * Parent that every tooltip is added to and removed from; its top, left and right edges also
     * bound the tooltip's position.
     */
    private static ViewGroup container;

    private static LayoutInflater inflater;

    public static void init(ViewGroup container, LayoutInflater inflater) {
        ToolTips.container = container;
        ToolTips.inflater = inflater;
    }

    public static void setup(final View view) {
        view.setOnHoverListener(new View.OnHoverListener() {

            private static final int SHOW_TOOL_TIP = 5555;

            private Handler handler;

            @Override
            public boolean onHover(final View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_HOVER_ENTER:
                        if (view.getContentDescription() != null) {
                            // A new Handler is made on each hover enter, bound to the calling
                            // thread's looper, so the delayed show runs on the UI thread and reads
                            // the content description current at that moment.
                            handler = new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    if (msg.what == SHOW_TOOL_TIP) {
                                        show(view, view.getContentDescription());
                                    }
                                }
                            };
                            // The tooltip appears only if the pointer stays on the view for 800
                            // ms, because a hover exit before then removes this pending message.
                            handler.sendEmptyMessageDelayed(SHOW_TOOL_TIP, 800);
                        }
                        break;
                    case MotionEvent.ACTION_HOVER_EXIT:
                        if (handler != null) {
                            handler.removeMessages(SHOW_TOOL_TIP);
                        }
                        break;
                }
                // Returning false leaves the hover event unconsumed, so the view's own hover
                // handling still runs.
                return false;
            }
        });
    }

    public static boolean show(final View view, CharSequence text) {
        // An empty or null text shows nothing and returns false, so callers can tell whether a
        // tooltip was added.
        if (TextUtils.isEmpty(text)) {
            return false;
        } else {
            final Context context = view.getContext();

            // Find the target view's location
            final Rect pos = new Rect();
            view.getGlobalVisibleRect(pos);
            // Add the tool tip
            final View tooltip = inflater.inflate(R.layout.tool_tip, null);
            TextView t = (TextView) tooltip.findViewById(R.id.value);
            t.setText(text);
            t.setBackgroundDrawable(new TileDrawable());
            // The tooltip must be measured before positioning, since x and y below are derived
            // from its measured width and height.
            tooltip.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            float offset = view.getHeight();
            int x = (int) (pos.centerX() - tooltip.getMeasuredWidth() / 2.0f);
            // Centres the tooltip on the view, converts to container coordinates by subtracting
            // the title bar height, then lifts it by the view's height. For example, centerY 500,
            // tooltip height 40, title bar 50 and view height 60 give 500 - 20 - 50 - 60 = 370.
            int y = (int) ((int) (pos.centerY() - tooltip.getMeasuredHeight() / 2.0f) - Camera.titleBarHeight) - (int) offset;
            if (y < container.getTop()) {
                // If the tooltip would sit above the container top, it moves down by twice the
                // view height. In the example above, 370 becomes 490, which places it below the
                // view instead.
                y += offset * 2;
            }
            // x is clamped to the left edge and then the right edge. With centerX 50 and width
            // 200, x is -50, which becomes the container's left edge.
            if (x < container.getLeft()) {
                x = container.getLeft();
            }
            if (x + tooltip.getMeasuredWidth() > container.getRight()) {
                x = (int) (container.getRight() - tooltip.getMeasuredWidth());
            }
            tooltip.setX(x);
            tooltip.setY(y);
            container.addView(tooltip);

            // Animate the tool tip
            Animation hoverIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
            hoverIn.setDuration(60);
            hoverIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Animation hoverOut = AnimationUtils.loadAnimation(context, R.anim.fade_out_long);
                    // The fade-out waits 1000 ms after the fade-in ends, so the label stays fully
                    // visible for about a second.
                    hoverOut.setStartOffset(1000);
                    hoverOut.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Removal is posted instead of done directly, so the view hierarchy is
                            // not changed from inside the animation callback.
                            container.post(new Runnable() {
                                public void run() {
                                    container.removeView(tooltip);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                    tooltip.startAnimation(hoverOut);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            tooltip.startAnimation(hoverIn);
            return true;
        }
    }

}
