/*
 * Shows stored lock settings in an editable dialog, reading the key, proximity flag and RSSI
 * threshold from StoreManager flows and mirroring them into local Compose state. The local fields,
 * the coroutine scope and the BleManager are passed to the confirm-button and content composables,
 * which receive the fields rather than the flows. Each mirror effect reruns only when its
 * collected value changes, so a new stored value overwrites any unsaved edit in that field.
 */
package com.telbeza.carlock.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import com.telbeza.carlock.ble.BleManager
import com.telbeza.carlock.data.StoreManager
import com.telbeza.carlock.ui.theme.Slate900

// Settings dialog for the hex key, the proximity flag and the RSSI threshold.
@Composable
fun SettingsDialog(
    bleManager: BleManager,
    storeManager: StoreManager,
    onDismiss: () -> Unit
) {
    // Tied to this dialog's composition and cancelled when it leaves, so suspend work launched
    // from the confirm button stops with the dialog.
    val scope = rememberCoroutineScope()
    val hexInput = remember { mutableStateOf("") }

    // The initial values show until each flow first emits; the -65 default matches the slider
    // default below, so the slider does not jump.
    val savedHex by storeManager.getSecretHex.collectAsState(initial = "")
    val savedProxEnabled by storeManager.getProximityEnabled.collectAsState(initial = false)
    val savedProxRssi by storeManager.getProximityRssi.collectAsState(initial = -65)

    val proxEnabled = remember { mutableStateOf(false) }
    val proxRssi = remember { mutableFloatStateOf(-65f) }

    // Copy the stored values into the editable fields whenever they change.
    LaunchedEffect(savedHex) {
        // A null emission leaves the previous text in place instead of clearing the field.
        if (savedHex != null) setHexInput(hexInput, savedHex!!)
    }
    LaunchedEffect(savedProxEnabled) {
        setProxEnabled(proxEnabled, savedProxEnabled)
    }
    LaunchedEffect(savedProxRssi) {
        // The stored threshold is an integer and the slider holds a float, so -65 becomes -65f.
        setProxRssi(proxRssi, savedProxRssi.toFloat())
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { SettingsDialogButtons(bleManager, onDismiss, scope, storeManager, hexInput, proxEnabled, proxRssi) },
        dismissButton = { SettingsCloseButton(onDismiss) },
        title = { settingsDialogTitle() },
        text = { settingsDialogContent(bleManager, hexInput, proxEnabled, proxRssi) },
        containerColor = Slate900
    )
}

private fun getHexInput(hexInput: MutableState<String>) = hexInput.value
private fun setHexInput(hexInput: MutableState<String>, value: String) { hexInput.value = value }

private fun readProxEnabled(proxEnabled: MutableState<Boolean>) = proxEnabled.value
private fun setProxEnabled(proxEnabled: MutableState<Boolean>, value: Boolean) { proxEnabled.value = value }

/**
 * floatValue reads the primitive directly, avoiding the boxing a MutableState<Float> would need.
 */
private fun readProxRssi(proxRssi: MutableFloatState) = proxRssi.floatValue
private fun setProxRssi(proxRssi: MutableFloatState, value: Float) { proxRssi.floatValue = value }
