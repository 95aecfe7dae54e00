package com.syvofen.galvolia

/** The older way to pick big cores, for when the topology gives no fast set. */
internal object RvcDefaultPin {
    /**
     * CPUs whose maximum frequency is above the slowest one's, less those whose ARM part is a
     * known little core; sorted. Example: 0..3 at 1800000, 4..7 at 2400000 gives [4,5,6,7].
     */
    fun legacyBig(maxFreqs: Map<Int, Long>, parts: Map<Int, Int>, littleParts: Set<Int>): List<Int> {
        val slowest = maxFreqs.values.minOrNull() ?: return emptyList()
        return maxFreqs.filter { (cpu, khz) -> khz > slowest && parts[cpu] !in littleParts }.keys.sorted()
    }
}
