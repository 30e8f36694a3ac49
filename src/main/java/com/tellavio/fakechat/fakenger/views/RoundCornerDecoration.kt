/*
 * Paints outgoing chat bubbles with one gradient that spans the whole RecyclerView, so each bubble
 * shows the slice of the gradient at its own position. The constructor builds a
 * GradientBackgroundDrawable from a colour array resource, and a global layout listener keeps its
 * bounds equal to the list's size. onDraw walks the attached children, finds each outgoing
 * bubble's offset relative to the RecyclerView, clips the canvas to a rounded or plain rectangle
 * there and draws the full gradient through that clip. Decoration drawing happens beneath the item
 * views, so the bubble views are made transparent or swapped to let the gradient show. The
 * companion's helper and point are shared by every instance.
 */
package com.tellavio.fakechat.fakenger.views

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.text.TextUtilsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import com.tellavio.fakechat.fakenger.adapters.ConversationAdapter
import com.tellavio.fakechat.fakenger.pro.R
import com.tellavio.fakechat.fakenger.room.entities.ConversationEntity
import com.tellavio.fakechat.fakenger.utils.DensityConverter
import java.util.Locale

class RoundCornerDecoration(recyclerView: RecyclerView, gradientArray: Int) : RecyclerView.ItemDecoration() {

    /**
     * Radii in pixels for enlarged and ordinary corners, from 20 and 5 passed through
     * DensityConverter.dpToPx.
     */
    private val largeRadius: Float = DensityConverter.dpToPx(recyclerView.context, 20F)
    private val smallRadius: Float = DensityConverter.dpToPx(recyclerView.context, 5F)
    /**
     * The single gradient drawn behind every bubble; the listener added in init keeps its bounds
     * at the RecyclerView's width and height, so its shader runs from the list's top edge to its
     * bottom.
     */
    private val background: Drawable

