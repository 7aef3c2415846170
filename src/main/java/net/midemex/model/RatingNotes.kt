/*
 * A note pairing an integer id with a name, both set at construction.
 */
package net.midemex.model

class RatingNotes( idNote:Int, nameNote: String){
    var name =""
    var id = 0

    init {
        this.name = ""
        this.id = idNote
        this.name = nameNote
    }
}
