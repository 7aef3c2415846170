package net.midemex.helpers

import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps a fling to the item next to the current one, never further.
 */
class SnapHelperOneByOne : LinearSnapHelper() {

    override fun findTargetSnapPosition(layoutManager: RecyclerView.LayoutManager, velocityX: Int, velocityY: Int): Int {
        val current = findSnapView(layoutManager)?.let { layoutManager.getPosition(it) } ?: return RecyclerView.NO_POSITION
        val target = if (velocityX > 0) current + 1 else if (velocityX < 0) current - 1 else current
        return target.coerceIn(0, layoutManager.itemCount - 1)
    }
}
