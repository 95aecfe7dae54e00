/*
 * Acts as the app's single entry Activity and hosts the whole Compose UI. A launch guard can
 * divert startup to a crash page; otherwise the splash screen stays up until the first frame is
 * drawn. Window setup, logging and language init run next, then any incoming share or open intent.
 * The content then picks the store host or the general host. The Activity holds the MainViewModel
 * reference (vmRef) and the payment launcher, which the composables and onResume use to refresh
 * state and return payment results.
 */
package com.syvofen.galvolia

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.animation.AccelerateInterpolator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import androidx.core.content.IntentCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.syvofen.galvolia.member.MemberApi
import com.syvofen.galvolia.member.MemberCheckoutModel
import com.syvofen.galvolia.member.PaymentActivity
import com.syvofen.galvolia.store.PaymentSuccessDialog
import com.syvofen.galvolia.store.StoreApp
import com.syvofen.galvolia.store.VoiceAccess
import com.syvofen.galvolia.store.VoiceStoreModel
import com.syvofen.galvolia.ui2.V2App
import com.syvofen.galvolia.update.Updater

// MainActivity：应用入口（单 Activity + Jetpack Compose）
// 职责：
//   - 启动守护：CrashGuard 判定需要时只打开崩溃应急页
//   - 安装系统开屏，并在首帧绘制完成前保持可见
//   - 开启边到边显示（Edge-to-Edge）
//   - 初始化日志与多语言（I18n）
//   - 处理外部应用通过分享/打开方式传入的 URI
//   - 回到前台时把状态刷新交给 ViewModel
class MainActivity : ComponentActivity() {
    @Volatile private var firstFrame = false
    // Compose 内容创建的 MainViewModel，供 onResume 刷新状态
    private var vmRef: MainViewModel? = null
    // 会员下单/付款状态
    private val memberCheckout: MemberCheckoutModel by viewModels()
    // 付款页返回后，把订单号（仅 RESULT_OK 时）交给会员结账模型
    private val paymentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val orderId = if (result.resultCode == android.app.Activity.RESULT_OK) {
            PaymentActivity.returnedOrderId(result.data)
        } else null
        // A cancelled or failed payment still reaches the model, with a null order ID.
        memberCheckout.onPaymentReturned(orderId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 启动守护判定需要进入应急页时，只拉起崩溃页并结束本页
        if (CrashGuard.onLaunch(applicationContext)) {
            // super.onCreate must still run before finish(), because Android requires it even when
            // this Activity shows nothing.
            super.onCreate(savedInstanceState)
            CrashActivity.open(this, "prompt")
            finish()
            return
        }
        // 安装开屏，并在首帧绘制完成前（最多 800ms）保持可见
        val splashScreen = installSplashScreen()
        // installSplashScreen is called before super.onCreate so the splash theme is applied
        // before the Activity draws.
        super.onCreate(savedInstanceState)
        val splashStartMs = SystemClock.uptimeMillis()
        splashScreen.setKeepOnScreenCondition {
            // Without a first frame, the splash stays at 500ms and is released at 800ms. Once
            // firstFrame is true, it is released at once.
            !firstFrame && SystemClock.uptimeMillis() - splashStartMs < 800L
        }
        // Fades the splash out over 180ms and only removes its view when the animation ends.
        splashScreen.setOnExitAnimationListener { provider ->
            provider.view.animate()
                .alpha(0f)
                .setDuration(180L)
                .setInterpolator(AccelerateInterpolator())
                .withEndAction { provider.remove() }
                .start()
        }
        enableEdgeToEdge()
        // 商店宿主：状态栏/导航栏使用深色图标；通用宿主跟随系统主题，不动
        if (VoiceAccess.storeEnabled) {
            val barsController = WindowCompat.getInsetsController(window, window.decorView)
            barsController.isAppearanceLightStatusBars = true
            barsController.isAppearanceLightNavigationBars = true
        }
        L.init(applicationContext)
        I18n.init(applicationContext)
        // Skipped after recreation, so a launch intent that was already handled is not registered
        // again.
        if (savedInstanceState == null) handleIntent(intent)
        // 通用宿主或会员功能开启时静默检查更新
        if (!VoiceAccess.storeEnabled || MemberApi.enabled) {
            Updater.check(applicationContext, true)
        }
        setContent {
            // 仅会员功能开启时才传入结账模型
            val cvm = if (MemberApi.enabled) memberCheckout else null
            if (VoiceAccess.storeEnabled) {
                val vm: VoiceStoreModel = viewModel()
                // 首次使用时才创建 MainViewModel 并初始化 AI 设置
                val ensureMain: () -> MainViewModel = {
                    vmRef ?: ViewModelProvider(this)
                        .get(MainViewModel::class.java)
                        .also { vmRef = it; it.initAiSettings() }
                }
                // ensureMain caches its result in vmRef, so initAiSettings runs once per Activity
                // instance, the first time the store UI asks for MainViewModel. The fourth
                // argument tells StoreApp whether this is a fresh start.
                StoreApp(
                    vm,
                    cvm,
                    { paymentLauncher.launch(it) },
                    savedInstanceState == null,
                    ensureMain,
                    {
                        val mvm = ensureMain()
                        V2App(mvm, { paymentLauncher.launch(it) })
                    },
                )
            } else {
                val vm: MainViewModel = viewModel()
                // Stored so onResume can refresh this ViewModel in the general host.
                vmRef = vm
                V2App(vm, { paymentLauncher.launch(it) })
            }
            // 付款成功后的弹窗，关闭时确认已读
            if (cvm != null && cvm.paymentSucceeded) {
                PaymentSuccessDialog(cvm::acknowledgePaymentSuccess)
            }
            // 等到首帧后放行开屏撤离，并通知启动守护
            LaunchedEffect(Unit) {
                // Suspends until the next frame, so firstFrame flips only after the first
                // composition has been drawn.
                withFrameNanos { }
                firstFrame = true
                CrashGuard.onFirstFrame(applicationContext)
            }
        }
        // Reads safeMode, which is set during CrashGuard.onLaunch.
        if (CrashGuard.safeMode) L.i("安全模式：本次未加载插件与实验功能，未自动连接")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent sent to a running instance is always handled, with no savedInstanceState
        // check.
        handleIntent(intent)
    }

