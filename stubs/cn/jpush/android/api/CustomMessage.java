// Stand-in for the JPush client SDK: a custom (pass-through) message; extra carries the JSON.
package cn.jpush.android.api;

public class CustomMessage {
    public String extra;
}
