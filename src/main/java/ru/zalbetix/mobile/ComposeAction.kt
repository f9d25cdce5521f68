/*
 * Functional interface for callbacks that receive an action name and a string value.
 */
package ru.zalbetix.mobile

fun interface ComposeAction {
    operator fun invoke(action: String, value: String)
}
