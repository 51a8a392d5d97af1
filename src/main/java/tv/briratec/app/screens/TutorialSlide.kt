package tv.briratec.app.screens

/**
 * One page of the tutorial. Being private, it is visible only within this file.
 */
private data class TutorialSlide(
    val title: String,
    val description: String,
    val icon: TutorialIconKind,
)
