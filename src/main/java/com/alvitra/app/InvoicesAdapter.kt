/*
 * Binds each invoice in the caller's list to a row showing its number, description, relative
 * creation time and a signed, colored amount. The list is held by reference, so the activity
 * changes it and then calls notifyDataSetChanged. A tap passes the invoice to onInvoiceClick; a
 * long press opens a confirmation dialog whose positive button passes it to onDeleteClick.
 */
package com.alvitra.app

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class InvoicesAdapter(
    private val invoices: List<Invoice>,
    private val onInvoiceClick: (Invoice) -> Unit,
    private val onDeleteClick: (Invoice) -> Unit
) : RecyclerView.Adapter<InvoicesAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIcon: TextView = view.findViewById(R.id.tvInvoiceIcon)
        val tvNumber: TextView = view.findViewById(R.id.tvInvoiceNumber)
        val tvDesc: TextView = view.findViewById(R.id.tvInvoiceDesc)
        val tvDate: TextView = view.findViewById(R.id.tvInvoiceDate)
        val tvAmount: TextView = view.findViewById(R.id.tvInvoiceAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_invoice, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ctx = holder.itemView.context
        val invoice = invoices[position]
        
        holder.tvNumber.text = ctx.getString(R.string.inv_num_fmt, invoice.id)
        // A null description falls back to the default text.
        holder.tvDesc.text = invoice.description ?: ctx.getString(R.string.inv_default_desc)
        holder.tvDate.text = TimeFormatter.formatRelativeTime(invoice.created_at)
        
        // A nonzero sender_id marks the invoice as outgoing, shown in red with a minus sign; null
        // or 0 counts as incoming, green with a plus.
        val isSender = invoice.sender_id != null && invoice.sender_id != 0
        val amountPrefix = if (isSender) "-" else "+"
        val colorCode = if (isSender) "#DC2626" else "#10B981"
        
        // Locale.US keeps a dot as the decimal mark, so an incoming 12.5 in USD reads "+12.5000
        // USD".
        holder.tvAmount.text = "$amountPrefix${String.format(Locale.US, "%.4f", invoice.amount)} ${invoice.currency_code}"
        holder.tvAmount.setTextColor(Color.parseColor(colorCode))

        // Listeners are set again on every bind because recycled holders move between positions
        // and must point at the current invoice.
        holder.itemView.setOnClickListener {
            onInvoiceClick(invoice)
        }

        holder.itemView.setOnLongClickListener { view ->
            androidx.appcompat.app.AlertDialog.Builder(view.context)
                .setTitle(ctx.getString(R.string.inv_del_title))
                .setMessage(ctx.getString(R.string.inv_del_msg_fmt, invoice.id))
                .setPositiveButton(ctx.getString(R.string.common_delete)) { _, _ -> onDeleteClick(invoice) }
                .setNegativeButton(ctx.getString(R.string.common_cancel), null)
                .show()
            // Returning true consumes the long press, so the tap handler does not also run.
            true
        }
    }

    /**
     * The count is read live from the shared list, so it follows every change the activity makes.
     */
    override fun getItemCount() = invoices.size
}
