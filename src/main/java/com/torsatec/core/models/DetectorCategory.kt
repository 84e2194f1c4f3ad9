/*
 * Lists the groups a detector can belong to, each paired with a Chinese label held in displayName.
 */
package com.torsatec.core.models

/** 检测器分类 */
enum class DetectorCategory(val displayName: String) {
    ROOT("Root框架检测"),
    HOOK("Hook框架检测"),
    PROPERTY("系统属性检测"),
    MOUNT("挂载检测"),
    PROCESS("进程检测"),
    SELINUX("SELinux检测"),
    ATTESTATION("完整性验证"),
    ENVIRONMENT("环境检测"),
    MODULE("隐藏模块检测"),
    APP("违规应用检测"),
    NATIVE("Native层检测")
}
