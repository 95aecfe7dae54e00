/*
 * Encodes per-voice tuning to and from a small JSON object and computes, as pure functions over
 * immutable maps, how a store of voiceId→VoiceTune changes on switch, reset, enable, import and
 * export. Callers pass in the current store, active voice and live tune and get back a new store
 * plus the tune to apply; nothing here reads or writes prefs. The master-switch variants
 * (switchIf, resetIf, exportCfg, importApplies, touchTarget) only gate the plain decisions on the
 * enabled flag. Decoding goes through the built-in Json reader and fromMap, so every field falls
 * back to a base tune individually.
 */
package com.syvofen.galvolia

/** Pure core of per-voice config (no Android deps): the persistence and switching
 *  decisions, computed without touching prefs or the engine. */
object VoiceCfg {
    /** Pref key (string) + bool key for the master switch. */
    const val KEY_PREFIX = "vcfg:"                 // + voiceId -> JSON
    const val KEY_ACTIVE = "vcfg_active"           // active voiceId
    const val KEY_ENABLED = "voice_cfg_enabled"    // per-voice tuning master switch
    const val ENABLED_DEFAULT = false              // master switch starts OFF
    /**
     * Round-trips with voiceOfKey: key("a") gives "vcfg:a" and back gives "a". voiceOfKey returns
     * null both for keys without the prefix and for the bare prefix, which would carry an empty
     * id.
     */
    fun key(voice: String) = KEY_PREFIX + voice
    fun voiceOfKey(k: String): String? =
        if (k.startsWith(KEY_PREFIX) && k.length > KEY_PREFIX.length) k.substring(KEY_PREFIX.length) else null

    /** Factory defaults. */
    val FACTORY = VoiceTune()

    // ---- serialization (schema v1) ----
    fun encode(t: VoiceTune): String = buildString {
        // Fields are written in a fixed order. The "v" marker is never read back by fromMap.
        // formantAlgo and phaseLock are appended raw as an Int and a Boolean, while f0 goes
        // through str() to be quoted and escaped.
        append("{\"v\":1,\"semis\":").append(num(t.semis))
        append(",\"formant\":").append(num(t.formant))
        append(",\"formantAlgo\":").append(t.formantAlgo)
        append(",\"index\":").append(num(t.index))
        append(",\"protect\":").append(num(t.protect))
        append(",\"rms\":").append(num(t.rms))
        append(",\"gain\":").append(num(t.gain))
        append(",\"f0\":").append(str(t.f0))
        append(",\"phaseLock\":").append(t.phaseLock)
        append('}')
    }

    /** Decode; null for blank or unparsable input, missing/garbage fields take [base]. */
    fun decode(s: String?, base: VoiceTune = FACTORY): VoiceTune? {
        if (s.isNullOrBlank()) return null
        // Any parse exception becomes null through runCatching, including the index errors thrown
        // on truncated input. A top-level value that is not an object also gives null.
        val m = runCatching { Json.parse(s) }.getOrNull() as? Map<*, *> ?: return null
        return fromMap(m, base)
    }

    fun fromMap(m: Map<*, *>, base: VoiceTune = FACTORY): VoiceTune {
        // Json yields Doubles, which are narrowed to Float here. A value of the wrong type, such
        // as the string "1.5", is not a Number and silently takes the base value.
        fun f(k: String, d: Float) = (m[k] as? Number)?.toFloat() ?: d
        // Each field falls back to base on its own, so a partial object mixes stored and base
        // values. The assembled tune always passes through sane() before it is returned.
        return VoiceTune(
            semis = f("semis", base.semis),
            formant = f("formant", base.formant),
            formantAlgo = (m["formantAlgo"] as? Number)?.toInt() ?: base.formantAlgo,
            index = f("index", base.index),
            protect = f("protect", base.protect),
            rms = f("rms", base.rms),
            gain = f("gain", base.gain),
            f0 = (m["f0"] as? String) ?: base.f0,
            phaseLock = (m["phaseLock"] as? Boolean) ?: base.phaseLock,
        ).sane()
    }

    /** A voice's baseline from its manifest `"config"` object (via the same [fromMap]);
     *  null when the manifest is unparsable or carries no config object. */
    fun configFromManifest(manifest: String): VoiceTune? {
        val root = runCatching { Json.parse(manifest) }.getOrNull() as? Map<*, *> ?: return null
        // A manifest without a "config" object gives null, not FACTORY. Keys missing inside the
        // config object take FACTORY values.
        val cfg = root["config"] as? Map<*, *> ?: return null
        return fromMap(cfg, FACTORY)
    }

