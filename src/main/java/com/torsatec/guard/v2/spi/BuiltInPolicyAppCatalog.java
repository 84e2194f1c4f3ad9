/*
 * Supplies a fixed set of package names as an always-available observation. The set is built once
 * when the class loads: the literal list is copied into a LinkedHashSet, which drops duplicates
 * and keeps declaration order, then wrapped unmodifiable and passed to ExtendedDetection.mergeSet.
 * Whatever mergeSet returns is what every call to packageIds yields. There is no per-call work and
 * no state beyond that static set.
 */
package com.torsatec.guard.v2.spi;

import com.torsatec.guard.v2.model.Observation;
import com.torsatec.patch.ExtendedDetection;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 内置的 root / hook / 隐藏类工具包名清单，并由 ExtendedDetection 合并扩充。
 */
public final class BuiltInPolicyAppCatalog implements PolicyAppCatalog {
    /**
     * Initialised once during class loading, so an exception from mergeSet makes class
     * initialisation fail and the catalog unusable. To add a built-in entry, append a string to
     * the list; a repeated string does no harm because the LinkedHashSet keeps only its first
     * occurrence.
     */
    private static final Set<String> PACKAGE_IDS =
        ExtendedDetection.mergeSet(Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(
            "com.topjohnwu.magisk",
            "com.topjohnwu.magisk.alpha",
            "com.topjohnwu.magisk.delta",
            "io.github.vvb2060.magisk",
            "io.github.huskydg.magisk",
            "me.weishu.kernelsu",
            "com.rifsxd.ksunext",
            "com.sukisu.ultra",
            "io.github.a13e300.ksuwebui",
            "me.bmax.apatch",
            "me.garfieldhan.apatch.next",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "bin.mt.plus",
            "bin.mt.plus.canary",
            "bin.mt.plus.pro",
            "bin.mt.plus.mtz",
            "org.lsposed.manager",
            "org.lsposed.lspd",
            "org.lsposed.lspatch",
            "org.lsposed.dirtysepolicy",
            "com.jingmatrix.vector",
            "de.robv.android.xposed.installer",
            "org.meowcat.edxposed.manager",
            "com.solohsu.android.edxp.manager",
            "com.solohsu.xposed.manager",
            "edxp.manager",
            "me.weishu.exp",
            "me.weishu.taichi",
            "com.taichi.dreamland",
            "com.tsng.apptoolkit",
            "com.tsng.hideapplist",
            "com.tsng.hidemyapplist",
            "github.com.tsng.hidemyapplist",
            "com.saurik.substrate",
            "com.zachspong.modxposed",
            "com.android.hook",
            "org.meowcat.telehook",
            "io.github.libxposed",
            "re.frida.server",
            "com.termux",
            "com.termux.api",
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree",
            "com.dergoogler.mmrl",
            "com.dergoogler.mmrl.wx",
            "com.oasisfeng.island",
            "net.typeblog.shelter",
            "com.crossprofile.work",
            "com.oasisfeng.island.fdroid",
            "stericson.busybox",
            "com.kingouser.com",
            "com.thirdparty.superuser",
            "github.com.tornaco.android.thanox",
            "com.oasisfeng.greenify"
        ))));

    @Override
    public Observation<Set<String>> packageIds() {
        // Wraps the same static set on every call and never reports unsupported or denied, unlike
        // EmptyPolicyAppCatalog.
        return Observation.available(PACKAGE_IDS);
    }
}
