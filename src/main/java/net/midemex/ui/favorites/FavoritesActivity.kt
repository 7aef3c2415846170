/*
 * Shows the favorites list screen. onCreate connects a FavoritesPresenter to the app's shared
 * DataManager, attaches this activity as its view, then asks it to load favorites. The action
 * bar's add item opens AddFavoriteActivity in "new" mode for a result. A matching result code
 * reloads the list.
 */
package net.midemex.ui.favorites

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.ui.addFavoriteEdit.AddFavoriteActivity
import net.midemex.util.Constants

class FavoritesActivity : AppCompatActivity(), FavoritesMvpView {
    private lateinit var mFavoritesPresenter: FavoritesPresenter<FavoritesMvpView>
    private lateinit var dataManager : DataManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycleview)
        // Padding is in raw pixels, not dp, so its visible size changes with screen density.
        findViewById<RecyclerView>(R.id.list_recyclerview).setPadding(28,28,28,28)

        dataManager = (application as MvpApp).dataManager
        mFavoritesPresenter = FavoritesPresenter(dataManager)
        // Attaching comes before the getFavorites call below, so the presenter has its view before
        // loading starts.
        mFavoritesPresenter.onAttach(this)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)

        getFavorites()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up button only closes this screen.
                finish()
                return true
            }
            R.id.menu_add -> {
                openAddFavorito()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_button, menu)
        return true
    }

    private fun getFavorites()
    {
        mFavoritesPresenter.getFavorites(this)
    }
    private fun openAddFavorito()
    {
        val intent = Intent(this, AddFavoriteActivity::class.java)
        intent.putExtra("type", "new")
        // The request code lets onActivityResult pick out this launch's result.
        startActivityForResult(intent, Constants.REQUEST_ADDRESS_CODE)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            Constants.REQUEST_ADDRESS_CODE -> {
                when(resultCode)
                {
                    // Only this result code reloads the list, so a cancel or any other code leaves
                    // it unchanged.
                    Constants.RESULT_ADDRESS_CODE-> {
                        getFavorites()
                    }
                }
            }
        }
    }
}
