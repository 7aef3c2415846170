/*
 * Drives a ride-rating screen: it binds five star buttons and six option buttons of an activity,
 * loads the rating items for a ride from a web service, and posts the chosen scores, notes and
 * comment back. getRatingOptions must run first, because it stores the activity and the views that
 * every later step reads. The loaded items are grouped into ratingDataMaster, while rating and
 * selectFields hold one score and one set of note slots per group, all indexed by currentIndex. A
 * star tap sets a score, which picks the level whose name, question and notes are shown; an option
 * tap toggles a note; the send button posts the picked note ids of each group.
 */
package net.midemex.ui.rating

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.pkmmte.view.CircularImageView
import com.squareup.picasso.Picasso

import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.GenericModel
import net.midemex.model.ItemRatingModel
import net.midemex.model.RatingLevelModel
import net.midemex.model.RatingModel
import net.midemex.model.RatingNotes
import net.midemex.model.RideDetailModel
import net.midemex.network.RetrofitGenerator
import net.midemex.response.generic.GenericResponseEnvelope
import net.midemex.service.ConfigService
import net.midemex.ui.base.BasePresenter

import net.midemex.util.Constants
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RatingPresenter <V : RatingMvpView> internal constructor(
        dataManager: DataManager,
        configService: ConfigService
) : BasePresenter<V>(dataManager), RatingMvpPresenter<V> {
    val TAG = "TAG_RATING_PRESENTER"
    /**
     * Starts as a freshly built RatingActivity and is replaced in getRatingOptions; every view
     * lookup, toast, setResult and finish goes through it.
     */
    private var mActivity: Activity
    /* rating configurations */
    private var arrayRating: ArrayList<ItemRatingModel>
    /**
     * One RatingModel per run of items sharing the same tpAvaliacao value, filled by
     * setRatingData.
     */
    var ratingData: ArrayList<RatingModel> = arrayListOf()
    /**
     * Assigned the same list object as ratingData in setRatingData, so both names read the same
     * groups.
     */
    var ratingDataMaster: ArrayList<RatingModel> = arrayListOf()
    /**
     * Index of the group on screen, shared by ratingDataMaster, rating and selectFields.
     */
    var currentIndex: Int = 0
    /**
     * Stays true only while every loaded item has type "C"; it sets the starting score and which
     * request fields sendRating fills.
     */
    var isComumRating: Boolean = true
    /**
     * Set when any item carries a non-empty comment flag; otherwise setupPopUp hides the comment
     * box.
     */
    var showCommentaty: Boolean = false
    var driverUrl = ""
    var lastType: String = ""
    /**
     * comentary and answers come from the ride details; answers is searched for note names to
     * preselect options.
     */
    var comentary: String = ""
    var answers: String = ""
    /**
     * One score per group, from 0 to 5; a score of n shows level n - 1 of that group.
     */
    var rating: ArrayList<Int> = arrayListOf()
    val configService: ConfigService
    var arrayStars: ArrayList<ImageButton> = arrayListOf()
    var arrayButtons: ArrayList<Button> = arrayListOf()
    /**
     * Per group, one slot per note button holding "" or the chosen note id; sendRating joins them.
     */
    var selectFields: ArrayList<ArrayList<String>> = arrayListOf()
    /* models */
    var mObjectDetails: RideDetailModel? = null

    init {
        this.mActivity = RatingActivity()
        this.arrayRating = ArrayList()
        this.configService = configService
    }

    /**
     * Stars and buttons are appended in layout order, so list position n is star n + 1 or option n
     * + 1, and that position is the index every listener below relies on.
     */
    override fun getRatingOptions(activity: Activity, idRide: Int, objectDetails: RideDetailModel?) {
        mActivity = activity
        mObjectDetails = objectDetails
        /* stars */
        arrayStars.add(activity.findViewById(R.id.ratingStart1))
        arrayStars.add(activity.findViewById(R.id.ratingStart2))
        arrayStars.add(activity.findViewById(R.id.ratingStart3))
        arrayStars.add(activity.findViewById(R.id.ratingStart4))
        arrayStars.add(activity.findViewById(R.id.ratingStart5))

        /* buttons */
        arrayButtons.add(activity.findViewById(R.id.ratingOption1))
        arrayButtons.add(activity.findViewById(R.id.ratingOption2))
        arrayButtons.add(activity.findViewById(R.id.ratingOption3))
        arrayButtons.add(activity.findViewById(R.id.ratingOption4))
        arrayButtons.add(activity.findViewById(R.id.ratingOption5))
        arrayButtons.add(activity.findViewById(R.id.ratingOption6))

        /* events */
        var i = 0
        // Each listener captures its own copy of the counter, so star n keeps index n after the
        // loop moves on.
        arrayStars.forEach { star ->
            val index = i
            star.setOnClickListener {
                // Star n (zero-based) sets a score of n + 1, so scores run 1 to 5 for the group
                // being shown. Before the options load there is no group to score.
                if (this.rating.size <= currentIndex) return@setOnClickListener
                this.rating[currentIndex] = index + 1
                this.checkStarts()
            }
            i += 1
        }

        var j = 0
        // Button j is tied to note j of the level currently shown; tapButton reads that note by
        // the same index.
        arrayButtons.forEach { btn ->
            val index = j
            btn.setOnClickListener {
                tapButton(index, btn)
            }
            j += 1
        }

        // The request is only enqueued here; Retrofit on Android delivers the callbacks on the
        // main thread, where setRatingData and the view updates run.
        doAsync {
            uiThread {
            }

            getOptions(idRide, false, false, ItemRatingModel())
        }

        val sendBtn: Button = activity.findViewById(R.id.sendRating)
        // The send button is wired as soon as the views bind, before the options have loaded.
        sendBtn.setOnClickListener {
            sendRating(idRide)
        }
    }

    /**
     * Builds the item query from the stored login, the app and branch codes in ConfigService and
     * the ride id, then feeds the reply to setRatingData.
     */
    private fun getOptions(id: Int?, showError: Boolean, alert: Boolean, element: ItemRatingModel) {
        val login = dataManager.getDataLogin()

        val filial = configService.getCdFilial()
        val app = configService.getCdApp()
        val cd_corrida = id
        val tipo_origem = "6"
        val pessoa_cliente = login.pessoaCliente


        // The default host is used only when the configuration has no "link_perfil" value.
        var url = "https://app-host.example"
        val urlProfile = configService.getConfigWithName("link_perfil")
        if (urlProfile != null) {
            url = urlProfile
        }
        url = url.replace("https://", "")
        url = url.replace("http://", "")

        var params = mapOf(
                "cdFilial" to filial,
                "cdApp" to app,
                "cdCorrida" to cd_corrida,
                "cdTipoOrigem" to tipo_origem,
                "cdPessoaCliente" to pessoa_cliente,
                "dsDNS" to url
        )

        val request = GenericModel().getItemAvaliacao(params)

        RetrofitGenerator.getBaseInterfaceApi()
                .requestWS(request)
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    // A failed call is only logged; no groups are built, and the guard in the star
                    // listener keeps taps inert.
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        Log.e("sendLogin", t!!.message.toString())
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        // A reply with no body, as on an HTTP error status, is ignored the same
                        // way.
                        response!!.body()?.let {
                            arrayRating = it.body.getItemRatingResponse.getItemRatingResult
                            setRatingData()
                        }
                    }
                })
    }

    /**
     * k counts the groups created so far, so k - 1 is the group receiving the current item.
     */
    private fun setRatingData() {
        var k = 0

        arrayRating.forEach {

            val it_tipo = it.tpAvaliacao
            val it_tipo_avaliacao_nivel = it.cdTipoAvaliacaoNivel

            // A single item of another type switches the whole screen to the per-group scoring
            // mode.
            if (it_tipo != "C") {
                isComumRating = false
            }

            if (it.stComentarioAvaliacao != "" && it.stComentarioAvaliacao != null) {
                showCommentaty = true
            }

            // The first non-empty photo URL wins; later ones are skipped.
            if (driverUrl == "" && it.dsMotoristaFotoURL != "" && it.dsMotoristaFotoURL != null) {
                driverUrl = it.dsMotoristaFotoURL!!
            }



            /* ==== MODELS ==== */


            /* create rating level */
            if (k == 0 || it_tipo != lastType) {
                // A new group starts on the first item and whenever the type differs from the
                // previous item's: types C,C,M give two groups, and M,V,M give three.
                lastType = it_tipo
                ratingData.add( RatingModel(it_tipo) )
                k += 1
            }


            /* set notes and levels */
            if (ratingData.size > (k - 1)) {
                // Only one level is appended per item, and notes go to index level - 1, so within
                // a group levels must arrive ascending from 1 without gaps; levels 1,1,2,2 build
                // two levels named after the first item of each.
                if (ratingData[k - 1].levels.size < it_tipo_avaliacao_nivel) {
                    val levelName = it.dsTipoAvaliacaoNivel
                    val levelQuestion = it.dsPergunta
                    // Both name and question must be non-null, or the !! throws inside the
                    // response callback.
                    val level = RatingLevelModel( levelName!!, levelQuestion!! )
                    ratingData[k - 1].levels.add( level )
                }
            }
            val noteId = it.cdTipoAvaliacaoItem!!
            val noteName = it.dsTipoAvaliacaoItem
            // An empty note name adds no button text, so that item only defines its level; a null
            // name passes this check and then fails at the !!.
            if (noteName != "") {
                val note: RatingNotes = RatingNotes( noteId, noteName!! )
                ratingData[k - 1].levels[it_tipo_avaliacao_nivel-1].notes.add( note )
            }
        }
        ratingDataMaster = ratingData
        // Grouping is complete here, so the per-group slots and scores can be sized.
        setupPopUp()
    }

    private fun setupPopUp() {

        // Slot lists are reused when they already exist and rebuilt empty, so a reload does not
        // mix old choices in.
        for( j in ratingDataMaster.indices ) {
            if (selectFields.size > j) {
                // One slot per note of the group's largest level. "" means unselected; otherwise the
                // slot holds the note id as text.
                selectFields[j] = arrayListOf()
            } else {
                selectFields.add( arrayListOf() )
            }
            // as many slots as the group's level with the most notes
            repeat(ratingDataMaster[j].levels.maxOf { it.notes.size }) {
                selectFields[j].add( "" )
            }

            // An all-"C" list starts at zero stars, so nothing is filled until a tap; otherwise
            // each group starts at five.
            val base = if (isComumRating) 0 else 5
            rating.add( base )
        }

        if (!showCommentaty) {
            val editText: EditText = mActivity.findViewById(R.id.textRating)
            editText.visibility = View.GONE
        }

        /* UI setup */
        mObjectDetails?.let {
            // A single stored score prefills the first group; failing that, the driver score goes
            // to group 0 and the vehicle score to group 1, e.g. "" , "4", "3" gives scores 4 and
            // 3. A second group must exist for the vehicle score, and toInt throws on non-numeric
            // text.
            if (it.nrAvaliacao != "" && it.nrAvaliacao != "0") {
                rating[0] = it.nrAvaliacao.toInt()
            } else {
                if (it.nrAvaliacaoM != "" && it.nrAvaliacaoM != "0") {
                    rating[0] = it.nrAvaliacaoM.toInt()
                }

                if (it.nrAvaliacaoV != "" && it.nrAvaliacaoV != "0") {
                    rating[1] = it.nrAvaliacaoV.toInt()
                }
            }

            // Both fields must be non-null in the ride details or the !! throws.
            comentary = it.dsAvaliacao!!
            answers = it.dsAvaliacaoResposta!!
        }

        updateUI()
    }

    /**
     * Titles the screen by the shown group's type, "M" for driver and "V" for vehicle, with the
     * race title for any other type.
     */
    private fun updateUI() {
        var pageName = mActivity.resources.getString(R.string.race_rating)

        when( ratingDataMaster[currentIndex].type ) {
            "M" -> {
                pageName = mActivity.resources.getString(R.string.driver_rating)
            }
            "V" -> {
                pageName = mActivity.resources.getString(R.string.vehicle_rating)
            }
        }


        // Draws the stars and the level texts and notes for the current score.
        checkStarts()

        /* text */
        val editText: EditText = mActivity.findViewById(R.id.textRating)
        // Prefills the stored comment even when the box is hidden; sendRating still reads this
        // box.
        editText.setText(comentary)

        /* set image */
        if (driverUrl != "") {

            // The photo is resized to 350x350 and shows the profile placeholder until it loads.
            val imageView: CircularImageView = mActivity.findViewById(R.id.ratingImage)
            Picasso.get()
                    .load(driverUrl)
                    .placeholder(R.drawable.icon_profile2)
                    .resize(350, 350)
                    .centerInside()
                    .into(imageView)
        }

        mActivity.title = pageName
    }

    /**
     * The first qtd stars are filled and the rest outlined: a score of 3 fills stars 0 to 2, a
     * score of 0 outlines all five.
     */
    private fun checkStarts() {
        val qtd = rating[currentIndex]
        for (i in 0..4) {
            val star = arrayStars[i]
            when (i) {
                in 0 until qtd -> {
                    star.setImageResource(R.drawable.ic_star_black_24dp)
                }
                else -> {
                    star.setImageResource(R.drawable.ic_star_border_black_24dp)
                }
            }
        }
        checkRatingName()
        checkRatingNotes()
    }

    private fun checkRatingName() {
        // Level index is score - 1; a score of 0 shows no level, and a score above the level count
        // leaves the previous texts, e.g. score 4 with three levels.
        val qtd = rating[currentIndex] - 1
        if (qtd == -1) { return }
        val currentQuestion: RatingModel = ratingDataMaster[currentIndex]
        if (currentQuestion.levels.size > qtd) {
            val txt: TextView = mActivity.findViewById(R.id.ratingNote)
            txt.setText(currentQuestion.levels[qtd]?.name)
            val question: TextView = mActivity.findViewById(R.id.ratingQuestion)
            question.setText(currentQuestion.levels[qtd]?.question)
        }
    }

    private fun checkRatingNotes() {
        val qtd = rating[currentIndex] - 1
        // With no score the buttons keep whatever state they had.
        if (qtd == -1) { return }

        var j = 0
        val ratingDataIndex: RatingModel = ratingDataMaster[currentIndex]
        // A level shows only its own notes: the other buttons hide, and no other level's choice stays
        arrayButtons.forEach { it.visibility = View.GONE }
        // Clearing the slots on every star tap discards manual picks; only notes matched in
        // answers come back selected.
        selectFields[currentIndex].fill("")

        if( ratingDataIndex.levels.size > qtd ) {
            ratingDataIndex.levels[qtd].notes.forEach { item ->
                val b = arrayButtons[j]
                b.visibility = View.VISIBLE
                b.setText(item.name)

                if( answers != "" ) {
                    // Case-sensitive substring search, so a note named "Late" is also preselected
                    // when answers contains "Lateness".
                    val idxOf = answers.indexOf(item.name, 0, false)
                    if (idxOf > -1) {
                        buttonSelect(b)
                        selectFields[currentIndex][j] = item.id.toString()
                    } else {
                        buttonUnselect(b)
                    }
                } else {
                    buttonUnselect(b)
                }
                j += 1
            }
        }
    }

    /**
     * The button tag carries the selection state: "0" means unselected, so a tap stores the note
     * id; any other tag clears the slot.
     */
    private fun tapButton( index: Int, button: Button ) {
        val qtdIndex = rating[currentIndex] - 1
        val ratingDataIndex: RatingModel = ratingDataMaster[currentIndex]
        // A score above the group's level count makes the tap do nothing.
        if( ratingDataIndex.levels.size > qtdIndex ) {
            if( button.tag == "0" ) {
                val id: Int = ratingDataIndex.levels[qtdIndex].notes[index].id
                selectFields[currentIndex][index] = id.toString()
                buttonSelect(button)
            } else {
                selectFields[currentIndex][index] = ""
                buttonUnselect(button)
            }
        }
    }

    /**
     * The tag set here is what tapButton checks on the next tap.
     */
    private fun buttonSelect( button: Button ) {
        button.tag = "1"
        button.setBackgroundResource(R.drawable.button_rounded)
    }

    private fun buttonUnselect( button: Button ) {
        button.tag = "0"
        button.setBackgroundResource(R.drawable.button_rounded_outline)
    }

    /**
     * Joins the chosen ids of each group with trailing commas: slots ["12","","7"] and ["","30"]
     * give "12,7," and "30,". The range list only grows when a group has a choice.
     */
    private fun sendRating(idRide: Int) {
        var k = 0
        val range = arrayListOf("")

        selectFields.forEach {
            it.forEach{
                if (it != "") {
                    if (range.size < (k + 1)) {
                        range.add("")
                    }
                    range[k] = range[k] + "$it,"
                }
            }
            k += 1
        }

        val login = dataManager.getDataLogin()

        // A common rating sends group 0 in the plain level fields; otherwise group 0 goes to the M
        // fields and group 1 to the V fields, and unused fields go as "". rating[1] needs a second
        // group.
        val cd_tipo_primeiro_nivel = if (isComumRating) rating[0] else ""
        val ds_primeiro_nivel_item = if (isComumRating) range[0] else ""
        val nivel_avaliacao_nivel = if (!isComumRating) rating[0] else ""
        val item_avaliacao_nivel = if (!isComumRating) range[0] else ""
        val nivel_avaliacao_nivel_veiculo = if (!isComumRating) rating[1] else ""
        // the vehicle group has no entry when none of its notes was selected
        val item_avaliacao_nivel_veiculo = if (!isComumRating) range.getOrElse(1) { "" } else ""
        var textComment : EditText = mActivity.findViewById(R.id.textRating)
        // The text is read even when the box is hidden, so the prefilled stored comment is sent
        // then.
        val text = textComment.text!!.toString()

        // cdTipoOrigem matches the value used when the options were loaded.
        val params = mapOf<String,Any>(
            "cdCorrida" to idRide,
            "cdTipoOrigem" to "6",
            "dsUsuario" to login.email,
            "cdTipoAvaliacaoNivel" to cd_tipo_primeiro_nivel,
            "dsAvaliacaoItem" to ds_primeiro_nivel_item,
            "cdTipoAvaliacaoNivelM" to nivel_avaliacao_nivel,
            "dsAvaliacaoItemM" to item_avaliacao_nivel,
            "cdTipoAvaliacaoNivelV" to nivel_avaliacao_nivel_veiculo,
            "dsAvaliacaoItemV" to item_avaliacao_nivel_veiculo,
            "nrChamado" to "",
            "dsAvaliacao" to text
        )

        val request = GenericModel().registraCorridaItemAvaliacao(params)

        RetrofitGenerator.getBaseInterfaceApi()
                .requestWS(request)
                .enqueue(object : Callback<GenericResponseEnvelope> {
                    override fun onFailure(call: Call<GenericResponseEnvelope>?, t: Throwable?) {
                        Log.e("sendLogin", t!!.message.toString())
                    }
                    override fun onResponse(call: Call<GenericResponseEnvelope>?, response: Response<GenericResponseEnvelope>?) {
                        response!!.body()?.let {
                            val registerRatingResult = it.body.registerRatingResponse.registerRatingResult

                            // Status "0" shows the server's message and keeps the screen open so
                            // the user can retry.
                            if (registerRatingResult.status == "0") {
                                val msg = registerRatingResult.msg
                                Toast.makeText(
                                        this@RatingPresenter.mActivity,
                                        msg,
                                        Toast.LENGTH_SHORT
                                                ).show()
                            } else {
                                Toast.makeText(
                                        this@RatingPresenter.mActivity,
                                        mActivity.resources.getString(R.string.rating_success),
                                        Toast.LENGTH_SHORT
                                                ).show()

                                val returnIntent = Intent()
                                // Returns RESULT_RATING_CODE to the caller before closing the
                                // screen.
                                mActivity.setResult(Constants.RESULT_RATING_CODE, returnIntent)
                                mActivity.finish()
                            }
                        }
                    }
                })
    }
}
