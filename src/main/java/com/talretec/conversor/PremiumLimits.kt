/*
 * Sets the daily usage caps for conversions, signatures and OCR, plus the history and batch sizes
 * allowed without premium.
 */
package com.talretec.conversor

object PremiumLimits {
    const val FREE_DAILY_CONVERSIONS = 20
    const val FREE_DAILY_SIGNATURES = 5
    const val FREE_DAILY_OCR = 5
    const val FREE_HISTORY_LIMIT = 10
    const val FREE_BATCH_LIMIT = 3

    // Mercado Pago
    const val MP_PAYMENT_LINK = "https://www.mercadopago.com.ar/subscriptions/checkout?preapproval_plan_id=YOUR_PREAPPROVAL_PLAN_ID"
}
