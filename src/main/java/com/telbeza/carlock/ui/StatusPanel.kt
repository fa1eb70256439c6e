/*
 * Renders a Compose card from a single BleManager.State value, holding no state of its own, so
 * every colour, label and badge is recomputed on each recomposition. The state is first reduced to
 * a connected flag, a dot colour and a message. These feed a header row with the dot, the message
 * and one button whose click is handed to the caller. While the flag is set, a second row of two
 * badges follows.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.ui.theme.Amber500
import com.telbeza.carlock.ui.theme.Emerald500
import com.telbeza.carlock.ui.theme.Indigo600
import com.telbeza.carlock.ui.theme.Rose500
import com.telbeza.carlock.ui.theme.Slate300
import com.telbeza.carlock.ui.theme.Slate700
import com.telbeza.carlock.ui.theme.Slate800

// Connection status card: state-dependent colour, message and connect button,
// plus the security badges shown while connected.
@Composable
fun StatusPanel(
    state: BleManager.State,
    onConnectClick: () -> Unit
) {
    // Every state except DISCONNECTED counts as connected, including AUTH_FAILED, so a failed
    // login still shows the disconnect label and the badges.
    val isConnected = state != BleManager.State.DISCONNECTED
    // Green only for AUTHENTICATED and red only for DISCONNECTED; AUTH_FAILED and any in-between
    // state fall to amber.
    val dotColor = when (state) {
        BleManager.State.AUTHENTICATED -> Emerald500
        BleManager.State.DISCONNECTED -> Rose500
        else -> Amber500
    }
    val statusMsg = when (state) {
        BleManager.State.AUTHENTICATED -> "🔓 Autenticado"
        BleManager.State.DISCONNECTED -> "⚫ Desconectado"
        // AUTH_FAILED has its own message even though its dot shares amber with the waiting
        // states.
        BleManager.State.AUTH_FAILED -> "❌ Clave inválida"
        else -> "⏳ Esperando..."
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Slate800.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .border(1.dp, Slate700.copy(alpha = 0.5f), RoundedCornerShape(16.dp))
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.size(12.dp).background(dotColor, CircleShape))
                Spacer(modifier = Modifier.width(12.dp))
                Text(text = statusMsg, color = Slate300, fontWeight = FontWeight.Medium)
            }

            // The same onConnectClick serves both labels, so the caller must pick connect or
            // disconnect from its own state.
            Button(
                onClick = onConnectClick,
                colors = ButtonDefaults.buttonColors(containerColor = Indigo600),
                shape = RoundedCornerShape(12.dp)
            ) {
                val btnText = if (isConnected) "Desconectar" else "Conectar"
                Text(text = btnText)
            }
        }

        if (isConnected) {
            Spacer(modifier = Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                SecurityBadge(
                    "🔒 Cifrado:",
                    if (state.ordinal >= BleManager.State.ENCRYPTING.ordinal) "✓" else "Pendiente",
                    state.ordinal >= BleManager.State.ENCRYPTING.ordinal
                )
                SecurityBadge(
                    "🌐 Auth:",
                    if (state == BleManager.State.AUTHENTICATED) "✓" else if (state == BleManager.State.AUTH_FAILED) "✗" else "Pendiente",
                    state == BleManager.State.AUTHENTICATED
                )
            }
        }
    }
}
