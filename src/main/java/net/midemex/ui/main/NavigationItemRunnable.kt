/*
 * Maps a navigation drawer item click, by its id, to the matching MainActivity action. Ids that
 * are not listed do nothing. Only the login branch runs on a background thread. Every other branch
 * calls straight into the activity.
 */
package net.midemex.ui.main

import android.view.MenuItem

import net.midemex.R

import org.jetbrains.anko.doAsync

internal class NavigationItemRunnable(private val activity: MainActivity, private val item: MenuItem) : Runnable {
    override fun run() {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            // The logout mark and the opening of the login screen both run inside doAsync, in that
            // order, so run returns before either finishes.
            R.id.nav_login -> activity.doAsync {
                with(activity) {
                    dataManager.setLoggedOut()
                    openLoginActivity()
                }
            }
            R.id.nav_authorization -> activity.showAuthorizations()
            R.id.nav_rides -> activity.showRides()
            R.id.nav_completed -> activity.showCompletedRides()
            R.id.nav_schedule -> activity.showScheduledRides()
            R.id.nav_finalization -> activity.showNotFinalized()
            R.id.nav_autorization -> activity.showPreAut()
            R.id.nav_favorite -> activity.showFavorites()
            R.id.nav_ateste -> activity.showAttest()
            R.id.nav_accredited -> activity.showNetwork()
            R.id.nav_payments -> activity.showPaymentMethods()
            R.id.nav_terms -> activity.showTerms()
            R.id.nav_share -> activity.openShare()
            R.id.nav_suggestion -> activity.sendSuggestion()
            // Exit logs out through userService with dataManager and menuHelper. This branch
            // itself opens nothing else.
            R.id.nav_exit -> with(activity) { userService.logout(dataManager, menuHelper) }
        }
    }
}
