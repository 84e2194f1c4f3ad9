/*
 * Builds the home screen of a device-check app in Jetpack Compose. HomeScreen reads device facts
 * once: model, kernel string, Android release, security patch level and a hash of the signing
 * certificate. It then stacks five blocks that fade and slide in one after another. A flag that
 * turns true right after the first composition drives both the staggered entry animation and the
 * one-time automatic start of the scan. Device lookups that throw show "未知" instead, and the
 * version name falls back to "1.0.9". The helper composables draw the announcement, a two-column
 * info grid, a pulsing scan button and an app-info card whose clock ticks every second.
 */
package com.torsatec.ui.screens

import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torsatec.R
import com.torsatec.TorsaTecApp
import theme.AppColors
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(onAboutClick: () -> Unit, onStartScan: () -> Unit) {
    val scroll = rememberScrollState()
    val ctx = LocalContext.current
    // Starting false means the first frame composes every StaggeredItem hidden, so the change to
    // true plays their enter transitions; an AnimatedVisibility that starts visible shows no enter
    // animation.
    val entered = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { entered.value = true }
    // The cast throws unless the application class is TorsaTecApp, because the auto-scan flag
    // lives there and must outlast this composable.
    val app = ctx.applicationContext as TorsaTecApp
    // This effect runs once `entered` turns true just after the first composition, so the scan
    // starts without a tap. The application's `autoScanStarted` limits it to one `onStartScan` call
    // per start of the app: Home shown again (back from Result, after a recreate) waits for a tap.
    LaunchedEffect(entered.value) {
        if (entered.value && !app.autoScanStarted) {
            // The flag is set before the callback, so any recomposition or re-entry caused by
            // starting the scan already finds it true.
            app.autoScanStarted = true
            onStartScan()
        }
    }
    // Each remember runs its lookup once while HomeScreen stays in composition, not again when
    // entered changes and HomeScreen recomposes.
    val model = remember { Build.MODEL }
    val kernel = remember {
        val v = try {
            // Reading the file can fail, and any exception turns v into null so the fallbacks
            // below take over.
            File("/proc/version").readText()
        } catch (e: Exception) {
            null
        }
        try {
            // Takes the first run of non-space characters after "Linux version ", so a text such
            // as "Linux version 5.10.43-abc (builder@host) ..." yields "5.10.43-abc"; with no
            // match it uses the os.version property, then "未知".
            val ver =
                v?.let { Regex("Linux version (\\S+)").find(it)?.groupValues?.getOrNull(1) }
                    ?: System.getProperty("os.version") ?: "未知"
            // A 45-character version keeps its first 30 characters plus "...", 33 in all, so it
            // fits the single-line card better.
            if (ver.length > 30) ver.take(30) + "..." else ver
        } catch (e: Exception) {
            "未知"
        }
    }
    val androidVer = remember { "Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})" }
    val securityPatch = remember {
        try {
            // Reflection on the static get(key, default), invoked with a null receiver; the second
            // string is the default, and any reflection failure lands in the catch.
            Class.forName("android.os.SystemProperties").getMethod(
                "get",
                String::class.java,
                String::class.java
            ).invoke(null, "ro.build.version.security_patch", "未知") as String
        } catch (e: Exception) {
            "未知"
        }
    }
    // SHA-256 of the first APK signing certificate, as upper-case hex
    val appSignature = remember {
        try {
            val pi = ctx.packageManager.getPackageInfo(
                ctx.packageName,
                PackageManager.GET_SIGNING_CERTIFICATES
            )
            // signingInfo can be null, and only the first signer is hashed even when several are
            // present.
            val signers = pi.signingInfo?.apkContentsSigners
            if (signers != null && signers.isNotEmpty()) {
                val md = MessageDigest.getInstance("SHA-256")
                // Each byte is formatted as two hex digits, so 0x0A gives "0a" and -1 gives "ff";
                // the 32-byte digest becomes 64 characters before uppercasing.
                md.digest(signers[0].toByteArray()).joinToString("") { "%02x".format(it) }
                    .uppercase()
            } else {
                "未知"
            }
        } catch (e: Exception) {
            "未知"
        }
    }

    // The status-bar inset padding comes before verticalScroll, so content scrolls under a fixed
    // top gap, while the horizontal padding sits inside the scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.screenBackground)
            .windowInsetsPadding(WindowInsets.statusBars)
            .verticalScroll(scroll)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        Spacer(Modifier.height(24.dp))
        // Delays rise by 80 ms per block (0, 80, 160, 240, 320), and each animation lasts 320 ms,
        // so the last block settles 640 ms after entry; the call here returns a function that is
        // invoked at once.
        StaggeredItem(entered.value, delayMs = 0) { HomeAboutRowContent(onAboutClick)() }
        Spacer(Modifier.height(16.dp))
        StaggeredItem(entered.value, delayMs = 80) { AnnouncementCard() }
        Spacer(Modifier.height(16.dp))
        StaggeredItem(entered.value, delayMs = 160) {
            DeviceInfoGrid(
                model,
                kernel,
                androidVer,
                securityPatch
            )
        }
        Spacer(Modifier.height(20.dp))
        StaggeredItem(entered.value, delayMs = 240) { ScanButton(onStartScan) }
        Spacer(Modifier.height(24.dp))
        StaggeredItem(entered.value, delayMs = 320) { AppInfoCard(appSignature) }
        Spacer(Modifier.height(100.dp))
    }
}

