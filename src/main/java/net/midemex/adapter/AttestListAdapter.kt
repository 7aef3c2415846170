/*
 * Shows each AttestModel of attestList as a row inflated from fragment_attest_item, labelling the
 * two classifier values with dsCampo from fields. The RidesType fixed at construction picks which
 * amount is shown and whether the approve and reprove buttons appear. Row taps and the two buttons
 * pass that row's item to the three caller callbacks. addData grows the same list the adapter
 * reads and announces only the new range.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.AttestModel
import net.midemex.model.FieldsClassificatorModel

/**
 * attestList is held by reference and read on every bind; fields must hold at least three entries
 * because indexes 1 and 2 are read, while index 0 is unused here.
 */
class AttestListAdapter(private val attestList: MutableList<AttestModel>, private val fields: ArrayList<FieldsClassificatorModel>, private val type: RidesType, private val onClickListener: (AttestModel) -> Unit, private val onClickListenerApprove: (AttestModel) -> Unit, private val onClickListenerRepprove: (AttestModel) -> Unit) :
        RecyclerView.Adapter<AttestListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val layoutInflater = LayoutInflater.from(layout.context)
        // Passing the parent gives the row its layout params, and false leaves attaching to
        // RecyclerView.
        return ViewHolder(layoutInflater.inflate(R.layout.fragment_attest_item, layout, false))
    }

    override fun getItemCount(): Int {
        return attestList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = attestList[position]

        holder.textDate.text = item.dtCorrida
        holder.textPassenger.text = item.dsNomePassageiro
        holder.textClass1.text = "${fields[1].dsCampo}:"
        holder.textClass1Value.text = item.dsClassificador1
        holder.textClass2.text = "${fields[2].dsCampo}:"
        holder.textClass2Value.text = item.dsClassificador2
        holder.textInit.text = item.dsLogradouroOrigem
        holder.textDestination.text = item.dsLogradouroDestino

        // AUTHORIZATION rows show the estimate; other types show vlCorrida, falling back to
        // VlCorrida when vlCorrida is null.
        if (type == RidesType.AUTHORIZATION) {
            holder.textValue.text = item.vlEstimado
        } else {
            holder.textValue.text = (item.vlCorrida ?: item.VlCorrida)
        }

        // type never changes for an adapter, so every row gets the same button visibility.
        if (type == RidesType.FINALIZATION) {
            holder.btnApprove.visibility = View.GONE
            holder.btnRepprove.visibility = View.GONE
        }

        // Listeners are set again on each bind so a recycled holder reports its current item, not
        // the one it showed before.
        holder.itemView.setOnClickListener { onClickListener(item) }

        holder.btnApprove.setOnClickListener { onClickListenerApprove(item) }

        holder.btnRepprove.setOnClickListener { onClickListenerRepprove(item) }
    }

    /**
     * With 10 rows and 5 new items this notifies start 10, count 5; an empty argument notifies
     * count 0.
     */
    fun addData(listItems: ArrayList<AttestModel>) {
        val size = this.attestList.size
        this.attestList.addAll(listItems)
        val sizeNew = this.attestList.size
        notifyItemRangeInserted(size, sizeNew - size)
    }

    /**
     * Views are looked up once when a holder is created and reused across binds.
     */
    class ViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textDate: TextView = itemView.findViewById(net.midemex.coometas.R.id.textDate)
        val textPassenger: TextView = itemView.findViewById(R.id.textPassenger)
        val textClass1: TextView = itemView.findViewById(R.id.textClass1)
        val textClass1Value: TextView = itemView.findViewById(R.id.textClass1Value)
        val textClass2: TextView = itemView.findViewById(R.id.textClass2)
        val textClass2Value: TextView = itemView.findViewById(R.id.textClass2Value)
        val textInit: TextView = itemView.findViewById(R.id.textInit)
        val textDestination: TextView = itemView.findViewById(R.id.textDestination)
        val textValue: TextView = itemView.findViewById(R.id.textValue)
        val btnApprove: Button = itemView.findViewById(R.id.btnApprove)
        val btnRepprove: Button = itemView.findViewById(R.id.btnRepprove)
    }
}
