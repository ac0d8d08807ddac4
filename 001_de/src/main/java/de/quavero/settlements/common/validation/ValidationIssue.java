/*
 * Immutable validation finding, built through the error and warning factories. The compact
 * constructor rejects a null severity, code, path or message, so every issue carries all four.
 */
package de.quavero.settlements.common.validation;

import java.util.Objects;

/** One finding about a definition: a stable code, the JSON path it concerns and a message. */
public record ValidationIssue(Severity severity, String code, String path, String message) {
    /**
     * Only ERROR counts against validity in ValidationReport; WARNING is reported but does not
     * make a definition invalid.
     */
    public enum Severity {
        ERROR,
        WARNING
    }

    public ValidationIssue {
        Objects.requireNonNull(severity, "severity");
        Objects.requireNonNull(code, "code");
        Objects.requireNonNull(path, "path");
        Objects.requireNonNull(message, "message");
    }

    public static ValidationIssue error(String code, String path, String message) {
        return new ValidationIssue(Severity.ERROR, code, path, message);
    }

    public static ValidationIssue warning(String code, String path, String message) {
        return new ValidationIssue(Severity.WARNING, code, path, message);
    }
}
