/*
 * Abstract base for a screen's UI. Subclasses supply the hover container, the content id, popup
 * state, shortcut actions and the default key command groups. handleShortcutKeys shows a shortcut
 * overlay when Ctrl is held for one second and otherwise hands key-up events to the key command
 * groups in KeyCommandManager. Helper methods give views a ripple background that starts from the
 * touch point, and give seek bars a knob thumb with matching padding.
 */
package com.dalvetec.infinitestudio.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.dalvetec.infinitestudio.Main;

import java.util.List;

public abstract class UI {

    /**
     * True between the first Ctrl press and the next key event of any other kind; the delayed
     * runnable checks it before showing the list.
     */
    private boolean preparingToShowShortcuts;

    private View shortcutList;

    public abstract ViewGroup getHoverContainer();

    public abstract int getContentId();

    protected abstract KeyCommand.Action getShortcutAction(Activity activity, int id);

    public interface OnDisplayProgressValue{
        public String getDisplayValue(float progress);
    }

    public abstract boolean isPopupShowing();

    public abstract void bind(Activity activity);

    public abstract void update(Activity activity);

    public abstract List<KeyCommandGroup> getDefaultKeyCommandGroups(Activity activity);

    public void setupKeyCommands(Activity activity){
        // The subclass's default groups go to KeyCommandManager.init before load is called with
        // this UI.
        KeyCommandManager.init(getDefaultKeyCommandGroups(activity));
        KeyCommandManager.load(this);
    }

    public boolean handleShortcutKeys(final Activity activity, KeyEvent keyEvent){
        ViewGroup hoverContainer = getHoverContainer();
        // Only a key-down of left or right Ctrl qualifies, and the meta state must equal exactly
        // the Ctrl and left-Ctrl flags, so any other held modifier prevents the overlay.
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && keyEvent.getMetaState() == (KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON)
                && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT
                || keyEvent.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT)){
            // Auto-repeated Ctrl key-downs are still consumed, but the flag stops each repeat from
            // posting another runnable.
            if(!preparingToShowShortcuts){
                preparingToShowShortcuts = true;
                hoverContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable checks the flag again because any other key event in the
                        // meantime clears it, which cancels the overlay. The null check prevents
                        // adding a second list.
                        if(preparingToShowShortcuts && shortcutList == null){
                            shortcutList = KeyCommandManager.getShortcutListView(activity);
                            shortcutList.setLayoutParams(new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT,
                                    Gravity.CENTER));
                            hoverContainer.addView(shortcutList);
                        }
                    }
                }, 1000);
            }
            return true;
        }else{
            // Any other key event, including releasing Ctrl, hides the overlay and resets the
            // pending state.
            if(shortcutList != null){
                hoverContainer.removeView(shortcutList);
            }
            preparingToShowShortcuts = false;
            shortcutList = null;
        }
        if (isPopupShowing()) {
            // shortcutList was just cleared above, so while a popup is showing the event is
            // reported as unhandled and no key command runs.
            return shortcutList != null;
        }
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            // Key commands run only on key-up; the first group that handles the key ends the
            // search.
            for (KeyCommandGroup group : KeyCommandManager.keyCommandGroups) {
                if (group.handled(keyEvent.getKeyCode(), keyEvent.isCtrlPressed(), keyEvent.isAltPressed(), keyEvent.isShiftPressed())) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public void setPressAction(View view){
        view.getAlpha();
        final RippleDrawable ripple = new RippleDrawable();
        view.setBackgroundDrawable(ripple);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // The ripple hotspot is set on touch-down so the ripple spreads from the
                    // finger. Returning false lets normal click handling continue.
                    ripple.setHotSpot(motionEvent.getX(), motionEvent.getY());
                }
                return false;
            }
        });
    }

    public void setSliderControl(Context context, CustomSeekBar seekBar, final OnDisplayProgressValue getDisplayValue,
                                        SeekBar.OnSeekBarChangeListener listener){
        seekBar.setThumb(new KnobDrawable());
        // Half of a 28dp knob
        int padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28.0f, Main.res.getDisplayMetrics()) / 2.0f);
        seekBar.setPadding(padding, padding, padding, padding);
        seekBar.setOnSeekBarChangeListener(listener);
    }

}
