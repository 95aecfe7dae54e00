/*
 * Installs a converted set of voice models into an internal directory and removes their older
 * copies from an external directory. A staged directory is marked with its voice id and renamed in
 * one atomic step to `.pth-ready`. Each model is then moved out of it into the internal directory,
 * and the external copies are deleted. publish calls recover before and after that rename, and
 * recover can also be called alone to finish or discard a ready tree left by an interrupted run.
 * External copies that cannot be deleted are recorded in the STALE list under staleLock, and
 * staleExternal reads that list back.
 */
package com.syvofen.galvolia

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask

/**
 * 把已转换好的 pth 模型经由 `.pth-ready` 原子地装进内部目录，并清理外部目录里的旧副本。
 */
object PthInstall {

    /** 内部目录里的名单文件：记录删不掉的外部旧副本。 */
    const val STALE = ".ext-stale"

    /** 一组已转换模型的两档 qdq onnx 后缀。 */
    val suffixes = listOf(
        "_stream_qdq.onnx",
        "_stream_b50_qdq.onnx",
    )

    /**
     * Voice ids are letters, digits, underscores and hyphens only, so an id used in a file name
     * never contains a path separator.
     */
    private val voiceId = Regex("[\\p{L}\\p{N}_-]+")

    /**
     * 同一个（uri, name）的并发转换只真正执行一次：
     * 其后的调用者等待并领用先到者的结果；先到者抛了异常，它们也抛同一个异常。
     */
    private val active = ConcurrentHashMap<Pair<String, String>, FutureTask<String>>()

    /** 所有转换串行执行。 */
    private val conversion = Any()

    /** [STALE] 名单的读写都在这把锁上串行。 */
    private val staleLock = Any()

    /**
     * 转换 [work]：同一（uri, name）先到先转，其后的调用者直接领用其结果。
     */
    fun convertOnce(uri: String, name: String, work: () -> String): String {
        val key = uri to name
        // The task is built before the race; if putIfAbsent loses, this task is never run and work
        // is not called. The conversion lock makes even different keys convert one at a time.
        val task = FutureTask<String> { synchronized(conversion) { work() } }
        val winner = active.putIfAbsent(key, task)
        if (winner != null) return awaitTask(winner)   // 已有人在转这同一个（uri, name）
        try {
            // Runs in the caller's thread, and any exception is kept in the task. Once the finally
            // block removes the entry, a later call with the same key starts a new conversion
            // instead of reusing this result.
            task.run()
            return awaitTask(task)
        } finally {
            // 只移除自己放进去的那个任务。
            active.remove(key, task)
        }
    }

