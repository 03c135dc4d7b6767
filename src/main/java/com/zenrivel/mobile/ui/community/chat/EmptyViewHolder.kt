/*
 * Wraps a view for a RecyclerView row with no binding of its own.
 */
package com.zenrivel.mobile.ui.community.chat

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)
