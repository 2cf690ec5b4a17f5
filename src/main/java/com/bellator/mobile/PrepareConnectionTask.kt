/*
 * Runs the activity's provision step; the task keeps no state.
 */
package com.bellator.mobile

internal class PrepareConnectionTask(private val activity: MainActivity) {
    fun execute() {
        activity.provision()
    }
}
