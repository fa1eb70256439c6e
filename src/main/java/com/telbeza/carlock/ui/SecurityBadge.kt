/*
 * Compose helpers for small status text: a bold label for buttons laid out in a row, and a
 * pill-shaped badge that shows a label and a monospace status, both tinted by a success flag.
 */
package com.telbeza.carlock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telbeza.carlock.ui.theme.Emerald400
import com.telbeza.carlock.ui.theme.Emerald900
import com.telbeza.carlock.ui.theme.Slate400
import com.telbeza.carlock.ui.theme.Slate700

/**
 * The RowScope receiver means callers can only use this inside a Row-like scope, though the body
 * never uses it.
 */
@Composable
fun RowScope.StatusPanelButtonLabel(btnText: String) {
    Text(btnText, fontWeight = FontWeight.Bold)
}

@Composable
fun SecurityBadge(label: String, status: String, success: Boolean) {
    // Either shade is drawn at half opacity, so a successful badge shows Emerald900 at 0.5 alpha.
    val bgColor = (if (success) Emerald900 else Slate700).copy(alpha = 0.5f)
    val textColor = if (success) Emerald400 else Slate400
    // Background comes before padding, so the circle shape fills the padded area and reads as a
    // pill.
    Row(modifier = Modifier.background(bgColor, CircleShape).padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The trailing space separates the label from the status, since the two Texts sit flush
        // against each other.
        Text("$label ", color = textColor, fontSize = 10.sp)
        Text(status, color = textColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}
