package com.dalvetec.design;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.account.AccountInfo;

import java.io.File;

/** Hands a file to the system's share sheet, or to the online community account. */
public class ShareManager {

	public static final String AUTHORITY = "com.dalvetec.idfree.provider";

	public static void launchShareOptions(Activity activity, File file) {
		Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
		String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
		String type = extension == null ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type != null ? type : "*/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}

	/** Sends the artwork to the user's community account, which needs a logged-in user. */
	public static void sendToInfiniteStudioAccount(Activity activity, File file) {
		if(!new AccountInfo(activity).isUserLoggedIn()) {
			Toast.makeText(activity, activity.getString(R.string.account_not_available), Toast.LENGTH_LONG).show();
		}
	}
}
