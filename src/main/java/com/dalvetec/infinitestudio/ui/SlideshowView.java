/*
 * A full-screen View that plays a slideshow of downloaded showcase images, slowly panning each one
 * and cross-fading to the next, and that the user can collapse to a small strip or expand again by
 * dragging, tapping or flinging. The constructor first shows the image path saved in preferences,
 * then starts getShowcaseTask, which fetches a JSON list, fills showcases through getImageList and
 * calls changeImage. changeImage runs one RetrieveImageTask at a time; that task caches the
 * picture on disk and passes the bitmap to fadeIn, and draw blends it over the current image and
 * swaps it in once it is opaque. draw calls invalidate every frame unless paused, so pan and fade
 * advance by fixed steps per frame. Height changes go through the layout params and are reported
 * to a SlideshowListener.
 */
package com.dalvetec.infinitestudio.ui;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.R;
import com.dalvetec.infinitestudio.account.AccountInfo;
import com.dalvetec.infinitestudio.activities.ActivityOnlineGallery;
import com.dalvetec.infinitestudio.color.Colors;
import com.dalvetec.infinitestudio.interpolators.AccelDecelInterpolator;
import com.dalvetec.infinitestudio.interpolators.Interpolator;
import com.dalvetec.infinitestudio.sketchbook.Camera;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowView extends View implements GestureDetector.OnGestureListener {

    public static final String DESIGN_URL = "http://www.gallery-host.example/users/getshowcase_design.php";
    public static final String PAINTER_URL = "http://www.gallery-host.example/users/getshowcase.php";
    /**
     * Mutable default endpoint. getShowcaseTask reads it only when the "showcase.url" system
     * property is unset.
     */
    public static String showcaseURL = PAINTER_URL;

    /**
     * Preference key holding the disk path of the most recently downloaded image, so a new
     * instance can show it before the network answers.
     */
    private static final String PREF_SLIDESHOW_LAST = "PREF_SLIDESHOW_LAST";
    private List<ActivityOnlineGallery.PainterBean> showcases = new ArrayList<ActivityOnlineGallery.PainterBean>();
    /**
     * Non-null while a download runs. changeImage refuses to start another until
     * RetrieveImageTask.onPostExecute clears it.
     */
    private AsyncTask<String, Void, Bitmap> changingTask;
    private SharedPreferences prefs;

    /**
     * Image currently on screen; newImage below is the incoming one drawn over it during a
     * cross-fade.
     */
    private BitmapDrawable image;
    private int imageW, imageH;

    private BitmapDrawable newImage;
    private int newImageW, newImageH;
    private int index = 0;

    /**
     * Pan progress of the current image. It moves by direction * 0.001 per frame, so about a
     * thousand frames pass before its magnitude exceeds 1 and the next image is requested.
     */
    private float scroll = 0;
    private float direction = -1;

    private float newScroll = 0;
    private float newDirection = -1;

    /**
     * Alpha fraction (0 to 1) of newImage during the cross-fade.
     */
    private float fadeIn = 0;

    public SlideshowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The display height is the target height for show() and the full-size end of the
        // pull-down range.
        maxHeight = displayMetrics.heightPixels;
        maxWidth = displayMetrics.widthPixels;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String path = prefs.getString(PREF_SLIDESHOW_LAST, null);
        if (path != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                // image is still null here, so draw fills with Colors.DARK and fades the cached
                // picture in over it instead of showing it abruptly.
                fadeIn(bitmap);
            }
        }

        index = 0;

        // Uses the thread pool executor so this fetch runs alongside image downloads instead of
        // queueing behind them.
        new getShowcaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private boolean showing = true;
    private boolean pause = false;

    private Interpolator interp = new AccelDecelInterpolator(4);

    @Override
    public void draw(Canvas canvas) {
        int color = Colors.DARK;

        int width = getWidth();
        int height = getHeight();

        if (image != null) {

            // Cover scaling: fit the width first, and if that leaves the image shorter than the
            // view, fit the height so no background shows. For a 1080x1920 view and a 1000x1000
            // image, 1.08 gives 1080 px of height, so scale becomes 1.92.
            float scale = width / (float) imageW;
            if ((float) imageH * scale < height) {
                scale = height / (float) imageH;
            }

            // Zero or negative: how much taller the scaled image is than the view. A 1000x3000
            // image in a 1080x1920 view scales by 1.08 to 3240 px, so move is -1320.
            float move = height - ((float) imageH * scale);

            float factor = 2f;

            scroll += direction * 0.001f;

            float even = 0.4f;

            // Offset from the centred position. With move -1320 it is 528 when the interpolated
            // value is 0 and -528 when it is 1; the centred image overhangs by 660 px on each
            // side, so the view stays covered.
            float scrollY = -move * even + (move * factor * even) * interp.interpolate(1, Math.abs(scroll), 1);

            // After a full pass the pan restarts. If a download is still pending or no showcases
            // have arrived, changeImage returns early and the same image pans again.
            if (Math.abs(scroll) > 1) {
                scroll = 0;
                changeImage();
            }

            // Bounds centre the scaled image; the pan is applied separately by translating the
            // canvas.
            float left = (width - (float) imageW * scale) / 2;
            float top = (height - (float) imageH * scale) / 2;
            float right = (width + (float) imageW * scale) / 2;
            float bottom = (height + (float) imageH * scale) / 2;
            image.setBounds((int) left, (int) top, (int) right, (int) bottom);

            canvas.save();
            canvas.translate(0, scrollY);
            image.draw(canvas);
            canvas.restore();

        } else {
            canvas.drawColor(color);
        }

        // cross-fade the incoming image over the current one
        if (newImage != null) {

            float scale = width / (float) newImageW;
            if ((float) newImageH * scale < height) {
                scale = height / (float) newImageH;
            }

            float move = height - ((float) newImageH * scale);
            float factor = 2f;
            float even = 0.4f;
            float range = (move * factor * even);

            newScroll += newDirection * 0.001f;

            float scrollY = Math.abs((0.5f - newScroll) / 0.5f);

            float p = 0.4f;

            scrollY = -move * p + interp.interpolate(1, Math.abs(newScroll), 1) * range;

            // Keeps newScroll between range (zero or negative) and 0, reversing newDirection
            // whenever it reaches either end.
            if (newScroll > 0) {
                newScroll = 0;
                newDirection *= -1;
            }
            if (newScroll < range) {
                newScroll = range;
                newDirection *= -1;
            }

            // Rises 0.01 per frame, so the incoming image reaches full alpha after about 100
            // frames.
            fadeIn += 0.01f;
            if (fadeIn > 1) {
                fadeIn = 1;
            }

            float left = (width - (float) newImageW * scale) / 2;
            float top = (height - (float) newImageH * scale) / 2;
            float right = (width + (float) newImageW * scale) / 2;
            float bottom = (height + (float) newImageH * scale) / 2;

            newImage.setBounds((int) left, (int) top, (int) right, (int) bottom);
            newImage.setAlpha((int) (fadeIn * 255));

            canvas.save();
            canvas.translate(0, scrollY);
            newImage.draw(canvas);
            canvas.restore();

            // When the fade completes, the incoming image becomes current and keeps its pan
            // position and direction, so the motion carries on without a jump.
            if (fadeIn >= 1) {
                image = newImage;
                imageW = newImageW;
                imageH = newImageH;

                scroll = newScroll;
                direction = newDirection;

                fadeIn = 0;
                newImage = null;
            }
        }

        // Darkening overlay: alpha 100 when the view is at least Camera.screen_h tall, growing
        // toward 140 as it shrinks. At half that height the ratio is 0.5 and alpha is 120.
        float ratio = height / (float) Camera.screen_h;
        ratio = ratio > 1 ? 1 : ratio;
        canvas.drawColor(Color.argb((int) (100 + (1 - ratio) * 40), 0, 0, 0));

        // This is the animation loop; pause() stops it after the current frame and play() restarts
        // it.
        if (!pause)
            invalidate();
    }

    /**
     * Starts the download for the entry at index, then advances index with wrap-around. With three
     * showcases index goes 0, 1, 2, 0. The artist name changes right away, before the image
     * arrives.
     */
    private void changeImage() {
        if (changingTask != null || showcases.isEmpty())
            return;

        ActivityOnlineGallery.PainterBean showcase = showcases.get(index);
        changingTask = new RetrieveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, showcase.getImageUrl());
        index++;
        index = index % showcases.size();
        if (nameView != null)
            nameView.setText(showcase.artist);
    }

    /**
     * Replaces the current image with no fade. postInvalidate lets it be called from any thread.
     */
    public void setImageBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return;
        this.image = new BitmapDrawable(getResources(), bitmap);
        this.imageW = bitmap.getWidth();
        this.imageH = bitmap.getHeight();
        postInvalidate();
    }

    /**
     * Queues a bitmap for cross-fading. Resetting fadeIn means a call during a running fade
     * restarts it and drops the previous incoming image. The new pan runs opposite to the current
     * one and starts at the matching end.
     */
    public void fadeIn(Bitmap bitmap) {
        if (bitmap == null)
            return;
        fadeIn = 0;
        this.newImage = new BitmapDrawable(getResources(), bitmap);
        this.newImageW = bitmap.getWidth();
        this.newImageH = bitmap.getHeight();
        newDirection = -direction;
        if (newDirection < 0) {
            newScroll = 0;
        } else {
            newScroll = -1;
        }
        postInvalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Fling thresholds: vertical travel in pixels and vertical speed in pixels per second.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private GestureDetectorCompat mDetector;

    /**
     * Finger position and view height captured on ACTION_DOWN; the drag height is measured from
     * them.
     */
    private float downY;
    private int startHeight;

    private ValueAnimator animator;

    private int maxHeight;
    private int maxWidth;

    private SlideshowListener listener;

    private TextView nameView;

    /**
     * Taps and flings are handled by the gesture detector. Other events resize the view by hand:
     * down cancels any height animation, move sets the height from the drag distance, and up or
     * cancel settles it with show or hide. It always returns true so the view keeps getting the
     * rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if (mDetector == null)
            mDetector = new GestureDetectorCompat(getContext(), this);

        if (mDetector.onTouchEvent(event))
            return true;
        int actionCode = event.getAction();

        final ViewGroup.LayoutParams params = getLayoutParams();

        // MATCH_PARENT is a negative constant, not a size, so it is replaced with the real pixel
        // height before any arithmetic.
        if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.height = maxHeight;
        }

        int small = getResources().getDimensionPixelSize(R.dimen.title_cover_size_small);
        if (actionCode == MotionEvent.ACTION_DOWN) {
            if (animator != null) {
                animator.cancel();
            }
            if (listener != null) {
                listener.onStart();
            }
            downY = event.getY();
            startHeight = params.height;
        } else if (actionCode == MotionEvent.ACTION_MOVE) {
            // Height follows the finger and is clamped only from below at the collapsed size. With
            // small 200 and maxHeight 1920, a height of 1060 reports 0.5 to onPullDown.
            int h = (int) (startHeight + event.getY() - downY);
            h = h < small ? small : h;
            params.height = h;
            if (listener != null) {
                listener.onPullDown((params.height - small) / (float) (maxHeight - small));
            }
            setLayoutParams(params);
        } else if (actionCode == MotionEvent.ACTION_UP || actionCode == MotionEvent.ACTION_CANCEL) {
            // Compares the finger's position with half the screen height, not the distance
            // dragged.
            if (event.getY() > maxHeight / 2.0f) {
                show();
            } else {
                hide();
            }
        }

        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false keeps the detector from consuming ACTION_DOWN, so onTouchEvent still
        // records the drag start.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap toggles between expanded and collapsed.
        if (showing) {
            hide();
        } else {
            show();
        }
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Returning false lets drag moves reach the manual resize code in onTouchEvent.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // An upward fling (start point below end point) collapses the view and a downward one
        // expands it; both need over 120 px of travel and 200 px/s vertical speed.
        if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            hide();
            return true;
        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
            show();
            return true;
        }
        return false;
    }

    /**
     * Animates the height from its current value to maxHeight over one second, reporting the pull
     * fraction each frame. It does nothing while an animation runs, so repeated taps cannot
     * restart it.
     */
    public void show() {
        if (animator != null && animator.isRunning())
            return;
        if (listener != null) {
            listener.onStart();
        }
        final int small = getResources().getDimensionPixelSize(R.dimen.title_cover_size_small);
        showing = true;
        final ViewGroup.LayoutParams params = getLayoutParams();
        animator = ValueAnimator.ofObject(new FloatEvaluator(), params.height, maxHeight);
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float height = (Float) animation.getAnimatedValue();
                params.height = (int) height;
                if (listener != null) {
                    listener.onPullDown((height - small) / (float) (maxHeight - small));
                }
                setLayoutParams(params);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onStop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * Same animation as show(), but toward the collapsed size. It has no running-animation check,
     * so it starts even during another animation.
     */
    public void hide() {
        if (listener != null) {
            listener.onStart();
        }
        final int small = getResources().getDimensionPixelSize(R.dimen.title_cover_size_small);
        showing = false;
        final ViewGroup.LayoutParams params = getLayoutParams();
        if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            params.height = maxHeight;
        }
        animator = ValueAnimator.ofObject(new FloatEvaluator(), params.height, small);
        animator.setDuration(1000);
        animator.setInterpolator(new DecelerateInterpolator(2f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float height = (Float) animation.getAnimatedValue();
                params.height = (int) height;
                if (listener != null) {
                    listener.onPullDown((height - small) / (float) (maxHeight - small));
                }
                setLayoutParams(params);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (listener != null) {
                    listener.onStop();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();
    }

    public void setSlideshowListener(SlideshowListener listener) {
        this.listener = listener;
    }

    public void pause() {
        pause = true;
    }

    public void play() {
        pause = false;
        postInvalidate();
    }

    /**
     * Refreshes the screen size only while expanded; when collapsed, the old maximum stays until
     * the next call.
     */
    public void handleConfigurationChange() {
        if (!showing) {
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        maxHeight = displayMetrics.heightPixels;
        maxWidth = displayMetrics.widthPixels;
    }

    /**
     * onPullDown receives the height as a fraction: 0 when collapsed, 1 at maxHeight. onStart and
     * onStop bracket each drag or animation.
     */
    public interface SlideshowListener {
        public void onPullDown(float percent);

        public void onStart();

        public void onStop();
    }

    public boolean isShowing() {
        return showing;
    }

    public void setNameView(TextView nameView) {
        this.nameView = nameView;
    }

    /**
     * Builds PainterBeans from the JSON items. "id" is optional, but a missing "tbUrl", "url" or
     * "source" throws JSONException and the whole result becomes null rather than partial. owned
     * is true only when the logged-in user's name exactly equals the artist.
     */
    public ArrayList<Object> getImageList(JSONArray items) {

        ArrayList<Object> showcases = new ArrayList<Object>();

        AccountInfo info = new AccountInfo(getContext());

        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                ActivityOnlineGallery.PainterBean bean = new ActivityOnlineGallery.PainterBean();
                if (item.has("id")) {
                    bean.setId(item.getString("id"));
                }
                bean.setThumbUrl(item.getString("tbUrl"));
                bean.setImageUrl(item.getString("url"));
                bean.setArtist(item.getString("source"));
                bean.owned = info.isUserLoggedIn() && info.getName().compareTo(bean.artist) == 0;
                showcases.add(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return showcases;
    }

    /**
     * Fetches the showcase list off the UI thread. Any network or parse error leaves json null, so
     * onPostExecute returns without touching the list or starting a download.
     */
    public class getShowcaseTask extends AsyncTask<Void, Void, Void> {

        JSONObject json;
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            try {
                URL u = new URL(System.getProperty("showcase.url", SlideshowView.showcaseURL));
                URLConnection uc = u.openConnection();

                StringBuilder sb = new StringBuilder();
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                try {
                    // readLine strips line breaks, so the lines are joined with none between them;
                    // JSON parsing does not depend on them.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    br.close();
                }

                json = new JSONObject(sb.toString());

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread, so showcases is only changed there. Parsed entries are
            // appended, not replaced, and changeImage then starts the first download.
            if (json == null)
                return;

            try {
                JSONArray items = json.getJSONObject("responseData").getJSONArray("results");
                ArrayList<Object> list = getImageList(items);
                if (list != null) {
                    for (Object obj : list) {
                        showcases.add((ActivityOnlineGallery.PainterBean) obj);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            changeImage();
        }

    }

    /**
     * Downloads one image into the disk cache, keyed by a hash of its URL, and decodes it from
     * there. A URL already cached is not fetched again.
     */
    class RetrieveImageTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressLint("NewApi")
        protected Bitmap doInBackground(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bitmap = null;

            String key = FileManager.hashKeyForDisk(urlDisplay);
            String path = FileManager.getFilePath(FileManager.getExtraPath(), key);
            // download into the disk cache only when not cached yet
            if (!FileManager.fileExists(FileManager.getExtraPath(), key)) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    input = new java.net.URL(urlDisplay).openStream();
                    output = new java.io.FileOutputStream(new File(path));
                    FileManager.copyStream(input, output);
                    // Closing inside the try means a failed final write also lands in the catch,
                    // which removes the file.
                    output.close();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The stream is closed first so the partial file can be deleted. It is then
                    // nulled so the finally block does not close it again.
                    FileManager.closeQuietly(output);
                    output = null;
                    new File(path).delete();
                } finally {
                    FileManager.closeQuietly(input);
                    FileManager.closeQuietly(output);
                }
            }

            // Decoding happens whether or not this call downloaded; a missing or unreadable file
            // gives null, which fadeIn ignores.
            bitmap = BitmapFactory.decodeFile(path);
            // commit writes synchronously, which is acceptable here because this runs off the UI
            // thread.
            prefs.edit().putString(PREF_SLIDESHOW_LAST, path).commit();

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Runs on the UI thread. Clearing changingTask afterwards lets the next changeImage
            // start another download, even when result was null.
            fadeIn(result);
            changingTask = null;
        }
    }

}
