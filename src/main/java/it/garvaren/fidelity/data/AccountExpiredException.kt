/*
 * Exception for an expired account that carries a renewal URL alongside its message.
 */
package it.garvaren.fidelity.data

class AccountExpiredException(message: String, val renewUrl: String) :
    Exception(message)
