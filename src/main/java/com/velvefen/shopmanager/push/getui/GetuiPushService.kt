/*
 * Subclasses the Getui SDK PushService while adding no members or overrides of its own.
 */
package com.velvefen.shopmanager.push.getui

import com.igexin.sdk.PushService

class GetuiPushService : PushService() {

}
