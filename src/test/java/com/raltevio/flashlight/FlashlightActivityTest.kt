/*
 * Robolectric tests that drive FlashlightActivity against a shadowed CameraManager holding camera
 * "0", and check the torch state, the button image, the ad request, the camera permission flow and
 * the older Camera path. Each test builds a fresh activity through the full create-start-resume
 * setup, taps the button, then reads the torch mode from the shadow and the drawable's source
 * resource id.
 */
package com.raltevio.flashlight

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.os.Build
import android.widget.ImageButton
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics.newCameraCharacteristics
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FlashlightActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared by every test; the Before method adds camera "0" to it so that launch finds a camera
     * to turn on.
     */
    private val cameras = shadowOf(app.getSystemService(CameraManager::class.java))

    @Before
    fun addCamera() = cameras.addCamera("0", newCameraCharacteristics())

    private fun launch() = Robolectric.buildActivity(FlashlightActivity::class.java).setup().get()

    private fun FlashlightActivity.button() = findViewById<ImageButton>(R.id.flonBtn)

    /**
     * Yields the resource id the button's current drawable was made from, so image checks compare
     * plain R.drawable ids.
     */
    private fun FlashlightActivity.image() = shadowOf(button().drawable).createdFromResId

    @Test
    fun opensInPortraitWithTorchOnAndAdRequested() {
        val activity = launch()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(cameras.getTorchMode("0"))
        assertEquals(R.drawable.onn_n, activity.image())
        assertNotNull(activity.findViewById<AdView>(R.id.adView).request)
    }

    @Test
    fun tapSwitchesTorchOffThenOn() {
        val activity = launch()
        activity.button().performClick()
        assertFalse(cameras.getTorchMode("0"))
        assertEquals(R.drawable.off_n, activity.image())
        activity.button().performClick()
        assertTrue(cameras.getTorchMode("0"))
        assertEquals(R.drawable.onn_n, activity.image())
    }

    @Test
    fun missingPermissionIsAskedForAndItsAnswerHandled() {
        val activity = launch()
        activity.button().performClick()
        // The first tap turns the torch off; with camera "0" gone, the second tap is expected to
        // ask for CAMERA with request code 200 while the image stays off_n.
        cameras.removeCamera("0")
        activity.button().performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(200, request.requestCode)
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        assertEquals(R.drawable.off_n, activity.image())

        // A denial and an empty result array, which Android delivers when the request is
        // interrupted, must each show the same toast; the reset ensures the toast read back came
        // from this call.
        for (answer in listOf(intArrayOf(PackageManager.PERMISSION_DENIED), intArrayOf())) {
            ShadowToast.reset()
            activity.onRequestPermissionsResult(200, request.requestedPermissions, answer)
            assertEquals("Permission access denied", ShadowToast.getTextOfLatestToast())
        }

        // The camera is restored and the permission granted first, so a granted answer can turn
        // the torch on again.
        cameras.addCamera("0", newCameraCharacteristics())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(200, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(cameras.getTorchMode("0"))
        assertEquals(R.drawable.onn_n, activity.image())
    }

    @Test
    fun olderDevicesUseTheLegacyCamera() {
        val sdk = Build.VERSION.SDK_INT
        // Forcing SDK level 22 sends the activity down the android.hardware.Camera path; the
        // finally block restores the real value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 22)
        try {
            val screen = Robolectric.buildActivity(FlashlightActivity::class.java).setup()
            val activity = screen.get()
            val camera = activity.legacyCamera!!
            assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
            assertTrue(shadowOf(camera).isPreviewing)
            assertEquals(R.drawable.onn_n, activity.image())

            activity.button().performClick()
            assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.parameters.flashMode)
            assertFalse(shadowOf(camera).isPreviewing)
            assertEquals(R.drawable.off_n, activity.image())

            // Running pause, stop and destroy must release the legacy camera.
            screen.pause().stop().destroy()
            assertTrue(shadowOf(camera).isReleased)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
