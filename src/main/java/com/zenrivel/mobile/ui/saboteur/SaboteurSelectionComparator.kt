/*
 * Comparator the selection screen uses to list saboteur items with the highest score at the top.
 */
package com.zenrivel.mobile.ui.saboteur

// Orders items by descending value.
class SaboteurSelectionComparator : Comparator<SaboteursSelectionFragment.SaboteurItem> {
    override fun compare(
        left: SaboteursSelectionFragment.SaboteurItem,
        right: SaboteursSelectionFragment.SaboteurItem
    ): Int {
        // Passing right before left reverses the natural order: for values 7 and 3 the result is
        // negative, so 7 comes first.
        return compareValuesBy(right, left) { it.value }
    }
}
