/*
 * View type for the favorites package; it adds nothing to MvpView.
 */
package net.midemex.ui.favorites

import net.midemex.ui.base.MvpView

interface FavoritesMvpView : MvpView
