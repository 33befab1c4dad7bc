package com.lorvoro.nook_client.page.evaluation.data

/**
 * Reordering these entries changes their ordinal and compareTo results.
 */
enum class CalculationMethod {
  MODE, // 众数
  SUM, // 求和
  AVERAGE, // 平均值
  MODE_FREQUENCY, // 众数频次
  DIMENSION_COMPARISON, // 维度比较
  DIMENSION_SUM, // 维度求和
}
