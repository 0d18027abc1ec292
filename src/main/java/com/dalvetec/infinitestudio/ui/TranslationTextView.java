/*
 * A TextView that shows a translation of its own text when one is saved in the default shared
 * preferences. The key is PREF_BASE plus the original text. init records the current text as the
 * original and swaps in any saved translation. draw reads the preference again on every draw, so a
 * translation saved while the view is on screen appears without rebuilding it. The nested task
 * sends an edited translation as a form POST, with the app, locale, original, old and new
 * translation.
 */
package com.dalvetec.infinitestudio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvetec.infinitestudio.utils.HttpUtil;

import java.util.ArrayList;
import java.util.List;

public class TranslationTextView extends TextView {

    public static final String PREF_BASE = "PREF_TRANSLATION_TEXTVIEW_";


    private Context context;

    /**
     * Key text for the preference lookup; it stays the untranslated text even after setText shows
     * the translation.
     */
    private CharSequence originalText = null;
    private CharSequence newText = null;

    private SharedPreferences prefs;

    public TranslationTextView(Context context) {
        super(context);
        init(context);
    }

    public TranslationTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TranslationTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        originalText = getText();
        // Empty text has no key, so no lookup is done and newText stays as it was.
        if(originalText==null || originalText.length()==0){
            return;
        }
        // For the text "Save", the key is "PREF_TRANSLATION_TEXTVIEW_Save".
        newText = prefs.getString(PREF_BASE + originalText, null);
        if(newText!=null){
            setText(newText);
        }
    }

    /**
     * The new text is set before init runs, so init records it as the original and looks up its
     * own translation.
     */
    public void setOriginalText(String text){
        setText(text);
        init(context);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until init has set prefs.
        if(prefs==null){
            return;
        }
        String t = prefs.getString(PREF_BASE + originalText, null);
        String current = getText().toString();
        // setText is called only when the stored translation differs from the current text,
        // because setting text from draw causes another redraw.
        if(t!=null&&current!=null&&t.compareTo(current)!=0){
            setText(t);
            newText = t;
        }
        super.draw(canvas);
    }

    class SendTranslationTask extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            // Arguments must be passed in this order: locale, app, original, old translation, new
            // translation.
            String locale = strings[0];
            String app = strings[1];
            String original = strings[2];
            String oldTranslation = strings[3];
            String newTranslation = strings[4];
            // Nothing is sent when the new translation is empty, equals the original, or equals
            // the old translation.
            if(original.compareTo(newTranslation)==0 || newTranslation.length()==0 || oldTranslation.compareTo(newTranslation)==0){
                return null;
            }
            List<String[]> posts = new ArrayList<String[]>(5);
            posts.add(new String[]{"app", app});
            posts.add(new String[]{"locale", locale});
            posts.add(new String[]{"original", original});
            posts.add(new String[]{"oldTranslation", oldTranslation});
            posts.add(new String[]{"newTranslation", newTranslation});
            HttpUtil.sendPostsToHTTP("http://www.translations.example/translation.php", posts);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

        }

    }

}
