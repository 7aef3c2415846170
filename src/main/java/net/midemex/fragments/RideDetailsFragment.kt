/*
 * Shows the details of one ride in a retained fragment. onCreate shows a loading indicator and
 * enqueues a web-service request; its callback stores the result in `details` and fills the layout
 * through setDetails, and onViewCreated repeats that fill whenever a new view appears after the
 * result has arrived. setDetails writes the ride, driver and payment fields, up to five classifier
 * rows found by reflection and resource names, and, when `canRating` is set, up to three rating
 * blocks whose texts and stars come from suffix-selected getters. The cancel and rating buttons
 * start activities for a result, and onActivityResult either finishes the host after a
 * cancellation or fetches the details again after a rating.
 */
package net.midemex.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso
import net.midemex.MvpApp
import net.midemex.R
import net.midemex.components.ComponentRatingBloc
import net.midemex.model.GenericModel
import net.midemex.model.RideDetailModel
import net.midemex.model.RidesModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.ui.cancel.CancelActivity
import net.midemex.ui.rating.RatingActivity
import net.midemex.util.Constants
import net.midemex.util.Utils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.Serializable

/**
 * The ride, host activity and rating flag arrive through the constructor, not through an arguments
 * bundle. `ride` supplies the ids sent in the request and in the cancel intent, and `canRating`
 * alone decides whether setDetails fills any rating block.
 */
class RideDetailsFragment(private val ride: RidesModel, private val firstActivity: Activity, private val canRating: Boolean) : Fragment() {
    val TAG = "TAG_RIDE_DETAILS"

    /** The activity hosting the retained fragment now, or the one it was built for before it is attached. */
    internal val activity: Activity get() = super.getActivity() ?: firstActivity

    /** The details shown, set again on the view that a configuration change builds */
    private var details: RideDetailModel? = null

