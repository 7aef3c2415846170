/*
 * View type for the rating package; it adds nothing to MvpView.
 */
package net.midemex.ui.rating

import net.midemex.ui.base.MvpView

interface RatingMvpView : MvpView