    /**
     * 领用 FutureTask 的结果。被中断时照样等完，只在返回前复位中断标志。
     * 抛出的是转换本身的异常，而非 ExecutionException 包装。
     */
    private fun awaitTask(task: FutureTask<String>): String {
        var interrupted = false
        try {
            while (true) {
                try {
                    // An interrupt does not abandon the wait: the loop calls get again until the
                    // task finishes.
                    return task.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                } catch (e: ExecutionException) {
                    // Unwraps so that waiters see the same exception the winning caller sees.
                    throw e.cause ?: e
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * 把 [staged] 里已写好的一组模型整体原子移动为内部 [dir] 下的 `.pth-ready`，
     * 其中 `voice` 记下音色 id，随后由 [recover] 装进内部目录。
     */
    @Synchronized
    @Throws(IOException::class)
    fun publish(dir: File, external: File, staged: File, voice: String) {
        // staged must be a direct child of dir, so the rename below stays inside dir.
        require(voiceId.matches(voice) && staged.parentFile == dir)
        require(suffixes.all { File(staged, "$voice$it").length() > 0 })

        // 发布前先处理上一轮残留的 ready。
        recover(dir, external)

        // 写下音色标记，再整棵原子移动为 ready。
        File(staged, "voice").writeText(voice)
        // Because the move is atomic, a crash leaves either staged or a complete `.pth-ready` with
        // its marker. The first recover has already cleared or thrown on any earlier ready tree.
        Files.move(staged.toPath(), File(dir, ".pth-ready").toPath(),
            StandardCopyOption.ATOMIC_MOVE)
        // 再处理一轮：把这一轮装进内部目录并清掉外部旧副本。
        recover(dir, external)
    }

    /**
     * 处理一棵 `.pth-ready`：标记有效且文件齐全就把模型装进内部目录、删掉外部旧副本；
     * 否则丢弃这棵树。
     */
    @Synchronized
    @Throws(IOException::class)
    fun recover(dir: File, external: File,
                log: (String) -> Unit = { L.w(it) }, del: (s: Path) -> Boolean = Files::deleteIfExists) {
        val ready = File(dir, ".pth-ready")
        if (!ready.isDirectory) return
        val marker = File(ready, "voice")
        if (!marker.exists() && ready.list()?.isEmpty() == true) {
            // 没有标记的空目录：直接删掉。
            Files.delete(ready.toPath()); return
        }
        // A read failure is treated like a missing marker.
        val raw = if (marker.isFile) runCatching { marker.readText() }.getOrNull() else null
        val voice = raw?.takeIf { voiceId.matches(it) }
        if (voice == null) {
            discard(ready, "音色标记${if (raw == null) "缺失 / 读不了" else "无效（$raw）"}", log)
            return
        }
        val gap = incomplete(dir, ready, voice)
        if (gap != null) { discard(ready, "voice=$voice 缺少 $gap", log); return }
        for (s in suffixes) {
            val name = "$voice$s"
            val item = File(ready, name)
            val model = File(dir, name)
            // A file may already have been moved by an earlier interrupted run. REPLACE_EXISTING
            // overwrites the previous internal model.
            if (item.isFile) Files.move(item.toPath(), model.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            // Throws IllegalStateException and leaves the ready tree in place for a later call.
            if (!model.isFile || model.length() <= 0) error("缺少已转换的模型 $name")
        }
        // 内部已是新模型，外部的旧副本随之删掉。
        for (s in suffixes) dropExternal(dir, external, "$voice$s", "pth 安装", log, del)
        // Files.delete throws if the ready directory still holds anything else.
        Files.delete(marker.toPath()); Files.delete(ready.toPath())
    }

    /**
     * 返回第一档缺失模型的说明；齐全时返回 null。
     * 前面几档可以已在内部目录里；一旦某档出现在 ready 里，其后各档也必须在 ready 里。
     */
    private fun incomplete(dir: File, ready: File, voice: String): String? {
        // Moves follow suffix order, so a staged earlier tier means no later tier can have moved
        // yet. For example, if the first tier is already in dir and the second is staged, the
        // result is null. If the first is staged and the second is missing from ready, the gap is
        // the second.
        var wholeTree = true   // 到目前为止还没有一档在 ready 里
        for (s in suffixes) {
            val item = "$voice$s"
            val staged = File(ready, item)
            if (staged.isFile && staged.length() > 0) { wholeTree = false; continue }
            if (!wholeTree) return "$item（ready 里缺这一档，另一档仍在 ready）"
            val model = File(dir, item)
            if (!model.isFile || model.length() <= 0) return "$item（ready 与内部目录都没有）"
        }
        return null
    }

    /** 丢弃 ready：删不掉就改名挪开；两样都不成就抛 IllegalStateException。 */
    private fun discard(ready: File, why: String, log: (String) -> Unit) {
        // File names are captured before deletion so the log can list them.
        val left = ready.list()?.joinToString(",").orEmpty()
        val ok = ready.deleteRecursively()
        // The nanoTime suffix gives each set-aside directory its own name.
        val side = if (!ok) File(ready.parentFile, ".pth-stale-${System.nanoTime()}") else null
        val moved = side != null && runCatching { Files.move(ready.toPath(), side.toPath(), StandardCopyOption.ATOMIC_MOVE) }.isSuccess
        val note = if (!ok) {
            if (moved) "；目录删不掉，已改名为 ${side?.name}" else "；目录删不掉也改不了名"
        } else ""
        log("pth 安装：残留的待完成安装不完整，已丢弃（$why；残留文件：${left.ifEmpty { "无" }}）$note")
        // Throws only when both deletion and renaming fail.
        if (!ok && !moved) error("残留的待完成安装删不掉：${ready.path}")
    }

    /**
     * 删除外部目录里的旧副本 [name]。删不掉只记日志并忽略，以内部目录的新文件为准；
     * 若文件仍在，则把名字、大小与修改时间记进内部的 [STALE] 名单。
     */
    fun dropExternal(internal: File, external: File, name: String, what: String,
                     log: (String) -> Unit = { L.w(it) }, del: (s: Path) -> Boolean = Files::deleteIfExists) {
        val old = File(external, name)
        val failure = try {
            // The return value is ignored: with the default del, a file that is already gone
            // returns false without error, and only a thrown exception counts as a failure.
            del(old.toPath())
            null
        } catch (e: Exception) {
            e
        }
        if (failure != null) {
            log("$what：外部旧副本删不掉，已忽略（内部目录的新文件为准）：${old.path}（${failure.javaClass.simpleName}: ${failure.message}）")
            // An exception while checking is treated as the file being gone, so nothing is
            // recorded.
            val stillThere = try { old.isFile } catch (e: Exception) { false }
            if (stillThere) {
                try {
                    synchronized(staleLock) {
                        val f = File(internal, STALE)
                        // Any earlier line for the same name is replaced, keeping one record per
                        // name.
                        val kept = readStale(f).filterKeys { it != name }
                        // 一行记下名字、字节数与修改时间。
                        val line = "$name\t${old.length()}\t${old.lastModified()}"
                        f.writeText((kept.values + line).joinToString("\n", postfix = "\n"))
                    }
                } catch (e: Exception) {
                    log("$what：记录外部旧副本失败：${e.javaClass.simpleName}: ${e.message}")
                }
            }
        }
    }

    /**
     * 返回仍在外部、且大小与修改时间与记录一致的旧副本名；
     * 不再一致的记录顺手从名单里清掉。
     */
    fun staleExternal(internal: File, external: File): Set<String> {
        val f = File(internal, STALE)
        if (!f.isFile) return emptySet()
        return try {
            synchronized(staleLock) {
                val all = readStale(f)
                val kept = all.filter { (key, line) ->
                    val parts = line.split('\t')
                    val old = File(external, key)
                    // Size and modification time are compared as decimal strings. A line without
                    // exactly three fields, or for a file that changed or vanished, is dropped.
                    parts.size == 3 && old.isFile && "${old.length()}" == parts[1] && "${old.lastModified()}" == parts[2]
                }
                if (kept.size != all.size) {
                    // The file is rewritten only when a record was dropped, and removed once none
                    // remain.
                    if (kept.isEmpty()) f.delete() else f.writeText(kept.values.joinToString("\n", postfix = "\n"))
                }
                kept.keys
            }
        } catch (e: Exception) {
            // Any failure reports no stale copies.
            emptySet()
        }
    }

    // 名单的每一非空行以名字为键。
    private fun readStale(f: File) = f.takeIf { it.isFile }?.readLines().orEmpty()
        .filter { it.isNotBlank() }.associateBy { it.substringBefore('\t') }
}
