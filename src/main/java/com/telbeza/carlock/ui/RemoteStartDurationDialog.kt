/*
 * Shows a dialog that offers four fixed engine-run durations and reports the chosen one to the
 * caller as a minute count in a Byte. The same file holds private log and reset helpers. One
 * helper forwards a hard reset to the BleManager. The other two take log entries as (message,
 * level) pairs: one joins them into clipboard text, and one renders them as colored rows in a lazy
 * list.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.ui.theme.Slate300
import com.telbeza.carlock.ui.theme.Slate400
import com.telbeza.carlock.ui.theme.Slate500
import com.telbeza.carlock.ui.theme.Slate700
import com.telbeza.carlock.ui.theme.Slate800
import com.telbeza.carlock.ui.theme.Slate900
import com.telbeza.carlock.ui.theme.StatusGreen
import com.telbeza.carlock.ui.theme.StatusRed
import com.telbeza.carlock.ui.theme.StatusYellow

// Lets the user pick how long the engine stays on; a duration of 0 keeps it running.
@Composable
fun RemoteStartDurationDialog(
    onDismiss: () -> Unit,
    onConfirm: (Byte) -> Unit
) {
    // The confirm slot is empty because each duration button confirms on its own. The dialog never
    // closes itself after onConfirm, so the caller must hide it when handling the choice.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Encendido Remoto", fontWeight = FontWeight.Bold, color = Color.White) },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("Selecciona la duración para el encendido del motor:", fontSize = 14.sp, color = Slate300)
                
                // The list order is the top-to-bottom button order. Each minute value fits easily
                // in a signed Byte (up to 127), so toByte() keeps it unchanged, and 0 is the
                // keep-running choice.
                listOf(
                    "Mantener Encendido" to (0).toByte(),
                    "Encender 5 Minutos" to (5).toByte(),
                    "Encender 10 Minutos" to (10).toByte(),
                    "Encender 15 Minutos" to (15).toByte()
                ).forEach { (label, minutes) ->
                    OutlinedButton(
                        onClick = { onConfirm(minutes) },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = Slate800,
                            contentColor = Color.White
                        ),
                        border = BorderStroke(1.dp, Slate700)
                    ) {
                        // The label is the only text on the button, so the minute value is visible
                        // only through this wording.
                        Text(label, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Cancelar", color = Slate500, fontWeight = FontWeight.Bold)
            }
        },
        shape = RoundedCornerShape(24.dp),
        containerColor = Slate900
    )
}

/**
 * Passes the call straight to BleManager with no connection check or confirmation step at this
 * point.
 */
private fun onHardReset(bleManager: BleManager) {
    bleManager.hardReset()
}

/**
 * Each pair is destructured as (message, level), so the second element is the level. For example,
 * ("Conectado", "success") becomes "[SUCCESS] Conectado". Lines are joined with "\n" and there is
 * no trailing newline.
 */
private fun copyLogs(logs: List<Pair<String, String>>, clipboardManager: ClipboardManager) {
    val logText = logs.joinToString("\n") { (msg, level) ->
        "[${level.uppercase()}] $msg"
    }
    // Replaces whatever the clipboard held before with the full joined log.
    clipboardManager.setText(AnnotatedString(logText))
}

/**
 * The getter builds a new lambda with a LazyListScope receiver on each access. Calling it adds one
 * lazy item per log pair. The level is matched case-sensitively, so "Error" or any unknown level
 * falls back to Slate400.
 */
private val LazyListScope.logItems: LazyListScope.(List<Pair<String, String>>) -> Unit
    get() = { logs ->
        items(logs) { (msg, level) ->
            val color = when (level) {
                "error" -> StatusRed
                "warning" -> StatusYellow
                "success" -> StatusGreen
                else -> Slate400
            }
            // Only the message is shown here; unlike in copyLogs, the level appears solely as the
            // text color.
            Text(
                text = msg,
                style = TextStyle(
                    fontSize = 11.sp,
                    lineHeight = 15.sp,
                    fontFamily = FontFamily.Monospace,
                    color = color
                ),
                modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp)
            )
        }
    }
