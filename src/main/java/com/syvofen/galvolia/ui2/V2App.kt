/*
 * The general host: a settings list with the local voices, the start of live voice changing and of
 * its floating window, "更多" (backup and restore, latency help, download mirrors) and "其他"
 * (disclaimer, references, privacy), and the sub-pages they open. A sub-page has a back icon in its
 * title row and answers the system back. The latency help and the update dialog sit above every
 * page. The beacon banners and links (a promotions service, not configured in BuildConfig.BEACON_*)
 * draw nothing here.
 */
package com.syvofen.galvolia.ui2

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.UiState
import com.syvofen.galvolia.tr
import com.syvofen.galvolia.update.MirrorPage
import com.syvofen.galvolia.update.UpdateDialog
import top.yukonga.miuix.kmp.basic.Card
import top.yukonga.miuix.kmp.basic.Icon
import top.yukonga.miuix.kmp.basic.SmallTitle
import top.yukonga.miuix.kmp.basic.Text
import top.yukonga.miuix.kmp.icon.MiuixIcons
import top.yukonga.miuix.kmp.icon.extended.Back
import top.yukonga.miuix.kmp.icon.extended.Refresh
import top.yukonga.miuix.kmp.preference.ArrowPreference
import top.yukonga.miuix.kmp.theme.MiuixTheme

/** 卡片四周的留白。 */
val PagePad = 12.dp

/** 说明文字的颜色。 */
@Composable
fun getSummary(): Color = MiuixTheme.colorScheme.onSurfaceVariantSummary

/**
 * These four keys are the only non-null values page takes. Any other value falls through to the
 * settings list.
 */
private const val DISCLAIMER = "disclaimer"
private const val REFS = "refs"
private const val MIRROR = "mirror"
private const val PRIVACY = "privacy"

/** 通用宿主：设置列表与它打开的子页面；跟随系统深浅色。 */
@Composable
fun V2App(vm: MainViewModel, launchPayment: (Intent) -> Unit) {
    val st by vm.state.collectAsState()
    // rememberSaveable keeps the open sub-page across configuration changes. null means the
    // settings list is shown.
    val page = rememberSaveable { mutableStateOf<String?>(null) }
    // Keyed on Unit, this runs once when V2App enters composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.initAiSettings() }
    // The scheme is picked from the system dark setting on every recomposition, so switching
    // themes takes effect at once.
    MaterialTheme(if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme()) {
        Surface(Modifier.fillMaxSize()) {
            Box(Modifier.systemBarsPadding()) {
                // A single back action serves both the title-row icon and the system back inside
                // SubPage.
                val back = { page.value = null }
                // Only one branch is composed at a time. The settings list leaves composition
                // while a sub-page is open and is composed anew on return.
                when (page.value) {
                    DISCLAIMER -> SubPage(tr("免责声明"), back) { DisclaimerPage() }
                    REFS -> SubPage(tr("参考与致谢"), back) { RefsPage() }
                    MIRROR -> SubPage(tr("下载镜像"), back) { MirrorPage() }
                    PRIVACY -> SubPage(tr("隐私政策"), back) { PrivacyPage() }
                    else -> SettingsList(vm, st) { page.value = it }
                }
            }
            // These are placed after the Box inside the Surface, so they draw above whichever page
            // is showing. UpdateDialog receives liveOn only for its beacon link.
            UpdateDialog(st.liveOn)
            LatencyHelpDialog(vm, st)
        }
    }
}

@Composable
private fun SubPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // BackHandler is active only while a SubPage is composed. On the settings list, system back
    // falls through to the default handling.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(MiuixIcons.Back, tr("返回")) }
            Text(title, fontSize = 20.sp)
        }
        // weight(1f) gives the body the height left below the title row. This bounded height is
        // what lets Paragraphs scroll.
        Box(Modifier.weight(1f)) { content() }
    }
}

