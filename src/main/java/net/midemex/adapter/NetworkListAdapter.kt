/*
 * Lists NetworkModel entries in a RecyclerView, showing name, coverage and contact on each row and
 * passing the tapped item to onClickListener. The list is held as a MutableList, so addData can
 * append items without rebinding the rows already shown.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import net.midemex.R
import net.midemex.model.NetworkModel

class NetworkListAdapter(
    private val networkList: MutableList<NetworkModel>,
    private val onClickListener: (NetworkModel) -> Unit)
    : RecyclerView.Adapter<NetworkListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(layout.context)

        return ViewHolder(layoutInflater.inflate(R.layout.fragment_network_item, layout, false))
    }

    override fun getItemCount(): Int {
        return  networkList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = networkList[position]

        holder.textCompany.text = item.dsNome
        holder.textNetwork.text = item.dsCobertura
        holder.textPhone.text = item.dsContato

        holder.itemView.setOnClickListener{
            onClickListener(item)
        }
    }

    // method to update data in RecyclerView
    fun addData(listItems: ArrayList<NetworkModel>) {
        // The size before and after the append gives the inserted range; for example 10 items plus
        // 5 new ones notifies positions 10 to 14, and an empty listItems notifies a range of zero
        // items.
        val size = networkList.size
        networkList.addAll(listItems)
        val sizeNew = networkList.size
        notifyItemRangeInserted(size, sizeNew - size)
    }

    class ViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView) {
        val textCompany: TextView = itemView.findViewById(R.id.textCompany)
        val textNetwork: TextView = itemView.findViewById(R.id.textNetwork)
        /**
         * textPhone is looked up through a net.midemex.coometas.R id, unlike the other two views.
         */
        val textPhone: TextView = itemView.findViewById(net.midemex.coometas.R.id.textPhone)

    }
}
