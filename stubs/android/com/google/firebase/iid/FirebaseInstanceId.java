// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), whose token comes from Google's
// servers through a FirebaseApp set up from the app's Google services file; neither can be had here.
// Written from the callers (RegistrationIntentService, MyFirebaseMessagingService): asking for the
// instance ID gives a Task that succeeds with this app instance's token, a random one made on the
// first call and the same on every later call.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** The ID and token of this app instance. */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        String result = token;
        return Tasks.forResult(() -> result);
    }
}
