/*
 * Tracks a desired state, started or stopped, and a current state, calling onStart or onStop to
 * bring one to the other. States are 1 started, 2 stopped, 3 starting, 4 stopping. setDesiredState
 * applies a new target at once unless a transition is under way; subclasses call setCurrentState
 * as steps complete, which applies any target that changed meanwhile. forceStop makes stopped the
 * target and runs onStop even during a transition.
 */
package com.belritra.camera2;

import android.util.Log;

public abstract class CameraState {
    /**
     * Both begin stopped, so the first setDesiredState(1) starts the camera.
     */
    private int desiredState = 2;
    private int currentState = 2;

    private static boolean isTransitioning(int state) {
        return state == 3 || state == 4;
    }

    private static String stateName(int state) {
        switch (state) {
            case 1:
                return "started";
            case 2:
                return "stopped";
            case 3:
                return "starting";
            case 4:
                return "stopping";
            default:
                return "unknown";
        }
    }

    public void setDesiredState(int state) {
        if (state != 2 && state != 1) {
            throw new IllegalArgumentException("desired state must either be started or stopped");
        } else {
            // Repeating the same target is only logged, but throws when current has settled on the
            // other state, since that mismatch should have been resolved already.
            if (this.desiredState == state) {
                Log.i("CameraState", String.format("already at desired state %s (current=%s)", stateName(this.desiredState), stateName(this.currentState)));
                if (this.currentState != state && !isTransitioning(this.currentState)) {
                    throw new IllegalStateException("got into an illegal state");
                }
            } else {
                this.desiredState = state;
                // Example: previous desired 2, new desired 1 and current already 1 throws; current
                // 3 or 4 just logs and leaves setCurrentState to apply the target.
                if (this.currentState == this.desiredState) {
                    throw new IllegalStateException(String.format("new desired state %s is different from previous, but current state is %s", stateName(this.desiredState), stateName(this.currentState)));
                } else if (isTransitioning(this.currentState)) {
                    Log.i("CameraState", String.format("already transitioning to %s (current=%s)", stateName(this.desiredState), stateName(this.currentState)));
                } else {
                    this.applyDesiredState();
                }
            }

        }
    }

    private void applyDesiredState() {
        Log.i("CameraState", String.format("switch to desired state %s (current=%s)", stateName(this.desiredState), stateName(this.currentState)));
        switch (this.desiredState) {
            case 1:
                this.onStart();
                break;
            case 2:
                this.onStop();
        }

    }

    public int getCurrentState() {
        return this.currentState;
    }

    protected void setCurrentState(int state) {
        this.currentState = state;
        Log.i("CameraState", String.format("set current state to %s (desired=%s)", stateName(this.currentState), stateName(this.desiredState)));
        // When a transition ends on a state other than the target, the target is applied. Example:
        // open during stopping sets desired 1, and onClosed's setCurrentState(2) then calls
        // onStart.
        if (this.currentState != this.desiredState && !isTransitioning(this.currentState)) {
            this.applyDesiredState();
        }

    }

    public void forceStop() {
        if (this.desiredState != 2 || this.currentState != 2) {
            Log.i("CameraState", "forcing to stopped state");
            // A starting state is recorded as started before onStop runs; onStop then sets
            // stopping itself.
            if (this.currentState == 3) {
                this.currentState = 1;
            }

            this.desiredState = 2;
            this.applyDesiredState();
        }

    }

    protected abstract void onStart();

    protected abstract void onStop();
}
