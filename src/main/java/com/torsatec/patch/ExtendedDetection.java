/*
 * Holds fixed package-name catalogues and helpers that turn package queries into detection
 * results. Two static sets are built once in the class initializer. One is a broad list of tool,
 * checker, cloning and virtualization packages, and the other is a narrower root-related list.
 * Both can be merged after a caller's bundled list. The two reporting methods feed results into
 * caller-owned lists: one adds an `Evidence` entry about whether the app can see its own package,
 * and the other adds a `DetectionItem` built from installed packages' manifest meta-data.
 */
package com.torsatec.patch;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.Severity;
import com.torsatec.guard.v2.model.Evidence;
import com.torsatec.guard.v2.model.Observation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Static-only holder: the private constructor blocks instantiation, and all state lives in the two
 * sets filled by the static block.
 */
public final class ExtendedDetection {

    /**
     * Broad catalogue; a `LinkedHashSet` keeps declaration order for iteration and silently drops
     * any name listed twice.
     */
    private static final Set ALL_PACKAGES;
    /**
     * Narrower catalogue filled independently of `ALL_PACKAGES`, so membership in one is not
     * derived from the other.
     */
    private static final Set ROOT_PACKAGES;

    static {
        ALL_PACKAGES = new LinkedHashSet();
        ALL_PACKAGES.addAll(Arrays.asList(
                "aidepro.top", "bin.mt", "bin.mt.plus", "bin.mt.plus.canary",
                "bin.mt.plus.mtz", "bin.mt.plus.pro", "chunqiu.safe", "com.adb.shell",
                "com.amphoras.hidemyroot", "com.amphoras.hidemyrootadfree", "com.android.hook",
                "com.android.nativetest", "com.android.vm", "com.antivm.detector",
                "com.attestation.checker", "com.bignox.app", "com.bluestacks.rootchecker",
                "com.byxiaorun.detector", "com.byyoung.setting", "com.crossprofile.work",
                "com.devadvance.rootcloak", "com.devadvance.rootcloakplus", "com.didikee.rootcheck",
                "com.dualspace.superapp", "com.example.emulatordetector", "com.example.memcheck",
                "com.example.nativelibtest", "com.example.syscallchecker", "com.excelliance.dualaid",
                "com.excelliance.multi", "com.excelliance.multiaccount", "com.fde.xposed.detector",
                "com.formyhm.hideroot", "com.freeandroidtools.rootchecker", "com.google.snet.test",
                "com.guardian.detect", "com.integrity.attestation", "com.integrity.check",
                "com.integrity.checker", "com.jingmatrix.vector", "com.joeykrim.rootcheck",
                "com.jrummyapps.rootchecker", "com.junge.algorithmAidePro", "com.kimchangyoun.magiskdetector",
                "com.kimchangyoun.rootbeerfresh", "com.kingouser.com", "com.koushikdutta.superuser",
                "com.lbe.parallel", "com.lbe.parallel.intl", "com.lingqing.detector",
                "com.linux.permissionmanager", "com.lody.virtual", "com.lody.virtual.client",
                "com.lody.virtual.server", "com.lody.whale", "com.Longze.detector.pro2",
                "com.ludashi.dual", "com.memory.scan", "com.moonshine.checker",
                "com.my.televip", "com.native.checker", "com.noshufou.android.su",
                "com.oasisfeng.greenify", "com.oasisfeng.island", "com.oasisfeng.island.fdroid",
                "com.omarea", "com.omarea.adj", "com.omarea.boot", "com.omarea.cpu",
                "com.omarea.gpu", "com.omarea.heart", "com.omarea.ifw", "com.omarea.installer",
                "com.omarea.io", "com.omarea.monitor", "com.omarea.net", "com.omarea.perf",
                "com.omarea.pro", "com.omarea.scene", "com.omarea.store", "com.omarea.thermal",
                "com.omarea.toolkit", "com.omarea.vm", "com.omarea.vtools", "com.omarea.xtask",
                "com.OrangeEnvironment.Detector", "com.parallel.space", "com.parallel.space.lite",
                "com.parallel.space.pro", "com.ps.ga", "com.qihoo.magic", "com.ramdroid.appdetector",
                "com.resukisu.resukisu", "com.reveny.environmentchecker", "com.reveny.nativechecker",
                "com.reveny.rootchecker", "com.rifsxd.ksunext", "com.saurik.substrate",
                "com.scene", "com.scene.assistant", "com.scene.manager",
                "com.scottyab.rootbeer", "com.scottyab.rootbeer.sample", "com.security.environmentchecker",
                "com.smlj.rootcheck", "com.solohsu.android.edxp.manager", "com.solohsu.xposed.manager",
                "com.studio.duckdetector", "com.sukisu.ultra", "com.syscall.detector",
                "com.taichi.dreamland", "com.termux", "com.termux.api",
                "com.thirdparty.superuser", "com.topjohnwu.magisk", "com.topjohnwu.magisk.alpha",
                "com.topjohnwu.magisk.delta", "com.topjohnwu.magisk.detector", "com.tsng.apptoolkit",
                "com.tsng.hideapplist", "com.tsng.hidemyapplist", "com.tsng.pzyhrx.hma",
                "com.virtual.checker", "com.virtualapp", "com.vmcheck.detector",
                "com.vmos.assistant", "com.vmos.ggp", "com.vmos.glb",
                "com.vmos.pro", "com.vmos.root", "com.vmos.x",
                "com.vphonegaga.titan", "com.xposed.checker", "com.zachspong.modxposed",
                "com.zhenxi.checker", "com.zhenxi.hunter", "de.robv.android.xposed.installer",
                "edxp.manager", "eu.chainfire.supersu", "github.com.tornaco.android.thanox",
                "github.com.tornaco.android.thanox.pro", "github.com.tsng.hidemyapplist", "icu.nullptr.applistdetector",
                "icu.nullptr.nativetest", "info.cloneapp.app", "io.github.a13e300.ksuwebui",
                "io.github.huskydg.magisk", "io.github.huskydg.memorydetector", "io.github.libxposed",
                "io.github.vvb2060.keyattestation", "io.github.vvb2060.magisk", "io.github.vvb2060.mahoshojo",
                "io.liankong.riskdetector", "io.va.exposed", "io.virtual",
                "jackpal.androidterm", "luna.safe.luna", "me.bmax.apatch",
                "me.garfieldhan.apatch.next", "me.garfieldhan.holmes", "me.jfenn.alpinedroidterm",
                "me.weishu.exp", "me.weishu.kernelsu", "me.weishu.taichi",
                "mt.plus", "net.typeblog.shelter", "org.lsposed.dirtysepolicy",
                "org.lsposed.lspatch", "org.lsposed.lspd", "org.lsposed.manager",
                "org.meowcat.edxposed.manager", "org.meowcat.telehook", "re.frida.server",
                "rikka.safetynetchecker", "stericson.busybox",
                "com.lenovo.hyperengine", "com.lenovo.legionzone", "com.lenovo.minigamelauncher", "com.lenovo.tbengine",
                "com.zui.game.service", "com.dergoogler.mmrl", "com.dergoogler.mmrl.wx",
                "com.linux.skroot.next", "me.yuki.folk", "com.twj.wksu", "com.sakisu.sakisu",
                "dev.upatch.manager", "com.qrj.apexsu",
                "me.weishu.kernelsu.pr", "me.weishu.kernelsu.dev",
                "com.sukisu.ultra.pr", "com.dergoogler.mmrl.debug",
                "com.dergoogler.mmrl.wx.alpha"
        ));

        ROOT_PACKAGES = new LinkedHashSet();
        ROOT_PACKAGES.addAll(Arrays.asList(
                "com.topjohnwu.magisk", "com.topjohnwu.magisk.alpha",
                "com.topjohnwu.magisk.delta", "io.github.vvb2060.magisk",
                "io.github.huskydg.magisk", "me.weishu.kernelsu",
                "com.rifsxd.ksunext", "com.sukisu.ultra",
                "io.github.a13e300.ksuwebui", "me.bmax.apatch",
                "me.garfieldhan.apatch.next", "com.linux.permissionmanager",
                "com.resukisu.resukisu", "eu.chainfire.supersu",
                "com.koushikdutta.superuser", "com.noshufou.android.su",
                "com.thirdparty.superuser", "com.kingouser.com",
                "com.devadvance.rootcloak", "com.devadvance.rootcloakplus",
                "com.amphoras.hidemyroot", "com.amphoras.hidemyrootadfree",
                "com.dergoogler.mmrl", "com.dergoogler.mmrl.wx", "stericson.busybox",
                "com.linux.skroot.next", "me.yuki.folk", "com.twj.wksu", "com.sakisu.sakisu", "dev.upatch.manager", "com.qrj.apexsu",
                "me.weishu.kernelsu.pr", "me.weishu.kernelsu.dev", "com.sukisu.ultra.pr",
                "com.dergoogler.mmrl.debug", "com.dergoogler.mmrl.wx.alpha"
        ));
    }

