package galvolia.core

import java.util.Locale

internal fun ortWorkerAffinity(policy: CpuPolicy, mask: Set<Int>, threads: Int): String? {
    if (policy == CpuPolicy.SYSTEM || threads <= 1 || mask.isEmpty() || mask.any { it !in 0 until 1024 }) return null
    // Processor ids are written 1-based, one group per worker thread besides the calling one
    val cpus = mask.sorted().joinToString(",") { (it + 1).toString() }
    return List(threads - 1) { cpus }.joinToString(";")
}

internal fun parseCpus(value: String?): Set<Int>? {
    if (value.isNullOrBlank()) return null
    val result = sortedSetOf<Int>()
    // "0-3,6" as in online, or "0 1 2 3" as in cpufreq's related_cpus and affected_cpus
    for (range in Regex("[,\\s]+").split(value.trim())) {
        val bounds = range.split('-')
        val first = bounds.first().toIntOrNull() ?: return null
        val last = bounds.last().toIntOrNull() ?: return null
        if (bounds.size > 2 || first !in 0 until 1024 ||
            first > last || last !in 0 until 1024) return null
        result.addAll(first..last)
    }
    return result
}

internal fun taskStartTick(stat: String?): Long? =
    stat?.substringAfterLast(") ", "")
        ?.split(' ', limit = 21)
        ?.getOrNull(19)
        ?.toLongOrNull()

internal fun readCpuTopology(
    procAllowed: Set<Int>?,
    policyNames: List<String>,
    read: (String) -> String?,
    activeAffinity: () -> Set<Int>?
): CpuTopology {
    val onlineValue = parseCpus(read("online"))
    // The thread's own affinity only fills in what sysfs or the process mask could not provide
    val inherited = if (onlineValue == null || procAllowed == null) activeAffinity()?.takeIf { it.isNotEmpty() } else null
    val online = onlineValue ?: inherited
    val allowed = if (inherited != null && procAllowed != null) procAllowed intersect inherited else procAllowed ?: inherited
    if (online.isNullOrEmpty() || allowed.isNullOrEmpty()) return CpuTopology(online, allowed, emptyList())
    val clusters = policyNames.filter { it.matches(Regex("policy\\d+")) }

    fun members(path: String): Set<Int>? =
        parseCpus(read("$path/related_cpus")) ?: parseCpus(read("$path/affected_cpus"))

    fun maxKhz(path: String): Long? {
        val raw = read("$path/cpuinfo_max_freq")
        raw?.toLongOrNull()?.takeIf { it > 0L }?.let { return it }
        val frequencies = read("$path/scaling_available_frequencies") ?: return null
        return Regex("\\s+").split(frequencies.trim())
            .map { it.toLongOrNull()?.takeIf { f -> f > 0L } ?: return null }
            .maxOrNull()
    }

    val byCpu: Map<Int, List<Pair<String, Long?>>> = clusters.flatMap { policy ->
        val path = "cpufreq/" + policy
        val cpus = members(path) ?: return@flatMap emptyList()
        val info = policy to maxKhz(path)
        cpus.map { it to info }
    }.groupBy({ it.first }, { it.second })

    fun core(cpu: Int): CpuCore {
        val name = "cpu$cpu"
        val entry = byCpu[cpu]?.singleOrNull()
        val policy = entry?.first
            ?: members(name + "/cpufreq")?.takeIf { cpu in it }?.sorted()?.joinToString(",")
        val cluster = parseCpus(read("$name/topology/cluster_cpus_list"))?.takeIf { cpu in it }?.sorted()?.joinToString(",")
            ?: run {
                val packageId = read("$name/topology/physical_package_id")?.toIntOrNull()
                val clusterId = read("$name/topology/cluster_id")?.toIntOrNull()
                if (packageId != null && packageId >= 0 && clusterId != null && clusterId >= 0) "$packageId/$clusterId" else null
            }
        val key = listOfNotNull(cluster, policy).joinToString("@").takeIf { it.isNotEmpty() }
        val capacity = read("$name/cpu_capacity")?.toLongOrNull()?.takeIf { it > 0L }
        return CpuCore(cpu, capacity, entry?.second ?: maxKhz(name + "/cpufreq"), key)
    }

    val cores = online.intersect(allowed).map { core(it) }.toMutableList()
    // Incomplete cluster data: also describe online cores outside the allowed set
    if (cores.any { it.cluster != null && (it.capacity == null || it.maxKhz == null) }) {
        for (cpu in online - allowed) cores.add(core(cpu))
    }
    return CpuTopology(online, allowed, cores)
}

internal fun isMediaTekPlatform(vararg ids: String?): Boolean =
    ids.filterNotNull().any {
        val id = it.trim().lowercase(Locale.ROOT)
        id.startsWith("mediatek") || id.startsWith("dimensity") || Regex("mt\\d{4}.*").matches(id)
    }

/** SYSTEM leaves the RVC threads to the scheduler; FAST pins both stages to the fast cores. */
enum class CpuPolicy { SYSTEM, FAST }

/** One CPU as sysfs describes it; cluster is the key readCpuTopology builds (cluster@policy). */
data class CpuCore(val cpu: Int, val capacity: Long?, val maxKhz: Long?, val cluster: String?)

/**
 * allowed is empty when unknown. A core without capacity or maxKhz takes the highest
 * value among its cluster peers, which is why readCpuTopology may describe cores outside allowed.
 * Example: allowed 0..7, capacity 400 for 0..3 and 1024 for 4..7 gives fast [4,5,6,7].
 */
class CpuTopology(online: Set<Int>?, allowed: Set<Int>?, val cores: List<CpuCore>) {
    val allowed: Set<Int> = allowed.orEmpty()
    /** The allowed cores that are online (all allowed when online is unknown). */
    private val usable: Set<Int> = online?.let { this.allowed intersect it } ?: this.allowed

    private fun rank(pick: (CpuCore) -> Long?): Map<Int, Long?> {
        val peers = cores.filter { it.cluster != null }.groupBy { it.cluster }
            .mapValues { (_, group) -> group.mapNotNull(pick).maxOrNull() }
        return cores.associate { it.cpu to (pick(it) ?: peers[it.cluster]) }
    }

    /**
     * Online allowed cores ranked above the slowest ones, by capacity, else by maximum frequency.
     * Empty when a rank is missing for such a core, when every core ranks the same, or when fewer
     * than two remain.
     */
    val fast: List<Int> = run {
        if (usable.isEmpty()) return@run emptyList()
        val score = listOf(rank { it.capacity }, rank { it.maxKhz })
            .firstOrNull { r -> usable.all { r[it] != null } } ?: return@run emptyList()
        val slowest = usable.minOf { score.getValue(it)!! }
        usable.filter { score.getValue(it)!! > slowest }.sorted().takeIf { it.size >= 2 }.orEmpty()
    }

    /** Summed capacity of the allowed cores; null when one is unknown. */
    val capacityBudget: Long? = rank { it.capacity }.let { r ->
        if (this.allowed.isEmpty() || this.allowed.any { r[it] == null }) null
        else this.allowed.sumOf { r.getValue(it)!! }
    }

    fun supports(policy: CpuPolicy): Boolean = policy == CpuPolicy.SYSTEM || fast.isNotEmpty()

    /** Feature and synth cores for a policy: the fast cores under a supported FAST, else all allowed. */
    fun pools(policy: CpuPolicy): Pair<List<Int>, List<Int>> =
        (if (policy == CpuPolicy.FAST && fast.isNotEmpty()) fast else allowed.sorted()).let { it to it }
}
