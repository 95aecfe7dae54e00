/*
 * Renders the in-app update dialog and the download-mirror settings page with Compose.
 * UpdateDialog collects Updater's dialog flag, download state and forced release, picks one
 * release to show, and changes its button row by state: idle or failed offers update or retry,
 * downloading shows progress and cancel, and downloaded offers install. MirrorPage holds local
 * state for the mode, the user mirror list, the add-field error and the speed results. Every mode
 * or list change is written back through Updater at once, so the screen and stored settings match.
 * Both screens share the size and speed formatters.
 */
package com.syvofen.galvolia.update

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.syvofen.galvolia.BuildConfig
import com.syvofen.galvolia.tr
import com.syvofen.galvolia.ui2.BeaconSlotLink
import kotlinx.coroutines.launch
import top.yukonga.miuix.kmp.basic.ButtonDefaults
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.LinearProgressIndicator
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.basic.TextButton
import top.yukonga.miuix.kmp.basic.TextField
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.preference.WindowDropdownPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme
import top.yukonga.miuix.kmp.window.WindowDialog

/**
 * Uses binary megabytes: 1,572,864 bytes / 1,048,576 = 1.5, giving "1.5 MB". Formatting follows
 * the default locale, so the decimal mark may be a comma.
 */
private fun formatMegabytes(b: Long): String =
    "%.1f MB".format(b / (1024.0 * 1024.0))

/**
 * The unit switches at exactly 1 MiB/s. 1,048,576 B/s gives "1.0 MB/s". 1,048,575 B/s gives "1024
 * KB/s" because %.0f rounds 1023.999 up. Anything under 512 B/s reads "0 KB/s".
 */
private fun speed(bps: Double): String =
    if (bps >= 1024 * 1024) "%.1f MB/s".format(bps / (1024 * 1024)) else "%.0f KB/s".format(bps / 1024)

/** 迷你 markdown：行首 # 当标题（加粗），- / * 当圆点，其余去掉 ** 与 `。 */
@Composable
private fun Notes(s: String) {
    // Builds one annotated string so all the notes render as a single Text. Each line is tested in
    // order: heading, then bullet, then plain.
    val annotated = buildAnnotatedString {
        s.lines().forEachIndexed { i, raw ->
            val line = raw.trimEnd()
            // A newline goes before every line except the first, so there is no trailing newline.
            // Empty input still yields one empty line.
            if (i > 0) append('\n')
            // Only trailing space was trimmed, so an indented "#" fails this test and keeps its
            // '#' in the plain branch.
            if (line.startsWith("#")) {
                withStyle(SpanStyle(fontWeight = FontWeight.Bold)) {
                    // Strips all leading '#' and then spaces, so "## Fixes" becomes "Fixes".
                    // Unlike the other branches, ** and backticks are left in headings.
                    append(line.trimStart('#').trim())
                }
            } else if (line.trimStart().let { it.startsWith("- ") || it.startsWith("* ") }) {
                // Drops the indentation and the two-character marker, so "  - **new** `api`"
                // becomes "• new api". Nested bullets lose their depth.
                append("• " + line.trimStart().drop(2).replace("**", "").replace("`", ""))
            } else {
                // Only ** and backticks are removed; single * or _ emphasis stays as typed.
                append(line.replace("**", "").replace("`", ""))
            }
        }
    }
    Text(annotated, fontSize = 13.sp, lineHeight = 19.sp)
}

/**
 * liveOn is used only by the beacon link at the bottom of the dialog.
 */
