/*
 * Pins the feature and synthesis stages, and the thread pools they create, to chosen CPU sets, and
 * checks through /proc that those pins still hold. configure turns the requested policy and the
 * CPU topology into an effective policy plus a feature mask and a synth mask. Stage workers record
 * their thread in active for as long as they run. Pools are created on a freshly named thread so
 * that the helpers they spawn inherit its name and mask, and those helpers are then tracked by
 * name and start tick. verified, report and verifyReleased compare current masks against targets.
 * After the first stage or pool starts, configure may only repeat the same policy.
 */
package com.syvofen.galvolia

import android.os.Build
import android.os.Process
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import galvolia.core.AffinityScope
import galvolia.core.CpuPolicy
import galvolia.core.CpuTopology
import galvolia.core.isMediaTekPlatform
import galvolia.core.ortWorkerAffinity
import galvolia.core.parseCpus
import galvolia.core.readCpuTopology
import galvolia.core.taskStartTick

/**
 * taskDir lists one subdirectory per thread, named by its TID; by default it is this process's own
 * task directory.
 */
class CpuPin(private val taskDir: File = processTasks) {
    /**
     * Records a pool helper found at creation time. born is the start tick read from its stat file
     * and tells a reused TID apart from the original thread; owner weakly references the created
     * pool, so matching never keeps the pool alive.
     */
    private data class Helper(
        val tag: String,
        val stage: String,
        val target: Set<Int>,
        val born: Long?,
        val owner: WeakReference<Any>,
    )

    /**
     * Entries are dropped by liveHelpers once their thread is gone or its start tick has changed.
     */
    private val helpers = ConcurrentHashMap<Int, Helper>()
    /**
     * Holds the threads currently inside a persistent stage, mapped to the stage name and the mask
     * seen on entry. Writes happen under exited, whose notifyAll wakes verifyReleased.
     */
    private val active = ConcurrentHashMap<Int, Pair<String, Set<Int>?>>()
    private val exited = Object()
    /**
     * A sorted copy of active's positive TIDs, rebuilt under exited on every change, so readers
     * get a consistent list without locking.
     */
    @Volatile var stageTids: List<Int> = emptyList()
        private set
    val layout: CpuTopology by lazy { topology() }
    /**
     * Keeps only the first failure, because fail ignores later messages; once set, verified
     * returns false from then on.
     */
    @Volatile private var issue: String? = null
    private var requested = CpuPolicy.SYSTEM
    private var effective = CpuPolicy.SYSTEM
    private var featureMask: Set<Int> = emptySet()
    private var synthMask: Set<Int> = emptySet()
    private var inspectSystemPools = false
    /**
     * Set by any stage or pool; after that, configure rejects a different policy.
     */
    @Volatile private var started = false
    /**
     * Under SYSTEM, missing helpers or unreadable masks are noted here instead of being reported
     * as failures.
     */
    @Volatile private var partialSystemPools = false

    private fun mask(tid: Int) = mask(taskDir, tid)
    internal fun fail(message: String) {
        if (issue == null) {
            issue = message
            L.w("RVC_AFFINITY rejected=${requested} reason=$message")
        }
    }

