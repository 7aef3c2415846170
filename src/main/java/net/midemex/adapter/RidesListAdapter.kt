/*
 * Shows a list of rides in a RecyclerView. The row layout and the binding depend on the single
 * RidesType given at construction. onCreateViewHolder inflates the share layout for SHARE and the
 * in-progress item layout for every other type. ViewHolder caches the row's views, and
 * onBindViewHolder fills them from the ride at that position. Clicks hand the tapped RidesModel
 * back through three callbacks: the general one serves every type with a branch below, and the
 * passengers and accept callbacks serve only SHARE rows.
 */
package net.midemex.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import net.midemex.R
import net.midemex.model.RidesModel
import net.midemex.util.Utils

/**
 * The two nullable callbacks are invoked with !!, so both must be set whenever type is SHARE. No
 * other type ever calls them.
 */
class RidesListAdapter(
    private val ridesList: List<RidesModel>,
    private val activity: Activity,
    private val type: RidesType,
    private val onClickListener: (RidesModel) -> Unit,
    private val onClickListenerButton: ((RidesModel) -> Unit)?,
    private val onClickListenerAccept: ((RidesModel) -> Unit)?
) : RecyclerView.Adapter<RidesListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        // Because type is fixed for the adapter, every row uses the same layout, and viewType is
        // never consulted.
        val inflateView = if (type == RidesType.SHARE) {
            LayoutInflater.from(layout.context).inflate(R.layout.fragment_share_schedule, layout, false)
        } else {
            LayoutInflater.from(layout.context).inflate(R.layout.fragment_in_progress_item, layout, false)
        }

        return ViewHolder(inflateView)
    }

    override fun getItemCount() = ridesList.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ride = ridesList[position]
        // Every row takes the same branch because type never changes. RUNNING shows the ride code
        // and wires the see-ride button. The three dated types hide that button, relabel the field
        // as the date and make the whole row clickable. ATTEST, FINALIZATION and AUTHORIZATION
        // only get the shared fields set below.
        when (type) {
            RidesType.RUNNING -> {
                holder.textRideId.text = ride.cdCorrida.toString()
                holder.buttonSeeRide.setOnClickListener { onClickListener(ride) }
            }
            RidesType.COMPLETED,
            RidesType.SHARE,
            RidesType.SCHEDULED -> {
                holder.buttonSeeRide.visibility = View.GONE
                holder.textRideId.text = ride.dtCorrida
                holder.labelRideId.text = "${activity.resources.getString(R.string.date)}:"
                holder.itemView.setOnClickListener { onClickListener(ride) }
            }
            else -> {}
        }
        holder.textPassenger.text = ride.dsNomePassageiro
        holder.textInit.text = ride.dsLogradouroOrigem
        // A null destination shows the not-informed string rather than an empty field.
        holder.textDestination.text = ride.dsLogradouroDestino ?: activity.resources.getString(R.string.not_informed)
        holder.textStatus.text = ride.dsStatus
        // Utils.getStatusColor turns the status class into a color resource id, which
        // ContextCompat resolves against this activity.
        holder.textStatus.setBackgroundColor(
            ContextCompat.getColor(activity, Utils.getStatusColor(ride.dsStatusClasse))
        )

        if (type == RidesType.SHARE) {
            holder.btnShowPassengers?.setOnClickListener { onClickListenerButton!!(ride) }
            // A recycled row may still carry an earlier ride's accept click and color
            holder.textShareStatus?.setOnClickListener(null)
            holder.textShareStatus?.setTextColor(holder.textPassenger.textColors)
            // nrVaga picks the share label. -1 gives not available and 0 gives no vacancies. Any
            // other value, such as 3, shows the join text with "3" in the primary color. Only that
            // last case makes the label accept the ride on click.
            when {
                ride.nrVaga == -1 -> holder.textShareStatus?.text = activity.resources.getString(R.string.not_available)
                ride.nrVaga == 0 -> holder.textShareStatus?.text = activity.resources.getString(R.string.no_vacancies)
                else -> {
                    holder.textShareStatus?.text = activity.resources.getString(R.string.join_job, ride.nrVaga.toString())
                    holder.textShareStatus?.setBackgroundResource(android.R.color.transparent)
                    holder.textShareStatus?.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary))
                    holder.textShareStatus?.setOnClickListener { onClickListenerAccept!!(ride) }
                }
            }
        }
    }

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        val textRideId: TextView = itemView.findViewById(R.id.textRideId)
        val labelRideId: TextView = itemView.findViewById(R.id.labelRideId)
        val textPassenger: TextView = itemView.findViewById(R.id.textPassenger)
        val textInit: TextView = itemView.findViewById(R.id.textInit)
        val textDestination: TextView = itemView.findViewById(R.id.textDestination)
        /**
         * This id is looked up in net.midemex.coometas.R, not net.midemex.R.
         */
        val textStatus: TextView = itemView.findViewById(net.midemex.coometas.R.id.textStatus)
        val buttonSeeRide: TextView = itemView.findViewById(R.id.buttonSeeRide)
        /**
         * These are nullable because findViewById returns null when the inflated layout lacks the
         * id. They are only used on SHARE rows.
         */
        val btnShowPassengers: TextView? = itemView.findViewById(R.id.btnShowPassengers)
        val textShareStatus: TextView? = itemView.findViewById(R.id.textShareStatus)
    }
}
