/*
 * Function object that builds a new array of three item views from its FavoriteGymSetView owner on
 * each call.
 */
package com.zenrivel.mobile.ui.widget

private class FavoriteGymItemsProvider(private val owner: FavoriteGymSetView) :
    () -> Array<FavoriteGymItemView> {

  /**
   * The array order is forthView, secondView, thirdView, so index 0 holds forthView.
   */
  public override fun invoke(): Array<FavoriteGymItemView> = arrayOf(owner.forthView, owner.secondView,
      owner.thirdView)
}