    /**
     * Example: FAST with cores [7,4] and allowed {0..7} sorts them to [4,7], which is supported,
     * so both masks become {4,7} when NeonVocoder is available. Cores [7] alone is unsupported, so
     * the effective policy falls back to SYSTEM, fail is called and the method returns false.
     */
    fun configure(policy: CpuPolicy, inspectSystem: Boolean = false, cores: List<Int>? = null): Boolean {
        check(!started || policy == requested) { "Release the existing RVC workers before changing CPU policy" }
        requested = policy
        inspectSystemPools = inspectSystem
        // Explicit cores are only honoured for the FAST policy.
        val explicit = cores?.takeIf { policy == CpuPolicy.FAST }?.sorted()
        val supported = if (explicit != null) explicit.size >= 2 &&
            layout.allowed.containsAll(explicit) else layout.supports(policy)
        // Any policy falls back to SYSTEM when the topology or the explicit cores cannot support
        // it, or when NeonVocoder reports unavailable.
        effective = if (policy == CpuPolicy.SYSTEM || !supported || !NeonVocoder.available())
            CpuPolicy.SYSTEM else policy
        // Explicit cores give both stages the same mask; otherwise layout.pools supplies the pair
        // for the effective policy.
        val (feature, synth) = explicit?.takeIf { effective == CpuPolicy.FAST }
            ?.let { it to it } ?: layout.pools(effective)
        featureMask = feature.toSet(); synthMask = synth.toSet()
        if (effective != requested) fail("topology or affinity JNI unavailable")
        val mode = if (explicit != null) "(default-big)" else ""
        L.i("RVC_AFFINITY requested=$requested$mode effective=$effective " +
            "allowed=${layout.allowed} fast=${layout.fast} feature=$feature " +
            "synth=$synth capacityBudget=${layout.capacityBudget}")
        return effective == requested
    }

    fun <T> featureWorker(work: () -> T) = stage("feat", featureMask, true, work)
    fun <T> synthWorker(work: () -> T) = stage("syn", synthMask, true, work)
    /**
     * Under a pinning policy, AffinityScope.run gets the target plus JNI read and write callbacks
     * that turn exceptions into null or false, with observe as its verify hook. Under SYSTEM, the
     * mask read from /proc is only recorded. The finally block unregisters persistent stages even
     * when work throws.
     */
    private fun <T> stage(name: String, target: Set<Int>, persistent: Boolean, work: () -> T): T {
        started = true
        // Taken before work runs, because registration and removal are both keyed by this thread's
        // TID.
        val tid = Process.myTid()
        return try {
            if (effective != CpuPolicy.SYSTEM) AffinityScope.run(
                target,
                read = { runCatching { nGet()?.toSet() }.getOrNull() },
                write = { runCatching { nSet(it.toIntArray()) }.getOrDefault(false) },
                verify = { observe(persistent, name, tid, it) },
                fail = ::fail,
                work = work,
                restoreFailure = { expected, actual ->
                    L.i("RVC_AFFINITY restore stage=$name tid=$tid " +
                        "expected=$expected actual=$actual")
                },
            ) else {
                observe(persistent, name, tid, mask(tid)); work()
            }
        } finally {
            // Removal, rebuilding stageTids and notifying all happen under one lock, so a waiter
            // in verifyReleased sees them together.
            if (persistent) synchronized(exited) {
                active.remove(tid); stageTids = active.keys.filter { it > 0 }.sorted()
                exited.notifyAll()
            }
        }
    }

    /**
     * Pool-creation stages pass persistent=false, so the short-lived creator thread never enters
     * active.
     */
    private fun observe(persistent: Boolean, name: String, tid: Int, mask: Set<Int>?) {
        if (persistent) synchronized(exited) {
            active[tid] = name to mask; stageTids = active.keys.filter { it > 0 }.sorted()
        }
        L.i("RVC_AFFINITY stage=$name persistent=$persistent tid=$tid mask=$mask")
    }

    fun <T> featurePool(threads: Int, create: () -> T) = pool("feat", featureMask, threads, create)
    fun <T> synthPool(threads: Int, create: () -> T) = pool("syn", synthMask, threads, create)

    fun ortWorkers(feature: Boolean, threads: Int) =
        ortWorkerAffinity(effective, if (feature) featureMask else synthMask, threads)

