/*
 * Keeps one ServiceController per service class name, so repeated starts reach the same instance.
 * AudioService is created up front so bindService calls receive its binder. deliverStartedServices
 * and startNextActivity both drain the main looper and refuse components the manifest does not
 * declare. Tests call deliverStartedServices after each UI action, because Robolectric only
 * records started intents.
 */
package com.priteren.titanicringtonesoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part under Robolectric: binds the app's real AudioService, hands each intent
 * the app starts to its real service, and starts the activities the app starts.
 */
class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; an entry is created on first start and receives every later intent for
     * that class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, so start ids rise from 1 across services as well.
     */
    private int startId;
    final AudioService audioService;

    Host() {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), audio);
        audioService = audio.get();
        // The binder that onBind(null) returns is served for AudioService's component, so the app
        // binds to the same instance that tests inspect through audioService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** The component's class, which Android starts only when the manifest declares it. */
    private static String declared(Intent intent, Object resolved) {
        // A null resolution means the package manager found no declaration, so the host throws
        // instead of starting the component.
        if (resolved == null) {
            throw new IllegalStateException("not in the manifest: " + intent);
        }
        // Expects an explicit intent; one without a component would throw NullPointerException
        // here.
        return intent.getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    void deliverStartedServices() throws ClassNotFoundException {
        // Draining first runs posted work that may start services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the recorded queue is empty. Because the looper is drained after each
        // delivery, services started by a service are also delivered in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = declared(intent, app.getPackageManager().resolveService(intent, 0));
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                // The class is loaded by the name from the intent and created only once.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts, resumes and shows the activity the app started last. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> startNextActivity() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        String name = declared(intent, intent.resolveActivityInfo(app.getPackageManager(), 0));
        // setup takes the activity through create, start, resume and visible, with the app's
        // intent as its getIntent().
        ActivityController<T> activity = Robolectric.buildActivity((Class<T>) Class.forName(name), intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
