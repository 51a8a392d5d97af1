/*
 * Draws a small set of line-art category icons on a Compose Canvas. ChannelIcon maps the kind
 * string to one private DrawScope routine and wraps that choice in a cached lambda, which Canvas
 * calls with its DrawScope on each draw pass. Every routine places its shapes as fractions of the
 * current canvas size, so the icon scales with whatever size the modifier gives. Most routines
 * receive one stroke width worked out from the smaller canvas side; business sets its own bar
 * thickness, while play and dot draw filled shapes.
 */
package tv.briratec.app.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import kotlin.math.cos
import kotlin.math.sin
import tv.briratec.app.ui.theme.WiWiColors

/**
 * A line-art icon rendered by category key and drawn in the supplied [tint].
 * Unknown keys fall back to a small dot.
 */
@Composable
fun ChannelIcon(kind: String, modifier: Modifier = Modifier, tint: Color = WiWiColors.blue) {
    // Keyed on kind and tint, so the lambda is rebuilt only when one of them changes; size is read
    // inside it at draw time, so a resize needs no new lambda.
    val draw = remember(kind, tint) {
        { d: DrawScope ->
            val s = d.size.minDimension
            // The stroke is 9% of the smaller side; for example, a 48×64 px canvas gives s = 48
            // and a stroke of 4.32 px.
            val st = s * 0.09f
            // String matching is exact and case-sensitive, so a key such as "News" falls through
            // to the dot.
            when (kind) {
                "news" -> d.drawNewsIcon(tint, st)
                "tech" -> d.drawTechIcon(tint, st)
                "sport" -> d.drawSportIcon(tint, st)
                "world" -> d.drawWorldIcon(tint, st)
                "business" -> d.drawBusinessIcon(tint)
                "basketball" -> d.drawBasketballIcon(tint, st)
                "crypto" -> d.drawCryptoIcon(tint, st)
                "nature" -> d.drawNatureIcon(tint, st)
                "live" -> d.drawLiveIcon(tint, st)
                "home" -> d.drawHomeIcon(tint, st)
                "lifestyle" -> d.drawLifestyleIcon(tint, st)
                "podcast" -> d.drawPodcastIcon(tint, st)
                "science" -> d.drawScienceIcon(tint, st)
                "food" -> d.drawFoodIcon(tint, st)
                "travel" -> d.drawTravelIcon(tint, st)
                "music" -> d.drawMusicIcon(tint, st)
                "tv" -> d.drawTvIcon(tint, st)
                "play" -> d.drawPlayIcon(tint)
                else -> d.drawDotIcon(tint)
            }
        }
    }
    Canvas(modifier = modifier, onDraw = draw)
}

/**
 * Horizontal positions scale with width and vertical ones with height, so a non-square canvas
 * stretches the icon; the third text line ends at 56% instead of 72%.
 */
private fun DrawScope.drawNewsIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    drawRoundRect(color = c, topLeft = Offset(w * 0.16f, h * 0.16f), size = Size(w * 0.68f, h * 0.68f),
        cornerRadius = CornerRadius(w * 0.05f), style = Stroke(st))
    drawLine(c, Offset(w * 0.28f, h * 0.36f), Offset(w * 0.72f, h * 0.36f), st * 0.65f, StrokeCap.Round)
    drawLine(c, Offset(w * 0.28f, h * 0.50f), Offset(w * 0.72f, h * 0.50f), st * 0.65f, StrokeCap.Round)
    drawLine(c, Offset(w * 0.28f, h * 0.64f), Offset(w * 0.56f, h * 0.64f), st * 0.65f, StrokeCap.Round)
}

private fun DrawScope.drawTechIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    drawRoundRect(color = c, topLeft = Offset(w * 0.20f, h * 0.20f), size = Size(w * 0.60f, h * 0.42f),
        cornerRadius = CornerRadius(w * 0.04f), style = Stroke(st))
    drawLine(c, Offset(w * 0.12f, h * 0.74f), Offset(w * 0.88f, h * 0.74f), st, StrokeCap.Round)
}

/**
 * The radius is 42% of the smaller side, which keeps the circle inside the canvas with the stroke
 * drawn around it.
 */