@Composable
fun StaggeredItem(visible: Boolean, delayMs: Int, content: @Composable () -> Unit) {
    // Fade and slide share the same tween, so they start and end together; the slide lambda
    // ignores the full height and always starts the content 30 pixels below its final place.
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(tween(320, delayMs)) + slideInVertically(
            tween(
                320,
                delayMs
            )
        ) { 30 }
    ) { content() }
}

@Composable
fun AnnouncementCard() {
    val ctx = LocalContext.current
    // versionName may be null and any Throwable is caught; both cases end at "1.0.9". Without
    // remember, the lookup runs again on every recomposition.
    val vn = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    } catch (_: Throwable) {
        null
    } ?: "1.0.9"
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, shape, ambientColor = AppColors.cardBackground, spotColor = AppColors.cardBackground)
            .clip(shape)
            .background(AppColors.cardBackground)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Image(
                painterResource(R.drawable.app_icon),
                "应用图标",
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    "公告",
                    fontSize = 15.sp,
                    color = AppColors.textPrimary,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    "小骨检测 v$vn 环境安全检测工具",
                    fontSize = 13.sp,
                    color = AppColors.textSecondary
                )
            }
        }
    }
}

@Composable
fun AppInfoCard(appSignature: String) {
    val ctx = LocalContext.current
    // Same lookup as in AnnouncementCard, and it reruns every second here, because reading
    // currentTime below recomposes this whole function on each tick.
    val versionName = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
    } catch (_: Throwable) {
        null
    } ?: "1.0.9"
    val shape = RoundedCornerShape(16.dp)
    // Formatted at once, so the first frame shows the time instead of waiting for the first tick.
    val currentTime = remember {
        mutableStateOf(
            SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            ).format(Date())
        )
    }
    LaunchedEffect(Unit) {
        // The loop ends only when the card leaves composition: LaunchedEffect cancels its
        // coroutine, and delay is where the cancellation takes effect.
        while (true) {
            delay(1000)
            currentTime.value = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            ).format(Date())
        }
    }
    val rows = listOf(
        Pair("当前时间", currentTime.value),
        Pair("APP", "小骨检测"),
        Pair("应用版本", versionName),
        Pair("应用签名", appSignature)
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, shape, ambientColor = AppColors.cardBackground, spotColor = AppColors.cardBackground)
            .clip(shape)
            .background(AppColors.cardBackground)
            .padding(20.dp)
    ) {
        Column {
            // Each Pair is destructured into the label and the value shown on its row.
            rows.forEachIndexed { index, (label, value) ->
                Row(
                    modifier = Modifier.padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "$label：",
                        fontSize = 16.sp,
                        color = AppColors.textSecondary,
                        fontWeight = FontWeight.Medium
                    )
                    // weight(1f) lets the value take the rest of the row and wrap onto more lines,
                    // so the 64-character signature wraps instead of pushing the label aside.
                    Text(
                        text = value,
                        modifier = Modifier.weight(1f),
                        fontSize = 15.sp,
                        color = AppColors.textPrimary
                    )
                }
                // Dividers go only between rows: four rows give three dividers and none after the
                // last.
                if (index < rows.size - 1) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(0.5.dp)
                            .background(Color(0xFFEEEEEE))
                    )
                }
            }
        }
    }
}

