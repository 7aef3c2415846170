package net.midemex.ui.base

/**
 * Marker for every screen that a presenter is attached to.
 */
interface MvpView