private fun DrawScope.drawSportIcon(c: Color, st: Float) {
    val r = size.minDimension * 0.42f
    val ctr = center
    drawCircle(color = c, radius = r, center = ctr, style = Stroke(st))
    val inner = r * 0.42f
    for (i in 0 until 3) {
        // Screen y grows downward, so i = 0 gives −90°, where cos is 0 and sin is −1, and that
        // spoke points straight up; the others fall at 30° and 150°.
        val a = Math.toRadians((-90 + i * 120).toDouble())
        val x = ctr.x + (r * 0.92f) * cos(a).toFloat()
        val y = ctr.y + (r * 0.92f) * sin(a).toFloat()
        val ix = ctr.x + inner * cos(a).toFloat()
        val iy = ctr.y + inner * sin(a).toFloat()
        drawLine(c, Offset(ix, iy), Offset(x, y), st * 0.75f, StrokeCap.Round)
    }
    // The hub radius is inner × 0.55, which is about 0.23 r.
    drawCircle(color = c, radius = inner * 0.55f, center = ctr, style = Stroke(st * 0.75f))
}

private fun DrawScope.drawWorldIcon(c: Color, st: Float) {
    val r = size.minDimension * 0.42f
    val ctr = center
    drawCircle(color = c, radius = r, center = ctr, style = Stroke(st))
    drawLine(c, Offset(ctr.x - r, ctr.y), Offset(ctr.x + r, ctr.y), st * 0.85f, StrokeCap.Round)
    // The meridian oval is 0.84 r wide and the full 2 r tall, centred horizontally on the globe.
    drawOval(color = c, topLeft = Offset(ctr.x - r * 0.42f, ctr.y - r), size = Size(r * 0.84f, r * 2f), style = Stroke(st * 0.85f))
}

private fun DrawScope.drawBusinessIcon(c: Color) {
    val w = size.width; val h = size.height
    // The bar thickness is 16% of the width instead of the shared stroke width.
    val sw = w * 0.16f
    val base = h * 0.82f
    // Each pair is a bar's x position and its height above the baseline; with h = 100 the bars
    // rise from y = 82 to tops at 52, 34 and 16.
    listOf(w * 0.22f to h * 0.30f, w * 0.50f to h * 0.48f, w * 0.78f to h * 0.66f).forEach { (x, bh) ->
        drawLine(c, Offset(x, base), Offset(x, base - bh), sw, StrokeCap.Round)
    }
}

private fun DrawScope.drawBasketballIcon(c: Color, st: Float) {
    val r = size.minDimension * 0.42f
    val ctr = center
    drawCircle(color = c, radius = r, center = ctr, style = Stroke(st))
    drawLine(c, Offset(ctr.x, ctr.y - r), Offset(ctr.x, ctr.y + r), st * 0.70f, StrokeCap.Round)
    drawLine(c, Offset(ctr.x - r, ctr.y), Offset(ctr.x + r, ctr.y), st * 0.70f, StrokeCap.Round)
    // Both arcs use the same bounds as the outline circle, so they follow its edge; angles run
    // clockwise from 3 o'clock, so 200–340° lies in the upper half and 20–160° in the lower half.
    drawArc(c, startAngle = 200f, sweepAngle = 140f, useCenter = false,
        topLeft = Offset(ctr.x - r, ctr.y - r), size = Size(r * 2, r * 2), style = Stroke(st * 0.70f, cap = StrokeCap.Round))
    drawArc(c, startAngle = 20f, sweepAngle = 140f, useCenter = false,
        topLeft = Offset(ctr.x - r, ctr.y - r), size = Size(r * 2, r * 2), style = Stroke(st * 0.70f, cap = StrokeCap.Round))
}

private fun DrawScope.drawCryptoIcon(c: Color, st: Float) {
    val r = size.minDimension * 0.42f
    val ctr = center
    drawCircle(color = c, radius = r, center = ctr, style = Stroke(st))
    // The vertical bar reaches 0.60 r above and below the centre, and the two crossbars sit at
    // ±0.22 r, each spanning 0.36 r to either side.
    drawLine(c, Offset(ctr.x, ctr.y - r * 0.60f), Offset(ctr.x, ctr.y + r * 0.60f), st * 0.70f, StrokeCap.Round)
    drawLine(c, Offset(ctr.x - r * 0.36f, ctr.y - r * 0.22f), Offset(ctr.x + r * 0.36f, ctr.y - r * 0.22f), st * 0.70f, StrokeCap.Round)
    drawLine(c, Offset(ctr.x - r * 0.36f, ctr.y + r * 0.22f), Offset(ctr.x + r * 0.36f, ctr.y + r * 0.22f), st * 0.70f, StrokeCap.Round)
}

