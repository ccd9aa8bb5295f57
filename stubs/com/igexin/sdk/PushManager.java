// Stand-in for the Getui client SDK (com.igexin.sdk): no push server here, a test plays the push
// service by calling the app's GTIntentService callbacks. Feedback is only logged.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
    }

    public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        Log.d("PushManager", "feedback " + taskid + " " + messageid + " " + actionid);
        return true;
    }
}
