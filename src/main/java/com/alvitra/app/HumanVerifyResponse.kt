/*
 * Holds one reply flag, counted, which stays false unless a value is given.
 */
package com.alvitra.app

data class HumanVerifyResponse(val counted: Boolean = false)
