/*
 * Checks DeviceUtils against faked device identities under Robolectric. Each test sets Build
 * fields through ShadowBuild, or screen qualifiers through RuntimeEnvironment, and then asserts
 * what the utility reports.
 */
package com.bradaro.qidu.utils

import android.os.Build
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    /**
     * Sets all three identity fields together, so that no loop case keeps a field left over from
     * the case before it.
     */
    private fun device(brand: String, manufacturer: String, model: String) {
        ShadowBuild.setBrand(brand)
        ShadowBuild.setManufacturer(manufacturer)
        ShadowBuild.setModel(model)
    }

    @Test
    fun reportsTheDevice() {
        // The padding shows that the model and the manufacturer are expected back trimmed.
        device("google", " Google ", " Pixel 8 ")
        ShadowBuild.setVersionRelease("15")
        assertEquals("Pixel 8", DeviceUtils.getDeviceModel())
        assertEquals("Google", DeviceUtils.getManufacturer())
        assertEquals("15", DeviceUtils.getSystemVersion())
        assertEquals(Build.VERSION.SDK_INT, DeviceUtils.getAndroidSDKVersion())
    }

    @Test
    fun eachBrandIsToldApart() {
        val checks = mapOf("htc" to DeviceUtils::isHTC, "huawei" to DeviceUtils::isHuawei,
            "samsung" to DeviceUtils::isSamsung, "xiaomi" to DeviceUtils::isXiaomi, "oppo" to DeviceUtils::isOppo,
            "vivo" to DeviceUtils::isVivo, "zte" to DeviceUtils::isZte)
        // Each row is brand, manufacturer and model. The HONOR, OnePlus, iQOO and generic rows
        // expect a match found from the manufacturer or the model, or a sub-brand mapped to its
        // parent.
        val devices = listOf(
            Triple("htc", "HTC", "U12+") to "htc",
            Triple("HONOR", "HONOR", "Magic 5") to "huawei",
            Triple("generic", "HUAWEI", "P60") to "huawei",
            Triple("samsung", "samsung", "SM-S918B") to "samsung",
            Triple("Redmi", "Xiaomi", "23049RAD8C") to "xiaomi",
            Triple("generic", "generic", "MI 9") to "xiaomi",
            Triple("OnePlus", "OnePlus", "CPH2449") to "oppo",
            Triple("generic", "iQOO", "I2220") to "vivo",
            Triple("generic", "generic", "ZTE A2023") to "zte",
            Triple("google", "Google", "Pixel 8") to null,
        )
        for ((build, expected) in devices) {
            device(build.first, build.second, build.third)
            // The set of predicates that answer true must be exactly the expected name, or empty
            // for Google. A device claimed by two brands therefore fails.
            assertEquals(build.toString(), checks.filterValues { it() }.keys, setOfNotNull(expected))
        }
    }

    @Test
    fun isDeviceMatchesAPartOfTheModelIgnoringCase() {
        device("Xiaomi", "Xiaomi", "Xiaomi MI 2S")
        // "mi 2" occurs in "Xiaomi MI 2S" once case is ignored, and one matching name is enough.
        assertTrue(DeviceUtils.isDevice("MI 3", "mi 2"))
        assertFalse(DeviceUtils.isDevice("MI 3"))
        // With no names given, nothing can match.
        assertFalse(DeviceUtils.isDevice())
    }

    @Test
    fun harmonyChecksAreFalseOnPlainAndroid() {
        assertFalse(DeviceUtils.isHarmonyOS())
        assertFalse(DeviceUtils.isHarmonyOS3())
    }

    @Test
    fun tabletsAreLargeScreens() {
        val sizes = mapOf("small" to false, "normal" to false, "large" to true, "xlarge" to true)
        for ((size, tablet) in sizes) {
            // Each qualifier sets the screen size. Only large and xlarge count as tablets.
            RuntimeEnvironment.setQualifiers(size)
            assertEquals(size, tablet, DeviceUtils.isTablet(RuntimeEnvironment.getApplication()))
        }
    }
}
