/*
 * Shows a tappable animated member badge in Compose by hosting a platform view. On API 28 and
 * later it uses an ImageView that plays an AnimatedImageDrawable. Earlier versions fall back to
 * the Movie-based view. The Box handles the click and the accessibility label. AndroidView creates
 * the view once in its factory, and onRelease stops the animation when the view leaves
 * composition.
 */
package com.syvofen.galvolia.store

import android.graphics.ImageDecoder
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.viewinterop.AndroidView
import com.syvofen.galvolia.R

@Composable
internal fun MemberBadge(modifier: Modifier, onMember: () -> Unit) {
    Box(
        modifier = modifier
            .clickable(role = Role.Button, onClick = onMember)
            .semantics { contentDescription = "会员充值" },
        contentAlignment = Alignment.TopCenter
    ) {
        // The aspect ratio sets height from width, so a badge 300 px wide is about 101 px tall.
        AndroidView(
            factory = { ctx ->
                if (Build.VERSION.SDK_INT >= 28) {
                    ImageView(ctx).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        // The raw resource must decode to an animated image, or the cast on the
                        // next line throws.
                        val src = ImageDecoder.createSource(resources, R.raw.home_member)
                        (ImageDecoder.decodeDrawable(src) as AnimatedImageDrawable).also {
                            setImageDrawable(it)
                            // Without start() the drawable shows only its first frame.
                            it.start()
                        }
                    }
                } else {
                    // Before API 28 the animated badge is drawn frame by frame with Movie.
                    MemberBadgeMovieView(ctx)
                }
            },
            modifier = Modifier.fillMaxWidth().aspectRatio(2.9569893f),
            onRelease = { view ->
                if (Build.VERSION.SDK_INT >= 28 && view is ImageView) {
                    (view.drawable as? AnimatedImageDrawable)?.stop()
                    // Clearing the drawable after stopping it drops the view's reference to the
                    // decoded animation.
                    view.setImageDrawable(null)
                }
            }
        )
    }
}
