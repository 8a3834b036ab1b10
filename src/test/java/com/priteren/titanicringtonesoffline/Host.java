package com.priteren.titanicringtonesoffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the system's part for services: hands each intent the app started to its real service. */
class Host {

    @SuppressWarnings("unchecked")
    static void deliverStartedServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }
}
