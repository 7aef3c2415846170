/*
 * View type for the creditCard package; it adds nothing to MvpView.
 */
package net.midemex.ui.creditCard

import net.midemex.ui.base.MvpView

interface CreditCardMvpView : MvpView