    /**
     * create runs on a new thread named with a unique tag, inside a non-persistent stage at the
     * target mask. Every other thread whose comm equals the tag afterwards is taken as a spawned
     * helper. Example: threads=4 expects at least 3 helpers, each with a mask equal to target;
     * otherwise fail is called.
     */
    private fun <T> pool(name: String, target: Set<Int>, threads: Int, create: () -> T): T {
        started = true
        // Untracked system pools are created in place without helper accounting.
        if (effective == CpuPolicy.SYSTEM && !inspectSystemPools) return create()
        // The process-wide sequence is written in base 36, so sequence 35 with name syn gives
        // "mm-z-syn"; toUInt keeps the text unsigned after the counter wraps.
        val tag = "mm-${sequence.incrementAndGet().toUInt().toString(36)}-$name"
        return isolated(tag) {
            stage(name, target, false) {
                val value = create()
                val owner = WeakReference<Any>(value)
                val self = Process.myTid()
                val observed = children(taskDir).mapNotNull { dir ->
                    val tid = dir.name.toIntOrNull() ?: return@mapNotNull null
                    if (tid == self || read(File(dir, "comm")) != tag) return@mapNotNull null
                    helpers[tid] = Helper(tag, name, target, born(dir), owner)
                    tid to mask(tid)
                }
                L.i("RVC_AFFINITY pool=$name tag=$tag " +
                    "expectedHelpers=${threads - 1} observed=$observed")
                // Under SYSTEM, shortfalls only mark the pools as partial and never call fail.
                if (effective == CpuPolicy.SYSTEM) {
                    if (observed.size < threads - 1 || observed.any { it.second == null }) {
                        partialSystemPools = true
                    }
                    return@stage value
                }
                if (observed.size < threads - 1 || observed.any { it.second != target })
                    fail("pool $name expected ${threads - 1} inherited helpers at $target, observed $observed")
                value
            }
        }
    }

