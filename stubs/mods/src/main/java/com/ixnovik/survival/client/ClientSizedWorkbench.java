// Stand-in for com.ixnovik.survival.client.ClientSizedWorkbench (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.client;

public class ClientSizedWorkbench {
}
