/*
 * Defines log verbosity levels, each with an integer from 0 (SILENT) to 5 (VERBOSE).
 */
package com.lorvoro.nook_client.baselib.bugly

enum class BuglyLogLevel(val raw: Int) {
    SILENT(0),
    ERROR(1),
    WARNING(2),
    INFO(3),
    DEBUG(4),
    VERBOSE(5)
}
