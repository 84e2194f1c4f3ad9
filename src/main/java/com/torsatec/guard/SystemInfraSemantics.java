/*
 * Collects three device observations into one DetectorResult: battery state, debugger attachment,
 * and VPN or proxy use. detect runs the battery, debugger and network checks in turn. Each check
 * adds at most one item to a shared list and catches its own failures, so a failing probe keeps
 * the other items. A failure outside the checks ends in GuardResults.empty().
 */
package com.torsatec.guard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Debug;

import com.torsatec.core.models.DetectionItem;
import com.torsatec.core.models.DetectionStatus;
import com.torsatec.core.models.DetectorResult;
import com.torsatec.core.models.Severity;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class SystemInfraSemantics {

    private SystemInfraSemantics() {}

    public static DetectorResult detect(Context context) {
        try {
            List<DetectionItem> items = new ArrayList<DetectionItem>();
            addBattery(context, items);
            addDebugger(items);
            addNetwork(context, items);
            return new DetectorResult.Success(items);
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
            return GuardResults.empty();
        }
    }

    private static void addBattery(Context context, List<DetectionItem> items) {
        try {
            // A null receiver returns the current sticky battery broadcast without registering
            // anything. A null result adds no item.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return;
            }
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            int temperature = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
            // A missing level or a non-positive scale would give a meaningless percentage or
            // divide by zero, so no item is added.
            if (level < 0 || scale <= 0) {
                return;
            }
            // Example: level 45 with scale 50 gives 90%. A temperature of 315, in tenths of a
            // degree, becomes 31.5°C.
            String summary = String.format(Locale.ROOT, "电量%.0f%%", level * 100.0f / scale);
            if (temperature != Integer.MIN_VALUE) {
                summary += String.format(Locale.ROOT, "，温度%.1f°C", temperature / 10.0f);
            }
            summary += "，状态=" + status;
            items.add(new DetectionItem("电池状态", DetectionStatus.PASS, summary, Severity.LOW));
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
        }
    }

    private static void addDebugger(List<DetectionItem> items) {
        try {
            // The check fails when the API reports a debugger or TracerPid is positive, and it
            // prefers the API message. It passes only when TracerPid reads exactly 0, so an
            // unreadable status (-1) with no API hit adds no item.
            boolean apiDebug = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
            int tracerPid = readTracerPid();
            if (apiDebug || tracerPid > 0) {
                items.add(new DetectionItem("调试检测", DetectionStatus.FAIL,
                        apiDebug ? "Android Debug API确认调试器连接" : "确认TracerPid=" + tracerPid,
                        Severity.HIGH));
            } else if (tracerPid == 0) {
                items.add(new DetectionItem("调试检测", DetectionStatus.PASS,
                        "Debug API未连接且TracerPid=0", Severity.LOW));
            }
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
        }
    }

    /**
     * Parses the TracerPid line of /proc/self/status, so "TracerPid:\t1234" gives 1234, with
     * substring(10) skipping the 10-character prefix. It returns -1 when the line is missing or
     * does not parse, and the reader is closed in every case.
     */
    private static int readTracerPid() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/self/status"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("TracerPid:")) {
                    return Integer.parseInt(line.substring(10).trim());
                }
            }
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Throwable ignored) {
            }
        }
        return -1;
    }

    private static void addNetwork(Context context, List<DetectionItem> items) {
        boolean vpn = false;
        boolean networkEvidence = false;
        // A failure while enumerating networks keeps what was found so far and still checks proxies.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                Network[] networks = manager.getAllNetworks();
                if (networks != null) {
                    // Any non-null array, even an empty one, counts as evidence that networks were
                    // enumerated. A VPN transport on any network sets vpn.
                    networkEvidence = true;
                    for (Network network : networks) {
                        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                            vpn = true;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
        }
        try {
            // clean treats null, blank and the literal text "null" as unset. The port is never
            // checked, so a host with no port shows as the host followed by a bare colon.
            String httpHost = clean(System.getProperty("http.proxyHost"));
            String httpPort = clean(System.getProperty("http.proxyPort"));
            String socksHost = clean(System.getProperty("socksProxyHost"));
            List<String> evidence = new ArrayList<String>();
            if (vpn) {
                evidence.add("VPN");
            }
            if (httpHost.length() > 0) {
                evidence.add("HTTP代理=" + httpHost + ":" + httpPort);
            }
            if (socksHost.length() > 0) {
                evidence.add("SOCKS代理=" + socksHost);
            }
            // shouldEmitNetwork decides whether an item is added at all, based on whether networks
            // were enumerated and whether any evidence was found.
            if (!GuardConstants.shouldEmitNetwork(networkEvidence, !evidence.isEmpty())) {
                return;
            }
            // No evidence gives a low-severity pass. Any VPN or proxy gives a medium-severity
            // warning that lists what was found.
            items.add(new DetectionItem("代理/VPN检测",
                    evidence.isEmpty() ? DetectionStatus.PASS : DetectionStatus.WARNING,
                    evidence.isEmpty() ? "未检测到代理或VPN连接" : evidence.toString(),
                    evidence.isEmpty() ? Severity.LOW : Severity.MEDIUM));
        } catch (Throwable t) {
            GuardResults.rethrowCancellation(t);
        }
    }

    private static String clean(String value) {
        return (value == null || value.trim().length() == 0 || "null".equalsIgnoreCase(value.trim()))
                ? "" : value.trim();
    }
}
