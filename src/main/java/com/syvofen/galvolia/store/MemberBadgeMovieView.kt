/*
 * Decodes the badge once with Movie, then redraws itself every 30 ms. Each frame is picked by
 * elapsed uptime modulo the duration, then stretched to the view's size.
 */
package com.syvofen.galvolia.store

import android.content.Context
import android.graphics.Canvas
import android.graphics.Movie
import android.os.SystemClock
import android.view.View
import com.syvofen.galvolia.R

internal class MemberBadgeMovieView(context: Context) : View(context) {
    private val movie: Movie = resources.openRawResource(R.raw.home_member).use(Movie::decodeStream)
    private val start = SystemClock.uptimeMillis()
    /**
     * Movie cannot draw on a hardware-accelerated canvas.
     */
    init { setLayerType(LAYER_TYPE_SOFTWARE, null) }
    override fun onDraw(canvas: Canvas) {
        val duration = movie.duration()
        // For example, a 2000 ms animation at 4500 ms elapsed shows time 500.
        val time = ((SystemClock.uptimeMillis() - start) % duration).toInt()
        movie.setTime(time)
        canvas.save()
        canvas.scale(width.toFloat() / movie.width(), height.toFloat() / movie.height())
        movie.draw(canvas, 0f, 0f)
        canvas.restore()
        postInvalidateDelayed(30)
    }
}
