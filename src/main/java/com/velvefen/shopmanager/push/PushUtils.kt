/*
 * Thin layer over JPush: it initialises JPush and sets or deletes the alias by building a
 * TagAliasBean and passing it to TagAliasOperatorHelper.
 */
package com.velvefen.shopmanager.push

import android.content.Context
import android.os.Handler

import cn.jpush.android.api.JPushInterface
import com.velvefen.shopmanager.push.jpush.TagAliasOperatorHelper

object PushUtils {
    //初始化极光推送
    fun initPush(context: Context) {
        JPushInterface.init(context)
    }

    //设置别名
    fun setTopic(context: Context, handler: Handler, alias: String) {
        aliasAction(context, handler, TagAliasOperatorHelper.ACTION_SET, alias)
    }

    //删除别名
    fun unsetTopics(context: Context, handler: Handler, topics: Array<String>) {
        // Only the first topic is passed on; an empty array gives a null alias, which the delete
        // path does not read.
        aliasAction(context, handler, TagAliasOperatorHelper.ACTION_DELETE, topics.firstOrNull())
    }

    /**
     * The JS bridge calls in on its own thread; the handler brings the operation to its looper.
     */
    private fun aliasAction(context: Context, handler: Handler, action: Int, alias: String?) {
        val tagAliasBean = TagAliasOperatorHelper.TagAliasBean()
        tagAliasBean.action = action
        tagAliasBean.alias = alias
        tagAliasBean.isAliasAction = true
        // Every request carries sequence 100; the outcome arrives later through
        // onAliasOperatorResult.
        handler.post { TagAliasOperatorHelper.getInstance().handleAction(context, 100, tagAliasBean) }
    }
}
