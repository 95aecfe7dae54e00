/*
 * Holds Compose-observable membership checkout state and runs each MemberApi call in
 * viewModelScope. loadPackages fills the package list. purchase creates an order and requests
 * payment, then hands the payment Intent to the caller, which later reports back through
 * onPaymentReturned with the order id. That method polls the order status, and a Paid result
 * forces refreshMembership, which caches the level and expiry in prefs. The busy flag spans the
 * whole path from purchase to return, and paymentSucceeded stays set until
 * acknowledgePaymentSuccess.
 * Below it: expiry-date conversion, and reading the cached member from preferences.
 */
package com.syvofen.galvolia.member

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.syvofen.galvolia.L
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MemberCheckoutModel(private val app: Application) : AndroidViewModel(app) {
    private val prefs = MemberApi.prefs(app)
    private var membershipJob: Job? = null

    /**
     * Starts from cachedMember before any network refresh has finished.
     */
    var account by mutableStateOf(cachedMember(app)); private set
    var packages: List<MemberPackage>? by mutableStateOf(null); private set
    var packageLoadFailed by mutableStateOf(false); private set
    var loadingPackages by mutableStateOf(false); private set
    var busy by mutableStateOf(false); private set
    var paymentSucceeded by mutableStateOf(false); private set
    /**
     * The reason the last package load failed, null once a load starts.
     */
    var packageError: String? by mutableStateOf(null); private set

    /**
     * The packages came back and none is on sale to this app.
     */
    val hideCategory: Boolean get() = packages?.isEmpty() == true
    val helpUrl = "https://api.galvolia.example/help"

    // 用浏览器打开外部页面；没有可用的应用时不做任何事
    fun openExternal(url: String) {
        runCatching { app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    fun refreshMembership(force: Boolean = false) {
        // With force, a running refresh is cancelled and replaced. Without force, a call made
        // while a refresh is active does nothing.
        if (force) {
            membershipJob?.cancel()
        } else if (membershipJob?.isActive == true) {
            return
        }
        membershipJob = viewModelScope.launch {
            try {
                refreshAccount()
            } catch (error: CancellationException) {
                // Rethrowing lets a forced restart really stop the old job instead of logging it
                // as a failure.
                throw error
            } catch (error: Exception) {
                L.w("会员接口：获取会员状态失败（${error.javaClass.simpleName}）")
            }
        }
    }

    private suspend fun refreshAccount() {
        val member = MemberApi.member(app)
        // The cache is written before account is assigned, and the member_paid key is dropped.
        prefs.edit()
            .putInt("member_vip_level", member.vipLevel)
            .putLong("member_end", member.expiresAt)
            .remove("member_paid")
            .apply()
        account = member
    }

    fun loadPackages() {
        // Repeat calls are ignored while a load is running. On failure the previous packages value
        // is kept.
        if (loadingPackages) return
        loadingPackages = true
        packageLoadFailed = false
        packageError = null
        viewModelScope.launch {
            try {
                packages = MemberApi.packages(app)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                packageLoadFailed = true
                packageError = error.message
                L.w("会员接口：加载套餐失败（${error.javaClass.simpleName}）")
            } finally {
                loadingPackages = false
            }
        }
    }

    fun purchase(packageId: String, method: PaymentMethod, launchPayment: (Intent) -> Unit) {
        // A null or not-yet-loaded package list rejects every purchase. A prior success also
        // blocks purchase until it is acknowledged.
        if (busy || paymentSucceeded || packages?.any { it.id == packageId } != true) return
        busy = true
        viewModelScope.launch {
            try {
                val rid = MemberApi.createOrder(app, packageId)
                val result = MemberApi.pay(app, rid, method)
                // On success busy stays true until onPaymentReturned clears it.
                launchPayment(PaymentActivity.intent(app, rid, result, method))
            } catch (error: CancellationException) {
                busy = false
                throw error
            } catch (error: Exception) {
                L.w("会员支付：打开支付页面失败（${error.javaClass.simpleName}）")
                busy = false
            } catch (error: Throwable) {
                busy = false
                throw error
            }
        }
    }

    fun onPaymentReturned(rid: String?) {
        // A null id means no order to check, so busy is simply released.
        if (rid == null) {
            busy = false
            return
        }
        busy = true
        viewModelScope.launch {
            try {
                var status = MemberApi.orderStatus(app, rid)
                // Poll a few more times while the order is still pending.
                repeat(3) {
                    if (status != OrderStatus.Unpaid && status != OrderStatus.Processing) return@repeat
                    delay(1500)
                    status = MemberApi.orderStatus(app, rid)
                }
                when (status) {
                    OrderStatus.Paid -> {
                        paymentSucceeded = true
                        refreshMembership(force = true)
                    }
                    OrderStatus.Failed, OrderStatus.Expired, OrderStatus.Unpaid -> {
                        Toast.makeText(app, "支付失败", Toast.LENGTH_SHORT).show()
                    }
                    // Still Processing after polling, so a non-forced refresh is attempted.
                    OrderStatus.Processing -> refreshMembership()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                L.w("会员支付：查询订单状态失败（${error.javaClass.simpleName}）")
            } finally {
                // Cleared on every outcome, including failed queries.
                busy = false
            }
        }
    }

    /**
     * Must be called before another purchase is accepted.
     */
    fun acknowledgePaymentSuccess() {
        paymentSucceeded = false
    }
}

fun MemberInfo.expiresOn(): LocalDate? =
    if (expiresAt > 0) Instant.ofEpochSecond(expiresAt).atZone(ZoneId.systemDefault()).toLocalDate() else null

/**
 * Null unless a level is stored; a missing end reads as 0, which gives no expiry date.
 */
fun cachedMember(ctx: Context): MemberInfo? {
    val p = MemberApi.prefs(ctx)
    return if (p.contains("member_vip_level")) MemberInfo(p.getInt("member_vip_level", 0), p.getLong("member_end", 0)) else null
}
