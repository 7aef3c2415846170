package net.midemex.adapter

/**
 * Where an address row of the address lists comes from.
 */
enum class AddressType {
    FAVORITE, HISTORIC, PLACES, NEAR
}
