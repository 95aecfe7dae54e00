/*
 * The membership service on api.galvolia.example, for the stand-in server. Sign-in and billing
 * are not rebuilt: this is a plain stand-in. Activation issues a token per device, every call must
 * carry a valid signature (checked with MemberApi's requestSignature) and, but
 * for activation, a token that was issued to its device (else code 3003), and everything answers
 * unpaid: level 0, orders stay Unpaid.
 */
package com.syvofen.galvolia.stub

import com.syvofen.galvolia.member.requestSignature
import org.json.JSONArray
import org.json.JSONObject

const val MEMBER_HOST = "api.galvolia.example"
private const val APP_SECRET = "YOUR_APP_SECRET"

/** An error answer of the service: {"code": code, "msg": message}. */
class ApiError(val code: Int, message: String) : Exception(message)

class MemberOrder(val rid: String, val device: String, val packageId: String, var status: Int = 0)

/** The packages on sale: id, desc, new_money, old_money. */
private val packages = listOf(
    listOf("month", "月卡会员", "29.9", "59"),
    listOf("year", "年度会员", "69.9", "159"),
    listOf("lifetime", "终身会员", "179.9", "399"),
)

/**
 * A signed call of the membership service at [path]: [answer] gets the call and the caller's
 * device_id and returns the "data" value (JSONObject, JSONArray, or null), or throws [ApiError].
 */
fun StubServer.api(path: String, answer: (StubServer.Call, String) -> Any?) = route(MEMBER_HOST, path) { call ->
    val reply = try {
        val agent = call.headers.getFirst("Voice-Agent") ?: throw ApiError(400, "缺少 Voice-Agent")
        val fields = agent.split('&').associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val signed = call.params - "sign"
        if (call.params["sign"] != requestSignature(APP_SECRET, agent, signed, path))
            throw ApiError(3001, "签名错误")
        val device = fields["device_id"]?.takeIf(String::isNotBlank) ?: throw ApiError(400, "缺少设备号")
        if (path != "/device/activation" && tokens[fields["token"]] != device) throw ApiError(3003, "令牌已失效")
        JSONObject().put("code", 200).put("msg", "ok").put("data", answer(call, device) ?: JSONObject.NULL)
    } catch (error: ApiError) {
        JSONObject().put("code", error.code).put("msg", error.message)
    }
    StubServer.text(200, reply.toString(), "application/json; charset=UTF-8")
}

private fun StubServer.order(call: StubServer.Call, device: String): MemberOrder =
    orders[call.params["rid"]]?.takeIf { it.device == device } ?: throw ApiError(4004, "订单不存在")

internal fun StubServer.membership() {
    api("/device/activation") { call, device ->
        val token = sha256("$device|${call.params["body_time"]}|${tokens.size}".toByteArray())
        tokens[token] = device
        JSONObject().put("token", token)
    }
    api("/member/ini") { _, _ -> JSONObject().put("vip_level", 0).put("end_time", 0) }
    api("/order/package") { _, _ ->
        JSONArray(packages.map { (id, desc, price, old) -> JSONObject().put("id", id).put("desc", desc).put("new_money", price).put("old_money", old) })
    }
    api("/order/create") { call, device ->
        val id = call.params["package_id"]?.takeIf { id -> packages.any { it[0] == id } } ?: throw ApiError(4001, "套餐不存在")
        val rid = "R" + sha256("$device|$id|${call.params["body_time"]}|${orders.size}".toByteArray()).take(16)
        orders[rid] = MemberOrder(rid, device, id)
        JSONObject().put("rid", rid)
    }
    api("/order/pay") { call, device ->
        val order = order(call, device)
        val mode = call.params["pay_mode"]?.takeIf { it == "1" || it == "2" } ?: throw ApiError(4002, "支付方式无效")
        JSONObject().put("rid", order.rid).put("url", "https://$MEMBER_HOST/pay/page?rid=${order.rid}&pay_mode=$mode")
    }
    api("/order/status") { call, device -> order(call, device).let { JSONObject().put("rid", it.rid).put("status", it.status) } }
    // The provider's payment page: it names the order and links to the provider's app.
    route(MEMBER_HOST, "/pay/page") { call ->
        val rid = call.params["rid"]?.takeIf(orders::containsKey) ?: return@route StubServer.text(404, "订单不存在")
        val app = if (call.params["pay_mode"] == "1") "alipays://platformapi/startapp?rid=$rid" else "weixin://wap/pay?rid=$rid"
        StubServer.text(200, "<html><body><p>订单 $rid 未支付</p><a href=\"$app\">打开支付应用</a></body></html>", "text/html; charset=UTF-8")
    }
}
