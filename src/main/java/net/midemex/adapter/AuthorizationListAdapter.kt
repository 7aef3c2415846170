/*
 * Feeds list entries to AuthorizationItemAdapter holders: one holder is built per slot from the
 * parent's context, and each bind passes the entry at that position with the shared callback.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import net.midemex.model.AutorizationsModel

class AuthorizationListAdapter(private var list: MutableList<AutorizationsModel>, private val onClickListener: (AutorizationsModel) -> Unit) :
        RecyclerView.Adapter<AuthorizationItemAdapter>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AuthorizationItemAdapter {
        val inflater = LayoutInflater.from(parent.context)
        return AuthorizationItemAdapter(inflater, parent)
    }

    override fun onBindViewHolder(holder: AuthorizationItemAdapter, position: Int) {
        holder.bind(list[position], onClickListener = onClickListener)
    }

    /**
     * Appends to the backing list and notifies only the added range; with 4 rows and 3 new items
     * it reports start 4, count 3.
     */
    fun addData(listItems: ArrayList<AutorizationsModel>) {
        val size = this.list.size
        this.list.addAll(listItems)
        val sizeNew = this.list.size
        notifyItemRangeInserted(size, sizeNew - size)
    }

    override fun getItemCount(): Int =
        list.size
}
