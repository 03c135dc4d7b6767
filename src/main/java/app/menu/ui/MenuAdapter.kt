/*
 * Shows a list of MenuItem entries in a RecyclerView, one inflated row per item. Each row's root
 * view gets the item's click listener, and one TextView shows the item's text and optional leading
 * icon. RecyclerView calls onCreateViewHolder to inflate rows and onBindViewHolder to fill them by
 * position.
 */
package app.menu.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.pierfrancescosoffritti.androidyoutubeplayer.R
import com.pierfrancescosoffritti.androidyoutubeplayer.core.ui.menu.MenuItem

class MenuAdapter(
    private val context: Context,
    private val menuItems: List<MenuItem>
) : RecyclerView.Adapter<MenuAdapter.MenuViewHolder>() {

    /**
     * Looks up the row's TextView once per inflated row, so binding a recycled row doesn't repeat
     * findViewById.
     */
    inner class MenuViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
        private val title: TextView = root.findViewById(R.id.text)
        fun getRootView(): View {
            return root
        }

        fun getTitleView(): TextView {
            return title
        }
    }

    override fun getItemCount(): Int {
        return menuItems.size
    }

    override fun onBindViewHolder(holder: MenuViewHolder, position: Int) {
        holder.getRootView().setOnClickListener(menuItems[position].onClickListener)
        holder.getTitleView().text = menuItems[position].text
        // Rows are recycled, so both branches set the compound drawable. Clearing it when icon is
        // null stops an icon from a previously bound item staying on an item without one.
        menuItems[position].icon?.let {
            val drawable = ContextCompat.getDrawable(context, it)
            holder.getTitleView().setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        } ?: holder.getTitleView().setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuViewHolder {
        val view =
            LayoutInflater
                .from(parent.context)
                .inflate(R.layout.ayp_menu_item, parent, false)
        return MenuViewHolder(view)
    }
}
