// Robolectric host stand-in: the Application every test and the launcher run under (robolectric.properties).
// It installs the software "AndroidKeyStore" provider before the app's code runs, as a device has it.
package com.talretec.conversor.host

import android.app.Application
import java.security.Security

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.getProvider("AndroidKeyStore")?.let { Security.removeProvider(it.name) }
        Security.addProvider(SoftwareAndroidKeyStore())
    }
}
