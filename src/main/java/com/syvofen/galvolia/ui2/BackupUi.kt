/*
 * Runs backup and restore from a single settings entry, using three dialogs that are driven by
 * shared remembered state. Tapping the preference opens the entry dialog. Its buttons start system
 * document pickers, and each picker callback sets a progress string in status and launches
 * saveBackup or openBackup in the composition's coroutine scope. A non-null pendingBackup shows
 * the preview dialog, and confirming it may stop live voice changing before restoreBackup runs
 * with the states that control the dialogs. While status is non-null, every dialog ignores
 * dismissal and disables its buttons, and restoreDone shows a final dialog that only offers a
 * restart.
 */
package com.syvofen.galvolia.ui2

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.L
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.UiState
import com.syvofen.galvolia.backup.BackupCodec
import com.syvofen.galvolia.backup.BackupManager
import com.syvofen.galvolia.inject.MicInjector
import com.syvofen.galvolia.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Sizes of 1,048,576 bytes or more are shown in MB with one decimal, so 1,572,864 gives "1.5 MB".
 * Smaller sizes are rounded up to whole KB, so 1500 gives (1500+1023)/1024 = 2 KB, 1 gives 1 KB
 * and 0 gives 0 KB. String.format uses the default locale, so the decimal separator can vary.
 */
private fun sizeText(b: Long): String =
    if (b >= 1_048_576) String.format("%.1f MB", b / 1_048_576.0) else "${(b + 1023) / 1024} KB"

/**
 * 备份与恢复入口：把设置、声纹和常用语音导出成单个 zip，或从 zip 还原。
 * 通过 SAF 文件选择器选择保存或读取的位置。
 */
