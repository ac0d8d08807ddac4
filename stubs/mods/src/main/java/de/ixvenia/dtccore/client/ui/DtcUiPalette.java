// Stand-in for de.ixvenia.dtccore.client.ui.DtcUiPalette (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client.ui;

public class DtcUiPalette {
}
