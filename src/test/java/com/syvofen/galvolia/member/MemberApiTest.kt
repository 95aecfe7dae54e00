package com.syvofen.galvolia.member

import com.syvofen.galvolia.stub.ApiError
import com.syvofen.galvolia.stub.StubServer
import com.syvofen.galvolia.stub.api
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MemberApi against the stand-in server, reached through the hosts file and trust store. */
@RunWith(RobolectricTestRunner::class)
class MemberApiTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer()
    private fun paths() = server.log.map { it.substringAfter(' ') }

    @Before fun start() { server.start() }
    @After fun stop() = server.stop()

    @Test
    fun activationTokenIsCachedAndRenewedOnceOn3003() = runBlocking {
        // first call activates; the server accepted the signature of both requests
        assertEquals(MemberInfo(0, 0), MemberApi.member(app))
        val token = MemberApi.prefs(app).getString("token", null)
        MemberApi.member(app)
        assertEquals(listOf("/device/activation", "/member/ini", "/member/ini"), paths())
        // a token the service no longer knows: one activation, one retry
        MemberApi.prefs(app).edit().putString("token", "stale").commit()
        MemberApi.member(app)
        assertEquals(listOf("/member/ini", "/device/activation", "/member/ini"), paths().drop(3))
        assertNotEquals(token, MemberApi.prefs(app).getString("token", null))
        // a second 3003 is not retried again
        server.api("/member/ini") { _, _ -> throw ApiError(3003, "令牌已失效") }
        val error = assertThrows(MemberApiException::class.java) { runBlocking { MemberApi.member(app) } }
        assertEquals(3003, error.code)
        assertEquals(listOf("/member/ini", "/device/activation", "/member/ini"), paths().drop(6))
    }

    @Test
    fun serviceErrorsAndMissingFieldsAreReported() = runBlocking {
        // a service error keeps its code and message
        val error = assertThrows(MemberApiException::class.java) { runBlocking { MemberApi.orderStatus(app, "R0") } }
        assertEquals(4004 to "订单不存在", error.code to error.message)
        // a version answer without isupdate is refused
        server.api("/version/index") { _, _ -> JSONObject().put("ver", "1.0.1") }
        assertEquals("更新状态缺失", runCatching { MemberApi.version(app) }.exceptionOrNull()!!.message)
    }
}
