/*
 * Builds a progress dialog from the progress_dialog layout; callers show and dismiss it.
 */
package net.midemex.helpers

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import net.midemex.R

class ProgressDialog {

  companion object {

    /**
     * Back press and outside touches cannot cancel it; the transparent window background leaves
     * only the layout visible.
     */
    fun progressDialog (context: Context) : Dialog {
      val dialog = Dialog(context)
      val inflate = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null)
      dialog.setContentView(inflate)
      dialog.setCancelable(false)

      dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

      return dialog
    }
  }
}
