/*
 * Drives ModuleRescue under Robolectric against a file tree rooted at SU_ROOT, with target/su-root
 * as the fallback. The tree's data/adb folder is wiped when the test object is built, so each run
 * starts empty. One test walks the steps in order: a rescue notice is read from the
 * device-protected folder and marked seen, then restore levels rewrite module files and state,
 * then the diagnostics archive is built.
 */
package com.syvofen.galvolia.inject

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Module rescue: the notice, restore and the diagnostics pull, through the su stand-in (stubs/bin/su). */
@RunWith(RobolectricTestRunner::class)
class ModuleRescueTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Deleting at field initialisation means leftovers from an earlier run cannot satisfy the
     * module checks.
     */
    private val adb = File(System.getenv("SU_ROOT") ?: "target/su-root", "data/adb").apply { deleteRecursively() }

    @Test
    fun noticeRestoreAndDiagnostics() {
        // no injection service is connected: the mode comes from state.txt
        MicInjector::class.java.getDeclaredField("service").apply { isAccessible = true }.set(MicInjector, null)
        val de = ModuleRescue.deDir(app).apply { mkdirs() }
        File(de, "RESCUE.txt").writeText("time=01-02 03:04\nepoch=7\nmode=soft\nreason=bootloop\nmanager=ksu\n")
        File(de, "state.txt").writeText("mode=soft\n")
        // markSeen hides the notice for that epoch, while epoch 8 shows again with reason
        // "unknown" because its file has none.
        val r = ModuleRescue.pending(app)!!
        assertEquals(7L to "bootloop", r.epoch to r.reason)
        ModuleRescue.markSeen(app, r)
        assertNull(ModuleRescue.pending(app))
        File(de, "RESCUE.txt").writeText("epoch=8\nmode=hard\n")
        assertEquals("unknown", ModuleRescue.pending(app)?.reason)

        // restore: no module installed, then each level in turn
        assertEquals(null to "MM_NOMOD", ModuleRescue.restore(ModuleRescueInfo.Kind.ALL))
        val mod = File(adb, "modules/micmask_privapp").apply { mkdirs() }
        File(mod, "skip_mount").createNewFile(); File(mod, "zygisk.off").mkdir()
        val state = File(adb, "micmask/diag/state").apply { parentFile!!.mkdirs(); writeText("mode=hard\nfail=3\n") }
        // PRIV gives "partial" and ZYG "normal"; the state file's fail count is reset, zygisk.off
        // becomes zygisk and skip_mount is removed.
        assertEquals("partial", ModuleRescue.restore(ModuleRescueInfo.Kind.PRIV).first)
        assertEquals("normal", ModuleRescue.restore(ModuleRescueInfo.Kind.ZYG).first)
        assertEquals("mode=normal\nfail=0\n", state.readText())
        assertTrue(File(mod, "zygisk").isDirectory && !File(mod, "skip_mount").exists())

        // diagnostics: a tar.gz of the listed folders; none of them there gives null and no file
        val out = File(app.cacheDir, "diag.tar.gz")
        // The archive is listed with the system tar; once the folders are deleted, pullFull
        // returns null and removes the old file.
        assertEquals(out, ModuleRescue.pullFull(out))
        val list = ProcessBuilder("tar", "-tzf", out.path).start().inputStream.bufferedReader().readLines()
        assertTrue(list.toString(), "micmask/diag/state" in list)
        File(adb, "micmask").deleteRecursively()
        assertNull(ModuleRescue.pullFull(out))
        assertFalse(out.exists())
    }
}
