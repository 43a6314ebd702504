/*
 * Pairs a reply status with the block_all flag from the server.
 */
package com.alvitra.app

data class BlockAllChatResponse(
    val status: String,
    val block_all: Boolean
)
