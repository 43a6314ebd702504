/*
 * Renders transactions as RecyclerView rows and offers deletion by long press. Each row is styled
 * by direction: exactly "received" gives a green down arrow and a plus sign, and anything else
 * gives red, an up arrow and a minus. A confirmed delete only invokes the onDeleteClick callback.
 * The shown list changes only when updateTransactions swaps in a new one and redraws every row.
 */
package com.alvitra.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class TransactionsAdapter(
    private var transactions: List<Transaction>,
    private val onDeleteClick: (Transaction) -> Unit
) : RecyclerView.Adapter<TransactionsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_transaction, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ctx: Context = holder.itemView.context
        val tx = transactions[position]

        // Any other value, including a different letter case, gets the sent styling.
        val isReceived = tx.direction == "received"

        // أيقونة توضيحية
        holder.tvIcon.text = if (isReceived) "↓" else "↑"
        holder.tvIcon.setBackgroundColor(
            if (isReceived) 0xFF10B981.toInt() else 0xFFDC2626.toInt()
        )

        holder.tvTitle.text = ctx.getString(
            if (isReceived) R.string.tx_received else R.string.tx_sent
        )

        holder.tvOther.text = ctx.getString(
            if (isReceived) R.string.tx_from_user_fmt else R.string.tx_to_user_fmt,
            tx.other_username
        )

        holder.tvTime.text = TimeFormatter.formatRelativeTime(tx.created_at)

        val sign = if (isReceived) "+" else "-"
        // Locale.US keeps a dot as the decimal separator; for example, received 12.5 USD shows as
        // +12.500 USD.
        holder.tvAmount.text = "$sign${String.format(Locale.US, "%.3f", tx.amount)} ${tx.currency_code}"
        holder.tvAmount.setTextColor(
            if (isReceived) 0xFF10B981.toInt() else 0xFFDC2626.toInt()
        )

        // حذف عند الضغط المطوّل
        holder.itemView.setOnLongClickListener {
            // Cancel does nothing. Delete passes the tx captured at bind time to the callback, not
            // a position looked up later.
            AlertDialog.Builder(it.context)
                .setTitle(ctx.getString(R.string.tx_del_title))
                .setMessage(ctx.getString(R.string.tx_del_msg))
                .setPositiveButton(ctx.getString(R.string.common_delete)) { _, _ ->
                    onDeleteClick(tx)
                }
                .setNegativeButton(ctx.getString(R.string.common_cancel), null)
                .show()
            // Returning true consumes the long press.
            true
        }
    }

    override fun getItemCount() = transactions.size

    fun updateTransactions(list: List<Transaction>) {
        transactions = list
        // Every row is rebound because no per-item difference is computed.
        notifyDataSetChanged()
    }

    /**
     * Looks up the row views once, so binding does not repeat findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIcon: TextView = view.findViewById(R.id.tvTxIcon)
        val tvTitle: TextView = view.findViewById(R.id.tvTxTitle)
        val tvOther: TextView = view.findViewById(R.id.tvTxOther)
        val tvTime: TextView = view.findViewById(R.id.tvTxTime)
        val tvAmount: TextView = view.findViewById(R.id.tvTxAmount)
    }
}
