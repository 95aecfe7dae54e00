/*
 * Keeps an overlay window, a draggable ball with a fold-out control panel, on screen for as long
 * as the service runs, added straight through WindowManager. onStartCommand checks access and
 * overlay permission, then add() reads the look preferences, builds the view tree, attaches it and
 * starts two main-thread loops that repaint the ring and the panel from the shared view model's
 * state. Ball touches drag, toggle, open the app or close the overlay. Panel chips forward to the
 * view model and then force a refresh 150ms later. A change to a look preference tears the window
 * down and rebuilds it through prefL, and because remove() clears every handler callback, add()
 * has to restart the loops and the hide timer itself.
 */
package com.syvofen.galvolia

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.syvofen.galvolia.inject.MicInjector
import com.syvofen.galvolia.store.VoiceAccess

/**
 * 变声悬浮窗：可拖动的小球，点开面板开关变声/耳返/降噪、切换 AI 音色并查看性能。
 * 窗口用 WindowManager 直接 addView，拖动与点击由 onTouch 处理。
 */
class LiveFloatService : Service() {
    /**
     * The service cannot be bound, so it is controlled only through start intents, which toggle()
     * sends.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private lateinit var wm: WindowManager
    /**
     * A null root means no window is attached. refresh, place and prefL bail out on null, and
     * onStartCommand uses it to decide whether add() must run.
     */
    private var root: LinearLayout? = null
    private lateinit var ball: FrameLayout
    private lateinit var panel: LinearLayout
    /**
     * These params are shared and mutated in place by drag, peek and place. lp.x and lp.y are the
     * window's absolute position, pushed to the window with updateViewLayout.
     */
    private lateinit var lp: WindowManager.LayoutParams
    private lateinit var stat: TextView
    private lateinit var controlsRow: LinearLayout
    private lateinit var voicesRow: LinearLayout
    private lateinit var recRow: LinearLayout
    private lateinit var recBtn: TextView
    private lateinit var playBtn: TextView
    /**
     * This drawable is the ball's background. paintRing only changes its stroke colour, so a
     * status change needs no relayout.
     */
    private lateinit var ring: GradientDrawable
    /**
     * Written by the fast loop and read by paintRing, where it outranks the plain live colour.
     */
    private var outVoiced = false
    /**
     * Holds the previous fast tick's clip flag, so paintRec runs one last time after recording or
     * playback ends and resets the bar.
     */
    private var lastClip = false
    /**
     * True while a held record press has slid up past the threshold. paintRec reads it for the
     * label and colour, and release reads it to choose cancel over stop.
     */
    private var recCancel = false
    private var expanded = false
    /**
     * True while the ball is slid half off the edge. Any touch-down or setExpanded brings it back.
     */
    private var peeked = false
    /**
     * Every loop, timer and delayed repaint is posted here, so remove() can drop them all with a
     * single removeCallbacksAndMessages(null).
     */
    private val h = Handler(Looper.getMainLooper())
    private var lastStatT = 0L

    /** 每秒刷新一次环与面板。 */
    private val loop = object : Runnable {
        override fun run() {
            refresh(false); h.postDelayed(this, 1000)
        }
    }

    /** 快循环：环的颜色与录音/播放条；变声中 120ms，录制/播放中 200ms，其余 600ms。 */
    private val fast = object : Runnable {
        // Reads fresh state on every tick. The delay is picked in order, so while live is on it
        // stays at 120ms even if a clip is also active.
        override fun run() {
            val m = vm()
            val s = m?.state?.value
            val live = s?.liveOn == true
            val o = MicInjector.outState()
            // 输出侧电平在 0..250 时视为有声
            outVoiced = live && o != null && o.first in 0..250
            paintRing(live)
            // Clip activity counts only while expanded, so a collapsed panel never repaints the
            // hidden record bar.
            val clip = expanded && (s?.recording == true || s?.clipBusy == true || s?.qqPlaying == true)
            // 正在录制/播放时每次重画，结束后再画一次
            if (clip || clip != lastClip) paintRec(s)
            lastClip = clip
            h.postDelayed(this, when {
                live -> 120L
                clip -> 200L
                else -> 600L
            })
        }
    }

