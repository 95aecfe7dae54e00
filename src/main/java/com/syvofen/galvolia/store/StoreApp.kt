/*
 * The store host: the whole UI when the voice store is on. A fresh start opens on StoreSplash; then
 * three tabs (home, voice library, profile) sit above a bottom bar, and three full pages cover them:
 * the pay page, the settings (the general host, handed in as `general`) and the debug tools with
 * the runtime panel and the Shizuku installer. The page, the page the pay page returns to, the
 * voice that led to it, the open voice dialog, the chosen voice and the tab are state holders that
 * back, pay and pick change; the *Action / *Ref classes carry those calls into the callbacks. A
 * voice dialog offers preview and either download/install (members) or the pay page (others), and
 * files shared from other apps (SharedIn) open the "打开分享的文件" dialog above everything. The update
 * dialog shows on every page (in the settings, the general host draws it).
 */
package com.syvofen.galvolia.store

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.syvofen.galvolia.MainViewModel
import com.syvofen.galvolia.R
import com.syvofen.galvolia.PthInstall
import com.syvofen.galvolia.SharedIn
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.update.UpdateDialog
import java.time.LocalDate
import kotlin.concurrent.thread
import kotlinx.coroutines.launch

/**
 * Page names held by the page and origin states. In StoreApp's when, PAY, SETTINGS and DEBUG each
 * pick one full page, and MAIN or any other value falls through to the tabbed scaffold.
 */
private const val MAIN = "main"
private const val PAY = "pay"
private const val SETTINGS = "settings"
private const val DEBUG = "debug"

/** 底部三个标签：名称、图标、选中时的图标。 */
private val tabs = listOf(
    Triple("首页", R.drawable.store_home, R.drawable.store_home_active),
    Triple("音色", R.drawable.store_voice, R.drawable.store_voice_active),
    Triple("我的", R.drawable.store_me, R.drawable.store_me_active),
)

/** 返回：付款页回到来处（并重开带它过去的音色）；其他整页回主界面；再依次关掉音色弹窗、回到首页。 */
internal fun back(
    store: VoiceStoreModel,
    page: MutableState<String>,
    origin: MutableState<String>,
    payVoice: MutableState<String>,
    dialogId: MutableState<String>,
    tab: MutableIntState,
) {
    // The branches run as a ladder, so each back press undoes one level. For example, on PAY with
    // origin MAIN and payVoice "v1", page becomes MAIN, the "v1" dialog reopens, payVoice is
    // cleared and membership is reread.
    when {
        page.value == PAY -> {
            page.value = origin.value
            // payVoice must be copied into dialogId before it is cleared on the next line, or the
            // dialog would not reopen.
            dialogId.value = payVoice.value
            payVoice.value = ""
            store.refreshMembership()
        }
        // Settings and debug pages return to MAIN and leave dialogId and the tab as they were.
        page.value != MAIN -> page.value = MAIN
        // On MAIN, an open voice dialog closes first. Only with no dialog open does the tab reset
        // to home.
        dialogId.value.isNotEmpty() -> dialogId.value = ""
        else -> tab.intValue = 0
    }
}

/** 打开付款页：记下打开它的音色弹窗和所在页面，返回时回到那里。 */
internal fun pay(
    store: VoiceStoreModel,
    dialogId: MutableState<String>,
    payVoice: MutableState<String>,
    page: MutableState<String>,
    origin: MutableState<String>,
) {
    // Preview stops before leaving. Each copy is taken before its source is overwritten, so back
    // can restore both. For example, dialog "v1" on MAIN gives payVoice "v1", dialogId "", origin
    // MAIN and page PAY.
    store.stopPreview()
    payVoice.value = dialogId.value
    dialogId.value = ""
    origin.value = page.value
    page.value = PAY
}

