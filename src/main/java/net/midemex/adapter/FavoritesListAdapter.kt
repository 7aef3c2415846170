/*
 * Shows favorites in a RecyclerView, one fragment_favorite_item row per FavoritesModel, and hands
 * taps back to the caller through three callbacks. onCreateViewHolder inflates a row, and the
 * nested ViewHolder looks up its title, description and two buttons once, so onBindViewHolder only
 * fills in text and sets listeners. Every bind replaces the listeners, so a recycled row reports
 * the favorite from its latest bind.
 */
package net.midemex.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.FavoritesModel

class FavoritesListAdapter (
    private val favoritesList: List<FavoritesModel>,
    private val activity: Activity,
    private val onClickListener: (FavoritesModel) -> Unit,
    private val onClickListenerEdit: (FavoritesModel) -> Unit,
    private val onClickListenerRemove: (FavoritesModel) -> Unit
)
    : RecyclerView.Adapter<FavoritesListAdapter.ViewHolder>(){

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(layout.context)

        return ViewHolder(layoutInflater.inflate(R.layout.fragment_favorite_item, layout, false))
    }

    override fun getItemCount(): Int {
        return  favoritesList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = favoritesList[position]
        var description: String = ""

        // The description starts with dsLogradouroOrigem and gets ", " plus dsNumeroOrigem only
        // when the number is not empty; for example "Rua A" with "12" gives "Rua A, 12", and with
        // "" it stays "Rua A".
        description += item.dsLogradouroOrigem

        if (item.dsNumeroOrigem != "") {
            description = "${description}, ${item.dsNumeroOrigem}"
        }

        holder.listTitle.text = item.dsApelido
        holder.listDescription.text = description

        // A tap anywhere on the row goes to onClickListener, while the edit and remove buttons
        // each call their own callback with the same item.
        holder.itemView.setOnClickListener{

            onClickListener(item)
        }

        holder.btnEditFav.setOnClickListener {

            onClickListenerEdit(item)

        }

        holder.btnRemoveFav.setOnClickListener {
            onClickListenerRemove(item)
        }
    }

    class ViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView) {
        val listTitle: TextView = itemView.findViewById(R.id.list_title)
        val listDescription : TextView = itemView.findViewById(R.id.list_description)
        val btnEditFav : ImageButton = itemView.findViewById(R.id.btnEditFav)
        val btnRemoveFav : Button = itemView.findViewById(R.id.btnRemoveFav)
    }
}
