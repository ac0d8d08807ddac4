/*
 * Names a template with an integer offset, and rejects a null or blank template id at
 * construction.
 */
package de.quavero.settlements.runtime.asset;

public record TemplatePart(String templateId, int offsetX, int offsetY, int offsetZ) {
    public TemplatePart {
        if (templateId == null || templateId.isBlank()) {
            throw new IllegalArgumentException("templateId is required");
        }
    }
}
