/*
 * Backs a RecyclerView of AddressModel entries, leaving row inflation and binding to
 * AddressItemAdapter and reporting taps as the row view plus a position. updateData replaces the
 * contents in place and redraws every row.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.midemex.model.AddressModel

class ListAdapter(
    private var list: MutableList<AddressModel>,
    private val onClickListener: (View, Int) -> Unit)
    : RecyclerView.Adapter<AddressItemAdapter>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressItemAdapter {

        val layoutInflater = LayoutInflater.from(parent.context)

        return AddressItemAdapter(layoutInflater, parent)
    }

    override fun onBindViewHolder(holder: AddressItemAdapter, position: Int) {

        val address = list[position]
        holder.bind(address)

        holder.itemView.setOnClickListener{
            // The position passed here is the one captured when this row was last bound, not one
            // read at click time.
            onClickListener(holder.itemView, position)
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    // method to update data in RecyclerView
    fun updateData(newAddress: List<AddressModel>) {

        // The same list object is cleared and refilled rather than replaced. An empty newAddress
        // leaves the RecyclerView with no rows.
        list.clear()
        list.addAll(newAddress)
        notifyDataSetChanged() // tell RecyclerView to refresh its data
    }
}
