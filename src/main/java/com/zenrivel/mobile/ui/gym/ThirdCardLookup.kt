/*
 * Looks up the view with id third inside the given section each time it is invoked.
 */
package com.zenrivel.mobile.ui.gym

import com.zenrivel.mobile.R

class ThirdCardLookup(
    private val section: GymSectionWidget
) : () -> GymCardWidget? {
    override fun invoke(): GymCardWidget? {
        return section.findViewById(R.id.third)
    }
}
