package com.intellij.bro.simulations

import com.intellij.bro.BroBundle

/**
 * Each constant carries fixed display strings for time and space complexity; the complexities are
 * not computed.
 */
enum class SortAlgorithm(val timeComplexity: String, val spaceComplexity: String) {
    BUBBLE("O(n²)", "O(1)"),
    SELECTION("O(n²)", "O(1)"),
    INSERTION("O(n²)", "O(1)"),
    MERGE("O(n log n)", "O(n)"),
    QUICK("O(n log n)", "O(log n)"),
    HEAP("O(n log n)", "O(1)"),
    STALIN("O(n)", "O(1)"),
    COCKTAIL("O(n²)", "O(1)"),
    THANOS("O(n log n)", "O(1)"),
    VIBE("O(model mood)", "O(token budget)"),
    ;

    /**
     * Text is looked up in BroBundle on every access with keys built from the constant name, such
     * as sort.algorithm.BUBBLE.name. Renaming a constant therefore changes all four of its keys.
     */
    val displayName: String
        get() = BroBundle.message("sort.algorithm.$name.name")

    val sortedMessage: String
        get() = BroBundle.message("sort.algorithm.$name.sorted")

    val description: String
        get() = BroBundle.message("sort.algorithm.$name.description")

    val howItWorks: String
        get() = BroBundle.message("sort.algorithm.$name.howItWorks")
}
