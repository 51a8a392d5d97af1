/*
 * Records one flag for whether onboarding is done. Nothing here ever clears it once set.
 */
package tv.briratec.app.data.repository

import android.content.Context

/** Whether this device has finished onboarding (set once channels are picked). */
class OnboardingPreferences(context: Context) {
    private val preferences = context.getSharedPreferences("wiwi_onboarding", Context.MODE_PRIVATE)

    /**
     * Reads false until setCompleted has run on this device.
     */
    fun isCompleted(): Boolean = preferences.getBoolean(KEY_COMPLETED, false)

    fun setCompleted() {
        preferences.edit().putBoolean(KEY_COMPLETED, true).apply()
    }

    private companion object {
        const val KEY_COMPLETED = "completed"
    }
}
