/*
 * View type for the searchAut package; it adds nothing to MvpView.
 */
package net.midemex.ui.searchAut

import net.midemex.ui.base.MvpView

interface SearchAutMvpView : MvpView
