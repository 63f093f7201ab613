/*
 * Shows consent notices as single text rows, each holding the notice title and icon drawables set
 * through ViewStyler. setNotices replaces the list and redraws it. onBindViewHolder styles the
 * title with the constructor's colour and font, then tints the left and right compound drawables
 * with the paragraph font colour from ConsentConfigManager when that colour is set. A tap on a row
 * passes the notice's position, listOf and id values to the TopicClickListener given at
 * construction.
 */
package app.consent.ui

import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView
import app.consent.ConsentConfigManager
import com.selmemex.mobilesdk.R
import com.selmemex.mobilesdk.model.ConsentNotice
import styling.ViewStyler

/**
 * Adapter that shows consent notices as clickable topic rows.
 */
class TopicsAdapter(
    private val textColor: String?,
    private val listener: TopicClickListener,
    private val boldFontName: String,
) : RecyclerView.Adapter<TopicsAdapter.TopicViewHolder>() {

    /**
     * Starts empty, so getItemCount reports 0 until setNotices supplies a list.
     */
    private var notices: List<ConsentNotice>? = arrayListOf()

    class TopicViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val topicName: TextView = v.findViewById(R.id.tvGroupName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.lr_privacy_manager_item_group_child_topics, parent, false)
        return TopicViewHolder(view)
    }

    fun setNotices(notices: List<ConsentNotice>) {
        this.notices = notices
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return notices?.size ?: 0
    }

    override fun onBindViewHolder(holder: TopicViewHolder, position: Int) {
        val notice = notices?.get(position)
        // LinkMovementMethod makes any link spans in the title respond to taps.
        holder.topicName.movementMethod = LinkMovementMethod.getInstance()
        ViewStyler.setTextColor(holder.topicName, textColor)
        holder.topicName.text = notice?.title
        ViewStyler.setFont(holder.topicName, boldFontName)
        notice?.let {
            ViewStyler.setIconDrawables(holder.topicName, it.iconResource, R.drawable.lr_privacy_manager_ic_arrow_right)
        }
        // getCompoundDrawables returns left, top, right and bottom in that order, so index 0 is
        // the left icon; it is tinted only for a non-blank colour, so Color.parseColor never
        // receives an empty string here.
        if (holder.topicName.compoundDrawables.isNotEmpty() && holder.topicName.compoundDrawables[0] != null) {
            val leftDrawable = holder.topicName.compoundDrawables[0]
            val paragraphFontColor = ConsentConfigManager.instance.getUiConfig()?.paragraphFontColor

            if (!paragraphFontColor.isNullOrBlank()) {
                val wrappedDrawable = DrawableCompat.wrap(leftDrawable)
                DrawableCompat.setTint(
                    wrappedDrawable,
                    Color.parseColor(ConsentConfigManager.instance.getUiConfig()?.paragraphFontColor ?: "")
                )
            }
        }


        // Index 2 is the right-hand drawable, tinted under the same non-blank colour rule as the
        // left one.
        if (holder.topicName.compoundDrawables.isNotEmpty() && holder.topicName.compoundDrawables[2] != null) {
            val rightDrawable = holder.topicName.compoundDrawables[2]

            val paragraphFontColor = ConsentConfigManager.instance.getUiConfig()?.paragraphFontColor

            if (!paragraphFontColor.isNullOrBlank()) {
                val wrappedDrawable = DrawableCompat.wrap(rightDrawable)
                DrawableCompat.setTint(
                    wrappedDrawable,
                    Color.parseColor(ConsentConfigManager.instance.getUiConfig()?.paragraphFontColor ?: "")
                )
            }
        }
        // The handler captures the notice bound now; rebinding the holder installs a new handler
        // for its new notice.
        holder.topicName.setOnClickListener { onNoticeClicked(notice, it) }
    }

    /**
     * A null notice makes the tap do nothing; otherwise the notice's own position field is sent,
     * not the adapter position.
     */
    private fun onNoticeClicked(notice: ConsentNotice?, v: View) {
        notice?.run {
            listener.onItemClicked(position, listOf, id)
        }
    }

    interface TopicClickListener {
        fun onItemClicked(position: Int, listOf: Int, id: Int)
    }
}
