package tv.briratec.app

/**
 * Private at top level, so this enum is visible only within this file.
 */
private enum class OnboardingStep {
    Tutorial,
    SelectCountry,
    SelectChannels,
    SignIn,
    GoogleQrPairing,
    Done,
}
