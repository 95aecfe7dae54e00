/*
 * Files that another app shared with us or asked us to open. MainActivity puts their URIs here from
 * ACTION_SEND, ACTION_SEND_MULTIPLE and ACTION_VIEW; the store host shows them in the
 * "打开分享的文件" dialog while the list is not empty, and emptying it closes the dialog.
 */
package com.syvofen.galvolia

import android.net.Uri
import androidx.compose.runtime.mutableStateOf

// 外部应用分享/打开的文件
object SharedIn {
    val uris = mutableStateOf<List<Uri>>(emptyList())
}
