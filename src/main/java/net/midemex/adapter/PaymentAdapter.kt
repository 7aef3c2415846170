/*
 * Shows payment groups in an expandable list where each group row takes one of three looks.
 * Headers are grey and swallow taps. A row whose first method is not a child passes that method
 * straight to the callback. Any other group expands, and each of its child rows passes its own
 * method. Child rows show the method's description and, only when it is non-empty, its
 * observation.
 */
package net.midemex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import net.midemex.R
import net.midemex.model.PaymentMethod
import net.midemex.model.PaymentModel

class PaymentAdapter(
  private val context: Context,
  list: List<PaymentModel>,
  private val onClickListener: (PaymentMethod) -> Unit
) : ExpandableRecyclerViewAdapter<PaymentParentViewHolder, PaymentChildViewHolder>(list) {
  /**
   * Created in init from the constructor's context; it inflates both row layouts and resolves the
   * header colour.
   */
  private val mInflater: LayoutInflater

  override fun onBindChildViewHolder(
    holder: PaymentChildViewHolder?, position: Int,
    group: ExpandableGroup<*>?, childIndex: Int
  ) {
    // The group is cast to PaymentModel, so every group given to the adapter must be one;
    // childIndex picks the wrapped method.
    val item: PaymentMethod = (group as PaymentModel).items[childIndex].method
    holder!!.textPaymentChild.text = item.dsFormaPagamento
    // Null and empty observations both hide the info line; GONE frees its space, and the else
    // branch undoes a VISIBLE left by a recycled row.
    if (item.dsFormaPagamentoObs != null && item.dsFormaPagamentoObs != "") {
      holder.textInfoPaymentChild.visibility = View.VISIBLE
      holder.textInfoPaymentChild.text = item.dsFormaPagamentoObs
    }
    else holder.textInfoPaymentChild.visibility = View.GONE
    holder.itemView.setOnClickListener {
      onClickListener(item)
    }
  }

  override fun onBindGroupViewHolder(
    holder: PaymentParentViewHolder?, position: Int,
    group: ExpandableGroup<*>?
  ) {
    val item: PaymentModel = group as PaymentModel
    holder!!.textPaymentParent.text = item.title
    // A recycled holder may have been a header or a single method: it starts again as an
    // expandable group, with its arrow, no info, its layout's padding and the holder's own click.
    val padding = (16 * context.resources.displayMetrics.density).toInt()
    holder.layoutParent.setPadding(padding, padding, padding, padding)
    holder.itemView.background = null
    holder.itemView.setOnClickListener(holder)
    holder.textInfoPaymentParent.visibility = View.GONE
    holder.imagePaymentParent.visibility = View.VISIBLE
    holder.imagePaymentParent.setImageResource(R.drawable.ic_expand_more_black_24dp)
    // && binds tighter than ||, so the row is flat for a header or for a group whose first method
    // is not a child; INVISIBLE hides the arrow but keeps its space.
    if (item.isHeader || item.items.size > 0 && !item.items[0].method.isChild) {
      holder.imagePaymentParent.visibility = View.INVISIBLE
      if (item.isHeader) {
        // Header rows swallow clicks
        holder.itemView.setOnClickListener { }
        holder.layoutParent.setPadding(22, 22, 16, 16)
        holder.itemView.setBackgroundColor(ContextCompat.getColor(mInflater.context, R.color.gray))
      } else {
        val paymentMethod: PaymentMethod = item.items[0].method
        holder.itemView.setOnClickListener {
          onClickListener(paymentMethod)
        }
        // This case shows the register-a-card prompt with a right arrow; otherwise only a
        // non-empty observation is shown, and the info line stays hidden from the reset above.
        if (paymentMethod.cdFormaPagamento == 9 &&
          paymentMethod.stCartaoCreditoAPP != "1" &&
          paymentMethod.dsFormaPagamentoObs == null) {
          holder.textInfoPaymentParent.visibility = View.VISIBLE
          holder.textInfoPaymentParent.text = context.resources
              .getString(R.string.register_a_card)
          holder.imagePaymentParent.visibility = View.VISIBLE
          holder.imagePaymentParent
              .setImageResource(R.drawable.ic_keyboard_arrow_right_black_24dp)
        } else if (paymentMethod.dsFormaPagamentoObs != null && paymentMethod.dsFormaPagamentoObs != "") {
          holder.textInfoPaymentParent.visibility = View.VISIBLE
          holder.textInfoPaymentParent.text = paymentMethod.dsFormaPagamentoObs
        }
      }
    }
  }

  override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): PaymentChildViewHolder {
    val view: View = mInflater.inflate(R.layout.list_item_payment_child, parent, false)
    return PaymentChildViewHolder(view)
  }

  override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): PaymentParentViewHolder {
    val view: View = mInflater.inflate(R.layout.list_item_payment_parent, parent, false)
    return PaymentParentViewHolder(view)
  }

  init {
    mInflater = LayoutInflater.from(context)
  }
}
