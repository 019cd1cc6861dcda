/*
 * Hosts the main tabbed screen. Three icon tabs are bound to a ViewPager whose pages come from
 * TabsPagerAdapter, and selection is kept in step in both directions. Each tab's icon swaps
 * between a pressed and a plain drawable as it is selected or left. On creation it stops a running
 * recording the same way the launcher screen does, and a pageRestart extra of 3 asks the pager to
 * open on that page. From LOLLIPOP_MR1 on, every resume checks storage write permission.
 */
package com.pelvalix.recorder.cutter.view.activity;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.pelvalix.recorder.cutter.R;
import com.pelvalix.recorder.cutter.controller.adapter.TabsPagerAdapter;

import java.util.ArrayList;

public class ManagerActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manager);
        // Stops a recording still running when this screen opens, writes the touch-indicator
        // setting back to 0 and tells the user.
        if (RecordActivity.isRecording) {
            RecordActivity.stopRecording(this);
            Settings.System.putInt(getContentResolver(), "show_touches", 0);
            Toast.makeText(this, getResources().getString(R.string.stop_record), Toast.LENGTH_LONG).show();
        }
        this.tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        this.viewPager = (ViewPager) findViewById(R.id.pager);
        // The first tab gets its pressed icon from the start. It becomes selected as it is added,
        // before the listener is attached, so onTabSelected never runs for it at start-up.
        this.tabLayout.addTab(this.tabLayout.newTab().setIcon(R.drawable.ic_tab_video_press));
        this.tabLayout.addTab(this.tabLayout.newTab().setIcon(R.drawable.ic_tab_photo));
        this.tabLayout.addTab(this.tabLayout.newTab().setIcon(R.drawable.ic_tab_settings));
        // An off-screen limit equal to the tab count (3) keeps every page alive while switching.
        this.viewPager.setOffscreenPageLimit(this.tabLayout.getTabCount());
        this.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        this.tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.white));
        // The adapter gets the tab count, so pages and tabs match one to one.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), this.tabLayout.getTabCount());
        this.viewPager.setAdapter(adapter);
        // Pager swipes update the tab strip here, and the listener below sends tab taps back to
        // the pager; together they keep both in step.
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout));
        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager first, then marks the chosen tab with its pressed icon according
                // to its position.
                ManagerActivity.this.viewPager.setCurrentItem(tab.getPosition());
                switch (tab.getPosition()) {
                    case 0: {
                        tab.setIcon(R.drawable.ic_tab_video_press);
                        return;
                    }
                    case 1: {
                        tab.setIcon(R.drawable.ic_tab_photo_press);
                        return;
                    }
                    case 2: {
                        tab.setIcon(R.drawable.ic_tab_settings_press);
                        return;
                    }
                    case 3: {
                        tab.setIcon(R.drawable.ic_tab_settings_press);
                        return;
                    }
                }
            }

            @Override
            public final void onTabUnselected(TabLayout.Tab tab) {
                // Puts back the plain icon for the tab being left. Positions not listed keep their
                // current icon.
                switch (tab.getPosition()) {
                    case 0:
                        tab.setIcon(R.drawable.ic_tab_video);
                        return;
                    case 1:
                        tab.setIcon(R.drawable.ic_tab_photo);
                        return;
                    case 2:
                        tab.setIcon(R.drawable.ic_tab_settings);
                        return;
                    case 3:
                        tab.setIcon(R.drawable.ic_tab_settings);
                        return;
                    default:
                        return;
                }
            }

            @Override
            public final void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Without extras, getExtras() is null and the exception is caught and logged, so the pager
        // stays on page 0.
        try {
            int pageRestart = getIntent().getExtras().getInt("pageRestart");
            if (pageRestart == 3) {
                this.viewPager.setCurrentItem(pageRestart);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. Granting does nothing further, and refusing only shows a toast, so
        // the screen stays usable either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Permissions.check(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, null, new PermissionHandler() {
                @Override
                public final void onGranted() {
                }

                @Override
                public final void onDenied(Context context, ArrayList<String> arrayList) {
                    Toast.makeText(ManagerActivity.this, "Read/Write Storage permissions required for working", Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
