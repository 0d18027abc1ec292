package com.dalvetec.infinitestudio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.dalvetec.infinitestudio.ui.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

/**
 * The base editor activity. It sets the content view from getLayout(), keeps the app-wide
 * statics (handler, res, prefs, projectName) and passes every handler message on to
 * handleMessageCall. Message 8 shows the text in msg.obj in the status label (zoom) and
 * message 9, sent by the caller or by itself a moment later, hides it again; subclasses leave
 * those two to this class.
 */
public abstract class Main extends Activity {

    private static final int SHOW_STATUS_TEXT = 8;
    private static final int HIDE_STATUS_TEXT = 9;
    private static final long STATUS_TEXT_TIME = 1500;

    public static Handler handler;
    public static Resources res;
    public static SharedPreferences prefs;
    public static String projectName;

    private static Main current;

    public MainControls controls;
    public TextView zoom;

    public Main() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        res = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The open project's name is stored under PREF_PROJECT_NAME whenever it changes, so a
        // restart resumes the temp project under the same name.
        projectName = prefs.getString("PREF_PROJECT_NAME", null);
        setupHandler();
        setContentView(getLayout());
        setup();
    }

    /**
     * The handler runs on the main thread and talks to the activity that set it up last, so
     * messages still queued from before a restart reach the new activity.
     */
    public void setupHandler() {
        current = this;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Main main = current;
                main.handleBaseMessage(msg);
                main.handleMessageCall(msg);
            }
        };
    }

    private void handleBaseMessage(Message msg) {
        switch (msg.what) {
            case SHOW_STATUS_TEXT:
                if (zoom != null) {
                    zoom.setText(msg.obj == null ? "" : msg.obj.toString());
                    zoom.setVisibility(View.VISIBLE);
                    // A status shows until the next 9, or for a moment when no 9 follows, as
                    // after a volume key step. Each new status restarts the wait.
                    handler.removeMessages(HIDE_STATUS_TEXT);
                    handler.sendEmptyMessageDelayed(HIDE_STATUS_TEXT, STATUS_TEXT_TIME);
                }
                break;
            case HIDE_STATUS_TEXT:
                if (zoom != null) {
                    zoom.setVisibility(View.GONE);
                }
                break;
        }
    }

    public void handleMessageCall(Message msg) {
    }

    public abstract int getLayout();

    public abstract MainControls getMainControls();

    public abstract void setup();

    public abstract boolean back();

    public abstract void updateFromPreferences();

    public abstract void launchExitOptions();

    public abstract void launchExitOptions(View.OnClickListener listener);

    public abstract DragSortController buildController(DragSortListView dslv);
}
