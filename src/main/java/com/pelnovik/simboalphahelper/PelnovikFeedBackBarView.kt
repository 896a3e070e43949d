/*
 * Builds the feedback bar by inflating one of two layouts into this LinearLayout during
 * construction. The bar_orientation attribute of the feedbackBarOrientation styleable picks the
 * layout: 1 gives landscape, while 0 or no attributes give portrait.
 */
package com.pelnovik.simboalphahelper

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

class PelnovikFeedBackBarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,  defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle){

    private val mContext: Context = context
    private val attrs: AttributeSet? = attrs
    private val styleAttr: Int = defStyle

    init {
        initView(context, attrs, defStyle)
    }

    fun initView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0){
        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        attrs?.let {
            // The TypedArray is recycled in the finally block even if reading fails; a missing
            // attribute reads as 0, which means portrait.
            val ta = context.theme.obtainStyledAttributes(attrs,
                R.styleable.feedbackBarOrientation, 0, 0)
            val barOrientation = try {
                ta.getInteger(
                    R.styleable.feedbackBarOrientation_bar_orientation,
                    0)
            }finally {
                ta.recycle()
            }

            // 0 = portrait, 1 = landscape
            if (barOrientation == 0)
                mInflater.inflate(R.layout.pelnovik_feedback_bar_portrait, this)
            else if (barOrientation == 1)
                mInflater.inflate(R.layout.pelnovik_feedback_bar_landscape, this)
            // Returning Unit keeps the let result non-null, so the fallback below runs only when
            // attrs is null.
            Unit
        }?: kotlin.run {
            mInflater.inflate(R.layout.pelnovik_feedback_bar_portrait, this)
        }
    }

}
