package com.talretec.conversor

import androidx.compose.runtime.MutableState

/**
 * Applies a successful update-check result to the dialog's shared state. It copies the server's
 * version name, changelog and download URL, then marks the check as finished.
 */
fun versionDialogCheckSuccess(
    serverVersionName: String,
    serverChangelog: String,
    serverApkUrl: String,
    serverVersionCode: Int,
    appVersionCode: Int,
    serverVersion: MutableState<String>,
    changelog: MutableState<String>,
    apkUrl: MutableState<String>,
    hasUpdate: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    checkedOnce: MutableState<Boolean>
) {
    serverVersion.value = serverVersionName
    changelog.value = serverChangelog
    apkUrl.value = serverApkUrl
    // An update exists only when the server code is strictly greater. For example, server 12
    // against app 12 gives false.
    hasUpdate.value = serverVersionCode > appVersionCode
    checking.value = false
    checkedOnce.value = true
}
