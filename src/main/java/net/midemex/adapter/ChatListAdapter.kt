/*
 * Shows chat messages in a RecyclerView, each in a card 80% of the screen width. Messages with
 * status 17 are indented by 10% of the screen width, tinted green and labeled with their sender's
 * name. All other messages sit at the start edge on white and are labeled "Você". The adapter
 * keeps the caller's list and appends new messages to it.
 */
package net.midemex.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.midemex.R
import net.midemex.model.ChatModel
import net.midemex.util.Utils

class ChatListAdapter(val chatList: ArrayList<ChatModel> , private val activity : Activity)
    : RecyclerView.Adapter<ChatListAdapter.ViewHolder>() {



    override fun onCreateViewHolder(layout: ViewGroup,
                                    viewType: Int): ViewHolder {

        val itemView = LayoutInflater.from(layout.context)
            .inflate(R.layout.fragment_chat_item, layout, false)

        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return chatList.size
    }

    override fun onBindViewHolder(holder: ViewHolder,  position: Int) {

        // These params are changed in place and then set back on the card below, so the new margin
        // and width take effect.
        val params = holder.cardChat.layoutParams as RecyclerView.LayoutParams

        // Both branches set the margin and the color, because a recycled holder still carries the
        // previous message's values.
        if (chatList.get(position).cdStatus == 17) {
            // On a 1080 px wide screen the margin is 108 px and the card is 864 px, so an indented
            // card ends at 972 px.
            val margin = Utils.getScreenWidth(activity) * 0.10
            params.setMarginStart(margin.toInt())
            holder.cardChat.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.quantum_googgreen50))
        } else {
            params.setMarginStart(0)
            holder.cardChat.setCardBackgroundColor(ContextCompat.getColor(activity, R.color.white))
        }

        val cardWidth = Utils.getScreenWidth(activity) * 0.80
        params.width = cardWidth.toInt()
        holder.cardChat.layoutParams = params

        holder.textSender.text =
            if (chatList.get(position).cdStatus == 17) chatList.get(position).dsUsuario else "Você"

        holder.textMessage.text = chatList.get(position).dsMsg
        holder.textHour.text = chatList.get(position).hrMsg
    }



    /**
     * Atualiza a lista de mensagens
     */
    fun updateData( data: ChatModel) {
        // The list is the one given to the constructor, so the caller's list grows too; the whole
        // list is redrawn, not only the new row.
        chatList.add(data)
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val textSender: TextView
        val textMessage: TextView
        val textHour: TextView
        val cardChat: CardView
         init {
            // Atribuir valores dos elementos visuais
            textSender = itemView.findViewById(R.id.textSender)
             textMessage = itemView.findViewById(R.id.textMessage)
             textHour = itemView.findViewById(R.id.textHour)
             cardChat = itemView.findViewById(R.id.cardChat)
        }
    }

}
