/*
 * Finds, downloads and deletes the FCPE pitch model file. The model is ready only when
 * ModelStore.locate finds a non-empty file. download fetches it into the internal model directory
 * through ModelRepo, and delete removes it from every candidate directory.
 */
package com.syvofen.galvolia

import android.content.Context
import com.syvofen.galvolia.repo.ModelRepo
import java.io.File
import java.io.IOException

/** 音高曲线引擎 fcpe_q8.onnx 的存放：通过 [ModelStore.locate] 查找，空文件视为不存在。 */
object FcpeStore {
    const val FILE = "fcpe_q8.onnx"
    fun file(ctx: Context): File? =
        ModelStore.locate(ctx, FILE)?.takeIf { it.length() > 0 }
    fun ready(ctx: Context) = file(ctx) != null

    /** 已就绪直接报 100%；否则从模型仓库下载到内部目录，失败抛 [Missing]。 */
    @Throws(Missing::class)
    fun download(ctx: Context, man: ModelRepo.Manifest?, progress: (Float) -> Unit) {
        if (ready(ctx)) { progress(1f); return }
        if (man == null) throw Missing(noRepo = true)
        if (!ModelRepo.downloadPitch(man, FILE, File(ModelStore.internalDir(ctx), FILE), progress))
            throw Missing(noRepo = false)
    }

    fun delete(ctx: Context) { ModelStore.candidateDirs(ctx).forEach { File(it, FILE).delete() } }

    /**
     * noRepo picks the message: true when no manifest is passed, false when
     * ModelRepo.downloadPitch returns false.
     */
    class Missing(val noRepo: Boolean)
        : IOException(if (noRepo) tr("没有启用的模型仓库") else tr("已添加的模型仓库里没有 FCPE 模型"))
}