/** 点选音色：会员点已装好的音色直接选中；其余打开音色弹窗（试听、下载安装或开通会员）。 */
internal fun pick(
    store: VoiceStoreModel,
    active: Boolean,
    chosenDelegate: MutableState<String>,
    dialogIdDelegate: MutableState<String>,
    voice: StoreVoice,
) {
    // Only a member tapping an installed voice selects it. A non-member, or a voice not yet
    // installed, opens the dialog instead and leaves chosen unchanged.
    if (active && voice.id in store.installed) chosenDelegate.value = voice.id
    else dialogIdDelegate.value = voice.id
}

/** DialogPayRef/BannerPayRef are function references in compiled form, typed Function0<Any?>; pay returns Unit. */
@Suppress("UNCHECKED_CAST")
private fun payAction(ref: Function0<Any?>) = ref as () -> Unit

/** 弹窗标题。 */
@Composable
fun Title(text: String) {
    Text(text, color = Color(0xFF342932), fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

/**
 * fresh only seeds splash. Because splash is saveable, a recreation after the splash was dismissed
 * keeps it hidden.
 */
@Composable
fun StoreApp(
    store: VoiceStoreModel,
    checkout: MemberCheckoutModel?,
    launchPayment: (Intent) -> Unit,
    fresh: Boolean,
    ensureMain: () -> MainViewModel,
    general: @Composable () -> Unit,
) {
    // The saveable holders return the same MutableState objects on every recomposition. That is
    // what lets the remembered Action and Ref objects below capture them once and still act on
    // live state.
    val page = rememberSaveable { mutableStateOf(MAIN) }
    val origin = rememberSaveable { mutableStateOf(MAIN) }
    val payVoice = rememberSaveable { mutableStateOf("") }
    val dialogId = rememberSaveable { mutableStateOf("") }
    val chosen = rememberSaveable { mutableStateOf("") }
    val tab = rememberSaveable { mutableIntStateOf(0) }
    // "全部" means no category filter (see the VoiceLibrary list below).
    var filter by rememberSaveable { mutableStateOf("全部") }
    var splash by rememberSaveable { mutableStateOf(fresh) }
    // Recomputed on every recomposition from the store's membership.
    val active = store.membership == Membership.Active
    // Rebuilt only when store changes. The captured state holders never change identity, so
    // nothing else needs to be a key.
    val onBack = remember(store) { StoreAppBackAction(store, page, origin, payVoice, dialogId, tab) }
    val onPay = remember(store) { StoreAppPayAction(store, dialogId, payVoice, page, origin) }

    // 结账模型换了账户（开通、续费、到期）就重读会员状态，之后每天零点再读
    LaunchedEffect(store, checkout?.account) { refreshMembershipDaily(store) }
    val owner = LocalLifecycleOwner.current
    // Keyed on owner and store, so a new owner or store unregisters the old observer through the
    // returned StoreAppOnDispose result and registers a fresh one.
    DisposableEffect(owner, store) {
        // 回到前台重读会员状态；离开前台停掉试听
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) store.refreshMembership()
            if (event == Lifecycle.Event.ON_STOP) store.stopPreview()
        }
        owner.lifecycle.addObserver(observer)
        StoreAppOnDispose(owner, observer, store)
    }
    // Back is intercepted only off the home tab or off MAIN. On the home tab of MAIN it passes on
    // to the system, while an open voice dialog takes back through its own dismiss callback.
    BackHandler(page.value != MAIN || tab.intValue != 0, onBack)

    MaterialTheme(lightColorScheme()) {
        when {
            // Splash comes before every page. Its callback clears the saveable flag, so the splash
            // shows at most once per saved state.
            splash -> StoreSplash(store) { splash = false }
            // Lifetime is shown only for an active membership whose validThrough is LocalDate.MAX.
            page.value == PAY -> MemberPayPage(
                lifetime = active && store.validThrough == LocalDate.MAX,
                onBack = onBack,
                checkout = checkout,
                launchPayment = launchPayment,
            )
            page.value == SETTINGS -> SubPage("设置", onBack) { general() }
            page.value == DEBUG -> SubPage("调试工具", onBack) { DebugTools(store, ensureMain) }
            else -> Scaffold(
                containerColor = Color(0xFFF8F7FA),
                bottomBar = {
                    NavigationBar(containerColor = Color.White) {
                        tabs.forEachIndexed { index, (label, icon, selectedIcon) ->
                            val selected = tab.intValue == index
                            NavigationBarItem(
                                selected = selected,
                                onClick = { tab.intValue = index },
                                icon = { Image(painterResource(if (selected) selectedIcon else icon), null, Modifier.size(24.dp)) },
                                label = { Text(label) },
                            )
                        }
                    }
                },
            ) { padding ->
                Column(Modifier.fillMaxSize().padding(padding)) {
                    // The weighted, scrolling column takes the leftover height, so the preview bar
                    // below stays pinned above the navigation bar.
                    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                        when (tab.intValue) {
                            // Autoplay is off while a voice dialog is open. A category chosen on
                            // home sets the filter and switches to the library tab.
                            0 -> Home(store, active, chosen, dialogId, payVoice, page, origin, ensureMain, page.value == MAIN && dialogId.value.isEmpty()) { category ->
                                filter = category
                                tab.intValue = 1
                            }
                            // The selected voice is null when chosen is empty or names a voice
                            // missing from the catalog. The pick action is rebuilt when active
                            // changes, because it captures active by value.
                            1 -> VoiceLibrary(
                                store,
                                store.catalog.voices.filter { filter == "全部" || it.category == filter },
                                filter,
                                store.catalog.voices.firstOrNull { it.id == chosen.value },
                                { filter = it },
                                remember(store, active) { StoreAppPickAction(store, active, chosen, dialogId) },
                            )
                            else -> {
                                ProfileHeader(store, onPay)
                                Row(Modifier.padding(12.dp)) {
                                    // These set the page directly, without touching origin. Back
                                    // then returns to MAIN with the profile tab still selected.
                                    TextButton(onClick = { page.value = SETTINGS }, content = StoreAppSlots.settingsLabel)
                                    TextButton(onClick = { page.value = DEBUG }, content = StoreAppSlots.debugToolsLabel)
                                }
                            }
                        }
                    }
                    // 试听中：任何标签下都能停
                    store.playing?.let { id ->
                        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Falls back to the raw id when the playing voice is not in the
                            // catalog.
                            Text("正在试听：${store.catalog.voices.firstOrNull { it.id == id }?.name ?: id}", Modifier.weight(1f), fontSize = 13.sp)
                            TextButton(onClick = store::stopPreview, content = StoreAppSlots.stopPreviewLabel)
                        }
                    }
                }
            }
        }
        // Drawn outside the page when, so the dialog overlays whatever page is showing. pay clears
        // dialogId, so it never shows over the pay page. An id absent from the catalog shows
        // nothing but stays set.
        store.catalog.voices.firstOrNull { it.id == dialogId.value }?.let { voice ->
            VoiceDialog(store, voice, active, dialogId, payVoice, page, origin, tab)
        }
        // The settings page holds the general host, which shows the update dialog itself.
        if (page.value != SETTINGS) UpdateDialog()
        // The dialog stays up while the list is non-empty. Dismissing and converting both empty
        // it.
        val shared = SharedIn.uris.value
        if (shared.isNotEmpty()) {
            // To convert, the voice is chosen in this order: the chosen catalog voice's engineId
            // plus the first install suffix; else the live voice if it is among liveVoices; else
            // the first live voice; else "". The list is cleared at once, but the thread holds its
            // own reference, and join makes the files convert one after another.
            AlertDialog(
                onDismissRequest = { SharedIn.uris.value = emptyList() },
                confirmButton = StoreAppSlots.sharedFilesCancel,
                title = StoreAppSlots.sharedFilesTitle,
                text = { Text(shared.joinToString("\n") { it.lastPathSegment ?: it.toString() }) },
                // 变声：用选中的已装音色（没有就用实时变声的音色）逐个转换，进度在 FileVcService 的通知里
                dismissButton = {
                    TextButton(onClick = {
                        val main = ensureMain()
                        val voice = store.catalog.voices.firstOrNull { it.id == chosen.value }?.engineId?.let { it + PthInstall.suffixes[0] }
                            ?: main.state.value.let { s -> s.liveVoice.takeIf { it in s.liveVoices } ?: s.liveVoices.firstOrNull().orEmpty() }
                        thread { shared.forEach { main.convertFile(it, voice).join() } }
                        SharedIn.uris.value = emptyList()
                    }, content = StoreAppSlots.convertLabel)
                },
            )
        }
    }
}