    /**
     * Blocks the caller until work finishes on its own thread. An interrupt during the wait is
     * remembered and re-raised afterwards, and an exception from work is rethrown unwrapped from
     * ExecutionException.
     */
    private fun <T> isolated(tag: String, work: () -> T): T {
        val task = FutureTask(Callable { work() })
        Thread(task, tag).start()
        var interrupted = false
        try {
            while (true) try { return task.get() } catch (_: InterruptedException) {
                interrupted = true
            } catch (e: ExecutionException) { throw e.cause ?: e }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }

    /**
     * Helpers whose directory is gone, or whose start tick differs, are removed permanently
     * because their TID now belongs to another thread. A helper whose comm changed while a tick is
     * missing on either side stays in the map but is left out of the result, and it counts as
     * partial or as a failure.
     */
    private fun liveHelpers(): Map<Int, Helper> {
        val released = helpers.mapNotNull { (tid, helper) ->
            val dir = File(taskDir, tid.toString())
            val current = born(dir)
            if (runCatching { dir.exists() }.getOrNull() == false ||
                current != null && helper.born != null && current != helper.born) {
                helpers.remove(tid, helper); null
            } else if (read(File(dir, "comm")) != helper.tag &&
                (current == null || helper.born == null)) {
                // Without a birth tick on both sides, a changed comm means
                // the TID can no longer be tied to this helper.
                if (effective == CpuPolicy.SYSTEM) partialSystemPools = true
                else fail("pool ${helper.stage} tid=$tid no longer identifiable")
                tid
            } else null
        }.toHashSet()
        // With nothing excluded, this returns the live concurrent map itself rather than a
        // filtered copy.
        return if (released.isEmpty()) helpers else helpers.filterKeys { it !in released }
    }

    /**
     * Matches by reference identity against the given pool objects; helpers whose pool has been
     * collected never match.
     */
    fun helperTids(vararg pools: Any?) = liveHelpers().filterValues { helper ->
        helper.owner.get()?.let { owner -> pools.any { it === owner } } == true
    }.keys.sorted()

    /**
     * Under SYSTEM no masks are read. Otherwise every live helper and active stage is compared
     * with its expected mask, and each mismatch goes through fail.
     */
    fun verified(): Boolean {
        if (effective == CpuPolicy.SYSTEM) return issue == null
        liveHelpers().forEach { (tid, helper) ->
            val current = mask(tid)
            if (current != helper.target)
                fail("pool ${helper.stage} tid=$tid mask=$current expected=${helper.target}")
        }
        // A stage's expected mask is the one seen on entry, which is null if status could not be
        // read then.
        active.forEach { (tid, value) ->
            val current = mask(tid)
            if (current != value.second)
                fail("stage ${value.first} tid=$tid mask=$current expected=${value.second}")
        }
        return issue == null
    }

    fun report(): String {
        val valid = verified()
        val live = liveHelpers()
        val pools = live.entries.sortedBy { it.key }
            .joinToString("/") { "${it.value.stage}@${it.key}=${mask(it.key)}" }
        val currentStages = active.entries.sortedBy { it.key }
            .joinToString("/") { "${it.value.first}@${it.key}=${mask(it.key)}" }
        // The helper list is shown except for untracked SYSTEM pools, and SYSTEM entries are
        // labelled partial or observed.
        val helperState = when {
            effective != CpuPolicy.SYSTEM -> "[$pools]"
            !inspectSystemPools -> "untracked(system)"
            partialSystemPools -> "partial(system)[$pools]"
            else -> "observed(system)[$pools]"
        }
        return "policy=$requested effective=$effective verified=$valid " +
            "activeStages=[$currentStages] helpers=$helperState issue=${issue ?: "none"}"
    }

    /**
     * Waits on exited for up to two seconds until no stage is active. An interrupt restarts the
     * wait with the same deadline and is re-raised at the end.
     */
    fun verifyReleased(): Boolean {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2)
        var interrupted = false
        try {
            while (true) try {
                synchronized(exited) {
                    while (active.isNotEmpty()) {
                        val remaining = deadline - System.nanoTime()
                        if (remaining <= 0) break
                        TimeUnit.NANOSECONDS.timedWait(exited, remaining)
                    }
                }
                break
            } catch (_: InterruptedException) {
                interrupted = true
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
        // Called for its pruning side effect; helpers that are unidentifiable but still present
        // keep released false.
        liveHelpers()
        val residual = helpers.keys.toList()
        val pending = active.keys
        val released = residual.isEmpty() && active.isEmpty()
        L.i("RVC_AFFINITY released=$released helpersLeft=$residual " +
            "active=$pending issue=${issue ?: "none"}")
        return released
    }

    companion object {
        private val processTasks = File("/proc/self/task")
        /**
         * Shared by all instances, so pool tags stay unique within the process.
         */
        private val sequence = AtomicInteger()
        /**
         * ARM CPU part numbers that bigCores and legacyBigCores count as little cores.
         */
        private val littleParts = setOf(0xd03, 0xd04, 0xd05, 0xd46, 0xd80, 0xd01,
            0x801, 0x803, 0x805)
        /**
         * The SoC fields exist only from API 31, so older releases pass null for them.
         */
        val mediaTek by lazy { isMediaTekPlatform(
            if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else null,
            if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null,
            Build.HARDWARE, Build.BOARD) }
        /**
         * Requires not MediaTek, plus a Qualcomm manufacturer, a model of SM, SDM or MSM followed
         * by four digits with an optional letter or dash suffix, or hardware qcom.
         */
        val qualcomm by lazy { !mediaTek && (
            (if (Build.VERSION.SDK_INT >= 31) Build.SOC_MANUFACTURER else null)
                .equals("Qualcomm", true) ||
                Regex("(?i)(SM|SDM|MSM)\\d{4}([A-Z]|-.*)?").matches(
                    (if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else null) ?: "") ||
                Build.HARDWARE.equals("qcom", true)
        ) }

        /**
         * Each helper here turns any I/O error into null or an empty array instead of throwing.
         */
        private fun read(file: File) = runCatching { file.readText().trim() }.getOrNull()
        private fun children(dir: File) = runCatching { dir.listFiles() }.getOrNull() ?: emptyArray()
        private fun born(dir: File) = taskStartTick(read(File(dir, "stat")))

        /**
         * Reads the thread's Cpus_allowed_list line from status; the result is null when the file
         * or the line is missing.
         */
        private fun mask(dir: File, tid: Int) = runCatching {
            File(dir, "$tid/status").useLines { lines ->
                parseCpus(lines.firstOrNull { it.startsWith("Cpus_allowed_list:") }
                    ?.substringAfter(':'))
            }
        }.getOrNull()

        /**
         * Gives readCpuTopology the current thread's mask, the cpufreq policy directory names, a
         * sysfs reader relative to the cpu root, and a JNI mask only when NeonVocoder is
         * available.
         */
        fun topology(): CpuTopology {
            val cpuRoot = File("/sys/devices/system/cpu")
            val available = (children(File(cpuRoot, "cpufreq"))).map { it.name }
            return readCpuTopology(
                mask(processTasks, Process.myTid()),
                available,
                { read(File(cpuRoot, it)) },
                { if (NeonVocoder.available()) runCatching { nGet()?.toSet() }.getOrNull() else null },
            )
        }
        @JvmStatic private external fun nGet(): IntArray?
        @JvmStatic private external fun nSet(ids: IntArray): Boolean

        // Allowed CPUs whose ARM CPU part is not a known little core count as
        // big; without a part for every allowed CPU the topology's fast set is used.
        fun bigCores(layout: CpuTopology = topology()): List<Int> {
            if (layout.allowed.isEmpty()) return emptyList()
            // A processor line sets the current index, and each later CPU part line is parsed as
            // hex and stored under that index.
            val parts = runCatching {
                val parts = mutableMapOf<Int, Int>()
                var processor: Int? = null
                File("/proc/cpuinfo").forEachLine { line ->
                    val value = line.substringAfter(':', "").trim()
                    when (line.substringBefore(':').trim()) {
                        "processor" -> processor = value.toIntOrNull()
                        "CPU part" -> value.removePrefix("0x").toIntOrNull(16)
                            ?.let { cpu -> processor?.let { parts[it] = cpu } }
                    }
                }
                parts
            }.getOrNull()
            if (parts == null || !parts.keys.containsAll(layout.allowed)) return layout.fast
            val nonLittle = layout.allowed.filterNot { parts[it] in littleParts }
            // Example: allowed 0..7 with 0..3 little returns [4,5,6,7]. A single non-little CPU,
            // or none being little, returns an empty list.
            if (nonLittle.size < 2 || nonLittle.size >= layout.allowed.size)
                return emptyList()
            return nonLittle
        }

        // Combines per-CPU maximum frequencies with ARM CPU parts to pick big
        // cores; only allowed CPUs count, and fewer than two yields an empty list.
        fun legacyBigCores(layout: CpuTopology): List<Int> = runCatching {
            val root = File("/sys/devices/system/cpu")
            // Only cpuN directories with a readable maximum frequency enter maxFreqs.
            RvcDefaultPin.legacyBig(
                maxFreqs = children(root).filter { Regex("cpu\\d+").matches(it.name) }.mapNotNull { dir ->
                    read(File(dir, "cpufreq/cpuinfo_max_freq"))?.toLongOrNull()
                        ?.let { dir.name.removePrefix("cpu").toInt() to it }
                }.toMap(),
                parts = buildMap {
                    var processor: Int? = null
                    // The inner runCatching keeps the parts read before any error, so a partly
                    // readable cpuinfo still contributes.
                    runCatching {
                        File("/proc/cpuinfo").forEachLine { line ->
                            val value = line.substringAfter(':', "").trim()
                            when (line.substringBefore(':').trim()) {
                                "processor" -> processor = value.toIntOrNull()
                                "CPU part" -> value.removePrefix("0x").toIntOrNull(16)
                                    ?.let { part -> processor?.let { put(it, part) } }
                            }
                        }
                    }
                },
                littleParts = littleParts,
            ).filter { it in layout.allowed }.takeIf { it.size >= 2 }.orEmpty()
        }.getOrDefault(emptyList())

    }
}
