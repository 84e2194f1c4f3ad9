/*
 * Wraps a function as an OnBackPressedCallback. The enabled flag goes to the superclass, and run
 * passes this callback instance to the function.
 */
package app.backnav;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActionTask extends OnBackPressedCallback {

    public final Function1<? super ActionTask, Unit> action;

    public ActionTask(boolean enabled, Function1<? super ActionTask, Unit> action) {
        super(enabled);
        this.action = action;
    }

    @Override
    public final void run() {
        action.invoke(this);
    }
}
