/*
 * A named rating level with its question text and a mutable list of notes that starts empty.
 */
package net.midemex.model

class RatingLevelModel (nameLevel:String, questionLevel:String){
    var name = ""
    var question = ""
    var notes = ArrayList<RatingNotes>()

    init {
        this.name = nameLevel
        this.question = questionLevel
    }

}