    private ExtendedDetection() {
    }

    /**
     * Returns the shared set instance itself, not a copy, so anything a caller adds or removes is
     * seen by every later caller and by the merge methods.
     */
    public static Set allPackages() {
        return ALL_PACKAGES;
    }

    public static Set rootPackages() {
        return ROOT_PACKAGES;
    }

    /**
     * Builds a fresh list with the bundled entries first in their own order, then every catalogue
     * name not already present. For example, `["x", "com.termux"]` becomes `["x", "com.termux",
     * "aidepro.top", …]` with `com.termux` kept once. A null argument throws
     * `NullPointerException` from the `LinkedHashSet` constructor.
     */
    public static List<String> mergeList(List<String> bundled) {
        Set merged = new LinkedHashSet(bundled);
        merged.addAll(ALL_PACKAGES);
        return new ArrayList(merged);
    }

    /**
     * Same ordering and de-duplication as `mergeList`, but appends only the root catalogue.
     */
    public static List<String> mergeRootList(List<String> bundled) {
        Set merged = new LinkedHashSet(bundled);
        merged.addAll(ROOT_PACKAGES);
        return new ArrayList(merged);
    }

    /**
     * Returns the new `LinkedHashSet` directly, so the caller owns a separate mutable set on each
     * call.
     */
    public static Set<String> mergeSet(Set<String> bundled) {
        Set merged = new LinkedHashSet(bundled);
        merged.addAll(ALL_PACKAGES);
        return merged;
    }

