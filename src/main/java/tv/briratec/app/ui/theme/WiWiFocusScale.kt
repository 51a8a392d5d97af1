/*
 * Constant scale multipliers: three exceed 1 and enlarge, while Pressed shrinks slightly.
 */
package tv.briratec.app.ui.theme

object WiWiFocusScale {
    const val Standard = 1.045f
    const val Prominent = 1.06f
    const val Compact = 1.03f
    const val Pressed = 0.985f
}
