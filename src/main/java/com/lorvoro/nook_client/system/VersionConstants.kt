package com.lorvoro.nook_client.system

/**
 * 데이터 변경 여부를 확인하기 위한 버전 체크 관련 전역 상수 모음입니다.
 * 클라이언트 상태 유지를 위한 SharedPreferences 키 및 호출 경로를 포함합니다.
 */
object VersionConstants {
    // SharedPreferences 저장소 그룹명
    const val PREFS_NAME = "app_config"
    
    // 로컬에 마지막으로 확인한 밀리초 단위 시간을 저장하는 키
    const val KEY_LAST_CHECK_TIME = "last_version_check_time"
    
    // 로컬에 마지막으로 받은 데이터 버전을 저장하는 키
    const val KEY_CACHED_VERSION = "cached_data_version"
    
    // 서버로부터 버전 정보를 조회하는 API 경로
    const val VERSION_CHECK_PATH = "/api/users/system/version"
    
    // 버전 값을 전달하는 쿼리 파라미터명
    const val VERSION_PARAM_NAME = "v"
    
    // 버전 체크 요청 간 최소 대기 시간 (밀리초 단위, 10분)
    const val CACHE_VALIDITY_INTERVAL = 10 * 60 * 1000L
}
