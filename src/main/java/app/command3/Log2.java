package app.command3;

public class Log2 {
    public static void log(String msg) {
	// Messages go to emit, which discards them.
	emit(msg);
    }

    // logging output is disabled
    public static void emit(String msg) {
    }
}
