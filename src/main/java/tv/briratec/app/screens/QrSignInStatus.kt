/*
 * Lists the QR sign-in states: preparing, waiting for the phone, expired and error.
 */
package tv.briratec.app.screens

internal enum class QrSignInStatus {
    Preparing,
    WaitingForPhone,
    Expired,
    Error,
}
