/*
 * The privacy policy and terms of service are fixed English texts. Each is an ordered list of
 * sections whose strings are constants, so nothing is loaded, formatted or looked up at runtime.
 */
package tv.briratec.app.util

/** One part of a legal text: an optional heading over its body. */
data class WiWiLegalSection(val heading: String?, val body: String)

/** The Privacy Policy and Terms of Service shown in Settings. */
object WiWiLegalContent {
    /**
     * List order is reading order. The first section has a null heading, so it reads as an
     * untitled introduction above the headed sections.
     */
    val privacyPolicy = listOf(
        WiWiLegalSection(
            null,
            "This policy explains what WiWi keeps about you and why. WiWi is a TV app for watching " +
                "public video channels; it does not sell your data.",
        ),
        WiWiLegalSection(
            "What stays on this TV",
            "Your region, the channels and podcasts you hide, and your favorite videos are stored on " +
                "this TV so WiWi can show your home screen the way you left it.",
        ),
        WiWiLegalSection(
            "When you sign in with Google",
            "WiWi receives your name, email address and profile photo from Google. Your favorites and " +
                "your hidden channels and podcasts are then kept with your account, so they follow you to " +
                "other screens. You can sign out at any time in Settings.",
        ),
        WiWiLegalSection(
            "Videos",
            "Videos are played by YouTube, whose own privacy policy applies to what you watch.",
        ),
    )

    /**
     * Built the same way as privacyPolicy. The + between string pieces only splits the source
     * lines, so each body is still a single paragraph.
     */
    val termsOfService = listOf(
        WiWiLegalSection(
            null,
            "By using WiWi you agree to these terms. If you do not agree, please do not use the app.",
        ),
        WiWiLegalSection(
            "The service",
            "WiWi gathers publicly available videos into channels. The videos belong to their " +
                "publishers; WiWi does not own or control them and may change the channels at any time.",
        ),
        WiWiLegalSection(
            "Your account",
            "Signing in is optional. You are responsible for the Google account you sign in with on this TV.",
        ),
        WiWiLegalSection(
            "No warranty",
            "WiWi is provided as it is, without any warranty, and may sometimes be unavailable.",
        ),
    )
}
