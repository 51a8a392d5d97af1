/*
 * Draws a placeholder ad unit for a TV Compose screen: a gradient banner beside a square fake QR
 * panel, plus a separate full-width bottom fade. WiWiAdBanner reads the available width, scales
 * the fixed design sizes down uniformly, and lays out the banner and WiWiAdQrPlaceholder in one
 * row. The placeholder hosts WiWiAdQrPattern, which paints a seeded random grid on a Canvas.
 * Banner colors come from nextAdGradient, whose top-level last-index state keeps consecutive picks
 * from repeating, and tapping the close chip flips remembered state so that banner stops drawing.
 */
package tv.briratec.app.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlin.random.Random

/**
 * Eight start and end color pairs; the banner paints each pair as a left-to-right horizontal
 * gradient.
 */
private val WiWiAdGradients = listOf(
    Color(0xFFFFD1DC) to Color(0xFFFFAFCC),
    Color(0xFFA8E6CF) to Color(0xFFDCEDC1),
    Color(0xFFFFF5BA) to Color(0xFFFFD97D),
    Color(0xFFB5EAEA) to Color(0xFFE0F7FA),
    Color(0xFFD9B8FF) to Color(0xFFB89CFF),
    Color(0xFFFFC9B9) to Color(0xFFFFABAB),
    Color(0xFFA0E7E5) to Color(0xFFB4F8C8),
    Color(0xFFFBE7C6) to Color(0xFFFFC6C7)
)

/**
 * Index of the most recent pick, shared by every banner because it is top-level; -1 matches no
 * index, so the first pick can land on any entry.
 */
private var lastAdGradientIndex = -1

// Picks a random gradient, never the same one twice in a row.
private fun nextAdGradient(): Pair<Color, Color> {
    // With a single entry the retry loop below could never find a different index, so that entry
    // is returned directly.
    if (WiWiAdGradients.size <= 1) return WiWiAdGradients.first()
    // Redraws until the index differs from the last one; with eight entries each draw repeats with
    // probability 1/8, so about 8/7 draws are needed on average.
    var nextIndex = WiWiAdGradients.indices.random()
    while (nextIndex == lastAdGradientIndex) {
        nextIndex = WiWiAdGradients.indices.random()
    }
    lastAdGradientIndex = nextIndex
    return WiWiAdGradients[nextIndex]
}
/**
 * At full scale the unit is 728 + 14 + 90 = 832 dp wide and 90 dp tall, and the QR panel is a
 * square whose side equals the banner height.
 */
private val WiWiAdBannerWidth = 728.dp
private val WiWiAdBannerHeight = 90.dp
private val WiWiAdGap = 14.dp
private val QrPanelBackground = Color(0xFF12161C)
private val WiWiAdTextColor = Color(0xFF1A1A2E)
private val WiWiPageBottomFadeHeight = 200.dp

@Composable
fun WiWiPageBottomFade(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(WiWiPageBottomFadeHeight)
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black
                    )
                )
            )
    )
}

