// Stand-in for the creditcarddesign library's CreditCardView: a card face showing number, holder name and expiry.
package com.cooltechworks.creditcarddesign

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Unlike the library's view, this stub draws no card artwork or brand and has no back face for the
 * CVV.
 */
class CreditCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val number = TextView(context).apply { hint = "0000 0000 0000 0000"; textSize = 20f }
    private val name = TextView(context).apply { hint = "CARD HOLDER" }
    private val expiry = TextView(context).apply { hint = "MM/YY" }

    var cardNumber: String? = null
        set(value) { field = value; number.text = value }
    var cardHolderName: String? = null
        set(value) { field = value; name.text = value }
    var cardExpiry: String? = null
        set(value) { field = value; expiry.text = value }

    init {
        orientation = VERTICAL
        val pad = (16 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad, pad, pad)
        addView(number)
        addView(name)
        addView(expiry)
    }
}