@Composable
private fun SettingsList(vm: MainViewModel, st: UiState, open: (String) -> Unit) {
    LazyColumn(Modifier.fillMaxSize()) {
        // BeaconBanners draws nothing, so this item takes no space.
        item { BeaconBanners() }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SmallTitle(tr("本地音色"), Modifier.weight(1f))
                // The refresh icon is padded by PagePad at the row's end so it lines up with the
                // cards' edges.
                IconButton(onClick = { vm.refreshModels() }, Modifier.padding(end = PagePad)) { Icon(MiuixIcons.Refresh, tr("刷新")) }
            }
        }
        // The warning card exists only while st.baseMissing is true.
        if (st.baseMissing) item {
            Card(Modifier.fillMaxWidth().padding(PagePad)) {
                Text(tr("还缺基础模型（HuBERT / RMVPE），音色暂时用不了：先在「设置 → 模型仓库」添加官方模型仓库，再下载任意一个音色。"), Modifier.padding(16.dp), MiuixTheme.colorScheme.error, 13.sp)
            }
        }
        item {
            Card(Modifier.fillMaxWidth().padding(PagePad)) {
                // All voices sit inside one lazy item, so they are composed together. The hint
                // text shows only when the list is empty.
                if (st.liveVoices.isEmpty()) Text(tr("还没有音色。从下方仓库下载，或导入模型 zip。"), Modifier.padding(16.dp), getSummary())
                else st.liveVoices.forEach { Text(vm.voiceLabel(it), Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) }
            }
        }
        item {
            Card(Modifier.fillMaxWidth().padding(horizontal = PagePad)) {
                // The summary mirrors st.liveOn, and one click toggles live voice changing either
                // way.
                ArrowPreference(title = tr("AI 变声"), summary = if (st.liveOn) tr("运行中，点此停止") else tr("未开始变声"), onClick = { vm.toggleLive() })
                // The title names the action the click will take, and the click passes the negated
                // current value.
                ArrowPreference(title = if (st.liveFloat) tr("关闭悬浮窗") else tr("开启悬浮窗"), onClick = { vm.setLiveFloat(!st.liveFloat) })
            }
        }
        item { SmallTitle(tr("更多")) }
        item {
            Card(Modifier.fillMaxWidth().padding(horizontal = PagePad)) {
                BackupRestorePreference(vm, st)
                // This sets global state instead of calling open, so the latency help shows as the
                // dialog above the list rather than as a sub-page.
                ArrowPreference(title = tr("延迟太高？"), summary = tr("延迟的常见因素与本机检测"), onClick = { LatencyHelpUi.show.value = true })
                ArrowPreference(title = tr("下载镜像"), summary = tr("更新的下载方式、自定义镜像与测速"), onClick = { open(MIRROR) })
            }
        }
        item { SmallTitle(tr("其他")) }
        item {
            // Only the last card gets bottom padding, keeping a gap at the end of the list.
            Card(Modifier.fillMaxWidth().padding(horizontal = PagePad).padding(bottom = PagePad)) {
                ArrowPreference(title = tr("免责声明"), onClick = { open(DISCLAIMER) })
                ArrowPreference(title = tr("参考与致谢"), onClick = { open(REFS) })
                ArrowPreference(title = tr("隐私政策"), onClick = { open(PRIVACY) })
            }
        }
    }
}

/** 子页面的正文：可滚动的几段文字。 */
@Composable
private fun Paragraphs(vararg ps: String) {
    // verticalScroll needs the bounded height that SubPage provides; the padding is applied inside
    // the scroll, so it scrolls with the text.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 8.dp)) {
        // Each paragraph is its own Text, separated by a 12 dp bottom gap.
        ps.forEach { Text(it, Modifier.padding(bottom = 12.dp), fontSize = 14.sp, lineHeight = 21.sp) }
    }
}

/**
 * Every paragraph passes through tr, so the page follows the app language.
 */
@Composable
fun DisclaimerPage() = Paragraphs(
    tr("本 App 仅供个人娱乐与学习交流。请勿用变声冒充他人、诈骗、骚扰或从事任何违法活动，由此产生的一切后果由使用者自行承担。"),
    tr("音色模型来自模型仓库或你自己导入，其声音与版权归原作者所有；请只使用你有权使用的模型。"),
    tr("变声效果与延迟受设备性能影响，不保证在所有机型和应用中可用。"),
)

/**
 * The project list is passed without tr, so it reads the same in every language.
 */
@Composable
fun RefsPage() = Paragraphs(
    tr("本 App 的变声基于以下开源项目与研究，在此致谢："),
    "· RVC (Retrieval-based Voice Conversion)\n· HuBERT / ContentVec\n· RMVPE\n· FCPE\n· Faiss\n· ONNX Runtime\n· Jetpack Compose\n· miuix",
)

/**
 * As in the other pages, each paragraph is translated through tr.
 */
@Composable
fun PrivacyPage() = Paragraphs(
    tr("变声、录音与转换都在手机本地完成，声音不会上传。"),
    tr("联网只用于：检查与下载更新、从你添加的模型仓库下载模型、会员与音色商店的请求（设备编号与订单信息）。"),
    tr("日志只保存在本机，只有你主动分享时才会离开手机。"),
)

/** 设置页顶部的运营横幅。运营位服务（BuildConfig.BEACON_*，未配置）不在这里：不画任何东西。 */
@Composable
fun BeaconBanners() {}

/** 某个位置的一行运营链接；同上，不画任何东西。 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun BeaconSlotLink(slot: String, liveOn: Boolean, modifier: Modifier = Modifier) {}