    /**
     * The "hide" action also turns the lf_on preference off. Any other action, including the
     * "show" sent by toggle(), goes down the add path. A repeated start while the window already
     * exists skips add() and only marks the service running.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        I18n.init(applicationContext)
        if (intent?.action == "hide") {
            // 「关闭」：关掉偏好并移除窗口
            Prefs.main(applicationContext).edit().putBoolean("lf_on", false).apply()
            remove(); stopSelf(); return START_NOT_STICKY
        }
        // Deletes any notification channel with id CH at each start. runCatching swallows a
        // failure.
        runCatching { getSystemService(NotificationManager::class.java).deleteNotificationChannel(CH) }
        // The access check comes before the permission check. If either fails, the service stops
        // without a window, and START_NOT_STICKY keeps the system from restarting it. A refused
        // window is closed: lf_on and the app's 「关闭悬浮窗」 row go back to closed.
        if (!VoiceAccess.allowed(this)) {
            Prefs.main(applicationContext).edit().putBoolean("lf_on", false).apply()
            vm()?.refreshLiveFloat(); stopSelf(); return START_NOT_STICKY
        }
        // 没有悬浮窗权限时不添加窗口
        if (root == null) {
            if (!FloatingPlayService.canDraw(this)) { stopSelf(); return START_NOT_STICKY }
            add()
        }
        // Set only after a window exists. remove() clears it again.
        running = true
        LiveService.refresh(applicationContext)
        return START_STICKY
    }

    override fun onDestroy() {
        // The listener is unregistered first, so a later preference write cannot rebuild a window
        // for a destroyed service.
        Prefs.main(applicationContext).unregisterOnSharedPreferenceChangeListener(prefL)
        remove(); running = false; super.onDestroy()
    }

    /** 升为前台服务，通知里带「关闭悬浮窗」按钮。 */
    private fun foreground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CH,
            tr("变声悬浮窗"), NotificationManager.IMPORTANCE_LOW).apply { setShowBadge(false) })
        val hide = PendingIntent.getService(this, 2,
            Intent(this, LiveFloatService::class.java).setAction("hide"), PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, CH)
            .setSmallIcon(R.drawable.ic_notify).setContentTitle(tr("变声悬浮窗"))
            .setContentText(tr("点小球切换 AI 音色、查看性能"))
            .addAction(Notification.Action.Builder(null, tr("关闭悬浮窗"), hide).build())
            .setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NID, n,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else startForeground(NID, n)
    }

    /**
     * dp sizes the ball and window chrome, while sdp also multiplies by ps so panel content
     * scales. With density 2.75 and ps 0.85, sdp(12) is (12×0.85×2.75).toInt() = 28, while dp(12)
     * is 33.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun sdp(v: Int) = (v * ps * resources.displayMetrics.density).toInt()
    /**
     * Takes the stored width in dp (default 268) and caps it at the screen width minus 8dp. At
     * density 3 on a 1080px screen: min(804, 1056) = 804px.
     */
    private fun panelW() = Math.min(dp(Prefs.main(applicationContext).getInt("lf_panel_w", 268)), screen().first - dp(8))
    /**
     * A stored height of 0 or less means WRAP_CONTENT. Otherwise the stored dp value is capped at
     * the screen height minus 80dp.
     */
    private fun panelH(): Int { val hs = Prefs.main(applicationContext).getInt("lf_panel_h", 0); return if (hs <= 0) WindowManager.LayoutParams.WRAP_CONTENT else Math.min(dp(hs), screen().second - dp(80)) }
    /**
     * Runs only when no width is saved and no resize drag is active. It measures the controls row
     * unconstrained and widens the panel to fit, never below 268dp unless the screen is narrower.
     * At density 3 with a 900px row and 60px of padding, need is 960, which lies between 804 and
     * the 1056 cap, so the width becomes 960 and place(true) is posted once the new size is laid
     * out.
     */
    private fun fitDefaultWidth() {
        if (resizing) return
        if (Prefs.main(applicationContext).getInt("lf_panel_w", 0) > 0) return
        val p = panel.layoutParams as? LinearLayout.LayoutParams ?: return
        controlsRow.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val base = dp(268)
        val need = controlsRow.measuredWidth + panel.paddingLeft + panel.paddingRight
        val target = Math.min(Math.max(base, need), screen().first - dp(8))
        val next = Math.max(Math.min(dp(268), screen().first - dp(8)), target)
        if (p.width != next) { p.width = next; panel.layoutParams = p; root?.post { place(true) } }
    }
    /**
     * With a wrap-content panel, the scroll view wraps too. With a fixed height, it gets 0 height
     * and weight 1 so it fills what the bottom row leaves.
     */
    private fun scrollLp(ph: Int): LinearLayout.LayoutParams =
        if (ph == WindowManager.LayoutParams.WRAP_CONTENT) LinearLayout.LayoutParams(-1, -2)
        else LinearLayout.LayoutParams(-1, 0, 1f)
    private fun space(dpH: Int) = View(this).apply { layoutParams = LinearLayout.LayoutParams(1, sdp(dpH)) }
    /**
     * Each tap moves ps by d and rounds to a 0.05 grid so float drift cannot build up: 0.85 + 0.05
     * gives round(18.0)/20 = 0.9. The result is clamped to 0.7..1.5. Writing the key fires prefL,
     * which rebuilds the window, and add() then reloads ps. At a bound nxt equals ps, so nothing
     * is written and only the hint shows. The previous toast is cancelled so rapid taps don't
     * queue up.
     */
    private fun scaleBtn(t: String, d: Float) = TextView(this).apply {
        text = t; setTextColor(0xCCFFFFFF.toInt()); textSize = 13f * ps; gravity = Gravity.CENTER
        includeFontPadding = false
        minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
        setPadding(sdp(5), sdp(6), sdp(5), sdp(6))
        layoutParams = LinearLayout.LayoutParams(-2, -2)
        setOnClickListener {
            val nxt = ((Math.round((ps + d) * 20) / 20f)).coerceIn(0.7f, 1.5f)
            // 写入偏好后由 prefL 重建窗口
            if (nxt != ps) Prefs.main(applicationContext).edit().putFloat("lf_panel_scale", nxt).apply()
            scaleToast?.cancel()
            // 已到上下限时附加提示
            val hint = if (nxt == ps) (if (d > 0) tr("（已最大）") else tr("（已最小）")) else ""
            scaleToast = Toast.makeText(applicationContext, tr("内容缩放 {0}%", Math.round(nxt * 100)) + hint, Toast.LENGTH_SHORT)
            scaleToast?.show()
        }
    }

    private var scaleToast: Toast? = null
    /**
     * fitDefaultWidth checks this and leaves the width alone while it is true.
     */
    private var resizing = false
    private var bodyScroll: ScrollView? = null
    /**
     * Optional callback run when a resize drag ends. add() clears it on every rebuild.
     */
    private var relayBottom: (() -> Unit)? = null
    /**
     * The handle is a fixed sdp(22) square. onDraw spaces three diagonal strokes by a quarter of
     * the shorter side.
     */
    private fun resizeHandle() = object : View(this@LiveFloatService) {
        private val grip = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xCCFFFFFF.toInt(); strokeWidth = dp(1).toFloat(); strokeCap = Paint.Cap.ROUND
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            setMeasuredDimension(sdp(22), sdp(22))
        }

        override fun onDraw(canvas: Canvas) {
            // 右下角三道斜线
            val w = width.toFloat(); val ht = height.toFloat(); val step = Math.min(w, ht) / 4f
            for (i in 1..3) canvas.drawLine(w - step * i, ht, w, ht - step * i, grip)
        }
    }.apply {
        contentDescription = tr("调整窗口大小")
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = sdp(2) }
        // State for one handle, captured by the listeners below: the start size, the raw start
        // point, whether a resize is armed, and the last click time.
        var sw = 0; var sh = 0; var sx = 0f; var sy = 0f; var active = false; var last = 0L
        // 双击恢复默认尺寸
        setOnClickListener {
            val now = android.os.SystemClock.uptimeMillis()
            if (now - last < 350L) {
                Prefs.main(applicationContext).edit().remove("lf_panel_w").remove("lf_panel_h").apply()
                h.post { fitDefaultWidth() }
            }
            last = now
        }
        // 长按后拖动调整面板宽高
        setOnLongClickListener {
            active = true; resizing = true; sw = panel.width; sh = panel.height
            parent?.requestDisallowInterceptTouchEvent(true)
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            true
        }
        // DOWN returns false so the view's own handling still detects clicks and long clicks. MOVE
        // and UP are consumed only while a resize is armed.
        setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { sx = e.rawX; sy = e.rawY; false }
                MotionEvent.ACTION_MOVE -> {
                    if (!active) return@setOnTouchListener false
                    val (screenW, screenH) = screen()
                    // When docked right, the panel's right edge stays fixed, so a drag to the left
                    // widens it: a dx of −100 adds 100px.
                    val d = (e.rawX - sx).toInt() * (if (dockRight) -1 else 1)   // 靠右：往左拖 → 变宽
                    // The width is clamped to 180dp..screen−8dp and the height to
                    // 120dp..screen−80dp, the same caps panelW and panelH use.
                    val w = (sw + d).coerceIn(dp(180), screenW - dp(8))
                    val h = (sh + (e.rawY - sy).toInt()).coerceIn(dp(120), screenH - dp(80))
                    val l = panel.layoutParams as LinearLayout.LayoutParams
                    if (l.width != w || l.height != h) {
                        // The scroll params are swapped too, so a panel that now has a fixed
                        // height gets the weighted scroll.
                        l.width = w; l.height = h; panel.layoutParams = l; bodyScroll?.layoutParams = scrollLp(h)
                    }
                    true }
                // On release the size is saved in dp, truncated from pixels: 810px at density 3 is
                // stored as 270. These keys are in LOOK_KEYS, so prefL rebuilds the window at that
                // size.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!active) return@setOnTouchListener false
                    active = false; resizing = false; relayBottom?.invoke()
                    val dens = resources.displayMetrics.density
                    Prefs.main(applicationContext).edit()
                        .putInt("lf_panel_w", (panel.layoutParams.width / dens).toInt())
                        .putInt("lf_panel_h", (panel.layoutParams.height / dens).toInt())
                        .apply()
                    root?.post { place(true) }; true }
                else -> false
            }
        }
    }
    /**
     * Both click and long click schedule refresh(true) 150ms later, so the chips show the view
     * model's new state. The long-click listener is set only when onLong is given.
     */
    private fun chip(text: String, bg: Int, r: Int = CORNER_LARGE, onLong: (() -> Unit)? = null, onClick: () -> Unit) = TextView(this).apply {
        if (onLong != null) setOnLongClickListener { onLong(); h.postDelayed({ refresh(true) }, 150); true }
        this.text = text; setTextColor(0xFFFFFFFF.toInt()); textSize = 13f * ps; gravity = Gravity.CENTER
        background = round(bg, r); setPadding(sdp(12), sdp(6), sdp(12), sdp(6))
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { marginEnd = sdp(6) }
        setOnClickListener { onClick(); h.postDelayed({ refresh(true) }, 150) }
    }

    /**
     * The order matters: preferences and sizes are read first, the view tree is built, the window
     * is attached, and only then are the loops and the hide timer restarted, because remove()
     * dropped them.
     */
    private fun add() {
        wm = getSystemService(WindowManager::class.java)
        val p = Prefs.main(applicationContext)
        lp = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WINDOW_FLAGS, PixelFormat.TRANSLUCENT).apply {
            gravity = Gravity.TOP or Gravity.START       // 坐标以左上角为原点
            x = p.getInt("lf_x", dp(8)); y = p.getInt("lf_y", dp(200))
        }
        // homeY is the resting vertical position. place() returns to it, clamped to the screen.
        dockRight = p.getBoolean("lf_right", false); homeY = lp.y
        // 外观偏好（lf_*）
        ballDp = p.getInt("lf_ball_dp", 45).coerceIn(32, 80)
        ballAlpha = p.getFloat("lf_ball_alpha", 0.90f).coerceIn(0.2f, 1f)
        ps = p.getFloat("lf_panel_scale", 0.85f).coerceIn(0.7f, 1.5f)
        panelAlpha = p.getFloat("lf_panel_alpha", 1f).coerceIn(0.3f, 1f)
        lastVoiceKey = ""   // 重建后强制重画音色条
        // The listener's registration is redone on every add().
        p.unregisterOnSharedPreferenceChangeListener(prefL)
        p.registerOnSharedPreferenceChangeListener(prefL)
        // The ring uses dp rather than sdp, so the ball never scales with ps.
        ring = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x00000000); setStroke(dp(3), RING_OFF) }
        ball = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(ballDp), dp(ballDp))
            alpha = ballAlpha
            background = ring
            setPadding(dp(3), dp(3), dp(3), dp(3)); elevation = dp(6).toFloat()
            // 球内显示应用图标
            addView(ImageView(this@LiveFloatService).apply {
                setImageResource(R.mipmap.icon_launcher)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, FrameLayout.LayoutParams(-1, -1))
        }
        stat = TextView(this).apply { setTextColor(0xFFAAAAAA.toInt()); textSize = 10f * ps; typeface = Typeface.MONOSPACE; text = tr("读取中…") }
        // 面板按钮行：独占一行，可横向滑动
        controlsRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        voicesRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // 录制行：按住录一句、播放
        recBtn = recButton(); playBtn = playButton()
        recRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; visibility = View.GONE
            addView(recBtn, LinearLayout.LayoutParams(0, -2, 1f).apply { topMargin = sdp(8) })
            addView(playBtn, LinearLayout.LayoutParams(-2, -2).apply { topMargin = sdp(8); marginStart = sdp(6) })
        }
        // 底栏：状态文字，右侧是缩放按钮与尺寸手柄
        val scaleRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false; gravity = Gravity.END or Gravity.BOTTOM
            addView(scaleBtn("A−", -0.05f)); addView(scaleBtn("A+", 0.05f)); addView(resizeHandle()) }
        val bottomRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false; gravity = Gravity.CENTER_VERTICAL
            addView(stat, LinearLayout.LayoutParams(0, -2, 1f)); addView(scaleRow, LinearLayout.LayoutParams(-2, -2))
        }
        relayBottom = null
        val initW = panelW(); val initH = panelH()
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // controlsRow is detached from any previous parent first, because adding a view that
        // already has a parent throws.
        val controlsScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; isFillViewport = true
            (controlsRow.parent as? ViewGroup)?.removeView(controlsRow); addView(controlsRow)
        }
        body.addView(controlsScroll); body.addView(recRow); body.addView(space(8))
        val voicesScroll = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(voicesRow)
        }
        body.addView(voicesScroll)
        // This vertical scroll lets the content overflow a panel of fixed height.
        val bodyViewport = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false; isFillViewport = false; addView(body)
        }
        bodyScroll = bodyViewport
        // 面板：默认收起，点球展开
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The panel starts hidden, so the window wraps only the ball until it is expanded.
            visibility = View.GONE
            background = round(0xE61C1C1E.toInt(), 10)
            setPadding(sdp(12), sdp(10), sdp(12), sdp(10))
            alpha = panelAlpha
            layoutParams = LinearLayout.LayoutParams(initW, initH).apply { topMargin = dp(6) }
            addView(bodyViewport, scrollLp(initH))
            addView(space(8))
            addView(bottomRow)
        }
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Ball and panel align to the docked side, so when docked right the ball stays at the
            // window's right end.
            gravity = if (dockRight) Gravity.END else Gravity.START    // 面板与球贴同一侧
            addView(ball)
            addView(panel)
        }
        attachDrag(ball)            // 拖/点只绑球
        // WINDOW_FLAGS makes the window non-focusable, so keys go to the app underneath. It also
        // allows layout beyond the screen, which peek needs for a negative x.
        wm.addView(root, lp)
        peeked = false
        // 首次布局后才知道真实宽高，再贴边
        root?.post { place(false) }
        tick()
        scheduleHide()
    }

    // —— 自动收边：空闲 3s 后球滑出半个到屏幕边并变淡，触摸时复位。
    private fun autoHide() = Prefs.main(applicationContext).getBoolean("lf_autohide", true)
    private fun cancelHide() { h.removeCallbacks(hideRun) }
    /**
     * Runs only while collapsed. It is called after every interaction, so the 3s count starts at
     * the last touch.
     */
    private fun scheduleHide() { cancelHide(); if (!expanded && autoHide()) h.postDelayed(hideRun, 3000) }
    /**
     * When collapsed, the root is as wide as the ball, so moving it by half the ball leaves half
     * visible. With a 135px ball and a 1080px screen, x goes to −67 when docked left or 1013 when
     * docked right, over 240ms, while the ball fades to 55% of its alpha.
     */
    private fun peek() {
        val root = root ?: return; if (expanded || peeked) return; peeked = true
        val (sw, _) = screen()
        val targetX = if (dockRight) sw - ball.width / 2 else -ball.width / 2   // 只露半个球
        dockAnim?.cancel()
        val startX = lp.x
        dockAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 240; interpolator = DecelerateInterpolator()
            addUpdateListener { val t = it.animatedValue as Float
                lp.x = (startX + (targetX - startX) * t).toInt()
                // Checks that a window still exists. runCatching absorbs the exception
                // updateViewLayout throws for a view that is not attached.
                if (this@LiveFloatService.root != null) runCatching { wm.updateViewLayout(root, lp) }
            }
            start() }
        ball.animate().alpha(ballAlpha * 0.55f).setDuration(240).start()
    }
    /**
     * place(true) animates the ball back to the docked x.
     */
    private fun unpeek() { peeked = false; ball.animate().alpha(ballAlpha).setDuration(150).start(); place(true) }

    /** 展开/收起。 */
    private fun setExpanded(on: Boolean) {
        expanded = on
        cancelHide()
        if (peeked) { peeked = false; ball.alpha = ballAlpha }
        panel.visibility = if (on) View.VISIBLE else View.GONE
        // 面板淡入
        panel.alpha = 0f
        if (on) panel.animate().alpha(panelAlpha).setDuration(160).start()
        refresh(true)
        // 面板尺寸变了，重新贴边
        root?.post { place(false) }
        scheduleHide()
    }

    /** 当前窗口区域的宽高（像素）。 */
    private fun screen(): Pair<Int, Int> {
        if (Build.VERSION.SDK_INT >= 30) {
            val b = wm.currentWindowMetrics.bounds
            return b.width() to b.height()
        }
        val dm = resources.displayMetrics
        return dm.widthPixels to dm.heightPixels
    }

    /** 贴到停靠一侧，纵向取 homeY 并限制在屏内。 */
    private fun place(animate: Boolean) {
        val root = root ?: return
        val (sw, sh) = screen()
        val rw = if (root.width > 0) root.width else ball.width
        val rh = if (root.height > 0) root.height else ball.height
        val tx = if (dockRight) Math.max(0, sw - rw) else 0
        val ty = homeY.coerceIn(0, Math.max(0, sh - rh))
        // Any running animation is cancelled first, so two animators never fight over lp.
        dockAnim?.cancel()
        if (!animate) {
            lp.x = tx; lp.y = ty
            runCatching { wm.updateViewLayout(root, lp) }
            return
        }
        val fromX = lp.x; val fromY = lp.y
        dockAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 220; interpolator = DecelerateInterpolator()
            addUpdateListener { val t = it.animatedValue as Float
                lp.x = (fromX + (tx - fromX) * t).toInt()
                lp.y = (fromY + (ty - fromY) * t).toInt()
                if (this@LiveFloatService.root != null) runCatching { wm.updateViewLayout(root, lp) }
            }
            start() }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // After a rotation or size change, the window docks again against the new screen size.
        super.onConfigurationChanged(newConfig)
        root?.post { place(false) }
    }

    private var dockRight = false
    private var homeY = 0
    private var ballDp = 45
    private var ballAlpha = 0.9f
    // 面板内容缩放（0.7~1.5）：只乘 sdp 与字号
    var ps = 0.85f
    private var panelAlpha = 1f
    /**
     * The single animation shared by peek and place. A drag start cancels it.
     */
    private var dockAnim: ValueAnimator? = null
    // 外观相关的偏好变化时重建窗口，保持展开状态
    private val prefL = android.content.SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key in LOOK_KEYS) h.post {
            root ?: return@post
            val wasExpanded = expanded
            remove(); add(); running = true
            if (wasExpanded) setExpanded(true)
        }
    }

    /**
     * A signature of the last voice row that was drawn. An empty value forces a rebuild and
     * suppresses the re-conversion request.
     */
    private var lastVoiceKey = ""

    /** 环色：输出有声 = RING_BUSY，变声中 = ACCENT，否则 RING_OFF。 */
    private fun paintRing(on: Boolean) {
        ring.setStroke(dp(3), if (outVoiced) RING_BUSY else if (on) ACCENT else RING_OFF)
    }

    private val hideRun = Runnable { peek() }
    private val CORNER_LARGE = 16; private val CORNER_SMALL = 6
    private val WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
    private fun round(color: Int, r: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(r).toFloat() }

    private fun vm() = MainViewModel.current

    /**
     * NEW_TASK is needed to start an activity from a service. REORDER_TO_FRONT brings an existing
     * MainActivity forward instead of stacking a new one.
     */
    private fun openApp() { startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)) }

    private fun tick() { h.post(loop); h.post(fast) }

    /** 重画环；展开时还重画状态条、按钮行和音色条。 */
    private fun refresh(force: Boolean) {
        root ?: return
        val m = vm(); val s = m?.state?.value
        val on = s?.liveOn == true
        paintRing(on)
        if (!expanded) return
        // 状态条最多约 1 秒刷新一次
        val now = System.currentTimeMillis()
        // The 900ms threshold sits below the 1s loop period, so a loop tick that arrives a little
        // early still updates the text.
        if (force || now - lastStatT >= 900L) {
            lastStatT = now
            stat.text = statText()
        }
        // The chips are rebuilt because their colours and click lambdas capture the current flags,
        // such as monOn.
        controlsRow.removeAllViews()     // 面板按钮每次重画
        // Speaker mode with live off shows the record row instead of the three toggles, and
        // controlsRow stays empty.
        val playing = s?.speakerMode == true && !on
        recRow.visibility = if (playing) View.VISIBLE else View.GONE
        if (playing) {
            paintRec(s)
        } else {
            controlsRow.addView(chip(if (on) tr("■ 停止") else tr("AI 变声"),
                if (on) ACCENT else 0x33FFFFFF, CORNER_SMALL, onClick = { if (m == null) openApp() else m.toggleLive() }))
            val monOn = s?.liveMonitor == true
            controlsRow.addView(chip(tr("耳返"), if (monOn) ACCENT else 0x33FFFFFF, CORNER_SMALL, onClick = { if (m == null) openApp() else m.requestLiveMonitor(!monOn, true) }))
            val aecOn = s?.liveAec == true
            controlsRow.addView(chip(tr("降噪"), if (aecOn) ACCENT else 0x33FFFFFF, CORNER_SMALL, onClick = { if (m == null) openApp() else m.toggleLiveAecAnywhere() }))
        }
        fitDefaultWidth()
        val voice = s?.liveVoice ?: ""
        // For voice "a" with voices [a, b], the key is "a|[a, b]", so adding, removing or renaming
        // a voice also changes it.
        val key = voice + "|" + s?.liveVoices.toString()   // 音色增删/改名时也刷新
        if (force || key != lastVoiceKey) {
            // Re-conversion is requested only when an existing key changes in speaker mode, so a
            // rebuild, which sets the key to empty, never triggers it.
            if (lastVoiceKey.isNotEmpty() && key != lastVoiceKey && s?.speakerMode == true) m?.clipReconvertIfStale()
            lastVoiceKey = key
            voicesRow.removeAllViews()
            if (m == null || s == null) { voicesRow.addView(chip(tr("先打开 App"), 0x33FFFFFF, onClick = { openApp() })); return }
            s.liveVoices.forEach { id ->
            voicesRow.addView(chip(m.voiceLabel(id) + if (m.isCompatVoice(id)) tr("·兼容") else "",
                if (id == voice) ACCENT else 0x33FFFFFF, onClick = { m.setLiveVoice(id) }))
            }
        }
    }

    /**
     * The label is picked in priority order: no state, conversion with its stage and percent (0.42
     * shows 42%), cancel, elapsed recording time (75300ms shows 1:15), then idle. The background
     * follows a similar order: red for cancel, accent while recording, dim while busy.
     */
    private fun paintRec(st: UiState?) {
        if (!::recBtn.isInitialized) return
        val rec = st?.recording == true; val clipBusy = st?.clipBusy == true; val playing = st?.qqPlaying == true
        recBtn.text = when {
            st == null -> tr("先打开 App")
            st.clipBusy -> "${st.clipStage} ${Math.round(st.clipProgress * 100)}%"
            recCancel -> tr("松开取消")
            st.recording -> String.format(tr("录音中 %d:%02d · 松手转换，上滑取消"), st.recElapsedMs / 60000, (st.recElapsedMs / 1000) % 60)
            else -> tr("按住 录一句")
        }
        recBtn.background = round(when { recCancel -> 0xFFE5484D.toInt(); rec -> ACCENT; clipBusy -> 0x22FFFFFF; else -> 0x33FFFFFF }, CORNER_LARGE)
        if (::playBtn.isInitialized) {
            // Without a pending clip, or while busy, the button is only dimmed to 0.35. Its click
            // handler refuses those cases itself.
            val canPlay = st?.qqPendingName != null && !clipBusy && !rec
            playBtn.text = if (playing) "■" else "▶"
            playBtn.alpha = if (canPlay || playing) 1f else 0.35f
            playBtn.background = round(if (playing) ACCENT else 0x33FFFFFF, CORNER_LARGE)
        }
    }

    /**
     * The click handler checks its cases in order: no model opens the app, playing stops, busy
     * does nothing, no recording logs, and otherwise it plays. The 80ms repaint picks up the new
     * state.
     */
    private fun playButton() = TextView(this).apply {
        setTextColor(0xFFFFFFFF.toInt()); textSize = 14f * ps; gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
        setPadding(sdp(16), sdp(12), sdp(16), sdp(12))
        text = "▶"
        setOnClickListener {
            cancelHide()
            val m = vm(); val s = m?.state?.value
            if (m == null || s == null) openApp()
            else if (s.qqPlaying) m.stopQqLoop()
            else if (s.clipBusy || s.recording) { /* 录制或转换中不播放 */ }
            else if (s.qqPendingName == null) L.w("无法播放：还没有录音")
            else m.clipPlay()
            h.postDelayed({ paintRec(vm()?.state?.value) }, 80)
            scheduleHide()
        }
    }

    /**
     * A hold gesture. DOWN starts a clip when the model exists, is not busy and has mic
     * permission. MOVE tracks an upward slide. UP converts, unless the press was slid into cancel.
     * ACTION_CANCEL always cancels. pressed is true only after clipStart, so a release that never
     * started anything calls nothing.
     */
    private fun recButton() = TextView(this).apply {
        setTextColor(0xFFFFFFFF.toInt()); textSize = 14f * ps; gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD
        setPadding(sdp(12), sdp(12), sdp(12), sdp(12))
        var downY = 0f; var pressed = false
        setOnTouchListener { v, e ->
            val m = vm(); val s = m?.state?.value
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancelHide(); pressed = false; recCancel = false
                    if (m == null || s == null) openApp()
                    else if (!s.clipBusy) {
                        if (!m.hasMicPermission()) {
                            L.w("无法录音：缺少麦克风权限")
                            openApp()
                        } else {
                        // Disallowing intercept keeps the scroll views from taking the vertical
                        // slide that cancels.
                        downY = e.rawY; pressed = true; v.parent?.requestDisallowInterceptTouchEvent(true)
                        try { v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY) } catch (_: Throwable) {}
                        m.clipStart()
                        }
                    }
                    h.postDelayed({ paintRec(vm()?.state?.value) }, 80)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // 上滑超过 72dp 进入取消态
                    if (pressed) {
                        // At density 3, going from 1500 to 1280 is 220px, which is over dp(72) =
                        // 216, so the press enters the cancel state. Sliding back down leaves it.
                        val up = downY - e.rawY > dp(72)
                        if (up != recCancel) { recCancel = up; paintRec(s) }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (pressed && m != null) if (!recCancel && e.actionMasked != MotionEvent.ACTION_CANCEL) m.clipStop(false) else m.clipCancel()
                    pressed = false; recCancel = false
                    h.postDelayed({ paintRec(vm()?.state?.value) }, 80)
                    scheduleHide()
                    true
                }
                else -> true
            }
        }
    }

    /**
     * Available and total memory come from ActivityManager in MB and are shown in GB.
     * registerReceiver with a null receiver returns the last sticky battery broadcast, whose
     * temperature is in tenths of a degree. Process stats are read only while live is on.
     */
    private fun statText(): String {
        val am = getSystemService(ActivityManager::class.java)
        val mi = ActivityManager.MemoryInfo()
        am.getMemoryInfo(mi)
        val availMb = mi.availMem / 1048576L
        val totalMb = mi.totalMem / 1048576L
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val battTemp = battery?.getIntExtra("temperature", -1) ?: -1
        val sys = if (MicInjector.liveOn) MicInjector.sysStat() else null
        // A negative CPU value shows as a dash.
        val cpu = sys?.cpu?.takeIf { it >= 0f }?.let { String.format("%.0f%%", it) } ?: "—"
        // 优先用变声进程上报的温度，否则用电池温度（单位 0.1℃）
        val temp = sys?.temp?.takeIf { it > 0f }?.let { String.format("%.0f℃", it) }
            ?: if (battTemp > 0) String.format(tr("电池%.0f℃"), battTemp / 10f) else "—"
        val rss = sys?.rssMb?.takeIf { it > 0 }?.let { "${it}M" } ?: "—"
        val parts = mutableListOf(
            "CPU $cpu",
            temp,
            String.format(tr("内存 %.1f/%.1fG"), availMb / 1024f, totalMb / 1024f) + if (mi.lowMemory) " ⚠" else ""
        )
        if (sys != null) {
            parts.add(tr("进程 {0}", rss))
            parts.add(tr("断流 {0}", sys.underruns))
        } else parts.add(tr("未开始变声"))
        // 段内用不换行空格和 U+2060 连接，换行只发生在段与段之间
        return parts.joinToString("  ") { segment -> segment.replace(' ', '\u00a0').toList().joinToString("\u2060") }
    }

    /**
     * Drops every handler post (both loops, the hide timer, pending taps and repaints), detaches
     * the window at once, clears running and notifies LiveService. With a null root, only the
     * clearing and flag steps take effect.
     */
    private fun remove() {
        h.removeCallbacksAndMessages(null)
        root?.let { runCatching { wm.removeViewImmediate(it) } }
        root = null; running = false
        LiveService.refresh(applicationContext)
    }

    /** 球的触摸：拖动移窗，单击展开/收起，双击打开 App，长按关闭悬浮窗。 */
    private fun attachDrag(v: View) {
        var sx = 0f; var sy = 0f; var startX = 0; var startY = 0
        var dragging = false; var longFired = false; var lastTap = 0L
        val dbl = ViewConfiguration.getDoubleTapTimeout().toLong()
        // 单击要等过了双击时限才生效
        val tapRun = Runnable { setExpanded(!expanded) }
        val longRun = Runnable {
            longFired = true
            runCatching { v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }
            // Posting runs the shutdown after the current touch handling ends.
            h.post {
                val m = vm()
                if (m != null) m.setLiveFloat(false) else toggle(applicationContext, false)
            }
        }
        v.setOnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> {
                    cancelHide()
                    dockAnim?.cancel()
                    if (peeked) unpeek()
                    sx = e.rawX; sy = e.rawY; startX = lp.x; startY = lp.y
                    dragging = false; longFired = false
                    h.postDelayed(longRun, ViewConfiguration.getLongPressTimeout().toLong())
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = e.rawX - sx; val dy = e.rawY - sy
                    // A drag starts once |dx|+|dy| exceeds 6dp (18px at density 3), which also
                    // cancels the pending long press and the slide-back of a half-hidden ball.
                    if (!dragging && Math.abs(dx) + Math.abs(dy) > dp(6)) { dragging = true; h.removeCallbacks(longRun); dockAnim?.cancel() }
                    if (dragging) {
                        val (sw, sh) = screen()
                        val r = root
                        val rw = r?.width?.takeIf { it > 0 } ?: ball.width
                        val rh = r?.height?.takeIf { it > 0 } ?: ball.height
                        val bw = ball.width
                        // 靠右时窗口右对齐，球在右端，x 可为负
                        val minX = if (dockRight) -(rw - bw) else 0
                        val maxX = if (dockRight) sw - rw else sw - bw
                        // Math.max keeps the range valid when the window is wider than the screen.
                        val nx = (startX + dx.toInt()).coerceIn(minX, Math.max(minX, maxX))
                        val ny = (startY + dy.toInt()).coerceIn(0, Math.max(0, sh - rh))
                        // An unchanged position skips the window update.
                        if (nx == lp.x && ny == lp.y) return@setOnTouchListener true
                        lp.x = nx; lp.y = ny
                        if (r != null) runCatching { wm.updateViewLayout(r, lp) }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    h.removeCallbacks(longRun)
                    if (!longFired) {
                        if (!dragging) {
                            // Only a real UP counts as a tap. A gesture cancelled by the system
                            // neither toggles the panel nor opens the app.
                            if (e.action == MotionEvent.ACTION_UP) {
                                val t = e.eventTime
                                if (t - lastTap <= dbl) { h.removeCallbacks(tapRun); lastTap = 0L; openApp() }
                                else { lastTap = t; h.postDelayed(tapRun, dbl) }
                            }
                        } else {
                            // 松手时按球心落在哪半屏决定停靠侧
                            val sw = screen().first
                            val r = root
                            val rw = r?.width?.takeIf { it > 0 } ?: ball.width
                            // This is the ball's centre within the window. Docked left with lp.x
                            // 600 and a 135px ball, 600+67 = 667 > 540, so the window docks right.
                            val center = if (dockRight) rw - ball.width / 2 else ball.width / 2
                            dockRight = lp.x + center > sw / 2
                            homeY = lp.y
                            // The new side and height are saved and the gravity flipped before the
                            // animated re-dock.
                            root?.gravity = if (dockRight) Gravity.END else Gravity.START
                            Prefs.main(applicationContext).edit().putBoolean("lf_right", dockRight).putInt("lf_y", homeY).apply()
                            root?.post { place(true) }
                        }
                    }
                    // Every release, including after a long press, restarts the 3s idle timer.
                    scheduleHide()
                    true
                }
                else -> false
            }
        }
    }

    companion object {
        private const val ACCENT = 0xFF3482FF.toInt()
        private const val CH = "micmask_live_float"
        private const val NID = 42866
        private const val RING_BUSY = 0xFFFF9F0A.toInt()
        private const val RING_OFF = 0x66FFFFFF

        @Volatile
        var running = false
            private set

        /**
         * Only these keys rebuild the window. lf_x, lf_y and lf_right are left out, so a drag that
         * saves them does not rebuild it.
         */
        val LOOK_KEYS = setOf("lf_ball_dp", "lf_ball_alpha", "lf_panel_scale", "lf_panel_alpha",
            "lf_autohide", "lf_panel_w", "lf_panel_h")

        /**
         * startService can throw, for example under background start limits. The error is logged
         * instead of crashing the caller.
         */
        fun toggle(ctx: Context, on: Boolean) {
            val intent = Intent(ctx, LiveFloatService::class.java).setAction(if (on) "show" else "hide")
            runCatching { ctx.startService(intent) }.exceptionOrNull()?.let { e ->
                L.w("LiveFloatService：" + e.message)
            }
        }
    }
}
