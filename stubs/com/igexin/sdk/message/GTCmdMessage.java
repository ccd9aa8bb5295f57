// Stand-in for the Getui client SDK: a command result (the app ignores it).
package com.igexin.sdk.message;

public class GTCmdMessage {
}
