package com.lorvoro.nook_client.onboarding.newflow

/** 步骤分组 */
enum class StepGroup { Guide, Survey, Loading, Done }
