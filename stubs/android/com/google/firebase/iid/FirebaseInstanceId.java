/*
 * STAND-IN for Firebase Instance ID's entry class (firebase-iid 20.1.5 holds a class of this name,
 * which the build's own copy replaces; the rest of firebase-iid, which firebase-messaging needs, stays).
 * The real one gets its token from Google's push service through Play services, which can't be had
 * here: this one makes the app instance's id and token itself, once a process, and hands them on at once.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String id = UUID.randomUUID().toString();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public String getToken() {
                return token;
            }
        });
    }
}
