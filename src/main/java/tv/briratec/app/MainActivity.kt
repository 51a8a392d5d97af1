/*
 * Activity entry point that, on creation, hands its window to a Compose tree rendering WiWiApp
 * inside WiWiTvTheme.
 */
package tv.briratec.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import tv.briratec.app.ui.theme.WiWiTvTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            WiWiTvTheme {
                WiWiApp()
            }
        }
    }
}
