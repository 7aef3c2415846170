/*
 * A rating type with a mutable list of levels that starts empty.
 */
package net.midemex.model

class RatingModel( typeRating:String){
    var type = ""
    var levels = ArrayList<RatingLevelModel>()

    init {
        this.type = typeRating
    }
}
