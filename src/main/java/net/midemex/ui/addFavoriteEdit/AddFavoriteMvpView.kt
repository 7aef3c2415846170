/*
 * View type for the addFavoriteEdit package; it adds nothing to MvpView.
 */
package net.midemex.ui.addFavoriteEdit

import net.midemex.ui.base.MvpView

interface AddFavoriteMvpView : MvpView
