package app.ui.expression;

public abstract class ExpressionEvaluator {
   public static class ExpressionValue {
   }
}
