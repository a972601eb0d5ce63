/*
 * Unchecked exception with a fixed message, for a player who has quit.
 */
package io.github.albenor.shotokonoko.listener.exception

class PlayerQuitException: RuntimeException("Player quited")
