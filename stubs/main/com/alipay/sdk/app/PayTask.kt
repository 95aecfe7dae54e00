/*
 * Stand-in for the Alipay SDK's PayTask (a billing SDK that is not served here). It takes over each
 * payment address it is handed and answers at once that nothing was paid: no app opens and no money
 * moves, so the order stays unpaid and the caller's own status check decides.
 */
package com.alipay.sdk.app

import android.app.Activity

@Suppress("UNUSED_PARAMETER")
class PayTask(activity: Activity) {
    /** True: the address is taken over here (the caller loads nothing); [callback] gets "unpaid". */
    fun payInterceptorWithUrl(url: String, isShowLoading: Boolean, callback: (String) -> Unit): Boolean {
        callback("unpaid")
        return true
    }
}
