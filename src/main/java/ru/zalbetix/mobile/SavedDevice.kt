/*
 * Pairs a device number with its name; equality compares both fields.
 */
package ru.zalbetix.mobile

data class SavedDevice(val number: String, val name: String)
