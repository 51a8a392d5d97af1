/*
 * Runs a paged onboarding tutorial whose only state is the current slide index held in
 * AppTutorialScreen. That index picks the slide shown through a direction-aware animation,
 * highlights the matching progress dot, and decides whether the Back button is shown and what the
 * primary button says and does. Both Skip and the primary button on the last slide hand control
 * back through onFinished. Two focus requesters link the top Skip button and the bottom buttons so
 * D-pad up and down move between them. Each slide's icon is drawn on a Canvas in colours looked up
 * from its icon kind.
 */
package tv.briratec.app.screens

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.togetherWith
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import tv.briratec.app.components.WiWiActionButton
import tv.briratec.app.components.WiWiOutlineLogo
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle
import tv.briratec.app.ui.theme.WiWiTextStyle

/**
 * List order is slide order: the screen indexes into it by currentIndex, and its lastIndex decides
 * when the primary button becomes "Get Started". A slide with a new icon kind also needs a branch
 * in accentFor, whose when has no else.
 */
private val TutorialSlides = listOf(
    TutorialSlide(
        title = "Welcome to WiWi",
        description = "Your favourite live channels, all in one place -- no subscriptions, no clutter.",
        icon = TutorialIconKind.Welcome,
    ),
    TutorialSlide(
        title = "Live channels, sorted for you",
        description = "Browse channels organised into categories, picked for your country.",
        icon = TutorialIconKind.Channels,
    ),
    TutorialSlide(
        title = "Save your favourites",
        description = "Long-press any video to add it to My Favorites, and find it again in seconds.",
        icon = TutorialIconKind.Favorites,
    ),
    TutorialSlide(
        title = "Navigate with ease",
        description = "Use Left and Right to move between videos, and OK to play. The full guide is always in Settings.",
        icon = TutorialIconKind.Remote,
    ),
)

