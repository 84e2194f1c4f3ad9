/*
 * Lists the sub-rows for one detector result in a column padded 2 dp at the top. Successful
 * results show their display items, skipped results show the skip reason, and any other result
 * type leaves the column empty.
 */
package com.torsatec.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torsatec.core.models.DetectorResult
import com.torsatec.guard.FalsePositiveFixes

@Composable
fun ResultDetectorContent(
    result: DetectorResult
) {
    val content: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(top = 2.dp),
            verticalArrangement = Arrangement.Top
        ) {
            when (result) {
                is DetectorResult.Success -> {
                    val displayItems = FalsePositiveFixes.displayItems(result)
                    // An empty list still produces one passing row labelled 检测通过 with no detail,
                    // so a success never renders blank.
                    if (displayItems.isEmpty()) {
                        SubItemRow(
                            "检测通过",
                            "",
                            true
                        )
                    } else {
                        for (item in displayItems) {
                            // Each item's status is mapped through FalsePositiveFixes.uiCode to
                            // pick the row tone.
                            SubItemRowByTone(
                                item.name,
                                item.detail,
                                FalsePositiveFixes.uiCode(item.status)
                            )
                        }
                    }
                }

                is DetectorResult.Skipped -> {
                    // The skip row passes false where the passing row passes true.
                    SubItemRow(result.reason, "", false)
                }

                else -> {}
            }
        }
    }
    content()
}
