package com.android.tv.settings.connectivity.util;

import android.app.Activity;

import androidx.lifecycle.ViewModel;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/** Moves between states by the events they complete with; shared by an activity's fragments. */
public class StateMachine extends ViewModel {

    /** Told the result when the flow ends. */
    public interface Callback {
        void onFinish(int result);
    }

    private final Map<State, Map<Integer, State>> mTransitions = new HashMap<>();
    /** The states entered, the current one on top. */
    private final Deque<State> mStates = new ArrayDeque<>();
    private Callback mCallback;

    private final State.StateCompleteListener mListener = event -> {
        State next = mTransitions.get(mStates.peek()).get(event);
        // Returning to a state already entered drops the states above it, so back leaves it.
        while (mStates.contains(next)) {
            mStates.pop();
        }
        mStates.push(next);
        next.processForward();
    };

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /** Moves from {@code current} to {@code next} when {@code current} completes with event. */
    public void addState(State current, int event, State next) {
        mTransitions.computeIfAbsent(current, s -> new HashMap<>()).put(event, next);
    }

    public void setStartState(State start) {
        mStates.clear();
        mStates.push(start);
    }

    /** Enters the current state. */
    public void start(boolean movingForward) {
        if (movingForward) {
            mStates.peek().processForward();
        } else {
            mStates.peek().processBackward();
        }
    }

    public State.StateCompleteListener getListener() {
        return mListener;
    }

    /** Returns to the previous state; from the first one the flow ends cancelled. */
    public void back() {
        mStates.pop();
        if (mStates.isEmpty()) {
            finish(Activity.RESULT_CANCELED);
        } else {
            mStates.peek().processBackward();
        }
    }

    /** Ends the flow with the given result. */
    public void finish(int result) {
        mCallback.onFinish(result);
    }
}
