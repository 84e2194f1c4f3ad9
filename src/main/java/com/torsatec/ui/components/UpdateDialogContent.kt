/*
 * Draws the update dialog's card through a composable call on an instance. The constructor carries
 * the colours, both versions, the changelog rows, the two callbacks, the shared visibility state
 * and a coroutine scope, and invoke lays them out from top to bottom. Both buttons build a
 * StateResetLauncher from the same scope and visibility state; they differ only in the action and
 * the number passed last, so hiding the card and running the action follow one path.
 */
package com.torsatec.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.main.UpdateDownloadLambda
import kotlinx.coroutines.CoroutineScope

/**
 * The update dialog's card: the current and the new version, the changelog one line per row, and
 * two buttons. Each button hides the card at once and runs its action 350 ms later, after the exit
 * animation. Colours are packed Color values: card background, text, accent (new version and
 * download button), secondary text.
 */
class UpdateDialogContent(
    private val cardColor: Long,
    private val textColor: Long,
    private val accentColor: Long,
    private val secondaryTextColor: Long,
    private val visibleState: MutableState<Boolean>,
    private val onConfirm: UpdateDownloadLambda,
    private val currentVersion: String,
    private val latestVersion: String,
    private val changelogLines: MutableList<String>,
    private val onDismiss: () -> Unit,
    private val coroutineScope: CoroutineScope
) {
    /**
     * As an operator, invoke lets a built instance be called like a function inside a composition,
     * as in UpdateDialogContent(...)().
     */
    @Composable
    operator fun invoke() {
        // Each packed colour Long is turned back into a Color with toULong(), the inverse of
        // Color.value.toLong(). The card takes 85% of the available width.
        Card(
            modifier = Modifier.fillMaxWidth(0.85f),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(cardColor.toULong()))
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("发现新版本", color = Color(textColor.toULong()), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("当前版本：$currentVersion", color = Color(secondaryTextColor.toULong()), fontSize = 13.sp)
                Text("最新版本：$latestVersion", color = Color(accentColor.toULong()), fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                // Every element becomes its own Text, blank lines included; an empty list leaves
                // only the spacers between the versions and the buttons.
                changelogLines.forEach { line ->
                    Text(line, color = Color(textColor.toULong()), fontSize = 14.sp)
                }
                Spacer(Modifier.height(16.dp))
                // Arrangement.End pushes both buttons to the right edge, with dismiss placed
                // before download.
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = StateResetLauncher(coroutineScope, visibleState, onDismiss, 0)) {
                        Text("稍后再说", color = Color(secondaryTextColor.toULong()))
                    }
                    Button(
                        onClick = StateResetLauncher(coroutineScope, visibleState, onConfirm, 1),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(accentColor.toULong()))
                    ) {
                        // No colour is given here, so the label takes the Button's content colour
                        // rather than accentColor.
                        Text("立即下载")
                    }
                }
            }
        }
    }
}
