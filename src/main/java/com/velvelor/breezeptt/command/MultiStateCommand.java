/*
 * Moves the terminal to one of several acceptable screens. execute completes at once if the
 * current state equals any listed state; otherwise it navigates toward the first one. Every later
 * state change is compared against the whole list, so arriving at any of the listed states
 * completes the command.
 */
package com.velvelor.breezeptt.command;

import com.velvelor.breezeptt.state.State;
import com.velvelor.breezeptt.terminal.EventType;
import com.velvelor.breezeptt.terminal.Terminal;

import java.util.ArrayList;

import static com.velvelor.breezeptt.terminal.EventType.PTTSTATE_CHANGE;

/**
 * Navigates to the first of the given states and completes once the terminal
 * is in any of them.
 */
public class MultiStateCommand extends PttCommand {

    State firstState;
    ArrayList<State> states = new ArrayList<State>();

    /**
     * Needs at least one state: with none, states.get(0) throws.
     */
    public MultiStateCommand(State... arg) {
        for (State s : arg) {
            states.add(s);
        }
        firstState = states.get(0);
    }

    public MultiStateCommand(State firstState) {
        this.firstState = firstState;
        states.add(firstState);
    }

    @Override
    public void onEvent(EventType event, Object data) {
        if (event == PTTSTATE_CHANGE) {
            for (State s : states) {
                // The live terminal state is compared rather than the event data.
                if (s.equals(Terminal.getInstance().getPttState())) {
                    complete();
                    return;
                }
            }
        }
        super.onEvent(event, data);
    }

    @Override
    public void execute(Object previousResult) {
        for (State s : states) {
            if (s.equals(Terminal.getInstance().getPttState())) {
                complete();
                return;
            }
        }
        boolean completed = startNavigateToState(firstState);
        if (completed)
            complete();
    }

}
