// Stand-in for the Getui client SDK: a notification message (the app ignores it).
package com.igexin.sdk.message;

public class GTNotificationMessage {
}
