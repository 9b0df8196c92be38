// Robolectric host stand-in: the Application every test and the launcher run under (robolectric.properties).
// It installs the software "AndroidKeyStore" provider before the app's code runs, as a device has it, and
// empties FileProvider's static cache of folder roots, which would otherwise still point at the data
// folders of the previous test run in this JVM (a new app process starts with it empty).
package com.talretec.conversor.host

import android.app.Application
import androidx.core.content.FileProvider
import java.security.Security

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.getProvider("AndroidKeyStore")?.let { Security.removeProvider(it.name) }
        Security.addProvider(SoftwareAndroidKeyStore())
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }
}
