/*
 * Runs a TV sign-in flow in which a phone scans a QR code, or the user types a pairing code, and
 * the phone then completes the Google sign-in. The first effect calls startPairing once, then
 * stores the code and the QR bitmap and moves the status to WaitingForPhone, or moves it to Error
 * if startPairing fails. Setting pairingCode starts the second effect, which watches the pairing
 * document until the phone reports a Google ID token. That token is exchanged for a FirebaseUser
 * and passed to onSignedIn. The status, code and bitmap are remembered Compose state, shared by
 * both effects and the layout that renders them.
 */
package tv.briratec.app.screens

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.google.firebase.auth.FirebaseUser
import tv.briratec.app.components.WiWiActionButton
import tv.briratec.app.data.repository.AuthRepository
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.WiWiTextStyle
import tv.briratec.app.ui.theme.wiWiMenuTextStyle
import tv.briratec.app.util.WiWiQrCodeGenerator

@Composable
fun GoogleQrSignInScreen(
    onSignedIn: (FirebaseUser) -> Unit,
    onCancel: () -> Unit
) {
    // remember keeps one repository across recompositions, so both effects talk to the same
    // instance.
    val authRepository = remember { AuthRepository() }
    var status by remember { mutableStateOf(QrSignInStatus.Preparing) }
    var pairingCode by remember { mutableStateOf<String?>(null) }
    var qrBitmap by remember { mutableStateOf<Bitmap?>(null) }

    // The system back key goes to onCancel, the same path as the Cancel button.
    BackHandler { onCancel() }

    // Keyed on Unit, so pairing starts once each time the screen enters composition, and it is
    // cancelled if the screen leaves.
    LaunchedEffect(Unit) {
        // If startPairing fails, pairingCode stays null, so the watcher below never starts and the
        // screen stays on Error.
        runCatching { authRepository.startPairing() }
            .onSuccess { session ->
                pairingCode = session.code
                // pairingCode is assigned before the bitmap and status, and that change alone
                // restarts the watcher keyed on it.
                qrBitmap = WiWiQrCodeGenerator.generate(session.qrPayload)
                status = QrSignInStatus.WaitingForPhone
            }
            .onFailure { status = QrSignInStatus.Error }
    }

    // Watch the pairing document once a code exists; sign in when the phone completes it.
    LaunchedEffect(pairingCode) {
        // While no code exists, during Preparing or after a failed start, the effect exits without
        // observing anything.
        val code = pairingCode ?: return@LaunchedEffect
        // collect suspends for the life of this effect and is cancelled when pairingCode changes
        // or the screen is removed.
        authRepository.observePairingDoc(code).collect { state ->
            when (state) {
                // Pending leaves the status at WaitingForPhone.
                AuthRepository.PairingDocState.Pending -> Unit
                is AuthRepository.PairingDocState.Completed -> {
                    // Sign-in and finishPairing share one runCatching, so finishPairing runs only
                    // after sign-in succeeds. If either step throws, onSignedIn is skipped and the
                    // status becomes Error.
                    runCatching {
                        val user = authRepository.signInWithGoogleIdToken(state.googleIdToken)
                        authRepository.finishPairing(code)
                        user
                    }.onSuccess { user -> onSignedIn(user) }
                        .onFailure { status = QrSignInStatus.Error }
                }
                // Expiry only changes the status line, and the old QR image stays on screen.
                AuthRepository.PairingDocState.Expired -> status = QrSignInStatus.Expired
                is AuthRepository.PairingDocState.Error -> status = QrSignInStatus.Error
            }
        }
    }

    // Stacks the title, then a row with the QR code beside the instructions, then the Cancel
    // button, all centred on the background colour.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(WiWiColors.background)
            .padding(56.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Scan to sign in with Google",
            color = WiWiColors.white,
            style = WiWiTextStyle.pageTitle
        )

        Spacer(modifier = Modifier.height(28.dp))

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Before the bitmap exists, this box shows a placeholder.
            QrSignInVisual(status = status, qrBitmap = qrBitmap)

            Spacer(modifier = Modifier.width(40.dp))

            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
            ) {
                Text(
                    text = "1. Open your phone camera",
                    color = WiWiColors.mutedText,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 17.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Light
                    )
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "2. Point it at the QR code",
                    color = WiWiColors.mutedText,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 17.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Light
                    )
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "3. Sign in with Google on your phone",
                    color = WiWiColors.mutedText,
                    style = wiWiMenuTextStyle.copy(
                        fontSize = 17.sp,
                        lineHeight = 22.sp,
                        fontWeight = FontWeight.Light
                    )
                )

                Spacer(modifier = Modifier.height(20.dp))

                // The typed-code option appears only after startPairing has succeeded.
                pairingCode?.let { code ->
                    Text(
                        text = "Or enter code: $code",
                        color = WiWiColors.blue,
                        style = wiWiMenuTextStyle.copy(
                            fontSize = 19.sp,
                            lineHeight = 24.sp,
                            fontWeight = FontWeight.Normal
                        )
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // The status line is the only place that shows Expired or Error. The rest of the
                // layout does not change.
                QrSignInStatusLine(status = status)
            }
        }

        Spacer(modifier = Modifier.height(40.dp))

        // The Cancel button calls onCancel directly, with no cleanup on this screen.
        WiWiActionButton(
            text = "Cancel",
            onClick = onCancel,
            modifier = Modifier.width(220.dp)
        )
    }
}

/**
 * Draws a 240dp white rounded box with the 200dp QR image centred in it, which leaves a 20dp white
 * margin on each side. Until a bitmap exists, it shows "..." in the background colour instead.
 */
@Composable
private fun QrSignInVisual(
    status: QrSignInStatus,
    qrBitmap: Bitmap?
) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .size(240.dp)
            .clip(shape)
            .background(Color.White),
        contentAlignment = Alignment.Center
    ) {
        if (qrBitmap != null) {
            Image(
                bitmap = qrBitmap.asImageBitmap(),
                contentDescription = "QR kod za najavuvanje",
                modifier = Modifier.size(200.dp)
            )
        } else {
            Text(
                text = "...",
                color = WiWiColors.background,
                style = wiWiMenuTextStyle.copy(fontSize = 20.sp)
            )
        }
    }
}

/**
 * Maps each status to a message and a colour. Because the when is used as a value, adding a new
 * status requires a branch here.
 */
@Composable
private fun QrSignInStatusLine(status: QrSignInStatus) {
    val (text, color) = when (status) {
        QrSignInStatus.Preparing -> "Preparing..." to WiWiColors.mutedText
        QrSignInStatus.WaitingForPhone -> {
            "Waiting for confirmation on your phone..." to WiWiColors.blue
        }
        // Expired and Error both use the warning colour and tell the user to press Cancel, since
        // this screen never retries pairing itself.
        QrSignInStatus.Expired -> {
            "This code expired. Press Cancel and try again." to WiWiColors.warning
        }
        QrSignInStatus.Error -> {
            "Something went wrong. Press Cancel and try again." to WiWiColors.warning
        }
    }

    Text(
        text = text,
        color = color,
        style = wiWiMenuTextStyle.copy(
            fontSize = 15.sp,
            lineHeight = 19.sp,
            fontWeight = FontWeight.Light
        )
    )
}
