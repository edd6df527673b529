/*
 * Identifies the device, vendor and OS the app runs on from android.os.Build fields, reflection
 * and the screen configuration. Every check is stateless and can be called in any order. Most wrap
 * their work in try/catch, log failures under LOG_TAG, and return an empty string or false instead
 * of throwing. Vendor checks lowercase the values and match substrings, so case never matters. The
 * two HarmonyOS checks use reflection and swallow any Throwable without logging.
 */
package com.bradaro.qidu.utils

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * 设备相关工具类
 */
object DeviceUtils {
    private const val LOG_TAG = "DeviceUtils"

    /**
     * 获取设备型号
     * android.os.Build.MODEL
     */
    fun getDeviceModel(): String {
        // Trimming removes surrounding whitespace, so later substring checks see the bare model; a
        // failure yields an empty string, which isDevice treats as no match.
        return try {
            Build.MODEL.trim()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "获取设备型号失败", e)
            ""
        }
    }

    /**
     * 获取设备厂商
     * android.os.Build.MANUFACTURER
     */
    fun getManufacturer(): String {
        return try {
            Build.MANUFACTURER.trim()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "获取设备厂商信息失败", e)
            ""
        }
    }

    /**
     * 获取系统版本
     */
    fun getSystemVersion(): String {
        // Unlike the checks below, neither version getter catches exceptions.
        return Build.VERSION.RELEASE
    }

    /**
     * 获取Android SDK版本
     */
    fun getAndroidSDKVersion(): Int {
        return Build.VERSION.SDK_INT
    }

    /**
     * 是否为指定设备
     * 
     * @param devices 需要匹配的设备名称，如"MI 2","MI 3".不区分大小写
     * @return Boolean 是否为指定设备
     */
    fun isDevice(vararg devices: String): Boolean {
        return try {
            val deviceModel = getDeviceModel()
            // No arguments, or an empty model, always answers false rather than matching
            // everything.
            if (devices.isEmpty() || deviceModel.isEmpty()) {
                false
            } else {
                // Matching is by substring, so passing "MI 2" also matches a model reported as "mi
                // 2s".
                devices.any { deviceModel.contains(it, ignoreCase = true) }
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测特定设备失败", e)
            false
        }
    }

    /**
     * 检查是否是HTC设备
     */
    fun isHTC(): Boolean {
        return try {
            // getManufacturer already catches its own errors, so this catch only guards the
            // lowercase and contains steps.
            val manufacturer = getManufacturer().lowercase()
            manufacturer.contains("htc")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测HTC设备失败", e)
            false
        }
    }

    /**
     * 检查是否是鸿蒙系统
     */
    fun isHarmonyOS(): Boolean {
        return try {
            // A missing class throws ClassNotFoundException, which the Throwable catch turns into
            // false.
            val buildExClass = Class.forName("com.huawei.system.BuildEx")
            // getOsBrand is invoked as a static method, so the receiver passed is ignored, and its
            // result is compared case-insensitively with "Harmony".
            val osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass)
            "Harmony".equals(osBrand.toString(), ignoreCase = true)
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 检查是否是鸿蒙3.0以上系统
     */
    fun isHarmonyOS3(): Boolean {
        return try {
            val clz = Class.forName("android.os.Build")
            // Reflection reaches the private static getString(String) on Build, with setAccessible
            // lifting the access check.
            val method = clz.getDeclaredMethod("getString", String::class.java)
            method.isAccessible = true
            val apiVersion = method.invoke(null, "hw_sc.build.os.apiversion") as String
            // The property is parsed as a decimal int, so "9" gives true and "7" false; a missing
            // method, a null value or non-numeric text throws and ends in false.
            apiVersion.toInt() >= 8
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * 检查是否是华为/荣耀设备
     */
    fun isHuawei(): Boolean {
        return try {
            val brand = Build.BRAND.lowercase()
            val manufacturer = Build.MANUFACTURER.lowercase()
            
            // Only brand and manufacturer decide the result. Honor devices are counted as Huawei.
            brand.contains("huawei") || brand.contains("honor") ||
                manufacturer.contains("huawei") || manufacturer.contains("honor")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测华为设备失败", e)
            false
        }
    }

    /**
     * 检查是否是三星设备
     */
    fun isSamsung(): Boolean {
        return try {
            val manufacturer = getManufacturer().lowercase()
            manufacturer.contains("samsung")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测三星设备失败", e)
            false
        }
    }

    /**
     * 检查是否是小米设备
     */
    fun isXiaomi(): Boolean {
        return try {
            val brand = Build.BRAND.lowercase()
            val manufacturer = Build.MANUFACTURER.lowercase()
            // The model is checked as well as brand and manufacturer.
            val model = Build.MODEL.lowercase()
            
            brand.contains("xiaomi") || brand.contains("redmi") ||
                manufacturer.contains("xiaomi") ||
                model.contains("mi ") || model.contains("redmi")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测小米设备失败", e)
            false
        }
    }

    /**
     * 检查是否是OPPO设备
     */
    fun isOppo(): Boolean {
        return try {
            val brand = Build.BRAND.lowercase()
            val manufacturer = Build.MANUFACTURER.lowercase()
            
            // OnePlus brands or manufacturers are also reported as OPPO.
            brand.contains("oppo") || brand.contains("oneplus") ||
                manufacturer.contains("oppo") ||
                manufacturer.contains("oneplus")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测OPPO设备失败", e)
            false
        }
    }

    /**
     * 检查是否是Vivo设备
     */
    fun isVivo(): Boolean {
        return try {
            val brand = Build.BRAND.lowercase()
            val manufacturer = Build.MANUFACTURER.lowercase()
            
            // iQOO brands or manufacturers are also reported as Vivo.
            brand.contains("vivo") || brand.contains("iqoo") ||
                manufacturer.contains("vivo") ||
                manufacturer.contains("iqoo")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测VIVO设备失败", e)
            false
        }
    }

    /**
     * 检查是否是平板设备
     */
    fun isTablet(context: Context): Boolean {
        return try {
            // The mask keeps only the screen-size bits, so a large or extra-large screen counts as
            // a tablet whatever the other layout flags are.
            val screenLayout = context.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK
            screenLayout >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测平板设备失败", e)
            false
        }
    }

    /**
     * 检查是否是中兴设备
     */
    fun isZte(): Boolean {
        return try {
            // This check looks at the model string only, not at the manufacturer.
            val model = getDeviceModel().lowercase()
            model.contains("zte")
        } catch (e: Exception) {
            Log.e(LOG_TAG, "检测中兴设备失败", e)
            false
        }
    }
}
