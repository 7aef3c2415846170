/*
 * Holds a child payment row's views, looked up by id once when the holder is created, for
 * PaymentAdapter to fill with a method's description and observation.
 */
package net.midemex.adapter

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder
import net.midemex.R

class PaymentChildViewHolder(itemView: View) : ChildViewHolder(itemView) {
  var textPaymentChild: TextView
  var textInfoPaymentChild: TextView
  var layoutChild: LinearLayout

  init {
    textPaymentChild = itemView.findViewById(R.id.textPaymentChild)
    textInfoPaymentChild = itemView.findViewById(R.id.textInfoPaymentChild)
    layoutChild = itemView.findViewById(R.id.layoutChild)
  }
}
