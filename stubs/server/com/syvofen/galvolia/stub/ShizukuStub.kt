/*
 * Stand-in for the Shizuku server (a privileged host program this machine lacks), on the served
 * client library's own AIDL. A plain stand-in: install() hands its binder to the app the way the
 * server does, through the app's ShizukuProvider ("sendBinder"); it answers the version, uid and
 * permission as [granted] says (a new server takes the place of an earlier one, whose death the app
 * sees first, as the library's death recipient would report it), and addUserService instantiates the named user-service class in
 * this process (the server would start it in a shell process) and hands its binder back.
 * Everything it is not asked for answers as IShizukuService.Default does.
 */
package com.syvofen.galvolia.stub

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants as C

class ShizukuStub(private val granted: Boolean) : IShizukuService.Stub(), IShizukuService by IShizukuService.Default() {
    /** The user services started, by class name. */
    val services = mutableMapOf<String, IBinder>()

    override fun asBinder(): IBinder = this
    override fun getVersion() = C.SERVER_VERSION
    override fun getUid() = 2000
    override fun checkSelfPermission() = granted

    override fun attachApplication(app: IShizukuApplication, args: Bundle?) = app.bindApplication(Bundle().apply {
        putInt(C.BIND_APPLICATION_SERVER_VERSION, C.SERVER_VERSION)
        putInt(C.BIND_APPLICATION_SERVER_PATCH_VERSION, C.SERVER_PATCH_VERSION)
        putInt(C.BIND_APPLICATION_SERVER_UID, 2000)
        putBoolean(C.BIND_APPLICATION_PERMISSION_GRANTED, granted)
    })

    override fun addUserService(conn: IShizukuServiceConnection, args: Bundle): Int {
        @Suppress("DEPRECATION") val c = args.getParcelable<ComponentName>(C.USER_SERVICE_ARG_COMPONENT)!!
        val b = services.getOrPut(c.className) { Class.forName(c.className).getDeclaredConstructor().newInstance() as IBinder }
        conn.connected(b)
        return 0
    }

    /** Hands this server's binder to the app, as the real server does once it runs. */
    fun install(ctx: Context) {
        Shizuku.onBinderReceived(null, ctx.packageName)
        ctx.contentResolver.call(Uri.parse("content://${ctx.packageName}.shizuku"), "sendBinder", null,
            Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(this@ShizukuStub)) })
    }
}
