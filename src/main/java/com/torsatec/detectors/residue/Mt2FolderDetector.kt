/*
 * Reports whether one fixed external-storage folder exists and what it holds. detect treats the
 * folder as present if any of three probes succeeds: safeFileExists, shellFileExists, or a
 * non-empty `ls -la` run through safeShellExec. A hit gives one CRITICAL FAIL item for the folder
 * and one more for each entry from shellListFiles; a miss gives a single LOW PASS item. Any
 * throwable becomes a Success with no items.
 */
package com.torsatec.detectors.residue

import android.content.Context

import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists
import com.torsatec.util.safeShellExec
import com.torsatec.util.shellFileExists
import com.torsatec.util.shellListFiles

class Mt2FolderDetector : IDetector {

    override val id = "mt2_folder"
    override val name = "MT2文件夹扫描"
    override val category = DetectorCategory.APP
    override val priority = 120
    override val timeout = 15000L

    /**
     * The same path is probed, placed into the shell command text and quoted in the item
     * descriptions.
     */
    private val targetPath = "/storage/emulated/0/MT2"

    override suspend fun detect(context: Context): DetectorResult {
        return try {
            val items = mutableListOf<DetectionItem>()

            // Short-circuit `||` means shellFileExists runs only when safeFileExists returns
            // false.
            val exists = safeFileExists(targetPath) || shellFileExists(targetPath)
            // Errors go to /dev/null, so a missing folder usually gives blank output rather than
            // an error message.
            val shellResult = safeShellExec("ls -la $targetPath 2>/dev/null")
            // True only when the output is non-null, not blank and lacks "No such file"; for
            // example, empty output gives false.
            val hasContent = !shellResult.isNullOrBlank() && !shellResult.contains("No such file")

            // Any single positive signal is enough to report the folder as found.
            if (exists || hasContent) {
                val files = shellListFiles(targetPath)
                items.add(
                    DetectionItem(
                        name = "MT2文件夹",
                        status = DetectionStatus.FAIL,
                        description = if (files.isNotEmpty()) {
                            "发现MT2工具目录: $targetPath，可能存在外挂/辅助工具残留，内容: ${files.joinToString(", ")}"
                        } else {
                            "发现MT2工具目录: $targetPath，可能存在外挂/辅助工具残留"
                        },
                        severity = Severity.CRITICAL
                    )
                )

                // Each listed entry adds its own CRITICAL item, so a folder with three entries
                // yields four items in total.
                for (file in files) {
                    items.add(
                        DetectionItem(
                            name = "MT2文件: $file",
                            status = DetectionStatus.FAIL,
                            description = "在${targetPath}中发现: $file",
                            severity = Severity.CRITICAL
                        )
                    )
                }
            } else {
                items.add(
                    DetectionItem(
                        name = "MT2文件夹",
                        status = DetectionStatus.PASS,
                        description = "未发现MT2工具目录",
                        severity = Severity.LOW
                    )
                )
            }

            DetectorResult.Success(items)
        } catch (e: Throwable) {
            // A throw at any step drops items already collected and returns an empty Success.
            DetectorResult.Success(emptyList())
        }
    }
}
