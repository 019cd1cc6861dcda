/*
 * Boots the real app inside Robolectric and prints a text trace: the Application class, the
 * activity the launcher intent resolves to and whether it finished at once, every service it
 * queued, whether MainService is running, and the view tree of each overlay window. Nothing is
 * asserted, so it fails only if startup throws.
 */
package com.pelvalix.recorder.cutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvalix.recorder.cutter.view.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The README's start command: launches the app under Robolectric from its MAIN/LAUNCHER intent
 * as Android does, with the overlay and camera permissions granted as a user would, and prints
 * what came up. Not a test: surefire runs it only when asked for by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Both grants are set before launch so that startup code which checks them takes the
        // granted path.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Resolves through the manifest, as the home screen would, instead of naming an activity
        // class.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        // The resolved component is set on the intent so the activity receives the intent Android
        // would give it.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher: " + info.activityInfo.name);
        // setup runs create, start, postCreate, resume and visible in turn.
        Activity launched = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), launcher).setup().get();
        System.out.println("Launcher finishing: " + launched.isFinishing());

        Intent started;
        // Drains the started-service queue; a service that starts another service adds to the
        // queue, and that one is picked up by the same loop.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            // Flags 0 and start id 1, as for a first start.
            Robolectric.buildService(service, started).create().startCommand(0, 1);
            System.out.println("Started service: " + service.getName());
        }
        System.out.println("MainService running: " + MainService.isRunning);
        WindowManager windowManager = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Only TYPE_APPLICATION_OVERLAY windows are printed, so a window added as TYPE_PHONE
            // would not appear.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                System.out.println("Overlay window:");
                print(view, "  ");
            }
        }
    }

    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " @id/" + view.getResources().getResourceEntryName(view.getId());
        // Any state other than VISIBLE or GONE is reported as invisible.
        String visibility = view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
        CharSequence word = view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName() + id + " (" + visibility + ")" + (word == null ? "" : " \"" + word + "\""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
