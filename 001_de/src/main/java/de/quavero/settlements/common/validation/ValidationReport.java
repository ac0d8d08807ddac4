/*
 * Holds a fixed list of issues and filters it by severity on every call, so validity and the
 * counts are never cached.
 */
package de.quavero.settlements.common.validation;

import java.util.List;

/** All issues found in one definition; it is valid when none of them is an error. */
public record ValidationReport(List<ValidationIssue> issues) {
    public ValidationReport {
        // List.copyOf keeps the report from changing after it is built, and it throws on a null
        // list or a null element.
        issues = List.copyOf(issues);
    }

    public boolean valid() {
        return errorCount() == 0;
    }

    public long errorCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationIssue.Severity.ERROR).count();
    }

    public long warningCount() {
        return issues.stream().filter(issue -> issue.severity() == ValidationIssue.Severity.WARNING).count();
    }
}