@Composable
fun AppTutorialScreen(
    onFinished: () -> Unit,
) {
    // Changed only by the Back button, BackHandler and the Next branch. Decrements run only when
    // the index is above 0 and increments only when it is not the last slide, so it stays within
    // TutorialSlides' indices.
    var currentIndex by remember { mutableStateOf(0) }
    // Recomputed on every recomposition, so the label, arrow and click action of the primary
    // button all switch together when the index reaches the end.
    val isLastSlide = currentIndex == TutorialSlides.lastIndex
    // Skip carries skipFocus and is the target of "up" from both bottom buttons. nextFocus marks
    // the primary button, and both the focus effect and Skip's "down" use it.
    val skipFocus = remember { FocusRequester() }
    val nextFocus = remember { FocusRequester() }

    // OS back steps through slides instead of leaving the tutorial.
    BackHandler(enabled = currentIndex > 0) { currentIndex -= 1 }

    // Land focus on the primary action whenever the slide changes.
    LaunchedEffect(currentIndex) {
        // requestFocus throws when the requester is not yet attached to a laid-out node. The short
        // wait gives the changed button row time to be placed before focus is asked for.
        delay(90)
        // Any failure is swallowed, so a missed focus request leaves focus where it was instead of
        // crashing the screen.
        runCatching { nextFocus.requestFocus() }
    }

    // The constraints scope supplies maxWidth and maxHeight to size the logo relative to the
    // screen. On a 960 by 540 dp area it gets 950.4 by 334.8 dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(WiWiColors.background),
    ) {
        // Declared before the Column, so it is drawn underneath all the tutorial content as a
        // faint backdrop.
        WiWiOutlineLogo(
            modifier = Modifier.align(Alignment.Center),
            width = maxWidth * 0.99f,
            height = maxHeight * 0.62f,
            outlineColor = WiWiColors.blue,
            fillColor = WiWiColors.background,
            strokeWidth = 2.dp,
            outlineAlpha = 0.35f,
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 64.dp, top = 28.dp, end = 64.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Arrangement.End puts the single Skip button at the top right.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                WiWiActionButton(
                    text = "Skip",
                    onClick = onFinished,
                    modifier = Modifier
                        .width(120.dp)
                        .focusRequester(skipFocus)
                        .focusProperties {
                            // Without this, pressing down from Skip would go to whichever bottom
                            // button focus search found nearest, which could be Back. This always
                            // lands on Next or Get Started.
                            down = nextFocus
                        },
                    showArrow = false,
                )
            }

            // This weight and the 0.55 one below split the leftover height. With 100 dp spare, 45
            // dp go above the slide and 55 dp below the dots, so the content sits a little above
            // centre.
            Spacer(modifier = Modifier.weight(0.45f))

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // Keyed on the index, the transition compares target and initial states. Moving
                // forward (for example 1 to 2), the new slide enters from one full width to the
                // right while the old one leaves to the left; moving back mirrors this. The
                // content lambda uses its own index parameter, so the outgoing slide keeps its
                // text during the animation.
                AnimatedContent(
                    targetState = currentIndex,
                    transitionSpec = {
                        if (targetState > initialState) {
                            (
                                slideInHorizontally { widthPx -> widthPx } + fadeIn()
                                ) togetherWith (
                                slideOutHorizontally { widthPx -> -widthPx } + fadeOut()
                                )
                        } else {
                            (
                                slideInHorizontally { widthPx -> -widthPx } + fadeIn()
                                ) togetherWith (
                                slideOutHorizontally { widthPx -> widthPx } + fadeOut()
                                )
                        }
                    },
                    contentAlignment = Alignment.Center,
                    label = "TutorialSlideTransition",
                ) { index ->
                    TutorialSlideBody(slide = TutorialSlides[index])
                }
            }

            Spacer(modifier = Modifier.height(30.dp))

            Row(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // One dot per slide, in list order; only the dot whose index equals currentIndex
                // is active.
                TutorialSlides.indices.forEach { index ->
                    TutorialDot(active = index == currentIndex)
                }
            }

            Spacer(modifier = Modifier.weight(0.55f))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Uses the same condition as BackHandler. On the first slide the primary button
                // sits alone, centred by the Row's arrangement.
                if (currentIndex > 0) {
                    WiWiActionButton(
                        text = "Back",
                        onClick = { currentIndex -= 1 },
                        modifier = Modifier
                            .width(160.dp)
                            .focusProperties {
                                // Explicit up target, since Skip is far away at the top right and
                                // might not be chosen by focus search.
                                up = skipFocus
                            },
                        showArrow = false,
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                }

                // Always composed, so nextFocus always has a node to attach to whatever slide is
                // shown.
                WiWiActionButton(
                    text = if (isLastSlide) "Get Started" else "Next",
                    onClick = {
                        if (isLastSlide) {
                            // Reached only on the last slide. Skip calls the same callback, so the
                            // caller handles both exits in one place.
                            onFinished()
                        } else {
                            // Reached only when not on the last slide, so the index can never step
                            // past lastIndex.
                            currentIndex += 1
                        }
                    },
                    modifier = Modifier
                        .width(220.dp)
                        .focusRequester(nextFocus)
                        .focusProperties {
                            // Same up target as Back, so either bottom button returns to Skip.
                            up = skipFocus
                        },
                    showArrow = !isLastSlide,
                )
            }
        }
    }
}

@Composable
private fun TutorialSlideBody(slide: TutorialSlide) {
    // Centres the icon and both texts horizontally; the outer Box and AnimatedContent centre the
    // whole column on the screen.
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TutorialIcon(kind = slide.icon)

        Spacer(modifier = Modifier.height(32.dp))

        Text(
            text = slide.title,
            color = WiWiColors.textPrimary,
            textAlign = TextAlign.Center,
            style = WiWiTextStyle.screenTitle.copy(fontWeight = FontWeight.Normal),
        )

        Spacer(modifier = Modifier.height(14.dp))

        // Caps the description at 560 dp so long text wraps into centred lines instead of spanning
        // the screen.
        Text(
            text = slide.description,
            modifier = Modifier.widthIn(max = 560.dp),
            color = WiWiColors.mutedText,
            textAlign = TextAlign.Center,
            style = wiWiMenuTextStyle.copy(
                fontWeight = FontWeight.Normal,
                fontSize = 16.sp,
                lineHeight = 22.sp,
            ),
        )
    }
}

