package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetec.infinitestudio.ui.ThemeManager;

import java.util.List;

/**
 * The app's themed dialog. It can show a message, a custom view, a list of MenuOptions and up
 * to three buttons, in any order and also after show(). A button closes the dialog once its
 * listener has run, unless setDismissOnClick(false) leaves that to the listeners. showDropDown
 * and popup show the dialog next to an anchor view instead of in the centre of the screen.
 */
public class CustomDialog extends Dialog {

    private TextView message;
    private ViewGroup content;
    private View optionsScroll;
    private LinearLayout options;
    private View buttons;
    private TextView positive, negative, neutral;
    private boolean dismissOnClick = true;

    public CustomDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(ThemeManager.getForegroundColor()));

        message = (TextView) findViewById(R.id.dialog_message);
        message.setTextColor(ThemeManager.getIconColor());
        content = (ViewGroup) findViewById(R.id.dialog_content);
        optionsScroll = findViewById(R.id.dialog_options_scroll);
        options = (LinearLayout) findViewById(R.id.dialog_options);
        buttons = findViewById(R.id.dialog_buttons);
        positive = (TextView) findViewById(R.id.dialog_positive);
        negative = (TextView) findViewById(R.id.dialog_negative);
        neutral = (TextView) findViewById(R.id.dialog_neutral);
        positive.setTextColor(ThemeManager.getHighlightColor());
        negative.setTextColor(ThemeManager.getIconColor());
        neutral.setTextColor(ThemeManager.getIconColor());
    }

    public void setMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
    }

    public void setView(View view) {
        content.removeAllViews();
        content.addView(view);
        content.setVisibility(View.VISIBLE);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(positive, text, listener);
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negative, text, listener);
    }

    public void setNeutralButton(String text, View.OnClickListener listener) {
        setButton(neutral, text, listener);
    }

    /**
     * For a dialog whose listeners decide themselves whether a button closes it.
     */
    public void setDismissOnClick(boolean dismissOnClick) {
        this.dismissOnClick = dismissOnClick;
    }

    private void setButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                if (dismissOnClick) {
                    dismiss();
                }
            }
        });
        button.setVisibility(View.VISIBLE);
        buttons.setVisibility(View.VISIBLE);
    }

    /**
     * Taps the positive button, if it has been set, just as a finger would.
     */
    public void performPositiveClick() {
        positive.callOnClick();
    }

    /**
     * Shows the options as rows of icon and name, in list order. A tap runs the option's
     * onClicked.
     */
    public void setOptions(List<MenuOption> list) {
        options.removeAllViews();
        for (final MenuOption option : list) {
            View row = getLayoutInflater().inflate(R.layout.menu_option, options, false);
            ImageView icon = (ImageView) row.findViewById(R.id.menu_option_icon);
            if (option.resId != 0) {
                icon.setImageResource(option.resId);
                icon.setColorFilter(ThemeManager.getIconColor());
            } else {
                icon.setVisibility(View.GONE);
            }
            TextView name = (TextView) row.findViewById(R.id.menu_option_name);
            name.setText(option.name);
            name.setTextColor(ThemeManager.getIconColor());
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    option.onClicked();
                }
            });
            options.addView(row);
        }
        optionsScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the options as a menu that drops down from the anchor view.
     */
    public void showDropDown(Activity activity, View anchor, List<MenuOption> list) {
        setOptions(list);
        placeAt(anchor);
        show();
    }

    /**
     * Shows a view in a popup placed at the anchor view.
     */
    public void popup(Activity activity, View view, View anchor) {
        setView(view);
        placeAt(anchor);
        show();
    }

    /**
     * Puts the window's top left corner under the anchor's bottom left corner. The window
     * manager keeps the window on screen when the anchor is near an edge.
     */
    private void placeAt(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = location[0];
        params.y = location[1] + anchor.getHeight();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.1f;
        window.setAttributes(params);
    }
}
