package tv.briratec.app.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import tv.briratec.app.ui.theme.WiWiColors

private fun DrawScope.drawTutorialKeyIcon(glyph: TutorialGlyph, isHold: Boolean) {
    val color = WiWiColors.Blue
    val stroke = 2.dp.toPx()
    when (glyph) {
        TutorialGlyph.ChevronRight ->
            if (isHold) {
                drawChevron(color, stroke, pointRight = true, centerXFraction = 0.32f)
                drawChevron(color, stroke, pointRight = true, centerXFraction = 0.68f)
            } else {
                drawChevron(color, stroke, pointRight = true, centerXFraction = 0.5f)
            }
        TutorialGlyph.ChevronLeft ->
            if (isHold) {
                drawChevron(color, stroke, pointRight = false, centerXFraction = 0.32f)
                drawChevron(color, stroke, pointRight = false, centerXFraction = 0.68f)
            } else {
                drawChevron(color, stroke, pointRight = false, centerXFraction = 0.5f)
            }
        TutorialGlyph.Ok -> {
            val radius = size.minDimension * 0.46f
            drawCircle(color, radius = radius, center = center)
            // The ring sits on the fill's edge, so half its stroke falls outside the filled disc.
            drawCircle(
                WiWiColors.White.copy(alpha = 0.30f),
                radius = radius,
                center = center,
                style = Stroke(width = stroke * 0.55f),
            )
        }
        TutorialGlyph.Back -> {
            val cy = size.height / 2f
            // The shaft runs from right to left so that the two head strokes below start at its
            // left end (0.16).
            drawLine(
                color, Offset(size.width * 0.86f, cy), Offset(size.width * 0.16f, cy),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
            drawLine(
                color, Offset(size.width * 0.16f, cy), Offset(size.width * 0.42f, size.height * 0.16f),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
            drawLine(
                color, Offset(size.width * 0.16f, cy), Offset(size.width * 0.42f, size.height * 0.84f),
                strokeWidth = stroke, cap = StrokeCap.Round,
            )
        }
        TutorialGlyph.MoreDots -> {
            val r = size.minDimension * 0.11f
            val cy = size.height / 2f
            val offset = size.width * 0.34f
            // For a square size, the outer dots reach 0.84 + 0.11 = 0.95 of the width, staying
            // inside the bounds.
            listOf(-1, 0, 1).forEach { i ->
                drawCircle(color, radius = r, center = Offset(size.width / 2f + i * offset, cy))
            }
        }
    }
}

// Draws one chevron whose horizontal centre sits at centerXFraction of the width.
private fun DrawScope.drawChevron(
    color: Color,
    stroke: Float,
    pointRight: Boolean,
    centerXFraction: Float,
) {
    val w = size.width
    val h = size.height
    // centerXFraction must stay within 0.15–0.85 or the chevron runs past the edge; at 0.5 the
    // points are 0.35 and 0.65.
    val tip = if (pointRight) centerXFraction + 0.15f else centerXFraction - 0.15f
    val base = if (pointRight) centerXFraction - 0.15f else centerXFraction + 0.15f
    val top = h * 0.14f
    val bottom = h * 0.86f
    val mid = h / 2f
    drawLine(color, Offset(w * base, top), Offset(w * tip, mid), strokeWidth = stroke, cap = StrokeCap.Round)
    drawLine(color, Offset(w * tip, mid), Offset(w * base, bottom), strokeWidth = stroke, cap = StrokeCap.Round)
}
