// Stand-in for the JPush client SDK (cn.jpush.android): no push server here, a test plays the
// push service. The SDK's state lives in static fields a test may set: registrationId ("" until
// set), alias, stopped. An alias operation records the alias and, as the SDK does, hands the
// result (errorCode 0) to the app's JPushMessageReceiver: every manifest receiver for action
// cn.jpush.android.intent.RECEIVER_MESSAGE, created and called on the main thread.
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import cn.jpush.android.service.JPushMessageReceiver;

public class JPushInterface {
    public static String registrationId = "";
    public static String alias;
    public static boolean stopped;

    public static void init(Context context) {
    }

    public static String getRegistrationID(Context context) {
        return registrationId;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        JPushInterface.alias = alias;
        sendAliasResult(context, sequence);
    }

    public static void deleteAlias(Context context, int sequence) {
        alias = null;
        sendAliasResult(context, sequence);
    }

    public static void getAlias(Context context, int sequence) {
        sendAliasResult(context, sequence);
    }

    private static void sendAliasResult(Context context, int sequence) {
        Context app = context.getApplicationContext();
        JPushMessage message = new JPushMessage(alias, 0, sequence);
        Intent intent = new Intent("cn.jpush.android.intent.RECEIVER_MESSAGE").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    ((JPushMessageReceiver) app.getClassLoader().loadClass(info.activityInfo.name)
                            .getDeclaredConstructor().newInstance()).onAliasOperatorResult(app, message);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }
}
