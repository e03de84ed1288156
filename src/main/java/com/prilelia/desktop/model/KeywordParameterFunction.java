/*
 * Callback that takes a keyword and its action and writes the action's integer parameter into the
 * first slot of an array the caller owns. The value is first passed through DialogUtils.withAlpha
 * with 255, and the caller reads the result from the array after the call.
 */
package com.prilelia.desktop.model;

import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.Keyword;
import com.prilelia.desktop.model.db.KeywordAction;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class KeywordParameterFunction implements Function2<Keyword, KeywordAction, Unit> {
    private int[] results;

    /**
     * The array must have at least one element, since only index 0 is written; the keyword
     * argument is never read.
     */
    KeywordParameterFunction(int[] results) {
        this.results = results;
    }

    @Override
    public final Unit invoke(Keyword keyword, KeywordAction keywordAction) {
        KeywordAction action = (KeywordAction) keywordAction;
        this.results[0] = DialogUtils.withAlpha(action.getParameteri(), 255);
        return Unit.INSTANCE;
    }
}