    // 取出外部传入的 URI，登记到 SharedIn
    private fun handleIntent(i: Intent?) {
        // The update-dialog flag is read before the action check, so it works even when no URIs
        // are present.
        if (i?.getBooleanExtra("open_update", false) == true) Updater.dialog.value = true
        val uris: List<Uri> = when (i?.action) {
            Intent.ACTION_SEND -> {
                val u = i?.let { IntentCompat.getParcelableExtra(it, Intent.EXTRA_STREAM, Uri::class.java) }
                if (u != null) listOf(u) else emptyList()
            }
            Intent.ACTION_SEND_MULTIPLE -> i?.let {
                IntentCompat.getParcelableArrayListExtra(it, Intent.EXTRA_STREAM, Uri::class.java)
            } ?: emptyList()
            Intent.ACTION_VIEW -> listOfNotNull(i?.data)
            else -> emptyList()
        }
        if (uris.isNotEmpty()) {
            SharedIn.uris.value = uris
            // The action is cleared only when URIs were found; a handled intent then falls through
            // to the empty branch.
            i?.action = null // 防重复处理
        }
    }

    override fun onResume() {
        super.onResume()
        if (!isFinishing && MemberApi.enabled) {
            memberCheckout.refreshMembership()
        }
        // In the store host, vmRef stays null until ensureMain runs, so these refreshes do nothing
        // before then.
        if (VoiceAccess.allowed(this)) {
            vmRef?.refreshQqWatchState()
            vmRef?.refreshInjectState()
            vmRef?.refreshFloatingState()
            vmRef?.refreshLiveFloat()
        }
    }

}