    /**
     * Records whether the installed-package query could see this app's own package name. Null
     * arguments return with nothing added.
     */
    public static void addSelfVisibilityEvidence(Observation queryResult, List evidence) {
        if (queryResult == null || evidence == null) {
            return;
        }
        // Any failure, such as a value that is null or not a `Set`, is swallowed, so in that case
        // no evidence entry is added at all.
        try {
            if (queryResult.isAvailable()) {
                // Assumes a successful query stores a `Set` of package names as its value; the
                // cast and `contains` run only on the available branch.
                Set installed = (Set) queryResult.getValue();
                // Own package visible means the query result is consistent, so a negative
                // (no-finding) entry is recorded under the `self.visibility` key.
                if (installed.contains("com.torsatec")) {
                    evidence.add(Evidence.negative(
                            "self.visibility", "PackageManager可见当前应用包名 com.torsatec"));
                } else {
                    // A query that succeeds but omits the caller's own package is treated as a
                    // high-strength consistency signal that the list is filtered or the app is
                    // hidden.
                    evidence.add(Evidence.positive("self.visibility",
                            Evidence.Kind.CONSISTENCY, Evidence.Strength.HIGH,
                            "PackageManager查询成功但未发现自身包名 com.torsatec，"
                                    + "疑似包可见性白名单或自身被隐藏"));
                }
            } else {
                // When the query could not run, the reason and detail from the observation are
                // passed through instead of judging visibility.
                evidence.add(Evidence.unavailable("self.visibility",
                        queryResult.getAvailability(), queryResult.getDetail()));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scans installed packages for Xposed-style module meta-data and appends a single summary
     * `DetectionItem`. A null `context` or `items` returns silently.
     */
    public static void appendEdXposedDetection(Context context, List items) {
        if (context == null || items == null) {
            return;
        }
        try {
            PackageManager pm = context.getPackageManager();
            // `GET_META_DATA` is what fills `applicationInfo.metaData`; without it every package
            // would be skipped and the result would be PASS.
            List<PackageInfo> installed = pm.getInstalledPackages(PackageManager.GET_META_DATA);
            // A null list is reported as WARNING with MEDIUM severity rather than PASS, because
            // nothing could be inspected.
            if (installed == null) {
                items.add(new DetectionItem("EdXposed模块检测",
                        DetectionStatus.WARNING, "无法读取已安装应用的模块属性", Severity.MEDIUM));
                return;
            }
            List matches = new ArrayList();
            for (PackageInfo info : installed) {
                // Packages without application info or without any meta-data cannot be modules
                // under the rule below, so they are skipped.
                if (info.applicationInfo == null || info.applicationInfo.metaData == null) {
                    continue;
                }
                Bundle meta = info.applicationInfo.metaData;
                // A package counts as a module either when `xposedmodule` is present and true, or
                // when both `xposedminversion` and `xposeddescription` keys exist, whatever their
                // values. For example, `xposedmodule=false` with both other keys still matches.
                boolean isModule =
                        (meta.containsKey("xposedmodule") && meta.getBoolean("xposedmodule", false))
                                || (meta.containsKey("xposedminversion")
                                && meta.containsKey("xposeddescription"));
                if (isModule) {
                    String pkg = info.packageName;
                    if (pkg != null) {
                        matches.add(pkg);
                    }
                }
            }
            // An empty match list gives PASS with LOW severity. Otherwise the result is FAIL with
            // HIGH severity, and the message embeds the list's `toString` form, such as `[a.b,
            // c.d]`.
            if (matches.isEmpty()) {
                items.add(new DetectionItem("EdXposed模块检测",
                        DetectionStatus.PASS, "未发现包含 EdXposed/Xposed 模块属性的应用", Severity.LOW));
            } else {
                items.add(new DetectionItem("EdXposed模块检测",
                        DetectionStatus.FAIL, "检测到 EdXposed/Xposed 模块应用: " + matches, Severity.HIGH));
            }
        } catch (Throwable t) {
            // Any exception during the scan, for example from the package manager, yields the same
            // WARNING as a null package list.
            items.add(new DetectionItem("EdXposed模块检测",
                    DetectionStatus.WARNING, "无法读取已安装应用的模块属性", Severity.MEDIUM));
        }
    }
}
