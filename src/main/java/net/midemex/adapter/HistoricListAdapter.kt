/*
 * Displays history entries in a RecyclerView, turning each HistoricModel into one
 * fragment_historic_item row that shows its id, date, status and observation. The rows take no
 * click callbacks, and the ViewHolder finds its four text views once when a row is inflated.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.HistoricModel

class HistoricListAdapter(private val historicList : List<HistoricModel>)
    : RecyclerView.Adapter<HistoricListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(layout.context)

        return HistoricListAdapter.ViewHolder(layoutInflater.inflate(R.layout.fragment_historic_item, layout, false))
    }

    override fun getItemCount(): Int {
        return  historicList.size
    }

    override fun onBindViewHolder(holder: HistoricListAdapter.ViewHolder, position: Int) {

        // cdCorridaAtividade is converted with toString before being shown, while the other three
        // fields are assigned as they are.
        holder.textHistoricId.text = historicList[position].cdCorridaAtividade.toString()
        holder.textDate.text = historicList[position].dtOperacao
        holder.textStatus.text = historicList[position].dsStatus
        holder.textObservation.text = historicList[position].dsObs
    }

    class ViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView) {
        /**
         * textDate and textStatus are looked up through net.midemex.coometas.R ids, while
         * textHistoricId and textObservation use net.midemex.R ids.
         */
        val textHistoricId: TextView = itemView.findViewById(R.id.textHistoricId)
        val textDate: TextView = itemView.findViewById(net.midemex.coometas.R.id.textDate)
        val textStatus: TextView = itemView.findViewById(net.midemex.coometas.R.id.textStatus)
        val textObservation: TextView = itemView.findViewById(R.id.textObservation)
    }

}