@Composable
fun DeviceInfoGrid(
    model: String,
    kernel: String,
    androidVer: String,
    securityPatch: String
) {
    val entries = listOf(
        Pair("型号", model),
        Pair("内核", kernel),
        Pair("系统版本", androidVer),
        Pair("安全补丁", securityPatch)
    )
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // chunked(2) turns the four entries into rows [型号, 内核] and [系统版本, 安全补丁]; with an odd
        // count, the last row would hold one card that fills the full width through its weight.
        entries.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { (label, value) ->
                    DeviceInfoCard(
                        label,
                        value,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

@Composable
fun DeviceInfoCard(label: String, value: String, modifier: Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .shadow(1.dp, shape, ambientColor = AppColors.cardBackground, spotColor = AppColors.cardBackground)
            .clip(shape)
            .background(AppColors.cardBackground)
            .padding(horizontal = 14.dp, vertical = 12.dp)
    ) {
        Column {
            Text(label, fontSize = 13.sp, color = AppColors.textTertiary)
            Spacer(Modifier.height(4.dp))
            // maxLines = 1 cuts off longer values; the kernel text is already limited to 33
            // characters before it gets here.
            Text(
                value,
                fontSize = 15.sp,
                color = AppColors.textPrimary,
                fontWeight = FontWeight.Medium,
                maxLines = 1
            )
        }
    }
}

@Composable
fun ScanButton(onClick: () -> Unit) {
    val shape = RoundedCornerShape(28.dp)
    // The animation runs from 0 to 1 and back forever, 1000 ms each way, and reading pulse.value
    // below recomposes the button on every frame.
    val pulse = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        pulse.animateTo(1f, infiniteRepeatable(tween(1000), RepeatMode.Reverse))
    }
    // One interaction source feeds both clickable and the press state; indication = null removes
    // the ripple, so the scale change is the only press feedback.
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val press = remember { Animatable(1f) }
    // Each change of pressed restarts the effect and cancels the running animation, so the button
    // shrinks toward 96% while held and returns to full size on release.
    LaunchedEffect(pressed) { press.animateTo(if (pressed) 0.96f else 1f) }
    // The shadow alpha spans 0.2 to 0.5 and the elevation 6 to 10 dp; at pulse 0.5 they are 0.35
    // and 8 dp.
    val shadowAlpha = 0.2f + pulse.value * 0.3f
    val shadowElevation = (6 + pulse.value * 4).dp
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // The scale is applied in the graphics layer before the shadow and clip, so the
                // whole button, shadow included, shrinks around its center without changing
                // layout.
                scaleX = press.value; scaleY = press.value
            }
            .shadow(
                shadowElevation,
                shape,
                spotColor = AppColors.accentStart.copy(alpha = shadowAlpha)
            )
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(AppColors.accentStart, AppColors.accentEnd)))
            .clickable(interactionSource = src, indication = null, onClick = onClick)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "开始检测",
            fontSize = 18.sp,
            color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
}
