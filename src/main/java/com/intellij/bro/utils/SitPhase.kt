package com.intellij.bro.utils

import kotlin.enums.EnumEntries

/**
 * Ordered phases of a single sit cycle.
 */
internal enum class SitPhase {
    /**
     * Declaration order is the cycle order, so reordering these constants changes ORDER.
     */
    SIT_DOWN, HOLD_SIT, STAND_UP, HOLD_STAND;

    /**
     * entries lists constants in declaration order, so ORDER needs no explicit sort.
     */
    companion object {
        /** Phases in the order a cycle runs through them. */
        val ORDER: EnumEntries<SitPhase> = entries
    }
}
