/*
 * Turns the API level, server verification, subscription state and hardware-video setting into a
 * Turbo availability decision. It also returns a user-facing message for the first unmet
 * condition.
 */
package ru.zalbetix.mobile;

import android.os.Build;

final class TurboPolicy {
    private TurboPolicy() { }

    static boolean requested(int android, boolean verified, boolean active,
                             boolean hardware, boolean preferred) {
        // True only when the user prefers Turbo and every condition in canSelect holds.
        return preferred && canSelect(android, verified, active, hardware);
    }

    static String explanation(int android, boolean verified, boolean active, boolean hardware) {
        // Checks run in the same order as canSelect, so only the first failing condition is
        // reported.
        if (android < Build.VERSION_CODES.Q) return "Аппаратное видео и Turbo доступны с Android 10";
        if (!verified) return "Ожидаем проверку подписки и лимита Turbo сервером";
        if (!active) return "Нужна действующая подписка и доступное время Turbo";
        if (!hardware) return "Для Turbo включите аппаратное видео H.264";
        return "Turbo доступен по подтверждённым правам подписки. Ограничения определяет сервер";
    }

    static boolean canSelect(int android, boolean verified, boolean active, boolean hardware) {
        return android >= Build.VERSION_CODES.Q && verified && active && hardware;
    }
}
