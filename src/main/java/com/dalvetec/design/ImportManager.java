/*
 * Wraps ImageRetriever.handleReturn with a listener that runs once a raster image URI is ready.
 * The listener reads the image's size and asks the user whether to import it as a trace or as an
 * image. The chosen option adds a layer through LayersManager.addImageLayer, passing 0 or 1, and
 * then calls the caller's press listener. SVG results never reach this listener, because
 * handleReturn imports them itself.
 */
package com.dalvetec.design;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import com.dalvetec.design.ui.SimpleUI;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.CustomDialog;
import com.dalvetec.infinitestudio.MenuOption;
import com.dalvetec.infinitestudio.Strings;
import com.dalvetec.infinitestudio.image.ImageManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImportManager {

    public static void handleImport(final Activity activity, final SimpleUI simpleUI, Intent imageReturnedIntent, int requestCode, View.OnClickListener press, boolean isLinked){
        ImageRetriever.handleReturn(activity, imageReturnedIntent, requestCode, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decoding only the bounds reads the width and height without loading the pixels.
                // An open failure is printed and leaves the size unread.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try {
                    InputStream is = activity.getContentResolver().openInputStream(ImageManager.imageUri);
                    BitmapFactory.decodeStream(is, null, options);
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                options.inJustDecodeBounds = false;
                int width = (int) options.outWidth;
                int height = (int) options.outHeight;
                // Without a usable size, no menu is shown and the caller's press is never called.
                if (width == 0 || height == 0) {
                    // Invalid image size
                    return;
                }
                List<MenuOption> options2 = new ArrayList<>();
                final CustomDialog d = new CustomDialog(activity);
                // Each option closes the dialog and adds the image layer before handing control
                // back through press.
                options2.add(new MenuOption(Strings.get(R.string.trace), 0, R.drawable.trace_thin) {
                    @Override
                    public void onClicked() {
                        d.dismiss();
                        LayersManager.addImageLayer(0);
                        press.onClick(null);
                    }
                });

                options2.add(new MenuOption(Strings.get(R.string.image), 0, R.drawable.image) {
                    @Override
                    public void onClicked() {
                        d.dismiss();
                        LayersManager.addImageLayer(1);
                        press.onClick(null);
                    }
                });


                Collections.sort(options2);
                d.show();
                d.setOptions(options2);
                d.setMessage(Strings.get(R.string.import_as));
            }
        }, isLinked);
    }
}
