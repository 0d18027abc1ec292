package com.dalvetec.infinitestudio.image;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Shared image state: the resolver images are opened with (set by the main activity) and the
 * image picked last.
 */
public class ImageManager {

	public static ContentResolver contentResolver;
	public static Uri imageUri;

}
