package com.dalvetec.design;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetec.idfree.ActivityMain;
import com.dalvetec.idfree.R;
import com.dalvetec.infinitestudio.FileManager;
import com.dalvetec.infinitestudio.Main;
import com.dalvetec.infinitestudio.ProjectGallery;
import com.dalvetec.infinitestudio.ProjectZip;
import com.dalvetec.infinitestudio.geometry.Point;
import com.dalvetec.infinitestudio.sketchbook.CorrectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The gallery of saved projects, shown over the editor: the saved archives, newest first, and a
 * button for a new project. Opening one unpacks it into the temp project and loads it.
 */
public class DesignProjectGallery extends ProjectGallery {

	/** Set for the gallery that opens at start: it then shows the app's title above the projects. */
	public static boolean showSplash;

	private Activity activity;
	private ViewGroup container;
	private boolean showing;
	private int scroll;

	public void show(final Activity activity, Point raw, ViewGroup container) {
		this.activity = activity;
		this.container = container;
		container.removeAllViews();
		View view = activity.getLayoutInflater().inflate(R.layout.project_gallery, container, false);
		container.addView(view);
		container.setVisibility(View.VISIBLE);
		showing = true;

		view.findViewById(R.id.gallery_title).setVisibility(showSplash ? View.VISIBLE : View.GONE);
		showSplash = false;
		view.findViewById(R.id.gallery_new).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewProjectManager.show(activity, null, new View.OnClickListener() {
					public void onClick(View v) {
						startProject();
					}
				});
			}
		});
		refresh();

		if(raw != null) {
			ScaleAnimation anim = new ScaleAnimation(0, 1, 0, 1, raw.x, raw.y);
			anim.setDuration(250);
			view.startAnimation(anim);
		}
	}

	private void refresh() {
		LinearLayout list = (LinearLayout) container.findViewById(R.id.gallery_list);
		list.removeAllViews();
		for(final String name : getProjects()) {
			TextView item = (TextView) activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
			item.setText(name);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					open(name);
				}
			});
			list.addView(item);
		}
	}

	/** The names of the saved projects, newest first. */
	public static List<String> getProjects() {
		File[] files = new File(FileManager.getProjectsPath()).listFiles();
		List<String> names = new ArrayList<String>();
		if(files == null) return names;
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for(File file : files) {
			String name = file.getName();
			if(file.isFile() && name.endsWith(ProjectZip.suffix)) names.add(name.substring(0, name.length() - ProjectZip.suffix.length()));
		}
		return names;
	}

	public void open(String name) {
		if(!ProjectZip.load(name, "temp")) {
			Toast.makeText(activity, R.string.project_damaged, Toast.LENGTH_LONG).show();
			return;
		}
		setProjectName(name);
		hide();
		Main.handler.sendEmptyMessage(ActivityMain.LOAD_PROJECT);
	}

	/** A new, empty project under the name NewProjectManager stored. */
	private void startProject() {
		String name = Main.projectName;
		FileManager.delete(FileManager.getProjectsPath(), "temp");
		CorrectionManager.destroy();
		setProjectName(name != null ? name : getNewProjectName(false));
		hide();
		Main.handler.sendEmptyMessage(ActivityMain.LOAD_PROJECT);
	}

	private static void setProjectName(String name) {
		Main.projectName = name;
		Main.prefs.edit().putString("PREF_PROJECT_NAME", name).commit();
	}

	private void hide() {
		showing = false;
		if(container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	/** Back closes the gallery when there is a project to go back to. */
	public boolean back() {
		if(showing && hasTemp()) {
			hide();
			return true;
		}
		return false;
	}

	/** Keeps the place in the list while the app is away. */
	public void save() {
		if(showing) scroll = container.findViewById(R.id.gallery_scroll).getScrollY();
	}

	/** Back in the app: the list is read again, since projects may have been stored meanwhile. */
	public void load() {
		if(!showing) return;
		refresh();
		final ScrollView view = (ScrollView) container.findViewById(R.id.gallery_scroll);
		view.post(new Runnable() {
			public void run() {
				view.scrollTo(0, scroll);
			}
		});
	}

	/** A file shared to the app while the gallery shows goes into a new project. */
	public void handleResult(Intent intent) {
		Main.projectName = null;
		startProject();
	}

	public static String getNewProjectName(boolean allowBase) {
		return getNewProjectName("Project", allowBase);
	}

	/**
	 * The first of "base 1", "base 2" ... that no saved project or project folder uses, or the
	 * base itself when allowed and free.
	 */
	public static String getNewProjectName(String base, boolean allowBase) {
		if(allowBase && isFree(base)) return base;
		int i = 1;
		while(!isFree(base + " " + i)) i++;
		return base + " " + i;
	}

	private static boolean isFree(String name) {
		return !FileManager.fileExists(FileManager.getProjectsPath(), name + ProjectZip.suffix)
				&& !FileManager.directoryExists(FileManager.getProjectsPath(), name)
				&& !FileManager.directoryExists(FileManager.getOldProjectsPath(), name);
	}
}