    companion object {
        /**
         * Passes its arguments straight to the constructor; nothing is put in a Bundle.
         */
        fun newInstance(ride: RidesModel, activity: Activity, canRating: Boolean): RideDetailsFragment {
            return RideDetailsFragment(ride, activity, canRating)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the ride and flag passed to the
        // constructor are not lost.
        retainInstance = true

        // doAsync runs this block on a background thread, and uiThread posts the loading indicator
        // to the main thread. getRideDetails only enqueues the request and returns; the view is
        // filled later, from the Retrofit callback.
        doAsync {
            uiThread {
                Utils.loading(activity)
            }

            getRideDetails()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.fragment_ride_details, container, false)
        val btnCancel = rootView.findViewById(R.id.btnCancelRide) as Button
        // The cancel screen receives the ride's cdCorrida under the key "idRide".
        btnCancel.setOnClickListener {
            var intent = Intent(this@RideDetailsFragment.activity, CancelActivity::class.java)
            intent.putExtra("idRide", ride.cdCorrida)
            // Started from the fragment rather than the activity, so the result comes back to this
            // fragment's onActivityResult, which compares it with RESULT_CANCEL_CODE.
            startActivityForResult(intent, Constants.REQUEST_CANCEL_CODE)
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // On first creation `details` is still null and the network callback fills the view. When
        // the retained instance gets a new view after a configuration change, the stored result
        // fills it at once and the loading indicator is cleared.
        details?.let { setDetails(it); Utils.loaded(activity) }
    }

    /**
     * Collects the login ids from the app's data manager and the branch and profile link from its
     * config service, packs them with the ride ids into a map, wraps the map with
     * GenericModel.getCorridaDetalhe and enqueues it. Success and failure are both handled in the
     * callback below.
     */
    internal fun getRideDetails() {
        val dataManager = ((activity.application) as MvpApp).getDataManager()
        val configService = ((activity.application) as MvpApp).getConfigService()
        val dataLogin = dataManager.getDataLogin()
        // Falls back to a fixed address when the config has no "link_perfil" entry.
        val urlSite = configService.getConfigWithName("link_perfil") ?: "https://portal.ridehail.example"
        val stSituacao = ride.stSituacao

        // cdTipoOrigem is always sent as 6, and dsDNS is the site address without its scheme.
        val data = mapOf<String, Any>(
            "cdPessoaUsuario" to dataLogin.id,
            "cdPessoaCliente" to dataLogin.pessoaCliente,
            "cdPessoaAutorizado" to dataLogin.pessoaAutorizado,
            "cdTipoOrigem" to 6,
            "cdCorrida" to ride.cdCorrida,
            "cdFilial" to configService.cdFilial,
            "dsDNS" to urlSite.replace("http://", "", false).replace("https://", "", false),
            "stSituacao" to stSituacao
        )
        val request = GenericModel().getCorridaDetalhe(data)
        RetrofitGenerator.getBaseInterfaceApi().requestWS(request).enqueue(object :
                    Callback<GenericResponseEnvelope> {
                // On a transport failure the stack trace is logged and Utils.noData is called
                // instead of filling the view.
                override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                    Log.e("ERROR", t!!.stackTrace.contentDeepToString())
                    Utils.noData(activity);
                }

                override fun onResponse(
                    call: Call<GenericResponseEnvelope>?,
                    response: Response<GenericResponseEnvelope>?
                ) {
                    // Retrofit gives a null body for non-2xx responses, so the else branch covers
                    // an HTTP error status as well as an empty body.
                    val envelope = response!!.body()

                    if (envelope != null) {
                        val result = envelope.body.rideDetailsResponse.rideDetailsResult
                        // Stored before setDetails, so a view created later, for example after
                        // rotation, can be filled from it in onViewCreated.
                        details = result
                        setDetails(result)
                        Utils.loaded(activity)
                    } else {
                        Utils.noData(activity)
                    }

                }
            })
    }

    private fun setDetails(result: RideDetailModel) {
        // Returns without doing anything when the fragment has no view yet, or no longer has one,
        // or the view lacks rideDateInfo. In that case the stored `details` fill the view later,
        // in onViewCreated.
        if (view?.findViewById<TextView>(R.id.rideDateInfo) == null) return;

        // For example, code 1234 and a current date of "01/02" give "# 1234 / 01/02".
        val information = "# ${result.nrCodCorrida} / ${result.dsDataAtual}"
        val rideDateInfo = requireView().findViewById<TextView>(R.id.rideDateInfo)
        rideDateInfo.text = information

        val radioName = requireView().findViewById<TextView>(R.id.radioName)
        radioName.text = result.dsEstabelecimentoNome

        val textCnpj = requireView().findViewById<TextView>(R.id.textCnpj)
        textCnpj.text = result.nrEstabelecimentoCNPJ

        val passengerPhone = requireView().findViewById<TextView>(R.id.passengerPhone)
        passengerPhone.text = result.nrTelefone

        val passengerName = requireView().findViewById<TextView>(R.id.passengerName)
        passengerName.text = result.dsNomePassageiro

        val rideInit = requireView().findViewById<TextView>(R.id.rideInit)
        rideInit.text = result.dsEnderecoOrigem

        val rideReference = requireView().findViewById<TextView>(R.id.rideReference)
        rideReference.text = result.dsReferenciaOrigem

        val rideDestiny = requireView().findViewById<TextView>(R.id.rideDestiny)
        rideDestiny.text = result.dsEnderecoDestino

        val rideDate = requireView().findViewById<TextView>(R.id.rideDate)
        rideDate.text = result.dsData

        //DRIVER
        if (result.dsMotoEmpresa == "N/D") {
            // A company of "N/D" marks a ride with no driver: only the noDriver notice is shown
            // and the whole driver block is hidden, so none of the driver fields are written.
            requireView().findViewById<TextView>(R.id.noDriver).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.driverData).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.noDriver).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.driverData).visibility = View.VISIBLE

            val driverCompany = requireView().findViewById<TextView>(R.id.driverCompany)
            driverCompany.text = result.dsMotoEmpresa

            val driverPrefix = requireView().findViewById<TextView>(R.id.driverPrefix)
            driverPrefix.text = result.dsMotoPrefixo

            val driverName = requireView().findViewById<TextView>(R.id.driverName)
            driverName.text = result.dsMotoNome