/** 首页：轮播、场景卡、热门音色；试听和变声在跑时可以停。 */
@Composable
private fun Home(
    store: VoiceStoreModel,
    active: Boolean,
    chosen: MutableState<String>,
    dialogId: MutableState<String>,
    payVoice: MutableState<String>,
    page: MutableState<String>,
    origin: MutableState<String>,
    ensureMain: () -> MainViewModel,
    autoPlay: Boolean,
    browse: (String) -> Unit,
) {
    // Keyed on active as well as store, since the Ref stores active as a plain Boolean that would
    // otherwise go stale.
    val pickPreset = remember(store, active) { PickPresetRef(store, active, chosen, dialogId) }
    // A banner item first switches to the library with its category, then picks its preset voice
    // if the catalog has it, so a missing preset only browses.
    HomeBanner(payAction(remember(store) { BannerPayRef(store, dialogId, payVoice, page, origin) }), autoPlay) { category, presetId ->
        browse(category)
        store.catalog.voices.firstOrNull { it.id == presetId }?.let(pickPreset)
    }
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HomeScenes(browse)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("热门音色", Modifier.weight(1f), color = Color(0xFF342932), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // Shows the whole library by resetting the filter.
            TextButton(onClick = { browse("全部") }, content = StoreAppSlots.moreVoicesLabel)
        }
        val pickHot = remember(store, active) { PickHotRef(store, active, chosen, dialogId) }
        Row {
            // At most the first four catalog voices are shown.
            store.catalog.voices.take(4).forEach { voice ->
                Column(Modifier.weight(1f).clickable { pickHot(voice) }, horizontalAlignment = Alignment.CenterHorizontally) {
                    VoicePortrait(voice, store, Modifier.size(60.dp))
                    Text(voice.name, fontSize = 14.sp)
                }
            }
            // Empty weighted boxes pad the row to four cells, so each portrait keeps a quarter
            // width. With two voices, two boxes are added.
            repeat(4 - store.catalog.voices.take(4).size) { Box(Modifier.weight(1f)) }
        }
        MainViewModel.current?.state?.collectAsState()   // the row follows the live state as it changes
        if (store.modelsInUse()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("正在变声", Modifier.weight(1f))
                TextButton(onClick = { ensureMain().stopAll() }, content = StoreAppSlots.stopLabel)
            }
        }
    }
}

