// Stand-in for de.ixvenia.dtccore.client.ClientTableWorkSounds (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtccore.client;

public class ClientTableWorkSounds {
}
