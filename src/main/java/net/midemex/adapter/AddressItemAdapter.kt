package net.midemex.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.AddressModel

/**
 * A ViewHolder despite its name; ListAdapter creates and binds it.
 */
class AddressItemAdapter(inflater: LayoutInflater, parent: ViewGroup):
    RecyclerView.ViewHolder(
        inflater.inflate(R.layout.list_item_address, parent, false)) {
    private val textPlace: TextView?
    private val textAddress: TextView?

    init {
        this.textPlace = itemView.findViewById(R.id.textPlace)
        this.textAddress = itemView.findViewById(R.id.textAddress)
    }

    fun bind(address: AddressModel) {
        this.textPlace?.text = address.place
        this.textAddress?.text = address.completeAddress
    }
}
