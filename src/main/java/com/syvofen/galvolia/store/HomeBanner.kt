/*
 * Shows a swipeable promotional banner carousel with a member badge at the top right and page dots
 * at the bottom left. The pager reports Int.MAX_VALUE pages, and each page index is mapped back
 * onto the banner list with a modulo so the carousel seems endless. A lifecycle-aware effect moves
 * forward one page every five seconds while autoplay is on, no drag is active and the screen is
 * resumed. Tapping a banner passes its category and voice id to onChoose.
 */
package com.syvofen.galvolia.store

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.syvofen.galvolia.R
import kotlinx.coroutines.delay

/**
 * List order is display order, and count and the start page follow from the list size.
 */
private val banners = listOf(
    Banner(R.drawable.banner_sweet, "超真实甜妹音，听听初初的温柔声线", "试听初初", "全部", Color(0xFF622C48), "chuchu"),
    Banner(R.drawable.banner_squad, "开黑实时变声，队友听了都上头", "选游戏音色", "游戏", Color(0xFF074E46)),
    Banner(R.drawable.banner_play, "开黑整活，声临其境。换个声线，和朋友玩点新花样", "探索音色", "全部", Color(0xFF513478)),
)

@Composable
fun HomeBanner(
    onMember: () -> Unit,
    autoPlay: Boolean,
    onChoose: (category: String, presetId: String?) -> Unit,
) {
    val count = banners.size
    // 无限轮播：从一个很大的整数起点开始显示
    val startPage = Int.MAX_VALUE / 2 / count * count
    // startPage is rounded down to a multiple of count, so the pager opens on the first banner.
    // With three banners, Int.MAX_VALUE / 2 is 1073741823, /3 gives 357913941, and *3 gives
    // 1073741823 again, which is 0 mod 3.
    val pagerState = rememberPagerState(initialPage = startPage, pageCount = { Int.MAX_VALUE })
    // 交互源：用于判断手指是否按住拖拽
    val interaction = pagerState.interactionSource
    // While this is true, the effect returns at once, so a drag cancels the pending advance and
    // letting go starts a fresh wait.
    val isDragged by interaction.collectIsDraggedAsState()

    // 自动轮播（页面可见 & 未在拖拽）；每次翻页停稳后 settledPage 变化，重新启动下一轮
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentSettledPage = pagerState.settledPage
    // Keying on settledPage relaunches the effect after each completed scroll, which is what
    // schedules the next advance, because the block runs only once per launch.
    LaunchedEffect(autoPlay, lifecycleOwner, isDragged, currentSettledPage) {
        if (!autoPlay || isDragged) {
            return@LaunchedEffect
        }
        // Leaving RESUMED cancels the delay, and returning restarts the full five seconds.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            delay(5000)
            // Counting up from currentPage keeps moving forward, so the last banner is followed by
            // the first without a backward jump.
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
    }

    Box {
        HorizontalPager(state = pagerState, beyondViewportPageCount = 1) { pageIndex ->
            val index = ((pageIndex % count) + count) % count
            val banner = banners[index]
            Image(
                painter = painterResource(banner.art),
                contentDescription = banner.description,
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.5609756f)
                    .clickable(
                        role = Role.Button,
                        onClickLabel = banner.action,
                    ) { onChoose(banner.category, banner.voiceId) },
            )
        }
        // 会员按钮
        MemberBadge(
            Modifier
                .align(Alignment.TopEnd)
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(end = 12.dp)
                .size(88.dp, 48.dp),
            onMember,
        )
        // 页码指示点
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 17.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // currentPage changes during a swipe, unlike settledPage, so the active dot can move
            // before the pager settles.
            val now = ((pagerState.currentPage % count) + count) % count
            // Every dot is tinted with the shown banner's ink. The active dot is wider and more
            // opaque than the others.
            banners.indices.forEach { cur ->
                Spacer(
                    Modifier
                        .size(width = if (now == cur) 18.dp else 5.dp, height = 4.dp)
                        .background(
                            color = banners[now].ink.copy(
                                alpha = if (now == cur) 0.88f else 0.28f,
                            ),
                            shape = CircleShape,
                        )
                )
            }
        }
    }
}
