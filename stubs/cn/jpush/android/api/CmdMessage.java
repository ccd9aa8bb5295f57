// Stand-in for the JPush client SDK: a command result (the app only logs it).
package cn.jpush.android.api;

public class CmdMessage {
}
