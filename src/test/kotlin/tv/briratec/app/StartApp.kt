/*
 * Starts the app once on a 960x540 dp xhdpi TV screen against the backend stub, as a returning
 * user when the wiwi.onboarded system property is "true". It then prints the stub's URL and the
 * on-screen texts and saves a PNG of the window.
 */
package tv.briratec.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity on a 960x540 dp TV screen under Robolectric, against
 * the backend stub. Prints the texts on screen and writes target/start.png. With
 * -Dwiwi.onboarded=true it starts as a returning user (home); otherwise as a first run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
class StartApp {
    @get:Rule
    val backend = BackendRule()

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        if (System.getProperty("wiwi.onboarded") == "true") markOnboardingCompleted()
        launchApp().use { scenario ->
            compose.waitForScreen()
            println("Backend stub: ${backend.stub.baseUrl}")
            println("On screen: " + compose.textsOnScreen().joinToString(" | "))
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                // The decor view's size is in pixels, so 960x540 dp at xhdpi (2x) gives 1920x1080.
                // Drawing into the bitmap yields real pixels because of the native graphics mode.
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                // The target folder must already exist, or opening the file throws. PNG is
                // lossless, so the quality value of 100 has no effect.
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: target/start.png (${root.width}x${root.height})")
            }
        }
    }
}