private fun DrawScope.drawNatureIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    // A small outlined sun in the upper right, set apart from the mountain outline.
    drawCircle(color = c, radius = w * 0.07f, center = Offset(w * 0.76f, h * 0.24f), style = Stroke(st * 0.7f))
    val path = Path().apply {
        moveTo(w * 0.10f, h * 0.82f); lineTo(w * 0.38f, h * 0.36f)
        lineTo(w * 0.58f, h * 0.62f); lineTo(w * 0.72f, h * 0.44f)
        lineTo(w * 0.92f, h * 0.82f); close()
    }
    // The closed path forms two peaks, at 38% and 72% of the width, on a shared base; round joins
    // soften the corners.
    drawPath(path, c, style = Stroke(st * 0.85f, join = StrokeJoin.Round))
}

private fun DrawScope.drawLiveIcon(c: Color, st: Float) {
    val ctr = center
    val core = size.minDimension * 0.10f
    drawCircle(color = c, radius = core, center = ctr)
    // Two arc pairs at 30% and 44% of the smaller side; in each pair, one pair spans −40 to 40° to
    // the right of the filled core and the other spans 140 to 220° to the left.
    listOf(0.30f, 0.44f).forEach { f ->
        val r = size.minDimension * f
        drawArc(c, startAngle = -40f, sweepAngle = 80f, useCenter = false,
            topLeft = Offset(ctr.x - r, ctr.y - r), size = Size(r * 2, r * 2), style = Stroke(st * 0.7f, cap = StrokeCap.Round))
        drawArc(c, startAngle = 140f, sweepAngle = 80f, useCenter = false,
            topLeft = Offset(ctr.x - r, ctr.y - r), size = Size(r * 2, r * 2), style = Stroke(st * 0.7f, cap = StrokeCap.Round))
    }
}

private fun DrawScope.drawHomeIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    val roof = Path().apply {
        moveTo(w * 0.10f, h * 0.52f); lineTo(w * 0.50f, h * 0.14f); lineTo(w * 0.90f, h * 0.52f)
    }
    // The roof path is left open, so only the two slopes are stroked; the walls start at 50%
    // height, just above the eave ends at 52%.
    drawPath(roof, c, style = Stroke(st, cap = StrokeCap.Round, join = StrokeJoin.Round))
    drawRect(color = c, topLeft = Offset(w * 0.26f, h * 0.50f), size = Size(w * 0.48f, h * 0.36f), style = Stroke(st))
}

private fun DrawScope.drawLifestyleIcon(c: Color, st: Float) {
    val ctr = center
    val s = size.minDimension * 0.46f
    // The inner vertices sit at (±i, ±i) with i = 0.28 s; on a 100 px canvas s = 46 and i ≈ 12.9,
    // which gives four thin points along the axes.
    val i = s * 0.28f
    val path = Path().apply {
        moveTo(ctr.x, ctr.y - s); lineTo(ctr.x + i, ctr.y - i); lineTo(ctr.x + s, ctr.y)
        lineTo(ctr.x + i, ctr.y + i); lineTo(ctr.x, ctr.y + s); lineTo(ctr.x - i, ctr.y + i)
        lineTo(ctr.x - s, ctr.y); lineTo(ctr.x - i, ctr.y - i); close()
    }
    drawPath(path, c, style = Stroke(st * 0.8f, join = StrokeJoin.Round))
}

private fun DrawScope.drawPodcastIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    // The capsule is centred by (w − cap) / 2; for w = 100 the cap is 30 wide and starts at x =
    // 35, and a corner radius of cap / 2 makes its ends fully round.
    val cap = w * 0.30f
    val top = h * 0.10f
    drawRoundRect(color = c, topLeft = Offset((w - cap) / 2f, top), size = Size(cap, h * 0.42f),
        cornerRadius = CornerRadius(cap / 2f), style = Stroke(st))
    // The 20–160° sweep traces the lower half of the holder curve below the capsule.
    drawArc(c, startAngle = 20f, sweepAngle = 140f, useCenter = false,
        topLeft = Offset(w * 0.24f, h * 0.36f), size = Size(w * 0.52f, h * 0.30f), style = Stroke(st, cap = StrokeCap.Round))
    drawLine(c, Offset(w / 2f, h * 0.66f), Offset(w / 2f, h * 0.88f), st, StrokeCap.Round)
    drawLine(c, Offset(w * 0.34f, h * 0.88f), Offset(w * 0.66f, h * 0.88f), st, StrokeCap.Round)
}

