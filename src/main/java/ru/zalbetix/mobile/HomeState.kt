/*
 * Holds an immutable snapshot of the home screen's display values and flags.
 */
package ru.zalbetix.mobile

/**
 * Defaults show a placeholder number, startup status text, no viewer and every flag false.
 */
data class HomeState(
    val number: String = "—",
    val status: String = "Запуск ZalbeTix…",
    val shareStatus: String = "Доступ к экрану закрыт",
    val viewer: String = "",
    val sharing: Boolean = false,
    val ready: Boolean = false,
    val update: Boolean = false,
    val devices: List<SavedDevice> = emptyList(),
)
