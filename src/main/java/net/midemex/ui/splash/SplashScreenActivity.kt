/*
 * Shows the splash layout, then after a fixed delay opens either the main screen or the location
 * prompt, depending on a stored flag. onCreate posts the timed runnable and onDestroy removes it,
 * so the choice is only made while the activity is alive. Each open method starts its target and
 * finishes the splash.
 */
package net.midemex.ui.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.ui.askLocation.AskLocation
import net.midemex.ui.login.LoginActivity
import net.midemex.ui.main.MainActivity

class SplashScreenActivity : AppCompatActivity(), SplashMvpView {
    private lateinit var dataManager: DataManager
    private var mDelayHandler: Handler? = null
    /**
     * The value is in milliseconds, so 3000 makes the runnable fire three seconds after onCreate.
     */
    private val SPLASH_DELAY: Long = 3000

    private var mSplashPresenter: SplashPresenter<SplashMvpView>? = null

    private val mRunnable: Runnable = Runnable {
        if (!isFinishing) {
           // Only a result equal to true leads to the main screen; any other result opens the
           // location prompt.
           if(dataManager.getRequestedLocation() == true){
               openMainActivity()
           }else{
               openAskLocation()
           }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // This must be set before postDelayed, because the runnable reads this lateinit field.
        dataManager = (this.application as MvpApp).dataManager
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, SPLASH_DELAY)
    }


    override fun openMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing here keeps the splash off the back stack.
        finish()
    }

    override fun openAskLocation() {
        val intent = Intent(this, AskLocation::class.java)
        startActivity(intent)
        finish()
    }

    override fun openLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }

        super.onDestroy()
    }


}
