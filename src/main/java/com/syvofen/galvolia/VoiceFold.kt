/*
 * Decides which voices the picker shows when the list is long and translates drag moves made on
 * that shortened list back to positions in the full list. visible builds the displayed rows from
 * the full order, the selection and the expanded flag, and fullMove takes the same full and
 * displayed lists to map a move's endpoints.
 */
package com.syvofen.galvolia

/** Pure decisions behind the voice picker's fold presentation: above a threshold the
 *  flat list is folded to the first [SHOW] voices, with the selected voice kept visible
 *  without unfolding, and moves mapped back through the fold. */
object VoiceFold {
    /** Fold above this total. */
    const val FOLD_ABOVE = 8

    /** Voices shown while folded. */
    const val SHOW = 6

    /**
     * Eight voices never fold, while nine or more do.
     */
    fun folds(total: Int): Boolean = total > FOLD_ABOVE

    /** The entries to render. Expanded or not folding: the full order.
     *  Folded: the first [SHOW] — with the selected voice as the last row when it sits
     *  below that, so it stays visible without unfolding. */
    fun <T> visible(all: List<T>, selected: T?, expanded: Boolean): List<T> {
        if (expanded || !folds(all.size)) return all
        val head = all.take(SHOW)
        // A selection that is absent from the list is ignored, and the plain head is shown.
        if (selected == null || selected in head || selected !in all) return head
        // With ten voices and the selection at index 8, the rows are indices 0–4 followed by 8,
        // still six rows.
        return all.take(SHOW - 1) + selected
    }

    /** Map a move computed in visible positions back to (full, full) indices, or (-1, -1)
     *  when either position is out of range. Positions map one-to-one, except a forward
     *  move onto the last row when that row's voice is not at its own full position (the
     *  tucked selected voice): the destination is then the full index of the row before it. */
    fun <T> fullMove(all: List<T>, shown: List<T>, from: Int, to: Int): Pair<Int, Int> {
        // An out-of-range position on either side yields (-1, -1).
        val a = shown.getOrNull(from) ?: return -1 to -1
        val b = shown.getOrNull(to) ?: return -1 to -1
        val bi = all.indexOf(b)
        // With the rows 0–4 plus tucked voice 8, a move from 2 to 5 maps to (2, 4), while a move
        // from 5 to 1 maps to (8, 1).
        val bj = if (shown.size >= 2 && to == shown.lastIndex &&
            all.indexOf(shown.last()) != shown.lastIndex && to > from
        ) all.indexOf(shown[to - 1]) else bi
        return all.indexOf(a) to bj
    }
}
