package com.alvitra.app

// --- Invoices Data Classes ---
data class InvoicesResponse(
    val status: String,
    val invoices: List<Invoice>,
    val count: Int
)
