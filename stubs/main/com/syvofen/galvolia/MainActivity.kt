/*
 * Placeholder for the app's start activity while src/main/java/.../MainActivity.kt waits for the
 * start issue (it needs the store host): LiveService and LiveFloatService open the app with
 * MainActivity::class.java. Delete this file when MainActivity.kt joins the build.
 */
package com.syvofen.galvolia

import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity()