@Composable
fun UpdateDialog(liveOn: Boolean = false) {
    val ctx = LocalContext.current
    val open by Updater.dialog.collectAsState()
    val st by Updater.state.collectAsState()
    val forced by Updater.forced.collectAsState()
    // The release comes from whichever state carries one. Every other state falls back to forced,
    // so with no forced release rel is null and nothing is drawn.
    val rel: Updater.Release? = when (val s = st) {
        is Updater.State.Newer -> s.r
        is Updater.State.Downloading -> s.r
        is Updater.State.Downloaded -> s.r
        else -> forced
    }
    // 通知权限请求的回调。
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // 无论批没批，都开始下。
        rel?.let { Updater.download(ctx, it) }
    }
    // 没有可显示的版本，或弹窗已关且非强制更新时，不渲染。
    val r = rel?.takeIf { open || forced != null } ?: return
    // mand controls every way out. When it is true, dismissal does nothing and the Later,
    // Background, Skip and beacon-link controls are hidden.
    val mand = r.forces()
    // Clearing the flag hides the dialog only while forced is null, because the render check above
    // also passes when a forced release exists.
    val onDismiss: () -> Unit = { if (!mand) Updater.dialog.value = false }
    // show is always true because visibility is already decided by the early return above.
    WindowDialog(
        show = true,
        title = tr("发现新版本 {0}", r.tag),
        summary = if (mand) tr("当前版本已停止支持，需要更新后才能继续使用") else tr("当前 v{0}", BuildConfig.VERSION_NAME),
        onDismissRequest = onDismiss,
    ) {
        Column {
            if (r.notes.isNotBlank()) {
                // Long notes scroll inside a box capped at 320 dp, so they cannot push the buttons
                // off the dialog.
                Column(
                    Modifier.fillMaxWidth()
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                ) { Notes(r.notes) }
                Spacer(Modifier.height(12.dp))
            }
            when (val s = st) {
                is Updater.State.Downloaded -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!mand) TextButton(tr("稍后"), onClick = onDismiss, modifier = Modifier.weight(1f))
                    TextButton(tr("安装"), onClick = { Updater.install(ctx, s.file) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.textButtonColorsPrimary())
                }
                is Updater.State.Downloading -> {
                    // A total of 0 means the size is unknown, and it shows an empty bar rather
                    // than NaN or infinity. 5 MB of 20 MB gives 0.25.
                    LinearProgressIndicator(progress = if (s.total > 0) s.got.toFloat() / s.total else 0f)
                    Spacer(Modifier.height(6.dp))
                    // Until the first byte arrives, only the source name is shown, so the text
                    // never reads "0.0 MB / 0.0 MB".
                    Text(
                        if (s.got == 0L) s.source
                        else "${formatMegabytes(s.got)} / ${formatMegabytes(s.total)} · ${speed(s.bps)} · ${s.source}",
                        color = MiuixTheme.colorScheme.onSurfaceVariantSummary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // 后台下载只关掉弹窗，仅在非强制更新时给。
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Cancel is offered even for mandatory updates.
                        TextButton(tr("取消下载"), onClick = { Updater.cancelDownload(ctx) }, modifier = Modifier.weight(1f))
                        if (!mand) TextButton(tr("后台下载"), onClick = onDismiss, modifier = Modifier.weight(1f))
                    }
                }
                else -> Column {
                    // Fail is the only other state this branch reacts to. Any other state shows
                    // the plain Update button without an error line.
                    val fail = s as? Updater.State.Fail
                    if (fail != null) {
                        Text(tr("下载失败：{0}", fail.msg), color = MiuixTheme.colorScheme.error, fontSize = 12.sp)
                        Spacer(Modifier.height(8.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (!mand) TextButton(tr("跳过此版"), onClick = { Updater.skip(ctx, r.tag) }, modifier = Modifier.weight(1f))
                        // On Android 13 and later, a missing notification permission triggers a
                        // request first. The launcher callback then starts the download whatever
                        // the answer, so a denial never blocks updating.
                        TextButton(if (fail != null) tr("重试") else tr("更新"),
                            onClick = {
                                // Android 13+ 未授予通知权限时先请求，回调里再开始下载。
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                                        ctx, Manifest.permission.POST_NOTIFICATIONS,
                                    ) != PackageManager.PERMISSION_GRANTED
                                ) notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
                                else Updater.download(ctx, r)
                            }, modifier = Modifier.weight(1f), colors = ButtonDefaults.textButtonColorsPrimary())
                    }
                }
            }
            // The beacon link appears only for optional updates.
            if (!mand) BeaconSlotLink("update", liveOn, Modifier.fillMaxWidth().padding(top = 10.dp))
        }
    }
}

/**
 * 下载镜像设置：下载方式、自定义镜像（上移、删除、添加）、测速。
 */
