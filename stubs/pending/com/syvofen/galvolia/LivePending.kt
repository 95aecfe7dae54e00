/*
 * TEMPORARY, not a stand-in: the members of LiveService and LiveFloatService that VoiceStoreModel
 * reads, until the live issue (8) brings LiveService.kt and LiveFloatService.kt into the build.
 * Then delete this folder and its <source>stubs/pending</source> line in pom.xml. Nothing runs
 * live here, so both report not running and toggle does nothing.
 */
package com.syvofen.galvolia

import android.content.Context

class LiveService {
    companion object {
        @Volatile var starting = false; private set
        @Volatile var running = false; private set
    }
}

class LiveFloatService {
    companion object {
        @Volatile var running = false; private set
        fun toggle(ctx: Context, on: Boolean) {}
    }
}
