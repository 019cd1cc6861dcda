/*
 * Helpers shared by the Manager tab tests. dir gives the app folder where tests create their
 * files. open starts ManagerActivity with storage permission and returns the shown fragment of the
 * requested type. rows lays out a tab's list so that its rows exist, and started takes the next
 * activity intent the application launched.
 */
package com.pelvalix.recorder.cutter.view.photo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvalix.recorder.cutter.util.AppStorage;
import com.pelvalix.recorder.cutter.view.activity.ManagerActivity;
import com.pelvalix.recorder.cutter.view.activity.RecordActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: opens ManagerActivity with the storage permission and reaches its tabs. */
final class ManagerTabs {
    static String dir() {
        return AppStorage.getInstance(RuntimeEnvironment.getApplication()).getAppDirPath();
    }

    static <T extends Fragment> T open(Class<T> tab) {
        // This is a static flag, so a value left by an earlier test in the same JVM would
        // otherwise carry over into this one.
        RecordActivity.isRecording = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ManagerActivity activity = Robolectric.buildActivity(ManagerActivity.class).setup().get();
        // Runs the main-looper tasks still posted after setup, so that fragments added by them are
        // in the fragment manager before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return tab.cast(f);
        }
        throw new AssertionError(tab + " not shown");
    }

    /** The tab's list, laid out tall enough for every row to be bound. */
    static RecyclerView rows(Fragment tab, int id) {
        RecyclerView list = tab.getView().findViewById(id);
        // The list gets a 1000 by 20000 pixel area, much taller than the few rows these tests
        // create, so RecyclerView binds every row and getChildCount equals the item count.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list;
    }

    /**
     * Each call removes the intent it returns, so the next call sees the following one, and it
     * gives null once none is left.
     */
    static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