private fun DrawScope.drawScienceIcon(c: Color, st: Float) {
    val ctr = center
    val nucleus = size.minDimension * 0.08f
    drawCircle(color = c, radius = nucleus, center = ctr)
    val orbitW = size.width * 0.78f
    val orbitH = size.height * 0.30f
    listOf(0f, 60f, 120f).forEach { deg ->
        withTransform({ rotate(degrees = deg, pivot = ctr) }) {
            drawOval(
                color = c,
                topLeft = Offset(ctr.x - orbitW / 2f, ctr.y - orbitH / 2f),
                size = Size(orbitW, orbitH),
                style = Stroke(st * 0.65f),
            )
        }
    }
}

private fun DrawScope.drawFoodIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    // A 180–360° sweep draws only the top half of the ellipse, forming a dome above three
    // equal-length lines.
    drawArc(c, startAngle = 180f, sweepAngle = 180f, useCenter = false,
        topLeft = Offset(w * 0.16f, h * 0.16f), size = Size(w * 0.68f, h * 0.36f), style = Stroke(st, cap = StrokeCap.Round))
    listOf(h * 0.52f, h * 0.66f, h * 0.80f).forEach { y ->
        drawLine(c, Offset(w * 0.16f, y), Offset(w * 0.84f, y), st, StrokeCap.Round)
    }
}

private fun DrawScope.drawTravelIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    val path = Path().apply {
        moveTo(w * 0.14f, h * 0.60f); lineTo(w * 0.86f, h * 0.22f)
        // The closed quadrilateral outlines the plane; the extra line below joins the fold vertex
        // at (0.46, 0.62) to the nose.
        lineTo(w * 0.56f, h * 0.86f); lineTo(w * 0.46f, h * 0.62f); close()
    }
    drawPath(path, c, style = Stroke(st * 0.85f, join = StrokeJoin.Round))
    drawLine(c, Offset(w * 0.46f, h * 0.62f), Offset(w * 0.86f, h * 0.22f), st * 0.70f, StrokeCap.Round)
}

private fun DrawScope.drawMusicIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    val x = w * 0.62f
    val top = h * 0.16f
    val bottom = h * 0.72f
    drawLine(c, Offset(x, top), Offset(x, bottom), st * 0.85f, StrokeCap.Round)
    val flag = Path().apply {
        // The quadratic curve starts at the top of the stem and bends out to the right for the
        // flag.
        moveTo(x, top); quadraticTo(w * 0.86f, h * 0.22f, w * 0.80f, h * 0.40f)
    }
    drawPath(flag, c, style = Stroke(st * 0.75f, cap = StrokeCap.Round))
    // The pivot (0.40 w, bottom) is close to the oval's own centre at (0.41 w, bottom), so the
    // tilt turns the note head in place instead of shifting it.
    withTransform({ rotate(degrees = -18f, pivot = Offset(w * 0.40f, bottom)) }) {
        drawOval(color = c, topLeft = Offset(w * 0.28f, bottom - h * 0.08f), size = Size(w * 0.26f, h * 0.16f), style = Stroke(st * 0.85f))
    }
}

private fun DrawScope.drawTvIcon(c: Color, st: Float) {
    val w = size.width; val h = size.height
    drawRoundRect(color = c, topLeft = Offset(w * 0.14f, h * 0.18f), size = Size(w * 0.72f, h * 0.50f),
        cornerRadius = CornerRadius(w * 0.05f), style = Stroke(st))
    // Both legs start at the bottom centre of the screen and spread to 32% and 68% of the width.
    drawLine(c, Offset(w * 0.50f, h * 0.68f), Offset(w * 0.32f, h * 0.84f), st, StrokeCap.Round)
    drawLine(c, Offset(w * 0.50f, h * 0.68f), Offset(w * 0.68f, h * 0.84f), st, StrokeCap.Round)
}

private fun DrawScope.drawPlayIcon(c: Color) {
    val w = size.width; val h = size.height
    val tri = Path().apply {
        moveTo(w * 0.34f, h * 0.20f); lineTo(w * 0.34f, h * 0.80f); lineTo(w * 0.80f, h * 0.50f); close()
    }
    // Drawn with no style argument, so the triangle is filled, not outlined.
    drawPath(tri, c)
}

private fun DrawScope.drawDotIcon(c: Color) {
    // The fallback for unknown kinds is a filled circle whose radius is 12% of the smaller side.
    drawCircle(color = c, radius = size.minDimension * 0.12f, center = center)
}
