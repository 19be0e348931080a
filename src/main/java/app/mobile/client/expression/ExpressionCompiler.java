/*
 * Holds only the evaluator it is built for; the reference is final, so a compiler never moves to
 * another evaluator.
 */
package app.mobile.client.expression;

import app.expression.ExpressionEvaluator;

/**
 * The compiler an evaluator keeps when the client runs with double-byte text; it belongs to one
 * evaluator.
 */
public class ExpressionCompiler {
    private final ExpressionEvaluator evaluator;

    public ExpressionCompiler(ExpressionEvaluator evaluator) {
        this.evaluator = evaluator;
    }
}
