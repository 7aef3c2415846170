// Stand-in for the creditcarddesign library's CardEditActivity: a card entry screen that returns
// the number, holder name, expiry (MM/YY) and CVV under the extras it was started with.
package com.cooltechworks.creditcarddesign

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

/**
 * Unlike the library's screen, which edits the fields beside a card preview, this stub shows only
 * four plain text fields and an OK button.
 */
class CardEditActivity : Activity() {
    private val keys = arrayOf("card_number", "card_holder_name", "card_expiry", "card_cvv")
    private val hints = arrayOf("Card number", "Name on card", "Expiry (MM/YY)", "CVV")
    private lateinit var fields: List<EditText>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val types = intArrayOf(InputType.TYPE_CLASS_NUMBER,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS,
            InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        fields = keys.indices.map { i ->
            EditText(this).apply {
                hint = hints[i]
                inputType = types[i]
                setText(intent.getStringExtra(keys[i]))
                layout.addView(this)
            }
        }
        layout.addView(Button(this).apply {
            setText(android.R.string.ok)
            setOnClickListener { done() }
        })
        setContentView(layout)
    }

    private fun done() {
        val values = fields.map { it.text.toString().trim() }.toMutableList()
        // The number is returned in groups of four: "4111 1111 1111 1111".
        values[0] = values[0].filter { it.isDigit() }.chunked(4).joinToString(" ")
        val valid = listOf(values[0].count { it.isDigit() } in 12..19, values[1].isNotEmpty(),
            Regex("(0[1-9]|1[0-2])/\\d{2}").matches(values[2]), Regex("\\d{3,4}").matches(values[3]))
        valid.forEachIndexed { i, ok -> fields[i].error = if (ok) null else hints[i] }
        if (valid.all { it }) {
            setResult(RESULT_OK, Intent().apply { keys.forEachIndexed { i, key -> putExtra(key, values[i]) } })
            finish()
        }
    }
}
