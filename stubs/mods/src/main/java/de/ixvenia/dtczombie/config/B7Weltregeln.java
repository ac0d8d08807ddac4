// Stand-in for de.ixvenia.dtczombie.config.B7Weltregeln (outside code that cannot be had here); members as the pack calls them.
package de.ixvenia.dtczombie.config;

public class B7Weltregeln {
}
