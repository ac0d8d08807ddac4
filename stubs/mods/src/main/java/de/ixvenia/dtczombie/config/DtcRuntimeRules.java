// Stand-in for de.ixvenia.dtczombie.config.DtcRuntimeRules (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.config;

public class DtcRuntimeRules {
}
