// Stand-in for net.minecraft.CrashReport (outside code that cannot be had here): a title and the exception behind a crash.
package net.minecraft;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReport {
    private final String title;
    private final Throwable exception;

    public CrashReport(String title, Throwable exception) {
        this.title = title;
        this.exception = exception;
    }

    /** The report a reported exception carries, else a new one. */
    public static CrashReport m_127521_(Throwable exception, String title) {
        while (exception instanceof java.util.concurrent.CompletionException && exception.getCause() != null) {
            exception = exception.getCause();
        }
        if (exception instanceof ReportedException reported) return reported.m_134761_();
        return new CrashReport(title, exception);
    }

    public static CrashReport forThrowable(Throwable exception, String title) {
        return m_127521_(exception, title);
    }

    public String m_127511_() {
        return title;
    }

    public Throwable m_127524_() {
        return exception;
    }

    public Throwable getException() {
        return exception;
    }

    /** The report as text: title and stack trace. */
    public String m_127526_() {
        // Only a header, the description and the stack trace; the game's report also adds the
        // time, a comment and its details and system sections.
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        return "---- Minecraft Crash Report ----\n\nDescription: " + title + "\n\n" + trace;
    }
}
