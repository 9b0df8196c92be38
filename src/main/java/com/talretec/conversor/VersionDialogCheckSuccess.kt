package com.talretec.conversor

import androidx.compose.runtime.MutableState

fun versionDialogCheckSuccess(
    sv: String,
    cl: String,
    au: String,
    svc: Int,
    appVersionCode: Int,
    serverVersion: MutableState<String>,
    changelog: MutableState<String>,
    apkUrl: MutableState<String>,
    hasUpdate: MutableState<Boolean>,
    checking: MutableState<Boolean>,
    checkedOnce: MutableState<Boolean>
) {
    serverVersion.value = sv
    changelog.value = cl
    apkUrl.value = au
    // An update is offered only when the server code is strictly greater; an equal code means
    // none.
    hasUpdate.value = svc > appVersionCode
    checking.value = false
    checkedOnce.value = true
}