@Composable
private fun TutorialDot(active: Boolean) {
    // An 8 dp bar with 4 dp corners looks like a circle when inactive and stretches into a 22 dp
    // pill when active. Width and colour both animate on the change.
    val width by animateDpAsState(
        targetValue = if (active) 22.dp else 8.dp,
        label = "TutorialDotWidth",
    )
    val color by animateColorAsState(
        targetValue = if (active) WiWiColors.blue else WiWiColors.cardBorder,
        label = "TutorialDotColor",
    )
    Box(
        modifier = Modifier
            .height(8.dp)
            .width(width)
            .background(color = color, shape = RoundedCornerShape(4.dp)),
    )
}

/**
 * Each kind maps to a primary and a secondary colour. TutorialIcon fades these into the badge
 * background and uses them at full strength for the ring and the glyph.
 */
private fun accentFor(kind: TutorialIconKind): TutorialAccent = when (kind) {
    TutorialIconKind.Welcome -> TutorialAccent(Color(0xFF5EBCED), Color(0xFF8FE3FF))
    TutorialIconKind.Channels -> TutorialAccent(Color(0xFF9B87F5), Color(0xFF5E8CED))
    TutorialIconKind.Favorites -> TutorialAccent(Color(0xFFFF6FA0), Color(0xFFFFA36C))
    TutorialIconKind.Remote -> TutorialAccent(Color(0xFF34D399), Color(0xFF22C1D6))
}

/**
 * Hand-drawn icon badge per slide.
 */
