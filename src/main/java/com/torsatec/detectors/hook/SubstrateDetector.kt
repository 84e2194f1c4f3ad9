/*
 * Looks for Cydia Substrate in three independent ways: whether a named class can be resolved by
 * reflection, whether the preloaded memory maps mention libsubstrate, and whether either of two
 * system library paths exists. Each check runs in its own guarded block and adds one PASS or FAIL
 * item to a shared list, so a normal run gives three items in that order. The list is returned as
 * a Success. If anything escapes the blocks, an empty Success is returned instead.
 */
package com.torsatec.detectors.hook

import android.content.Context
import com.torsatec.core.models.DetectionItem
import com.torsatec.core.models.DetectionStatus
import com.torsatec.core.models.DetectorCategory
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.IDetector
import com.torsatec.core.models.ScanContext
import com.torsatec.core.models.Severity
import com.torsatec.util.safeFileExists

/**
 * Cydia Substrate检测器。
 * 检测Substrate框架的类、内存映射和相关库文件。
 * Detects:
 * - Class.forName("com.saurik.substrate") 检测Substrate类
 * - /proc/self/maps中是否含libsubstrate映射
 * - libsubstrate.so库文件
 *
 * 支持ScanContext注入，maps内容取自预读上下文。
 */
class SubstrateDetector : IDetector {

    override val id = "substrate"
    override val name = "Cydia Substrate检测"
    override val category = DetectorCategory.HOOK
    override val priority: Int = 26

    /** 使用安全的默认扫描上下文执行检测 */
    override suspend fun detect(context: Context): DetectorResult =
        detect(context, ScanContext.createSafe())

    /**
     * 使用给定扫描上下文执行Substrate框架检测。
     *
     * @param context Android上下文
     * @param scanContext 预读取的扫描上下文数据
     * @return 检测结果
     */
    override suspend fun detect(context: Context, scanContext: ScanContext): DetectorResult {
        // The return at the end leaves detect from inside this inline block. The fold's failure
        // branch turns any escaped exception into an empty Success rather than an error result.
        runCatching {
            val items = mutableListOf<DetectionItem>()

            // 检测1：检测Substrate相关类
            runCatching {
                try {
                    // Class.forName with one argument resolves through the class loader of this
                    // detector's class and initializes the class. FAIL therefore only means the
                    // name is visible to that loader.
                    Class.forName("com.saurik.substrate")
                    items.add(DetectionItem(
                        name = "Substrate类",
                        status = DetectionStatus.FAIL,
                        detail = "com.saurik.substrate类已加载到JVM中",
                        severity = Severity.CRITICAL
                    ))
                } catch (e: ClassNotFoundException) {
                    // Both a missing class and any other Throwable produce PASS, so only the
                    // detail text tells a lookup error apart from a clean result.
                    items.add(DetectionItem(
                        name = "Substrate类",
                        status = DetectionStatus.PASS,
                        detail = "com.saurik.substrate类未加载",
                        severity = Severity.LOW
                    ))
                } catch (e: Throwable) {
                    // 其他异常视为未加载
                    items.add(DetectionItem(
                        name = "Substrate类",
                        status = DetectionStatus.PASS,
                        detail = "Substrate类检测异常，视为未加载",
                        severity = Severity.LOW
                    ))
                }
            }

            // 检测2：检测scanContext中cached的maps内容
            // 使用预读上下文，避免重复IO
            runCatching {
                // The substring match is case-sensitive, and the FAIL detail reports how many
                // lines matched. For example, two mapped segments naming libsubstrate give a count
                // of 2. An empty maps string yields PASS.
                val substrateMaps = scanContext.maps.lines().filter {
                    it.contains("libsubstrate")
                }
                if (substrateMaps.isNotEmpty()) {
                    items.add(DetectionItem(
                        name = "Substrate内存映射",
                        status = DetectionStatus.FAIL,
                        detail = "maps中发现${substrateMaps.size}条libsubstrate相关映射",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "Substrate内存映射",
                        status = DetectionStatus.PASS,
                        detail = "maps中未发现libsubstrate相关映射",
                        severity = Severity.LOW
                    ))
                }
            }

            // 检测3：检查libsubstrate.so文件
            runCatching {
                // Both system library directories are checked, and the FAIL detail names every
                // path that exists.
                val paths = listOf(
                    "/system/lib/libsubstrate.so",
                    "/system/lib64/libsubstrate.so"
                )
                val found = paths.filter { safeFileExists(it) }
                if (found.isNotEmpty()) {
                    items.add(DetectionItem(
                        name = "Substrate库文件",
                        status = DetectionStatus.FAIL,
                        detail = "发现Substrate库文件: ${found.joinToString(", ")}",
                        severity = Severity.CRITICAL
                    ))
                } else {
                    items.add(DetectionItem(
                        name = "Substrate库文件",
                        status = DetectionStatus.PASS,
                        detail = "未发现Substrate库文件",
                        severity = Severity.LOW
                    ))
                }
            }

            return DetectorResult.Success(items)
        }.fold(
            onSuccess = { return it },
            onFailure = { return DetectorResult.Success(emptyList()) }
        )
    }
}
