// Stand-in for the JPush client SDK: a notification message (the app only logs it).
package cn.jpush.android.api;

public class NotificationMessage {
}
