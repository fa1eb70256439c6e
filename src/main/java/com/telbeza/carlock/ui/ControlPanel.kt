/*
 * Draws a car remote-control panel whose buttons turn taps into calls on the caller's onCommand
 * callback, pairing a command code from Car with a one-byte argument. Most buttons pass 0x00 as
 * that argument. The timed-run button instead opens a duration dialog and forwards the chosen byte
 * only once it is confirmed, and the alarm button hands off to onArmToggle. The three flags come
 * from the caller and only change enabling, colors and labels, so the panel keeps no state of its
 * own beyond whether the dialog is open.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppBad
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.ble.Car
import com.telbeza.carlock.ui.theme.Amber600
import com.telbeza.carlock.ui.theme.Cyan700
import com.telbeza.carlock.ui.theme.Emerald600
import com.telbeza.carlock.ui.theme.Indigo600
import com.telbeza.carlock.ui.theme.Purple500
import com.telbeza.carlock.ui.theme.Rose700
import com.telbeza.carlock.ui.theme.Slate700

/**
 * The panel never changes isAuth, isValet or isArmed itself, so any change in look after a tap
 * appears only when the caller recomposes it with new values.
 */
@Composable
fun ControlPanel(
    isAuth: Boolean,
    isValet: Boolean,
    isArmed: Boolean,
    onCommand: (Int, Byte) -> Unit,
    onArmToggle: () -> Unit
) {
    // remember keeps this flag across recompositions of the panel; it resets to false if
    // ControlPanel leaves the composition.
    var showRemoteStartDialog by remember { mutableStateOf(false) }
    if (showRemoteStartDialog) {
        // The dialog is emitted outside the Column, so it takes no part in the panel's layout.
        // Dismiss and confirm both close it first, and only confirm sends COMMAND_REMOTE_START,
        // with the byte the dialog returns as the argument.
        RemoteStartDurationDialog(
            onDismiss = { showRemoteStartDialog = false },
            onConfirm = { duration ->
                showRemoteStartDialog = false
                onCommand(Car.COMMAND_REMOTE_START, duration)
            }
        )
    }
    // Dim and blur the panel while not authenticated
    val modifier = Modifier
        .fillMaxWidth()
        .then(if (!isAuth) Modifier.alpha(0.5f).blur(2.dp) else Modifier)
    // Children are stacked with 8dp gaps: two rows of paired buttons, then four full-width
    // buttons.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Both buttons use weight(1f), so they split the row width equally after the 8dp gap; for
        // a 328dp row each gets (328 − 8) / 2 = 160dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // enabled = isAuth blocks taps while unauthenticated. disabledContainerColor matches
            // containerColor, so the fill does not change when disabled; the greyed-out look comes
            // only from the alpha and blur on the outer Column. border = null removes the outline
            // OutlinedButton would otherwise draw.
            OutlinedButton(
                onClick = {
                    onCommand(Car.COMMAND_START, 0x00)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(80.dp),
                enabled = isAuth,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Emerald600,
                    disabledContainerColor = Emerald600
                ),
                border = null
            ) {
                // Two stacked Text lines keep the label on two fixed, centered lines instead of
                // relying on wrapping.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("ENGINE", fontSize = 11.sp, letterSpacing = 2.sp, fontWeight = FontWeight.Bold)
                    Text("START", fontSize = 11.sp, letterSpacing = 2.sp, fontWeight = FontWeight.Bold)
                }
            }
            OutlinedButton(
                onClick = {
                    onCommand(Car.COMMAND_STOP, 0x00)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(80.dp),
                enabled = isAuth,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Rose700,
                    disabledContainerColor = Rose700
                ),
                border = null
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("ENGINE", fontSize = 11.sp, letterSpacing = 2.sp, fontWeight = FontWeight.Bold)
                    Text("STOP", fontSize = 11.sp, letterSpacing = 2.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // The second row repeats the equal-weight split, but its buttons are 60dp tall instead of
        // 80dp.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = {
                    onCommand(Car.COMMAND_STOP, 0x00)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp),
                enabled = isAuth,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Amber600,
                    disabledContainerColor = Amber600
                ),
                border = null
            ) {
                // softWrap = false together with maxLines = 1 keeps the label on a single line
                // inside the half-width button, even where it does not fully fit.
                Text(
                    text = "STOP",
                    fontSize = 10.sp,
                    lineHeight = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 0.sp,
                    softWrap = false,
                    maxLines = 1,
                    textAlign = TextAlign.Center
                )
            }
            // This tap sends nothing to the car; it only sets the flag that shows the duration
            // dialog, and the dialog's confirm path sends the command.
            OutlinedButton(
                onClick = { showRemoteStartDialog = true },
                modifier = Modifier
                    .weight(1f)
                    .height(60.dp),
                enabled = isAuth,
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    containerColor = Cyan700,
                    disabledContainerColor = Cyan700
                ),
                border = null
            ) {
                // Negative letter spacing and a line height below the font size tighten this
                // longer label so it stays on one line in a half-width button.
                Text(
                    text = "TIMED RUN",
                    fontSize = 11.sp,
                    lineHeight = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.2).sp,
                    softWrap = false,
                    maxLines = 1,
                    textAlign = TextAlign.Center
                )
            }
        }
        // Full-width 48dp action buttons follow, each still enabled only when isAuth is true.
        OutlinedButton(
            onClick = {
                onCommand(Car.COMMAND_LOCK, 0x00)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = isAuth,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Purple500,
                disabledContainerColor = Purple500
            ),
            border = null
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The emoji is a separate Text, so the Row's 8dp spacing sits between it and the
                // label.
                Text("🔒 ")
                Text("LOCK DOORS", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
        }
        // Here the disabled fill is indigo at 15% alpha instead of the full color, so when isAuth
        // is false this button fades further than the lock button above it.
        OutlinedButton(
            onClick = {
                onCommand(Car.COMMAND_UNLOCK, 0x00)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = isAuth,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = Indigo600,
                disabledContainerColor = Indigo600.copy(alpha = 0.15f)
            ),
            border = null
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("🔓 ")
                Text("UNLOCK DOORS", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
        }
        // Valet mode changes only the look: solid amber with no border when isValet is true,
        // otherwise a 30% amber fill outlined by a 1dp amber stroke. The same COMMAND_TRUNK with
        // 0x00 is sent either way.
        OutlinedButton(
            onClick = {
                onCommand(Car.COMMAND_TRUNK, 0x00)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = isAuth,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isValet) Amber600 else Amber600.copy(alpha = 0.3f),
                disabledContainerColor = Amber600.copy(alpha = 0.15f)
            ),
            border = if (isValet) null else BorderStroke(1.dp, Amber600)
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The warning mark is composed only in valet mode, so the row's content width
                // changes with isValet.
                if (isValet) Text("⚠️ ")
                Text("RELEASE TRUNK", fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            }
        }
        // onClick is the caller's toggle passed through unchanged; this button never calls
        // onCommand, so which command, if any, reaches the car is decided outside this panel.
        OutlinedButton(
            onClick = onArmToggle,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            enabled = isAuth,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (isArmed) Emerald600 else Rose700,
                disabledContainerColor = Slate700.copy(alpha = 0.15f)
            ),
            border = null
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Icon, label and fill all follow isArmed: Shield with "ALARM ARMED" on emerald
                // when true, GppBad with "ALARM DISARMED" on rose when false. The
                // contentDescription stays the same in both states.
                Icon(
                    imageVector = if (isArmed) Icons.Default.Shield else Icons.Default.GppBad,
                    contentDescription = "Alarm Status"
                )
                Text(
                    text = if (isArmed) "ALARM ARMED" else "ALARM DISARMED",
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            }
        }
    }
}
