/*
 * View type for the chat package; it adds nothing to MvpView.
 */
package net.midemex.ui.chat

import net.midemex.ui.base.MvpView

interface ChatMvpView : MvpView
