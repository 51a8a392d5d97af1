package tv.briratec.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.google.firebase.auth.FirebaseUser
import tv.briratec.app.components.WiWiActionButton
import tv.briratec.app.ui.theme.WiWiColors
import tv.briratec.app.ui.theme.wiWiMenuTextStyle

/**
 * The Settings "Account" panel: shows the signed-in user's avatar, name
 * and email with a Sign Out button, or a sign-in prompt for a guest.
 */
@Composable
private fun AccountPanel(
    currentUser: FirebaseUser?,
    onSignOut: () -> Unit,
    onSignInClick: () -> Unit = {},
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Anonymous Firebase users count as guests, so they get the sign-in prompt even though a
        // user object exists.
        val isSignedIn = currentUser != null && !currentUser.isAnonymous
        // The repeated null check lets currentUser be used as non-null throughout this branch.
        if (isSignedIn && currentUser != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AccountAvatar(photoUrl = currentUser.photoUrl?.toString())
                Spacer(Modifier.width(18.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // A null or blank display name falls back to a fixed label so the name row is
                    // never empty.
                    Text(
                        text = currentUser.displayName?.takeIf { it.isNotBlank() } ?: "WiWi Account",
                        style = wiWiMenuTextStyle.copy(fontSize = 21.sp, fontWeight = FontWeight.Light, lineHeight = 26.sp),
                        color = WiWiColors.textPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The email line and its spacer are both skipped when the email is null or
                    // blank, so no gap is left under the name.
                    currentUser.email?.takeIf { it.isNotBlank() }?.let { email ->
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = email,
                            style = wiWiMenuTextStyle.copy(fontSize = 14.sp, fontWeight = FontWeight.Light, lineHeight = 18.sp),
                            color = WiWiColors.mutedText,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Spacer(Modifier.height(30.dp))
            Text(
                text = "Signed in with Google on this TV.",
                style = wiWiMenuTextStyle.copy(fontSize = 15.sp, fontWeight = FontWeight.Light, lineHeight = 20.sp),
                color = WiWiColors.mutedText,
            )
            Spacer(Modifier.height(28.dp))
            WiWiActionButton(
                text = "Sign Out",
                onClick = onSignOut,
                modifier = Modifier.width(260.dp),
                enabled = true,
                compact = false,
            )
            Spacer(Modifier.height(14.dp))
            Text(
                text = "You can sign in again anytime with a QR code.",
                style = wiWiMenuTextStyle.copy(fontSize = 13.sp, fontWeight = FontWeight.Light, lineHeight = 17.sp),
                color = WiWiColors.warning,
            )
        } else {
            // Reached both when no user is signed in and when the user is anonymous.
            SettingsPanelTitle(
                title = "Sign In",
                subtitle = "You're browsing as a guest -- there's no Google account signed in on this TV.",
            )
            Spacer(Modifier.height(28.dp))
            // onSignInClick defaults to a no-op, so this button does nothing unless the caller
            // passes a handler.
            WiWiActionButton(
                text = "Sign In",
                onClick = onSignInClick,
                modifier = Modifier.width(260.dp),
                enabled = true,
                compact = false,
            )
        }
    }
}
