/*
 * Comparator the preview screen uses to list saboteur items with the highest score at the top, for
 * the preview item type.
 */
package com.zenrivel.mobile.ui.saboteur

// Orders items by descending value.
class SaboteurValueComparator : Comparator<SaboteursPreviewFragment.SaboteurItem> {
    override fun compare(
        left: SaboteursPreviewFragment.SaboteurItem,
        right: SaboteursPreviewFragment.SaboteurItem
    ): Int {
        // Arguments are swapped on purpose: values 8.9 and 3.0 yield a negative result, so 8.9
        // sorts first.
        return compareValuesBy(right, left) { it.value }
    }
}
