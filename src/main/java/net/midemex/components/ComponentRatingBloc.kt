/*
 * A vertical LinearLayout that fills itself from the component_rating_bloc layout as soon as it is
 * built. The one- and two-argument constructors pass through to the three-argument one, so each of
 * those paths inflates once. The API 21 constructor calls super directly, so it repeats the
 * inflation itself.
 */
package net.midemex.components

import android.annotation.TargetApi
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import net.midemex.R

class ComponentRatingBloc : LinearLayout {

    constructor(context: Context) : this(context, null) {}

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // Passing this as the root with attachToRoot set to true adds the inflated views straight
        // to this layout as its children.
        LayoutInflater.from(context).inflate(R.layout.component_rating_bloc, this, true)
        orientation = VERTICAL
    }

    @TargetApi(21)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        LayoutInflater.from(context).inflate(R.layout.component_rating_bloc, this, true)
        orientation = VERTICAL
    }

}