@Composable
fun BackupRestorePreference(vm: MainViewModel, st: UiState) {
    val context = LocalContext.current
    // This scope is tied to the composition, so running backup or restore coroutines are cancelled
    // if this preference leaves the screen.
    val scope = rememberCoroutineScope()
    // This state controls the entry dialog and is also handed to restoreBackup.
    val showDialog = remember { mutableStateOf(false) }
    /** 非 null 表示正在进行耗时步骤，内容为进度文案；此时弹窗不可关闭、按钮禁用。 */
    val status = remember { mutableStateOf<String?>(null) }
    /** 正在预览的恢复包；非 null 时显示恢复确认弹窗 */
    val pendingBackup = remember { mutableStateOf<BackupCodec.Unpacked?>(null) }
    /** 恢复落盘完成；弹窗三：重启 App */
    val restoreDone = remember { mutableStateOf(false) }

    // Creates a zip document at the location the user picks. The suggested file name comes from
    // BackupManager.defaultName() when the launcher is started.
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/zip")
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Status is set before the coroutine starts, so the buttons are disabled in the same frame
        // and a second tap can't start a parallel job. A null uri means the picker was cancelled,
        // and then nothing changes.
        status.value = tr("正在备份…")
        scope.launch { saveBackup(context, uri, status, vm) }
    }
    val openLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The read result is delivered through pendingBackup, which is passed along so the preview
        // dialog can appear once it is filled.
        status.value = tr("正在读取备份…")
        scope.launch { openBackup(context, uri, status, pendingBackup, vm) }
    }

    // The preference only opens the entry dialog; all work starts from the dialog's buttons.
    ArrowPreference(
        title = tr("备份与恢复"),
        summary = tr("把设置和声纹等备份到本地文件，不含模型"),
        onClick = { showDialog.value = true }
    )

    // ── 弹窗一：入口，进度显示在弹窗内 ──
    if (showDialog.value) {
        // Dismissing by tapping outside or pressing back works only when no step is running, which
        // matches the disabled buttons below.
        WindowDialog(
            show = true,
            title = tr("备份与恢复"),
            summary = tr("备份设置、模型仓库地址、音色别名与排序、声纹和常用语音。模型文件、日志、录音和输出不在备份中。文件保存在你选的位置。"),
            onDismissRequest = { if (status.value == null) showDialog.value = false }
        ) {
            Column {
                // The progress text is shown only while a step is running.
                status.value?.let { s ->
                    Text(
                        text = s,
                        modifier = Modifier.padding(bottom = 8.dp),
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 13.sp
                    )
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    TextButton(
                        text = tr("备份到文件"),
                        onClick = { saveLauncher.launch(BackupManager.defaultName()) },
                        modifier = Modifier.weight(1f),
                        enabled = status.value == null
                    )
                    TextButton(
                        text = tr("从文件恢复"),
                        onClick = { openLauncher.launch(arrayOf("application/zip", "application/x-zip-compressed", "application/octet-stream", "*/*")) },
                        modifier = Modifier.weight(1f),
                        enabled = status.value == null
                    )
                }
                TextButton(
                    text = tr("关闭"),
                    onClick = { showDialog.value = false },
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    enabled = status.value == null,
                    colors = ButtonDefaults.textButtonColorsPrimary()
                )
            }
        }
    }

    // ── 弹窗二：恢复包预览与确认 ──
    pendingBackup.value?.let { pkg ->
        val m = pkg.manifest
        // 变声进行中时，恢复前先停止变声
        val liveOn = st.liveOn || MicInjector.liveOn
        // liveOn combines the UI state with the MicInjector flag and is read on each
        // recomposition, so the warning and the stop step follow whichever of the two reports live
        // voice changing.
        WindowDialog(
            show = true,
            title = tr("从备份恢复"),
            onDismissRequest = {
                if (status.value == null) {
                    // Dismissing and Cancel both clear pendingBackup together with
                    // BackupManager.discard(context), so neither path leaves the unpacked package
                    // behind.
                    pendingBackup.value = null
                    BackupManager.discard(context)
                }
            }
        ) {
            Column {
                val lines = buildList {
                    // A blank createdAt is shown as "?".
                    add(tr("备份时间：{0}", m.createdAt.ifBlank { "?" }))
                    add(tr("来自版本：{0}", m.appVersionName))
                    // This counts entries across all pref groups, so groups with 5 and 3 entries
                    // give 8.
                    val prefCount = pkg.prefs.values.sumOf { it.size }
                    // Count keys missing from the manifest are shown as 0.
                    val repos = m.counts["repos"] ?: 0
                    val aliases = m.counts["voiceAliases"] ?: 0
                    add(tr("设置项：{0} 个（模型仓库 {1} 个、音色别名 {2} 个）", prefCount, repos, aliases))
                    // A missing file group counts as 0 files through orEmpty().
                    val vp = pkg.files["voiceprint"].orEmpty().size
                    val tl = pkg.files["tts_library"].orEmpty().size
                    add(tr("声纹 {0} 个文件 · 常用语音 {1} 个文件", vp, tl))
                }
                Text(text = lines.joinToString("\n"), fontSize = 14.sp)
                // When BackupManager.fromNewer reports a newer source version, a warning is shown,
                // but restoring is still allowed.
                if (BackupManager.fromNewer(m)) {
                    Text(
                        text = tr("这个备份来自更新的版本，本机版本不认识的设置会被忽略，其余照常恢复。"),
                        modifier = Modifier.padding(top = 8.dp),
                        color = MiuixTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
                if (liveOn) {
                    Text(
                        text = tr("变声正在运行，恢复前会先停止变声。"),
                        modifier = Modifier.padding(top = 8.dp),
                        color = MiuixTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
                Text(
                    text = tr("恢复会覆盖本机当前的设置、声纹和常用语音。已下载的模型会保留，完成后需要重启 App。"),
                    modifier = Modifier.padding(top = 8.dp),
                    color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                    fontSize = 13.sp
                )
                // This repeats the restore progress inside the preview dialog, because this dialog
                // stays open while the restore runs.
                status.value?.let { s ->
                    Text(text = s, modifier = Modifier.padding(top = 8.dp), fontSize = 13.sp)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    TextButton(
                        text = tr("取消"),
                        onClick = {
                            pendingBackup.value = null
                            BackupManager.discard(context)
                        },
                        modifier = Modifier.weight(1f),
                        enabled = status.value == null
                    )
                    // vm.stopAll() runs synchronously before status is set and restoreBackup is
                    // launched, so voice changing is stopped before any restored data is written.
                    TextButton(
                        text = tr("恢复"),
                        onClick = {
                            if (liveOn) {
                                L.i("备份与恢复：恢复前停止变声")
                                vm.stopAll()
                            }
                            status.value = tr("正在恢复…")
                            scope.launch { restoreBackup(context, pkg, status, pendingBackup, showDialog, restoreDone, vm) }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = status.value == null,
                        colors = ButtonDefaults.textButtonColorsPrimary()
                    )
                }
            }
        }
    }

    // ── 弹窗三：恢复完成，需重启生效 ──
    if (restoreDone.value) {
        // This dialog has an empty dismiss handler, so it can't be closed and the only way out is
        // the restart button.
        WindowDialog(
            show = true,
            title = tr("恢复完成"),
            summary = tr("需要重启 App 才能生效。"),
            onDismissRequest = { /* 不可关闭，只能重启 */ }
        ) {
            // The restart is delegated to BackupManager.restart with the current context.
            TextButton(
                text = tr("立即重启"),
                onClick = { BackupManager.restart(context) },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.textButtonColorsPrimary()
            )
        }
    }
}

private fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

/** 把备份写到选好的文件；结束后清掉进度并提示结果。 */
suspend fun saveBackup(context: Context, uri: Uri, status: MutableState<String?>, vm: MainViewModel) {
    val r = withContext(Dispatchers.IO) {
        runCatching {
            (context.contentResolver.openOutputStream(uri, "wt") ?: throw IOException(tr("无法写入所选文件")))
                .use { BackupManager.save(context, it) }
        }
    }
    status.value = null
    r.onSuccess { toast(context, tr("备份完成（{0}）", sizeText(it))) }
        .onFailure { L.w("备份失败", it); toast(context, tr("备份失败：{0}", it.message)) }
}

/** 读出并解开选好的备份；成功后放进 pendingBackup，显示恢复预览。 */
suspend fun openBackup(
    context: Context, uri: Uri, status: MutableState<String?>,
    pendingBackup: MutableState<BackupCodec.Unpacked?>, vm: MainViewModel,
) {
    val r = withContext(Dispatchers.IO) {
        runCatching {
            (context.contentResolver.openInputStream(uri) ?: throw IOException(tr("无法读取所选文件")))
                .use { BackupManager.open(context, it) }
        }
    }
    status.value = null
    r.onSuccess { pendingBackup.value = it }
        .onFailure { L.w("读取备份失败", it); BackupManager.discard(context); toast(context, tr("不是有效的备份：{0}", it.message)) }
}

/** 把预览中的备份写回本机；成功后关掉前两个弹窗，显示重启弹窗。 */
suspend fun restoreBackup(
    context: Context, pkg: BackupCodec.Unpacked, status: MutableState<String?>,
    pendingBackup: MutableState<BackupCodec.Unpacked?>, showDialog: MutableState<Boolean>,
    restoreDone: MutableState<Boolean>, vm: MainViewModel,
) {
    val r = withContext(Dispatchers.IO) { runCatching { BackupManager.restore(context, pkg) } }
    status.value = null
    r.onSuccess {
        pendingBackup.value = null
        showDialog.value = false
        restoreDone.value = true
    }.onFailure { L.w("恢复失败", it); toast(context, tr("恢复失败：{0}", it.message)) }
}
