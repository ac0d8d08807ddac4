// Stand-in for de.ixvenia.dtcblood.client.BloodClient (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtcblood.client;

public class BloodClient {
}
