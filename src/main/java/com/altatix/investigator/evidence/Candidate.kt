/*
 * Carries one symbol proposed as evidence, with its reason. EvidenceBudget sorts candidates by
 * priority and then order, so lower numbers are taken first.
 */
package com.altatix.investigator.evidence

import com.altatix.client.response.SymbolResponse

data class Candidate(
    val symbol: SymbolResponse,
    val reason: String,
    val priority: Int,
    val order: Int = 0,
) {
    companion object {
        const val POINTED = 0
        const val FRAME = 1
        const val EXACT = 2
        const val POINTED_FILE = 3
        const val PLANNED = 4
        const val NEIGHBOR = 5
    }
}