    class Switch(val store: Map<String, VoiceTune>, val apply: VoiceTune, val loaded: Boolean)

    /** Switch voice [from]->[to], saving [cur] under [from] and stepping into [to]'s own
     *  saved tune if present. A voice without a saved tune keeps [cur] (carry-over), which
     *  is then stored under [to]. */
    fun switch(store: Map<String, VoiceTune>, from: String?, cur: VoiceTune, to: String): Switch {
        /**
         * The work happens on a copy, so the caller's map is never modified.
         */
        val st = store.toMutableMap()
        if (from != null && from != to) st[from] = cur
        /**
         * This lookup runs after the outgoing save. When from and to differ, it equals store[to].
         */
        val saved = st[to]
        return when {
            // Re-selecting the same voice overwrites its entry with cur. loaded still reports
            // whether an entry existed beforehand.
            from == to -> { st[to] = cur; Switch(st, cur, saved != null) }
            // For example, with store {A:t1, B:s}, switching A→B with cur c gives {A:c, B:s},
            // applies s, and loaded is true. Without B, the result is {A:c, B:c}, cur is applied,
            // and loaded is false.
            saved != null -> Switch(st, saved, true)
            else -> { st[to] = cur; Switch(st, cur, false) }
        }
    }

    /** Reset = the factory values, keeping the current pitch (semis) and input gain. */
    fun reset(cur: VoiceTune): VoiceTune = FACTORY.copy(semis = cur.semis, gain = cur.gain)

    /** Reset persistence: with [clearAll] drop every voice's override and keep only the
     *  reset [cur] for the active [voice]; otherwise write the reset [cur] under [voice]
     *  alone. Returns the new store and the apply config. */
    fun resetStore(
        store: Map<String, VoiceTune>, voice: String?, cur: VoiceTune, clearAll: Boolean,
    ): Pair<Map<String, VoiceTune>, VoiceTune> {
        val z = reset(cur)
        if (clearAll) {
            // With clearAll and a null voice, the result is an empty store.
            val ns = if (voice != null) mapOf(voice to z) else emptyMap<String, VoiceTune>()
            return ns to z
        }
        // A null voice leaves the copied store unchanged, but the reset tune is still returned for
        // applying.
        val ns = store.toMutableMap().also { m -> voice?.let { m[it] = z } }
        return ns to z
    }

    /** The full switch path: null while the master switch is OFF, otherwise the
     *  [switch] decision. */
    fun switchIf(enabled: Boolean, store: Map<String, VoiceTune>, from: String?,
                 cur: VoiceTune, to: String): Switch? =
        if (enabled) switch(store, from, cur, to) else null

    /** First-edit switch-in: [active] when the master switch is on and [has] accepts it,
     *  otherwise null. */
    fun touchTarget(enabled: Boolean, active: String?, has: (String) -> Boolean): String? =
        if (enabled && active != null && has(active)) active else null

    /** Whether an import for [vid] applies to the live config: only with the master switch
     *  on and [vid] being the [active] voice. */
    fun importApplies(enabled: Boolean, vid: String, active: String?): Boolean =
        enabled && vid == active

    /** Reset path gated by the master switch: persists via [resetStore] when on, otherwise
     *  leaves the store untouched and only resets [cur]. */
    fun resetIf(
        enabled: Boolean, store: Map<String, VoiceTune>, voice: String?, cur: VoiceTune, clearAll: Boolean,
    ): Pair<Map<String, VoiceTune>, VoiceTune> =
        if (enabled) resetStore(store, voice, cur, clearAll) else store to reset(cur)

    /** The config to export (master OFF => null: nothing is exported). */
    fun exportCfg(enabled: Boolean, cfg: VoiceTune?): VoiceTune? = if (enabled) cfg else null

    /** Import-time policy: no local config → SAVE; local equal to the sanitized incoming
     *  one → SAME; differing local with the master switch on → ASK; otherwise KEEP. */
    enum class Import { SAVE, ASK, SAME, KEEP }
    /**
     * The order of checks matters. Equality is tested before enabled, so a matching local tune
     * reports SAME even when the switch is off. Comparison is against the sanitized incoming tune
     * because fromMap also stores tunes through sane().
     */
    fun importAction(local: VoiceTune?, incoming: VoiceTune, enabled: Boolean = true): Import = when {
        local == null -> Import.SAVE
        local == incoming.sane() -> Import.SAME
        !enabled -> Import.KEEP
        else -> Import.ASK
    }

