package com.lorvoro.nook_client.page.evaluation.result

/** 单条维度条：文案与比例。 */
data class SmtiDimension(val label: String, val percentage: Float)
