// Stand-in for androidx.tv:tv-material (not served here): Card, Button, their defaults and Border,
// with only the members the app calls. Focus and press pick the shape, colours, scale and border;
// OK / Enter (and a tap) click. Drawing and focus are handed on to androidx.compose.foundation.
package androidx.tv.material3

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** A stroke and the shape it follows. */
class Border(val border: BorderStroke, val shape: Shape = RectangleShape) {
    companion object {
        val None = Border(BorderStroke(0.dp, Color.Transparent))
    }
}

/** One value per state: resting, focused, pressed and disabled (focused or not). */
class StateValues<T> internal constructor(
    private val resting: T,
    private val focused: T,
    private val pressed: T,
    private val disabled: T = resting,
    private val focusedDisabled: T = disabled,
) {
    internal fun pick(enabled: Boolean, isFocused: Boolean, isPressed: Boolean): T = when {
        !enabled -> if (isFocused) focusedDisabled else disabled
        isPressed -> pressed
        isFocused -> focused
        else -> resting
    }
}

/**
 * The library has a separate class for each component and property, such as CardColors,
 * ButtonColors and CardScale. This stub shares the generic StateValues holder instead.
 */
class SurfaceColors internal constructor(
    internal val container: StateValues<Color>,
    internal val content: StateValues<Color>,
)

object CardDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape(8.dp),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
    ) = StateValues(shape, focusedShape, pressedShape)

    @Composable
    @ReadOnlyComposable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
    ) = SurfaceColors(
        StateValues(containerColor, focusedContainerColor, pressedContainerColor),
        StateValues(contentColor, focusedContentColor, pressedContentColor),
    )

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f, pressedScale: Float = scale) =
        StateValues(scale, focusedScale, pressedScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = Border.None,
        pressedBorder: Border = focusedBorder,
    ) = StateValues(border, focusedBorder, pressedBorder)
}

object ButtonDefaults {
    fun shape(
        shape: Shape = RoundedCornerShape(50),
        focusedShape: Shape = shape,
        pressedShape: Shape = shape,
        disabledShape: Shape = shape,
    ) = StateValues(shape, focusedShape, pressedShape, disabledShape)

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
        pressedContainerColor: Color = focusedContainerColor,
        pressedContentColor: Color = focusedContentColor,
        disabledContainerColor: Color = containerColor.copy(alpha = 0.4f),
        disabledContentColor: Color = contentColor.copy(alpha = 0.4f),
    ) = SurfaceColors(
        StateValues(containerColor, focusedContainerColor, pressedContainerColor, disabledContainerColor),
        StateValues(contentColor, focusedContentColor, pressedContentColor, disabledContentColor),
    )

    fun scale(
        scale: Float = 1f,
        focusedScale: Float = 1.1f,
        pressedScale: Float = scale,
        disabledScale: Float = scale,
        focusedDisabledScale: Float = disabledScale,
    ) = StateValues(scale, focusedScale, pressedScale, disabledScale, focusedDisabledScale)

    fun border(
        border: Border = Border.None,
        focusedBorder: Border = border,
        pressedBorder: Border = focusedBorder,
    ) = StateValues(border, focusedBorder, pressedBorder)
}

/**
 * The library's Card also takes onLongClick and glow, but this stub accepts neither.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: StateValues<Shape> = CardDefaults.shape(),
    colors: SurfaceColors = CardDefaults.colors(),
    scale: StateValues<Float> = CardDefaults.scale(),
    border: StateValues<Border> = CardDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable ColumnScope.() -> Unit,
) = ClickableSurface(onClick, modifier, true, shape, colors, scale, border, interactionSource) {
    Column(content = content)
}

/**
 * The library's Button also takes onLongClick and glow, but this stub accepts neither.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    scale: StateValues<Float> = ButtonDefaults.scale(),
    shape: StateValues<Shape> = ButtonDefaults.shape(),
    colors: SurfaceColors = ButtonDefaults.colors(
        MaterialTheme.colorScheme.primary,
        MaterialTheme.colorScheme.onPrimary,
    ),
    border: StateValues<Border> = ButtonDefaults.border(),
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) = ClickableSurface(onClick, modifier, enabled, shape, colors, scale, border, interactionSource) {
    Row(
        modifier = Modifier.defaultMinSize(minWidth = 58.dp, minHeight = 40.dp).padding(contentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

private val ClickKeys = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

@Composable
private fun ClickableSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    shape: StateValues<Shape>,
    colors: SurfaceColors,
    scale: StateValues<Float>,
    border: StateValues<Border>,
    interactionSource: MutableInteractionSource?,
    content: @Composable () -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val currentOnClick by rememberUpdatedState(onClick)
    val isFocused by source.collectIsFocusedAsState()
    val isPressed by source.collectIsPressedAsState()
    val currentShape = shape.pick(enabled, isFocused, isPressed)
    val currentScale = scale.pick(enabled, isFocused, isPressed)
    val currentBorder = border.pick(enabled, isFocused, isPressed)
    // A key press shows as pressed until the key is released, which then clicks.
    val keyPress = remember { arrayOfNulls<PressInteraction.Press>(1) }
    Box(
        modifier = modifier
            .graphicsLayer {
                scaleX = currentScale
                scaleY = currentScale
            }
            .semantics(mergeDescendants = true) {
                role = Role.Button
                onClick { if (enabled) onClick(); enabled }
                if (!enabled) disabled()
            }
            .onKeyEvent { event ->
                if (!enabled || event.key !in ClickKeys) return@onKeyEvent false
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        if (keyPress[0] == null) {
                            keyPress[0] = PressInteraction.Press(Offset.Zero).also { source.tryEmit(it) }
                        }
                        true
                    }
                    KeyEventType.KeyUp -> {
                        keyPress[0]?.let { source.tryEmit(PressInteraction.Release(it)) }
                        keyPress[0] = null
                        onClick()
                        true
                    }
                    else -> false
                }
            }
            .focusable(enabled, source)
            .pointerInput(enabled) {
                if (enabled) detectTapGestures(onTap = { currentOnClick() })
            }
            .border(currentBorder.border, currentBorder.shape)
            .background(colors.container.pick(enabled, isFocused, isPressed), currentShape)
            .clip(currentShape),
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides colors.content.pick(enabled, isFocused, isPressed),
            content = content,
        )
    }
}
