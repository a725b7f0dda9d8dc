package com.garvodor.kidungwahyukolosebomp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays Android's part for the app's services under Robolectric: the screen binds the real
 * AudioService and AudioCacheService, and every intent started (directly, in the foreground or
 * through a PendingIntent) reaches a real instance of its service, IntentServices on their own
 * worker thread. AsyncTasks run at once; MediaPlayer plays each source for TRACK_MILLIS.
 */
final class Host {

    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        // The app's and the support library's singletons outlive a test; each test starts afresh
        reset(LocalBroadcastManager.class, "mInstance");
        reset(AudioCacheService.class, "cacheMaps");
        Audio467571_PlaylistManager.setCurrentPlaylist(null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable("com.garvodor.kidungwahyukolosebomp3.audio.action.START", AudioService.class);
        bindable("com.garvodor.kidungwahyukolosebomp3.AudioCache.action.START", AudioCacheService.class);
    }

    /**
     * Binding with the screen's intent for the service gets the real service.
     */
    private void bindable(String action, Class<? extends Service> type) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create().get());
    }

    /**
     * Hands each local broadcast that the filter, in the default category, matches to the receiver.
     */
    void listen(IntentFilter filter, Consumer<Intent> receiver) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter);
    }

    /**
     * Delivers the started intents and runs the main looper until nothing is left to do.
     */
    void pump() {
        for (int round = 0; round < 200; ++round) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
        throw new AssertionError("the services never settle");
    }

    void deliver(Intent intent) {
        Service service;
        try {
            service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        service.onStartCommand(intent, 0, ++startId);
        settle(service);
    }

    /**
     * Waits for an IntentService's work; a service that stopped itself is destroyed, so the next
     * intent for it starts a new one.
     */
    void settle(Service service) {
        if (service instanceof IntentService) {
            shadowOf(workerLooper((IntentService) service)).idle();
        }
        if (shadowOf(service).isStoppedBySelf()) {
            service.onDestroy();
            services.values().remove(service);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Long-presses a row of the screen's track list and returns the titles its context menu shows.
     */
    List<String> longPress(Audio467571 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        pump();
        List<String> titles = new ArrayList<>();
        ListView menu = contextMenu();
        for (int i = 0; i < menu.getAdapter().getCount(); ++i) {
            titles.add(menu.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /**
     * Picks an item of the open context menu by its title.
     */
    void choose(String title) {
        ListView menu = contextMenu();
        for (int i = 0; i < menu.getAdapter().getCount(); ++i) {
            if (title.equals(menu.getAdapter().getItem(i).toString())) {
                shadowOf(menu).performItemClick(i);
                pump();
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    private static ListView contextMenu() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static void reset(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