/** 音色弹窗：试听，会员下载/安装，非会员去开通。 */
@Composable
private fun VoiceDialog(
    store: VoiceStoreModel,
    voice: StoreVoice,
    active: Boolean,
    dialogId: MutableState<String>,
    payVoice: MutableState<String>,
    page: MutableState<String>,
    origin: MutableState<String>,
    tab: MutableIntState,
) {
    // Dismissing the dialog by back or by tapping outside runs the same ladder as back(). With
    // page MAIN and a dialog open, that closes the dialog.
    Dialog(remember(store) { StoreAppBackFromDialog(store, page, origin, payVoice, dialogId, tab) }) {
        Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(20.dp)).padding(bottom = 10.dp)) {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 8.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                VoicePortrait(voice, store, Modifier.size(64.dp))
                Column(Modifier.weight(1f)) {
                    Title(voice.name)
                    Text(voice.tone, color = subdued, fontSize = 13.sp)
                }
                // The close button only clears dialogId. It never changes the tab or page.
                CloseVoiceDialog { dialogId.value = "" }
            }
            // This action is created on each recomposition rather than remembered.
            TextButton(StoreAppPreviewAction(store, voice, dialogId), Modifier.padding(start = 8.dp)) {
                Text(if (store.playing == voice.id) "试听中" else "试听")
            }
            when {
                // Non-members get the pay page. Installed voices show a disabled no-op. Otherwise
                // the store supplies both the label and whether preparing is allowed.
                !active -> LibraryAction("开通会员", true, payAction(remember(store) { DialogPayRef(store, dialogId, payVoice, page, origin) }))
                voice.id in store.installed -> LibraryAction("已安装", false) {}
                else -> LibraryAction(store.preparationLabel(voice), store.canPrepare(voice)) { store.prepareVoice(voice) }
            }
        }
    }
}

