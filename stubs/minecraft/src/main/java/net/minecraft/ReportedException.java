// Stand-in for net.minecraft.ReportedException (outside code that cannot be had here): an unchecked exception carrying a crash report.
package net.minecraft;

public class ReportedException extends RuntimeException {
    private final CrashReport report;

    public ReportedException(CrashReport report) {
        this.report = report;
    }

    public CrashReport m_134761_() {
        return report;
    }

    public CrashReport getReport() {
        return report;
    }

    @Override
    public Throwable getCause() {
        return report.m_127524_();
    }

    @Override
    public String getMessage() {
        return report.m_127511_();
    }
}
