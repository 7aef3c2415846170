/*
 * Chat presenter contract: show an activity's messages and send a text tied to a ride.
 */
package net.midemex.ui.chat

import android.app.Activity

import net.midemex.ui.base.MvpPresenter

interface ChatMvpPresenter<V : ChatMvpView> : MvpPresenter<V>{

    fun getChatMessages(activity: Activity)

    fun sendChatMessage(activity: Activity, message : String, idRide : Int)
}
