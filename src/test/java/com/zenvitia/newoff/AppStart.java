/*
 * Prints the activity title and rows instead of asserting, so it fails only if launching or
 * reading the list throws.
 */
package com.zenvitia.newoff;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the launcher activity under Robolectric, runs the services it starts, and prints what its
 * list shows. Run with: mvn -q -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Audio435513 activity = Robolectric.buildActivity(Audio435513.class).setup().get();
        // The list is taken as the first child of the content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The result of runUntil is ignored, so output appears even if the list stays empty.
        host.runUntil(() -> list.getCount() > 0);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + list.getItemAtPosition(i));
        }
    }
}