    /**
     * The layout direction is read from the default locale once, at construction.
     */
    private val isRtl = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i);
            val viewHolder = parent.findContainingViewHolder(view)
            // Children with no view holder, and view types other than the two handled here, are
            // skipped.
            if (viewHolder != null) {
                // Outgoing messages are matched by comparing the view type with the ordinal of
                // OUTGOING, and they need a ConversationEntity stored under the conversation tag.
                if (viewHolder.itemViewType == ConversationEntity.MessageDirection.OUTGOING.ordinal) {
                    val conversation = viewHolder.itemView.getTag(R.id.conversation) as? ConversationEntity
                    if (conversation != null) {
                        // Audio and music messages clip to their container and any other type
                        // clips to the message text; both cases cast the holder to
                        // AudioConversationHolder.
                        val clipView = if (conversation.getType() == ConversationEntity.MessageType.AUDIO || conversation.getType() == ConversationEntity.MessageType.MUSIC) {
                            (viewHolder as ConversationAdapter.AudioConversationHolder).audioContainer
                        }
                        else {
                            (viewHolder as ConversationAdapter.AudioConversationHolder).messageText
                        }

                        if (clipView != null) {
                            // computeOffset hands back the shared point, so x and y are copied out
                            // at once, before any later call overwrites it.
                            val offset = helper.computeOffset(clipView, parent)
                            val offsetX = helper.getX(offset);
                            val offsetY = helper.getY(offset);
                            // The saved count lets the finally block undo the clip even if
                            // building the path or drawing throws, so one bubble's clip never
                            // limits the next.
                            val save = canvas.save()
                            try {
                                // A null path means the view carries no corner flags; then nothing
                                // is drawn and the view's background is left as it is.
                                val path = roundedPath(clipView, offsetX, offsetY);
                                if (path != null) {
                                    canvas.clipPath(path);
                                    // Clearing the bubble's own background lets the gradient drawn
                                    // underneath show through.
                                    clipView.setBackgroundColor(Color.TRANSPARENT);

                                    // The whole list-sized gradient is drawn, but only the part
                                    // inside the bubble's clip reaches the screen.
                                    background.draw(canvas);
                                }
                            } finally {
                                canvas.restoreToCount(save);
                            }
                        }
                    }
                }
                else if (viewHolder.itemViewType == ConversationAdapter.getOutgoingFavouriteType()) {
                    val conversation = viewHolder.itemView.getTag(R.id.conversation) as? ConversationEntity
                    if (conversation != null) {
                        val favHolder = viewHolder as ConversationAdapter.FavouriteConversationHolder
                        val clipView = favHolder.favouriteIcon
                        val invertView = favHolder.favouriteInverseIcon
                        if (clipView != null) {
                            val offset = helper.computeOffset(clipView, parent);
                            val offsetX = helper.getX(offset);
                            val offsetY = helper.getY(offset);
                            val save = canvas.save();
                            try {
                                val path = rectPath(clipView, offsetX, offsetY);
                                if (path != null) {
                                    canvas.clipPath(path);
                                    invertView?.visibility = View.VISIBLE
                                    clipView.visibility = View.INVISIBLE

                                    background.draw(canvas);
                                }
                            } finally {
                                canvas.restoreToCount(save);
                            }
                        }
                    }
                }
            }
        }
    }

    // Corner flags mark the enlarged corners in the order top-start, top-end, bottom-end, bottom-start.
    private fun roundedPath(view: View, offsetX: Int, offsetY: Int): Path? {
        val path = Path()
        // Path.addRoundRect takes eight values, an x and a y radius for top-left, top-right,
        // bottom-right and bottom-left in that order; every corner starts small.
        val radii = FloatArray(8);
        radii[0] = smallRadius;
        radii[1] = smallRadius;
        radii[2] = smallRadius;
        radii[3] = smallRadius;
        radii[4] = smallRadius;
        radii[5] = smallRadius;
        radii[6] = smallRadius;
        radii[7] = smallRadius;

        (view.getTag(R.id.round_corner_flags) as? BooleanArray)?.let {
            // Each start or end flag maps to the left or right pair depending on isRtl; for
            // example, flags true, false, false, true in a left-to-right locale enlarge pairs 0-1
            // and 6-7, so both left corners get largeRadius and both right corners keep
            // smallRadius.
            if (it[0]) {
                if (isRtl) {
                    radii[3] = largeRadius;
                    radii[2] = largeRadius;
                }
                else {
                    radii[1] = largeRadius;
                    radii[0] = largeRadius;
                }
            }

            if (it[1]) {
                if (isRtl) {
                    radii[1] = largeRadius;
                    radii[0] = largeRadius;
                }
                else {
                    radii[3] = largeRadius;
                    radii[2] = largeRadius;
                }
            }

            if (it[2]) {
                if (isRtl) {
                    radii[7] = largeRadius;
                    radii[6] = largeRadius;
                }
                else {
                    radii[5] = largeRadius;
                    radii[4] = largeRadius;
                }
            }

            if (it[3]) {
                if (isRtl) {
                    radii[5] = largeRadius;
                    radii[4] = largeRadius;
                }
                else {
                    radii[7] = largeRadius;
                    radii[6] = largeRadius;
                }
            }

            // The rectangle is placed at the offset so it lines up with the view in the
            // RecyclerView's coordinates, the same space the gradient is drawn in.
            path.addRoundRect(RectF(offsetX.toFloat(), offsetY.toFloat(), offsetX.toFloat() + view.width, offsetY.toFloat() + view.height), radii, Path.Direction.CW);
            return path
        }

        return null
    }

    private fun rectPath(view: View, offsetX: Int, offsetY: Int): Path {
        val path = Path()
        path.addRect(RectF(offsetX.toFloat(), offsetY.toFloat(), offsetX.toFloat() + view.width, offsetY.toFloat() + view.height), Path.Direction.CW);
        return path
    }

    private companion object {

        /**
         * Lives in the companion, so all decorations share one helper.
         */
        private val helper = ViewHelper()

        /**
         * One point reused by every computeOffset call across all instances.
         */
        private val sharedPoint = Point()
    }

    private class ViewHelper {

        fun addBoundsListener(view: View, drawable: Drawable) {
            // After each global layout of the view, the drawable's bounds are set again to the
            // view's current size.
            view.viewTreeObserver.addOnGlobalLayoutListener(BoundsListener(drawable, view))
        }

        // Position of the view relative to the given ancestor; reuses one shared point.
        fun computeOffset(view: View, group: ViewGroup): Point {
            // Starts from the view's position in its direct parent and adds each ancestor's left
            // and top until group is reached; a view at left 10 inside a container at left 30 that
            // sits directly in the RecyclerView gives x 40.
            sharedPoint.set(view.left, view.top);
            var parent = view.parent;
            while (parent != null && parent != group) {
                val parentView = parent as View;
                sharedPoint.x += parentView.left;
                sharedPoint.y += parentView.top;
                parent = parentView.parent;
            }
            return sharedPoint;
        }

        fun getX(point: Point): Int {
            return point.x;
        }

        fun getY(point: Point): Int {
            return point.y;
        }

        private class BoundsListener(private val drawable: Drawable, private val view: View) :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Bounds start at the origin so the gradient shares the RecyclerView's coordinate
                // space with the clip paths.
                drawable.setBounds(0, 0, view.width, view.height);
            }
        }
    }

    init {
        // gradientArray is an integer-array resource id; its colours are spread from top to
        // bottom.
        val colours = recyclerView.resources.getIntArray(gradientArray);
        val gradientBackground = GradientBackgroundDrawable(colours);
        helper.addBoundsListener(recyclerView, gradientBackground);
        this.background = gradientBackground;
    }
}
