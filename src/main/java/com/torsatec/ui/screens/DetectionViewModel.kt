/*
 * startDetection turns one call into a scan. Once the native runtime is up, it builds all 81
 * detectors, sorts them and publishes a Scanning state whose rows all start Pending. It then hands
 * the rest to scanTask, passing the request, this view model, the same rows list and a start time.
 * The UI observes scanState, which reads the same flow that startDetection writes.
 */
package com.torsatec.ui.screens

import android.content.Context
import app.detect.ResultComparator
import app.detect.ScanRequest
import com.torsatec.core.models.IDetector
import com.torsatec.detectors.app.*
import com.torsatec.detectors.attestation.*
import com.torsatec.detectors.environment.*
import com.torsatec.detectors.hook.*
import com.torsatec.detectors.module.*
import com.torsatec.detectors.mount.*
import com.torsatec.detectors.native_det.*
import com.torsatec.detectors.process.*
import com.torsatec.detectors.property.*
import com.torsatec.detectors.residue.*
import com.torsatec.detectors.root.*
import com.torsatec.detectors.selinux.*
import com.torsatec.guard.FactorySystemIntegrityDetector
import com.torsatec.guard.NativeRuntime
import com.torsatec.guard.ProcVisibleProcessesDetector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Holds one scan's state: every detector is created anew for each scan and run in priority order. */
class DetectionViewModel {
    /**
     * Starts as ScanUiStateLoading and stays there until startDetection runs; it is public and
     * mutable, and scanTask receives this view model.
     */
    val state = MutableStateFlow<ScanUiState>(ScanUiStateLoading)
    /**
     * A read-only view of the same flow, not a copy, so collectors see every value written to
     * state.
     */
    val scanState: StateFlow<ScanUiState> get() = state

    suspend fun startDetection(context: Context) {
        // The native libraries load once, before any detector reads through them.
        NativeRuntime.init()
        // sortedWith is stable, so detectors that ResultComparator(0) ranks as equal keep their
        // createDetectors order.
        val detectors = createDetectors().sortedWith(ResultComparator(0))
        // One row per sorted detector, at the same index, with no result yet. ArrayList makes the
        // list mutable, and this same object goes into the Scanning state and to scanTask. With 81
        // detectors the count is 81 and rows holds 81 Pending entries.
        val rows = ArrayList(detectors.map { ScanItemState(it, null, CheckPhase.Pending) })
        state.value = Scanning("", 0, detectors.size, rows)
        // The start time is read after init, construction and sorting, so that setup is left out
        // of the time scanTask is given.
        scanTask(ScanRequest(context, detectors), this, rows, System.currentTimeMillis())
    }

    /**
     * A detector missing from this list never runs in a scan; the list order only decides ties
     * after sorting.
     */
    private fun createDetectors(): List<IDetector> = listOf(
        AppLaunchDetector(),
        DebugToolDetector(),
        PowerScanDetector(),
        RootManagerAppDetector(),
        TerminalAppDetector(),
        VirtualAppDetector(),
        AOSPKeyDetector(),
        BootHashDetector(),
        CertChainDetector(),
        KeyAttestationDetector(),
        BlacklistDeviceDetector(),
        ContainerDetector(),
        EmulatorDetector(),
        GpuEmulatorDetector(),
        MultiOpenDetector(),
        SandboxDetector(),
        SystemInfraDetector(),
        VirtualMachineDetector(),
        WorkProfileDetector(),
        Y700DeviceDetector(),
        FridaDetector(),
        InlineHookDetector(),
        LSPlantDetector(),
        LSPosedDetector(),
        RiruDetector(),
        SubstrateDetector(),
        XposedBridgeDetector(),
        ZygiskDetector(),
        ZygiskSUDetector(),
        HMADetector(),
        BindMountDetector(),
        DebugRamdiskDetector(),
        LoopDeviceDetector(),
        MountGraphicsDetector(),
        MountInfoDetector(),
        MountNamespaceDetector(),
        ProcExeDetector(),
        InMemoryDexDetector(),
        LinkerInjectionDetector(),
        NativeAntiDebugDetector(),
        NativeMapsDetector(),
        NativeModulesDetector(),
        NativeSyscallDetector(),
        BinderHookDetector(),
        FdLeakDetector(),
        PortScanDetector(),
        RootProcessDetector(),
        ThanonServiceDetector(),
        TracerPidDetector(),
        ZygoteInjectDetector(),
        ZygotePermissionDetector(),
        BootloaderDetector(),
        BuildTagsDetector(),
        CpuSpoofDetector(),
        DebuggableDetector(),
        DeviceSpoofDetector(),
        KernelInfoDetector(),
        MagiskPropDetector(),
        ResetpropDetector(),
        SecureFlagDetector(),
        FlashPropResidueDetector(),
        ForbiddenFolderDetector(),
        KernelDriverResidueDetector(),
        LocalTmpResidueDetector(),
        Mt2FolderDetector(),
        MtManagerDetector(),
        RootResidueDetector(),
        SceneTraceDetector(),
        WechatXposedDetector(),
        APatchDetector(),
        KernelSUDetector(),
        KitsuneMaskDetector(),
        MagiskAlphaDetector(),
        MagiskDetector(),
        SuBinaryDetector(),
        SELinuxContextDetector(),
        SELinuxPolicyDetector(),
        SELinuxPolicyIntegrityDetector(),
        SELinuxStateDetector(),
        FactorySystemIntegrityDetector(),
        ProcVisibleProcessesDetector(),
    )
}
