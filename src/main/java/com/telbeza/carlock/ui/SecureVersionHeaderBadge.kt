/*
 * Draws a full-width header row with a tinted version label on the left and a gear button on the
 * right that passes taps to the caller's onSettingsClick callback. Private helpers read and write
 * OTA state held in Compose MutableState and MutableFloatState holders. startOtaUpdateAction marks
 * the update active and sets a status text, then asks BleManager to start the update.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.ui.theme.Purple400
import com.telbeza.carlock.ui.theme.Purple500

// Accessors for the OTA panel's state.

private fun readOtaStatus(otaStatus: androidx.compose.runtime.MutableState<String>): String = otaStatus.value
private fun writeOtaStatus(otaStatus: androidx.compose.runtime.MutableState<String>, value: String) { otaStatus.value = value }
/**
 * Reads floatValue, the primitive Float accessor of MutableFloatState, instead of a generic value
 * property.
 */
private fun readOtaProgress(otaProgress: MutableFloatState): Float = otaProgress.floatValue
private fun writeOtaProgress(otaProgress: MutableFloatState, value: Float) { otaProgress.floatValue = value }
private fun readOtaActive(otaActive: androidx.compose.runtime.MutableState<Boolean>): Boolean = otaActive.value
private fun writeOtaActive(otaActive: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { otaActive.value = value }
private fun startOtaUpdateAction(
    bleManager: BleManager,
    otaActive: androidx.compose.runtime.MutableState<Boolean>,
    otaStatus: androidx.compose.runtime.MutableState<String>
) {
    // Both states are written before the BLE call, so readers of otaActive and otaStatus already
    // see the update as started when bleManager.startOtaUpdate runs; if that call throws, both
    // values stay set.
    writeOtaActive(otaActive, true)
    writeOtaStatus(otaStatus, "Iniciando OTA...")
    bleManager.startOtaUpdate()
}
/**
 * Returns the same number as readOtaProgress, by calling that accessor.
 */
private fun otaProgressValue(otaProgress: MutableFloatState): Float = readOtaProgress(otaProgress)

@Composable
fun SecureVersionHeaderBadge(onSettingsClick: () -> Unit) {
    // SpaceBetween pushes the label pill to the start edge and the gear button to the end edge of
    // the full-width row, with both centred vertically.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The inner Row draws a 20% alpha Purple500 pill behind the version label; the padding
        // sits inside the background, so the tint covers it.
        Row(
            modifier = Modifier
                .background(Purple500.copy(alpha = 0.2f), CircleShape)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "SECURE V10.0 (Native)", 
                color = Purple400,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The button keeps no state of its own; each click only invokes onSettingsClick.
        TextButton(
            onClick = onSettingsClick,
            content = { Text("⚙", color = Purple500, fontSize = 22.sp) }
        )
    }
}
