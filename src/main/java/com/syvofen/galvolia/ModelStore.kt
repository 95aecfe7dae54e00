/*
 * Where the model files live. The internal directory (filesDir/models) holds what the app installs:
 * store voices, the base models, converted pth voices and the pitch model. The external directory
 * (getExternalFilesDir("models")) holds models the user copied in by hand. locate looks in that
 * order, so an installed model shadows an external copy of the same name, and an external copy
 * that PthInstall recorded as stale (it could not be deleted) is never used. Voice aliases are the
 * display names in the VOICE_ALIAS preferences, keyed by voice id.
 */
package com.syvofen.galvolia

import android.content.Context
import java.io.File

/** 模型文件的存放：内部目录在前，外部目录在后。 */
object ModelStore {
    /** 内部模型目录：商店音色、基础模型、pth 转换结果和音高模型都装在这里。 */
    fun internalDir(ctx: Context): File = File(ctx.filesDir, "models").apply { mkdirs() }

    /** 外部模型目录（用户自己放的模型）；外部存储不可用时为 null。 */
    private fun externalDir(ctx: Context): File? = ctx.getExternalFilesDir("models")

    /** 查找模型的目录，按优先级排列。 */
    fun candidateDirs(ctx: Context): List<File> = listOfNotNull(internalDir(ctx), externalDir(ctx))

    /** 按文件名找模型：先内部，再外部（跳过删不掉的旧副本）；都没有返回 null。 */
    fun locate(ctx: Context, name: String): File? {
        File(internalDir(ctx), name).takeIf { it.isFile }?.let { return it }
        val external = externalDir(ctx) ?: return null
        return File(external, name).takeIf { it.isFile && name !in PthInstall.staleExternal(internalDir(ctx), external) }
    }

    /** 内部目录已装好 [name] 后删掉外部的旧副本；[what] 写进日志。 */
    fun dropExternal(ctx: Context, name: String, what: String) {
        val external = externalDir(ctx) ?: return
        PthInstall.dropExternal(internalDir(ctx), external, name, what)
    }

    /** 给音色 [id] 记下显示名。 */
    fun setVoiceAlias(ctx: Context, id: String, name: String) {
        ctx.getSharedPreferences(Prefs.VOICE_ALIAS, Context.MODE_PRIVATE).edit().putString(id, name).apply()
    }

    /** 实时变声要交给注入服务的模型：各目录里非空的 .onnx 文件名（同名只算一次，以 [locate] 找到的为准）。 */
    fun liveNames(ctx: Context): List<String> =
        candidateDirs(ctx).flatMap { dir -> dir.listFiles().orEmpty().map { it.name } }
            .filter { it.endsWith(".onnx") }.distinct()
            .filter { (locate(ctx, it)?.length() ?: 0L) > 0 }.sorted()
}