@Composable
fun MirrorPage() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // mode and list are read once per composition lifetime. Edits made here are written through,
    // but changes made elsewhere show only after the page is recreated.
    val mode = remember { mutableStateOf(Updater.mode(ctx)) }
    val list = remember { mutableStateOf(Updater.userMirrors(ctx)) }
    val input = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val probing = remember { mutableStateOf(false) }
    val speeds = remember { mutableStateOf<List<Updater.Speed>>(emptyList()) }
    // save is the single write path for the list: it replaces the shown list and persists it in
    // the same order.
    fun save(l: List<String>) { list.value = l; Updater.setUserMirrors(ctx, l) }
    val dim = MiuixTheme.colorScheme.onSurfaceVariantSummary
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).navigationBarsPadding()) {
        SmallTitle(text = tr("下载方式"))
        Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            // The selected index is stored as is: 0 is automatic, 1 is always-direct, matching the
            // item order.
            WindowDropdownPreference(
                items = listOf(tr("自动（GitHub 不通时测速选镜像）"), tr("始终直连 GitHub")),
                selectedIndex = mode.value,
                title = tr("镜像"),
                onSelectedIndexChange = { mode.value = it; Updater.setMode(ctx, it) },
            )
        }
        Text(
            tr("填了自定义镜像时优先按顺序使用它们，最后直连；都失败才会用内置镜像。镜像格式：https://example.com（会拼成 镜像/https://github.com/…）"),
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp),
            color = dim, fontSize = 11.sp,
        )

        SmallTitle(text = tr("自定义镜像"))
        Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            list.value.forEachIndexed { i, m ->
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("${i + 1}. $m", fontSize = 14.sp, modifier = Modifier.weight(1f))
                    // Move up swaps an entry with the one before it: removeAt(2) on [a,b,c] then
                    // add at 1 gives [a,c,b]. The button is hidden on the first row.
                    if (i > 0) TextButton(tr("上移"), onClick = {
                        val l = list.value.toMutableList(); l.add(i - 1, l.removeAt(i)); save(l)
                    })
                    // Delete filters by index. The duplicate check on add keeps entries unique, so
                    // this removes exactly one mirror.
                    TextButton(tr("删除"), onClick = { save(list.value.filterIndexed { j, _ -> j != i }) })
                }
            }
            Column(Modifier.padding(12.dp)) {
                TextField(
                    value = input.value,
                    onValueChange = { input.value = it; err.value = null },
                    label = tr("添加镜像，如 https://gh-proxy.com"),
                    singleLine = true,
                )
                err.value?.let {
                    Text(it, color = MiuixTheme.colorScheme.error, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                }
                Spacer(Modifier.height(8.dp))
                TextButton(tr("添加"), onClick = {
                    val norm = Updater.normalizeMirror(input.value)
                    when {
                        norm == null -> err.value = tr("地址不对，需要 http(s)://域名[/路径]")
                        norm in list.value -> err.value = tr("已经有了")
                        else -> { save(list.value + norm); input.value = "" }
                    }
                }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.textButtonColorsPrimary())
            }
        }

        SmallTitle(text = tr("测速"))
        Card(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
            ArrowPreference(
                title = if (probing.value) tr("正在测速…") else tr("测试全部下载源"),
                summary = tr("直连、自定义镜像与内置镜像"),
                onClick = {
                    probing.value = true
                    scope.launch { speeds.value = Updater.probeSpeeds(ctx); probing.value = false }
                },
                enabled = !probing.value,
            )
            for (result in speeds.value) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.Top) {
                    // A null base is labelled as the direct GitHub connection.
                    Text(result.base ?: tr("GitHub 直连"), fontSize = 13.sp, modifier = Modifier.weight(1f))
                    Text(if (result.ok) speed(result.bps) else tr("不可用"), fontSize = 13.sp,
                        color = if (result.ok) MiuixTheme.colorScheme.primary else dim)
                }
            }
            // The trailing gap appears only after a probe has produced rows.
            if (speeds.value.isNotEmpty()) Spacer(Modifier.height(8.dp))
        }
    }
}
