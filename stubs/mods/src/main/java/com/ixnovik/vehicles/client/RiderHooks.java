// Stand-in for com.ixnovik.vehicles.client.RiderHooks (outside code that cannot be had here); members as the pack calls them.
package com.ixnovik.vehicles.client;

public class RiderHooks {
}
