package com.dalvetec.infinitestudio;

import java.io.File;

/**
 * The stored projects. The project being edited lives in the "temp" folder of the projects
 * path until it is discarded.
 */
public class ProjectGallery {

    /**
     * True when there is a project to resume: the temp folder exists and holds something. An
     * empty temp folder, as a path lookup leaves it, does not count.
     */
    public static boolean hasTemp() {
        File temp = new File(FileManager.getProjectsPath(), "temp");
        String[] files = temp.list();
        return files != null && files.length > 0;
    }
}
