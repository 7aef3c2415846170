/*
 * Asks for the fine location permission once, records that it asked, then opens MainActivity and
 * closes.
 */
package net.midemex.ui.askLocation

import android.Manifest
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import net.midemex.MvpApp
import net.midemex.ui.main.MainActivity

class AskLocation : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The result callback never checks request code 1, so any result moves on.
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1)
    }

    // Granted or not, the question is asked only once; MainActivity copes without the permission.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (application as MvpApp).dataManager.setRequestedLocation(true)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen from the back stack, so going back from MainActivity does
        // not return here.
        finish()
    }
}
