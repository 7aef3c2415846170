/*
 * Holds a payment group row's views, looked up by id once when the holder is created; as a
 * GroupViewHolder it is also the click listener PaymentAdapter restores so a row can expand and
 * collapse.
 */
package net.midemex.adapter

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder
import net.midemex.R

class PaymentParentViewHolder(itemView: View) : GroupViewHolder(itemView) {
  var textPaymentParent: TextView
  var textInfoPaymentParent: TextView
  var imagePaymentParent: ImageView
  var layoutParent: LinearLayout

  init {
    textPaymentParent = itemView.findViewById(R.id.textPaymentParent)
    textInfoPaymentParent = itemView.findViewById(R.id.textInfoPaymentParent)
    imagePaymentParent = itemView.findViewById(R.id.imagePaymentParent)
    layoutParent = itemView.findViewById(R.id.layoutParent)
  }
}
