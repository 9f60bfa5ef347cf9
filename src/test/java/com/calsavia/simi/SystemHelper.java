/*
 * Gives Robolectric tests a working service layer. boot resets static state and registers bind
 * answers, service keeps one created instance per class, deliver runs a started intent through
 * that instance's onStartCommand, and settle loops over the main looper, pending started services,
 * IntentService loopers and background AsyncTasks until none has work. Tests call boot, then
 * launch (which already settles), then settle after each action that can start work.
 */
package com.calsavia.simi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the system's part under Robolectric, which records started services but runs none. It hands
 * each started intent to its service (one instance per service class), answers bindService with the
 * service's real binder, and gives ShadowMediaPlayer media info for every data source (the speaker
 * is the stand-in). IntentService work and AsyncTasks run on real threads; settle() waits for them.
 */
final class SystemHelper {
    /** Length in ms that the stand-in player gives every source. */
    static final int DURATION = 950;

    /**
     * Keyed by service class; one instance answers both binds and started intents, so state set
     * through one is seen by the other.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * AsyncTask bodies still running on their own threads; settle waits until this is zero.
     */
    private static final AtomicInteger runningTasks = new AtomicInteger();
    /**
     * Rises with every delivery so each onStartCommand gets a distinct start id.
     */
    private static int startId;

    private SystemHelper() {
    }

    /** Call first in every test: the services the screen binds exist and answer with their binders. */
    static void boot() {
        // Statics outlive each test: drop earlier tests' receivers and cache maps
        services.clear();
        // Clearing the singleton makes the next getInstance build a fresh manager without earlier
        // receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Every data source reports DURATION ms, so players prepare instead of failing on unknown
        // sources.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The count rises before the thread starts, so settle cannot miss a task that has not
        // begun yet.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            runningTasks.incrementAndGet();
            new Thread(() -> {
                try {
                    command.run();
                } finally {
                    runningTasks.decrementAndGet();
                }
            }).start();
        });
        // The intents carry the action, class and component the screen binds with; bindService is
        // answered only for a matching intent.
        bindable(AudioCacheService.class, "com.calsavia.simi.AudioCache.action.START");
        bindable(AudioService.class, "com.calsavia.simi.audio.action.START", "com.calsavia.simi.audio.action.PLAY");
    }

    private static void bindable(Class<? extends Service> serviceClass, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        // The binder comes from the same instance that deliver later uses.
        Service service = service(serviceClass);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, serviceClass);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /** The running instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // create runs onCreate once; later calls reuse this controller.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Launches the screen as the launcher does, and lets everything it started finish. */
    static ActivityController<Audio539063> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Audio539063.class);
        // setup takes the activity through create, start, post-create, resume and visible.
        ActivityController<Audio539063> controller = Robolectric.buildActivity(Audio539063.class, intent).setup();
        settle();
        return controller;
    }

    /** Delivers started intents (PendingIntents end here too) and waits until all work is done. */
    static void settle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean busy = true;
        // Repeats until a whole pass finds nothing, since a later step (a task posting its result,
        // a service posting a reply) can create work for an earlier one.
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = app.getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    // IntentService queues its intents on this private looper; idling it runs them
                    // before the pass ends.
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                }
            }
            // Yields until every background task has ended, so settle returns only after all of
            // them.
            while (runningTasks.get() > 0) {
                Thread.yield();
                busy = true;
            }
            // Work posted to the main looper during this pass needs another pass.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                busy = true;
            }
        }
    }

    /** Hands one intent to its service's onStartCommand, as the system would. */
    static void deliver(Intent intent) {
        try {
            // The class comes from the intent's explicit component; an intent without one throws
            // NullPointerException here.
            Class<? extends Service> serviceClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Creates the instance first when the screen started a service it never bound.
            service(serviceClass);
            services.get(serviceClass).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The context menu that a long press on a row opens, built as the window builds it. */
    static ContextMenu longPress(Audio539063 screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row view and its listeners fill the menu, as they do on a long press.
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the item of a group in row 0's context menu, as a tap would; false when it is not offered. */
    static boolean choose(Audio539063 screen, int group) {
        ContextMenu menu = longPress(screen, 0);
        for (int i = 0; i < menu.size(); i++) {
            // The first item with the group is used; onContextItemSelected must report it handled.
            if (menu.getItem(i).getGroupId() == group) {
                assertTrue(screen.onContextItemSelected(menu.getItem(i)));
                return true;
            }
        }
        return false;
    }
}
