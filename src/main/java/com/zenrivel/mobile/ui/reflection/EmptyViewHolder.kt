/*
 * A RecyclerView holder that binds nothing and only wraps its view.
 */
package com.zenrivel.mobile.ui.reflection

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal class EmptyViewHolder(
    view: View
) : RecyclerView.ViewHolder(view)
