/*
 * View type for the classificators package; it adds nothing to MvpView.
 */
package net.midemex.ui.classificators

import net.midemex.ui.base.MvpView

interface ClassificatorsMvpView : MvpView
