/*
 * Backs a ListView of FormAuthorization entries. Each row shows the entry's list text and, when
 * stSaldo is 1, its balance colored by sign. getView inflates a fresh row on every call and reads
 * the entry at that position. The other methods index the same list, and each item id is simply
 * its position.
 */
package net.midemex.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import net.midemex.R
import net.midemex.model.FormAuthorization

class SimpleListAdapter(private val context: Context, private val dataSource: ArrayList<FormAuthorization>): BaseAdapter() {

    private val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowView = inflater.inflate(R.layout.adapter_simple_list, parent, false)

        val listText = rowView.findViewById(R.id.listText) as TextView
        val listAmount = rowView.findViewById(R.id.listAmount) as TextView

        val authorize = dataSource[position]

        listText.text = authorize.dsPessoaCampoLista
        if (authorize.stSaldo == 1) {
            listAmount.visibility = View.VISIBLE
            listAmount.text = authorize.vlSaldo
            // Strip separators so the amount can be parsed to check its sign
            val vlSaldoFormat = "${authorize.vlSaldo.replace(",", "")}.".replace(".", "")
            if (vlSaldoFormat.toInt() < 0) {
                ContextCompat.getColor(context, R.color.red).let { listAmount.setTextColor(it) }
            } else {
                ContextCompat.getColor(context, R.color.blue).let { listAmount.setTextColor(it) }
            }
        } else {
            listAmount.visibility = View.GONE
        }

        return rowView
    }

    override fun getItem(position: Int): Any = dataSource[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = dataSource.size
}
