// Stand-in for com.ixnovik.prologue.client.PrologueChoiceClient (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.prologue.client;

public class PrologueChoiceClient {
}
