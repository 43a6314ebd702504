package com.alvitra.app

// تستخدم لاستجابة getWallet API
data class WalletResponse(
    val status: String,
    val wallets: List<Wallet>
)
