/*
 * Provides a single shared composable lambda that takes a slide index, looks up that tutorial
 * slide and renders its body.
 */
package tv.briratec.app.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAppTutorialScreenKt {
  internal val lambda1773445090: @Composable() AnimatedContentScope.(Int) -> Unit = { index ->
      TutorialSlideBody(TutorialSlides.get(index))
  }
}