/** 整页：返回图标、标题和正文。 */
@Composable
private fun SubPage(title: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The status-bar padding keeps the header clear of the system bar. The weighted box gives the
    // content all remaining height.
    Column(Modifier.fillMaxSize().background(Color.White).statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = StoreAppSlots.backIcon)
            Title(title)
        }
        Box(Modifier.weight(1f)) { content() }
    }
}

/** 调试工具：运行时面板、Shizuku 安装、重新加载音色，内测账户可模拟会员到期。 */
@Composable
private fun DebugTools(store: VoiceStoreModel, ensureMain: () -> MainViewModel) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // remember runs ensureMain only once while this panel stays in composition.
        RuntimePanel(remember { ensureMain() })
        ShizukuActions()
        TextButton(onClick = store::loadCatalog, content = StoreAppSlots.reloadVoicesLabel)
        // The expire button exists only for test memberships.
        if (VoiceAccess.testMembership) {
            TextButton(onClick = { store.changeTestMembership(Membership.Expired) }, content = StoreAppSlots.expireMembershipLabel)
        }
    }
}

/** 运行时面板：本地音色与实时测速；回到前台时重读本地音色。 */
@Composable
private fun RuntimePanel(vm: MainViewModel) {
    val st by vm.state.collectAsState()
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, vm) {
        // Local voices are reread each time the screen resumes, for example after files change
        // outside the app.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) vm.refreshModels() }
        owner.lifecycle.addObserver(observer)
        RuntimePanelDisposable(owner, observer)
    }
    Title("运行时面板")
    // The if-expression binds as the right operand of +, so the missing-base note is appended only
    // when baseMissing.
    Text("本地音色 ${st.liveVoices.size} 个" + if (st.baseMissing) "，缺基础模型" else "", color = subdued, fontSize = 13.sp)
    // Disabled while a benchmark runs, so runs cannot overlap.
    TextButton(onClick = remember(vm) { RuntimePanelRunLiveBench(vm) }, enabled = !st.benching) {
        Text(if (st.benching) "测速中…" else "实时测速")
    }
    st.bench?.let { Text(it, fontSize = 13.sp) }
}

/**
 * Lookup by package name. getPackageInfo throws when the package is not found, which makes
 * runCatching report false.
 */
private fun shizukuInstalled(ctx: Context) =
    runCatching { ctx.packageManager.getPackageInfo("moe.shizuku.privileged.api", 0) }.isSuccess

/** Shizuku：是否已安装（从安装界面回来时重看），以及安装内置的安装包。 */
@Composable
private fun ShizukuActions() {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // Passed as a MutableState so installShizukuApk can change it. While it is true, the button
    // stays disabled.
    val preparing = remember { mutableStateOf(false) }
    // Checked once at first composition and again on each resume, for example after returning from
    // the installer.
    var installed by remember { mutableStateOf(shizukuInstalled(ctx)) }
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) installed = shizukuInstalled(ctx) }
        owner.lifecycle.addObserver(observer)
        ShizukuActionsDisposable(owner, observer)
    }
    val scope = rememberCoroutineScope()
    Title("Shizuku")
    Text(if (installed) "已安装" else "未安装", color = subdued, fontSize = 13.sp)
    // preparing is set before the launch, so the button disables in the same frame and a second
    // tap cannot start another install.
    TextButton(onClick = { preparing.value = true; scope.launch { installShizukuApk(ctx, preparing) } }, enabled = !preparing.value) {
        Text(if (preparing.value) "正在准备安装包…" else "安装 Shizuku")
    }
}