            val driverPhone = requireView().findViewById<TextView>(R.id.driverPhone)
            driverPhone.text = result.dsMotoTelefone

            val driverCarModel = requireView().findViewById<TextView>(R.id.driverCarModel)
            driverCarModel.text = result.dsMotoVeiculoModelo

            val driverPlate = requireView().findViewById<TextView>(R.id.driverPlate)
            driverPlate.text = result.dsMotoVeiculoPlaca

            val driverURLPhoto = result.dsURLFotoMoto
            // Picasso requires resize() before centerInside(). The placeholder shows while the
            // photo loads or if the URL is empty (Picasso refuses an empty path, so it gets none).
            Picasso.get().load(driverURLPhoto?.takeIf { it.isNotBlank() }).placeholder(R.drawable.icon_profile2).resize(350, 350).centerInside()
                .into(requireView().findViewById<CircularImageView>(R.id.driverImage))
        }

        // PAYMENT
        val paymentForm = requireView().findViewById<TextView>(R.id.paymentForm)
        paymentForm.text = result.dsFormaPagamento

        val paymentValue = requireView().findViewById<TextView>(R.id.paymentValue)
        paymentValue.text = result.vlCorrida

        // CLASSIFICADORES
        // Values and labels are read by field name from the result

        for (i in 1..5) {
            // For each index from 1 to 5, the value is read from the field dsClassificador{i}. For
            // i = 2 with a value of "X" and a label field dsClassificador2L of "Dept", the row
            // classificador2 is made visible, classificador2Campo shows "Dept:" and
            // classificador2Valor shows "X". An empty value leaves the row as the layout defines
            // it.
            val dsClassificadorX = getFieldValue(result, "dsClassificador$i")
            // The main row's label is reused for the extra row. When the main value is empty the
            // label stays "", so the extra row's label reads " extra:".
            var dsClassificadorXL = ""
            if (dsClassificadorX != "") {
                // DADOS
                dsClassificadorXL = getFieldValue(result, "dsClassificador${i}L")
                // With true, only visibility changes and the text argument is ignored; with false,
                // only the text is set.
                setClassificador("classificador$i", true, "")
                setClassificador("classificador${i}Campo", false, "$dsClassificadorXL:")
                setClassificador("classificador${i}Valor", false, dsClassificadorX)
            }

            val dsClassificadorEX = getFieldValue(result, "dsClassificador${i}E")
            if (dsClassificadorEX != "") {
                setClassificador("classificador${i}Extra", true, "")
                setClassificador("classificador${i}CampoExtra", false, "$dsClassificadorXL extra:")
                setClassificador("classificador${i}ValorExtra", false, dsClassificadorEX)
            }
        }
        // When `canRating` is false, no rating block is touched and each keeps the visibility the
        // layout gives it.
        if (canRating) {
            // CLASSIFICACAO DA CORRIDA
            if (result.nrAvaliacao != null && result.nrAvaliacao != "0") {
                // A block is filled only when its score string is non-null and not "0". Suffix "C"
                // matches no branch in the getters, so the ride block reads the unsuffixed fields.
                var avaliaBloc = requireView().findViewById<ComponentRatingBloc>(R.id.blocRatingC)
                setRatingBlocData(result, avaliaBloc, activity.resources.getString(R.string.race_rating), "C")
            }

            // CLASSIFICACAO DO MOTORISTA
            if (result.nrAvaliacaoM != null && result.nrAvaliacaoM != "0") {
                var avaliaBloc = requireView().findViewById<ComponentRatingBloc>(R.id.blocRatingM)
                setRatingBlocData(result, avaliaBloc, activity.resources.getString(R.string.driver_rating), "M")
            }

            // CLASSIFICACAO DO VEICULO
            if (result.nrAvaliacaoV != null && result.nrAvaliacaoV != "0") {
                var avaliaBloc = requireView().findViewById<ComponentRatingBloc>(R.id.blocRatingV)
                setRatingBlocData(result, avaliaBloc, activity.resources.getString(R.string.vehicle_rating), "V")
            }
        }

        // BOTAO CANCELAR
        if (result.stCancela != "1") {
            // The cancel button is hidden unless stCancela is exactly "1". Nothing in this class
            // makes it visible again, so it stays hidden for the life of this view.
            val btnCancel = requireView().findViewById<Button>(R.id.btnCancelRide)
            btnCancel.visibility = View.GONE
        }
    }

    /**
     * Makes the block visible and fills its title, level, answer, comment and question from the
     * fields chosen by `suffix`. It then draws the stars, and hides or wires up the rating button.
     */
    private fun setRatingBlocData(result: RideDetailModel, ratingBloc: ComponentRatingBloc, titleBloc: String, suffix: String) {
        ratingBloc.visibility = View.VISIBLE
        ratingBloc.findViewById<TextView>(R.id.titleBloc).text = titleBloc
        ratingBloc.findViewById<TextView>(R.id.noteBloc).text = getDsTipoAvaliacaoNivel(result, suffix)
        ratingBloc.findViewById<TextView>(R.id.answerBloc).text = getDsAvaliacaoResposta(result, suffix)
        ratingBloc.findViewById<TextView>(R.id.commentBloc).text = getDsAvaliacao(result, suffix)
        ratingBloc.findViewById<TextView>(R.id.questionBloc).text = getDsPergunta(result, suffix)

        // The rating button stays visible only when stAvaliaCorrida is "1"; the click listener
        // below is set either way.
        if (result.stAvaliaCorrida != "1") {
            ratingBloc.findViewById<Button>(net.midemex.coometas.R.id.buttonBloc).visibility = View.GONE
        }

        // Star k is filled when ratingCount is greater than k - 1. A count of 3 fills stars 1 to 3
        // and leaves 4 and 5 as outlines; 0 or less gives five outlines, and more than 5 fills all
        // five.
        val ratingCount = getNrAvaliacao(result, suffix)

        ratingBloc.findViewById<ImageButton>(net.midemex.coometas.R.id.ratingStart1).setImageResource(
            if (ratingCount > 0) {
                R.drawable.ic_star_black_24dp
            } else {
                R.drawable.ic_star_border_black_24dp
            }
        )
        ratingBloc.findViewById<ImageButton>(net.midemex.coometas.R.id.ratingStart2).setImageResource(
            if (ratingCount > 1) {
                R.drawable.ic_star_black_24dp
            } else {
                R.drawable.ic_star_border_black_24dp
            }
        )
        ratingBloc.findViewById<ImageButton>(net.midemex.coometas.R.id.ratingStart3).setImageResource(
            if (ratingCount > 2) {
                R.drawable.ic_star_black_24dp
            } else {
                R.drawable.ic_star_border_black_24dp
            }
        )
        ratingBloc.findViewById<ImageButton>(net.midemex.coometas.R.id.ratingStart4).setImageResource(
            if (ratingCount > 3) {
                R.drawable.ic_star_black_24dp
            } else {
                R.drawable.ic_star_border_black_24dp
            }
        )
        ratingBloc.findViewById<ImageButton>(net.midemex.coometas.R.id.ratingStart5).setImageResource(
            if (ratingCount > 4) {
                R.drawable.ic_star_black_24dp
            } else {
                R.drawable.ic_star_border_black_24dp
            }
        )

        val buttonBloc = ratingBloc.findViewById<Button>(R.id.buttonBloc)
        buttonBloc.setOnClickListener {
            var intent = Intent(this@RideDetailsFragment.activity, RatingActivity::class.java)
            // RatingActivity receives the ride id and the whole result. The cast to Serializable
            // throws ClassCastException if RideDetailModel does not implement it.
            intent.putExtra("idRide", result.cdCorrida.toInt())
            intent.putExtra("objectDetails", result as Serializable)
            // A RESULT_RATING_CODE reply makes onActivityResult fetch the details again, so the
            // new rating is shown.
            startActivityForResult(intent, Constants.REQUEST_RATING_CODE)
        }
    }

    /**
     * "M" selects the driver fields and "V" the vehicle fields; any other suffix, "C" included,
     * selects the ride's unsuffixed field. A null field becomes "". The three getters below follow
     * the same rule.
     */
    private fun getDsTipoAvaliacaoNivel(result: RideDetailModel, suffix: String): String {
        return when(suffix) {
            "M" -> result.dsTipoAvaliacaoNivelM ?: ""
            "V" -> result.dsTipoAvaliacaoNivelV ?: ""
            else -> result.dsTipoAvaliacaoNivel ?: ""
        }
    }

    private fun getDsAvaliacaoResposta(result: RideDetailModel, suffix: String): String {
        return when(suffix) {
            "M" -> result.dsAvaliacaoRespostaM ?: ""
            "V" -> result.dsAvaliacaoRespostaV ?: ""
            else -> result.dsAvaliacaoResposta ?: ""
        }
    }

    private fun getDsAvaliacao(result: RideDetailModel, suffix: String): String {
        return when(suffix) {
            "M" -> result.dsAvaliacaoM ?: ""
            "V" -> result.dsAvaliacaoV ?: ""
            else -> result.dsAvaliacao ?: ""
        }
    }

    private fun getDsPergunta(result: RideDetailModel, suffix: String): String {
        return when(suffix) {
            "M" -> result.dsPerguntaM ?: ""
            "V" -> result.dsPerguntaV ?: ""
            else -> result.dsPergunta ?: ""
        }
    }

    /**
     * The score strings are parsed with String.toInt, so a non-integer value throws
     * NumberFormatException while the stars are drawn. A null score gives 0.
     */
    private fun getNrAvaliacao(result: RideDetailModel, suffix: String): Int {
        return when(suffix) {
            "M" -> result.nrAvaliacaoM?.toInt() ?: 0
            "V" -> result.nrAvaliacaoV?.toInt() ?: 0
            else -> result.nrAvaliacao?.toInt() ?: 0
        }
    }

    /**
     * Reads a field by its name through reflection; a null value becomes "". getDeclaredField
     * looks only at fields declared on RideDetailModel's own class, not on its superclasses. A
     * missing name throws NoSuchFieldException, which the catch rethrows unchanged, so renaming a
     * property breaks the loop in setDetails at run time, not at compile time.
     */
    private fun getFieldValue(result: RideDetailModel, fieldName: String): String {
        return try {
            val resultClass = result.javaClass
            val field =
                resultClass.getDeclaredField(fieldName)
            field.setAccessible(true)
            if (field[result] != null) field[result].toString() else ""
        } catch (thr: Throwable) {
            throw thr
        }
    }

    /**
     * Views are searched in the activity's whole hierarchy, not just this fragment's view. The
     * layout must therefore define ids named classificador1 to classificador5, each with Campo,
     * Valor, Extra, CampoExtra and ValorExtra variants.
     */
    fun setClassificador(field: String, setVisible: Boolean, text: String) {
        val selectedItemId = getItemId(field)

        if (setVisible) {
            activity.findViewById<LinearLayout>(selectedItemId).visibility = View.VISIBLE
        } else {
            activity.findViewById<TextView>(selectedItemId).text = text
        }
    }

    private fun getItemId(label: String): Int {
        // getIdentifier resolves the name at run time in the activity's package and returns 0 when
        // no such id exists.
        return activity.resources.getIdentifier(label, "id", activity.packageName)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // After a confirmed cancellation, the host activity returns RESULT_SCHEDULED_CODE with
        // "updateMenu" set to true and closes.
        if (requestCode == Constants.REQUEST_CANCEL_CODE && resultCode == Constants.RESULT_CANCEL_CODE) {
            var intent = Intent()
            intent.putExtra("updateMenu", true)

            activity.setResult(Constants.RESULT_SCHEDULED_CODE, intent)
            activity.finish()
        } else if (requestCode == Constants.REQUEST_RATING_CODE && resultCode == Constants.RESULT_RATING_CODE) {
            // After a rating is saved, the loading indicator is shown again and the details are
            // fetched again, so the blocks show the new score.
            doAsync {
                uiThread {
                    Utils.loading(activity)
                }

                getRideDetails()
            }
        }
    }
}