@Composable
fun WiWiAdBanner(
    modifier: Modifier = Modifier,
    floating: Boolean = false
) {
    // Dismissal lives only as long as this call site stays in composition, so a banner that leaves
    // and re-enters composition shows again.
    var isDismissed by remember { mutableStateOf(false) }

    // After dismissal nothing is emitted, so the unit also stops taking up layout space.
    if (isDismissed) {
        return
    }

    // Remembered so recompositions keep the same colors; a new pick happens only when a banner
    // first enters composition.
    val adGradient = remember { nextAdGradient() }

    BoxWithConstraints(modifier = modifier) {
        // Scale the banner and QR panel down together when the available width is too small.
        val designWidth = WiWiAdBannerWidth + WiWiAdGap + WiWiAdBannerHeight
        // Dividing Dp by Dp gives a plain ratio, and the cap means the unit can shrink but never
        // grow. With maxWidth 416 dp the scale is 0.5, giving a 364×45 banner, a 7 dp gap and a 45
        // dp QR panel, 416 dp in total.
        val scale = (maxWidth / designWidth).coerceAtMost(1f)
        val bannerWidth = WiWiAdBannerWidth * scale
        val bannerHeight = WiWiAdBannerHeight * scale
        val qrSize = WiWiAdBannerHeight * scale
        val gap = WiWiAdGap * scale
        val unitWidth = bannerWidth + gap + qrSize
        val unitHeight = bannerHeight

        Box(modifier = Modifier.width(unitWidth).height(unitHeight)) {
            // The black backing fills the whole unit, so the gap between banner and QR panel shows
            // black instead of the content behind it.
            if (floating) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxSize()
                        .background(Color.Black)
                )
            }

            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(gap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .width(bannerWidth)
                        .height(bannerHeight)
                        .background(Brush.horizontalGradient(listOf(adGradient.first, adGradient.second)))
                ) {
                    // The label's font size and padding are fixed and do not follow scale, so on
                    // narrow screens they take up a larger share of the banner.
                    Text(
                        text = "Advertisement",
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .padding(start = 12.dp, bottom = 8.dp),
                        color = WiWiAdTextColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )

                    // Modifier order matters here: the outer 6 dp padding offsets the chip from
                    // the corner, clip and background give it a rounded translucent backing, and
                    // pointerInput comes before the inner padding so taps anywhere on the padded
                    // chip count.
                    Row(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(6.dp)
                            .clip(RoundedCornerShape(5.dp))
                            .background(Color.Black.copy(alpha = 0.32f))
                            .pointerInput(Unit) {
                                // A tap sets isDismissed, which recomposes the banner into the
                                // early return above. The Unit key never changes, so the gesture
                                // detector is not restarted on recomposition.
                                detectTapGestures(
                                    onTap = {
                                        isDismissed = true
                                    }
                                )
                            }
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "AD",
                            color = Color.White,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        // One-dp divider between the AD label and the close cross.
                        Box(
                            modifier = Modifier
                                .width(1.dp)
                                .height(9.dp)
                                .background(Color.White.copy(alpha = 0.4f))
                        )
                        Spacer(modifier = Modifier.width(5.dp))
                        Text(
                            text = "✕",
                            color = Color.White,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // The QR side uses the scaled banner height, so both parts of the row stay the
                // same height.
                WiWiAdQrPlaceholder(
                    modifier = Modifier.size(qrSize)
                )
            }
        }
    }
}

@Composable
private fun WiWiAdQrPlaceholder(
    modifier: Modifier = Modifier
) {
    // Clipping comes before the white fill so the fill follows the 10 dp rounded corners; the
    // corner radius and the pattern's 10 dp inset do not scale.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color.White)
            .border(1.dp, Color.Black.copy(alpha = 0.1f), RoundedCornerShape(10.dp)),
        contentAlignment = Alignment.Center
    ) {
        WiWiAdQrPattern(
            modifier = Modifier
                .fillMaxSize()
                .padding(10.dp)
        )
    }
}

@Composable
private fun WiWiAdQrPattern(
    modifier: Modifier = Modifier
) {
    // Fixed seed so the fake QR code looks the same every time.
    val fillPattern = remember {
        // Yields 19 × 19 = 361 cells, each dark with probability 0.46, computed once per
        // composition of this pattern.
        val rng = Random(42)
        List(QrGridSize * QrGridSize) {
            rng.nextFloat() < 0.46f
        }
    }
    Canvas(modifier = modifier) {
        // minDimension keeps the cells square and fits the grid to the shorter side. On a 190 px
        // canvas each cell is 10 px, and each square is 9.2 px, inset 0.4 px, leaving a 0.8 px gap
        // between squares.
        val cellSize = size.minDimension / QrGridSize
        val squareSize = cellSize * 0.92f

        for (row in 0 until QrGridSize) {
            for (col in 0 until QrGridSize) {
                // The three corner finder zones are always filled.
                val isDark = if (row < 3 && col < 3 ||
                    row < 3 && col >= QrGridSize - 3 ||
                    row >= QrGridSize - 3 && col < 3
                ) {
                    true
                } else {
                    fillPattern[row * QrGridSize + col]
                }

                if (isDark) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(
                            x = col * cellSize + (cellSize - squareSize) / 2f,
                            y = row * cellSize + (cellSize - squareSize) / 2f
                        ),
                        size = Size(squareSize, squareSize)
                    )
                }
            }
        }

        // White centre square inside each finder zone.
        listOf(1 to 1, 1 to QrGridSize - 2, QrGridSize - 2 to 1).forEach { (eyeRow, eyeCol) ->
            drawRect(
                color = Color.White,
                topLeft = Offset(eyeCol * cellSize + cellSize * 0.18f, eyeRow * cellSize + cellSize * 0.18f),
                size = Size(cellSize * 0.64f, cellSize * 0.64f)
            )
        }
    }
}

/**
 * Nineteen cells per side. Cell lists are indexed as row * QrGridSize + col, and the top-level
 * constant is visible above its declaration.
 */
private const val QrGridSize = 19
