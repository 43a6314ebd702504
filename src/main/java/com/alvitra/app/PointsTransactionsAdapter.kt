/*
 * Binds each transaction to an item_points_tx row with a type label, description, relative time,
 * and a signed, coloured amount. The direction comes only from the sign of the amount.
 */
package com.alvitra.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PointsTransactionsAdapter(private val transactions: List<PointsTransaction>, private val currentUserId: Int) : RecyclerView.Adapter<PointsTransactionsAdapter.VH>() {
    class VH(v: View) : RecyclerView.ViewHolder(v) { val tvIcon: TextView = v.findViewById(R.id.tvTxIcon); val tvType: TextView = v.findViewById(R.id.tvTxType); val tvDesc: TextView = v.findViewById(R.id.tvTxDesc); val tvTime: TextView = v.findViewById(R.id.tvTxTime); val tvAmount: TextView = v.findViewById(R.id.tvTxAmount) }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(LayoutInflater.from(parent.context).inflate(R.layout.item_points_tx, parent, false))
    override fun onBindViewHolder(holder: VH, position: Int) {
        val tx = transactions[position]
        // Zero counts as negative, so an amount of 0.0 gets the minus sign, red colour and minus
        // icon.
        val sign = if (tx.amount > 0) "+" else "-"
        val ctx = holder.itemView.context
        // Known type codes map to string resources, and any other code is shown as its raw text.
        holder.tvType.text = when(tx.transaction_type) {
            "purchase" -> ctx.getString(R.string.ptx_purchase)
            "transfer" -> ctx.getString(R.string.ptx_transfer)
            "sale" -> ctx.getString(R.string.ptx_sale)
            "support_post" -> ctx.getString(R.string.ptx_support_post)
            "support_user" -> ctx.getString(R.string.ptx_support_user)
            "admin_add" -> ctx.getString(R.string.ptx_admin_add)
            "admin_remove" -> ctx.getString(R.string.ptx_admin_remove)
            else -> tx.transaction_type
        }
        // A null description sets empty text, which also clears text left over from a recycled
        // row.
        holder.tvDesc.text = tx.description ?: ""
        holder.tvTime.text = TimeFormatter.formatRelativeTime(tx.created_at)
        // The sign is joined to the absolute value in Double's default formatting, so -3.5 shows
        // as -3.5 ★ and 5.0 as +5.0 ★.
        holder.tvAmount.text = "$sign${kotlin.math.abs(tx.amount)} ★"
        holder.tvAmount.setTextColor(Color.parseColor(if (tx.amount > 0) "#10B981" else "#DC2626"))
        // Icon based on direction
        holder.tvIcon.text = if (tx.amount > 0) "+" else "-"
    }
    override fun getItemCount() = transactions.size
}
