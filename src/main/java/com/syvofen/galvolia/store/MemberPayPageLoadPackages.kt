/*
 * Its invoke calls loadPackages on the receiver given at construction.
 */
package com.syvofen.galvolia.store

import com.syvofen.galvolia.member.MemberCheckoutModel

class MemberPayPageLoadPackages(private val receiver: MemberCheckoutModel) : Function0<Unit> by receiver::loadPackages
