/*
 * Kinds of problem the evaluation list can show: network, server, empty.
 */
package com.lorvoro.nook_client.page.evaluation

enum class EvaluationListErrorKind {
    Network,
    ServerError,
    Empty
}
