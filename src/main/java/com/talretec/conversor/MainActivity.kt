/*
 * Hosts the whole Compose UI inside one FragmentActivity and publishes the live instance through a
 * weak static reference that other code reads with getInstance. onCreate registers the instance
 * before anything else, and onDestroy withdraws it.
 */
package com.talretec.conversor

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.talretec.conversor.ui.theme.ConversorTheme
import java.lang.ref.WeakReference

/**
 * A FragmentActivity, because BiometricPrompt needs one; getInstance hands the running activity to
 * BiometricHelper.
 */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Weak, so the companion never keeps a destroyed activity in memory.
        current = WeakReference(this)
        enableEdgeToEdge()
        // The conversion notification needs this permission from API 33 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
        setContent { ConversorTheme { ConversorNavHost() } }
    }

    override fun onDestroy() {
        // Cleared only when it still points at this instance, so a newer activity that already
        // registered keeps its reference.
        if (current?.get() === this) current = null
        super.onDestroy()
    }

    companion object {
        private var current: WeakReference<MainActivity>? = null

        fun getInstance(): MainActivity? = current?.get()
    }
}
