/*
 * Holds a reply status and the list of AllWallet entries.
 */
package com.alvitra.app

data class AllWalletsResponse(
    val status: String,
    val wallets: List<AllWallet>
)
