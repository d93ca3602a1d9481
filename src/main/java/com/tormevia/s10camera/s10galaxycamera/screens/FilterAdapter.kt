/*
 * Shows the filter list from FilterGenerate as tappable thumbnails and tracks which one is chosen.
 * Binding highlights the row whose position equals filterIndex with a full-height, large
 * background, and gives every other row a fixed small height. A tap records the position and that
 * filter's filterRes, tells the listener, and then rebinds all rows so the highlight moves.
 * PictureCallBack reads filterRes to choose the filter for a captured photo.
 */
package com.tormevia.s10camera.s10galaxycamera.screens

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.models.FilterModel
import com.tormevia.s10camera.s10galaxycamera.utils.generate.FilterGenerate
import com.makeramen.roundedimageview.RoundedImageView

class FilterAdapter(private val context: Context) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {


    private var listFilter: ArrayList<FilterModel> = ArrayList()
    /**
     * Position of the highlighted row; it starts at 0, so the first filter is marked before any
     * tap.
     */
    var filterIndex = 0
    /**
     * Raw resource of the chosen filter; until the first tap it holds R.raw.camera_fragment_filter
     * from init, not the first list entry's filterRes.
     */
    var filterRes: Int = 0
    var listener: FilterAdapterListener? = null

    init {
        listFilter = FilterGenerate.listFilter
        filterRes = R.raw.camera_fragment_filter

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false)
        return FilterViewHolder(view)
    }

    override fun getItemCount(): Int {
        return listFilter.size
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val model = listFilter[position]
        val tvNameFilter = holder.itemView.findViewById<TextView>(R.id.tv_filter_name)
        tvNameFilter.text = model.filterName
        Glide.with(context)
            .load(Uri.parse("file:///android_asset/${model.filterThumb}"))
            .into(holder.itemView.findViewById<RoundedImageView>(R.id.img_thumb_filter))
        // Both branches set height and background because a recycled view keeps whatever a
        // previous row left on it.
        if (filterIndex == position) {
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_name).layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_name)
                .setBackgroundResource(R.drawable.background_filter_text_large)
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_name).requestLayout()
        } else {
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_name).layoutParams.height =
                context.resources.getDimensionPixelSize(R.dimen._20sdp)
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_name)
                .setBackgroundResource(R.drawable.background_filter_text_small)
            holder.itemView.findViewById<RelativeLayout>(R.id.layout_name).requestLayout()
        }

        holder.itemView.setOnClickListener(View.OnClickListener {
            try {
                // The position is read at click time, since the row may have moved after binding;
                // an invalid position or a null listener throws, the catch prints it, and the list
                // is then not redrawn.
                filterIndex = holder.adapterPosition
                filterRes = listFilter[holder.adapterPosition].filterRes
                listener!!.onItemClick(holder.adapterPosition)
                // A full refresh is what rebinds both the old and the new highlighted rows.
                notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

    class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface FilterAdapterListener {
        fun onItemClick(position: Int)
    }
}
