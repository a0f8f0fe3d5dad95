// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), whose token comes from Google's
// servers through a FirebaseApp set up from the app's Google services file; neither can be had here.
// Written from the callers (RegistrationIntentService, MyFirebaseMessagingService): asking for the
// instance ID gives a Task that fails, as it does on a device that cannot reach the service.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The ID and token of this app instance: no token service is reachable here, so the task fails. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