    /** Remove a voice's override from the store. */
    fun remove(store: Map<String, VoiceTune>, voice: String): Map<String, VoiceTune> =
        store - voice

    /** Enable outcome: the store, the stored tune to apply (null when there is none),
     *  the voice now active, and whether a stored tune was loaded. */
    class Enable(
        val store: Map<String, VoiceTune>, val apply: VoiceTune?, val active: String?, val loaded: Boolean,
    )

    /** Enable a voice. An existing stored tune for [voice] is loaded; otherwise [cur] is
     *  stored under [voice] and nothing is applied. */
    fun enable(
        store: Map<String, VoiceTune>, voice: String?, cur: VoiceTune,
    ): Enable {
        if (voice == null) return Enable(store, null, null, false)  // no identity => nothing to tune
        /**
         * An existing entry is applied, and the store is returned unchanged.
         */
        store[voice]?.let { return Enable(store, it, voice, true) }
        /**
         * cur is recorded as the voice's baseline, but apply stays null, so the caller keeps the
         * live tune as it is.
         */
        return Enable(store + (voice to cur), null, voice, false)
    }

    /** Non-finite values are written as 0 so the output stays valid JSON. */
    private fun num(f: Float): String = if (f.isNaN() || f.isInfinite()) "0" else f.toString()

    /** JSON string literal with escaping of quotes, backslashes and control characters. */
    private fun str(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '\t' -> append("\\t")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            else -> if (c < ' ') append(String.format("\\u%04x", c.code)) else append(c)
        }
        append('"')
    }

    /** Minimal JSON reader: objects become maps, arrays lists, numbers doubles. */
    object Json {
        /**
         * Exactly one value may appear, surrounded only by whitespace. Any trailing text fails the
         * require with IllegalArgumentException.
         */
        fun parse(s: String): Any? {
            val p = Parser(s)
            p.ws()
            val v = p.value()
            p.ws()
            require(p.i == s.length) { "trailing" }
            return v
        }

        private class Parser(val s: String) {
            var i = 0

            fun ws() {
                while (i < s.length && s[i].isWhitespace()) i++
            }

            fun value(): Any? {
                ws()
                require(i < s.length) { "eof" }
                // The value type is chosen by its first character. Anything unrecognised is handed
                // to number(), which rejects it when no number characters follow.
                return when (s[i]) {
                    '{' -> obj()
                    '[' -> arr()
                    '"' -> string()
                    't' -> lit("true", true)
                    'f' -> lit("false", false)
                    'n' -> lit("null", null)
                    else -> number()
                }
            }

            fun lit(w: String, v: Any?): Any? {
                require(s.startsWith(w, i)) { "bad literal" }
                i += w.length
                return v
            }

            fun obj(): Map<String, Any?> {
                val m = LinkedHashMap<String, Any?>()
                // This steps past the opening brace.
                i++
                ws()
                if (s[i] == '}') { i++; return m }
                while (true) {
                    ws()
                    require(s[i] == '"') { "key" }
                    val k = string()
                    ws()
                    require(s[i] == ':') { ":" }
                    i++
                    m[k] = value()
                    ws()
                    // After each member, only ',' or '}' may follow. A trailing comma fails on the
                    // next loop's key check, because the next character is then '}' rather than
                    // '"'.
                    when (s[i]) {
                        ',' -> i++
                        '}' -> { i++; return m }
                        else -> throw IllegalArgumentException("obj")
                    }
                }
            }

            fun arr(): List<Any?> {
                val l = ArrayList<Any?>()
                i++
                ws()
                if (s[i] == ']') { i++; return l }
                while (true) {
                    // In "[1,]", the value after the comma reaches ']' and falls through to
                    // number(), which fails.
                    l.add(value())
                    ws()
                    when (s[i]) {
                        ',' -> i++
                        ']' -> { i++; return l }
                        else -> throw IllegalArgumentException("arr")
                    }
                }
            }

            fun string(): String {
                val sb = StringBuilder()
                i++
                while (true) {
                    // An unterminated string runs past the end and throws rather than returning
                    // partial text.
                    val c = s[i++]
                    if (c == '"') break
                    if (c != '\\') { sb.append(c); continue }
                    when (val e = s[i++]) {
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000C')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> { sb.append(s.substring(i, i + 4).toInt(16).toChar()); i += 4 }
                        else -> sb.append(e)
                    }
                }
                return sb.toString()
            }

            fun number(): Double {
                val start = i
                while (i < s.length && (s[i].isDigit() || s[i] in "+-.eE")) i++
                require(i > start) { "value" }
                return s.substring(start, i).toDouble()
            }
        }
    }
}
