/*
 * Turns touches on the mic view into a tap or a hold. Pressing schedules holdRunnable for 220 ms
 * later, and releasing before it runs counts as a tap. If onHoldStart accepts the hold, each move
 * checks the cancel zone and reports changes through onCancelZoneChanged. Release passes the last
 * zone state to onHoldEnd, while a cancel event ends the hold as cancelled. attach installs the
 * listener and detach removes it. The isPressed, holdStarted and inCancelZone flags are shared
 * with the runnable through the main looper.
 */
package com.alvitra.app

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View

/**
 * Dual-mode mic button:
 * - Tap → sticky recording (handled by caller)
 * - Hold → hold recording; dragging toward the send button (or onto it, with padding) cancels
 */
class DualMicRecordHelper(
    private val micButton: View,
    private val sendTargetView: View? = null,
    private val isRecordingActive: () -> Boolean,
    private val hasAudioPermission: () -> Boolean,
    private val onPermissionMissing: () -> Unit,
    private val onTapSticky: () -> Unit,
    private val onHoldStart: () -> Boolean,
    private val onCancelZoneChanged: (Boolean) -> Unit,
    private val onHoldEnd: (cancelled: Boolean) -> Unit,
) {
    /**
     * A main-looper handler runs holdRunnable on the same thread as the touch callbacks, so the
     * shared flags need no locking.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val density = micButton.resources.displayMetrics.density
    /**
     * These convert dp to pixels. At density 2.0 the cancel threshold is 148 px and the target
     * padding is 48 px.
     */
    private val cancelDragThresholdPx = 74f * density
    private val targetPaddingPx = (24f * density).toInt()

    private var isPressed = false
    private var holdStarted = false
    private var inCancelZone = false
    private var downRawX = 0f
    /**
     * Holds +1 when the send target sits right of the mic centre and -1 when it sits left. It is
     * recomputed on every press.
     */
    private var dirToSend = -1

    private val holdRunnable =
        Runnable {
            // During the 220 ms delay the finger may lift or a recording may start elsewhere, and
            // then no hold begins.
            if (!isPressed || isRecordingActive()) return@Runnable
            if (onHoldStart()) {
                holdStarted = true
                inCancelZone = false
                micButton.animate().scaleX(1.18f).scaleY(1.18f).setDuration(120).start()
                onCancelZoneChanged(false)
            } else {
                // A refused hold drops the press, so the later UP returns false instead of firing
                // a tap.
                isPressed = false
                micButton.parent?.requestDisallowInterceptTouchEvent(false)
            }
        }

    fun attach() {
        micButton.setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Returning false declines the gesture while a recording is already running.
                    if (isRecordingActive()) return@setOnTouchListener false
                    // The press is consumed with isPressed left false, so neither a tap nor a hold
                    // follows.
                    if (!hasAudioPermission()) {
                        onPermissionMissing()
                        return@setOnTouchListener true
                    }
                    isPressed = true
                    holdStarted = false
                    inCancelZone = false
                    downRawX = ev.rawX
                    dirToSend = computeDirectionToSend()
                    // Keeps a scrolling parent from taking over the moves while a hold may be
                    // starting.
                    v.parent?.requestDisallowInterceptTouchEvent(true)
                    // Clears any runnable still pending from an earlier press before scheduling a
                    // new one.
                    handler.removeCallbacks(holdRunnable)
                    handler.postDelayed(holdRunnable, 220L)
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (!isPressed) return@setOnTouchListener false
                    // Before the hold starts, moves are consumed but not tested, so a quick drag
                    // still ends as a tap.
                    if (holdStarted) {
                        val nowCancel = isInCancelZone(ev.rawX, ev.rawY)
                        if (nowCancel != inCancelZone) {
                            inCancelZone = nowCancel
                            onCancelZoneChanged(nowCancel)
                        }
                    }
                    true
                }

                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(holdRunnable)
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    resetMicScale()
                    if (!isPressed) return@setOnTouchListener false
                    isPressed = false
                    if (holdStarted) {
                        // The zone state is read before the reset below, so onHoldEnd gets the
                        // state at the moment of release.
                        val shouldCancel = inCancelZone
                        holdStarted = false
                        inCancelZone = false
                        onHoldEnd(shouldCancel)
                    } else {
                        // Calls performClick so click handling and accessibility still see the tap
                        // under this custom touch handling.
                        v.performClick()
                        onTapSticky()
                    }
                    true
                }

                MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(holdRunnable)
                    v.parent?.requestDisallowInterceptTouchEvent(false)
                    resetMicScale()
                    if (!isPressed) return@setOnTouchListener false
                    isPressed = false
                    // A cancel event always ends a started hold as cancelled, whatever the zone.
                    // An unstarted press produces no tap.
                    if (holdStarted) {
                        holdStarted = false
                        inCancelZone = false
                        onHoldEnd(true)
                    }
                    true
                }

                else -> false
            }
        }
    }

    fun detach() {
        micButton.setOnTouchListener(null)
        handler.removeCallbacks(holdRunnable)
        isPressed = false
        holdStarted = false
        inCancelZone = false
        resetMicScale()
    }

    private fun resetMicScale() {
        micButton.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
    }

    private fun computeDirectionToSend(): Int {
        val target = sendTargetView
        // When the target is missing, hidden or unmeasured, the direction follows the layout: -1
        // for RTL and 1 otherwise.
        if (target == null || target.visibility != View.VISIBLE || target.width <= 0) {
            val isRtl = micButton.layoutDirection == View.LAYOUT_DIRECTION_RTL
            return if (isRtl) -1 else 1
        }
        val micRect = IntArray(2)
        val targetRect = IntArray(2)
        micButton.getLocationOnScreen(micRect)
        target.getLocationOnScreen(targetRect)
        val micCx = micRect[0] + micButton.width / 2f
        val targetCx = targetRect[0] + target.width / 2f
        // Example: a mic centre at 900 and a target centre at 1000 give 1. Equal centres give -1.
        return if (targetCx <= micCx) -1 else 1
    }

    private fun isInCancelZone(rawX: Float, rawY: Float): Boolean {
        val target = sendTargetView
        if (target == null || target.visibility != View.VISIBLE || target.width <= 0) {
            // Without a usable target, a drag of the threshold distance in either direction
            // cancels.
            return kotlin.math.abs(rawX - downRawX) >= cancelDragThresholdPx
        }
        val targetRect = IntArray(2)
        target.getLocationOnScreen(targetRect)
        // Vertical padding is doubled. With 48 px padding the box grows 48 px on each side and 96
        // px above and below.
        val padded =
            Rect(
                targetRect[0] - targetPaddingPx,
                targetRect[1] - targetPaddingPx * 2,
                targetRect[0] + target.width + targetPaddingPx,
                targetRect[1] + target.height + targetPaddingPx * 2,
            )
        if (padded.contains(rawX.toInt(), rawY.toInt())) return true
        // Projects horizontal travel onto the send direction. With dirToSend -1, a press at 900
        // and the finger at 740, delta is 160, which passes the 148 px threshold. Movement away
        // from the target gives a negative delta.
        val delta = (rawX - downRawX) * dirToSend.toFloat()
        return delta >= cancelDragThresholdPx
    }
}
