package com.syvofen.galvolia

import android.os.Process
import galvolia.core.CpuPolicy
import galvolia.core.CpuTopology
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs that log through L or need a Context: CPU pinning on a fake /proc, the external-dir check, pth install. */
@RunWith(RobolectricTestRunner::class)
class HostJobsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun tmp() = Files.createTempDirectory("t").toFile()
    private fun log() = L.file?.readText().orEmpty()

    private fun task(root: File, tid: Int, comm: String, mask: String, tick: Long) = File(root, "$tid").apply {
        mkdirs(); File(this, "comm").writeText("$comm\n")
        File(this, "status").writeText("Name:\t$comm\nCpus_allowed_list:\t$mask\n")
        File(this, "stat").writeText("$tid ($comm) S " + (4..52).joinToString(" ") { if (it == 22) "$tick" else "0" })
    }

    @Test fun cpuPinTracksStagesAndSystemPoolHelpersOnProc() {
        L.init(ctx)
        val tasks = tmp()
        val me = Process.myTid()
        task(tasks, me, "rvc", "0-7", 5)
        // FAST needs the native affinity calls; without the library it stays SYSTEM and says why
        val fast = CpuPin(tasks)
        assertFalse(fast.configure(CpuPolicy.FAST, cores = listOf(7, 4)))
        fast.featureWorker { }
        assertFalse(fast.verified())
        assertTrue(fast.report(), fast.report().endsWith("issue=topology or affinity JNI unavailable"))
        assertThrows(IllegalStateException::class.java) { fast.configure(CpuPolicy.SYSTEM) }

        val pin = CpuPin(tasks)
        assertTrue(pin.configure(CpuPolicy.SYSTEM, inspectSystem = true))
        assertNull(pin.ortWorkers(true, 4))
        assertEquals(listOf(me).filter { it > 0 }, pin.synthWorker { pin.stageTids })
        assertTrue(pin.stageTids.isEmpty())
        assertTrue(log().contains("stage=syn persistent=true tid=$me mask=[0, 1, 2, 3, 4, 5, 6, 7]"))
        // the pool is created on a thread named with its tag; its helpers carry that name
        val pool = pin.synthPool(3) {
            val tag = Thread.currentThread().name
            task(tasks, 9001, tag, "0-3", 100); task(tasks, 9002, tag, "0-3", 101); Any()
        }
        assertEquals(listOf(9001, 9002), pin.helperTids(pool))
        assertEquals(emptyList<Int>(), pin.helperTids(Any()))
        assertTrue(pin.report(), pin.report().contains("verified=true activeStages=[] helpers=observed(system)[syn@9001=[0, 1, 2, 3]/syn@9002="))
        assertFalse(pin.verifyReleased())
        // a gone thread and a reused TID (new start tick) both release their helper
        File(tasks, "9001").deleteRecursively(); task(tasks, 9002, "other", "0-7", 999)
        assertTrue(pin.verifyReleased())
        pin.featurePool(3) { task(tasks, 9003, Thread.currentThread().name, "0-3", 7); Any() }
        assertTrue(pin.report().contains("helpers=partial(system)"))
        assertTrue(log().contains("RVC_AFFINITY pool=syn tag=mm-"))
        // with cpuinfo not describing every allowed CPU, the topology's fast set stands
        val layout = CpuTopology(null, setOf(1000, 1001, 1002), emptyList())
        assertEquals(layout.fast, CpuPin.bigCores(layout))
        assertEquals(emptyList<Int>(), CpuPin.legacyBigCores(layout))
    }

    @Test fun extDirCheckHintsOnceWhenTheDirRefusesWrites() {
        L.init(ctx)
        val dir = ctx.getExternalFilesDir(null)!!
        assertNull(ExtDirCheck.unwritable(dir)); assertNull(ExtDirCheck.unwritable(null))
        File(dir, ".mm-write-probe").mkdirs()            // a write then fails even as root
        assertTrue(ExtDirCheck.unwritable(dir)!!.isNotEmpty())
        val hint = ExtDirCheck.onAppStart(ctx)
        assertTrue(hint!!.startsWith("App 外部数据目录"))
        assertTrue(ctx.getSharedPreferences("ext_dir", 0).getBoolean("ext_unwritable_hinted", false))
        assertTrue(log().contains("外部数据目录不可写"))
        assertNull(ExtDirCheck.onAppStart(ctx))
    }

    private val voice = "v1"
    private fun staged(dir: File, name: String = "stage") = File(dir, name).apply {
        mkdirs(); PthInstall.suffixes.forEach { File(this, "$voice$it").writeText("new$it") }
    }

    @Test fun pthPublishMovesModelsInAndDropsExternalCopies() {
        val dir = tmp(); val ext = tmp()
        PthInstall.suffixes.forEach { File(ext, "$voice$it").writeText("old") }
        PthInstall.publish(dir, ext, staged(dir), voice)
        PthInstall.suffixes.forEach {
            assertEquals("new$it", File(dir, "$voice$it").readText()); assertFalse(File(ext, "$voice$it").exists())
        }
        assertEquals(setOf("v1_stream_qdq.onnx", "v1_stream_b50_qdq.onnx"), dir.list()!!.toSet())
        assertThrows(IllegalArgumentException::class.java) { PthInstall.publish(dir, ext, staged(dir), "../v") }
        assertThrows(IllegalArgumentException::class.java) { PthInstall.publish(dir, ext, staged(tmp()), voice) }
    }

    @Test fun pthRecoverFinishesOrDiscardsReadyTrees() {
        L.init(ctx)
        val dir = tmp(); val ext = tmp()
        val (first, second) = PthInstall.suffixes
        // an interrupted run: the first tier already moved in, the second still staged
        val ready = File(dir, ".pth-ready").apply { mkdirs(); File(this, "voice").writeText(voice) }
        File(dir, "$voice$first").writeText("a"); File(ready, "$voice$second").writeText("b")
        PthInstall.recover(dir, ext)
        assertFalse(ready.exists()); assertEquals("b", File(dir, "$voice$second").readText())
        // a staged first tier without the second, and a bad marker, are discarded
        ready.mkdirs(); File(ready, "voice").writeText(voice); File(ready, "$voice$first").writeText("x")
        PthInstall.recover(dir, ext)
        assertFalse(ready.exists()); assertEquals("a", File(dir, "$voice$first").readText())
        ready.mkdirs(); File(ready, "voice").writeText("a/b")
        val lines = mutableListOf<String>()
        PthInstall.recover(dir, ext, log = { lines += it })
        assertFalse(ready.exists()); assertTrue(lines.single().contains("无效（a/b）"))
        assertTrue(log().contains("ready 里缺这一档"))
    }

    @Test fun pthStaleExternalCopiesAreRecordedUntilTheyChange() {
        val dir = tmp(); val ext = tmp()
        val old = File(ext, "m.onnx").apply { writeText("old") }
        val lines = mutableListOf<String>()
        repeat(2) { PthInstall.dropExternal(dir, ext, "m.onnx", "pth 安装", { lines += it }) { throw IOException("busy") } }
        assertEquals(2, lines.size)
        assertEquals(1, File(dir, PthInstall.STALE).readLines().size)
        assertEquals(setOf("m.onnx"), PthInstall.staleExternal(dir, ext))
        old.writeText("changed!")
        assertEquals(emptySet<String>(), PthInstall.staleExternal(dir, ext))
        assertFalse(File(dir, PthInstall.STALE).exists())
    }

    @Test fun pthConvertOnceSharesOneRunAndItsFailure() {
        val runs = AtomicInteger(); val started = CountDownLatch(1); val go = CountDownLatch(1)
        val results = arrayOfNulls<String>(2)
        val first = Thread { results[0] = PthInstall.convertOnce("u", "n") { started.countDown(); go.await(); "out${runs.incrementAndGet()}" } }
        val second = Thread { results[1] = PthInstall.convertOnce("u", "n") { "other" } }
        first.start(); started.await(); second.start()
        while (second.state != Thread.State.WAITING) Thread.sleep(5)   // waiting on the first run
        go.countDown(); first.join(); second.join()
        assertEquals(listOf("out1", "out1"), results.toList()); assertEquals(1, runs.get())
        val e = IOException("bad")
        assertSame(e, assertThrows(IOException::class.java) { PthInstall.convertOnce("u", "n") { throw e } })
        assertEquals("again", PthInstall.convertOnce("u", "n") { "again" })
    }
}
