/*
 * The membership states, each with the label that is shown for it.
 */
package com.syvofen.galvolia.store

enum class Membership(val label: String) {
    Guest("非会员"),
    Active("会员"),
    Expired("会员已过期")
}