@Composable
private fun TutorialIcon(kind: TutorialIconKind) {
    // One accent drives three brushes, so badge, ring and glyph always share one colour pair per
    // slide.
    val accent = accentFor(kind)
    val badgeBrush = Brush.linearGradient(
        listOf(accent.primary.copy(alpha = 0.30f), accent.secondary.copy(alpha = 0.16f)),
    )
    val ringBrush = Brush.linearGradient(listOf(accent.primary, accent.secondary))

    // A 120 dp gradient-filled circle with a 1.5 dp gradient ring; the 56 dp glyph canvas is
    // centred inside it.
    Box(
        modifier = Modifier
            .size(120.dp)
            .background(badgeBrush, CircleShape)
            .border(1.5.dp, ringBrush, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Every glyph measurement is a fraction of this canvas's pixel size, so shapes keep their
        // proportions at any screen density.
        Canvas(modifier = Modifier.size(56.dp)) {
            // Each glyph scales this base width: the play ring uses 0.65 (2.6 dp), the grid and
            // bookmark use 0.75 (3 dp), and the chevrons use the full 4 dp.
            val stroke = 4.dp.toPx()
            val glyphBrush = Brush.linearGradient(listOf(accent.primary, accent.secondary))
            val cx = size.width / 2f
            val cy = size.height / 2f
            when (kind) {
                TutorialIconKind.Welcome -> {
                    // Play triangle inside a ring, nudged right to look optically centred.
                    drawCircle(
                        brush = glyphBrush,
                        radius = size.minDimension / 2f,
                        style = Stroke(width = stroke * 0.65f),
                    )
                    // On 56 dp, the triangle's width is 19.04 dp and the centre is 30.24 dp
                    // (2.24 dp right of middle). That puts the flat edge at 20.72 dp and the tip
                    // at 39.76 dp. The height is 22.4 dp.
                    val triangleWidth = size.width * 0.34f
                    val playX = cx + size.width * 0.04f
                    val path = Path().apply {
                        // Both left vertices share one x, which gives the vertical flat edge. They
                        // sit 20% of the height above and below centre, and the tip lies on the
                        // centre line.
                        moveTo(playX - triangleWidth / 2f, cy - size.height * 0.20f)
                        lineTo(playX - triangleWidth / 2f, cy + size.height * 0.20f)
                        lineTo(playX + triangleWidth / 2f, cy)
                        close()
                    }
                    // No style is passed, so the triangle is filled while the ring around it is
                    // only stroked.
                    drawPath(path = path, brush = glyphBrush)
                }

                TutorialIconKind.Channels -> {
                    // 2x2 grid of rounded squares.
                    val cell = size.width * 0.38f
                    val gap = size.width * 0.16f
                    // On 56 dp, each cell is 21.28 dp and the gap is 8.96 dp, so the grid spans
                    // 51.52 dp. It starts 2.24 dp from the edge, which keeps the 3 dp stroke
                    // inside the canvas.
                    val left = cx - cell - gap / 2f
                    val top = cy - cell - gap / 2f
                    // row and col each take 0 and 1, so each step shifts by one cell plus one gap
                    // to reach the four squares.
                    repeat(2) { row ->
                        repeat(2) { col ->
                            drawRoundRect(
                                brush = glyphBrush,
                                topLeft = Offset(left + col * (cell + gap), top + row * (cell + gap)),
                                size = Size(cell, cell),
                                cornerRadius = CornerRadius(cell * 0.24f, cell * 0.24f),
                                style = Stroke(width = stroke * 0.75f),
                            )
                        }
                    }
                }

                TutorialIconKind.Favorites -> {
                    // Bookmark with a deep notch.
                    val w = size.width * 0.46f
                    // On 56 dp, the bookmark is 25.76 dp wide and 39.2 dp tall, with its top-left
                    // corner at 15.12, 8.4 dp. The 11.76 dp notch puts the inner point at 35.84
                    // dp, above the 47.6 dp bottom corners.
                    val h = size.height * 0.70f
                    val left = cx - w / 2f
                    val top = cy - h / 2f
                    val notch = h * 0.30f
                    // Traced clockwise: the top edge, down the right side, diagonally up to the
                    // notch at the centre x, down to the bottom-left corner, then closed up the
                    // left side.
                    val path = Path().apply {
                        moveTo(left, top)
                        lineTo(left + w, top)
                        lineTo(left + w, top + h)
                        lineTo(cx, top + h - notch)
                        lineTo(left, top + h)
                        close()
                    }
                    drawPath(
                        path = path,
                        brush = glyphBrush,
                        style = Stroke(width = stroke * 0.75f, join = StrokeJoin.Round),
                    )
                }

                TutorialIconKind.Remote -> {
                    // Center dot with chevrons pointing left and right.
                    drawCircle(
                        brush = glyphBrush,
                        radius = size.minDimension * 0.11f,
                        center = Offset(cx, cy),
                    )
                    // Draws the left chevron, then the right. Each is two round-capped lines from
                    // the base x at 15.68 dp high to the tip on the centre line and back to the
                    // base x at 40.32 dp. The tips sit at 7.84 and 48.16 dp and the bases at 17.92
                    // and 38.08 dp, so both point outward.
                    listOf(false, true).forEach { right ->
                        val tipX = size.width * (if (right) 0.86f else 0.14f)
                        val baseX = size.width * (if (right) 0.68f else 0.32f)
                        val topY = size.height * 0.28f
                        val bottomY = size.height * 0.72f
                        drawLine(
                            brush = glyphBrush,
                            start = Offset(baseX, topY),
                            end = Offset(tipX, cy),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round,
                        )
                        drawLine(
                            brush = glyphBrush,
                            start = Offset(tipX, cy),
                            end = Offset(baseX, bottomY),
                            strokeWidth = stroke,
                            cap = StrokeCap.Round,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The icon kind chooses both the accent colours and which glyph branch TutorialIcon draws.
 */
private data class TutorialSlide(
    val title: String,
    val description: String,
    val icon: TutorialIconKind,
)
