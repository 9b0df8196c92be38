/*
 * Draws the label of an update-check button from two shared boolean states. While checking is
 * true, it shows a small spinner next to a "verifying" text. Otherwise, the text depends on
 * whether a check has already finished. It reads both MutableState values during composition, so
 * it recomposes when versionDialogCheckSuccess or versionDialogCheckFailure set checking to false
 * and checkedOnce to true.
 */
package com.talretec.conversor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talretec.conversor.ui.theme.bebasNeue

class VersionDialogButton(
    private val checking: MutableState<Boolean>,
    private val checkedOnce: MutableState<Boolean>
) {
    /**
     * This is an extension on RowScope, so it can only be called with a RowScope receiver, and its
     * children are added to that row.
     */
    @Composable
    fun RowScope.Content() {
        if (checking.value) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The spinner is sized at 14dp with a 2dp stroke so that it sits level with the
                // 13sp label beside it.
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Text(
                    "VERIFICANDO...",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontFamily = bebasNeue,
                    letterSpacing = 1.sp
                )
            }
        } else {
            // After the first finished check, whether it passed or failed, checkedOnce switches
            // the label to the retry wording.
            Text(
                if (checkedOnce.value) "VERIFICAR DE NUEVO" else "BUSCAR ACTUALIZACIONES",
                color = Color.White,
                fontSize = 13.sp,
                fontFamily = bebasNeue,
                letterSpacing = 1.sp
            )
        }
    }
}
