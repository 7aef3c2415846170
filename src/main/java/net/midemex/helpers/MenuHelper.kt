/*
 * Keeps the main activity's navigation drawer in step with the login state: it fills the drawer
 * header and the on-screen user views, inflates one of two drawer menus, and asks the server which
 * entries to show. The server's answer is matched by code against a fixed local list of menu
 * items, which sets their visibility, their notification badges and the activity's total badge.
 * After each non-empty answer the request is scheduled again through a Handler, so the drawer
 * refreshes every 20 seconds until a request fails or returns nothing.
 */
package net.midemex.helpers

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.MenuModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.AttendanceService
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MenuHelper(private val dataManager: DataManager, private val mActivity: MainActivity) {
  /**
   * Drawer menu resource last inflated; checkMenuLayout overwrites it from the login state.
   */
  var menuChoose: Int = R.menu.activity_main1_drawer

  /**
   * Both services come from the application object, which must be an MvpApp for these casts to
   * succeed.
   */
  var attendanceService: AttendanceService = (mActivity.application as MvpApp).attendanceService
  val configService: ConfigService = (mActivity.application as MvpApp).configService

  var menus: MutableList<MenuModel> = mutableListOf()
  /**
   * Bound to the looper of the thread that builds this helper, so runnableMenu runs there and then
   * moves the request off that thread with doAsync.
   */
  var handlerMenu: Handler = Handler()

  var runnableMenu: Runnable = object : Runnable {
    override fun run() {
      doAsync {
        getLoggedMenu()
      }
    }
  }

  /**
   * Builds a new list pairing each server menu code with the matching item of the currently
   * inflated drawer menu; findItem yields null for an id that menu lacks.
   */
  private fun getMenuList(activity: MainActivity): MutableList<MenuModel> {
    val menu = activity.findViewById<NavigationView>(R.id.nav_view).menu

    val menus: MutableList<MenuModel> = mutableListOf()
    menus.add(MenuModel(80, menu.findItem(R.id.nav_autorization)))
    menus.add(MenuModel(83, menu.findItem(R.id.nav_ateste)))
    menus.add(MenuModel(94, menu.findItem(R.id.nav_finalization)))
    menus.add(MenuModel(54, menu.findItem(R.id.nav_rides)))
    menus.add(MenuModel(55, menu.findItem(R.id.nav_schedule)))
    menus.add(MenuModel(56, menu.findItem(R.id.nav_completed)))
    menus.add(MenuModel(57, menu.findItem(R.id.nav_favorite)))
    menus.add(MenuModel(58, menu.findItem(R.id.nav_accredited)))
    return menus
  }

  /**
   * Needs dataManager.loggedInMode to be set, since it is read with !!. updateMenus only enqueues
   * a request, so on the main thread its answer is applied after the menu below is reinflated, and
   * setMenus finds the new items.
   */
  fun checkMenuLayout() {
    checkMenuInfos()
    updateMenus()

    menuChoose = if (dataManager.loggedInMode!!)
      R.menu.activity_main1_drawer
    else
      R.menu.activity_main2_drawer

    mActivity.findViewById<NavigationView>(R.id.nav_view).menu.clear()
    mActivity.findViewById<NavigationView>(R.id.nav_view).inflateMenu(menuChoose)
    val item = mActivity.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.nav_version)
    val text = item.actionView.findViewById<TextView>(R.id.textVersion)
    val version = "v 5.25"
    text.text = version
  }

  /**
   * Anonymous logins get the default icon; other logins load the image for their id into both the
   * header and the centre marker, showing the default icon while it loads.
   */
  private fun checkMenuInfos() {
    val navigationView = mActivity.findViewById<NavigationView>(R.id.nav_view)
    val header = navigationView.getHeaderView(0)
    if (dataManager.loggedInMode!!) {
      val data = dataManager.dataLogin
      if (data.tipoLogin == "anonimo") {
        header.findViewById<CircularImageView>(R.id.profileImage).setImageResource(R.drawable.icon_profile2)
        mActivity.findViewById<CircularImageView>(R.id.center_marker_image).setImageResource(R.drawable.icon_profile2)
      } else {
        val imgPath = "https://api.ride-portal.example/App/portal/GetByIdAndTipo?cdPessoa=${data.id}&cdTipoImagem=1"
        Picasso.get()
            .load(imgPath)
            .placeholder(R.drawable.icon_profile2)
            .resize(350, 350)
            .centerInside()
            .into(header.findViewById<CircularImageView>(R.id.profileImage))
        Picasso.get()
            .load(imgPath)
            .placeholder(R.drawable.icon_profile2)
            .resize(350, 350)
            .centerInside()
            .into(mActivity.findViewById<CircularImageView>(R.id.center_marker_image))
      }
      header.findViewById<TextView>(R.id.profileName).text = data.nome
      header.findViewById<TextView>(R.id.profilePhone).text = data.celular
      header.findViewById<TextView>(R.id.profileCompany).text = data.nomeCliente
      header.findViewById<TextView>(R.id.profilePosition).text = data.nomePerfil
      mActivity.findViewById<TextView>(R.id.textUserName).text = data.nome
      mActivity.findViewById<TextView>(R.id.textUserPhone).text = data.celular
    } else {
      header.findViewById<CircularImageView>(R.id.profileImage).setImageResource(R.drawable.icon_profile2)
      mActivity.findViewById<CircularImageView>(R.id.center_marker_image).setImageResource(R.drawable.icon_profile2)
      header.findViewById<TextView>(R.id.profileName).text = ""
      header.findViewById<TextView>(R.id.profilePhone).text = ""
      header.findViewById<TextView>(R.id.profileCompany).text = ""
      header.findViewById<TextView>(R.id.profilePosition).text = ""
    }
  }

  fun updateMenus() {
    if (dataManager.loggedInMode!!)
      getLoggedMenu()
  }

  /**
   * Returns at once when no user id is stored. The request carries the login's ids, a fixed origin
   * type and the configured branch.
   */
  fun getLoggedMenu() {
    val data = dataManager.dataLogin
    if (data.id == null) return

    val params = mapOf(
        "cdPessoaUsuario" to data.id,
        "cdPessoaCliente" to data.pessoaCliente,
        "cdPessoaAutorizado" to data.pessoaAutorizado,
        "cdPerfil" to data.perfil,
        "cdTipoOrigem" to "6",
        "cdFilial" to configService.cdFilial
    )
    val menuRequest = GenericModel().getMenu(params)

    RetrofitGenerator.baseInterfaceApi.requestWS(menuRequest)
        .enqueue(object : Callback<GenericResponseEnvelope> {
          override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
            // A failed call is only logged and nothing is rescheduled, so polling stops until
            // getLoggedMenu is called again.
            Log.e("sendLogin", "error: " + t!!.message)
          }

          override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
            // A null body or an empty menu list leaves the drawer unchanged and also ends the
            // polling.
            val responseBody = response!!.body()

            if (responseBody != null &&
                responseBody.body.menuResponse.menuResult.isNotEmpty()) {
              val menuList = responseBody.body.menuResponse.menuResult
              setMenus(menuList)

              // poll the menu again to refresh notification badges
              handlerMenu.removeCallbacks(runnableMenu)
              // Removing first keeps at most one pending poll even when several requests answer.
              handlerMenu.postDelayed(runnableMenu, 20000L)
            }
          }
        })
  }

  /**
   * Every local entry is hidden unless the server list has the same cdMenu; for a match, the
   * server entry replaces the local one in menus so its nrNotifica drives the badge. Example: the
   * server returns code 54 with 2 and code 57 with 3 notifications; those items show 2 and 3, the
   * other six are hidden, and the activity badge gets 5.
   */
  private fun setMenus(menuList: ArrayList<MenuModel>) {
    menus = getMenuList(mActivity)

    var totalNotifica = 0

    var j = 0
    menus.forEach { localMenu ->
      var hasMenu = false

      menuList.forEach {
        if (localMenu.cdMenu == it.cdMenu) {
          hasMenu = true
          menus[j] = it
        }
      }

      // localMenu is still the local entry, so its menuItem is used. Items the server did not
      // return are hidden.
      if (localMenu.menuItem != null)
        localMenu.menuItem!!.isVisible = hasMenu

      // Badges are only touched for matched items that have an action view; a count of zero hides
      // the badge text.
      if (hasMenu && localMenu.menuItem != null && localMenu.menuItem!!.actionView != null) {
        val text = localMenu.menuItem!!.actionView.findViewById<TextView>(R.id.textBadge)
        totalNotifica += menus[j].nrNotifica
        if (menus[j].nrNotifica > 0) {
          text.visibility = View.VISIBLE
          text.text = menus[j].nrNotifica.toString()
        } else {
          text.visibility = View.GONE
        }
      }

      j++
    }

    mActivity.setMenuBadge(totalNotifica.toString())

    checkOthersMenus()
  }

  /**
   * Payments and authorizations follow attendanceService flags. A config value hides its item
   * unless it reads as true (toBoolean ignores case); a missing config leaves the item as
   * inflated.
   */
  private fun checkOthersMenus() {
    val menu = mActivity.findViewById<NavigationView>(R.id.nav_view).menu
    val itemCard = menu.findItem(R.id.nav_payments)
    itemCard?.isVisible = attendanceService.showCreditCardMenu

    val itemAut = menu.findItem(R.id.nav_authorization)
    itemAut?.isVisible = attendanceService.showAuthorizationsMenu

    configService.getConfigWithName("mostra_compartilhar")?.let {
      if (!it.toBoolean())
        menu.findItem(R.id.nav_share)?.isVisible = false
    }
    configService.getConfigWithName("mostra_sugestoes")?.let {
      if (!it.toBoolean())
        menu.findItem(R.id.nav_suggestion)?.isVisible = false
    }
    configService.getConfigWithName("mostra_termos_de_uso")?.let {
      if (!it.toBoolean())
        menu.findItem(R.id.nav_terms)?.isVisible = false
    }
  }
}
