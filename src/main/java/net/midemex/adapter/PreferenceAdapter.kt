/*
 * Lists attendance preferences with a checkbox each and reports every toggle as the preference and
 * its new checked state. A tap on the title or on the row flips the checkbox and then runs its
 * click listener, so all three entry points reach the callback through one path.
 */
package net.midemex.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.midemex.R
import net.midemex.model.PreferenceModel

class PreferenceAdapter(
  private val preferencesList: List<PreferenceModel>,
  private val onClickListener: (PreferenceModel, Boolean) -> Unit
) : RecyclerView.Adapter<PreferenceAdapter.ViewHolder>() {

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(
      itemView) {
    val titlePreference: TextView = itemView.findViewById(R.id.titlePreference)
    val checkBox: CheckBox = itemView.findViewById(R.id.checkBox)
  }

  override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
    val v = LayoutInflater.from(layout.context)
        .inflate(R.layout.fragment_preference_item, layout, false)
    return ViewHolder(v)
  }

  override fun getItemCount(): Int {
    return preferencesList.size
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    holder.titlePreference.text = preferencesList[position].dsAtendimentoPreferencia
    // Setting isChecked does not fire the click listener, so binding never reports a change;
    // isSelected is only read here, never written back.
    holder.checkBox.isChecked = preferencesList[position].isSelected
    // Tapping the title or the row toggles the checkbox and forwards it as a checkbox click
    holder.titlePreference.setOnClickListener {
      holder.checkBox.isChecked = !holder.checkBox.isChecked
      holder.checkBox.callOnClick()
    }
    holder.itemView.setOnClickListener {
      holder.checkBox.isChecked = !holder.checkBox.isChecked
      holder.checkBox.callOnClick()
    }
    holder.checkBox.setOnClickListener {
      // isChecked is read after the flip, so the callback gets the new state.
      onClickListener(preferencesList[position], holder.checkBox.isChecked)
    }
  }
}
