/*
 * Routes alias requests to JPush and logs each operation result it is handed. PushUtils builds a
 * TagAliasBean and calls handleAction on the single shared instance; alias results later reach
 * onAliasOperatorResult, which reports success or failure to PrintAndNotifyService. Tag, check-tag
 * and mobile-number results are only logged.
 */
package com.velvefen.shopmanager.push.jpush;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.JPushMessage;

import com.velvefen.shopmanager.services.PrintAndNotifyService;

/**
 * JPush 别名操作：2 设置、3 删除、5 查询。Java 写成，Kotlin 里 TagAliasBean 既可按属性也可按 setX() 调用。
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "TagAliasOperatorHelper";
    public static final int ACTION_SET = 2;
    public static final int ACTION_DELETE = 3;
    public static final int ACTION_GET = 5;

    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final TagAliasOperatorHelper instance = new TagAliasOperatorHelper();

    public static TagAliasOperatorHelper getInstance() {
        return instance;
    }

    /**
     * Plain holder; handleAction reads its private fields directly, which Java allows from the
     * enclosing class.
     */
    public static class TagAliasBean {
        private int action;
        private String alias;
        private boolean isAliasAction;

        public int getAction() {
            return action;
        }

        public void setAction(int action) {
            this.action = action;
        }

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public boolean isAliasAction() {
            return isAliasAction;
        }

        public void setAliasAction(boolean aliasAction) {
            isAliasAction = aliasAction;
        }
    }

    //执行别名操作，结果由 PushMessageReceiver 回调
    public void handleAction(Context context, int sequence, TagAliasBean bean) {
        Log.d(TAG, "handleAction " + sequence + " action=" + bean.action + " alias=" + bean.alias);
        // Beans not marked as alias actions are ignored, so a bean built without
        // setAliasAction(true) does nothing.
        if (!bean.isAliasAction) {
            return;
        }
        // Any action other than 2, 3 or 5 matches no case and does nothing; delete and get do not
        // use the alias.
        switch (bean.action) {
            case ACTION_SET:
                JPushInterface.setAlias(context, sequence, bean.alias);
                break;
            case ACTION_DELETE:
                JPushInterface.deleteAlias(context, sequence);
                break;
            case ACTION_GET:
                JPushInterface.getAlias(context, sequence);
                break;
        }
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d(TAG, "tag result " + jPushMessage);
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d(TAG, "check tag result " + jPushMessage);
    }

    //别名操作成功即推送正常，否则报告推送异常
    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d(TAG, "alias result " + jPushMessage);
        // Error code 0 means success, so any non-zero code reports push as broken.
        PrintAndNotifyService.Companion.sendPushState(context, jPushMessage.getErrorCode() == 0);
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        Log.d(TAG, "mobile number result " + jPushMessage);
    }
}
