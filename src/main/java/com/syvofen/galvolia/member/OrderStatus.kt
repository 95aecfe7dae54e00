/*
 * Order payment states mapped to integer codes; Expired uses -1.
 */
package com.syvofen.galvolia.member

enum class OrderStatus(val value: Int) { Unpaid(0), Processing(1), Paid(2), Failed(3), Expired(-1) }
