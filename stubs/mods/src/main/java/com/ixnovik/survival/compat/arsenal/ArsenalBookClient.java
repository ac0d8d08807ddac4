// Stand-in for com.ixnovik.survival.compat.arsenal.ArsenalBookClient (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.survival.compat.arsenal;

public class ArsenalBookClient {
}
