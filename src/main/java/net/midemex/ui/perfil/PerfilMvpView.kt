/*
 * View type for the perfil package; it adds nothing to MvpView.
 */
package net.midemex.ui.perfil

import net.midemex.ui.base.MvpView

interface PerfilMvpView : MvpView
