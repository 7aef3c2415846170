package net.midemex.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import net.midemex.MvpApp
import net.midemex.R
import net.midemex.data.DataManager
import net.midemex.model.Category
import net.midemex.service.ConfigService
import net.midemex.ui.main.MainActivity
import net.midemex.util.Utils

/**
 * Adapter da lista de categorias de veículos
 */
class CategoryAdapter(
        private val dataManager: DataManager,
        private val activity: MainActivity,
        private var width: Int,
        private val onClickListener: (view: View, index:Int) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    private val configService: ConfigService
    /**
     * -1 means no card is selected. No position matches it, so every card is drawn dimmed until
     * setSelectedItem runs.
     */
    private var selectedIndex = -1
    private var categories = arrayListOf<Category>()
    /**
     * Every bind overwrites this flag, so it only reflects the card bound most recently.
     */
    var isSetEstimative = false

    init {
        // The config service comes from the application, which must be an MvpApp.
        configService = (activity.application as MvpApp).configService
    }
    /**
     * Sobrescrever método do Adapter para retornar o ViewHolder com o layout inflado
     */
    override fun onCreateViewHolder(layout: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(layout.context)
                .inflate(R.layout.list_card_category, layout, false)
        return ViewHolder(itemView, dataManager, activity)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    /**
     * Adiciona os dados de cada categoria no item da lista
     * @param holder CardView personalizado da categoria
     * @param position Posição selecionada
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // Buscar categoria da posição
        val category = categories[position]

        // Definir parametros de layout da categoria, ajustar largura para que
        // todos os itens se adequem a largura da tela
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // The same width is applied to every card so all items fit the screen width.
        params.width = width
        holder.card.layoutParams = params

        // Nome e identificador da categoria
        holder.name?.text = category.name
        holder.name?.id = category.CdAtendimentoCategoria

        holder.boarding?.text =
                activity.resources.getString(R.string.board_on) + " " +
                        category.NrEmbarqueMinuto + " min"

        // The selected card gets full opacity and larger text, and every other card is faded to
        // 0.6.
        if (position == selectedIndex) {
            holder.card.alpha = 1.0f
            holder.name?.textSize = 16f
            holder.boarding?.textSize = 11f
        } else {
            holder.card.alpha = 0.6f
            holder.name?.textSize = 9f
            holder.boarding?.textSize = 7f
        }

        // The estimate shows only when VlEstimado is neither "0,00" nor empty and StMostraValor is
        // "1". Otherwise the coin scale is shown. For example, "25,50" with no "moeda_padrao"
        // config displays "R$ 25,50 *".
        if (category.VlEstimado != "0,00" && category.VlEstimado != "" && category.StMostraValor == "1") {
            holder.layoutPrice.visibility = View.GONE
            holder.categoryPrice.visibility = View.VISIBLE
            isSetEstimative = true
            var currency = configService.getConfigWithName("moeda_padrao") ?: "R$"
            holder.categoryPrice.text = "$currency ${category.VlEstimado} *"
        } else {
            isSetEstimative = false
            holder.categoryPrice.visibility = View.GONE
            holder.layoutPrice.visibility = View.VISIBLE
            setPrice(holder, category.CdTipoValorNivel.toInt())
        }


        // Promocao
        if (category.hasPromotion()) {
            holder.promotionText.visibility = View.VISIBLE
            holder.promotionText.text = category.clearPromotionPrice()
        } else {
            // INVISIBLE keeps the promotion's space reserved, so cards without one keep the same
            // layout.
            holder.promotionText.visibility = View.INVISIBLE
        }

        // Names containing "_off" are resolved by name through Utils. Other names map to fixed
        // drawables, and an unknown name leaves the image as it was.
        if (category.DsImagemNome.contains("_off")) {
            val imageId = Utils.getImageIdentifier(this.activity, category.DsImagemNome)
            holder.imageCard.setImageResource(imageId)
        }else {
             when (category.DsImagemNome){
                 "ion-model-s" -> holder.imageCard.setImageResource(R.drawable.baseline_local_taxi_black_24)
                 "ion-star" -> holder.imageCard.setImageResource(R.drawable.ic_star)
                 "moto_icon" -> holder.imageCard.setImageResource(R.drawable.moto)
             }

        }

        if (category.DsCategoriaDescritivo != null && category.DsCategoriaDescritivo != "") {
            holder.layoutInform.visibility = View.VISIBLE
            holder.layoutInform.setOnClickListener {
                openDialogInform(category.DsCategoriaDescritivo)
            }
        } else {
            holder.layoutInform.visibility = View.INVISIBLE
        }

        // Definir evetnto de clique na categoria
        holder.itemView.setOnClickListener {

            // Definir como a opção selecionada para escutar estado da categoria atual
            setSelectedItem(position)

            // The selection is stored before the callback runs, so the listener can already read
            // the new choice through getSelectedCategory.
            onClickListener.invoke(holder.itemView, position)
        }
    }

    private fun setPrice(holder: ViewHolder, level: Int) {
        // Coins turn green cumulatively. A level of 3 colors coin1 to coin3, and a level below 1
        // colors none; the others go back to gray, as a recycled card may have been greener.
        holder.coin1?.setTextColor(if (level >= 1) Color.GREEN else Color.GRAY)
        holder.coin2?.setTextColor(if (level >= 2) Color.GREEN else Color.GRAY)
        holder.coin3?.setTextColor(if (level >= 3) Color.GREEN else Color.GRAY)
        holder.coin4?.setTextColor(if (level >= 4) Color.GREEN else Color.GRAY)
        holder.coin5?.setTextColor(if (level == 5) Color.GREEN else Color.GRAY)
    }

    /**
     * Classe do item da lista de categoria
     */
    class ViewHolder(itemView: View,
                     val dataManager: DataManager,
                     val activity: MainActivity) : RecyclerView.ViewHolder(itemView) {

        val name: TextView?
        val boarding: TextView?
        val coin1: TextView?
        val coin2: TextView?
        val coin3: TextView?
        val coin4: TextView?
        val coin5: TextView?
        val card: CardView
        var cardLayout: LinearLayout
        var layoutPrice: LinearLayout
        var categoryPrice: TextView
        var promotionText : TextView
        var layoutInform : LinearLayout
        var imageCard : ImageView

        init {
            // Atribuir valores dos elementos visuais
            name = itemView.findViewById(R.id.category_name)
            boarding = itemView.findViewById(R.id.boarding_time)
            coin1 = itemView.findViewById(R.id.coin1)
            coin2 = itemView.findViewById(R.id.coin2)
            coin3 = itemView.findViewById(R.id.coin3)
            coin4 = itemView.findViewById(R.id.coin4)
            coin5 = itemView.findViewById(R.id.coin5)
            card = itemView.findViewById(R.id.cardCategory)
            cardLayout = itemView.findViewById(R.id.cardLayout)
            layoutPrice = itemView.findViewById(R.id.category_layout_price)
            categoryPrice = itemView.findViewById(R.id.category_price)
            promotionText = itemView.findViewById(R.id.promotionText)
            layoutInform =  itemView.findViewById(R.id.layoutInform)
            imageCard = itemView.findViewById(R.id.imageCard)
        }
    }

    /**
     * Definir item selecionado e notificar a classe para aplicar a seleção
     * @param index Posição da opção selecionada
     */
    fun setSelectedItem(index: Int) {
        selectedIndex = index
        // The whole list is rebound so the previously selected card dims again, not just the new
        // one.
        notifyDataSetChanged()
    }

    /**
     * Retorna a categoria selecionada
     * @return Categoria atual
     */
    fun getSelectedCategory(): Category {
        // Requires a prior setSelectedItem call with an index inside the current list.
        return categories[selectedIndex]
    }

    /**
     * Atualiza a lista de categorias
     * @param newCategories Categorias existentes
     */
    fun updateData(newCategories: ArrayList<Category>) {
        // The given list is copied into this adapter's own list, and selectedIndex is kept across
        // updates.
        categories.clear()
        categories.addAll(newCategories)
        notifyDataSetChanged()
    }

    private fun openDialogInform(str: String) {
        // The form is inflated without a parent because the dialog hosts it.
        val viewForm = activity.layoutInflater.inflate(R.layout.form_text, null)
        val appCompatTextViewForm = viewForm.findViewById<TextView>(R.id.textViewForm)
        Utils.textViewHtml(appCompatTextViewForm,str)
        Utils.showViewDialog(activity , activity.resources.getString(R.string.attention),"",  R.drawable.ic_warning_black_24dp, viewForm ,"Ok"  ,"", {}, {})
    }
}
