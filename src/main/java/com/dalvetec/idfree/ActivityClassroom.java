/*
 * Supplies this app's classroom screen with its help content and opens the help screen. No
 * sections are added; loadLessons appends one in-app dialog lesson, three web-page lessons and one
 * browser link. Each lesson has a title, description and image.
 */
package com.dalvetec.idfree;

import android.content.Intent;

import com.dalvetec.infinitestudio.ui.SectionedGridRecyclerViewAdapter;

import java.util.List;

public class ActivityClassroom extends com.dalvetec.infinitestudio.activities.ActivityClassroom {

    @Override
    protected void loadSections(List<SectionedGridRecyclerViewAdapter.Section> sections) {
    }

    @Override
    protected void loadLessons(List<Lesson> lessons) {

        // Lessons appear in the order they are added here.
        lessons.add(new DialogLesson("The Basics", "Displays when app is first opened. Shows how to use the toolbar.", R.drawable.help_eyedropper));
        lessons.add(new WebsiteLesson("Getting Started", "Learn how to navigate the interface.", R.drawable.help_interface, "http://www.help-site.example/design/help/interface/interface.html"));
        lessons.add(new WebsiteLesson("Paint Tools", "Learn how to use the gradient and pattern fill tools.", R.drawable.help_fill, "http://www.help-site.example/design/help/fill/fill.html"));
        lessons.add(new WebsiteLesson("Segment Tool", "A powerful tool for cleaning up artwork and quickly constructing shapes", R.drawable.help_segment, "http://www.help-site.example/design/help/segment/segment.html"));

        lessons.add(new BrowserLesson("Google+ Community", "A great place to share artwork, bugs, and feature requests.", R.drawable.help_google_plus, "https://plus.google.com/u/0/communities/111333942640225198297"));

    }

    @Override
    protected void launchHelpDialog() {
        // Assigned before startActivity so the value is already set when the help screen starts.
        ActivityHelp.type = 4;
        Intent intent = new Intent(this, ActivityHelp.class);
        startActivity(intent);
    }

}
