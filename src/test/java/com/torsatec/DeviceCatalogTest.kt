/*
 * Two Robolectric tests of the device catalog. One fakes a device through Build, system properties
 * and build.prop text and reads DeviceSpoofDetector's items. The other feeds gzipped catalog text
 * to DeviceCatalogIndex.load, checking what it accepts and the IOException messages for what it
 * refuses.
 */
package com.torsatec

import com.obnevio.devicecatalog.DeviceCatalogIndex
import com.torsatec.core.models.DetectorResult
import com.torsatec.core.models.ScanContext
import com.torsatec.detectors.property.DeviceSpoofDetector
import com.torsatec.guard.NativeRuntime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DeviceCatalogTest {

    /** Sets Build and the ro.product properties to one device and runs the detector as a scan does. */
    private fun spoofDetails(brand: String, device: String, model: String): List<String> {
        // One map feeds the Build shadows, the property overrides and the build.prop text, so all
        // sources agree. For google and oriole the fingerprint is
        // google/oriole/oriole:15/AP/1:user/release-keys.
        val props = mapOf(
            "ro.product.manufacturer" to brand, "ro.product.brand" to brand, "ro.product.device" to device,
            "ro.product.name" to device, "ro.product.model" to model, "ro.build.fingerprint" to "$brand/$device/$device:15/AP/1:user/release-keys"
        )
        ShadowBuild.setManufacturer(brand); ShadowBuild.setBrand(brand); ShadowBuild.setDevice(device)
        ShadowBuild.setProduct(device); ShadowBuild.setModel(model); ShadowBuild.setFingerprint(props.getValue("ro.build.fingerprint"))
        props.forEach { (k, v) -> ShadowSystemProperties.override(k, v) }
        NativeRuntime.init()
        // This machine has neither getprop nor /system/build.prop; the device's build.prop stands in.
        val scan = ScanContext.createSafe().copy(buildPropContent = props.entries.joinToString("\n") { "${it.key}=${it.value}" })
        val result = runBlocking { DeviceSpoofDetector().detect(RuntimeEnvironment.getApplication(), scan) }
        // A non-Success result fails the cast. Each item becomes "STATUS detail", so the checks
        // can match on a status prefix and on detail text.
        return (result as DetectorResult.Success).items.map { "${it.status} ${it.detail}" }
    }

    @Test
    fun spoofCheckFindsACatalogDeviceAndReportsOneThatConflictsWithIt() {
        val matching = spoofDetails("google", "oriole", "Pixel 6")
        // Neither a load error, an unknown device nor a conflict names the catalog.
        assertFalse(matching.toString(), matching.any { "device.catalog" in it || it.startsWith("FAIL") })

        // Same brand and device with another model; the detail must name the catalog's
        // Google/oriole/Pixel 6 entry.
        val conflicting = spoofDetails("google", "oriole", "SM-S911B")
        assertTrue(conflicting.toString(), conflicting.any { "device.catalog: " in it && "Google/oriole/Pixel 6" in it })
    }

    /**
     * use closes the GZIPOutputStream, which writes the gzip trailer before the bytes are taken.
     */
    private fun gz(text: String): ByteArray = ByteArrayOutputStream().also { out ->
        GZIPOutputStream(out).use { it.write(text.toByteArray()) }
    }.toByteArray()

    @Test
    fun catalogIndexRejectsBadHeaderCrWrongFieldCountAndDuplicateRow() {
        val header = DeviceCatalogIndex.FIXED_HEADER + "\n"
        val row = "Google\tPixel 6\toriole\tPixel 6\n"
        val good = DeviceCatalogIndex.load(gz(header + row + "Samsung\tGalaxy S23\tdm1q\tSM-S911B\n").inputStream())
        assertEquals(2, good.recordCount)
        // The row is stored as Google, yet the lookup by lowercase google is expected to find it.
        assertEquals("Pixel 6", good.lookup("google", "oriole").records.single().model)

        mapOf(
            "retail_brand\tdevice\tmodel\n$row" to "header",
            header.replace("\n", "\r\n") + row to "LF line endings",
            header + "Google\tPixel 6\toriole\n" to "expected 4 fields, got 3",
            header + row + row to "Duplicate device catalog row 3",
        ).forEach { (text, reason) ->
            try {
                DeviceCatalogIndex.load(gz(text).inputStream())
                // fail throws AssertionError, which the IOException catch does not take, so an
                // accepted input fails the test.
                fail("accepted: $text")
            } catch (e: IOException) {
                assertTrue("${e.message} for $text", e.message!!.contains(reason))
            }
        }
    }
}
