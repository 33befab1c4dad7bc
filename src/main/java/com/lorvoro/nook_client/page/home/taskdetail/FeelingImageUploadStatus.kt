package com.lorvoro.nook_client.page.home.taskdetail

/** 感想图片上传状态 */
enum class FeelingImageUploadStatus { Pending, Uploading, Success, Failed }
