/*
 * Lists the kinds of ride list, each with a lowercase string key; RidesListAdapter branches on
 * them.
 */
package net.midemex.adapter

enum class RidesType(val type: String) {
    SCHEDULED(type = "scheduled"),
    RUNNING(type = "running"),
    COMPLETED(type = "completed"),
    SHARE(type = "share"),
    ATTEST(type = "attest"),
    FINALIZATION(type = "finalization"),
    AUTHORIZATION(type = "authorization")
}
