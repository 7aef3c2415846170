/*
 * Holds one row for an AutorizationsModel: the constructor inflates fragment_authorization_item
 * into the parent without attaching it, init looks the views up once, and bind fills them and
 * wires the select button.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import net.midemex.R
import net.midemex.model.AutorizationsModel

class AuthorizationItemAdapter(inflater: LayoutInflater, parent: ViewGroup):
    RecyclerView.ViewHolder(
        inflater.inflate(R.layout.fragment_authorization_item, parent, false)) {
    /**
     * Nullable and written with ?., so a view missing from the layout leaves its field unset
     * instead of failing.
     */
    private val textClient: TextView?
    private val textCnpj: TextView?
    private val textPerfil: TextView?
    private val textConta: TextView?
    private val buttonSelect: ImageButton?

    init {
        this.textClient = itemView.findViewById(R.id.textClient)
        this.textCnpj = itemView.findViewById(net.midemex.coometas.R.id.textCnpj)
        this.textPerfil = itemView.findViewById(R.id.textPerfil)
        this.textConta = itemView.findViewById(R.id.textConta)
        this.buttonSelect = itemView.findViewById(R.id.buttonSelect)
    }

    fun bind(authorization: AutorizationsModel, onClickListener: (AutorizationsModel) -> Unit) {
        this.textClient?.text = authorization.dsNomeCliente
        this.textCnpj?.text = authorization.nrCNPJ
        this.textPerfil?.text = authorization.dsPerfil
        this.textConta?.text = authorization.dsFilial

        // Replaced on every bind so a recycled holder hands back its current item.
        this.buttonSelect?.setOnClickListener { onClickListener(authorization) }
    }
}
