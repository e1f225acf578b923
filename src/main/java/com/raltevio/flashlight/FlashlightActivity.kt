/*
 * Drives the device flashlight from one image button, picking at startup between the camera2 torch
 * call on API 23 and up and the legacy Camera flash mode below it. The torchState field holds
 * whether the torch is on, and both click paths, the permission callback and the button image
 * follow it. Once the layout and ad banner are set up, the button is clicked in code so the torch
 * starts on. On API 23 and up, a failed torch call with CAMERA permission missing leads to a
 * permission request, and a grant clicks the button again. The legacy camera is opened on the
 * first tap and held until onDestroy.
 */
package com.raltevio.flashlight

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.Toast

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

/**
 * Needed because android.hardware.Camera and its Parameters are deprecated APIs used on the pre-23
 * path.
 */
@Suppress("DEPRECATION")

class FlashlightActivity : AppCompatActivity() {
    
    /**
     * 0 means off and 1 means on; it changes only after the camera call and the image swap
     * succeed, so a throw leaves the old value for the next tap.
     */
    var torchState: Int = 0
    // Set to 1 once attaching a preview texture to the legacy camera has failed
    var previewTextureFailed: Int = 0
    // The legacy camera, opened on the first tap below API 23 and released when the screen is destroyed
    var legacyCamera: Camera? = null
    
    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_flashlight)

        // Initialised before the banner below requests an ad.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")

        val adView = findViewById<AdView>(R.id.adView)
        adView.loadAd(AdRequest.Builder().build())


        // CameraManager.setTorchMode exists only from API 23, so older devices fall through to the
        // legacy Camera branch.
        if (Build.VERSION.SDK_INT >= 23) {
            val cameraManager = this.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Only the first camera id the system reports is used for the torch.
            val cameraId = cameraManager.cameraIdList[0]

            findViewById<ImageButton>(R.id.flonBtn).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (torchState == 0) {
                        try {
                            cameraManager.setTorchMode(cameraId, true)
                            findViewById<ImageButton>(R.id.flonBtn).setImageResource(R.drawable.onn_n)
                            torchState = 1
                        } catch (e: Exception) {
                            torchState = 0
                            try {
                                // The retry runs only when permission is already granted;
                                // otherwise the request goes out, and onRequestPermissionsResult
                                // clicks the button again after a grant.
                                if (ContextCompat.checkSelfPermission(this@FlashlightActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                                    requestCameraPermission()
                                else {
                                    cameraManager.setTorchMode(cameraId, true)
                                    findViewById<ImageButton>(R.id.flonBtn).setImageResource(R.drawable.onn_n)
                                    torchState = 1
                                }
                            } catch (e: Exception) {
                            }
                        }
                    } else {
                        try {
                            cameraManager.setTorchMode(cameraId, false)
                            findViewById<ImageButton>(R.id.flonBtn).setImageResource(R.drawable.off_n)
                            torchState = 0
                        } catch (e: Exception) {
                            // torchState stays 1 on failure, so the next tap tries to switch off again.
                            try {
                                if (ContextCompat.checkSelfPermission(this@FlashlightActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                                    requestCameraPermission() else {
                                    cameraManager.setTorchMode(cameraId, false)
                                    findViewById<ImageButton>(R.id.flonBtn).setImageResource(R.drawable.off_n)
                                    torchState = 0
                                }
                            } catch (e: Exception) {
                            }

                        }
                    }
                }
            })

        } else {
            // Kept as a captured local so the parameters read on the first tap are reused by every
            // later tap through the listener closure.
            var legacyParameters: Camera.Parameters? = null
            try {
                findViewById<ImageButton>(R.id.flonBtn).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        try {
                            // The camera and its parameters are fetched once; later taps reuse
                            // them until onDestroy releases the camera.
                            if (legacyCamera == null) {
                                legacyCamera = Camera.open()
                                legacyParameters = legacyCamera!!.getParameters()
                            }
                            if (torchState == 0) {
                                legacyParameters!!.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                                legacyCamera!!.setParameters(legacyParameters)
                                // The texture is attached before startPreview on each switch-on.
                                // After one failure the flag stays 1, so later taps skip the
                                // attempt and start the preview without a texture.
                                if (previewTextureFailed == 0) {
                                    try {
                                        legacyCamera!!.setPreviewTexture(SurfaceTexture(0))
                                    } catch (e: Exception) {
                                        previewTextureFailed = 1
                                    }
                                }
                                legacyCamera!!.startPreview()
                                findViewById<ImageButton>(R.id.flonBtn).setImageResource(R.drawable.onn_n)
                                torchState = 1
                            } else {
                                // Switching off sets the flash mode off before stopping the
                                // preview, and the camera stays open for the next tap.
                                legacyParameters!!.flashMode = Camera.Parameters.FLASH_MODE_OFF
                                legacyCamera!!.setParameters(legacyParameters)
                                findViewById<ImageButton>(R.id.flonBtn).setImageResource(R.drawable.off_n)
                                legacyCamera!!.stopPreview()
                                torchState = 0
                            }
                        } catch (e: Exception) {
                        }
                    }
                })
            } catch (e: Exception) {
            }
        }
        // Simulated tap so the torch switches on as soon as the screen opens; torchState is still 0
        // here.
        findViewById<ImageButton>(R.id.flonBtn).performClick()
    }

    override fun onDestroy() {
        // On API 23 and up legacyCamera is never assigned, so this does nothing there.
        legacyCamera?.release()
        super.onDestroy()
    }

    /**
     * Request code sent with the CAMERA request and checked in onRequestPermissionsResult to match
     * the reply.
     */
    private val CAM_PERM = 200

    private fun requestCameraPermission() {
        ActivityCompat.requestPermissions(this@FlashlightActivity, arrayOf(Manifest.permission.CAMERA), CAM_PERM)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CAM_PERM) {
            // An empty grantResults array counts as a denial and shows the toast.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Tap again once access is granted; the failed attempt left torchState at 0, so this
                // turns the torch on.
                findViewById<ImageButton>(R.id.flonBtn).performClick()
            } else
                Toast.makeText(this@FlashlightActivity, "Permission access denied", Toast.LENGTH_LONG).show()
        }
    }
}
